/*
 * Adds a video stream to a SIP call port by negotiating video capabilities in SDP and driving a
 * VideoSocket. buildSDPContent writes the local offer or answer, and setMediaAddress reads the
 * remote one; either may create the socket, and both use selectVideoCapability to narrow
 * videoCapabilities to one match against the routed peer or the endpoint defaults. routedVideo,
 * the resource this call is bridged to, supplies capabilities and mode, and receives relayed
 * media-control and key-frame requests. Transmitter, receiver and RTCP feedback calls go to the
 * socket only when it exists, and clear closes it and resets all video state.
 */
package com.smile.telephony.video;

import com.smile.sound.WavAudioFormat;
import com.smile.telephony.AudioCodec;
import com.smile.telephony.CallInfo;
import com.smile.telephony.MediaSocket;
import com.smile.telephony.RouteSocket;
import com.smile.telephony.sip.SdpInfo;
import com.smile.telephony.sip.SipPort;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * SipVideoPort implementation
 */
public class SipVideoPort extends SipPort implements VideoResource{
	
    /**
     * -1 turns video off (endpoint flag or a routed peer's mode); any other value is the
     * negotiated SDP video mode, where 2 blocks the transmitter and 1 the receiver.
     */
    private int videomode;
    /**
     * Comes from the outgoing call attributes or the remote SDP; narrowed to one entry by
     * selectVideoCapability.
     */
    private Vector videoCapabilities;
    /**
     * Created lazily once video is offered or accepted; null means this session has no video.
     */
    private VideoSocket videoSocket;
    private VideoResource routedVideo;
	
    /**
     * Both true means audio playback and recording started; buildSDPContent treats that as
     * connected.
     */
    private boolean pstart=false;
    private boolean rstart=false;
    private byte image[] = null;
	
    public SipVideoPort(String openKey) {
        super(openKey);
    }
	
    /**
       Sets new routed socket
    */
    public boolean setRoutedSocket(RouteSocket rs){
        // A route the base class rejects changes nothing here; a route that is not a VideoResource
        // leaves routedVideo as it was.
        if (!super.setRoutedSocket(rs))
            return false;
		
        if (rs instanceof VideoResource)
            routedVideo=(VideoResource) rs;
        return true;
    }
	
    /**
       Returns routed video resource
    */
    public VideoResource getRoutedVideoResource() {
        return routedVideo;
    }
	
    /**
       Sets endpoint properties
    */
    public void setEndpointProperties(Hashtable info){
        super.setEndpointProperties(info);
        // Bit 0x8000 of parameters[5] turns video off; otherwise the mode goes back to 0.
        videomode = (parameters[5] & 0X8000)!=0 ? -1 : 0;
    }
	
    /**
       Calls party using SIP signaling protocol
       @param		xCallee - party to call
       @param		timeout - ring timeout
       @param		ci - Outgoing call information
       @return	<b>String</b> - result of the call
    */
    public String makeCall(String xCallee, int timeout, CallInfo ci) {
        // A missing attribute leaves null, so the offer carries no video unless a routed peer
        // supplies capabilities.
        videoCapabilities = (Vector) ci.getAttribute("cti.VideoCapabilities");
        image = (byte[]) ci.getAttribute("cti.CalledUserIcon");
        return super.makeCall(xCallee, timeout, ci);
    }
	
    /**
       Start playback with codec
       @param codec        playback codec
       @return <B>boolean</B> - true if success
    */
    public boolean startPlayback(AudioCodec codec){
        return pstart=super.startPlayback(codec);
    }
	
