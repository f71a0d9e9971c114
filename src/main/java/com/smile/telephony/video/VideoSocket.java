/*
 * Carries one video stream as RTP over a UDP socket, with a companion RTCP socket bound to the
 * next port up. createDatagramSocket must run before any traffic; startReceiver and
 * startTransmitter ask the media port to set up the session when no socket exists yet. Outgoing
 * packets pass through sendRTPPacket, with SRTP encryption when a transmit context is set. A
 * receive thread in run() learns the peer from the first matching packet and orders packets by
 * sequence number. It sends NACKs or key-frame requests on gaps and rebuilds H.264 or H.263 frames
 * for a FrameBuffer, or forwards packets to a piped socket. RTCP callbacks drive rate and format
 * changes on the routed video resource, and round-trip reports set how long gaps are waited for.
 */
package com.smile.telephony.video;

import com.smile.net.StunClient;
import com.smile.telephony.rtp.RTCP;
import com.smile.telephony.rtp.RTP;
import com.smile.telephony.rtp.RTPPacket;
import com.smile.telephony.rtp.SRTP;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Hashtable;
import java.util.Random;
import java.util.TimerTask;
import java.util.Vector;

import smile.util.ResourceStore;
import smile.util.Utils;

public class VideoSocket implements Runnable {

   /**
    * Default value for the mtu field. This class only stores and reports it through setMTU and
    * getMTU.
    */
   private static final int MTU = 1250;
   private static final int RCVBUF = 256 * 1024;
   private static final int SNDBUF = 512 * 1024;
   /**
    * Milliseconds. Multiplied by 90 it gives the default receive buffer delay in 90 kHz RTP
    * timestamp ticks, 3000 * 90 = 270000. It is also the delay before another SSRC switch is
    * accepted.
    */
   private static final int RCVBUFDELAY = 3 * 1000;
   /**
    * A sequence gap larger than this triggers a key-frame request instead of NACKs. A queue
    * holding more than four times this many packets (60) also forces one.
    */
   private static final int MAXSEQLOST = 15;
   
   public static Random random = new Random(System.currentTimeMillis());
   private InetAddress remoteAddress;
   private int remotePort;
   /**
    * localPort is the port actually bound. exposedLocalPort is the one advertised, replaced by the
    * STUN-mapped port and restored when that mapping is dropped.
    */
   private int localPort, exposedLocalPort;
   private String localAddress;
   private String cryptoParameters;
   private SipVideoPort media;
   private VideoSocketTransmitter transmitter;
   private DatagramSocket socket;
   private RTCP rtcp;
   private SRTP srtpT, srtpR;
   /**
    * first stays true until the receiver has handled a matching packet after a remote address
    * change or a stop. running is cleared by close and ends the receive loop.
    */
   private boolean first, running;
   /**
    * dmz is set by every setRemoteAddress and makes the receiver send placeholder packets at
    * start. nat marks that localAddress holds a STUN-mapped address. sym lets the first received
    * packet override the configured remote address.
    */
   private boolean dmz, nat, sym;
   private int totalPacketsSent = 0;
   private int totalOctetsSent = 0;
   private int totalPacketsReceived = 0;
   private int totalOctetsReceived = 0;
   private int mtu = MTU;
   /**
    * In 90 kHz ticks, that is milliseconds * 90. It is compared against RTP timestamp differences
    * in checkProcess.
    */
   private long minRcvBufferDelay = RCVBUFDELAY * 90L;
   private long rcvBufferDelay = minRcvBufferDelay;
   /**
    * Milliseconds. It is recomputed from RTCP round-trip reports, spaces out repeated NACKs and
    * rate-limits key-frame requests.
    */
   private int roundTripDelay = 200;
   private double minMediaRate = 32000.0;
   private double maxMediaRate = 0.0;
   /**
    * Starts at Integer.MAX_VALUE, so the first loss report scales from maxMediaRate, which is the
    * smaller of the two. After that it holds the last rate announced through sendTMMBN.
    */
   private double targetRate = Integer.MAX_VALUE;
   /**
    * Counts consecutive loss-free receiver reports. It resets on any loss and after each rate
    * increase.
    */
   private int llcount = 0;

   /**
    * Size of the fresh receive buffer allocated for each datagram.
    */
   public static final int MAXBUFSIZE = 8192;

   public VideoSocket(SipVideoPort media) {
      this.media = media;
      localPort = 0;
   }

   /**
    * Binds the RTP socket; a port of 0 lets the system choose one, and RTCP then takes the chosen
    * port plus one. localAddress is recorded only for a specific interface, not a wildcard or
    * loopback address. If the RTCP bind fails, the RTP socket is closed before the exception is
    * rethrown, so no half-open pair remains. A remote address set before this call is passed on to
    * RTCP here. Traffic class failures are ignored.
    */
   public void createDatagramSocket(int port, InetAddress address, int tos, boolean symnat) throws Exception {
      socket = new DatagramSocket(port, address);
      exposedLocalPort = localPort = socket.getLocalPort();
      if (!address.isAnyLocalAddress() && !address.isLoopbackAddress()) {
         localAddress = address.getHostAddress();
      }
      if (tos != 0) {
         try {
            socket.setTrafficClass(tos);
         }
         catch (Exception e) {
         }
      }
      try {
         rtcp = new RTCP(this, new DatagramSocket(socket.getLocalPort() + 1, address));
      }
      catch (Exception e) {
         socket.close();
         throw e;
      }
      if (remoteAddress != null) rtcp.setRemoteAddress(remoteAddress, remotePort + 1);
      rtcp.setReportInterval(2500);
      rtcp.open();
      this.sym = symnat;
      running = true;
   }

   /**
    * The STUN request goes out through the RTP socket itself, so the mapping it learns is the one
    * for the media port. With no answer, localAddress and exposedLocalPort stay unchanged.
    */
   public void setStunAddress(InetAddress stunAddress, int stunPort) {
      if (stunAddress == null) return;
      StunClient stun = new StunClient(socket);
      stun.sendRequest(stunAddress, stunPort);
      String addr = stun.getReturnAddress();
      if (addr != null) {
         localAddress = addr;
         exposedLocalPort = stun.getReturnPort();
         nat = true;
      }
   }
   
   /**
    * Discards a STUN-mapped address that differs from the socket's bound address, so the bound
    * address and port are advertised again.
    */
   public void redefineMedia() {
      if (nat && localAddress != null && !localAddress.equals(socket.getLocalAddress().getHostAddress())) {
         localAddress = null;
         exposedLocalPort = localPort;
         nat = false;
      }
   }

