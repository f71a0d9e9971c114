/*
 * Abstract media port that negotiates codecs and media addresses with one peer MediaSocket.
 * setEndpoint loads the endpoint's capability and parameter arrays. route and setRoutedSocket
 * choose a peer and decide whether this side only passes the peer's media addresses through
 * (signallingOnly) or terminates media itself (fullRouting). An address given to setMediaAddress
 * on one side reaches the peer's remoteMediaDefined, which fills localOpen or localOpenAck and
 * wakes any thread blocked in getMediaAddress through the two Sync objects. clear resets all
 * per-call state and releases those waiters.
 */
package com.smile.telephony;

import com.smile.telephony.video.VideoResource;

import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import smile.util.ResourceStore;
import smile.util.Sync;

public abstract class MediaSocket extends PipeSocket {
  protected String                 portName     = null;
  protected MediaEndpoint          endpoint     = null;

  /**
   * Filled by setLocalParameters: indexes 2 to 4 hold timeouts in milliseconds and index 5 holds
   * flag bits.
   */
  protected int[]                  parameters;
  protected int[]                  capabilities;
  /**
   * While signallingOnly, localOpen and localOpenAck copy the peer's remoteOpen and remoteOpenAck;
   * the remote pair is set by this side's setMediaAddress.
   */
  protected String                 localOpen    = null;
  protected String                 localOpenAck = null;
  protected String                 remoteOpen   = null;
  protected String                 remoteOpenAck= null;
  /**
   * Peer link, kept on each side separately; replacing it calls clearSocket on the old peer so
   * that peer drops its back-reference.
   */
  protected MediaSocket            socket = null;
  /**
   * Configured mode from the parameters; signallingOnly is the per-call state that routing to a
   * Mixer or another peer can switch off.
   */
  protected boolean                sigMode = false;
  protected boolean                reopenRTPAllowed = false;
  protected boolean                changeReceiverReq = false;
  protected boolean                allowLocalDirect = false;
  protected boolean                transcoding = true;

  /**
   * openSync is signalled when localOpen may have changed and openAckSync when localOpenAck may
   * have; waiters stop early on any signal.
   */
  private Sync                     openSync = new Sync();
  private Sync                     openAckSync = new Sync();
                                   
  /**
   * T1 bounds the wait for a peer and T3 the wait for the peer's address in getMediaAddress;
   * setLocalParameters overwrites these defaults.
   */
  protected int                    T1 = 5000;
  protected int                    T2 = 15000;
  protected int                    T3 = 5000;
  protected boolean                signallingOnly = false;
  protected boolean                sigOnlyAddress = false;
  protected boolean                allowMediaConnect = false;
  protected boolean                symnat = true;

  
  /**
   * Both tables map a payload key (payload bits 8 to 15 plus flag bit 16) to a full capability
   * word; the remote one is filled only by setMediaParameters.
   */
  protected Hashtable localCapabilitiesInfo = new Hashtable();
  protected Hashtable remoteCapabilitiesInfo = new Hashtable();
  protected boolean accepted = false;
  /**
   * Zero means no capability has been chosen yet.
   */
  protected int preferredCapability = 0;
  protected Vector acceptedCapabilities = new Vector();
  protected Vector localCryptoCapabilities;
  protected Vector remoteCryptoCapabilities;
  protected String tsmCryptoParameters;
  protected String rcvCryptoParameters;
  protected byte[] cryptokey;

  protected Vector localVideoCryptoCapabilities;
  protected Vector remoteVideoCryptoCapabilities;
  protected String tsmVideoCryptoParameters;
  protected String rcvVideoCryptoParameters;

  public void setName(String n) {
    portName = n;
  }

  public String getName() {
    return portName;
  }

  public String getPortId() {
    return portName;
  }

  /**
   * setProperties ignores its map and reloads both arrays from this endpoint, so the endpoint must
   * be set before setProperties is called.
   */
  public void setEndpoint(MediaEndpoint ep) {
    endpoint = ep;
    setProperties(null);
  }

