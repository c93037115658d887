/*
 * List preference that, on construction, casts each label after the first to String and sets the
 * labels again; with no labels it does nothing.
 */
package com.evsaro.counting.preference;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class FolderStructureListPreference extends ListPreference {
	public FolderStructureListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		populateEntries();
	}

	public FolderStructureListPreference(Context context) {
		super(context);
		
		populateEntries();
	}

	private void populateEntries() {
		CharSequence[] values = getEntries();
		// Built without entries (e.g. in code), there is nothing to copy.
		if (values == null)
			return;
		
		// A label that is not a String makes this cast throw ClassCastException.
		for(int i=1; i<values.length; ++i) {
			String dateFormatted = (String)values[i];
			values[i] = dateFormatted;
		}
		
		setEntries(values);
	}

}
