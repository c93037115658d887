// Stand-in for the OneDrive SDK's logger levels.
package com.onedrive.sdk.logger;

public enum LoggerLevel {
    Debug,
    Error
}