  public MediaEndpoint getEndpoint() {
    return endpoint;
  }

  public void setProperties(Map map) {
    setLocalCapabilities(endpoint.getCapabilities());
    setLocalParameters(endpoint.getParameters());
  }

  public Map getProperties() {
    return endpoint.getProperties();
  }

  protected int getMinJitter() {
    return endpoint.getMinJitter();
  }

  protected int getMaxJitter() {
    return endpoint.getMaxJitter();
  }

  public InetAddress getServerAddress() {
    return endpoint.serverAddress;
  }

  /**
   * A null array falls back to the endpoint's list. Example: capability 0x00010812 is stored under
   * key 0x00010800, which is payload 8 with the flag bit set.
   */
  protected void setLocalCapabilities(int[] caps) {
    capabilities = caps != null ? caps : endpoint.getCapabilities();
    localCapabilitiesInfo.clear();
    for (int i = 0; i < capabilities.length; i++) {
      localCapabilitiesInfo.put(capabilities[i] & 0x0001ff00, capabilities[i]);
    }
  }

  /**
   * Bits of parameters[5]: 0x03 signalling mode, 0x04 turns buffering on, and 0x20, 0x200, 0x800
   * and 0x2000 each turn off their feature when set. Example: 0x2005 gives mode 1, buffering on
   * and transcoding off.
   */
  protected void setLocalParameters(int[] prms) {
    parameters = prms != null ? prms : endpoint.getParameters();
    T1 = parameters[2];
    T2 = parameters[3];
    T3 = parameters[4];
    setSignallingMode(parameters[5] & 0x03);
    buffering = (parameters[5] & 0x04) != 0;
    allowMediaConnect = (parameters[5] & 0x0020) == 0;
    transdigmode = (parameters[5] & 0x0200) == 0;
    symnat = (parameters[5] & 0x0800) == 0;
    transcoding = (parameters[5] & 0x2000) == 0;
  }

  /**
   * Any nonzero mode passes addresses through; only mode 3 also lets RTP be reopened after the
   * call is accepted.
   */
  protected void setSignallingMode(int mode) {
    signallingOnly = sigMode = (mode != 0);
    reopenRTPAllowed = (mode == 3);
  }

  public boolean isMediaConnectAllowed() {
    return allowMediaConnect;
  }

  /**
   * Mode bit 1 sets up routing. A different MediaSocket is made to route back to this one. A Mixer
   * forces this side to terminate media, and a receiver change is requested if it was passing
   * addresses through.
   */
  public boolean route(Resource b, int mode) {
    if ((mode & 1) != 0) {
      if (b instanceof MediaSocket && b != socket) {
	((MediaSocket)b).setRoutedSocket(this);
      } else 
      if (b instanceof Mixer) {
	if (socket != null) {
	  socket.clearSocket(this);
	  socket = null;
	}
	changeReceiverReq = signallingOnly;
	signallingOnly = false;
	fullRouting = true;
	localOpen = localOpenAck = null;
      }
    } 
    return super.route(b, mode);
  }