    /**
       Starts record with codec
    */
    public boolean startRecord(AudioCodec codec){
        return rstart=super.startRecord(codec);
    }
	
	
    /**
       Clears resource
    */
    protected void clear(){
        super.clear();
		
        // Closes the socket first, then adds one line of key=value pairs per session entry to
        // sesionInfo; exceptions are ignored so the reset below still runs.
        if (videoSocket!=null) {
		
            try {
                videoSocket.close();
                Vector v = videoSocket.getSessionInfo();
                if (!v.isEmpty()) {
                    String str = "";
                    Enumeration en = v.elements();
                    while (en.hasMoreElements()) {
                        Hashtable info = (Hashtable) en.nextElement();
                        Enumeration enn = info.keys();
                        while (enn.hasMoreElements()) {
                            String key = (String) enn.nextElement();
                            str+=key+"="+info.get(key)+" ";
                        }
                        str+="\r\n";
                    }
                    sesionInfo+="Video session details:\r\n"+str;
                }
            }
            catch(Exception e) {}
        }
        videoSocket=null;
        routedVideo = null;
        videoCapabilities = null;
        pstart=false;
        rstart=false;
        image = null;
    }
	
	
	
    /**
       Returns call info
    */
    public Hashtable getCallInfo() {
        Hashtable h = super.getCallInfo();
        if (h!=null && videoSocket!=null && videoCapabilities!=null && !videoCapabilities.isEmpty()) {
            // The first capability is the one chosen after narrowing.
            h.put("cti.VideoCodec", ((VideoCapability)videoCapabilities.elementAt(0)).getCodec());
        }
        return h;
    }
	
	
    /**
       Builds session description content
    */
    protected SdpInfo buildSDPContent(int bufferInfo[], boolean ipremote, boolean sendOnly) {
        // A null audio description is passed on unchanged.
        SdpInfo info = super.buildSDPContent(bufferInfo, ipremote, sendOnly);
        if (info==null)
            return null;

        boolean connect = pstart && rstart;
        SdpInfo rinfo = getRemoteSDPInfo();
	
        int mode = routedVideo!=null ? routedVideo.getVideoMode() : 0;
        toLog(" buildSDPContent routedVideo="+routedVideo+" mode="+mode+" videomode="+videomode+" socket="+socket+" connect="+connect+" rinfo="+rinfo+" rcaps="+(rinfo!=null ? rinfo.getVideoCapabilities() : null));

        // No video is added when the routed peer or this port turns it off, or when the audio
        // socket cannot carry video.
        if (mode==-1 || videomode==-1 || (socket!=null && !(socket instanceof VideoResource)))
            return info;
	
        // A remote description without video is answered without video unless the call is
        // connected and routed.
        if (rinfo!=null && rinfo.getVideoCapabilities()==null && (!connect || routedVideo==null))
            return info;
                
        if (!connect && routedVideo!=null && routedVideo.getVideoMode()==-1)
            return info;
        
        // First description: offers the routed peer's capabilities (or the call's own) and creates
        // the socket.
        if (videoSocket==null) {
            Vector vcaps = routedVideo!=null ? routedVideo.getVideoCapabilities() : videoCapabilities;
            if (vcaps==null || vcaps.isEmpty())
                return info;
            info.setVideoCapabilities(vcaps);
            videoSocket=new VideoSocket(this);
        }
        else if (videoCapabilities!=null) {
            // The socket already exists: offers only the selected capability, or an empty list
            // when nothing matches.
            VideoCapability lcap = selectVideoCapability(videoCapabilities, routedVideo, ipremote && sendOnly);
            if (lcap==null) {
                info.setVideoCapabilities(new Vector());
                return info;
            }
            Vector lcaps = new Vector();
            lcaps.add(lcap);
            info.setVideoCapabilities(lcaps);
        }
        else if (rinfo==null && routedVideo!=null) {
            Vector vcaps = routedVideo.getVideoCapabilities();
            if (vcaps==null || vcaps.isEmpty())
                return info;
            info.setVideoCapabilities(vcaps);
        }
        else return info;
        // A known key goes to the socket; otherwise local crypto capabilities are advertised.
        if (cryptokey!=null) videoSocket.setCryptoKey(cryptokey);
        else info.setVideoCrypto(getLocalVideoCryptoCapabilities());
        int port = videoSocket.getLocalPort();
        // With sigOnlyAddress set and a routed SIP port that has a socket, that socket's remote
        // port is advertised; a port of 0 means an RTP session must first be created.
        if (routedVideo instanceof SipVideoPort && sigOnlyAddress && ((SipVideoPort)routedVideo).videoSocket!=null) 
            port = ((SipVideoPort)routedVideo).videoSocket.getRemotePort();
        else if (port==0) {
            createRTPSession(videoSocket);
            port = videoSocket.getLocalPort();
        }
        // With STUN usable but NAT not, the socket's own bound port is advertised.
        if (endpoint.isStunUsable() && !endpoint.isNatUsable())
            port = videoSocket.getSocketLocalPort();
		
        toLog(" buildSDPContent port="+port+" mode="+mode+" caps="+videoCapabilities);
        // Stores the routed peer's mode as this port's mode.
        videomode = mode;
        info.setVideoMode(mode);
        info.setVideoPort(port);
		
        return info;
    }

	
    /**
       Re-defines media capability of port
       @return <B>boolean</B> - true if success
    */
    public boolean redefineMedia(){
        toLog(" redefineMedia videoSocket="+videoSocket);
        // Video is redefined before the base class handles audio.
        if (videoSocket!=null)
            videoSocket.redefineMedia();		
        return super.redefineMedia();
    }
	
	
    /**
       Returns <B>true</B> if should be sent ACK SDP
    */
    protected boolean needAckSDP(){
        SdpInfo info = getRemoteSDPInfo();
        if (info==null) return false;
        Vector caps = info.getVideoCapabilities();
        // More than one remote video capability means the final choice must be sent in the ACK.
        return caps!=null && caps.size()>1;
    }
	
