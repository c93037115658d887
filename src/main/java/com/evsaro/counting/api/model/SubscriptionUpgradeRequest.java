package com.evsaro.counting.api.model;

public final class SubscriptionUpgradeRequest extends BaseRequestModel {
    @com.google.a.a.e.l
    public String sessionToken;
    @com.google.a.a.e.l
    public String subscriptionTypeName;

    public SubscriptionUpgradeRequest(String sessionToken, String subscriptionTypeName) {
        super("GetSubscriptionUpgradeOrDowngrade", sessionToken, 15);

        this.sessionToken = sessionToken;
        this.subscriptionTypeName = subscriptionTypeName;
    }
}
