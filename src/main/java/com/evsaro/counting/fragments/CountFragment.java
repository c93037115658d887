/*
 * Displays the activity's image under a layer of circular tag views and a region-of-interest
 * overlay, and keeps both aligned with the picture as it is fitted, zoomed and panned. Tag
 * positions and radii are stored as fractions of the image size. The fit methods compute scale and
 * letterbox offsets, and those turn the fractions into view pixels. ZoomHelper's matrix is then
 * copied onto both overlays as view scale and translation. Tags, bitmap, image size, seek bar
 * percentage and count limit are read from MainActivity, and showsNumbers lets subclasses decide
 * whether tags display their numbers.
 */
package com.evsaro.counting.fragments;

import image.zoom.touch.helper.ZoomHelper;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evsaro.counting.Activities.MainActivity;
import com.evsaro.counting.CustomViews.LayoutStopperFrameLayout;
import com.evsaro.counting.widget.DVTextView;
import com.evsaro.counting.widget.ROIView;
import com.evsaro.counting.widget.TaggableImageView;
import com.evsaro.countinglib.Tag;
import com.evsaro.countpipes.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

public abstract class CountFragment extends Fragment implements ZoomHelper.OnMatrixChangedListener, TaggableImageView.SizeChangedListener
{
    /**
     * Host activity, cast in onCreate. Nearly every method reads tags, bitmap, image size and
     * limits from it, so the fragment must be attached to a MainActivity.
     */
    protected MainActivity activity = null;
    protected ZoomHelper zoomHelper = null;
    protected LayoutStopperFrameLayout frame = null;
    protected ROIView roiView = null;
    protected ProgressDialog progressDialog = null,
                             cancelingDialog = null;
    protected TaggableImageView imageView = null;
    protected TextView countText;
    protected DVTextView countTitle;
    protected SharedPreferences preferences;

    /**
     * View pixels per image pixel, set by the fit methods. Every conversion from a tag's
     * fractional coordinates to view pixels multiplies by it.
     */
    protected float scale;
    /**
     * While true, onImageSizeChanged refits the overlays but leaves the tag views where they are.
     */
    protected boolean layoutPending = false;
    /**
     * Letterbox margins between the image view's edges and the drawn image, in view pixels, from
     * the last fit.
     */
    protected int offsetTop = 0, offsetLeft = 0;
    /**
     * Number of tags counted as visible. Hiding or showing a cluster moves it by one per matching
     * tag view.
     */
    protected int count = 0;
    /**
     * Static, so it is shared by every CountFragment instance. Zero means not yet computed, and
     * the fit methods and createTagViews only fill it in while it is still zero.
     */
    public static int tagRadius = 0;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        activity = (MainActivity)getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_count, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        countText = (TextView) view.findViewById(R.id.txtCount);
        countTitle = (DVTextView) view.findViewById(R.id.txtCountTitle);
        frame = (LayoutStopperFrameLayout) view.findViewById(R.id.frame);
        roiView = (ROIView) view.findViewById(R.id.frameROI);
        imageView = (TaggableImageView) view.findViewById(R.id.imgMain);
        imageView.setOnSizeChangedListener(this);
        // The ROI view draws the activity's shared area mask, which is the same object
        // saveMaskToFile later writes out.
        roiView.setAreaMask(activity.areaMask);

        zoomHelper = new ZoomHelper(imageView);
        zoomHelper.matrixChangeListener = this;
        zoomHelper.setMaxScale(25.0f);

        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    @Override
    public void onDestroy()
    {
        // Releases cached drawing bitmaps before dropping the view references. The fields are
        // nulled here, and the posted layout runnables and onMatrixChanged check for null, so they
        // skip work once the fragment is destroyed.
        imageView.destroyDrawingCache();

        if (frame != null)
        {
            frame.destroyDrawingCache();
            frame = null;
        }
        if (roiView != null)
        {
            roiView.destroyDrawingCache();
            roiView.maskPaint = null;
            roiView = null;
        }

        progressDialog = null;

        super.onDestroy();
    }

    @Override
    public void onDestroyView()
    {
        // The progress dialog is dismissed together with the view, so it does not stay on screen
        // without the view it was shown over.
        if (progressDialog != null)
        {
            progressDialog.dismiss();
            progressDialog = null;
        }

        super.onDestroyView();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if(activity.tags != null)
            count = activity.tags.size();
        // Tag views are rebuilt from scratch on each resume, so old children are removed first to
        // avoid duplicates.
        frame.removeAllViews();
        // Order matters here: the views must exist before clusters are hidden, and stroke colors
        // and numbers are then applied only to views still visible after restoreClusters.
        if(count>0)
        {
            updateCountText();
            createTagViews(activity.tags);
            restoreClusters();
            colorTagStrokes();
            if(showsNumbers())
                numberTags();
        }
        // The tag views above were placed with the scale from the previous fit. Fitting again
        // after the bitmap is set updates scale and offsets for the current view size.
        imageView.setImageBitmap(activity.bitmap);
        zoomHelper.refresh();
        fitOverlayToImage();
        roiView.invalidate();

    }

