// Stand-in for Google Play services' Metadata of a drive file or folder, read from the drive folder.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.metadata.MetadataField;

import java.io.File;
import java.net.URLConnection;

public final class Metadata {

    private final DriveId id;
    private final String title;
    private final String mimeType;

    Metadata(GoogleApiClient client, DriveId id) {
        File file = id.file(client);
        this.id = id;
        this.title = file.getName();
        if (file.isDirectory()) {
            mimeType = "application/vnd.google-apps.folder";
        } else if (title.endsWith(".cnt")) {
            // a .cnt file is a zip archive, and is uploaded as one
            mimeType = "application/zip";
        } else {
            // The type is guessed from the name here, while the library's metadata holds the type
            // the file was created with.
            String guessed = URLConnection.guessContentTypeFromName(title);
            mimeType = guessed != null ? guessed : "application/octet-stream";
        }
    }

    public DriveId getDriveId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getMimeType() {
        return mimeType;
    }

    /** Whether it is trashed; the drive folder has no trash. */
    public boolean isTrashed() {
        return false;
    }

    /** The stand-in's value of a field for a query's filters: "title", "mimeType" or "parents" (the parent's id). */
    @SuppressWarnings("unchecked")
    public <T> T get(MetadataField<T> field) {
        switch (field.getName()) {
            case "title":
                return (T) title;
            case "mimeType":
                return (T) mimeType;
            case "parents":
                return (T) id.parent();
            default:
                throw new IllegalArgumentException(field.getName());
        }
    }
}
