/*
 * Maintains one SIP registration by sending REGISTER requests and tracking the replies.
 * getRegistrationResult sends the first request and blocks on this object's monitor until
 * processResponse, processError or processTimeout wakes it, or REQUEST_TIMEOUT passes.
 * processResponse acts as a state machine over status: it answers 401/407 challenges, follows
 * 301/302 redirects, and on 200 adopts the granted expiry and records the registration with the
 * endpoint. run() then refreshes the binding about 10 s before it expires, retries after a loss,
 * and on exit sends a final REGISTER whose Expires is ttl (0 after cancelRegistration) unless the
 * registration was cancelled or dropped. responseCode, status, ttl and request are shared between
 * the caller, the endpoint callbacks and the thread.
 */
package com.smile.telephony.sip;

import com.smile.telephony.sip.address.Address;
import com.smile.telephony.sip.address.SipURI;
import com.smile.telephony.sip.header.AuthorizationHeader;
import com.smile.telephony.sip.header.CSeqHeader;
import com.smile.telephony.sip.header.CallIdHeader;
import com.smile.telephony.sip.header.ContactHeader;
import com.smile.telephony.sip.header.ExpiresHeader;
import com.smile.telephony.sip.header.FromHeader;
import com.smile.telephony.sip.header.Header;
import com.smile.telephony.sip.header.MaxForwardsHeader;
import com.smile.telephony.sip.header.ProxyAuthenticateHeader;
import com.smile.telephony.sip.header.RouteHeader;
import com.smile.telephony.sip.header.ToHeader;
import com.smile.telephony.sip.header.UserAgentHeader;
import com.smile.telephony.sip.header.ViaHeader;
import com.smile.telephony.sip.header.WWWAuthenticateHeader;
import com.smile.telephony.sip.message.Request;
import com.smile.telephony.sip.message.Response;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.ListIterator;

import smile.util.ResourceStore;

/**
 *  The class implements SIP REGISTER request functions
 * 
 */
public class Registration extends Thread {

	/** registration has not been established */
	public static final int NOT_REGISTERED = 0;
	/** authorization request */
	public static final int AUTHORIZATION = 1;
	/** registration has been established */
	public static final int REGISTERED = 2;
	/** registration has been lost */
	public static final int LOST_REGISTRATION = 3;
	/** registration has been removed */
	public static final int UNREGISTRATION = 4;

	/**
	 * Milliseconds that getRegistrationResult waits for the first final outcome.
	 */
	public static final int REQUEST_TIMEOUT = 61000;

	private SipEndpoint sip;

	/**
	 * rkey is "auth@address", the key under which the endpoint stores this registration.
	 */
	private String address, user, auth, pass, rkey;
	/**
	 * ttl is in seconds and goes into each Expires header; once it is 0, run leaves its loop and
	 * the next request built asks for Expires 0.
	 */
	private int ttl, status = NOT_REGISTERED;
	private int responseCode;
	/**
	 * errorMessage keeps "Timeout" until an error, a response or an exception replaces it.
	 */
	private String proxy, auth1, pass1, errorMessage = "Timeout";

	private SipURI uri, toUri, fromUri, contactUri;
	private CallIdHeader callIdHeader;
	private UserAgentHeader uaHeader;
	private AuthorizationHeader authHeader;
	private int seqNumber;
	/**
	 * serviceAddress is the host only, serverAddress is host[:port] and may change on redirect,
	 * and registeredAddress is the resolved IP of serverAddress.
	 */
	private String serviceAddress, routerAddress, serverAddress, registeredAddress;
	/**
	 * rereg marks a refresh that had to be re-authenticated; cancelled makes run skip the
	 * unregister request; drop makes run skip unregister and removal.
	 */
	private boolean exitOnLost, cancelled, rereg, drop;
	/**
	 * Last request sent; sendAuthorization compares its Expires with ttl.
	 */
	private Request request = null;
	private long lastRegistrationTime;
	private String remoteSecret;

