/*
 * Lets the user pick one image source among gallery, file explorer, Dropbox, Google Drive and
 * OneDrive, shown as five switches that act like radio buttons. onViewCreated loads each switch
 * from Preferences, with only the gallery on by default, and attaches click and touch listeners.
 * onClick keeps exactly one switch on and, for Google Drive, builds and connects MainActivity's
 * shared GoogleApiClient once. The choice is written back to Preferences when the fragment
 * detaches or saves instance state, so it persists without an explicit save action.
 */
package com.evsaro.counting.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import com.evsaro.counting.Activities.MainActivity;
import com.evsaro.counting.util.Preferences;
import com.evsaro.counting.widget.TopBarController;
import com.evsaro.countpipes.R;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;

public final class OpenOptionsFragment extends Fragment implements View.OnClickListener, View.OnTouchListener,
		TopBarController.TopBarListener {

	private MainActivity mainActivity;

	private Switch fileExplorerSwitch;
	private Switch gallerySwitch;
	private Switch dropboxSwitch;
	private Switch googleDriveSwitch;
	private Switch oneDriveSwitch;

	/**
	 * Each switch has its own boolean key; nothing here checks that exactly one is true, which is
	 * left to onClick.
	 */
	private void saveSourceSettings() {

		boolean bUseGallery = gallerySwitch.isChecked();
		boolean bUseExplorer = fileExplorerSwitch.isChecked();
		boolean bUseDropbox = dropboxSwitch.isChecked();
		boolean bUseGoogleDrive = googleDriveSwitch.isChecked();
		boolean bUseOneDrive = oneDriveSwitch.isChecked();

		Preferences.putBoolean(mainActivity, "use_gallery_switch", bUseGallery);
		Preferences.putBoolean(mainActivity, "use_explorer_switch", bUseExplorer);
		Preferences.putBoolean(mainActivity, "use_dropbox_switch", bUseDropbox);
		Preferences.putBoolean(mainActivity, "use_google_drive_switch", bUseGoogleDrive);
		Preferences.putBoolean(mainActivity, "use_one_drive_switch", bUseOneDrive);
	}

	@Override
	public void onBackClicked() {
		mainActivity.replaceFragment(new SettingsFragment());
	}

	@Override
	public void onNextClicked() {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// A Switch toggles itself before its click listener runs, so forcing the tapped switch
			// back on means that tapping the active source leaves it active rather than turning
			// all five off.
			case R.id.openFromGallerySwitch:
				gallerySwitch.setChecked(true);
				fileExplorerSwitch.setChecked(false);
				dropboxSwitch.setChecked(false);
				googleDriveSwitch.setChecked(false);
				oneDriveSwitch.setChecked(false);
				break;
			case R.id.openFromFileExplorerSwitch:
				fileExplorerSwitch.setChecked(true);
				gallerySwitch.setChecked(false);
				dropboxSwitch.setChecked(false);
				googleDriveSwitch.setChecked(false);
				oneDriveSwitch.setChecked(false);
				break;
			case R.id.openFromDropboxSwitch:
				dropboxSwitch.setChecked(true);
				fileExplorerSwitch.setChecked(false);
				gallerySwitch.setChecked(false);
				googleDriveSwitch.setChecked(false);
				oneDriveSwitch.setChecked(false);
				break;
			case R.id.openFromGoogleDriveSwitch:
				googleDriveSwitch.setChecked(true);
				dropboxSwitch.setChecked(false);
				fileExplorerSwitch.setChecked(false);
				gallerySwitch.setChecked(false);
				oneDriveSwitch.setChecked(false);

				// Init the google drive api client
				if (mainActivity.googleApiClient == null) {
					// Built only while the activity has no client, so later taps reuse the
					// existing one; the casts require MainActivity to implement both callback
					// interfaces.
					mainActivity.googleApiClient = new GoogleApiClient.Builder(this.mainActivity)
							.addApi(Drive.API)
							.addScope(Drive.SCOPE_FILE)
							.addScope(Drive.SCOPE_APPFOLDER)
							.addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) mainActivity)
							.addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) mainActivity)
							.build();
					mainActivity.googleApiClient.connect();
				}
				break;
			case R.id.openFromOneDriveSwitch:
				oneDriveSwitch.setChecked(true);
				dropboxSwitch.setChecked(false);
				fileExplorerSwitch.setChecked(false);
				gallerySwitch.setChecked(false);
				googleDriveSwitch.setChecked(false);
				break;
		}
	}

	@SuppressWarnings("UnusedDeclaration")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mainActivity = (MainActivity) getActivity();
		return inflater.inflate(R.layout.fragment_open_options, container, false);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Saving here and in onSaveInstanceState covers both leaving the screen and the activity
		// being stopped.
		this.saveSourceSettings();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		this.saveSourceSettings();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Consuming move events stops the thumb from being dragged to a new state; all other
		// events return false, so taps still reach the switch and onClick.
		return event.getActionMasked() == MotionEvent.ACTION_MOVE;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The top bar is kept on MainActivity, and its listener sends back presses to
		// SettingsFragment.
		mainActivity.topBarController = new TopBarController(view.findViewById(R.id.topBar));
		TopBarController topBar = mainActivity.topBarController;
		topBar.setLabelsWithNext(getString(R.string.settings), getString(R.string.open_options), null);
		topBar.listener = this;
		topBar.getLabel(2).setVisibility(View.INVISIBLE);

		gallerySwitch = (Switch) view.findViewById(R.id.openFromGallerySwitch);
		fileExplorerSwitch = (Switch) view.findViewById(R.id.openFromFileExplorerSwitch);
		dropboxSwitch = (Switch) view.findViewById(R.id.openFromDropboxSwitch);
		googleDriveSwitch = (Switch) view.findViewById(R.id.openFromGoogleDriveSwitch);
		oneDriveSwitch = (Switch) view.findViewById(R.id.openFromOneDriveSwitch);

		// These defaults mean a first run shows only the gallery selected.
		gallerySwitch.setChecked(Preferences.getBoolean(mainActivity, "use_gallery_switch",
				true));
		fileExplorerSwitch.setChecked(Preferences.getBoolean(mainActivity, "use_explorer_switch",
				false));
		dropboxSwitch.setChecked(Preferences.getBoolean(mainActivity, "use_dropbox_switch",
				false));
		googleDriveSwitch.setChecked(Preferences.getBoolean(mainActivity, "use_google_drive_switch",
				false));
		oneDriveSwitch.setChecked(Preferences.getBoolean(mainActivity, "use_one_drive_switch",
				false));

		int[] touchableViews = {R.id.openFromGallerySwitch, R.id.openFromFileExplorerSwitch,
				R.id.openFromDropboxSwitch, R.id.openFromGoogleDriveSwitch, R.id.openFromOneDriveSwitch};
		for (int touchableView : touchableViews) {
			view.findViewById(touchableView).setOnClickListener(this);
			view.findViewById(touchableView).setOnTouchListener(this);
		}
	}
}
