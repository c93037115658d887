// Stand-in for Google Play services' Metadata of a drive file or folder, read from the drive folder.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.File;
import java.net.URLConnection;

public final class i {

    private final DriveId id;
    private final String title;
    private final String mimeType;

    i(GoogleApiClient client, DriveId id) {
        File file = id.file(client);
        this.id = id;
        this.title = file.getName();
        if (file.isDirectory()) {
            mimeType = "application/vnd.google-apps.folder";
        } else if (title.endsWith(".cnt")) {
            // a .cnt file is a zip archive, and is uploaded as one
            mimeType = "application/zip";
        } else {
            String guessed = URLConnection.guessContentTypeFromName(title);
            mimeType = guessed != null ? guessed : "application/octet-stream";
        }
    }

    /** The id. */
    public DriveId a() {
        return id;
    }

    /** The title. */
    public String b() {
        return title;
    }

    /** Whether it is trashed; the drive folder has no trash. */
    public boolean c() {
        return false;
    }

    /** The value of a field: "title", "mimeType" or "parents" (the parent's id). */
    @SuppressWarnings("unchecked")
    public <T> T a(MetadataField<T> field) {
        switch (field.name) {
            case "title":
                return (T) title;
            case "mimeType":
                return (T) mimeType;
            case "parents":
                return (T) id.parent();
            default:
                throw new IllegalArgumentException(field.name);
        }
    }
}
