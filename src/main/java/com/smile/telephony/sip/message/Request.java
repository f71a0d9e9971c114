package com.smile.telephony.sip.message;

import com.smile.telephony.sip.address.AddressFactory;
import com.smile.telephony.sip.address.URI;
import com.smile.telephony.sip.header.CSeqHeader;
import com.smile.telephony.sip.header.CallIdHeader;
import com.smile.telephony.sip.header.ContentTypeHeader;
import com.smile.telephony.sip.header.FromHeader;
import com.smile.telephony.sip.header.Header;
import com.smile.telephony.sip.header.HeaderList;
import com.smile.telephony.sip.header.MaxForwardsHeader;
import com.smile.telephony.sip.header.ToHeader;
import com.smile.telephony.sip.header.ViaHeader;

import java.text.ParseException;
import java.util.Iterator;
import java.util.List;

/**
 * The SIP Request.
 * 
 * This represents a SIP request message.
 *
 */
public final class Request extends Message {
    /** SIP methods */
    public static final String INVITE = "INVITE";
    public static final String ACK = "ACK";
    public static final String OPTIONS = "OPTIONS";
    public static final String CANCEL = "CANCEL";
    public static final String BYE = "BYE";
    public static final String REGISTER = "REGISTER";
    public static final String NOTIFY = "NOTIFY";
    public static final String SUBSCRIBE = "SUBSCRIBE";
    public static final String REFER = "REFER";
    public static final String INFO = "INFO";
    public static final String MESSAGE = "MESSAGE";
    public static final String PRACK = "PRACK";
    public static final String UPDATE = "UPDATE";

    /** the request URI. */
    private URI uri;

    /** SIP method, e.g. REGISTER, INVITE etc. */
    private String method;

    /** for server transactions - received address of the request. */
    private String receivedAddress;

    /** for server transactions - recevied port of the request. */
    private int receivedPort;

    /** This is a flag that indicates if this request came from the client. */
    private boolean isclient;

    /**
     * Constructor
     */
    public Request() {
        super();
    }

    /**
     * Constructor given the request line.
     *
     * @param requestLine - a String representing a request line.
     *
     * @exception ParseException which is thrown when a parse error occurs.
     */
    public Request(String requestLine) throws ParseException {

        super();
	int index1 = requestLine.indexOf(' ');
	int index2 = requestLine.indexOf(' ', index1 + 1);
	if ((index1 == -1) || (index2 == -1)) {
	    throw new ParseException(requestLine, 0);
	}
	method = requestLine.substring(0, index1);
	uri = AddressFactory.parseURI(requestLine.substring(index1 + 1, index2));
	sipVersion = requestLine.substring(index2 + 1);
    }

    /**
     * Constructor
     *
     * @param requestURI URI of the request.
     * @param method request method
     * @param callId Call identifier.
     * @param cseq CSEQ field.
     * @param from From field.
     * @param to To header.
     * @param via List of via headers.
     * @param maxForwards Max-Forwards header.
     * @throws ParseException
     */
    public Request(URI requestURI, String method, CallIdHeader callId,
		    CSeqHeader cseq, FromHeader from, ToHeader to, List via, 
			MaxForwardsHeader maxForwards) 
		   throws ParseException {
		this.uri = requestURI;
		this.method = method;
		this.addHeader(callId);
		this.addHeader(cseq);
		this.addHeader(from);
		this.addHeader(to);
		this.setVia(via);
		this.addHeader(maxForwards);        
    }

    /** Returns the request URI.
     *
     * @return the request URI in this SIP Message.
     */
    public URI getRequestURI() {
	return uri;
    }

    /** Sets the request URI of the request.
     *
     * @param requestURI Requst URI to set.
     */
    public void setRequestURI(URI requestURI) {
	this.uri = requestURI;
    }

    /**
     * Sets the method of this SIP Request.
     *
     * @param method the new SIP method.
     */
    public void setMethod(String method) {
	this.method = method;
    }