   /**
    * When the previous peer was public and the new one is site-local, the STUN mapping is dropped
    * and the bound port is advertised, since the peer is on the local network. Setting first makes
    * the receiver re-learn the peer and restart sequence tracking on the next packet. RTCP always
    * targets port + 1.
    */
   public void setRemoteAddress(InetAddress iaddress, int port, boolean isdir) {
      this.dmz = true;
      if (nat && remoteAddress != null && !remoteAddress.isSiteLocalAddress() && iaddress.isSiteLocalAddress()) {
         localAddress = null;
         exposedLocalPort = localPort;
         nat = false;
      }
      this.remoteAddress = iaddress;
      this.remotePort = port;
      if (rtcp != null) rtcp.setRemoteAddress(iaddress, port + 1);
      first = true;
      toLog("setRemoteVideoAddress " + remoteAddress + ":" + remotePort + " dmz=" + dmz + " localAddress=" + localAddress + ":" + exposedLocalPort);
   }

   public InetAddress getRemoteAddress() {
      return remoteAddress;
   }

   public String getCryptoParameters() {
      return cryptoParameters;
   }

   public void setMTU(int m) {
      this.mtu = m;
   }

   public int getMTU() {
      return mtu;
   }

   /**
    * Converts milliseconds to 90 kHz ticks and resets the current delay to the new floor. For
    * example, 500 ms gives 45000. Later round-trip reports can only raise rcvBufferDelay above
    * this value.
    */
   public void setMinBuffer(int millis) {
      this.rcvBufferDelay = minRcvBufferDelay = millis * 90;
   }

   public long getMaxBuffer() {
      return rcvBufferDelay;
   }

   public String toString() {
      return "VideoSocket " + remoteAddress + ":" + remotePort;
   }

   /**
    * Clearing running first means the exception raised by the closed socket ends the receive loop
    * without being logged. The RTCP and RTP sockets are closed on a separate thread, so the caller
    * does not wait for them.
    */
   public void close() {
      running = false;
      if (transmitter != null) {
         transmitter.close();
      }
      Thread cleaner = new Thread() {
         public void run() {
            if (rtcp != null) {
               rtcp.close();
            }
            if (socket != null) {
               socket.close();
            }
         }
      };
      cleaner.start();
   }

   public void removeCryptoParameters() {
      cryptoParameters = null;
      srtpT = null;
      srtpR = null;
   }

   /**
    * A null tsm clears cryptoParameters but leaves any existing transmit SRTP context in place. A
    * null rcv likewise keeps the existing receive context.
    */
   public void setCryptoParameters(String tsm, String rcv) throws Exception {
      toLog("setCryptoParameters tsm=" + (tsm != null) + " rcv=" + (rcv != null));
      cryptoParameters = tsm;
      if (tsm != null) {
         srtpT = new SRTP(tsm);
      }
      if (rcv != null) {
         srtpR = new SRTP(rcv);
      }
   }

   /**
    * One key is used for both the send and receive directions.
    */
   public void setCryptoKey(byte[] key) {
      srtpT = new SRTP(key);
      srtpR = new SRTP(key);
      toLog("setCryptoKey srtpT=" + srtpT + " srtpR=" + srtpR);
   }

   public Vector getSessionInfo() {
      return rtcp.getSessionInfo();
   }

   public String getReceiveCodec() {
      return rtcp.getReceiveCodec();
   }

   public String getSendCodec() {
      return rtcp.getReceiveCodec();
   }

   /**
    * Read-and-clear. This getter and the three below each return the count since the previous call
    * to the same getter.
    */
   public int getPacketsSent() {
      int n = totalPacketsSent;
      totalPacketsSent = 0;
      return n;
   }

   public int getOctetsSent() {
      int n = totalOctetsSent;
      totalOctetsSent = 0;
      return n;
   }

   public int getPacketsReceived() {
      int n = totalPacketsReceived;
      totalPacketsReceived = 0;
      return n;
   }

   public int getOctetsReceived() {
      int n = totalOctetsReceived;
      totalOctetsReceived = 0;
      return n;
   }

   public int getPacketsLost() {
      return rtcp.getPacketsLost();
   }

   public int getJitter() {
      return rtcp.getJitter();
   }

   public int getJitterMax() {
      return rtcp.getJitterMax();
   }

   public int getPacketsSentLost() {
      return rtcp.getPacketsSentLost();
   }

   public int getJitterFarEnd() {
      return rtcp.getJitterFarEnd();
   }

   public int getDelay() {
      return rtcp.getDelay();
   }

   public int getDelayMax() {
      return rtcp.getDelayMax();
   }

   public int getSocketLocalPort() {
      return socket.getLocalPort();
   }
   
   public int getLocalPort() {
      return exposedLocalPort;
   }
   
   public String getLocalAddress() {
      return localAddress;
   }
   
   public int getRemotePort() {
      return remotePort;
   }

   /**
    * When the socket exists already, only the receive setup runs.
    */
   public void startReceiver(VideoCapability cap, FrameBuffer out, Object ps) {
      if (socket == null) {
         media.createRTPSession(this);
      }
      startReceive(cap, out, ps);
   }

   /**
    * stopReceive does not end the thread. It makes run() discard datagrams until startReceive sets
    * a payload type again.
    */
   public void stopReceiver() {
      if (inwork) {
         stopReceive();
      }
   }

   /**
    * The transmitter is created once and reused by later calls.
    */
   public void startTransmitter(VideoCapability cap, FrameBuffer in) {
      if (socket == null) {
         media.createRTPSession(this);
      }
      if (transmitter == null) {
         transmitter = new VideoSocketTransmitter(this);
      }
      transmitter.start(cap, in);
   }

   public void stopTransmitter() {
      if (transmitter != null) {
         transmitter.stop();
      }
   }

   public boolean isTransmit() {
      return transmitter != null && transmitter.isRunning();
   }

   public int getTransmitCodecType() {
      if (transmitter == null) return -1;
      return transmitter.getPayloadType();
   }

   /**
    * Returns -1 while no receive thread is running.
    */
   public int getReceiveCodecType() {
      if (!inwork) return -1;
      return getPayloadType();
   }

   /**
    * While piping, RTCP packets from this peer are relayed unchanged to the piped socket's peer.
    */
   public void onRTCPPacket(byte[] data, int length) throws Exception {
      VideoSocket vs = getPipe();
      if (vs != null) {
         vs.sendRTCPPacket(data, length);
      }
   }

