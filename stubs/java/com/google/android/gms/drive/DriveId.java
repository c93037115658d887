// Stand-in for Google Play services' DriveId: a file's or folder's path in the drive folder ("" the root).
package com.google.android.gms.drive;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class DriveId implements Parcelable {

    static final DriveId ROOT = new DriveId("", 1);

    final String path;
    /** 1 for a folder, 0 for a file. */
    public final int e;

    /** The id of the file (kind 0) or folder (kind 1) at this path in the drive folder, e.g. "App/photo.jpg". */
    public DriveId(String path, int kind) {
        this.path = path;
        this.e = kind;
    }

    /** The folder this id names. */
    public e a() {
        return new e(this);
    }

    File file(GoogleApiClient client) {
        return new File(new File(client.getContext().getFilesDir(), "cloud/drive"), path);
    }

    DriveId child(String name, boolean folder) {
        return new DriveId(path.isEmpty() ? name : path + "/" + name, folder ? 1 : 0);
    }

    DriveId parent() {
        int slash = path.lastIndexOf('/');
        return path.isEmpty() ? null : slash < 0 ? ROOT : new DriveId(path.substring(0, slash), 1);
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
        return other instanceof DriveId && ((DriveId) other).path.equals(path) && ((DriveId) other).e == e;
    }

    @Override
    public int hashCode() {
        return path.hashCode() * 2 + e;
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
        out.writeInt(e);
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