    @Override
    public void onImageSizeChanged()
    {
        if (activity.bitmap != null)
        {
            fitOverlayToImage();
            if (!layoutPending)
                layoutTagViews();
        }
    }

    // Fits the overlay views to the displayed area of the activity's image
    private void fitOverlayToImage()
    {
        int w = imageView.getWidth();
        int h = imageView.getHeight();

        // Compares the view and image aspect ratios to pick the limiting side. Example: a
        // 1080x1920 view and a 4000x3000 image give 0.5625 < 1.333, so scale = 1080/4000 = 0.27,
        // offsetLeft = 0 and offsetTop = (1920 - 810)/2 = 555, and the overlays become 1080x810 at
        // top margin 555.
        double imageRatio = activity.imageWidth * 1.0 / activity.imageHeight;

        if (w * 1.0 / h < imageRatio)
        {
            scale = w * 1.0f / activity.imageWidth;
            offsetLeft = 0;
            offsetTop = (int)((h - w / imageRatio) / 2);
        }
        else
        {
            scale = h * 1.0f / activity.imageHeight;
            offsetLeft = (int)((w - h * imageRatio) / 2);
            offsetTop = 0;
        }

        // The ROI view and the tag frame get the same params object. Both therefore cover exactly
        // the displayed image, and the frame's origin is the image's top-left corner.
        FrameLayout.LayoutParams ROIParams = (FrameLayout.LayoutParams)roiView.getLayoutParams();
        ROIParams.leftMargin = offsetLeft;
        ROIParams.topMargin = offsetTop;
        ROIParams.width = imageView.getWidth() - offsetLeft * 2;
        ROIParams.height = imageView.getHeight() - offsetTop * 2;
        roiView.setLayoutParams(ROIParams);
        frame.setLayoutParams(ROIParams);

        if (tagRadius == 0)
            updateTagRadius();
    }

    /* TAGGING AND BACKEND */

