/*
 * Asks the service to unlock a device, with a message. Type 12 is a GET to UnlockDevice, so the
 * token, deviceInfo and message become query parameters, and the reply is a BooleanResponse.
 */
package com.evsaro.counting.api.model;

public final class UnlockDeviceRequest extends BaseRequestModel {
    @com.google.api.client.util.Key
    public String sessionToken;
    @com.google.api.client.util.Key
    public String deviceInfo;
    @com.google.api.client.util.Key
    public String message;

    public UnlockDeviceRequest(String sessionToken, String deviceInfo, String message) {
        super("UnlockDevice", sessionToken, 12);

        this.sessionToken = sessionToken;
        this.deviceInfo = deviceInfo;
        this.message = message;
    }
}
