/*
 * Reply describing one file with its DBID and a string Value; it holds the FileInfo fields except
 * Flagged, plus the shared reply fields.
 */
package com.evsaro.counting.data.model;

import com.google.api.client.util.Key;

public class FileInfoWithDbId extends BaseResponse {
	@Key
	public int DBID;
	@Key
	public int IdFileType;
	@Key
	public String FileName;
	@Key
	public String Description;
	@Key
	public String Value;
	@Key
	public double Version;
	@Key
	public String Timestamp;
	@Key
	public boolean IsSystem;
	@Key
	public String UserName;
	@Key
	public boolean IsForAndroid;
	@Key
	public boolean IsForIOS;
	@Key
	public boolean IsForWindows;
	@Key
	public String ApplicationBundleName;
}
