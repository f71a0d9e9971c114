/*
 * Extends the call-level Driver contract with port management: type and status queries, the open,
 * start, stop, close, terminate and shutdown lifecycle, and a remount check. It also covers output
 * streams for status and data, a property table and an application name. The constants fix the int
 * port-type codes and the text labels for states, modes and property names.
 */
package com.smile.enterprise.cti;

public interface portDriver extends com.smile.enterprise.cti.port.Driver {

    /**
     * Port-type codes run 0 to 8 with no gaps, so a new kind of port needs a value not already
     * taken.
     */
    public static final int FXS = 0;
    public static final int FXO = 1;
    public static final int CAS = 2;
    public static final int CCS = 3;
    public static final int H323 = 4;
    public static final int AUDIO = 5;
    public static final int SERIAL = 6;
    public static final int SIP   = 7;
    public static final int IPT   = 8;

    /**
     * Status labels are plain strings rather than an enum, so callers compare them with equals.
     * Changing one changes every text that matches against it.
     */
    public static final String PS_ERROR = "ERROR";
    public static final String PS_CLOSED = "CLOSED";
    public static final String PS_WAIT = "WAIT CALL";
    public static final String PS_IDLE = "IDLE";
    public static final String PS_PLAY = "PLAY";
    public static final String PS_RECD = "RECORD";
    public static final String PS_DIAL = "DIAL";
    public static final String PS_GTDIG = "GET DIGITS";
    public static final String PS_TONE = "TONE SEND";
    public static final String PS_STOPD = "STOPED";
    public static final String PS_SENDFAX = "FAX SEND";
    public static final String PS_RECVFAX = "FAX RECV";
    public static final String INBOUND_PORT_MODE = "Use for inbound calls";
    public static final String OUTBOUND_PORT_MODE = "Use for outbound calls";
    public static final String OUTBOUND_ROUTER_MODE = "Use for outbound routing";
    public static final String PORT_ROUTING_LABEL = "Internal routing number";
    public static final String DEVICE_PROPERTIES = "Port Device Properties";
    public static final String DEVICE_CLASS = "Port Device Class";
    public static final String DEVICE_NAME  = "Port Device Name";
    public static final String PORT_STATE = "Port State";

    public String getPortStatus();
/**
 * THIS IS A METHOD RETRIEVING A PORT TYPE
 *
 * @return int
 */
    public int getPortType();
/**
 * THIS IS A METHOD TO START THE PORT
 *
 */
    public void start() throws java.io.IOException;
/**
 * THIS IS A METHOD TO STOP THE PORT
 *
 */
    public void stop() throws java.io.IOException;

/**
 * THIS IS A METHOD TO SHUT DOWN THE PORT
 *
 */
    public void shutdown();

/**
 * THIS IS A METHOD TO OPEN THE PORT
 *
 */
   public void open() throws java.io.IOException ;
/**
 * THIS IS A METHOD TO CLOSE THE PORT
 *
 */
    public void close() throws java.io.IOException ;

/**
 * THIS IS A METHOD TO TERMINATE THE PORT
 *
 */
    public void terminate() throws java.io.IOException ;
/**
 * THIS IS A METHOD TO REMOUNT THE PORT
 *
 */
    public boolean remount();
/**
 * THIS IS A METHOD TO CHECK WHETHER THIS PORT IS OPENNED
 *
 */
    public boolean isOpened();

/**
 * THIS IS A METHOD TO SET AN OUTPUT STREAM.
 *
 */
    public void setPortStatusOutputStream(java.io.OutputStream port);
    /**
     * setOutputStream and setPortStatusOutputStream take separate streams, so status text and
     * other output can be sent to different places.
     */
    public void setOutputStream(java.io.OutputStream port);
    public Object getProperty(String name);
    public void setProperty(String name, Object property);
    /**
     * getProperties and setProperties work on a whole java.util.Hashtable, and Hashtable accepts
     * neither null keys nor null values.
     */
    public void setProperties(java.util.Hashtable properties);
    public java.util.Hashtable getProperties();
    /**
     * Returns Object, so a caller must cast it to the concrete driver type it expects.
     */
    public Object getLowLevelDriver();
    public String getApplicationName();
    public void setApplicationName(String appName);
}
