/*
 * Implements a SIP user agent on top of a media endpoint: it builds outgoing INVITE, in-dialog,
 * NOTIFY, REFER, INFO and MESSAGE requests, sends them through a SipStack, and dispatches incoming
 * requests, responses and timeouts by Call-ID. Several maps hold the shared state: queued incoming
 * INVITEs (invites), Call-ID to SipPort routing (activeCalls), Call-ID to Registration
 * (registrations), login@address to Registration (registeredUas), source address to Registration
 * (registeredHosts) and pending relayed MESSAGE requests (messages). setProperties must run first,
 * because it creates the SipStack and may start registration. Calls then flow through
 * createOutgoingCall and sendInvite, or through processRequest, getIncomingCall and the
 * sendResponse methods, and finally through createRequest-based in-dialog requests. Digest
 * authentication answers are computed locally with MD5.
 */
package com.smile.telephony.sip;

import com.smile.telephony.MediaEndpoint;
import com.smile.telephony.sip.address.Address;
import com.smile.telephony.sip.address.AddressFactory;
import com.smile.telephony.sip.address.SipURI;
import com.smile.telephony.sip.address.URI;
import com.smile.telephony.sip.header.AcceptHeader;
import com.smile.telephony.sip.header.AllowHeader;
import com.smile.telephony.sip.header.AuthorizationHeader;
import com.smile.telephony.sip.header.CSeqHeader;
import com.smile.telephony.sip.header.CallIdHeader;
import com.smile.telephony.sip.header.ContactHeader;
import com.smile.telephony.sip.header.ContentLengthHeader;
import com.smile.telephony.sip.header.ContentTypeHeader;
import com.smile.telephony.sip.header.EventHeader;
import com.smile.telephony.sip.header.FromHeader;
import com.smile.telephony.sip.header.HeaderFactory;
import com.smile.telephony.sip.header.MaxForwardsHeader;
import com.smile.telephony.sip.header.ProxyAuthenticateHeader;
import com.smile.telephony.sip.header.ReferToHeader;
import com.smile.telephony.sip.header.ReplyToHeader;
import com.smile.telephony.sip.header.RouteHeader;
import com.smile.telephony.sip.header.ServerHeader;
import com.smile.telephony.sip.header.SubscriptionStateHeader;
import com.smile.telephony.sip.header.ToHeader;
import com.smile.telephony.sip.header.UserAgentHeader;
import com.smile.telephony.sip.header.ViaHeader;
import com.smile.telephony.sip.header.WWWAuthenticateHeader;
import com.smile.telephony.sip.header.WarningHeader;
import com.smile.telephony.sip.message.Message;
import com.smile.telephony.sip.message.Request;
import com.smile.telephony.sip.message.Response;
import com.smile.telephony.sip.stack.ClientTransaction;
import com.smile.telephony.sip.stack.Dialog;
import com.smile.telephony.sip.stack.RequestEvent;
import com.smile.telephony.sip.stack.ResponseEvent;
import com.smile.telephony.sip.stack.ServerTransaction;
import com.smile.telephony.sip.stack.SipStack;
import com.smile.telephony.sip.stack.Transaction;

import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

import smile.util.MimeMessage;
import smile.util.ResourceStore;
import smile.util.Utils;

/**
 * Endpoint for one transport; the base class supplies the listener, ports, properties, gateway,
 * productName and local-address helpers used throughout.
 */
public class SipEndpoint extends MediaEndpoint {

    public static final String CHANNEL_NAME = "splink";
    /**
     * Listen port fallback; whenever listPort equals it, the port is left out of From and Contact
     * URIs so the peer assumes the default.
     */
    public static final int DEFAULT_PORT = 5060;
    /**
     * Returned by getDefaultParameters and copied into a registration parameter map by
     * register(Map) when that map has no "H323_PARAMETERS" entry.
     */
    public static final int[] DEFAULT_PARAMETERS = {
        1,
        60,
        5000,
        15000,
        5000,
        0,
        0,
        0,
    };
    // codec number is stored in the second byte of each capability
    public static final int[] DEFAULT_CAPABILITIES = new int[]{
        28162,
        1282,
        2306,
        3074,
        257,
        25088,
    };
    /**
     * Sent as the Allow header on outgoing INVITEs and on responses built by sendResponse(int,
     * SipCall, String).
     */
    public static final String ALLOWED = "INVITE, ACK, OPTIONS, CANCEL,"
            + " BYE, UPDATE, REFER, NOTIFY, INFO, SUBSCRIBE, MESSAGE";

//---------------------------------------------------------------------------
    public static int getDefaultPort(String transport) {
        // Transport names are compared ignoring case; TCP and any unknown or null name fall
        // through to DEFAULT_PORT, so for example "tls" gives 5061 and "sctp" gives 5060.
        if ("TLS".equalsIgnoreCase(transport)) {
            return 5061;
        }
        if ("TCP".equalsIgnoreCase(transport)) {
            return DEFAULT_PORT;
        }
        if ("WSS".equalsIgnoreCase(transport)) {
            return 443;
        }
        if ("WS".equalsIgnoreCase(transport)) {
            return 80;
        }
        return DEFAULT_PORT;
    }

    // maps an internal codec number to an RTP payload type
    public static int convertCodecNumber(int codec) {
        // Internal numbers 1 and 2 both map to 4; any value not listed is returned unchanged, so
        // for example 7 stays 7.
        switch (codec) {
            case 1: {
                return 4;
            }
            case 2: {
                return 4;
            }
            case 5: {
                return 8;
            }
            case 9: {
                return 0;
            }
            case 12: {
                return 18;
            }
            case 15: {
                return 9;
            }
        }
        return codec;
    }
//---------------------------------------------------------------------------

    static HeaderFactory sipHeaderFactory = new HeaderFactory();
    /**
     * Both factories are static, so every endpoint instance shares the same header and address
     * factory objects.
     */
    static AddressFactory sipAddressFactory = new AddressFactory();

    /**
     * The fixed prefix is the RFC 3261 branch magic cookie; it is followed by a random 64-bit
     * value in hex, giving each transaction a distinct branch.
     */
    public String createBranchId() {
        return "z9hG4bK" + Long.toHexString(Utils.longRandom());
    }

    /**
     * Concatenates the nanosecond clock and a random 64-bit value, both in hex, with no host part;
     * addAuthorizationHeader also reuses this as the digest cnonce.
     */
    public String createCallId() {
        return Long.toHexString(System.nanoTime())
                + Long.toHexString(Utils.longRandom());
    }

    /**
     * Random 32-bit value in hex, used for From tags and the local tag of answered calls.
     */
    public String createTag() {
        return Integer.toHexString(Utils.intRandom());
    }

    /**
     * Masking with 0xffff keeps the starting CSeq in 0..65535, so the many later increments by one
     * stay far below int overflow.
     */
    public int createSeqNumber() {
        return Utils.intRandom() & 0xffff;
    }
//---------------------------------------------------------------------------
    private String ipaddress;
    /**
     * Transport name such as "UDP" or "TLS"; many checks use case-sensitive equals, which is why
     * setProperties upper-cases the configured protocol.
     */
    private String transport;
    /**
     * Port advertised in Via and Contact headers; it starts as a random provisional value and is
     * replaced by the stack's real port once the stack exists.
     */
    private int listPort;
    /**
     * Outbound proxy host, or null; an empty configured value is stored as null so
     * addOutboundRouteHeaders adds no Route.
     */
    private String outboundProxy;
    /**
     * Call-ID to SipCall for incoming INVITEs not yet taken by getIncomingCall; every access
     * synchronizes on the map itself.
     */
    private HashMap invites = new HashMap();
    /**
     * Call-ID to the SipPort that owns the call; getIncomingCall and sendInvite add entries, while
     * BYE, CANCEL, final failures, sendBye and the two-argument sendResponse remove them.
     */
    private HashMap activeCalls = new HashMap();
    /**
     * Null until setProperties creates it; methods that send or dispose dereference it directly.
     */
    private SipStack sipStack;
    /**
     * At 2 or more, OPTIONS and unmatched requests and their responses are passed to toLog.
     */
    private int traceLevel = 0;
    private int expires = 3000;
    /**
     * Total bandwidth from "h323.bandwidth"; it is split per channel by getPortBandwidth and
     * advertised whole in OPTIONS SDP answers.
     */
    private int bandwidth = 10000;
    /**
     * Milliseconds; setProperties converts the configured value from seconds.
     */
    private int sotimeout = 0;
    /**
     * Set to true by setProperties, which picks the 600-second default registration lifetime.
     */
    private boolean isclient;
    /**
     * Registrar host from "h323.gatekeeper"; combined with regLogin as "login@address" it is the
     * key into registeredUas for the endpoint's own registration.
     */
    private String regAddress;
    private String regLogin;
    private String regPassw;
    /**
     * Time of the most recent request or response handled, updated at the start of processRequest
     * and processResponse.
     */
    private long lastPacketTime;
    /**
     * When non-null, it replaces the remote host when choosing a local address for From and Via,
     * and it is handed to each outgoing SipCall.
     */
    private String outboundServer;

//---------------------------------------------------------------------------
    public SipEndpoint(String transp) {
        this.transport = transp;
        this.ipaddress = "0.0.0.0";
        // nextInt(100) yields 0..99, so the provisional port lies in 59600..59699; it is seeded
        // from the current time and overwritten by the stack port later.
        this.listPort = 59600 + (new Random(System.currentTimeMillis()).nextInt(100));
        // The base class address stays at the wildcard value until setProperties binds the stack
        // to the configured address.
        super.setAddress(this.ipaddress);
    }

    @Override
    public String getName() {
        return this.name;
    }

    public void dispose() {
        // Throws a NullPointerException if called before setProperties has created the stack.
        this.sipStack.dispose();
    }

    @Override
    public int getProtocolId() {
        return 1;
    }

    @Override
    public String getDefaultPortName() {
        // For example a "TLS" transport gives "tls".
        return this.transport.toLowerCase();
    }

    @Override
    public int[] getDefaultParameters() {
        return DEFAULT_PARAMETERS;
    }

    @Override
    public int[] getDefaultCapabilities() {
        return DEFAULT_CAPABILITIES;
    }

    @Override
    public int getListenerPort() {
        return this.listPort;
    }

    public String getListeningAddress() {
        return this.ipaddress;
    }

    public void onRemoteAnswer() {
        // Forwards the remote answer event to the base listener without touching call state.
        this.listener.incomingCallRemoteAnswer();
    }

    public SipPort createPort(String key) {
        // The port is registered with the base class before being returned, so it takes part in
        // the endpoint's port handling right away.
        SipPort port = new SipPort(key);
        this.addPort(port);
        return port;
    }

    public String getTransport() {
        return this.transport;
    }

    public boolean hasSipStack() {
        // True only after setProperties has run at least once.
        return this.sipStack != null;
    }

    public int getTCPSocketTimeout() {
        return this.sotimeout;
    }

    public int getPortBandwidth() {
        // Integer division of the total by the channel count, e.g. 10000 over 3 channels gives
        // 3333.
        return this.bandwidth / this.channels;
    }

    public int getTraceLevel() {
        return this.traceLevel;
    }

