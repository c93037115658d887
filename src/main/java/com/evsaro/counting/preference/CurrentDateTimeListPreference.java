/*
 * List preference whose labels preview the current date and time; only the labels change, so the
 * chosen value stays the entry value.
 */
package com.evsaro.counting.preference;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CurrentDateTimeListPreference extends ListPreference {
	public CurrentDateTimeListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		populateEntries();
	}

	public CurrentDateTimeListPreference(Context context) {
		super(context);
		
		populateEntries();
	}

	private void populateEntries() {
		CharSequence[] formatStrings = getEntryValues();
		CharSequence[] values = getEntries();
		// Built without entries or entry values (e.g. in code), there is nothing to fill in.
		if (values == null || formatStrings == null)
			return;
		
		// Read once at construction, so the labels do not refresh later.
		Date now = new Date();
		// From index 1, each label is a String.format template filled with now, formatted by the
		// SimpleDateFormat pattern at the same index of the entry values; index 0 stays as
		// declared, and entry values must be at least as long as entries.
		for(int i=1; i<values.length; ++i) {
			String dateFormatted = String.format((String)values[i],
					new SimpleDateFormat((String)formatStrings[i], Locale.getDefault()).format(now));
			values[i] = dateFormatted;
		}
		
		setEntries(values);
	}

}
