/*
 * Holds the sign-up fields in one lazily created, shared instance whose public fields screens read
 * and write directly; clear() sets every field back to null.
 */
package com.evsaro.counting.session;

/**
 * Sign-up form fields kept while the user leaves the sign-up screen, until cleared.
 */
public final class SignUpDraft {

    private static SignUpDraft instance = null;

    public String firstName;

    public String lastName;

    public String email;

    public String companyName;

    public String phoneNumber;

    public String address;

    private SignUpDraft() {
    }

    public static SignUpDraft getInstance() {
        // Created on the first call; every later call returns the same instance.
        if (SignUpDraft.instance == null) {
            SignUpDraft.instance = new SignUpDraft();
        }

        return SignUpDraft.instance;
    }

    public void clear() {
        firstName = null;
        lastName = null;
        email = null;
        companyName = null;
        phoneNumber = null;
        address = null;
    }
}
