/*
 * Bridges the app to a native counting library that is loaded when the class is first used. init
 * must run before count: it reads the configuration file name from preferences, falling back to a
 * string resource, and builds the data path and the model path. The model path points at a
 * per-user directory only when a session is logged in. count flattens the photo and the optional
 * mask into ARGB int arrays and passes them to the native doCount, together with these paths and
 * the size limits, then returns its int result.
 */
package com.evsaro.counting;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.evsaro.counting.session.UserSession;
import com.evsaro.counting.util.ContentFileStore;
import com.evsaro.counting.util.Preferences;
import com.evsaro.countpipes.R;

import java.io.File;

public class CountingManager {
    private static String configName;
    private static String dataPath;
    private static String modelPath;

    static {
        // Loaded before the counting library so that its C++ runtime is already in the process.
        System.loadLibrary("gnustl_shared");
        System.loadLibrary("counting");
    }

    private static native int doCount(int[] pixels, int height, int width, int[] mask, String configFile, String dataPath, String modelPath, String maskFile, int memLimit, int minSize, int optimalSize, int maxSize);

    public static native int getResults(int[] xs, int[] ys, int[] radii, int[] levels);

    public static native String getLastError();

    public static native int getLastErrorType();

    public static native String encryptString(String s);

    public static native String decryptString(String s);

    /**
     * Call init first; otherwise configName is null and the config path ends in "null". maskFile
     * must not be null.
     */
    public static int count(Bitmap bitmap, Bitmap maskBitmap, File configDir, File maskFile, int memLimit, int minSize, int optimalSize, int maxSize) {
        Log.d("app", "Count started with config: " + configName);
        int[] maskPixels = null;

        // One int per pixel, read row by row with the bitmap width as the stride, so a 640x480
        // photo gives 307200 entries.
        int[] pixels = new int[bitmap.getWidth()*bitmap.getHeight()];

        if (maskBitmap != null) {
            // The mask is always read as a fixed 1024x1024 area, the size MaskPainter draws, so
            // maskBitmap must be at least that large or getPixels throws.
            maskPixels = new int[1024*1024];
        }

        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

        if (maskBitmap != null) {
            maskBitmap.getPixels(maskPixels, 0, 1024, 0, 0, 1024, 1024);
        }

        // The mask file path is passed only if the file exists, otherwise null.
        int res =  doCount(pixels, bitmap.getHeight(), bitmap.getWidth(), maskPixels, new File(configDir, configName).getAbsolutePath(), dataPath, modelPath, maskFile.exists() ? maskFile.getAbsolutePath() : null, memLimit, minSize, optimalSize, maxSize);
        Log.d("CountingManager", "Count finished");
        return res;
    }

    public static String encryptText(String str) {
        return encryptString(str);
    }

    public static boolean init(Context c) {
        // The Context is cast to Activity, so init must be given an Activity.
        configName = Preferences.getString((Activity)c, "__CONFIGURATION_FILE__", c.getString(R.string.config_filename));
        c.getResources().getStringArray(R.array.cascades_filenames);
        dataPath = c.getApplicationInfo().dataDir + ContentFileStore.unregisteredPath;

        if (UserSession.getInstance().loggedIn) {
            modelPath = c.getApplicationInfo().dataDir + ContentFileStore.registeredPath + UserSession.getInstance().email;
        } else {
            // Without a logged-in session the model path is empty rather than null.
            modelPath = "";
        }

        return true;
    }
}
