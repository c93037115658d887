/*
 * Shared reply fields; @Key maps each one to the JSON key spelled exactly as the field name.
 */
package com.evsaro.counting.data.model;

import com.google.api.client.util.Key;

public class BaseResponse {
	@Key
	public int ErrorCode;
	@Key
	public String Error;
	@Key
	public int UserID;
	@Key
	public int DeviceID;
	@Key
	public int AppId;
	@Key
	public String OperationID;
	@Key
	public long ServerDateTime;
	@Key
	public boolean HasError;
}