    /**
       Sets remote media address
    */
    protected void setMediaAddress(String host, int snd_port, String sdp) throws UnknownHostException{
        super.setMediaAddress(host, snd_port, sdp);
		
        SdpInfo info = getRemoteSDPInfo();
        // Nothing is done when there is no remote SDP or video is off.
        if (info==null || videomode==-1) return;
		
        Vector vcaps = info.getVideoCapabilities();
        toLog(" setVideoAddress: "+host+":"+snd_port+" videoSocket="+videoSocket+" vcaps="+vcaps);
        if (vcaps!=null && !vcaps.isEmpty()) {
            videoCapabilities = vcaps;
            if (videoSocket==null) videoSocket = new VideoSocket(this);
            else selectVideoCapability(vcaps, routedVideo, true);
            videomode = info.getVideoMode();
            InetAddress iaddress = super.getRemoteAddress();
            // Video reuses the audio remote host with the SDP video port.
            videoSocket.setRemoteAddress(iaddress, info.getVideoPort(), endpoint.hasDirectNetworkRoute(iaddress));
            Vector cryptoCaps = info.getVideoCrypto();
            // Remote crypto capabilities yield parameters for the socket, and failures are only
            // logged; without them, crypto is removed from the socket.
            if (cryptoCaps!=null) {
                super.setRemoteVideoCryptoCapabilities(cryptoCaps);
                try {
                    videoSocket.setCryptoParameters(tsmVideoCryptoParameters, rcvVideoCryptoParameters);
                }
                catch (Exception ex) {
                    toLog("setCryptoParameters - " + ex.toString());
                }
            }
            else videoSocket.removeCryptoParameters();
        }
        else {
            // The remote side dropped video, so the socket is closed.
            videoCapabilities = null;
            if(videoSocket!=null) {
                videoSocket.close();
                videoSocket = null;
            }
        }

        toLog(" setVideoAddress "+host+" caps="+videoCapabilities);
    }

