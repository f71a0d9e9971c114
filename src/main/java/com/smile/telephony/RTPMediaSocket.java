/*
 * Carries one call leg's audio over an RTP session and adds blocking play, record and DTMF
 * handling on top of the MediaSocket base. The RTP session is created on first need: a local
 * address or port query, the start of send or receive, play, record or sending digits. clear
 * closes the session and turns its statistics into a text summary. Received packets enter through
 * onReceiveData and are either relayed to the bridged master socket, optionally copied to
 * voiceRecorder, or written to the local buffer. play and record block on an RTPMediaSocketPlayer
 * or RTPMediaSocketRecorder until digitReceived, terminate or a timeout wakes them, while received
 * digits queue in digitBuffer for retriveSignal.
 */
package com.smile.telephony;

import com.smile.sound.WavAudioFormat;
import com.smile.telephony.rtp.RTP;
import com.smile.telephony.video.VideoSocket;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import smile.cti.phone.PhoneLine;
import smile.util.ResourceStore;

public abstract class RTPMediaSocket extends MediaSocket implements VoiceResource, DataResource, DTMFListener {
  private RTP rtp;  /* Real-time Transport Protocol session */
  private InetAddress remoteInetAddress;
  private int remoteDataPort, remoteControlPort;
  /**
   * True when the media host differs from the signalling origin; getLocalAddress then keeps the
   * media address even when it is site-local.
   */
  private boolean noorigin = false;
  /**
   * Gates outgoing packets in sendRTPPacket and sendData; set by startTransmit and play, cleared
   * by stopTransmit and clear.
   */
  private boolean playing = false;
  /**
   * Gates onReceiveData; a relay or write failure clears it, so later packets are ignored until
   * receiving restarts.
   */
  private boolean recording = false;

  /**
   * Held true for the whole of sendDigits so that packets relayed through sendRTPPacket and
   * sendData are dropped while digits go out.
   */
  private boolean sendinfTone = false;

  private String faxLocalId = "";
  private String faxRemoteId = "";
  private int transferredPages = 0;

  /**
   * DTMF_SIPINFO and DTMF_H245SIGNAL share the value 1, so a dtmfInfo of 1 matches both.
   */
  protected int dtmfInfo = DTMF_SIPINFO;

  private RTPMediaSocketPlayer player;
  private RTPMediaSocketRecorder recorder;
  /**
   * Queue of received digits as Character objects, filled by digitReceived and setDigitBuffer and
   * drained oldest first by retriveSignal.
   */
  private Vector digitBuffer = new Vector();

  protected String sesionInfo  = "";

  public final static int DTMF_H245ALPHA  = 0;
  public final static int DTMF_H245SIGNAL = 1;

  public final static int DTMF_SIPINFO    = 1;
  public final static int DTMF_RFC2833    = 2;
  public final static int DTMF_INBAND     = 3;

//Set destination (OUTPUT) address contained in the Media Description
  protected void setMediaAddress(String remoteHost, int port, String origin) throws UnknownHostException {
    toLog(" setMediaAddress=" + remoteHost + ':' + port);
    remoteInetAddress  = InetAddress.getByName(remoteHost);
    remoteDataPort     = port;
    remoteControlPort  = port + 1;

    // Compared as plain strings, so the same host written in two forms also counts as a different
    // origin.
    noorigin = !remoteHost.equals(origin);
    super.setMediaAddress(remoteInetAddress.getHostAddress()+ ':' + port + ':'+(port+1),
                          3);
    if(rtp != null)
      rtp.setRemoteAddress(remoteInetAddress, port);
  }

  /**
   * If the host cannot be resolved, the failure is logged and nothing is changed, because the
   * resolve runs before any field is assigned.
   */
  protected void setMediaAddress(String iaddress, int dataPort, int controlPort, int dir) {
    try {
      remoteInetAddress  = InetAddress.getByName(iaddress);
      remoteDataPort     = dataPort;
      remoteControlPort  = controlPort;
    } catch (UnknownHostException ex) {
      toLog(" setMediaAddress: " + ex);
      return;
    }
    super.setMediaAddress(iaddress + ':' + dataPort + ':' + controlPort, dir);
    if(rtp != null)
      rtp.setRemoteAddress(remoteInetAddress, dataPort);
  }

