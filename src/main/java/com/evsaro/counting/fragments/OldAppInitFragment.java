/*
 * Shows a screen hosted by MainActivity with an underlined link, which replaces this screen with
 * WelcomeFragment, and a store button, which opens the store address from resources in whatever
 * app handles ACTION_VIEW.
 */
package com.evsaro.counting.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evsaro.counting.Activities.MainActivity;
import com.evsaro.counting.widget.DVTextView;
import com.evsaro.countpipes.R;

public final class OldAppInitFragment extends Fragment implements View.OnClickListener {
	private MainActivity mainActivity = null;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.linkContinueTo:

				WelcomeFragment welcomeFragment = new WelcomeFragment();
				mainActivity.replaceFragment(welcomeFragment);
				break;

			case R.id.imgStoreButton:

				// Kept as a string resource and parsed into a Uri for an implicit view intent.
				String storeUrl = this.getString(R.string.play_store_countthings_url);
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(storeUrl));
				startActivity(i);
				break;

		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Cast in onCreate so onClick can use the activity; the host must be a MainActivity.
		mainActivity = (MainActivity) getActivity();
	}

	@SuppressWarnings("UnusedDeclaration")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_oldappinit, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		DVTextView goWelcomeView = (DVTextView) view.findViewById(R.id.linkContinueTo);

		SpannableString content = new SpannableString(getString(R.string.continue_to));
		// The span runs from 0 to the string's length, so the whole link text is underlined.
		content.setSpan(new UnderlineSpan(), 0, getString(R.string.continue_to).length(), 0);
		goWelcomeView.setText(content);
		goWelcomeView.setOnClickListener(this);

		view.findViewById(R.id.imgStoreButton).setOnClickListener(this);
	}
}
