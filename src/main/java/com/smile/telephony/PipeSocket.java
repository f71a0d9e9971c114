/*
 * Builds routable audio pipes between channel sockets. Routing sets the master and slave links,
 * and connectAudio then has one socket record into a PipeOutputStream while the other plays a
 * PipeInputStream read from it. It tries a directly matching codec first and falls back to an
 * AudioConverter chain. The master's connected flag, playCodec and the peer's recCodec record the
 * live pipe, and disconnectSocket and the unroute methods clear them. Video and DTMF digits travel
 * along the same master link when both sides support them.
 */
package com.smile.telephony;

import com.smile.telephony.codec.ConvertedInputStream;
import com.smile.telephony.codec.ConvertedOutputStream;
import com.smile.telephony.video.FrameBuffer;
import com.smile.telephony.video.VideoCapability;
import com.smile.telephony.video.VideoResource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import smile.util.ResourceStore;

/**
 * Channel resources (IVR port, E1 timeslot, IP audio session, conference port, etc.)
 * that can be routed must extend this class.
 */
public abstract class PipeSocket extends RouteSocket {
  /** Transmitter socket direction */
  public static final int TX = 1;

  /** Receiver socket direction */
  public static final int RX = 2;

  /** Voice buffer time (in milliseconds) */
  public final int BUFFER_TIME = 960;

  /** Indicates read operation is blocking call */
  protected boolean blockingRead = false;

  /** Indicates socket is fully supports audio routing */
  protected boolean fullRouting = true;

  /** Indicates audio routed */
  protected boolean connected = false;

  /** Indicates socket has input stream buffer */
  protected boolean buffering = false;

  /** Indicates socket is routed through the buffer */
  protected boolean buffered = false;

  /** Indicates socket is in digit transmit mode */
  protected boolean transdigmode = true;

  /** Master socket */
  protected PipeSocket master;

  /** Slave socket */
  protected PipeSocket slave;

  /** Last coder/decoder used for voice pipe */
  protected AudioCodec playCodec;

  /** Last coder/decoder used for voice pipe */
  protected AudioCodec recCodec;

  /** Current voice recorder */
  protected PipeRecorder voiceRecorder;

  /** Socket audio input stream */
  protected InputStream in;

  /** Socket audio output stream */
  protected OutputStream out;

  /**
   * Digits listed here are dropped by transmitDigit instead of being forwarded to the master; null
   * means nothing is filtered.
   */
  private char digitMask[];

  public InputStream getInputStream() {
    return in;
  }

  public OutputStream getOutputStream() {
    return out;
  }

  protected void setInputStream(InputStream is) {
    in = is;
  }

  protected void setOutputStream(OutputStream os) {
    out = os;
  }

  /**
   * dir is TX or RX; the TX list holds the codecs this socket can play and the RX list those it
   * can record.
   */
  public abstract AudioCodec[] getAudioCodecs(int dir);

  public abstract boolean startRecord(AudioCodec ac);

  public abstract void stopRecord();

  public abstract boolean startPlayback(AudioCodec acl);

  public abstract void stopPlayback();

  public abstract boolean isCallDisconnected();

  public abstract int getPlayBufferDepth();

  public abstract int getRecBufferDepth();

  /**
   * Default jitter bounds in milliseconds, 0 to BUFFER_TIME (960), which connectAudio passes to
   * the pipe buffer from the recording socket.
   */
  protected int getMinJitter() {
    return 0;
  }

  protected int getMaxJitter() {
    return BUFFER_TIME;
  }

  protected boolean startRecord(Object con, OutputStream vos, AudioCodec ac) {
    return startRecord(vos, ac);
  }

  /**
   * Stores the target stream before the abstract startRecord(ac) so recorded frames reach it
   * through writeBuffer.
   */
  protected boolean startRecord(OutputStream vos, AudioCodec ac) {
    out = vos;
    return startRecord(ac);
  }

  /**
   * Errors from close are swallowed so the recorder is still stopped and the stream reference is
   * still cleared.
   */
  protected void cancelRecord(Object con) {
    if (out != null) {
      try {
        out.close();
      } catch (Exception e) {
      }
    }
    stopRecord();
    out = null;
  }

