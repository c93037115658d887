// Stand-in for the OneDrive SDK's background sign-in: it succeeds when the app has a client id; the drive is files/cloud/onedrive.
package com.b.a.d;

import android.app.Activity;
import android.text.TextUtils;

import com.b.a.a.f;
import com.b.a.b.c;

import java.io.File;

public final class w$a_2$1 implements Runnable {

    final w.a_2 builder;
    final Activity activity;
    final c<l> callback;

    public w$a_2$1(w.a_2 builder, Activity activity, c<l> callback) {
        this.builder = builder;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public void run() {
        final w client = builder.a;
        final boolean signedIn = client.a instanceof f && !TextUtils.isEmpty(((f) client.a).a());
        if (signedIn) {
            client.root = new File(activity.getFilesDir(), "cloud/onedrive");
            client.root.mkdirs();
            client.d.a("Signed in; drive folder " + client.root);
        }
        // The callback hears of it on the main thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (signedIn) {
                    callback.a(client);
                } else {
                    callback.a(new com.b.a.c.b("The app has no OneDrive client id", null));
                }
            }
        });
    }
}
