/*
 * Describes one stored content file and mirrors its user settings in Preferences. The constructor
 * reads the enabled flag and title from keys built from the custom flag, the current UserSession
 * email and editBundle. Unless the item is external, it also finds the file's directory and
 * thumbnail. It then derives a fallback title, writes the title back and marks the item selected
 * when its name equals selectedPath. setEnabled writes the same keys the constructor reads.
 */
package com.evsaro.counting.session;

import android.app.Activity;
import android.content.Context;

import com.evsaro.counting.util.AppUtils;
import com.evsaro.counting.util.ContentFileStore;
import com.evsaro.counting.util.Preferences;

import java.io.File;

public class StoredItem {
    public String fileName;
    public String title;
    public boolean system;
    public boolean enabled;
    public boolean selected;
    public String thumbnailPath;
    public boolean external;
    private String directory;
    /**
     * Must be an Activity, because every Preferences call casts it.
     */
    private Context context;

    public StoredItem(final String path, final boolean custom, final Context context, final String selectedPath, final boolean editBundle, boolean external) {
        this.context = context;
        this.fileName = path;
        // The custom argument is stored as system; setEnabled uses it to pick the same key scheme
        // as the constructor.
        this.system = custom;

        // Load configuration for this item:
        if (custom) {
            // Custom items use "__SYSTEM__" plus path, prefixed by the user email when editBundle
            // is set; other items put the email between "__SYSTEM__" and path.
            if (!editBundle) {
                this.enabled = Preferences.getBoolean((Activity) context, "__SYSTEM__" + path, true);
            } else {
                this.enabled = Preferences.getBoolean((Activity) context, UserSession.getInstance().email + "__SYSTEM__" + path, true);
            }
        } else {
            this.enabled = Preferences.getBoolean((Activity) context, "__SYSTEM__" + UserSession.getInstance().email + path, true);
        }

        // Load edited title for the item:
        if (custom) {
            this.title = Preferences.getString((Activity) context, "__EDIT__" + path, path);
        } else {
            this.title = Preferences.getString((Activity) context, UserSession.getInstance().email + path, path);
        }

        this.external = external;
        // External items get an empty directory, the raw path as title and no thumbnail lookup, so
        // thumbnailPath stays null.
        if (external) {
            this.directory = "";
            this.title = path;
        } else {
            /* System bundles are stored in different location */
            if (!custom) {
                this.directory = context.getApplicationInfo().dataDir + ContentFileStore.registeredPath + UserSession.getInstance().email;
            } else {
                this.directory = context.getApplicationInfo().dataDir + ContentFileStore.unregisteredPath;
            }
            String target = this.directory + "/" + this.fileName;

            // Get the thumbnail
            String thumbnailPath = target.substring(0, target.lastIndexOf('.')) + ".png";
            // Example: target ".../12_Pipes.cbz" looks for ".../12_Pipes.png"; when that file is
            // absent, the result of extractThumbnailToPng is used instead.
            File thumbnailFile = new File(thumbnailPath);
            if (thumbnailFile.exists())
                this.thumbnailPath = thumbnailPath;
            else
                this.thumbnailPath = AppUtils.extractThumbnailToPng(target);
        }

        // Fallback title if none is set
        if (this.title.equals(this.fileName)) {
            // Runs when no edited title was stored (the default equals the path) or the item is
            // external. Example: "12_Pipes.cbz" splits to "12_Pipes", and the text after the first
            // underscore gives "Pipes"; with no underscore indexOf returns -1 and the whole part
            // is kept.
            String[] title = this.fileName.split("\\.");
            this.title = title[0].substring(title[0].indexOf("_") + 1);
        }

        //update title in sharedPreferences
        if (custom) {
            // Storing the result means later constructions read this title rather than the path,
            // so they usually skip the fallback.
            Preferences.putString((Activity) context, "__EDIT__" + path, this.title);
        } else {
            Preferences.putString((Activity) context, UserSession.getInstance().email + path, this.title);
        }

        // selectedPath must be non-null; selection compares file names only.
        this.selected = selectedPath.equals(this.fileName);
    }

    /**
     * editBundle matters only for system items and must match the value used at construction, or
     * the flag is written under a different key.
     */
    public void setEnabled(boolean enabled, boolean editBundle) {
        this.enabled = enabled;
        if (this.system) {
            if (!editBundle) {
                Preferences.putBoolean((Activity) this.context, "__SYSTEM__" + this.fileName, enabled);
            } else {
                Preferences.putBoolean((Activity) this.context, UserSession.getInstance().email + "__SYSTEM__" + this.fileName, enabled);
            }
        } else {
            Preferences.putBoolean((Activity) this.context, "__SYSTEM__" + UserSession.getInstance().email + this.fileName, enabled);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o != null && StoredItem.class.isAssignableFrom(o.getClass())) {
        StoredItem item = (StoredItem) o;

        // Items are equal when both file name and directory match, so the same name in registered
        // and unregistered storage stays distinct.
        return (item.fileName.equals(this.fileName) && item.directory.equals(this.directory));
        }

        return false;
    }
}
