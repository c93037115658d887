/*
 * Stores the app's counting documents as files under the application data directory: one shared
 * folder for bundled and unregistered files, and one folder per signed-in user's email for
 * registered files. Every method rebuilds the folder path from the data dir, a path constant and,
 * for the registered case, the current UserSession email, so that email must be set before any
 * registered call. copyAssetsToDataDir seeds the shared folder from the dv1, dv2 and dv3 assets
 * and replaces older copies by comparing their JSON timestamp. saveFile writes Base64-decoded
 * content into a folder. listFileInfos and buildFileInfo read the files back as FileInfo records
 * with type, owner and timestamp.
 */
package com.evsaro.counting.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Base64InputStream;
import android.util.Log;

import com.evsaro.countpipes.R;
import com.evsaro.countinglib.FileTimestampData;
import com.evsaro.counting.data.model.FileInfo;
import com.evsaro.counting.data.model.FileInfoWithDbId;
import com.evsaro.counting.data.model.FilesInfoListResponse;
import com.evsaro.counting.data.model.FilesInfoResponse;
import com.evsaro.counting.files.FileNames;
import com.evsaro.counting.session.UserSession;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public final class ContentFileStore {

    /**
     * Key of the timestamp in the file content
     */
    public static String timestampKey = "timestamp";

    // The app assets are loaded to this file path
    public static String unregisteredPath = "/Unregistered path";

    /**
     * Ends in a slash so the email is appended as a subfolder, e.g. dataDir + "/Registered path/"
     * + email; unregisteredPath has none because it names the folder itself.
     */
    public static String registeredPath = "/Registered path/";

    /**
     * Retrieve all file information from data directory
     *
     * @return Array with all file infos
     */
    public static FilesInfoResponse listFileInfos(Context context, boolean isRegistered) {
        FilesInfoResponse response = null;
        String files[];

        File dataDir;
        if (isRegistered)
            dataDir = new File(context.getApplicationInfo().dataDir + registeredPath + UserSession.getInstance().email);
        else
            dataDir = new File(context.getApplicationInfo().dataDir + unregisteredPath);

        // File.list() returns null when the folder is missing or is not a directory, and the
        // method then returns null rather than an empty response.
        files = dataDir.list();

        if (files != null) {
            response = new FilesInfoResponse(files.length);
            // No filter is applied, so each entry in the folder becomes a FileInfo at the index
            // list() gave it, and buildFileInfo reads the whole file to get its timestamp.
            for (int i = 0; i < files.length; ++i)
                response.FilesInfoV2[i] = buildFileInfo(files[i], context, isRegistered);
        }

        return response;
    }


    /**
     * Keep only the Dv2 entries of the incoming list
     */
    public static FilesInfoResponse filterDv2Files(FilesInfoListResponse incomingFiles) {
        // Returns null when the incoming array is null. The extension is the part after the last
        // dot, e.g. "pipes.dv2" gives "dv2".
        FilesInfoResponse response = null;
        String ext;
        int size = 0;
        if (incomingFiles.FilesInfoV2 != null) {
            // The first pass only counts matches so the array is sized exactly; the second fills
            // it in incoming order, e.g. [a.dv2, b.dv1, c.dv2] gives [a.dv2, c.dv2].
            for (int i = 0; i < incomingFiles.FilesInfoV2.length; ++i) {
                ext = FileNames.getExtension(incomingFiles.FilesInfoV2[i].FileName);
                if (ext.equals("dv2"))
                    size++;
            }
            response = new FilesInfoResponse(size);
            int j = 0;
            for (int i = 0; i < incomingFiles.FilesInfoV2.length; ++i) {
                ext = FileNames.getExtension(incomingFiles.FilesInfoV2[i].FileName);
                if (ext.equals("dv2")) {
                    response.FilesInfoV2[j] = incomingFiles.FilesInfoV2[i];
                    j++;
                }
            }
        }
        return response;
    }

    /**
     * Read timestamp from input stream
     *
     * @param inputStream Input stream
     * @return Timestamp
     */
    private static String readTimestamp(InputStream inputStream) {
        String timestamp = null;
        FileTimestampData data;

        try {
            // parseAndClose closes the stream it is given, so a caller must reopen an asset stream
            // before reading it again.
            InputStream bufferIn = new BufferedInputStream(inputStream, 65536);
            data = new com.google.api.client.json.gson.GsonFactory().createJsonParser(bufferIn).parseAndClose(FileTimestampData.class);
            timestamp = data.timestamp;
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Null when reading or parsing fails; Double.valueOf(null) then throws
        // NullPointerException in the caller.
        return timestamp;
    }

    /**
     * Read file content from data directory
     *
     * @param fileName       File name
     * @param context        Android context
     * @param isRegistered   is from the registered folder or from unregistered folder?
     * @return File content
     */
    private static String readFileContent(String fileName, Context context, boolean isRegistered) {

        File dataDir;
        if (isRegistered)
            dataDir = new File(context.getApplicationInfo().dataDir + registeredPath + UserSession.getInstance().email);
        else
            dataDir = new File(context.getApplicationInfo().dataDir + unregisteredPath);

        File file = new File(dataDir, fileName);

        file.mkdir();
        StringBuilder contents = new StringBuilder();

        FileInputStream fileInputStream= null;
        InputStreamReader inputStreamReader = null;
        BufferedReader reader = null;

        try {
            fileInputStream = new FileInputStream(file);
            inputStreamReader = new InputStreamReader(fileInputStream);
            reader = new BufferedReader(inputStreamReader);
            String text;

            // Lines are appended without their line breaks, so a multi-line JSON file becomes one
            // line; its one caller parses the result as JSON.
            while ((text = reader.readLine()) != null)
                contents.append(text);

        } catch (Exception e) {
            e.getMessage();
        } finally {
            try{
                if(inputStreamReader!=null)
                    inputStreamReader.close();
                if(fileInputStream!=null)
                    fileInputStream.close();
                if(reader!=null)
                    reader.close();
            }catch (Exception ex){
                ex.getMessage();
            }

        }

        // Never null: on any error this is the text gathered before the failure, possibly the
        // empty string.
        return contents.toString();
    }



    /**
     * Compared with the "appVersion" preference in copyAssetsToDataDir; a different value makes
     * the next start with an existing asset folder re-check the bundled assets against the stored
     * copies.
     */
    private final static String appVersion = "1.0.236";
    /**
     * First copy assets to app data dir
     *
     * @param context Android context
     */
    public static void copyAssetsToDataDir(Context context) {
        // Both lists are taken before anything is copied or deleted: the bundled document names
        // and the dv2 files already in the unregistered folder.
        ArrayList<String> assetsFiles = listDvAssets(context);
        ArrayList<String> registeredFiles = listDv2Files(context, false);
        boolean updateApp =false;

        File localDirReference = new File(context.getApplicationInfo().dataDir + unregisteredPath);
        // mkdirs() returns false when the folder already exists or cannot be made, so this branch
        // is a later start; the else branch is the first start, after the folder was just created.
        if(!localDirReference.mkdirs()){
            // check version
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            String lastAppVersion = pref.getString("appVersion", "");
            // A missing preference reads as the empty string, so a first stored version also
            // counts as a change; when the stored version matches, updateApp stays false and no
            // asset is touched on this start.
            if (lastAppVersion.isEmpty() || !lastAppVersion.equals(appVersion)) {
                //saving current version as last
                pref.edit().putString("appVersion", appVersion).apply();
                updateApp =true;
            }
            if (updateApp)
            {
                //checking in 152 version of the app
                String lastAppVersionTemp = PreferenceManager.getDefaultSharedPreferences(context).getString("appVersion", "");
                // Reads back the version just stored and keeps the text after its last dot, e.g.
                // "236" from "1.0.236", which is compared with 152.
                String numberStr = lastAppVersionTemp.substring(lastAppVersionTemp.lastIndexOf('.') + 1).trim();
                int oldVersion = Integer.valueOf(numberStr);
                if(oldVersion<=152) {

                    // Removes from the unregistered folder each dv2 file found there before this
                    // call; a failing delete returns false unnoticed, and the asset loop below
                    // copies the bundled ones back.
                    for (String presetFile : registeredFiles) {
                        try {
                            File dataDir = new File(context.getApplicationInfo().dataDir + unregisteredPath);
                            File file = new File(dataDir, presetFile);

                            //delete the file from the unregistered folder
                            if (file.exists()) {
                                file.delete();
                                Log.d("app", "File deleted: " + file.getAbsolutePath());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                    }
                }

                // Each bundled document is reconciled with its stored copy: a missing copy is
                // written, and an existing one is replaced only when the timestamp check below
                // allows it.
                for (String asset : assetsFiles) {
                    InputStream in = null;
                    OutputStream out = null;
                    try {
                        in = context.getAssets().open(asset);

                        File dataDir = new File(context.getApplicationInfo().dataDir + unregisteredPath);
                        File file = new File(dataDir, asset);
                        if (!file.exists()) {
                            out = new FileOutputStream(file);
                            copyStream(in, out);
                        } else {
                            // overwrite only when the asset is newer than the stored file
                            Double assetTimestamp = Double.valueOf(readTimestamp(in));
                            // Both timestamps are parsed as decimal numbers, so "1700.5" and
                            // "1700" compare numerically.
                            Double fileTimestamp = Double.valueOf(readTimestamp(new FileInputStream(new File(file.getAbsolutePath()))));
                            if (assetTimestamp > fileTimestamp) {
                                // false truncates the existing file before copying. Reading the
                                // timestamp closed the asset stream, so it is opened again.
                                in = context.getAssets().open(asset);
                                out = new FileOutputStream(file, false);
                                copyStream(in, out);
                            }
                        }
                    } catch (IOException | NullPointerException | NumberFormatException e) {
                        // also a stored or bundled file without a readable timestamp: it stays as it is
                        Log.e("tag", "Failed to copy asset file: " + asset, e);
                    } finally {
                        // This closes the last asset stream opened; the earlier one and the
                        // stored-file stream were already closed by readTimestamp.
                        if (in != null) {
                            try {
                                in.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if (out != null) {
                            try {
                                out.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
        else {
            // First start: no preference is read or written here, so the next start finds an empty
            // "appVersion" and runs the update branch.
            for (String asset : assetsFiles) {
                InputStream in = null;
                OutputStream out = null;

                try {

                    in = context.getAssets().open(asset);

                    File dataDir = new File(context.getApplicationInfo().dataDir + unregisteredPath);
                    File file = new File(dataDir, asset);

                    //copy only when the file does not exist in the data folder yet
                    if (!file.exists()) {
                        out = new FileOutputStream(file);
                        copyStream(in, out);
                    }

                } catch (IOException e) {
                    // A failing asset is logged and skipped, and the loop goes on with the next
                    // name.
                    Log.e("tag", "Failed to copy asset file: " + asset, e);
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                        }
                    }
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Copy stream
     *
     * @param in  Input stream
     * @param out Output stream
     * @throws IOException
     */
    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        // reset() rewinds the input first, so it is copied from the start. Only asset streams are
        // passed here.
        byte[] buffer = new byte[1024];
        int read;

        in.reset();
        // Copies in 1024-byte chunks until read() returns -1, writing only the bytes actually read
        // in each chunk.
        while ((read = in.read(buffer)) != -1)
            out.write(buffer, 0, read);
    }

    /**
     * Save file to data directory
     *
     * @param context  Android context
     * @param content  File content
     */
    @TargetApi(19)
    public static boolean saveFile(Context context, FileInfoWithDbId content, boolean isRegistered) {

        File dataDir;
        if (isRegistered)
            dataDir = new File(context.getApplicationInfo().dataDir + registeredPath + UserSession.getInstance().email);
        else
            dataDir = new File(context.getApplicationInfo().dataDir + unregisteredPath);

        // The folder is created on demand; if it neither exists nor can be made, nothing is
        // written and false is returned.
        if (dataDir.exists() || dataDir.mkdirs()) {
            File file = new File(dataDir, content.FileName);
            // Rejects names that resolve outside the folder, e.g. "../x.dv2", before any byte is
            // written.
            if (!isInsideDir(dataDir, file)) {
                return false;
            }
            // content.Value holds Base64 text, which is first written as-is to temp.txt in the
            // same folder and then decoded from there into the target file.
            File temp = new File(dataDir, "temp.txt");

            FileWriter fileWriter = null;
            try {
                fileWriter = new FileWriter(temp);
                // A null Value leaves temp.txt empty, which decodes to an empty target file.
                if(content.Value!=null)
                    fileWriter.write(content.Value);
            } catch (IOException e) {
                return false;
            } finally {
                try {
                    if (fileWriter != null) {
                        fileWriter.close();
                    }
                } catch (IOException e) {
                    //pass by
                }
            }
            InputStream isBase64 = null;
            BufferedOutputStream outStream = null;
            try {
                // Decoding happens while reading, so a read or decode failure reaches the catch
                // below and returns false.
                isBase64 = new Base64InputStream(new FileInputStream(temp), Base64.DEFAULT);
                // Opening the target truncates an existing file of the same name, so a save
                // replaces the previous content.
                outStream = new BufferedOutputStream(new FileOutputStream(file), 8192);
                byte[] buffer = new byte[4096];
                int byteCount;
                while ((byteCount = isBase64.read(buffer)) > 0) {
                    outStream.write(buffer, 0, byteCount);
                }
            } catch (IOException e) {
                return false;
            } finally {
                try {
                    if (outStream != null) {
                        outStream.close();
                    }
                    if (isBase64 != null) {
                        isBase64.close();
                    }
                } catch (IOException e) {
                    //pass by
                }
                // The temporary file is removed after the decode attempt, whether it succeeded or
                // not.
                temp.delete();
            }

            return true;
        } else {
            return false;
        }

    }

    /**
     * Build file info
     *
     * @param fileName       Filename
     * @param context        Android context
     * @param isRegistered   is from the registered folder or from unregistered folder?
     * @return File info
     */
    private static FileInfo buildFileInfo(String fileName, Context context, boolean isRegistered) {
        FileInfo fileInfo = new FileInfo();
        String content;

        fileInfo.FileName = fileName;
        String[] splitted = fileName.split("\\.");

        // The type comes from the text after the last dot: "pipes.dv3" gives 3, while an unknown
        // extension, or a name without a dot (whose whole name is then the last piece), falls back
        // to 1, the same as dv1.
        switch (splitted[splitted.length - 1]) {
            case "dv1":
                fileInfo.IdFileType = 1;
                break;
            case "dv2":
                fileInfo.IdFileType = 2;
                break;
            case "dv3":
                fileInfo.IdFileType = 3;
                break;
            default:
                fileInfo.IdFileType = 1;
                break;
        }

        // The owner fields come from the web-service identity string and the current session
        // email, whichever folder the file was read from; Flagged is set to true unconditionally.
        fileInfo.ApplicationBundleName = context.getString(R.string.app_ws_identity);
        fileInfo.UserName = UserSession.getInstance().email;
        fileInfo.Flagged = true;

        try {
            // First value of IsSystem: whether the name is one of the root assets. It stays in
            // effect when the JSON parsing below fails.
            fileInfo.IsSystem = Arrays.asList(context.getResources().getAssets().list("")).contains(fileName);
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            content = readFileContent(fileName, context, isRegistered);

            if (content == null) {
                fileInfo = null;
            } else {
                // Empty or non-JSON content, or content without the timestamp key, throws
                // JSONException here, so Timestamp stays unset and IsSystem keeps its first value.
                fileInfo.Timestamp = new JSONObject(content).getString(timestampKey);
                // On success IsSystem is narrowed to bundled names read from the registered
                // folder, so a copy in the unregistered folder ends up false.
                fileInfo.IsSystem = Arrays.asList(context.getResources().getAssets().list("")).contains(fileName) == true && isRegistered;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return fileInfo;
    }

    /**
     * List Dv1, Dv2 and Dv3 files that are in the app assets
     *
     * @param context Android context
     * @return File names
     */
    private static ArrayList<String> listDvAssets(Context context) {
        ArrayList<String> fileNames = new ArrayList<>();
        String allAssetFiles[] = null;

        try {
            allAssetFiles = context.getAssets().list("");
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Keeps names whose text after the last dot is exactly dv1, dv2 or dv3; the match is
        // case-sensitive, so "a.DV2" is left out.
        for (String f : allAssetFiles) {
            String[] splitted = f.split("\\.");
            String extension = splitted[splitted.length - 1];
            if (extension.equals("dv1") || extension.equals("dv2") || extension.equals("dv3"))
                fileNames.add(f);
        }

        return fileNames;
    }

    /**
     * List Dv2 files that are in the data directory
     *
     * @param context Android context
     * @param isRegistered is from the registered folder or from unregistered folder?
     * @return File names
     */
    public static ArrayList<String> listDv2Files (Context context, boolean isRegistered) {
        ArrayList<String> fileNames = new ArrayList<>();

        File dataDir;
        if (isRegistered)
            dataDir = new File(context.getApplicationInfo().dataDir + registeredPath + UserSession.getInstance().email);
        else
            dataDir = new File(context.getApplicationInfo().dataDir + unregisteredPath);

        // Lists only the top level of the folder; a missing folder gives null and therefore an
        // empty list.
        String files[] = dataDir.list();

        if (files != null) {
            for (String f : files) {
                String extension = FileNames.getExtension(f);
                if (extension.equals("dv2"))
                    fileNames.add(f);
            }
        }

        return fileNames;
    }

    public static void extractThumbnail(Context context, FileInfoWithDbId content, boolean isRegistered) {

        File dataDir;


        if (isRegistered)
            dataDir = new File(context.getApplicationInfo().dataDir + registeredPath + UserSession.getInstance().email);
        else
            dataDir = new File(context.getApplicationInfo().dataDir + unregisteredPath);

        // The folder is made if needed, and the full path goes to AppUtils.extractThumbnailToPng
        // only when the name stays inside it; otherwise nothing happens.
        if ((dataDir.exists() || dataDir.mkdirs()) && isInsideDir(dataDir, new File(dataDir, content.FileName))) {
            AppUtils.extractThumbnailToPng(dataDir.getPath()+"/"+content.FileName);
        }

    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links. Appending the separator
     * means the folder itself does not count as inside, and a sibling such as "/data/app2/x" does
     * not match the base "/data/app". An IOException counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            return file.getCanonicalPath().startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

}
