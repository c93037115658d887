/*
 * Type 10 is a GET without a session token, so userName is the only field sent, and the reply is a
 * BooleanResponse.
 */
package com.evsaro.counting.api.model;

/**
 * Requests a password recovery for the given user name.
 */
public final class RecoverPasswordRequest extends BaseRequestModel {

    @com.google.api.client.util.Key
    public String userName;

    public RecoverPasswordRequest(String userName) {
        super("RecoverPassword", null, 10);
        this.userName = userName;
    }
}
