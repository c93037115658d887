/*
 * FilesInfoV2 reply whose constructor preallocates the array; its slots start null until filled.
 */
package com.evsaro.counting.data.model;

import com.google.api.client.util.Key;

public final class FilesInfoResponse extends BaseResponse {
	@Key
	public FileInfo[] FilesInfoV2;
	
	public FilesInfoResponse(int filesInfoSize) {
		FilesInfoV2 = new FileInfo[filesInfoSize];
	}
}
