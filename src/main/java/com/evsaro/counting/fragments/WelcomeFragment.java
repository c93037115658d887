/*
 * Drives the start screen where the user picks a counting configuration and an image source.
 * onResume calls loadConfigurations, which gathers configuration files from the asset and user
 * stores, drops the ones hidden by preferences, picks the selection from saved preferences or a
 * default flag, and hands the list to showConfigPages. showConfigPages builds a cover-flow pager
 * whose touches call selectConfig, which saves the choice to preferences and to the static fields
 * MainActivity.manualCounting and selectedIndex. onViewCreated must run first, because it binds
 * the views, the animator and the popup that these methods use. The tool buttons, the popup menu
 * and the drawer list then send the user on to the camera, to image pickers or to other screens of
 * MainActivity.
 */
package com.evsaro.counting.fragments;

import android.Manifest;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evsaro.counting.Activities.FileExplorerActivity;
import com.evsaro.counting.Activities.MainActivity;
import com.evsaro.counting.Activities.OpenFileIntentRunnable;
import com.evsaro.counting.CustomViews.DrawerItem;
import com.evsaro.counting.CustomViews.FlowItem;
import com.evsaro.counting.Tutorial.MaterialTutorialActivity;
import com.evsaro.counting.Tutorial.TutorialItem;
import com.evsaro.counting.Dropbox.DbxChooser;
import com.evsaro.counting.adapter.DrawerAdapter;
import com.evsaro.counting.adapter.FlowPagerAdapter;
import com.evsaro.counting.adapter.MenuAdapter;
import com.evsaro.counting.links.LinkPicker;
import com.evsaro.counting.links.LinkType;
import com.evsaro.counting.session.StoredItem;
import com.evsaro.counting.session.UserSession;
import com.evsaro.counting.util.AppUtils;
import com.evsaro.counting.util.ContentFileStore;
import com.evsaro.counting.util.Preferences;
import com.evsaro.counting.widget.DVTextView;
import com.evsaro.counting.widget.TopBarController;
import com.evsaro.countinglib.FileTimestampData;
import com.evsaro.countpipes.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import me.crosswall.lib.coverflow.core.PagerContainer;

/**
 * Acts as the top bar's listener for back and next, and as the single click handler for every tool
 * button; onClick tells the buttons apart by view id.
 */
@SuppressLint("UseSparseArrays")
public class WelcomeFragment extends Fragment implements TopBarController.TopBarListener, View.OnClickListener {

    /**
     * Labels for the popup menu, filled in onCreate; their order matches the positions handled by
     * the popup's item listener (0 help through 5 exit).
     */
    private ArrayList<String> menuItems;
    private DVTextView configTitle;
    private DVTextView configSubtitle;
    /**
     * Host activity, set in onCreate by a cast, so the fragment only works inside MainActivity;
     * almost every method dereferences it.
     */
    MainActivity activity = null;
    private ViewPager viewPager;
    private ArrayList<FlowItem> pageItems;
    private FlowPagerAdapter pagerAdapter;
    private PagerContainer pagerContainer;
    private DVTextView selectedConfig;
    private DVTextView selectedConfigLabel;
    /**
     * Index into the configuration list passed to showConfigPages, not a pager page. When there
     * are more than two entries the pager adds a leading wrap page, so the page is selectedIndex +
     * 1. It is static, so its value survives when the fragment is recreated.
     */
    public static int selectedIndex = 0;
    /**
     * Layout params of mainContent whose weight sets its share of the vertical space: 0.915 with
     * the second toolbar hidden, 0.840 with it shown, and 0.765 in onResume's toggle when an image
     * is loaded.
     */
    LinearLayout.LayoutParams contentLayoutParams;
    /**
     * Fades the selected-configuration label's background from the primary color to white;
     * selectConfig restarts it on every selection.
     */
    private ObjectAnimator highlightAnimator;
    private LinearLayout bottom2Toolbar;
    private RelativeLayout coverFiles;
    private LinearLayout bottomToolbar;
    private ImageView prevArrow;
    private ImageView nextArrow;

    private LinearLayout mainContent;
	private TextView subscriptionInfo;

    /**
     * Dropbox picker created at the end of onViewCreated from the app key resource; used when the
     * Dropbox source is enabled.
     */
    private DbxChooser dropboxChooser;


    /**
     * Returns the isDefault field of the timestamp file named fileTimeStamp. The directory follows
     * isSystem: the system config dir, or the user config dir followed by the session email.
     */
    private String readIsDefault(String fileTimeStamp, boolean isSystem) {

		// 64 KB buffer, so the JSON parser reads the file in few system calls.
		BufferedInputStream dataFeedStream = null;
		String isDefault = null;
		String configFilePath;
		if(isSystem){
			configFilePath =  activity.getApplicationInfo().dataDir + ContentFileStore.unregisteredPath;
		} else {
			configFilePath = activity.getApplicationInfo().dataDir + ContentFileStore.registeredPath + UserSession.getInstance().email;
		}
		File srcFile = new File(configFilePath + "/" + fileTimeStamp);
		try {
			dataFeedStream = new BufferedInputStream(new FileInputStream(srcFile), 65536);
			// parseAndClose closes the stream itself after reading, so no finally block closes
			// dataFeedStream. A missing file or bad JSON surfaces as an IOException and leaves
			// isDefault null.
			FileTimestampData data = new com.google.api.client.json.gson.GsonFactory().createJsonParser(dataFeedStream).parseAndClose(FileTimestampData.class);
			isDefault = data.isDefault;

		} catch (IOException e) {
			e.printStackTrace();
		}
		// Missing file, parse failure or absent field all give "0", so loadConfigurations can call
		// equals("1") on the result without a null check.
		if(isDefault == null) {
			isDefault = "0";
		}

		return isDefault;

	}

