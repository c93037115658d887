/*
 * Lists stored configurations, each with a checkbox that enables or disables it and a name row
 * that opens its detail screen. The checkbox handler refuses to leave nothing enabled. It counts
 * enabled items over the .dv2 files plus this list and saves the new state to preferences when any
 * remain; otherwise it warns and re-checks the box. The name row builds a Bundle describing the
 * item's stored state and whether it is the last enabled one, then swaps a
 * ConfigurationFileFragment into the content area. The context must be an Activity, since it is
 * cast for preferences, dialogs and fragment transactions.
 */
package com.evsaro.counting.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.evsaro.counting.DialogHelper;
import com.evsaro.counting.fragments.ConfigurationFileFragment;
import com.evsaro.counting.fragments.ConfigurationFragment;
import com.evsaro.counting.session.StoredItem;
import com.evsaro.counting.session.UserSession;
import com.evsaro.counting.util.ContentFileStore;
import com.evsaro.counting.util.Preferences;
import com.evsaro.counting.widget.DVTextView;
import com.evsaro.countpipes.R;

import java.util.ArrayList;

public final class ConfigAdapter extends BaseAdapter {

    private Context context;
    public ArrayList<StoredItem> configItems;
    /**
     * True for the system list. It picks which .dv2 folder is read and which preference key scheme
     * is used.
     */
    private boolean isSystem;

    public ConfigAdapter(Context context, ArrayList<StoredItem> configItems, boolean isSystem) {
        this.context = context;
        this.configItems = configItems;
        this.isSystem = isSystem;
    }

    @Override
    public final int getCount() {
        return configItems.size();
    }

    @Override
    public final Object getItem(int position) {
        return configItems.get(position);
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Rows are reused when the list passes one back. The checkbox state, its listeners, the
        // name and the row listener are all set again below, so none of them carries over from a
        // previous position.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.configuration_item, null);
        }
        final CheckBox checkBox = convertView.findViewById(R.id.cb_configuration);

        // The checkbox reflects the item's in-memory enabled flag, not the stored preference.
        checkBox.setChecked(configItems.get(position).enabled);
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // By the time onClick runs the checkbox has already toggled, so isChecked() is the
                // new state.
                configItems.get(position).setEnabled(checkBox.isChecked(), UserSession.getInstance().loggedIn);
                boolean noSelection = false;
                // Enabled items are counted over the .dv2 files on disk plus this list. External
                // items are not counted here, except the clicked one, so the re-check below counts.
                ArrayList<StoredItem> allItems = new ArrayList<>();
                ArrayList<String> dv2FileList = ContentFileStore.listDv2Files(context, isSystem);
                if (dv2FileList.size() != 0) {
                    for (String fileName : dv2FileList) {
                        allItems.add(new StoredItem(fileName, !isSystem, context, "", UserSession.getInstance().loggedIn, false));
                    }
                }
                allItems.addAll(configItems);
                int count = 0;
                for (StoredItem item : allItems) {
                    if (item.enabled && (!item.external || item == configItems.get(position))) {
                        count++;
                    }
                }
                // The keys are "__SYSTEM__"+fileName for system items when signed out,
                // email+"__SYSTEM__"+fileName for system items when signed in, and
                // "__SYSTEM__"+email+fileName for user files. The name row below reads the same
                // keys.
                if (count != 0) {
                    if (isSystem) {
                        if (!UserSession.getInstance().loggedIn) {
                            Preferences.putBoolean((Activity) context, "__SYSTEM__" + configItems.get(position).fileName, checkBox.isChecked());
                        } else {
                            Preferences.putBoolean((Activity) context, UserSession.getInstance().email + "__SYSTEM__" + configItems.get(position).fileName, checkBox.isChecked());
                        }
                    } else {
                        Preferences.putBoolean((Activity) context, "__SYSTEM__" + UserSession.getInstance().email + configItems.get(position).fileName, checkBox.isChecked());
                    }
                } else {
                    // no configuration would stay enabled: warn and check this one again
                    DialogHelper.showDialog((Activity) context, "", context.getString(R.string.config_warning), true);
                    noSelection = ConfigurationFragment.hasNoSelection();
                    Preferences.putString((Activity) context, "__CONFIGURATION_FILE__", configItems.get(position).fileName);
                    Preferences.putBoolean((Activity) context, "__SELECTED_FILE__", noSelection);
                    Preferences.putBoolean((Activity) context, "__IS_FROM_SYSTEM__", isSystem);
                    // performClick toggles the box back on and runs this handler again. The item
                    // is then enabled, so count is at least 1 and the checked state is saved.
                    // Example: unchecking the only enabled item gives count 0 and the dialog, then
                    // a second pass with count 1.
                    checkBox.performClick();
                }
            }
        });
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            }
        });
        LinearLayout ll = convertView.findViewById(R.id.ll_name);
        DVTextView name = convertView.findViewById(R.id.txt_file_name);
        name.setText(configItems.get(position).title);
        ll.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View v) {
                // Manual counting and contact-us entries return here, so tapping their name opens
                // nothing.
                if (configItems.get(position).fileName.equals(context.getString(R.string.manual_counting)) || configItems.get(position).fileName.equals(context.getString(R.string.contact_us_config))) {
                    return;
                }
                String fileName = configItems.get(position).fileName;
                ConfigurationFileFragment configurationFileFragment = new ConfigurationFileFragment();
                Bundle bundle = new Bundle();
                ArrayList<StoredItem> allitems = new ArrayList<>();
                ArrayList<String> dv2FileList = ContentFileStore.listDv2Files(context, isSystem);
                if (dv2FileList.size() != 0) {
                    for (String configFileName : dv2FileList) {
                        allitems.add(new StoredItem(configFileName, !isSystem, context, "", UserSession.getInstance().loggedIn, false));
                    }
                }
                allitems.addAll(configItems);
                int count = 0;
                boolean checked = false;
                for (StoredItem item : allitems) {
                    // Unlike the checkbox handler, this count also includes external items.
                    count = item.enabled ? count + 1 : count;
                }
                if (isSystem) {
                    // Reads the stored state with a default of true, so a file that was never
                    // toggled counts as enabled. Signed in, the key starts with the email.
                    checked = Preferences.getBoolean((Activity) context, (UserSession.getInstance().loggedIn ? UserSession.getInstance().email : "") + "__SYSTEM__" + fileName, true);
                } else {
                    checked = Preferences.getBoolean((Activity) context, "__SYSTEM__" + UserSession.getInstance().email + fileName, true);
                }
                bundle.putBoolean("Is Selected", checked);
                boolean lastSelected = false;
                // Example: if only this item is enabled and its stored state is on, count is 1 and
                // "Last Checked" is true.
                if (count == 1 && checked) {
                    lastSelected = true;
                }
                bundle.putBoolean("Is System", isSystem);
                // "Is last system" is put only when the data folder holds exactly one system file
                // (the list also holds the external entries); otherwise the key is absent.
                if (isSystem && ContentFileStore.listDv2Files(context, false).size() == 1) {
                    bundle.putBoolean("Is last system", true);
                }
                bundle.putString("File name", fileName);
                bundle.putBoolean("Last Checked", lastSelected);
                configurationFileFragment.setArguments(bundle);
                ((Activity) context).getFragmentManager().beginTransaction().replace(R.id.content, configurationFileFragment, configurationFileFragment.getClass().getName()).commit();
            }
        });
        return convertView;
    }

}
