/*
 * Reply with a device count and a string Value, plus the shared reply fields.
 */
package com.evsaro.counting.data.model;

import com.google.api.client.util.Key;

public class DeviceCountResponse extends BaseResponse {
	@Key
	public int NumberOfDevices;
	@Key
	public String Value;
}
