/*
 * Carries one tutorial page's title, description, image resource, padding values and hide-image
 * flag, and can be written to and rebuilt from a Parcel so it travels in intents and fragment
 * arguments.
 */
package com.evsaro.counting.Tutorial;

import android.os.Parcel;
import android.os.Parcelable;

public final class TutorialItem implements Parcelable {

    String title;
    String description;
    private int type;
    int imageResId = -1;
    private int padTop = -1;
    private int padBottom = -1;
    private int padHorizontal = -1;
    boolean hideImage = false;

    public TutorialItem(String title, String description) {
        this.title = title;
        this.description = description;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Changing one order without the
     * other shifts every later value.
     */
    protected TutorialItem(Parcel in) {
        title = in.readString();
        description = in.readString();
        type = in.readInt();
        imageResId = in.readInt();
        padTop = in.readInt();
        padBottom = in.readInt();
        padHorizontal = in.readInt();
        hideImage = in.readInt()==1;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeInt(type);
        dest.writeInt(imageResId);
        dest.writeInt(padTop);
        dest.writeInt(padBottom);
        dest.writeInt(padHorizontal);
        // The boolean is stored as 1 or 0 and read back as true only for 1.
        dest.writeInt(hideImage ? 1 : 0);
    }

    public static final Creator<TutorialItem> CREATOR = new Creator<TutorialItem>() {
        @Override
        public TutorialItem createFromParcel(Parcel in) {
            return new TutorialItem(in);
        }

        @Override
        public TutorialItem[] newArray(int size) {
            return new TutorialItem[size];
        }
    };
}
