package com.smile.telephony;

import com.smile.net.StunClient;
import com.smile.telephony.rtp.RTP;
import com.smile.telephony.rtp.SRTP;
import com.smile.telephony.video.VideoSocket;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

import smile.util.ResourceStore;

/**
 * Base of the protocol endpoints (SipEndpoint): holds the settings shared by its media ports
 * (capabilities, parameters, jitter bounds, SRTP, STUN, local address) and opens their RTP
 * sessions.
 */
public abstract class MediaEndpoint {

  /** Default STUN port */
  public static final int STUN_PORT = StunClient.DEFAULT_UDP_PORT;

  /** First and last port of the RTP port range */
  public static final int RTP_PORT_MIN = 16384;
  public static final int RTP_PORT_MAX = 32766;

  protected String name;
  protected Map properties = new Hashtable();
  protected int[] capabilities;
  protected int[] parameters;
  /** Number of ports; at least 1 as it divides the endpoint bandwidth */
  protected int channels = 1;
  protected String gateway = "";
  protected String outboundRouter;
  protected String productName = "";
  protected DeviceListener listener;
  protected InetAddress serverAddress;

  private Vector ports = new Vector();
  private InetAddress bindAddress;
  private boolean secure;
  private int minJitter = -1;
  private int maxJitter = 960;
  private int socketTimeout;
  private String certAlias;
  private InetAddress stunAddress;
  private int stunPort;
  private boolean stunUsable;
  private InetAddress natAddress;
  private Random random = new Random();

  public String getName() {
    return name;
  }

  public abstract int getProtocolId();

  public abstract String getDefaultPortName();

  public abstract int[] getDefaultParameters();

  public abstract int[] getDefaultCapabilities();

  public abstract int getListenerPort();

  public abstract String getRegistrationId();

  public abstract String getRegistrationAddress();

  public abstract void cancelRegistration(boolean unreg);

  public abstract void updateRegistration();

  public abstract String getFeatureServerAlias();

  /**
   * Merges props into the endpoint properties and takes capabilities ("h323.capabilities"),
   * parameters ("h323.parameters") and the product name ("h323.application_name" and
   * "h323.application_version") from them.
   */
  public void setProperties(Map props) throws Exception {
    if (props != null) {
      for (Iterator it = props.entrySet().iterator(); it.hasNext();) {
        Map.Entry e = (Map.Entry) it.next();
        if (e.getKey() != null && e.getValue() != null)
          properties.put(e.getKey(), e.getValue());
      }
    }
    Object caps = properties.get("h323.capabilities");
    setCapabilities(caps instanceof int[] ? (int[]) caps : null);
    Object prms = properties.get("h323.parameters");
    parameters = prms instanceof int[] ? (int[]) prms : getDefaultParameters();
    Object pn = properties.get("h323.application_name");
    if (pn != null) {
      Object pv = properties.get("h323.application_version");
      productName = pv != null ? pn + " " + pv : pn.toString();
    }
  }

  public Map getProperties() {
    return properties;
  }

  public Object getProperty(String key) {
    return properties.get(key);
  }

  public void setProperty(String key, Object value) {
    if (value == null)
      properties.remove(key);
    else
      properties.put(key, value);
  }

  public int[] getCapabilities() {
    if (capabilities == null)
      capabilities = getDefaultCapabilities();
    return capabilities;
  }

  /**
   * Sets the capabilities (null restores the defaults) and hands them to the ports.
   */
  public void setCapabilities(int[] caps) {
    capabilities = caps != null ? caps : getDefaultCapabilities();
    for (int i = 0; i < ports.size(); i++)
      ((MediaSocket) ports.elementAt(i)).setLocalCapabilities(null);
  }

  public int[] getParameters() {
    if (parameters == null)
      parameters = getDefaultParameters();
    return parameters;
  }

  /**
   * Parameter word 6 holds the endpoint flags; flag 1 forwards received DTMF signals other than
   * digits to the routed socket too.
   */
  public boolean checkFlag(int flag) {
    int[] prms = getParameters();
    return prms.length > 6 && (prms[6] & flag) != 0;
  }

  /** Smallest jitter buffer (ms): set, or else parameter word 1 */
  public int getMinJitter() {
    if (minJitter >= 0)
      return minJitter;
    int[] prms = getParameters();
    return prms.length > 1 ? prms[1] : 0;
  }

  public void setMinJitter(int value) {
    minJitter = value;
  }

  public int getMaxJitter() {
    return maxJitter;
  }

