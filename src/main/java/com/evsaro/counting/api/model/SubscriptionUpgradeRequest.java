/*
 * Asks which subscription change applies for subscriptionTypeName. Type 15 is a GET, so the token
 * and the name become query parameters of GetSubscriptionUpgradeOrDowngrade, and the reply is a
 * StringResponse.
 */
package com.evsaro.counting.api.model;

public final class SubscriptionUpgradeRequest extends BaseRequestModel {
    @com.google.api.client.util.Key
    public String sessionToken;
    @com.google.api.client.util.Key
    public String subscriptionTypeName;

    public SubscriptionUpgradeRequest(String sessionToken, String subscriptionTypeName) {
        super("GetSubscriptionUpgradeOrDowngrade", sessionToken, 15);

        this.sessionToken = sessionToken;
        this.subscriptionTypeName = subscriptionTypeName;
    }
}