    /**
     * Gets the method.
     *
     * @return the method of this SIP Request.
     */
    public String getMethod() {
	return method;
    }

    /**
     * Gets the first line of the SIP message.
     */
    public String getFirstLine() {

	return method + " " + uri.encode() + " " + sipVersion + "\r\n";
    }

    /**
     * Compares two request objects.
     *
     * @param otherObject other object to compare with.
     * @return true if they are equal.
     */
    public boolean equals(Object otherObject) {
	if (otherObject == null || !this.getClass().equals(otherObject.getClass()))
	    return false;
	Request that = (Request) otherObject;

	return this.method.equals(that.method)
		&& this.uri.equals(that.uri)
		&& super.equals(otherObject);
    }

	/**
	 * Return a status response to this request. Note: Tag is not assigned in
	 * the response.
	 * 
	 * @param statusCode
	 *            Status code of the response.
	 * @param contentType
	 *            Content type header for the response.
	 * @param content
	 *            Content -- content of the response.
	 * @return sipResponse The SIP Response constructed from this request.
	 */
	public Response createResponse(int statusCode,
			ContentTypeHeader contentType, byte[] content) throws ParseException {
		Response sipResponse = createResponse(statusCode, null);
		sipResponse.setContentType(contentType);
		sipResponse.setContent(content);
		return sipResponse;

	}

	/**
	 * Create a response to a message.
	 * 
	 * @param statusCode
	 *            Status code of the response.
	 * @return sipResponse The SIP Response constructed from this request.
	 */
	public Response createResponse(int statusCode) {
		return createResponse(statusCode, null);
	}

	/**
	 * Create a new Sip response from the given request. The Via headers
	 * (with received address and rport updated), Call-ID, From, To, CSeq,
	 * Max-Forwards and Record-Route headers are copied from the request.
	 * 
	 * @param statusCode
	 *            -- the status code for the response.
	 * @param reasonPhrase
	 *            -- the reason phrase for the response, or null for the
	 *            default phrase of the status code.
	 * @return a Response created from the request.
	 */
	public Response createResponse(int statusCode, String reasonPhrase) {
		Response response = new Response();
		response.setStatusCode(statusCode);
		if (reasonPhrase != null) {
			response.setReasonPhrase(reasonPhrase);
		} else {
			response.setReasonPhrase(Response.getReasonPhrase(statusCode));
		}

		// Add the required headers (except Contact)
		for (Iterator headerIterator = getHeaders(); headerIterator.hasNext();) {
			Header nextHeader = (Header) headerIterator.next();
			String hname = nextHeader.getName();
			if (hname.equals("Via")) {
				ViaHeader via = (ViaHeader) ((HeaderList) nextHeader).get(0);
				if (!this.receivedAddress.equals(via.getHost())) {
					// use received to communicate the IP to the user agent
					via.setReceived(this.receivedAddress);
				}
				if (via.hasRport()) {
					via.setRport(this.receivedPort);
				}
				response.addHeader(nextHeader);
			}
			if (hname.equals("Call-ID")
					|| hname.equals("From")
					|| hname.equals("To")
					|| hname.equals("CSeq")
					|| hname.equals("Max-Forwards")
					|| hname.equals("Record-Route")) {
				response.addHeader(nextHeader);
			}
		}
		return response;
	}
	
	public void setReceived(String received, int port) {
		this.receivedAddress = received;
		this.receivedPort = port;
	}
	
	public String getReceivedAddress() {
		return this.receivedAddress;
	}

	public int getReceivedPort() {
		return this.receivedPort;
	}
	
	/** 
	 * Returns true if this request has been marked as coming from a client.
	 */
	public boolean isFromClient() {
		return this.isclient;
	}
	
	/** 
	 * Marks this request as coming from a client.
	 */
	public void setFromClient() {
		this.isclient = true;
	}
    
}
