package com.evsaro.counting.Activities;

import com.b.a.a.f;
import com.evsaro.countpipes.R;

/**
 * Supplies the OneDrive app id from string resources and the fixed scope list returned by b().
 */
final class OneDriveConfig extends f {
    final MainActivity activity;

    OneDriveConfig(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final String a() {
        return this.activity.getString(R.string.ONEDRIVE_APP_ID);
    }

    @Override
    public final String[] b() {
        return new String[]{"onedrive.readwrite", "onedrive.appfolder", "wl.offline_access"};
    }
}