  protected InetAddress getRemoteAddress() {
    return remoteInetAddress;
  }

  protected int getRemoteDataPort() {
    return remoteDataPort;
  }

  protected int getRemoteControlPort() {
    return remoteControlPort;
  }

  /**
   * Reports the media address unless it is missing, or it is site-local while the signalling host
   * is public and the origin matched; then the signalling host is used. A new session gets the
   * endpoint's STUN server when one is usable. An address the session reports wins; otherwise the
   * endpoint derives one from the chosen remote address.
   */
  public String getLocalAddress(InetAddress remoteHostAddr,
                                String proxyAddr, String localAddr)
                                throws UnknownHostException {

    InetAddress remoteAddr;
    if(remoteInetAddress != null && (!remoteInetAddress.isSiteLocalAddress() ||
       remoteHostAddr.isSiteLocalAddress() || noorigin))
      remoteAddr = remoteInetAddress;
    else
      remoteAddr = remoteHostAddr;

    if(rtp == null) {
      createRTPSession();
      if(endpoint.isStunUsable())
        rtp.setStunAddress(endpoint.getStunAddress(), endpoint.getStunPort());
    }
    String address = rtp.getLocalAddress();
    if(address != null)
      return address;

    return endpoint.getLocalAddress(remoteAddr.getHostAddress(), proxyAddr, localAddr);
  }

  protected int getSocketLocalPort() {
    return rtp != null ? rtp.getSocketLocalPort() : 0;
  }

  protected int getLocalDataPort() {
    if(rtp == null)
      createRTPSession();
    return rtp != null ? rtp.getLocalPort() : 0;
  }

  /**
   * The control port is always the local data port plus one, whatever control port the remote side
   * announced.
   */
  protected int getLocalControlPort() {
    if(rtp == null)
      createRTPSession();
    return rtp != null ? rtp.getLocalPort() + 1 : 0;
  }

  /**
   * A fixed cryptokey takes precedence; otherwise the negotiated transmit and receive parameters
   * are applied, and a failure there is swallowed so the session is still kept.
   */
  protected void createRTPSession() {
    rtp = endpoint.createRTPSession(this);
    if(cryptokey != null)
      rtp.setCryptoKey(cryptokey);
    else {
      try {
        rtp.setCryptoParameters(tsmCryptoParameters, rcvCryptoParameters);
      } catch(Exception ex) {}
    }
  }

  public void createRTPSession(VideoSocket videoSocket) {
    endpoint.createRTPSession(videoSocket, symnat);
    if(rtp.isNatAddress())
      videoSocket.setStunAddress(endpoint.getStunAddress(), endpoint.getStunPort());
  }

  /**
   * Pushes newly stored remote crypto capabilities into a session that already exists; without
   * one, createRTPSession applies them later.
   */
  protected void setRemoteCryptoCapabilities(Vector caps) {
    super.setRemoteCryptoCapabilities(caps);
    if(rtp != null)
      try {
        rtp.setCryptoParameters(tsmCryptoParameters, rcvCryptoParameters);
      } catch(Exception ex) {}
  }

  /**
   * Resets the socket for reuse. The session is closed first and its statistics read afterwards;
   * each Hashtable becomes one line of key=value pairs, so two streams give two lines after
   * "Session details:". An empty list or any exception leaves sesionInfo empty. Nulling rtp makes
   * the next use create a fresh session.
   */
  protected void clear() {
    super.clear();
    clearDigitBuffer();
    sesionInfo = "";
    toLog("clear rtp=" + rtp);
    if(rtp != null)
      try {
        rtp.close();
        Vector v = rtp.getSessionInfo();
        if(!v.isEmpty()) {
          String str = "";
          for(Enumeration en = v.elements(); en.hasMoreElements(); ) {
            Hashtable info = (Hashtable) en.nextElement();
            for(Enumeration enn = info.keys(); enn.hasMoreElements(); ) {
              String key = (String) enn.nextElement();
              str += (key + '=' + info.get(key) + ' ');
          }
          str += "\r\n";
        }
        sesionInfo = "Session details:\r\n" + str;
      }
      } catch(Exception ex) {}

    playing = false;
    recording = false;
    // Restores the transparent digit mode that setTransparentDTMF can switch off.
    transdigmode = true;
    noorigin = false;
    rtp = null;
    remoteInetAddress = null;
  }