  /**
   * A non-MediaSocket target means full routing. A new MediaSocket replacing a current one takes
   * the switching branch, which skips the codec check. Otherwise the codec check and the
   * pass-through decision below run.
   */
  public boolean setRoutedSocket(RouteSocket p) {
    if (p == null)
      return false;

    if (!(p instanceof MediaSocket)) {
      if (socket != null) {
	socket.clearSocket(this);
	socket = null;
      }
      signallingOnly = false;
      fullRouting = true;
      localOpen = localOpenAck = null;
      return true;

    } else {

      if (socket != null && socket != p) { // target switching
        socket.clearSocket(this);
        socket = (MediaSocket) p;
	// Pass-through survives the switch only if both sides are in signalling mode and the new peer
	// has not been accepted yet or may reopen RTP.
	boolean newmode = sigMode && socket instanceof MediaSocket && 
			  socket.sigMode && 
			 (!socket.accepted || socket.reopenRTPAllowed);
	changeReceiverReq = signallingOnly || newmode;
	signallingOnly = newmode;
        if (signallingOnly) {
          localOpen = socket.remoteOpen;
          localOpenAck = socket.remoteOpenAck;
        } else {
          localOpen = localOpenAck = null;
        }
	fullRouting = !signallingOnly;
	allowLocalDirect = false;

        return true;

      } else
      if (!accepted && localOpenAck != null && !reopenRTPAllowed) {
        return false;
      }

      // without transcoding both sides need a common codec
      if (!transcoding || !((MediaSocket) p).transcoding) {

	boolean found = false;
        Hashtable info = ((MediaSocket)p).remoteCapabilitiesInfo;
        if (info.isEmpty())
	  info = ((MediaSocket)p).localCapabilitiesInfo;
	for (Enumeration en = localCapabilitiesInfo.keys(); en.hasMoreElements();) {
	  Integer key = (Integer) en.nextElement();
	  if (info.containsKey(key.intValue() | 0x00010000) || 
	      info.containsKey(key.intValue() & 0x0000ff00)) {
	    found = true;
	    break;
	  }
	}

	if (!found)
	  return false;
      }

      // Pass-through needs both sides in signalling mode, each either not yet accepted or allowed
      // to reopen RTP.
      signallingOnly = sigMode && (!accepted || reopenRTPAllowed);
      socket = (MediaSocket) p;
      signallingOnly = signallingOnly && 
		       socket.sigMode && 
		       (!socket.accepted || socket.reopenRTPAllowed);

      if (signallingOnly) {
	localOpen = socket.remoteOpen;
	localOpenAck = socket.remoteOpenAck;
      } else {
	localOpen = localOpenAck = null;
	// Releases threads waiting in getMediaAddress, because no peer address will be forwarded in
	// full-routing mode.
	openSync.doNotification();
	openAckSync.doNotification();
      }
      fullRouting = !signallingOnly;
      changeReceiverReq = false;
      allowLocalDirect = false;

      return true;
    }
  }

  protected void clear() {
    changeReceiverReq = false;
    allowLocalDirect = false;
    signallingOnly = false;
    accepted = false;
    if (socket != null)
      try {
        socket.clearSocket(this);
      } catch(Exception e) {}
    socket = null;
    localOpen = localOpenAck = null;
    remoteOpen = remoteOpenAck = null;
    preferredCapability = 0;
    fullRouting = true;
    sigOnlyAddress = false;
    transcoding = true;

    acceptedCapabilities.clear();
    remoteCapabilitiesInfo.clear();
    cryptokey = null;
    tsmCryptoParameters = rcvCryptoParameters = null;
    localCryptoCapabilities = remoteCryptoCapabilities = null;
    rcvVideoCryptoParameters = tsmVideoCryptoParameters = null;
    localVideoCryptoCapabilities = remoteVideoCryptoCapabilities = null;

    openSync.doNotification();
    openAckSync.doNotification();
  }

  protected void clearSocket(RouteSocket p) {
    // Acts only for the current peer, so an older peer cannot unlink a newer one.
    if (socket == p) {
      localOpen = localOpenAck = null;
      socket = null;
      sigOnlyAddress = false;
      openSync.doNotification();
    }
  }

  protected void onAcceptCall() {
    // Accepting with no peer ends pass-through; with a peer, accepted stays false.
    if (socket == null) {
      accepted = true;
      signallingOnly = false;
      openSync.doNotification();
    }
  }

  protected boolean isMediaAddressReady(boolean trans) {
    if (!signallingOnly)
      return true;

    // With no peer the NullPointerException is swallowed and the previous values are checked
    // instead.
    try {
      localOpen = socket.remoteOpen;
      localOpenAck = socket.remoteOpenAck;
    } catch(NullPointerException e) {
    }
  
    // trans true also requires the ack address, not just the open address.
    return localOpen != null && (!trans || localOpenAck != null);
  }

