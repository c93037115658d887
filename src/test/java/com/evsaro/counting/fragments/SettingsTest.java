/*
 * Drives MainActivity under Robolectric through AppDriver to check the settings reached from the
 * home menu. Each test launches home in start(), opens one settings screen with
 * AppDriver.openSettings, flips a switch or edits form rows, backs out with AppDriver.back, and
 * then checks an effect somewhere else: the default SharedPreferences, the latest toast, the next
 * activity started for a result, or localized view text. Form fields round-trip as a Gson JSON
 * array of FormField under the key made of the app_name string plus "_form_options". addField and
 * storedFields hold the steps the form tests share.
 */
package com.evsaro.counting.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.evsaro.counting.AppDriver;
import com.evsaro.counting.Activities.FileExplorerActivity;
import com.evsaro.counting.Activities.MainActivity;
import com.evsaro.counting.util.FormField;
import com.evsaro.countpipes.R;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The settings list from the home menu: form options, open options, language. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

    /**
     * Built with both external-storage permissions, unlike the general-settings tests' device;
     * tests here open a photo and switch the image source to the file explorer.
     */
    @Rule
    public AppDriver.Device device = new AppDriver.Device(Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);
    /**
     * Reassigned by start() before every test, so each test begins from a newly launched home
     * screen.
     */
    private MainActivity activity;

    @Before
    public void start() {
        activity = AppDriver.startHome();
    }

    /** Adds a form field and types its label in its new row. */
    private String addField(String label) {
        // A new, empty row is appended at the end of the adapter, so the row to fill is always at
        // itemCount - 1.
        AppDriver.click(activity.findViewById(R.id.addItemBtn));
        RecyclerView list = activity.findViewById(R.id.form_recycler_view);
        int last = list.getAdapter().getItemCount() - 1;
        // A RecyclerView only binds view holders during a layout pass, so the scroll is followed
        // by a manual measure and layout. Without them findViewHolderForAdapterPosition gives null
        // and the cast below throws.
        list.scrollToPosition(last);
        list.measure(0, 0);
        // A 320 by 400 pixel viewport is laid out by hand so the scrolled-to last row gets bound.
        list.layout(0, 0, 320, 400);
        ((EditText) list.findViewHolderForAdapterPosition(last).itemView.findViewById(R.id.item_text)).setText(label);
        // Returns whatever toast came last, which may predate this call if the add or the label
        // raised none. That is why duplicateLabelIsRefused resets the shadow before checking a
        // later click.
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void formFieldIsAskedAtSave() throws Exception {
        // Turns on the show-form-at-save switch and adds one "Site" field. The two backs then
        // leave the form screen and the settings list to reach home again.
        AppDriver.openSettings(activity, R.id.formOptionsBtn);
        AppDriver.click(activity.findViewById(R.id.showFormToSaveSwitch));
        addField("Site");
        AppDriver.back(activity);
        AppDriver.back(activity);
        // a photo opened, counted, edited; the save screen's Next asks for the field
        AppDriver.openAndCount(activity, "pipes.jpg", 18, 18);
        // The Next button is looked up again inside R.id.content before each click, because the
        // first click replaces the shown screen. The second lookup finds the next screen's button,
        // and that click raises the form dialog.
        AppDriver.click(activity.findViewById(R.id.content).findViewById(R.id.txtNext));
        AppDriver.click(activity.findViewById(R.id.content).findViewById(R.id.txtNext));
        Dialog dialog = ShadowDialog.getLatestDialog();
        LinearLayout fields = dialog.findViewById(R.id.formsLinearLayout);
        // The field's label is shown as the EditText's hint, not its text. Child 1 is the first
        // field's EditText.
        assertEquals("Site", ((EditText) fields.getChildAt(1)).getHint().toString());
    }

    @Test
    public void duplicateLabelIsRefused() {
        AppDriver.openSettings(activity, R.id.formOptionsBtn);
        // The first "Site" is accepted. Typing the same label into a second row raises
        // form_field_duplicate, which addField returns.
        addField("Site");
        String duplicate = activity.getString(R.string.form_field_duplicate);
        assertEquals(duplicate, addField("Site"));
        // Clears the duplicate toast from typing, so the assert below sees only what the add click
        // itself produced.
        ShadowToast.reset();
        AppDriver.click(activity.findViewById(R.id.addItemBtn));
        // While the duplicate row stands, a further add is refused with the same message.
        assertEquals(duplicate, ShadowToast.getTextOfLatestToast());
        // Two rows remain, the accepted "Site" and the duplicate; the third add made none.
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.form_recycler_view)).getAdapter().getItemCount());
        AppDriver.back(activity);
        // Only one field is stored after leaving, so the duplicate row is not saved.
        assertEquals(1, storedFields().length);
    }

    /**
     * Decodes the stored form fields. With no entry the default "" makes Gson return null, and
     * callers that take .length would throw.
     */
    private FormField[] storedFields() {
        return new Gson().fromJson(PreferenceManager.getDefaultSharedPreferences(activity)
                .getString(activity.getString(R.string.app_name) + "_form_options", ""), FormField[].class);
    }

    /** The stored values outlast the list's showing, the switch dragged on stays on, a row below a deleted one edits itself. */
    @Test
    public void formOptionsKeepWhatIsSet() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Seeds three fields before the screen opens, so the list loads Site=North, Lot=7 and Crew
        // with an empty value.
        prefs.edit().putString(activity.getString(R.string.app_name) + "_form_options", new Gson().toJson(new FormField[] {
                new FormField("Site", "North"), new FormField("Lot", "7"), new FormField("Crew", "")})).commit();
        AppDriver.openSettings(activity, R.id.formOptionsBtn);
        AppDriver.frames(activity, Duration.ofMillis(100));
        Switch saveSwitch = activity.findViewById(R.id.showFormToSaveSwitch);
        // The drag starts at the centre of the switch thumb, halfway down the switch.
        float x = saveSwitch.getThumbDrawable().getBounds().centerX(), y = saveSwitch.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // A drag rather than a click. DOWN comes at the thumb, then ten MOVEs 50 ms and 10 px
        // apart, so the last is at x + 100 after 500 ms, and UP at x + 100 at 600 ms. The switch
        // must end checked from the swipe itself.
        saveSwitch.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            saveSwitch.dispatchTouchEvent(MotionEvent.obtain(down, down + 50 * i, MotionEvent.ACTION_MOVE, x + 10 * i, y, 0));
        }
        saveSwitch.dispatchTouchEvent(MotionEvent.obtain(down, down + 600, MotionEvent.ACTION_UP, x + 100, y, 0));
        AppDriver.idle();
        assertTrue(saveSwitch.isChecked());
        RecyclerView list = activity.findViewById(R.id.form_recycler_view);
        // Deleting row 0 (Site=North) leaves Lot at position 0 and Crew at position 1.
        AppDriver.click(list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_delete));
        // Gives the removal a second of frames to play out before rows are looked up by position.
        AppDriver.frames(activity, Duration.ofSeconds(1));
        ((EditText) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.item_text)).setText("Team");
        AppDriver.back(activity);
        // The switch is kept under "show_form_options_to_save". The default false makes the assert
        // fail if nothing was written.
        assertTrue(prefs.getBoolean("show_form_options_to_save", false));
        FormField[] stored = storedFields();
        // "Lot=7 Team=" shows Lot untouched and the former Crew row renamed while keeping its
        // empty value. The edit went to the row that moved up, not to a stale one.
        assertEquals("Lot=7 Team=", stored[0].label + "=" + stored[0].value + " " + stored[1].label + "=" + stored[1].value);
    }

    @Test
    public void twentyFieldsAtMost() {
        // Twenty seeded fields, "Field 0" to "Field 19", fill the list to its limit before the
        // screen opens.
        FormField[] stored = new FormField[20];
        for (int i = 0; i < stored.length; i++) {
            stored[i] = new FormField("Field " + i, "");
        }
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString(activity.getString(R.string.app_name) + "_form_options", new Gson().toJson(stored)).commit();
        AppDriver.openSettings(activity, R.id.formOptionsBtn);
        AppDriver.click(activity.findViewById(R.id.addItemBtn));
        // A 21st add is refused with form_exceed_nr, and the adapter still holds 20 rows.
        assertEquals(activity.getString(R.string.form_exceed_nr), ShadowToast.getTextOfLatestToast());
        assertEquals(20, ((RecyclerView) activity.findViewById(R.id.form_recycler_view)).getAdapter().getItemCount());
    }

    @Test
    public void openImageUsesTheChosenSource() {
        AppDriver.openSettings(activity, R.id.openOptionsBtn);
        // Chooses the file explorer as the open source. The two backs return to home, where the
        // open-gallery button then acts on the choice.
        AppDriver.click(activity.findViewById(R.id.openFromFileExplorerSwitch));
        AppDriver.back(activity);
        AppDriver.back(activity);
        AppDriver.click(activity.findViewById(R.id.txtOpenGallery));
        // Takes the next activity started for a result; it is null if the click started none, and
        // the next line would throw.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FileExplorerActivity.class.getName(), started.intent.getComponent().getClassName());
        // Request code 8 is the code this open-image path passes with the explorer intent.
        assertEquals(8, started.requestCode);
    }

    @Test
    public void spanishReachesTheScreensAndTheMenu() {
        AppDriver.openSettings(activity, R.id.languageBtn);
        // The first back returns to the settings list, whose button must already show the Spanish
        // text without a restart.
        AppDriver.click(activity.findViewById(R.id.spanishLanguageSwitch));
        AppDriver.back(activity);
        assertEquals("Opciones de guardado", ((TextView) activity.findViewById(R.id.saveOptionsBtn)).getText().toString());
        AppDriver.back(activity);
        // getView with a null convertView inflates and binds drawer row 3 afresh, so the text
        // comes from the current language rather than from a recycled row.
        TextView menuRow = activity.drawerList.getAdapter().getView(3, null, activity.drawerList).findViewById(R.id.drawer_item_name);
        assertEquals("Ajustes", menuRow.getText().toString());
    }
}
