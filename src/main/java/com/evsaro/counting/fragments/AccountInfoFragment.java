/*
 * Shows the signed-in account's email, per-photo count limit and subscription expiry inside
 * LoginActivity, and routes taps to plan selection, plan management, profile info or sign-out.
 * onCreateView caches the host activity; onViewCreated builds the top bar, binds the view fields
 * and only then calls updatePlanInfo, which writes to them. updatePlanInfo reads the shared
 * UserSession singleton, and when a subscription has lapsed with no grace left it lowers maxCount
 * to 10 in both the session and the current user's stored JSON. The button label that
 * updatePlanInfo chooses later decides in onClick which fragment opens.
 */
package com.evsaro.counting.fragments;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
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

public final class AccountInfoFragment extends Fragment implements View.OnClickListener, TopBarController.TopBarListener {

	/**
	 * Assigned in onCreateView; callbacks that run before then would find it null.
	 */
	private LoginActivity activity = null;

	private TextView selectPlanButton;
	private TextView userNameEmailView;
	private DVTextView restorePlanView;
	private TextView countLimitView;
	private TextView expirationDateView;

	@Override
	public final void onBackClicked() {
		activity.finishWithLogout();
	}


	/**
	 * Does nothing when called before onViewCreated has bound the view; unlike setCountLimitText,
	 * always resets the weight to normal.
	 */
	public final void setExpirationText(final String text) {
		if (expirationDateView != null) {
			expirationDateView.setText(text);
			expirationDateView.setTypeface(null, Typeface.NORMAL);
		}
	}


	/**
	 * typeFace is a Typeface style constant such as Typeface.BOLD, applied with no base family.
	 */
	public final void setCountLimitText(final String text, final int typeFace) {
		if (countLimitView != null) {
			countLimitView.setText(text);
			countLimitView.setTypeface(null, typeFace);
		}
	}


	@Override
	public final void onNextClicked() {}


