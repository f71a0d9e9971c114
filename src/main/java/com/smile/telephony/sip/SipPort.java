/*
 * Runs one SIP call on top of an RTP media socket and turns SIP signalling into the port-style
 * results the telephony layer expects, such as "ALERTED", "VOICE" or "BUSY". Incoming calls go
 * through waitCall, proceed, acceptCall or progress and answerCall; outgoing calls go through
 * makeCall and progressCall, with forked branches kept in altCalls. The endpoint delivers requests
 * to processRequest and responses to processResponse. These update shared fields such as
 * responseCode, state, mediaAccepted and disconnected, and call notifyAll to wake threads parked
 * in synchronized waits. SDP is built from packed capability ints: codec id in bits 8-15, packet
 * count in the low byte, a flag in bit 16. dropCall ends the call according to state, then clear()
 * resets the per-call fields.
 */
package com.smile.telephony.sip;

import com.smile.sound.WavAudioFormat;
import com.smile.telephony.AudioCodec;
import com.smile.telephony.AudioConverter;
import com.smile.telephony.CallInfo;
import com.smile.telephony.MediaEndpoint;
import com.smile.telephony.Mixer;
import com.smile.telephony.RTPMediaSocket;
import com.smile.telephony.RouteSocket;
import com.smile.telephony.SoftPort;
import com.smile.telephony.codec.ConvertedInputStream;
import com.smile.telephony.sip.address.Address;
import com.smile.telephony.sip.address.SipURI;
import com.smile.telephony.sip.header.AllowEventsHeader;
import com.smile.telephony.sip.header.CSeqHeader;
import com.smile.telephony.sip.header.CallIdHeader;
import com.smile.telephony.sip.header.ContactHeader;
import com.smile.telephony.sip.header.ContentTypeHeader;
import com.smile.telephony.sip.header.EventHeader;
import com.smile.telephony.sip.header.Header;
import com.smile.telephony.sip.header.PAssertedIdentityHeader;
import com.smile.telephony.sip.header.ReferToHeader;
import com.smile.telephony.sip.message.Request;
import com.smile.telephony.sip.message.Response;
import com.smile.telephony.sip.stack.ServerTransaction;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.ListIterator;
import java.util.Vector;

import smile.util.ResourceStore;
import smile.util.Utils;

/**
 * Implements Runnable so that a mid-call codec switch requested by the remote side can reconnect
 * the media sockets on its own thread, while the request handler returns at once.
 */
public class SipPort extends RTPMediaSocket implements SoftPort, Runnable {
    /**
     * Default for ssig; clear() copies it back into ssig for every new call.
     */
    public static boolean isPhone = true;

    protected SipEndpoint sip;

    /**
     * Key handed to SipDevice.openChannel by open(); it is kept for the life of the port.
     */
    private String openKey;
    private boolean cancelled;
    private boolean released;
    private boolean referred;
    private boolean onhold;
    private boolean onholdByInfo;
    private boolean inband = false;
    private boolean updatingCodec = false;

    /**
     * Call state as used below: 1 idle, 3 incoming offered, 4 connected, 5 INVITE sent, 6 ringing
     * sent, 7 failed or ended, 8 remote ringing, 9 remote progress, 11 trying received, 12 early
     * progress sent.
     */
    private int state;
    /**
     * 1 after a successful open(), 0 before that and after close().
     */
    private int status;
    private int resourceType = 2055;
    private long callTimestamp;
    protected SipCall call;

    /**
     * Packed capability of the negotiated codec, where 0 means none yet. For example 0x0902 gives
     * codec id (0x0902 >> 8) & 0xFF = 9 and buffer depth 0x0902 & 0xFF = 2.
     */
    private int selectedCapability;

    /**
     * Set once a usable remote SDP has been accepted or a local answer has been built; answerCall,
     * checkCodec and adjustMediaParameters wait on it.
     */
    private boolean mediaAccepted;

    private String errorMessage;
    private String displayName;

    /**
     * True only while adjustMediaParameters waits for the answer to its own re-INVITE or UPDATE,
     * so processUpdate can detect crossing offers and processResponse can treat the answer
     * differently.
     */
    private boolean updateSent = false;
    /**
     * Set by processUpdate when a remote offer crosses a pending local one; adjustMediaParameters
     * then backs off and retries.
     */
    private boolean updateCollision = false;
    /**
     * Set by processAck and read by answerCall once its wait for the ACK ends.
     */
    private boolean ansAckReceived = false;
    private boolean faxSession = false;
    /**
     * True between a successful hold() re-INVITE and the matching resume().
     */
    private boolean holdsdp = false;
    private boolean hisinfo = false;
    /**
     * When false, sendSignalInfo sends nothing; it is ORed with the remote client check once the
     * call connects.
     */
    private boolean ssig = SipPort.isPhone;
    /**
     * Set by setOriginNumber for numbers ending in "***"; a later 180 then triggers sendCTIAnswer.
     */
    private boolean autoTalk = false;
    /**
     * True when the remote 180 listed "talk" in Allow-Events, which makes sendCTIAnswer use a talk
     * NOTIFY.
     */
    private boolean talkEvent = false;
    private boolean holdEvent = false;

    /**
     * Receive table from response code to disconnect cause, read by getDisconnectCause before
     * SipUtils.
     */
    private Hashtable codes;
    /**
     * Transmit table from cause to SIP status code, read by dropCall before SipUtils.
     */
    private Hashtable causes;
    /**
     * Body of the last smile-redundancy-info INFO; onTargetLost rebuilds the call from it.
     */
    private String targetInfo;
    

    /**
     * blockingRead is set false so reads on the media socket do not block.
     */
    public SipPort(String openKey) {
        this.openKey = openKey;
        blockingRead = false;
    }

    public boolean open() {
        status = SipDevice.openChannel(openKey)?1:0;
        return status == 1;
    }
    
    public void setEndpoint(MediaEndpoint ep) {
        super.setEndpoint(ep);
        sip = (SipEndpoint)ep;
    }

    public String toString() {
        return getName();
    }

    public void close() {
        status = 0;
    }

    public int getType() {
        return resourceType;
    }

    public int getState() {
        return state;
    }

    public int getPortType() {
        return 7;
    }

    public int getStatus() {
        return status;
    }

    public RouteSocket getRouteSocket() {
        return this;
    }

    // Put remote phone on hold
    public void hold() {
        // No call, no local SDP yet or an ended call all make hold a no-op.
        if (call == null || call.getLocalSDPInfo() == null || disconnected)
            return;

        // Acts only when this port relays signalling only and RTP may be reopened. The stored SDP
        // then still carries another media address, so the re-INVITE is sent with this socket's
        // own host and port.
        if (signallingOnly && reopenRTPAllowed) {
            SdpInfo sdpInfo = call.getLocalSDPInfo();
            String ipaddress = call.getLocalHost();
            int port = super.getLocalDataPort();

            String sdpaddress = sdpInfo.getHost();
            int sdpport = sdpInfo.getPort();

            // If the SDP already names this socket's host and port, no re-INVITE is sent and
            // holdsdp stays false.
            if (sdpport != port || !sdpaddress.equals(ipaddress)) {
                sdpInfo.setHost(ipaddress);
                sdpInfo.setPort(port);
                if (sip.sendReInvite(call)) {
                    // After a successful re-INVITE the stored SDP object gets its earlier host and
                    // port back, which resume() later offers again.
                    sdpInfo.setHost(sdpaddress);
                    sdpInfo.setPort(sdpport);
                    holdsdp = true;
                    signallingOnly = false;
                    changeReceiverReq = false;
                }
            }
        }
    }

    // Resume  call from hold.
    public void resume() {
        // Acts only after hold() has succeeded; a successful re-INVITE with the stored SDP points
        // media back and restores signalling-only mode.
        if (holdsdp && !disconnected && !signallingOnly) { // redirecting RTP
            if (sip.sendReInvite(call)) {
                holdsdp = false;
                signallingOnly = true;
            }
        }
    }

    public int getPlayBufferDepth() {
        // The low byte of the selected capability serves as the buffer depth in both directions,
        // and it is 0 before negotiation.
        return (selectedCapability & 0xFF);
    }

    public int getRecBufferDepth() {
        return (selectedCapability & 0xFF);
    }

    public boolean seize() {
        return false;
    }

    /**
     * released is polled by waitForResponse and reported once by retriveSignal; the terminate code
     * is 8 if the call was already disconnected, otherwise 256.
     */
    public void release() {
        released = true;
        super.terminate(disconnected ? 8 : 256);
    }

    public void setDisplayName(String name) {
        displayName = name;
    }

    private String originNumber = "";

    public void setOriginNumber(String number) {
        originNumber = number;
        // Example: "2001***" sets autoTalk, "2001" clears it; clear() resets both the number and
        // the flag for each call.
        autoTalk = originNumber.endsWith("***");
    }
    
    private String proxy;
    private String proxyLogin;
    private String proxyPassword;
    private String router;
    /**
     * Milliseconds passed to every sendInvite, including each forked branch.
     */
    private int T0 = 500; // timeout between 2-fork INVITES

