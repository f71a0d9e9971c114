package com.smile.telephony.sip;

import com.smile.telephony.rtp.RTP;
import com.smile.telephony.video.VideoCapability;

import java.io.LineNumberReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Helper class to parse RFC4566 Session Description Protocol.
 * 
 */
public class SdpInfo {
    public static final int SENDRECV = 0;
    public static final int SENDONLY = 1;
    public static final int RECVONLY = 2;
    public static final String KEY_MIN_PTIME = "minptime";
    public static final String KEY_MAX_PTIME = "maxptime";
    public static final String KEY_MAX_BITRATE = "maxaveragebitrate";
    private String version = "0";
    private String sessionName;
    private String sessionId;
    private String sessionVersion;
    private String originAddress;
    private String originName;
    private String phone;
    private String sessionInfo;
    private long startTime = 0;
    private long stopTime = 0;
    private String host;
    private int port = 0;
    private int bandwidth;
    private Vector capabilities;
    private HashMap capnumbers;
    private HashMap parameters;
    private boolean silenceSupp;
    private boolean g729b, g723a;
    private boolean faxTransferredTCF;
    private int amode = 0;
    
    private int dmode = -1;
    private int ptime = 0;
    private boolean dtmfrelay;
    // rfc2833 payload type.
    private int dtmfPayloadType = RTP.RFC2833;
    private Vector crypto;
    private Vector vcrypto;
    private Vector keyInfo;
    private Vector vcapabilities;
    private int vport = 0;
    private int vmode = -1;
    private String vprof;

    // NAT traversal
    private int natType = 0;

    /**
     * Constructor for creating a SdpInfo object for new connections;
     * 
     * @param sname Session Name
     * @param username User Name
     * @param address Address of the Origin
     */
    public SdpInfo(String sname, String username, String address) {
        this.parameters = new HashMap();
        this.capnumbers = new HashMap();
        this.sessionName = sname;
        this.originName = username;
        this.originAddress = address;

        this.sessionId = String.valueOf(System.currentTimeMillis() / 1000);
        this.sessionVersion = "1";
    }

    /**
     * Constructor for re-constructing the SdpInfo of an existing connection;
     * 
     * @param info Current connection info
     */
    public SdpInfo(SdpInfo info) {
        this.parameters = new HashMap();
        this.capnumbers = new HashMap();
        this.sessionName = info.sessionName;
        this.originName = info.originName;
        this.originAddress = info.originAddress;
        this.sessionId = info.sessionId;

        this.sessionVersion = 
                String.valueOf(Integer.parseInt(info.sessionVersion) + 1);
    }

    /**
     * Constructor for creating a SdpInfo from parsing a SDP content.
     * 
     * @param content the SDP Content
     * @throws Exception if error occurs while parsing the SDP content
     */
    public SdpInfo(byte[] content) throws Exception {
        this.capabilities = new Vector();
        this.capnumbers = new HashMap();
        this.parameters = new HashMap();
        LineNumberReader lnr = 
                new LineNumberReader(new StringReader(new String(content)));

        String line;
        int n;
        while ((line = lnr.readLine()) != null) {
            line = line.trim();
            if (line.startsWith("v=")) {
                this.version = line.substring(2);
            } else if (line.startsWith("s=")) {
                this.sessionName = line.substring(2);
            } else if (line.startsWith("b=")) {
                try {
                    this.bandwidth = Integer.parseInt(line.substring(5));
                } catch (Exception ignore) {
                }
            } else if (line.startsWith("p=")) {
                this.phone = line.substring(2);
            } else if (line.startsWith("i=")) {
                this.sessionInfo = line.substring(2);
            } else if (line.startsWith("o=")) {
                line = line.substring(2).trim();
                // o=name sessid sessver net_type addr_type addr
                n = line.indexOf(" ");
                if (n == -1) {
                    this.originName = line.substring(0);
                } else {
                    this.originName = line.substring(0, n);
                    int m = line.indexOf(" ", n + 1);
                    if (m == -1) {
                        this.sessionId = line.substring(n + 1);
                    } else {
                        this.sessionId = line.substring(n + 1, m);
                        n = line.indexOf(" ", m + 1);
                        if (n != -1) {
                            this.sessionVersion = line.substring(m + 1, n);
                            this.originAddress = line.substring(n + 1);
                        }
                    }
                }
            } else if (line.startsWith("t=")) {
                line = line.substring(2).trim();
                // t=start stop
                n = line.indexOf(" ");
                this.startTime = Long.parseLong(line.substring(0, n));
                this.stopTime = Long.parseLong(line.substring(n + 1));
            } else if (line.startsWith("c=")) { 
                line = line.trim();
                // c=nettype addrtype ipaddr
                line = line.substring(line.lastIndexOf(" ") + 1);
                if (!line.equals("0.0.0.0")) { // ignore the null address.
                    this.host = line;
                }
            } else if (line.startsWith("m=")) {
                parseMedia(line, lnr);
            } else if (line.startsWith("a=key-mgmt:")) {
                line = line.substring(11);
                addKeyInfo(line);
            } else if (line.startsWith("a=X-nat:")) {
                line = line.substring(8);
                n = line.indexOf(" ");
                if (n != -1) {
                    line = line.substring(0, n);
                }
                try {
                    this.natType = Integer.parseInt(line);
                } catch (Exception ignore) {
                }
            }
        }
    }

