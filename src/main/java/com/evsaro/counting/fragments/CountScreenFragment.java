/*
 * Drives the counting screen: the image with its tag views in frame, the area-mask drawing tools,
 * the calibration radius controller and the bottom tool bars. A count runs through startCount, the
 * time and daily-limit checks, startRecognition and RecognitionTask, and applyCountResult turns
 * the result into Tag objects, tag views and plan-limit prompts. onImageTouch selects, drags, adds
 * and deletes tags, moves the controller and paints the mask. Tag state lives on the host activity
 * (tags, clusters, limits, origin, radiusIndex), and one shared customAlertDialog is reconfigured
 * for every prompt.
 */
package com.evsaro.counting.fragments;

import image.zoom.touch.helper.ZoomHelper;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.DrawFilter;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.evsaro.counting.Activities.LoginActivity;
import com.evsaro.counting.Activities.MainActivity;
import com.evsaro.counting.CountingManager;
import com.evsaro.counting.CustomViews.CustomAlertDialog;
import com.evsaro.counting.CustomViews.CustomRadiusController;
import com.evsaro.counting.DialogHelper;
import com.evsaro.counting.MaskPainter;
import com.evsaro.counting.MainApp;
import com.evsaro.counting.adapter.MenuAdapter;
import com.evsaro.counting.api.ApiService;
import com.evsaro.counting.api.RequestWrapper;
import com.evsaro.counting.api.ResultCallback;
import com.evsaro.counting.data.model.BaseResponse;
import com.evsaro.counting.session.UserSession;
import com.evsaro.counting.util.AppUtils;
import com.evsaro.counting.util.ContentFileStore;
import com.evsaro.counting.util.Preferences;
import com.evsaro.counting.widget.AutoResizeDVTextView;
import com.evsaro.counting.widget.DVTextView;
import com.evsaro.counting.widget.TopBarController;
import com.evsaro.countinglib.CountingResultItem;
import com.evsaro.countinglib.CountingResults;
import com.evsaro.countinglib.Crypto;
import com.evsaro.countinglib.Tag;
import com.evsaro.countpipes.R;
import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the zoom helper's touch and matrix listener, the click listener of every tool view,
 * the popup menu listener and the top bar listener. Every path through onImageTouch returns false.
 * The frame's children are either tag TextViews that carry their Tag in getTag(), or the radius
 * controller, and the hit tests below tell the two apart by type.
 */