    public SipCall getCall() {
        return call;
    }

    /**
     * While forking, the id is looked up among the branches first and then compared with the main
     * call, and an unknown id gives null. Without branches the main call is returned whatever the
     * id.
     */
    public SipCall getCall(String callId) {
        if (altCalls != null) {
            SipCall sipcall = (SipCall)altCalls.get(callId);
            if (sipcall != null)
                return sipcall;
            if (call == null || !callId.equals(call.getCallId()))
                return null;
        }
        return call;
    }

    /**
     * The selected codec always comes first. Remote codecs are added for calls of direction 1 or
     * when the remote offered more than one, and T38 is added last if a local capability exists
     * for it. Duplicates are skipped, and the result is null without a call or a selected codec.
     */
    public AudioCodec[] getAudioCodecs(int mode) {
        Vector tmp = new Vector();
        if (call == null || selectedCapability == 0)
            return null;

        tmp.addElement((selectedCapability >> 8) & 0xFF);

        if (call.getDirection() == 1 || remoteCapabilitiesInfo.size() > 1) {
            for (Enumeration en = remoteCapabilitiesInfo.keys(); en.hasMoreElements();) {
                // Remote capability keys use the same packing as selectedCapability, so bits 8-15
                // give the codec id.
                int id = ((Integer)en.nextElement()).intValue() >> 8 & 0xFF;
                if (!tmp.contains(id))
                    tmp.addElement(id);
            }
        }
        int faxid = AudioCodec.T38UDP.getId();
        if (!tmp.contains(faxid) && getCapability(faxid) != 0) {
            tmp.addElement(faxid);
        }

        toLog("getAudioCodecs: " + tmp);
        AudioCodec[] cs = new AudioCodec[tmp.size()];
        for (int i = 0; i < cs.length; i++)
            cs[i] = getAudioCodec(((Integer)tmp.get(i)).intValue());

        return cs;
    }

    private AudioCodec getAudioCodec(int codecId) {
        // Remote format parameters for the codec id, taken from the remote SDP when there is one,
        // are applied to the codec.
        AudioCodec codec = AudioCodec.getAudioCodec(codecId);
        SdpInfo sdp = call.getRemoteSDPInfo();
        if (sdp != null)
            codec.setParameters(sdp.getCodecParameters(String.valueOf(codecId)));

        return codec;
    }

    public Hashtable getCallInfo() {
        Hashtable info = super.getCallInfo();
        // Call start time: waitCall and makeCall set it in milliseconds since the epoch.
        info.put("cti.Timestamp", new Long(callTimestamp));
        if (call != null)
            call.setCallInfo(info);
        return info;
    }

    public void setEndpointProperties(Hashtable info) {
        setLocalCapabilities((int[])info.get("H323_CAPABILITIES"));
        setLocalParameters((int[])info.get("H323_PARAMETERS"));

        // parameters[0] selects the digit mode: 0 gives dtmfInfo 2, 1 gives 1 (digits as INFO in
        // sendDigits), any other value gives 3, which turns off DTMF relay in built SDP.
        switch (parameters[0]) {
            case 0: dtmfInfo = 2; break;
            case 1: dtmfInfo = 1; break;
            default: dtmfInfo = 3;break;
        }
        // Bits of parameters[5]: 0x1000 clear sets divinfo, 0x10000 sets reginfo (passed to
        // createOutgoingCall), 0x80 turns on the proxy settings below.
        divinfo = (parameters[5] & 0x1000) == 0;
        reginfo = (parameters[5] & 0x10000) != 0;
        if ((parameters[5] & 0x80) != 0) {
            proxy = (String)info.get("SIP_PROXY");
            proxyLogin = (String)info.get("SIP_PROXY_LOGIN");
            proxyPassword = (String)info.get("SIP_PROXY_PASSWORD");
            // An ongoing call gets the new credentials at once; makeCall applies them to later
            // calls.
            if (proxy != null && proxy.length() > 0 && call != null) {
                call.setProxyLogin(proxyLogin);
                call.setProxyPassword(proxyPassword);
            }
        } else
            proxy = null;

        // The endpoint's router address is used when no RTP proxy address is configured.
        router = (String)info.get("RTP_PROXY_ADDRESS");
        if (router == null)
            router = sip.getRouterAddress();

       	codes = (Hashtable)info.get("RX_CODE_TABLE");
       	causes = (Hashtable)info.get("TX_CODE_TABLE");

     	// Only the presence of the key counts; onRoute reads the flag.
     	mroute = (info.get("MASTER_ROUTE") != null);
    }

    private boolean mroute;

    /**
     * Returns 0 when the endpoint hands no call to this port. Otherwise it resets the per-call
     * flags that an earlier call may have left set, marks the call offered and returns 1.
     */
    public int waitCall(int timeout) {
        state = 1;
        call = sip.getIncomingCall(this);
        if (call == null)
            return 0;

        state = 3;
        callTimestamp = System.currentTimeMillis();
        released = false;
        disconnected = false;
        cancelled = false;
        mediaAccepted = false;
        reinviteRequired = false;
        selectedCapability = 0;
        return 1;
    }