    private void parseMedia(String line, LineNumberReader lnr) throws Exception {
        if (line.startsWith("m=audio")) {
            parseAudio(line, lnr);
        } else if (line.startsWith("m=image")) {
            parseImage(line, lnr);
        } else if (line.startsWith("m=video")) {
            parseVideo(line, lnr);
        }
    }

    private void parseAudio(String line, LineNumberReader lnr) throws Exception {
        String s;
        int n;
        // m=audio <port> RTP/AVP <rtpmap> {rtpmap}*
        StringTokenizer stz = new StringTokenizer(line, " ");
        stz.nextToken();
        this.port = Integer.parseInt(stz.nextToken());

        if (stz.hasMoreTokens()) {
            stz.nextToken(); // skip profile.
        }

        // get codec capabilities.
        while (stz.hasMoreTokens()) {
            s = stz.nextToken();
            // skip payload types 97 and 98.
            if (s.equals("97") || s.equals("98")) {
                continue;
            }
            this.capabilities.addElement(s);
        }

        this.amode = SENDRECV;
        Hashtable rtpmap = new Hashtable();
        while ((line = lnr.readLine()) != null) {
            line = line.trim();

            // parse capability attributes.
            if (line.startsWith("a=silenceSupp:")) {
                line = line.substring(14);
                this.silenceSupp = line.startsWith("on");
            } else if (line.startsWith("a=sendonly")) {
                this.amode = SENDONLY;
            } else if (line.startsWith("a=recvonly")) {
                this.amode = RECVONLY;
            } else if (line.startsWith("a=ptime:")) {
                line = line.substring(8).trim();
                try {
                    this.ptime = Integer.parseInt(line);
                } catch (Exception ignore) {
                }

            } else if (line.startsWith("a=fmtp:4")) { // g.723
                line = line.substring(8); // fmtp:
                n = line.indexOf("annexa=");
                if (n != -1) {
                    this.g723a = line.charAt(n + 7) == 'y';
                }
            } else if (line.startsWith("a=fmtp:18")) { // g.729b
                line = line.substring(9); // fmtp:
                n = line.indexOf("annexb=");
                if (n != -1) {
                    this.g729b = line.charAt(n + 7) == 'y';
                }
            } else if (line.startsWith("a=fmtp:")) {
                line = line.substring(7); // fmtp:
                n = line.indexOf(" ");
                if (n != -1) {
                    HashMap prms = new HashMap();
                    this.parameters.put(line.substring(0, n), prms);
                    StringTokenizer stz1 =
                            new StringTokenizer(line.substring(n + 1), ";");
                    while (stz1.hasMoreTokens()) {
                        String s1 = stz1.nextToken().trim();
                        String v = null;
                        // flag or key=value
                        n = s1.indexOf('=');
                        if (n != -1) {
                            v = s1.substring(n + 1);
                            s1 = s1.substring(0, n);
                        }
                        prms.put(s1, v);
                    }
                }
            } else if (line.startsWith("a=rtpmap:")) {
                s = line.substring(9);
                int n1 = s.indexOf(' ');
                if (n1 > 0) {
                    rtpmap.put(s.substring(0, n1), s.substring(n1 + 1)
                            .trim());
                }
            } else if (line.startsWith("a=crypto:")) {
                // setup media encryption.
                if (this.crypto == null) {
                    this.crypto = new Vector();
                }
                this.crypto.add(line);
            } else if (line.startsWith("m=")) { // next media ?
                parseMedia(line, lnr);
                break;
            } else if (line.startsWith("c=") && this.host == null) {
                line = line.substring(line.lastIndexOf(" ") + 1);
                if (!line.equals("0.0.0.0")) { // ignore the null address.
                    this.host = line;
                }
            }
        }

        // fix capability list based on rtpmaps.
        Enumeration en = rtpmap.keys();
        while (en.hasMoreElements()) {
            String key = (String) en.nextElement();
            String value = (String) rtpmap.get(key);
            String pt = getCodecPayloadType(value);
            if (pt == null || (key.equals(pt))) {
                continue;
            }
            int i = this.capabilities.indexOf(key);
            if (i != -1) {
                this.capabilities.set(i, pt);
                this.capnumbers.put(pt, key);
                Object p = this.parameters.remove(key);
                if (p != null) {
                    this.parameters.put(pt, p);
                }
            } else {
                this.capabilities.add(pt);
            }
        }
    }