  /**
   * dir true asks for the open address and false for the ack address. Worst-case block is T1 then
   * T3 (10 s with the defaults). Returns null outside pass-through.
   */
  protected String getMediaAddress(boolean dir) {
    if (!sigMode)
      return null;

    if (socket == null && signallingOnly)
      openSync.waitForNotification(T1);

    if (socket != null && signallingOnly) {
      try {
        if (dir) {
          localOpen = socket.remoteOpen;
          if (localOpen == null)
            openSync.waitForNotification(T3);
          localOpen = socket.remoteOpen;
          return localOpen;
                  
        } else {
          localOpenAck = socket.remoteOpenAck;
          if (localOpenAck == null)
            openAckSync.waitForNotification(T3);
          localOpenAck = socket.remoteOpenAck;
          return localOpenAck;
        }

      } catch(Exception e) {
        return null;
      }

    } else
      return null;
  }

  /**
   * Direction bit 1 sets the open address and bit 2 the ack address, so 3 sets both. The peer
   * receives this side's preferredCapability together with the address.
   */
  protected void setMediaAddress(String proxy, int direction) {
    if ((direction & 1) != 0)
      remoteOpen = proxy;
    if ((direction & 2) != 0)
      remoteOpenAck = proxy;
    if (socket != null) {
      allowLocalDirect = socket.allowLocalDirect;
      socket.remoteMediaDefined(proxy, direction, this.preferredCapability);
    }
  }

  protected void remoteMediaDefined(String address, int direction, int preferredCapability) {
    toLog(" remoteMediaDefined=" + address +
	 " dir=" + direction +
	 " signallingOnly=" + signallingOnly +
	 " reopenRTPAllowed=" + reopenRTPAllowed +
	 " localOpenAck=" + localOpenAck +
	 " remoteOpenAck=" + remoteOpenAck);

    // The preferred capability is recorded even when the address is not used below.
    this.preferredCapability = preferredCapability;
    if (!signallingOnly) {
      return;
    }
    if ((direction & 2) != 0) {
      // A changed ack address after one was already set, with reopening allowed, requests a
      // receiver change. Local direct is allowed when the text before ':' matches: "hostA:4000"
      // against "hostA:5000" sets it.
      if (!address.equals(localOpenAck)) {
        if (localOpenAck != null && reopenRTPAllowed) {
          changeReceiverReq = true;
          if (remoteOpenAck != null) {
  	    if (remoteOpenAck.substring(0, remoteOpenAck.indexOf(':')).equals
		(localOpenAck.substring(0, localOpenAck.indexOf(':'))))
	      allowLocalDirect = true;
	  }
	}
      }
      localOpenAck = address;
      openAckSync.doNotification();
    }
    if ((direction & 1) != 0) {
      localOpen = address;
      openSync.doNotification();
    }
  }

  protected void setLocalMediaAddress(boolean sig) {
    // Sets the peer's signallingOnly directly; sigOnlyAddress makes the crypto getters return the
    // peer's remote lists.
    sigOnlyAddress = sig;
    if (socket != null)
      socket.signallingOnly = sig;
  }

  public boolean mediaAddressChanged(String address) {
    // Only with a peer that may reopen RTP: both own addresses are replaced and the peer is asked
    // to redefine media.
    if (socket != null && reopenRTPAllowed) {
      remoteOpen = remoteOpenAck = address;
      socket.redefineMedia();
      return true;
    } else
      return false;
  }

  /**
   * Base version refuses; subclasses can override it to act on mediaAddressChanged.
   */
  public boolean redefineMedia() {
    return false;
  }

  protected Hashtable getCallCapabilitiesInfo() {
    // Requires a peer; a null socket throws here.
    return socket.remoteCapabilitiesInfo;
  }

  protected boolean isMediaRouting() {
    // True until both ack addresses are known.
    return localOpenAck == null || remoteOpenAck == null;
  }

  protected void setMediaRouting() {
    // Drops pass-through addresses on both sides of the link.
    localOpen = localOpenAck = null;
    if (socket != null)
      socket.localOpen = socket.localOpenAck = null;
  }

