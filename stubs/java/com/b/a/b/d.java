// Stand-in for the OneDrive SDK's IExecutors: work for the background runs on the thread pool.
package com.b.a.b;

import android.os.AsyncTask;

public class d {

    public void a(Runnable runnable) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(runnable);
    }
}