    private void parseImage(String line, LineNumberReader lnr) throws Exception {
        String s;
        // m=image <port> udptl t38
        StringTokenizer stz = new StringTokenizer(line, " ");
        stz.nextToken();
        this.port = Integer.parseInt(stz.nextToken());
        s = stz.nextToken();
        // t38 fax codec
        if (stz.hasMoreTokens()) {
            s = stz.nextToken();
        }
        this.capabilities.addElement(s);

        this.dmode = SENDRECV;
        while ((line = lnr.readLine()) != null) {
            line = line.trim();

            if (line.startsWith("a=T38FaxRateManagement:")) {
                line = line.substring(23);
                this.faxTransferredTCF = line.startsWith("transferredTCF");
            } else if (line.startsWith("a=sendonly")) {
                this.dmode = SENDONLY;
            } else if (line.startsWith("a=recvonly")) {
                this.dmode = RECVONLY;
            } else if (line.startsWith("a=rtpmap:")) {
                // ignore for t38 fax.
                continue;
            } else if (line.startsWith("a=crypto:")) {
                // setup media encryption.
                if (this.crypto == null) {
                    this.crypto = new Vector();
                }
                this.crypto.add(line);
            } else if (line.startsWith("m=")) { // next media ?
                parseMedia(line, lnr);
                break;
            }
        }
    }

    private void parseVideo(String line, LineNumberReader lnr) throws Exception {
        // m=video <port> RTP/AVP <rtpmap> ...
        StringTokenizer stz = new StringTokenizer(line, " ");
        stz.nextToken();
        this.vcapabilities = new Vector();
        this.vport = Integer.parseInt(stz.nextToken());
        if (this.vport == 0) {
            return;
        }
        this.vprof = stz.nextToken();

        // get video capability rtp payload types.
        while (stz.hasMoreTokens()) {
            int rtptype = Integer.parseInt(stz.nextToken());
            VideoCapability vc = new VideoCapability(rtptype);
            // payload type 34 is statically assigned to H263.
            if (rtptype == 34) {
                vc.setCodec("H263");
            }
            this.vcapabilities.addElement(vc);
        }

        this.vmode = SENDRECV;
        String s;
        int n;
        while ((line = lnr.readLine()) != null) {
            line = line.trim();

            // parse capability attributes.
            if (line.startsWith("a=inactive")) {
                break;
            } else if (line.startsWith("a=rtpmap:")) {
                line = line.substring(9);
                stz = new StringTokenizer(line, " ");
                int rtptype = Integer.parseInt(stz.nextToken());
                Enumeration en = this.vcapabilities.elements();
                while (en.hasMoreElements()) {
                    VideoCapability vc = (VideoCapability) en.nextElement();
                    if (rtptype != vc.getRTPType()) {
                        continue;
                    }
                    s = stz.nextToken();
                    // parse codec clock rate.
                    n = s.indexOf('/');
                    if (n != -1) {
                        try {
                            vc.setClockRate(Integer.parseInt(s.substring(n + 1)));
                        } catch (NumberFormatException ignore) {
                        }
                        s = s.substring(0, n);
                    }
                    vc.setCodec(s);
                    break;
                }
            } else if (line.startsWith("a=fmtp:")) {
                line = line.substring(7).trim();
                String rtptype = line;
                n = line.indexOf(' ');
                if (n != -1) {
                    rtptype = line.substring(0, n);
                    line = line.substring(n + 1);
                }
                Enumeration en = this.vcapabilities.elements();
                while (en.hasMoreElements()) {
                    VideoCapability vc = (VideoCapability) en.nextElement();
                    if (!rtptype.equals(String.valueOf(vc.getRTPType()))) {
                        continue;
                    }
                    stz = new StringTokenizer(line, ";");
                    while (stz.hasMoreTokens()) {
                        s = stz.nextToken().trim();
                        String v = "";
                        // key=value
                        n = s.indexOf('=');
                        if (n != -1) {
                            v = s.substring(n + 1);
                            s = s.substring(0, n);
                        }
                        vc.setParameter(s, v);
                    }
                    break;
                }
            } else if (line.startsWith("a=rtcp-fb:")) {
                line = line.substring(10);
                n = line.indexOf(' ');
                if (n == -1) {
                    continue;
                }
                s = line.substring(0, n);
                Enumeration en = this.vcapabilities.elements();
                while (en.hasMoreElements()) {
                    VideoCapability vc = (VideoCapability) en.nextElement();
                    if (!s.equals("*") &&
                            !s.equals(String.valueOf(vc.getRTPType()))) {
                        continue;
                    }
                    vc.addCapability(line.substring(n).trim());
                }
            } else if (line.startsWith("a=sendonly")) {
                this.vmode = SENDONLY;
            } else if (line.startsWith("a=recvonly")) {
                this.vmode = RECVONLY;
            } else if (line.startsWith("b=")) {
                try {
                    this.bandwidth = Integer.parseInt(line.substring(5));
                } catch (Exception ignore) {
                }
            } else if (line.startsWith("a=crypto:")) {
                // setup media encryption.
                if (this.vcrypto == null) {
                    this.vcrypto = new Vector();
                }
                this.vcrypto.add(line);
            } else if (line.startsWith("m=")) { // next media ?
                parseMedia(line, lnr);
                break;
            }
        }

        // remove invalid capabilities.
        for (int i = this.vcapabilities.size() - 1; i >= 0; i--) {
            VideoCapability vc =
                    (VideoCapability) this.vcapabilities.elementAt(i);
            if (vc.getCodec() == null) {
                this.vcapabilities.removeElementAt(i);
            }
        }
    }

