/*
 * Feedback screen hosted by MainActivity. The user types an issue, can attach a photo picked from
 * the gallery, and sends a message built as text with <br/> breaks through ApiService. The
 * activity's origin flags (main, edit, setup, save) and the arguments fromConfig, useImage and
 * "Error Code" decide the top bar labels, the back target, whether attachments show and which file
 * is sent. Unsent text and the image path go to Preferences when the view is destroyed, with keys
 * that include the email of a logged-in user, and come back when no error code is given. A send
 * result that arrives while the fragment is not resumed is held in response and error and reported
 * by onResume.
 */
package com.evsaro.counting.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsaro.counting.Activities.MainActivity;
import com.evsaro.counting.CountingManager;
import com.evsaro.counting.DialogHelper;
import com.evsaro.counting.api.ApiService;
import com.evsaro.counting.api.RequestWrapper;
import com.evsaro.counting.api.ResultCallback;
import com.evsaro.counting.data.model.BaseResponse;
import com.evsaro.counting.session.UserSession;
import com.evsaro.counting.util.AppUtils;
import com.evsaro.counting.util.Preferences;
import com.evsaro.counting.widget.TopBarController;
import com.evsaro.countpipes.R;

import java.io.File;

/**
 * Fragment responsible for the Feedback Screen UI.
 * Allows the user to send feedback to the server via {@link com.evsaro.counting.api.ApiService}
 */
public class FeedbackFragment extends Fragment implements View.OnClickListener, TopBarController.TopBarListener {

    /**
     * Host activity, set in onAttach. Its origin flags, tags, image size and radius index feed the
     * top bar, the request and the message.
     */
    private MainActivity mContext = null;

    /**
     * Scaled bitmap of the current attachment. When it is non-null a photo counts as attached,
     * which is how the attach button decides between removing and picking.
     */
    private Bitmap bmFeedback;
    private EditText mIssue = null;

    private EditText mEmailOrPhone = null;
    private ImageView mPhoto;
    private TextView mPhotoAttach;
    private TextView mFeedbackNoAttach;
    /**
     * Progress dialog shown while a request runs. The request callback closes it, and
     * onDestroyView dismisses it and clears this field.
     */
    private ProgressDialog mProgressDialog = null;
    /**
     * File sent with the request. On the edit, setup or save paths, or with error code 0,
     * sendFeedback replaces it with the file from exportResults.
     */
    private File feedbackImageFile;

    /**
     * -1 means no error code was passed. Any other value comes from the "Error Code" argument and
     * changes the message, draft saving and attachment visibility.
     */
    private int errorCode = -1;
    private boolean fromConfig;

    /**
     * Last request result and error, kept for onResume when the callback ran while the fragment
     * was not resumed. A non-null response also stops onDestroyView from saving the draft.
     */
    private BaseResponse response;
    private Throwable error;

    /**
     * Show an attachment on the image and set its bitmap to a small size
     */
    private void showAttachment(File file) {
        // The file is recorded before decoding, so it stays set for the request even if no bitmap
        // can be made.
        feedbackImageFile = file;
        int[] margins = new int[1];
        Bitmap bmImage = AppUtils.decodeSampledBitmap(file.getPath(), margins);

        // Create a smaller bitmap to be sent for the feedback
        if (bmImage != null) {
            int width = bmImage.getWidth();
            int height = bmImage.getHeight();
            // Wider images are scaled to 512 pixels wide, keeping the aspect ratio. For example,
            // 2048x1536 gives a ratio of 0.25 and a 512x384 result. Images 512 wide or less keep
            // their size.
            if (width > 512) {
                double ratio = 512.0 / width;
                int newHeight = (int) (height * ratio);

                bmImage = Bitmap.createScaledBitmap(bmImage, 512, newHeight, true);
            }

            mPhoto.setImageBitmap(bmImage);
            mPhotoAttach.setText(getString(R.string.remove_photo));
            bmFeedback = bmImage;
        }
    }

