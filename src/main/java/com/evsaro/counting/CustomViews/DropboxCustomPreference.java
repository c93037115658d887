/*
 * Binds the row's four views into fields of the SavePreferencesFragment found by its class-name
 * tag, then sets their first state from stored preferences, the saved Dropbox token and the upload
 * queue. Turning the switch on starts the Dropbox auth screen when there is network. Turning it
 * off runs the fragment's TokenRevokeTask and blanks the saved token. The button asks MainActivity
 * to upload the queue. Both listeners act only when the fragment was found at construction, and
 * they work through the fragment's fields rather than this class's own.
 */
package com.evsaro.counting.CustomViews;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.core.android.AuthActivity;
import com.evsaro.counting.Activities.MainActivity;
import com.evsaro.counting.Dropbox.CLOUD_STORAGE_TYPE;
import com.evsaro.counting.Dropbox.DropboxClient;
import com.evsaro.counting.Dropbox.QueueItem;
import com.evsaro.counting.fragments.SavePreferencesFragment;
import com.evsaro.counting.util.AppUtils;
import com.evsaro.counting.util.Preferences;
import com.evsaro.counting.widget.DVTextView;
import com.evsaro.countpipes.R;

import java.util.List;

/**
 * Preference row for Dropbox sync: a switch to connect or disconnect Dropbox, a sync button and a status text.
 * The views are handed to the hosting SavePreferencesFragment, which keeps the sync state.
 */
public class DropboxCustomPreference extends Preference {
    private SavePreferencesFragment settingsFragment;
    Switch syncSwitch;
    Button syncButton;
    TextView errorMessageView;
    DVTextView summaryText;