    /**
       Selects video capability for local & remote
    */
    protected VideoCapability selectVideoCapability(Vector vcaps, VideoResource rsocket, boolean usePreffered) {
        // The peer list comes from the routed resource, or else from the endpoint defaults; this
        // method rewrites videoCapabilities, so that list must be non-null.
        Vector rcaps = rsocket!=null ? rsocket.getVideoCapabilities() : ((SipVideoEndpoint)sip).getVideoCapabilities();  
        toLog(" selectVideoCapability routedVideo="+rsocket+" rcaps="+rcaps+" vcaps="+vcaps);
        if (rcaps==null || vcaps==null) return null;
	
        // For a MediaSocket, the first equal pair in routed order wins: the offered entry is kept
        // when preferred, otherwise the routed entry is kept and the offered one is adjusted to
        // it.
        if (rsocket instanceof MediaSocket) {
            Enumeration en = rcaps.elements();
            while(en.hasMoreElements()){
                VideoCapability vc1 = (VideoCapability) en.nextElement();
                Enumeration enu = vcaps.elements();
                while(enu.hasMoreElements()) {
                    VideoCapability vc2 =(VideoCapability) enu.nextElement();
                    if (vc1.equals(vc2)) {
                        if (usePreffered) {
                            videoCapabilities.clear();
                            videoCapabilities.add(vc2);
                            return vc2;
                        }
                        videoCapabilities.clear();
                        videoCapabilities.add(vc1);
                        vc2.adjustCapabilities(vc1);
                        return vc1;
                    }
                }
            }
        }
        else {
            VideoCapability rcap = null;
            VideoCapability lcap = null;
            Enumeration en = vcaps.elements();
            // Otherwise every offered capability is matched against the peer list; a match
            // replaces the current pick only if it is preferred over it. The offered entry is kept
            // and a capability built from the peer match is returned.
            while(en.hasMoreElements()){
                VideoCapability vc1 = (VideoCapability) en.nextElement();
                VideoCapability vc2 = vc1.select(rcaps);
                toLog (" selectVideoCapability rcap="+rcap+" lcap="+lcap+" vc1="+vc1+" vc2="+vc2+(vc2!=null && rcap!=null ? " pref="+vc1.isPreferred(rcap) : ""));
		if (vc2!=null && (rcap==null || vc1.isPreferred(rcap))) {
                    rcap = vc1;
                    lcap = vc2;
                }
            }
            if (rcap!=null) {
                videoCapabilities.clear();
                videoCapabilities.add(rcap);
                return lcap.createCapability(rcap);
            }
        }
        return null;
    }

	
    /**
       Start video transmitter 
       @param rt              routed object
       @param vcap            video capability
       @param in              data buffer that sending to network
    */    
    public void startTransmitter(Object rt, VideoCapability vcap, FrameBuffer in) {
        toLog(" startVideoTransmitter videoSocket="+videoSocket+" cap="+vcap+" socket="+socket+" buf="+isBuffered()+" ps="+rt);

        // Sends only when buffered and the local video mode is not 2; rt becomes the routed peer
        // if it is a VideoResource.
        if (videoSocket!=null && isBuffered() && getLocalSDPInfo().getVideoMode()!=2){
            if (rt instanceof VideoResource) routedVideo = (VideoResource)rt;
            videoSocket.startTransmitter(vcap, in);
        }
    }

    /**
       Start video receiver 
       @param rt              routed object
       @param vcap            video capability
       @param out             data buffer that reseives data from network
    */    
    public void startReceiver(Object rt, VideoCapability vcap,  FrameBuffer out) {
        toLog(" startVideoReceiver videoSocket="+videoSocket+" cap="+vcap+" socket="+socket+" mr="+isMediaRouting()+" ps="+rt);
        // Receives only with media routing and a local video mode other than 1.
        if (videoSocket!=null && super.isMediaRouting() && getLocalSDPInfo().getVideoMode()!=1){
            if (rt instanceof VideoResource) routedVideo = (VideoResource)rt;
            videoSocket.startReceiver(vcap, out, rt);
        }
    }

	
    /**
       Stop video transmitter 
    */
    public void stopTransmitter(Object rt) {
        toLog(" stopVideoTransmitter videoSocket="+videoSocket+" ps="+rt);
        if (videoSocket!=null) videoSocket.stopTransmitter();
    }

