// Stand-in for the OneDrive SDK's ISerializer; the folder drive keeps items as files, so nothing is serialized.
package com.b.a.f;

public class l {
}