  protected boolean startPlayback(Object con, InputStream vis, AudioCodec ac) {
    return startPlayback(vis, ac);
  }

  protected boolean startPlayback(InputStream vis, AudioCodec ac) {
    in = vis;
    return startPlayback(ac);
  }

  /**
   * If in is null the NullPointerException is caught, so playback is still stopped and in is
   * cleared.
   */
  protected void cancelPlayback(Object con) {
    try {
      in.close();
    } catch (Exception e) {
    }
    stopPlayback();
    in = null;
  }

  /**
   * Returns socket type: transmitter or receiver.
   * 
   * @return socket type
   */
  public final int getSocketType() {
    // Always RX, whatever the routing state.
    return RX;
  }

  /**
   * TX means this socket plays from its slave's pipe. RX means the master plays from this socket,
   * and a Mixer master counts as connected even when its own flag is false.
   */
  protected boolean isConnected(int dir) {
    if (dir == TX)
      return connected;
    return (master != null && (master.connected || master instanceof Mixer));
  }

  /**
   * Renegotiates an existing route with one codec. For TX it offers ac as the only playback codec,
   * and for RX the master offers its TX list while ac is the only record codec (fort = true).
   */
  protected boolean connectSocket(int dir, AudioCodec ac) {
    if (dir == TX && slave != null)
      return connectSocket(slave, ac, false);
    if (dir == RX && master != null) {
      // The codec is saved before reconnecting, because master.connectSocket may change recCodec.
      AudioCodec prevCodec = recCodec;
      if (!master.connectSocket(this, ac, true))
        return false;
      // An attached PipeRecorder is restarted only when the record codec actually changed, so it
      // keeps writing in the format now arriving.
      if (voiceRecorder != null && recCodec != null && !recCodec.equals(prevCodec)) {
        voiceRecorder.cancelRecord(this);
        voiceRecorder.startRecord(this, recCodec);
      }
    }
    return true;
  }

  /**
   * Only the master tears down a pipe, so an RX disconnect is delegated to the master.
   */
  protected void disconnectSocket(int dir) {
    if (dir == TX && slave != null && connected)
      disconnectSocket(slave);
    if (dir == RX && master != null && master.connected)
      master.disconnectSocket(this);
  }

  /**
   * Returns true when there is no peer in that direction, so codec checks only restrict routed
   * sockets.
   */
  protected boolean isCompatible(int dir, AudioCodec ac) {
    if (dir == TX && slave != null)
      return ac.match(slave.getAudioCodecs(RX));
    if (dir == RX && master != null)
      return ac.match(master.getAudioCodecs(TX));
    return true;
  }

  public int readBuffer(byte ba[]) {
    return readBuffer(ba, 0, ba.length);
  }

  /**
   * Any Throwable, including a missing input stream, is logged and reported as -1, the same value
   * a stream returns at its end.
   */
  public int readBuffer(byte ba[], int ofs, int len) {
    try {
      return in.read(ba, ofs, len);
    } catch (Throwable e) {
      ResourceStore.toLog(((Resource) this).getName() + ": readBuffer " + e + " o=" + ofs + " l=" + len + " bl="
          + ba.length);
    }
    return -1;
  }

  /**
   * Each frame is flushed at once and then copied to the attached voice recorder, if any, even
   * when no output stream is set.
   */
  public void writeBuffer(byte ba[], int ofs, int len) throws Exception {
    if (out != null) {
      out.write(ba, ofs, len);
      out.flush();
    }
    if (voiceRecorder != null)
      voiceRecorder.write(this, ba, ofs, len);
  }

  /**
   * Full negotiation: this socket's TX codecs against the peer's RX codecs, with no codec pinned.
   */
  private boolean connectSocket(PipeSocket socket) {
    return connectSocket(socket, getAudioCodecs(TX), socket.getAudioCodecs(RX), false, false);
  }