    public String getOutboundProxy() {
        return this.outboundProxy;
    }

    public boolean isClient() {
        return this.isclient;
    }

    /**
     * Reads configuration after the base class does; each Integer setting sits in its own try
     * block, so a missing value (unboxing null) or a non-Integer value leaves the previous or
     * default value. The stack is created only on the first call, so later calls cannot change its
     * address, port or transport. Auto-registration runs synchronously, so a failed registration
     * throws out of this method before regAddress is recorded.
     */
    @Override
    @SuppressWarnings("empty-statement")
    public void setProperties(Map props) throws Exception {
        super.setProperties(props);
        // On failure the field keeps its initial 10000.
        try { // max bandwidth
            this.bandwidth = ((Integer) this.properties.get("h323.bandwidth"));
        } catch (Exception e) {
            ;
        }
        // Empty string is treated the same as no proxy.
        this.outboundProxy = (String) this.properties.get("sip.outbound_proxy");
        if (this.outboundProxy != null && this.outboundProxy.length() == 0) {
            this.outboundProxy = null;
        }
        try { // SIP call expires
            this.expires = ((Integer) this.properties.get("sip.call_expires"));
        } catch (Exception e) {
            ;
        }
        try { // trace level
            this.traceLevel = ((Integer) this.properties.get("sip.trace"));
        } catch (Exception e) {
            ;
        }
        // outbound protocol
        String transp = (String) this.properties.get("sip.protocol");
        // Upper-casing lets later equals("UDP") and equals("WSS") checks match values such as
        // "tls"; without the property the constructor's transport is used, and TLS or WSS marks
        // the endpoint secure.
        if (transp != null) {
            transp = transp.toUpperCase();
        } else {
            transp = this.transport;
        }
        // secure transport
        this.setSecure("TLS".equals(transp) || "WSS".equals(transp));
        // TCP SO timeout
        try {
            // Configured in seconds, e.g. 30 becomes 30000 ms.
            this.sotimeout = ((Integer) this.properties.get("sip.tcp.socket_timeout")) * 1000;
        } catch (Exception e) {
            ;
        }
        // is listener or client
        this.isclient = true;
        // listener port
        int port = this.listPort;
        // When "h323.port" is missing, the provisional random port is written back into the
        // properties so later readers see the port actually requested.
        try {
            port = ((Integer) this.properties.get("h323.port"));
        } catch (Exception e) {
            this.properties.put("h323.port", port);
        }
        // bind address
        String address = (String) this.properties.get("h323.address");
        // A missing or empty bind address means the wildcard address.
        if (address == null || address.length() == 0) {
            address = "0.0.0.0";
        }
        // The stack may bind a port other than the one requested, so listPort is taken from the
        // stack afterwards.
        if (this.sipStack == null) {
            this.sipStack = new SipStack(this, address, port, transp);
            super.setAddress(address);
            this.ipaddress = address;
            this.transport = transp;
            this.listPort = this.sipStack.getPort();
        }
        String reg = (String) this.properties.get("h323.gatekeeper");
        // If the registrar address changed, the old registration is cancelled with an unregister
        // before the new one starts; this also fires when the new value is null.
        if (this.regAddress != null && !this.regAddress.equals(reg)) {
            this.cancelRegistration(true);
        }
        // An empty or missing registrar means no automatic registration.
        if (reg != null && !reg.equals("")) {
            // Only a Boolean TRUE value closes the stack's existing channels before registering.
            if (Boolean.TRUE.equals(this.properties.get("sip.reconnect"))) {
                this.sipStack.closeChannels();
            }
            String login = (String) this.properties.get("h323.gk_login");
            if (login == null) {
                login = "";
            }
            String passw = (String) this.properties.get("h323.gk_password");
            if (passw == null) {
                passw = "";
            }
            // The mere presence of "sip.noretry", whatever its value, turns off automatic retry.
            boolean autoretry = !this.properties.containsKey("sip.noretry");
            Integer ttl = (Integer) this.properties.get("sip.reg_expires");
            if (ttl == null) {
                // isclient is always true at this point, so the default lifetime is 600 seconds.
                ttl = (this.isclient) ? 600 : 60;
            }
            // auto register
            this.register(reg,
                    login, login, passw, ttl, null, null, null, null,
                    true, false, autoretry);
            this.regAddress = reg;
            this.regLogin = login;
            this.regPassw = passw;
            // A failure to record the server address is ignored; registration has already
            // succeeded by this point.
            try {
                this.setServerAddress(reg);
            } catch (Exception e) {
                ;
            }
        }

        return;
    }

    @Override
    public String getRegistrationId() {
        // Returns "" when no registrar is set, otherwise the same "login@address" key used in
        // registeredUas.
        if (this.regAddress == null || this.regAddress.length() == 0) {
            return "";
        }
        return this.regLogin + "@" + this.regAddress;
    }

    @Override
    public String getRegistrationAddress() {
        return this.regAddress;
    }

    public String getRegisteredUsername() {
        if (this.regAddress == null || this.regAddress.length() == 0) {
            return null;
        }
        // Null when no registrar is configured or the registration under the current key has not
        // been added to registeredUas.
        Registration reg = (Registration) this.registeredUas.get(this.regLogin + "@" + this.regAddress);
        if (reg == null) {
            return null;
        }
        return reg.getRegisteredUser();
    }

    public String getRemoteSecret() {
        if (this.regAddress == null || this.regAddress.length() == 0) {
            return null;
        }
        Registration reg = (Registration) this.registeredUas.get(this.regLogin + "@" + this.regAddress);
        if (reg == null) {
            return null;
        }
        return reg.getRemoteSecret();
    }

    public boolean setRegistrationPassword(String pass) {
        // Returns false when no registration exists under the current login@address key; otherwise
        // the new password is used by that registration.
        Registration reg = (Registration) this.registeredUas.get(this.regLogin + "@" + this.regAddress);
        if (reg == null) {
            return false;
        }
        reg.setUserPassword(pass);
        return true;
    }

    public void cancelRegistration() {
        // Unregisters from the server, not just locally.
        this.cancelRegistration(true);
    }

    /**
     * Cancels the registration under the current key, then forgets registrar, login and password
     * so getRegistrationId returns "".
     */
    @Override
    public void cancelRegistration(boolean unreg) {
        this.cancelRegistration(
                this.regLogin, this.regAddress, unreg);
        this.regAddress = null;
        this.regLogin = null;
        this.regPassw = null;
    }

    /**
     * Acts only when "sip.protocol" equals this endpoint's transport exactly, including case,
     * otherwise returns null. For WSS it goes through setProperties, which registers
     * synchronously, and returns the current key; other transports call register(Map, boolean).
     */
    public String doRegistration(Map props, boolean sync) throws Exception {
        String transp = (String) props.get("sip.protocol");
        if (!this.transport.equals(transp)) {
            return null;
        }
        if (this.transport.equalsIgnoreCase("WSS")) {
            this.setProperties(props);
            return this.regLogin + "@" + this.regAddress;
        }
        return this.register(props, sync);
    }

    public void cancelRegistration(Map props) {
        // Uses the same login and registrar properties as setProperties to build the key, and
        // always sends an unregister.
        String user = (String) props.get("h323.gk_login");
        String address = (String) props.get("h323.gatekeeper");
        this.cancelRegistration(user, address, true);
    }

    @Override
    public void updateRegistration() {
        // Intentionally empty; registrations refresh themselves once started.
        ;
    }

    public long getLastRegistrationTime() {
        return this.getLastRegistrationTime(this.regLogin, this.regAddress);
    }

    public void setStun(String stunserver) {
        // Discovery failures are logged rather than thrown.
        try {
            this.discoverStun(stunserver);
        } catch (Exception e) {
            ResourceStore.error("setStun: " + e);
        }
    }

    public String getAuthorizationHeader() {
        // Null when there is no current registration; otherwise the registration's last
        // Authorization header as text.
        Registration reg = (Registration) this.registeredUas.get(this.regLogin + "@" + this.regAddress);
        return (reg != null) ? reg.getAuthorizationHeader().toString() : null;
    }

    @Override
    public String getFeatureServerAlias() {
        // This endpoint has no feature server alias.
        return "";
    }

// incoming calls
    public SipCall getIncomingCall(SipPort port) {
        // Takes one queued INVITE and sends 100 Trying before anything else; if that fails the
        // call has already left the queue, so null is returned and the call is dropped. The local
        // host is resolved from the address the INVITE arrived from. Mapping the Call-ID to the
        // port routes later requests and responses for this call to it, and a random CSeq starts
        // the callee side's own sequence.
        SipCall call = this.getIncomingCall();
        if (call != null) {
            if (!this.sendTrying(call)) {
                return null;
            }
            // set local host
            if (call.getLocalHost() == null) {
                try {
                    call.setLocalHost(this.getLocalInetAddress(call.getReceivedAddress(), true).getHostAddress());
                } catch (UnknownHostException e) {
                    ResourceStore.error("IncomingCall", e);
                    return null;
                }
            }
            this.activeCalls.put(call.getCallId(), port);
            call.setSeqNumber(this.createSeqNumber());
        }
        return call;
    }

    private SipCall getIncomingCall() {
        // HashMap iteration order is not arrival order, so the call returned is whichever entry
        // the iterator yields first, not necessarily the oldest.
        synchronized (this.invites) {
            if (this.invites.isEmpty()) {
                return null;
            }
            String key = (String) this.invites.keySet().iterator().next();
            return (SipCall) this.invites.remove(key);
        }
    }

    public SipCall getCall(String callId) {
        // Null when the Call-ID is not routed to any port.
        SipPort sipPort = (SipPort) this.activeCalls.get(callId);
        return (sipPort != null) ? sipPort.getCall() : null;
    }

