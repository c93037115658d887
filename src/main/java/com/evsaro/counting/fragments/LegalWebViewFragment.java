/*
 * Shows one bundled legal text in a WebView under a top bar titled after it. The integer argument
 * "content" selects which asset file and title to use, and back replaces this screen with a new
 * AboutFragment. The top bar is created only after a known content type has been loaded.
 */
package com.evsaro.counting.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.evsaro.counting.Activities.MainActivity;
import com.evsaro.counting.widget.TopBarController;
import com.evsaro.countpipes.R;

public final class LegalWebViewFragment extends Fragment implements TopBarController.TopBarListener {
	private TopBarController topBar;
	/**
	 * Expected values are 1 to 4; each maps to one asset file in onViewCreated.
	 */
	private int contentType;
	private MainActivity activity;


	@Override
	public final void onBackClicked() {
		// A fresh AboutFragment is built on every back press.
		activity.replaceFragment(new AboutFragment());
	}


	@Override
	public final void onNextClicked() {}


	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activity = (MainActivity) getActivity();
		return inflater.inflate(R.layout.fragment_webview, container, false);
	}


	@Override
	public final void onStart() {
		super.onStart();
	}


	@Override
	public final void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		WebView webView = (WebView) view.findViewById(R.id.webView);
		// Arguments must be set before display; a missing "content" key reads as 0 and falls to
		// the default case.
		contentType = getArguments().getInt("content");
		String title;
		String contentLocation;
		switch (contentType) {
			case 2:
				contentLocation = "eula.txt";
				title = getString(R.string.eula_short);
				break;
			case 1:
				contentLocation = "copyright_log.txt";
				title = getString(R.string.Copyright);
				break;
			case 4:
				contentLocation = "termsofservice.html";
				title = getString(R.string.terms_of_service);
				break;
			case 3:
				contentLocation = "privacy.html";
				title = getString(R.string.privacy_policy);
				break;
			default:
				// Unknown values return before loading anything or wiring the top bar, so its back
				// button is not connected to this fragment.
				return;
		}
		final String url = "file:///android_asset/" + contentLocation;
		webView.loadUrl(url);
		activity.topBarController = new TopBarController(view.findViewById(R.id.topBar));
		topBar = activity.topBarController;
		topBar.setLabelsWithNext(getString(R.string.about), title, null);
		topBar.listener = this;
		topBar.getLabel(0).setVisibility(View.VISIBLE);
		topBar.getLabel(1).setVisibility(View.VISIBLE);
		// Zero width with weight 0.6 gives the title label a share of the bar's remaining width
		// instead of its text width.
		topBar.getLabel(1)
				.setLayoutParams(new LinearLayout.LayoutParams(
						0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.6f));
		// Removes any drawables on label 2, since this screen has no next action.
		topBar.getLabel(2).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
	}
}