  /**
   * A fax codec toward a Mixer with exactly two members skips the mixer. The two members are
   * linked to each other as both master and slave, and the mixer stops playing to either.
   */
  private boolean connectSocket(PipeSocket socket, AudioCodec ac, boolean fort) {
    if (ac.isFax() && socket instanceof Mixer) {
      Mixer mixer = (Mixer) socket;
      Hashtable iss = mixer.getInputStreams();
      // With any count other than two there is no single far party, so the fax bypass is refused.
      if (iss.size() != 2)
        return false;
      Enumeration en = iss.keys();
      while (en.hasMoreElements()) {
        Object key = en.nextElement();
        if (key == this)
          continue; 
        // The other member must be a PipeSocket to be linked directly; anything else aborts the
        // bypass.
        if (!(key instanceof PipeSocket))
          return false;
        socket = (PipeSocket) key;
        break;
      }
      mixer.cancelPlayback(this);
      mixer.cancelPlayback(socket);
      master = socket;
      slave = socket;
      socket.master = this;
      socket.slave = this;
      return true;
    }
    // The pinned codec becomes a one-element list for either the record side (fort) or the
    // playback side.
    AudioCodec dlist[] = {
      ac
    };
    if (fort)
      return connectSocket(socket, getAudioCodecs(TX), dlist, true, true);
    else
      return connectSocket(socket, dlist, socket.getAudioCodecs(RX), true, false);
  }

  /**
   * Video is attempted only after audio succeeds, and a video failure is logged without undoing
   * the audio route.
   */
  private boolean connectSocket(PipeSocket socket, AudioCodec el[], AudioCodec dl[], boolean adj, boolean fort) {
    if (!connectAudio(socket, el, dl, adj, fort))
      return false;
    if (this instanceof VideoResource && socket instanceof VideoResource) {
      try {
        connectVideo(socket);
      } catch (Throwable e) {
        ResourceStore.error("connectVideo", e);
      }
    }
    return true;
  }