    /**
     * Builds, but does not send, an INVITE for an outgoing call; sendInvite adds the SDP body and
     * sends it. callingNumber is "party" or "party@login", e.g. "1001@user1" gives party "1001"
     * and login "user1". calledNumber is "party@address", or "address*suffix" where only the part
     * before the last '*' is the address. proxy adds a per-call Route, router overrides the local
     * From and Contact host, and regmod rebuilds the From URI for registered callers.
     */
    public SipCall createOutgoingCall(
            String calledNumber,
            String callingNumber,
            String callingUser,
            String calledUser,
            String proxy,
            String router,
            boolean regmod) throws Exception {
        String callingLogin = null;
        String callingParty = callingNumber;
        int index = callingNumber.lastIndexOf('@');
        if (index != -1) {
            callingParty = callingNumber.substring(0, index);
            callingLogin = callingNumber.substring(index + 1);
        }
        // An empty party before '@' becomes null so the URIs are built without a user part.
        if ("".equals(callingParty)) {
            callingParty = null;
        }
        // process calledNumber
        String calledParty = null;
        String calledAddress = calledNumber;
        index = calledNumber.lastIndexOf('@');
        if (index != -1) {
            calledParty = calledNumber.substring(0, index).trim();
            calledAddress = calledNumber.substring(index + 1);
        } else {
            index = calledNumber.lastIndexOf('*');
            if (index != -1) {
                calledAddress = calledNumber.substring(0, index);
            }
        }
        String remoteAddress = calledAddress;
        String contactAddress = router;
        String fromAddress = router;
        String proxyAddress = proxy;
        URI uri = null;
        SipURI toUri = null;
        Registration registration = null;
        // map to registered user
        if (callingLogin != null) {
            String key = callingLogin + "@" + calledAddress;
            registration = (Registration) this.registeredUas.get(key);
            if (registration != null) {
                uri = sipAddressFactory.createSipURI(calledParty, remoteAddress);
                if (!"UDP".equals(this.transport)) {
                    ((SipURI) uri).setTransportParam(this.transport);
                }
            }
        }
        // create URI
        if (uri == null) { // map to non registered user
            if (calledParty != null) {
                uri = sipAddressFactory.createSipURI(calledParty, remoteAddress);
            } else {
                if (this.gateway.length() > 0) {
                    remoteAddress = this.gateway;
                    uri = sipAddressFactory.createSipURI(calledNumber, remoteAddress);
                } else {
                    if (this.regAddress != null && this.regAddress.length() > 0) {
                        registration = (Registration) this.registeredUas.get(this.regLogin + "@" + this.regAddress);
                        // Calling through the registrar requires a live registration in status 2;
                        // otherwise the call fails at once with IllegalStateException.
                        if (registration == null || registration.getStatus() != 2) {
                            throw new IllegalStateException("Lost registration: " + this.regAddress);
                        }
                        remoteAddress = registration.getServerAddress();
                        uri = sipAddressFactory.createSipURI(calledNumber, remoteAddress);
                    } else { // map to other alias
                        remoteAddress = calledNumber;
                        uri = sipAddressFactory.createSipURI("", remoteAddress);
                    }
                }
            }
            if (!"UDP".equals(this.transport)) {
                ((SipURI) uri).setTransportParam(this.transport);
            }
        }
        // The local From host is chosen by the route toward the outbound server if one is set,
        // else toward the remote address.
        if (fromAddress == null) { // set local host
            fromAddress = this.getLocalAddress((this.outboundServer != null) ? this.outboundServer : remoteAddress, false);
        }
        if (contactAddress == null) { // set local host
            // Without an outbound router the Contact host simply repeats the From host.
            if (this.outboundRouter == null) {
                contactAddress = fromAddress;
            } else {
                contactAddress = this.getLocalAddress(remoteAddress, true);
            }
        }
        SipURI fromUri, contactUri;
        if (registration != null) { // set from header
            // With regmod the From URI keeps only the registration's host and uses the caller
            // party and our port; otherwise the registered From URI is reused, and a caller party
            // different from its user is shown as the display name instead.
            if (regmod) {
                fromUri = sipAddressFactory.createSipURI(callingParty, registration.getFromURI().getHost());
                if (this.listPort != SipEndpoint.DEFAULT_PORT) {
                    fromUri.setPort(this.listPort);
                }
            } else {
                fromUri = registration.getFromURI();
                if (!fromUri.getUser().equals(callingParty)) {
                    callingUser = callingParty;
                }
            }
            contactUri = registration.getContactURI();
        } else {// set from header
            // Unregistered calls advertise our own host and port in both From and Contact.
            fromUri = sipAddressFactory.createSipURI(callingParty, fromAddress);
            if (this.listPort != SipEndpoint.DEFAULT_PORT) {
                fromUri.setPort(this.listPort);
            }
            contactUri = sipAddressFactory.createSipURI(callingParty, contactAddress);
            if (this.listPort != SipEndpoint.DEFAULT_PORT) {
                contactUri.setPort(this.listPort);
            }
            if (!"UDP".equals(this.transport)) {
                contactUri.setTransportParam(this.transport);
            }
        }
        // set to header
        if (toUri == null) {
            // A calledUser of the form "party@host" gives a To URI separate from the request URI;
            // otherwise To repeats the request URI.
            if (calledUser != null) {
                index = calledUser.indexOf('@');
                if (index != -1) {
                    calledParty = calledUser.substring(0, index);
                    toUri = sipAddressFactory.createSipURI(calledParty, calledUser.substring(index + 1));
                } else {
                    toUri = (SipURI) uri;
                }
            } else {
                toUri = (SipURI) uri;
            }
        }
        // Display names default to the raw called number and the calling party.
        if (calledUser == null) {
            calledUser = calledNumber;
        }
        if (callingUser == null) {
            callingUser = callingParty;
        }
        Address addressTo = sipAddressFactory.createAddress(calledUser, toUri);
        ToHeader toHeader = sipHeaderFactory.createToHeader(addressTo, null);
        // from
        Address addressFrom = sipAddressFactory.createAddress(callingUser, fromUri);
        // Only From gets a tag here; the To tag is learned from the first response of 180 or above
        // in processResponse.
        FromHeader fromHeader = sipHeaderFactory.createFromHeader(addressFrom, createTag());
        // via
        ArrayList viaHeader = new ArrayList();
        // A single Via with a new branch, advertising the Contact host and the listen port.
        viaHeader.add(sipHeaderFactory.createViaHeader(contactAddress, this.listPort, this.transport, createBranchId()));
        // call id
        CallIdHeader callIdHeader = new CallIdHeader(createCallId());
        // The starting CSeq is random; every later request on the call advances from it.
        CSeqHeader cseq = sipHeaderFactory.createCSeqHeader(createSeqNumber(), Request.INVITE);
        MaxForwardsHeader maxForward = sipHeaderFactory.createMaxForwardsHeader(70);
        Request request = new Request(uri, Request.INVITE, callIdHeader, cseq, fromHeader, toHeader, viaHeader, maxForward);
        Address cAddress = sipAddressFactory.createAddress(contactUri);
        ContactHeader contactHeader = sipHeaderFactory.createContactHeader(cAddress);
        request.addHeader(contactHeader);
        // allowed methods and user agent
        AllowHeader allowHeader = sipHeaderFactory.createAllowHeader(SipEndpoint.ALLOWED);
        request.addHeader(allowHeader);
        UserAgentHeader uaHeader = sipHeaderFactory.createUserAgentHeader(this.productName);
        request.addHeader(uaHeader);
        // Direction 2 marks the caller side: createRequest keeps From and To as built and
        // reattaches the stored Authorization header.
        SipCall call = new SipCall(request, null, 2,
                this.outboundServer);
        // The per-call proxy Route goes before the outbound proxy Route, and the proxy is
        // remembered so in-dialog requests without a route set can still be routed through it.
        if (proxyAddress != null && proxyAddress.length() > 0) {
            request.addHeader(this.createRouteHeader(proxyAddress));
            call.setRouterAddress(proxyAddress);
        }
        this.addOutboundRouteHeaders(request);

        // The registration's credentials are stored on the call so a 401 challenge can be answered
        // in processResponse.
        if (registration != null) {
            call.setUsername(registration.getUserLogin());
            call.setPassword(registration.getUserPassword());
        }

        return call;
    }