public final class CountScreenFragment extends CountFragment implements ZoomHelper.OnImageTouchListener,
        View.OnClickListener, PopupMenu.OnMenuItemClickListener, TopBarController.TopBarListener {

    /**
     * Checked only while draggedFlag is still false. A move shorter than this, times screen
     * density, leaves the touch a tap, so the release adds or deletes a tag instead of ending a
     * drag.
     */
    protected static final float DRAG_THRESHOLD = 0.008f;
    // Reset by MainActivity for each newly loaded image.
    public static int counter;
    /**
     * These three views are static, so they outlive this fragment's view, and every instance sees
     * the ones inflated last. onViewCreated reassigns them, and onResume null-checks the layout
     * before using it.
     */
    public static TextView toggleNumbersLabel;
    public static LinearLayout toggleNumbersLayout;
    public static ImageView toggleNumbersIcon;
    /**
     * The bounds that the smaller and larger buttons compare tagRadius with. Being static, they
     * are shared by every instance. Both at 0 means not yet computed, which onActivityCreated and
     * the size buttons test before calling computeTagRadiusBounds.
     */
    private static float minTagRadius = 0;
    private static float maxTagRadius = 0;
    /**
     * Multipliers of tagRadius for the two bounds. onViewCreated changes them to 0.2 and 1.8 for
     * two identities, and because they are static the change also holds for instances created
     * later.
     */
    private static float minTagScale = 0.5f;
    private static float maxTagScale = 2.0f;
    private View includeToolView;
    private TextView defaultRadiusView;
    private TextView smallRadiusView;
    private TextView mediumRadiusView;
    private TextView largeRadiusView;
    private View tagsToolBar;
    private View addTagsView;
    private DVTextView countButton;
    private View selectedTagView;
    private View selectedControllerView;
    private View menuToolView, menuToolIcon;
    private View areaToolsView;
    private View clearAllToolView, clearAllIcon;
    private View resetTextView;
    private View tagsToolText;
    private View menuToolText;
    private LinearLayout bottomBar;
    private FrameLayout bottomToolsContainer;
    private MediaPlayer tapSound;
    private AudioManager audioManager;
    private boolean vibrateOnTag, soundOnTag;
    /**
     * Offset of the grab point from the center of the view findTagAt last hit. It is subtracted on
     * every drag step and on release, so the tag doesn't jump under the finger.
     */
    private int touchOffsetX;
    private View scaleToolBar;
    private TextView badgeRadiusView;
    private TopBarController topBarController;
    private RectF visibleRect;
    /**
     * The last drag position, in frame pixels, at which the selected tag didn't overlap a visible
     * neighbor. It is -1 until a tag is first picked, and onMoveTagFinished places the tag from
     * here on release.
     */
    private float selectedTouchX = -1, selectedTouchY = -1;
    private LinearLayout mainContentLayout;
    private DVTextView countTitleView;
    private DVTextView countView;
    /**
     * Taken from the fragment arguments. In manual counting the calibrate tool is never available,
     * and onResume makes the count button unclickable.
     */
    private boolean manualCounting;
    /**
     * Taken from the arguments, and set to true after a count that finds tags. It picks the top
     * bar labels in onStart and the layout built at the end of onResume.
     */
    private boolean isEditMode;
    private AutoResizeDVTextView resetTextAuto;
    private boolean calibrateAvailable;
    /**
     * The last accepted controller drag position. On release, the final margins are worked out
     * from it, not from the release event.
     */
    private float controllerTouchX = -1, controllerTouchY = -1;
    private View refineLessButton;
    private View refinePlusButton;
    private View smallerTagsButton;
    private View largerTagsButton;
    private LinearLayout topToolbar;
    /**
     * Replaced on every setupOptionsMenu call. The clear-all listener, onPause, onResume and
     * onConfigurationChanged dismiss whichever instance is current, so the first setupOptionsMenu
     * in onViewCreated must run before any of them.
     */
    ListPopupWindow optionsPopup;
    private ArrayList<String> menuItems;
    MainActivity mainActivity = null;
    CustomAlertDialog customAlertDialog;
    private float screenDensity;
    /**
     * The size range node of the decrypted configuration, set by loadConfiguration and read by
     * getSizeRangeObject. While it is null, every radius and calibration path is switched off.
     */
    private JSONObject sizeRangeConfig;
    private View calibrateView;
    private LinearLayout calibrateToolLayout;
    private ImageView calibrateIcon;
    private int touchOffsetY;
    /**
     * Grab offset for the radius controller, set by selectControllerAt and used the same way as
     * touchOffsetX and touchOffsetY.
     */
    private int controllerOffsetX, controllerOffsetY;
    public CustomRadiusController radiusController;
    private View deleteTagsView;
    private View areaToolBar;
    private View tagToolsView;
    private View tagsToolIcon;
    private View clearAreaView;
    private View excludeAreaView;
    /**
     * Kept so that onDestroyView can cancel a count that hasn't finished.
     */
    private RecognitionTask recognitionTask = null;
    /**
     * False from ACTION_DOWN until the finger passes the threshold or a second finger lands. On
     * release, false means a tap: the add or delete tool acts, and no area stroke is finished.
     */
    private boolean draggedFlag = false;
    private float downX, downY;
    /**
     * Set when a second finger lands and cleared only on ACTION_UP. While it is set, a one-finger
     * move after a pinch doesn't offer the pan hint.
     */
    private boolean multiTouchFlag = false;
    /**
     * True while a contextual hint is open, so further pans don't stack more dialogs on it;
     * onDestroyView resets it.
     */
    private boolean dialogShown = false;
    ProgressDialog sendingDialog = null;
    /**
     * The number of feedback requests sent without an account that haven't answered yet.
     * feedbackCallback lowers it and closes sendingDialog at 0, whether or not the fragment is
     * resumed.
     */
    int pendingFeedbackCount = 0;
    /**
     * Shared by every request sent without an account. With an account, sendErrorFeedback uses
     * FeedbackResultHandler instead, and this counter isn't touched.
     */
    ResultCallback feedbackCallback = new ResultCallback() {
        @Override
        public void onResult(BaseResponse response, Throwable t) {

            // Results that arrive while the fragment is in the background only count down and
            // close the sending dialog after the last one.
            if (!CountScreenFragment.this.isResumed()) {

                Log.d("xyz", "Image Request finished while in background");
                if (--CountScreenFragment.this.pendingFeedbackCount == 0 && sendingDialog != null) {
                    sendingDialog.dismiss();
                }
                return;
            }

            // An OutOfMemoryError and any other failure show different messages. A null t means
            // the request succeeded, and it is only logged.
            if (t instanceof OutOfMemoryError) {
                DialogHelper.showDialog(CountScreenFragment.this.activity, "", getString(R.string.error_request), true);
            } else if (t == null) {
                Log.d("xyz", "Feedback Sent! cntProgressDialog = " + pendingFeedbackCount);
            } else {
                DialogHelper.showDialog(CountScreenFragment.this.activity, "", getString(R.string.error_feedback), true);
            }

            // Every foreground result lowers the counter once, success or failure, so with two
            // requests in flight the dialog closes only after both have answered.
            CountScreenFragment.this.pendingFeedbackCount--;
            if (sendingDialog != null && pendingFeedbackCount == 0) {
                sendingDialog.dismiss();
                Log.d("xyz", "Dismissed progress dialog! cntProgressDialog = " + pendingFeedbackCount);

            }

        }


    };

    /**
     * Offers an upgrade when a count on the 500-item plan passes its limit. It is called from
     * checkCountLimits and from onResume after a subscription change. Continue and dismiss only
     * close the dialog and leave the tags as they are.
     */
    private void showExceed500Dialog() {

        Log.d("Subscription", "500");

        // The same customAlertDialog instance serves every dialog in this fragment, so each one
        // calls reset() and sets its own buttons and listener before show().
        customAlertDialog.reset();
        customAlertDialog.setMessage(getString(R.string.upgrade_message_2));
        customAlertDialog.getButton(0).setText(getString(R.string.Upgrade));
        customAlertDialog.getButton(1).setText(getString(R.string.continue_500));
        // Button texts are set before layoutButtons and text sizes after it; every two-button
        // prompt in this class keeps that order.
        customAlertDialog.layoutButtons();
        customAlertDialog.getButton(0).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                .getDimension(R.dimen.popup_buttons_text_size));
        customAlertDialog.getButton(1).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                .getDimension(R.dimen.popup_buttons_text_size));

        customAlertDialog.listener = new CustomAlertDialog.CustomAlertDialogListener() {
            @Override
            public void onFirstButtonClicked() {

                // Upgrading opens LoginActivity with a flag naming the exceeded limit and the
                // screen it came from.
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                intent.putExtra("countExceed500Items", 1);
                intent.putExtra("class_name", mainActivity.getSourceType());
                startActivity(intent);
                customAlertDialog.dismiss();
            }

            @Override
            public void onSecondButtonClicked() {

                customAlertDialog.dismiss();
            }

            @Override
            public void onThirdButtonClicked() {

            }

            @Override
            public void onDismissRequest() {

                customAlertDialog.dismiss();
            }
        };

        customAlertDialog.show();

    }

    /**
     * Writes the current tags as an encrypted .cnt archive in the SavedForEdit folder. Returns
     * null if anything fails.
     */
    private File exportTagsFile() {

        File savedFile = null;

        try {

            // Clear the save for edit folder first.
            File savedForEdit = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "/SavedForEdit/");
            // listFiles returns null when the folder doesn't exist yet. The loop then throws, and
            // the catch lets the export carry on. Only .cnt files are deleted.
            for (File child : savedForEdit.listFiles()) {
                if (child.getName().endsWith(".cnt"))
                    child.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Tags are ordered by number before export, so the saved items follow the on-screen
            // numbering.
            Collections.sort(activity.tags, new Comparator() {
                public int compare(Object o1, Object o2) {
                    Tag t1 = (Tag) o1;
                    Tag t2 = (Tag) o2;
                    return t1.number - t2.number;
                }
            });

            // Create a counting result object for serialization.
            CountingResults result = buildCountingResult(activity.tags);

            String json = new Gson().toJson(result);
            if (json != "")

                savedFile = saveTagsFile(json);



        } catch (Exception e) {
            e.printStackTrace();
        }
        // sendErrorFeedback passes this straight into the feedback request, so a failed export
        // sends null as the file.
        return savedFile;

    }

    /**
     * The list is re-sorted before numbering. Numbers are only reassigned while numbers are shown.
     */
    private void sortAndRefreshTags() {

        // The sort uses Tag's natural ordering. activity.tags must already exist here, because the
        // null check below only guards the numbering.
        Collections.sort(activity.tags);
        colorTagStrokes();

        if (activity.tags != null && showsNumbers()) {
            renumberTags();
            numberTags();
        }

    }

    /**
     * Assigns 0-based numbers in list order and stops at the first hidden tag. Tags after it keep
     * their old numbers.
     */
    private void renumberTags() {

        // Numbers follow list positions, so the list must be sorted first. Every caller runs
        // Collections.sort or sortAndRefreshTags before calling this.
        int count = activity.tags.size();
        for (int i = 0; i < count; i++) {
            Tag t = activity.tags.get(i);

            if (t.visible == false)
                break;

            t.number = i;
        }
    }

    /**
     * Reads the encrypted configuration and enables or disables the radius buttons to match.
     * Returns the size range node, or null when calibration can't be used. Only JSONException is
     * caught.
     */
    private JSONObject loadConfiguration() {

        String fileName = null;
        String jsonStr = null;
        try {
            // Load the configuration file into a string.
            fileName = Preferences.getString(activity, "__CONFIGURATION_FILE__", activity.getString(R.string.config_filename));

            // The configuration folder depends on "__IS_FROM_SYSTEM__". When it is true, the
            // unregistered path is used. Otherwise the registered path is used, followed by the
            // user's email.
            String configPath = Preferences.getBoolean(mainActivity, "__IS_FROM_SYSTEM__", true)
                    ? activity.getApplicationInfo().dataDir + ContentFileStore.unregisteredPath
                    : activity.getApplicationInfo().dataDir + ContentFileStore.registeredPath + UserSession.getInstance().email;

            // A null or empty decrypted text disables the calibrate tool. sizeRangeConfig keeps
            // its previous value in that case.
            jsonStr = Crypto.aesDecryptFile(configPath + "/" + fileName, "<AES_KEY_16BYTE>".getBytes(), "<AES_IV_16BYTES>".getBytes());
            if (jsonStr != null && !jsonStr.isEmpty()) {

                // Get the size ranges from the platform android node.
                sizeRangeConfig = new JSONObject(jsonStr).optJSONObject("platforms").optJSONObject("android")
                        .optJSONObject("size_range_collection");

                if (sizeRangeConfig == null) {
                    setEnabledRecursive(calibrateToolLayout, false);
                    hideClearTagsButton();
                } else {

                    // Indices 0 to 3 map to the default, small, medium and large buttons, in the
                    // same order as getSizeRangeObject.
                    for (int i = 0; i < 4; i++) {


                        JSONObject sizeObject = getSizeRangeObject(i);

                        if (sizeObject == null) {
                            // disableRadiusButton also resets radiusIndex to 0 on every call, so
                            // the check below sees 0 whenever any button was disabled.
                            disableRadiusButton(i);
                        } else if (hasSizeRange(sizeObject) == false) {
                            disableRadiusButton(i);
                        }
                    }

                    // If all size ranges are unavailable, then drop the size range configuration.
                    if (defaultRadiusView.isEnabled() == false && smallRadiusView.isEnabled() == false && mediumRadiusView.isEnabled() == false && largeRadiusView.isEnabled() == false) {
                        sizeRangeConfig = null;
                        hideClearTagsButton();
                    }

                    // If the default size range isn't enabled and no other size range has
                    // been selected, then select the small one.
                    if (activity.radiusIndex == 0 && defaultRadiusView.isEnabled() == false) {
                        activity.radiusIndex = 1;
                        smallRadiusView.setSelected(true);
                        smallRadiusView.setEnabled(true);
                    }
                }
            } else {
                // With no decrypted text, the calibrate group is disabled, but the clear-tags
                // button is left as it was.
                setEnabledRecursive(calibrateToolLayout, false);
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

        // onResume stores this result back into sizeRangeConfig and turns calibrateAvailable off
        // when it is null.
        return sizeRangeConfig;


    }

    /**
     * Used once tags exist: the calibrate tool, the badge and the controller give way to the
     * number toggle. A saved "show_numbers" of true selects the toggle, meaning numbers hidden,
     * and labels it show. A saved false only sets the label and leaves the toggle's selected state
     * as it was.
     */
    private void showNumbersMode() {
        calibrateToolLayout.setVisibility(View.GONE);
        badgeRadiusView.setVisibility(View.GONE);
        if (null != radiusController) {
            radiusController.setVisibility(View.GONE);
        }
        toggleNumbersLayout.setVisibility(View.VISIBLE);

        MainApp app = (MainApp) activity.getApplication();
        SharedPreferences preferences = app.getPrefs();


        boolean showNumbers = preferences.getBoolean("show_numbers", false);
        if (showNumbers) {
            toggleNumbersLayout.setSelected(true);
            toggleNumbersLabel.setText(getString(R.string.show));
        } else
            toggleNumbersLabel.setText(getString(R.string.hide));
    }

    /**
     * The reverse, for the no-tags state. The badge and controller stay hidden until a caller such
     * as updateBadgeRadius brings them back.
     */
    private void hideNumbersMode() {
        toggleNumbersLayout.setVisibility(View.GONE);
        calibrateToolLayout.setVisibility(View.VISIBLE);

    }

    /**
     * The clear-all button takes the area tools button's slot, and hideClearTagsButton swaps them
     * back, so exactly one of the two shows.
     */
    private void showClearTagsButton() {

        areaToolsView.setVisibility(View.GONE);
        resetTextAuto.setText(getString(R.string.clear_tags));
        clearAllToolView.setVisibility(View.VISIBLE);


    }

    private void hideClearTagsButton() {
        clearAllToolView.setVisibility(View.GONE);
        areaToolsView.setVisibility(View.VISIBLE);
    }

    /**
     * Returns the first child of frame, other than selected, whose center lies closer than the
     * allowed overlap distance to (centerX, centerY). Child order decides which view is returned
     * when several are close. Callers check the returned view's visibility themselves.
     */
    private View findNeighborTag(View selected, float centerX, float centerY, int radius) {

        int childCount = frame.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View v = frame.getChildAt(i);

            // Exclude the selected view from the search.
            if (v == selected)
                continue;

            // Get the center and radius of the view.
            int r = v.getWidth() / 2;
            // Tag views are square, so half the width is the radius, and the center comes from
            // layout left and top, whereas findTagAt uses getX and getY. Every child is tested,
            // the radius controller included.
            int cx = v.getLeft() + r;
            int cy = v.getTop() + r;

            // Compute the max allowed overlap for either tag.
            int distance = r + radius;
            // The allowed distance between centers is the sum of both radii minus 1.5 times the
            // smaller radius. Two radius-20 tags must be 40 - 30 = 10 px apart. A radius-20 tag
            // and a radius-30 tag must be 50 - 30 = 20 px apart. Integer division truncates, so
            // radius 15 subtracts 22.
            if (radius < r)
                distance = distance - radius * 3 / 2;
            else
                distance = distance - r * 3 / 2;

            // Squared distances avoid a square root. Two radius-20 tags with centers at (0, 0) and
            // (9, 0) give 100 > 81, so they clash. At (10, 0), 100 is not greater than 100, so
            // they don't.
            if (distance * distance > (centerX - cx) * (centerX - cx) + (centerY - cy) * (centerY - cy))
                return v;
        }

        return null;
    }

    /**
     * Returns the first child, in child order, that contains the point, whatever its type. Callers
     * filter for TextView or controller themselves.
     */
    private View findTagAt(ViewGroup layout, float touchX, float touchY) {

        Log.d("findTagAt", "touchX - " + touchX + " touchY - " + touchY);

        // Check if any child of the layout contains the screen point.
        int childCount = layout.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View v = layout.getChildAt(i);

            int radiusX = v.getWidth() / 2;
            int radiusY = v.getHeight() / 2;
            // getX and getY include any translation, so the test uses where the view is drawn. The
            // integer halves give a 41-px view radius 20.
            float cx = v.getX() + v.getWidth() / 2;
            float cy = v.getY() + v.getHeight() / 2;
            float dx = touchX - cx;
            float dy = touchY - cy;
            // This is an ellipse test against the view's half width and half height. A zero-sized
            // view never matches, because the division gives Infinity or NaN and neither passes <=
            // 1.0.
            if ((double) (dx * dx) / (radiusX * radiusX) + (double) (dy * dy) / (radiusY * radiusY) <= 1.0) {
                // The offset from the view's center, truncated to int, is kept so that a drag
                // moves the view without jumping its center to the finger. It is set for any
                // matching child, not only for tags.
                touchOffsetX = (int) dx;
                touchOffsetY = (int) dy;
                return v;
            }
        }
        return null;
    }

    /**
     * Writes the encrypted tag JSON to a temporary "data" file, zips it with the image into
     * SavedForEdit under a name carrying a daily index, and returns the archive, or null if any
     * step fails.
     */
    private File saveTagsFile(String json) {

        File file = null;
        try {

            // The full image path goes into the archive. Only the name, without its extension,
            // goes into the archive's own file name.
            String filePath = activity.imageFile.getAbsolutePath();
            String fileName = activity.imageFile.getName();

            // The extension is removed from the last dot on. "IMG_1.jpg" becomes "IMG_1". A name
            // without a dot is kept whole.
            if (fileName.contains(".")) {
                fileName = fileName.substring(0, fileName.lastIndexOf('.'));
            }

            String strFormat = AppUtils.getDateFormatPattern(activity);
            int nLastIX = Preferences.getInt(activity, "last_saved_index", 0);
            // With nothing stored yet, the date defaults to today and the index to 0, so the very
            // first save gets index 1.
            String strLastSavedDate = Preferences.getString(activity, "last_saved_date",
                    new SimpleDateFormat(strFormat, Locale.US).format(new Date()));

            // Both dates are formatted and parsed with the same pattern, so the comparison sees
            // only the fields the pattern shows. With a date-only pattern, two saves on the same
            // day compare equal whatever their times.
            Date pdt = new SimpleDateFormat(strFormat, Locale.US).parse(strLastSavedDate);
            Date dt = new SimpleDateFormat(strFormat, Locale.US).parse(new SimpleDateFormat(strFormat, Locale.US).format(new Date()));
            // The save index restarts when the stored date differs from today. The first save of a
            // day gets index 1.
            if (!pdt.equals(dt)) {
                nLastIX = 0;
            }
            nLastIX++;
            // The new date and index are stored before the archive is written, so a save that
            // fails later still uses up its index.
            Preferences.putString(activity, "last_saved_date", new SimpleDateFormat(strFormat, Locale.US).format(dt));
            Preferences.putInt(activity, "last_saved_index", nLastIX);

            // The index is zero-padded to four digits. Index 4 on image IMG_1 gives
            // <identity>_Data_IMG_1_i0004.cnt.
            String sIndex = String.format("%04d", nLastIX);
            String enc = CountingManager.encryptText(json);

            File savedForEdit = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "/SavedForEdit/");
            if (!savedForEdit.exists()) {
                savedForEdit.mkdirs();
            }

            String ws_identity = activity.getString(R.string.app_ws_identity);
            String finalPath = ws_identity + "_Data_" + fileName + "_i" + sIndex + ".cnt";
            // The temporary file has a fixed name and is deleted before it is written and again
            // after zipping.
            File data_file = new File(savedForEdit, "data");

            if (data_file.exists()) {
                data_file.delete();
            }
            FileOutputStream fos = new FileOutputStream(data_file);
            // getBytes encodes the encrypted text with the platform default charset.
            fos.write(enc.getBytes());
            fos.flush();
            fos.close();
            // The archive holds the original image and a temporary "data" file with the encrypted
            // JSON. The temporary file is deleted once the archive is written.
            String[] filesPaths = {filePath, data_file.getAbsolutePath()};
            file = new File(savedForEdit, finalPath);
            if (file.exists()) {
                file.delete();
            }

            // The archive ends up with two entries: the image under its own file name, and "data".
            zipFiles(filesPaths, file);

            if (data_file.exists()) {
                data_file.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
            file = null;
        }
        return file;

    }

    /**
     * Builds a message such as "<to> <count> <more than> 10 <post>" from string resources around
     * mainActivity.maxCountLimit. counting picks the count verb, and a manual add picks the add
     * verb.
     */
    private String buildLimitMessage(boolean counting) {
        String action = counting ? getString(R.string.count_txt) : getString(R.string.add);
        return getString(R.string.to) + " " + action + " "
                + getString(R.string.more_than) + " " + mainActivity.maxCountLimit + " "
                + getString(R.string.post_count);
    }

    /**
     * Picks the radius controller under the touch for a later drag and records where it was
     * grabbed. The controller isn't set selected here; onImageTouch does that once the drag
     * starts, and the release code moves it only if it is selected.
     */
    private void selectControllerAt(float touchX, float touchY) {
        ViewGroup layout = frame;
        int childCount = layout.getChildCount();
        int i = 0;
        View view;
        while (true) {
            if (i >= childCount) {
                view = null;
                break;
            }
            // This walks the same ellipse hit test as findTagAt. The first child that contains the
            // point wins. If that child is a tag, no controller is selected even if one lies
            // underneath it.
            view = layout.getChildAt(i);
            int radiusX = view.getWidth() / 2;
            int radiusY = view.getHeight() / 2;
            float cx = view.getX() + view.getWidth() / 2;
            float cy = view.getY() + view.getHeight() / 2;
            float dx = touchX - cx;
            float dy = touchY - cy;
            if ((double) (dy * dy) / (radiusY * radiusY) + (double) (dx * dx) / (radiusX * radiusX) <= 1.0) {
                controllerOffsetX = (int) dx;
                controllerOffsetY = (int) dy;
                break;
            }
            i++;
        }
        CustomRadiusController controller;
        // A touch outside every child leaves view null, which fails instanceof, so nothing new is
        // picked.
        if (view instanceof CustomRadiusController) {
            controller = (CustomRadiusController) view;
        } else {
            controller = null;
        }
        if (controller != null) {
            if (selectedControllerView != null) {
                selectedControllerView.setSelected(false);
            }
            selectedControllerView = controller;
            this.controllerTouchX = touchX;
            this.controllerTouchY = touchY;
            controller.invalidate();
        }
    }

    /**
     * Views in the frame are placed by layout margins, so a move shows only after requestLayout.
     * The caller has already kept the margins inside the frame.
     */
    private void moveController(int leftMargin, int topMargin) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) selectedControllerView.getLayoutParams();
        layoutParams.leftMargin = leftMargin;
        layoutParams.topMargin = topMargin;
        selectedControllerView.requestLayout();
    }

    /**
     * Recursion reaches every descendant, so a whole tool group greys out together; setEnabled on
     * the parent alone would leave its children enabled.
     */
    private static void setEnabledRecursive(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setEnabledRecursive(group.getChildAt(i), enabled);
            }
        }
    }

    /**
     * Streams each path, in array order, into a new zip at outZipFileName through a 1 KB buffer.
     * If a step throws, the finally block closes whatever is still open, and the error is printed
     * and passed on.
     */
    private static void zipFiles(String[] _files, File outZipFileName) throws IOException {
        int BUFFER = 1024;
        BufferedInputStream origin = null;
        ZipOutputStream out = null;
        try {
            FileOutputStream dest = new FileOutputStream(outZipFileName);
            out = new ZipOutputStream(new BufferedOutputStream(
                    dest));
            byte data[] = new byte[BUFFER];
            for (int i = 0; i < _files.length; i++) {
                Log.v("Compress", "Adding: " + _files[i]);
                FileInputStream fi = new FileInputStream(_files[i]);
                origin = new BufferedInputStream(fi, BUFFER);
                // Entries are named after the last '/' of each path, so the folders are dropped.
                // Two inputs with the same file name would make putNextEntry throw a ZipException,
                // which the catch below passes on.
                ZipEntry entry = new ZipEntry(_files[i].substring(_files[i]
                        .lastIndexOf("/") + 1));
                out.putNextEntry(entry);
                int count;
                while ((count = origin.read(data, 0, BUFFER)) != -1) {
                    out.write(data, 0, count);
                }
                origin.close();
            }
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            // Java's precise rethrow allows a caught Exception to be rethrown under throws
            // IOException, because the try block can only throw IOException or unchecked
            // exceptions. Adding a call that throws another checked exception would stop this
            // compiling.
            throw e;
        } finally {
            if (origin != null) origin.close();
            if (out != null) out.close();
        }
    }

    /**
     * org.json optInt returns 0 for a missing key, so a missing key counts as a range. Only an
     * object with all three values at -1 is treated as having none.
     */
    private static boolean hasSizeRange(JSONObject sizeObject) {
        // For example, {"min_value": -1, "optimal_value": -1, "max_value": 40} still counts as a
        // range, and applyRadiusController then reads all three values with getInt.
        return sizeObject.optInt("min_value") != -1 || sizeObject.optInt("optimal_value") != -1
                || sizeObject.optInt("max_value") != -1;
    }

    /**
     * Packs what the .cnt export stores: the image name, the rotation angle, the lowest visible
     * cluster index, an overall radius and one item for each visible tag, each built with the
     * image's width and height.
     */
    private CountingResults buildCountingResult(List<Tag> tags) {
        CountingResults result = new CountingResults();
        result.ImgName = activity.imageFile.getName();
        result.ImgRotationAngle = activity.rotationAngle;
        result.DisplayedMinClusterIndex = activity.minVisibleCluster;
        // The overall radius is taken from the first tag, converted from a fraction back to
        // pixels. 0.02 on an image 3000 high gives 60.
        if (tags.size() > 0) {
            result.Radius = (int) (tags.get(0).radius * activity.imageHeight);
        }
        List<CountingResultItem> items = new ArrayList<>(tags.size());
        for (Tag tag : tags) {
            // Hidden tags are left out of the saved result.
            if (tag.visible) {
                items.add(new CountingResultItem(tag, activity.imageWidth, activity.imageHeight));
            }
        }
        result.Items = items;
        return result;
    }

    /**
     * Builds an HTML feedback body using <br/> separators. It names the current screen from top
     * bar label 1, the last counting error, the configuration file and its version, and the
     * calibration range.
     */
    private String buildFeedbackMessage(int errorCode) {
        // The configuration file name uses the same preference and default as loadConfiguration,
        // so the message names the file that was decrypted.
        String configVersion = AppUtils.getConfigVersion(activity);
        String configFile = Preferences.getString(activity, "__CONFIGURATION_FILE__",
                activity.getString(R.string.config_filename));
        String message = "Feedback message origin: "
                + String.format("Sent from an alert displayed on the \"%s\" screen<br/>", topBarController.getLabel(1).getText());
        message = message + "User displayed message: ";
        message = message + getString(R.string.alg_error_message);
        message = message + "<br/>Error code: " + errorCode + "<br/>Error message:" + CountingManager.getLastError() + "<br/>";
        message = message + "<br/>Application version:1.0.236<br/>Configuration file: " + configFile
                + "<br/>Configuration file version number: " + configVersion;
        return message + "<br/>Calibration range: " + AppUtils.sizeCodeToLabel(activity.radiusIndex);
    }

    /**
     * Each tag view grows by 2 * delta in width and height, and its margins move by -delta, so its
     * center stays put.
     */
    private void resizeTags(float delta) {
        // Tags are resized in place through their layout parameters. With an empty frame, nothing
        // happens and tagRadius stays as it was.
        int childCount = frame.getChildCount();
        if (childCount > 0) {
            // The image is marked modified even when the shrink is then refused below.
            activity.isModified = true;
            double heightScale = activity.imageHeight * scale;
            // tagRadius changes first, so tags added later get the new size; the early return
            // below takes the change back.
            tagRadius = (int) (tagRadius + delta);
            for (int i = 0; i < childCount; i++) {
                View child = frame.getChildAt(i);
                // Only TextView children are treated as tags here.
                if (child instanceof TextView) {
                    // The size check runs per tag in child order, so tags met before the first one
                    // that is too small have already shrunk when the loop stops. On an image 3000
                    // high, 0.017 is about 51 image pixels.
                    Tag tag = (Tag) child.getTag();

                    // Stop shrinking once the tags become too small.
                    if (tag.radius < 0.017 && delta < 0.0F) {
                        smallerTagsButton.setEnabled(false);
                        Toast.makeText(mainActivity, getString(R.string.error_tags_smaller), Toast.LENGTH_LONG).show();
                        tagRadius = (int) (tagRadius - delta);
                        return;
                    }
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) child.getLayoutParams();
                    layoutParams.width += (int) (2.0F * delta);
                    layoutParams.height += (int) (2.0F * delta);
                    // A 40-px tag at margin 100 grows, for delta 5, to 50 px at margin 95, so both
                    // edges move out by 5 around the same center.
                    layoutParams.topMargin = (int) (layoutParams.topMargin - delta);
                    layoutParams.leftMargin = (int) (layoutParams.leftMargin - delta);
                    child.setLayoutParams(layoutParams);
                    // The stored radius is a fraction of the image height. With an image 3000 high
                    // at scale 0.4, delta 5 adds 5 / 1200 ≈ 0.0042.
                    tag.radius = (float) (tag.radius + delta / heightScale);
                    // The label text grows or shrinks by the same number of pixels as the radius.
                    float textSize = ((TextView) child).getTextSize();
                    ((TextView) child).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize + delta);
                }
            }
        }
    }

    /**
     * Picks the tag TextView under the touch for a later drag and remembers the touch as its last
     * free position. The selected state itself is set only once a drag starts in onImageTouch.
     */
    private void selectTextViewAt(float touchX, float touchY) {
        View view = findTagAt(frame, touchX, touchY);
        TextView textView;
        if (view instanceof TextView) {
            textView = (TextView) view;
        } else {
            textView = null;
        }
        if (textView != null) {
            if (selectedTagView != null) {
                selectedTagView.setSelected(false);
            }
            selectedTagView = textView;
            this.selectedTouchX = touchX;
            this.selectedTouchY = touchY;
            textView.invalidate();
        }
    }

    /**
     * Moves the chosen tag view by its layout margins and marks the image modified. The Tag's
     * fractional x and y are updated later, in onMoveTagFinished.
     */
    private void moveTextView(int leftMargin, int topMargin) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) selectedTagView.getLayoutParams();
        layoutParams.leftMargin = leftMargin;
        layoutParams.topMargin = topMargin;
        activity.isModified = true;
        selectedTagView.requestLayout();
    }

    /**
     * Label 1 doubles as the screen marker: the menu and drawer handlers compare its text with
     * "Setup" to tell which screen they were opened from.
     */
    private void setTopBarTitle(String title) {
        topBarController.getLabel(1).setText(title);
    }

    private void setTopBarSubtitle(String subtitle) {
        topBarController.getLabel(2).setText(subtitle);
    }

    /**
     * The hint is shown while its preference key is true, the default. dialogShown suppresses
     * further hints until a button is pressed or the view is destroyed.
     */
    private void showContextualHint(String message, final String prefKey) {
        final SharedPreferences appPreferences = ((MainApp) activity.getApplication()).getPrefs();
        // The dialog can't be cancelled with back or an outside tap, so dialogShown is cleared
        // only through one of its two buttons.
        if (appPreferences.getBoolean(prefKey, true)) {
            dialogShown = true;
            new AlertDialog.Builder(activity).setTitle(getString(R.string.contextual_hint)).setMessage(message)
                    .setCancelable(false).setIcon(android.R.drawable.ic_dialog_info)
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialogShown = false;
                        }
                    }).setNegativeButton(getString(R.string.stop_showing), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialogShown = false;
                            appPreferences.edit().putBoolean(prefKey, false).apply();
                        }
                    }).show();
        }
    }

    /**
     * counting is true after a recognition and false after a manual add, and it only changes the
     * wording of the 10-item message. The checks use the fragment's count, not the list size.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void checkCountLimits(boolean counting) {
        Log.d("app", "mTotalVisibleTags:" + count);
        if (UserSession.getInstance().loggedIn) {
            // The bonus allows 10% over the plan. A 100 plan allows 110, and the 111th item shows
            // the upgrade dialog. A 500 plan allows 550.
            int nLimit = mainActivity.maxCountBonusEnabled ? 110 : 100;
            if (100 == UserSession.getInstance().maxCount && count > nLimit) {
                showExceed100Dialog();
            }
        }
        if (UserSession.getInstance().loggedIn) {
            int nLimit = mainActivity.maxCountBonusEnabled ? 550 : 500;
            if (500 == UserSession.getInstance().maxCount && count > nLimit) {
                showExceed500Dialog();
            }
        }
        if (UserSession.getInstance().loggedIn) {
            // The 10-item plan uses the limit dialog. Logged-in users get a choice of plans, and
            // users without an account get the login and sign-up dialog.
            if (isCountExceeded() && 10 == UserSession.getInstance().maxCount) {
                // The 10-item prompt offers continuing or choosing a plan, and only the plan
                // button leaves the screen.
                customAlertDialog.reset();
                customAlertDialog.setMessage(buildLimitMessage(counting));
                customAlertDialog.getButton(0).setText(getString(R.string.continue_10));
                customAlertDialog.getButton(1).setText(getString(R.string.select_plan));
                customAlertDialog.layoutButtons();
                customAlertDialog.getButton(0).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                        .getDimension(R.dimen.popup_buttons_text_size));
                customAlertDialog.getButton(1).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                        .getDimension(R.dimen.popup_buttons_text_size));
                customAlertDialog.listener = new CustomAlertDialog.CustomAlertDialogListener() {
                    @Override
                    public void onFirstButtonClicked() {
                        customAlertDialog.dismiss();
                    }

                    @Override
                    public void onSecondButtonClicked() {
                        Intent intent = new Intent(getActivity(), LoginActivity.class);
                        intent.putExtra("countExceedPlanLimit", 1);
                        intent.putExtra("class_name", mainActivity.getSourceType());
                        startActivity(intent);
                        customAlertDialog.dismiss();
                    }

                    @Override
                    public void onThirdButtonClicked() {
                    }

                    @Override
                    public void onDismissRequest() {
                        customAlertDialog.dismiss();
                    }
                };
                customAlertDialog.show();
                customAlertDialog.show();
            }
        } else if (isCountExceeded() && 10 == UserSession.getInstance().maxCount) {
            showNoAccountLimitDialog(counting);
        }
    }

    /**
     * Indices 0 to 3 name the "default", "small", "medium" and "large" nodes. Any other index, or
     * no configuration, gives null, which callers treat as a disabled range.
     */
    private JSONObject getSizeRangeObject(int index) {
        JSONObject sizeObject = null;
        if (sizeRangeConfig != null) {
            switch (index) {
                case 0:
                    sizeObject = sizeRangeConfig.optJSONObject("default");
                    break;
                case 1:
                    sizeObject = sizeRangeConfig.optJSONObject("small");
                    break;
                case 2:
                    sizeObject = sizeRangeConfig.optJSONObject("medium");
                    break;
                case 3:
                    sizeObject = sizeRangeConfig.optJSONObject("large");
                    break;
                default:
                    break;
            }
        }
        return sizeObject;
    }

    /**
     * Deletes the visible tag under the touch and keeps count, the count text and the tag numbers
     * in step.
     */
    private void removeTagAt(float touchX, float touchY) {
        View view = findTagAt(frame, touchX, touchY);
        TextView tagView;
        if (view instanceof TextView) {
            tagView = (TextView) view;
        } else {
            tagView = null;
        }
        // Only a visible tag can be removed. A tap on a hidden one does nothing.
        if (tagView != null && tagView.getVisibility() == View.VISIBLE) {
            removeTagView(tagView);
            count--;
            activity.isModified = true;
            updateCountText();
            // When numbers are shown, the whole list is renumbered. Otherwise each visible tag
            // numbered above the removed one moves down by one, keeping the sequence free of gaps.
            if (showsNumbers()) {
                sortAndRefreshTags();
            } else {
                // Shift down the numbers of the tags after the removed one.
                int childCount = frame.getChildCount();
                Tag removed = (Tag) tagView.getTag();
                for (int i = 0; i < childCount; i++) {
                    View child = frame.getChildAt(i);
                    if (child instanceof TextView) {
                        TextView other = (TextView) child;
                        if (other.getVisibility() == View.VISIBLE) {
                            Tag tag = (Tag) other.getTag();
                            // For example, removing number 3 from tags 0 to 5 turns 4 and 5 into 3
                            // and 4; hidden tags keep their numbers.
                            if (tag.number > removed.number) {
                                tag.number--;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The prompt for users without an account: log in, create an account and buy, or continue with
     * 10. Unlike the two-button prompts, layoutButtons isn't called here, and the third button and
     * its divider are made visible directly.
     */
    private void showNoAccountLimitDialog(boolean counting) {
        customAlertDialog.reset();
        customAlertDialog.setMessage(buildLimitMessage(counting));
        customAlertDialog.getButton(0).setText(getString(R.string.login_existing_account));
        customAlertDialog.getButton(1).setText(getString(R.string.create_and_purchase));
        customAlertDialog.getButton(2).setText(getString(R.string.continue_10));
        customAlertDialog.buttons[2].setVisibility(View.VISIBLE);
        customAlertDialog.thirdDivider.setVisibility(View.VISIBLE);
        customAlertDialog.getButton(0).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                .getDimension(R.dimen.popup_buttons_text_size));
        customAlertDialog.getButton(1).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                .getDimension(R.dimen.popup_buttons_text_size));
        customAlertDialog.getButton(2).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                .getDimension(R.dimen.popup_buttons_text_size));
        customAlertDialog.listener = new CustomAlertDialog.CustomAlertDialogListener() {
            @Override
            public void onFirstButtonClicked() {
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                intent.putExtra("noAccountCountExceedLogin", 1);
                intent.putExtra("class_name", mainActivity.getSourceType());
                startActivity(intent);
                customAlertDialog.dismiss();
            }

            @Override
            public void onSecondButtonClicked() {
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                intent.putExtra("noAccountCountExceedSignUp", 1);
                intent.putExtra("class_name", mainActivity.getSourceType());
                intent.putExtra("class_name", 1);
                startActivity(intent);
                customAlertDialog.dismiss();
            }

            @Override
            public void onThirdButtonClicked() {
                customAlertDialog.dismiss();
            }

            @Override
            public void onDismissRequest() {
                customAlertDialog.dismiss();
            }
        };
        customAlertDialog.show();
    }

    /**
     * x and y are fractions of the image. They are turned into frame pixels at the current scale,
     * the same scale onImageTouch divided by, to look for neighbors and to place the view.
     */
    private void addTagAt(float x, float y) {
        float viewX = activity.imageWidth * x * scale;
        float heightScale = activity.imageHeight * scale;
        float viewY = y * heightScale;
        // Hidden tags under the new position are removed one per pass until either the spot is
        // free or a visible tag is found. A visible neighbor cancels the add.
        while (true) {
            // null as the selected view means every child is tested, the radius controller
            // included.
            View neighbor = findNeighborTag(null, viewX, viewY, tagRadius);
            if (neighbor == null) {
                // The new tag's cluster is maxCluster + 1, which is above every cluster the refine
                // buttons can hide, so a manual tag stays visible.
                Tag tag = new Tag(x, y, tagRadius / heightScale, activity.maxCluster + 1);
                tag.manuallyAdded = true;
                if (activity.tags != null) {
                    activity.tags.add(tag);
                }
                // The view is placed at the frame position and given its Tag. Its stroke color
                // then comes from the "color4" preference, yellow by default, set on the
                // background's current drawable state.
                TextView tagView = addTagView((int) viewX, (int) viewY, tagRadius, tag);
                ((GradientDrawable) tagView.getBackground().getCurrent()).setStroke(1, preferences.getInt("color4", Color.YELLOW));
                Log.d("app", "attemptAddTag: new tag radius: " + tagRadius);
                // The number is 0-based, taken before count is incremented. The label shows number
                // + 1.
                tag.number = this.count;
                if (showsNumbers()) {
                    if (MainActivity.manualMode) {
                        if (mainActivity.countingPerformed && tag.number >= activity.maxCountLimit) {
                            tagView.setText(null);
                        } else {
                            // Tags numbered at or above maxCountLimit get no label. With a limit
                            // of 10, the eleventh tag (number 10) is added but shown blank.
                            tagView.setText(tag.number < activity.maxCountLimit ? String.valueOf(tag.number + 1) : null);
                        }
                    } else {
                        tagView.setText(tag.number < activity.maxCountLimit ? String.valueOf(tag.number + 1) : null);
                        // Without an account, the dialog opens exactly when the tag numbered
                        // maxCountLimit is added, not on later tags.
                        if (!UserSession.getInstance().loggedIn && tag.number == activity.maxCountLimit) {
                            showNoAccountLimitDialog(false);
                        }
                    }
                }
                this.count++;
                activity.isModified = true;
                // count has just been incremented, so count - 1 equals the new tag's number. The
                // limit check fires once, on the tag that reaches maxCountLimit.
                if ((MainActivity.limitCheckEnabled || MainActivity.manualMode) && this.count - 1 == activity.maxCountLimit) {
                    checkCountLimits(false);
                }
                setupOptionsMenu();
                updateCountText();
                if (vibrateOnTag) {
                    if (activity.vibrator != null) {
                        // Vibrates for 500 ms per added tag, only when a vibrator is available.
                        activity.vibrator.vibrate(500L);
                    }
                }
                // The tap sound plays only in normal ringer mode, so silent and vibrate modes stay
                // quiet.
                if (soundOnTag && audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                    tapSound.start();
                }
                // The number toggle becomes usable from the first tag; deleting the last tag
                // disables it again in onImageTouch.
                setEnabledRecursive(toggleNumbersLayout, true);
                return;
            }

            // A visible tag is already there, so don't add a new one.
            if (neighbor.getVisibility() == View.VISIBLE) {
                break;
            }
            removeTagView(neighbor);
        }
    }

    /**
     * Selecting a button also enables it, so a previously disabled range can become selectable
     * again.
     */
    private void selectRadiusButton(int index) {
        switch (index) {
            case 0:
                defaultRadiusView.setEnabled(true);
                defaultRadiusView.setSelected(true);
                break;
            case 1:
                smallRadiusView.setEnabled(true);
                smallRadiusView.setSelected(true);
                break;
            case 2:
                mediumRadiusView.setEnabled(true);
                mediumRadiusView.setSelected(true);
                break;
            case 3:
                largeRadiusView.setEnabled(true);
                largeRadiusView.setSelected(true);
                break;
            default:
                break;
        }
    }

    /**
     * The count title and value are hidden until a count exists.
     */
    private void setCountModeBackground(boolean counted) {
        topToolbar.setBackgroundColor(counted ? android.support.v4.content.res.ResourcesCompat.getColor(getResources(), R.color.primary_color, null) : Color.WHITE);
        countTitleView.setVisibility(counted ? View.VISIBLE : View.INVISIBLE);
        countView.setVisibility(!counted ? View.INVISIBLE : View.VISIBLE);
    }

    private void onMoveTagFinished(float touchX, float touchY) {
        Log.d("app", "onMoveCircleFinished" + touchX + "  " + touchY);
        int width = selectedTagView.getWidth();
        // The view's new top-left is the touch point minus half the view's size minus the grab
        // offset. Positions touching or beyond the frame edge are ignored, so the move is dropped.
        int left = (int) touchX - width / 2 - touchOffsetX;
        if (left > 0 && left < frame.getWidth() - width) {
            int height = selectedTagView.getHeight();
            int top = (int) touchY - height / 2 - touchOffsetY;
            if (top > 0 && top < frame.getHeight() - height) {
                int radius = width / 2;

                // Remove hidden tags that the moved tag now covers.
                while (true) {
                    // Hidden tags that the moved tag now covers are removed one per pass. A
                    // visible neighbor only ends the loop; it doesn't cancel the move.
                    View neighbor = findNeighborTag(selectedTagView, left + radius, top + radius, radius);
                    if (neighbor == null || neighbor.getVisibility() == View.VISIBLE) {
                        break;
                    }
                    removeTagView(neighbor);
                }
                moveTextView(left, top);
                // For example, on an image 4000 wide at scale 0.25, a touch at 500 with no offset
                // gives x = 0.5.
                Tag tag = (Tag) selectedTagView.getTag();
                // The tag's fractional position comes from the same touch point used for the view,
                // minus the grab offset, divided by the displayed image size.
                tag.x = (selectedTouchX - touchOffsetX) / (activity.imageWidth * scale);
                tag.y = (selectedTouchY - touchOffsetY) / (activity.imageHeight * scale);
            }
        }
    }

    /**
     * Every disable call also resets radiusIndex to 0, whichever index is passed.
     */
    private void disableRadiusButton(int index) {
        switch (index) {
            case 0:
                defaultRadiusView.setSelected(false);
                defaultRadiusView.setEnabled(false);
                break;
            case 1:
                smallRadiusView.setSelected(false);
                smallRadiusView.setEnabled(false);
                break;
            case 2:
                mediumRadiusView.setSelected(false);
                mediumRadiusView.setEnabled(false);
                break;
            case 3:
                largeRadiusView.setSelected(false);
                largeRadiusView.setEnabled(false);
                break;
            default:
                break;
        }
        activity.radiusIndex = 0;
    }

    /**
     * Clears the other three selections and shows the badge. This runs only while a size range
     * configuration is loaded.
     */
    private void updateBadgeRadius(int index) {
        if (sizeRangeConfig != null) {
            switch (index) {
                case 0:
                    // setTextSize with a bare float uses sp, so the badge text is 9 sp whatever
                    // the range.
                    badgeRadiusView.setTextSize(9.0F);
                    badgeRadiusView.setText(getString(R.string.all));
                    smallRadiusView.setSelected(false);
                    mediumRadiusView.setSelected(false);
                    largeRadiusView.setSelected(false);
                    break;
                case 1:
                    badgeRadiusView.setTextSize(9.0F);
                    badgeRadiusView.setText(getString(R.string.s));
                    defaultRadiusView.setSelected(false);
                    mediumRadiusView.setSelected(false);
                    largeRadiusView.setSelected(false);
                    break;
                case 2:
                    badgeRadiusView.setTextSize(9.0F);
                    badgeRadiusView.setText(getString(R.string.m));
                    defaultRadiusView.setSelected(false);
                    smallRadiusView.setSelected(false);
                    largeRadiusView.setSelected(false);
                    break;
                case 3:
                    badgeRadiusView.setTextSize(9.0F);
                    badgeRadiusView.setText(getString(R.string.l));
                    defaultRadiusView.setSelected(false);
                    smallRadiusView.setSelected(false);
                    mediumRadiusView.setSelected(false);
                    break;
                default:
                    break;
            }
            badgeRadiusView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds the calibration ring for the size range at index, centered on activity.originX and
     * originY. A range that is missing, or all -1, disables its button instead. With no
     * configuration at all, the whole calibrate group is turned off.
     */
    private void applyRadiusController(int index) {
        try {
            // The first scale seen is kept as the photo scale factor. Later zoom changes don't
            // alter the controller's scale.
            if (0.0F == activity.photoScaleFactor) {
                activity.photoScaleFactor = scale;
            }
            if (sizeRangeConfig != null) {
                JSONObject sizeObject = getSizeRangeObject(index);
                if (sizeObject != null) {
                    // The configuration gives diameters, so each value is halved into a radius.
                    // Min 40, optimal 60 and max 100 give radii 20, 30 and 50.
                    int minRadius = sizeObject.getInt("min_value") / 2;
                    int optimalRadius = sizeObject.getInt("optimal_value") / 2;
                    int maxRadius = sizeObject.getInt("max_value") / 2;
                    // The ring width is a quarter of the min-to-max radius span, scaled by the
                    // photo factor. With radii 20 to 50 and factor 2: (50 - 20) * 0.25 * 2 = 15.
                    int strokeWidth = (int) ((maxRadius - minRadius) * 0.25 * activity.photoScaleFactor);
                    // An origin of (0, 0) is taken as unset, and the controller is centered in the
                    // frame.
                    if (activity.originX == 0 && activity.originY == 0) {
                        activity.originX = frame.getWidth() / 2;
                        activity.originY = frame.getHeight() / 2;
                    }
                    if (!hasSizeRange(sizeObject)) {
                        disableRadiusButton(index);
                    } else {
                        // Any previous controller is removed before a new one is added, so only
                        // one is ever in the frame.
                        frame.removeView(radiusController);
                        int originX = activity.originX;
                        int originY = activity.originY;
                        float factor = activity.photoScaleFactor;
                        radiusController = new CustomRadiusController(activity);
                        radiusController.setMinValueRadius(minRadius);
                        radiusController.setOptimalValueRadius(optimalRadius);
                        radiusController.setMaxValueRadius(maxRadius);
                        CustomRadiusController.setPhotoScaleFactor(factor);
                        radiusController = (CustomRadiusController) LayoutInflater.from(activity)
                                .inflate(R.layout.radiuscontroller, frame, false);
                        // Inflating with frame as parent but without attaching gives FrameLayout
                        // parameters from the layout file, and the lines below overwrite them with
                        // the computed margins and size.
                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) radiusController.getLayoutParams();
                        // halfSize covers the largest radius plus the ring, plus 2 px. Max radius
                        // 50, ring 15 and factor 2 give (int)(2 * 65) + 2 = 132, so the view is
                        // 264 × 264, centered on the origin.
                        int halfSize = (int) (factor * (maxRadius + strokeWidth)) + 2;
                        layoutParams.leftMargin = originX - halfSize;
                        layoutParams.topMargin = originY - halfSize;
                        layoutParams.width = halfSize * 2;
                        layoutParams.height = halfSize * 2;
                        frame.addView(radiusController, layoutParams);
                        selectRadiusButton(activity.radiusIndex);
                        Log.d("app", "------------------------------");
                        Log.d("app", "ox = " + activity.originX + " oy = " + activity.originY);
                        Log.d("app", "radius = " + (strokeWidth / 2 + maxRadius) * 2);
                        Log.d("app",
                                "min_value = " + minRadius + "  optimal_value = " + optimalRadius + "  max_value = " + maxRadius
                                        + "  stroke_width = " + strokeWidth);
                        // The new controller is visible only while the calibrate tool is selected.
                        radiusController.setVisibility(!calibrateToolLayout.isSelected() ? View.INVISIBLE : View.VISIBLE);
                    }
                } else {
                    disableRadiusButton(index);
                }
            } else {
                // onResume also marks calibration unavailable when no configuration loads, so a
                // later press shows the information dialog.
                calibrateToolLayout.setEnabled(false);
                setEnabledRecursive(calibrateToolLayout, false);
                calibrateToolLayout.setSelected(false);
                Log.d("app", "size range object doesn't exist");
            }
        } catch (JSONException e) {
            // The three getInt calls run before any view changes, so a missing or non-numeric
            // value throws while the old controller is still in place.
            e.printStackTrace();
        }
    }

    /**
     * Builds a new popup on every call, anchored on menuToolView and listing the items from
     * onCreate. Callers run it again after the tags change, so the adapter is rebuilt each time.
     */
    final void setupOptionsMenu() {

        optionsPopup = new ListPopupWindow(getActivity());
        optionsPopup.setAnchorView(menuToolView);
        optionsPopup.setModal(true);

        MenuAdapter adapter = new MenuAdapter(activity, getActivity(), this, menuItems);
        optionsPopup.setAdapter(adapter);

        optionsPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Positions follow menuItems as built in onCreate. Every screen change first
                // records whether it came from the setup or the edit screen.
                switch (position) {

                    // Account opens login directly, without recording the source screen or
                    // dismissing the popup.
                    case 0:
                        activity.openLoginActivity();
                        break;
                    case 1:
                        if (topBarController.getLabel(1).getText().equals("Setup")) {
                            mainActivity.bFromSetup = true;
                        } else {
                            mainActivity.bFromEdit = true;
                        }
                        mainActivity.showSettingsFragment();
                        optionsPopup.dismiss();
                        break;


                    case 2:
                        if (topBarController.getLabel(1).getText().equals("Setup")) {
                            mainActivity.bFromSetup = true;
                        } else {
                            mainActivity.bFromEdit = true;
                        }
                        mainActivity.showHelpFragment();
                        optionsPopup.dismiss();
                        break;

                    case 3:
                        if (topBarController.getLabel(1).getText().equals("Setup")) {
                            mainActivity.bFromSetup = true;
                        } else {
                            mainActivity.bFromEdit = true;
                        }
                        mainActivity.showFeedbackFragment(false, false);
                        optionsPopup.dismiss();
                        break;
                    case 4:
                        if (topBarController.getLabel(1).getText().equals("Setup")) {
                            mainActivity.bFromSetup = true;
                        } else {
                            mainActivity.bFromEdit = true;
                        }
                        mainActivity.showAboutFragment();
                        optionsPopup.dismiss();
                        break;
                    // Exit only asks mainActivity to confirm; the popup closes and the menu tool
                    // is deselected either way.
                    case 5:
                        mainActivity.confirmExit();
                        optionsPopup.dismiss();
                        menuToolView.setSelected(false);
                        break;
                    default:
                        break;

                }
            }
        });

        // Set the width of the dropdown.
        Display display = this.mainActivity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        // The popup is 2/5 of the display width. 1080 px gives 1080 / 5 * 2 = 432.
        optionsPopup.setWidth(width / 5 * 2);

        optionsPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                menuToolView.setSelected(false);
            }
        });

    }

    /**
     * Turns every tag into a found one by clearing manuallyAdded. The local count shadows the
     * field of the same name and is only the list size.
     */
    private void clearManualFlags() {

        if (activity.tags != null) {
            int count = activity.tags.size();
            for (int i = 0; i < count; i++) {
                Tag t = activity.tags.get(i);
                if (t.manuallyAdded)
                    t.manuallyAdded = false;
            }
        }
    }

    /**
     * Starting a count drops all tags, hides the controller, resets the zoom to 1 and marks the
     * image modified before any checks run.
     */
    final void startCount() {
        boolean ignoreRecognition = false;
        clearTags();
        // The calibrate tool and controller are switched off before the checks below, so they stay
        // off even when the count is then blocked.
        calibrateToolLayout.setSelected(false);
        if (null != radiusController) {
            radiusController.setVisibility(View.INVISIBLE);
        }

        // The controller's preference is switched off as well, so onResume doesn't show the
        // controller again after the count.
        preferences.edit().putBoolean("show_radius_controller", false).apply();

        // clearTags runs first and the list is emptied after it, so activity.tags must already
        // exist here.
        activity.tags.clear();
        // The button reads Cancel from here on, and applyCountResult sets it back. If a check
        // below skips recognition, the label stays and the tags stay cleared.
        countButton.setText(getString(R.string.cancel));

        this.count = 0;
        setupOptionsMenu();

        activity.zoomScale = 1f;

        includeToolView.setSelected(false);
        excludeAreaView.setSelected(false);
        countText.setText("");
        activity.isModified = true;
        activity.checkServerTimeIfStale();

        final long nSavedTime = Preferences.getLong(mainActivity, "__PREFS_LAST_SAVED_SERVER_TIME__");

        // A finishing activity skips both time checks, though recognition can still start below.
        if (!mainActivity.isFinishing()) {
            if (!AppUtils.isNetworkAvailable(mainActivity)) {
                // Offline, the saved server time is compared with the device clock plus two days.
                // If the saved time is still later, the device clock is more than two days behind
                // it, and recognition is skipped.
                if (0 != nSavedTime) {
                    Date cDate = AppUtils.addDays(new Date(), 2);
                    if (cDate.before(AppUtils.ticksToDate(nSavedTime))) {
                        ignoreRecognition = true;
                        mainActivity.showMessageDialog(getString(R.string.lock_status));
                    }
                }
            } else {
                // Online, recognition is skipped when more than 30 minutes have passed between the
                // saved server time and the device clock.
                if (nSavedTime != 0) {
                    Preferences.putLong(mainActivity, "__PREFS_LAST_SAVED_SERVER_TIME__", nSavedTime);
                    Date pdt = AppUtils.ticksToDate(nSavedTime);
                    long min = AppUtils.minutesBetween(pdt, new Date());
                    // A gap of 31 minutes blocks recognition; exactly 30 still lets it run.
                    if (min > 30) {
                        ignoreRecognition = true;
                        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity)
                                .setMessage(getString(R.string.lock_error))
                                .setCancelable(false)
                                .setPositiveButton(getString(R.string.ok), new CancelClickListener(this));
                        AlertDialog lockMsgDialog = builder.create();
                        lockMsgDialog.show();
                    }
                }
            }
        }
        // Recognition starts only if neither time check set ignoreRecognition and the daily limit
        // check allows it.
        if (!ignoreRecognition && checkDailyLimit()) {
            startRecognition();
        }
    }


    /**
     * Guards offline counting for a logged-in user against the device date being moved back,
     * keeping a per-user counter and the time of the last count through Preferences.
     */
    final boolean checkDailyLimit() {
        // This is a one-element array so that the dialog click handlers can write to it. The
        // method returns before any button is pressed, so writes made inside those handlers don't
        // change the value returned.
        final boolean[] retVal = new boolean[1];
        retVal[0] = true;

        final long now = new Date().getTime();
        // This check applies only to a logged-in user who is offline and has a non-empty current
        // user name. In every other case it returns true.
        if (!mainActivity.isFinishing() && UserSession.getInstance().loggedIn && !AppUtils.isNetworkAvailable(mainActivity) && MainActivity.currentUser.length() != 0) {
            long lastCntDate = Preferences.getLong(MainActivity.currentUser, "lastCountPerformed");
            // On the first recorded count, the current time is stored and counting is allowed.
            if (0 == lastCntDate) {
                // The first offline count only stores the time; the static counter is saved below
                // as it stands.
                Preferences.putJson(MainActivity.currentUser, "lastCountPerformed", new Date().getTime());
                retVal[0] = true;
            } else {
                // The counter is reloaded from storage on every offline call, so the static field
                // only holds the latest value.
                MainActivity.dateChangeCounter = (int) Preferences.getLong(MainActivity.currentUser, "dateChangeCounter");

                // The device date was moved back since the last count.
                if (now <= lastCntDate) {
                    // For example, a last count at 12:00 and a clock now reading 11:00 raise the
                    // counter, and equal times count as a move back as well.
                    MainActivity.dateChangeCounter++;
                }
                // From 5 changes on, counting is blocked and the caller receives false.
                if (MainActivity.dateChangeCounter >= 5) {
                    // At 5 or more the lock message appears and the count is refused; its OK
                    // button saves the state again and resets the count text, button and bar.
                    AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity).setMessage(getString(R.string.lock_status))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    retVal[0] = false;
                                    Preferences.putJson(MainActivity.currentUser, "dateChangeCounter", MainActivity.dateChangeCounter);
                                    Preferences.putJson(MainActivity.currentUser, "lastCountPerformed", now);
                                    Preferences.saveAccount(mainActivity, MainActivity.currentUser);
                                    countText.setText("");
                                    dialog.cancel();
                                    countButton.setText(getString(R.string.count_text));
                                    setCountModeBackground(true);
                                }
                            });
                    retVal[0] = false;
                    AlertDialog lockStatDialog = builder.create();
                    lockStatDialog.show();

                } else if (MainActivity.dateChangeCounter >= 3) {
                    // At 3 or 4 a warning appears and false is returned at once, but the warning's
                    // OK button saves the state and starts recognition itself.
                    AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity).setMessage(getString(R.string.lock_error))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    retVal[0] = true;
                                    Preferences.putJson(MainActivity.currentUser, "dateChangeCounter", MainActivity.dateChangeCounter);
                                    Preferences.putJson(MainActivity.currentUser, "lastCountPerformed", now);
                                    Preferences.saveAccount(mainActivity, MainActivity.currentUser);
                                    dialog.cancel();
                                    startRecognition();
                                }
                            });
                    retVal[0] = false;
                    AlertDialog lockErrorDialog = builder.create();
                    lockErrorDialog.show();
                }

            }
            // The counter and the time of this count are saved for the user on every offline call,
            // whichever branch ran above.
            Log.d("app", "current user is:::: " + MainActivity.currentUser);
            Preferences.putJson(MainActivity.currentUser, "dateChangeCounter", MainActivity.dateChangeCounter);
            Preferences.putJson(MainActivity.currentUser, "lastCountPerformed", now);
            Preferences.saveAccount(mainActivity, MainActivity.currentUser);
        }
        return retVal[0];
    }

    private static void computeTagRadiusBounds() {
        // With the default scales, a tagRadius of 40 gives bounds of 20 to 80. The two identities
        // listed in onViewCreated widen this to 8 to 72.
        minTagRadius = tagRadius * minTagScale;
        maxTagRadius = tagRadius * maxTagScale;
    }

    /**
     * Empties the area mask and turns both area tools off. The clear button stays disabled until a
     * finished stroke leaves the mask active again.
     */
    final void clearAreaSelection() {
        activity.areaMask.reset();
        roiView.invalidate();

        clearAreaView.setEnabled(false);
        excludeAreaView.setSelected(false);
        includeToolView.setSelected(false);
    }

    /**
     * Opening the tag tools closes the area and calibrate bars first, so only one tool bar shows
     * at a time.
     */
    private void toggleTagTools() {
        if (tagToolsView.isSelected())
            hideTagTools();
        else {
            hideAreaTools();
            resetCalibrateTools();
            tagToolsView.setSelected(true);
            tagsToolBar.setVisibility(View.VISIBLE);
        }
    }

    private void hideTagTools() {
        // Hides the tag bar and turns off add and delete, so later taps no longer add or remove
        // tags.
        tagsToolBar.setVisibility(View.GONE);
        tagToolsView.setSelected(false);
        addTagsView.setSelected(false);
        deleteTagsView.setSelected(false);
    }

    /**
     * Closes the calibrate bar and deselects the tool. A radiusIndex of -1 becomes 0, and while
     * the calibrate tool is shown the badge comes back and the controller is hidden, because the
     * tool has just been deselected.
     */
    private void resetCalibrateTools() {
        scaleToolBar.setVisibility(View.GONE);
        scaleToolBar.setSelected(false);
        calibrateToolLayout.setSelected(false);

        if (-1 == activity.radiusIndex) {
            activity.radiusIndex = 0;
        }

        if (calibrateToolLayout.getVisibility() == View.VISIBLE) {
            updateBadgeRadius(activity.radiusIndex);
            if (null != radiusController) {
                radiusController.setVisibility(calibrateToolLayout.isSelected() ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    /**
     * Closes the area bar and turns off both drawing tools, so later touches select tags instead
     * of painting the mask.
     */
    private void hideAreaTools() {
        areaToolBar.setVisibility(View.GONE);
        areaToolsView.setSelected(false);
        includeToolView.setSelected(false);
        excludeAreaView.setSelected(false);
    }

    final void startRecognition() {
        // A recorded image file that no longer exists stops the count with an error. A null image
        // file is handled below.
        if (null != activity.imageFile && !activity.imageFile.exists()) {
            showAlert(getString(R.string.start_count_error_message),
                    getString(R.string.start_count_error_title));
            return;
        }

        // The screen is kept on for the duration of the count. onPostExecute clears the flag.
        mainActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        recognitionTask = new RecognitionTask();
        // The progress dialog can't be cancelled with back, so its Cancel button is the only way
        // out while counting.
        progressDialog = new ProgressDialog(activity);
        progressDialog.setTitle(getString(R.string.counting));
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    // Cancel doesn't stop the task. It swaps the progress dialog for a canceling
                    // one and blocks the count button, and applyCountResult later sees
                    // cancelingDialog set and discards the result.
                    public void onClick(DialogInterface dialog, int whichButton) {

                        // Dismiss the progress dialog.
                        if (progressDialog != null)
                            progressDialog.dismiss();

                        // Disable the count button and show
                        // wait dialog.
                        countButton.setClickable(false);
                        cancelingDialog = new ProgressDialog(activity);
                        cancelingDialog.setTitle(getString(R.string.canceling));
                        cancelingDialog.setMessage(getString(R.string.please_wait));
                        cancelingDialog.setCancelable(false);
                        cancelingDialog.show();
                    }
                });
        progressDialog.show();
        // Without an image file, or when imageSampleSize is above 1, the in-memory bitmap is written
        // as a JPEG at quality 90 to Pictures/temp/in.jpg, and that file is counted.
        if (null == activity.imageFile || activity.imageSampleSize > 1) {
            // From here activity.imageFile names the temp file, so later saves, exports and
            // feedback use in.jpg instead of the original.
            activity.imageFile = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "temp");
            activity.imageFile.mkdirs();
            activity.imageFile = new File(activity.imageFile, "in.jpg");
            try {
                FileOutputStream fos = new FileOutputStream(activity.imageFile);
                activity.bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                fos.close();
            } catch (IOException e) {
                showAlert(getString(R.string.save_error_message_1)
                        + e.getMessage(), getString(R.string.error));
                return;
            }
        }
        // The path is the only parameter, but doInBackground ignores it; runRecognition reads the
        // bitmap from the activity.
        recognitionTask.execute(new String[]{activity.imageFile.getAbsolutePath()});
    }

    /**
     * The same layout and handling as showExceed500Dialog, with the 100-item texts and the
     * countExceed100Items extra.
     */
    private void showExceed100Dialog() {

        Log.d("Subscription", "100");

        customAlertDialog.reset();
        customAlertDialog.setMessage(getString(R.string.upgrade_message_1));
        customAlertDialog.getButton(0).setText(getString(R.string.Upgrade));
        customAlertDialog.getButton(1).setText(getString(R.string.continue_100));
        customAlertDialog.layoutButtons();
        customAlertDialog.getButton(0).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                .getDimension(R.dimen.popup_buttons_text_size));
        customAlertDialog.getButton(1).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                .getDimension(R.dimen.popup_buttons_text_size));

        customAlertDialog.listener = new CustomAlertDialog.CustomAlertDialogListener() {
            @Override
            public void onFirstButtonClicked() {

                Intent intent = new Intent(getActivity(), LoginActivity.class);
                intent.putExtra("countExceed100Items", 1);
                intent.putExtra("class_name", mainActivity.getSourceType());
                startActivity(intent);
                customAlertDialog.dismiss();
            }

            @Override
            public void onSecondButtonClicked() {

                customAlertDialog.dismiss();
            }

            @Override
            public void onThirdButtonClicked() {

            }

            @Override
            public void onDismissRequest() {

                customAlertDialog.dismiss();
            }
        };

        customAlertDialog.show();

    }

    /**
     * The edit mode is copied to the activity before the welcome screen replaces this one.
     */
    @Override
    public void onBackClicked() {

        activity.isFromEdit = isEditMode;
        activity.showWelcomeFragment();

    }

    /**
     * Offline, only a notice is shown. Without an account, the image file is sent and tracked
     * through pendingFeedbackCount. With an account, the exported .cnt archive is sent through a
     * separate handler.
     */
    public void sendErrorFeedback(int errorCode) {

        if (AppUtils.isNetworkAvailable(mainActivity) == false) {

            DialogHelper.showDialog(mainActivity,
                    getString(R.string.no_internet_connection_message1),
                    getString(R.string.no_internet_connection_message2), false);

        } else if (UserSession.getInstance().loggedIn == false) {

            try {

                String message = buildFeedbackMessage(errorCode);

                final ApiService apiService = new ApiService(activity);
                RequestWrapper request = apiService.createFeedbackRequest(message, //
                        activity.imageFile, "unknown_filename", activity.tags,//
                        activity.imageWidth, activity.imageHeight, true);

                // Show the progress dialog.
                sendingDialog = ProgressDialog.show(activity, getString(R.string.sending), //
                        getString(R.string.minutes), true, false);

                // Send feedback to server.
                apiService.execute(request, feedbackCallback);
                // The counter is raised after the request is queued. feedbackCallback lowers it
                // and closes sendingDialog when it reaches 0.
                pendingFeedbackCount++;

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                String dialogTitle = getString(R.string.feedback_success_1);

                builder.setTitle(dialogTitle);
                builder.setMessage(getString(R.string.feedback_message));
                final EditText personalInfoInput = new EditText(activity);
                personalInfoInput.setHint(getString(R.string.phone_email));

                personalInfoInput.setSingleLine();
                personalInfoInput.post(new ShowKeyboardRunnable(this, personalInfoInput));

                builder.setView(personalInfoInput);

                // Set up the buttons.
                String continueTxt = getString(R.string.send_contact_info);
                builder.setPositiveButton(continueTxt, new SendFeedbackClickListener(this, apiService, personalInfoInput));
                String cancelTxt = getString(R.string.cancel);
                builder.setNegativeButton(cancelTxt, new DismissClickListener(this));
                builder.show();

            } catch (OutOfMemoryError ex) {

                // An OutOfMemoryError while building or queuing the request closes the sending
                // dialog if it is showing, then reports the failure.
                if (sendingDialog != null && sendingDialog.isShowing()) {
                    sendingDialog.dismiss();
                }

                new android.support.v7.app.AlertDialog.Builder(activity)
                        .setTitle(getString(R.string.error))
                        .setMessage(getString(R.string.error_request))
                        .setNeutralButton(getString(R.string.ok), null)
                        .show();
            }
        } else {

            String message = buildFeedbackMessage(errorCode);
            final ApiService apiService = new ApiService(activity);
            // exportTagsFile can return null, which goes into the request as the file. This path
            // doesn't use pendingFeedbackCount.
            RequestWrapper request = apiService.createFeedbackRequest(message, //
                    exportTagsFile(), "unknown_filename",
                    activity.tags, activity.imageWidth, activity.imageHeight, true);

            // Show the progress dialog.
            sendingDialog = ProgressDialog.show(activity, getString(R.string.sending), //
                    getString(R.string.minutes), true, false);
            // Send feedback to server.
            apiService.execute(request, new FeedbackResultHandler(this));

        }

    }

    @Override
    public void onMatrixChanged(RectF r) {

        super.onMatrixChanged(r);

        // Mask stroke widths shrink as zoom grows, so strokes keep the same on-screen width. At
        // zoom 2 they are 50 px in the mask.
        MaskPainter state = activity.areaMask;
        double zoom = this.zoomHelper.getScale();
        state.clearPaint.setStrokeWidth((float) (100.0 / zoom));
        state.maskPaint.setStrokeWidth((float) (100.0 / zoom));


        // Get the currently visible rectangle.
        visibleRect = zoomHelper.getDisplayRect();

    }

    /**
     * Takes the recognizer's tags and cluster range, or null from onCancelled, and rebuilds the
     * screen. The progress dialog always closes and the count button label is restored first.
     */
    final void applyCountResult(ArrayList<Tag> tags, int minClusterIndex,
                                int maxClusterIndex) {

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        countButton.setText(getString(R.string.count_text));
        // A non-null cancelingDialog means the user pressed Cancel while counting. Any results are
        // discarded and the count screen is reset instead of being filled.
        if (cancelingDialog != null) {
            // The canceling branch also re-enables the count button that Cancel blocked.
            cancelingDialog.dismiss();

            cancelingDialog = null;
            countText.setText("");
            countButton.setClickable(true);
            clearTags();

        } else {
            tagRadius = 0;
            clearTags();

            MainActivity host = activity;
            // The limit starts again from the session plan size on each result, so an earlier
            // bonus doesn't pile up.
            host.maxCountLimit = UserSession.getInstance().maxCount;

            // The bonus adds a tenth using integer division. A maxCount of 10 becomes 11, and a
            // maxCount of 25 becomes 27.
            if (host.maxCountBonusEnabled) {
                host.maxCountLimit += host.maxCountLimit / 10;
            }

            // Today's date is formatted and parsed back with the same pattern, so only the date
            // parts are compared with the due date. On the due day itself the full limit (plus any
            // bonus) applies. Once the due date has expired, both the local limit and the session
            // maxCount drop to 10.
            if (UserSession.getInstance().subscription.expirationDate != null
                    && 0L != UserSession.getInstance().subscription.expirationDate.longValue()) {
                String strFormat = AppUtils.getDateFormatPattern(host);
                Date cnt_due_date = AppUtils.addDays(AppUtils.parseFormattedDate(host, UserSession.getInstance().subscription.expirationDate),
                        UserSession.getInstance().subscription.bufferDays.intValue());

                String strToday = new SimpleDateFormat(strFormat).format(new Date());

                Date c;
                try {
                    c = new SimpleDateFormat(strFormat, Locale.getDefault()).parse(strToday);
                } catch (ParseException e) {
                    e.printStackTrace();
                    c = null;
                }

                if (c != null) {
                    // The due date is the expiration date plus bufferDays: an expiry on the 10th
                    // with 3 buffer days gives the 13th.
                    if (c.equals(cnt_due_date)) {
                        host.maxCountLimit = UserSession.getInstance().maxCount;

                        if (host.maxCountBonusEnabled) {
                            host.maxCountLimit += host.maxCountLimit / 10;
                        }


                    } else if (AppUtils.isExpired(AppUtils.dateToUnixSeconds(cnt_due_date))) {
                        // After expiry, the session's maxCount drops to 10 as well, so later limit
                        // checks, such as onResume's, use 10.
                        host.maxCountLimit = 10;
                        UserSession.getInstance().maxCount = 10;
                    }
                }
            }



            host.minVisibleCluster = 0;
            host.minCluster = minClusterIndex;
            // maxCluster is kept one above the highest cluster index found. addTagAt gives manual
            // tags this value plus one, and the refine buttons stop when minVisibleCluster reaches
            // it.
            host.maxCluster = maxClusterIndex + 1;


            if (tags != null) {
                // A copy is kept, so later edits don't change the task's list. With null, the
                // existing list is emptied instead.
                host.tags = new ArrayList<>(tags);
            } else
                host.tags.clear();

            host.countingPerformed = true;

            host.loadSeekbarProgress();


            this.count = activity.tags.size();
            if (activity.tags.size() > 0) {

                // Tag views are created only for a non-empty result, and the number toggle is
                // enabled with them.
                createTagViews(activity.tags);


                setEnabledRecursive(toggleNumbersLayout, true);
            }

            setupOptionsMenu();

            layoutTagViews();

            Collections.sort(activity.tags);

            updateCountText();

            roiView.invalidate();
            sortAndRefreshTags();


            // When numbers are hidden, sortAndRefreshTags skips renumbering, so it is done here so
            // that every tag still carries a sequential number.
            if (!showsNumbers()) {
                renumberTags();
            }
            if (!tagToolsView.isSelected()) {
                toggleTagTools();
            }

            largerTagsButton.setEnabled(true);
            smallerTagsButton.setEnabled(true);
            // With clusters 0 to 4, maxCluster is 5 and minVisibleCluster 0, so less is enabled
            // and plus is not. With no tags the bounds stay at Integer.MAX_VALUE and
            // Integer.MIN_VALUE + 1, and both buttons end up disabled.
            refineLessButton.setEnabled(activity.minVisibleCluster < activity.maxCluster);
            refinePlusButton.setEnabled(activity.minVisibleCluster > activity.minCluster);

            // The limit check runs after the count is known and the tag views exist, so an upgrade
            // or limit dialog appears over the finished result.
            checkCountLimits(true);

            // With no tags, the screen stays in setup mode and the count bar turns white.
            if (this.count > 0) {
                setCountModeBackground(true);
                showNumbersMode();
                showClearTagsButton();

                areaToolBar.setVisibility(View.GONE);
                tagsToolBar.setVisibility(View.VISIBLE);
                tagToolsView.setVisibility(View.VISIBLE);
                tagToolsView.setSelected(true);
                setTopBarTitle(getString(R.string.edit));
                setTopBarSubtitle(getString(R.string.save));

                isEditMode = true;
            } else {
                setCountModeBackground(false);
            }
            frame.requestLayout();
        }
    }

    @Override
    public boolean onImageTouch(MotionEvent event) {

        // Check for multi-touch events.
        if (event.getPointerCount() > 1) {
            Log.d("CountFrag", "getPointerCount=" + event.getPointerCount() + "  scale=" + this.zoomHelper.getScale());

            this.multiTouchFlag = true;
            // draggedFlag set to true makes the release skip the add and delete tools, so ending a
            // pinch never places or removes a tag.
            this.draggedFlag = true;

            // Release the textview if it is selected.
            if (selectedTagView != null) {
                if (selectedTagView.isSelected()) {
                    selectedTagView.setSelected(false);
                    selectedTagView.setActivated(false);
                }

                // A tag picked before the second finger landed is let go without being moved.
                selectedTagView = null;
            }
            if (selectedControllerView != null) {
                selectedControllerView = null;
            }
            return false;
        }

        // x and y are captured before the event is rescaled. The drag threshold, downX/downY and
        // the pan hint all work in these units. The rescaled event coordinates are used for views.
        float x = event.getX();
        float y = event.getY();
        // The multiplication by imageWidth * scale shows that x and y arrive as fractions of the
        // image: 0.5 on an image 4000 wide shown at 0.25 becomes 500 frame pixels.
        event.setLocation(activity.imageWidth * x * scale, activity.imageHeight * y * scale);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:

                // If the touch has not been dragged yet, check for the drag threshold.
                if (!this.draggedFlag) {
                    // The drag threshold scales with screen density. At density 3.0 it is 0.008 *
                    // 3 = 0.024, in the units of x and y.
                    double s = Math.sqrt(Math.pow(this.downX - x, 2) + Math.pow(this.downY - y, 2));
                    if (s > DRAG_THRESHOLD * this.screenDensity)
                        this.draggedFlag = true;
                }

                if (this.draggedFlag) {

                    // A picked controller takes the drag first. Because both pickers share one hit
                    // test, at most one of the two was picked on ACTION_DOWN.
                    if (selectedControllerView != null) {
                        // The controller shows as selected only once the drag has started, and the
                        // release code moves it only when it is selected.
                        float touchX = event.getX();
                        float touchY = event.getY();

                        if (!selectedControllerView.isSelected())
                            selectedControllerView.setSelected(true);

                        // Center the controller around the touch (taking into account the touch
                        // offset relative to the center of the controller).
                        int rw = selectedControllerView.getWidth();
                        int left = (int) touchX - rw / 2 - controllerOffsetX;

                        // Don't move the controller beyond the allowed limits.
                        if (left > 0 && left < frame.getWidth() - rw) {
                            int rh = selectedControllerView.getHeight();
                            int top = (int) touchY - rh / 2 - controllerOffsetY;
                            if (top > 0 && top < frame.getHeight() - rh) {
                                selectedControllerView.setActivated(false);
                                this.controllerTouchX = touchX;
                                this.controllerTouchY = touchY;
                                moveController(left, top);
                            }
                        }

                    } else if (this.selectedTagView != null) {

                        float touchX = event.getX();
                        float touchY = event.getY();
                        if (!selectedTagView.isSelected())
                            selectedTagView.setSelected(true);

                        // Center the textview around the touch (taking into account the touch
                        // offset relative to the center of the textview).
                        int rw = selectedTagView.getWidth();
                        int left = (int) touchX - rw / 2 - touchOffsetX;

                        // Don't move the textview beyond the allowed limits.
                        if (left > 0 && left < frame.getWidth() - rw) {
                            int rh = selectedTagView.getHeight();
                            int top = (int) touchY - rh / 2 - touchOffsetY;
                            if (top > 0 && top < frame.getHeight() - rh) {

                                // Check if the textview overlaps with any other visible view.
                                View neighbor = this.findNeighborTag(this.selectedTagView, left + rw / 2, top + rw / 2, rw / 2);
                                // While dragging over a visible neighbor, the tag is marked
                                // activated and the last free position is not updated.
                                boolean overlaps = neighbor != null && neighbor.getVisibility() == View.VISIBLE;

                                // Show the overlap state and remember the last free position.
                                selectedTagView.setActivated(overlaps);
                                if (!overlaps) {
                                    selectedTouchX = touchX;
                                    selectedTouchY = touchY;
                                }

                                // The view follows the finger even over a visible neighbor; only
                                // the saved free position stops updating.
                                moveTextView(left, top);
                            }
                        }
                    } else if (excludeAreaView.isSelected() || this.includeToolView.isSelected()) {

                        // These are frame pixels after setLocation, truncated to whole pixels.
                        int touchX = (int) (event.getX());
                        int touchY = (int) (event.getY());
                        // The touch is converted to a fraction of the displayed image, then to
                        // pixels in the mask bitmap, so strokes land in the same place at any
                        // zoom.
                        double relX = touchX / (activity.imageWidth * scale);
                        double relY = touchY / (activity.imageHeight * scale);

                        MaskPainter state = activity.areaMask;
                        boolean including = this.includeToolView.isSelected();

                        // Mask pixels are taken from the same fractions, so a mask bitmap of a
                        // different size from the image still lines up.
                        double x_ = state.bitmap.getWidth() * relX;
                        double y_ = relY * state.bitmap.getHeight();

                        // The include tool also records each stroke point in state.points. The
                        // exclude tool records none.
                        if (including)
                            state.points.add(new Point((int) x_, (int) y_));

                        state.canvas.setDrawFilter(new DrawFilter());

                        // lastX is reset to -1 on release. The first point of a new stroke only
                        // sets the start and draws no segment.
                        if (state.lastX > 0) {
                            state.active = true;
                            // The include tool draws with clearPaint and the exclude tool with
                            // maskPaint. Both stroke widths are set from the zoom in onMatrixChanged.
                            state.canvas.drawLine(state.lastX, state.lastY, (float) x_,
                                    (float) y_, including ? state.clearPaint : state.maskPaint);

                        }

                        state.lastX = (float) x_;
                        state.lastY = (float) y_;

                        roiView.invalidate();
                    } else {

                        // With no tag, controller or drawing tool in play, a one-finger move on a
                        // zoomed image may show a pan hint.
                        double zoom = this.zoomHelper.getScale();
                        // If the scale factor exceeds 1 then the image is bigger than the visible region.
                        if (!this.dialogShown && !this.multiTouchFlag && zoom > 1.0) {

                            float dx = x - this.downX;
                            // The hint needs a move whose squared distance exceeds 0.01 / zoom².
                            // At zoom 2 the threshold is 0.0025, a move of more than 0.05.
                            if (dx * dx + (y - this.downY) * (y - this.downY) > 0.1 * 0.1 / (zoom * zoom)) {

                                // All three messages share the key "general_pan", so choosing
                                // "stop showing" on any one of them silences the others too.
                                if (this.areaToolsView.isSelected())
                                    this.showContextualHint(getString(R.string.contextual_hint_message_1), "general_pan");
                                else if (tagToolsView.isSelected())
                                    this.showContextualHint(getString(R.string.contextual_hint_message_2), "general_pan");
                                else
                                    this.showContextualHint(getString(R.string.contextual_hint_message_3), "general_pan");
                            }
                        }
                    }
                }

                // Until the first stroke marks the mask active, the include tool fills the mask
                // with translucent black. PorterDuff SRC replaces the pixels instead of blending
                // with them.
                if (this.includeToolView.isSelected() && !activity.areaMask.active) {

                    activity.areaMask.canvas.drawColor(0x60000000, PorterDuff.Mode.SRC);

                    roiView.invalidate();
                }

                return false;

            case MotionEvent.ACTION_DOWN:
                this.downX = x;
                this.downY = y;

                // Do not select views if any of the draw area tools have been selected.
                if (!includeToolView.isSelected() && !excludeAreaView.isSelected()) {
                    // Both use the same first-child hit test, so a touch picks a tag, a controller
                    // or nothing, never both.
                    this.selectTextViewAt(event.getX(), event.getY());
                    this.selectControllerAt(event.getX(), event.getY());
                }
                this.draggedFlag = false;
                return false;

            case MotionEvent.ACTION_POINTER_DOWN:
                break;

            // ACTION_UP and ACTION_POINTER_DOWN leave the switch and fall through to the release
            // handling below. Every other action has already returned.
            case MotionEvent.ACTION_UP:
                this.multiTouchFlag = false;
                break;

            default:
                return false;
        }

        // Check if a textview was released on capture of a touch event.
        if (selectedTagView != null) {

            // Check if the textview was dragged.
            if (selectedTagView.isSelected()) {

                // selectedTouchX/Y hold the last position where the tag did not overlap a visible
                // neighbor. Releasing over an overlap places the tag back at that last free spot.
                onMoveTagFinished(selectedTouchX, selectedTouchY);

                // Release the textview.
                selectedTagView.setSelected(false);
                selectedTagView.setActivated(false);
            }

            // De-select the textview in any case.
            selectedTagView = null;

        } else if ((includeToolView.isSelected() || excludeAreaView.isSelected()) && draggedFlag) {

            // The user finished drawing a selection area on the image.
            clearAreaView.setEnabled(activity.areaMask.active);
            MaskPainter state = activity.areaMask;
            state.lastX = -1.0F;
            state.lastY = -1.0F;
            // flushStroke runs once per stroke, only while the painter's fresh flag is set, and
            // the flag is then cleared.
            if (state.fresh) {
                state.flushStroke();
                state.fresh = false;
            }

            roiView.invalidate();
        }

        // Check if the controller was dragged.
        if (selectedControllerView != null) {
            if (selectedControllerView.isSelected()) {
                float touchX = this.controllerTouchX;
                float touchY = this.controllerTouchY;
                Log.d("app", "onMoveRadiusControllerFinished " + touchX + "  " + touchY);

                // Don't move the controller beyond the allowed limits.
                int rw = selectedControllerView.getWidth();
                int left = (int) touchX - rw / 2 - controllerOffsetX;
                if (left > 0 && left < frame.getWidth() - rw) {
                    int rh = selectedControllerView.getHeight();
                    int top = (int) touchY - rh / 2 - controllerOffsetY;
                    if (top > 0 && top < frame.getHeight() - rh) {
                        // The controller's center becomes the new origin. Half the width is used
                        // for both axes, so the controller is treated as square.
                        int half = rw / 2;

                        // Move the controller to the result.
                        moveController(left, top);

                        // For example, left 100 and width 264 put the origin at 232, the
                        // controller's center, which applyRadiusController uses at the next
                        // rebuild.
                        activity.originX = left + half;
                        activity.originY = top + half;
                    }
                }

                // Release the controller.
                selectedControllerView.setSelected(false);
                selectedControllerView.setActivated(false);
            }

            // De-select the controller in any case.
            selectedControllerView = null;
        }

        // If the user didn't drag during the touch event then add or delete a tag.
        if (!this.draggedFlag) {
            if (this.addTagsView.isSelected()) {

                // With no tags yet, the size bounds are recomputed from the current tagRadius
                // before the first tag is added.
                if (count == 0)
                    computeTagRadiusBounds();

                // Add a new tag at the given location.
                this.addTagAt(event.getX() / (activity.imageWidth * scale), event.getY()
                        / (activity.imageHeight * scale));

                if (!(tagRadius > maxTagRadius))
                    largerTagsButton.setEnabled(true);

                // tagRadius == 0 also enables the smaller button, because the bounds are
                // meaningless at zero.
                if (tagRadius == 0 || !(tagRadius < minTagRadius))
                    smallerTagsButton.setEnabled(true);
                showNumbersMode();
                showClearTagsButton();
                setTopBarTitle(getString(R.string.edit));

                clearAllToolView.setEnabled(true);
                setCountModeBackground(true);

                // Adding a tag also clears the saved controller flag, so onResume won't reopen the
                // calibrate ring.
                preferences.edit().putBoolean("show_radius_controller", false).apply();

            } else if (this.deleteTagsView.isSelected()) {


                // Remove the tag at the given location.
                this.removeTagAt(event.getX(), event.getY());
                // Removing the last tag resets the tools to the no-tags state. Outside manual
                // counting, the calibrate badge returns as well.
                if (count == 0) {

                    updateTagRadius();

                    computeTagRadiusBounds();

                    largerTagsButton.setEnabled(false);
                    smallerTagsButton.setEnabled(false);
                    refineLessButton.setEnabled(false);
                    refinePlusButton.setEnabled(false);
                    setEnabledRecursive(clearAllToolView, false);
                    setEnabledRecursive(toggleNumbersLayout, false);
                    setCountModeBackground(false);
                    // In manual counting the number and clear tools stay shown with no tags, and
                    // the badge isn't restored.
                    if (!manualCounting) {
                        hideNumbersMode();
                        hideClearTagsButton();
                        if (!calibrateToolLayout.isSelected())
                            updateBadgeRadius(activity.radiusIndex);
                    }

                }
            }
        }

        return false;
    }

    @Override
    public void onNextClicked() {
        // The first press moves from setup to edit. In edit mode it saves an active mask and goes
        // to the save screen.
        if (!isEditMode) {
            activity.openEditFragment();
        } else {
            // The mask is saved before leaving for the save screen, and only if it was drawn.
            if (activity.areaMask.active)
                saveMaskToFile();

            activity.openSaveFragment();
        }
    }

    @Override
    protected boolean showsNumbers() {
        // A selected toggle means numbers are hidden. The "show_numbers" preference stores this
        // selected state, so true there means hidden.
        return !toggleNumbersLayout.isSelected();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (null != savedInstanceState) {
            // The radius bounds and tagRadius are static, so they are shared by every instance.
            // They are restored here from the saved state and recomputed only when both bounds are
            // still 0.
            CountScreenFragment.maxTagRadius = savedInstanceState.getFloat("maxTagRad");
            CountScreenFragment.minTagRadius = savedInstanceState.getFloat("minTagRad");
            CountScreenFragment.tagRadius = savedInstanceState.getInt("key_tag_rad");
        }
        if (0.0f == maxTagRadius && 0.0f == minTagRadius) {
            CountScreenFragment.computeTagRadiusBounds();
        }

        if (activity.minVisibleCluster == activity.maxCluster) {
            // Each refine button is off when the visible cluster is already at its end of the
            // range.
            refineLessButton.setEnabled(false);
        }
        if (activity.minVisibleCluster == activity.minCluster) {
            refinePlusButton.setEnabled(false);
        }


        // A logged-in user who hasn't run a count is put in manual mode. A loaded tag file
        // switches manual mode back off.
        if (UserSession.getInstance().loggedIn && !mainActivity.countingPerformed) {
            MainActivity.manualMode = true;
        }
        if (MainActivity.tagsLoaded)
            MainActivity.manualMode = false;

    }

    /**
     * Dispatches every tool tap by view id. onResume also calls it directly with a tool view to
     * open a bar, so each case has to work without a real tap.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Include and exclude are exclusive. Include enables clear at once, while exclude
            // waits for a finished stroke.
            case R.id.toolAreaInclude:
                menuToolView.setSelected(false);
                includeToolView.setSelected(!includeToolView.isSelected());
                excludeAreaView.setSelected(false);
                clearAreaView.setEnabled(true);
                break;
            case R.id.toolAreaExclude:
                menuToolView.setSelected(false);
                excludeAreaView.setSelected(!excludeAreaView.isSelected());
                includeToolView.setSelected(false);
                break;
            case R.id.toolAreaClear:
                menuToolView.setSelected(false);
                // Clear the region of interest.
                clearAreaSelection();
                break;
            case R.id.btnRefineLessTags:
                activity.isModified = true;
                menuToolView.setSelected(false);
                refinePlusButton.setEnabled(true);
                // With clusters 0 to 4, maxCluster is 5. Each press hides the lowest shown
                // cluster, and the fifth press hides cluster 4, reaches 5 and disables the button.
                if (activity.minVisibleCluster < activity.maxCluster) {
                    setClusterVisible(activity.minVisibleCluster, false);

                    activity.minVisibleCluster++;

                    // After a cluster is hidden, the list is re-sorted and, while numbers are
                    // hidden, renumbered, so the visible tags keep a sequence without gaps.
                    sortAndRefreshTags();

                    if (!showsNumbers()) {
                        renumberTags();
                    }

                    // Update the enabled state of the less button.
                    if (activity.minVisibleCluster == activity.maxCluster)
                        v.setEnabled(false);
                }
                break;
            case R.id.btnRefinePLus:
                activity.isModified = true;
                menuToolView.setSelected(false);
                this.refineLessButton.setEnabled(true);
                if (activity.minVisibleCluster > activity.minCluster) {

                    // The reverse step: the index drops first and that cluster is shown again,
                    // stopping at minCluster.
                    activity.minVisibleCluster--;
                    setClusterVisible(activity.minVisibleCluster, true);

                    sortAndRefreshTags();

                    if (!showsNumbers()) {
                        renumberTags();
                    }

                    // Update the enabled state of the plus button.
                    if (activity.minVisibleCluster == activity.minCluster)
                        v.setEnabled(false);
                }
                break;
            case R.id.txtAddTags:
                menuToolView.setSelected(false);
                // Add and delete are exclusive and both turn off the drawing tools, so a tap means
                // exactly one action.
                v.setSelected(!v.isSelected());
                deleteTagsView.setSelected(false);
                this.excludeAreaView.setSelected(false);
                includeToolView.setSelected(false);
                activity.isModified = true;
                break;
            case R.id.txtDeleteTags:
                v.setSelected(!v.isSelected());
                addTagsView.setSelected(false);
                menuToolView.setSelected(false);
                this.excludeAreaView.setSelected(false);
                includeToolView.setSelected(false);
                activity.isModified = true;
                break;
            case R.id.btnSmallerTags:
                menuToolView.setSelected(false);
                // Bounds that are still both 0 are computed from the current tagRadius before the
                // first resize.
                if (minTagRadius == 0 && maxTagRadius == 0)
                    computeTagRadiusBounds();

                this.largerTagsButton.setEnabled(true);
                this.resizeTags(-5.0F);
                // Each press shrinks by 5 px. From a radius of 40 with a minimum of 20, the fifth
                // press reaches 15 and disables the button.
                if (tagRadius < minTagRadius)
                    this.smallerTagsButton.setEnabled(false);
                break;
            case R.id.btnLargerTags:
                menuToolView.setSelected(false);
                if (minTagRadius == 0 && maxTagRadius == 0)
                    computeTagRadiusBounds();

                this.smallerTagsButton.setEnabled(true);
                this.resizeTags(5.0F);
                // From a radius of 40 with a maximum of 80, the ninth press reaches 85 and
                // disables the button.
                if (tagRadius > maxTagRadius)
                    this.largerTagsButton.setEnabled(false);
                break;
            // Each radius button sets radiusIndex before building the controller. The
            // "show_radius_controller" preference follows the button's selected state.
            case R.id.defaultRadiusBtn:
                // v is this same view, so each press flips its selected state. The controller's
                // visibility and its preference follow the new state, and the badge that
                // updateBadgeRadius shows is hidden again while the range bar is open.
                defaultRadiusView.setSelected(!v.isSelected());
                activity.radiusIndex = 0;
                applyRadiusController(0);
                Log.d("app", "defaultRadiusBtn");
                if (null != radiusController) {
                    radiusController.setVisibility(v.isSelected() ? View.VISIBLE : View.INVISIBLE);
                    preferences.edit().putBoolean("show_radius_controller", v.isSelected()).apply();
                }

                updateBadgeRadius(0);
                badgeRadiusView.setVisibility(View.INVISIBLE);
                break;
            case R.id.smallRadiusBtn:
                smallRadiusView.setSelected(!v.isSelected());
                activity.radiusIndex = 1;
                applyRadiusController(1);
                Log.d("app", "smallRadiusBtn");
                if (null != radiusController) {
                    radiusController.setVisibility(v.isSelected() ? View.VISIBLE : View.INVISIBLE);
                    preferences.edit().putBoolean("show_radius_controller", v.isSelected()).apply();
                }

                updateBadgeRadius(1);
                badgeRadiusView.setVisibility(View.INVISIBLE);
                break;
            case R.id.mediumRadiusBtn:
                mediumRadiusView.setSelected(!v.isSelected());
                activity.radiusIndex = 2;
                applyRadiusController(2);
                Log.d("app", "mediumRadiusBtn");
                if (null != radiusController) {
                    radiusController.setVisibility(v.isSelected() ? View.VISIBLE : View.INVISIBLE);
                    preferences.edit().putBoolean("show_radius_controller", v.isSelected()).apply();
                }

                updateBadgeRadius(2);
                badgeRadiusView.setVisibility(View.INVISIBLE);
                break;
            case R.id.largeRadiusBtn:
                largeRadiusView.setSelected(!v.isSelected());
                activity.radiusIndex = 3;
                applyRadiusController(3);
                Log.d("app", "largeRadiusBtn");
                if (null != radiusController) {
                    radiusController.setVisibility(v.isSelected() ? View.VISIBLE : View.INVISIBLE);
                    preferences.edit().putBoolean("show_radius_controller", v.isSelected()).apply();
                }

                updateBadgeRadius(3);
                badgeRadiusView.setVisibility(View.INVISIBLE);
                break;
            case R.id.txtAreaTools:
                menuToolView.setSelected(false);
                if (this.areaToolsView.isSelected()) {
                    hideAreaTools();

                } else {
                    hideTagTools();
                    resetCalibrateTools();
                    areaToolBar.setVisibility(View.VISIBLE);
                    areaToolsView.setSelected(true);
                }

                break;
            case R.id.clearAllToolImage:
            case R.id.resetText:
                // The image is marked modified as soon as the confirmation opens, even if the
                // answer is no.
                activity.isModified = true;


                customAlertDialog.reset();
                customAlertDialog.setMessage(getString(R.string.clear_all_tags));
                customAlertDialog.getButton(0).setText(getString(R.string.yes));
                customAlertDialog.getButton(1).setText(getString(R.string.no));
                customAlertDialog.layoutButtons();
                customAlertDialog.getButton(0).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                        .getDimension(R.dimen.popup_buttons_text_size));
                customAlertDialog.getButton(1).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                        .getDimension(R.dimen.popup_buttons_text_size));

                // ClearAllTagsActionListener handles the answer, working through this fragment's
                // package fields.
                customAlertDialog.listener = new ClearAllTagsActionListener(this);

                customAlertDialog.show();

                break;
            case R.id.toggleNumbersToolImage:
            case R.id.txtToggleNumbers:
                menuToolView.setSelected(false);
                // true here means the toggle becomes selected, that is, numbers hidden, and the
                // label then offers show.
                boolean showNumbers = !toggleNumbersLayout.isSelected();
                toggleNumbersLayout.setSelected(showNumbers);
                toggleNumbersLabel.setText(getString(R.string.show));
                // Switching numbers back on clears the manual flags and re-sorts, so manual tags
                // are numbered along with the found ones.
                if (!showNumbers) {
                    toggleNumbersLabel.setText(getString(R.string.hide));
                    clearManualFlags();
                    sortAndRefreshTags();
                }
                refreshTagText();
                activity.isModified = true;
                ((MainApp) activity.getApplication()).getPrefs().edit()
                        .putBoolean("show_numbers", toggleNumbersLayout.isSelected()).apply();
                break;
            case R.id.calibrateToolImage:
            case R.id.mCalibrateToolView:
                // With no usable size ranges, or in manual counting, the calibrate tool only shows
                // an information dialog.
                if (!calibrateAvailable) {
                    customAlertDialog.reset();
                    customAlertDialog.setMessage(getString(R.string.calibrate_not_available));
                    customAlertDialog.getButton(0).setText(getString(R.string.ok));
                    customAlertDialog.buttons[1].setVisibility(View.GONE);
                    customAlertDialog.secondDivider.setVisibility(View.GONE);
                    customAlertDialog.layoutButtons();

                    customAlertDialog.listener = new CustomAlertDialog.CustomAlertDialogListener() {
                        @Override
                        public void onFirstButtonClicked() {
                            customAlertDialog.dismiss();
                        }

                        @Override
                        public void onSecondButtonClicked() {

                        }

                        @Override
                        public void onThirdButtonClicked() {

                        }

                        @Override
                        public void onDismissRequest() {
                            customAlertDialog.dismiss();
                        }
                    };

                    customAlertDialog.show();
                } else {

                    // Each press flips the tool. Closing it hides the ring and brings the badge
                    // back; opening it places the ring at the center of what is visible.
                    calibrateToolLayout.setSelected(!calibrateToolLayout.isSelected());
                    if (!calibrateToolLayout.isSelected()) {
                        if (null != radiusController) {
                            radiusController.setVisibility(calibrateToolLayout.isSelected() ? View.VISIBLE : View.INVISIBLE);
                            updateBadgeRadius(activity.radiusIndex);
                            selectRadiusButton(activity.radiusIndex);
                            badgeRadiusView.setVisibility(!calibrateToolLayout.isSelected() ? View.VISIBLE : View.INVISIBLE);
                            preferences.edit().putBoolean("show_radius_controller", calibrateToolLayout.isSelected()).apply();
                        }

                    } else {
                        badgeRadiusView.setVisibility(View.INVISIBLE);

                        if (zoomHelper.getScale() > 1.0) {
                            RectF r = zoomHelper.getDisplayRect();

                            double zoom = zoomHelper.getScale();

                            float factor = 1.0f;
                            // The scale factor between bitmap and frame depends on which side
                            // limits the fit. For example, an image 4000 wide in a frame 1000 wide
                            // at zoom 2 gives 1 / ((4000 / 1000) / 2) = 0.5.
                            if (((float) activity.imageWidth / activity.imageHeight) > ((float) imageView.getWidth() / imageView.getHeight()))
                                factor = 1.0f / (((float) activity.imageWidth / frame.getWidth()) / (float) zoom);
                            else
                                factor = 1.0f / (((float) activity.imageHeight / frame.getHeight()) / (float) zoom);


                            // Compute the region of interest on the bitmap.

                            r.left = -r.left / factor;
                            // The display rect's negative left and top offsets, divided by the
                            // factor, give the first visible bitmap pixel, so left -500 at factor
                            // 0.5 gives 1000. Only the top and left edges are clamped afterwards.
                            r.top = -r.top / factor;
                            r.right = r.left + frame.getWidth() / factor;
                            r.bottom = r.top + frame.getHeight() / factor;

                            // Keep the rectangle inside the image boundaries.
                            if (r.top < 0) {
                                r.bottom -= Math.abs(r.top);
                                r.top = 0;
                            }
                            if (r.left < 0) {
                                r.right -= Math.abs(r.left);
                                r.left = 0;
                            }

                            int nOriginX = (int) r.centerX();
                            int nOriginY = (int) r.centerY();

                            // The visible center, in bitmap pixels, is multiplied by scale to give
                            // the controller's origin in frame pixels.
                            activity.originX = (int) (nOriginX * scale);
                            activity.originY = (int) (nOriginY * scale);
                        } else if (frame.getWidth() != 0 && frame.getHeight() != 0) {
                            activity.originX = frame.getWidth() / 2;
                            activity.originY = frame.getHeight() / 2;
                        }

                        // The controller is rebuilt at the new origin for the saved range.
                        applyRadiusController(activity.radiusIndex);

                        if (null != radiusController) {
                            radiusController.setVisibility(calibrateToolLayout.isSelected() ? View.VISIBLE : View.INVISIBLE);
                            updateBadgeRadius(activity.radiusIndex);
                            selectRadiusButton(activity.radiusIndex);
                            badgeRadiusView.setVisibility(!calibrateToolLayout.isSelected() ? View.VISIBLE : View.INVISIBLE);
                            preferences.edit().putBoolean("show_radius_controller", calibrateToolLayout.isSelected()).apply();
                        }

                    }
                    // A second press while the bar is open closes it. Otherwise the other bars
                    // close, all range buttons are cleared and the saved range is selected again.
                    menuToolView.setSelected(false);
                    // Display calibrating popup.
                    if (scaleToolBar.isSelected()) {

                        resetCalibrateTools();
                    } else {
                        hideAreaTools();
                        hideTagTools();
                        scaleToolBar.setSelected(true);
                        scaleToolBar.setVisibility(View.VISIBLE);
                        defaultRadiusView.setSelected(false);
                        smallRadiusView.setSelected(false);
                        mediumRadiusView.setSelected(false);
                        largeRadiusView.setSelected(false);

                        if (-1 == activity.radiusIndex) {
                            activity.radiusIndex = 0;
                        }

                        selectRadiusButton(activity.radiusIndex);
                    }

                }
                break;
            case R.id.btnCount:
                menuToolView.setSelected(false);
                // With tags already present, a recount asks for confirmation first.
                if (count > 0) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(R.string.count_Recount_ConfirmationMessage)
                            .setPositiveButton(getString(R.string.continue_option), new RetryClickListener(this))
                            .setNeutralButton(getString(R.string.cancel), null)
                            .setCancelable(false)
                            .create().show();

                } else {
                    startCount();
                }
                break;
            case R.id.tagsToolImage:
            case R.id.tagsToolText:
                menuToolView.setSelected(false);
                toggleTagTools();
                break;
            case R.id.menuToolImage:
            case R.id.menuToolText:
                menuToolView.setSelected(true);
                // The menu tool opens the activity's drawer, and DrawerItemClickListener handles
                // the choice.
                mainActivity.openDrawerPage();
                break;
            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {

        super.onConfigurationChanged(config);
        // The popup's width was computed from the old display size in setupOptionsMenu, and the
        // popup is closed here.
        optionsPopup.dismiss();

    }

    /**
     * Resets the source-screen flags and builds menuItems, whose order the options popup's
     * positions depend on.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        this.mainActivity = ((MainActivity) getActivity());
        tapSound = MediaPlayer.create(activity, R.raw.sound);
        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        mainActivity.bFromSave = false;
        mainActivity.bFromSetup = false;
        mainActivity.bFromEdit = false;
        mainActivity.bFromMain = false;
        menuItems = new ArrayList<>();
        menuItems.add(getString(R.string.account));
        menuItems.add(getString(R.string.settings));
        menuItems.add(getString(R.string.help));
        menuItems.add(getString(R.string.feedback));
        menuItems.add(getString(R.string.about));
        menuItems.add(getString(R.string.exit));
    }

    /**
     * cancel(true) makes AsyncTask run onCancelled instead of onPostExecute, and onCancelled
     * applies an empty result.
     */
    @Override
    public void onDestroyView() {
        if (recognitionTask != null) {
            AsyncTask.Status rtStatus = recognitionTask.getStatus();
            if (AsyncTask.Status.FINISHED != rtStatus) {
                recognitionTask.cancel(true);
            }
            recognitionTask = null;
        }
        this.dialogShown = false;
        super.onDestroyView();
    }

    /**
     * Handles items of a popup menu this fragment listens to. Returning true marks every click as
     * handled, whether the id is known or not.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.action_clear_tags:
                clearTags();
                activity.resetCountState();
                refineLessButton.setEnabled(false);
                refinePlusButton.setEnabled(false);
                break;

            case R.id.action_settings:
                activity.showSettingsFragment();
                break;

            case R.id.action_help:
                activity.showHelpFragment();
                break;

            case R.id.action_feedback:
                activity.showFeedbackFragment(true, false);
                break;

            case R.id.action_about:
                activity.showAboutFragment();
                break;
            default:
                break;

        }
        return true;

    }

    @Override
    public void onPause() {
        super.onPause();
        // A popup left open is closed when the screen goes to the background.
        optionsPopup.dismiss();

        // An active mask is saved whenever the fragment pauses.
        if (mainActivity.areaMask.active)
            saveMaskToFile();
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onResume() {
        // Restores bars, buttons and modes in a fixed order. Later steps overwrite earlier ones,
        // and the edit-mode branch at the end decides which bar finally shows.
        super.onResume();

        Log.d("app", "Count fragment OnResume");
        // After a subscription change, the 500 limit is checked before the 100 limit, and at most
        // one dialog is shown.
        if (UserSession.getInstance().subscription.changed) {
            Log.d("Subscription", "Subscription Changed " + UserSession.getInstance().subscription.changed);
            // The flag is cleared first, so the limit dialogs appear once per change.
            UserSession.getInstance().subscription.changed = false;

            sortAndRefreshTags();
            updateCountText();

            int nLimit = mainActivity.maxCountBonusEnabled ? 550 : 500;
            if (500 == UserSession.getInstance().maxCount && this.count > nLimit) {
                showExceed500Dialog();
            } else {

                nLimit = mainActivity.maxCountBonusEnabled ? 110 : 100;
                if (100 == UserSession.getInstance().maxCount && this.count > nLimit) {
                    showExceed100Dialog();

                }

            }

        }

        // On resume, the tag tools open when tags exist, and the area tools open otherwise.
        if (this.count > 0) {
            if (!tagToolsView.isSelected()) {
                // Calling onClick with the tag tool icon runs the tagsToolImage case, which opens
                // the tag bar.
                onClick(tagsToolIcon);
            }
        } else {
            if (!areaToolsView.isSelected()) {
                // Calling onClick with areaToolsView runs the txtAreaTools case, which opens the
                // area bar.
                onClick(areaToolsView);

                if (activity.areaMask.active) {
                    clearAreaView.setEnabled(true);
                }

            }
        }

        if (this.count == 0) {
            setCountModeBackground(false);
            largerTagsButton.setEnabled(false);
            smallerTagsButton.setEnabled(false);
            if (toggleNumbersLayout != null)
                setEnabledRecursive(toggleNumbersLayout, false);

        } else {
            setCountModeBackground(true);
            if (toggleNumbersLayout != null)
                setEnabledRecursive(toggleNumbersLayout, true);

            // With radius 85 above a maximum of 80, larger stays disabled; a radius of 0 never
            // disables smaller.
            if (tagRadius > maxTagRadius)
                largerTagsButton.setEnabled(false);
            if (tagRadius != 0 && tagRadius < minTagRadius)
                smallerTagsButton.setEnabled(false);
        }


        // Manual mode is recomputed on every resume, before tagsLoaded is looked at: on for a
        // logged-in user without a count, off otherwise.
        if (UserSession.getInstance().loggedIn && !mainActivity.countingPerformed) {
            MainActivity.manualMode = true;
            updateCountText();


            sortAndRefreshTags();
        } else
            MainActivity.manualMode = false;


        // tagsLoaded is a one-shot flag, cleared here once the loaded tags have been sorted.
        if (MainActivity.tagsLoaded) {
            MainActivity.tagsLoaded = false;
            if (UserSession.getInstance().maxCount > activity.tags.size()) {
                updateCountText();
            }
            sortAndRefreshTags();
        }

        optionsPopup.dismiss();

        //Check server time
        mainActivity.checkServerTimeIfStale();

        // Load size range information from configuration file.
        calibrateAvailable = true;
        sizeRangeConfig = loadConfiguration();
        // calibrateAvailable starts as true on every resume and is cleared only for a missing
        // configuration or manual counting.
        if (sizeRangeConfig == null || this.manualCounting) {
            calibrateAvailable = false;
        }


        MainApp app = (MainApp) activity.getApplication();
        if (app.getPrefs().getBoolean("show_radius_controller", false) && count > 0) {
            if (!tagToolsView.isSelected())
                onClick(tagToolsView);

            showNumbersMode();

        }


        if (isEditMode) {
            setTopBarTitle(getString(R.string.edit));
            setTopBarSubtitle(getString(R.string.save));

            showNumbersMode();
            showClearTagsButton();
            tagsToolBar.setVisibility(View.VISIBLE);
            areaToolBar.setVisibility(View.GONE);
            scaleToolBar.setVisibility(View.GONE);
            // Manual counting in edit mode starts with the add tool selected and the count button
            // disabled.
            if (this.manualCounting) {

                countButton.setText(getString(R.string.count_text));
                countButton.setClickable(false);

                this.count = activity.tags.size();
                if (activity.tags.size() > 0) {

                    setEnabledRecursive(toggleNumbersLayout, true);
                    largerTagsButton.setEnabled(true);
                    smallerTagsButton.setEnabled(true);

                } else {
                    setEnabledRecursive(toggleNumbersLayout, false);
                    largerTagsButton.setEnabled(false);
                    smallerTagsButton.setEnabled(false);
                    setCountModeBackground(false);
                }

                setupOptionsMenu();
                layoutTagViews();
                Collections.sort(activity.tags);
                updateCountText();
                sortAndRefreshTags();
                if (!showsNumbers()) {
                    renumberTags();
                }
                if (!tagToolsView.isSelected()) {
                    toggleTagTools();
                }
                refineLessButton.setEnabled(false);
                refinePlusButton.setEnabled(false);
                showClearTagsButton();
                addTagsView.setSelected(true);
                deleteTagsView.setSelected(false);
                this.excludeAreaView.setSelected(false);
                this.includeToolView.setSelected(false);
                showNumbersMode();
                setTopBarTitle("Edit");
                roiView.invalidate();
                frame.requestLayout();
            } else {
                tagToolsView.setSelected(true);
            }
        } else {
            // Outside edit mode, the setup layout shows the area tools, hides the tag tool button
            // and restores the badge when the calibrate tool isn't selected.
            setTopBarTitle(getString(R.string.setup));
            setTopBarSubtitle(getString(R.string.edit));
            calibrateToolLayout.setSelected(false);
            tagsToolBar.setVisibility(View.GONE);
            scaleToolBar.setVisibility(View.GONE);
            areaToolBar.setVisibility(View.VISIBLE);
            areaToolsView.setSelected(true);

            hideClearTagsButton();
            hideNumbersMode();
            tagToolsView.setVisibility(View.INVISIBLE);
            if (!calibrateToolLayout.isSelected()) {
                updateBadgeRadius(activity.radiusIndex);
                if (null != radiusController) {
                    radiusController.setVisibility(View.GONE);
                }
            }


            // Manual counting outside edit mode keeps the calibrate group enabled but the count
            // button unclickable.
            if (this.manualCounting) {
                setEnabledRecursive(calibrateToolLayout, true);
                calibrateToolLayout.setEnabled(true);
                countButton.setText(getString(R.string.count_text));
                countButton.setClickable(false);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {

        super.onSaveInstanceState(bundle);

        // The radius bounds and tagRadius are saved so that onActivityCreated can restore them.
        bundle.putFloat("maxTagRad", maxTagRadius);
        bundle.putFloat("minTagRad", minTagRadius);

        bundle.putInt("key_tag_rad", tagRadius);

    }

    @Override
    public void onStart() {

        super.onStart();

        // Register for updates with the top bar.
        topBarController = activity.topBarController;

        // The labels depend on isEditMode, which onViewCreated takes from the arguments before
        // onStart runs.
        if (isEditMode) {
            topBarController.setLabelsWithNext(getString(R.string.main),
                    getString(R.string.edit),
                    getString(R.string.save));

        } else {
            topBarController.setLabelsWithNext(getString(R.string.main),
                    getString(R.string.setup),
                    getString(R.string.edit));

        }

        // Back and next presses from the top bar arrive through this listener.
        topBarController.listener = this;

        topBarController.getLabel(0).setVisibility(View.VISIBLE);
        topBarController.getLabel(2).setVisibility(View.VISIBLE);
        topBarController.setBarVisibility(View.VISIBLE);

        // Without a bitmap there is nothing to count, so MainActivity is started again.
        if (activity.bitmap == null) {
            Intent intent = new Intent(getActivity(), MainActivity.class);
            getActivity().startActivity(intent);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // The shared dialog wraps a view inside this layout, so it exists only from onViewCreated
        // on.
        customAlertDialog = new CustomAlertDialog(view.findViewById(R.id.customAlertDialog));

        // A new TopBarController is put on the activity for each view, and onStart picks it up
        // from there.
        mainActivity.topBarController = new TopBarController(view.findViewById(R.id.topBar));
        toggleNumbersLayout = (LinearLayout) view.findViewById(R.id.toggleNumbersLayout);
        toggleNumbersLabel = (AutoResizeDVTextView) view.findViewById(R.id.txtToggleNumbers);
        toggleNumbersIcon = (ImageView) view.findViewById(R.id.toggleNumbersToolImage);

        // A saved hidden-numbers state is applied to the toggle before any tags are drawn.
        if (toggleNumbersLabel != null && toggleNumbersLayout != null
                && ((MainApp) activity.getApplication()).getPrefs().getBoolean("show_numbers", false)) {
            toggleNumbersLayout.setSelected(true);
            toggleNumbersLabel.setText(getString(R.string.show));
        }


        // The drawer list belongs to the activity, so its listener is replaced each time the view
        // is created.
        mainActivity.drawerList.setOnItemClickListener(new DrawerItemClickListener());

        SharedPreferences appPreferences = ((MainApp) activity.getApplication()).getPrefs();
        // Vibration and sound on tag are read once per view, so changed settings take effect when
        // the view is created again.
        vibrateOnTag = appPreferences.getBoolean("vibrateOnTagInteraction", false);
        soundOnTag = appPreferences.getBoolean("soundOnTagInteraction", false);
        tagsToolBar = view.findViewById(R.id.tagsToolBar);
        deleteTagsView = view.findViewById(R.id.txtDeleteTags);
        tagToolsView = view.findViewById(R.id.txtTagTools);
        tagsToolIcon = view.findViewById(R.id.tagsToolImage);
        tagsToolText = view.findViewById(R.id.tagsToolText);

        excludeAreaView = view.findViewById(R.id.toolAreaExclude);
        includeToolView = view.findViewById(R.id.toolAreaInclude);

        defaultRadiusView = (TextView) view.findViewById(R.id.defaultRadiusBtn);
        smallRadiusView = (TextView) view.findViewById(R.id.smallRadiusBtn);
        mediumRadiusView = (TextView) view.findViewById(R.id.mediumRadiusBtn);
        largeRadiusView = (TextView) view.findViewById(R.id.largeRadiusBtn);
        scaleToolBar = view.findViewById(R.id.scaleToolBar);
        clearAreaView = view.findViewById(R.id.toolAreaClear);
        areaToolBar = view.findViewById(R.id.areaToolBar);
        areaToolsView = view.findViewById(R.id.txtAreaTools);
        addTagsView = view.findViewById(R.id.txtAddTags);
        countButton = (DVTextView) view.findViewById(R.id.btnCount);
        menuToolView = view.findViewById(R.id.menuTool);
        menuToolIcon = view.findViewById(R.id.menuToolImage);
        menuToolText = view.findViewById(R.id.menuToolText);
        calibrateView = view.findViewById(R.id.mCalibrateToolView);
        calibrateToolLayout = (LinearLayout) view.findViewById(R.id.calibrateToolLayout);
        calibrateIcon = (ImageView) view.findViewById(R.id.calibrateToolImage);

        badgeRadiusView = (TextView) view.findViewById(R.id.badgeRadius);
        resetTextAuto = (AutoResizeDVTextView) view.findViewById(R.id.resetText);
        badgeRadiusView.setVisibility(View.INVISIBLE);

        clearAllToolView = view.findViewById(R.id.clearAllTool);
        clearAllIcon = view.findViewById(R.id.clearAllToolImage);
        resetTextView = view.findViewById(R.id.resetText);

        topToolbar = (LinearLayout) view.findViewById(R.id.top2Toolbar);
        mainContentLayout = (LinearLayout) view.findViewById(R.id.mainContentLayout);
        countTitleView = (DVTextView) view.findViewById(R.id.txtCountTitle);
        countView = (DVTextView) view.findViewById(R.id.txtCount);
        bottomBar = (LinearLayout) view.findViewById(R.id.bottomBar);
        bottomToolsContainer = (FrameLayout) view.findViewById(R.id.bottomToolsContainer);

        // setupOptionsMenu needs menuToolView, found just above, as its anchor.
        setupOptionsMenu();

        // Set up click listeners.
        refineLessButton = view.findViewById(R.id.btnRefineLessTags);
        refinePlusButton = view.findViewById(R.id.btnRefinePLus);
        smallerTagsButton = view.findViewById(R.id.btnSmallerTags);
        largerTagsButton = view.findViewById(R.id.btnLargerTags);

        refineLessButton.setOnClickListener(this);
        refinePlusButton.setOnClickListener(this);
        smallerTagsButton.setOnClickListener(this);
        largerTagsButton.setOnClickListener(this);

        areaToolsView.setOnClickListener(this);
        clearAreaView.setOnClickListener(this);
        deleteTagsView.setOnClickListener(this);
        tagsToolIcon.setOnClickListener(this);
        tagsToolText.setOnClickListener(this);
        excludeAreaView.setOnClickListener(this);
        includeToolView.setOnClickListener(this);
        defaultRadiusView.setOnClickListener(this);
        smallRadiusView.setOnClickListener(this);
        mediumRadiusView.setOnClickListener(this);
        largeRadiusView.setOnClickListener(this);
        countButton.setOnClickListener(this);
        addTagsView.setOnClickListener(this);
        toggleNumbersIcon.setOnClickListener(this);
        toggleNumbersLabel.setOnClickListener(this);
        menuToolIcon.setOnClickListener(this);
        menuToolText.setOnClickListener(this);
        calibrateIcon.setOnClickListener(this);
        calibrateView.setOnClickListener(this);
        clearAllIcon.setOnClickListener(this);
        resetTextView.setOnClickListener(this);

        // The clear button follows whether the mask already holds a stroke.
        if (activity.areaMask.active) {
            clearAreaView.setEnabled(true);
        } else {
            clearAreaView.setEnabled(false);
        }

        // Register this fragment as the zoom helper's listeners.
        zoomHelper.matrixChangeListener = this;
        zoomHelper.imageTouchListener = this;

        // Density scales the drag threshold used in onImageTouch.
        screenDensity = getResources().getDisplayMetrics().density;

        // Adjust the tag scale according to the application identity.
        String identity = getString(R.string.app_ws_identity);
        // The two identities listed allow a wider range of tag scales.
        if (null != identity && !identity.isEmpty()) {
            switch (identity) {
                case "CountRods":
                case "CountPipes":
                    minTagScale = 0.2f;
                    maxTagScale = 1.8f;
                    break;
                default:
                    break;
            }
        }

        // The manual counting and edit mode flags come from the fragment arguments, not from the
        // saved state.
        Bundle arguments = this.getArguments();
        if (arguments != null) {
            this.manualCounting = arguments.getBoolean("manualCounting", false);


            isEditMode = arguments.getBoolean("isEditFragment", false);
        }


    }

    /**
     * Runs CountingManager off the UI thread and hands the tags and cluster range to
     * applyCountResult on the UI thread. The cluster fields are written in the background and read
     * in onPostExecute.
     */
    final class RecognitionTask extends AsyncTask {

        final CountScreenFragment fragment = CountScreenFragment.this;

        /**
         * Written by runRecognition in the background and read back in onPostExecute.
         */
        private int maxClusterIndex;
        private int minClusterIndex;

        // Runs the recognition algorithm on the current image.
        private ArrayList<Tag> runRecognition() {

            // Save the mask in case the user edited the mask in the first time.
            saveMaskToFile();

            // The training folder follows the same "__IS_FROM_SYSTEM__" rule as the configuration
            // path in loadConfiguration.
            File trainingDirectory = Preferences.getBoolean(mainActivity, "__IS_FROM_SYSTEM__", true)
                    ? new File(activity.getApplicationInfo().dataDir + ContentFileStore.unregisteredPath)
                    : new File(activity.getApplicationInfo().dataDir + ContentFileStore.registeredPath
                    + UserSession.getInstance().email);

            int[] xArray = null, yArray = null, rArray = null, levelsArray = null;
            long packedSize;

            // Pass the input image to the counting manager for recognition.
            try {

                // Initialize the counting manager.
                CountingManager.init(activity);


                // Limit the memory available to the algorithm to 60% of the total memory in MBytes.
                ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
                ((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memInfo);
                // 60% of total RAM, in MiB. A device with 4 GiB gets 4294967296 * 0.6 / 1048576 =
                // 2457.
                int memLimit = (int) (memInfo.totalMem * 0.6 / 1048576.0);

                int minSize = 0;
                int optimalSize = 0;
                int maxSize = 0;

                // With no size range for the current radius index, min, optimal and max are all
                // passed as 0.
                JSONObject sizeObject = getSizeRangeObject(activity.radiusIndex);
                // The values are read with getInt, so a missing key throws JSONException, which is
                // caught below.
                if (null != sizeObject) {

                    minSize = sizeObject.getInt("min_value");
                    optimalSize = sizeObject.getInt("optimal_value");
                    maxSize = sizeObject.getInt("max_value");
                }


                File maskFile = activity.getMaskFile();
                Bitmap bmpMask = maskFile.exists() ? BitmapFactory.decodeFile(maskFile.getAbsolutePath()) : null;

                // The result is the number of detections and sizes the arrays below. The decoded
                // mask is null when no mask file exists.
                int result = CountingManager.count(activity.bitmap, bmpMask, trainingDirectory, maskFile, memLimit, minSize, optimalSize, maxSize);

                // A negative return is treated as zero results, so the arrays are allocated empty
                // rather than with a negative size.
                if (result < 0)
                    result = 0;
                xArray = new int[result];
                yArray = new int[result];
                rArray = new int[result];
                levelsArray = new int[result];

                packedSize = CountingManager.getResults(xArray, yArray, rArray, levelsArray);


            } catch (UnsatisfiedLinkError e) {
                // A failure before the arrays are allocated leaves them null, and the tag list
                // returned below is then null.
                Log.e("Count", "Count error: " + e);
                packedSize = 0L;
            } catch (JSONException e) {
                e.printStackTrace();
                packedSize = 0L;
            }

            // The packed result holds the width and height used to normalize the coordinates.
            float widthScaled = packedSize >>> 16;
            // The width sits above the low 16 bits and the height in them, so 0x0BB80FA0 gives
            // 3000 and 4000.
            float heightScaled = packedSize & 0xffffL;

            ArrayList<Tag> tags = null;
            // The cluster bounds start at the opposite extremes so the first tag sets both. With
            // no tags they stay at MIN_VALUE and MAX_VALUE and are passed on unchanged.
            this.maxClusterIndex = Integer.MIN_VALUE;
            this.minClusterIndex = Integer.MAX_VALUE;
            int totalSize = 0;

            if (null != xArray) {
                if (rArray == null || levelsArray == null) {
                    return null;
                }
                tags = new ArrayList<>(xArray.length);

                for (int i = 0; i < xArray.length; i++) {

                    // Create a tag object and add it to the list.
                    int iActualSize = rArray[i];
                    // Coordinates and radius are stored as fractions. x is divided by the width; y
                    // and the radius are divided by the height. A radius of 30 on a 3000-high
                    // image becomes 0.01.
                    tags.add(new Tag(xArray[i] / widthScaled, yArray[i] / heightScaled,
                            iActualSize / heightScaled, levelsArray[i]));

                    // Track the range of cluster indices found so far.
                    if (levelsArray[i] > this.maxClusterIndex)
                        this.maxClusterIndex = levelsArray[i];
                    if (levelsArray[i] < this.minClusterIndex)
                        this.minClusterIndex = levelsArray[i];
                    totalSize += iActualSize;
                }
            }

            // Estimate the grid row height from the average tag size.
            if (totalSize > 0) {
                // The row height is twice the average radius, as a fraction of the height: radii
                // totalling 600 over 20 tags on an image 3000 high give 30 * 2 / 3000 = 0.02.
                Tag.GRID_ROW_HEIGHT = (float) totalSize / rArray.length * 2.0F / heightScaled;
            }

            return tags;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return runRecognition();
        }

        @Override
        protected void onCancelled(Object o) {
            // With no cancelingDialog set, applyCountResult(null, 0, 0) takes its normal path and
            // empties the tag list; with one set, it resets the screen.
            applyCountResult(null, 0, 0);
        }

        @Override
        protected void onPostExecute(Object o) {

            // Get the list of tag objects found on the current image.
            ArrayList<Tag> tags = (ArrayList<Tag>) o;

            // Remove the keep-screen-on flag.
            CountScreenFragment.this.mainActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            if (!isCancelled()) {

                // Assign the found tags and show results in the count box.
                applyCountResult(tags, this.minClusterIndex, this.maxClusterIndex);

                // Offer the user to send a feedback if the recognition failed with an error.
                if (CountingManager.getLastErrorType() != 0 && (tags == null || tags.size() == 0)) {

                    // After a failed count with no tags, the area tools come back and the user is
                    // offered the option of sending the photo; NestedActionListener handles the
                    // answer.
                    tagsToolBar.setVisibility(View.GONE);
                    areaToolBar.setVisibility(View.VISIBLE);
                    areaToolsView.setSelected(true);

                    hideClearTagsButton();
                    updateTagRadius();

                    customAlertDialog.reset();
                    customAlertDialog.setMessage(getString(R.string.alg_error_message));
                    customAlertDialog.getButton(0).setText(getString(R.string.send_the_photo));
                    customAlertDialog.getButton(1).setText(getString(R.string.cancel));
                    customAlertDialog.layoutButtons();
                    customAlertDialog.getButton(0).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                            .getDimension(R.dimen.popup_buttons_text_size));
                    customAlertDialog.getButton(1).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                            .getDimension(R.dimen.popup_buttons_text_size));

                    customAlertDialog.listener = new NestedActionListener(this);

                    customAlertDialog.show();
                }
            }
        }
    }

    /**
     * Installed on the activity's drawer list in onViewCreated. Its positions differ from the
     * options popup's, so help is 0 here and 2 there.
     */
    private final class DrawerItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Drawer positions 2 and 3 return after doing their own cleanup. Positions 0, 1, 4 and
            // 5 fall through to the shared dismissal below. Unknown positions do nothing.
            switch (position) {
                case 0:
                    if (topBarController.getLabel(1).getText().equals("Setup")) {
                        mainActivity.bFromSetup = true;
                    } else {
                        mainActivity.bFromEdit = true;
                    }
                    mainActivity.showHelpFragment();
                    break;
                case 1:
                    if (topBarController.getLabel(1).getText().equals("Setup")) {
                        mainActivity.bFromSetup = true;
                    } else {
                        mainActivity.bFromEdit = true;
                    }
                    mainActivity.showFeedbackFragment(false, false);
                    break;
                case 2:
                    mainActivity.uncheckDrawerItem(position);
                    mainActivity.closeDrawer();
                    mainActivity.isFromEdit = isEditMode;
                    mainActivity.openLoginActivity();
                    return;
                case 3:
                    if (topBarController.getLabel(1).getText().equals("Setup")) {
                        mainActivity.bFromSetup = true;
                    } else {
                        mainActivity.bFromEdit = true;
                    }
                    mainActivity.showSettingsFragment();
                    optionsPopup.dismiss();
                    mainActivity.uncheckDrawerItem(position);
                    mainActivity.closeDrawer();
                    menuToolView.setSelected(false);
                    menuToolView.setSelected(false);
                    return;
                case 4:
                    if (topBarController.getLabel(1).getText().equals("Setup")) {
                        mainActivity.bFromSetup = true;
                    } else {
                        mainActivity.bFromEdit = true;
                    }
                    mainActivity.showAboutFragment();
                    break;
                case 5:
                    break;
                default:
                    return;
            }


            // The shared exit closes the popup and the drawer, unchecks the item and deselects the
            // menu tool.
            optionsPopup.dismiss();
            mainActivity.uncheckDrawerItem(position);
            mainActivity.closeDrawer();
            menuToolView.setSelected(false);


        }
    }

}