  /**
   * Connects switch audio socket.
   * 
   * @param el playback codecs
   * @param dl record codecs
   * @param adj True if codec is being adjusted
   * @return <b>true</b> if connected
   */
  private boolean connectAudio(PipeSocket socket, AudioCodec el[], AudioCodec dl[], boolean adj, boolean fort) {
    // Pipe direction: socket records into vos (startRecord) and this socket plays a
    // PipeInputStream over vos (startPlayback). adj limits direct matching to one try per path,
    // and fort means the record codec is pinned.
    if (el == null || dl == null)
      return false;
    ResourceStore.toLog(this + " connectSocket " + socket + "  isConnected(TX)=" + isConnected(TX) + " adj=" + adj
        + " ts=" + fullRouting + " sts=" + socket.fullRouting + " playCodecs=" + el.length + " recCodecs="
        + dl.length);
    try {
      // buffered is reset on every attempt; paths other than the first direct match mark it true.
      buffered = buffering;
      PipeOutputStream vos = new PipeOutputStream();
      // A MediaSocket peer drives the choice through its record codecs in order. For example, with
      // dl = {G711A, G729} and el = {G729}, G711A does not match and G729 is used.
      if (socket instanceof MediaSocket) {
        for (int i = 0; i < dl.length; i++) {
          // Fax codecs are used only when explicitly requested through adjustment.
          if (dl[i].isFax() && !adj)
            continue;
          if (dl[i].match(el)) {
            // An existing pipe from this socket is torn down first so that a socket has only one
            // active recording into it.
            if (isConnected(TX))
              disconnectSocket(socket);
            // The recording is started before playback and is cancelled if playback fails, so a
            // failed attempt leaves nothing running.
            if (socket.startRecord(this, vos, dl[i])) {
              if (startPlayback(socket, new PipeInputStream(vos), dl[i])) {
                socket.recCodec = dl[i];
                playCodec = dl[i];
                // The pipe is sized from the chosen codec's frame size and time, using the
                // recording socket's jitter bounds.
                vos.setBuffer(playCodec.getFrameSize(), playCodec.getFrameTime(), blockingRead, socket.getMinJitter(),
                    socket.getMaxJitter());
                connected = true;
                return true;
              } else {
                socket.cancelRecord(this);
              }
            }
            // When adjusting, only the first codec that matches is tried.
            if (adj)
              return false;
          }
          // Negotiation stops as soon as either call has hung up.
          if (socket.isCallDisconnected() || isCallDisconnected())
            return false;
        }
        if (((Object) this) instanceof MediaSocket) {
          // When both sides are MediaSockets the lists are refreshed from the sockets themselves
          // and the loop is repeated. A pinned record codec is replaced by the peer's first RX
          // codec.
          AudioCodec tmp[] = socket.getAudioCodecs(RX);
          if (tmp != null)
            if (adj && fort) {
              dl = new AudioCodec[1];
              dl[0] = tmp[0];
            } else {
              dl = tmp;
            }
          // The playback list is kept only when an adjusted TX codec was pinned (adj without
          // fort).
          if (!adj || fort) {
            tmp = getAudioCodecs(TX);
            if (tmp != null)
              el = tmp;
          }
          for (int i = 0; i < dl.length; i++) {
            if (dl[i].isFax() && !adj)
              continue;
            if (dl[i].match(el)) {
              if (isConnected(TX))
                disconnectSocket(socket);
              if (socket.startRecord(this, vos, dl[i])) {
                if (startPlayback(socket, new PipeInputStream(vos), dl[i])) {
                  socket.recCodec = dl[i];
                  playCodec = dl[i];
                  vos.setBuffer(playCodec.getFrameSize(), playCodec.getFrameTime(), blockingRead, socket.getMinJitter(),
                      socket.getMaxJitter());
                  connected = true;
                  return true;
                } else {
                  socket.cancelRecord(this);
                }
              }
              if (adj)
                return false;
            }
            if (socket.isCallDisconnected() || isCallDisconnected())
              return false;
          }
        }
      } else if (!(socket instanceof Mixer)) {
        // A non-MediaSocket peer other than a Mixer is matched by this socket's playback codecs,
        // and here playback starts before recording.
        buffered = true;
        for (int i = 0; i < el.length; i++) {
          if (el[i].isFax() && !adj)
            continue;
          if (el[i].match(dl)) {
            if (isConnected(TX))
              disconnectSocket(socket);
            if (startPlayback(socket, new PipeInputStream(vos), el[i])) {
              if (socket.startRecord(this, vos, el[i])) {
                playCodec = el[i];
                socket.recCodec = el[i];
                // The pipe blocks according to the recording peer's blockingRead flag, and this
                // socket's maximum jitter is used with a minimum of 0.
                vos.setBuffer(playCodec.getFrameSize(), playCodec.getFrameTime(), socket.blockingRead,
                    0, getMaxJitter());
                connected = true;
                return true;
              } else {
                cancelPlayback(socket);
              }
            }
          }
          if (socket.isCallDisconnected() || isCallDisconnected())
            return false;
        }
      }
      // Conversion through AudioConverter happens only when both sockets allow full routing; Mixer
      // peers always reach this point.
      if (!fullRouting || !socket.fullRouting)
        return false;

      // Try to connect sockets thru protocol converter
      buffered = true;
      AudioConverter ev = new AudioConverter();

      // Toward a MediaSocket, one converted output stream turns the pipe data into a decoder
      // format the peer accepts. Each playback codec then gets its own converted input, except
      // PCM16LINEAR, which is read raw.
      if (socket instanceof MediaSocket) {
        ConvertedOutputStream dout = ev.getOutputStream(vos, dl);
        if (dout == null)
          return false;
        AudioCodec e0 = dout.getDecoder();
        for (int i = 0; i < el.length; i++) {
          InputStream cis = new PipeInputStream(vos);
          if (!AudioCodec.PCM16LINEAR.equals(el[i])) {
            cis = ev.getInputStream(cis, el[i]);
          }

          ResourceStore.toLog(((Resource) this).getName() + ": playCodecs[" + i + "]=" + el[i].getName()
              + " decoder=" + e0 + " rpis=" + cis);
          if (cis != null) {
            disconnectSocket(socket);
            if (startPlayback(socket, cis, el[i])) {
              if (socket.startRecord(this, dout, e0)) {
                playCodec = el[i];
                socket.recCodec = e0;
                vos.setBuffer(playCodec.getFrameSize(), playCodec.getFrameTime(), blockingRead, socket.getMinJitter(),
                    socket.getMaxJitter());
                ResourceStore.toLog(((Resource) this).getName() + " piped to " + ((Resource) socket).getName()
                    + " encoder=" + el[i] + " decoder=" + e0);
                connected = true;
                return true;
              } else {
                cancelPlayback(socket);
              }
            }
            // A failed converted input is closed before the next codec is tried so its converter
            // resources are freed.
            try {
              cis.close();
            } catch (IOException e2) {
            }
          }
        }
        // All playback codecs failed, so the shared converted output is closed too.
        try {
          dout.close();
        } catch (IOException e2) {
        }
        return false;
      }

      ConvertedInputStream cin;
      for (int i = 0; i < dl.length; i++) {
        // Otherwise the peer records in its own codec dl[i], and the converter supplies this
        // socket with whatever encoding getEncoder reports as playable from el.
        cin = ev.getInputStream(new PipeInputStream(vos), dl[i], el);
        ResourceStore.toLog(((Resource) this).getName() + " to " + ((Resource) socket).getName() + ": recCodecs[" + i
            + "]=" + dl[i].getName() + " cin=" + cin);
        if (cin != null) {
          if (isConnected(TX))
            disconnectSocket(socket);
          if (socket.startRecord(this, vos, dl[i])) {
            InputStream cis = cin;
            AudioCodec e = cin.getEncoder();
            if (startPlayback(socket, cis, e)) {
              playCodec = e;
              socket.recCodec = dl[i];
              vos.setBuffer(dl[i].getFrameSize(), dl[i].getFrameTime(), blockingRead, socket.getMinJitter(),
                  socket.getMaxJitter());
              ResourceStore.toLog(((Resource) this).getName() + " piped to " + ((Resource) socket).getName()
                  + " encoder=" + e + " decoder=" + dl[i]);
              connected = true;
              return true;
            } else {
              socket.cancelRecord(this);
            }
          }
          try {
            cin.close();
          } catch (IOException e2) {
          }
        }
      }
    } catch (Exception e) {
      ResourceStore.error(((Resource) this).getName(), e);
    }
    return false;
  }

