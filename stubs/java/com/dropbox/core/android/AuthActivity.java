// Stand-in for the Dropbox SDK's sign-in activity: signing in always succeeds.
package com.dropbox.core.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.UUID;

public class AuthActivity extends Activity {

    /** The last sign-in: "ACCESS_TOKEN", "ACCESS_SECRET" (the OAuth2 token) and "UID" extras. */
    public static Intent result;

    /** Whether a sign-in can start: the app must have its app key (the app passes no alertUser flag). */
    public static boolean checkAppBeforeAuth(Context context, String appKey) {
        // Only tests that the key is non-empty. The SDK's check also requires the manifest to
        // register AuthActivity for the key's URI scheme.
        return !TextUtils.isEmpty(appKey);
    }

    /** The intent that starts the sign-in with this app key. */
    public static Intent makeIntent(Context context, String appKey, String webHost, String apiType) {
        return new Intent(context, AuthActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The device's one account grants a new token at each sign-in.
        result = new Intent()
                .putExtra("ACCESS_TOKEN", "oauth2:")
                .putExtra("ACCESS_SECRET", UUID.randomUUID().toString())
                .putExtra("UID", "local");
        finish();
    }
}
