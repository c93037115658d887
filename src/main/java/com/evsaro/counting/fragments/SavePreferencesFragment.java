/*
 * Drives the save-options preference screen shown inside MainActivity and shares its state with
 * that activity through the activity field (hasChanges, googleApiClient, the sync methods) and
 * through the default SharedPreferences. onCreate loads the preference XML and reads the "from"
 * argument, which picks both the back target and the top-bar label. onCreateView wraps the list
 * with a top bar above and an alert-dialog view below. onViewCreated looks up the preferences and
 * attaches their listeners, and onStart rebuilds the top bar. onResume sets up the subscription
 * dialog and checks Dropbox and Google Drive sign-in. onResume depends on alertDialog from
 * onViewCreated and on preferences from onCreate, so these callbacks must run in that order.
 */
package com.evsaro.counting.fragments;

import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.core.DbxException;
import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.v2.DbxClientV2;
import com.evsaro.counting.Activities.FileExplorerActivity;
import com.evsaro.counting.Activities.LoginActivity;
import com.evsaro.counting.Activities.MainActivity;
import com.evsaro.counting.CustomViews.CustomAlertDialog;
import com.evsaro.counting.Dropbox.CLOUD_STORAGE_TYPE;
import com.evsaro.counting.Dropbox.OPERATION_TYPE;
import com.evsaro.counting.Dropbox.QueueItem;
import com.evsaro.counting.files.TextInputDialog;
import com.evsaro.counting.preference.CurrentDateTimeListPreference;
import com.evsaro.counting.preference.FolderStructureListPreference;
import com.evsaro.counting.session.UserSession;
import com.evsaro.counting.util.AppUtils;
import com.evsaro.counting.util.Preferences;
import com.evsaro.counting.widget.DVTextView;
import com.evsaro.counting.widget.TopBarController;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.evsaro.countpipes.R;

import java.io.File;

/**
 * Preference screen for the save options.
 *
 */
