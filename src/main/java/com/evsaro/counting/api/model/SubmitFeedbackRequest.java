/*
 * Carries a feedback message with an optional image and text file name to the service. Each
 * constructor picks the request type: 17 for a session with a text file name, 16 for a session
 * without one, and 18 for an anonymous sender identified by app and device info. All three are
 * POSTs whose address comes from the endpoint table. The image is read and Base64-encoded in
 * prepare, on the worker thread, not in the constructor.
 */
package com.evsaro.counting.api.model;

import com.evsaro.counting.util.AppUtils;
import com.evsaro.countinglib.Tag;

import java.io.File;
import java.util.ArrayList;

public final class SubmitFeedbackRequest extends BaseRequestModel {
    @com.google.api.client.util.Key
    public String message;

    private File attachment; // Not necessary to have reference to image besides the name and the bytes.
    /**
     * This is the last path segment of the attachment, so /sdcard/shot.png gives shot.png; it
     * stays null without an attachment.
     */
    @com.google.api.client.util.Key
    public String fileName;
    /**
     * Filled only by prepare; it is null until then, and stays null when there is no attachment or
     * its bytes can't be read.
     */
    @com.google.api.client.util.Key
    public String base64Attachement;
    @com.google.api.client.util.Key
    public String textFileName;
    @com.google.api.client.util.Key
    public String textFileContentBase64Encoded;

    private ArrayList<Tag> tags;

    @com.google.api.client.util.Key
    public String deviceInfo;
    @com.google.api.client.util.Key
    public String appInfo;

    private int imageWidth;
    private int imageHeight;
    private boolean includeDeviceInfo;

    public SubmitFeedbackRequest(String sessionToken, String message, File attachment, String textFileName, ArrayList<Tag> tags, int imageWidth, int imageHeight, boolean includeDeviceInfo) {
        super(null ,sessionToken, 17);
        this.tags = tags;
        this.message = message;
        this.attachment = attachment;
        if (attachment != null) {
            this.fileName = this.attachment.getName();
        }
        this.textFileName = textFileName;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.includeDeviceInfo = includeDeviceInfo;
    }

    public SubmitFeedbackRequest(String sessionToken, String message, File attachment, ArrayList<Tag> tags, int imageWidth, int imageHeight, boolean includeDeviceInfo) {
        // No textFileName is taken here, so that field stays null in the body.
        super(null, sessionToken, 16);

        this.tags = tags;

        this.message = message;

        this.attachment = attachment;
        if (attachment != null) {
            this.fileName = this.attachment.getName();
        }
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.includeDeviceInfo = includeDeviceInfo;
    }

    public SubmitFeedbackRequest(String appInfo, String deviceInfo, String message, File attachment, String textFileName, ArrayList<Tag> tags, int imageWidth, int imageHeight, boolean includeDeviceInfo) {
        // There is no session token, so the session refresh never retries an anonymous request.
        super(null, null, 18);

        this.tags = tags;

        this.message = message;

        this.attachment = attachment;
        if (attachment != null) {
            this.fileName = this.attachment.getName();
        }

        this.textFileName = textFileName;
        this.appInfo = appInfo;
        this.deviceInfo = deviceInfo;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.includeDeviceInfo = includeDeviceInfo;
    }

    @Override
    public final void prepare() {
        super.prepare();

        byte[] imageBytes = null;
        if (attachment!=null) {
            // Reading happens on the worker thread right before sending; if readFileBytes returns
            // null, no attachment is sent.
            imageBytes = AppUtils.readFileBytes(attachment);
        }

        if (imageBytes != null) {
            // Base64 turns every 3 bytes into 4 characters, so a 300000 byte image becomes a
            // 400000 character string held alongside the bytes.
            base64Attachement = com.google.api.client.util.Base64.encodeBase64String(imageBytes);
        }

    }
}