  public void setMaxJitter(int value) {
    maxJitter = value;
  }

  /** RTP inactivity timeout in milliseconds, 0 for none */
  public int getSocketTimeout() {
    return socketTimeout;
  }

  public void setSecure(boolean secure) {
    this.secure = secure;
  }

  /**
   * SDP crypto lines with fresh keys when the endpoint is secure, else null (no SRTP).
   */
  public Vector getCryptoCapabilities() {
    return secure ? SRTP.getCapabilities() : null;
  }

  public String getCertAlias() {
    return certAlias;
  }

  public String getRouterAddress() {
    return outboundRouter;
  }

  public DeviceListener getDeviceListener() {
    return listener;
  }

  public void setDeviceListener(DeviceListener listener) {
    this.listener = listener;
  }

  /**
   * Sets the local address the media sockets bind to ("0.0.0.0" for all).
   */
  public void setAddress(String address) {
    try {
      bindAddress = InetAddress.getByName(address == null || address.length() == 0 ? "0.0.0.0" : address);
    } catch (UnknownHostException e) {
      ResourceStore.error("setAddress " + address + ": " + e);
      bindAddress = null;
    }
  }

  /**
   * Sets the server ("host[:port]") used as the fallback media destination.
   */
  public void setServerAddress(String address) throws UnknownHostException {
    serverAddress = InetAddress.getByName(hostOf(address));
  }

  public void addPort(MediaSocket port) {
    if (port.getName() == null)
      port.setName(getDefaultPortName() + ports.size());
    if (name == null)
      name = getDefaultPortName();
    getCapabilities();
    getParameters();
    ports.addElement(port);
    channels = ports.size();
    port.setEndpoint(this);
  }

  /**
   * Sets the STUN server ("host[:port]", null or "" for none) and asks it for the mapped address
   * of a local socket. STUN is usable when it answers; NAT is usable when the mapped address is
   * not the local one.
   */
  public void discoverStun(String server) throws Exception {
    stunUsable = false;
    natAddress = null;
    stunAddress = null;
    if (server == null || server.trim().length() == 0)
      return;
    server = server.trim();
    stunPort = portOf(server, STUN_PORT);
    stunAddress = InetAddress.getByName(hostOf(server));
    DatagramSocket socket = new DatagramSocket(0, getBindAddress());
    try {
      StunClient stun = new StunClient(socket);
      stun.sendRequest(stunAddress, stunPort);
      String mapped = stun.getReturnAddress();
      if (mapped == null)
        throw new java.io.IOException("no answer from STUN server " + server);
      stunUsable = true;
      InetAddress local = getLocalInetAddress(stunAddress.getHostAddress(), false);
      InetAddress ma = InetAddress.getByName(mapped);
      if (!ma.equals(local))
        natAddress = ma;
    } finally {
      socket.close();
    }
  }

  public boolean isStunUsable() {
    return stunUsable;
  }

  public boolean isNatUsable() {
    return natAddress != null;
  }

  public InetAddress getStunAddress() {
    return stunAddress;
  }

  public int getStunPort() {
    return stunPort;
  }

  /**
   * Local address used to reach remoteHost ("host[:port]"); with mapped, the NAT address found
   * by STUN when the remote is not on a private network.
   */
  public InetAddress getLocalInetAddress(String remoteHost, boolean mapped) throws UnknownHostException {
    InetAddress remote = remoteHost == null || remoteHost.length() == 0 ? null
        : InetAddress.getByName(hostOf(remoteHost));
    if (mapped && natAddress != null && remote != null && !isPrivate(remote))
      return natAddress;
    InetAddress bind = getBindAddress();
    if (!bind.isAnyLocalAddress())
      return bind;
    if (remote != null) {
      if (remote.isLoopbackAddress())
        return remote;
      try (DatagramSocket ds = new DatagramSocket()) {
        ds.connect(remote, 9);
        InetAddress local = ds.getLocalAddress();
        if (local != null && !local.isAnyLocalAddress())
          return local;
      } catch (Exception e) {
      }
    }
    return InetAddress.getLocalHost();
  }

  public String getLocalAddress(String remoteHost, boolean mapped) {
    try {
      return getLocalInetAddress(remoteHost, mapped).getHostAddress();
    } catch (UnknownHostException e) {
      ResourceStore.error("getLocalAddress " + remoteHost + ": " + e);
      return getBindAddress().isAnyLocalAddress() ? InetAddress.getLoopbackAddress().getHostAddress()
          : getBindAddress().getHostAddress();
    }
  }

