/*
 * Describes a telephony device to the rest of the CTI layer: its name, the names of the port
 * drivers it supports, and the port drivers themselves. The drivers come either all at once or
 * only those of one named card, and both driver lookups can fail with an IOException.
 */
package com.smile.enterprise.cti;

public interface deviceDriver {
    /**
    * THIS IS A METHOD TO RETURN A CLASSNAME OF A DEVICE
    *
    * @return java.lang.String- DEVICE NAME
    */
    public String getDeviceName();
    /**
    * THIS IS A METHOD TO GET ALL AVALIABLE PORTS OF THE DEVICE
    *
    * @return portDriver[] - SET PORT DRIVERS OF THE DEVICE
    * @exception java.io.IOException
    */
    public com.smile.enterprise.cti.portDriver[] getPortDrivers() throws java.io.IOException;

    /**
     * THIS IS A METHOD TO GET PORT DRIVERS NAMES SUPPORTED BY A DEVICE
     *
     * @return java.lang.String[] - DRIVER NAMES
     */
    public String[] getDeviceNames();
    /**
    * THIS IS A METHOD TO RETURN A SET PORT DRIVERS TO WORK ON A CARD
    *
    * @param java.lang.String - A NAME OF THE CARD.
    * @return portDriver[] SET OF PORT DRIVERS ON CARD
    * @exception java.io.IOException
    */
    public com.smile.enterprise.cti.portDriver[] getPortDrivers(String cardName) throws java.io.IOException;

}
