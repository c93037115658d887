/*
 * Three-valued target tag stored in each QueueItem; Gson writes it into the queue JSON by constant
 * name.
 */
package com.evsaro.counting.Dropbox;

/**
 * The cloud service a queued operation is meant for.
 */
public enum CLOUD_STORAGE_TYPE {
    DROPBOX,
    GOOGLE_DRIVE,
    ONE_DRIVE
}
