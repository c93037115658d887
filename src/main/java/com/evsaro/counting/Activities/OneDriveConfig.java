package com.evsaro.counting.Activities;

import com.evsaro.countpipes.R;
import com.onedrive.sdk.authentication.MSAAuthenticator;

/**
 * Supplies the OneDrive app id from string resources and the fixed scope list returned by getScopes().
 */
final class OneDriveConfig extends MSAAuthenticator {
    final MainActivity activity;

    OneDriveConfig(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final String getClientId() {
        return this.activity.getString(R.string.ONEDRIVE_APP_ID);
    }

    @Override
    public final String[] getScopes() {
        return new String[]{"onedrive.readwrite", "onedrive.appfolder", "wl.offline_access"};
    }
}