    private void highlightPage(ViewPager viewPager, int position) {
        // Walks only the pager's current child views, comparing position with the child index.
        // Pages not yet created cannot be colored, which is why showConfigPages keeps every page
        // alive with setOffscreenPageLimit.
        for(int i=0; i< viewPager.getChildCount(); i++){
            View page = viewPager.getChildAt(i);
            View image = page.findViewById(R.id.image);
            if(i == position) {
                image.setBackgroundColor(ContextCompat.getColor(activity, R.color.primary_color)); // primary color
            } else {
                image.setBackgroundColor(Color.parseColor("#646464"));
            }
        }
    }

    /**
     * pos indexes configs, not pager pages. Selection shows the title, flags manual counting when
     * the file name is the manual-counting entry, highlights the page, saves the choice and
     * restarts the highlight animation.
     */
    private void selectConfig(ViewPager viewPager, int pos, ArrayList<StoredItem> configs) {
	    selectedConfig.setText(configs.get(pos).title);
	    if (configs.get(pos).fileName.equals(getString(R.string.manual_counting))) {
		    MainActivity.manualCounting = true;
	    } else {
		    MainActivity.manualCounting = false;
	    }
		// With more than two configs the pager starts with a copy of the last entry, so config pos
		// sits on page pos + 1. Example: four configs, pos 0, page 1 is highlighted.
		if(configs.size()<=2){
			highlightPage(viewPager, pos);
		} else {
			highlightPage(viewPager, pos + 1);
		}
	    Preferences.putString(activity, "__CONFIGURATION_FILE__", configs.get(pos).fileName);
		Preferences.putBoolean(activity, "__IS_FROM_SYSTEM__", configs.get(pos).system);
		// Marks that the user has chosen once, so loadConfigurations stops replacing the saved
		// file with the default-flagged one.
		Preferences.putString(activity, "__CONFIGURATION_FILE_SELECTED__", "1");
	    Preferences.putBoolean(activity, "__MANUAL_COUNTING__", MainActivity.manualCounting);
	    // indexOf matches through StoredItem.equals against an item rebuilt from the chosen
	    // entry's fields; if nothing matches, -1 is stored as is.
	    selectedIndex = configs.indexOf(new StoredItem(configs.get(pos).fileName,configs.get(pos).system, activity,configs.get(pos).fileName, UserSession.getInstance().loggedIn, MainActivity.manualCounting));
	    pagerAdapter.notifyDataSetChanged();
	    Log.d("app","Config file selected is: " + configs.get(pos).fileName);
	    // Resets the activity's counting state so counting starts fresh with the new
	    // configuration.
	    activity.countState = 0;
        highlightAnimator.setDuration(2000);
        highlightAnimator.start();

    }

    /**
     * Two layouts: two or fewer entries get a plain one-page pager with fixed touch targets; more
     * entries get a wrap-around pager. After building, a posted task moves to and highlights the
     * saved selection.
     */
    private void showConfigPages(final ArrayList<StoredItem> configs) {
        pageItems = new ArrayList<FlowItem>();
        // The container listener is installed only in the small layout, so an earlier one is
        // removed before the pager is rebuilt.
        pagerContainer.setOnTouchListener(null);
        coverFiles.setVisibility(View.VISIBLE);
        configTitle.setVisibility(View.VISIBLE);
        configSubtitle.setVisibility(View.VISIBLE);
        selectedConfig.setVisibility(View.VISIBLE);
        selectedConfigLabel.setVisibility(View.VISIBLE);

	    // With exactly one entry the title and subtitle are hidden; loadConfigurations always
	    // passes at least one entry.
	    if(configs.size() <= 2) {
	        if(configs.size() != 2) {
		        configTitle.setVisibility(View.GONE);
		        configSubtitle.setVisibility(View.GONE);
	        }

            for (StoredItem config: configs ) {
                pageItems.add(new FlowItem(config.thumbnailPath, config.title));
            }
            viewPager = pagerContainer.getViewPager();
            pagerAdapter = new FlowPagerAdapter(viewPager, activity, pageItems);
            viewPager.setAdapter(pagerAdapter);
            viewPager.setClipChildren(false);
            // This method runs on every onResume against the same pager, so listeners from an
            // earlier call are removed first.
            viewPager.clearOnPageChangeListeners();

	        int width = (int) getResources().getDimension(R.dimen.pager_width);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
	        // The pager is one page wide. With two entries, left gravity leaves the second page
	        // drawn to its right, since children are not clipped, and touches there reach the
	        // container's listener, which selects entry 1.
	        layoutParams.gravity = configs.size() == 2 ? Gravity.LEFT : Gravity.CENTER;
	        viewPager.setLayoutParams(layoutParams);
            nextArrow.setVisibility(View.INVISIBLE);
            prevArrow.setVisibility(View.INVISIBLE);
            // No wrap pages here, so selectedIndex is the page index itself.
            highlightPage(pagerContainer.getViewPager(), selectedIndex);
	        pagerContainer.setOnTouchListener(new View.OnTouchListener() {
		        @Override
		        public boolean onTouch(View v, MotionEvent event) {
			        // A single entry has no entry 1 beside the pager, so the touch selects nothing.
			        if (configs.size() < 2) {
				        return true;
			        }
			        if (configs.get(1).fileName.equals(getString(R.string.contact_us_config))) {
				        activity.showFeedbackFragment(false, true);
			        } else {
				        selectConfig(pagerContainer.getViewPager(), 1, configs);
			        }
			        return true;
		        }
	        });
	        // Returning true consumes every event, so the pager never scrolls. selectConfig runs
	        // on each event of a touch, down, move and up alike, not just on release. The contact
	        // entry opens the feedback screen instead of being selected.
	        viewPager.setOnTouchListener(new View.OnTouchListener() {
		        @Override
		        public boolean onTouch(View v, MotionEvent event) {
			        if (configs.get(0).fileName.equals(getString(R.string.contact_us_config))) {
				        activity.showFeedbackFragment(false, true);
			        } else {
				        selectConfig((ViewPager) v, 0, configs);
			        }
			        return true;
		        }
	        });
	        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageSelected(int i) {

                }

                @Override
                public void onPageScrolled(int i, float v, int i2) {

                }

                @Override
                public void onPageScrollStateChanged(int i) {

                }
            });