  protected String getSessionInfo() {
    return sesionInfo;
  }

  public int getSocketTimeout() {
    return endpoint.getSocketTimeout();
  }

  public int getPacketsSent() {
    return rtp != null ? rtp.getPacketsSent() : 0;
  }

  public int getOctetsSent() {
    return rtp != null ? rtp.getOctetsSent() : 0;
  }

  public int getPacketsReceived() {
    return rtp != null ? rtp.getPacketsReceived() : 0;
  }

  public int getOctetsReceived() {
    return rtp != null ? rtp.getOctetsReceived() : 0;
  }

  public int getPacketsLost() {
    return rtp != null ? rtp.getPacketsLost() : 0;
  }

  public int getJitter() {
    return rtp != null ? rtp.getJitter() : 0;
  }

  public int getJitterMax() {
    return rtp != null ? rtp.getJitterMax() : 0;
  }

  public int getPacketsSentLost() {
    return rtp != null ? rtp.getPacketsSentLost() : 0;
  }

  public int getJitterFarEnd() {
    return rtp != null ? rtp.getJitterFarEnd() : 0;
  }

  public int getDelay() {
    return rtp != null ? rtp.getDelay() : 0;
  }

  public int getDelayMax() {
    return rtp != null ? rtp.getDelayMax() : 0;
  }

  /**
   * Returns a single name when the receive and send codecs match, otherwise "receive/send", such
   * as "A/B"; an exception, for example a codec not yet known, gives "".
   */
  public String getCodec() {
    if(rtp == null)
      return "";
    try {
      String rcodec = rtp.getReceiveCodec();
      String scodec = rtp.getSendCodec();
      if(rcodec.equals(scodec))
        return rcodec;
    return rcodec + '/' + scodec;
    }
    catch(Exception er) { return ""; }
  }

  /**
   * Ends a blocking play or record by passing the reason to both waiters. It then wakes threads
   * waiting on this socket, such as retriveSignal, and waits 10 ms, giving up the monitor so they
   * can run.
   */
  public synchronized void terminate(int reason) {
    toLog("terminate player=" + player + " recorder=" + recorder);
    try {
      if(recorder != null)
        recorder.terminate(reason);
      if(player != null)
        player.terminate(reason);
    } catch(Exception er) {  }
    notifyAll();
    try {
      wait(10);
    } catch(InterruptedException er) {
      Thread.currentThread().interrupt();
    }
  }

  /**
   * The receiver opens only when media is routed through this socket; with a direct peer
   * connection only the flag and the preferred codec change. The receiver is told whether in-band
   * DTMF is in use.
   */
  protected void startReceive(AudioCodec codec) {
    toLog("startReceive " + codec.getName() + " isMediaRouting=" + isMediaRouting());
    if(isMediaRouting()) {
      if(rtp == null)
        createRTPSession();
      rtp.setRemoteAddress(remoteInetAddress, remoteDataPort);
      rtp.startReceiver(codec, symnat, dtmfInfo == DTMF_INBAND);
    }
    recording = true;
    setPreferredCapability(codec.getId());
  }

  protected void startTransmit(AudioCodec codec, int fpp) {
    startTransmit(codec, fpp, null);
  }