   /**
    * fraction is treated as a percentage. With loss, the rate becomes c * min(targetRate,
    * maxMediaRate), where c = (100 - 2 * fraction) / 100 with a floor of 0.5. For example, 10
    * gives 0.8, and 30 gives 0.4, which is raised to 0.5. Loss of 2 or less, or a target already
    * at minMediaRate, changes nothing. After four loss-free reports in a row below the peak
    * observed rate, the target rises by 2^15 = 32768. A round trip of 100 gives a roundTripDelay
    * of 140 and a candidate buffer of 12600 ticks, so the minimum buffer still applies.
    */
   public void onReceiverReport(int ssrc, int rsrc, double mediaRate, double fraction, long roundTrip) {
      toLog(" ssrc" + rsrc + ": fraction=" + fraction + " mediaRate=" + mediaRate + " targetRate=" + targetRate + " maxMediaRate=" + maxMediaRate);
      if (mediaRate > maxMediaRate) {
         maxMediaRate = mediaRate;
      }
      double c = 0.0;
      if (fraction == 0.0) {
         if (targetRate < maxMediaRate) {
            if (++llcount > 3) {
               adjustRate(rsrc, ssrc, targetRate + Math.pow(2.0, 15.0));
               llcount = 0;
            }
         }
      }
      else {
         llcount = 0;
         if (fraction > 2.0 && targetRate > minMediaRate) {
            c = (100.0 - (2.0 * fraction)) / 100.0;
            if (c < 0.5) c = 0.5;
            adjustRate(rsrc, ssrc, c * Math.min(targetRate, maxMediaRate));
         }
      }
      if (roundTrip > 0) {
         roundTripDelay = (int) (roundTrip * 1.4);
         rcvBufferDelay = Math.max(roundTripDelay * 90, minRcvBufferDelay);
      }
   }

   /**
    * Does nothing once the call has disconnected. The request reaches the routed resource only
    * when that resource is another SIP video port, when there is no transmitter, or when rsrc
    * matches the transmitter's sync source. A result other than -1 is announced as TMMBN, which
    * also becomes targetRate.
    */
   public void adjustRate(int ssrc, int rsrc, double rate) {
      if (media.isCallDisconnected()) return;
      VideoResource routedVideo = media.getRoutedVideoResource();
      if (routedVideo != null) {
         if (routedVideo instanceof SipVideoPort || transmitter == null || transmitter.getSyncSource() == rsrc) {
            double newrate = routedVideo.adjustRate(media, ssrc, rsrc, rate);
            if (newrate != -1L) {
               sendTMMBN(rsrc, newrate);
            }
            toLog(" adjustRate rate=" + rate + " newrate=" + newrate + " targetRate=" + targetRate);
         }
      }
   }

   /**
    * A remote TMMBR goes through the same path as locally triggered rate changes.
    */
   public void rateChangeRequest(int ssrc, int rsrc, double rate) {
      toLog(" RTP_FEEDBACK: TMMBR ssrc=" + ssrc + " rsrc=" + rsrc + " rate=" + rate);
      adjustRate(ssrc, rsrc, rate);
   }

   /**
    * Relayed only when the routed resource is another SIP video port. Otherwise the notification
    * is only logged.
    */
   public void rateChangeNotification(int ssrc, double rate) {
      toLog(" RTP_FEEDBACK: TMMBN ssrc=" + ssrc + " rate=" + rate);
      VideoResource routedVideo = media.getRoutedVideoResource();
      if (routedVideo instanceof SipVideoPort) {
         ((SipVideoPort)routedVideo).sendRateNotification(ssrc, rate);
      }
   }

   /**
    * A new index other than -1 from the routed resource is confirmed to the requester with TSTN.
    */
   public void temporalSpatialRequest(int ssrc, int rsrc, int seq, int index) {
      toLog(" RTP_FEEDBACK: TSTR ssrc=" + ssrc + " rsrc=" + rsrc + " seq=" + seq + " index=" + index);
      VideoResource routedVideo = media.getRoutedVideoResource();
      if (routedVideo != null) {
         int newindex = routedVideo.adjustFormat(media, ssrc, rsrc, seq, index);
         if (newindex != -1) {
            sendTSTN(rsrc, seq, newindex);
         }
         toLog(" temporalSpatialRequest seq=" + seq + " newindex=" + newindex);
      }
   }

   public void temporalSpatialNotification(int ssrc, int seq, int index) {
      toLog(" RTP_FEEDBACK: TSTN ssrc=" + ssrc + " seq=" + seq + " index=" + index);
      VideoResource routedVideo = media.getRoutedVideoResource();
      if (routedVideo instanceof SipVideoPort) {
         ((SipVideoPort)routedVideo).sendFormatNotification(ssrc, seq, index);
      }
   }

   /**
    * The key-frame request goes to the routed resource, and the transmitter's store is cleared as
    * well.
    */
   public void pictureLostIndication(int ssrc, int rsrc) {
      toLog(" RTP_FEEDBACK: PLI ssrc=" + ssrc + " rsrc=" + rsrc);
      VideoResource routedVideo = media.getRoutedVideoResource();
      if (routedVideo != null) {
         routedVideo.keyFrameRequest(media, ssrc, rsrc);
      }
      if (transmitter != null) {
         transmitter.clearStore();
      }
   }

   public void decoderRefreshRequest(int ssrc, int rsrc) {
      toLog(" RTP_FEEDBACK: FIR ssrc=" + ssrc + " rsrc=" + rsrc);
      VideoResource routedVideo = media.getRoutedVideoResource();
      if (routedVideo != null) {
         routedVideo.decoderRefreshRequest(media, ssrc, rsrc);
      }
   }

   /**
    * Passed upstream when another SIP video port is routed. Otherwise the local transmitter
    * handles it.
    */
   public void nack(int ssrc, int rsrc, int pid, int mask) {
      VideoResource routedVideo = media.getRoutedVideoResource();
      if (routedVideo instanceof SipVideoPort) {
         ((SipVideoPort)routedVideo).nackRequest(ssrc, rsrc, pid, mask);
      }
      else if (transmitter != null) {
         transmitter.nackReceived(rsrc, pid, mask);
      }
   }

   public void sendNack(int ssrc, int mssrc, int pid, int mask) {
      rtcp.sendNack(ssrc, mssrc, pid, mask);
   }

   public void sendFIR(int ssrc, int mssrc) {
      rtcp.sendFIR(ssrc, mssrc);
      toLog(" sendFIR: ssrc=" + ssrc + " mssrc=" + mssrc);
   }

   public void sendPLI(int ssrc, int mssrc) {
      rtcp.sendPLI(ssrc, mssrc);
      toLog(" sendPLI: ssrc=" + ssrc + " mssrc=" + mssrc + " ls=" + rtcp.getLocalSources().keySet());
   }

   public void sendTMMBR(int ssrc, int rsrc, double rate) {
      rtcp.sendTMMBR(ssrc, rsrc, rate);
      toLog(" sendTMMBR: ssrc=" + ssrc + " rsrc=" + rsrc + " rate=" + rate);
   }

