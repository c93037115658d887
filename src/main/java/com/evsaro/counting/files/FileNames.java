/*
 * Static helpers for file names and file-system work: splitting a name into base and extension,
 * telling images and MIME types from the extension, and deleting, copying, reading and unzipping
 * files. The name helpers all build on getExtension, so each treats only the text after the last
 * dot of the final path element as the extension. copyInto and unzip both finish in the private
 * write helper, which reads the whole stream into memory before writing it out.
 */
package com.evsaro.counting.files;

import android.webkit.MimeTypeMap;

import com.evsaro.counting.util.AppUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * File name rules and file operations used by the file explorer and the .cnt import.
 */
public final class FileNames {

    /**
     * The image types the app opens for counting.
     */
    private static final String[] IMAGE_EXTENSIONS = {"jpg", "jpeg", "png", "bmp"};

    private FileNames() {
    }

    /**
     * The text after the last dot of the file name, e.g. "a.b.dv2" gives "dv2". A name without a
     * dot, or a dot only in a folder name, gives "".
     */
    public static String getExtension(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /**
     * The path without the extension of its file name: "/a/b.jpg" gives "/a/b".
     */
    public static String getPathWithoutExtension(String path) {
        String extension = getExtension(path);
        // The extension and its dot are cut from the end of the full path, so "/a/b.tar.gz" gives
        // "/a/b.tar". A path without an extension comes back unchanged.
        return extension.isEmpty() ? path : path.substring(0, path.length() - extension.length() - 1);
    }

    /**
     * The file name without folders and extension: "/a/IMG_1.jpg" gives "IMG_1".
     */
    public static String getBaseName(String path) {
        // Only the final path element is passed on, so a dot in a folder name can't shorten the
        // result.
        return getPathWithoutExtension(new File(path).getName());
    }

    public static boolean isImage(File file) {
        // Lower-casing with Locale.US makes the test case-insensitive, so "IMG.JPG" counts, and
        // the result doesn't depend on the device language.
        return Arrays.asList(IMAGE_EXTENSIONS).contains(getExtension(file.getName()).toLowerCase(Locale.US));
    }

    /**
     * The MIME type from the extension; any type when the extension is unknown.
     */
    public static String getMimeType(File file) {
        String type = MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(getExtension(file.getName()).toLowerCase(Locale.US));
        return type != null ? type : "*/*";
    }

    /**
     * Deletes a file, or a folder with everything in it.
     */
    public static boolean deleteFile(File file) {
        // listFiles gives null for a plain file or an unreadable folder, and such a file goes
        // straight to delete. Failed child deletions are ignored, but a folder that still has a
        // child then fails its own delete, and that result is returned.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        return file.delete();
    }

    /**
     * Copies a file, or a folder with everything in it, into the directory and returns the copy.
     * An existing file of the same name is overwritten.
     */
    public static File copyInto(File file, File directory) throws IOException {
        File copy = new File(directory, file.getName());
        if (file.isDirectory()) {
            // A folder copied into itself would never end.
            if ((copy.getCanonicalPath() + File.separator).startsWith(file.getCanonicalPath() + File.separator)) {
                // Both canonical paths get a trailing separator, so "/a/bc" isn't taken as inside
                // "/a/b". Copying /a/b into /a/b/c gives /a/b/c/b, which starts with "/a/b/" and
                // is refused.
                throw new IOException("Cannot copy " + file.getName() + " into itself");
            }
            File[] children = file.listFiles();
            // mkdirs returns false when the folder already exists, so the isDirectory check lets
            // an existing folder be merged into. Only a failure to create the folder throws.
            if (!copy.mkdirs() && !copy.isDirectory()) {
                throw new IOException("Cannot create " + copy.getPath());
            }
            if (children != null) {
                for (File child : children) {
                    copyInto(child, copy);
                }
            }
        } else {
            InputStream in = new FileInputStream(file);
            try {
                write(in, copy);
            } finally {
                in.close();
            }
        }
        return copy;
    }

    /**
     * The whole file as text, "" when it cannot be read.
     */
    public static String readFile(String path) {
        // new String(byte[]) decodes with the platform default charset.
        return new String(AppUtils.readFileFully(new File(path)));
    }

    /**
     * Extracts the zip into a folder named after it inside parent, e.g. a.cnt into parent/a, and
     * returns that folder. Extraction stops at an entry whose path leaves the folder, such as
     * "../x".
     */
    public static File unzip(File parent, File zip) {
        // The folder is named after the zip's base name, so a.cnt and a.zip in the same parent
        // extract into the same folder, and files already there are overwritten.
        File folder = new File(parent, getBaseName(zip.getName()));
        folder.mkdirs();
        try {
            ZipFile in = new ZipFile(zip);
            try {
                for (ZipEntry entry : Collections.list(in.entries())) {
                    File target = new File(folder, entry.getName());
                    // Canonical paths resolve ".." and symbolic links, so an entry such as "../x"
                    // lands outside the folder and fails the prefix test. The appended separator
                    // keeps a sibling such as "parent/ab" from passing for the folder "parent/a".
                    if (!target.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
                        throw new IOException("Invalid entry name: " + entry.getName());
                    }
                    if (entry.isDirectory()) {
                        target.mkdirs();
                        continue;
                    }
                    // Parent folders are created even when the zip lists no folder entries for
                    // them.
                    target.getParentFile().mkdirs();
                    write(in.getInputStream(entry), target);
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // Any failure, a rejected entry included, is only printed. The folder is still
            // returned, holding whatever was extracted before the failure.
            e.printStackTrace();
        }
        return folder;
    }

    /**
     * Writes the stream to the file, creating or replacing it, and closes the stream.
     */
    private static void write(InputStream in, File target) throws IOException {
        OutputStream out = new FileOutputStream(target);
        try {
            byte[] bytes = AppUtils.readStreamBytes(in);
            // A null result leaves an empty file, because the output stream has already created or
            // truncated the target.
            if (bytes != null) {
                out.write(bytes);
            }
        } finally {
            out.close();
        }
    }
}