    public DropboxCustomPreference(Context contextIn, AttributeSet attrs) {
        super(contextIn, attrs);
        // The cast requires inflation inside MainActivity; if no fragment is registered under the
        // tag yet, the field stays null and binding only looks up the views.
        settingsFragment = (SavePreferencesFragment) ((MainActivity) contextIn).getFragmentManager()
                .findFragmentByTag(SavePreferencesFragment.class.getName());
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        // Views are looked up again on each bind, because the list can rebind this row to a
        // different view.
        summaryText = view.findViewById(R.id.dropboxText);
        syncButton = view.findViewById(R.id.syncButton);
        errorMessageView = view.findViewById(R.id.textViewErrorMessage);
        syncSwitch = view.findViewById(R.id.dropbox_switch_pref);

        if (settingsFragment != null) {
            SavePreferencesFragment fragment = settingsFragment;
            boolean dropboxEnabled = fragment.preferences.getBoolean("dropbox_switch_pref", false);
            boolean saveLocalStructure = fragment.preferences.getBoolean("save_local_folder_structure", false);
            // The token is reloaded into MainActivity's static field on every bind, with an empty
            // string when none is stored.
            MainActivity.dropboxAccessToken = Preferences.getString(fragment.activity, "dropbox-access-token", "");
            fragment.dropboxText = summaryText;
            fragment.dropboxStatusText = errorMessageView;
            fragment.dropboxRetryButton = syncButton;
            fragment.dropboxSwitch = syncSwitch;
            // The summary is greyed when saving the local folder structure is off.
            if (!saveLocalStructure) {
                fragment.dropboxText.setTextColor(ContextCompat.getColor(fragment.activity, R.color.disabled_grey));
            }
            List<QueueItem> queue = AppUtils.loadUploadQueue(fragment.activity);
            // The error state needs a non-empty queue, Dropbox switched on in the preferences and
            // at least one pending Dropbox upload; otherwise the normal branch runs.
            if (queue != null && queue.size() > 0 && dropboxEnabled
                    && AppUtils.countPendingUploads(fragment.activity, CLOUD_STORAGE_TYPE.DROPBOX) > 0) {
                // Files are still waiting for upload: show how many did not sync
                if (AppUtils.loadUploadQueue(fragment.activity) != null) {
                    int pendingCount = AppUtils.countPendingUploads(fragment.activity, CLOUD_STORAGE_TYPE.DROPBOX);
                    if (fragment.dropboxStatusText != null) {
                        fragment.dropboxStatusText.setVisibility(View.VISIBLE);
                        // For example, 3 pending uploads give the oops text, 3, the plural files
                        // text and the did-not-sync text; the singular form is used only for
                        // exactly 1.
                        fragment.dropboxStatusText.setText(fragment.getString(R.string.oops) + " " + pendingCount + " "
                                + (pendingCount > 1 ? fragment.getString(R.string.files) : fragment.getString(R.string.file))
                                + " " + fragment.getString(R.string.did_not_sync));
                        fragment.dropboxStatusText.setTextColor(ContextCompat.getColor(fragment.activity, R.color.syncError));
                    }
                    if (fragment.dropboxRetryButton != null) {
                        fragment.dropboxRetryButton.setVisibility(View.VISIBLE);
                    }
                }
                fragment.dropboxSwitch.setChecked(true);
            } else {
                // When dropboxAuthState is 0, the fragment runs its login check before the switch
                // state is decided.
                if (MainActivity.dropboxAuthState == 0) {
                    fragment.checkDropboxLogin();
                }
                // The switch is shown on only with a non-empty token, the preference on and
                // the local folder switch checked.
                if (MainActivity.dropboxAccessToken != null && !MainActivity.dropboxAccessToken.isEmpty() && dropboxEnabled && fragment.localFolderSwitch.isChecked()) {
                    fragment.dropboxSwitch.setChecked(true);
                    fragment.showDropboxUpToDate();
                }
            }
        }
        if (syncSwitch != null) {
            // The listener reads the switch through the fragment field, which holds the same view
            // that was bound above.
            syncSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (settingsFragment != null) {
                    SavePreferencesFragment fragment = settingsFragment;
                    if (fragment.dropboxSwitch.isChecked()) {
                        if (AppUtils.isNetworkAvailable(fragment.activity)) {
                            // Start the Dropbox OAuth2 login
                            Context context = fragment.activity;
                            String appKey = fragment.activity.getString(R.string.DROPBOX_APP_KEY);
                            // The auth screen opens only when the Dropbox SDK's check for this app
                            // key passes; dropboxPending is set either way.
                            if (AuthActivity.checkAppBeforeAuth(context, appKey)) {
                                Intent intent = AuthActivity.makeIntent(context, appKey, "www.dropbox.com", "1");
                                // NEW_TASK is added only when the context is not an Activity,
                                // because Android requires it to start an activity from such a
                                // context.
                                if (!(context instanceof Activity)) {
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                }
                                context.startActivity(intent);
                            }
                            fragment.dropboxPending = true;
                        } else {
                            Toast.makeText(fragment.activity, fragment.activity.getString(R.string.no_internet_connection_message2),
                                    Toast.LENGTH_SHORT).show();
                            // Without network the preference and the switch are turned back off;
                            // setChecked(false) re-enters this listener and runs the off branch
                            // below.
                            fragment.preferences.edit().putBoolean("dropbox_switch_pref", false).apply();
                            fragment.dropboxSwitch.setChecked(false);
                        }
                    } else {
                        // The revoke task gets a client built from the current token before that
                        // token is blanked in the preferences below.
                        fragment.dropboxStatusText.setVisibility(View.GONE);
                        fragment.dropboxRetryButton.setVisibility(View.GONE);
                        fragment.preferences.edit().putBoolean("dropbox_switch_pref", false).apply();
                        fragment.new TokenRevokeTask(DropboxClient.getClient(MainActivity.dropboxAccessToken)).execute();
                        AuthActivity.result = null;
                        Preferences.putString(fragment.activity, "dropbox-access-token", "");
                    }
                }
            });
        }

        if (syncButton != null) {
            syncButton.setOnClickListener(clickedView -> {
                if (settingsFragment != null) {
                    SavePreferencesFragment fragment = settingsFragment;
                    // A null queue does nothing; an empty queue shows up to date and hides the
                    // retry button.
                    List<QueueItem> queue = AppUtils.loadUploadQueue(fragment.activity);
                    if (queue != null) {
                        if (queue.size() != 0) {
                            if (AppUtils.isNetworkAvailable(fragment.activity)) {
                                // Starts the upload in MainActivity, then shows the syncing text
                                // and disables the button against repeated taps.
                                fragment.activity.syncDropboxQueue();
                                fragment.dropboxStatusText.setText(fragment.activity.getString(R.string.syncing));
                                fragment.dropboxStatusText.setTextColor(ContextCompat.getColor(fragment.activity, R.color.syncProgress));
                                fragment.dropboxRetryButton.setEnabled(false);
                            } else {
                                Toast.makeText(fragment.activity, fragment.activity.getString(R.string.no_internet_connection_message2),
                                        Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            fragment.dropboxStatusText.setText(fragment.getString(R.string.up_to_date));
                            fragment.dropboxStatusText.setTextColor(ContextCompat.getColor(fragment.activity, R.color.syncUpToDate));
                            fragment.dropboxRetryButton.setVisibility(View.GONE);
                        }
                    }
                }
            });
        }
    }
}
