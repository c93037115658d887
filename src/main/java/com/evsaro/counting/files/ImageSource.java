/*
 * An immutable pair of an image address and the file name it is saved under.
 */
package com.evsaro.counting.files;

/**
 * A picked image to download: its address and the file name it is saved under.
 */
public final class ImageSource {
    public final String url;
    public final String fileName;

    public ImageSource(String url, String fileName) {
        this.url = url;
        this.fileName = fileName;
    }
}