    /**
     * Encode the SDP to an SDP Content.
     * 
     * @return the SDP Content
     */
    public byte[] encode() {
        StringWriter swr = new StringWriter();
        // v=version (0)
        swr.write("v=" + this.version + "\r\n");
        // o=username sessionid version
        swr.write("o=" + this.originName + " " + this.sessionId + " " +
                this.sessionVersion + " " + this.originAddress + "\r\n");
        // s=session name
        swr.write("s=" + this.sessionName + "\r\n");
        // i=session info (optional)
        if (this.sessionInfo != null) {
            swr.write("i=" + this.sessionInfo + "\r\n");
        }

        // c=IN IP4 <host>
        swr.write("c=IN IP4 " + this.host + "\r\n");
        // t=start stop
        swr.write("t=" + this.startTime + " " + this.stopTime + "\r\n");
        // key-mgmt
        if (this.keyInfo != null) {
            Enumeration en = this.keyInfo.elements();
            while (en.hasMoreElements()) {
                swr.write("a=key-mgmt:" + (String) en.nextElement() + "\r\n");
            }
        }

        // NAT type.
        if (this.natType != 0) {
            swr.write("a=X-nat:" + this.natType + "\r\n");
        }

        // m=audio <port> RTP/<protocol> <rtpmap>...
        String s;
        String media =
                "m=audio " + this.port + " RTP/" +
                        (this.crypto == null ? "AVP" : "SAVP");
        boolean ssup = false;
        // write capability attributes.
        Vector attributes = new Vector();
        // write capabilities.
        Iterator it = this.capabilities.iterator();
        while (it.hasNext()) {
            String key = (String) it.next();
            
            if (key.equals("t38")) {
                // m=image port udptl t38
                swr.write("m=image " + this.port + " udptl t38\r\n");
                swr.write("a=T38FaxVersion:0\r\n");
                swr.write("a=T38MaxBitRate:14400\r\n");
                swr.write("a=T38FaxRateManagement:" +
                        (this.faxTransferredTCF ? "transferredTCF" : "localTCF") +
                        "\r\n");
                swr.write("a=T38FaxMaxBuffer:72\r\n");
                swr.write("a=T38FaxMaxDatagram:316\r\n");
                swr.write("a=T38FaxUdpEC:t38UDPRedundancy\r\n");
                return swr.toString().getBytes();
            }

            String cinfo = getCodecInfo(key);
            HashMap prms = (HashMap) this.parameters.get(key);
            String k = (String) this.capnumbers.get(key);
            if (k != null) {
                key = k;
            }
            media += (" " + key);
            String attr = "a=rtpmap:" + key + " " + cinfo;
            attributes.addElement(attr);

            // g729b
            if (key.equals("18")) {
                if (this.g729b) {
                    attributes.addElement("a=fmtp:" + key + " annexb=yes");
                }
            // g723a
            } else if (key.equals("4")) {
                if (this.g723a) {
                    attributes.addElement("a=fmtp:" + key + " annexa=yes");
                }
            } else if (key.equals("0") || 
                    key.equals("8")) {
                ssup = true;
            }

            if (prms != null) {
                s = "a=fmtp:" + key;
                Iterator it1 = prms.keySet().iterator();
                while (it1.hasNext()) {
                    String p = (String) it1.next();
                    s += (" " + p + (prms.get(p) == null ? "" : "=" + prms.get(p)) + ";");
                }
                attributes.addElement(s);
            }
        }

        // add rfc2833 telephone-event capabilities.
        if (this.dtmfrelay) {
            media += (" " + this.dtmfPayloadType);
            s =
                    "a=rtpmap:" + this.dtmfPayloadType +
                            " telephone-event/8000\r\n" +
                            "a=fmtp:" + this.dtmfPayloadType + " 0-15";
            attributes.addElement(s);
        }

        swr.write(media + "\r\n");
        Enumeration en = attributes.elements();
        while (en.hasMoreElements()) {
            swr.write((String) en.nextElement() + "\r\n");
        }

        // silence suppression is supported.
        if (ssup && this.silenceSupp) {
            swr.write("a=silenceSupp:on - - - -\r\n");
        }
        // packet time.
        if (this.ptime > 0) {
            swr.write("a=ptime:" + this.ptime + "\r\n");
        }

        if (this.amode == SENDRECV) {
            swr.write("a=sendrecv\r\n");
        } else if (this.amode == RECVONLY) {
            swr.write("a=recvonly\r\n");
        } else if (this.amode == SENDONLY) {
            swr.write("a=sendonly\r\n");
        }

        // write secure audio attribute.
        if (this.crypto != null) {
            en = this.crypto.elements();
            while (en.hasMoreElements()) {
                swr.write((String) en.nextElement() + "\r\n");
            }
        }

        // write video
        if (this.vcapabilities != null) {
            media = "";
            String rtpmap = "";
            Hashtable caps = new Hashtable();
            en = this.vcapabilities.elements();
            while (en.hasMoreElements()) {
                VideoCapability vcap = (VideoCapability) en.nextElement();
                String codec = vcap.getCodec();
                media += (" " + vcap.getRTPType());
                rtpmap += "a=rtpmap:" + vcap.getRTPType() + " " + codec + "/" +
                        vcap.getClockRate() + "\r\n";
                
                Hashtable prms = vcap.getParameters();
                if (!prms.isEmpty()) {
                    rtpmap += "a=fmtp:" + vcap.getRTPType();
                    Enumeration enp = prms.keys();
                    while (enp.hasMoreElements()) {
                        Object key = enp.nextElement();
                        rtpmap += (" " + key + ("".equals(prms.get(key)) ? "" : "=" + prms.get(key)) + ";");
                    }
                    if (rtpmap.endsWith(";")) { // remove last ";".
                        rtpmap = rtpmap.substring(0, rtpmap.length() - 1);
                    }
                    rtpmap += "\r\n";
                }
                
                Iterator it1 = vcap.getCapabilities().iterator();
                while (it1.hasNext()) {
                    Object next = it1.next();
                    // add capability to check list.
                    Vector v = (Vector) caps.get(next);
                    if (v == null) {
                        v = new Vector();
                        caps.put(next, v);
                    }
                    v.add(Integer.valueOf(vcap.getRTPType()));
                }
            }
            
            if (rtpmap.length() > 0) {
                media =
                        "m=video " + this.vport + " RTP/" +
                                (this.vcrypto == null ? "AVP" : "SAVP") +
                                media;
                swr.write(media + "\r\n");
                swr.write(rtpmap);
    
                if (this.vmode == SENDRECV) {
                    swr.write("a=sendrecv\r\n");
                } else if (this.vmode == RECVONLY) {
                    swr.write("a=recvonly\r\n");
                } else if (this.vmode == SENDONLY) {
                    swr.write("a=sendonly\r\n");
                }
    
                // write secure video attribute.
                if (this.vcrypto != null) {
                    Enumeration en1 = this.vcrypto.elements();
                    while (en1.hasMoreElements()) {
                        swr.write((String) en1.nextElement() + "\r\n");
                    }
                }
    
                // capability checks.
                Enumeration en1 = caps.keys();
                while (en1.hasMoreElements()) {
                    Object next = en1.nextElement();
                    Vector v = (Vector) caps.get(next);
                    if (v.size() == this.vcapabilities.size()) {
                        swr.write("a=rtcp-fb:* " + next + "\r\n");
                    } else {
                        Enumeration enu = v.elements();
                        while (enu.hasMoreElements()) {
                            swr.write("a=rtcp-fb:" +
                                    enu.nextElement() + 
                                    " " + next + "\r\n");
                        }
                    }
                }
            } else {
                // empty m= line.
                swr.write("m=video 0 RTP/AVP 100\r\n");
            }
        }
        return swr.toString().getBytes();
    }

