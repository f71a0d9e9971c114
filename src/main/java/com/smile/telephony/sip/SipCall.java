/*
 * Captures one SIP call's parties, addresses and redirection details from its initial request and
 * serves them to the telephony layer. The constructor stores the request, pulls the To, From and
 * Contact headers, then branches on direction. Incoming parsing reads the Request-URI, the Via and
 * the Diversion headers. Outgoing parsing treats the Request-URI as the remote target and the
 * Contact as the local identity. Most getters then map local and remote onto calling and called by
 * direction, and setCallInfo flattens the collected state into a Hashtable of "cti." and "sip."
 * keys, also setting routerAddress for incoming calls.
 */
package com.smile.telephony.sip;

import com.smile.telephony.sip.address.Address;
import com.smile.telephony.sip.address.SipURI;
import com.smile.telephony.sip.address.TelURL;
import com.smile.telephony.sip.address.URI;
import com.smile.telephony.sip.header.AuthorizationHeader;
import com.smile.telephony.sip.header.CallInfoHeader;
import com.smile.telephony.sip.header.ContactHeader;
import com.smile.telephony.sip.header.FromHeader;
import com.smile.telephony.sip.header.Header;
import com.smile.telephony.sip.header.ServerHeader;
import com.smile.telephony.sip.header.ToHeader;
import com.smile.telephony.sip.header.UserAgentHeader;
import com.smile.telephony.sip.header.ViaHeader;
import com.smile.telephony.sip.message.Request;
import com.smile.telephony.sip.message.Response;
import com.smile.telephony.sip.stack.Transaction;

import java.text.ParseException;
import java.util.Hashtable;
import java.util.List;
import java.util.ListIterator;

/**
 * Class that provides access to Sip Call Information.
 */
public class SipCall {

	/**
	 * Direction values passed to the constructor; the constructor and most getters compare against
	 * INCOMING, and any other value takes the outgoing branch there.
	 */
	public final static int INCOMING = 1;
	public final static int OUTGOING = 2;

	private Request request;
	private Transaction transaction;
	private URI remoteURI;
	private ToHeader toHeader;
	private FromHeader fromHeader;
	private ContactHeader contactHeader;
	private ViaHeader localViaHeader;
	private AuthorizationHeader auth;

	/**
	 * Filled from Diversion headers: the redirection* fields hold the entry with the highest
	 * counter, and the originalCalled* fields hold the first diverted-from target.
	 */
	private String redirectionNumber, redirectionHost, redirectionReason;
	private String originalCalledUser, originalCalledHost, originalRedirectionReason;

	private String localName, localUser, localHost;
	private String remoteName, remoteUser, remoteHost;
	private String regKey;
	private String contactAddress;
	private int contactPort;
	private String receivedAddress;
	private String transport;
	private int receivedPort;
	private int remotePort;
	private String toUser, toHost;

	private String remoteLogin;
	private URI remoteSipAddress;
	/**
	 * Set true only by setRemoteContactAddress; it is never reset.
	 */
	private boolean remoteContactAddress;
	private String remoteTag, localTag;
	private int direction;
	private int seqNumber;
	private String user, pass;
	private String proxyLogin, proxyPassword;
	private UserAgentHeader uah;
	private ServerHeader ush;
	private String routerAddress;
	private String remoteAddress;
	/**
	 * Creation time of this object in milliseconds.
	 */
	private long timestamp = System.currentTimeMillis();
	/**
	 * Created lazily by addAlternateCall, so getAlternateCalls returns null until the first call
	 * is added.
	 */
	private Hashtable altCalls;
	private SdpInfo localSDPInfo, remoteSDPInfo;

	public SipCall(Request request, Transaction transaction, int direction, String remoteHostAddress) {
		this.request = request;
		this.transaction = transaction;
		this.direction = direction;
		toHeader = (ToHeader) request.getHeader("To");
		fromHeader = (FromHeader) request.getHeader("From");
		contactHeader = (ContactHeader) request.getHeader("Contact");
		if (direction == INCOMING) {
			parseIncomingRequest();
		} else {
			parseOutgoingRequest();
			// For outgoing calls the Request-URI must be a SipURI, or these casts throw
			// ClassCastException; when no remote host address is given, the Request-URI host is
			// used as the contact address.
			contactAddress = (remoteHostAddress != null) ? remoteHostAddress : ((SipURI) remoteURI).getHost();
			contactPort = ((SipURI) remoteURI).getPort();
		}
	}
	