    /**
       Stops video receiver 
    */
    public void stopReceiver(Object rt) {
        toLog(" stopVideoReceiver videoSocket="+videoSocket+" ps="+rt);
        if (videoSocket!=null) videoSocket.stopReceiver();
    }
	
    /**
       Returns video mode, 0 if not defined
    */
    public int getVideoMode() {
        return videomode;
    }
	
    /**
       Returns video capabilities messages
    */
    public Vector getVideoCapabilities() {
        return videoCapabilities;
    }
	
    /**
       Returns video socket
    */
    public VideoSocket getVideoSocket() {
        return videoSocket;
    }
	

    /**
       Sends rate request (TMMBR)
    */
    public double adjustRate(Object ps, int ssrc, int rsrc, double rate){
        if (videoSocket != null)
            videoSocket.sendTMMBR(ssrc, rsrc, rate);
        // Returns -1 whether or not a request was sent.
        return -1;
    }

    /**
       Sends format request (TSTR)
    */
    public int adjustFormat(Object ps, int ssrc, int rsrc, int size, int freq){
        if (videoSocket != null)
            videoSocket.sendTSTR(ssrc, rsrc, size, freq);
        return -1;
    }

    /**
     * Forwards a TMMBN notification when a socket exists.
     */
    public void sendRateNotification(int offered, double ceiling){
        if (videoSocket != null)
            videoSocket.sendTMMBN(offered, ceiling);
    }

    /**
     * Forwards a TSTN notification when a socket exists.
     */
    public void sendFormatNotification(int offered, int size, int freq){
        if (videoSocket != null)
            videoSocket.sendTSTN(offered, size, freq);
    }

	 
    /**
       Sends key frame request (PLI)
    */
    public void keyFrameRequest(Object ps, int ssrc, int rsrc){
        if (videoSocket != null)
            videoSocket.sendPLI(ssrc, rsrc);
    }

    /**
       Sends decoder refresh request (FIR)
    */
    public void decoderRefreshRequest(Object ps, int ssrc, int rsrc){
        if (videoSocket != null)
            videoSocket.sendFIR(ssrc, rsrc);
    }
	
    /**
       Sends NACK request
    */
    public void nackRequest(int ssrc, int rsrc, int seq, int count){
        if (videoSocket != null)
            videoSocket.sendNack(ssrc, rsrc, seq, count);
    }

	
    /**
       Processes media control message
       @param str 		media control message to process
       @return			<B>null</B> if the message was handled here
    */
    public String processMediaControl(String str){
        // A routed SIP port gets the message relayed unchanged; otherwise a fast-update request
        // becomes a key-frame request with zero SSRCs; anything else goes to the base class.
        if (routedVideo instanceof SipVideoPort) {
            ((SipVideoPort)routedVideo).sendMediaControl(str);
            return null;
        }
        if (routedVideo!=null && str.indexOf("picture_fast_update")!=-1) {
            routedVideo.keyFrameRequest(this, 0, 0);
            return null;
        }
        return super.processMediaControl(str);
    }

	
    /**
       Sends picture fast update request
    */
    public void sendPictureFastUpdateRequest() {
        // Requests a fresh picture from the remote encoder.
        sendMediaControl("<?xml version=\"1.0\" encoding=\"utf-8\" ?>"+
                         "<media_control>"+
                         "<vc_primitive>"+
                         "<to_encoder>"+
                         "<picture_fast_update>"+
                         "</picture_fast_update>"+
                         "</to_encoder>"+
                         "</vc_primitive>"+
                         "</media_control>");
    }

    /**
     * Always returns null; this port keeps no still image.
     */
    public FrameBuffer getStillImage() {
        return null;
    }

	
    /**
       Recording is not supported
       @return    always -1
    */

    public int record(String file, char [] cmask, int maxtime, int maxsilence, WavAudioFormat codec) {
        return -1;
    }
	
    /**
       Playing is not supported
       @return    always -1
    */
    public int play(String file, char [] tmask, int maxtime) {
        return -1;
    }

}