    /**
     * Get the RTP payload text info for a payload type. <br>
     * e.g: PCMU/8000
     * 
     * @param number the payload type (0,8,...).
     * @return the payload text or "" for unknown types.
     * @see #getCodecPayloadType(String)
     */
    public static String getCodecInfo(String number) {
        if (number.equals("0")) {
            return "PCMU/8000";
        } else if (number.equals("4")) {
            return "G723/8000";
        } else if (number.equals("8")) {
            return "PCMA/8000";
        } else if (number.equals("9")) {
            return  "G722/8000";
        } else if (number.equals("18")) {
            return "G729/8000";
        } else if (number.equals("110")) {
            return "opus/48000/2";
        }
        return "";
    }

    /**
     * Get the RTP payload type for a payload text info.
     * 
     * @param info the payload info (PCMU/8000...)
     * @return the payload type or null for unknowns.
     * @see #getCodecInfo(String)
     */
    public static String getCodecPayloadType(String info) {
        if (info.equals("PCMU/8000")) {
            return "0";
        } else if (info.equals("G723/8000")) {
            return "4";
        } else if (info.equals("PCMA/8000")) {
            return "8";
        } else if (info.equals("G722/8000")) {
            return "9";
        } else if (info.equals("G729/8000")) {
            return "18";
        } else if (info.startsWith("opus/48000")) {
            return "110";
        }
        return null;
    }

