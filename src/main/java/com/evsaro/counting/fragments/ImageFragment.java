/*
 * Shows the counted photo with its tags drawn on it and saves it when the top bar's Next is
 * tapped. onViewCreated draws the annotated bitmap once, from the activity's bitmap, tags, area
 * mask and seekbarProgress. Every save then writes that same bitmap. onNextClicked either opens
 * FormOptionDialog or calls onSkip directly, and both paths end in onSave. onSave stores the
 * image, exports the .cnt, fills the activity's name fields and calls saveResults. Arguments are
 * read without a null check, so the fragment needs them set, with "filePath" and "isUsed" among
 * them.
 */
package com.evsaro.counting.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.evsaro.counting.Activities.MainActivity;
import com.evsaro.counting.files.FileNames;
import com.evsaro.counting.files.SaveImageRequest;
import com.evsaro.counting.session.UserSession;
import com.evsaro.counting.util.AppUtils;
import com.evsaro.counting.util.FormField;
import com.evsaro.counting.util.FormOptionDialog;
import com.evsaro.counting.util.FormOptionListener;
import com.evsaro.counting.widget.TopBarController;
import com.evsaro.countinglib.Tag;
import com.evsaro.countpipes.R;
import com.google.gson.Gson;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The save screen: the counted photo with its tags drawn as the save options say. Save asks for
 * the form fields when show_form_options_to_save is on, then writes the JPEG to the gallery and/or
 * the folder structure, the .cnt and the day's CSV row, and uploads or queues them.
 */
public final class ImageFragment extends Fragment implements TopBarController.TopBarListener, FormOptionListener {
    /**
     * The host, cast in onCreate; any other host throws ClassCastException there.
     */
    private MainActivity activity;
    private SharedPreferences preferences;
    /**
     * Drawn once per view in onViewCreated and reused by every saveImage, so the gallery and
     * folder copies hold the same pixels; tag changes made later don't reach it until the view is
     * rebuilt.
     */
    private Bitmap annotated;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (MainActivity) getActivity();
        // Exactly one of the three screen flags is set, the one for this screen.
        activity.bFromSave = true;
        activity.bFromMain = false;
        activity.bFromEdit = false;
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_image, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.topBarController = new TopBarController(view.findViewById(R.id.topBar));
        activity.topBarController.setLabelsWithNext(getString(R.string.edit), getString(R.string.save),
                getString(R.string.save));
        activity.topBarController.listener = this;

