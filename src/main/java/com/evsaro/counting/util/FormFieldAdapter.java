/*
 * Binds a static list of FormField entries to RecyclerView rows, each with an editable label, a
 * checkbox and a delete button. Typing in a row writes the new label into its entry and clears the
 * entry's value, then shows a toast if another entry has the same label. The checkbox writes
 * clearAfterSave, and every click on a row or its parts goes to the static deleteListener with the
 * row's position. Because items and deleteListener are static, the list from the most recently
 * constructed adapter is the one every row, watcher and getUniqueItems uses.
 */
package com.evsaro.counting.util;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.evsaro.countpipes.R;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

public final class FormFieldAdapter extends RecyclerView.Adapter {
	public static List<FormField> items;
	private Activity activity;
	public static OnItemDeleteListener deleteListener;
	/**
	 * When set, the next bound row takes focus and shows the soft keyboard, then the flag resets
	 * so only one row does so.
	 */
	public boolean requestFocusOnBind;

	public FormFieldAdapter(final List<FormField> data, final Activity act) {
		super();
		items = data;
		activity = act;
	}

	public interface OnItemDeleteListener {
		void onItemClick(View view , int adapterPosition);
	}
	public static Collection<FormField> getUniqueItems(){
		// Removes entries that are equal by label and value while keeping first-seen order; for
		// example, [A=1, B=2, A=1] gives [A=1, B=2].
		return new LinkedHashSet<>(items);
	}
	private final class FieldTextWatcher implements TextWatcher {
		/**
		 * Index into items that this watcher edits; it is reset on every bind because the watcher
		 * stays with its reused row.
		 */
		int position;

		@Override
		public void afterTextChanged(final Editable s) {
			try {
				// A stale position left over after rows were removed would be out of range, so the
				// method returns early.
				if (position >= items.size() || items.get(position) == null) {
					return;
				}

				final FormField item = items.get(position);
				for (int i = 0; i < items.size(); ++i) {
					// Skip the edited field itself, compare against all others
					if (i == position) {
						continue;
					}
					final FormField existingItem = items.get(i);
					// Compares labels only, so a match warns even when the values differ; only the
					// first match is reported.
					if (item.label.equals(existingItem.label)) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(activity, activity.getString(R.string.form_field_duplicate), Toast.LENGTH_SHORT).show();
							}
						});
						return;
					}
				}
			} catch (Exception e){
				e.printStackTrace();
			}
		}

		@Override
		public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {}

		@Override
		public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
			// TextWatcher calls this before afterTextChanged for the same edit, so the duplicate
			// check already sees the new label.
			final FormField item = items.get(position);
			item.label = s.toString();
			// Any change to the label discards the entry's stored value.
			if(!item.value.isEmpty()){
				item.value = "";
			}
			items.set(position, item);
		}
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
		final ItemViewHolder itemHolder = (ItemViewHolder)holder;
		FormField item = items.get(position);

		// Points the reused watcher at this row's entry before the row's text is set.
		itemHolder.watcher.position = itemHolder.getAdapterPosition();
		// The old listener is removed first so that setChecked does not write into whichever entry
		// the row showed before.
		itemHolder.checkBox.setOnCheckedChangeListener(null);
		itemHolder.checkBox.setChecked(items.get(position).clearAfterSave);
		itemHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
				// Looks up the position at click time, so the change lands on the entry the row
				// shows now.
				items.get(itemHolder.getAdapterPosition()).clearAfterSave = checked;
			}
		});
		// The watcher is detached around setText so rebinding neither renames the entry nor clears
		// its value, then it is reattached.
		itemHolder.textView.removeTextChangedListener(itemHolder.watcher);
		itemHolder.textView.setText(item.label);
		itemHolder.textView.addTextChangedListener(itemHolder.watcher);

		if (requestFocusOnBind) {
			itemHolder.textView.requestFocus();
			final InputMethodManager inputMgr = (InputMethodManager)itemHolder.textView.getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
			requestFocusOnBind = false;
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
		final View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.form_item_row, parent, false);

		// Each row gets its own watcher, which it keeps for the holder's whole life.
		return new ItemViewHolder(view, new FieldTextWatcher());
	}

	public static final class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		private final FieldTextWatcher watcher;
		private final TextView textView;
		private final ImageButton deleteButton;
		private final CheckBox checkBox;

		public ItemViewHolder(final View itemView, final FieldTextWatcher watcher) {
			super(itemView);
			// The row, its text, its delete button and its checkbox all report to onClick, so
			// deleteListener receives every click, not just delete clicks.
			itemView.setOnClickListener(this);
			this.watcher = watcher;
			textView = itemView.findViewById(R.id.item_text);
			deleteButton = itemView.findViewById(R.id.item_delete);
			checkBox = itemView.findViewById(R.id.rowCheckbox);

			textView.setOnClickListener(this);
			deleteButton.setOnClickListener(this);
			checkBox.setOnClickListener(this);

			// Attached once here; onBindViewHolder removes and re-adds it around setText.
			textView.addTextChangedListener(watcher);
			textView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
					// Any action other than Done is consumed by returning true, and nothing else
					// happens.
					if (actionId != EditorInfo.IME_ACTION_DONE) {
						return true;
					}

					// Starts at -1 so the field's own entry, which is counted once, leaves 0; for
					// example, labels [A, A, B] with text A count to 1 and block Done.
					int duplicateCounter = -1;
					final String labelText = v.getText().toString();
					for (final FormField item : items) {
						if (labelText.equals(item.label)) {
							++duplicateCounter;
						}
					}
					if (duplicateCounter > 0) {
						Toast.makeText(v.getContext(), v.getContext().getString(R.string.form_field_duplicate), Toast.LENGTH_SHORT).show();
						return true;
					}
					// Returning false lets the default Done handling run.
					return false;
				}
			});
		}

		@Override
		public void onClick(final View v) {
			if (deleteListener != null) {
				// getAdapterPosition can be RecyclerView.NO_POSITION while a row is being removed,
				// and it is passed on unchanged.
				deleteListener.onItemClick(v, getAdapterPosition());
			}
		}
	}
}
