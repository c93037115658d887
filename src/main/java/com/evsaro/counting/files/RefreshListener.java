/*
 * Callback that FileAdapter calls after it toggles or clears its selection.
 */
package com.evsaro.counting.files;

/**
 * Told by FileAdapter whenever its selection changes.
 */
public interface RefreshListener {
    void refreshUi();
}
