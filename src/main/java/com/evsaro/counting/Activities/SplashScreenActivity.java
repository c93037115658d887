/*
 * Sets the orientation from a resource integer and shows the splash layout. After 1500 ms it
 * starts MainActivity and finishes itself, so pressing Back does not return to the splash screen.
 */
package com.evsaro.counting.Activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.evsaro.countpipes.R;

/**
 * Shows the splash layout briefly, then opens {@link MainActivity}.
 */
public class SplashScreenActivity extends Activity implements Runnable {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(getResources().getInteger(R.integer.screen_orientation));

        setContentView(R.layout.activity_splash);

        final Handler handler = new Handler();
        // The activity is the Runnable; the Handler is tied to the main thread's looper, so run
        // executes there after the delay.
        handler.postDelayed(this, 1500);
    }

    @Override
    public void run() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }
}
