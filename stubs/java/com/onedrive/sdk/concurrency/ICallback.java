// Stand-in for the OneDrive SDK's ICallback: a success with its result, or a failure.
package com.onedrive.sdk.concurrency;

import com.onedrive.sdk.core.ClientException;

public interface ICallback<Result> {

    void success(Result result);

    void failure(ClientException ex);
}