    /**
     * Sets the sdp payload type for a capability.
     * 
     * @param id the capability ID (sdp payload format)
     * @param payloadType the capability payload type.
     */
    public void setCapabilityPayloadType(String id, String payloadType) {
        this.capnumbers.put(id, payloadType);
    }

    /**
     * Get the sdp payload type for a capability.
     * 
     * @param id the capability ID (sdp payload format)
     * @return the capability payload type
     */
    public String getCapabilityPayloadType(String id) {
        String payloadType = (String) this.capnumbers.get(id);
        return payloadType != null ? payloadType : id;
    }

    /**
     * Gets the address for the sdp peer.
     * 
     * @return the peer address.
     */
    public String getHost() {
        return this.host;
    }

    /**
     * Get the RTP port at the sdp peer.
     * 
     * @return the peer port.
     */
    public int getPort() {
        return this.port;
    }

    /**
     * Get the session Bandwidth limit of the sdp peer.
     * 
     * @return the session bandwidth.
     */
    public int getBandwidth() {
        return this.bandwidth;
    }

    /**
     * Get the codecs capabilities of the sdp peer.
     * 
     * @return the capabilities.
     */
    public Vector getCapabilities() {
        return this.capabilities;
    }

    /**
     * Get the rfc2833 RTP Payload Type.
     * 
     * @return the rfc2833 payload type.
     */
    public int getDtmfPayloadType() {
        return this.dtmfPayloadType;
    }

    /**
     * Checks to see if a codec supports silence suppression.
     * 
     * @param c the codec id.
     * @return true if supported.
     */
    public boolean getSilenceSuppression(int c) {
        if (c == 0 || c == 8) {
            return this.silenceSupp;
        } else if (c == 4) {
            return this.g723a;
        } else if (c == 18) {
            return this.g729b;
        }
        return false;
    }

    /**
     * Checks to see if the fax session is TCF.
     * 
     * @return true if fax-transfer-tcf is set. False otherwise.
     */
    public boolean getFaxTrasferredTCF() {
        return this.faxTransferredTCF;
    }

    /**
     * Gets the owner/creator of the session.
     * 
     * @return the origin name.
     */
    public String getOriginName() {
        return this.originName;
    }

    /**
     * Get the originator address.
     * 
     * @return the originator address.
     */
    public String getOriginAddress() {
        return this.originAddress;
    }

    /**
     * Get the session id.
     * 
     * @return the session id.
     */
    public String getSessionId() {
        return this.sessionId;
    }

