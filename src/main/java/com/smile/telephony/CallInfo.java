/*
 * Holds the data for one call on one line: a line id given at construction, the creation time in
 * milliseconds, and the called and calling numbers. It also keeps a list of diversion entries and
 * an open table of attributes keyed by the cti.* constants. Several getters fall back from an
 * attribute to the line id, so REMOTE_HOST and MEDIA_ADDRESS change what getInbound and getInPort
 * report. The attribute table and diversion list are handed out and accepted by reference, so
 * callers share them with this object.
 */
package com.smile.telephony;

import java.util.Hashtable;
import java.util.Vector;

public class CallInfo
{
    /**
     * Attribute keys; of these, this class itself reads only CALL_ID, REMOTE_HOST and
     * MEDIA_ADDRESS, and simply stores the rest.
     */
    public static final String TIMESTAMP = "cti.Timestamp";
    public static final String CALL_ID = "cti.CallID";

    public static final String CONNECT_TIMESTAMP = "cti.ConnectTimestamp";

    public static final String MEDIA_TYPE = "cti.MediaType";

    public static final String CTI_PORT = "cti.Port";

    public static final String CTI_DISCONNECT_CAUSE = "cti.Cause";

    public static final String CTI_DISCONNECT_DESC = "cti.CauseDescription";

    public static final String CALLING_NUMBER = "cti.CallingNumber";

    public static final String CALLING_NAME = "cti.CallingName";

    public static final String CALLING_USER = "cti.CallingUser";

    public static final String CALLING_USER_REG_ID = "cti.CallingUserRegId";

    public static final String CALLED_NUMBER = "cti.CalledNumber";

    public static final String CALLED_NAME = "cti.CalledName";

    public static final String CALLED_USER = "cti.CalledUser";

    public static final String CALLED_USER_ICON = "cti.CalledUserIcon";

    public static final String CALLED_USER_REG_ID = "cti.CalledUserRegId";

    public static final String AUTHORIZED_USER = "cti.Authorized";

    public static final String CALLING_GATEWAY = "cti.CallingGateway";

    public static final String CALLED_GATEWAY = "cti.CalledGateway";

    public static final String CALLING_GATEWAY_ID = "cti.CallingGatewayID";

    public static final String CALLED_GATEWAY_ID = "cti.CalledGatewayID";
    
    public static final String ORIGINAL_CALLED_NUMBER = "cti.OriginalCalledNumber";

    public static final String ORIGINAL_CALLED_HOST = "cti.OriginalCalledHost";

    public static final String ORIGINAL_CALLED_ROUTE = "cti.OriginalCalledRoute";

    public static final String ORIGINAL_REDIRECTING_REASON = "cti.OriginalRedirectingReason";

    public static final String REDIRECTING_NUMBER = "cti.RedirectingNumber";

    public static final String REDIRECTING_HOST = "cti.RedirectingHost";

    public static final String REDIRECTING_REASON = "cti.RedirectingReason";

    public static final String TRANSFERRER_NUMBER = "cti.TransferrerNumber";

    public static final String CALLING_HOST = "cti.CallingHost";

    public static final String CALLED_HOST = "cti.CalledHost";

    public static final String CALL_SUBJECT = "cti.CallSubject";

    public static final String REMOTE_HOST = "cti.RemoteHost";

    public static final String REMOTE_HOST_LOGIN = "cti.RemoteHostLogin";

    public static final String REMOTE_DEVICE = "cti.RemoteDevice";

    public static final String MEDIA_ADDRESS = "cti.MediaAddress";

    public static final String MEDIA_CODEC = "cti.MediaCodec";

    public static final String VIDEO_CODEC = "cti.VideoCodec";

    /**
     * The keys with a 2 suffix are separate entries from their plain counterparts, so both sets
     * can be held at once.
     */
    public static final String ROUTED_CALL_ID = "cti.CallID2";
    
    public static final String ROUTED_CTI_PORT = "cti.Port2";
    
    public static final String ROUTED_HOST = "cti.RemoteHost2";
    
    public static final String ROUTED_DEVICE = "cti.RemoteDevice2";

    public static final String ROUTED_CALLED_USER = "cti.CalledUser2";
    
    public static final String ROUTED_CALLED_NUMBER = "cti.CalledNumber2";
    
    public static final String ROUTED_CALLING_NUMBER = "cti.CallingNumber2";
    
    public static final String ROUTED_MEDIA_ADDRESS = "cti.MediaAddress2";

    public static final String ROUTED_MEDIA_CODEC = "cti.MediaCodec2";
    
    public static final String CALLING_BRANCH_ID = "cti.CallingBranchId";

    public static final String CALLING_BRANCH_NAME = "cti.CallingBranchName";

    public static final String CALLING_BRANCH_PREFIX = "cti.CallingBranchPrefix";

    public static final String CALLING_BRANCH_TRUNK = "cti.CallingBranchTrunk";

    public static final String BRANCH_ACC_ID = "cti.AccountID";

    public static final String CALLED_BRANCH_ID = "cti.CalledBranchId";

    public static final String CALLED_BRANCH_NAME = "cti.CalledBranchName";