  /**
   * The transmitter starts only for buffered sockets routing media with a codec other than T38UDP.
   * playing is set in every case, and prms is passed to the session unchanged.
   */
  protected void startTransmit(AudioCodec codec, int fpp, HashMap prms) {
    toLog("startTransmit " + codec.getName() + " buffered=" + buffered);
    if(buffered && codec != AudioCodec.T38UDP && isMediaRouting()) {
      if(rtp == null)
        createRTPSession();
      rtp.setRemoteAddress(remoteInetAddress, remoteDataPort);
      rtp.startTransmitter(codec, fpp, prms);
    }
    playing = true;
    setPreferredCapability(codec.getId());
  }

  /**
   * Media flows through here if the base requires it or there is no RTP peer socket; otherwise it
   * does unless allowDirectConnection accepts the two legs' remote addresses.
   */
  protected boolean isMediaRouting() {
    if(super.isMediaRouting())
      return true;
    if(socket == null || !(socket instanceof RTPMediaSocket))
      return true;
    return  !allowDirectConnection(remoteInetAddress,
                                   ((RTPMediaSocket) socket).remoteInetAddress);
  }

  /**
   * Clearing playing first stops relaying at once; a running player is ended with terminate(), so
   * play returns the user-termination result.
   */
  protected void stopTransmit() {
    toLog("stopTransmit");
    playing = false;
    if(rtp != null)
      rtp.stopTransmitter();
    if(player != null)
      try {
        player.terminate();
      } catch(Exception er){}
  }

  protected void stopReceive() {
    toLog("stopReceive");
    recording = false;
    if(rtp != null)
      rtp.stopReceiver();
  }

  /**
   * The peer leg calls this from onReceiveData to relay packets; a send error is only logged, so
   * relaying continues with the next packet.
   */
  public void sendRTPPacket(byte[] buffer, int len) {
    if(playing && !sendinfTone)
      try {
        rtp.sendRTPPacket(buffer, len);
      } catch(Exception er) {
        toLog(er.toString());
      }
  }

  public void sendData(byte[] buffer, int len) throws IOException {
    if(playing && !sendinfTone)
      rtp.sendDataPacket(buffer, len);
  }

  /**
   * Forwards data packets to the master when it is a DataResource and isConnected(2) holds.
   */
  public void onReceiveData(byte[] buffer, int len) {
    if(recording)
      try {
        if(isConnected(2) && master instanceof DataResource)
          ((DataResource) master).sendData(buffer, len);
      } catch(Exception ex) {
        recording = false;
      }
  }