	private void parseIncomingRequest() {
		URI requestUri = request.getRequestURI();
		if (requestUri instanceof SipURI) {
			localUser = ((SipURI) requestUri).getUser();
			localHost = ((SipURI) requestUri).getHost();
		} else if (requestUri instanceof TelURL) {
			localUser = ((TelURL) requestUri).getPhoneNumber();
		}
		URI toAddress = toHeader.getAddress().getURI();
		if (toAddress instanceof SipURI) {
			toUser = ((SipURI) toAddress).getUser();
			// A To user that differs from the Request-URI user means the call was forwarded, e.g.
			// Request-URI sip:200@pbx with To sip:100@pbx gives originalCalledUser "100".
			if (localUser != null && !localUser.equals(toUser)) {
				originalCalledUser = toUser;
			}
			toHost = ((SipURI) toAddress).getHost();
			// Unlike the user check, this also fires when localHost is null (TelURL Request-URI),
			// so any To host is then recorded as the original called host.
			if (localHost == null || !localHost.equals(toHost)) {
				originalCalledHost = toHost;
			}
		} else if (toAddress instanceof TelURL) {
			toUser = ((TelURL) toAddress).getPhoneNumber();
			if (localUser != null && !localUser.equals(toUser)) {
				originalCalledUser = toUser;
			}
		}
		localName = toHeader.getAddress().getDisplayName();
		remoteName = fromHeader.getAddress().getDisplayName();
		remoteSipAddress = fromHeader.getAddress().getURI();
		remoteTag = fromHeader.getTag();
		if (remoteSipAddress instanceof SipURI) {
			remoteUser = ((SipURI) remoteSipAddress).getUser();
			remoteHost = ((SipURI) remoteSipAddress).getHost();
		} else if (remoteSipAddress instanceof TelURL) {
			remoteUser = ((TelURL) remoteSipAddress).getPhoneNumber();
		}
		if (remoteUser == null) {
			// Normalised to an empty string so the remote party is never null for incoming calls
			// and setCallInfo can compare names against it.
			remoteUser = "";
		}
		if (contactHeader != null) {
			// The Contact URI must be a SipURI; it becomes remoteURI and, because localUser was
			// already set above, also produces regKey.
			setRemoteContactAddress((SipURI) contactHeader.getAddress().getURI());
		}
		ViaHeader via = (ViaHeader) request.getHeader("Via");
		transport = via.getTransport();
		remoteAddress = via.getHost();
		remotePort = via.getPort();
		// A port of -1 means the Via carried no port, so the default port for the Via transport is
		// used.
		if (remotePort == -1) {
			remotePort = SipEndpoint.getDefaultPort(transport);
		}
		receivedPort = request.getReceivedPort();
		receivedAddress = request.getReceivedAddress();
		// The local sequence number starts 25 above the peer's CSeq.
		seqNumber = request.getSequenceNumber() + 25;
		uah = (UserAgentHeader) request.getHeader("User-Agent");
		ush = (ServerHeader) request.getHeader("Server");
		// Starting at -1 lets the first Diversion entry, whose counter is at least 0, always
		// become the redirecting party.
		int maxCount = -1;
		ListIterator it = request.getHeaders("Diversion");
		if (it != null && it.hasNext()) {
			do {
				// Each Diversion value is parsed by hand, e.g.
				// "<sip:100@pbx>;reason=busy;counter=2" gives number "100", host "pbx", reason
				// "busy" and counter 2.
				String val = it.next().toString();
				int i = val.indexOf('<');
				int k = val.indexOf('>');
				// The URI lies between the first '<' and the first '>'; entries without both are
				// skipped.
				if (i != -1 && k != -1) {
					String redirectingNumber = val.substring(i + 1, k);
					String redirectingHost = null;
					String redirectingReason = null;
					// Drops everything up to the first ':', so "sip:100@pbx" becomes "100@pbx".
					i = redirectingNumber.indexOf(':');
					if (i != -1) {
						redirectingNumber = redirectingNumber.substring(i + 1);
					}
					i = redirectingNumber.indexOf('@');
					if (i != -1) {
						redirectingHost = redirectingNumber.substring(i + 1);
						redirectingNumber = redirectingNumber.substring(0, i);
					}
					i = val.indexOf("reason=");
					if (i != -1) {
						// The offset 7 skips "reason="; the value ends at the next ';' or at the
						// end of the text.
						redirectingReason = val.substring(i + 7).trim();
						i = redirectingReason.indexOf(";");
						if (i != -1) redirectingReason = redirectingReason.substring(0, i).trim();
					}
					// The counter stays 0 when it is absent or not a number, since parse errors
					// are ignored.
					int counter = 0;
					i = val.indexOf("counter=");
					if (i != -1) {
						String scount = val.substring(i + 8).trim();
						i = scount.indexOf(";");
						if (i != -1) scount = scount.substring(0, i).trim();
						try {
							counter = Integer.parseInt(scount);
						} catch (Exception e) {}
					}
					// Entries with counter 0 or 1 describe the first diversion: if they name the
					// already known original called user only their reason is kept, and if no
					// original is known yet they become it.
					if (counter <= 1) {
						if (redirectingNumber.equals(originalCalledUser)) {
							originalRedirectionReason = redirectingReason;
						} else if (originalCalledUser == null) {
							originalCalledUser = redirectingNumber;
							originalCalledHost = redirectingHost;
							originalRedirectionReason = redirectingReason;
						}
					}
					// Strictly greater, so among equal counters the earliest header wins.
					if (counter > maxCount) {
						redirectionNumber = redirectingNumber;
						redirectionHost = redirectingHost;
						redirectionReason = redirectingReason;
						maxCount = counter;
					}
				}
			} while (it.hasNext());
		} else {
			it = request.getHeaders("History-Info");
		}
		auth = (AuthorizationHeader) request.getHeader("Authorization");
	}