	/**
	 * constructor
	 * @param sip the SIP endpoint
	 * @param address the Registration address
	 * @param user the Reistered user name
	 * @param auth the Authorization login
	 * @param pass the Authorization password
	 * @param ttl the amount of time REGISTER should be in effect
	 * @param proxy the SIP proxy address
	 * @param auth1 the Authorization login
	 * @param pass1 the Authorization password
	 * @param router the SIP router address
	 * @param devinfo the device info
	 * @throws Exception
	 */
	public Registration(SipEndpoint sip, String address, String user, String auth, String pass, int ttl, String proxy,
			String auth1, String pass1, String router, String devinfo) throws Exception {
		this.sip = sip;
		this.address = address;
		this.user = user;
		this.auth = auth;
		this.pass = pass;
		this.ttl = ttl;
		this.proxy = proxy;
		this.auth1 = auth1;
		this.pass1 = pass1;
		routerAddress = router;
		serverAddress = address;
		rkey = auth + "@" + address;
		serviceAddress = address;

		setName("Registration-" + serviceAddress);
		// The request URI is built before the port is stripped, so it keeps any port in address.
		uri = (SipURI) SipEndpoint.sipAddressFactory.createURI("sip:" + serviceAddress);
		if (!"UDP".equals(sip.getTransport())) {
			uri.setTransportParam(sip.getTransport());
		}
		toUri = SipEndpoint.sipAddressFactory.createSipURI(user, serviceAddress);
		fromUri = SipEndpoint.sipAddressFactory.createSipURI(user, serviceAddress);
		// The port is removed only after the URIs are built, so the local-address lookup in
		// createRequest gets the host alone.
		int n = serviceAddress.indexOf(':');
		if (n != -1) {
			serviceAddress = serviceAddress.substring(0, n);
		}
		// One Call-ID and a running CSeq are shared by every REGISTER of this registration until
		// run swaps the Call-ID after a loss.
		callIdHeader = new CallIdHeader(sip.createCallId());
		seqNumber = sip.createSeqNumber();
		uaHeader = SipEndpoint.sipHeaderFactory.createUserAgentHeader(devinfo);
	}

	/**
	 * set mode the registration will terminate on error 
	 * @param mode true means auto retreive is on. false means auto retreive is off
	 */
	public void setAutoRetrieve(boolean mode) {
		// Auto retrieve off means run stops after the first lost registration instead of retrying.
		exitOnLost = !mode;
	}

