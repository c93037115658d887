/*
 * Plain holder for one queued cloud operation: a local absolute file path, the operation and the
 * target service. Only the path has a setter; the other two stay as they were built. UploadTask
 * builds one from a file's path to remove that file's entry or to queue it again.
 */
package com.evsaro.counting.Dropbox;

/**
 * One entry of the offline cloud queue kept as JSON under "cloud-queue-list". Gson writes the field
 * names as keys, and AppUtils reads "filePath", "op_type" and "cloud_storage_type" back, so the
 * fields keep those names.
 */
public class QueueItem {

    private String filePath;
    private OPERATION_TYPE op_type;
    private CLOUD_STORAGE_TYPE cloud_storage_type;

    public QueueItem(String filePath, OPERATION_TYPE op_type, CLOUD_STORAGE_TYPE cloud_storage_type) {
        this.filePath = filePath;
        this.op_type = op_type;
        this.cloud_storage_type = cloud_storage_type;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public OPERATION_TYPE getOp_type() {
        return op_type;
    }

    public CLOUD_STORAGE_TYPE getCloud_storage_type() {
        return cloud_storage_type;
    }
}
