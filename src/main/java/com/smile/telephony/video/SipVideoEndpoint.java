package com.smile.telephony.video;

import com.smile.telephony.sip.SipEndpoint;
import com.smile.telephony.sip.SipPort;

import java.util.Vector;

/**
 * SIP VideoEndpoint implementation
 */
public class SipVideoEndpoint extends SipEndpoint{
	
	/**
	 * Use this  constructor for initialization
	 * @param transport transport passed to the SIP endpoint
	 */
	public SipVideoEndpoint(String transport){
		super(transport);
	}
	
	/**
	 * Creates new instance of SipVideoPort class,
	 * that represents CallResource of VideoEndpoint.
	 * Use this method to create new instance of CallResource when
	 * it is necessary to process call session or for outgoind call. 
	 */
	public SipPort createPort(String openKey){
            SipVideoPort p = new SipVideoPort(openKey);
            addPort(p);
            return p;
	}
	
	/**
	 * Returns video capabilities
	 */
	public Vector getVideoCapabilities() {
		return VideoCapability.getDefaultCapabilities();
	}
	
}