    public static final String CALLED_BRANCH_PREFIX = "cti.CalledBranchPrefix";

    public static final String CALLED_BRANCH_TRUNK = "cti.CalledBranchTrunk";

    public static final String REDIRECTING_BRANCH = "cti.RedirectingBranch";

    public static final String REDIRECTING_BRANCH_NAME = "cti.RedirectingBranchName";

    public static final String REDIRECTING_PBXID = "cti.RedirectingPbxId";
    
    public static final String AUTOANSWER = "cti.AUTOANSWER";

    public static final String OFF_HOOK = "cti.OffHook";

    public static final String HUNTING_ON_BUSY = "cti.HuntingOnBusy";

    public static final String HUNTING_ON_NOANSWER = "cti.HuntingOnNoanswer";

    public static final String HUNTING_ON_NOANSWER_TIMEOUT = "cti.HuntingOnNoanswerTimeout";

    public static final String REDIRECT_APPLICATION = "cti.RedirectApplication";

    public static final String AUTHORIZATION_DATA = "cti.AuthorizationData";

    public static final String VIDEO_CAPABILITIES = "cti.VideoCapabilities";
    
    /**
     * Set once in the constructor and never changed, so getId keeps its prefix even after
     * setLineId.
     */
    private long timecode;
    private String lineId;

    /**
     * Default to empty strings so the getters and toString give text until a number is set.
     */
    private String calledNumber ="";
    private String callingNumber = "";

    /**
     * Holds strings of the form number:reason in the order they were added.
     */
    private Vector diversionInfo = new Vector();

    /**
     * Hashtable refuses null keys and values, which is why setAttribute removes the entry instead
     * of storing null.
     */
    private Hashtable attributes = new Hashtable();

    public CallInfo(String port)
    {
        lineId = port;
        timecode = System.currentTimeMillis();
    }

    /**
     * Concatenates the creation time and the line id, so 12345 and line.7 give 12345line.7. Two
     * objects made for the same line in the same millisecond get the same id.
     */
    public String getId()
    {
        return timecode + lineId;
    }

    public long getTimecode()
    {
        return timecode;
    }

    public String getRoutingLabel()
    {
        return lineId;
    }

    /**
     * Returns the text after the last dot, such as port3 from a.b.port3; with no dot, lastIndexOf
     * gives -1, so the whole id is returned.
     */
    public String getPortName()
    {
        return lineId.substring(lineId.lastIndexOf('.') + 1);
    }

    /**
     * Prefers the REMOTE_HOST attribute and falls back to the line id; the stored value must be a
     * String because it is cast.
     */
    public String getInbound()
    {
        String callerIP = (String) attributes.get(REMOTE_HOST);
        return callerIP == null ? lineId : callerIP;
    }

    /**
     * Changes the routing label, the port name and the getter fallbacks, but not the timecode part
     * of getId.
     */
    public void setLineId(String port)
    {
        lineId = port;
    }

    public void setCalledNumber(String number)
    {
        calledNumber = number;
    }

    public String getCalledNumber()
    {
        return calledNumber;
    }

    public void setCallingNumber(String number)
    {
        callingNumber = number;
    }

    public String getCallingNumber()
    {
        return callingNumber;
    }

    public String getCallerIP()
    {
        return (String) attributes.get(REMOTE_HOST);
    }

    /**
     * MEDIA_ADDRESS wins when set; otherwise the result is the port name after the last dot.
     */
    public String getInPort()
    {
        String addr = (String) attributes.get(MEDIA_ADDRESS);
        return addr != null ? addr : getPortName();
    }

    /**
     * A null value clears the attribute, so hasAttribute then returns false.
     */
    public void setAttribute(String name, Object value)
    {
        if (value == null)
        {
            attributes.remove(name);
        }
        else
        {
            attributes.put(name, value);
        }
    }

    public Object getAttribute(String name)
    {
        return attributes.get(name);
    }

    /**
     * Adopts the given table itself rather than a copy, so later changes on either side are seen
     * by both.
     */
    public void setAttributes(Hashtable table)
    {
        attributes = table;
    }

    /**
     * Returns the live table; changes made through it affect this call's attributes.
     */
    public Hashtable getAttributes()
    {
        return attributes;
    }

    public boolean hasAttribute(String name)
    {
        return attributes.containsKey(name);
    }

    /**
     * Returned uncast, unlike the host and address getters.
     */
    public Object getCallID()
    {
        return attributes.get(CALL_ID);
    }

    /**
     * Appends the number and reason joined by a colon, so 1234 and 17 give 1234:17; duplicates are
     * kept.
     */
    public void addDiversionInfo(String number, int reason)
    {
        diversionInfo.add(number + ":" + reason);
    }

    /**
     * Returns the live list; clearDiversionInfo empties the same object that callers may hold.
     */
    public Vector getDiversionInfo()
    {
        return diversionInfo;
    }

    public void clearDiversionInfo()
    {
        diversionInfo.clear();
    }

    public String toString()
    {
        return "{called=" + calledNumber + " calling=" + callingNumber + " info=" + attributes.toString() + '}';
    }
}