  protected void setMediaParameters(int payload, boolean sup, int qos) {
    setMediaParameters(payload, sup, qos, 0);
  }

  /**
   * Takes the first local capability with this payload. Example: payload 8, capability 0x0814, sup
   * true, qos 0 stores key 0x10800 with value 0x10814. An unknown payload records nothing.
   * Repeated calls append the same capability again.
   */
  protected void setMediaParameters(int payload, boolean sup, int qos, int locpref) {
    int payloadType = 0;
    for (int i = 0; i < capabilities.length; i++) {
      if (payload == ((capabilities[i] >> 8) & 0xff)) {
	payloadType = capabilities[i] & 0x0000ff00;
	if (sup)
	  payloadType |= 0x00010000;
	int value = payloadType + (qos != 0 ? qos : capabilities[i] & 0x000000ff);
	remoteCapabilitiesInfo.put(payloadType, value);
	int cap = capabilities[i];
	// The first match becomes preferred unless a later call matches locpref exactly.
	if (preferredCapability == 0 || capabilities[i] == locpref)
	  preferredCapability = cap;
	acceptedCapabilities.add(cap);
	break;
      }
    }
    toLog(" cap=(" + capabilitiesToString() + ") setMediaParameters codecid=" + payload + 
          " ssup=" + sup + " pSize=" + qos + " pref=" + preferredCapability +
          " acceptedCapabilities=" + acceptedCapabilities);
  }

  protected void setPreferredCapability(int payload) {
    // Already preferred, or a payload not in the local list, leaves preferredCapability unchanged.
    if (payload == ((this.preferredCapability >> 8) & 0xff)) {
      return;
    }
    for (int i = 0; i < capabilities.length; i++) {
      if (payload == ((capabilities[i] >> 8) & 0xff)) {
        preferredCapability = capabilities[i];
	break;
      }
    }
  }

  protected void clearAcceptedCapabilities() {
    acceptedCapabilities.clear();
    preferredCapability = 0;
  }
      
  protected int getCapability(int payload) {
    for (int i = 0; i < capabilities.length; i++) {
      if (payload == ((capabilities[i] >> 8) & 0xff)) {
	return capabilities[i];
      }
    }
    // Zero means not found, the same value used for no preferred capability.
    return 0;
  }

  protected int getPreferredCapability() {
    return this.preferredCapability;
  }

  protected void removeMediaParameters(int payload) {
    // Only the low byte of payload is used, and both flag variants are removed from both tables;
    // acceptedCapabilities is not touched.
    payload = (payload & 0x000000ff) << 8;
    localCapabilitiesInfo.remove(new Integer(payload));
    localCapabilitiesInfo.remove(new Integer(0x00010000 | payload));
    remoteCapabilitiesInfo.remove(new Integer(payload));
    remoteCapabilitiesInfo.remove(new Integer(0x00010000 | payload));
  }

  protected Vector getAcceptedCapabilities() {
    // Entries with the peer's preferred payload are moved to the front of the stored vector
    // itself, so the new order persists.
    if (socket != null && socket.preferredCapability != 0) {
      int prefCap = socket.preferredCapability;
      for (int i = 0; i < acceptedCapabilities.size(); i++) {
        int cap = ((Integer)acceptedCapabilities.elementAt(i)).intValue();
        if ((cap & 0x0000ff00) == (prefCap & 0x0000ff00)) {
          acceptedCapabilities.removeElementAt(i);
	  acceptedCapabilities.insertElementAt(cap, 0);
	}
      }
    }
    return acceptedCapabilities;
  }

