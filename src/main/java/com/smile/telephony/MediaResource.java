/*
 * Direction arguments take RECEIVER (1) or TRANSMITTER (2) in both getMediaAddress overloads.
 */
package com.smile.telephony;

public interface MediaResource extends Resource{
    public static final int RECEIVER = 1;

    public static final int TRANSMITTER = 2;

    public String getMediaAddress(int direction);

    public void getMediaAddress(String address, int direction);

}
