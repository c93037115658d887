/*
 * Asks the service to change the signed-in user's password. Type 9 is a GET, so the token, oldPwd
 * and newPwd travel as query parameters of the ChangeUserPassword address, and the reply is a
 * BooleanResponse.
 */
package com.evsaro.counting.api.model;

public final class ChangePasswordRequest extends BaseRequestModel {
    @com.google.api.client.util.Key
    public String oldPwd;
    @com.google.api.client.util.Key
    public String newPwd;

    public ChangePasswordRequest(String sessionToken, String oldPwd, String newPwd) {
        super("ChangeUserPassword", sessionToken, 9);
        this.oldPwd = oldPwd;
        this.newPwd = newPwd;
    }
}
