/*
 * The kind of work each QueueItem carries; the entries UploadTask creates always carry OP_UPLOAD.
 */
package com.evsaro.counting.Dropbox;

/**
 * What a queued item asks of the cloud: upload the file, or follow a local delete, rename, copy or
 * move.
 */
public enum OPERATION_TYPE {
    OP_UPLOAD,
    OP_COPY_TO,
    OP_DELETE,
    OP_RENAME,
    OP_MOVE_TO
}
