/*
 * Reply carrying an array of FileInfo entries under the JSON key FilesInfoV2.
 */
package com.evsaro.counting.data.model;

import com.google.api.client.util.Key;

public class FilesInfoListResponse extends BaseResponse {
	@Key
	public FileInfo[] FilesInfoV2;
}