    /**
     * Get the session version.
     * 
     * @return the session version.
     */
    public String getSessionVersion() {
        return this.sessionVersion;
    }

    /**
     * Get the session info details.
     * 
     * @return the session info details.
     */
    public String getSessionInfo() {
        return this.sessionInfo;
    }

    /**
     * Get the session name.
     * 
     * @return the session name.
     */
    public String getSessionName() {
        return this.sessionName;
    }

    /**
     * Get the phone details.
     * 
     * @return the phone details.
     */
    public String getPhone() {
        return this.phone;
    }

    /**
     * Get the start time of the session.
     * 
     * @return the session start time.
     */
    public long getStartTime() {
        return this.startTime;
    }

    /**
     * Get the stop time of the session.
     * 
     * @return the session stop time.
     */
    public long getStopTime() {
        return this.stopTime;
    }

    /**
     * Set the sdp content address.
     * 
     * @param host the host address.
     */
    public void setHost(String host) {
        this.host = host;
    }

    /**
     * Sets the RTP port for the sdp.
     * 
     * @param port the RTP port.
     */
    public void setPort(int port) {
        this.port = port;
    }

    /**
     * Sets the bandwidth limitation of the sdp session.
     * 
     * @param bandwidth the session bandwidth limitation.
     */
    public void setBandwidth(int bandwidth) {
        this.bandwidth = bandwidth;
    }

    /**
     * Sets the NAT traversal type for the sdp session.
     * 
     * @param type the NAT traversal type.
     */
    public void setNatType(int type) {
        this.natType = type;
    }

    /**
     * Sets the capabilities of the sdp session.
     * 
     * @param capabilities the capabilities.
     */
    public void setCapabilities(Vector capabilities) {
        this.capabilities = capabilities;
    }

    /**
     * Sets the rfc2833 PayloadType.
     * 
     * @param type the rfc2833 PayloadType.
     */
    public void setDtmfPayloadType(int type) {
        this.dtmfPayloadType = type;
    }

    /**
     * Sets the session origin name.
     * 
     * @param o the origin name.
     */
    public void setOriginName(String o) {
        this.originName = o;
    }

    /**
     * Sets the session origin address.
     * 
     * @param addr the origin address.
     */
    public void setOriginAddress(String addr) {
        this.originAddress = addr;
    }

    /**
     * Sets the session Id.
     * 
     * @param sid the session Id.
     */
    public void setSessionId(String sid) {
        this.sessionId = sid;
    }

    /**
     * Sets the sdp session info.
     * 
     * @param info the sdp session info.
     */
    public void setSessionInfo(String info) {
        this.sessionInfo = info;
    }

    /**
     * Sets the version of the sdp session.
     * 
     * @param ver the sdp session version.
     */
    public void setSessionVersion(String ver) {
        this.sessionVersion = ver;
    }

    /**
     * Sets the name of the sdp session.
     * 
     * @param s the name of the sdp session.
     */
    public void setSessionName(String s) {
        this.sessionName = s;
    }

    /**
     * Sets the phone info of the sdp session.
     * 
     * @param phone the phone info of the sdp session.
     */
    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * Sets time limits of the sdp.
     * 
     * @param start start of the sdp. (0:unlimited)
     * @param stop stop of the sdp. (0:no-stop)
     */
    public void setTime(long start, long stop) {
        this.startTime = start;
        this.stopTime = stop;
    }

    /**
     * Sets if the specific codec supports silence suppression.
     * 
     * @param c the codec.
     * @param s true if codec supports silence suppression.
     */
    public void setSilenceSuppression(int c, boolean s) {
        if (c == 0 || c == 8) {
            this.silenceSupp = s;
        } else if (c == 4) {
            this.g723a = s;
        } else if (c == 18) {
            this.g729b = s;
        }
    }

    /**
     * Gets the packet time used in this sdp.
     * 
     * @return the packet time.
     */
    public int getPacketTime() {
        return this.ptime;
    }

    /**
     * Sets the packet time used in this sdp.
     * 
     * @param p the packet time.
     */
    public void setPacketTime(int p) {
        this.ptime = p;
    }

    /**
     * Gets the audio mode of the media.
     * 
     * @return the audio mode of the media.
     */
    public int getAudioMode() {
        return this.amode;
    }

    /**
     * Sets the audio mode of the media.
     * 
     * @param p the audio mode of the media.
     */
    public void setAudioMode(int p) {
        this.amode = p;
    }

