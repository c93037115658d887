package com.evsaro.counting.fragments;

import android.widget.Toast;

/**
 * Logout callback: an error shows a toast, and success clears activity.oneDriveService. Needs
 * fragment.activity already set.
 */
public final class OneDriveLogoutCallback implements com.b.a.b.c {

	final SavePreferencesFragment fragment;

	public OneDriveLogoutCallback(SavePreferencesFragment savePreferencesFragment) {
		fragment = savePreferencesFragment;
	}

	@Override
	public final void a(com.b.a.c.b error) {
		Toast.makeText(fragment.activity, "OneDrive Logout Error: " + error, Toast.LENGTH_LONG).show();
	}

	@Override
	public final void a(Object obj) {
		fragment.activity.oneDriveService.set(null);
		Toast.makeText(fragment.activity, "Logout successful", Toast.LENGTH_LONG).show();
	}
}