  /**
   * Builds the offer for the peer from three lists. caps holds codecs the peer's remote side
   * knows, taking the peer's value unless buffering. caps1 holds codecs only in the peer's own
   * list, and caps2 codecs in neither. Without a peer or known remote codecs the full local list
   * is returned.
   */
  protected int[] getOfferedCapabilities() {
    if (socket != null && !socket.remoteCapabilitiesInfo.isEmpty()) {
      Vector caps = new Vector();
      Vector caps1 = new Vector();
      Vector caps2 = new Vector();
      int fax = 0;

      for (int i = 0; i < capabilities.length; i++) {
        int c = capabilities[i] & 0x0001ff00;
        // The capability with key 25088 is held back and appended last.
        if (c == 25088) {
	  fax = capabilities[i];
	} else {
          Object cap = socket.remoteCapabilitiesInfo.get(new Integer(c));
	  if (cap == null) {
	    if ((c & 0x00010000) != 0) 
	      cap = socket.remoteCapabilitiesInfo.get(new Integer(c & 0xff00));
	    else 
	      cap = socket.remoteCapabilitiesInfo.get(new Integer(c | 0x00010000));
	  }

	  if (cap == null) {
            boolean f = false;
	    for (int j = 0; j < socket.capabilities.length; j++)
	      if ((socket.capabilities[j] & 0x0000ff00) == (c & 0x0000ff00)) {
                caps1.addElement(new Integer(socket.capabilities[j]));
                f = true;
		break;
	      }
	    if (!f)
	      caps2.addElement(new Integer(capabilities[i]));
	    continue;
	  }

	  caps.addElement(buffering ? capabilities[i] : ((Integer)cap).intValue());
	}
      }

      for (Enumeration en = caps1.elements(); en.hasMoreElements();)
	caps.addElement(en.nextElement());

      // With no common codec, only a full-routing side still offers its whole local list; caps2
      // alone never counts as common.
      if (caps.isEmpty()) {
        if (signallingOnly || !fullRouting)
          return null;
        else
          return capabilities;
      }

      for (Enumeration en = caps2.elements(); en.hasMoreElements();)
	caps.addElement(en.nextElement());

      if (fax != 0)
        caps.addElement(new Integer(fax));

      // prefer socket's preferredCapability 
      Integer prefCap = new Integer(socket.preferredCapability);
      if (caps.removeElement(prefCap))
        caps.insertElementAt(prefCap, 0);
  
      int[] callCapabilities = new int[caps.size()];
      for (int i = 0; i < callCapabilities.length; i++)
          callCapabilities[i] = ((Integer)caps.elementAt(i)).intValue();
      return callCapabilities;

    } else 
      return capabilities;
  }
  
  /**
   * Order of lookup: the peer's remote entry without the flag, then with it (payload 8 gives keys
   * 0x0800 and 0x10800), then the local list; 0 if none.
   */
  protected int getCapabilityInfo(int payload) {
    if (socket != null) {
      int key = payload << 8;
      Integer cap = (Integer) socket.remoteCapabilitiesInfo.get(new Integer(key));
      if (cap != null)
	return cap.intValue();

      cap = (Integer) socket.remoteCapabilitiesInfo.get(new Integer(key | 0x00010000));
      if (cap != null)
	return cap.intValue();
    }

    for (int i = 0; i < capabilities.length; i++)
      if (payload == ((capabilities[i] >> 8) & 0xff))
	return capabilities[i];
    return 0;
  }
      
  public abstract String getCodec();

  public abstract int getPacketsSent();
  public abstract int getOctetsSent();
  public abstract int getPacketsReceived();
  public abstract int getOctetsReceived();
  public abstract int getPacketsLost();
  public abstract int getJitter();
  public abstract int getJitterMax();
  public abstract int getPacketsSentLost();
  public abstract int getJitterFarEnd();
  public abstract int getDelay();
  public abstract int getDelayMax();

  public abstract void forceDisconnect();

  public Hashtable getCallInfo() {
    Hashtable info = new Hashtable();

    // Only the part before ':' is reported; with no remote address the table is empty.
    if (remoteOpen != null) {
      info.put("cti.MediaAddress", 
               remoteOpen.substring(0, remoteOpen.indexOf(":")));
    }

    return info;
  }