   /**
    * The announced rate becomes targetRate, which bounds the next decrease or increase in
    * onReceiverReport.
    */
   public void sendTMMBN(int rsrc, double rate) {
      rtcp.sendTMMBN(rsrc, rate);
      targetRate = rate;
      toLog(" sendTMMBN: rsrc=" + rsrc + " rate=" + rate);
   }

   /**
    * An ssrc of 0 is resolved by RTCP from the current remote address and port.
    */
   public void sendTSTR(int ssrc, int rsrc, int seq, int index) {
      if (ssrc == 0) {
         ssrc = rtcp.findSSRC(remoteAddress.getHostAddress(), remotePort);
      }
      rtcp.sendTSTR(ssrc, rsrc, seq, index);
      toLog(" sendTSTR: ssrc=" + ssrc + " rsrc=" + rsrc + " seq=" + seq + " index=" + index);
   }

   public void sendTSTN(int rsrc, int seq, int index) {
      rtcp.sendTSTN(rsrc, seq, index);
      toLog(" sendTSTN: rsrc=" + rsrc + " seq=" + seq + " index=" + index);
   }

   public void sendRTCPPacket(byte[] buffer, int len) throws Exception {
      rtcp.send(buffer, len);
   }

   public void sendRTPPacket(byte[] buffer, int len) throws Exception {
      sendRTPPacket(new RTPPacket(buffer, len));
   }

   public void sendRTPPacket(RTPPacket packet) throws Exception {
      sendRTPPacket(packet, srtpT);
   }

   /**
    * Packets are dropped silently after close or while no peer is known. Encryption works on the
    * packet passed in, before it is sent. The send is synchronized on this socket object. Octet
    * totals add 20 bytes of overhead per packet. A failure before anything has been sent switches
    * the peer to the media server address, when one exists. Other failures are swallowed.
    */
   public void sendRTPPacket(RTPPacket packet, SRTP srtp) throws Exception {
      if (!running || remoteAddress == null) return;
      if (srtp != null) {
         srtp.encrypt(packet);
      }
      try {
         synchronized (this) {
            socket.send(new DatagramPacket(packet.getBuffer(), packet.getSize(), remoteAddress, remotePort));
         }
         rtcp.onSendData(packet, remoteAddress.getHostAddress(), remotePort);
         ++totalPacketsSent;
         totalOctetsSent += (packet.getSize() + 20);
      }
      catch (Exception e) {
         if (totalPacketsSent == 0) {
            if (media.getServerAddress() != null) {
               remoteAddress = media.getServerAddress();
               rtcp.setRemoteAddress(remoteAddress, remotePort + 1);
               ResourceStore.toLog("setRemoteAddress " + remoteAddress);
            }
         }
      }
   }

   /**
    * Builds a 16-byte RTP packet with payload type 0 regardless of the argument. It sends the
    * packet unencrypted on the RTCP socket, then SRTP-encrypted when a transmit context exists on
    * the RTP socket. In dmz mode the receiver calls this at start and on every 100 ms timeout for
    * up to 5 seconds. Errors are printed and otherwise ignored.
    */
   public void sendDumb(int payloadType) {
      try {
         RTPPacket packet = new RTPPacket(16);
         packet.setPayloadType(0);
         packet.setTimestamp(System.currentTimeMillis());
         packet.setSequenceNumber(1);
         rtcp.send(packet.getBuffer(), packet.getSize());
         if (srtpT != null) srtpT.encrypt(packet);
         DatagramPacket p = new DatagramPacket(packet.getBuffer(), packet.getSize(), remoteAddress, remotePort);
         socket.send(p);
         toLog("VideoReceiver-" + hashCode() + " send " + p.getLength() + " byte packet to " + remoteAddress + ":" + remotePort);
      }
      catch (Exception e) {
         System.out.println("Sending initial packet: " + e.toString());
      }
   }



   /**
    * H.264 Annex B start code written before each NAL unit, so frames come out as a byte stream.
    */
   private static final byte[] NAL_PREFIX = {0, 0, 1};

   private VideoCapability capability;
   /**
    * expectedSeqnumber is the next sequence number expected, modulo 65536. oldssrc is nonzero for
    * RCVBUFDELAY ms after an SSRC switch and blocks another switch in that time.
    */
   private int payloadType, currentSsrc, oldssrc, expectedSeqnumber;
   /**
    * RTP timestamp of the last frame delivered or given up. Packets at or before it are dropped.
    */
   private long passedTimestamp;
   private FrameBuffer output;
   /**
    * Holds the bytes of the frame being assembled across packets. processQueuePackets resets it
    * once a frame is emitted.
    */
   private ByteArrayOutputStream fuaBuffer;
   /**
    * True while a receive thread is alive. run() clears it on exit, so the next startReceive
    * starts a new thread.
    */
   private boolean inwork = false;
   private VideoSocket pipe;
   private boolean nack = false;
   private boolean fir = false;
   /**
    * fir asks the first-packet handling to send a FIR instead of checking for a stream start.
    */
   private boolean pli = false;
   private long last_pli = 0L;
   /**
    * Received but undelivered packets, kept in ascending sequence order with wraparound taken into
    * account.
    */
   private Vector<RTPPacket> queue = new Vector<RTPPacket>();
   /**
    * Maps each missing sequence number (Integer) to the time in milliseconds (Long) after which a
    * NACK for it may be sent.
    */
   private Hashtable nacks = new Hashtable();
   /**
    * Replayed into a reset output when a key frame has to be requested.
    */
   private Frame lastKeyFrame;
   
   /**
    * Calling this while the thread runs only reconfigures it and sets fir, so the next
    * first-packet handling asks for a full refresh. Packets are piped instead of decoded when ps
    * is a SIP video port.
    */
   public void startReceive(VideoCapability cap, FrameBuffer out, Object ps) {
      this.capability = cap;
      this.output = out;
      pipe = ps instanceof SipVideoPort ? ((SipVideoPort)ps).getVideoSocket() : null;
      this.payloadType = cap.getRTPType();
      fuaBuffer = new ByteArrayOutputStream(1024);
      pli = capability.hasCapability("nack pli");
      nack = capability.hasCapability("nack");
      toLog("start VideoReceiver inwork=" + inwork + " buffer=" + output + " payloadType=" + payloadType + " fb=" + cap.getCapabilities() + " pli=" + pli + " nack=" + nack);
      if (!inwork) {
         inwork = true;
         Thread thread = new Thread(this, "VideoReceiver-" + localPort);
         thread.start();
      }
      else {
         fir = true;
      }
   }

   /**
    * Setting payloadType to -1 makes run() discard every datagram while the thread keeps reading.
    * Setting first makes a later start re-learn the peer.
    */
   public void stopReceive() {
      toLog("STOP VideoReceiver. buffer=" + output);
      payloadType = -1;
      output.dispose();
      pipe = null;
      first = true;
   }

