// Stand-in for Google Play services' DriveId: a file's or folder's path in the drive folder ("" the root).
package com.google.android.gms.drive;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class DriveId implements Parcelable {

    public static final int RESOURCE_TYPE_FILE = 0;
    public static final int RESOURCE_TYPE_FOLDER = 1;

    static final DriveId ROOT = new DriveId("", RESOURCE_TYPE_FOLDER);

    /**
     * In this stub the id is this path; the library's ids are resource ids issued by the Drive
     * service, not paths.
     */
    final String path;
    private final int resourceType;

    /** The stand-in's id of the file or folder at this path in the drive folder, e.g. "App/photo.jpg". */
    public DriveId(String path, int resourceType) {
        this.path = path;
        this.resourceType = resourceType;
    }

    public int getResourceType() {
        return resourceType;
    }

    /** The folder this id names. */
    public DriveFolder asDriveFolder() {
        // No type check here, so a file's id also gives a folder; the library throws for an id
        // that names a file.
        return new DriveFolder(this);
    }

    /** The file this id names. */
    public DriveFile asDriveFile() {
        if (resourceType == RESOURCE_TYPE_FOLDER) {
            throw new IllegalStateException("This DriveId corresponds to a folder. Call asDriveFolder instead.");
        }
        return new DriveFile(this);
    }

    File file(GoogleApiClient client) {
        return new File(new File(client.getContext().getFilesDir(), "cloud/drive"), path);
    }

    DriveId child(String name, boolean folder) {
        return new DriveId(path.isEmpty() ? name : path + "/" + name, folder ? RESOURCE_TYPE_FOLDER : RESOURCE_TYPE_FILE);
    }

    DriveId parent() {
        int slash = path.lastIndexOf('/');
        return path.isEmpty() ? null : slash < 0 ? ROOT : new DriveId(path.substring(0, slash), RESOURCE_TYPE_FOLDER);
    }

    List<DriveId> children(GoogleApiClient client) {
        List<DriveId> children = new ArrayList<>();
        File[] files = file(client).listFiles();
        if (files != null) {
            for (File child : files) {
                children.add(child(child.getName(), child.isDirectory()));
            }
        }
        return children;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DriveId && ((DriveId) other).path.equals(path) && ((DriveId) other).resourceType == resourceType;
    }

    @Override
    public int hashCode() {
        return path.hashCode() * 2 + resourceType;
    }

    @Override
    public String toString() {
        return "DriveId{" + path + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(path);
        out.writeInt(resourceType);
    }

    public static final Creator<DriveId> CREATOR = new Creator<DriveId>() {
        @Override
        public DriveId createFromParcel(Parcel in) {
            return new DriveId(in.readString(), in.readInt());
        }

        @Override
        public DriveId[] newArray(int size) {
            return new DriveId[size];
        }
    };
}
