/*
 * License terms and holder contact details with the shared reply fields: price, start date, day
 * and month counts, item limits, installments and a checksum string.
 */
package com.evsaro.counting.data.model;

import com.google.api.client.util.Key;

public class LicenseDetails extends BaseResponse {
	@Key
	public String Price;
	@Key
	public String Name;
	@Key
	public String LastName;
	@Key
	public String FirstName;
	@Key
	public String Email;
	@Key
	public long StartDate;
	@Key
	public long NumberOfDays;
	@Key
	public int NumberOfMonths;
	@Key
	public double AcceptItemsOverMaxPercentage;
	@Key
	public int BufferDays;
	@Key
	public String CompanyName;
	
	@Key
	public int MaxItemsPerCount;
	
	@Key
	public String Address;
	@Key
	public String Phone;
	
	/**
	 * An int here, unlike the string Value of most other replies.
	 */
	@Key
	public int	Value;
	
	@Key
	public boolean IsRecurring;
	
	@Key
	public int NumberOfPaidInstallments;
	@Key
	public String CheckSum;

}
