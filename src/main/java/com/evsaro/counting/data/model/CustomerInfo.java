/*
 * Customer contact details (name, email, company, address and phone) plus the shared reply fields.
 */
package com.evsaro.counting.data.model;

import com.google.api.client.util.Key;

public class CustomerInfo extends BaseResponse {
	@Key
	public String FirstName;
	@Key
	public String LastName;
	@Key
	public String Email;
	@Key
	public String CompanyName;
	@Key
	public String Address;
	@Key
	public String Phone;
	@Key
	String Value;
}