   public int getPayloadType() {
      return payloadType;
   }

   public boolean isPipeMode() {
      return pipe != null;
   }

   public VideoSocket getPipe() {
      return pipe;
   }

   /**
    * In dmz mode, a placeholder is sent and the socket polls every 100 ms for up to 5 seconds,
    * resending on each timeout. The configured timeout is restored on the first real packet or
    * when the window ends. Without dmz, the endpoint's timeout applies when it is positive.
    */
   public void run() {
      RTPPacket packet = null;
      int socketTimeout = media.getEndpoint().getSocketTimeout();
      long dmztimeout = 0L;
      if (dmz) {
         sendDumb(payloadType);
         try {
            socket.setSoTimeout(100);
         }
         catch (SocketException e) {
         }
         dmztimeout = System.currentTimeMillis() + 5000L;
      }
      else if (socketTimeout > 0) {
         try {
            socket.setSoTimeout(socketTimeout);
         }
         catch (SocketException e) {
         }
      }
      toLog("Run VideoReceiver-" + hashCode() + " codec=" + capability.getCodec() + " dmztimeout=" + dmztimeout + " socketTimeout=" + socketTimeout + " socket=" + socket + " srtp=" + srtpR + " running=" + running + " pipe=" + pipe);
      long prev_timestamp = 0L;
      while (running) {
         try {
            byte[] buf = new byte[MAXBUFSIZE];
            DatagramPacket datagram = new DatagramPacket(buf, buf.length);
            socket.receive(datagram);
            // Datagrams arriving while the receiver is stopped are read and dropped.
            if (payloadType == -1) continue;
            packet = new RTPPacket(datagram.getData(), datagram.getLength());
            // At least 13 bytes means the 12-byte fixed RTP header plus one payload byte. Other
            // payload types are only logged.
            if (packet.getSize() >= 13 && packet.getPayloadType() == payloadType) {
               int sequenceNumber = packet.getSequenceNumber();
               long timestamp = packet.getTimestamp();
               int ssrc = packet.getSyncSource();
               if (srtpR != null) {
                  try {
                     srtpR.decrypt(packet, !nack);
                  }
                  catch (Exception e) {
                     // Packets that fail decryption are dropped without being counted.
                     toLog("VideoReceiver decrypt - " + e);
                     continue;
                  }
               }
               packet.setVersion(RTP.VERSION);
               // On the first packet, the sender's address is adopted if none is known. In
               // symmetric mode it is also adopted when it differs from the configured peer.
               // Decoding cannot start mid-stream, so a PLI or FIR is requested unless this packet
               // starts with an SPS.
               if (first) {
                  InetAddress receivedAddress = datagram.getAddress();
                  int receivedPort = datagram.getPort();
                  toLog("VideoReceiver: receivedAddress=" + receivedAddress + ":" + receivedPort + " remoteAddress=" + remoteAddress + ":" + remotePort + " sym=" + sym);
                  if (remoteAddress == null || (sym && (receivedPort != remotePort || !receivedAddress.equals(remoteAddress)))) {
                     remoteAddress = receivedAddress;
                     remotePort = receivedPort;
                     rtcp.setRemoteAddress(receivedAddress, receivedPort + 1);
                  }
                  first = false;
                  if (dmztimeout > 0) {
                     dmztimeout = 0;
                     socket.setSoTimeout(socketTimeout);
                  }
                  if (fir) {
                     rtcp.sendFIR(remoteAddress.getHostAddress(), remotePort, ssrc);
                     fir = false;
                  }
                  else if (!isStartSequence(packet)) {
                     pictureLost(ssrc, System.currentTimeMillis());
                  }
                  prev_timestamp = timestamp;
                  // Sequence tracking restarts at this packet, so its gap c below is 0 and no loss
                  // is assumed.
                  expectedSeqnumber = sequenceNumber;
                  currentSsrc = ssrc;
                  queue.clear();
                  nacks.clear();
               }
               // Piped packets are resent through the other socket, so that socket's SRTP context
               // applies.
               if (pipe != null) {
                  pipe.sendRTPPacket(packet.getBuffer(), packet.getSize());
               }
               else if (!output.isPauseMode()) {
                  if (packet.getPayloadOffset() >= packet.getSize()) {
                     toLog("VideoReceiver: invalid packet payload: ssrc=" + ssrc + " sn=" + sequenceNumber + " ts=" + timestamp + " type=" + packet.getPayloadType() + " psize=" + packet.getPayloadSize() + " size=" + packet.getSize() + " offset=" + packet.getPayloadOffset());
                     continue;
                  }
                  // A new SSRC is accepted only when no switch happened in the last RCVBUFDELAY ms
                  // and the SSRC is nonzero. Otherwise its packets are dropped. Accepting it
                  // resets the queue, the pending NACKs and the output, and a timer re-enables
                  // switching later.
                  if (ssrc != currentSsrc) {
                     if (oldssrc == 0 && ssrc != 0) {
                        toLog("New SSRC packet sn=" + sequenceNumber + " ts=" + timestamp + " passedTimestamp=" + passedTimestamp + " oldssrc=" + oldssrc + " ssrc=" + ssrc);
                        oldssrc = currentSsrc;
                        currentSsrc = ssrc;
                        prev_timestamp = timestamp;
                        expectedSeqnumber = (sequenceNumber + 1) & 0xFFFF;
                        passedTimestamp = 0;
                        queue.clear();
                        nacks.clear();
                        output.reset();
                        Utils.getTimer().schedule(new TimerTask() {
                           public void run() {
                              oldssrc = 0;
                           }
                        }, RCVBUFDELAY);
                     }
                     else {
                        continue;
                     }
                  }
                  if (timestamp <= passedTimestamp) continue;
                  boolean exists = false;
                  // Searches from the tail for the insertion point. c > 0 means the packet is
                  // newer. c < -0x8000 catches wraparound: sequence 2 after 65534 gives -65532, so
                  // it is treated as newer. An equal number marks a duplicate, which is dropped.
                  int qsn, q = queue.size() - 1;
                  for (; q >= 0; q--) {
                     qsn = queue.elementAt(q).getSequenceNumber();
                     int c = sequenceNumber - qsn;
                     if (c > 0 || c < -0x8000) break;
                     if (c == 0) {
                        exists = true;
                        break;
                     }
                  }
                  if (exists) continue;
                  queue.insertElementAt(packet, q + 1);
                  long now = System.currentTimeMillis();
                  // Wrap-corrected gap. For example, expecting 65535 and receiving 1 gives 1 -
                  // 65535 = -65534, plus 65536 = 2, so 65535 and 0 are missing.
                  int c = sequenceNumber - expectedSeqnumber;
                  if (c < -0x8000) {
                     c += 0x10000;
                  }
                  if (c > 0) {
                     // A gap larger than 15 asks for a new picture, as does an IDR packet after
                     // any gap when NACK is off. Tracking then jumps past this packet without
                     // delivering it, unless the packet is an SPS, which can restart decoding.
                     if (c > MAXSEQLOST || (!nack && isIFrame(packet))) {
                        if (!isStartSequence(packet)) {
                           pictureLost(ssrc, now);
                           prev_timestamp = timestamp;
                           expectedSeqnumber = (sequenceNumber + 1) & 0xFFFF;
                           continue;
                        }
                     }
                     else if (nack) {
                        long ts = now + 25L;
                        nacks.put(expectedSeqnumber, ts);
                        int mask = 0;
                        for (int i = 1; i < c; i++) {
                           mask |= 1 << (i - 1);
                           nacks.put((expectedSeqnumber + i) & 0xFFFF, ts);
                        }
                     }
                  }
                  // Only in-order or newer packets advance the expectation. A late packet (c < 0)
                  // fills a hole, so its pending NACK is dropped.
                  if (c >= 0) {
                     expectedSeqnumber = (sequenceNumber + 1) & 0xFFFF;
                     prev_timestamp = timestamp;
                  }
                  else if (nack) {
                     nacks.remove(Integer.valueOf(sequenceNumber));
                  }

                  // For a newer packet prev_timestamp was just set to its timestamp. So an
                  // in-order packet triggers processing only through its marker bit, while gaps
                  // and late packets always do.
                  if (c != 0 || packet.getMarker() || timestamp != prev_timestamp) {
                     try {
                        int n = checkProcess(ssrc, timestamp, now);
                        if (n > 0) rtcp.onPacketsSkipped(ssrc, n);
                     }
                     catch (Exception e) {
                        ResourceStore.error("VideoSocket", e);
                     }
                  }
               }
               // RTCP statistics use the 90 kHz clock and include piped packets. Octet totals add
               // 20 bytes per packet.
               rtcp.onReceiveData(packet, datagram.getAddress(), datagram.getPort(), 90);
               ++totalPacketsReceived;
               totalOctetsReceived += (datagram.getLength() + 20);
            }
            else {
               toLog("VideoReceiver: invalid packet: ssrc=" + packet.getSyncSource() + " sn=" + packet.getSequenceNumber() + " ts=" + packet.getTimestamp() + " type=" + packet.getPayloadType() + " psize=" + packet.getPayloadSize() + " size=" + packet.getSize());
            }
         }
         catch (SocketTimeoutException se) {
            toLog("VideoReceiver-" + hashCode() + " SocketTimeoutException socketTimeout=" + socketTimeout + " dmztimeout=" + dmztimeout);
            // Timeouts keep the loop alive. During the dmz window each one resends the
            // placeholder.
            if (dmztimeout > 0) {
               if (System.currentTimeMillis() < dmztimeout) {
                  sendDumb(payloadType);
                  continue;
               }
               else {
                  dmztimeout = 0;
                  try {
                     socket.setSoTimeout(socketTimeout);
                  }
                  catch (Exception e) {
                  }
               }
            }
            continue;
         }
         catch (Throwable e) {
            if (running) {
               ResourceStore.error("VideoSocket", e);
            }
            break;
         }
      }
      inwork = false;
      toLog("End VideoReceiver-" + hashCode());
   }

