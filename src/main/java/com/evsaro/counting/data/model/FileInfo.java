/*
 * One file entry of a list reply; it carries no shared reply fields.
 */
package com.evsaro.counting.data.model;

import com.google.api.client.util.Key;

public final class FileInfo {
	@Key
	public String UserName;
	@Key
	public String Timestamp;
	@Key
	public String FileName;
	@Key
	public double Version;
	@Key
	public String Description;
	public boolean Flagged;
	@Key
	public int IdFileType;
	@Key
	public boolean IsSystem;
	@Key
	public boolean IsForAndroid;
	@Key
	public boolean IsForIOS;
	@Key
	public boolean IsForWindows;
	@Key
	public String ApplicationBundleName;
}
