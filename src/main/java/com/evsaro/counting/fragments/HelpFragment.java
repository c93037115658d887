/*
 * Shows a help image picked by the screen that opened help, and goes back to that screen. The
 * activity is captured in onCreate, which runs before onViewCreated uses it. onViewCreated reads
 * the activity's bFromMain, bFromEdit, bFromSetup and bFromSave flags, labels the top bar and
 * loads the matching asset bitmap. onBackClicked tests the same flags to reopen the caller.
 */
package com.evsaro.counting.fragments;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evsaro.counting.Activities.MainActivity;
import com.evsaro.counting.util.AppUtils;
import com.evsaro.counting.widget.TopBarController;
import com.evsaro.countpipes.R;

public final class HelpFragment extends Fragment implements TopBarController.TopBarListener {
    private MainActivity activity = null;
    private Bitmap helpBitmap;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = (MainActivity) getActivity();
    }

    @Nullable
    @Override
    public final View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_help, container, false);
    }

    @Override
    public final void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ImageView imageView = (ImageView) view.findViewById(R.id.helpImageView);
        activity.topBarController = new TopBarController(view.findViewById(R.id.topBar));
        TopBarController topBarController = activity.topBarController;
        topBarController.setBarVisibility(View.VISIBLE);
        try {
            // The first true flag wins. onBackClicked checks the flags in the same order, so the
            // image and the back target always agree.
            if (activity.bFromMain) {
                topBarController.setLabelsWithNext(getString(R.string.main), getString(R.string.help), null);
                helpBitmap = AppUtils.loadAssetBitmap(activity, "Help1.png");
            } else if (activity.bFromEdit) {
                topBarController.setLabelsWithNext(getString(R.string.edit), getString(R.string.help), null);
                helpBitmap = AppUtils.loadAssetBitmap(activity, "Help2-edit.png");
            } else if (activity.bFromSetup) {
                topBarController.setLabelsWithNext(getString(R.string.setup), getString(R.string.help), null);
                helpBitmap = AppUtils.loadAssetBitmap(activity, "Help2-setup.png");
            } else if (activity.bFromSave) {
                topBarController.setLabelsWithNext(getString(R.string.save), getString(R.string.help), null);
                helpBitmap = AppUtils.loadAssetBitmap(activity, "Help3.png");
            }

            // The width is fixed at 512 and the height keeps the aspect ratio: a 1024x2048 bitmap
            // gives a factor of 0.5 and a 512x1024 image. If no flag is set, helpBitmap stays
            // null, getWidth throws, and the catch below leaves the image empty.
            Double scaleFactor = 512.0 / (double) helpBitmap.getWidth();
            int scaledHeight = (int) ((double) helpBitmap.getHeight() * scaleFactor);
            imageView.setImageBitmap(Bitmap.createScaledBitmap(helpBitmap, 512, scaledHeight, true));

            topBarController.getLabel(0).setVisibility(View.VISIBLE);
            topBarController.getLabel(2).setVisibility(View.INVISIBLE);
            // This is reached only after the image is set, so any failure above leaves this
            // fragment unregistered as the top bar listener.
            topBarController.listener = this;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onBackClicked() {
        // If no flag is set, none of these branches runs and back does nothing.
        if (activity.bFromMain)
            activity.showWelcomeFragment();
        else if (activity.bFromEdit)
            activity.openEditFragment();
        else if (activity.bFromSetup)
            activity.openCountingFragment();
        else if (activity.bFromSave)
            activity.openSaveFragment();

    }

    @Override
    public final void onNextClicked() {

    }
}
