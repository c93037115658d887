package com.evsaro.counting.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.LinearLayout;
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

/** The settings list from the home menu: form options, open options, language. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

    @Rule
    public AppDriver.Device device = new AppDriver.Device(Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);
    private MainActivity activity;

    @Before
    public void start() {
        activity = AppDriver.startHome();
    }

    /** Adds a form field and types its label in its new row. */
    private String addField(String label) {
        AppDriver.click(activity.findViewById(R.id.addItemBtn));
        RecyclerView list = activity.findViewById(R.id.form_recycler_view);
        int last = list.getAdapter().getItemCount() - 1;
        list.scrollToPosition(last);
        list.measure(0, 0);
        list.layout(0, 0, 320, 400);
        ((EditText) list.findViewHolderForAdapterPosition(last).itemView.findViewById(R.id.item_text)).setText(label);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void formFieldIsAskedAtSave() throws Exception {
        AppDriver.openSettings(activity, R.id.formOptionsBtn);
        AppDriver.click(activity.findViewById(R.id.showFormToSaveSwitch));
        addField("Site");
        AppDriver.back(activity);
        AppDriver.back(activity);
        // a photo opened, counted, edited; the save screen's Next asks for the field
        AppDriver.openAndCount(activity, "pipes.jpg", 18, 18);
        AppDriver.click(activity.findViewById(R.id.content).findViewById(R.id.txtNext));
        AppDriver.click(activity.findViewById(R.id.content).findViewById(R.id.txtNext));
        Dialog dialog = ShadowDialog.getLatestDialog();
        LinearLayout fields = dialog.findViewById(R.id.formsLinearLayout);
        assertEquals("Site", ((EditText) fields.getChildAt(1)).getHint().toString());
    }

    @Test
    public void duplicateLabelIsRefused() {
        AppDriver.openSettings(activity, R.id.formOptionsBtn);
        addField("Site");
        String duplicate = activity.getString(R.string.form_field_duplicate);
        assertEquals(duplicate, addField("Site"));
        ShadowToast.reset();
        AppDriver.click(activity.findViewById(R.id.addItemBtn));
        assertEquals(duplicate, ShadowToast.getTextOfLatestToast());
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.form_recycler_view)).getAdapter().getItemCount());
    }

    @Test
    public void twentyFieldsAtMost() {
        FormField[] stored = new FormField[20];
        for (int i = 0; i < stored.length; i++) {
            stored[i] = new FormField("Field " + i, "");
        }
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString(activity.getString(R.string.app_name) + "_form_options", new Gson().toJson(stored)).commit();
        AppDriver.openSettings(activity, R.id.formOptionsBtn);
        AppDriver.click(activity.findViewById(R.id.addItemBtn));
        assertEquals(activity.getString(R.string.form_exceed_nr), ShadowToast.getTextOfLatestToast());
        assertEquals(20, ((RecyclerView) activity.findViewById(R.id.form_recycler_view)).getAdapter().getItemCount());
    }

    @Test
    public void openImageUsesTheChosenSource() {
        AppDriver.openSettings(activity, R.id.openOptionsBtn);
        AppDriver.click(activity.findViewById(R.id.openFromFileExplorerSwitch));
        AppDriver.back(activity);
        AppDriver.back(activity);
        AppDriver.click(activity.findViewById(R.id.txtOpenGallery));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FileExplorerActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(8, started.requestCode);
    }

    @Test
    public void spanishReachesTheScreensAndTheMenu() {
        AppDriver.openSettings(activity, R.id.languageBtn);
        AppDriver.click(activity.findViewById(R.id.spanishLanguageSwitch));
        AppDriver.back(activity);
        assertEquals("Opciones de guardado", ((TextView) activity.findViewById(R.id.saveOptionsBtn)).getText().toString());
        AppDriver.back(activity);
        TextView menuRow = activity.drawerList.getAdapter().getView(3, null, activity.drawerList).findViewById(R.id.drawer_item_name);
        assertEquals("Ajustes", menuRow.getText().toString());
    }
}