  /**
   * Address to publish in SDP for a session without a STUN address: the given local address, or
   * else the local address towards the media proxy if any, or else towards the remote host.
   */
  public String getLocalAddress(String remoteHost, String proxyAddr, String localAddr) {
    if (localAddr != null && localAddr.length() > 0 && !"0.0.0.0".equals(localAddr))
      return localAddr;
    if (proxyAddr != null && proxyAddr.length() > 0)
      return getLocalAddress(proxyAddr, false);
    return getLocalAddress(remoteHost, false);
  }

  /**
   * True when addr is on a network of one of the local interfaces.
   */
  public boolean hasDirectNetworkRoute(InetAddress addr) {
    if (addr == null)
      return false;
    if (addr.isLoopbackAddress() || addr.isLinkLocalAddress())
      return true;
    try {
      for (Enumeration en = NetworkInterface.getNetworkInterfaces(); en != null && en.hasMoreElements();) {
        NetworkInterface ni = (NetworkInterface) en.nextElement();
        for (InterfaceAddress ia : ni.getInterfaceAddresses())
          if (samePrefix(ia.getAddress(), addr, ia.getNetworkPrefixLength()))
            return true;
      }
    } catch (Exception e) {
    }
    return false;
  }

  /**
   * Opens an RTP session on a free even port whose next port (RTCP) is free too; null on failure.
   */
  public RTP createRTPSession(RTPMediaSocket media) {
    InetAddress bind = getBindAddress();
    for (int i = 0; i < 50; i++) {
      int port = findPortPair(bind);
      try {
        return new RTP(media, port, bind, 0);
      } catch (Exception e) {
        ResourceStore.toLog("createRTPSession port " + port + ": " + e);
      }
    }
    ResourceStore.error("createRTPSession: no free RTP port");
    return null;
  }

  /**
   * Opens the video socket of vs on a free even port whose next port (RTCP) is free too.
   */
  public void createRTPSession(VideoSocket vs, boolean symnat) {
    InetAddress bind = getBindAddress();
    for (int i = 0; i < 50; i++) {
      int port = findPortPair(bind);
      try {
        vs.createDatagramSocket(port, bind, 0, symnat);
        return;
      } catch (Exception e) {
        ResourceStore.toLog("createRTPSession video port " + port + ": " + e);
      }
    }
    ResourceStore.error("createRTPSession: no free video port");
  }

  private int findPortPair(InetAddress bind) {
    int port = 0;
    for (int i = 0; i < 100; i++) {
      port = RTP_PORT_MIN + 2 * random.nextInt((RTP_PORT_MAX - RTP_PORT_MIN) / 2);
      try (DatagramSocket a = new DatagramSocket(port, bind); DatagramSocket b = new DatagramSocket(port + 1, bind)) {
        return port;
      } catch (Exception e) {
      }
    }
    return port;
  }

  private InetAddress getBindAddress() {
    if (bindAddress == null)
      bindAddress = new InetSocketAddress(0).getAddress();
    return bindAddress;
  }

  private static boolean isPrivate(InetAddress addr) {
    return addr.isSiteLocalAddress() || addr.isLoopbackAddress() || addr.isLinkLocalAddress();
  }

  private static boolean samePrefix(InetAddress a, InetAddress b, int bits) {
    byte[] x = a.getAddress(), y = b.getAddress();
    if (x.length != y.length || bits <= 0)
      return false;
    for (int i = 0; i < x.length && bits > 0; i++, bits -= 8) {
      int mask = bits >= 8 ? 0xff : (0xff << (8 - bits)) & 0xff;
      if ((x[i] & mask) != (y[i] & mask))
        return false;
    }
    return true;
  }

  /** Host of "host", "host:port", "[v6]:port" or "v6" */
  private static String hostOf(String address) {
    if (address.startsWith("[")) {
      int e = address.indexOf(']');
      return e > 0 ? address.substring(1, e) : address;
    }
    int c = address.indexOf(':');
    return c > 0 && c == address.lastIndexOf(':') ? address.substring(0, c) : address;
  }

  private static int portOf(String address, int def) {
    int c = address.lastIndexOf(':');
    if (c < 0 || address.indexOf(':') != c && !address.startsWith("["))
      return def;
    try {
      return Integer.parseInt(address.substring(c + 1));
    } catch (NumberFormatException e) {
      return def;
    }
  }
}
