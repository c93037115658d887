// Stand-in for the OneDrive SDK's DefaultLogger: debug messages go to Android's log once the level is Debug.
package com.onedrive.sdk.logger;

import android.util.Log;

public class DefaultLogger implements ILogger {

    private LoggerLevel level = LoggerLevel.Error;

    @Override
    public void logDebug(String message) {
        if (level == LoggerLevel.Debug) {
            Log.d("OneDrive", message);
        }
    }

    @Override
    public void setLoggingLevel(LoggerLevel level) {
        this.level = level;
    }
}
