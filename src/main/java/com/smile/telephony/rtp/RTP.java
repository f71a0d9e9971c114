/*
 * Runs one RTP media session on a UDP socket, with RTCP on the next port up. Callers first
 * configure it with setStunAddress, setCryptoParameters or setCryptoKey, and setRemoteAddress.
 * They then start the receiver thread through startReceiver or startReceive and the transmitter
 * through startTransmitter, and close stops both. The receiver thread in run reads datagrams,
 * decrypts them when SRTP is set, detects RFC 2833 and in-band DTMF, estimates lost payload for
 * concealment and hands the packets to the RTPMediaSocket and RTCP. Outgoing packets from the
 * transmitter come back through sendRTPPacket, which shares the socket, remote address and SRTP
 * state with the receiver thread.
 */
package com.smile.telephony.rtp;

import com.smile.net.StunClient;
import com.smile.telephony.AudioCodec;
import com.smile.telephony.RTPMediaSocket;
import com.smile.telephony.codec.ALaw;
import com.smile.telephony.codec.DTMFDecoder;
import com.smile.telephony.codec.G722;
import com.smile.telephony.codec.Opus;
import com.smile.telephony.codec.ULaw;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Vector;

import smile.util.ResourceStore;

public class RTP implements Runnable {

    /**
     * Written into the version bits of each probe from sendDumb and of each received packet before
     * it is delivered to the media socket.
     */
    public static int VERSION = 0; //dont change
    public static int MAXBUFSIZE = 0x00008000;
    /**
     * Payload type that run treats as a telephone event when the payload is exactly 4 bytes.
     */
    public static int RFC2833 = 101;
    /**
     * Indexed by the event code in the first payload byte: codes 0-15 map to digits, star, pound
     * and A-D, and code 16 maps to '!', which sendDigits also sends for '&'.
     */
    public static final char[] RFC2833CHARSET = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '#', 'A', 'B', 'C', 'D', '!'};
    private RTPMediaSocket media;
    private RTPTransmitter transmitter;
    private DatagramSocket socket;
    private RTCP rtcp;
    private SRTP srtpT;
    private SRTP srtpR;
    private InetAddress remoteAddress;
    private int remotePort;
    private String localAddress;
    private int localPort;
    /**
     * Port reported by getLocalPort: the STUN-mapped port while nat is set, otherwise the bound
     * port.
     */
    private int exposedlocalPort;
    /**
     * True until the first datagram after setRemoteAddress or stopReceive; it gates remote-address
     * latching and suppresses gap counting for that packet.
     */
    private boolean first;
    private boolean running;
    /**
     * Set by setRemoteAddress; run reads it only once, at thread start, to decide whether to send
     * probes under a short timeout window.
     */
    private boolean dmz;
    /**
     * Set from startReceiver's repeat flag; lets the first received packet replace an already
     * configured remote address.
     */
    private boolean sym; //symmetric nat
    private boolean nat;
    /**
     * Incremented only on successful sends in sendDataPacket and sendRTPPacket, never by sendDumb
     * probes, so while it stays 0 run sends a probe on every read timeout.
     */
    private int totalPacketsSent = 0;
    private int totalOctetsSent = 0;
    /**
     * Counted in run only for datagrams that reach the end of processing; decryption failures,
     * short packets and bad payload offsets skip it.
     */
    private int totalPacketsReceived = 0;
    private int totalOctetsReceived = 0;
    /**
     * -1 means the receiver is stopped, so packets are still read and fed to RTCP but not
     * delivered; 256 makes run pass datagrams on raw.
     */
    private int payloadType = -1;
    /**
     * Codec rate divided by 1000, passed to RTCP with each received packet.
     */
    private int fts;
    /**
     * True only for Opus; selects the timestamp-based gap estimate in run.
     */
    private boolean ecm; //error compensation
    /**
     * Prevents a second receiver thread; set by startReceive and cleared when run returns.
     */
    private boolean inwork;
    private DTMFDecoder dtmfDecoder;
    //Extended PLC: при пропуске одного или нескольких RTP-пакетов
    //передаём объём потерянного payload для кодеков без встроенного PLC.
    private boolean extPlc;
    /**
     * A gap of 7 or more packets gets no compensation at all.
     */
    private static final int EXT_PLC_MAX_PACKETS = 6;   //максимум пропущенных пакетов
    private static final boolean EXT_PLC_LOG = false;   //отладочное логирование

    /**
     * Binds the RTP socket, then an RTCP socket on the next port, so port 0 gives an ephemeral RTP
     * port and RTCP on that port plus one. If creating or opening RTCP fails, the RTP socket is
     * closed and the error rethrown. A trafficClass of 0 keeps the default, and a rejected value
     * is ignored. localAddress stays null for a wildcard or loopback bind.
     */
    public RTP(RTPMediaSocket media, int port, InetAddress localAddress, int trafficClass) throws Exception {
        this.media = media;
        socket = new DatagramSocket(port, localAddress);
        if (trafficClass != 0) {
            try {
                socket.setTrafficClass(trafficClass);
            } catch (Exception ex) {
            }
        }
        try {
            rtcp = new RTCP(new DatagramSocket(socket.getLocalPort() + 1, localAddress));
            rtcp.open();
        } catch (Exception ex) {
            socket.close();
            throw ex;
        }
        if (!(localAddress.isAnyLocalAddress() || localAddress.isLoopbackAddress())) {
            this.localAddress = localAddress.getHostAddress();
        }
        this.localPort = port;
        this.exposedlocalPort = port;
        this.running = true;
        ResourceStore.toLog("Create RTP socket " + localAddress + ":" + port + " rcvbuf=" + socket.getReceiveBufferSize() + " sndbuf=" + socket.getSendBufferSize());
    }

    /**
     * Sends the STUN request through the media socket itself, so the reported mapping is the one
     * used for media. On an answer, getLocalAddress and getLocalPort report the mapped address and
     * port and nat is set. With no answer or a null server, nothing changes.
     */
    public void setStunAddress(InetAddress addr, int port) {
        if (addr == null) {
            return;
        }
        //рабочий метод обнаружения наружного адреса ---------
        StunClient stun = new StunClient(socket);
        stun.sendRequest(addr, port);
        String ip = stun.getReturnAddress();
        if (ip != null) {
            localAddress = ip;
            exposedlocalPort = stun.getReturnPort();
            nat = true;
        }
        //---------------------------------------------------
    }

    public boolean isNatAddress() {
        return nat;
    }

    /**
     * Closes the sockets on a separate thread so the caller does not wait. Closing the socket
     * makes a receive blocked in run throw SocketException, which ends the receiver loop.
     */
    public void close() {
        this.running = false;
        if (transmitter != null) {
            transmitter.close();
        }
        Thread trd = new Thread() {
            public void run() {
                rtcp.close();
                RTP.this.socket.close();
            }
        };
        trd.start();
    }

    /**
     * A null key leaves that direction's existing SRTP context in place rather than clearing it.
     */
    public void setCryptoParameters(String txkey, String rxkey) throws Exception {
        if (txkey != null) {
            srtpT = new SRTP(txkey);
        }
        if (rxkey != null) {
            srtpR = new SRTP(rxkey);
        }
    }

    /**
     * Uses the same key material for both directions, replacing any earlier contexts.
     */
    public void setCryptoKey(byte[] cky) {
        srtpT = new SRTP(cky);
        srtpR = new SRTP(cky);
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

    public int getPacketsSent() {
        return this.totalPacketsSent;
    }

    public int getOctetsSent() {
        return this.totalOctetsSent;
    }

    public int getPacketsReceived() {
        return this.totalPacketsReceived;
    }

    public int getOctetsReceived() {
        return this.totalOctetsReceived;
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

    public InetAddress getSocketLocalAddress() {
        return socket.getLocalAddress();
    }

    public int getSocketLocalPort() {
        return socket.getLocalPort();
    }

    public int getRTCPLocalPort() {
        return this.rtcp.getLocalPort();
    }

    public String getLocalAddress() {
        return localAddress;
    }

    public int getLocalPort() {
        return this.exposedlocalPort;
    }

    /**
     * If a STUN mapping is in use and the peer moves from a public to a site-local address, the
     * mapping is dropped and the bound address and port are advertised again. Resetting first lets
     * the next received packet re-latch the address. Because dmz is read only at thread start,
     * this must come before startReceive to get probing.
     */
    public void setRemoteAddress(InetAddress addr, int port) {
        this.dmz = true;
        if (this.nat && remoteAddress != null && !remoteAddress.isSiteLocalAddress() && addr.isSiteLocalAddress()) {
            localAddress = null;
            exposedlocalPort = localPort;
            nat = false;
        }
        remoteAddress = addr;
        remotePort = port;
        rtcp.setRemoteAddress(addr, port + 1);
        first = true;
        this.media.toLog("setRemoteAddress " + this.remoteAddress + ":" + this.remotePort + " dmz=" + dmz);
    }

    public InetAddress getRemoteAddress() {
        return remoteAddress;
    }

    public int getRemotePort() {
        return remotePort;
    }

    public void startReceiver(AudioCodec codec, boolean repeat, boolean dtmfd) {
        sym = repeat;
        startReceive(codec, dtmfd);
    }

    public void stopReceiver() {
        stopReceive();
    }

    //Транспортировщик -----------------------------------
    public void startTransmitter(AudioCodec codec, int packetSize, HashMap props) {
        // Created once and reused across start and stop cycles, and shared with sendDigits.
        if (transmitter == null) {
            transmitter = new RTPTransmitter(this);
        }
        transmitter.start(codec, packetSize, props);
    }

    public void stopTransmitter() {
        if (transmitter != null) {
            transmitter.stop();
        }
    }

    public boolean isTransmit() {
        return transmitter != null && transmitter.isTransmit();
    }

    public int getTransmitCodecType() {
        if (transmitter == null) {
            return -1;
        }
        return transmitter.getPayloadType();
    }

    public int getReceiveCodecType() {
        return this.payloadType;
    }

    public int readBuffer(byte[] buffer, int offset, int length) {
        return media.readBuffer(buffer, offset, length);
    }

    /**
     * Sends each character as a separate event through the transmitter. A ',' sleeps 2 seconds on
     * the calling thread, and '&' is sent as '!', which is event code 16 in RFC2833CHARSET.
     */
    public void sendDigits(String digits, int volume, int duration, int pause) {
        if (transmitter == null) {
            transmitter = new RTPTransmitter(this);
        }
        for (int i = 0; i < digits.length(); i++) {
            char key = digits.charAt(i);
            if (key == ',') {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException ex) {
                }
                continue;
            }
            if (key == '&') {
                key = '!';
            }
            transmitter.sendDigit(key, duration, volume, pause);
        }
    }

    /**
     * Sends the bytes as given, without SRTP or RTCP accounting. Nothing is sent while closed or
     * before a remote address is known, and send errors are logged rather than thrown.
     */
    public void sendDataPacket(byte[] data, int size) throws IOException {
        if (!this.running || this.remoteAddress == null) {
            return;
        }
        try {
            DatagramPacket dp = new DatagramPacket(data, size, remoteAddress, remotePort);
            socket.send(dp);
            this.totalPacketsSent++;
            this.totalOctetsSent += size + 20;
        } catch (Exception ex) {
            ResourceStore.error("sendDataPacket", ex);
        }
    }

    /**
     * RTCP sees the packet before encryption, so its statistics come from the plain header.
     * Encryption works on the packet object, and the datagram is built from its buffer and size
     * afterwards.
     */
    public void sendRTPPacket(byte[] data, int size) throws Exception {
        if (!this.running || this.remoteAddress == null) {
            return;
        }
        RTPPacket packet = new RTPPacket(data, size);
        rtcp.onSendData(packet, remoteAddress.getHostAddress(), remotePort);
        try {
            if (this.srtpT != null) {
                srtpT.encrypt(packet);
            }
            DatagramPacket dp = new DatagramPacket(packet.getBuffer(), packet.getSize(), remoteAddress, remotePort);
            socket.send(dp);
            this.totalPacketsSent++;
            this.totalOctetsSent += packet.getSize() + 20;
        } catch (Exception ex) {
            ResourceStore.error("sendRTPPacket", ex);
            // If a send fails before any send has succeeded and the media socket has a server
            // address, that address replaces the remote host, the remote port is kept and RTCP
            // moves to port plus one.
            if (this.totalPacketsSent == 0 && this.media.getServerAddress() != null) {
                remoteAddress = this.media.getServerAddress();
                rtcp.setRemoteAddress(remoteAddress, remotePort + 1);
                ResourceStore.toLog("setRemoteAddress " + remoteAddress);
            }
        }
    }

    /**
     * Sends a probe with a zeroed payload, the current receive payload type and the given sequence
     * number; the timestamp is the low 32 bits of the wall clock in milliseconds. Types 0 and 8
     * get 92 bytes, which is 80 payload bytes after the 12-byte header; other types get 32. Errors
     * are ignored and the probe is not counted.
     */
    protected void sendDumb(int seqn) {
        try {
            int size = (payloadType == 0 || payloadType == 8) ? 92 : 32;
            RTPPacket pir = new RTPPacket(size);
            pir.setVersion(VERSION);
            pir.setPayloadType(payloadType);
            pir.setTimestamp(System.currentTimeMillis());
            pir.setSequenceNumber(seqn);
            if (this.srtpT != null) {
                srtpT.encrypt(pir);
            }
            DatagramPacket dp = new DatagramPacket(pir.getBuffer(), pir.getSize(), remoteAddress, remotePort);
            socket.send(dp);
        } catch (Exception ex) {
        }
    }

    /**
     * Can be called while the thread runs to switch codec, since run reads these fields on every
     * packet. The DTMF decoder is rebuilt only when in-band detection is requested, the payload
     * type changes and the type is not 256. If a type was already active, payloadType is held at
     * -1 for 100 ms so run stops delivering audio while the decoder is replaced.
     */
    public void startReceive(AudioCodec codec, boolean dtmfd) {
        int ptype = codec.getPayloadType();
        media.toLog("start Receiver payloadType=" + payloadType + " inwork=" + inwork + " dtmfInband=" + dtmfd);
        //инициализация детектора dtmf в звуке ------------
        if (dtmfd && ptype != payloadType && ptype != 256) {
            if (payloadType != -1) {
                //реинициализация payloadType для обработки в run аудиопакетов
                payloadType = -1;
                try {
                    Thread.sleep(100);
                } catch (Exception ex) {
                }
            }
            if (dtmfDecoder != null) {
                try {
                    dtmfDecoder.close();
                } catch (Exception ex) {
                }
            }
            try {
                dtmfDecoder = new DTMFDecoder(codec, media);
            } catch (IOException ex) {
                ;
            }
        }
        this.payloadType = ptype;
        // Integer division, e.g. 16000 gives 16.
        this.fts = codec.getKhz() / 1000;
        ecm = codec instanceof Opus;
        // Run checks the Opus branch first, so extPlc only takes effect when ecm is false.
        extPlc = isExtendedPlcEnabled() && isExtendedPlcCodec(codec);
        if (!inwork) {
            inwork = true;
            Thread thread = new Thread(this, "RTPReceiver-" + this.localPort);
            thread.start();
        }
    }

    /**
     * Does not end the thread: with payloadType at -1, run keeps reading and feeding RTCP but
     * stops delivering, and a read timeout no longer forces a disconnect.
     */
    public void stopReceive() {
        media.toLog("stop Receiver ");
        this.payloadType = -1;
        this.first = true;
    }

    public int getPayloadType() {
        return payloadType;
    }

    /**
     * Runs on its own thread until running is cleared, the socket fails, a timeout forces a
     * disconnect, or an error occurs while stopped. Each datagram is either passed on raw for type
     * 256, or parsed as RTP, measured for gaps, decrypted, checked for DTMF and delivered with its
     * loss estimate.
     */
    public void run() {
        byte buffer[];
        // Sequence number for probe packets, incremented per probe.
        int tmp = 1;
        // Makes one RFC 2833 event report one digit even when its end packet arrives several
        // times.
        boolean lastdigit = false;
        int socketTimeout = this.media.getSocketTimeout();
        // stun timeout
        long dmztimeout = 0;
        if (this.dmz) {
            sendDumb(tmp++);
            try {
                // A 3 s timeout allows several probe retries within the 15 s window set next.
                socket.setSoTimeout(3000);
            } catch (SocketException ex) {
            }
            dmztimeout = System.currentTimeMillis() + 5000*3;
        } else {
            if (socketTimeout > 0) {
                try {
                    socket.setSoTimeout(socketTimeout);
                } catch (SocketException ex) {
                }
            }
        }
        this.media.toLog("Run Receiver-" + this.hashCode() + " codec=" + this.payloadType + " dmztimeout=" + dmztimeout + " socketTimeout=" + socketTimeout + " localAddr=" + this.localAddress + ":" + this.getLocalPort() + " srtp=" + this.srtpR + " running=" + this.running + " p=" + Thread.currentThread().getPriority());
        int seqnum = 0;
        long timestamp = 0;
        while (this.running) {
            //проверяем что канал на прием не закрыт
            buffer = new byte[0x0400];
            DatagramPacket dp = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(dp);
                if (payloadType == 256) {
                    this.media.onReceiveData(dp.getData(), dp.getLength());
                } else {
                    RTPPacket rtp = new RTPPacket(dp.getData(), dp.getLength());
                    int ecmc = 0;
                    if (ecm) {
                        if (!this.first) {
                            // Gap modulo 65536: packet 0 after 65535 gives 0 lost, 5 after 2 gives
                            // 2, and a late older packet gives a large value.
                            ecmc = rtp.getSequenceNumber() - seqnum - 1 & 0xFFFF;
                        }
                        if (ecmc > 0) {
                            // Scales the timestamp step by lost/(lost+1), so a step of 48 with one
                            // lost packet gives 24; results below 0 or above 30 become 0.
                            ecmc = (int) ((rtp.getTimestamp() - timestamp) * ecmc / (ecmc + 1));
                            if (ecmc < 0 || ecmc > 30) {
                                ecmc = 0;
                            }
                        }
                    } else if (extPlc && !this.first) {
                        //сколько пакетов пропущено между предыдущим и текущим
                        int extGap = (rtp.getSequenceNumber() - seqnum - 1) & 0xFFFF;
                        // A 160-byte payload with 2 lost packets gives 320; the size is that of
                        // the current packet, measured before decryption.
                        ecmc = extPlcLost(extGap, rtp.getPayloadSize());
                        if (EXT_PLC_LOG && ecmc > 0) {
                            this.media.toLog("\u0047\u0430\u043F: " + extGap + " RTP-\u043F\u0430\u043A\u0435\u0442(\u043E\u0432) -> " + ecmc + " \u0431\u0430\u0439\u0442 payload-\u0442\u0438\u0448\u0438\u043D\u044B");
                        }
                    }
                    // Stored from every parsed packet, even one dropped below, so the next gap is
                    // measured from it.
                    seqnum = rtp.getSequenceNumber();
                    timestamp = rtp.getTimestamp();
                    //расшифровка пакета ----------------
                    if (srtpR != null) {
                        try {
                            srtpR.decrypt(rtp);
                        } catch (Exception ex) {
                            media.toLog("decryption error");
                            continue;
                        }
                    }
                    // Datagrams no longer than the 12-byte fixed header go to the media socket raw
                    // and skip statistics and address latching.
                    if (rtp.getSize() < 13) {
                        media.onReceiveData(dp.getData(), dp.getLength());
                        continue;
                    }
                    // A CSRC count or extension length that points past the end drops the packet.
                    if (rtp.getPayloadOffset() > rtp.getSize()) {
                        continue;
                    }
                    // Rewrites the version bits in the buffer that is then delivered.
                    rtp.setVersion(VERSION);
                    int rpt = rtp.getPayloadType();
                    boolean cr = rpt == payloadType;
                    if (!cr) {
                        // Type 19 counts as matching 18, and any two types above 90 match unless
                        // the payload is 4 bytes, the telephone-event size.
                        if ((rpt == 19 && payloadType == 18)
                                || (rpt > 90 && payloadType > 90 && rtp.getPayloadSize() != 4)) {
                            cr = true;
                        }
                    }
                    if (rpt == RFC2833 && rtp.getPayloadSize() == 4) {
                        // handle RFC 2833 telephone-event packet
                        byte octet1 = rtp.getByte(1);
                        // Bit 0x80 of the second payload byte is the RFC 2833 end flag. Packets
                        // without it re-arm detection, and only the first end packet with a
                        // duration of at least 80 reports a digit.
                        if ((octet1 & 0x80) == 0) {
                            lastdigit = false;
                        } else if (!lastdigit) {
                            int nSig = rtp.getByte(0) & 0xFF;
                            // Big-endian value from payload bytes 2 and 3, e.g. 0x00 0xA0 gives
                            // 160, which passes the 80 minimum.
                            int duration = ((rtp.getByte(2) << 8) & 0xFF00) | (rtp.getByte(3) & 0xFF);
                            // minimum duration for a valid signal
                            if ((duration >= 80) && (nSig < RFC2833CHARSET.length)) {
                                char signal = RFC2833CHARSET[nSig];
                                media.digitReceived(signal);
                                lastdigit = true;
                            }
                        }
                    } else if (cr) {
                        try {
                            // Decoder errors are swallowed so that DTMF detection never stops
                            // audio delivery.
                            if (dtmfDecoder != null) {
                                dtmfDecoder.check(rtp.getBuffer(), rtp.getPayloadOffset(), rtp.getPayloadSize());
                            }
                        } catch (Exception ex) {
                        }
                    }
                    // Each packet reaching this point, matching or not and including telephone
                    // events, is delivered with the cr flag and loss estimate while the receiver
                    // is active; RTCP gets it either way.
                    if (payloadType != -1) {
                        this.media.onReceiveData(rtp.getBuffer(), rtp.getSize(), rpt, rtp.getPayloadOffset(), cr, ecmc);
                    }
                    rtcp.onReceiveData(rtp, dp.getAddress(), dp.getPort(), this.fts);
                }
                //statistics update
                this.totalPacketsReceived++;
                // A fixed 20 is added per datagram, as on the send side.
                this.totalOctetsReceived += dp.getLength() + 20;
                // On the first counted packet, its source becomes the remote address if none is
                // known, or if sym is set and the source differs; RTCP follows to port plus one.
                // This packet also ends the probe window and restores the normal timeout.
                if (this.first) {
                    InetAddress addr = dp.getAddress();
                    int port = dp.getPort();
                    this.media.toLog("receivedAddress=" + addr + ":" + port + " remoteAddress=" + this.remoteAddress + ":" + this.remotePort + " sym=" + this.sym);
                    // this.remoteAddress==null or symmetricMedia
                    if (remoteAddress == null
                            || (sym && (port != this.remotePort || !addr.equals(this.remoteAddress)))) {
                        remoteAddress = addr;
                        remotePort = port;
                        rtcp.setRemoteAddress(addr, port + 1);
                    }
                    this.first = false;
                    if (dmztimeout > 0) {
                        dmztimeout = 0;
                        // setSoTimeout(0) disables the timeout, so a socketTimeout of 0 blocks
                        // indefinitely from here on.
                        socket.setSoTimeout(socketTimeout);
                    }
                }
                continue;
            } catch (SocketTimeoutException ex) {
                this.media.toLog("Receiver " + this + " SocketTimeoutException socketTimeout=" + socketTimeout + " dmztimeout=" + dmztimeout + " state=" + this.media.getState());
                //stun timeout
                if (this.totalPacketsSent == 0) sendDumb(tmp++);
                if (dmztimeout > 0) {
                    // In media state 9 the timeout is reported to the media socket and the probe
                    // window stays open.
                    if (this.media.getState() == 9) {
                        this.media.onReadTimeout();
                        continue;
                    } else if (System.currentTimeMillis() < dmztimeout) {
                        continue;
                    }
                    // The window passed with nothing received, so any STUN mapping is discarded
                    // and the media socket is asked to redefine its media with the bound address
                    // and port.
                    dmztimeout = 0;
                    if (this.nat) {
                        localAddress = null;
                        exposedlocalPort = localPort;
                        nat = false;
                        media.redefineMedia();
                    }
                    try {
                        socket.setSoTimeout(socketTimeout);
                    } catch (Exception ex1) {
                    }
                } else if (socketTimeout > 0 && payloadType != -1) {
                    this.media.forceDisconnect();
                    break;
                }
                continue;
            } catch (SocketException ex) {
                // A closed socket lands here, and the break below ends the loop.
                ResourceStore.error("RTP", ex);
            } catch (Throwable ex) {
                ResourceStore.error("RTP", ex);
                // Other errors are skipped while receiving is active but end the loop when
                // stopped.
                if (payloadType != -1) {
                    continue;
                }
            }
            break;
        }
        //закрываем детектор dtmf ------------------

        if (dtmfDecoder != null) {
            try {
                dtmfDecoder.close();
            } catch (Exception ex) {
            }
        }

        // Cleared last, so a later startReceive starts a new thread.
        inwork = false;
        this.media.toLog("End Receiver-" + this.hashCode());
    }

    //=====================================================================
    // Extended PLC: включена по умолчанию, можно выключить свойством
    // "smile.plc.extended" = "false".
    private static boolean isExtendedPlcEnabled() {
        try {
            // Only "true", in any letter case, keeps the feature on; any other value turns it off,
            // and the default is on.
            return Boolean.parseBoolean(System.getProperty("smile.plc.extended", "true"));
        } catch (Throwable th) {
            return true;
        }
    }

    //расширенный PLC применяется только для G722 и G711 (A-law/u-law)
    private static boolean isExtendedPlcCodec(AudioCodec codec) {
        return (codec instanceof G722)
                || (codec instanceof ALaw)
                || (codec instanceof ULaw);
    }

    /**
     * Сколько байт payload потеряно при пропуске нескольких RTP-пакетов.
     * Гэп ограничен сверху - не больше EXT_PLC_MAX_PACKETS пакетов,
     * больший пропуск не компенсируется.
     * Гэп = 0 - никаких действий.
     * Возвращаемый объём - в байтах payload.
     */
    private static int extPlcLost(int gap, int payloadSize) {
        // E.g. a gap of 3 with a 160-byte payload gives 480, while a gap of 7 or a wrapped gap of
        // 65535 gives 0.
        if (gap <= 0 || gap > EXT_PLC_MAX_PACKETS || payloadSize <= 0) {
            return 0;
        }
        return gap * payloadSize;
    }
}