  /**
   * Clears the codec state before cancelling so the pipe is marked down even if cancelling fails,
   * and stops the video pair when both ends carry video.
   */
  private void disconnectSocket(PipeSocket socket) {
    connected = false;
    socket.recCodec = null;
    playCodec = null;
    socket.cancelRecord(this);
    cancelPlayback(socket);

    if (this instanceof VideoResource && socket instanceof VideoResource) {
      ((VideoResource) socket).stopReceiver(this);
      ((VideoResource) this).stopTransmitter(socket);
    }
  }

  /**
   * This socket listens to rs: rs records into a pipe that this socket plays.
   */
  protected boolean routeReceiver(RouteSocket rs) {
    // The links are set before connecting, so they stay in place even if audio negotiation fails.
    if (!(rs instanceof PipeSocket))
      return false;
    slave = (PipeSocket) rs;
    slave.master = this;
    return connectSocket(slave);
  }

  /**
   * rs listens to this socket: rs plays what this socket records; a recorder gets a copy of it.
   */
  protected boolean routeTransmitter(RouteSocket rs) {
    // A recorder only taps writeBuffer. If no codec is negotiated yet it is started later, when
    // connectSocket(RX) sets recCodec.
    if (rs instanceof PipeRecorder) {
      voiceRecorder = (PipeRecorder) rs;
      return recCodec == null || voiceRecorder.startRecord(this, recCodec);
    }
    if (!(rs instanceof PipeSocket))
      return false;
    master = (PipeSocket) rs;
    master.slave = this;
    return master.connectSocket(this);
  }

  protected boolean unrouteReceiver(RouteSocket rs) {
    // Acts only when rs is the current slave, and clears the back link only if it still points
    // here; it always returns true.
    if (slave != null && slave == rs) {
      if (connected)
        disconnectSocket(slave);
      if (slave.master == this)
        slave.master = null;
      slave = null;
    }
    return true;
  }