	/**
	 * create REGISTER request
	 * @return SIP Request
	 * @throws Exception
	 */
	public Request createRequest() throws Exception {
		ToHeader toHeader = SipEndpoint.sipHeaderFactory.createToHeader(SipEndpoint.sipAddressFactory.createAddress(toUri), null);
		FromHeader fromHeader = SipEndpoint.sipHeaderFactory
				.createFromHeader(SipEndpoint.sipAddressFactory.createAddress(fromUri), null);
		// Each request gets a fresh From tag.
		fromHeader.setTag(sip.createTag());
		// The local address used to reach the service goes into both Contact and Via.
		String localAddress = sip.getLocalAddress(serviceAddress, true);
		contactUri = SipEndpoint.sipAddressFactory.createSipURI(user, localAddress);
		// The Contact port is omitted only when the listener uses 5060.
		if (sip.getListenerPort() != 5060) {
			contactUri.setPort(sip.getListenerPort());
		}
		if (!"UDP".equals(sip.getTransport())) {
			contactUri.setTransportParam(sip.getTransport());
		}
		ViaHeader viaHeader = SipEndpoint.sipHeaderFactory.createViaHeader(localAddress, sip.getListenerPort(), sip.getTransport(), sip
				.createBranchId());
		ArrayList via = new ArrayList();
		via.add(viaHeader);
		// Post-increment gives every request, including challenge answers and redirects, a new
		// CSeq.
		CSeqHeader cSeqHeader = SipEndpoint.sipHeaderFactory.createCSeqHeader(seqNumber++, "REGISTER");
		// Expires follows ttl, so after cancelRegistration sets ttl to 0 the request removes the
		// binding.
		ExpiresHeader expiresHeader = SipEndpoint.sipHeaderFactory.createExpiresHeader(ttl);
		MaxForwardsHeader maxForward = SipEndpoint.sipHeaderFactory.createMaxForwardsHeader(70);
		Address contactAddress = SipEndpoint.sipAddressFactory.createAddress(user, contactUri);
		ContactHeader contactHeader = SipEndpoint.sipHeaderFactory.createContactHeader(contactAddress);

		Request request = new Request(uri, "REGISTER", callIdHeader, cSeqHeader, fromHeader, toHeader, via, maxForward);
		request.addHeader(contactHeader);
		request.addHeader(uaHeader);
		request.addHeader(expiresHeader);
		request.addHeader(SipEndpoint.sipHeaderFactory.createAllowHeader("INVITE, ACK, OPTIONS, CANCEL, BYE, UPDATE, REFER, NOTIFY, INFO, SUBSCRIBE, MESSAGE"));

		// add proxy server to Route header
		if (proxy != null && proxy.length() > 0) {
			int n = proxy.indexOf('@');
			String paddr = n == -1 ? proxy : proxy.substring(n + 1);
			Address routeAddress = SipEndpoint.sipAddressFactory.createAddress("sip:" + paddr + ";transport=" + sip.getTransport());
			RouteHeader routeHeader = SipEndpoint.sipHeaderFactory.createRouteHeader(routeAddress);
			request.addHeader(routeHeader);
		}
		// The endpoint's outbound routes are added after the proxy Route.
		sip.addOutboundRouteHeaders(request);
		return request;
	}

	public Request getRequest() {
		return request;
	}

	/**
	 * sends REGISTER request and waits for response
	 * @return response code or 0 in case of timeout
	 */
	public int getRegistrationResult() {

		try {
			// Stored in the field so processResponse and sendAuthorization can see the request in
			// flight.
			request = createRequest();
			// Over WSS, Basic credentials go in the first request instead of waiting for a
			// challenge.
			if ("WSS".equals(sip.getTransport())) {
				authHeader = SipEndpoint.sipHeaderFactory.createAuthorizationHeader("Basic");
				authHeader.setUsername(auth);
				authHeader.setPassword(pass);
				request.addHeader(authHeader);
			}
			// The send runs on its own thread, which is started while this thread holds the
			// monitor, so a response cannot be handled until wait() releases the monitor and its
			// notification cannot be missed.
			Thread t = new Thread() {
				public void run() {
					ResourceStore.toLog(Registration.this.hashCode() + " sendRequest");
					try {
						sip.sendRequest(request);
					} catch (Exception x) {
						ResourceStore.error(Registration.this.hashCode() + " sendRequest", x);
						processError(x.getMessage());
					}
				}
			};
			t.setPriority(Thread.MAX_PRIORITY);
			synchronized (this) {
				t.start();
				waitForEvent(REQUEST_TIMEOUT);
			}
			// A send still blocked after the wait ends is interrupted.
			if (t.isAlive()) {
				t.interrupt();
			}
		} catch (Throwable e) {
			// An exception sets errorMessage but leaves responseCode as it was, 0 if nothing
			// arrived.
			errorMessage = e.getMessage();
			ResourceStore.error("Registration Error: ", e);
		}
		// Returns 0 on timeout, 200 on success, or the last failing code; a challenge that was
		// answered does not wake the waiter, so the result is the code of the answered request.
		return responseCode;
	}

