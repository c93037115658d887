/*
 * Shows the signed-in user's plan (email, count limit and expiration) and enables or greys out the
 * upgrade, extend and downgrade actions. onViewCreated builds the top bar, reads maxCount from
 * MainActivity.currentUser and then calls populatePlanInfo, which needs the fragment view to
 * exist. Plan state comes from UserSession, while the upgrade and downgrade rules use the separate
 * maxCount string from the stored user JSON. Taps lead to the count-limit screen, to checkout, or
 * to a DowngradeFragment that receives the labels' current text.
 */
package com.evsaro.counting.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Fragment;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evsaro.counting.Activities.LoginActivity;
import com.evsaro.counting.Activities.MainActivity;
import com.evsaro.counting.session.UserSession;
import com.evsaro.counting.util.AppUtils;
import com.evsaro.counting.util.Preferences;
import com.evsaro.counting.widget.DVTextView;
import com.evsaro.counting.widget.TopBarController;
import com.evsaro.countpipes.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class ManagePlanFragment extends Fragment implements View.OnClickListener, TopBarController.TopBarListener {
	private LoginActivity loginActivity;
	/**
	 * Raw "maxCount" string from the user JSON; when it is null or empty, the upgrade and
	 * downgrade rules are skipped.
	 */
	private String maxCount;
	private TextView countLimitText;
	private TextView expirationDateText;
	private TextView userEmailText;

	// False while the computed extension date still lies after today
	private boolean isPlanValid() {
		try {
			UserSession us = UserSession.getInstance();

			if (us.subscription != null) {
				String format = AppUtils.getDateFormatPattern(loginActivity);
				SimpleDateFormat dateFormat = new SimpleDateFormat(format);

				// Formatting and then parsing today with the same pattern drops any time fields
				// the pattern lacks, so the comparison runs at that precision.
				String myDate = dateFormat.format(new Date());
				dateFormat = new SimpleDateFormat(format, Locale.getDefault());
				Date today = dateFormat.parse(myDate);

				Long exp = UserSession.getInstance().subscription.expirationDate;
				// Expiration minus the days in the current month, plus one: with 30 days in the
				// month, an expiration 40 days away gives a date 11 days away, which is after
				// today, so false is returned.
				Date expirationDatePlus10 = AppUtils.addDays(AppUtils.addDays(AppUtils.parseFormattedDate(loginActivity, exp), -AppUtils.getDaysInCurrentMonth()), 1);

				if (expirationDatePlus10.after(today))
					return false;
				else
					return true;
			}
		} catch (Exception e) {
			// Any failure falls through to true, which leaves the extend action enabled.
			e.printStackTrace();
		}

		return true;
	}

	@Override
	public void onBackClicked() {
		loginActivity.showFragment(new AccountInfoFragment());
	}

	@Override
	public void onNextClicked() {
	}

	@SuppressLint("SetTextI18n")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public void populatePlanInfo() {

		// Without a view there are no labels to fill.
		if (getView() == null)
			return;

		try {
			UserSession us = UserSession.getInstance();

			countLimitText = (TextView) getView().findViewById(R.id.managePlanCountLimit);
			expirationDateText = (TextView) getView().findViewById(R.id.managePlanExpirationDate);
			userEmailText = (TextView) getView().findViewById(R.id.managePlanUsername);

			if (maxCount != null && !maxCount.isEmpty()) {

				// Integer.valueOf throws on non-numeric text, and the outer catch then swallows
				// it, skipping everything below. For example, "1500" greys out upgrade, "100"
				// hides downgrade and its dividers, and "500" leaves both.
				if (Integer.valueOf(maxCount) > 1000) {
					getView().findViewById(R.id.txt_upgradePlan).setClickable(false);
					((DVTextView) getView().findViewById(R.id.txt_upgradePlan)).setTextColor(Color.GRAY);
				}

				if (Integer.valueOf(maxCount) <= 100) {
					getView().findViewById(R.id.view_divider1).setVisibility(View.GONE);
					getView().findViewById(R.id.txt_downgradePlan).setVisibility(View.GONE);
					getView().findViewById(R.id.view_divider1).setVisibility(View.GONE);
					getView().findViewById(R.id.view_divider2).setVisibility(View.GONE);
				}
			}

			// The same date that isPlanValid computes is shown after the extend label, and the
			// action is disabled.
			if (!isPlanValid()) {

				String format = AppUtils.getDateFormatPattern(loginActivity);
				Long exp = UserSession.getInstance().subscription.expirationDate;
				Date expirationDatePlus10 = AppUtils.addDays(AppUtils.addDays(AppUtils.parseFormattedDate(loginActivity, exp), -AppUtils.getDaysInCurrentMonth()), 1);

				SimpleDateFormat dateFormat = new SimpleDateFormat(format);
				String myDate = dateFormat.format(expirationDatePlus10);

				DVTextView extendPlanView = ((DVTextView) getView().findViewById(R.id.txt_extendPlan));
				extendPlanView.setText(getString(R.string.extend_message) + " " + myDate);
				getView().findViewById(R.id.txt_extendPlan).setClickable(false);
				extendPlanView.setTextColor(Color.GRAY);
			}

			// Use session to populate values
			if (us.email != null && !us.email.isEmpty()) {
				userEmailText.setText(us.email);
			} else {
				Log.d("app", "First use of app");
			}

			// An expiration of 0, as an online login writes before any sync, shows the standard
			// limit with no date.
			if (us.subscription.expirationDate == 0) {

				countLimitText.setText(getString(R.string.standard_user_count_limit));
				expirationDateText.setText("");
			} else {

				try {
					if (!AppUtils.isExpired(us.subscription.expirationDate)) {
						// Uses the session's numeric maxCount, not the JSON string field, with the
						// same 1000 threshold for "unlimited".
						if (us.maxCount > 1000) {
							countLimitText.setText(getString(R.string.unlimited));
						} else {
							countLimitText.setText(getString(R.string.count_limit) + " " + UserSession.getInstance().maxCount + " " + getString(R.string.items_per_photo));
						}

						expirationDateText.setText(this.getString(R.string.expiration_date) + " " +
								AppUtils.formatDate(loginActivity, us.subscription.expirationDate));
					} else {
						// For an expired plan, the activity decides the label text.
						loginActivity.updatePlanLabels(countLimitText, expirationDateText);
					}

				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.txt_upgradePlan:
				loginActivity.showCountLimitFragment();
				break;
			case R.id.txt_extendPlan:
				// finishAfterExceed from the activity is passed through to checkout.
				CheckoutFragment checkoutFragment = CheckoutFragment.newInstance(getString(R.string.manage_plan),
						loginActivity.finishAfterExceed);
				loginActivity.showFragment(checkoutFragment);
				break;
			case R.id.txt_downgradePlan:

				// The downgrade screen receives exactly what the labels show, so an empty
				// expiration label is passed as an empty string.
				String email = userEmailText.getText().toString();
				String expiration = expirationDateText.getText().toString();
				String countlimit = countLimitText.getText().toString();
				DowngradeFragment downgradeFragment = new DowngradeFragment();
				Bundle data = new Bundle();
				data.putString("mUserEmail", email);
				data.putString("mUserExpirationDate", expiration);
				data.putString("mManagePlanCountLimit", countlimit);
				downgradeFragment.setArguments(data);
				loginActivity.showFragment(downgradeFragment);
				break;
		}
	}

	@SuppressWarnings("UnusedDeclaration")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		loginActivity = (LoginActivity) getActivity();
		return inflater.inflate(R.layout.fragment_manage_plan, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);


		loginActivity.topBar = new TopBarController(view.findViewById(R.id.topBar));
		TopBarController topBar = loginActivity.topBar;
		topBar.setLabelsWithNext(getString(R.string.account), getString(R.string.manage_plan), null);
		topBar.getLabel(2).setVisibility(View.INVISIBLE);
		topBar.listener = this;

		maxCount = Preferences.getJsonString(MainActivity.currentUser, "maxCount");

		int[] touchableViews = {R.id.txt_extendPlan, R.id.txt_upgradePlan, R.id.txt_downgradePlan};
		for (int touchableView : touchableViews)
			view.findViewById(touchableView).setOnClickListener(this);

		DVTextView curentPlanText = (DVTextView) view.findViewById(R.id.currentPlanTxt);
		DVTextView loggedInAsText = (DVTextView) view.findViewById(R.id.loggedInAsText);

		curentPlanText.setTypeface(curentPlanText.getTypeface(), Typeface.BOLD);
		loggedInAsText.setTypeface(loggedInAsText.getTypeface(), Typeface.BOLD);

		// Runs last, after maxCount is read, because populatePlanInfo depends on it.
		populatePlanInfo();
	}
}