	/**
	 * The Contact header must exist and hold a SipURI, otherwise this throws; the local user and
	 * host come from the Contact rather than From.
	 */
	private void parseOutgoingRequest() {
		remoteURI = request.getRequestURI();
		localViaHeader = (ViaHeader) request.getHeader("Via");
		remoteSipAddress = toHeader.getAddress().getURI();
		localTag = fromHeader.getTag();
		seqNumber = request.getSequenceNumber();
		remoteName = toHeader.getAddress().getDisplayName();
		localName = fromHeader.getAddress().getDisplayName();
		SipURI localURI = (SipURI) contactHeader.getAddress().getURI();
		localUser = localURI.getUser();
		localHost = localURI.getHost();
		if (remoteSipAddress instanceof SipURI) {
			remoteUser = ((SipURI) remoteSipAddress).getUser();
			remoteHost = ((SipURI) remoteSipAddress).getHost();
		} else if (remoteSipAddress instanceof TelURL) {
			remoteUser = ((TelURL) remoteSipAddress).getPhoneNumber();
		}
	}

	public void addAlternateCall(SipCall call) {
		if (altCalls == null) altCalls = new Hashtable();
		// Keyed by Call-ID, so adding another call with the same id replaces the earlier one.
		altCalls.put(call.getCallId(), call);
	}

	public Hashtable getAlternateCalls() {
		return altCalls;
	}

	public void setLocalSDPInfo(SdpInfo sdpInfo) {
		localSDPInfo = sdpInfo;
	}

	public SdpInfo getLocalSDPInfo() {
		return localSDPInfo;
	}

	public void setRemoteSDPInfo(SdpInfo sdpInfo) {
		remoteSDPInfo = sdpInfo;
	}

	public SdpInfo getRemoteSDPInfo() {
		return remoteSDPInfo;
	}

	public long getTimeStamp() {
		return timestamp;
	}

	public Request getRequest() {
		return request;
	}

	/**
	 * Changes what getCallId, getToHeader and getFromHeader return; the fields parsed in the
	 * constructor are not refreshed.
	 */
	public void setRequest(Request r) {
		request = r;
	}

	public Transaction getTransaction() {
		return transaction;
	}

	public void setTransaction(Transaction t) {
		transaction = t;
	}

	public URI getRemoteURI() {
		return remoteURI;
	}

	public void setRemoteURI(URI uri) {
		remoteURI = uri;
	}

	/**
	 * Replaces remoteURI and remoteName only; remoteUser and remoteHost keep their parsed values.
	 */
	public void setRemoteAddress(Address address) {
		remoteURI = address.getURI();
		remoteName = address.getDisplayName();
	}

	public URI getRemoteAddressURI() {
		return remoteSipAddress;
	}

	public boolean hasRemoteContactAddress() {
		return remoteContactAddress;
	}

	/**
	 * Builds regKey as localUser@host, adding ":port" only for a positive port, e.g. user 200 and
	 * contact sip:200@phone1:5070 give "200@phone1:5070"; regKey stays unchanged when localUser is
	 * null.
	 */
	public void setRemoteContactAddress(SipURI uri) {
		remoteContactAddress = true;
		remoteURI = uri;
		contactPort = uri.getPort();
		if (localUser != null) {
			regKey = localUser + "@" + uri.getHost();
			if (contactPort > 0) regKey += ":" + contactPort;
		}
	}

