/*
 * Receives the result of a OneDrive logout started for a SavePreferencesFragment. A failure shows
 * the error in a long toast. A success clears the activity's oneDriveService holder, then confirms
 * with a long toast.
 */
package com.evsaro.counting.fragments;

import android.widget.Toast;

import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;

public final class OneDriveLogoutCallback implements ICallback {

	final SavePreferencesFragment fragment;

	public OneDriveLogoutCallback(SavePreferencesFragment savePreferencesFragment) {
		fragment = savePreferencesFragment;
	}

	@Override
	public final void failure(ClientException error) {
		Toast.makeText(fragment.activity, "OneDrive Logout Error: " + error, Toast.LENGTH_LONG).show();
	}

	@Override
	public final void success(Object obj) {
		fragment.activity.oneDriveService.set(null);
		Toast.makeText(fragment.activity, "Logout successful", Toast.LENGTH_LONG).show();
	}
}