    private void sendFeedback(String phrase) {
        ApiService service = new ApiService(mContext);

        // Indeterminate and not cancelable, so the screen stays blocked until the callback or
        // onDestroyView closes it.
        mProgressDialog = ProgressDialog.show(mContext, getString(R.string.sending),
                getString(R.string.minutes), true, false);

        //Create and send feedback query
        RequestWrapper requestWrapper;
        // Building the request can run out of memory. In that case the progress dialog is closed,
        // an error alert is shown and nothing is sent.
        try {
            // These paths attach the .cnt from exportResults instead of the user's image and pass
            // false as the last flag.
            if (mContext.bFromEdit || mContext.bFromSetup || mContext.bFromSave || errorCode == 0) {
                feedbackImageFile = AppUtils.exportResults(mContext);
                requestWrapper = service.createFeedbackRequest(phrase, feedbackImageFile, "unknown_filename", mContext.tags, mContext.imageWidth, mContext.imageHeight, false);
            } else
                requestWrapper = service.createFeedbackRequest(phrase, feedbackImageFile, "unknown_filename", mContext.tags, mContext.imageWidth, mContext.imageHeight, true);
        } catch (OutOfMemoryError error) {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            new AlertDialog.Builder(mContext)
                    .setTitle(getString(R.string.error))
                    .setMessage(getString(R.string.error_request))
                    .setNeutralButton("Ok", null)
                    .show();
            return;
        }
        service.execute(requestWrapper, new ResultCallback() {
            @Override
            public void onResult(BaseResponse result, Throwable e) {
                // Stored before the resumed check, so a fragment in the background can still
                // report this result from onResume.
                response = result;
                FeedbackFragment.this.error = e;

                if (!isResumed()) {
                    Log.d("Feedback", "Request finished while in background");
                    // Closed now, so it does not block the screen when the user returns.
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }
                    return;
                }
                // Reported here, so onResume does not report it again.
                FeedbackFragment.this.error = null;

                // Success clears the saved draft, thanks the user and leaves the screen. Errors
                // show one message for out-of-memory and another for every other failure. In each
                // case the progress dialog is closed last.
                if (e instanceof OutOfMemoryError) {
                    DialogHelper.showDialog(mContext, "", getString(R.string.error_request), true);
                } else if (e == null) {
                    clearSavedFeedback();
                    Log.d("Feedback", "Feedback Sent");
                    DialogHelper.showDialog(mContext, getString(R.string.feedback_success_4),
                            getString(R.string.feedback_success_5) + ' ' + getString(R.string.app_name) + ' ' + getString(R.string.better), false);
                    mContext.onBackPressed();
                } else {
                    DialogHelper.showDialog(mContext, "", getString(R.string.error_feedback), true);
                }
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
            }

        });
    }

    /**
     * Builds the feedback message and sends it
     */
    private void buildAndSend() {
        boolean bSuccess = true;
        // Without a network connection the user is told, and nothing is built or sent.
        if (!AppUtils.isNetworkAvailable(mContext)) {
            DialogHelper.showDialog(getActivity(),
                    getString(R.string.no_internet_connection_message1),
                    getString(R.string.no_internet_connection_message2),
                    false);
            bSuccess = false;
        }

        if (!bSuccess) {
            return;
        }

        String strConfiguration = AppUtils.getConfigVersion(mContext);
        String configurationFile = Preferences.getString(mContext, "__CONFIGURATION_FILE__", mContext.getString(R.string.config_filename));
        // The message lists, in fixed order: origin, displayed message, error code and error text,
        // user text, app and configuration versions, calibration range and, for guests, contact.
        // For example, with no error code it contains "Error code: -1" and "Error message: ---".
        String phrase = "Feedback message origin: ";

        if (fromConfig)
            phrase += "Sent by selecting the \"Contact Us\" option on the main screen<br/>";
        else
            phrase += "Sent by going to the \"Feedback\" screen<br/>";

        phrase += "User displayed message: ";
        String errorType = "---";
        // With an error code, the algorithm error text and CountingManager's last error are added.
        // With -1, both show ---.
        if (errorCode != -1) {
            phrase += getString(R.string.alg_error_message);
            errorType = CountingManager.getLastError();
            Log.d("Feedback Message", phrase);
        } else {
            phrase += "---";
        }
        phrase += "<br/>Error code: " + errorCode + "<br/>";
        phrase += "Error message: " + errorType + "<br/>";
        phrase += "User feedback: " + mIssue.getText().toString() + "<br/>";
        phrase += "Application version:1.0.236"
                + "<br/>Configuration file: " + configurationFile
                + "<br/>Configuration file version number: " + strConfiguration;
        phrase += "<br/>Calibration range: " + AppUtils.sizeCodeToLabel(mContext.radiusIndex);
        // Only guests are asked for contact details, which matches the field being visible only to
        // them in onViewCreated.
        if (!UserSession.getInstance().loggedIn) {
            phrase += "<br/>Email or phone(Optional): " + mEmailOrPhone.getText().toString();
        }
        // An empty issue asks for confirmation. Cancel does nothing, and send anyway sends the
        // message as built.
        if (mIssue.getText().toString().equals("")) {
            // Copied into a final local so the anonymous send anyway listener can capture the
            // message built so far.
            final String message = phrase;
            DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            };
            DialogInterface.OnClickListener sendAnywayListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    sendFeedback(message);
                }
            };
            final Context ctx = mContext;
            String title = ctx.getString(R.string.send_feedback);
            String sendQuestion = ctx.getString(R.string.send_feedback_question);
            String sendAnwyay = ctx.getString(R.string.send_anyway);

            // The Cancel label sits on the positive button and send anyway on the neutral one.
            // Only the neutral button sends.
            new android.app.AlertDialog.Builder(ctx)
                    .setMessage(sendQuestion)
                    .setTitle(title)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setCancelable(true)
                    .setPositiveButton(ctx.getString(R.string.cancel), okListener)
                    .setNeutralButton(sendAnwyay, sendAnywayListener)
                    .show();
        } else {
            sendFeedback(phrase);
        }
    }

    /**
     * Removes the saved feedback text and image path, per user when logged in
     */
    private void clearSavedFeedback() {
        // These keys must match the ones onDestroyView writes and onViewCreated reads: plain keys
        // for guests, and key plus email for logged-in users.
        if (!UserSession.getInstance().loggedIn) {
            Preferences.remove(mContext, "feedback_saved");
            Preferences.remove(mContext, "image_saved");
        } else {
            Preferences.remove(mContext, "feedback_saved" + UserSession.getInstance().email);
            Preferences.remove(mContext, "image_saved" + UserSession.getInstance().email);
        }
    }

    /// TopBar Stuff
    @Override // TopBarListener
    public final void onBackClicked() {
        AppUtils.hideKeyboard(mIssue);

        // The origin flags are checked in order, so the first one that is set wins. If none is
        // set, the back click does nothing.
        if (mContext.bFromMain) {
            mContext.showWelcomeFragment();
        } else if (mContext.bFromEdit) {
            mContext.openEditFragment();
        } else if (mContext.bFromSetup) {
            mContext.openCountingFragment();
        } else if (mContext.bFromSave) {
            mContext.openSaveFragment();
        }
    }

    @Override // TopBarListener
    public final void onNextClicked() {
    }

    @Override // android.app.Fragment
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override // android.app.Fragment
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        switch (requestCode) {
            // Request code 1 is the gallery pick started by the attach button in onClick.
            case 1:
                if (Activity.RESULT_OK == resultCode) {
                    // The picked URI is resolved to a file path through the MediaStore DATA
                    // column. A null cursor, an empty result or a null path leaves the attachment
                    // unchanged.
                    Uri selectedImage = imageReturnedIntent.getData();

                    String[] filePathColumn = {MediaStore.Images.Media.DATA};

                    Cursor cursor = getActivity().getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                    if (cursor != null) {
                        String picturePath = null;

                        if (cursor.moveToFirst()) {
                            picturePath = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
                        }
                        cursor.close();
                        if (picturePath != null) {
                            showAttachment(new File(picturePath));
                        }
                    }
                }
                break;
        }
    }

    @Override // android.app.Fragment
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The cast requires the host to be a MainActivity. Every later use of mContext depends on
        // this assignment.
        mContext = (MainActivity) getActivity();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnAttach:
                // With a photo attached, the button removes it along with its saved path, but only
                // if the image view was showing a drawable. Without a photo, it opens the gallery
                // picker with request code 1.
                if (bmFeedback != null) {
                    boolean hadImage = mPhoto.getDrawable() != null;
                    bmFeedback = null;
                    feedbackImageFile = null;
                    mPhoto.setImageBitmap(bmFeedback);
                    mPhotoAttach.setText(R.string.attach_photo);
                    if (!UserSession.getInstance().loggedIn) {
                        if (hadImage)
                            Preferences.remove(mContext, "image_saved");
                    } else {
                        if (hadImage)
                            Preferences.remove(mContext, "image_saved" + UserSession.getInstance().email);
                    }
                } else {
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setType("image/*");
                    startActivityForResult(intent, 1);
                }
                break;

            case R.id.btnSend:
                buildAndSend();
                break;
        }
    }

    @Override // android.app.Fragment
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The instance is retained across configuration changes. Fields such as bmFeedback,
        // feedbackImageFile, response and error therefore survive the activity being recreated.
        setRetainInstance(true);
    }

    @Override // android.app.Fragment
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_feedback, container, false);
    }

    @Override // android.app.Fragment
    public void onDestroy() {
        if (bmFeedback != null && !bmFeedback.isRecycled()) {
            bmFeedback = null;
        }
        super.onDestroy();
    }

    @Override // android.app.Fragment
    public void onDestroyView() {
        super.onDestroyView();
        // The draft is saved only while no result has arrived and no error code was given, so
        // error reports and sent feedback are never restored as drafts.
        if (response == null && errorCode == -1) {
            if (!UserSession.getInstance().loggedIn) {
                Preferences.putString(mContext, "feedback_saved", mIssue.getText().toString());

                if (bmFeedback != null) {
                    // feedbackImageFile is non-null whenever bmFeedback is, because showAttachment
                    // sets the file before the bitmap and onClick clears both together.
                    Preferences.putString(mContext, "image_saved", feedbackImageFile.getAbsolutePath());
                }
            } else {
                Preferences.putString(mContext, "feedback_saved" + UserSession.getInstance().email, mIssue.getText().toString());

                if (bmFeedback != null) {
                    Preferences.putString(mContext, "image_saved"
                            + UserSession.getInstance().email, feedbackImageFile.getAbsolutePath());
                }
            }
        }
        // Setting the field to null lets the request callback skip a dialog that is already
        // closed.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    @Override // android.app.Fragment
    public void onResume() {
        super.onResume();

        // Reports a result that arrived while the fragment was in the background, the same way the
        // callback would, and then clears both fields so it is shown only once.
        if (error != null) {
            if (error instanceof OutOfMemoryError) {
                DialogHelper.showDialog(mContext, "", getString(R.string.error_request), true);
            } else {
                DialogHelper.showDialog(mContext, "", getString(R.string.error_feedback), true);
            }
        } else if (response != null) {
            clearSavedFeedback();
            DialogHelper.showDialog(mContext, getString(R.string.feedback_success_4),
                    getString(R.string.feedback_success_5) + ' ' + getString(R.string.app_name) + ' '
                            + getString(R.string.better), false);
            mContext.onBackPressed();
        }
        error = null;
        response = null;
    }

    @Override // android.app.Fragment
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override // android.app.Fragment
    public void onStart() {
        super.onStart();
        // A new top bar controller is created on every start and stored on the activity, so this
        // fragment's listener and labels replace those of any earlier screen.
        mContext.topBarController = new TopBarController(getView().findViewById(R.id.topBar));

        // The arguments bundle must be set, because fromConfig is read from it below without a
        // null check.
        Bundle args = getArguments();

        // Setup topbar
        TopBarController topBar = mContext.topBarController;
        if (mContext.bFromMain) {
            String label;

            // From the main screen, fromConfig picks the custom configuration title. The other
            // origins use the feedback title, each with its own back label.
            if (args.getBoolean("fromConfig")) {
                label = getString(R.string.custom_configuration);
            } else {
                label = getString(R.string.your_feedback);
            }
            topBar.setLabels(getString(R.string.main), label, getString(R.string.send));
        } else if (mContext.bFromEdit) {
            topBar.setLabels(getString(R.string.edit), getString(R.string.your_feedback), getString(R.string.send));
        } else if (mContext.bFromSetup) {
            topBar.setLabels(getString(R.string.setup), getString(R.string.your_feedback), getString(R.string.send));
        } else if (mContext.bFromSave) {
            topBar.setLabels(getString(R.string.save), getString(R.string.your_feedback), getString(R.string.send));
        }
        topBar.listener = this;
        topBar.getLabel(0).setVisibility(View.VISIBLE);
        topBar.getLabel(2).setVisibility(View.VISIBLE);
        // Clearing the compound drawables leaves the send label as plain text. A click on it takes
        // the same path as the Send button.
        topBar.getLabel(2).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        topBar.getLabel(2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buildAndSend();
            }
        });
        topBar.setBarVisibility(View.VISIBLE);
        // Read here, before any send, so buildAndSend and the headers use the current argument.
        fromConfig = args.getBoolean("fromConfig");
        if (fromConfig) {
            TextView header = ((TextView) getView().findViewById(R.id.txtFeedbackHeader));
            header.setText(getString(R.string.feedback_header_config));
            TextView subHeader = ((TextView) getView().findViewById(R.id.tell_us_feedback));
            subHeader.setText(getString(R.string.feedback_subheader_config));
        }
    }

    @Override // android.app.Fragment
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mPhotoAttach = (TextView) view.findViewById(R.id.btnAttach);
        mPhoto = (ImageView) view.findViewById(R.id.imageFeedbackID);
        mIssue = (EditText) view.findViewById(R.id.txtIssue);
        mEmailOrPhone = (EditText) view.findViewById(R.id.emailOrPhoneField);
        mFeedbackNoAttach = (TextView) view.findViewById(R.id.txtFeedbackNoAttach);
        mEmailOrPhone.setVisibility(UserSession.getInstance().loggedIn ? View.GONE : View.VISIBLE);

        TextView tvHeader = ((TextView) view.findViewById(R.id.txtFeedbackHeader));
        tvHeader.setText(String.format(getString(R.string.feedback_header), getString(R.string.app_name)));

        Bundle args = getArguments();

        // When useImage is set and the activity has an image, that image is attached and the
        // attach button is hidden, so the image cannot be removed.
        if (mContext.imageFile != null && args.getBoolean("useImage")) {
            showAttachment(mContext.imageFile);
            mPhotoAttach.setVisibility(View.GONE);
        } else {
            mPhotoAttach.setText(getString(R.string.attach_photo));
            mPhotoAttach.setVisibility(View.VISIBLE);
        }

        // Reset before reading, so a missing argument or bundle gives -1.
        errorCode = -1;
        if (args != null) {
            errorCode = args.getInt("Error Code", -1);
        }
        String feedbackStr = CountingManager.getLastError();
        String feedbackFilePath = (mContext.imageFile != null ? mContext.imageFile.getPath() : null);

        // With an error code and a recorded last error, a preset issue text is filled in and the
        // activity image, if there is one, is attached.
        if (errorCode != -1 && feedbackStr != null) {
            mIssue.setText(getString(R.string.error_message_1));
            if (feedbackFilePath != null)
                showAttachment(new File(feedbackFilePath));
        }

        view.findViewById(R.id.btnSend).setOnClickListener(this);
        view.findViewById(R.id.btnAttach).setOnClickListener(this);

        // The draft is restored only when there is no error code, using the same keys that
        // onDestroyView writes. A saved image path replaces any attachment made above.
        if (errorCode == -1) {
            String feedbackSaved;
            String feedbackImageSaved;

            if (!UserSession.getInstance().loggedIn) {
                feedbackSaved = Preferences.getString(mContext, "feedback_saved", null);
                feedbackImageSaved = Preferences.getString(mContext, "image_saved", null);
            } else {
                feedbackSaved = Preferences.getString(mContext, "feedback_saved"
                        + UserSession.getInstance().email, null);

                feedbackImageSaved = Preferences.getString(mContext, "image_saved"
                        + UserSession.getInstance().email, null);
            }

            if (feedbackSaved != null) {
                mIssue.setText(feedbackSaved);
            }

            if (feedbackImageSaved != null) {
                showAttachment(new File(feedbackImageSaved));
            }
        }
        // Attachments are hidden when coming from edit, setup or save, unless the error code is 0
        if (mContext.bFromEdit || mContext.bFromSetup || mContext.bFromSave) {
            // With error code 0, the attachment views keep the state set above.
            if (errorCode == 0) return;
            mPhotoAttach.setVisibility(View.GONE);
            mPhoto.setVisibility(View.GONE);
            mFeedbackNoAttach.setVisibility(View.VISIBLE);
        }
    }
}