  protected void setLocalCryptoCapabilities() {
    localCryptoCapabilities = endpoint.getCryptoCapabilities();
    // Video resources get the same endpoint list for their video crypto field.
    if (this instanceof VideoResource)
      localVideoCryptoCapabilities = endpoint.getCryptoCapabilities();
  }

  protected Vector getLocalCryptoCapabilities() {
    // Pass-through reuses the peer's remote list; after negotiation only the chosen line is
    // offered.
    if (sigOnlyAddress)
      return socket.remoteCryptoCapabilities;
    else {
      if (tsmCryptoParameters != null) {
	Vector v = new Vector();
	v.add(tsmCryptoParameters);
	return v;
      }
      return localCryptoCapabilities;
    }
  }

  /**
   * Each remote line is read as tag, suite and rest. The first whose suite occurs in a local line
   * wins. Example: remote "1 S inline:a" with local "2 S inline:b" gives "1 S inline:b". No match
   * leaves the parameters unchanged.
   */
  protected void setRemoteCryptoCapabilities(Vector caps) {
    if (caps == null || localCryptoCapabilities == null)
      return;

    remoteCryptoCapabilities = caps;
    for (Enumeration en = remoteCryptoCapabilities.elements(); en.hasMoreElements();) {
      String capability = (String) en.nextElement();
      // Lines without a second space are skipped.
      int n = capability.indexOf(' ');
      if (n != -1) {
	String tag = capability.substring(0, n);
	String cap = capability.substring(n+1);
	n = cap.indexOf(' ');
	if (n != -1) {
	  cap = cap.substring(0, n).trim();
          for (int i = 0; i < localCryptoCapabilities.size(); i++) {
	    String localCap = (String) localCryptoCapabilities.elementAt(i);
	    int c = localCap.indexOf(cap);
	    if (c != -1) {
	      String capkey = localCap.substring(c);
	      tsmCryptoParameters = tag + " " + capkey;
	      rcvCryptoParameters = capability;
	      return;
	    }
	  }
	}
      }
    } 
  }

  /**
   * Video counterpart of getLocalCryptoCapabilities, using the video fields.
   */
  protected Vector getLocalVideoCryptoCapabilities() {
    if (sigOnlyAddress)
      return socket.remoteVideoCryptoCapabilities;
    else {
      if (tsmVideoCryptoParameters != null) {
	Vector v = new Vector();
	v.add(tsmVideoCryptoParameters);
	return v;
      }
      return localVideoCryptoCapabilities;
    }
  }

  /**
   * Same matching as setRemoteCryptoCapabilities, applied to the video lists.
   */
  protected void setRemoteVideoCryptoCapabilities(Vector caps) {
    if (caps == null || localVideoCryptoCapabilities == null)
      return;

    remoteVideoCryptoCapabilities = caps;
    for (Enumeration en = remoteVideoCryptoCapabilities.elements(); en.hasMoreElements();) {
      String capability = (String) en.nextElement();
      int n = capability.indexOf(' ');
      if (n != -1) {
	String tag = capability.substring(0, n);
	String cap = capability.substring(n+1);
	n = cap.indexOf(' ');
	if (n != -1) {
	  cap = cap.substring(0, n).trim();
          for (int i = 0; i < localVideoCryptoCapabilities.size(); i++) {
	    String localCap = (String) localVideoCryptoCapabilities.elementAt(i);
	    int c = localCap.indexOf(cap);
	    if (c != -1) {
	      String capkey = localCap.substring(c);
	      tsmVideoCryptoParameters = tag + " " + capkey;
	      rcvVideoCryptoParameters = capability;
	      return;
	    }
	  }
	}
      }
    } 
  }

  private String capabilitiesToString() {
    // Space-separated decimal capability words, used only in the setMediaParameters log line.
    String result = "";
    for (int i = 0; i < capabilities.length; i++)
      result += capabilities[i] + " ";
    return result;
  }

  public void toLog(String line) {
    // Prefixes each line with the port name so log lines can be told apart by port.
    ResourceStore.toLog(portName + ": " + line);
  }

}
