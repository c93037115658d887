// Stand-in for the OneDrive SDK's logger levels.
package com.b.a.g;

public enum c {
    Debug,
    Error
}
