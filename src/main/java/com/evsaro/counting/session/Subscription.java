/*
 * Plain holder for plan data; UserSession fills expirationDate and bufferDays.
 */
package com.evsaro.counting.session;

public final class Subscription {

    public int planId;

    public String planName;
    
    public String planCode;

    public boolean active;

    public Long expirationDate;

    public Integer bufferDays;

    public boolean changed;
}
