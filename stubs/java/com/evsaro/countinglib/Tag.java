// Stand-in for the counting library's Tag: one counted object, in fractions of the image.
package com.evsaro.countinglib;

import android.os.Parcel;
import android.os.Parcelable;

public class Tag implements Parcelable, Comparable<Tag> {
    /** Height of one row band, as a fraction of the image height. */
    public static float GRID_ROW_HEIGHT = 0.1F;

    // x is a fraction of the image width; y and radius are fractions of the image height.
    public float x;
    public float y;
    public float radius;
    public int cluster;
    public int number;
    public int rowIndex;
    public boolean visible = true;
    public boolean manuallyAdded;

    public Tag(float x, float y, float radius, int cluster) {
        this.x = x;
        this.y = y;
        this.radius = radius;
        this.cluster = cluster;
    }

    public Tag(float x, float y, float radius, int cluster, int number, boolean visible) {
        this(x, y, radius, cluster);
        this.number = number;
        this.visible = visible;
    }

    private Tag(Parcel in) {
        this(in.readFloat(), in.readFloat(), in.readFloat(), in.readInt(), in.readInt(), in.readInt() != 0);
        rowIndex = in.readInt();
        manuallyAdded = in.readInt() != 0;
    }

    /** Orders by row band of GRID_ROW_HEIGHT, then by x; both tags get their row index. */
    @Override
    public int compareTo(Tag other) {
        rowIndex = (int) Math.floor(y / GRID_ROW_HEIGHT);
        other.rowIndex = (int) Math.floor(other.y / GRID_ROW_HEIGHT);
        if (rowIndex != other.rowIndex) {
            return rowIndex < other.rowIndex ? -1 : 1;
        }
        return Float.compare(x, other.x);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeFloat(x);
        out.writeFloat(y);
        out.writeFloat(radius);
        out.writeInt(cluster);
        out.writeInt(number);
        out.writeInt(visible ? 1 : 0);
        out.writeInt(rowIndex);
        out.writeInt(manuallyAdded ? 1 : 0);
    }

    public static final Creator<Tag> CREATOR = new Creator<Tag>() {
        @Override
        public Tag createFromParcel(Parcel in) {
            return new Tag(in);
        }

        @Override
        public Tag[] newArray(int size) {
            return new Tag[size];
        }
    };
}
