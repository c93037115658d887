package com.evsaro.counting.api.model;

public final class UpdateProfileRequest extends BaseRequestModel {
    @com.google.a.a.e.l
    public String firstName;
    @com.google.a.a.e.l
    public String lastName;
    @com.google.a.a.e.l
    public String phone;
    @com.google.a.a.e.l
    public String address;
    @com.google.a.a.e.l
    public String email;
    @com.google.a.a.e.l
    public String companyName;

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
