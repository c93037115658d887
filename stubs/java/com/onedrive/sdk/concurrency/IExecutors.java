// Stand-in for the OneDrive SDK's IExecutors: where a client's work runs.
package com.onedrive.sdk.concurrency;

public interface IExecutors {

    void performOnBackground(Runnable runnable);
}
