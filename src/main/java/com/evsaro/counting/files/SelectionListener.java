/*
 * Receives row taps from FileAdapter; the value onItemLongClick returns becomes the long click's
 * consumed flag.
 */
package com.evsaro.counting.files;

/**
 * Taps on FileAdapter's rows, by adapter position.
 */
public interface SelectionListener {
    void onItemClick(int pos);

    boolean onItemLongClick(int pos);
}