	public AuthorizationHeader getAuthorizationHeader() {
		return auth;
	}

	public void setAuthorizationHeader(AuthorizationHeader auth) {
		this.auth = auth;
	}

	public String getRegKey() {
		return regKey;
	}

	/**
	 * Prefers User-Agent over Server and returns an empty string when neither header was seen.
	 */
	public String getRemoteUserAgent() {
		String remoteua = "";
		if (uah != null) {
			remoteua = uah.getProduct();
		} else if (ush != null) {
			remoteua = ush.getProduct();
		}

		return remoteua.trim();
	}
	
	/**
	 * Both fields are overwritten, so a response without these headers clears values taken from
	 * the request.
	 */
	public void setRemoteInfo(Response response) {
		uah = (UserAgentHeader) response.getHeader("User-Agent");
		ush = (ServerHeader) response.getHeader("Server");
	}
	
	/**
	 * Also writes the tag into the To header captured at construction, which in an outgoing call
	 * names the remote party.
	 */
	public void setRemoteTag(String tag) throws ParseException {
		remoteTag = tag;
		toHeader.setTag(tag);
	}
	
	/**
	 * Also writes the tag into the captured To header, which in an incoming call names the local
	 * party.
	 */
	public void setLocalTag(String tag) throws ParseException {
		localTag = tag;
		toHeader.setTag(tag);
	}
	
	public String getRemoteTag() {
		return remoteTag;
	}
	
	public String getLocalTag() {
		return localTag;
	}
	
	public String getLocalParty() {
		return localUser;
	}

	public String getLocalHost() {
		return localHost;
	}
	
	public String getRemoteParty() {
		return remoteUser;
	}
	
	public String getRemoteHost() {
		return remoteHost;
	}

	public String getCallingParty() {
		return direction == INCOMING ? remoteUser : localUser;
	}

	public String getCalledParty() {
		return direction == INCOMING ? localUser : remoteUser;
	}

	public String getCallingName() {
		return direction == INCOMING ? remoteName : localName;
	}

	public String getCalledName() {
		return direction == INCOMING ? localName : remoteName;
	}

	public String getRemoteName() {
		return remoteName;
	}
	
	/**
	 * Uses the user part of remoteURI (Contact or Request-URI) when it is a SipURI or TelURL, and
	 * falls back to the parsed remote user otherwise, including when remoteURI is null.
	 */
	public String getConnectedParty() {
		if (remoteURI instanceof SipURI) {
			return ((SipURI) remoteURI).getUser();
		}
		if (remoteURI instanceof TelURL) {
			return ((TelURL) remoteURI).getPhoneNumber();
		}
		return remoteUser;
	}
	
	public String getCallingPartyNumber() {
		if (direction == OUTGOING) {
			return localUser;
		}
		return remoteUser;
	}

	private boolean isPhoneNumber(String number) {
		char c;
		for (int i = 0; i < number.length(); i++) {
			c = number.charAt(i);
			if (i == 0 && c == '+') continue;
			if (c < '0' || c > '9') return false;
		}
		return true;
	}
	
	public String getCallingHost() {
		return direction == INCOMING ? remoteHost : localHost;
	}

	public String getCalledHost() {
		return direction == INCOMING ? localHost :  remoteHost;
	}
	
	public String getReceivedAddress() {
		return receivedAddress;
	}
	
	public int getReceivedPort() {
		return receivedPort;
	}
	
	/**
	 * Incoming calls report the packet source, and outgoing calls report the contact address
	 * chosen in the constructor.
	 */
	public String getRemoteAddress() {
		return direction == INCOMING ? receivedAddress : contactAddress;
	}

	public int getRemotePort() {
		return direction == INCOMING ? receivedPort : contactPort;
	}

	public String getRouterAddress() {
		return routerAddress;
	}

	public void setRouterAddress(String addr) {
		routerAddress = addr;
	}

	public void setLocalParty(String user) {
		localUser = user;
	}
	
	public void setLocalHost(String host) {
		localHost = host;
	}
	
	public String getCallId() {
		return request.getCallId();
	}
	
	/**
	 * Produces "callid;to-tag=X;from-tag=Y" from the headers captured at construction, so it
	 * reflects tags set through setRemoteTag or setLocalTag.
	 */
	public String getReferReplaces() {
		return getCallId() + ";to-tag=" + toHeader.getTag() + ";from-tag=" + fromHeader.getTag();
	}
	
