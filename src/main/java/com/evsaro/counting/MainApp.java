package com.evsaro.counting;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class MainApp extends Application {
    private SharedPreferences defaultPrefs = null;
    public SharedPreferences sessionPrefs = null;

    public final SharedPreferences getPrefs() {
        // Created on first call and reused afterwards. This does not set the public sessionPrefs field.
        if (this.defaultPrefs == null) {
            this.defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        }
        return this.defaultPrefs;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        FontHelper.FontManager.getInstance().init(this);
    }
}