  /**
   * Routes one received payload. When bridged to an unbuffered RTP master, the whole packet is
   * relayed as is, with RFC 2833 events only if the master also uses RFC 2833, and main audio is
   * copied to voiceRecorder. Otherwise main payloads go to the local buffer, and RFC 2833 events
   * still reach an RFC 2833 master. Any exception stops receiving and ends a running record with
   * result 512.
   */
  public void onReceiveData(byte[] buffer, int len, int type,
                            int offset, boolean mainPayload, int lostSamples) {
    if(!recording)
      return;
    try {
      if(isConnected(2) && master instanceof RTPMediaSocket &&
                          !master.buffered) {
        if(type == RTP.RFC2833 && ((RTPMediaSocket) master).dtmfInfo != DTMF_RFC2833)
          return;
        if(voiceRecorder != null && mainPayload) {
          int wlen = len - offset;
          if(wlen >= 10) {
            silenceOff();
            // Type 4 data is kept only as whole 24-byte frames. When the first byte's low bit is
            // set and the length is a multiple of 20, each 20-byte frame is padded with four zero
            // bytes, so 40 bytes become 48. Other lengths that are not a multiple of 24 are
            // dropped.
            if(type == 4) {
              if((buffer[offset] & 1) == 0 || (wlen % 20) != 0) {
                if((wlen % 24) == 0)
                  voiceRecorder.write(this, buffer, offset, wlen);
              } else {  // pad 20-byte G723 frames to 24 bytes
                int nlen = (wlen / 20) * 24;
                byte b[] = new byte[nlen];
                for (int n = 0, k = 0; n < wlen; )
                  for (int ii = 0; ii < 24; ii++)
                    b[k++] = ii < 20 ? buffer[offset + n++] : 0;
                voiceRecorder.write(this, b, 0, nlen);
              }
            } else if(type != 18 && type != 19) {  //not G729 / CN
              // Reported lost samples are written as a null block of that size ahead of the
              // payload.
              if(lostSamples > 0)
                voiceRecorder.write(this, null, 0, lostSamples);
              voiceRecorder.write(this, buffer, offset, wlen);
            } else
              voiceRecorder.write(this, buffer, offset, wlen - (wlen % 10));
          }
       }
       ((RTPMediaSocket) master).sendRTPPacket(buffer, len);
     } else if(mainPayload) {
       int wlen = len - offset;
       if(wlen >= 10) {
         silenceOff();
         // Same frame handling as the recorder copy above, but into the local buffer.
         if(type == 4) {
           if((buffer[offset] & 1) == 0 || (wlen % 20) != 0) {
             if((wlen % 24) == 0)
               writeBuffer(buffer, offset, wlen);
           } else {  // pad 20-byte G723 frames to 24 bytes
             int nlen = (wlen / 20) * 24;
             byte b[] = new byte[nlen];
             for (int n = 0, k = 0; n < wlen; )
                for (int ii = 0; ii < 24; ii++)
                  b[k++] = ii < 20 ? buffer[offset + n++] : 0;
             writeBuffer(b, 0, nlen);
           }
         } else if(type != 18 && type != 19) { //not G729 / CN
           if(lostSamples > 0)
             writeBuffer(null, 0, lostSamples);
           writeBuffer(buffer, offset, wlen);
         } else {
         wlen = wlen - (wlen % 10);
         writeBuffer(buffer, offset, wlen); //G729 may contain CNG mode
         }
       }
        else if(type > 90 ){
          if(lostSamples > 0)
            writeBuffer(null, 0, lostSamples);
          writeBuffer(buffer, offset, wlen);
       }
     } else if(type == RTP.RFC2833 && isConnected(2) && master instanceof RTPMediaSocket &&
               ((RTPMediaSocket) master).dtmfInfo == DTMF_RFC2833) {
        ((RTPMediaSocket) master).sendRTPPacket(buffer, len);
     }
     else {
        toLog(" writeBuffer type=" + type + " len=" + len + " off=" + offset);
     }
    } catch(Exception er) {
      toLog("writeBuffer: " + er);
      recording = false;
      if(recorder != null)
        try {
          recorder.terminate(512);
        } catch(Exception err){}
    }
  }

  /**
   * Reads recorder into a local once, so a record that ends and nulls the field between the check
   * and the call is harmless; resets the recorder's silence wait.
   */
  private void silenceOff() {
    RTPMediaSocketRecorder rec = recorder;
    if(rec != null)
      rec.setSilenceOff();
  }

  /**
   * Returns 0 without reading while not playing; at end of input (-1) a running play ends with
   * result 512.
   */
  public int readBuffer(byte[] buffer, int offset, int length) {
    if(!playing)
      return 0;
    int rlen = super.readBuffer(buffer, offset, length);
    if(rlen == -1 && player != null) {
      try {
        player.terminate(512);
      } catch(Exception er){}
    }
    return rlen;
  }

  /**
   * If another play is active it waits one second and returns -1 if that play is still running. It
   * then starts the receiver and transmitter and blocks until a mask digit, terminate or maxtime.
   * Pending digits are cleared unless a mask digit or terminate() ended the play. player is nulled
   * before stopTransmit, so the finished player is not terminated again.
   */
  public int play(InputStream istream, char[] signal_mask, int maxtime,
                  AudioCodec codec, int fpp) {
    if(player != null) {
      try {
        Thread.sleep(1000);
      } catch(Exception er){}
      if(player != null)
        return -1;
    }
    clearDigitBuffer();
    setInputStream(istream);
    if(rtp == null)
      createRTPSession();
    rtp.setRemoteAddress(remoteInetAddress, remoteDataPort);
    player = new RTPMediaSocketPlayer(signal_mask, maxtime);
    rtp.startReceiver(codec, symnat, dtmfInfo == DTMF_INBAND);
    rtp.startTransmitter(codec, fpp, null);
    playing = true;
    int result = player.getTermination();
    if(player.needClearDigitBuffer())
      clearDigitBuffer();
    player = null;
    stopTransmit();
    setInputStream(null);
    return result;
  }

