/*
 * Same shape as StringResponse: one string Value plus the shared reply fields.
 */
package com.evsaro.counting.data.model;

import com.google.api.client.util.Key;

public class TextResponse extends BaseResponse {
	@Key
	public String Value;
}