    protected final TextView addTagView(int centerX, int centerY, int radius, Tag tag)
    {
        // Inflated against frame only to get FrameLayout params, then added explicitly below. The
        // Tag is stored as the view tag so later passes can recompute the view's geometry from it.
        TextView view = (TextView)LayoutInflater.from(activity).inflate(R.layout.tag, frame, false);
        view.setTag(tag);

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)view.getLayoutParams();
        // The margins put the square's corner one radius up and left of the point, so the circle
        // is centered on it. Text size is kept two pixels under the radius.
        params.leftMargin = centerX - radius;
        params.topMargin = centerY - radius;
        params.width = radius * 2;
        params.height = radius * 2;

        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, radius - 2);
        frame.addView(view, params);

        return view;
    }

    /**
     * Recomputes every tag view's box the way layoutTagViews does, but multiplies position and
     * radius by factor. Example: radius fraction 0.01, image height 3000, scale 0.27, seek bar 100
     * and factor 2 give a radius of (int)16.2 = 16.
     */
    protected final void scaleTagViews(float factor)
    {
        for (int i = 0, n = frame.getChildCount(); i < n; i++)
        {
            View v = frame.getChildAt(i);
            if (v instanceof TextView)
            {
                TextView tv = (TextView)v;

                Tag t = (Tag)tv.getTag();

                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)tv.getLayoutParams();

                int radius = (int) (t.radius * activity.imageHeight * scale * activity.seekbarProgress * factor / 100.0f);
                params.leftMargin = (int) (t.x * activity.imageWidth * scale * factor) - radius;
                params.topMargin = (int) (t.y * activity.imageHeight * scale * factor) - radius;

                params.width = radius * 2;
                params.height = radius * 2;

                tv.setLayoutParams(params);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, radius - 2);
            }
        }

        // The layout request is posted to the current looper rather than made inline, so it runs
        // after all the param changes above. The null checks cover a fragment destroyed before the
        // runnable runs.
        new Handler(Looper.myLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                if (frame != null)
                    frame.requestLayout();
                if (roiView != null)
                    roiView.requestLayout();
            }
        });
    }

    /**
     * Only DVTextView children count as tag views here. Each view in the cluster changes count by
     * one and gets its Tag's visible flag set, and the count text is refreshed once at the end.
     */
    protected final void setClusterVisible(int cluster, boolean visible)
    {
        for (int i = 0, n = frame.getChildCount(); i < n; i++)
        {
            View v = frame.getChildAt(i);
            if (v instanceof DVTextView)
            {
                Tag t = (Tag)v.getTag();
                if (t.cluster == cluster)
                {
                    v.setVisibility(visible ? View.VISIBLE : View.GONE);

                    if (visible) count++;
                    else count--;

                    t.visible = visible;
                }
            }
        }

        updateCountText();
    }

    /**
     * Same aspect-ratio fit as fitOverlayToImage, but against the given bitmap's size. The
     * overlays are also inset 30 pixels at top and bottom, so they end up 60 pixels shorter than
     * the fitted area.
     */
    protected final void fitOverlayToBitmap(Bitmap b)
    {
        int w = imageView.getWidth();
        int h = imageView.getHeight();

        double iw = b.getWidth();
        double ih = b.getHeight();

        // If the image is wider than the view, fit to width. Otherwise fit to height.
        double widthRatio = w * 1.0 / h;

        double imageRatio = iw * 1.0 / ih;

        if (widthRatio < imageRatio)
        {
            scale = w * 1.0f / b.getWidth();
            offsetLeft = 0;
            offsetTop = (int)((h - w / imageRatio) / 2);
        }
        else
        {
            scale = h * 1.0f / b.getHeight();
            offsetLeft = (int)((w - h * imageRatio) / 2);
            offsetTop = 0;
        }

        FrameLayout.LayoutParams ROIParams = (FrameLayout.LayoutParams)roiView.getLayoutParams();
        ROIParams.leftMargin = offsetLeft;
        ROIParams.topMargin = offsetTop + 30;
        ROIParams.width = imageView.getWidth() - offsetLeft * 2;
        ROIParams.height = imageView.getHeight() - offsetTop * 2 - 60;
        roiView.setLayoutParams(ROIParams);
        frame.setLayoutParams(ROIParams);

        // The default radius is one twentieth of the displayed image width, without the seek bar
        // percentage that updateTagRadius applies.
        if (tagRadius == 0)
            tagRadius = (int)(activity.imageWidth* scale / 20);
    }

    @Override
    public void onMatrixChanged(RectF rect)
    {
        // View scaling pivots on the overlay's center, while the zoom matrix scales about the
        // origin, so w*(s-1)/2 is added to the translation. Example: with scale 2 and translation
        // -540 on a 1080-wide view, -540 + 540 gives 0 for the centered overlay.
        int w = imageView.getWidth();
        int h = imageView.getHeight();

        Matrix m = new Matrix(zoomHelper.displayMatrix);

        float[] matrixValues = new float[9];
        m.getValues(matrixValues);
        float xTranslation = (matrixValues[Matrix.MTRANS_X] + (w * (matrixValues[Matrix.MSCALE_X] - 1) / 2));
        float yTranslation = (matrixValues[Matrix.MTRANS_Y] + (h * (matrixValues[Matrix.MSCALE_Y] - 1) / 2));

        if (frame != null)
        {
            frame.setScaleX(matrixValues[Matrix.MSCALE_X]);
            frame.setScaleY(matrixValues[Matrix.MSCALE_Y]);
            frame.setTranslationX(xTranslation);
            frame.setTranslationY(yTranslation);
        }
        if (roiView != null)
        {
            roiView.setScaleX(matrixValues[Matrix.MSCALE_X]);
            roiView.setScaleY(matrixValues[Matrix.MSCALE_Y]);
            roiView.setTranslationX(xTranslation);
            roiView.setTranslationY(yTranslation);
        }
    }

    /**
     * Removes the tag from the activity's shared list as well as the view, so the data and the
     * layer stay in step.
     */
    protected final void removeTagView(View tagView)
    {
        activity.tags.remove(tagView.getTag());
        frame.removeView(tagView);
    }

    protected final void createTagViews(List<Tag> tags)
    {
        int tagCount = tags.size();
        if (tagCount > 0)
        {
            double w = activity.imageWidth * scale,
                    h = activity.imageHeight * scale;

            int rTotal = 0;

            // Layout propagation from the frame is switched off while the views are added and
            // switched back on after the loop.
            frame.setPropagateRequestLayout(false);

            for (int i = 0; i < tagCount; i++)
            {
                Tag tag = tags.get(i);
                // The radius is a fraction of the displayed height and is then scaled by the seek
                // bar percentage. rTotal sums the radii before that scaling.
                int radius = (int)(tag.radius * h);
                rTotal += radius;

                radius = radius*activity.seekbarProgress/100;
                addTagView((int)(tag.x * w), (int)(tag.y * h), radius, tag);
            }

            frame.setPropagateRequestLayout(true);

            // Example: unscaled radii 10 and 11 average 10.5, which the +0.5 rounds to 11. With
            // seek bar 50, integer division makes that 5. A zero seek bar keeps the average
            // unscaled.
            if(tagRadius == 0)
            {
                tagRadius = (int)((double)rTotal/(double)tagCount + 0.5);

                if(activity.seekbarProgress != 0)
                    tagRadius = tagRadius*activity.seekbarProgress/100;
            }
            Log.d("app","createTagViews: new tag radius: " + tagRadius);
        }
    }

    protected final void showAlert(String message, String title)
    {
        new AlertDialog.Builder(activity).setMessage(message).setTitle(title)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(false).setNeutralButton(getString(R.string.ok), null).show();
    }

    public final void saveMaskToFile()
    {
        // If the mask is inactive, any saved file is deleted. Otherwise the mask bitmap is
        // rewritten as a PNG.
        File maskFile = activity.getMaskFile();

        if (!activity.areaMask.active)
        {
            if (maskFile.exists()) //noinspection ResultOfMethodCallIgnored
                maskFile.delete();
        }
        else
        {
            Bitmap alpha = activity.areaMask.bitmap;
            if (alpha == null)
            {
                showAlert(getString(R.string.mask_error_message), getString(R.string.mask_error_title));
                return;
            }

            final int pixelCount = alpha.getWidth() * alpha.getHeight();
            // buffer for the mask's alpha bytes, one per pixel
            byte[] pixels = new byte[alpha.getByteCount()];
            ByteBuffer buffer = ByteBuffer.wrap(pixels);
            alpha.copyPixelsToBuffer(buffer);

            int[] intPixelArray = new int[pixelCount];
            // A nonzero byte becomes the int -1, which is opaque white in ARGB_8888, and a zero
            // byte becomes transparent black. Only the first pixelCount bytes are read.
            for (int i = 0; i < pixelCount; i++)
                intPixelArray[i] = pixels[i] == 0 ? (byte) 0x00 : (byte) 0xff;

            Bitmap mask = Bitmap.createBitmap(intPixelArray, alpha.getWidth(), alpha.getHeight(), Bitmap.Config.ARGB_8888);

            try
            {
                @SuppressWarnings("IOResourceOpenedButNotSafelyClosed") FileOutputStream stream = new FileOutputStream(maskFile);
                // PNG is lossless, so the quality argument 0 does not change the output.
                mask.compress(Bitmap.CompressFormat.PNG, 0, stream);
                stream.close();
            }
            catch (IOException e)
            {
                // On a write failure the partial file is removed, so no truncated mask is left.
                if (maskFile.exists()) //noinspection ResultOfMethodCallIgnored
                    maskFile.delete();
            }
        }
    }

    protected final void clearTags()
    {
        try
        {
            // Walks the children from the end, because removing a view shifts the indices of the
            // views after it. Only DVTextView children are removed.
            for(int i = frame.getChildCount()-1; i >= 0; i--)
            {
                View tag = frame.getChildAt(i);
                if(tag instanceof DVTextView)
                    removeTagView(tag);
            }
            if(activity.tags != null)
                activity.tags.clear();
            count = 0;
            countText.setText(null);
            countText.setVisibility(View.INVISIBLE);
            countTitle.setText(null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public final void updateTagRadius()
    {
        // Example: image width 4000, scale 0.27 and seek bar 50 give 4000*0.27/20 = 54, then
        // 54*50/100 = 27.
        tagRadius = (int)((activity.imageWidth* scale/20)*activity.seekbarProgress/100);
    }

    protected final void restoreClusters()
    {
        // Hides each cluster from minCluster up to but not including minVisibleCluster. Each call
        // lowers count and rewrites the count text.
        for (int i = activity.minCluster; i < activity.minVisibleCluster; i++)
            setClusterVisible(i, false);
    }

    // method for checking if the final count is more than the count limit or not
    protected final boolean isCountExceeded()
    {
        // Outside manual mode, every branch treats the count as exceeded exactly when it is above
        // maxCountLimit. In manual mode it counts as exceeded only once counting has been
        // performed and the count is above the limit.
        boolean isGreater = true;

        if(MainActivity.manualCounting)
            isGreater = !(count <= activity.maxCountLimit);
        else if(MainActivity.manualMode)
            isGreater = !(!activity.countingPerformed || (count <= activity.maxCountLimit));
        else if(MainActivity.tagsLoaded)
            isGreater = !(count <= activity.maxCountLimit);
        else if(count <= activity.maxCountLimit)
            isGreater = false;

        return isGreater;
    }

    protected final void updateCountText()
    {
        // A zero count hides the number and clears the title. Any other count shows the number, or
        // the exceeded string when over the limit, together with the title.
        if(count == 0)
        {
            countText.setText("");
            countText.setVisibility(View.INVISIBLE);
            if (countTitle != null) countTitle.setText("");
        }
        else
        {
            String countString;
            // changing formatting according to the count
            if (isCountExceeded())
                countString = getString(R.string.count_exceed);
             else
                countString = String.valueOf(count);

            countText.setText(countString);
            countText.setVisibility(View.VISIBLE);
            if (countTitle != null) countTitle.setText(getString(R.string.count));
        }
    }
    /**
     * Consulted by onResume and refreshTagText to decide whether tag views show their sequence
     * numbers.
     */
    protected abstract boolean showsNumbers();

    /**
     * Places each tag view from its Tag with the current scale and seek bar percentage. No offsets
     * are added, because the frame itself already sits at the image's corner.
     */
    protected final void layoutTagViews()
    {
        for (int i = 0, n = frame.getChildCount(); i < n; i++)
        {
            View v = frame.getChildAt(i);
            if (v instanceof TextView)
            {
                TextView tv = (TextView)v;

                Tag t = (Tag)tv.getTag();

                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)tv.getLayoutParams();

                int radius = (int) (t.radius * activity.imageHeight * scale * activity.seekbarProgress / 100.0f);
                params.leftMargin = (int) (t.x * activity.imageWidth * scale) - radius;
                params.topMargin = (int) (t.y * activity.imageHeight * scale) - radius;

                params.width = radius * 2;
                params.height = radius * 2;

                tv.setLayoutParams(params);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, radius - 2);
            }
        }

        new Handler(Looper.myLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                if (frame != null)
                    frame.requestLayout();
                if (roiView != null)
                    roiView.requestLayout();
            }
        });
    }

    /**
     * Renumbers the visible tags, or clears the text of every TextView child when numbers are not
     * shown.
     */
    protected final void refreshTagText()
    {
        if (showsNumbers())
            numberTags();
        else
        {
            for (int i = 0, n = frame.getChildCount(); i < n; i++)
                if (frame.getChildAt(i) instanceof TextView)
                    ((TextView)frame.getChildAt(i)).setText(null);
        }
    }

    protected final void numberTags()
    {
        for (int i = 0, n = frame.getChildCount(); i < n; i++)
        {
            View v = frame.getChildAt(i);
            if ((v instanceof TextView) && v.getVisibility() == View.VISIBLE)
            {
                Tag t = (Tag) v.getTag();
                // Numbers are stored from zero and shown from one. Tags numbered at or above
                // maxCountLimit show no text, so with a limit of 100 the labels run from 1 to 100.
                if (t.number < activity.maxCountLimit)
                    ((TextView) v).setText(String.valueOf(t.number + 1));
                else
                    ((TextView) v).setText(null);
            }
        }
    }

    /**
     * Only visible tag views are recolored, and the background's current drawable must be a
     * GradientDrawable for the cast to succeed.
     */
    protected final void colorTagStrokes()
    {
        for (int i = 0, n = frame.getChildCount(); i < n; i++)
        {
            View v = frame.getChildAt(i);

            if ((v instanceof TextView) && v.getVisibility() == View.VISIBLE)
            {
                Tag t = (Tag)v.getTag();

                // change tag background drawable according to user selected color
                Drawable background = v.getBackground();
                GradientDrawable gradientDrawable = (GradientDrawable)background.getCurrent();
                if (t.manuallyAdded) //manually added tag
                {
                    gradientDrawable.setStroke(1, preferences.getInt("color4", Color.YELLOW));
                }
                else
                {
                    // Detected tags cycle through three preference colors by row, so rows 0, 3 and
                    // 6 share color1. Manually added tags use color4 instead, and the defaults
                    // apply when a preference is unset.
                    switch (t.rowIndex % 3)
                    {
                        case 0:
                            gradientDrawable.setStroke(1, preferences.getInt("color1", Color.RED));
                            break;
                        case 1:
                            gradientDrawable.setStroke(1, preferences.getInt("color2", Color.BLUE));
                            break;
                        case 2:
                            gradientDrawable.setStroke(1, preferences.getInt("color3", Color.GREEN));
                            break;
                    }
                }
            }
        }
    }
}
