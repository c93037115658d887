/*
 * Updates the signed-in user's profile and company details. Type 8 is a GET, so all six fields and
 * the session token are sent as query parameters of UpdateUserProfileDetailsWithCompany, and the
 * reply is a BooleanResponse.
 */
package com.evsaro.counting.api.model;

public final class UpdateProfileRequest extends BaseRequestModel {
    @com.google.api.client.util.Key
    public String firstName;
    @com.google.api.client.util.Key
    public String lastName;
    @com.google.api.client.util.Key
    public String phone;
    @com.google.api.client.util.Key
    public String address;
    @com.google.api.client.util.Key
    public String email;
    @com.google.api.client.util.Key
    public String companyName;

    /**
     * Because this request carries a session token, an expired token makes ApiService log in again
     * and resend it with the new token.
     */
    public UpdateProfileRequest(String sessionToken, String firstName, String lastName, String phone, String address, String email, String companyName) {
        super("UpdateUserProfileDetailsWithCompany", sessionToken, 8);

        this.firstName = firstName;
        this.lastName = lastName;
        this.phone = phone;
        this.address = address;
        this.email = email;
        this.companyName = companyName;

    }
}