  protected boolean unrouteTransmitter(RouteSocket rs) {
    // A recorder is detached in preference to the master link when it is the given socket.
    if (voiceRecorder != null && voiceRecorder == rs) {
      voiceRecorder.cancelRecord(this);
      voiceRecorder = null;
    } else if (master != null && master == rs) {
      if (master.connected)
        master.disconnectSocket(this);
      if (master.slave == this)
        master.slave = null;
      master = null;
    }
    return true;
  }

  protected boolean isBuffered() {
    return buffered;
  }

  /**
   * The array is kept by reference, not copied.
   */
  public void setDigitMask(char[] dm) {
    digitMask = dm;
  }

  public void transmitDigit(char d) {
    ResourceStore.toLog(((Resource) this).getName() + ": " + ((Resource) this).getName() + ": transmitDigit " + d
            + " con=" + isConnected(RX) + " mode=" + transdigmode + " master=" + master);
    
    // Digits go only to a master that can currently hear this socket and only while digit-transmit
    // mode is on.
    if (transdigmode && isConnected(RX)) {
      try {
        // For example, with a mask of {'#'}, a '#' returns here and is never sent.
        if (digitMask != null) {
          for (int j = 0; j < digitMask.length; j++)
            if (d == digitMask[j])
              return;
        }
        // Delivery depends on the master's type; any other master type silently ignores the digit.
        if (master instanceof RTPMediaSocket && this instanceof RTPMediaSocket) {
          ((RTPMediaSocket) master).transmitDigit(d, (RTPMediaSocket) this);
        } else if (master instanceof DspResource) {
          ((DspResource) master).sendDigits(String.valueOf(d));
          ResourceStore.toLog(((Resource) this).getName() + ": " + ((Resource) this).getName() + "->"
              + ((Resource) master).getName() + " = " + d);
        } else if (master instanceof Mixer) {
          ((Mixer) master).transmitDigit(d, this);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public void transmitDigits(String digits) {
    // A DspResource master receives the whole string in one call, which bypasses the mode,
    // connection and mask checks in transmitDigit.
    if (master instanceof DspResource) {
      ((DspResource) master).sendDigits(digits);
    } else {
      for (int i = 0; i < digits.length(); i++) {
        transmitDigit(digits.charAt(i));
      }
    }
  }

  /**
   * Connects video socket.
   * 
   * @param source Video source socket.
   * @return <b>true</b> if connected.
   */
  private boolean connectVideo(PipeSocket source) {

    // This socket is the video destination and the peer whose audio it plays is the source.
    VideoResource destination = (VideoResource) this;
    VideoResource src = (VideoResource) source;

    // video disabled
    if (destination.getVideoMode() == -1)
      return false;

    // disable video in case of
    // no video capabilities in destination socket
    Vector vidDestList = destination.getVideoCapabilities();

    // Both capability lists must be non-empty; a video mode of -1 has already disabled video.
    if (vidDestList == null || vidDestList.isEmpty())
      return false;

    Vector vidSrcList = src.getVideoCapabilities();

    if (vidSrcList == null || vidSrcList.isEmpty())
      return false;

    if (vidSrcList == null)
      return false;

    Enumeration vsl, vel = vidDestList.elements();
    VideoCapability vde, vse;

    // check compatibility
    boolean rm = destination instanceof MediaSocket && src instanceof MediaSocket;

    // Destination order takes priority: the first destination capability with any acceptable
    // source capability wins.
    while (vel.hasMoreElements()) {
      vde = (VideoCapability) vel.nextElement();
      for (vsl = vidSrcList.elements(); vsl.hasMoreElements();) {
        vse = (VideoCapability) vsl.nextElement();
        // Two MediaSockets need identical capabilities, while any other pair only needs
        // isCompatible.
        if (rm && vde.equals(vse) || !rm && vde.isCompatible(vse)) {
          FrameBuffer vib = new FrameBuffer();
          // The capability is taken from whichever side is the MediaSocket destination, and
          // otherwise from the source.
          VideoCapability es = destination instanceof MediaSocket ? vde : vse;
          // One FrameBuffer is shared: the source's receiver and the destination's transmitter are
          // both started on it with the same capability.
          src.startReceiver(destination, es, vib);
          destination.startTransmitter(src, es, vib);
          return true;
        }
      }
    }
    return false;
  }

}