        // isUsed decides whether the area mask is drawn; a missing value reads as false.
        annotated = drawResults(getArguments().getBoolean("isUsed"));
        ImageView imageView = (ImageView) view.findViewById(R.id.savedImage);
        imageView.setImageBitmap(annotated);
        // The zoom only scales the view; the saved bitmap keeps the photo's full size. Without the
        // argument the scale is 1.
        float zoom = getArguments().getFloat("myProgress", 1f);
        imageView.setScaleX(zoom);
        imageView.setScaleY(zoom);
        view.findViewById(R.id.menuTool).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.openDrawerPage();
            }
        });
        activity.drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The drawer's rows: help, feedback, account, settings, about, close
                switch (position) {
                    case 0: activity.showHelpFragment(); break;
                    case 1: activity.showFeedbackFragment(false, false); break;
                    case 2: activity.openLoginActivity(); break;
                    case 3: activity.showSettingsFragment(); break;
                    case 4: activity.showAboutFragment(); break;
                    default: break;
                }
                // Every row, handled or not, is unchecked and the drawer closed.
                activity.uncheckDrawerItem(position);
                activity.closeDrawer();
            }
        });
    }

    /**
     * A copy of the photo with the visible tags placed as on the edit screen, plus the area mask,
     * the tag numbers and the date and time where the save options ask for them.
     */
    private Bitmap drawResults(boolean maskUsed) {
        // A mutable ARGB_8888 copy, so the Canvas can draw on it while activity.bitmap stays
        // unmarked.
        Bitmap result = activity.bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);
        int w = result.getWidth();
        int h = result.getHeight();
        if (maskUsed && preferences.getBoolean("save_show_area", true)) {
            // A null source rect takes the whole mask, and the destination rect stretches it over
            // the full photo whatever the mask's own size.
            canvas.drawBitmap(activity.areaMask.bitmap, null, new Rect(0, 0, w, h), new Paint());
        }
        Paint circle = new Paint(Paint.ANTI_ALIAS_FLAG);
        circle.setStyle(Paint.Style.STROKE);
        // Integer division: h = 3000 gives 6 px, while h = 800 gives 1, which is raised to the
        // minimum of 2.
        circle.setStrokeWidth(Math.max(2, h / 500));
        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setColor(Color.WHITE);
        text.setShadowLayer(2, 1, 1, Color.BLACK);
        text.setTextAlign(Paint.Align.CENTER);
        boolean numbers = preferences.getBoolean("save_show_numbers", true);
        for (Tag tag : activity.tags) {
            if (!tag.visible) {
                continue;
            }
            // tag.radius is a fraction of the height, scaled by the seekbar percentage: radius
            // 0.02, h = 1000 and progress 50 give 0.02 × 1000 × 50 / 100 = 10 px. x and y are
            // fractions of width and height.
            float radius = tag.radius * h * activity.seekbarProgress / 100f;
            circle.setColor(tagColor(tag));
            canvas.drawCircle(tag.x * w, tag.y * h, radius, circle);
            // 1-based, and none past the count limit, as numberTags shows them
            if (numbers && tag.number < activity.maxCountLimit) {
                text.setTextSize(radius);
                // Text size equals the radius, and the baseline sits radius / 3 below the centre
                // so the digits land roughly in the middle of the circle.
                canvas.drawText(String.valueOf(tag.number + 1), tag.x * w, tag.y * h + radius / 3, text);
            }
        }
        text.setTextAlign(Paint.Align.LEFT);
        text.setTextSize(h / 25f);
        // trim drops the joining space when one part is empty, e.g. "" and "09:30" give "09:30".
        // The text sits h / 50 in from the left with its baseline h / 50 above the bottom, at size
        // h / 25: h = 1000 gives x 20, baseline 980, size 40.
        canvas.drawText((formatNow("save_show_date", "yyyy-MM-dd") + " " + formatNow("save_show_time", "HH:mm")).trim(),
                h / 50f, h - h / 50f, text);
        return result;
    }

    /**
     * The stroke colours of colorTagStrokes: color4 for added tags, else color1..color3 by row.
     */
    private int tagColor(Tag tag) {
        if (tag.manuallyAdded) {
            return preferences.getInt("color4", Color.YELLOW);
        }
        // Rows cycle through three colours: rowIndex 4 gives 1, so color2. A negative rowIndex
        // gives a negative remainder and falls to color1.
        switch (tag.rowIndex % 3) {
            case 1:
                return preferences.getInt("color2", Color.BLUE);
            case 2:
                return preferences.getInt("color3", Color.GREEN);
            default:
                return preferences.getInt("color1", Color.RED);
        }
    }

    /**
     * Now in the SimpleDateFormat pattern that the date or time option holds (the save options'
     * default until one is chosen), "" for an option that holds none.
     */
    private String formatNow(String key, String defaultPattern) {
        try {
            return new SimpleDateFormat(preferences.getString(key, defaultPattern), Locale.getDefault()).format(new Date());
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    @Override
    public void onBackClicked() {
        activity.openEditFragment();
    }

    @Override
    public void onNextClicked() {
        // Off by default, so without the option the save goes straight through onSkip with the
        // stored fields.
        if (preferences.getBoolean("show_form_options_to_save", false)) {
            FormOptionDialog dialog = new FormOptionDialog(activity);
            // The dialog reports back through this fragment's onSave or onSkip.
            dialog.listener = this;
            dialog.show();
        } else {
            onSkip();
        }
    }

    /**
     * Saves with the form fields as they are stored.
     */
    @Override
    public void onSkip() {
        String stored = preferences.getString(getString(R.string.app_name) + "_form_options", "");
        // The stored value is a JSON array of FormField; an empty string means no fields.
        onSave(stored.isEmpty() ? new FormField[0] : new Gson().fromJson(stored, FormField[].class));
    }

    @Override
    public void onSave(FormField[] formFields) {
        String name = FileNames.getBaseName(getArguments().getString("filePath")) + ".jpg";
        // savedName keeps the plain name when neither folder is chosen. With both chosen, the
        // folder-structure copy's name wins because it is written last. It can differ from name
        // when uniqueFilePath picks a free one.
        String savedName = name;
        if (preferences.getBoolean("save_photo_gallery", true)) {
            savedName = saveImage(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), name).getName();
        }
        if (preferences.getBoolean("save_local_folder_structure", false)) {
            File image = saveImage(new File(activity.getSaveFolder()), name);
            savedName = image.getName();
            // SaveImageTask sends it to the clouds as saveResults sends the report, once it is written
        }
        // exportResults may return null; then the edit column is empty and no email is offered.
        File cnt = AppUtils.exportResults(activity);
        // The CSV row's "Save for edit", "Result Image Location" and "File Location" columns
        activity.savedForEditName = cnt != null ? cnt.getName() : "";
        activity.inputFolderName = savedName;
        activity.folderName = activity.imageFile.getName();
        // The three names must be set before saveResults, which writes the row from them.
        activity.saveResults(formFields, false);

        // Off by default. It sends only the .cnt, addressed to the signed-in session's email,
        // through a chooser so the user picks the mail app.
        if (cnt != null && preferences.getBoolean("save_cnt_email", false)) {
            Intent email = new Intent(Intent.ACTION_SEND);
            email.setType("application/octet-stream");
            email.putExtra(Intent.EXTRA_EMAIL, new String[]{UserSession.getInstance().email});
            email.putExtra(Intent.EXTRA_SUBJECT, cnt.getName());
            email.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(cnt));
            startActivity(Intent.createChooser(email, getString(R.string.send)));
        }
    }

    /**
     * Starts SaveImageTask on a name not yet taken in the folder and returns that file.
     */
    private File saveImage(File folder, String name) {
        folder.mkdirs();
        // uniqueFilePath keeps earlier saves: a second discs.jpg in the same folder becomes
        // discs(1).jpg, as CloudTest expects.
        File file = new File(AppUtils.uniqueFilePath(new File(folder, name).getPath()));
        // The write runs in SaveImageTask, so the returned file may not exist yet; onSave uses
        // only its name.
        activity.new SaveImageTask().execute(new SaveImageRequest(annotated, file.getPath(), !MainActivity.manualCounting));
        return file;
    }
}