	/**
	 * Decides the display from three tests: whether an expiration date exists, whether
	 * AppUtils.isExpired reports it passed, and whether bufferDays is positive. Every case that
	 * ends without remaining grace shows the standard limit text, empties the date, reveals the
	 * restore-plan view and labels the button "select plan". A maxCount above 1000 is shown as the
	 * unlimited string instead of a number.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public final void updatePlanInfo() {
		final UserSession userSession = UserSession.getInstance();
		// A null or empty email leaves whatever text the view already had.
		if (userSession.email != null && !userSession.email.isEmpty()) {
			userNameEmailView.setText(userSession.email);
		}
		if (userSession.subscription.expirationDate != null) {
			// Subscription not expired yet
			if (!AppUtils.isExpired(userSession.subscription.expirationDate)) {
				// For example maxCount 5000 shows the unlimited string, while 50 shows count_limit
				// + " 50 " + items_per_photo.
				if (userSession.maxCount > 1000) {
					countLimitView.setText(getString(R.string.unlimited));
				}
				else {
					countLimitView.setText(getString(R.string.count_limit) + " " + UserSession.getInstance().maxCount + " " +
							getString(R.string.items_per_photo));
				}
				Log.d("app", "!!!!!! Max count: " + userSession.maxCount + "  exp_date:" + AppUtils.formatDate(activity, userSession
						.subscription
						.expirationDate));
				countLimitView.setTypeface(countLimitView.getTypeface(), Typeface.NORMAL);
				expirationDateView.setText(getString(R.string.expiration_date) + " " + AppUtils
						.formatDate(activity, userSession.subscription.expirationDate));
				selectPlanButton.setText(getString(R.string.manage_plan));
				restorePlanView.setVisibility(View.GONE);
				// An unexpired plan with buffer days still switches to the red "expired on"
				// display when today is the expiration day itself.
				if (userSession.subscription.bufferDays != null && userSession.subscription.bufferDays > 0) {
					// Subscription with grace days that expires today
					String pattern = AppUtils.getDateFormatPattern(activity);
					// Formatting now with the date pattern and parsing the result back drops any
					// time fields the pattern lacks, so todayDate can be compared with equals to
					// an expiration date that went through the same pattern.
					final SimpleDateFormat sdf = new SimpleDateFormat(pattern);
					String todayString = sdf.format(new Date());
					SimpleDateFormat sdfParseTimeStamp = new SimpleDateFormat(pattern, Locale.getDefault());
					Date todayDate = null;
					try {
						todayDate = sdfParseTimeStamp.parse(todayString);
					}
					catch (ParseException e) {
						// On a parse failure todayDate stays null and the same-day check below is
						// skipped, leaving the unexpired display.
						e.printStackTrace();
					}
					Date expirationDate = AppUtils.parseFormattedDate(activity, userSession.subscription.expirationDate);
					// equals needs both dates at the same precision; a leftover time of day would
					// make them differ.
					if (todayDate != null && todayDate.equals(expirationDate)) {
						// Html.fromHtml renders the font tag, so only the date part is shown in
						// red.
						String dateString = getString(R.string.expired_on) + " <font color='#EE0000'>" +
								AppUtils.formatDate(activity, userSession.subscription.expirationDate) + "</font>";
						if (userSession.maxCount > 1000) {
							countLimitView.setText(getString(R.string.unlimited));
						}
						else {
							countLimitView.setText(getString(R.string.count_limit) + " " + UserSession.getInstance().maxCount + " " +
									getString(R.string.items_per_photo));
						}
						expirationDateView.setText(Html.fromHtml(dateString));
						selectPlanButton.setText(getString(R.string.select_plan));
					}
				}
			}
			else {
				if (userSession.subscription.bufferDays != null && userSession.subscription.bufferDays > 0) {
					// Expired subscription with grace days
					String pattern = AppUtils.getDateFormatPattern(activity);
					final SimpleDateFormat sdf = new SimpleDateFormat(pattern);
					String todayString = sdf.format(new Date());
					SimpleDateFormat sdfParseTimeStamp = new SimpleDateFormat(pattern, Locale.getDefault());
					Date todayDate = null;
					try {
						todayDate = sdfParseTimeStamp.parse(todayString);
					}
					catch (ParseException e) {
						e.printStackTrace();
					}
					Date expirationDate = AppUtils.parseFormattedDate(activity, userSession.subscription.expirationDate);
					// End of the grace window: for example an expiration on the 1st with
					// bufferDays 3 gives the 4th.
					Date graceDate = AppUtils.addDays(expirationDate, userSession.subscription.bufferDays);
					// Same red "expired on" display as the unexpired branch when today matches the
					// expiration day.
					if (todayDate != null && todayDate.equals(expirationDate)) {
						String dateString = getString(R.string.expired_on) + " <font color='#EE0000'>" +
								AppUtils.formatDate(activity, userSession.subscription.expirationDate) + "</font>";
						if (userSession.maxCount > 1000) {
							countLimitView.setText(getString(R.string.unlimited));
						}
						else {
							countLimitView.setText(getString(R.string.count_limit) + " " + UserSession.getInstance().maxCount + " " +
									getString(R.string.items_per_photo));
						}
						expirationDateView.setText(Html.fromHtml(dateString));
						selectPlanButton.setText(getString(R.string.select_plan));
					}
					else if (todayDate != null) {
						// Grace end already lies before today; the day gap to the expiration date
						// then decides whether to downgrade.
						if (graceDate.before(todayDate)) {
							String dateString = getString(R.string.expired_on) + " <font color='#EE0000'>" +
									AppUtils.formatDate(activity, userSession.subscription.expirationDate) + "</font>";
							if (userSession.maxCount > 1000) {
								countLimitView.setText(getString(R.string.unlimited));
							}
							else {
								countLimitView.setText(getString(R.string.count_limit) + " " + UserSession.getInstance().maxCount + " " +
										getString(R.string.items_per_photo));
							}
							// Get the difference between formated dates
							long dateDiff = AppUtils.daysBetween(todayDate, expirationDate);
							// When the gap from daysBetween reaches bufferDays the account is
							// downgraded; for example a gap of 5 with bufferDays 3 gives 5 >= 3,
							// so the standard limit applies.
							if (dateDiff >= userSession.subscription.bufferDays) {
								expirationDateView.setText("");
								countLimitView.setText(getString(R.string.standard_user_count_limit));
								countLimitView.setTypeface(null, Typeface.BOLD);
								selectPlanButton.setText(getString(R.string.select_plan));
								// The JSON write and the session field are both changed so stored
								// and live limits stay equal.
								Preferences.putJson(MainActivity.currentUser, "maxCount", 10);
								UserSession.getInstance().maxCount = 10;
								restorePlanView.setVisibility(View.VISIBLE);
							}
							else {
								expirationDateView.setText(Html.fromHtml(dateString));
							}
							// Every path through this branch ends with the button on "select
							// plan".
							selectPlanButton.setText(getString(R.string.select_plan));


						}
						else {
							// Grace period not over yet
							long dateDiff = AppUtils.daysBetween(todayDate, graceDate);
							// A gap to graceDate within bufferDays keeps the paid limit with the
							// red date; for example graceDate 2 days away with bufferDays 3 gives
							// 2 <= 3.
							if (dateDiff <= userSession.subscription.bufferDays) {
								String dateString = getString(R.string.expired_on) + " <font color='#EE0000'>" +
										AppUtils.formatDate(activity, UserSession.getInstance().subscription.expirationDate) + "</font>";
								if (userSession.maxCount > 1000) {
									countLimitView.setText(getString(R.string.unlimited));
								}
								else {
									countLimitView.setText(getString(R.string.count_limit) + " " + UserSession.getInstance().maxCount + " " +
											getString(R.string.items_per_photo));
								}
								countLimitView.setTypeface(countLimitView.getTypeface(), Typeface.NORMAL);
								expirationDateView.setText(Html.fromHtml(dateString));
								// Made visible explicitly in this case only.
								expirationDateView.setVisibility(View.VISIBLE);
								selectPlanButton.setText(getString(R.string.select_plan));
							}
							else {
								// Gap beyond bufferDays: downgrade exactly as in the passed-grace
								// case.
								countLimitView.setText(getString(R.string.standard_user_count_limit));
								countLimitView.setTypeface(countLimitView.getTypeface(), Typeface.BOLD);
								selectPlanButton.setText(getString(R.string.select_plan));
								expirationDateView.setText("");
								Preferences.putJson(MainActivity.currentUser, "maxCount", 10);
								UserSession.getInstance().maxCount = 10;
								restorePlanView.setVisibility(View.VISIBLE);
							}
						}
					}
				}
				else {
					// Switch to standard plan after subscription expires
					countLimitView.setText(getString(R.string.standard_user_count_limit));
					countLimitView.setTypeface(countLimitView.getTypeface(), Typeface.BOLD);
					selectPlanButton.setText(getString(R.string.select_plan));
					expirationDateView.setText("");
					// With no buffer days the downgrade applies as soon as the plan has expired.
					Preferences.putJson(MainActivity.currentUser, "maxCount", 10);
					UserSession.getInstance().maxCount = 10;
					restorePlanView.setVisibility(View.VISIBLE);
				}
			}
		}
		else {
			// No expiration date: the standard limit text is shown, but unlike the expired
			// branches maxCount and the stored JSON are left unchanged.
			countLimitView.setText(getString(R.string.standard_user_count_limit));
			countLimitView.setTypeface(countLimitView.getTypeface(), Typeface.BOLD);
			selectPlanButton.setText(getString(R.string.select_plan));
			expirationDateView.setText("");
			restorePlanView.setVisibility(View.VISIBLE);

		}
	}


	@Override
	public final void onClick(View view) {
		switch (view.getId()) {
			case R.id.btnSelectPlan:
				try {
					// The label set by updatePlanInfo chooses SubscribeFragment or
					// ManagePlanFragment; each is created once and kept on the activity for reuse.
					if (selectPlanButton.getText().equals(getString(R.string.select_plan))) {
						if (activity.subscribeFragment == null)
							activity.subscribeFragment = new SubscribeFragment();
						activity.showFragment(activity.subscribeFragment);
					}
					else {
						if (activity.managePlanFragment == null)
							activity.managePlanFragment = new ManagePlanFragment();
						activity.showFragment(activity.managePlanFragment);
					}
				}
				catch (Exception e) {
					// Any failure while switching fragments is only printed, and no screen change
					// happens.
					e.printStackTrace();
				}
				break;
			case R.id.textViewSignOutAccount:
				// Clear the current session and start a fresh one
				UserSession session = UserSession.getInstance();
				// The old session's fields are cleared before the static reference is dropped.
				session.sessionId = null;
				session.maxCount = 10;
				session.email = null;
				session.loggedIn = false;
				session.password = null;
				session.subscription = null;
				UserSession.instance = null;
				UserSession.getInstance().subscription.active = false;
				UserSession.getInstance().loggedIn = false;
				String default_filename = activity.getString(R.string.config_filename);
				// Marks the current user's stored JSON as logged out; saveAccount below persists
				// it.
				Preferences.putJson(MainActivity.currentUser, "isLoggedIn", false);
				// Only when __SELECTED_FILE__ is false (absent counts as true) is the
				// configuration reset to the default file and that file flagged as a system file.
				if (!Preferences.getBoolean(activity, "__SELECTED_FILE__", true)) {
					Preferences.putString(activity, "__CONFIGURATION_FILE__", default_filename);
					Preferences.putBoolean(activity, "__SYSTEM__" + default_filename, true);
				}
				Preferences.putBoolean(activity, "__IS_FROM_SYSTEM__", true);
				Preferences.saveAccount(activity, MainActivity.currentUser);
				Log.d("app", "json account saved");
				Bundle bundle = new Bundle();
				bundle.putBoolean("Logged Out", true);
				if (activity.subscribeFragment == null)
					activity.subscribeFragment = new SubscribeFragment();
				// Arguments are set on the reused SubscribeFragment instance when one already
				// exists.
				activity.subscribeFragment.setArguments(bundle);
				activity.showFragment(activity.subscribeFragment);
				// Read by onViewCreated, which then forces the "main" back label.
				activity.isLoggedOut = true;
				break;
			// All three ids open the same my-info screen.
			case R.id.ll_info:
			case R.id.textUserNameEmail:
			case R.id.myInfoTextView:
				activity.showMyInfoFragment();
				break;
		}
	}


	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The cast requires the fragment to be hosted by LoginActivity.
		activity = (LoginActivity) getActivity();
		return inflater.inflate(R.layout.new_fragment_information, container, false);
	}


	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	@Override
	public final void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Stored on the activity so it holds the bar of the fragment currently shown.
		activity.topBar = new TopBarController(view.findViewById(R.id.topBar));
		TopBarController topBar = activity.topBar;
		// The back label follows returnClass: 0 gives main, 1 gives edit or setup depending on
		// isFromEdit, 2 gives save; any other value leaves the labels as they are.
		if (activity.returnClass == 0) topBar.setLabelsWithNext(getString(R.string.main), getString(R.string.account), null);
		else if (activity.returnClass == 1) {
			if (activity.isFromEdit) topBar.setLabelsWithNext(getString(R.string.edit), getString(R.string.account), null);
			else topBar.setLabelsWithNext(getString(R.string.setup), getString(R.string.account), null);
		}
		else if (activity.returnClass == 2)
			topBar.setLabelsWithNext(getString(R.string.save), getString(R.string.account), null);
		if (activity.isLoggedOut) topBar.setLabelsWithNext(getString(R.string.main), getString(R.string.account), null);
		// Label 2 is hidden, matching the empty onNextClicked.
		topBar.getLabel(2).setVisibility(View.INVISIBLE);
		topBar.listener = this;
		countLimitView = (TextView) view.findViewById(R.id.countLimitText);
		selectPlanButton = (TextView) view.findViewById(R.id.btnSelectPlan);
		userNameEmailView = (TextView) view.findViewById(R.id.textUserNameEmail);
		final TextView myInfoTextView = (TextView) view.findViewById(R.id.myInfoTextView);
		myInfoTextView.setTypeface(myInfoTextView.getTypeface(), Typeface.BOLD);
		final DVTextView currentPlanTextView = (DVTextView) view.findViewById(R.id.currentPlanText);
		currentPlanTextView.setTypeface(currentPlanTextView.getTypeface(), Typeface.BOLD);
		expirationDateView = (TextView) view.findViewById(R.id.expirationDateView);
		restorePlanView = (DVTextView) view.findViewById(R.id.restorePlanText);
		// Hidden by default; updatePlanInfo shows it only on the standard-plan paths.
		restorePlanView.setVisibility(View.GONE);
		updatePlanInfo();
		// Every id here must exist in the layout, since findViewById returning null would fail at
		// setOnClickListener.
		final int[] viewItemIds = {R.id.btnSelectPlan, R.id.myInfoTextView, R.id.textUserNameEmail,
				R.id.textViewSignOutAccount, R.id.ll_info};
		for (int viewId : viewItemIds) {
			View viewItem = view.findViewById(viewId);
			viewItem.setOnClickListener(this);
		}
	}
}
