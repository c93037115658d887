// Stand-in for the OneDrive SDK's ILogger: debug messages go to Android's log once the level is Debug.
package com.b.a.g;

import android.util.Log;

public class b {

    private c level = c.Error;

    public void a(String message) {
        if (level == c.Debug) {
            Log.d("OneDrive", message);
        }
    }

    public void a(c level) {
        this.level = level;
    }
}