    public void sendInvite(SipPort sipPort, SipCall call, int timeout) throws Exception {
        // Sets the SDP body from the call's local session info, sends through a new client
        // transaction and keeps that transaction on the call; the Call-ID is then mapped to the
        // port so responses reach processResponse and the port.
        Request request = call.getRequest();
        ContentTypeHeader contentType = sipHeaderFactory.createContentTypeHeader("application", "sdp");
        request.setContentType(contentType);
        byte[] content = call.getLocalSDPInfo().encode();
        request.setContent(content);
        ClientTransaction transaction = this.sipStack.getNewClientTransaction(request);
        transaction.sendRequest();
        call.setTransaction(transaction);
        this.activeCalls.put(((CallIdHeader) request.getHeader(CallIdHeader.NAME)).getCallId(),
                sipPort);
    }

// ---
    public boolean sendTrying(SipCall call) {
        // Sends 100 Trying on the call's server transaction and picks the local tag for later
        // responses; any exception, including a call without a server transaction, returns false.
        try {
            Response response = call.getRequest().createResponse(Response.TRYING);
            ServerTransaction transaction = (ServerTransaction) call.getTransaction();
            transaction.sendResponse(response);
            call.setLocalTag(createTag());
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * A status code of 0 means rejection and is sent as 403 with a 399 Warning. The Contact header
     * uses the call's local party and host. The Call-ID is removed from activeCalls even when
     * sending fails, so no further messages are routed to the port.
     */
    public void sendResponse(int statusCode, SipCall call) {
        if (call == null) {
            return;
        }
        Request request = call.getRequest();
        try {
            WarningHeader warning = null;
            if (statusCode == 0) {
                statusCode = Response.FORBIDDEN;
                warning = sipHeaderFactory.createWarningHeader(
                        this.productName, 399, "Call Rejected");
            }
            Response response = request.createResponse(statusCode);
            SipURI contactUri = sipAddressFactory.createSipURI(call.getLocalParty(), call.getLocalHost());
            if (this.listPort != SipEndpoint.DEFAULT_PORT) {
                contactUri.setPort(this.listPort);
            }
            if (!"UDP".equals(this.transport)) {
                contactUri.setTransportParam(this.transport);
            }
            Address address = sipAddressFactory.createAddress(contactUri);
            ContactHeader contactHeader = sipHeaderFactory.createContactHeader(address);
            response.addHeader(contactHeader);
            if (warning != null) {
                response.addHeader(warning);
            }
            ServerHeader uaHeader = sipHeaderFactory.createServerHeader(this.productName);
            response.addHeader(uaHeader);
            ServerTransaction transaction = (ServerTransaction) call.getTransaction();
            transaction.sendResponse(response);
        } catch (Exception e) {
            ResourceStore.error("sendResponse: " + statusCode, e);
        }
        this.activeCalls.remove(call.getCallId());
    }

    /**
     * Answers with the call's local SDP when it has one. Returns false for calls without a server
     * transaction (outgoing calls) or on any error. Unlike the two-argument form it leaves the
     * call in activeCalls, so it suits provisional and success answers.
     */
    public boolean sendResponse(int statusCode, SipCall call, String router) {
        if (call == null || !(call.getTransaction() instanceof ServerTransaction)) {
            return false;
        }
        Request request = call.getRequest();
        try {
            SdpInfo sdp = call.getLocalSDPInfo();
            Response response;
            if (sdp == null) {
                response = request.createResponse(statusCode);
            } else {
                ContentTypeHeader contentType = sipHeaderFactory.createContentTypeHeader("application", "sdp");
                response = request.createResponse(statusCode, contentType, sdp.encode());
            }
            SipURI contactUri = sipAddressFactory.createSipURI(call.getLocalParty(), call.getLocalHost());
            if (this.listPort != SipEndpoint.DEFAULT_PORT) {
                contactUri.setPort(this.listPort);
            }
            if (!"UDP".equals(this.transport)) {
                contactUri.setTransportParam(this.transport);
            }
            Address address = sipAddressFactory.createAddress(contactUri);
            ContactHeader contactHeader = sipHeaderFactory.createContactHeader(address);
            response.addHeader(contactHeader);
            AllowHeader allowHeader = sipHeaderFactory.createAllowHeader(ALLOWED);
            response.addHeader(allowHeader);
            ServerHeader uaHeader = sipHeaderFactory.createServerHeader(this.productName);
            response.addHeader(uaHeader);
            response.addHeader(sipHeaderFactory.createAllowEventsHeader("talk"));
            ServerTransaction transaction = (ServerTransaction) call.getTransaction();
            transaction.sendResponse(response);
            return true;
        } catch (Exception e) {
            ResourceStore.error("sendResponse: " + statusCode, e);
        }
        return false;
    }

    /**
     * Lower-level variant for an explicit request and transaction; only a 200 gets Contact, Server
     * and Allow-Events headers, and failures propagate to the caller.
     */
    public void sendResponse(int statusCode, SipCall call, Request request,
            ServerTransaction transaction, byte[] content) throws Exception {
        Response response;
        if (content == null) {
            response = request.createResponse(statusCode);
        } else {
            ContentTypeHeader contentType = sipHeaderFactory.createContentTypeHeader("application", "sdp");
            response = request.createResponse(statusCode, contentType, content);
        }
        if (statusCode == Response.OK) {
            SipURI contactUri = sipAddressFactory.createSipURI(call.getLocalParty(), call.getLocalHost());
            if (this.listPort != SipEndpoint.DEFAULT_PORT) {
                contactUri.setPort(this.listPort);
            }
            if (!"UDP".equals(this.transport)) {
                contactUri.setTransportParam(this.transport);
            }
            Address address = sipAddressFactory.createAddress(contactUri);
            ContactHeader contactHeader = sipHeaderFactory.createContactHeader(address);
            response.addHeader(contactHeader);
            ServerHeader uaHeader = sipHeaderFactory.createServerHeader(this.productName);
            response.addHeader(uaHeader);
            response.addHeader(sipHeaderFactory.createAllowEventsHeader("talk"));
        }
        transaction.sendResponse(response);
    }

    public Response createResponse(int statusCode, Request request) throws ParseException {
        // Plain response with only a Server header added; used for relaying MESSAGE outcomes.
        Response response = request.createResponse(statusCode);
        ServerHeader uaHeader = sipHeaderFactory.createServerHeader(this.productName);
        response.addHeader(uaHeader);
        return response;
    }

    public Response createResponse(int statusCode, Request request,
            ContentTypeHeader contentType, byte[] content) throws ParseException {
        // Same as above but with a body and its content type.
        Response response = request.createResponse(statusCode, contentType, content);
        ServerHeader uaHeader = sipHeaderFactory.createServerHeader(this.productName);
        response.addHeader(uaHeader);
        return response;
    }

// ---
    public void processRequest(RequestEvent requestEvent) {
        // Routes each incoming request: requests for a known Call-ID go to the owning port;
        // requests without a server transaction are only logged; new INVITEs are queued; CANCELs
        // match queued INVITEs; OPTIONS and MESSAGE get their own handling; anything else is
        // answered with 481.
        lastPacketTime = System.currentTimeMillis();
        Request request = requestEvent.getRequest();
        ServerTransaction transaction = requestEvent.getServerTransaction();
        String callId = ((CallIdHeader) request.getHeader(CallIdHeader.NAME)).getCallId();
        String requestName = request.getMethod();
        SipPort sipPort = (SipPort) this.activeCalls.get(callId);
        if (sipPort != null) {
            boolean sent = false;
            try {
                // The port returns a response for this method to send, or null when it needs no
                // reply here.
                Response response = sipPort.processRequest(request, transaction);
                if (response != null) {
                    sent = true;
                    transaction.sendResponse(response);
                }
            } catch (Exception e) {
                ResourceStore.error("processRequest: " + requestName, e);
                // After an exception a 500 is sent unless a response was already obtained or the
                // request is ACK, which never gets a response.
                if (!sent && transaction != null && !requestName.equals(Request.ACK)) {
                    try {
                        transaction.sendResponse(request.createResponse(500));
                    } catch (Exception ex) {
                        ResourceStore.error("[SIP]", ex);
                    }
                }
            }
            // BYE and CANCEL end the call, so the routing entry is dropped after the port has seen
            // them.
            if (requestName.equals(Request.BYE) || requestName.equals(Request.CANCEL)) {
                this.activeCalls.remove(callId);
            }
        } else if (transaction == null) {
            this.toLog(request, true);
        } else // new request
        if (requestName.equals(Request.INVITE)) {
            SipCall call = new SipCall(request, transaction, 1, null);
            synchronized (this.invites) {
                this.invites.put(callId, call);
            }
            this.listener.incomingCallPresent();
            synchronized (this.invites) {
                this.sipStack.log("processRequest OK. invites=" + this.invites);
            }
        } else if (requestName.equals(Request.CANCEL)) {
            // A CANCEL for a queued INVITE gets 200, the INVITE itself gets 487 Request Terminated
            // and the call is cleared; a CANCEL matching nothing gets 481.
            SipCall call;
            synchronized (this.invites) {
                call = (SipCall) this.invites.remove(callId);
            }
            if (call != null) {
                try { // send ok
                    Response response = request.createResponse(Response.OK);
                    transaction.sendResponse(response);
                } catch (Exception e) {
                    ResourceStore.error("Cancel request: " + e.toString());
                }
                try {
                    Response response = call.getRequest().createResponse(Response.REQUEST_TERMINATED);
                    ((ServerTransaction) call.getTransaction()).sendResponse(response);
                } catch (Exception e) {
                    ResourceStore.error("IncomingExpired", e);
                }
                call.clear();
            } else {
                this.toLog(request, true);
                try {
                    Response response = request.createResponse(Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST);
                    transaction.sendResponse(response);
                    this.toLog(response, false);
                } catch (Exception e) {
                }

            }
        } else if (requestName.equals(Request.OPTIONS)) {
            if (this.traceLevel >= 2) {
                this.toLog(request, true);
            }
            Response response = null;
            try {
                SipURI fromUri = (SipURI) ((FromHeader) request.getHeader(FromHeader.NAME)).getAddress().getURI();
                String user = fromUri.getUser();
                String host = fromUri.getHost();
                if (this.registeredUas.containsKey(user + "@" + host)) {
                    String remoteHost = request.getReceivedAddress();
                    String localAddress = this.getLocalInetAddress(remoteHost, true).getHostAddress();
                    SipURI toUri = (SipURI) ((ToHeader) request.getHeader(ToHeader.NAME)).getAddress().getURI();
                    SipURI contactUri = sipAddressFactory.createSipURI(toUri.getUser(), localAddress);
                    if (this.listPort != SipEndpoint.DEFAULT_PORT) {
                        contactUri.setPort(this.listPort);
                    }
                    Address contactAddress = sipAddressFactory.createAddress(contactUri);
                    ContactHeader contactHeader = sipHeaderFactory.createContactHeader(contactAddress);
                    AcceptHeader accept = (AcceptHeader) request.getHeader(AcceptHeader.NAME);
                    // Only an Accept of exactly application/sdp gets an SDP body describing our
                    // address, port, bandwidth and codec list.
                    if (accept != null && accept.getContentType().equals("application")
                            && accept.getContentSubType().equals("sdp")) {
                        SdpInfo sdpInfo = new SdpInfo("-", "-", "c=IN IP4 " + localAddress);
                        sdpInfo.setHost(localAddress);
                        sdpInfo.setPort(this.listPort);
                        sdpInfo.setBandwidth(this.bandwidth);
                        Vector captable = new Vector();
                        for (int i = 0; i < this.capabilities.length; i++) {
                            // The codec number sits in the second byte of each capability, e.g.
                            // 1282 >> 8 & 0xff gives 5, which convertCodecNumber turns into
                            // payload 8.
                            int c = SipEndpoint.convertCodecNumber(this.capabilities[i] >> 8 & 0xff);
                            if (c != -1) {
                                captable.addElement(String.valueOf(c));
                            }
                        }
                        sdpInfo.setCapabilities(captable);
                        byte[] content = sdpInfo.encode();
                        ContentTypeHeader contentType = sipHeaderFactory.createContentTypeHeader("application", "sdp");
                        response = request.createResponse(Response.OK, contentType, content);
                        response.addHeader(contactHeader);
                    } else {
                        response = request.createResponse(Response.OK);
                        response.addHeader(contactHeader);
                    }
                }
            } catch (Exception e) {
                ;
            }
            try {
                if (response == null) {
                    response = request.createResponse(Response.FORBIDDEN);
                    WarningHeader warning = sipHeaderFactory.createWarningHeader(this.productName,
                            399, "Not authorized request");
                    response.addHeader(warning);
                }
                transaction.sendResponse(response);
                if (this.traceLevel >= 2) {
                    this.toLog(response, false);
                }
            } catch (Exception e) {
                ResourceStore.error("[SIP]", e);
            }
        } else if (requestName.equals(Request.MESSAGE)) {
            this.toLog(request, true);
            int responseCode = 0;
            if (this.listener != null) {
                ToHeader to = (ToHeader) request.getHeader(ToHeader.NAME);
                FromHeader from = (FromHeader) request.getHeader(FromHeader.NAME);
                ReplyToHeader replyTo = (ReplyToHeader) request.getHeader(ReplyToHeader.NAME);
                ContentTypeHeader cType = (ContentTypeHeader) request.getHeader(ContentTypeHeader.NAME);
                MimeMessage message = new MimeMessage(callId);
                // get sender
                String orig = ((SipURI) from.getAddress().getURI()).getUser();
                message.setSender(orig);
                message.setDomain(((SipURI) from.getAddress().getURI()).getHost());
                // get recepients
                List recipients = new Vector();
                recipients.add((((SipURI) to.getAddress().getURI()).getUser()));
                message.setRecepients(recipients);
                // parse content type and parameters
                message.setContentType(cType.getContentType(), cType.getContentSubType());
                Iterator it = cType.getParameterNames();
                while (it.hasNext()) {
                    String key = (String) it.next();
                    message.setParameter(key, cType.getParameter(key));
                }
                message.setContentLength(request.getContentLength());
                message.setContent(request.getContent());
                if (replyTo != null) {
                    // The Reply-To value combines the original sender with the user part of the
                    // Reply-To URI, as "sender@user".
                    message.setReplyTo(orig + "@" + ((SipURI) replyTo.getAddress().getURI()).getUser());
                }
                responseCode = this.listener.processMessage(message);
                if (responseCode == Response.TRYING) {
                    this.messages.put(callId, new RequestEvent(this, transaction, request));
                }
            }
            // A code of 0 means the listener did not handle the message; it is then relayed only
            // when its source address belongs to a registered host, otherwise answered 403.
            if (responseCode == 0) {
                // deliver message
                boolean allowed = this.registeredHosts.containsKey(request.getReceivedAddress());
                if (allowed) {
                    try {
                        Response response = request.createResponse(Response.TRYING);
                        this.toLog(response, false);
                        transaction.sendResponse(response);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // After a 100, the message is handed to SipDevice for delivery; the returned
                    // id keys the pending request so the eventual outcome can be relayed, and on
                    // success no final response is sent here.
                    String messageId = SipDevice.deliverMessage(request, transaction);
                    if (messageId != null) {
                        this.messages.put(messageId, new RequestEvent(this, transaction, request));
                        return;
                    }
                    // Delivery without a resulting id is reported as 404.
                    responseCode = Response.NOT_FOUND;
                } else {
                    responseCode = Response.FORBIDDEN;
                }
            }
            try {
                Response response = request.createResponse(responseCode);
                if (responseCode == Response.FORBIDDEN) {
                    WarningHeader warning = sipHeaderFactory.createWarningHeader(this.productName,
                            399, "Not authorized request");
                    response.addHeader(warning);
                }
                this.toLog(response, false);
                transaction.sendResponse(response);
            } catch (Exception e) {
                ResourceStore.error(request.toString(), e);
            }
        } else {
            // Unmatched out-of-dialog methods get 481 with a 399 Warning of "!".
            if (this.traceLevel >= 2) {
                this.toLog(request, true);
            }
            try {
                Response response = request.createResponse(Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST);
                WarningHeader warning = sipHeaderFactory.createWarningHeader(this.productName,
                        399, "!");
                response.addHeader(warning);
                transaction.sendResponse(response);
                if (this.traceLevel >= 2) {
                    this.toLog(response, false);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Dispatches responses by the CSeq method: REGISTER to the Registration for the Call-ID,
     * MESSAGE to the listener or else to processMessageResponse, CANCEL only ends routing;
     * everything else goes to the port owning the Call-ID, and responses for unknown calls are
     * just logged.
     */
    public void processResponse(ResponseEvent responseEvent) {
        lastPacketTime = System.currentTimeMillis();
        Response response = responseEvent.getResponse();
        CallIdHeader callIdHeader = (CallIdHeader) response.getHeader(CallIdHeader.NAME);
        String callId = callIdHeader.getCallId();
        CSeqHeader cseq = (CSeqHeader) response.getHeader(CSeqHeader.NAME);

        String method = cseq.getMethod();
        if (method.equals(Request.REGISTER)) {
            Registration reg = (Registration) this.registrations.get(callId);
            if (reg != null) {
                reg.processResponse(response);
                this.toLog(response, true);
            }
            return;
        }
        if (method.equals(Request.MESSAGE)) {
            this.toLog(response, true);
            if (this.listener == null
                    || !this.listener.processResponse(callId,
                            response.getStatusCode())) {
                this.processMessageResponse(callId, response.getStatusCode());
            }
            return;
        }
        if (method.equals(Request.CANCEL)) {
            this.activeCalls.remove(callId);
            this.toLog(response, true);
            return;
        }
        SipPort sipPort = (SipPort) this.activeCalls.get(callId);
        if (sipPort == null) {
            this.toLog(response, true);
            return;
        }
        SipCall call = sipPort.getCall(callId);
        // A port that no longer holds this call means the routing entry is stale, so it is
        // removed.
        if (call == null) {
            this.activeCalls.remove(callId);
            this.toLog(response, true);
            return;
        }
        ToHeader toHeader = (ToHeader) response.getHeader(ToHeader.NAME);
        ContactHeader contactHeader = (ContactHeader) response.getHeader(ContactHeader.NAME);
        int statusCode = response.getStatusCode();
        if (method.equals(Request.INVITE)) {
            // A 401 is answered with the call's own credentials, falling back to the proxy login
            // when none are set; a 407 always uses the proxy login. Port state 4 makes the retry a
            // new re-INVITE instead of resending the initial request. When the retry is sent, the
            // challenge is not passed on to the port.
            if (statusCode == Response.UNAUTHORIZED) {
                String username = call.getUsername();
                String password = call.getPassword();
                if (username == null || username.length() == 0) {
                    username = call.getProxyLogin();
                    password = call.getProxyPassword();
                }
                // We've got 401 - respond with authorized INVITE request
                if (this.sendAuthorizedInvite(call,
                        (WWWAuthenticateHeader) response.getHeader(WWWAuthenticateHeader.NAME),
                        username,
                        password,
                        sipPort.getState() == 4)) {
                    return;
                }
            } else if (statusCode == Response.PROXY_AUTHENTICATION_REQUIRED) {
                if (this.sendAuthorizedInvite(call,
                        (ProxyAuthenticateHeader) response.getHeader(ProxyAuthenticateHeader.NAME),
                        call.getProxyLogin(),
                        call.getProxyPassword(),
                        sipPort.getState() == 4)) {
                    return;
                }
            }
            // From 180 upward the To tag and remote details are recorded, so later in-dialog
            // requests carry the peer's tag; a missing To header or tag is ignored.
            if (statusCode >= Response.RINGING) {
                try {
                    call.setRemoteTag(toHeader.getTag());
                } catch (Exception e) {
                    ;
                }
                call.setRemoteInfo(response);
            }
            // The last argument is true only for a 2xx final answer.
            sipPort.processResponse(response, statusCode,
                    statusCode >= Response.OK && statusCode < Response.MULTIPLE_CHOICES);
            // A final failure (300 or above) ends routing unless the port is in state 4, so a
            // rejected re-INVITE leaves the established call reachable.
            if (statusCode >= Response.MULTIPLE_CHOICES && sipPort.getState() != 4) {
                this.activeCalls.remove(callId);
            }
        } else if (method.equals(Request.UPDATE) || method.equals(Request.REFER)) {
            // UPDATE and REFER responses are never reported as a call answer.
            sipPort.processResponse(response, statusCode, false);
        } else {
            sipPort.processResponse(response);
        }
    }

    /**
     * Resends an INVITE with credentials for a 401 or 407 challenge and advances the CSeq by one.
     * A re-INVITE is rebuilt from dialog state; the initial INVITE is reused with the new CSeq and
     * a new Via branch, since a new transaction needs its own branch, and the new transaction, Via
     * and Authorization are stored on the call so later requests carry the same credentials. Any
     * error returns false so the challenge reaches the port.
     */
    private boolean sendAuthorizedInvite(SipCall call, WWWAuthenticateHeader wwwauth,
            String user, String pass, boolean reinvite) {
        // An empty or missing user becomes "anonymous" and a missing password becomes empty.
        if (user == null || user.length() == 0) {
            user = "anonymous";
        }
        if (pass == null) {
            pass = "";
        }
        int seqNumber = call.getSeqNumber() + 1;
        try {
            if (reinvite) {
                byte[] content = call.getLocalSDPInfo().encode();
                Request request = this.createRequest(Request.INVITE, seqNumber, call);
                ContentTypeHeader contentType = sipHeaderFactory.createContentTypeHeader("application", "sdp");
                request.setContentType(contentType);
                request.setContent(content);
                this.addAuthorizationHeader(request, wwwauth, user, pass);
                ClientTransaction transaction = this.sipStack.getNewClientTransaction(request);
                transaction.sendRequest();
            } else {
                Request request = call.getRequest();
                request.setCSeqNumber(seqNumber);
                ViaHeader viaHeader = request.getTopmostVia();
                viaHeader.setBranch(this.createBranchId());
                AuthorizationHeader auth = this.addAuthorizationHeader(request, wwwauth, user, pass);
                ClientTransaction transaction = this.sipStack.getNewClientTransaction(request);
                transaction.sendRequest();
                call.setTransaction(transaction);
                call.setLocalViaHeader(viaHeader);
                call.setAuthorizationHeader(auth);
            }
            call.setSeqNumber(seqNumber);
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    public boolean sendReInvite(SipCall call) {
        // CSeq is stored only after the send succeeds, so a failed attempt does not consume a
        // sequence number.
        int seqNumber = call.getSeqNumber() + 1;
        try {
            byte[] content = call.getLocalSDPInfo().encode();
            Request request = this.createRequest(Request.INVITE, seqNumber, call);
            ContentTypeHeader contentType = sipHeaderFactory.createContentTypeHeader("application", "sdp");
            request.setContentType(contentType);
            request.setContent(content);
            ClientTransaction transaction = this.sipStack.getNewClientTransaction(request);
            transaction.sendRequest();
            call.setSeqNumber(seqNumber);
            return true;
        } catch (Exception e) {
            ;
        }
        return false;
    }

    public boolean sendUpdate(SipCall call) {
        // Same pattern as sendReInvite but with UPDATE; returns false on any failure.
        int seqNumber = call.getSeqNumber() + 1;
        try {
            byte[] content = call.getLocalSDPInfo().encode();
            Request request = this.createRequest(Request.UPDATE, seqNumber, call);
            ContentTypeHeader contentType = sipHeaderFactory.createContentTypeHeader("application", "sdp");
            request.setContentType(contentType);
            request.setContent(content);
            ClientTransaction transaction = this.sipStack.getNewClientTransaction(request);
            transaction.sendRequest();
            call.setSeqNumber(seqNumber);
            return true;
        } catch (Exception e) {
            ;
        }
        return false;
    }

    public void sendBye(SipCall call) {
        try {
            // Uses the next CSeq without storing it; the call stops being routed even if sending
            // fails.
            Request request = this.createRequest(Request.BYE, call.getSeqNumber() + 1, call);
            ClientTransaction transaction = this.sipStack.getNewClientTransaction(request);
            transaction.sendRequest();
        } catch (Exception e) {
            e.printStackTrace();
            ;
        }
        this.activeCalls.remove(call.getCallId());
    }

    /**
     * Out-of-dialog NOTIFY: a new Call-ID, random CSeq and tags taken from the party names, so it
     * does not advance the call's own CSeq. The Via host is the local address chosen toward the
     * remote host.
     */
    public void sendNotify(SipCall call, String event,
            String content, String type, String subtype) throws Exception {
        SipURI uri = sipAddressFactory.createSipURI(call.getRemoteParty(), call.getRemoteHost());
        SipURI toUri = sipAddressFactory.createSipURI(call.getRemoteParty(), call.getRemoteHost());
        ToHeader to = sipHeaderFactory.createToHeader(sipAddressFactory
                .createAddress(toUri), call.getRemoteParty());
        SipURI fromUri = sipAddressFactory.createSipURI(call.getLocalParty(), call.getLocalHost());
        FromHeader from = sipHeaderFactory.createFromHeader(sipAddressFactory
                .createAddress(fromUri), call.getLocalParty());

        ArrayList via = new ArrayList();
        String remoteAddress = uri.getHost();
        via.add(sipHeaderFactory.createViaHeader(this.getLocalInetAddress(remoteAddress, true)
                .getHostAddress(), this.listPort, this.transport, this.createBranchId()));
        MaxForwardsHeader maxForward = sipHeaderFactory.createMaxForwardsHeader(70);
        CallIdHeader callIdHeader = new CallIdHeader(this.createCallId());
        CSeqHeader cseq = sipHeaderFactory.createCSeqHeader(this.createSeqNumber(), Request.NOTIFY);
        Request request = new Request(uri, Request.NOTIFY, callIdHeader, cseq, from, to, via, maxForward);
        SipURI contactUri = sipAddressFactory.createSipURI(call.getLocalParty(), call.getLocalHost());
        ContactHeader contactHeader = sipHeaderFactory.createContactHeader(sipAddressFactory
                .createAddress(contactUri));
        request.addHeader(contactHeader);
        EventHeader eh = sipHeaderFactory.createEventHeader(event);
        request.addHeader(eh);
        ContentTypeHeader contentType = sipHeaderFactory.createContentTypeHeader(type, subtype);
        request.setContentType(contentType);
        request.setContent(content.getBytes());
        ClientTransaction transaction = this.sipStack.getNewClientTransaction(request);
        transaction.sendRequest();
    }

    /**
     * In-dialog NOTIFY carrying Subscription-State and Event; the body is optional, and the call's
     * CSeq advances after a successful send while failures propagate.
     */
    public void sendNotify(SipCall call, String event, String state,
            String content, String type, String subtype) throws Exception {
        int seqNumber = call.getSeqNumber() + 1;
        Request request = this.createRequest(Request.NOTIFY, seqNumber, call);
        SubscriptionStateHeader ssh = sipHeaderFactory.createSubscriptionStateHeader(state);
        request.addHeader(ssh);
        EventHeader eh = sipHeaderFactory.createEventHeader(event);
        request.addHeader(eh);
        if (content != null) {
            ContentTypeHeader contentType = sipHeaderFactory.createContentTypeHeader(type, subtype);
            request.setContentType(contentType);
            request.setContent(content.getBytes());
        }
        ClientTransaction transaction = this.sipStack.getNewClientTransaction(request);
        transaction.sendRequest();
        call.setSeqNumber(seqNumber);
    }

    public void sendInfo(SipCall call, String type, String subtype, String info) {
        // Any Throwable, including a null info string, is swallowed, leaving the CSeq unchanged.
        try {
            int seqNumber = call.getSeqNumber() + 1;
            Request request = this.createRequest(Request.INFO, seqNumber, call);
            ContentTypeHeader contentType = sipHeaderFactory.createContentTypeHeader(type, subtype);
            request.setContentType(contentType);
            request.setContent(info.getBytes());
            ClientTransaction transaction = this.sipStack.getNewClientTransaction(request);
            transaction.sendRequest();
            call.setSeqNumber(seqNumber);
            return;
        } catch (Throwable e) {
            ;
        }
    }

    /**
     * Sends REFER whose Refer-To URI points at our local party and carries the other call's
     * Replaces value, escaped by toReferString so separators survive inside the URI header.
     */
    public void sendRefer(SipCall call, SipCall refcall) throws Exception {
        int seqNumber = call.getSeqNumber() + 1;
        Request request = this.createRequest(Request.REFER, seqNumber, call);
        SipURI refUri = sipAddressFactory.createSipURI(call.getLocalParty(), call.getLocalHost());
        refUri.setHeader("Replaces", toReferString(refcall.getReferReplaces()));
        Address refaddr = sipAddressFactory.createAddress(null, refUri);
        ReferToHeader referTo = sipHeaderFactory.createReferToHeader(refaddr);
        request.addHeader(referTo);
        ClientTransaction transaction = this.sipStack.getNewClientTransaction(request);
        transaction.sendRequest();
        call.setSeqNumber(seqNumber);
    }

    /**
     * Undoes the escaping of a Replaces header and takes the text before the first ';' as a
     * Call-ID, returning the port that owns it or null.
     */
    public SipPort getReferredPort(SipURI uri) {
        String replaces = uri.getHeader("Replaces");
        if (replaces == null) {
            return null;
        }
        String key = this.fromReferString(replaces);
        int index = key.indexOf(';');
        if (index != -1) {
            key = key.substring(0, index);
        }
        return (SipPort) this.activeCalls.get(key);
    }

    /**
     * Each character that is not a letter or digit becomes '%' plus its code in hex, e.g. "a@b;x"
     * becomes "a%40b%3bx".
     */
    private String toReferString(String str) {
        String newstr = "";
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (Character.isLetterOrDigit(c)) {
                newstr += c;
            } else {
                newstr += '%' + Integer.toHexString(c);
            }
        }
        return newstr;
    }

    /**
     * Reads the two hex digits after each '%' as a character code and skips them, e.g. "a%40b%3bx"
     * becomes "a@b;x".
     */
    private String fromReferString(String str) {
        String newstr = "";
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c == '%') {
                c = (char) Integer.parseInt(str.substring(i + 1, i + 3), 16);
                i = i + 2;
            }
            newstr += c;
        }
        return newstr;
    }
    
    public void forceDisconnect(String callId) {
        // Does nothing for a Call-ID that no port owns.
        SipPort port = (SipPort) this.activeCalls.get(callId);
        if(port != null) {
            port.forceDisconnect();
        }
    }

// ---
    protected Request createRequest(String requestName, int seqNumber, SipCall call) throws Exception {
        // Builds an in-dialog request of the given method and CSeq from the call's stored state;
        // the Request-URI is the remote target, plus a transport parameter on non-UDP transports.
        URI uri = call.getRemoteURI();
        if (!"UDP".equals(this.transport) && uri instanceof SipURI) {
            ((SipURI) uri).setTransportParam(this.transport);
        }
        CallIdHeader callIdHeader = sipHeaderFactory.createCallIdHeader(call.getCallId());
        CSeqHeader cseq = sipHeaderFactory.createCSeqHeader(seqNumber, requestName);
        ToHeader toHeader = call.getToHeader();
        FromHeader fromHeader = call.getFromHeader();
        // For direction 1 the stored From and To come from the received INVITE, so they are
        // swapped: To is the peer with its tag and From is us with our local tag.
        if (call.getDirection() == 1) {
            Address toAddress = toHeader.getAddress();
            toHeader = sipHeaderFactory.createToHeader(fromHeader.getAddress(), call.getRemoteTag());
            fromHeader = sipHeaderFactory.createFromHeader(toAddress, call.getLocalTag());
        }
        MaxForwardsHeader maxForward = sipHeaderFactory.createMaxForwardsHeader(70);
        // rewrite via, excluding some cases
        ViaHeader viaHeader = call.getLocalViaHeader();
        // The stored Via is cloned, keeping its branch, unless none exists yet or the call has a
        // remote contact address; in those cases a new Via with a new branch is built and stored.
        if (viaHeader == null || call.hasRemoteContactAddress()) {
            viaHeader = sipHeaderFactory.createViaHeader(call.getLocalHost(), this.listPort,
                    this.transport, this.createBranchId());
            call.setLocalViaHeader(viaHeader);
        } else {
            viaHeader = (ViaHeader) viaHeader.clone();
        }
        ArrayList via = new ArrayList();
        via.add(viaHeader);
        Request request = new Request(uri, requestName, callIdHeader, cseq, fromHeader, toHeader, via, maxForward);
        SipURI contactUri = sipAddressFactory.createSipURI(call.getLocalParty(), call.getLocalHost());
        if (this.listPort != SipEndpoint.DEFAULT_PORT) {
            contactUri.setPort(this.listPort);
        }
        if (!"UDP".equals(this.transport)) {
            contactUri.setTransportParam(this.transport);
        }
        Address address = sipAddressFactory.createAddress(contactUri);
        ContactHeader contactHeader = sipHeaderFactory.createContactHeader(address);
        request.addHeader(contactHeader);
        UserAgentHeader uaHeader = sipHeaderFactory.createUserAgentHeader(this.productName);
        request.addHeader(uaHeader);
        // rewrite route header
        Dialog dialog = call.getTransaction().getDialog();
        // Route set handling: a first route without the lr parameter is a strict router, so its
        // URI becomes the Request-URI and the remote target is moved into that route entry, which
        // is appended after the others; loose routes are copied in order.
        Iterator routeSet = dialog.getRouteSet();
        int i = 0;
        RouteHeader replaced = null;
        while (routeSet.hasNext()) {
            RouteHeader route = (RouteHeader) routeSet.next();
            Address routeAddress = route.getAddress();
            SipURI routeUri = (SipURI) routeAddress.getURI();
            if (i == 0 && !routeUri.hasLrParam()) {
                request.setRequestURI(routeUri);
                routeAddress.setURI(uri);
                replaced = route;
            } else {
                request.addHeader(route);
            }
            i++;
        }
        if (replaced != null) {
            request.addHeader(replaced);
        }
        // With an empty route set, the router remembered on the call (if any) supplies a single
        // Route.
        if (i == 0) {
            String router = call.getRouterAddress();
            if (router != null) {
                request.addHeader(this.createRouteHeader(router));
            }
        }
        // Only caller-side calls reattach the stored Authorization header from an earlier
        // challenge.
        if (call.getDirection() == 2) {
            AuthorizationHeader auth = call.getAuthorizationHeader();
            if (auth != null) {
                request.addHeader(auth);
            }
        }
        return request;
    }

    public void sendCancel(SipCall call) {
        try {
            // CANCEL reuses the current CSeq number rather than advancing it, as it must match the
            // INVITE it cancels; errors are ignored.
            Request request = this.createRequest(Request.CANCEL, call.getSeqNumber(), call);
            ClientTransaction transaction = this.sipStack.getNewClientTransaction(request);
            if (transaction != null) {
                transaction.sendRequest();
            }
        } catch (Exception e) {
            ;
        }
    }

    /**
     * The caller supplies the CSeq, and the ACK goes out through the dialog rather than a new
     * client transaction; an optional SDP body is attached. Errors are ignored.
     */
    public void sendAck(SipCall call, byte[] content, int seqNumber) {
        try {
            Request request = this.createRequest(Request.ACK, seqNumber, call);
            if (content != null) {
                ContentTypeHeader contentType = sipHeaderFactory.createContentTypeHeader("application", "sdp");
                request.setContentType(contentType);
                request.setContent(content);
            }
            Dialog dialog = call.getTransaction().getDialog();
            dialog.sendAck(request);
        } catch (Exception e) {
            ;
        }
    }

    /**
     * Parses raw request text, recomputes the local host from the call's received address, stores
     * a new Via on the call (not on the request), replaces any Contact with our own, and makes
     * this the call's request.
     */
    public Request createRequest(SipCall call, String requestInfo) throws Exception {
        Request request = (Request) Message.parseMessage(requestInfo);
        call.setLocalHost(this.getLocalInetAddress(call.getReceivedAddress(), true).getHostAddress());
        ViaHeader viaHeader = sipHeaderFactory.createViaHeader(call.getLocalHost(), this.listPort,
                this.transport, this.createBranchId());
        call.setLocalViaHeader(viaHeader);
        request.removeHeader(ContactHeader.NAME);
        SipURI contactUri = sipAddressFactory.createSipURI(call.getLocalParty(), call.getLocalHost());
        if (this.listPort != SipEndpoint.DEFAULT_PORT) {
            contactUri.setPort(this.listPort);
        }
        if (!"UDP".equals(this.transport)) {
            contactUri.setTransportParam(this.transport);
        }
        Address address = sipAddressFactory.createAddress(contactUri);
        ContactHeader contactHeader = sipHeaderFactory.createContactHeader(address);
        request.addHeader(contactHeader);
        call.setRequest(request);
        return request;
    }

    public void sendRequest(SipCall call, byte[] content) throws Exception {
        // Sends the call's current request with an SDP body and keeps the new client transaction
        // on the call.
        Request request = call.getRequest();
        ContentTypeHeader contentType = sipHeaderFactory.createContentTypeHeader("application", "sdp");
        request.setContentType(contentType);
        request.setContent(content);
        ClientTransaction transaction = this.sipStack.getNewClientTransaction(request);
        transaction.sendRequest();
        call.setTransaction(transaction);
    }

    /**
     * Routes transaction timeouts the same way as responses: REGISTER to its Registration, MESSAGE
     * to the listener or else processMessageTimeout, CANCEL ends routing, and other methods go to
     * the owning port.
     */
    public void processTimeout(Transaction transaction) {
        Request req = transaction.getRequest();
        CallIdHeader callIdHeader = (CallIdHeader) req.getHeader(CallIdHeader.NAME);
        String callId = callIdHeader.getCallId();
        if (req.getMethod().equals(Request.REGISTER)) {
            Registration reg = (Registration) this.registrations.get(callId);
            if (reg != null) {
                reg.processTimeout();
            }
        } else if (req.getMethod().equals(Request.MESSAGE)) {
            if (this.listener == null
                    || !this.listener.processTimeout(callId)) {
                this.processMessageTimeout(callId);
            }
        } else if (req.getMethod().equals(Request.CANCEL)) {
            this.activeCalls.remove(callId);
        } else {
            SipPort sipPort = (SipPort) this.activeCalls.get(callId);
            if (sipPort != null) {
                sipPort.processTimeout(callId);
            }
        }
    }

    /**
     * Empty logging hook for requests; the flag tells whether the message is incoming.
     */
    public void toLog(Request req, boolean in) {
    }

    /**
     * Empty logging hook for responses.
     */
    public void toLog(Response resp, boolean in) {
    }

    public SipURI getContactUri(String alias) {
        // Always null here.
        return null;
    }

// registrations
    private HashMap registrations = new HashMap();
    /**
     * login@address to Registration; filled through addRegistration and read for outgoing calls,
     * OPTIONS checks and MESSAGE routing.
     */
    private HashMap registeredUas = new HashMap();
    /**
     * Registered source address to Registration; decides which peers may relay MESSAGE and which
     * registration a lost connection belongs to.
     */
    private HashMap registeredHosts = new HashMap();
    /**
     * Registration currently running synchronously inside register, so onConnectionLost can report
     * the failure to it.
     */
    private Registration inregprocess;

    /**
     * Returns the called display name instead of the user only when the two differ, the name is
     * not empty and the call's registration key is registered; null parts give "".
     */
    public String getCalledParty(SipCall call) {
        if (call == null) {
            return "";
        }
        String user = call.getCalledParty();
        if (user == null) {
            return "";
        }
        String cname = call.getCalledName();
        if (!user.equals(cname) && cname != null
                && cname.length() != 0) {
            String key = call.getRegKey();
            if (key != null && this.registeredUas.containsKey(key)) {
                return cname;
            }
        }
        return user;
    }

    /**
     * Fills defaults into the parameter map, including the default parameter and capability
     * arrays, and a 60-second lifetime when "sip.reg_expires" is missing; the proxy credentials
     * copy the registrar login and password.
     */
    public String register(Map parameters, boolean sync) throws Exception {
        // define parameters
        int[] prms = (int[]) parameters.get("H323_PARAMETERS");
        if (prms == null) {
            prms = DEFAULT_PARAMETERS;
            parameters.put("H323_PARAMETERS", prms);
            parameters.put("H323_CAPABILITIES", DEFAULT_CAPABILITIES);
        }
        Integer expires = (Integer) parameters.get("sip.reg_expires");
        if (expires == null) {
            expires = 60;
        }
        // string args
        String address = (String) parameters.get("h323.gatekeeper");
        String user = (String) parameters.get("sip.user");
        String login = (String) parameters.get("h323.gk_login");
        String passw = (String) parameters.get("h323.gk_password");
        if (passw == null) {
            passw = "";
        }
        String proxy = (String) parameters.get("sip.outbound_proxy");
        String plogin = login;
        String ppass = passw;
        String router = (String) parameters.get("RTP_PROXY_ADDRESS");
        return register(address, user, login, passw, expires, proxy,
                plogin, ppass, router, sync, false, true);
    }

    /**
     * Registers "login" at "address" under the key "login@address". A running registration with
     * the same login and password whose state is "OK" and whose last registration is under 3000 ms
     * old is kept, e.g. a repeat 2 s later returns at once while one 5 s later replaces it.
     * Otherwise the old one is cancelled without unregistering. A ttl of 0 only cancels.
     */
    public String register(String address, String user, String login,
            String pass, int ttl, String proxy, String user1, String pass1,
            String router, boolean sync, boolean master, boolean autoretry) throws Exception {
        String key = login + "@" + address;
        Registration reg = (Registration) this.registeredUas.get(key);
        ResourceStore.syslog("Register user=" + user + " key=" + key
                + " reg=" + reg + " ttl=" + ttl + " sync=" + sync
                + " lastRegTime=" + this.getLastRegistrationTime());
        // keep a recent registration with the same credentials
        if (reg != null && reg.isRunning()) {
            if (ttl > 0 && login.equals(reg.getAuthName())
                    && pass.equals(reg.getUserPassword())) {
                String state = reg.getErorMessage();
                if ("OK".equals(state)
                        && (System.currentTimeMillis()
                        - reg.getLastRegistrationTime()) < 3000) {
                    return key;
                }
            }
            reg.cancelRegistration(false);
        }
        if (ttl == 0) {
            return key;
        }
        reg = new Registration(this, address, user, login, pass, ttl,
                proxy, user1, pass1, router, this.productName);
        // Mapped by Call-ID before it runs so its responses and timeouts can be routed to it.
        this.registrations.put(reg.getCallId(), reg);
        if (sync) {
            this.inregprocess = reg;
        }
        // In synchronous mode a non-200 result removes the mapping, closes the connection when no
        // other registration remains, and throws with the registration's error message.
        if (sync && reg.getRegistrationResult() != Response.OK) {
            this.inregprocess = null;
            this.registrations.remove(reg.getCallId());
            if (this.registrations.isEmpty()) {
                try {
                    this.closeConnection(reg.getRequest());
                } catch (Exception e) {
                    ResourceStore.error("closeConnection", e);
                }
            }
            throw new Exception(reg.getErorMessage());
        }
        this.inregprocess = null;
        reg.setAutoRetrieve(autoretry);
        // Auto-retry is configured before start, so the running registration sees it from its
        // first cycle.
        reg.start();
        return key;
    }

    private void cancelRegistration(String username, String address, boolean unreg) {
        // Does nothing when no registration exists under the key.
        String key = username + "@" + address;
        Registration reg = (Registration) this.registeredUas.get(key);
        if (reg != null) {
            reg.cancelRegistration(unreg);
        }
    }

    public void addRegistration(String key, Registration reg) {
        // Adding under an occupied key cancels the registration it replaces.
        Registration registration = (Registration) this.registeredUas.put(key, reg);
        if (registration != null) {
            registration.cancel();
        }
    }

    /**
     * The Call-ID and host entries are always removed; returns whether the registration was still
     * present in registeredUas, removing it there under its own key.
     */
    public boolean removeRegistration(Registration reg) {
        this.registrations.remove(reg.getCallId());
        this.registeredHosts.remove(reg.getRegisteredAddress());
        if (!this.registeredUas.containsValue(reg)) {
            return false;
        }
        this.registeredUas.remove(reg.getKey());
        return true;
    }

    public void addRegistrationAddress(String addr, Registration reg) {
        this.registeredHosts.put(addr, reg);
    }

    /**
     * The old Call-ID is dropped first, so responses that arrive late for it find no registration
     * and are ignored by processResponse.
     */
    public CallIdHeader getNewRegistrationId(Registration reg) {
        this.registrations.remove(reg.getCallId());
        CallIdHeader callIdHeader = new CallIdHeader(this.createCallId());
        this.registrations.put(callIdHeader.getCallId(), reg);
        return callIdHeader;
    }

    //---
    public void onRegistrationFound(String key) {
        // Ignored when no listener is set.
        if (this.listener != null) {
            this.listener.onRegistrationFound(key);
        }
    }

    public void onRegistrationLost(String key) {
        // Ignored when no listener is set.
        if (this.listener != null) {
            this.listener.onRegistrationLost(key);
        }
    }

    /**
     * Strips a ":port" suffix, e.g. "host:5060" becomes "host". A registration from that host is
     * cancelled without unregistering; otherwise a synchronous registration in progress is failed
     * with "CommunicationError".
     */
    public void onConnectionLost(String addr) {
        int index = addr.indexOf(':');
        if (index != -1) {
            addr = addr.substring(0, index);
        }
        ResourceStore.toLog("onConnectionLost addr=" + addr + " reg=" + this.inregprocess);
        Registration registration = (Registration) this.registeredHosts.get(addr);
        if (registration != null) {
            registration.cancelRegistration(false);
        } else if (this.inregprocess != null) {
            this.inregprocess.processError("CommunicationError");
        }
    }

    public long getLastRegistrationTime(String username, String address) {
        // Returns 0 when no registration exists under the key.
        String key = username + "@" + address;
        Registration reg = (Registration) this.registeredUas.get(key);
        return (reg != null) ? reg.getLastRegistrationTime() : 0;
    }

    /**
     * Builds an Authorization or, for a proxy challenge, Proxy-Authorization header. Basic carries
     * the password. Digest copies realm, nonce, opaque and algorithm, uses the Request-URI text as
     * uri, and uses a new Call-ID value as cnonce. A qop list containing a comma is narrowed to
     * "auth". The nonce count is 1, matching the fixed "00000001" in getDigest.
     */
    public AuthorizationHeader addAuthorizationHeader(Request request,
            WWWAuthenticateHeader wwwauth, String user, String pass)
            throws Exception {
        String scheme = wwwauth.getScheme();
        AuthorizationHeader auth;
        if (wwwauth instanceof ProxyAuthenticateHeader) {
            auth = SipEndpoint.sipHeaderFactory.createProxyAuthorizationHeader(scheme);
        } else {
            auth = SipEndpoint.sipHeaderFactory.createAuthorizationHeader(scheme);
        }
        auth.setUsername(user);
        if (scheme.equals("Basic")) {
            auth.setPassword(pass);
        } else {
            String realm = wwwauth.getRealm();
            String qop = wwwauth.getQop();
            String opaque = wwwauth.getOpaque();
            String alg = wwwauth.getAlgorithm();
            String nonce = wwwauth.getNonce();
            String uristr = request.getRequestURI().toString();
            auth.setURI(uristr);
            auth.setRealm(realm);
            auth.setNonce(nonce);
            if (opaque != null) {
                auth.setOpaque(opaque);
            }
            if (alg != null) {
                auth.setAlgorithm(alg);
            }
            // qop & cnonce
            String cnonce = this.createCallId();
            if (qop != null && qop.length() > 0) {
                if (qop.toLowerCase().indexOf(',') != -1) {
                    qop = "auth";
                }
                auth.setQop(qop);
                auth.setCNonce(cnonce);
                auth.setNonceCount(1);
            }
            // MD5-sess needs the cnonce in the header even when no qop is offered, because
            // getDigest folds it into the first hash.
            if ("MD5-sess".equalsIgnoreCase(alg)) {
                auth.setCNonce(cnonce);
            }
            // An empty body is passed, so with auth-int the body hash covers no bytes.
            String r = SipEndpoint.getDigest(user, pass, realm, request.getMethod(),
                    uristr, nonce, cnonce, qop, alg, new byte[0]);
            auth.setResponse(r);
        }
        request.addHeader(auth);
        return auth;
    }

    public void sendRequest(Request request) throws Exception {
        // Sends an already complete request through a new client transaction with the extra flag
        // set.
        ClientTransaction transaction = this.sipStack.getNewClientTransaction(request, true);
        transaction.sendRequest();
    }

    public void closeConnection(Request request) throws Exception {
        // Closes the stack channel used for the request's destination.
        this.sipStack.closeMessageChannel(request);
    }

// send instant message
    public String sendMessage(SipURI uri, SipURI toUri, SipURI fromUri,
            String proxyAddress, Object content, int contentLength,
            String type, String subtype) throws Exception {
        // Sends a new MESSAGE without a Reply-To; the returned Call-ID later matches its responses
        // and timeouts.
        return this.sendMessage(null, uri, toUri, fromUri, proxyAddress,
                content, contentLength, type, subtype);
    }

    private String sendMessage(String callId, SipURI uri, SipURI toUri, SipURI fromUri,
            String proxyAddress, Object content, int contentLength,
            String type, String subtype) throws Exception {
        return this.sendMessage(callId, uri, toUri, fromUri, proxyAddress,
                content, contentLength, type, subtype, null);
    }

    /**
     * Builds a MESSAGE with a new From tag and no To tag, CSeq 1, and the given Call-ID or a new
     * one. The Via host is the local address toward the outbound server, or else toward the
     * target. Routes follow the same order as INVITEs: the given proxy first, then the outbound
     * proxy. Content-Length is set explicitly from contentLength.
     */
    private String sendMessage(String callId, SipURI uri, SipURI toUri, SipURI fromUri,
            String proxyAddress, Object content, int contentLength,
            String type, String subtype, SipURI replyTo) throws Exception {
        ToHeader to = sipHeaderFactory.createToHeader(sipAddressFactory
                .createAddress(toUri), null);
        FromHeader from = sipHeaderFactory.createFromHeader(sipAddressFactory
                .createAddress(fromUri), createTag());
        if (callId == null) { // not reply
            callId = this.createCallId();
        }
        CallIdHeader callIdHeader = sipHeaderFactory.createCallIdHeader(callId);
        CSeqHeader cseq = sipHeaderFactory.createCSeqHeader(1, "MESSAGE");
        MaxForwardsHeader maxForward = sipHeaderFactory.createMaxForwardsHeader(70);
        ArrayList via = new ArrayList();
        String remoteAddress = (this.outboundServer != null) ? this.outboundServer : uri.getHost();
        via.add(sipHeaderFactory.createViaHeader(this.getLocalInetAddress(remoteAddress, true)
                .getHostAddress(), this.listPort, this.transport, this.createBranchId()));
        Request request = new Request(uri, "MESSAGE", callIdHeader, cseq, from, to, via, maxForward);
        if (proxyAddress != null && proxyAddress.length() > 0) {
            request.addHeader(this.createRouteHeader(proxyAddress));
        }
        this.addOutboundRouteHeaders(request);
        if (replyTo != null) {
            ReplyToHeader replyToHeader = sipHeaderFactory.createReplyToHeader(
                    sipAddressFactory.createAddress(replyTo));
            request.addHeader(replyToHeader);
        }
        UserAgentHeader uaHeader = sipHeaderFactory.createUserAgentHeader(this.productName);
        request.addHeader(uaHeader);
        ContentTypeHeader contentTypeHeader = sipHeaderFactory.createContentTypeHeader(type, subtype);
        request.setContentType(contentTypeHeader);
        request.setContent(content);
        ContentLengthHeader contentLengthHeader = sipHeaderFactory.createContentLengthHeader(contentLength);
        request.setContentLength(contentLengthHeader);
        this.toLog(request, false);
        ClientTransaction transaction = this.sipStack.getNewClientTransaction(request);
        transaction.sendRequest();
        return callIdHeader.getCallId();
    }

//---
    private HashMap messages = new HashMap();

    /**
     * Splits dest "user@host" into user and host. When the endpoint is registered, the message
     * goes to the registrar's host and port with the transport parameter always set; when
     * unregistered and a host was given, it goes directly to that host. Returns null when
     * registered but the registration is missing, when unregistered and no host was given, or when
     * no local address can be found.
     */
    public String sendMessage(String callId, String dest, String orig, Object content,
            int contentLength, String type, String subtype) throws Exception {
        // define toUri
        int index = dest.indexOf('@');
        String addr = dest;
        if (index != -1) {
            addr = dest.substring(index + 1);
            dest = dest.substring(0, index);
        }
        String regid = this.getRegistrationId();
        if (regid.length() > 0) {// registered
            Registration reg = (Registration) this.registeredUas.get(regid);
            if (reg != null) {
                SipURI uri = sipAddressFactory.createSipURI(dest, reg.getURI().getHost());
                uri.setPort(reg.getURI().getPort());
                uri.setTransportParam(this.transport);
                SipURI toUri = uri;
                // define fromUri
                SipURI fromUri = sipAddressFactory.createSipURI(orig, uri.getHost());
                return this.sendMessage(callId, uri, toUri, fromUri,
                        null, content, contentLength, type, subtype);
            }
        } else if (index != -1) {
            SipURI uri = sipAddressFactory.createSipURI(dest, addr);
            if (!"UDP".equals(this.transport)) {
                uri.setTransportParam(this.transport);
            }
            SipURI toUri = sipAddressFactory.createSipURI(dest, addr);
            try { // define fromUri
                SipURI fromUri = sipAddressFactory.createSipURI(orig, this.getLocalAddress(addr, true));
                return this.sendMessage(callId, uri, toUri, fromUri,
                        null, content, contentLength, type, subtype);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Forwards a received MESSAGE to the registrar when the endpoint is registered and the sender,
     * compared as "address:port" using the Via port, is not the registrar itself; returns the new
     * Call-ID or null.
     */
    public String deliverMessage(Request request, ServerTransaction transaction) {
        FromHeader from = (FromHeader) request.getHeader(FromHeader.NAME);
        SipURI fromUri = (SipURI) from.getAddress().getURI();
        ToHeader to = (ToHeader) request.getHeader(ToHeader.NAME);
        SipURI toUri = (SipURI) to.getAddress().getURI();
        ContentTypeHeader ctype = (ContentTypeHeader) request.getHeader(ContentTypeHeader.NAME);
        ViaHeader via = (ViaHeader) request.getHeader(ViaHeader.NAME);
        String received = request.getReceivedAddress();
        int port = via.getPort();
        if (port != -1) {
            received += ":" + port;
        }
        try {
            // get registration
            String regid = this.getRegistrationId();
            if (regid.length() <= 0) {
                return null;
            }
            Registration reg = (Registration) this.registeredUas.get(regid);
            if (reg != null && !received.equals(reg.getServerAddress())) {
                SipURI sipUri = sipAddressFactory.createSipURI(toUri.getUser(), reg.getServerAddress());
                if (!"UDP".equals(this.transport)) {
                    sipUri.setTransportParam(this.transport);
                }
                return this.sendMessage(null, sipUri, toUri, fromUri,
                        null, request.getContent(), request.getContentLength(),
                        ctype.getContentType(), ctype.getContentSubType());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A 100 keeps the pending entry so the final status can still be relayed; any other status
     * removes it. Either way the same status is sent on the held server transaction, e.g. 100 then
     * 200 relays both and drops the entry after the second. Returns false when nothing is pending
     * for the Call-ID.
     */
    public boolean processMessageResponse(String callId, int statusCode) {
        RequestEvent req;
        if (statusCode == Response.TRYING) {
            req = (RequestEvent) this.messages.get(callId);
        } else {
            req = (RequestEvent) this.messages.remove(callId);
        }
        if (req == null) {
            return false;
        }
        try {
            Response res = this.createResponse(statusCode, req.getRequest());
            req.getServerTransaction().sendResponse(res);
            this.toLog(res, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * A pending relayed message whose forward timed out is answered with 408 and removed.
     */
    public boolean processMessageTimeout(String callId) {
        RequestEvent req = (RequestEvent) this.messages.remove(callId);
        if (req == null) {
            return false;
        }
        try {
            Response res = this.createResponse(Response.REQUEST_TIMEOUT, req.getRequest());
            req.getServerTransaction().sendResponse(res);
            this.toLog(res, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    //---
    // outbound proxy
    public void addOutboundRouteHeaders(Request request) throws ParseException {
        // WS and WSS transports never get the outbound proxy Route.
        if (this.outboundProxy == null
                || "WSS".equals(this.transport)
                || "WS".equals(this.transport)) {
            return;
        }
        request.addHeader(this.createRouteHeader(this.outboundProxy));
    }

    private RouteHeader createRouteHeader(String host) throws ParseException {
        // Produces e.g. "sip:proxy;transport=TCP"; the host is used as given, so it may include a
        // port.
        String uri = "sip:" + host + ";transport=" + this.transport;
        Address routeAddress = sipAddressFactory.createAddress(uri);
        return sipHeaderFactory.createRouteHeader(routeAddress);
    }

//---
    static final char[] DCHAR = new char[]{'0', '1', '2', '3', '4',
        '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * HTTP digest as used by SIP: HA1 = MD5(user:realm:pass), HA2 = MD5(method:uri), plus ":" and
     * the MD5 of the body for auth-int. MD5-sess rehashes HA1 with nonce and cnonce. With qop the
     * answer is MD5(HA1:nonce:00000001:cnonce:qop:HA2), otherwise MD5(HA1:nonce:HA2). One
     * MessageDigest is reused, since digest() resets it after each hash.
     */
    public static String getDigest(String user, String pass, String realm,
            String method, String uri, String nonce, String cnonce, String qop,
            String alg, byte[] body) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        // calculate
        String a1 = user + ":" + realm + ":" + pass;
        String a2 = method + ":" + uri;
        if ("auth-int".equalsIgnoreCase(qop)) {
            a2 += ":" + encode(body, md);
        }
        // r1
        String r1 = encode(a1, md);
        String r2 = encode(a2, md);
        if ("MD5-sess".equalsIgnoreCase(alg)) {
            String a3 = r1 + ":" + nonce + ":" + cnonce;
            r1 = encode(a3, md);
        }
        // r3
        String r3;
        if (qop != null && qop.length() > 0) {
            r3 = r1 + ":" + nonce + ":00000001:" + cnonce + ":" + qop + ":" + r2;
        } else {
            r3 = r1 + ":" + nonce + ":" + r2;
        }
        return encode(r3, md);
    }

    private static String encode(String str, MessageDigest md) {
        // Uses the platform default charset to turn the text into bytes.
        return encode(str.getBytes(), md);
    }

    /**
     * Lower-case hex of the hash, two characters per byte, so MD5 gives 32 characters; masking
     * after >>> 4 removes sign extension, e.g. byte 0xAB (-85) gives 'a' then 'b'.
     */
    private static String encode(byte[] data, MessageDigest md) {
        md.update(data);
        byte[] digest = md.digest();
        StringBuffer stringbuffer = new StringBuffer(digest.length * 2);
        for (int i = 0; i < digest.length; i++) {
            stringbuffer.append(SipEndpoint.DCHAR[digest[i] >>> 4 & 0xf]);
            stringbuffer.append(SipEndpoint.DCHAR[digest[i] & 0xf]);
        }
        return stringbuffer.toString();
    }
}
