/*
 * Shows a list of text labels as menu rows. Each row is a freshly inflated menu_item whose text is
 * the label, and the final row hides its separator. The constructor reads shared preferences from
 * the application, which must be a MainApp.
 */
package com.evsaro.counting.adapter;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.evsaro.counting.MainApp;
import com.evsaro.countpipes.R;

import java.util.ArrayList;

public final class MenuAdapter extends BaseAdapter implements ListAdapter {
    private ArrayList<String> labels;
    private Context context;
    private Fragment fragment;
    private SharedPreferences prefs;

    public MenuAdapter(Activity activity, Context context, Fragment fragment, ArrayList<String> labels) {
        this.context = context;
        this.fragment = fragment;
        this.labels = labels;
        MainApp application = (MainApp) activity.getApplication();
        prefs = application.getPrefs();
    }

    @Override
    public final int getCount() {
        return labels.size();
    }

    @Override
    public final Object getItem(int position) {
        return labels.get(position);
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // convertView is not reused, so every call inflates a new row.
        View view = mInflater.inflate(R.layout.menu_item, parent, false);
        final TextView actionName = view.findViewById(R.id.tv_action_name);
        View separator = view.findViewById(R.id.v_separator);
        actionName.setText(labels.get(position));
        // Only the last row, index size - 1, hides its separator. INVISIBLE keeps the space it
        // takes, so that row lines up with the others.
        if (position == labels.size()-1) {
            separator.setVisibility(View.INVISIBLE);
        }

        return view;
    }

}