  /**
   * Blocks like play but on a recorder that can also return 2 on silence. Queued digits are kept
   * only when a mask digit ended it (result 64), and recCodec is set only for the duration.
   */
  public int record(OutputStream ostream, char[] signal_mask,
                    int maxsilence, int maxtime, AudioCodec codec) {
      clearDigitBuffer();
      setOutputStream(ostream);
      if(rtp == null)
        createRTPSession();
      rtp.setRemoteAddress(remoteInetAddress, remoteDataPort);
      recorder = new RTPMediaSocketRecorder(signal_mask, maxsilence, maxtime);
      rtp.startReceiver(codec, symnat, dtmfInfo == DTMF_INBAND);
      recCodec = codec;
      recording = true;
      int result = recorder.getTermination();
      if(result != 64)
        clearDigitBuffer();
      recorder = null;
      recCodec = null;
      setOutputStream(null);
      return result;
  }

  /**
   * Answers a read timeout by playing the "Progress2" tone when the master is a PhoneLine.
   */
  public void onReadTimeout() {
    if(master instanceof PhoneLine)
      ((PhoneLine) master).playTone("Progress2");
  }

  /**
   * File-based play and record are not handled by this socket and always return -1.
   */
  public int play(String filename, char[] signal_mask, int maxtime) {
    return -1;
  }

  public int  record(String filename, char[] signal_mask, int maxtime,
                     int maxsilence, WavAudioFormat codec) {
    return -1;
  }

  public String progressCallAnalyse(int timeout) {
    return "VOICE";
  }

  public void sendSignal(int freq1, int freq2, int duration) {}

  protected void clearDigitBuffer() {
    digitBuffer.removeAllElements();
  }

  /**
   * Replaces any queued digits with chars and wakes one waiter in retriveSignal.
   */
  protected synchronized void setDigitBuffer(String chars) {
    digitBuffer.removeAllElements();
    for (int i = 0; i < chars.length(); i++)
      digitBuffer.addElement(new Character(chars.charAt(i)));
    notify();
  }

//DTMFListener method - DTMF signal received
  public synchronized void digitReceived(char digit) {
    boolean maskValid = true;
    try {
      if(recorder != null)
        maskValid = recorder.isMaskValid(digit);
      else
        if(player != null)
          maskValid = player.isMaskValid(digit);
    } catch(Exception ex) {}

    toLog("digitReceived =" + digit + " maskValid=" + maskValid + " digitBuffer=" + digitBuffer);

    if(maskValid) {
      digitBuffer.addElement(new Character(digit));

      if(digit >= '0' && digit <= '9' || digit  == '*' || digit  == '#' ||
         (endpoint.checkFlag(1)
          && digit != '\u001e' && digit != '\u001f'))

        super.transmitDigit(digit);

      notify();
    }
  }

  public synchronized char retriveSignal(int timeout) {
    if(!digitBuffer.isEmpty())
      return ((Character) digitBuffer.remove(0)).charValue();

    if(timeout > 0) {
      try {
        wait(timeout * 1000);
      } catch(InterruptedException err) {}

      if(!digitBuffer.isEmpty())
        return ((Character) digitBuffer.remove(0)).charValue();
    }
    return '\u001a';
  }

