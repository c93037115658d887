/*
 * Reply with a single boolean Value plus the shared reply fields.
 */
package com.evsaro.counting.data.model;

import com.google.api.client.util.Key;

public class BooleanResponse extends BaseResponse {
	@Key
	public boolean Value;
}