   /**
    * Limited to one request per max(1000 ms, roundTripDelay). PLI is preferred, then FIR if the
    * peer offers it, then a fast update request through the media port. Clearing the queue and the
    * pending NACKs restarts reassembly from the next packets.
    */
   private void pictureLost(int ssrc, long now) {
      if ((now - last_pli) < Math.max(1000, roundTripDelay)) return;
      last_pli = now;
      if (pli) {
         rtcp.sendPLI(remoteAddress.getHostAddress(), remotePort, ssrc);
      }
      else if (capability.hasCapability("ccm fir")) {
         rtcp.sendFIR(remoteAddress.getHostAddress(), remotePort, ssrc);
      }
      else {
         media.sendPictureFastUpdateRequest();
      }
      nacks.clear();
      queue.clear();
      toLog(" pictureLost");
   }

   public void sendNack(int mssrc, int pid, int mask) {
      rtcp.sendNack(remoteAddress.getHostAddress(), remotePort, mssrc, pid, mask);
   }

   /**
    * Runs in three phases. With NACKs pending, it first looks at the queue tail for a complete,
    * contiguous IDR frame that ends with a marker. If found, that frame is delivered, everything
    * before it is dropped and the NACKs for earlier gaps are cancelled. It returns the skipped
    * count reported to RTCP.
    */
   private int checkProcess(int ssrc, long timestamp, long now) throws IOException {
      int skipped = 0;
      boolean valid = true;
      if (!nacks.isEmpty()) {
         int i, j, k;
         int iframeEnd = -1;
         // Scanning back from the tail, iframeEnd marks a marker packet of an IDR frame. A break
         // at a timestamp boundary means the later packet starts that IDR frame. A sequence break
         // or a start that is not an IDR resets the search.
         for (i = queue.size() - 1; i >= 0; i--) {
            RTPPacket packet = queue.elementAt(i);
            if (iframeEnd != -1) {
               RTPPacket prev = queue.elementAt(i + 1);
               if (prev.getTimestamp() != packet.getTimestamp()) {
                  if (isIFrameStart(prev)) break;
                  iframeEnd = -1;
               }
               if (prev.getSequenceNumber() != ((packet.getSequenceNumber() + 1) & 0xFFFF)) {
                  iframeEnd = -1;
               }
            }
            else if (packet.getMarker() && isIFrame(packet)) {
               iframeEnd = i;
            }
         }
         if (iframeEnd != -1) {
            skipped = i;
            processQueuePackets(i + 1, iframeEnd);
            for (j = 0; j <= i; j++) {
               int sn = (queue.elementAt(j).getSequenceNumber() + 1) & 0xFFFF;
               int dsn = queue.elementAt(j + 1).getSequenceNumber() - sn;
               if (dsn != 0) {
                  if (dsn < -0x8000) {
                     dsn += 0x10000;
                  }
                  for (k = 0; k < dsn; k++) {
                     nacks.remove((sn + k) & 0xFFFF);
                  }
               }
            }
            for (i = iframeEnd; i >= 0; i--) {
               queue.removeElementAt(i);
            }
            if (queue.isEmpty()) return skipped;
         }
         // Checks the 15 sequence numbers just before the queue head. The timestamp difference is
         // wrapped to 32 bits. If the head is older than rcvBufferDelay, those NACKs are
         // abandoned. Otherwise any entry still pending blocks delivery, and entries that are due
         // are gathered into one NACK. For example, with a head of 100 and pending 95 and 97, fsn
         // = 95 and the mask is 0b10 (97 = 95 + 2). Each gathered entry is rescheduled one round
         // trip later.
         int sn = queue.elementAt(0).getSequenceNumber();
         long diff = timestamp - queue.elementAt(0).getTimestamp();
         if (diff < -2147483648L) diff += 0x100000000l;
         boolean expired = diff > rcvBufferDelay;
         int fsn = 0;
         int mask = 0;
         j = 15;
         for (i = j; i > 0; i--) {
            int nsn = sn - i;
            if (nsn < 0) {
               nsn += 0x10000;
            }
            if (expired) {
               nacks.remove(nsn);
            }
            else {
               Long t = (Long)nacks.get(nsn);
               if (t != null) {
                  valid = false;
                  if (now > t.longValue()) {
                     if (fsn == 0) {
                        fsn = nsn;
                        j = i - 1;
                     }
                     else {
                        mask |= 1 << (j - i);
                     }
                     nacks.put(nsn, now + roundTripDelay);
                  }
               }
            }
         }
         if (!valid && !expired) {
            if (fsn != 0) {
               sendNack(ssrc, fsn, mask);
            }
            return skipped;
         }
      }

      // Delivery pass. c is the start index of the current frame and r is the last index to
      // remove. After the first gap in the queue, no later frame is delivered in this call.
      int i, j, sn;
      boolean keyRequest = false;
      boolean process = true;
      int c = 0;
      int r = -1;
      for (i = 0; i < queue.size(); i++) {
         if (i > 0) {
            int nsn = (queue.elementAt(i - 1).getSequenceNumber() + 1) & 0xFFFF;
            int dsn = (queue.elementAt(i).getSequenceNumber() & 0xFFFF) - nsn;
            if (dsn != 0) {
               process = false;
               if (dsn < -0x8000) {
                  dsn += 0x10000;
               }
               long rts = queue.elementAt(i - 1).getTimestamp();
               long diff = timestamp - rts;
               if (diff < -2147483648L) diff += 0x100000000l;
               // A gap is given up when the packet before it is older than the buffer delay, or
               // when no NACK is pending to fill it. The rest of that incomplete frame is then
               // skipped and passedTimestamp is set to its timestamp, so late packets are dropped.
               // A key frame is requested if NACK is off, the queue ran out, or the lost frame was
               // an IDR.
               if (diff >= rcvBufferDelay || nacks.isEmpty()) {
                  for (j = 0; j < dsn; j++) {
                     nacks.remove((nsn + j) & 0xFFFF);
                  }
                  while (queue.elementAt(i).getTimestamp() == rts) {
                     i++;
                     if (i == queue.size()) {
                        break;
                     }
                     sn = (queue.elementAt(i - 1).getSequenceNumber() + 1) & 0xFFFF;
                     dsn = queue.elementAt(i).getSequenceNumber() - sn;
                     if (dsn != 0) {
                        if (dsn < -0x8000) {
                           dsn += 0x10000;
                        }
                        for (j = 0; j < dsn; j++) {
                           nacks.remove((sn + j) & 0xFFFF);
                        }
                     }
                  }
                  if (!nack || i == queue.size() || isIFrame(queue.elementAt(i - 1))) {
                     keyRequest = true;
                  }
                  skipped += (i - c);
                  r = i - 1;
                  c = i;
                  passedTimestamp = rts;
               }
               else {
                  // Otherwise, once the gap's NACK time has passed, it is resent with a mask
                  // covering the rest of the gap. For example, nsn 50 and dsn 3 give mask 0b11 for
                  // 51 and 52.
                  Long t = (Long)nacks.get(nsn);
                  if (t != null && now > t.longValue()) {
                     long ts = now + roundTripDelay;
                     nacks.put(nsn, ts);
                     int mask = 0;
                     for (j = 1; j < dsn; j++) {
                        mask += 1 << (j - 1);
                        nacks.put((nsn + j) & 0xFFFF, ts);
                     }
                     sendNack(ssrc, nsn, mask);
                  }
               }
            }
         }
         // A frame is delivered when its packets are contiguous, it ends with a marker and its
         // first packet is not a middle or end FU fragment.
         if (process && queue.elementAt(i).getMarker() && isCompleteOrFirst(queue.elementAt(c))) {
            if (!processQueuePackets(c, i)) keyRequest = true;
            c = i + 1;
            r = i;
         }
      }
      if (r != -1) {
         for (i = r; i >= 0; i--) {
            queue.removeElementAt(i);
         }
      }
      // A queued SPS means a new stream start is already waiting, so no extra request is made.
      // Otherwise a new picture is requested and the last key frame is replayed into a reset
      // output.
      if (keyRequest || queue.size() > (MAXSEQLOST * 4)) {
         if (keyRequest) {
            for (i = 0; i < queue.size(); i++) {
               if (isStartSequence(queue.elementAt(i))) {
                  return skipped;
               }
            }
         }
         pictureLost(ssrc, now);
         if (lastKeyFrame != null) {
            output.reset();
            output.put(lastKeyFrame);
         }
      }
      return skipped;
   }