	/**
	 * Returns at once when cancelled; an interrupt or timeout returns silently and callers inspect
	 * responseCode.
	 */
	private synchronized void waitForEvent(long time) {
		if (cancelled) {
			return;
		}
		try {
			wait(time);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * wakes up waiting thread
	 * @param err
	 */
	public synchronized void processError(String err) {
		// Only the message changes; responseCode keeps its value, so waiters see a failure code or
		// 0.
		errorMessage = err;
		notifyAll();
	}

	/**
	 * wakes up waiting thread on timeout
	 */
	public synchronized void processTimeout() {
		errorMessage = "Request Timeout";
		notifyAll();
	}

	/**
	 * Called with each response to this registration's requests; decides the next status and
	 * whether a waiting thread is woken.
	 */
	public synchronized void processResponse(Response response) {
		errorMessage = response.getReasonPhrase();
		responseCode = response.getStatusCode();
		ResourceStore.toLog(hashCode() + " processResponse responseCode=" + responseCode + " status=" + status);
		if (responseCode == 200) {
			// A 200 while unregistering confirms removal of the binding.
			if (status == UNREGISTRATION) {
				sip.onRegistrationLost(null);
			} else {
				ContactHeader ch = null;
				// First looks for a Contact whose URI exactly equals the one this registration
				// sent.
				ListIterator list = response.getHeaders("Contact");
				while (list.hasNext()) {
					ContactHeader c = (ContactHeader) list.next();
					if (contactUri.equals(c.getAddress().getURI())) {
						ch = c;
						break;
					}
				}
				// On the first success, or again after a loss, the server host is resolved to an
				// IP and registered with the endpoint; if resolution fails the host string is
				// kept.
				if (status != REGISTERED) {
					registeredAddress = serverAddress;
					int n = serverAddress.indexOf(':');
					if (n != -1) {
						registeredAddress = serverAddress.substring(0, n);
					}
					try {
						registeredAddress = InetAddress.getByName(registeredAddress).getHostAddress();
					} catch (Exception e) {
					}
					sip.addRegistrationAddress(registeredAddress, this);
					// Without an exact match, a Contact on the same host and port that has a user
					// is accepted, and that user replaces the local one in To, From and Contact.
					if (ch == null) {
						list = response.getHeaders("Contact");
						while (list.hasNext()) {
							ContactHeader c = (ContactHeader) list.next();
							SipURI sipUri = (SipURI) c.getAddress().getURI();
							if (contactUri.getHost().equals(sipUri.getHost())
									&& contactUri.getPort() == sipUri.getPort()) {
								String usr = sipUri.getUser();
								if (usr == null) {
									continue;
								}
								user = usr;
								toUri.setUser(user);
								fromUri.setUser(user);
								contactUri.setUser(user);
								ch = c;
								break;
							}
						}
					}
					// A "Secret" header, when present, is kept for getRemoteSecret.
					Header header = response.getHeader("Secret");
					if (header != null) {
						remoteSecret = header.getValue();
					}
				}
				// The granted expiry replaces ttl: the matched Contact's expires first, else the
				// Expires header, ignoring non-positive values; asking 3600 and getting
				// expires=600 makes run refresh after 590 s.
				if (status == NOT_REGISTERED || status == AUTHORIZATION || status == LOST_REGISTRATION) {
					if (ch != null && ch.getExpires() > 0) {
						ttl = ch.getExpires();
					} else {
						ExpiresHeader eh = (ExpiresHeader) response.getHeader("Expires");
						if (eh != null && eh.getExpires() > 0) {
							ttl = eh.getExpires();
						}
					}
					// A re-authenticated refresh is already known to the endpoint, so it is not
					// added again.
					if (!rereg) {
						sip.addRegistration(rkey, this);
					}
				}
				status = REGISTERED;
				lastRegistrationTime = System.currentTimeMillis();
			}
			// Wakes getRegistrationResult or run, whichever is waiting.
			notifyAll();
			return;
		}
		// The old authorization is discarded before the challenge is answered.
		if (responseCode == 401 || responseCode == 407) {
			authHeader = null;
			switch (status) {
			// The first challenge is answered once; a second challenge then finds AUTHORIZATION
			// and wakes the waiter as a failure.
			case NOT_REGISTERED:
				if (sendAuthorization(response)) {
					status = AUTHORIZATION;
					return;
				}
				break;

			case AUTHORIZATION:
				break;

			// A refresh challenge marks the registration lost and re-authenticating, and control
			// falls through to answer it without waking run.
			case REGISTERED:
				status = LOST_REGISTRATION;
				rereg = true;

			case LOST_REGISTRATION:
			case UNREGISTRATION:
				sendAuthorization(response);
				return;

			default:
				return;
			}
			// Wakes a single waiter with the 401/407 code as the result.
			notify();
			return;
		}
		// 403 wakes the waiter; run treats it as an invalid account and stops.
		if (responseCode == 403) {
			notifyAll();
			return;
		}
		// A redirect retargets the request URI to the Contact's host and port, adopts its user,
		// and sends a new REGISTER; the waiter stays asleep for that reply.
		if (responseCode == 301 || responseCode == 302) {
			ContactHeader ch = (ContactHeader) response.getHeader("Contact");
			if (ch == null) {
				return;
			}
			SipURI sipUri = (SipURI) ch.getAddress().getURI();
			String host = sipUri.getHost();
			user = sipUri.getUser();
			int port = sipUri.getPort();

			try {
				uri.setHost(host);
				if (port != -1) {
					uri.setPort(port);
				}
				if (!"UDP".equals(sip.getTransport())) {
					uri.setTransportParam(sip.getTransport());
				}
				if (user != null) {
					toUri.setUser(user);
					fromUri.setUser(user);
					contactUri.setUser(user);
				}

				Request request = createRequest();
				sip.sendRequest(request);

				// serverAddress changes only after the new request was sent without error.
				serverAddress = host;
				if (port != -1) {
					serverAddress += ":" + port;
				}
			} catch (Exception e) {
				e.printStackTrace();
				errorMessage = e.getMessage();
				notifyAll();
			}
			return;
		}
		// Provisional 100 responses neither change state nor wake anyone.
		if (responseCode == 100) {
			return;
		}
		// Any other code ends the wait during the initial phase, or marks an established
		// registration lost; in LOST_REGISTRATION or UNREGISTRATION the waiter runs to its
		// timeout.
		if (status == NOT_REGISTERED || status == AUTHORIZATION) {
			notifyAll();
		} else if (status == REGISTERED) {
			status = LOST_REGISTRATION;
			notifyAll();
		}
	}

	/**
	 * Returns current registration status
	 * @return status of registration process
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * The Call-ID changes after each loss handled in run.
	 */
	public String getCallId() {
		return callIdHeader.getCallId();
	}

	/**
	 * Returns rgegistration key based on authLogin@serviceAddress
	 * @return registration key
	 */
	public String getKey() {
		return rkey;
	}

	/**
	 * Returns registered address
	 * @return registered address
	 */
	public String getRegisteredAddress() {
		return registeredAddress;
	}

	public SipURI getURI() {
		return uri;
	}

	public SipURI getFromURI() {
		return fromUri;
	}

	public SipURI getContactURI() {
		return contactUri;
	}

	/**
	 * Returns server address
	 * @return Server address
	 */
	public String getServerAddress() {
		return serverAddress;
	}

	/**
	 * Returns service address
	 * @return Service address
	 */
	public String getServiceAddress() {
		return address;
	}

	public String getAuthName() {
		return auth;
	}

	public String getRegisteredUser() {
		return user;
	}

	/**
	 * Returns login for authorization realm
	 * @return user login
	 */
	public String getUserLogin() {
		return auth;
	}

	/**
	 * Returns password for authorization realm
	 * @return user password
	 */
	public String getUserPassword() {
		return pass;
	}

	/**
	 * Returns proxy address defined for registration
	 * @return proxy address
	 */
	public String getProxy() {
		return proxy;
	}

	/**
	 * Returns error message defined when there was a fail
	 * @return error message defined when there was a failt
	 */
	public String getErorMessage() {
		return errorMessage;
	}

	public void setTTL(int ttl) {
		this.ttl = ttl;
	}

	public String getRemoteSecret() {
		return remoteSecret;
	}

	public void setUserPassword(String pass) {
		this.pass = pass;
	}

	public AuthorizationHeader getAuthorizationHeader() {
		return authHeader;
	}

	public void setAuthorizationHeader(AuthorizationHeader header) {
		authHeader = header;
	}

	/**
	 *  set user to response on REGISTER
	 * @param username username
	 * @throws Exception
	 */
	public void setToUser(String username) throws Exception {
		toUri.setUser(username);
	}

	/**
	 * Cancels this registration
	 * @param unreg false cancel of registration. true - remove registration
	 */
	public synchronized void cancelRegistration(boolean unreg) {
		// ttl 0 ends run's loop; unreg true lets run send the unregister request, false closes the
		// connection and skips it.
		lastRegistrationTime = 0;
		cancelled = !unreg;
		ttl = 0;
		status = UNREGISTRATION;
		if (cancelled && request != null) {
			try {
				sip.closeConnection(request);
			} catch (Exception e) {
				ResourceStore.error("closeConnection", e);
			}
			request = null;
		}
		notifyAll();
		ResourceStore.syslog(hashCode() + " cancelRegistration rkey=" + rkey + " cancelled=" + cancelled
				+ " exitOnLost=" + exitOnLost);
	}

	/**
	 * marks this registration to be dropped without unregistering
	 */
	public void cancel() {
		// Checked by run only between steps; the loop exits without unregistering or calling
		// removeRegistration.
		drop = true;
	}

	/**
	 * checks registration is running
	 * @return true if thread is alive and ttl is positive
	 */
	public boolean isRunning() {
		// Stays true until the thread ends, since run leaves its loop once ttl is 0.
		return isAlive() && ttl > 0;
	}

	/**
	 * gets last registration sucessful time
	 * @return last successfull registration time
	 */
	public long getLastRegistrationTime() {
		return lastRegistrationTime;
	}

	/**
	 * Maintain registration
	 */
	public void run() {
		// The hash code tells apart instances that share the same rkey.
		String key = rkey + "/" + hashCode();
		ResourceStore.syslog(key + " registration thread started. ttl=" + ttl);
		sip.onRegistrationFound(key);
		boolean reglost = false;
		// For ttl 3600 this gives max(-3540, 5) = 5 s between recovery attempts.
		long recovertime = Math.max(60 - ttl, 5) * 1000; //5 sec for ttl=55 or 10 sec for ttl=50
		while (ttl > 0) {
			try {
				// The refresh wait is skipped when no response has arrived yet or the registration
				// is lost, so the request goes out at once.
				if (!reglost && responseCode != 0) {
					long currentTime = System.currentTimeMillis();
					// For ttl 600 the refresh is 590 s away; for ttl 5 it is max(-5, 1) = 1 s
					// away.
					long nextregtime = currentTime + Math.max(ttl - 10, 1) * 1000; //10 sec before the registration expires 
					do { 
						// Polling every 100 ms lets a ttl set to 0 by cancelRegistration stop the
						// wait quickly.
						sleep(100);
						currentTime = System.currentTimeMillis();
					} while (ttl > 0 && nextregtime > currentTime);
					if(ttl > 0) {
						// If the clock passed nextregtime by more than a whole ttl, the server
						// binding has already expired, so the thread exits without unregistering.
						if(currentTime - nextregtime > ttl * 1000) { //local registration has expired
							cancelled = true;
							break;
						}
					}
				}
				if (ttl == 0 || drop) {
					break;
				}
				// Both flags are cleared so a 200 seen after the wait can only come from this
				// request.
				rereg = false;
				responseCode = 0;
				// For ttl 600 the wait is 60 s; for ttl 30 it is 30 s.
				long waittime = Math.min(ttl, 60) * 1000; //wait for response maximum 60 sec
				request = createRequest();
				// Checked again because cancel or cancelRegistration may run while the request is
				// built.
				if (ttl == 0 || drop) {
					break;
				}
				ResourceStore.syslog(key + " registration thread sendRequest");
				sip.sendRequest(request);
				waitForEvent(waittime);
				if (ttl == 0) {
					break;
				}
				// Success returns to the top of the loop to wait for the next refresh; the
				// endpoint is told only on recovery or re-authentication.
				if (responseCode == 200) {
					if (reglost) {
						reglost = false;
						ResourceStore.syslog("Registered " + key + " id=" + getCallId());
						sip.onRegistrationFound(key);
					} else if (rereg) {
						ResourceStore.syslog("Reregistered " + key + " id=" + getCallId());
						sip.onRegistrationFound(key);
					}
					continue; //continue the loop
				}
				// The first failure is reported once and a new Call-ID is taken; with auto
				// retrieve off the thread exits instead.
				if (!reglost) {
					ResourceStore.syslog("Registration lost - " + key + "  code=" + responseCode);
					reglost = true;
					if (exitOnLost) {
						cancelled = true;
						break;
					}
					sip.onRegistrationLost(key);
					callIdHeader = sip.getNewRegistrationId(this);
				}
				// 403 stops retrying and skips the unregister request.
				if (responseCode == 403) { //invalid account
					cancelled = true;
					break;
				}
				// A retry follows after recovertime; cancelRegistration's notifyAll cuts this
				// short.
				waitForEvent(recovertime);
			} catch (Exception e) {
				ResourceStore.error("Registration lost - " + key + "  ", e);
				reglost = true;
				if (exitOnLost) {
					cancelled = true;
					break;
				}
				sip.onRegistrationLost(key);
				callIdHeader = sip.getNewRegistrationId(this);
				waitForEvent(recovertime);
			}
		}
		ResourceStore.syslog(key + " registration thread drop=" + drop + " cancelled=" + cancelled);
		// With neither flag set the loop ended because ttl is 0, so the request built here carries
		// Expires 0 and gets up to 5 s for its reply.
		if (!drop) {
			if (!cancelled) {
				try { // send unregister request
					request = createRequest();
					sip.sendRequest(request);
					waitForEvent(5000);
				} catch (Exception e) {
					ResourceStore.error("registration thread", e);
				}
			}
			// Connection close and the loss notice happen only if the endpoint still held this
			// registration.
			if (sip.removeRegistration(this)) {
				if (request != null) {
					try {
						sip.closeConnection(request);
					} catch (Exception e) {
						ResourceStore.error("closeConnection", e);
					}
				}
				sip.onRegistrationLost(rkey + "/" + hashCode());
			}
		}
		ResourceStore.syslog(key + " registration thread ended");
	}

	private boolean sendAuthorization(final Response response) {
		// A challenge is answered only while ttl still equals the Expires just sent, so one
		// arriving after ttl changed is not answered.
		if (ttl != request.getExpires().getExpires()) {
			return false;
		}
		// A 407 uses auth1/pass1 when auth1 is non-empty; otherwise the main credentials are used.
		boolean isProxy = response.getStatusCode() == 407;
		WWWAuthenticateHeader wwwauth;
		if (isProxy) {
			wwwauth = (ProxyAuthenticateHeader) response.getHeader("Proxy-Authenticate");
		} else {
			wwwauth = (WWWAuthenticateHeader) response.getHeader("WWW-Authenticate");
		}
		if (wwwauth == null) {
			return false;
		}
		try {
			request = createRequest();
			String login = isProxy && auth1 != null && auth1.length() > 0 ? auth1 : auth;
			// An empty login becomes "anonymous" and a null password becomes an empty string.
			if (login == null || login.length() == 0) {
				login = "anonymous";
			}
			String password = isProxy && auth1 != null && auth1.length() > 0 ? pass1 : pass;
			if (password == null) {
				password = "";
			}

			// A fresh request with a new CSeq carries the authorization the endpoint builds from
			// the challenge, which is also kept in authHeader.
			authHeader = sip.addAuthorizationHeader(request, wwwauth, login, password);
			sip.sendRequest(request);
		} catch (Exception e) {
			// On failure processResponse treats the challenge as unanswered, which wakes the
			// waiter during the initial phase.
			errorMessage = e.getMessage();
			return false;
		}
		return true;
	}
}
