/*
 * Reports a completed subscription purchase for the signed-in user. Type 14 is a POST to
 * SubscriptionTypeHasBeenPurchasedV4, so every @Key field is written into the JSON body, and the
 * reply is parsed as PlanInfo. Because a session token is sent, an expired token leads to a login
 * and a retry.
 */
package com.evsaro.counting.api.model;

public final class SubscriptionPurchaseRequest extends BaseRequestModel {
    @com.google.api.client.util.Key
    public String startDate;
    /**
     * numberOfDays and amount are primitives, so they are always present in the body, as 0 when
     * the caller passes 0.
     */
    @com.google.api.client.util.Key
    public int numberOfDays;
    @com.google.api.client.util.Key
    public String subscriptionTypeName;
    @com.google.api.client.util.Key
    public double amount;
    @com.google.api.client.util.Key
    public String extraInfo;
    @com.google.api.client.util.Key
    public String purchaseId;
    @com.google.api.client.util.Key
    public String amountText;
    @com.google.api.client.util.Key
    public String additionalInfo;

    /**
     * The parameter order differs from the field order: amount and extraInfo come before
     * subscriptionTypeName.
     */
    public SubscriptionPurchaseRequest(String sessionToken, String startDate, int numberOfDays, double amount, String extraInfo, String subscriptionTypeName, String purchaseId, String amountText, String additionalInfo) {
        super(null, sessionToken, 14);

        this.startDate = startDate;
        this.numberOfDays = numberOfDays;
        this.amount = amount;
        this.extraInfo = extraInfo;
        this.subscriptionTypeName = subscriptionTypeName;
        this.purchaseId = purchaseId;
        this.amountText = amountText;
        this.additionalInfo = additionalInfo;
    }
}