   /**
    * Concatenates the payloads of packets first through last into fuaBuffer and emits them as one
    * frame stamped with the last packet's timestamp. b[3] is the NAL header after the 3-byte start
    * code. After an access unit delimiter (type 9), the next header sits at b[8]. Types 5 (IDR), 7
    * (SPS) and 8 (PPS) mark key frames. Returns false when the output refuses the frame.
    */
   private boolean processQueuePackets(int first, int last) throws IOException {
      for (int i = first; i <= last; i++) {
         processPacket(queue.elementAt(i));
      }
      passedTimestamp = queue.elementAt(last).getTimestamp();
      if (fuaBuffer.size() > 3) {
         byte[] b = fuaBuffer.toByteArray();
         Frame frame = new Frame(b, passedTimestamp);
         int type = b[3] & 0x1F;
         if (type == 9 && b.length > 8) type = b[8] & 0x1F;
         if (type == 5 || type == 7 || type == 8) {
            frame.setKey();
            lastKeyFrame = frame;
         }

         fuaBuffer.reset();
         boolean result = output.put(frame);
         if (!result) return false;
      }
      return true;
   }

   /**
    * Codec type 1 uses the 4-byte payload header format, 2 uses the 2-byte header format and 4
    * uses H.264. Other types add nothing.
    */
   private void processPacket(RTPPacket packet) throws IOException {
      switch (capability.getCodecType()) {
         case 1: {
            processH263_RFC2190(packet);
            break;
         }
         case 2: {
            processH263(packet);
            break;
         }
         case 4: {
            processH264(packet);
            break;
         }
      }
   }

