// Stand-in for the OneDrive SDK's ILogger.
package com.onedrive.sdk.logger;

public interface ILogger {

    void setLoggingLevel(LoggerLevel level);

    void logDebug(String message);
}