public class SavePreferencesFragment extends PreferenceFragment implements TopBarController.TopBarListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	/**
	 * Both are looked up in onViewCreated. The rootFolderPref summary shows the cloud root path
	 * with the external-storage prefix cut off.
	 */
	Preference deviceFolderPref, rootFolderPref;
	private Preference manageFilesPref;
	private SwitchPreference showNumbersPref, showAreaPref, recolorTagsPref;
	SwitchPreference photoGalleryPref;

	private CurrentDateTimeListPreference showDatePref, showTimePref;
	private PreferenceCategory localFolderCategory, syncAppCategory;
	private CustomAlertDialog alertDialog;
	/**
	 * Paired with photoGalleryPref: the two change listeners refuse to turn one off while the
	 * other is already off, so at least one save target stays on.
	 */
	public SwitchPreference localFolderSwitch;

	FolderStructureListPreference folderStructurePref;
	/**
	 * Views for each cloud service are assigned from outside this class. The status methods below
	 * skip any of them that is still null.
	 */
	public DVTextView dropboxText;
	public Switch dropboxSwitch;
	public TextView dropboxStatusText;
	public Button dropboxRetryButton;
	public DVTextView oneDriveText;
	public Switch oneDriveSwitch;
	public TextView oneDriveStatusText;
	public DVTextView googleDriveText;
	public Switch googleDriveSwitch;
	public TextView driveStatusText;
	public Button driveRetryButton;


	/**
	 * Values of the "from" argument: 0 is save, 1 is settings, 2 is form. onCreate sets at most
	 * one of the three mode flags, and with none set, back leads to the welcome screen.
	 */
	final private int fromSaveCode = 0;
	final private int fromSettingsCode = 1;
	static final int fromFormCode = 2;
	private boolean saveMode = false, settingsMode = false, formMode = false;
	/**
	 * Assigned in both onCreate and onActivityCreated. Every listener and callback reaches
	 * MainActivity through this field.
	 */
	public MainActivity activity;
	/**
	 * When this is true and checkDropboxLogin finds no token, the Dropbox switch and its stored
	 * preference are turned off and the flag is cleared.
	 */
	public boolean dropboxPending = false;



	/**
	 * Default SharedPreferences of the application context, loaded in onCreate. It holds the
	 * switch states "dropbox_switch_pref", "google_drive_switch_pref" and "one_drive_switch_pref".
	 */
	public SharedPreferences preferences;


	/**
	 * Greys out both folder categories and hides every status label and retry button that exists.
	 * enableFolderOptions does not undo the hiding, so those views stay GONE until a
	 * show...UpToDate method makes them visible again.
	 */
	final void disableFolderOptions() {
		localFolderCategory.setShouldDisableView(true);
		localFolderCategory.setEnabled(false);
		syncAppCategory.setShouldDisableView(true);
		syncAppCategory.setEnabled(false);

		if(driveStatusText != null) driveStatusText.setVisibility(View.GONE);
		if(driveRetryButton != null) driveRetryButton.setVisibility(View.GONE);
		if(dropboxStatusText != null) dropboxStatusText.setVisibility(View.GONE);
		if(dropboxRetryButton != null) dropboxRetryButton.setVisibility(View.GONE);
		if(oneDriveStatusText != null) oneDriveStatusText.setVisibility(View.GONE);
	}

	final void enableFolderOptions() {
		localFolderCategory.setShouldDisableView(false);
		localFolderCategory.setEnabled(true);
		syncAppCategory.setShouldDisableView(false);
		syncAppCategory.setEnabled(true);
		
	}

	@Override
	public final void onNextClicked() {
	}

	/**
	 * Returns to the screen this fragment was opened from, based on the mode chosen in onCreate.
	 */
	@Override
	public final void onBackClicked() {
		if (saveMode) {
			activity.openSaveFragment();
		} else if (settingsMode) {
			activity.showSettingsFragment();
		} else if (formMode) {
			activity.replaceFragment(new FormOptionsFragment());
		} else {
			activity.showWelcomeFragment();
		}
	}


	
	/**
	 * isAdded() guards getString, which throws on a fragment that is not attached to an activity.
	 */
	public final void showOneDriveUpToDate()
	{
		if(oneDriveStatusText != null && isAdded())
		{
			oneDriveStatusText.setVisibility(View.VISIBLE);
	        oneDriveStatusText.setText(getString(R.string.up_to_date));
	        oneDriveStatusText.setTextColor(ContextCompat.getColor(activity, R.color.syncUpToDate));
		}
	}
	
	/**
	 * Unlike setDropboxUpToDate, this also makes the label visible, so it is the variant that
	 * undoes disableFolderOptions.
	 */
	public final void showDropboxUpToDate()
	{
		if(dropboxStatusText != null)
		{
			dropboxStatusText.setVisibility(View.VISIBLE);
	        dropboxStatusText.setText(getString(R.string.up_to_date));
	        dropboxStatusText.setTextColor(ContextCompat.getColor(activity, R.color.syncUpToDate));
		}
		
		if(dropboxRetryButton != null) dropboxRetryButton.setVisibility(View.GONE);
	}

	public final void showDriveUpToDate()
	{
		if(driveStatusText != null){
			driveStatusText.setVisibility(View.VISIBLE);
			driveStatusText.setText(getString(R.string.up_to_date));
			driveStatusText.setTextColor(ContextCompat.getColor(activity, R.color.syncUpToDate));
		}
		
		if(driveRetryButton != null) driveRetryButton.setVisibility(View.GONE);
	}

	/**
	 * Changes only the text and colour. A label hidden by disableFolderOptions stays hidden.
	 */
	public final void setDropboxUpToDate()
	{
		if(dropboxStatusText != null){
	        dropboxStatusText.setText(getString(R.string.up_to_date));
	        dropboxStatusText.setTextColor(ContextCompat.getColor(activity, R.color.syncUpToDate));
		}
		if(dropboxRetryButton != null) dropboxRetryButton.setVisibility(View.GONE);
	}

	/**
	 * Same as setDropboxUpToDate but for the Drive views. Visibility of the label is left as it
	 * is.
	 */
	public final void setDriveUpToDate()
	{
		if(driveStatusText != null){
			driveStatusText.setText(getString(R.string.up_to_date));
			driveStatusText.setTextColor(ContextCompat.getColor(activity, R.color.syncUpToDate));
		}
		if(driveRetryButton != null) driveRetryButton.setVisibility(View.GONE);
	}
	
	/**
	 * A stored token takes priority. Only when none is stored are the extras of AuthActivity.result
	 * read, and all three extras must be non-empty. A token found there is persisted and the
	 * switch turned on. Without a token the method returns before any queue sync.
	 */
	public final void checkDropboxLogin(){

		// An empty string means no stored token, and only then is the auth result inspected.
		MainActivity.dropboxAccessToken = Preferences.getString(activity, "dropbox-access-token", "");
		if(MainActivity.dropboxAccessToken.isEmpty())
		{
			// This static result from the Dropbox auth activity is null when no auth flow has
			// returned a result.
			Intent authIntent = AuthActivity.result;
			String ACCESS_TOKEN = null;
			String ACCESS_SECRET = null;
			String UID = null;

			if (authIntent != null) {
				ACCESS_TOKEN = authIntent.getStringExtra("ACCESS_TOKEN");
				ACCESS_SECRET = authIntent.getStringExtra("ACCESS_SECRET");
				UID = authIntent.getStringExtra("UID");
			}

			// the OAuth2 token is delivered in the ACCESS_SECRET extra
			if(ACCESS_TOKEN == null || ACCESS_TOKEN.equals("") || ACCESS_SECRET == null || ACCESS_SECRET.equals("") || UID == null || UID.equals(""))
			{
				// If any extra is missing or empty, the secret is dropped. For example, a UID with
				// an empty ACCESS_TOKEN leaves the token null, and the method returns below
				// without syncing.
				ACCESS_SECRET = null;
			}
			MainActivity.dropboxAccessToken = ACCESS_SECRET;


			if(MainActivity.dropboxAccessToken == null)
			{
				if(dropboxPending)
				{
					Log.d("dropbox","we checked dropbox but didn't login, we pressed back");
					preferences.edit().putBoolean("dropbox_switch_pref", false).apply();
					dropboxSwitch.setChecked(false);
					dropboxPending = false;
				}
				return;
			}
			// Stored so that the next call takes the stored-token path and skips the intent.
			Preferences.putString(activity, "dropbox-access-token", MainActivity.dropboxAccessToken);
			dropboxSwitch.setChecked(true);
			preferences.edit().putBoolean("dropbox_switch_pref", true).apply();
		}
		// Here we have the access token
		activity.syncDropboxQueue();
		showDropboxUpToDate();
	}
	
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = (MainActivity)getActivity();
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request 10 is handled, and only with result code 100 and non-null data. Any other
		// combination does nothing here.
		switch(requestCode){
			case 10:
				if(resultCode==100 && data != null) {
					try {
						// A null extras bundle throws inside the try, and the exception is only
						// printed.
						Object selected_dir = data.getExtras().get("selected_dir");
						if(selected_dir != null)
						{
							String new_dir = selected_dir.toString();
							Preferences.putString(activity, "__PREFS_CLOUD_ROOT__", new_dir);
							// The summary drops the external-storage prefix. For example,
							// "/storage/emulated/0/CountThings/X" becomes "/CountThings/X".
							rootFolderPref.setSummary(new_dir.replace(Environment.getExternalStorageDirectory().getAbsolutePath(),""));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        activity = (MainActivity)getActivity();
		// Must run before onViewCreated, whose findPreference calls need these preferences to
		// exist.
		addPreferencesFromResource(R.xml.save_preferences);

		Bundle extras = getArguments();
		if (extras != null) {
			// getInt returns 0 when "from" is absent, which selects save mode. Any other value
			// outside 0 to 2 sets no mode.
			int type = extras.getInt("from");
			if (type == fromSaveCode) {
				saveMode = true;
			} else if (type == fromSettingsCode) {
				settingsMode = true;
			} else if (type == fromFormCode) {
				formMode = true;
			}
		}
		preferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The alert-dialog layout is appended after the preference list. The top bar is then
		// inserted at index 0 so it sits above everything, with a fixed height and weight 0.
		LinearLayout mainView = (LinearLayout) super.onCreateView(inflater, container, savedInstanceState);
		
		FrameLayout alertDialogView = (FrameLayout) inflater.inflate(R.layout.custom_alert_dialog, null, false);
		mainView.addView(alertDialogView);

		// add main topBar to the fragment view
		LinearLayout topBarView = (LinearLayout) inflater.inflate(R.layout.top_bar, null, false);
		topBarView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.top_bar_height), 0));
		mainView.addView(topBarView, 0);

		return mainView;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Reset on every resume. With an active, unexpired subscription neither branch below runs,
		// so the dialog keeps its reset state.
		alertDialog.reset();
		alertDialog.setMessage(getString(R.string.save_pref_restriction));

		// No expiration date means no subscription: the dialog offers three buttons, for login,
		// signup and OK.
		if (UserSession.getInstance().subscription.expirationDate == null)
		{
			alertDialog.getButton(0).setText(getString(R.string.login_existing_account));
			alertDialog.getButton(1).setText(getString(R.string.create_and_purchase));
			alertDialog.getButton(2).setText(getString(R.string.ok));

			alertDialog.getButton(0).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.popup_buttons_text_size));
			alertDialog.getButton(1).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.popup_buttons_text_size));
			alertDialog.getButton(2).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.popup_buttons_text_size));

			alertDialog.listener = new CustomAlertDialog.CustomAlertDialogListener() {
				@Override
				public void onFirstButtonClicked() {
					// login existing account
					Intent intent = new Intent(getActivity(), LoginActivity.class);
					intent.putExtra("savePrefLoginCnt", 1);
					intent.putExtra("class_name", activity.getSourceType());

					startActivity(intent);
					alertDialog.dismiss();
				}

				@Override
				public void onSecondButtonClicked() {
					// start signup flow
					Intent intent = new Intent(getActivity(), LoginActivity.class);
					intent.putExtra("savePrefSignupCnt", 1);
					intent.putExtra("class_name", activity.getSourceType());
					intent.putExtra("class_name", 1);

					startActivity(intent);
					alertDialog.dismiss();
				}

				@Override
				public void onThirdButtonClicked() {
					// dismiss
					alertDialog.dismiss();
				}

				@Override
				public void onDismissRequest() {
					// dismiss
					alertDialog.dismiss();
				}
			};
		} else if (AppUtils.isExpired(UserSession.getInstance().subscription.expirationDate))
		{
			alertDialog.getButton(0).setText(getString(R.string.select_plan));
			alertDialog.getButton(1).setText(getString(R.string.ok));
			alertDialog.layoutButtons();

			alertDialog.getButton(0).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.popup_buttons_text_size));
			alertDialog.getButton(1).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.popup_buttons_text_size));

			alertDialog.listener = new CustomAlertDialog.CustomAlertDialogListener() {
				@Override
				public void onFirstButtonClicked() {
					// select plan
					Intent intent = new Intent(getActivity(), LoginActivity.class);
					intent.putExtra("savePrefSelectPlan", 1);
					intent.putExtra("class_name", activity.getSourceType());

					startActivity(intent);
					alertDialog.dismiss();
				}

				@Override
				public void onSecondButtonClicked() {
					// dismiss
					alertDialog.dismiss();
				}

				@Override
				public void onThirdButtonClicked() {}

				@Override
				public void onDismissRequest() {
					// dismiss
					alertDialog.dismiss();
				}
			};
		}

		// Turning e-mail saving on without an active subscription unchecks the switch, shows the
		// dialog and rejects the change. Any accepted change sets hasChanges.
		SwitchPreference cntEmail = (SwitchPreference) findPreference("save_cnt_email");
		if (cntEmail != null)
			cntEmail.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				public final boolean onPreferenceChange(Preference preference, Object newValue) {
					if ((Boolean)newValue)
					{
						if (UserSession.getInstance().subscription.expirationDate == null ||
								AppUtils.isExpired(UserSession.getInstance().subscription.expirationDate))
						{
							((SwitchPreference) preference).setChecked(false);
							alertDialog.show();
							return false;
						}
					}
					activity.hasChanges = true;
					return true;
				}
			});
		// Runs on every resume, so returning from the Dropbox auth activity is picked up here.
		checkDropboxLogin();
		
		
		
		// If the existing client is connecting, the switch is checked without reading the stored
		// preference. Otherwise the stored value decides, and a connection is tried only with
		// network available.
		if (activity.googleApiClient != null && activity.googleApiClient.isConnecting()) {
			if(googleDriveSwitch != null) googleDriveSwitch.setChecked(true);
		} else {
			boolean saveOn = preferences.getBoolean("google_drive_switch_pref", false);
			if(googleDriveSwitch != null) googleDriveSwitch.setChecked(saveOn);
			if(saveOn && AppUtils.isNetworkAvailable(activity))
			{
				// The client is built only once and then reused by later resumes. This fragment is
				// registered as its connection callback and failure listener.
				if (activity.googleApiClient == null) {
					activity.googleApiClient = new GoogleApiClient.Builder(activity)
							.addApi(Drive.API)
							.addScope(Drive.SCOPE_FILE)
							.addScope(Drive.SCOPE_APPFOLDER)
							.addConnectionCallbacks(this)
							.addOnConnectionFailedListener(this)
							.build();
				}

				// The outcome arrives asynchronously in onConnected or onConnectionFailed.
				activity.googleApiClient.connect();
			}
		}
		
		
		
	}


	@Override
	public void onStart() {
		super.onStart();

		// Rebuilt on each start from this fragment's view. Setting the listener to this fragment
		// routes back presses to onBackClicked.
		activity.topBarController = new TopBarController(getView().findViewById(R.id.topBar));
		TopBarController topBar = activity.topBarController;
		if (saveMode) {
			topBar.setLabelsWithNext(getString(R.string.save), getString(R.string.save_options), null);
		} else if (settingsMode) {
			topBar.setLabelsWithNext(getString(R.string.settings), getString(R.string.save_options), null);
		} else if (formMode) {
			topBar.setLabelsWithNext(getString(R.string.form_options), getString(R.string.save_options), null);
		} else {
			topBar.setLabelsWithNext(getString(R.string.main), getString(R.string.save_options), null);
		}
		topBar.getLabel(0).setVisibility(View.VISIBLE);
		topBar.getLabel(2).setVisibility(View.INVISIBLE);
		topBar.setBarVisibility(View.VISIBLE);
		topBar.listener = this;

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		// Created here because onResume configures it, and onResume runs after this method.
		alertDialog = new CustomAlertDialog(view.findViewById(R.id.customAlertDialog));

		deviceFolderPref = findPreference("device_folder_name");
		rootFolderPref = findPreference("root_folder_pref");
		manageFilesPref = findPreference("manage_file_folders");
		showNumbersPref = (SwitchPreference) findPreference("save_show_numbers");
		showAreaPref = (SwitchPreference) findPreference("save_show_area");
		recolorTagsPref = (SwitchPreference) findPreference("resequence_recolor_tags");
		showDatePref = (CurrentDateTimeListPreference) findPreference("save_show_date");
		showTimePref = (CurrentDateTimeListPreference) findPreference("save_show_time");
		photoGalleryPref = (SwitchPreference) findPreference("save_photo_gallery");
		localFolderSwitch = (SwitchPreference) findPreference("save_local_folder_structure");
		localFolderCategory = (PreferenceCategory) findPreference("local_folder_structure_category");
		syncAppCategory = (PreferenceCategory) findPreference("sync_app_category");

		folderStructurePref = (FolderStructureListPreference) findPreference("folder_structure");

		// The initial enabled state of the folder categories follows the local-folder switch.
		if (localFolderSwitch.isChecked()) {
			enableFolderOptions();
		} else {
			disableFolderOptions();
		}
		// If no cloud root is stored, the default <external storage>/CountThings/<device model> is
		// stored. The summary is set only when a root already exists.
		String cloud_root = AppUtils.getCloudRoot(activity);
		if(cloud_root.isEmpty())
			Preferences.putString(activity,"__PREFS_CLOUD_ROOT__", Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "CountThings" + File.separator + AppUtils.getDeviceModel());
		else
			rootFolderPref.setSummary(cloud_root.replace(Environment.getExternalStorageDirectory().getAbsolutePath(),""));


		SwitchPreference cntEmail = (SwitchPreference) findPreference("save_cnt_email");
		// A logged-out user has the e-mail option forced off.
		if (!UserSession.getInstance().loggedIn && cntEmail.isChecked()) cntEmail.setChecked(false);






		// Turning the gallery off while local folders are off is refused with a toast and the
		// switch is forced back on. Turning it off while local folders are on re-enables the
		// folder options.
		photoGalleryPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public final boolean onPreferenceChange(Preference preference, Object newValue) {
				if ((Boolean) newValue) {
					if (!localFolderSwitch.isChecked()) {
						disableFolderOptions();
					}

					return true;

				} else {
					if (!localFolderSwitch.isChecked()) {
						Toast.makeText(activity, getString(R.string.min_one_option), Toast.LENGTH_SHORT).show();
						photoGalleryPref.setChecked(true);
					} else {
						enableFolderOptions();
						return true;
					}
					return false;
				}
			}
		});

		// Turning local folders on enables their options. Turning them off is refused while the
		// gallery is also off, and otherwise disables the options.
		localFolderSwitch.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public final boolean onPreferenceChange(Preference preference, Object newValue) {
				if ((Boolean) newValue) {
					enableFolderOptions();
					return true;
				} else {
					if (!photoGalleryPref.isChecked()) {
						Toast.makeText(activity, getString(R.string.min_one_option), Toast.LENGTH_SHORT).show();
						localFolderSwitch.setChecked(true);
					} else {
						disableFolderOptions();
						return true;
					}
					return false;
				}
			}
		});
		
		deviceFolderPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				final TextInputDialog dialog = new TextInputDialog(activity, getString(R.string.ok), getString(R.string.device_folder_name)) {
					public final void onNameEntered(String text) {
						// Any exception is only printed. Steps already done, such as storing the
						// new name, are not rolled back.
						try {
							// All whitespace is removed, so "My Phone" is stored as "MyPhone".
							text = text.replaceAll("\\s+","");
							// Read before the new name is stored, because it is needed both for
							// the path replacement and for the folder rename.
							String old_name = AppUtils.getDropboxDeviceFolder(activity);
							deviceFolderPref.setSummary(getString(R.string.device_folder_name_summary) + "\n" + text);
							Preferences.putString(activity,"__PREFS_DROPBOX_DEVICE_FOLDER_NAME__", text);
							File cloud_root_folder = new File(AppUtils.getCloudRoot(activity));
							// The new root replaces the last occurrence of the old name in the path,
							// taken literally, e.g. ".../CountThings/Old" becomes ".../CountThings/New".
							String new_cloud_root = cloud_root_folder.getAbsolutePath().replaceFirst("(.*)" + java.util.regex.Pattern.quote(old_name), "$1" + java.util.regex.Matcher.quoteReplacement(text));
							File new_cloud_root_folder = new File(new_cloud_root);
							// The local subfolder under CountThings is renamed only if it exists.
							// The outcome is logged, not checked.
							File old_subfolder = new File(Environment.getExternalStorageDirectory() + File.separator + "CountThings", old_name);
							File new_subfolder = new File(Environment.getExternalStorageDirectory() + File.separator + "CountThings", text);
							if(old_subfolder.exists()) {
								boolean renamed = old_subfolder.renameTo(new_subfolder);
								Log.d("dropbox","Renaming " + old_subfolder.getAbsolutePath() + "   in " + new_subfolder.getAbsolutePath() + " has been " + renamed);
							}
							// The rename item carries the old root path. The stored root is
							// updated only after this call.
							AppUtils.renameQueueItem(activity, new QueueItem(cloud_root_folder.getAbsolutePath(), OPERATION_TYPE.OP_RENAME, CLOUD_STORAGE_TYPE.DROPBOX), new_cloud_root_folder.getAbsolutePath());

							rootFolderPref.setSummary(new_cloud_root_folder.getAbsolutePath().replace(Environment.getExternalStorageDirectory().getAbsolutePath(),""));
							Preferences.putString(activity,"__PREFS_CLOUD_ROOT__", new_cloud_root_folder.getAbsolutePath());

						}catch (Exception e){
							e.printStackTrace();
						}
					}
				};
				// The field is prefilled with the current name. Selection, focus and the soft
				// keyboard are posted to run on a later pass, after the current work on the UI
				// thread.
				dialog.editText.setText(AppUtils.getDropboxDeviceFolder(activity));
				dialog.editText.post(new Runnable() {
					public final void run() {
						dialog.editText.setSelectAllOnFocus(true);

						dialog.editText.selectAll();
						dialog.editText.requestFocusFromTouch();
						InputMethodManager mgr = (InputMethodManager)activity.getSystemService(activity.INPUT_METHOD_SERVICE);
						mgr.showSoftInput(dialog.editText, 0);
					}
				});
				dialog.show();
				return true;
			}
		});

		// Runs on every view creation, so the name returned by getDropboxDeviceFolder is written
		// back to preferences even when unchanged.
		String device_folder_name = AppUtils.getDropboxDeviceFolder(activity);
		deviceFolderPref.setSummary(getString(R.string.device_folder_name_summary) + "\n" + device_folder_name);
		Preferences.putString(activity,"__PREFS_DROPBOX_DEVICE_FOLDER_NAME__", device_folder_name);

		rootFolderPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(activity, FileExplorerActivity.class);
				// The "key" extra matches the request code. Result 10 is handled in
				// onActivityResult to set the cloud root.
				intent.putExtra("key", 10);
				startActivityForResult(intent, 10);
				return true;
			}
		});

		manageFilesPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(activity, FileExplorerActivity.class);
				intent.putExtra("key", 11);
				startActivityForResult(intent, 11);
				return true;
			}
		});

		// The stored value is the entry's index, not the entry itself. For example, with entry
		// values [a, b, c] and b selected, 1 is stored. A value not found gives -1, and nothing is
		// stored.
		int valueIndex = folderStructurePref.findIndexOfValue(folderStructurePref.getValue());
		if(valueIndex != -1)
			Preferences.putInt(activity, "__PREFS_FOLDER_STRUCTURE__", valueIndex);
		String project_folder = activity.getSaveFolder();
		folderStructurePref.setSummary(getString(R.string.folder_structure_options) + project_folder);

		folderStructurePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {

				// The index is stored before getSaveFolder is called, so the summary is built
				// after the new value is in place. The listener returns true even for an unknown
				// value.
				int valueIndex = folderStructurePref
						.findIndexOfValue(newValue.toString());
				if (valueIndex != -1) {
					Preferences.putInt(activity,"__PREFS_FOLDER_STRUCTURE__", valueIndex);
					String project_folder = activity.getSaveFolder();
					folderStructurePref.setSummary(getString(R.string.folder_structure_options) + project_folder);
				}
				return true;
			}
		});

		// Turning Google Drive or OneDrive on signs in to it at once, as a start with the switch on
		// does, so the next save can upload there.
		OnPreferenceChangeListener cloudSignIn = new OnPreferenceChangeListener() {
			public final boolean onPreferenceChange(Preference preference, Object newValue) {
				// The new value is written here because a Preference persists it only after this
				// listener returns. This lets initOneDriveIfEnabled and syncGoogleDriveQueue run
				// with the new value already stored.
				preferences.edit().putBoolean(preference.getKey(), (Boolean) newValue).apply();
				if (preference.getKey().equals("one_drive_switch_pref")) {
					activity.initOneDriveIfEnabled();
				} else {
					activity.syncGoogleDriveQueue();
				}
				return true;
			}
		};
		findPreference("google_drive_switch_pref").setOnPreferenceChangeListener(cloudSignIn);
		findPreference("one_drive_switch_pref").setOnPreferenceChangeListener(cloudSignIn);

		// The display options only flag the activity as changed and always accept the new value.
		showNumbersPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public final boolean onPreferenceChange(Preference preference, Object newValue) {
				activity.hasChanges = true;
				return true;
			}
		});
		showAreaPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public final boolean onPreferenceChange(Preference preference, Object newValue) {
				activity.hasChanges = true;
				return true;
			}
		});
		recolorTagsPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public final boolean onPreferenceChange(Preference preference, Object newValue) {
				activity.hasChanges = true;
				return true;
			}
		});
		showDatePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public final boolean onPreferenceChange(Preference preference, Object newValue) {
				activity.hasChanges = true;
				return true;
			}
		});
		showTimePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public final boolean onPreferenceChange(Preference preference, Object newValue) {
				activity.hasChanges = true;
				return true;
			}
		});
	}





	/* CALLBACK FUNCTION FOR GOOGLE LOGIN FLOW */

	@Override
	public final void onConnected(Bundle bundle) {
		// On a successful Google connection, the switch, status label and stored preference are
		// all set to on, hasChanges is set, and the Drive queue is synced.
		if(googleDriveSwitch != null) googleDriveSwitch.setChecked(true);
		showDriveUpToDate();
		activity.hasChanges = true;
		preferences.edit().putBoolean("google_drive_switch_pref", true).apply();
		activity.syncGoogleDriveQueue();
        Log.i("DyveCountingApp", "API client connected.");
	}

	@Override
	public final void onConnectionSuspended(int i) {
        // A suspension is only logged. The switch and preference keep their values.
        Log.i("DyveCountingApp", "GoogleApiClient connection suspended");
	}

	@Override
	public final void onConnectionFailed(ConnectionResult result) {
		Log.i("DyveCountingApp", "GoogleApiClient connection failed: " + result.toString());
		// One branch shows a dialog built from the error code. The other may throw SendIntentException,
		// which is only logged.
		if (!result.hasResolution()) {
			GoogleApiAvailability.getInstance().getErrorDialog(activity, result.getErrorCode()).show();
			return;
		}
		try {
			result.startResolutionForResult(activity);
		} catch (IntentSender.SendIntentException e) {
			Log.e("DyveCountingApp", "Exception while starting resolution activity", e);
		}
	}

	/**
	 * Sends the "2/auth/token/revoke" request through the given client. Yields null on success or
	 * with a null client, otherwise the message of a caught DbxException. The result is only
	 * logged.
	 */
	public final class TokenRevokeTask extends AsyncTask<Object, Void, String> {

		/**
		 * When this is null, no request is sent and the task yields null.
		 */
		private final DbxClientV2 client;

		public TokenRevokeTask(DbxClientV2 client)
		{
			this.client = client;
		}

		private String revokeToken()
		{
			String error_string = null;
			try
			{
				if(client != null){
					client.auth().tokenRevoke();
				}
			}catch (DbxException e){
                e.printStackTrace();
				error_string = e.getMessage();
			}
			return error_string;
		}

		@Override
		protected String doInBackground(Object... params) {


			return revokeToken();
		}

		@Override
		protected void onPostExecute(String error_string) {
			Log.d("dropbox", "Token disable result: " + error_string);

		}
	}
}
