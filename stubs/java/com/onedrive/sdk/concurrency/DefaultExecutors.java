// Stand-in for the OneDrive SDK's DefaultExecutors: work for the background runs on the thread pool.
package com.onedrive.sdk.concurrency;

import android.os.AsyncTask;

public class DefaultExecutors implements IExecutors {

    @Override
    public void performOnBackground(Runnable runnable) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(runnable);
    }
}