    /**
     * Sets if the sdp supports dtmf rfc2833 relay.
     * 
     * @param s true if supports dtmf rfc2833 relay.
     */
    public void setDtmfRelay(boolean s) {
        this.dtmfrelay = s;
    }

    /**
     * Sets if the fax session is TCF.
     * 
     * @param s true if the fax session is TCF.
     */
    public void setFaxTrasferredTCF(boolean s) {
        this.faxTransferredTCF = s;
    }

    /**
     * Get the secure audio capabilities.
     * 
     * @return the secure audio capabilities.
     */
    public Vector getCrypto() {
        return this.crypto;
    }

    /**
     * Sets the secure audio capabilities.
     * 
     * @param v the secure audio capabilities.
     */
    public void setCrypto(Vector v) {
        this.crypto = v;
    }

    /**
     * Get the key management information .
     * 
     * @return the key management information
     */
    public Vector getKeyInfo() {
        return this.keyInfo;
    }

    /**
     * Adds a key management information to the sdp.
     * 
     * @param k the key management information to add.
     */
    public void addKeyInfo(String k) {
        if (this.keyInfo == null) {
            this.keyInfo = new Vector();
        }
        this.keyInfo.add(k);
    }

    /**
     * Gets the video capabilities of the sdp.
     * 
     * @return the video capabilities.
     */
    public Vector getVideoCapabilities() {
        return this.vcapabilities;
    }

    /**
     * Sets the video capabilities to the sdp.
     * 
     * @param c the video capabilities.
     */
    public void setVideoCapabilities(Vector c) {
        this.vcapabilities = c;
    }

    /**
     * Get the secure video capabilities of the sdp.
     * 
     * @return the secure video capabilities.
     */
    public Vector getVideoCrypto() {
        return this.vcrypto;
    }

    /**
     * Sets the secure video capabilities of the sdp.
     * 
     * @param v the secure video capabilities.
     */
    public void setVideoCrypto(Vector v) {
        this.vcrypto = v;
    }

    /**
     * Gets the port for video stream of the sdp peer.
     * 
     * @return the peer video port.
     */
    public int getVideoPort() {
        return this.vport;
    }

    /**
     * Sets the peer port for video stream.
     * 
     * @param p the peer video port.
     */
    public void setVideoPort(int p) {
        this.vport = p;
    }

    /**
     * Get the peer mode of the video stream.
     * 
     * @return the peer video mode.
     */
    public int getVideoMode() {
        return this.vmode;
    }

    /**
     * Set the mode of the video stream.
     * 
     * @param p the video mode. 
     */
    public void setVideoMode(int p) {
        this.vmode = p;
    }

    /**
     * Gets the RTP video profile support of the sdp peer.
     * 
     * @return the video RTP profile support. (e.g: RTP/AVP)
     */
    public String getVideoProfile() {
        return this.vprof;
    }

    /**
     * Sets the video profile support of the sdp peer.
     * 
     * @param prof the video RTP profile support.
     */
    public void setVideoProfile(String prof) {
        this.vprof = prof;
    }

    /**
     * Gets the advanced parameters of a codec.
     * 
     * @param codecid the codec id.
     * @return the codec parameters.
     */
    public HashMap getCodecParameters(String codecid) {
        return (HashMap) this.parameters.get(codecid);
    }

    /**
     * Sets the codec advanced parameters.
     * 
     * @param codecid the codec id.
     * @param prms the advanced parameters.
     */
    public void setCodecParameters(String codecid, HashMap prms) {
        if (prms == null) {
            this.parameters.remove(codecid);
        } else {
            this.parameters.put(codecid, prms);
        }
    }

    /**
     * Get an advanced parameter of a codec.
     * 
     * @param codecid the codec id.
     * @param prm the parameter to get.
     * @return the parameter value.
     */
    public String getCodecParameter(String codecid, String prm) {
        HashMap prms = (HashMap) this.parameters.get(codecid);
        if (prms == null) {
            return null;
        }
        return (String) prms.get(prm);
    }

    /**
     * Sets a codec advanced parameter.
     * 
     * @param codecid the codec id.
     * @param prm the parameter to set.
     * @param value the parameter value.
     */
    public void setCodecParameter(String codecid, String prm, String value) {
        HashMap prms = (HashMap) this.parameters.get(codecid);
        if (prms == null) {
            prms = new HashMap();
            this.parameters.put(codecid, prms);
        }
        prms.put(prm, value);
    }

    @Override
    public String toString() {
        return this.sessionId + "/" + this.sessionVersion + " " + this.host +
                ":" + this.port +
                " v=" + this.vport +
                " vm=" + this.vmode;
    }
}
