/*
 * Shows the terms of service from a bundled HTML asset in a WebView inside LoginActivity, under a
 * top bar whose back action returns to the page named by fromPage. newInstance stores both page
 * strings as arguments, onCreate reads them back, and onViewCreated uses fromPage as the back
 * label. Back opens checkout or sign-up by comparing fromPage with their localized titles, and
 * passes latestLeftPage on to the fragment it opens.
 */
package com.evsaro.counting.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.evsaro.counting.Activities.LoginActivity;
import com.evsaro.counting.widget.TopBarController;
import com.evsaro.countpipes.R;

public final class TermsOfServiceFragment extends Fragment implements TopBarController.TopBarListener
{
    private String fromPage, latestLeftPage;

    private LoginActivity activity = null;

    // method for initializing data
    public static Fragment newInstance(String fromPage, String latestLeftPage)
    {
        Fragment fragment = new TermsOfServiceFragment();
        Bundle args = new Bundle();
        args.putString("fromPage", fromPage);
        args.putString("latestLeftPage", latestLeftPage);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final void onBackClicked()
    {
        // fromPage must be non-null here. A value matching neither title makes back do nothing.
        if(fromPage.equals(getString(R.string.checkout)))
        {
            Fragment checkoutFragment = CheckoutFragment.newInstance(latestLeftPage, activity.finishAfterExceed);
            activity.showFragment(checkoutFragment);
        }
        else if (fromPage.equals(getString(R.string.signUp_title)))
        {
            Fragment fragment = SignUpFragment.newInstance(latestLeftPage);
            activity.showFragment(fragment);
        }
    }

    @Override
    public final void onNextClicked()
    {
        // LEAVE IT EMPTY INTENTIONALLY
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle extras = getArguments();
        if(extras != null)
        {
            fromPage = extras.getString("fromPage");
            latestLeftPage = extras.getString("latestLeftPage");
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The activity is taken here rather than in onCreate, and both onViewCreated and
        // onBackClicked rely on it being a LoginActivity.
        activity = (LoginActivity)getActivity();

        return inflater.inflate(R.layout.fragment_terms_of_service, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        activity.topBar = new TopBarController(view.findViewById(R.id.topBar));
        activity.topBar.setLabelsWithNext(fromPage, getString(R.string.terms_of_service), null);
        // The next label is hidden, and the back and title labels get weights 0.35 and 0.70,
        // giving the title about twice the width.
        activity.topBar.getLabel(2).setVisibility(View.INVISIBLE);
        activity.topBar.getLabel(1).setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.70f));
        activity.topBar.getLabel(0).setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.35f));
        activity.topBar.listener = this;

        WebView termsOfService = (WebView) view.findViewById(R.id.webViewTOS);
        termsOfService.loadUrl("file:///android_asset/termsofservice.html");
    }
}
