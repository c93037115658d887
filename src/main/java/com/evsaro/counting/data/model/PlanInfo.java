/*
 * Plan terms with the shared reply fields; it repeats the LicenseDetails term fields without the
 * holder contact data and adds NumberOfInstallments.
 */
package com.evsaro.counting.data.model;

import com.google.api.client.util.Key;

public class PlanInfo extends BaseResponse {
	@Key
	public String Price;
	@Key
	public String Name;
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
	public int MaxItemsPerCount;
	@Key
	public boolean IsRecurring;
	@Key
	public int NumberOfPaidInstallments;
	@Key
	public int NumberOfInstallments;
	@Key
	public String CheckSum;
	@Key
	public int Value;
	
}