  /**
   * In in-band mode each digit becomes tone audio from ToneGenerator for the play codec, or the
   * first available codec, fed as the input stream for 250 ms. A ',' pauses 2 seconds and '&' is
   * skipped. A transmitter is started only for the duration when none runs, and the previous input
   * stream is restored. Other modes pass the string to the session with the fixed arguments 7, 150
   * and 100. Errors are reported, and sendinfTone is cleared either way.
   */
  public void sendDigits(String str) {
    toLog("sendDigits " + str + " type=" + dtmfInfo);
    if(rtp == null)
      createRTPSession();
    sendinfTone = true;
    try {
      if(dtmfInfo == DTMF_INBAND) {
        WavAudioFormat codec = playCodec != null ? AudioCodec.getWavAudioFormat(playCodec) :
                                                   getAvailableCodecs(2)[0];
        InputStream stream = getInputStream();
        boolean transmit = rtp.isTransmit();
        if(!transmit)
          rtp.startTransmitter(AudioCodec.getAudioCodec(codec), 2, null);

        for(int i = 0; i < str.length(); i++) {
          char digit = str.charAt(i);
          if(digit  == ',')
            Thread.sleep(2000);
          else if(digit != '&') {
            byte[] data = ToneGenerator.get(String.valueOf(digit), codec);
            if(data != null) {
              toLog("sendDigits inband digit=" + digit + " data=" + data.length);
              setInputStream(new ByteArrayInputStream(data));
              Thread.sleep(250);
          }
        }
      }
        if(!transmit)
          rtp.stopTransmitter();

        setInputStream(stream);
      }
      else
        rtp.sendDigits(str, 7, 150, 100);
    } catch(Exception er) {
      ResourceStore.error("sendDigits: ", er);
    }
    sendinfTone = false;
  }

  public void setTransparentDTMF(boolean mode) {
    transdigmode = mode;
  }

//RTPMediaSocket - Simulate digit transmission if using different DTMF Mode
  public void transmitDigit(char digit, RTPMediaSocket socket) {
    if(!((dtmfInfo == DTMF_INBAND || dtmfInfo == DTMF_RFC2833)
       && dtmfInfo == socket.dtmfInfo))
      sendDigits(String.valueOf(digit));
  }

  /**
   * Adds a codec name only for the five listed receive payload types, and the session's remote
   * host only when the base has not set cti.MediaAddress; address errors are ignored.
   */
  public Hashtable getCallInfo() {
    Hashtable info = super.getCallInfo();
    if(rtp != null) {
      String value = null;
      switch(rtp.getReceiveCodecType()) {
        case 4:   value  = "G.723";  break;
        case 18:  value  = "G.729";  break;
        case 9:   value  = "G.722";  break;
        case 0:   value  = "G.711U"; break;
        case 8:   value  = "G.711A"; break;
      }
      if(value != null)
        info.put("cti.MediaCodec", value);
      if(!info.containsKey("cti.MediaAddress"))
       try {
        info.put("cti.MediaAddress", rtp.getRemoteAddress().getHostAddress());
      } catch(Exception er) {}
    }
    return info;
  }

  protected abstract String getRemoteHostAddress();

  /**
   * Always true with allowLocalDirect; false if either address is null or only one is site-local;
   * true when both are public. Two site-local addresses pass only when each equals its own leg's
   * signalling host or both legs share one signalling host.
   */
  protected boolean allowDirectConnection(InetAddress inet1, InetAddress inet2) {
    toLog("allowDirectConnection: " + inet1 + " & " + inet2 + " allowLocalDirect=" + allowLocalDirect
      + " rh1=" + getRemoteHostAddress() + " rh2=" + ((RTPMediaSocket) socket).getRemoteHostAddress());
    if(allowLocalDirect)
      return true;
    if(inet1 == null || inet2 == null)
      return false;
    boolean l1 = inet1.isSiteLocalAddress();
    boolean l2 = inet2.isSiteLocalAddress();
    if(l1 != l2)
      return false;
    if(!l1)
      return true;
    if(!(socket instanceof RTPMediaSocket))
      return false;
    String   host1 = getRemoteHostAddress();
    String   host2 = ((RTPMediaSocket) socket).getRemoteHostAddress();
    return  (inet1.getHostAddress().equals(host1)
                   && inet2.getHostAddress().equals(host2)) || host1.equals(host2);
  }
}