	/**
	 * Reads from the current request, which can differ from the captured toHeader after
	 * setRequest.
	 */
	public ToHeader getToHeader() {
		return request.getTo();
	}		

	public FromHeader getFromHeader() {
		return request.getFrom();
	}
	
	public int getDirection() {
		return direction;
	}

	public int getSeqNumber() {
		return seqNumber;
	}

	public void setSeqNumber(int n) {
		seqNumber = n;
	}

	public void setUsername(String user) {
		this.user = user;
	}

	public void setPassword(String pass) {
		this.pass = pass;
	}

	public String getUsername() {
		return user;
	}

	public String getPassword() {
		return pass;
	}

	public void setProxyLogin(String login) {
		proxyLogin = login;
	}

	public void setProxyPassword(String pass) {
		proxyPassword = pass;
	}

	public String getProxyLogin() {
		return proxyLogin;
	}

	public String getProxyPassword() {
		return proxyPassword;
	}
	
	public ViaHeader getLocalViaHeader() {
		return localViaHeader;
	}
	
	public void setLocalViaHeader(ViaHeader via) {
		localViaHeader = via;
	}
	
	public void clear() {}

	/**
	 * Matches against the To user or the Request-URI user and records a match in remoteLogin,
	 * which setCallInfo then reports; user must not be null.
	 */
	public boolean isLocalUser(String user) {
		if (user.equals(toUser) || user.equals(localUser)) {
			remoteLogin = user;
			return true;
		}
		return false;
	}
	
	/**
	 * Optional keys are added only when their value is non-null, because a Hashtable rejects null
	 * values.
	 */
	public void setCallInfo(Hashtable info) {
		info.put("cti.CallID", request.getCallId());
		if (remoteLogin != null) {
			info.put("cti.RemoteHostLogin", remoteLogin);
		}
		info.put("cti.RemoteHost", getRemoteAddress());
		info.put("cti.RemoteDevice", getRemoteUserAgent());
		if (originalCalledUser != null) {
			info.put("cti.OriginalCalledNumber", originalCalledUser);
		}
		if (originalCalledHost != null) {
			info.put("cti.OriginalCalledHost", originalCalledHost);
		}
		if (originalRedirectionReason != null) {
			info.put("cti.OriginalRedirectingReason", originalRedirectionReason);
		}
		if (redirectionNumber != null) {
			info.put("cti.RedirectingNumber", redirectionNumber);
		}
		if (redirectionHost != null) {
			info.put("cti.RedirectingHost", redirectionHost);
		}
		if (redirectionReason != null) {
			info.put("cti.RedirectingReason", redirectionReason);
		}
		String text = getCallingName();
		// On incoming calls the calling name is left out when it only repeats the calling number,
		// e.g. display name "100" from user 100.
		if (text != null && (direction == OUTGOING || !text.equals(remoteUser))) {
			info.put("cti.CallingName", text);
		}
		text = getCalledName();
		if (text != null) {
			info.put("cti.CalledName", text);
		}
		text = getCallingHost();
		if (text != null) {
			info.put("cti.CallingHost", text);
		}
		text = getCalledHost();
		if (text != null) {
			info.put("cti.CalledHost", text);
		}
		if (direction == INCOMING) {
			List extHeaders = request.getExtensionHeaders();
			Header header;
			String hname;
			for (int i = 0; i < extHeaders.size(); i++) {
				header = (Header) extHeaders.get(i);
				hname = header.getHeaderName();
				// Other extension headers are copied as "sip.<name>"; Diversion is left out
				// because its content was already parsed into the redirection keys.
				if (!hname.equals("Diversion") && !hname.equals("History-Info")) {
					info.put("sip." + hname, header.getValue());
				}	
			}
			// Overwrites any routerAddress set earlier with the packet source as "address:port".
			routerAddress = receivedAddress + ":" + receivedPort;
			CallInfoHeader callInfoHeader = (CallInfoHeader) request.getHeader("Call-Info");
			if (callInfoHeader != null) {
				// An answer-after parameter on Call-Info is passed on as the auto-answer value.
				Object obj = callInfoHeader.getParameter("answer-after");
				if (obj != null) {
					info.put("cti.AUTOANSWER", obj);
				}
			}
		}
	}

	/**
	 * Case-sensitive prefix test on the trimmed user agent string, which is empty when no agent
	 * header was seen.
	 */
	public boolean isSmileClient() {
		String ua = getRemoteUserAgent();
		return ua.startsWith("Smile");
	}
}