   /**
    * True when the payload starts with an SPS NAL unit (type 7). Always false for codecs other
    * than H.264.
    */
   private boolean isStartSequence(RTPPacket packet) {
      switch (capability.getCodecType()) {
         case 4: {
            if (packet.getPayloadSize() < 1 || packet.getPayloadOffset() >= packet.getSize()) return false;
            byte[] input = packet.getBuffer();
            int offset = packet.getPayloadOffset();
            int nal_unit_type = input[offset] & 0x1F;
            return nal_unit_type == 7;
         }
         default:
            return false;
      }
   }

   /**
    * True for a single IDR NAL unit, or for an FU fragment (type 28 or 29) whose FU header carries
    * type 5.
    */
   private boolean isIFrame(RTPPacket packet) {
      switch (capability.getCodecType()) {
         case 4: {
            int length = packet.getPayloadSize();
            if (length < 1 || packet.getPayloadOffset() >= packet.getSize()) return false;
            byte[] input = packet.getBuffer();
            int offset = packet.getPayloadOffset();
            int nal_unit_type = input[offset] & 0x1F;
            return nal_unit_type == 5 || ((nal_unit_type == 28 || nal_unit_type == 29) && length > 1 && (input[offset + 1] & 0x1F) == 5);
         }
         default:
            return false;
      }
   }

   /**
    * Mask 0x9F keeps the FU start bit and the type and ignores the end and reserved bits. So 0x85
    * means the first fragment of an IDR NAL unit.
    */
   private boolean isIFrameStart(RTPPacket packet) {
      switch (capability.getCodecType()) {
         case 4: {
            int length = packet.getPayloadSize();
            if (length < 1 || packet.getPayloadOffset() >= packet.getSize()) return false;
            byte[] input = packet.getBuffer();
            int offset = packet.getPayloadOffset();
            int nal_unit_type = input[offset] & 0x1F;
            return nal_unit_type == 5 || ((nal_unit_type == 28 || nal_unit_type == 29) && length > 1 && (input[offset + 1] & 0x9F) == 0x85);
         }
         default:
            return false;
      }
   }

   /**
    * True when the NRI field in bits 5 and 6 is 3, the highest value.
    */
   private boolean isValuedFrame(RTPPacket packet) {
      switch (capability.getCodecType()) {
         case 4: {
            if (packet.getPayloadSize() < 1 || packet.getPayloadOffset() >= packet.getSize()) return false;
            byte[] input = packet.getBuffer();
            int offset = packet.getPayloadOffset();
            int nri = (input[offset] & 0xE0) >> 5;
            return nri == 3;
         }
         default:
            return false;
      }
   }

   /**
    * False only for an H.264 FU fragment without its start bit, which cannot begin a frame. An
    * empty payload counts as complete.
    */
   private boolean isCompleteOrFirst(RTPPacket packet) {
      switch (capability.getCodecType()) {
         case 4: {
            int length = packet.getPayloadSize();
            if (length < 1 || packet.getPayloadOffset() >= packet.getSize()) return true;
            byte[] input = packet.getBuffer();
            int offset = packet.getPayloadOffset();
            int nal_unit_type = input[offset] & 0x1F;
            return nal_unit_type != 28 && nal_unit_type != 29 || (length > 1 && (input[offset + 1] & 0x80) != 0);
         }
         default:
            return true;
      }
   }

   /**
    * Single NAL units (types 1 to 23) are copied whole after a start code. For an FU-A first
    * fragment, the original NAL header is rebuilt from the indicator's F and NRI bits and the FU
    * header's type. Later fragments are ignored while nothing is buffered, which means the first
    * fragment was lost. Other NAL types add nothing here.
    */
   private boolean processH264(RTPPacket packet) throws IOException {
      byte[] input = packet.getBuffer();
      int length = packet.getPayloadSize();
      int offset = packet.getPayloadOffset();
      if (length < 1 || offset < 0 || offset + length > input.length) {
         return false;
      }
      byte header = input[offset];
      int nal_unit_type = header & 0x1F;
      if ((nal_unit_type >= 1) && (nal_unit_type <= 23)) {
         fuaBuffer.write(NAL_PREFIX);
         fuaBuffer.write(input, offset, length);
         return true;
      }
      else if (nal_unit_type == 24) {
      }
      else if (nal_unit_type == 28) {
         if (length < 2) {
            return false;
         }
         offset ++;
         length --;
         byte fu_header = input[offset];
         offset ++;
         length --;
         boolean start_bit = (fu_header & 0x80) != 0;
         boolean end_bit = (fu_header & 0x40) != 0;
         if (start_bit) {
            fuaBuffer.write(NAL_PREFIX);
            fuaBuffer.write((header & 0xE0) | (fu_header & 0x1F));
            fuaBuffer.write(input, offset, length);
            return false;
         }
         else if (fuaBuffer.size() == 0) {
            return false;
         }
         else {
            fuaBuffer.write(input, offset, length);
            return end_bit;
         }
      }
      return false;
   }

   /**
    * The 2-byte header holds P (0x04), V (0x02) and a 6-bit PLEN spanning both bytes. With P set,
    * the two zero bytes of the picture start code are restored. The header, an optional VRC byte
    * and PLEN extra picture-header bytes are skipped. For example, bytes 0x01 and 0x08 give PLEN
    * 32 + 1 = 33.
    */
   private void processH263(RTPPacket packet) throws IOException {
      byte[] input = packet.getBuffer();
      int length = packet.getPayloadSize();
      int offset = packet.getPayloadOffset();
      if (length < 2 || offset < 0 || offset + length > input.length) {
         return;
      }
      boolean pBit = (input[offset] & 0x04) != 0;
      boolean vBit = (input[offset] & 0x02) != 0;
      int plen = ((input[offset] & 0x01) << 5) + ((input[offset + 1] & 0xF8) >> 3);
      int dataLength = length - 2 - plen - (vBit ? 1 : 0);
      if (dataLength < 0) {
         return;
      }
      if (pBit) {
         fuaBuffer.write(0);
         fuaBuffer.write(0);
      }
      fuaBuffer.write(input, offset + 2 + (vBit ? 1 : 0) + plen, dataLength);
   }

   /**
    * Skips a fixed 4-byte payload header. Payloads shorter than that are ignored.
    */
   private void processH263_RFC2190(RTPPacket packet) throws IOException {
      byte[] input = packet.getBuffer();
      int length = packet.getPayloadSize();
      int offset = packet.getPayloadOffset();
      int dataLength = length - 4;
      if (dataLength < 0 || offset < 0 || offset + length > input.length) {
         return;
      }
      fuaBuffer.write(input, offset + 4, dataLength);
   }

   public void toLog(String str) {
      media.toLog(str);
   }

}