            // Keeps every page instantiated so highlightPage, which only sees existing children,
            // can color any of them.
            viewPager.setOffscreenPageLimit(pagerAdapter.flowItems.size());

            // Scale and rotation of zero keep the pages flat; only the 10-unit margin between them
            // is applied.
            new me.crosswall.lib.coverflow.CoverFlow.Builder()
                    .with(viewPager)
                    .scale(0.0f)
                    .rotationY(0.0f)
                    .pagerMargin(10.0f)
                    .build();

		} else {
            // Wrap-around pages: the last item is repeated at the front and the first item at the end
            StoredItem backConfigPage = configs.get(configs.size() - 1);
            String backImagePath = backConfigPage.thumbnailPath;
            // Example: configs A, B, C give pages C, A, B, C, A, so config i is page i + 1.
            String frontImagePath = configs.get(0).thumbnailPath;

            pageItems.add(new FlowItem(backImagePath, backConfigPage.title));
            for (StoredItem config: configs ) {
                pageItems.add(new FlowItem(config.thumbnailPath, config.title));
            }
            pageItems.add(new FlowItem(frontImagePath, configs.get(0).title));
            final ArrayList<StoredItem> configList = configs;
            viewPager = pagerContainer.getViewPager();
            pagerAdapter = new FlowPagerAdapter(viewPager, activity, pageItems);
            viewPager.setAdapter(pagerAdapter);
            viewPager.setClipChildren(false);
            // Ends any fake drag left running on the reused pager before it is reconfigured.
            if (viewPager.isFakeDragging()) {
                viewPager.endFakeDrag();
            }

            int width = (int) getResources().getDimension(R.dimen.pager_width);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
	        layoutParams.gravity = Gravity.CENTER;
	        viewPager.setLayoutParams(layoutParams);
            nextArrow.setVisibility(View.VISIBLE);
            prevArrow.setVisibility(View.VISIBLE);
            pagerAdapter.notifyDataSetChanged();
            Log.d("app","Config file selected is: " + configs.get(0).fileName);
            // Tells taps from swipes by the horizontal distance between down and up. Returning
            // false at the end lets the pager still handle swipes itself.
            viewPager.setOnTouchListener(new View.OnTouchListener() {
                float downX, upX;
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            downX = event.getX();
                            break;
                        }
                        case MotionEvent.ACTION_UP: {
                            upX = event.getX();
                            float deltaX = Math.abs(upX - downX);
                            // A short movement counts as a tap on the current page
                            if (deltaX <= 150) {
                                viewPager.postDelayed(new Runnable() {
                                    public void run() {
                                        // Maps the page back to a config index, and the two wrap
                                        // pages to the entries they copy. Example with three
                                        // configs: page 0 gives -1, then 2 (last); page 4 gives 3,
                                        // then 0.
                                        int selected = viewPager.getCurrentItem() - 1;

                                        if (selected == configList.size()) {
                                            selected = 0;
                                        }
                                        if (selected == -1) {
                                            selected = configList.size() - 1;
                                        }
                                        // The delayed task can run after the fragment is detached,
                                        // when getString would throw; the check skips the
                                        // selection then.
                                        if (isAdded()) {
	                                        if (configList.get(selected).fileName.equals(getString(R.string.contact_us_config))) {
		                                        activity.showFeedbackFragment(false, true);
	                                        } else {
		                                        selectConfig(viewPager, selected, configList);
	                                        }
                                        }
                                    }
                                }, 200);
                            }
                            break;
                        }
                    }
                    return false;
                }
            });
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageSelected(int i) {

                }

                @Override
                public void onPageScrolled(int i, float v, int i2) {

                }

                @Override
                public void onPageScrollStateChanged(int i) {

                }
            });

            viewPager.setOffscreenPageLimit(pagerAdapter.flowItems.size());

            new me.crosswall.lib.coverflow.CoverFlow.Builder()
                    .with(viewPager)
                    .scale(0.0f)
                    .rotationY(0.0f)
                    .pagerMargin(10.0f)
                    .build();
        }
        // Posted so it runs after the new adapter's pages exist for highlightPage to find. In the
        // wrap-around layout the pager also scrolls to the saved entry, one page past its index.
        if (configs.size() > 2) {
            viewPager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    viewPager.setCurrentItem(selectedIndex + 1, true);
                    highlightPage(viewPager, selectedIndex+1);
                    selectedConfig.setText(configs.get(selectedIndex).title);
                }
            }, 100);
        } else {
            viewPager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    highlightPage(viewPager, selectedIndex);
                    selectedConfig.setText(configs.get(selectedIndex).title);
                }
            }, 100);
        }
    }

    /**
     * fullList adds the signed-in user's own files to the asset files. The saved file name, system
     * flag and manual flag rebuild the item the saved selection should match.
     */
    private void loadConfigurations(boolean fullList) {
	    String configFileName = Preferences.getString(activity, "__CONFIGURATION_FILE__", activity.getString(R.string.config_filename));
	    MainActivity.manualCounting = Preferences.getBoolean(activity, "__MANUAL_COUNTING__", false);
	    boolean isSystem = Preferences.getBoolean(activity, "__IS_FROM_SYSTEM__", true);
	    StoredItem storedItem = new StoredItem(configFileName, isSystem, activity, configFileName, UserSession.getInstance().loggedIn, MainActivity.manualCounting);
        ArrayList<StoredItem> storedItemsAssets = new ArrayList<StoredItem>();
        ArrayList<StoredItem> storedItemsUserContent = new ArrayList<StoredItem>();
        ArrayList<StoredItem> storedItems = new ArrayList<StoredItem>();
        ArrayList<String> assetSubdirList;
        ArrayList<String> userSubdirList;

        assetSubdirList = ContentFileStore.listDv2Files(activity, false);
        // Iterates backwards so removing an entry does not shift the ones still to be checked.
        // Entries are visible by default; a stored false hides one. The key is "__SYSTEM__" plus
        // name, prefixed by the email when signed in.
        for (int i = assetSubdirList.size() - 1; i >= 0; i--) {
        	if (!UserSession.getInstance().loggedIn) {
		        if (!Preferences.getBoolean(activity, "__SYSTEM__" + assetSubdirList.get(i), true)) {
			        assetSubdirList.remove(i);
		        }
	        } else {
                if(!Preferences.getBoolean(activity, UserSession.getInstance().email + "__SYSTEM__" + assetSubdirList.get(i), true)) {
                    assetSubdirList.remove(i);
                }
	        }
        }
        for (String assetFileName: assetSubdirList ) {
            StoredItem assetConfig = new StoredItem(assetFileName, true, activity, configFileName, UserSession.getInstance().loggedIn, false);
            storedItemsAssets.add(assetConfig);
        }

        if (fullList) {
            userSubdirList = ContentFileStore.listDv2Files(activity, true);
            // User files use a different key order, "__SYSTEM__" + email + name, with the same
            // visible-by-default rule.
            for (int i = userSubdirList.size() - 1; i >= 0; i--) {
                if(!Preferences.getBoolean(activity, "__SYSTEM__" + UserSession.getInstance().email + userSubdirList.get(i), true)) {
                    userSubdirList.remove(i);
                }
            }
            for (String userFileName: userSubdirList ) {
                StoredItem userConfig = new StoredItem(userFileName, false, activity, configFileName, UserSession.getInstance().loggedIn, false);
                storedItemsUserContent.add(userConfig);
            }
            storedItems.addAll(storedItemsUserContent);
        }
        storedItems.addAll(storedItemsAssets);
        // If every file is hidden or none exist, the saved file alone is shown so the list is
        // never empty.
        if (storedItems.size() == 0) {
	        storedItem = new StoredItem(configFileName, isSystem, activity, configFileName, UserSession.getInstance().loggedIn, false);
            storedItems.add(storedItem);
        }
	    // Until the user has picked once, the first item whose timestamp file has isDefault "1"
	    // becomes the selection, or the first item if none has. The choice is saved as if
	    // selected. Each readIsDefault call opens a file, up to one per item.
	    boolean isSelected = !Preferences.getString(activity, "__CONFIGURATION_FILE_SELECTED__", "0").equals("0");
	    if(!isSelected) {
		    StoredItem tempItem = null;
		    for ( StoredItem st : storedItems) {
			    if (readIsDefault(st.fileName, st.system).equals("1")) {
				    tempItem = st;
				    break;
			    }
		    }

		    if(tempItem == null) {
			    tempItem = storedItems.get(0);
		    }

		    storedItems.get(storedItems.indexOf(tempItem)).selected = true;
		    Preferences.putString(activity, "__CONFIGURATION_FILE__", storedItems.get(storedItems.indexOf(tempItem)).fileName);
		    Preferences.putBoolean(activity, "__IS_FROM_SYSTEM__", storedItems.get(storedItems.indexOf(tempItem)).system);
		    Preferences.putBoolean(activity, "__MANUAL_COUNTING__", false);
		    storedItem = tempItem;
	    }

	    // Sorting by title fixes the page order. Manual counting and contact are appended after
	    // the sort, so they always come last.
	    Collections.sort(storedItems, new ConfigNameComparator());
        if (!UserSession.getInstance().loggedIn) {
	        if (Preferences.getBoolean(activity, "__SYSTEM__" + getString(R.string.manual_counting), true)) {
		        storedItems.add(new StoredItem(getString(R.string.manual_counting), false, activity, "", UserSession.getInstance().loggedIn, true));
	        }
        } else {
	        if (Preferences.getBoolean(activity, UserSession.getInstance().email + "__SYSTEM__"  + getString(R.string.manual_counting), true)) {
		        storedItems.add(new StoredItem(getString(R.string.manual_counting), false, activity, "", UserSession.getInstance().loggedIn, true));
	        }
        }
	    // The selection is looked up after manual counting is appended, so a saved manual-counting
	    // choice can be found. If the saved file is now hidden or gone, the first sorted entry is
	    // selected and saved instead.
	    selectedIndex = storedItems.indexOf(storedItem);
	    if (selectedIndex < 0) {
		    storedItems.get(0).selected = true;
		    Preferences.putString(activity, "__CONFIGURATION_FILE__", storedItems.get(0).fileName);
		    Preferences.putBoolean(activity, "__IS_FROM_SYSTEM__", storedItems.get(0).system);
        	MainActivity.manualCounting = false;
		    Preferences.putBoolean(activity, "__MANUAL_COUNTING__", false);
		    selectedIndex = 0;
	    }
        // The contact entry comes after selectedIndex is fixed and is never selected; touching it
        // opens the feedback screen.
        if (!UserSession.getInstance().loggedIn) {
	        if (Preferences.getBoolean(activity, "__SYSTEM__" + getString(R.string.contact_us_config), true)) {
		        storedItems.add(new StoredItem(getString(R.string.contact_us_config), false, activity, "", UserSession.getInstance().loggedIn, true));
	        }
        } else  {
	        if (Preferences.getBoolean(activity, UserSession.getInstance().email + "__SYSTEM__" + getString(R.string.contact_us_config), true)) {
		        storedItems.add(new StoredItem(getString(R.string.contact_us_config), false, activity, "", UserSession.getInstance().loggedIn, true));
	        }
        }

        showConfigPages(storedItems);

    }

	@Override
	public void onBackClicked() {
		if (activity.saveVisited)
			activity.openSaveFragment();
		else if (activity.imageFile != null)
			activity.openEditFragment();
	}

	@Override
	public void onNextClicked() {
		activity.openCountingFragment();
	}

	/**
	 * Orders by String.compareTo on titles, so the order is case-sensitive: every uppercase letter
	 * sorts before lowercase.
	 */
	public final class ConfigNameComparator implements Comparator<StoredItem> {
		@Override
		public int compare(StoredItem first, StoredItem second) {
			return first.title.compareTo(second.title);
		}
	}

	@SuppressLint("SimpleDateFormat")
	public void updateSubscriptionInfo() {
		try {
			if(MainActivity.currentUser.length() != 0) {
				Long expirationDate = Long.valueOf(Preferences.getJsonString(MainActivity.currentUser, "expirationDate"));
				Integer bufferDays = Integer.valueOf(Preferences.getJsonString(MainActivity.currentUser, "bufferDays"));

				activity.updateMaxCountLimit();

				boolean isLoggedIn = Boolean.valueOf(Preferences.getJsonString(MainActivity.currentUser, "isLoggedIn"));

				if (isLoggedIn) {
					if (bufferDays != null) {
						String format_date = AppUtils.getDateFormatPattern(activity);

						// Formatting now with the app's pattern and parsing it back drops whatever
						// time fields the pattern lacks, so the comparisons below use a truncated
						// date.
						String current_date = new SimpleDateFormat(format_date)
								.format(new Date());

						SimpleDateFormat sdf = new SimpleDateFormat(format_date, Locale.getDefault());
						Date today_date = sdf.parse(current_date);
						Date expiration_date = AppUtils.parseFormattedDate(activity, expirationDate);
						// buffer_date is the expiration date plus bufferDays, the end of the grace
						// period.
						Date buffer_date = AppUtils.addDays(expiration_date, bufferDays);

						//check if buffer
						if (buffer_date.before(today_date)) {
							int diffDays= AppUtils.daysBetween(today_date, expiration_date);
							if(diffDays >= bufferDays) {
								subscriptionInfo.setText("");
								bottom2Toolbar.setVisibility(View.GONE);
								contentLayoutParams.weight = 0.915f;
								mainContent.setLayoutParams(contentLayoutParams);
							} else {
								subscriptionInfo.setText(getString(R.string.plan_expired) + " " + (new SimpleDateFormat(format_date)).format(expiration_date));
								subscriptionInfo.setTextColor(Color.RED);
								subscriptionInfo.setVisibility(View.VISIBLE);
								bottom2Toolbar.setVisibility(View.VISIBLE);
								contentLayoutParams.weight = 0.840f;
								mainContent.setLayoutParams(contentLayoutParams);
							}
						} else {
							// The buffer date is today or later. If daysBetween(buffer date,
							// today) is at most bufferDays, the expired text is shown; otherwise
							// the white subscription text is shown, but only if the fragment is
							// visible.
							int diffDays= AppUtils.daysBetween(buffer_date, today_date);
							if(diffDays <= bufferDays) {
								subscriptionInfo.setText(getString(R.string.plan_expired) + " " + (new SimpleDateFormat(format_date)).format(expiration_date));
								subscriptionInfo.setTextColor(Color.RED);
								subscriptionInfo.setVisibility(View.VISIBLE);
								bottom2Toolbar.setVisibility(View.VISIBLE);
								contentLayoutParams.weight = 0.840f;
								mainContent.setLayoutParams(contentLayoutParams);
							} else {
								if(isVisible()) {
									subscriptionInfo.setText(String.format("%s %s", getString(R.string.account_Subscription_Yes), AppUtils.formatDate(activity, expirationDate)));
									subscriptionInfo.setTextColor(Color.WHITE);
									subscriptionInfo.setVisibility(View.VISIBLE);
									bottom2Toolbar.setVisibility(View.VISIBLE);
									contentLayoutParams.weight = 0.840f;
									mainContent.setLayoutParams(contentLayoutParams);
								}
							}
						}
					} else {
						subscriptionInfo.setVisibility(View.GONE);
						bottom2Toolbar.setVisibility(View.GONE);
						contentLayoutParams.weight = 0.915f;
						mainContent.setLayoutParams(contentLayoutParams);
					}
				} else {
					// Signed-out users get no status line and the larger content weight.
					subscriptionInfo.setText("");
					subscriptionInfo.setVisibility(View.GONE);
					bottom2Toolbar.setVisibility(View.GONE);
					contentLayoutParams.weight = 0.915f;
					mainContent.setLayoutParams(contentLayoutParams);
				}
			} else {
				return;
			}
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	ListPopupWindow menuPopup;
    View menuToolImage;
	@Override
	public void onClick(View view) {

		Intent intent;
		switch (view.getId() ) {

			// Both the tool and its image open the drawer; the image stays marked selected.
			case R.id.menuTool:
			case R.id.menuToolImage:
                menuToolImage.setSelected(true);
				activity.openDrawerPage();
				break;
            case R.id.prev_arrow:
                // Moves one page after 100 ms. ViewPager clamps the target, so at the first or
                // last page nothing moves further.
                viewPager.postDelayed(new Runnable() {
                    public void run() {
                        int selected = viewPager.getCurrentItem() - 1;
                        viewPager.setCurrentItem(selected, true);
                    }
                }, 100);
                break;
            case R.id.next_arrow:
                viewPager.postDelayed(new Runnable() {
                    public void run() {
                        int selected = viewPager.getCurrentItem() + 1;
                        viewPager.setCurrentItem(selected, true);
                    }
                }, 100);
                break;
			// The help tool and its image open the settings screen.
			case R.id.helpTool:
			case R.id.helpToolImage:
				activity.showSettingsFragment();
				break;
			case R.id.accountTool:
			case R.id.accountToolImage:
				menuToolImage.setSelected(false);
				activity.openLoginActivity();
				break;

			case R.id.txtTakePicture:

				// Without read permission the request is made with code 10000 and no picture is
				// taken on this tap.
				if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
						!= PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
							10000);
				} else {
					intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					String timeStamp = String.valueOf(System.currentTimeMillis());
					String identity = activity.getString(R.string.app_ws_identity);
					// Example name: identity, "_Image_", the current milliseconds, ".jpg", in a
					// folder named after the identity under the public Pictures directory.
					String imageFileName = identity + "_Image_" + timeStamp + ".jpg";
					String outputPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator
							+ identity + File.separator;
					File imageFile = new File(outputPath, imageFileName);
					// The camera writes only into a folder that exists.
					imageFile.getParentFile().mkdirs();
					ContentValues values = new ContentValues();
					values.put(MediaStore.Images.Media.DATE_TAKEN, timeStamp);
					values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
					values.put(MediaStore.Images.Media.DATA, imageFile.getAbsolutePath());
					// Registers the target file with the media store before the camera writes it.
					activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
					// The path is saved because the camera writes to the given Uri; the code
					// handling request 2 reads it from this preference.
					Preferences.putString(activity, "__PREFS_TAKE_PICTURE_IMAGE_PATH__", imageFile.getAbsolutePath());
					activity.startActivityForResult(intent, 2);
				}
                menuToolImage.setSelected(false);
				break;

			case R.id.txtOpenGallery:
				// Only the first enabled source in this order is used: gallery, which is on by
				// default, then file explorer, Dropbox, Google Drive, OneDrive. The results come
				// back with request codes 1, 8, 0 and 11; OneDrive goes through LinkPicker.
				boolean use_gallery = Preferences.getBoolean(activity, "use_gallery_switch", true);
				boolean use_explorer= Preferences.getBoolean(activity, "use_explorer_switch", false);
				boolean use_dropbox =  Preferences.getBoolean(activity, "use_dropbox_switch", false);
				boolean use_google_drive =  Preferences.getBoolean(activity, "use_google_drive_switch", false);
				boolean use_one_drive =  Preferences.getBoolean(activity, "use_one_drive_switch", false);

				if (use_gallery) {
					intent = new Intent(Intent.ACTION_PICK);
					intent.setType("image/*");
					activity.startActivityForResult(intent, 1);
				} else if(use_explorer) {
					intent = new Intent(activity, FileExplorerActivity.class);
					intent.putExtra("key", 8);
					activity.startActivityForResult(intent, 8);
				} else if(use_dropbox) {
					dropboxChooser.forResultType(DbxChooser.ResultType.FILE_CONTENT).launch(activity, 0);
				} else if(use_google_drive) {
					String[] mimeTypes = {"image/jpeg", "image/png", "image/bmp", "application/zip"};
					try {
						// The first use builds the Drive client and starts OpenFileIntentRunnable
						// on a new thread. Later taps open the picker if the client is connected
						// and otherwise start a connect. Exceptions are only printed.
						if (activity.googleApiClient == null) {
							activity.googleApiClient = new com.google.android.gms.common.api.GoogleApiClient.Builder(activity)
									.addApi(com.google.android.gms.drive.Drive.API)
									.addScope(com.google.android.gms.drive.Drive.SCOPE_FILE).addScope(com.google.android.gms.drive.Drive.SCOPE_APPFOLDER)
									.addConnectionCallbacks(activity)
									.addOnConnectionFailedListener(activity).build();
							new Thread(new OpenFileIntentRunnable(activity, mimeTypes)).start();
						} else if (activity.googleApiClient.isConnected()) {
							activity.startIntentSenderForResult(com.google.android.gms.drive.Drive.DriveApi.newOpenFileActivityBuilder().setMimeType(mimeTypes)
									.build(activity.googleApiClient), 11, null, 0, 0, 0);
						} else {
							activity.googleApiClient.connect();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if(use_one_drive) {
					String appId = activity.getString(R.string.ONEDRIVE_APP_ID);
					// An empty OneDrive app id throws IllegalArgumentException out of the click
					// handler.
					if (TextUtils.isEmpty(appId)) {
						throw new IllegalArgumentException("appId");
					}
					activity.linkHandler = new LinkPicker(appId);
					activity.linkHandler.openLink(activity, LinkType.DownloadLink);
				}
				menuToolImage.setSelected(false);
				break;
			default:
				break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
        // Dismisses the popup, which was sized from the old screen width.
        menuPopup.dismiss();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Resets the activity's navigation flags to mark that the main screen is now shown.
        activity = (MainActivity) getActivity();
        activity.bFromMain = true;
        activity.bFromEdit = false;
        activity.bFromSave = false;
        menuItems = new ArrayList<String>();
        menuItems.add(getString(R.string.help));
        menuItems.add(getString(R.string.feedback));
        menuItems.add(getString(R.string.account));
        menuItems.add(getString(R.string.settings));
        menuItems.add(getString(R.string.about));
        menuItems.add(getString(R.string.exit));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_welcome, container, false);
	}

    @Override
    public void onDestroyView() {
        // Dismisses and drops the popup so it does not outlive its anchor view; onViewCreated
        // builds a new one.
        super.onDestroyView();
        if(menuPopup != null) {
            menuPopup.dismiss();
            menuPopup = null;
        }
    }

    @Override
	public void onResume() {
		super.onResume();
		// Resets the activity's exit press counter each time this screen returns.
		activity.exitPressCount = 0;
        if(menuPopup != null) {
            menuPopup.dismiss();
        }
		// With an image loaded the weight toggles: 0.840 becomes 0.765, anything else becomes
		// 0.840. Without an image, 0.840 is raised to 0.915. The configuration list is rebuilt on
		// every resume, with user files only when signed in.
		if (activity.imageFile != null) {
            contentLayoutParams = (LinearLayout.LayoutParams) mainContent.getLayoutParams();
            if(contentLayoutParams.weight == 0.840f) {
                contentLayoutParams.weight = 0.765f;
            } else {
                contentLayoutParams.weight = 0.840f;
            }
            mainContent.setLayoutParams(contentLayoutParams);
        } else {
            contentLayoutParams = (LinearLayout.LayoutParams) mainContent.getLayoutParams();
            if(contentLayoutParams.weight == 0.840f) {
                contentLayoutParams.weight = 0.915f;
            }
            mainContent.setLayoutParams(contentLayoutParams);
        }
        if (UserSession.getInstance().loggedIn) {
            loadConfigurations(true);
        } else {

            loadConfigurations(false);
        }
	}


	public void onStart() {
		super.onStart();
        // A new top bar controller is made on each start for the current view and left in the
        // activity for other code to use.
        activity.topBarController = new TopBarController(getView().findViewById(R.id.topBar));
        String label = "";
        // The back label reads Save after the save screen, or Edit when an image is loaded and the
        // edit screen was visited; otherwise it is empty and hidden.
        if (activity.saveVisited)
            label = getString(R.string.save);
        else if ((!activity.saveVisited) && (activity.imageFile != null) && (activity.editVisited))
            label = getString(R.string.edit);
        activity.topBarController.setLabelsWithNext(label, getString(R.string.main), getString(R.string.setup));

        activity.topBarController.listener = this;
        boolean isHidden = (!activity.saveVisited) && ((activity.imageFile == null) || (!activity.editVisited));
        activity.topBarController.getLabel(0).setVisibility(isHidden? View.INVISIBLE : View.VISIBLE);
        activity.topBarController.setBarVisibility(
                activity.imageFile != null ?
                        View.VISIBLE : View.GONE);
        // Cleared after use, so the Edit label shows only on the first start after returning from
        // the edit screen.
        activity.editVisited = false;
	}

	@SuppressLint("SimpleDateFormat")
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

        menuToolImage = (ImageView) view.findViewById(R.id.menuToolImage);
        nextArrow = (ImageView)view.findViewById(R.id.next_arrow);
        prevArrow = (ImageView)view.findViewById(R.id.prev_arrow);
        bottom2Toolbar = (LinearLayout)view.findViewById(R.id.bottom2Toolbar);
        selectedConfig = (DVTextView)view.findViewById(R.id.selectedCountingConfig);
        selectedConfigLabel = (DVTextView)view.findViewById(R.id.selectedCountingConfigText);
        coverFiles = (RelativeLayout)view.findViewById(R.id.cover_files);
        mainContent = (LinearLayout) view.findViewById(R.id.mainContent);
        bottomToolbar = (LinearLayout) view.findViewById(R.id.bottomToolbar);
        // A fresh params object with zero height and no weight; updateSubscriptionInfo applies it
        // to mainContent later in this method.
        contentLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) getResources().getDimension(R.dimen.zero_dimens));

        int colorFrom = ContextCompat.getColor(activity, R.color.primary_color);
        int colorTo = Color.WHITE;
        highlightAnimator = ObjectAnimator.ofObject(selectedConfig, "backgroundColor", new ArgbEvaluator(), colorFrom, colorTo);

        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String today = format.format(new Date());
        String lastRun = p.getString("lastrun", null);
        boolean needInit = false;

        // Check if we need to display OldAppInitFragment (first run, or more than a day since the last run).
        if (lastRun == null) { needInit = true; }
        else {
            try {
                Date lastRunDate = format.parse(lastRun);
                Date currentDate = new Date();
                // 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; it fits in an int. The init screen
                // shows when more than a day has passed.
                lastRunDate.setTime(lastRunDate.getTime() + 1000 * 60 * 60 * 24);
                if (currentDate.after(lastRunDate)) { needInit = true; }
            } catch (ParseException pe) { pe.printStackTrace(); }
        }

        // lastrun is only written here, so it records when the init screen was last shown, not
        // when the app last ran. An unparsable value leaves needInit false.
        if (needInit) {
            // Send them to our OldAppInitFragment
            OldAppInitFragment newFragment = new OldAppInitFragment();
            Bundle args = new Bundle();
            args.putBoolean("firstrun", true);
            newFragment.setArguments(args);
            activity.replaceFragment(newFragment);

            // On the first run the tutorial opens over the notice: one page per entry of the
            // tutorial arrays.
            if (lastRun == null) {
                // Pairs titles and texts by index, so the texts array needs at least as many
                // entries as the titles array.
                String[] titles = getResources().getStringArray(R.array.tutorial_titles);
                String[] texts = getResources().getStringArray(R.array.tutorial_texts);
                ArrayList<TutorialItem> items = new ArrayList<>();
                for (int i = 0; i < titles.length; i++) {
                    items.add(new TutorialItem(titles[i], texts[i]));
                }
                activity.startActivity(new Intent(activity, MaterialTutorialActivity.class).putParcelableArrayListExtra("tutorial_items", items));
            }

            p.edit().putString("lastrun", today).apply();
        }


        // The drawer adapter is set once per activity and again after a language change, while
        // the click listener is reattached on every view creation.
        if (activity.initDrawer || activity.languageChanged) {
            final ArrayList<DrawerItem> drawerItems = new ArrayList<DrawerItem>();
            drawerItems.add(new DrawerItem(R.drawable.menu_help, getString(R.string.help)));
            drawerItems.add(new DrawerItem(R.drawable.menu_feedback, getString(R.string.feedback)));
            drawerItems.add(new DrawerItem(R.drawable.menu_account, getString(R.string.account)));
            drawerItems.add(new DrawerItem(R.drawable.menu_settings, getString(R.string.settings)));
            drawerItems.add(new DrawerItem(R.drawable.menu_about, getString(R.string.about)));
            drawerItems.add(new DrawerItem(R.drawable.menu_close, getString(R.string.go_close)));

            DrawerAdapter adapter = new DrawerAdapter(activity, drawerItems);
            activity.drawerList.setAdapter(adapter);
            activity.initDrawer = false;
            activity.languageChanged = false;
        }
        // The drawer's six entries match the positions handled by MenuItemClickListener: 0 help, 1
        // feedback, 2 account, 3 settings, 4 about, 5 close.
        activity.drawerList.setOnItemClickListener(new MenuItemClickListener());
        view.findViewById(R.id.txtTakePicture).setOnClickListener(this);
		view.findViewById(R.id.txtOpenGallery).setOnClickListener(this);

		view.findViewById(R.id.helpTool).setOnClickListener(this);
		view.findViewById(R.id.accountTool).setOnClickListener(this);
		view.findViewById(R.id.menuTool).setOnClickListener(this);
        view.findViewById(R.id.helpToolImage).setOnClickListener(this);
        view.findViewById(R.id.helpTool).setOnClickListener(this);
        view.findViewById(R.id.accountToolImage).setOnClickListener(this);
        view.findViewById(R.id.accountTool).setOnClickListener(this);
        view.findViewById(R.id.menuToolImage).setOnClickListener(this);
        view.findViewById(R.id.menuTool).setOnClickListener(this);

        // The background view has no case in onClick, so its clicks fall through to default.
        view.findViewById(R.id.rl_background).setOnClickListener(this);
        view.findViewById(R.id.next_arrow).setOnClickListener(this);
        view.findViewById(R.id.prev_arrow).setOnClickListener(this);

        configTitle = (DVTextView) view.findViewById(R.id.txt_configuration_title);
        configSubtitle = (DVTextView) view.findViewById(R.id.txt_configuration_title1);

		subscriptionInfo = (TextView) view.findViewById(R.id.txtSubscriptionInfo);

        pagerContainer = (PagerContainer) view.findViewById(R.id.pager_container);

		// The popup is modal and anchored under the menu image; its width is a third of the screen
		// width, e.g. 360 px on a 1080 px display.
		menuPopup = new ListPopupWindow(getActivity());
		menuPopup.setAnchorView(menuToolImage);
		menuPopup.setModal(true);
		menuPopup.setAdapter(new MenuAdapter(activity, getActivity(), this, menuItems));
		menuPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				switch(position){
					case 1:
						activity.showFeedbackFragment(false, false);
						menuPopup.dismiss();
                        menuToolImage.setSelected(false);
						break;
					// The account entry returns without dismissing the popup or clearing the menu
					// image's selection.
					case 2:
						activity.openLoginActivity();
						return;
					case 3:
						activity.showSettingsFragment();
						menuPopup.dismiss();
                        menuToolImage.setSelected(false);
						break;
					case 4:
						activity.showAboutFragment();
						menuPopup.dismiss();
                        menuToolImage.setSelected(false);
						break;
					// The exit entry only closes the popup and the drawer.
					case 5:
                        menuPopup.dismiss();
                        activity.uncheckDrawerItem(position);
                        activity.closeDrawer();
                        menuToolImage.setSelected(false);
						break;

					case 0:
						activity.showHelpFragment();
                        menuPopup.dismiss();
                        menuToolImage.setSelected(false);
						break;
					default:
						break;
				}
			}
		});
		Display display = activity.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		menuPopup.setWidth(width/3);
        // Any dismissal, by item or by touching outside, clears the menu image's selected state.
        menuPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                menuToolImage.setSelected(false);
            }
        });

		updateSubscriptionInfo();
        // With no cloud root saved, a folder under external storage at CountThings/ and the device
        // folder name is created and saved as the root; otherwise the saved root is recreated if
        // it is missing.
        if(AppUtils.getCloudRoot(activity).isEmpty()) {
            File file_path = new File(Environment.getExternalStorageDirectory()
                    + java.io.File.separator + "CountThings" + java.io.File.separator + AppUtils.getDropboxDeviceFolder(activity));
            if(!file_path.exists()) {
                boolean created = file_path.mkdirs();
                Log.d("app","Trying to create directory: " + file_path.getAbsolutePath()+" ! Result="
                        +created);
            }

            Preferences.putString(activity, "__PREFS_CLOUD_ROOT__", file_path.getAbsolutePath());
        } else {
            File file_path = new File(AppUtils.getCloudRoot(activity));
            if(!file_path.exists()) {
                file_path.mkdirs();
            }
        }

        dropboxChooser = new DbxChooser(getString(R.string.DROPBOX_APP_KEY));
    }

    /**
     * Handles the drawer list. Cases that break fall through to the shared tail, which closes the
     * popup and drawer and clears the menu image. Account and settings return after their own
     * handling, and unknown positions return with no action.
     */
    private final class MenuItemClickListener implements AdapterView.OnItemClickListener {
        private MenuItemClickListener() {
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int mPosition, long id) {
            switch (mPosition) {
                case 1:
                    activity.showFeedbackFragment(false, false);
                    break;
                case 2:
                    activity.uncheckDrawerItem(mPosition);
                    activity.closeDrawer();
	                activity.openLoginActivity();
		            return;
                case 3:
                    activity.showSettingsFragment();
		            menuPopup.dismiss();
                    activity.uncheckDrawerItem(mPosition);
                    activity.closeDrawer();
                    menuToolImage.setSelected(false);
		            menuToolImage.setSelected(false);
                    return;
                case 4:
                    activity.showAboutFragment();
                    break;
                // The close entry only runs the shared tail below.
                case 5:
                    break;
                case 0:
                    activity.showHelpFragment();
                    break;
                default:
                    return;
            }
            menuPopup.dismiss();
            activity.uncheckDrawerItem(mPosition);
            activity.closeDrawer();
            menuToolImage.setSelected(false);
        }
    }
}
