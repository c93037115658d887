package com.evsaro.counting.api.model;

public final class SubscriptionPurchaseRequest extends BaseRequestModel {
    @com.google.a.a.e.l
    public String startDate;
    @com.google.a.a.e.l
    public int numberOfDays;
    @com.google.a.a.e.l
    public String subscriptionTypeName;
    @com.google.a.a.e.l
    public double amount;
    @com.google.a.a.e.l
    public String extraInfo;
    @com.google.a.a.e.l
    public String purchaseId;
    @com.google.a.a.e.l
    public String amountText;
    @com.google.a.a.e.l
    public String additionalInfo;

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