    /**
     * Parses the SDP of the INVITE. A missing body or no common codec rejects the call with 415
     * and clears it. Any exception is swallowed and gives false.
     */
    public boolean proceed() {
        try {
            setLocalCryptoCapabilities();
            byte[] sdp = call.getRequest().getContentBytes();
            if (sdp != null && setRemoteMediaParameters(sdp))
                return true;

            state = 7;
            responseCode = 415; // "Unsupported media type"
            sip.sendResponse(responseCode, call);
            call.clear();
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Mode 8 sends early media, so the 183 carries an SDP answer. If the media address is not
     * ready, getResponseContent(true) yields null and the 183 goes out without one.
     */
    public boolean progress(int mode) {
    	if (disconnected) 
    		return false;
    	
        if (mode == 8) {
            call.setLocalSDPInfo(getResponseContent(true));
        }

        boolean result = sip.sendResponse(183, call, router);
        if (result)
            state = 12;

        return result;
    }

    /**
     * Sends 180 and then, for rings above 1, waits six seconds per extra ring while checking each
     * second for a disconnect. Example: rings 3 gives (3-1)*6 = 12 one-second sleeps.
     */
    public int acceptCall(int rings) {
        if (disconnected)
            return 0;

        if (rings > 0)
            super.onAcceptCall();

        if (!sip.sendResponse(180, call, router))
            return 0;
        if (rings > 1) {
            int seconds = (rings - 1) * 6;// NOSONAR
            for (int i = 0; i < seconds; i++) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {// NOSONAR
                }
                if (disconnected)
                    return 0;
            }
        }
        state = 6;
        return 1;
    }

    /**
     * Sends 200 with an SDP answer, or with an offer when the INVITE had none. If media is already
     * agreed it returns at once; otherwise it waits up to T1 for processAck, which sets
     * ansAckReceived and calls notifyAll.
     */
    public synchronized boolean answerCall(int mode) {
        if (disconnected)
            return false;
        super.onAcceptCall();
        call.setLocalSDPInfo(getResponseContent(false));
        ansAckReceived = false;

        if (!sip.sendResponse(200, call, router))
            return false;

        state = 4;
        // After the 200 is sent, signal INFOs are also turned on for remote clients that
        // isSmileClient reports.
        ssig |= call.isSmileClient();

        if (mediaAccepted)
            return true;
        try {
            wait(T1);
        } catch (InterruptedException e) {// NOSONAR
        }
        return ansAckReceived;
    }

    /**
     * Resets the per-call flags, creates the call and sends INVITEs to every fork. It then waits
     * up to T1 for the first response and maps it to a result string through waitForResponse.
     */
    public String makeCall(String calledParty, int timeout, CallInfo info) {
        callTimestamp = System.currentTimeMillis();
        released = false;
        disconnected = false;
        mediaAccepted = false;
        reinviteRequired = false;
        selectedCapability = 0;
        errorMessage = null;
        super.onAcceptCall();
        setLocalCryptoCapabilities();
        Request request = null;
        try {
            String originalCalledUser =(String)info.getAttribute("cti.CalledName");

            call = sip.createOutgoingCall(calledParty, originNumber, displayName, originalCalledUser, proxy, router, reginfo);
            request = call.getRequest();

            // Null credentials become empty strings so the call always gets both values once a
            // proxy is set.
            if (proxy != null) {
                if (proxyLogin == null)
                    proxyLogin = "";
                if (proxyPassword == null)
                    proxyPassword = "";

                call.setProxyLogin(proxyLogin);
                call.setProxyPassword(proxyPassword);
            }

            // No offered capabilities means no SDP offer can be built.
            SdpInfo sdp = getRequestContent(true);
            if (sdp == null)
                return "NO DIAL TONE"; // no capabilities

            call.setLocalSDPInfo(sdp);

            altCalls = call.getAlternateCalls();

            if (altCalls != null) { // forked call
                try {
                    // A failed first INVITE is only noted, so that the alternate branches are
                    // still tried.
                    sip.sendInvite(this, call, T0);
                } catch (Throwable t) {
                    errorMessage = t.getMessage();
                }

                Vector fails = new Vector();
                // Each branch gets its own SDP offer object; a branch whose INVITE throws is
                // cleared and dropped by call id after the loop.
                for (Enumeration en = altCalls.elements(); en.hasMoreElements();) {
                    SipCall nextcall = (SipCall)en.nextElement();
                    try {
                        nextcall.setLocalSDPInfo(getRequestContent(true));
                        sip.sendInvite(this, nextcall, T0);
                    } catch (Throwable t) {
                        nextcall.clear();
                        fails.add(nextcall);
                    }
                }

                for (Enumeration en1 = fails.elements(); en1.hasMoreElements();) {
                    SipCall failed = (SipCall)en1.nextElement();
                    altCalls.remove(failed.getCallId());
                }

                // If the main INVITE failed and no branch remains, the result depends on whether
                // the cleared call still has local SDP. Otherwise any remaining branch becomes the
                // main call, and forking ends when it was the only one.
                if (errorMessage != null) {
                    call.clear();
                    if (altCalls.isEmpty())
                        return (call.getLocalSDPInfo() == null) ? "COMPATIBILITY": "NO DIAL TONE";
                    
                    call = (SipCall)altCalls.values().iterator().next();
                    if (altCalls.size() == 1) 
                        altCalls = null;
                    
                } else {
                    // When the main INVITE succeeded it joins altCalls, so processResponse can
                    // pick whichever branch answers first by Call-ID.
                    if (altCalls.isEmpty())
                        altCalls = null;
                    else 
                        altCalls.put(call.getCallId(), call);
                }
            } else {
                sip.sendInvite(this, call, T0);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            errorMessage = e.getMessage();
            if (call == null && request != null)
                sip.toLog(request, false);

            return "NO DIAL TONE";
        }
        // State 5 marks an INVITE with no provisional response yet; if nothing arrives,
        // waitForResponse returns "NO DIAL TONE".
        state = 5;
        return waitForResponse(T1);
    }

    public String progressCall(int timeout) {
        // The timeout is in seconds and becomes milliseconds for the wait.
        return waitForResponse(timeout * 1000);
    }

    /**
     * Checks responseCode, which processResponse and BYE handling set, and returns a result
     * string. Between checks it waits on the monitor and recomputes the time left from a fixed
     * deadline. After a 100 (state 11) the wait is capped at T2, and T2 is raised to at least 3000
     * ms first.
     */
    private synchronized String waitForResponse(long wtime) {
        if (state == 11) {
            if (T2 < 3000)
                T2 = 3000;
            wtime = Math.min(wtime, T2);
        }
        long edge = System.currentTimeMillis() + wtime;
        // On the first pass a 180 or 183 already reported in the current state does not return
        // again, so a repeated progressCall keeps waiting; any later wake-up with the same code
        // returns it again.
        for (boolean first = true; wtime > 0 && !released; wtime = edge - System.currentTimeMillis(), first = false) {
            switch (responseCode) {
                // A 0 (nothing yet), 181 or 182 keeps the loop waiting.
                case 0:
                case 181:
                case 182:
                    break;

                // 100 or 101 moves to state 11 and keeps waiting, so a timeout then gives "NO
                // RINGBACK".
                case 100:
                case 101:
                    state = 11;
                    break;

                case 180:
                case 202:
                    if (state == 8 && first)
                        break;
                    
                    state = 8;
                    return "ALERTED"; // NOSONAR
                    
                case 183:
                    if (state == 9 && first)
                        break;
                   
                    state = 9;
                    return mediaAccepted ? "INBAND" : "PROGRESS"; // NOSONAR
                    
                case 200:
                    state = 4;
                    return "VOICE"; // NOSONAR
                    
                // A 404 counts as no answer when more than 30 seconds have passed since the call
                // started. Example: 404 after 45 s gives "NO ANSWER", after 5 s "BUSY".
                case 404:
                    state = 7;
                    if ((System.currentTimeMillis() - callTimestamp) > 30000)
                        return "NO ANSWER"; // NOSONAR
                    else
                        return "BUSY"; // NOSONAR
                    
                // An explicit cause is recorded for 480, 486 and 503 only in the states checked;
                // otherwise getDisconnectCause maps the code.
                case 480:
                    if (state == 5 || state == 11)
                        responseCause = 31;
                    
                    state = 7;
                    return ("BUSY");
                    
                case 486:
                    if (state == 8 || state == 9)
                        responseCause = 21;
                    
                    state = 7;
                    return "BUSY"; // NOSONAR
                    
                case 503:
                    if (state == 8 || state == 9)
                        responseCause = 18;
                    
                    state = 7;
                    return "BUSY"; // NOSONAR
                    
                default:
                    state = 7;
                    return "BUSY"; // NOSONAR
            }
            try {
                wait(wtime);
            } catch (InterruptedException e) {// NOSONAR
                // NOSONAR
            }
        }

        // Timeout results: no response at all gives "NO DIAL TONE", only a 100 gives "NO
        // RINGBACK", release gives "STOPPED", and anything later gives "NO ANSWER".
        if (state == 5)
            return "NO DIAL TONE"; // NOSONAR
        
        if (state == 11)
            return "NO RINGBACK"; // NOSONAR

        if (released)
            return "STOPPED"; // NOSONAR
        
        return "NO ANSWER"; // NOSONAR
    }

    /**
     * Ends the call in the way its state needs: BYE when connected, a final response for an
     * incoming call not yet answered, CANCEL for an outgoing call not yet answered. Then it clears
     * the port and the call and returns to state 1.
     */
    public synchronized void dropCall(int cause) {
    	toLog("dropCall state=" + state);
    	
        disconnected = true;
        switch (state) {
            case 4:
                sip.sendBye(call);
                break;

            case 3:
            case 6:
            case 12:
                // For causes 22 and 23 the rejection carries the forwarding number as local party.
                // "user@host" is split at the first '@'; a bare number is looked up as a contact,
                // and if that fails it is used as is.
                if ((cause == 22 || cause == 23) && originNumber.length() > 0) { // call forwarding
                	int n = originNumber.indexOf('@');
                    if (n == -1) {
                        SipURI uri = sip.getContactUri(originNumber);
                        if (uri != null) {
                            call.setLocalParty(uri.getUser());
                            call.setLocalHost(uri.getHost());
                        } else
                            call.setLocalParty(originNumber);
                    } else {
                    	call.setLocalParty(originNumber.substring(0, n));
                        call.setLocalHost(originNumber.substring(n + 1));
                    }
                }
                int code;
                // Cause 149 passes code 0 to sendResponse; a CANCEL received earlier always gives
                // 487.
                if (cause == 149)
                	code = 0;
                else 
	                if (cancelled) {
	                    code = 487;
	                } else {
	                    // Only the low 7 bits of the cause are mapped. Example: 0x91 (145) becomes
	                    // 17, which is looked up in the transmit table before SipUtils.
	                    cause = cause & 0x7F;
	                    Integer c = null;
	                    if (causes != null)
	                        c = (Integer)causes.get(cause);
	                    code = c != null ? c.intValue(): SipUtils.convertToStatusCode(cause);
	                    // Once ringing or progress was sent (state 6 or 12), cause 21 mapped to
	                    // 403 is sent as 603 instead.
	                    if (cause == 21 && state != 3 && code == 403)
	                        code = 603;
	                }
                sip.sendResponse(code, call);
                break;

            case 5:
            case 8:
            case 9:
            case 11:
                // The main branch is not cleared in the loop because it is cleared with the call
                // below.
                if (altCalls == null) 
                	sip.sendCancel(call);
                else {
                    for (Enumeration en = altCalls.elements(); en.hasMoreElements();) {
                        SipCall altcall = (SipCall)en.nextElement();
                        sip.sendCancel(altcall);
                        if (altcall != call)
                            altcall.clear();
                    }
                    altCalls.clear();
                }
                break;
        }
        // Clears the port before the call is cleared, while getSessionInfo can still read the call
        // for the log.
        clear();
        if (call != null) {
        	String info = getSessionInfo();
        	toLog(info);
            call.clear();
            call = null;
        }
        state = 1;
    }

    /**
     * Resets every per-call field; originNumber and autoTalk are cleared too, so setOriginNumber
     * must be called again for each call.
     */
    protected void clear() {
        super.clear();
        clearDigitBuffer();
        altCalls = null;
        responseCode = 0;
        responseCause = 0;
        responsePhrase = "";
        originNumber = "";
        infoResponse = null;
        notification = null;
        mediaAccepted = false;
        faxSession = false;
        onhold = false;
        onholdByInfo = false;
        referred = false;
        holdsdp = false;
        autoTalk = false;
        talkEvent = false;
        holdEvent = false;
        ssig = SipPort.isPhone;
        updateCollision = false;
        inband = false;
        targetInfo = null;
    }

    public byte[] getSdpContent() {
        // Throws if no local SDP has been set; the callers invoke it only after an answer was
        // built.
        return call.getLocalSDPInfo().encode();
    }

    public String getCallingNumber() {
        if (call == null)
            return "";
        String cpn = call.getCallingPartyNumber();
        if (cpn == null)
            cpn = "";
        return cpn;
    }

    public String getCalledNumber() {
        return call != null ? sip.getCalledParty(call): "";
    }

    public String getConnectedNumber() {
        return  call.getConnectedParty();
    }

    public String getRemoteParty() {
        return (call != null) ? call.getRemoteParty(): "";
    }

    public String getRemoteHostAddress() {
        return (call != null) ? call.getRemoteAddress(): "";
    }

    public String getRemotePartyName() {
        return  call.getRemoteName();
    }

    public int getDisconnectCause() {
        // An explicit cause recorded by waitForResponse wins. Otherwise the receive table maps the
        // status code, and SipUtils is the fallback.
        if (responseCause > 0)
            return responseCause;
        
        if (codes != null) {
            Integer c = (Integer)codes.get(responseCode);
            if (c != null)
                return c.intValue();
        }
        return SipUtils.convertToCauseCode(responseCode);
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public boolean isCallDisconnected() {
        return disconnected;
    }

    public void forceDisconnect() {
        // Only sets the flag; waiters notice it on their next check.
        disconnected = true;
    }

    private String notification;

    /**
     * Sends a REFER that carries the other port's call. It first waits T1 for a 202, with
     * responseCode reset so only a new answer counts, and then another T1 for a NOTIFY whose body
     * contains "OK".
     */
    public synchronized boolean joinCall(SipPort port) {
        try {
            sip.sendRefer(call, port.getCall());
            responseCode = 0;
            wait(T1);
            if (responseCode == 202) {
                wait(T1);
                if (notification != null && notification.indexOf("OK") != -1) {
                    notification = null;
                    return true;
                }
            }
            toLog(this + " joinCall " + port + " responseCode=" + responseCode + " notification=" + notification);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public synchronized void notifyReceived(byte[] content) {
        // Keeps the last NOTIFY body and wakes joinCall and other waiters even when no body was
        // sent.
        if (content != null)
            notification = new String(content);
        notifyAll();
    }

    /**
     * Turns a Refer-To into digits for the application. A target that is a local port gives
     * "name!", or "!name!" while on hold; an external target gives "!user!", or "!host:port!" when
     * the URI has no user. Example: host h, port 5070, no user gives "!h:5070!".
     */
    public void processRefer(ReferToHeader rth) {
        SipURI uri = (SipURI)rth.getAddress().getURI();
        SipPort port = sip.getReferredPort(uri);
        String numbr = "";

        if (port != null) {
            numbr = port.getName();
            if (onhold) 
            	numbr = "!" + numbr;
            numbr += "!";
        } else {
            numbr = uri.getUser();
            if (numbr == null) {
                numbr = uri.getHost();
                int p = uri.getPort();
                if (p != -1)
                    numbr += ":" + p;
            }
            numbr = "!" + numbr + "!";
        }

        // Marks the call as transferred, so later 'h', '$', '%' and '~' digits are answered with
        // REFER NOTIFYs.
        referred = true;
        setDigitBuffer(numbr);
        toLog(" processRefer uri=" + uri + " port=" + port + " numbr=" + numbr);
    }

    public synchronized void doNotify() {
        notifyAll();
    }

    private int responseCause;
    private int responseCode;
    private String responsePhrase = "";

    /**
     * Request and transaction kept for run(), which must answer the deferred re-INVITE or UPDATE
     * itself.
     */
    ServerTransaction transaction;
    Request request;
    private boolean divinfo = false;
    private boolean reginfo = false;

    /**
     * Returns the response for the endpoint to send, or null when none is needed: no call, PRACK,
     * ACK, or a media change answered later by run().
     */
    public Response processRequest(Request request, ServerTransaction transaction) throws Exception {
        if (call == null) return null;

        String requestName = request.getMethod();

        if (requestName.equals("INVITE") || requestName.equals("UPDATE")) {
            // A result of 0 means run() has taken over the answer.
            int rc = processUpdate(request, transaction);

            if (rc == 0) return null;

            Response response = sip.createResponse(rc, request);

            // A 200 to an offer carries the local SDP and a Contact built from local party and
            // host, the listener port when set, and the transport parameter for transports other
            // than UDP.
            if (rc == 200) { // build necessary headers
                if (request.getContentBytes() != null) {
                    byte[] sdp = getSdpContent();
                    response.setContent(sdp);
                    response.setContentLength(sdp.length);
                    response.setContentType(SipEndpoint.sipHeaderFactory.createContentTypeHeader("application", "sdp"));
                    SipURI contactUri = SipEndpoint.sipAddressFactory.createSipURI(call.getLocalParty(), call.getLocalHost());
                    if (sip.getListenerPort() != -1) {
                        contactUri.setPort(sip.getListenerPort());
                    }
                    
                    if (!"UDP".equals(sip.getTransport())) {
                        contactUri.setTransportParam(sip.getTransport());
                    }

                    Address address = SipEndpoint.sipAddressFactory.createAddress(contactUri);

                    ContactHeader contactHeader = SipEndpoint.sipHeaderFactory.createContactHeader(address);

                    response.addHeader(contactHeader);
                } else if (requestName.equals("UPDATE")) {
                    Header seh = request.getHeader("Session-Expires");
                    if (seh != null) {
                        String str = seh.toString();
                        response.addHeader(SipEndpoint.sipHeaderFactory.createHeader("Require", "timer"));
                        response.addHeader(SipEndpoint.sipHeaderFactory.createHeader("Session-Expires", str));
                    }
                }
            }
            return response;
        }

        // Answers OPTIONS with a capability-only SDP built from the local SDP, or from a fresh
        // answer, listing every local codec number that converts to a value other than -1.
        if (requestName.equals("OPTIONS")) {
            SdpInfo sdp = call.getLocalSDPInfo();
            if (sdp == null)
                sdp = getResponseContent(true);

            Response response;
            if (sdp != null) {
                SdpInfo sdpInfo = new SdpInfo("-", "-", "c=IN IP4 " + sdp.getOriginAddress());
                sdpInfo.setHost(sdp.getHost());
                sdpInfo.setPort(sdp.getPort());
                Vector captable = new Vector();
                for (int i = 0; i < capabilities.length; i++) {
                    int c = SipEndpoint.convertCodecNumber((capabilities[i] >> 8) & 0xFF);
                    if (c != -1)
                        captable.addElement(String.valueOf(c));
                }
                sdpInfo.setCapabilities(captable);
                ContentTypeHeader contentType = SipEndpoint.sipHeaderFactory.createContentTypeHeader("application", "sdp");
                response = sip.createResponse(200, request, contentType, sdpInfo.encode());
            } else
                response = sip.createResponse(200, request);

            return response;
        }

        // INFO is always answered 200. DTMF bodies become digits; media_control bodies are passed
        // on, with any reply placed in the 200; redundancy bodies are stored for onTargetLost.
        if (requestName.equals("INFO")) {
            Response response = sip.createResponse(200, request);
            ContentTypeHeader header = (ContentTypeHeader)request.getHeader("Content-Type");
            if (header != null) {
                if (header.getContentSubType().equals("dtmf-relay")) {
                    processDtmfInfo(new String(request.getContentBytes()));
                } else if (header.getContentSubType().equals("media_control+xml")) {
                    String retval = processMediaControl(new String(request.getContentBytes()));
                    if (retval != null) {
                        byte[] content = retval.getBytes();
                        response.setContent(content);
                        response.setContentLength(content.length);
                        response.setContentType(SipEndpoint.sipHeaderFactory.createContentTypeHeader("application", "media_control+xml"));
                    }
                } else if (header.getContentSubType().equals("smile-redundancy-info")) {
                    targetInfo = new String(request.getContentBytes());
                }
            }
            return response;
        }

        if (requestName.equals("PRACK"))
            return null;

        if (requestName.equals("ACK")) {
            processAck(request.getContentBytes());
            return null;
        }

        if (requestName.equals("CANCEL")) {
            // A CANCEL after the call is connected changes nothing, but it still gets 200.
            if (state != 4) {
                cancelled = true;
                disconnected = true;
            }
            return sip.createResponse(200, request);
        }

        if (requestName.equals("BYE")) {
            // A BYE before answer sets responseCode 603 and wakes waitForResponse, which falls to
            // its default case and returns "BUSY".
            if (state != 4) {
                responseCode = 603;
                doNotify();
            }
            disconnected = true;
            state = 7;
            return sip.createResponse(200, request);
        }

        if (requestName.equals("NOTIFY")) {
            EventHeader eventHeader = (EventHeader)request.getHeader("Event");
            // A talk NOTIFY counts as a remote answer only while this side is ringing or in early
            // progress (state 6 or 12).
            if (eventHeader != null && "talk".equals(eventHeader.getEventType()) && (state == 6 || state == 12)) {
                sip.onRemoteAnswer();
            }
            notifyReceived(request.getContentBytes());
            return sip.createResponse(200, request);
        }

        if (requestName.equals("REFER")) {
            // A REFER without Refer-To gets 400; otherwise the digits are queued and 202 is
            // returned before the transfer takes place.
            ReferToHeader rth = (ReferToHeader)request.getHeader("Refer-To");
            if (rth == null)
                return sip.createResponse(400, request);
            processRefer(rth);
            return sip.createResponse(202, request);
        }
        // Any other method is answered 501.
        return sip.createResponse(501, request);
    }

    /**
     * Returns the status for an INVITE or UPDATE, or 0 when run() will answer. After a disconnect
     * it returns 481.
     */
    public int processUpdate(Request request, ServerTransaction transaction) {
        if (disconnected)
        	return 481;

        byte[] content = request.getContentBytes();
        
        // call is not set up
        if (!mediaAccepted && content != null) {
        	// An offer that arrives before media is agreed is refused with 491; if a local offer
        	// is pending, the crossing is flagged so adjustMediaParameters retries.
        	if (updateSent) 
        		updateCollision = true;
        	
        	return 491;
        }

        PAssertedIdentityHeader pid = (PAssertedIdentityHeader)request.getHeader("P-Asserted-Identity");
        // A P-Asserted-Identity updates the connected party and queues '/' as a signal; while
        // ringing (state 6) the listener also hears the new identity.
        if (pid != null) {
        	call.setRemoteAddress(pid.getAddress()); // connected number update
            digitReceived('/');
            if (state == 6)
            	sip.getDeviceListener().lineIdentityChanged(call.getConnectedParty(), pid.getDisplayName());
        }

        if (content != null) {
            if (!setRemoteMediaParameters(content))
                return 415;
            
            // setRemoteMediaParameters leaves the new choice in preferredCapability; the previous
            // one is kept so run() can roll back.
            int prevCapability = selectedCapability;
            selectedCapability = preferredCapability;

            // middle session change capability
            if (isConnected(1) || isConnected(2)) {
                this.request = request;
                this.transaction = transaction;
                newcodec = getSelectedCodec();
                oldAddress = remoteOpen;
                oldCapability = prevCapability;
                new Thread(this).start();
                return 0;
            }

            // Without connected media the answer is built at once; getResponseContent also sets
            // mediaAccepted.
            call.setLocalSDPInfo(getResponseContent(true));
        }
        return 200;
    }

    /**
     * Handed over from processUpdate to run(): the new codec and the address and capability to
     * restore if the switch fails.
     */
    AudioCodec newcodec;
    int oldCapability;
    String oldAddress;

    // switches the connected sockets to the new codec and answers the pending request
    public void run() {
        // updatingCodec makes adjustMediaParameters only record a capability, and mediaAccepted
        // stays false during the switch.
        updatingCodec = true;
        boolean responded = false;
        try {
            boolean rxok = true;
            boolean txok = true;
            mediaAccepted = false;
            // Transmit is reconnected first; receive is tried only if transmit worked, so at most
            // one direction needs to go back to its old codec.
            AudioCodec oldcodec = playCodec;

            if (isConnected(1)) {
                txok = connectSocket(1, newcodec);
            } 
                
            if (txok && isConnected(2)) {
                oldcodec = recCodec;
                rxok = connectSocket(2, newcodec);
            }
            int rcode;
            byte[] sdp = null;
            if (disconnected) {
            	rcode = 481;
            } else {
                if (rxok && txok) {
                    rcode = 200;
                    call.setLocalSDPInfo(getResponseContent(true));
                    sdp = getSdpContent();
                } else {
                    // On failure the remote address and both capability fields return to their old
                    // values and 488 is sent.
                    rcode = 488;
                    remoteOpen = oldAddress;
                    selectedCapability = preferredCapability = oldCapability;
                }
            }
            // Set before sending, so an exception thrown by the send does not lead to a second,
            // 500 response.
            responded = true;
            sip.sendResponse(rcode, call, request, transaction, sdp);
            
            // After answering, the failed direction is reconnected with its old codec, and
            // mediaAccepted reflects whether that worked.
            if (!txok)
            	mediaAccepted = connectSocket(1, oldcodec);
            else if (!rxok)
            	mediaAccepted = connectSocket(2, oldcodec);
        } catch (Exception e) {
            ResourceStore.error(getName(), e);
            if (!responded) {
                try {
                    sip.sendResponse(500, call, request, transaction, null);
                } catch (Exception ex) {
                    ResourceStore.error(getName(), ex);
                }
            }
        }
        updatingCodec = false;
    }

    /**
     * Forwards a media_control body to the master: to a master SipPort as an INFO, with no reply
     * here, or to a Mixer, whose reply goes into the 200.
     */
    public String processMediaControl(String cmd) {
        if (master instanceof SipPort) {
            ((SipPort)master).sendMediaControl(cmd);
        } else if (master instanceof Mixer) {
            return ((Mixer)master).processMediaControl(cmd);
        }
        return null;
    }

    /**
     * Takes the value after "ignal=" up to the end of the line; trim removes the CR. "10" gives
     * '*', "11" gives '#', and any other value its first character. Example:
     * "Signal=10\r\nDuration=100" queues '*'.
     */
    public void processDtmfInfo(String text) {
        int n = text.indexOf("ignal=");
        if (n != -1) {
            text = text.substring(n + 6).trim();
            n = text.indexOf('\n');
            if (n != -1)
                text = text.substring(0, n).trim();
            if (text.equals("10"))
                digitReceived('*');
            else if (text.equals("11"))
                digitReceived('#');
            else if (text.length() > 0)
                digitReceived(text.charAt(0));
        }
    }

    private boolean disconnected;

    /**
     * Acts only on a connected call. When the 200 carried an offer, the ACK holds the answer;
     * otherwise a pending reinviteRequired sends a re-INVITE. Either way it wakes answerCall.
     */
    public synchronized void processAck(byte[] content) {
        if (state == 4) {
            if (!mediaAccepted && content != null) {
                mediaAccepted = setRemoteMediaParameters(content);
                selectedCapability = preferredCapability;
            } else if (reinviteRequired) { // if 2nd re-invite required
                mediaAccepted = false;
                sip.sendReInvite(call);
            }
            ansAckReceived = true;
            notifyAll();
        }
    }

    private Hashtable altCalls;

    /**
     * A timed-out branch is cancelled; waitForResponse wakes only when no branch is left, or at
     * once when there was no forking.
     */
    public synchronized void processTimeout(String callId) {
        if (altCalls != null) {
            SipCall altcall = (SipCall)altCalls.remove(callId);
            sip.sendCancel(altcall);
            if (!altCalls.isEmpty())
                return;
        }
        notifyAll();
    }

    public void sendMediaControl(String cmd) {
        sip.sendInfo(call, "application", "media_control+xml", cmd);
    }

    private String infoResponse;

    /**
     * Waits without a time limit until any notifyAll. It returns the INFO reply body set by
     * processResponse, or null if woken for another reason, and clears it for the next request.
     */
    public synchronized String sendMediaControl(String cmd, boolean waitForReply) {
        sendMediaControl(cmd);
        if (!waitForReply)
            return null;

        try {
            wait();
        } catch (InterruptedException e) {
        }

        String retval = infoResponse;
        infoResponse = null;
        return retval;
    }

    /**
     * Only INFO replies are used here; their body becomes infoResponse.
     */
    public synchronized void processResponse(Response response) {
        String method = ((CSeqHeader)response.getHeader("CSeq")).getMethod();
        if (method.equals("INFO")) {
            byte[] res = response.getContentBytes();
            if (res != null)
                infoResponse = new String(res);
            notifyAll();
        }
    }

    /**
     * Main response handler. It settles forked branches, updates responseCode and state for INVITE
     * and REFER, applies SDP from answers, sends the ACK when asked and always wakes waiters at
     * the end.
     */
    public synchronized void processResponse(Response response, int code, boolean ack) {
        toLog(getName() + " processResponse code=" + code  + " ack=" + ack + " updateSent=" + updateSent +
                " method=" + ((CSeqHeader)response.getHeader("CSeq")).getMethod() + " callid=" +((CallIdHeader)response.getHeader("Call-ID")).getCallId());

        // After a disconnect responses only wake waiters, so no state or media changes.
        if (disconnected) {
        	notifyAll();
        	return;
        }
        
        if (altCalls != null) {
            // The first 200 decides the fork: that branch becomes the call, and every other branch
            // is cancelled and cleared.
            if (code == 200) {
                call = (SipCall)altCalls.remove(((CallIdHeader)response.getHeader("Call-ID")).getCallId());
                for (Enumeration en = altCalls.elements(); en.hasMoreElements();) {
                    SipCall altcall = (SipCall)en.nextElement();
                    sip.sendCancel(altcall);
                    altcall.clear();
                }
                altCalls.clear();
                altCalls = null;
            } else if (code < 200) {
                // Provisional responses from any branch update responseCode unless 180 was already
                // seen, which stays.
                if (code != responseCode && responseCode != 180) {
                    responseCode = code;
                    notifyAll();
                }
                return;
            } else if (code >= 300) {
                altCalls.remove(((CallIdHeader)response.getHeader("Call-ID")).getCallId());
                if (altCalls.isEmpty()) {
                    responseCode = code;
                    notifyAll();
                }
                return;
            }
        }

        String method = response.getCSeq().getMethod();
        if (!updateSent && (method.equals("INVITE") || method.equals("REFER"))){
        	// A 100 never replaces a stored 18x. Example: responseCode 183 and code 100 fail all
        	// three tests, so 183 stays.
        	if (code > 101 || responseCode < 180 || responseCode >= 200) // a 100 overtaken by a 18x keeps the 18x
        		responseCode = code;
            if (code >= 300)
            	responsePhrase = response.getReasonPhrase();
            // A 200 that needs an ACK means connected; a 3xx redirects the call to the URI in its
            // Contact.
            if (ack && responseCode == 200) {
                state = 4;
                ssig |=  call.isSmileClient();
            } else if (responseCode >= 300 && responseCode < 400) {
           	
            	ContactHeader contactHeader = (ContactHeader)response.getHeader("Contact");
            	call.setRemoteURI(contactHeader.getAddress().getURI());
            }
        } else {
        	// Responses to a local re-INVITE or UPDATE: 100 and 101 are ignored, and 491 leaves
        	// mediaAccepted false so adjustMediaParameters sees the refusal.
        	if (code == 100 || code == 101)
        		return;
        	
        	if (updateSent && code == 491) 
                mediaAccepted = false;
        }

        byte[] sdp = null;
        byte[] content = response.getContentBytes();
             
        // SDP is applied from any response to the first offer, but for a local update only from
        // its 200.
        if (content != null && (!updateSent || code == 200)) {
            mediaAccepted = setRemoteMediaParameters(content);
            Vector vcaps = getAcceptedCapabilities();
            // If the answer lists several codecs, or a subclass asks for it, the ACK carries SDP
            // that narrows the call to the first accepted capability.
            if (ack && (vcaps.size() > 1 || needAckSDP())) { // Remote offered multiple codec or ACK requires
                int[] caps = new int[1];
                caps[0] = ((Integer)vcaps.elementAt(0)).intValue();
                SdpInfo sdpInfo = buildSDPContent(caps, true, true);
                sdp = sdpInfo.encode();
                selectedCapability = caps[0];
                call.setLocalSDPInfo(sdpInfo);
            } else
                selectedCapability = preferredCapability;
        }

        if (ack) {
            sip.sendAck(call, sdp, response.getSequenceNumber());
        } else if (code == 180) {
            // A 180 records whether the remote allows the talk event, and with autoTalk answers
            // through sendCTIAnswer.
            for (ListIterator lit1 = response.getHeaders("Allow-Events"); lit1.hasNext();) {
                AllowEventsHeader aeh = (AllowEventsHeader)lit1.next();
                String evt = aeh.getEventType();
                if (evt.equals("talk")) {
                    talkEvent = true;
                }
            }

            if (autoTalk) 
                sendCTIAnswer();
        }
        notifyAll();
    }

    /**
     * Hook for subclasses that must always send SDP in the ACK; here the ACK carries SDP only when
     * several codecs were accepted.
     */
    protected boolean needAckSDP() {
        return false;
    }

    /**
     * Rebuilds the accepted capabilities from a remote SDP and stores it on the call. It then sets
     * or clears hold from the connection address and takes the crypto lines. It returns false on
     * codec mismatch or on any parse error, which is logged.
     */
    private boolean setRemoteMediaParameters(byte[] content) {
        try {
            SdpInfo info  = new SdpInfo(content);
            String remoteHost = info.getHost();
            int remotePort = info.getPort();

            clearAcceptedCapabilities();
            for (Enumeration en = info.getCapabilities().elements(); en.hasMoreElements();) {
                String cap = (String)en.nextElement();
                if (cap.equals("t38")) {
                	// T38 is accepted only with a local capability under that key; an SDP offering
                	// only T38 starts a fax session and queues character 30 as a signal.
                	if (localCapabilitiesInfo.containsKey(25088))  {
                        setMediaParameters(AudioCodec.T38UDP.getId(), !info.getFaxTrasferredTCF(), 0);
                        if (info.getCapabilities().size() == 1) {
                        	faxSession = true;
                            digitReceived((char)30);
                        }
                    }
                } else {
                    int codecid = convertCodecIndex(cap);
                    
                    if (codecid != 0) {
                        // Packet count is the ptime divided by the frame time: 30 ms for codec ids
                        // up to 1, 10 ms for the rest. Example: ptime 20 with codec 9 gives 2.
                        int psize = info.getPacketTime() / (codecid > 1 ? 10 : 30);
                        setMediaParameters(codecid, info.getSilenceSuppression(SipEndpoint.convertCodecNumber(codecid)), psize, selectedCapability);
                    }
                    faxSession = false;
                }
            }

            // preferredCapability 0 after the loop means no offered codec matched a local one.
            if (preferredCapability == 0)
                return false; // the codec mismatch

            call.setRemoteSDPInfo(info);

            // No connection address means the remote put the call on hold; '!' is queued unless
            // this side is already on hold.
            if (remoteHost == null) {
                if (!onhold) 
                	digitReceived('!');
                onholdByInfo = true;
            } else {
                setMediaAddress(remoteHost, remotePort, info.getOriginAddress());
                // When the remote resumes after its own hold, '!' is queued only if onhold is set;
                // the address is updated either way.
                if (onholdByInfo) {
                    if (onhold) 
                    	 digitReceived('!');
                    onholdByInfo = false;
                }
            }

            setRemoteCryptoCapabilities(info.getCrypto());

            return true;
        } catch (Exception e) {
            ResourceStore.error(getName(), e);
        }
        return false;
    }

    public SdpInfo getRemoteSDPInfo() {
        return call.getRemoteSDPInfo();
    }

    public SdpInfo getLocalSDPInfo() {
        return call.getLocalSDPInfo();
    }

    // request and offer
    private SdpInfo getRequestContent(boolean nowait) {
        // Offers every capability returned by getOfferedCapabilities; with none, no offer can be
        // made.
        int[] caps = getOfferedCapabilities();
        if (caps == null || caps.length == 0)
            return null;

        return buildSDPContent(caps, nowait, true);
    }

    /**
     * With no SDP in the request, nowait gives null and otherwise an offer. With a remote offer,
     * the answer holds only the first accepted capability, which becomes selected and marks media
     * accepted.
     */
    private SdpInfo getResponseContent(boolean nowait) {
        if (call.getRemoteSDPInfo() == null) { // remote sent no SDP in request
            if (nowait)
                return null;
            return getRequestContent(false);  // offer func.
        }

        // With nowait, no answer is built until the local media address is ready.
        if (nowait && !isMediaAddressReady(false)) {
            return null;
        }

        Vector vcaps = getAcceptedCapabilities();
        if (vcaps.isEmpty())
            return null;

        int[] caps = new int[1];
        caps[0] = ((Integer)vcaps.elementAt(0)).intValue();
        SdpInfo sdp = buildSDPContent(caps, false, false);
        if (sdp != null) {
            selectedCapability = caps[0];
            mediaAccepted = true;
        }

        return sdp;
    }

    /**
     * Builds SDP from packed capabilities. An existing local SDP is copied so its session fields
     * stay, and requests (tsmit) get the current origin address. Host and port always come from
     * this socket. T38 is kept only as the first entry and ends the list. The ptime comes from the
     * first entry.
     */
    protected SdpInfo buildSDPContent(int[] caps, boolean nowait, boolean tsmit) {
    	if (call == null)
    		return null;
    	String ipaddress = call.getLocalHost();
        int port = super.getLocalDataPort();

        SdpInfo sdpInfo = call.getLocalSDPInfo();
        if (sdpInfo != null) {
            sdpInfo = new SdpInfo(sdpInfo);
            if (tsmit)
                sdpInfo.setOriginAddress(ipaddress);
        } else
            sdpInfo = new SdpInfo("SIP Call", call.getLocalParty(), "IN IP4 " + ipaddress);
        // c= line sets the list of possible addresses where RTP packets should be sent
        sdpInfo.setHost(ipaddress);
        sdpInfo.setPort(port);

        Vector captable = new Vector();
        for (int i = 0; i < caps.length; i++) {
            int c = (caps[i] >> 8) & 0xFF;
            boolean s = (caps[i] & 0x10000) != 0;

            if (c == AudioCodec.T38UDP.getId()) {
                if (i > 0)
                    continue;
                captable.addElement("t38");
                sdpInfo.setFaxTrasferredTCF(!s);
                faxSession = true;
                break;
            }

            if (c == -1)
                continue;
            String codecid;
			// Opus keeps its internal id, takes the payload type from the remote SDP and adds the
			// endpoint's minptime, maxptime and maxaveragebitrate properties when set.
			if (c == AudioCodec.OPUSNB.getId()) {
				codecid = String.valueOf(c);
				String payloadType = codecid;
				SdpInfo remoteinfo = getRemoteSDPInfo();
				if (remoteinfo != null)
					payloadType = remoteinfo.getCapabilityPayloadType(codecid);
				Object prm = sip.getProperty("minptime");
				if (prm != null)
					sdpInfo.setCodecParameter(codecid, "minptime", prm.toString());
				prm = sip.getProperty("maxptime");
				if (prm != null)
					sdpInfo.setCodecParameter(codecid, "maxptime", prm.toString());
				prm = sip.getProperty("maxaveragebitrate");
				if (prm != null)
					sdpInfo.setCodecParameter(codecid, "maxaveragebitrate", prm.toString());
				sdpInfo.setCapabilityPayloadType(codecid, payloadType);
			} else {
				c = SipEndpoint.convertCodecNumber(c);
				codecid = String.valueOf(c);
				sdpInfo.setSilenceSuppression(c, s);
			}
            
            captable.addElement(codecid);
            if (i == 0) { // first capability
                // ptime is the packet count times 10 ms, or 30 ms for codec number 4. Example: low
                // byte 2 gives 20.
                sdpInfo.setPacketTime((caps[i] & 0xFF) * (c == 4 ? 30: 10));
            }
            faxSession = false;
        }
        sdpInfo.setCapabilities(captable);
        sdpInfo.setBandwidth(sip.getPortBandwidth());
        sdpInfo.setPhone(call.getLocalParty());
        sdpInfo.setDtmfRelay(dtmfInfo != 3);
        sdpInfo.setCrypto(getLocalCryptoCapabilities());

        return sdpInfo;
    }

    /**
     * Sends a fresh offer: re-INVITE when connected or when early re-INVITE is allowed, otherwise
     * UPDATE. Returns false when neither applies.
     */
    public boolean redefineMedia() {
        if (canReinvite()) {
        	signallingOnly = false;
            call.setLocalSDPInfo(getRequestContent(true));
            return sip.sendReInvite(call);
        } else if (updateAllowed) {
            signallingOnly = false;
            call.setLocalSDPInfo(getRequestContent(true));
            return sip.sendUpdate(call);
        }
        return false;
    }

    /**
     * With redundancy info from the remote, the peer first leaves signalling-only mode. The call
     * is then rebuilt from that request text and offered the first local capability; without the
     * info the call is marked disconnected.
     */
    public void onTargetLost() {
        if (targetInfo != null) {
            try {
                if (signallingOnly && (socket instanceof SipPort)) {
                    signallingOnly = false;
                    ((SipPort)socket).redefineMedia();
                }
                sip.createRequest(call, targetInfo);
                Vector vcaps = call.getLocalSDPInfo().getCapabilities();
                int[] caps = new int[1];
                caps[0] = ((Integer)vcaps.elementAt(0)).intValue();
                SdpInfo content = buildSDPContent(caps, true, false);
                sip.sendRequest(call, content.encode());
                call.setLocalSDPInfo(content);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else
            forceDisconnect();
    }

    // maps static RTP payload types to internal codec ids
    private int convertCodecIndex(String key) {
        if (key.equals("0"))
            return 9;
        if (key.equals("4"))
            return 1;
        if (key.equals("8"))
            return 5;
        if (key.equals("9"))
            return 15;
        if (key.equals("18"))
            return 12;

        return Integer.parseInt(key);
    }

    private boolean urealibleChangeReinvite = false;
    private boolean canReinvite() {
    	return state == 4 || earlyReinviteAllowed;
    }
    
    private boolean earlyReinviteAllowed = false;
    private boolean reinviteRequired;
    private boolean updateAllowed = true;

    /**
     * Moves the session to another codec. Before answer it resends 180 or 183 with new SDP. When
     * connected it sends a re-INVITE or UPDATE and waits T3 for the answer, retrying after a
     * crossing offer. If the answer fails, the old SDP is restored. It returns true when nothing
     * needs to change.
     */
    private synchronized boolean adjustMediaParameters(AudioCodec codec, boolean changeReq) {
        if (selectedCapability == 0)
            return false;

        int[] caps = new int[1];
        caps[0] = getCapability(codec.getId());
        // A codec with no local capability is allowed only for T38, packed with its id and a zero
        // packet count.
        if (caps[0] == 0) {	
        	// Fax handling
        	if (!codec.equals(AudioCodec.T38UDP)) 
            	return false;

            caps[0] = codec.getId() << 8;
        }

        // While run() is switching codecs, only the choice is recorded, so no second offer crosses
        // it.
        if (this.updatingCodec) { // Already negotiating
            selectedCapability = caps[0];
            return true;
        }

        SdpInfo newSdp = buildSDPContent(caps, false, false);
        if (newSdp == null)
            return false;

        SdpInfo oldSdp = call.getLocalSDPInfo();

        // A new offer is needed only when the codec, port, host or a set video mode differs from
        // the current local SDP.
        if (oldSdp == null || codec.getId() != ((selectedCapability >> 8) & 0xFF) ||
                newSdp.getPort() != oldSdp.getPort() || !newSdp.getHost().equals(oldSdp.getHost()) ||
                (newSdp.getVideoMode() != -1 && newSdp.getVideoMode() != oldSdp.getVideoMode())) {

            toLog(" adjustMediaParameters=" + codec + " cc=" + selectedCapability + " selectedCapability=" + selectedCapability +
                    " state=" + state + " newSdp=" + newSdp + " oldSdp=" + oldSdp);
            call.setLocalSDPInfo(newSdp);

            if (state == 6) {
                sip.sendResponse(180, call, router);
                // Before answer the new SDP goes out in another 180 or 183, and whether a
                // re-INVITE follows the first ACK depends on urealibleChangeReinvite.
                reinviteRequired = urealibleChangeReinvite;// wait 1st ACK
                selectedCapability = caps[0];
                return mediaAccepted;

            } else if (state == 3 || state == 12) {
                sip.sendResponse(183, call, router);
                reinviteRequired = urealibleChangeReinvite;// wait 1st ACK
                selectedCapability = caps[0];
                return mediaAccepted;
            }
            
            boolean result = false;
            do {
                if (updateCollision) { // back off a random time before retrying
                    // Random back-off of (Utils.intRandom(9) + 1) * 50 ms; if the remote offer has
                    // already settled the media, no retry is made.
                    int rtime = (Utils.intRandom(9) + 1) * 50;
                    try {
                        wait(rtime);
                    } catch (InterruptedException e) {
                    }
                    
                    if (mediaAccepted) 
                    	break;
                }

            	updateCollision = false;
                if (canReinvite()) {
                    if (sip.sendReInvite(call)) {
                    	changeReceiverReq = false;
                    } else return false;
                } else if (updateAllowed)  {
                	if (sip.sendUpdate(call)) {
                    	changeReceiverReq = false;
                    } else return false;
                } else 
                	return false;

                // mediaAccepted is cleared so only the new answer can set it, and updateSent lets
                // processUpdate and processResponse see the pending offer.
                mediaAccepted = false;
                updateSent = true;
                try {
                    wait(T3);
                } catch (InterruptedException e) {
                }
                updateSent = false;
            } while (!mediaAccepted && updateCollision);
        
            result = mediaAccepted;
            // If no answer arrived, the old SDP is restored and mediaAccepted set again, since the
            // earlier session still holds.
            if (mediaAccepted)
                selectedCapability = caps[0]; // reinvite accepted new codec
            else if (selectedCapability > 0) {
                mediaAccepted = true; // rollback
                call.setLocalSDPInfo(oldSdp);
            }

            toLog(" adjustMediaParameters cc=" + codec + " result" + result + " mediaAccepted=" + mediaAccepted +
                    " selectedCapability=" + selectedCapability);
            return  result && !disconnected;
        }

        return true;  // codec unchanged
    }

    private AudioCodec getSelectedCodec() {
        return selectedCapability > 0 ? getAudioCodec((selectedCapability >> 8) & 0xFF) : null;
    }
    
    /**
     * Unless a switch is in progress, waits up to 2 s for media to be agreed. If the codec cannot
     * be used, its capability is removed so it is not chosen again.
     */
    private synchronized boolean checkCodec(AudioCodec codec, boolean changeReq) {
    	if (disconnected)
    		return false;
    	
    	if (!mediaAccepted && !updatingCodec) { // wait a little 
    		try {
    			wait(2000);
    		} catch (InterruptedException e) {
    		}
    		if (!mediaAccepted)
    			return false;
    	}

    	if (adjustMediaParameters(codec, changeReq))
    		return true;

        removeMediaParameters(codec.getId());
        return false;
    }

    public boolean startPlayback(AudioCodec codec) {
        toLog("starting Playback with codec " + codec.getId() + " crr=" + changeReceiverReq + " ma=" + mediaAccepted + " cap=" + selectedCapability);
        if (!checkCodec(codec, false))
        	return false;
		
        // A connected receive path is moved to the same codec first, so both directions share it.
        if (isConnected(2) && !codec.equals(recCodec)) {
            if (!connectSocket(2, codec))
            	return false;
        }
        
        HashMap prms = call.getRemoteSDPInfo().getCodecParameters(String.valueOf(codec.getId()));
        // The payload type the remote uses for this codec replaces the codec's own before
        // transmitting.
        String payloadType = call.getRemoteSDPInfo().getCapabilityPayloadType(String.valueOf(codec.getPayloadType()));
        codec.setPayloadType(Integer.parseInt(payloadType));

        // transmit only if the audio modes of both sides allow it
        if (getRemoteSDPInfo().getAudioMode() != 1 && getLocalSDPInfo().getAudioMode() != 2) {
            startTransmit(codec, (selectedCapability & 0xFF), prms);
        } else {
            setPreferredCapability(codec.getId());
        }
        toLog("startPlayback OK. cap=" + preferredCapability+ " prms=" + prms);
        released = false;
        return true;
    }

    public boolean startRecord(AudioCodec codec) {
        toLog("starting Record with codec " + codec.getId() + " crr=" + changeReceiverReq + " ma=" + mediaAccepted + " cap=" + selectedCapability);
        // Unlike playback, the pending changeReceiverReq flag is passed on to the codec check.
        if (!checkCodec(codec, changeReceiverReq))
        	return false;

        // prefer remote payload
        String payloadType = call.getRemoteSDPInfo().getCapabilityPayloadType(String.valueOf(codec.getPayloadType()));
        codec.setPayloadType(Integer.parseInt(payloadType));

        // receive only if the audio modes of both sides allow it
        if (getRemoteSDPInfo().getAudioMode() != 2 && getLocalSDPInfo().getAudioMode() != 1) {
            startReceive(codec);
        } else {
            setPreferredCapability(codec.getId());
        }
        toLog("startRecord OK. cap=" + preferredCapability);
        released = false;
        return true;
    }

    public void stopPlayback() {
    	toLog("stopPlayback");
        stopTransmit();
    }

    public void stopRecord() {
        toLog("stopRecord");
        stopReceive();
    }

    public void setDigitMask(char[] mask) {
        super.setDigitMask(mask);
        // Clears released so a new digit wait is not ended by an older release.
        released = false;
    }

    public char retriveSignal(int timeout) {
        // After the base wait, a failed call gives 29 and a release gives 28 once, which clears
        // the flag; these win over any digit read.
        char digit = super.retriveSignal(timeout);
        if (state == 7)
            return (char)29;
        else if (released) {
            released = false;
            return (char)28;
        }
        return digit;
    }

    /**
     * The first character selects the action. '^' and '!' send a signal INFO, then pause 100 ms.
     * 'h' toggles hold; '$', '%' and '~' end a transfer. The last four report by REFER NOTIFY when
     * referred, otherwise by signal INFO. Any other string goes out as digits.
     */
    public void sendDigits(String digits) {
        switch (digits.charAt(0)) {
            case '^':
            case '!':
                sendSignalInfo(digits.charAt(0));
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                }
                break;

            case 'h':
                onhold = !onhold;
                if (referred)
                    sendReferNotify(100);
                else
                    sendSignalInfo(digits.charAt(0));
                break;

            case '$':
            case '%':
                if (referred)
                    sendReferNotify(200);
                else
                    sendSignalInfo(digits.charAt(0));
                referred = false;
                break;

            case '~':
                if (referred)
                    sendReferNotify(503);
                else
                    sendSignalInfo(digits.charAt(0));
                referred = false;
                break;

            default:
                if (dtmfInfo == 1) {
                    // In INFO mode a string longer than one character that ends in '!' is sent
                    // whole in one smile-dtmf-info body.
                    if (digits.length() > 1 && digits.charAt(digits.length() - 1) == '!') { // check if it is a smile digit BUS
                        sip.sendInfo(call, "application", "smile-dtmf-info", digits);
                    } else {
                        for (int i = 0; i < digits.length(); i++) {
                            char digit = digits.charAt(i);
                            // ',' pauses 2 s; '&' is sent as '!'; other digits go out one INFO
                            // each with 150 ms between them.
                            if (digit == ',') {
                                try {
                                    Thread.sleep(2000);
                                } catch (InterruptedException e) {// NOSONAR
                                }
                            } else {
                            	if (digit == '&')
                            		digit = '!';
                                sip.sendInfo(call, "application", "dtmf-relay", "Signal=" + digit + "\r\n" + "Duration=100");
                                if (i < digits.length() - 1)
                                    try {
                                        Thread.sleep(150);
                                    } catch (Exception e) { // NOSONAR
                                    }
                            }
                        }
                    }
                } else
                    super.sendDigits(digits);
                break;
        }
    }

    private void sendSignalInfo(char signal) {
        // Signal INFOs go out only when ssig is set.
        if (ssig)
            sip.sendInfo(call, "application", "dtmf-relay", "Signal=" + signal);
    }

    /**
     * Reports transfer progress as a sipfrag NOTIFY. 100 is "Trying" with state active;expires=60;
     * 200 "OK" and 503 "Service unavailable" end the subscription, and any other code is sent
     * bare.
     */
    private void sendReferNotify(int code) {
        String content = "SIP/2.0 " + code;
        String state = "terminated;reason=noresource";
        switch (code) {
            case 100:
                state = "active;expires=60";
                content += " Trying";
                break;
            case 200:
                content += " OK";
                break;
            case 503:
                content += " Service unavailable";
                break;
        }

        try {
            sip.sendNotify(call, "refer", state, content, "message", "sipfrag;version=2.0");
        } catch (Exception e) {
        }
    }
  
    /**
     * Asks the remote phone to answer. A talk NOTIFY is used when the remote advertised it;
     * otherwise an answer control NOTIFY is sent, and only when the remote user agent contains
     * "SPA". Send errors are ignored.
     */
    public void sendCTIAnswer() {
        if (call == null)
            return;

        if (talkEvent) {
            try {
                sip.sendNotify(call, "talk", "active", null, null, null);
            } catch (Exception e) {
            }
        } else {
            String ua = call.getRemoteUserAgent();
            if (ua.indexOf("SPA") == -1)
                return;

            String event = "x-spa-cti";
            String content = "<spa-control>\r\n  <answer call=\"1\" />\r\n</spa-control>";
            String type = "application";
            String subtype = "x-spa-control";
            try {
                sip.sendNotify(call, event, content, type, subtype);
            } catch (Exception e) {
            }
        }
    }

    public void sendApplicationData(String subtype, String info) {
        sip.sendInfo(call, "application", subtype, info);
    }

    /**
     * On a master route with a SIP peer, builds an INVITE for the peer's call with sequence number
     * +100 and sends its text to the remote as a smile-redundancy-info INFO; the receiving port
     * stores it for onTargetLost.
     */
    public void onRoute() {
        if (mroute && socket instanceof SipPort) {
            try {
                SipCall smcall = ((SipPort)socket).getCall();
                Request request = sip.createRequest("INVITE", smcall.getSeqNumber() + 100, smcall);
                sendApplicationData("smile-redundancy-info", request.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reports only the selected codec, or null before negotiation or when it has no WAV format.
     */
    public WavAudioFormat[] getAvailableCodecs(int dir) {
        AudioCodec codec = getSelectedCodec();
        if (codec == null)
            return null;
        WavAudioFormat[] format = new WavAudioFormat[1];
        format[0] = AudioCodec.getWavAudioFormat(codec);

        return format[0] != null ? format : null;
    }

    /**
     * Streams in the selected codec play directly. Other formats are converted to it, except
     * during a fax session (8192); 16384 means no conversion is possible. A disconnect during play
     * is reported as 8.
     */
    public int play(InputStream istream, char[] signal_mask, int maxtime, WavAudioFormat wcodec) {
        if (disconnected)
            return 8;

        AudioCodec pcodec = AudioCodec.getAudioCodec(wcodec);
        AudioCodec scodec = getSelectedCodec();
        if (pcodec != null && scodec != null) {
            if (pcodec.equals(scodec)) {
                int result = super.play(istream, signal_mask, maxtime, scodec, selectedCapability & 0xFF);
                return disconnected ? 8 : result;
            } else {
                if (faxSession)
                    return 8192;

                AudioConverter acv = new AudioConverter();
                AudioCodec[] avlcodecs = new AudioCodec[1];
                avlcodecs[0] = scodec;

                ConvertedInputStream cin = acv.getInputStream(istream, pcodec, avlcodecs);

                if (cin == null)
                    return 16384;

                int result = super.play(cin, signal_mask, maxtime, scodec, selectedCapability & 0xFF);
                cin.release();
                return disconnected ? 8 : result;
            }
        }
        return faxSession ?  8192  : 16384;
    }

    // Calling thread must close stream
    public int record(OutputStream ostream, char[] signal_mask, int maxsilence, int maxtime, WavAudioFormat wcodec) {
        if (disconnected)
            return 8;

        AudioCodec codec = AudioCodec.getAudioCodec(wcodec);
        if (codec != null && codec.equals(getSelectedCodec())) {
            int result = super.record(ostream, signal_mask, maxsilence, maxtime, codec);
            return disconnected ? 8 : result;
        }
        return faxSession ?  8192 : 16384;
    }

    /**
     * The last status code kept by processResponse, a BYE or joinCall; 0 after clear().
     */
    public int getStatusCode() {
        return responseCode;
    }

    public String getReasonPhrase() {
        return responsePhrase;
    }

    public int getSocketTimeout() {
        return super.getSocketTimeout();
    }
}
