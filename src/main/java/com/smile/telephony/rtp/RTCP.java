/*
 * Runs one RTCP session over a single DatagramSocket. RTP code registers streams by calling
 * onSendData and onReceiveData, which keep local and remote source objects keyed by SSRC. After
 * open(), a receive thread parses compound RTCP packets, and a timer task makes every local source
 * send a report every reportInterval ms. Reception data and round-trip delay flow into the
 * sources. Video feedback messages go to the VideoSocket when one is set, and outgoing feedback is
 * delegated to the local source found by SSRC or by RTP address and port. setRemoteAddress and
 * setReportInterval must be called before open(), and close() stops both threads.
 */
package com.smile.telephony.rtp;

import com.smile.telephony.video.VideoSocket;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimerTask;
import java.util.Vector;

import smile.util.ResourceStore;
import smile.util.Utils;

public class RTCP implements Runnable {
  public static final int VERSION=2;
  
  public static final int SENDER_REPORT         = 200;   /* sender report, RFC 1889 */
  public static final int RECEIVER_REPORT       = 201;   /* receiver report, RFC 1889 */
  public static final int SOURCE_DESCRIPTION    = 202;   /* source description, RFC 1889 */
  public static final int GOODBYE               = 203;   /* BYE, RFC 1889 */
  public static final int APPLICATION_DEFINED   = 204;

  public static final int RTP_FEEDBACK          = 205;
  public static final int PAYLOAD_FEEDBACK      = 206;

  public static final int MAXBUFSIZE   = 8192;

  /**
   * Seconds from the NTP epoch (1900) to the Unix epoch (1970), added to Unix seconds to get NTP
   * seconds.
   */
  public static final long NTP1900TO1970 = 2208988800L;
  /**
   * Roughly 2^32/1000, so milliseconds times this gives a 32-bit NTP fraction; 500 ms gives
   * 2147483500, about half of 2^32.
   */
  public static final int  NTPFRCMPL    = 4294967;

  /**
   * Keys for the per-source info maps; several send and receive keys share the same string, e.g.
   * PACKETS_SENT and PACKETS_RECEIVED are both "packets".
   */
  public static final String SSRC="ssrc";

  public static final String SEND_PAYLOAD_TYPE="codec";
  public static final String SEND_PAYLOAD_SIZE="psize";

  public static final String RECV_PAYLOAD_TYPE="codec";
  public static final String RECV_PAYLOAD_SIZE="psize";

  public static final String SEND_ADDRESS="To";
  public static final String RECEIVE_ADDRESS="From";
  public static final String PACKETS_SENT="packets";
  public static final String OCTETS_SENT="octets";
  public static final String REMOTE_LOST="lost";

  public static final String REMOTE_JITTER="jit";
  public static final String REMOTE_MAXJITTER="mjit";
  public static final String REMOTE_FRACTION="frac";
  public static final String REMOTE_MAXFRACTION="mfrac";

  public static final String PACKETS_RECEIVED="packets";
  public static final String OCTETS_RECEIVED="octets";

  public static final String LOCAL_LOST="lost";

  public static final String LOCAL_JITTER="jit";
  public static final String LOCAL_MAXJITTER="mjit";
  public static final String LOCAL_FRACTION="frac";
  public static final String LOCAL_MAXFRACTION="mfrac";

  public static final String DELAY_AVERAGE="delay";
  public static final String DELAY_MAX="mdelay";
  public static final String FIRST_SEQ_NUMBER="fseq";
  public static final String LAST_SEQ_NUMBER="lseq";

  private TimerTask timerTask;
  private DatagramSocket socket;
  private InetAddress remoteAddress;
  private int remotePort;

  /**
   * Both tables map an Integer SSRC to a source object: local holds streams this side sends,
   * remote holds streams it receives. They are read and written from the receive thread, the timer
   * thread and callers, and Hashtable only synchronizes single calls.
   */
  private Hashtable  localSources=new Hashtable();
  private Hashtable  remoteSources=new Hashtable();

  /**
   * Read only when open() schedules the timer, so a change after open() has no effect.
   */
  private int reportInterval = 2500;
  /**
   * Cleared by close(); the receive loop checks it only after each receive returns.
   */
  private boolean running;
  private VideoSocket video;
  
  /**
   * With a VideoSocket, incoming feedback is forwarded to it, and an unknown-SSRC 16-byte frame
   * triggers a FIR instead of a report.
   */
  public RTCP(VideoSocket video,DatagramSocket socket) throws Exception {
    this(socket);
    this.video=video;
  }
  
  public RTCP(DatagramSocket socket) throws Exception {
    this.socket = socket;
  }

  public void setRemoteAddress(InetAddress address, int port) {
    remoteAddress=address;
    remotePort=port;
  }

  public void setReportInterval(int millis) {
    reportInterval=millis;
  }
  
  public int getLocalPort() {
    return socket.getLocalPort();
  }

  /**
   * Starts the receive thread, named after the local port, then schedules the report task with a
   * first run after 1500 ms and then every reportInterval ms.
   */
  public void open() {
    running=true;
    Thread thread=new Thread(this, "rtcp-" + socket.getLocalPort());
    thread.start();
    timerTask = new TimerTask() {
      public void run() {
        for(Enumeration en=localSources.elements();en.hasMoreElements();) {
          RTCPLocalSource source=(RTCPLocalSource)en.nextElement();
          source.sendReport();
        }
      }
    };
    Utils.getTimer().schedule(timerTask, 1500, reportInterval);
  }

  /**
   * The sleep gives in-flight sends time to finish before the socket closes; closing it makes the
   * blocked receive in run() throw an IOException, which ends that thread.
   */
  public void close() {
    running=false;
    timerTask.cancel();
    try { Thread.sleep(500);} catch(InterruptedException e) {}
    socket.close();
  }

  public Hashtable getLocalSources() {
    return localSources;
  }

  public Hashtable getRemoteSources() {
    return remoteSources;
  }
  
  /**
   * Returns local source info first, then remote source info, one entry per source.
   */
  public Vector getSessionInfo() {
    Vector info=new Vector();    
    Enumeration en=localSources.elements();
    while(en.hasMoreElements()) {
      RTCPLocalSource source=(RTCPLocalSource)en.nextElement();
      info.addElement(source.getInfo());
    }
    en=remoteSources.elements();
    while(en.hasMoreElements()) {
      RTCPRemoteSource source=(RTCPRemoteSource)en.nextElement();
      info.addElement(source.getInfo());
    }
    return info;
  }

  public int getPacketsLost() {
    int totalPacketsLost=0;
    for(Enumeration en=remoteSources.elements();en.hasMoreElements();) {
      RTCPRemoteSource source=(RTCPRemoteSource)en.nextElement();
      totalPacketsLost+=source.getPacketsLost();
    }
    return totalPacketsLost;
  }

  /**
   * Integer average over remote sources; jitters 10 and 15 give 25/2 = 12. The empty check
   * prevents division by zero.
   */
  public int getJitter() {
    if(remoteSources.isEmpty()) return 0;
    int jitter=0;
    for(Enumeration en=remoteSources.elements();en.hasMoreElements();) {
      RTCPRemoteSource source=(RTCPRemoteSource)en.nextElement();
      jitter+=source.getJitter();
    }
    return jitter/remoteSources.size();
  }

  /**
   * Returns the largest per-source maximum, or 0 when there are no remote sources.
   */
  public int getJitterMax() {
    int jitter=0;
    for(Enumeration en=remoteSources.elements();en.hasMoreElements();) {
      RTCPRemoteSource source=(RTCPRemoteSource)en.nextElement();
      int j=source.getJitterMax();
      if(j>jitter) {
        jitter=j;
      }
    }
    return jitter;
  } 

  public int getPacketsSentLost() {
    int lostOnFarEnd=0;
    for(Enumeration en=localSources.elements();en.hasMoreElements();) {
      RTCPLocalSource source=(RTCPLocalSource)en.nextElement();
      lostOnFarEnd+=source.getPacketsSentLost();
    }
    return lostOnFarEnd;
  }

  /**
   * Same integer averaging as getJitter, over the jitter each far end reported for our streams.
   */
  public int getJitterFarEnd() {
    if(localSources.isEmpty()) return 0;
    int jitter=0;
    for(Enumeration en=localSources.elements();en.hasMoreElements();) {
      RTCPLocalSource source=(RTCPLocalSource)en.nextElement();
      jitter+=source.getJitterFarEnd();
    }
    return jitter/localSources.size();
  }

  public int getDelay() {
    if(localSources.isEmpty()) return 0;
    int delay=0;
    for(Enumeration en=localSources.elements();en.hasMoreElements();) {
      RTCPLocalSource source=(RTCPLocalSource)en.nextElement();
      delay+=source.getDelay();
    }
    return delay/localSources.size();
  }
  
  /**
   * Resolves the local SSRC by RTP destination; an unmatched address gives SSRC 0 and normally a
   * delay of 0.
   */
  public int getDelay(String rtpAddress, int rtpPort) {
    int ssrc=findSSRC(rtpAddress, rtpPort);
    RTCPLocalSource source=(RTCPLocalSource)localSources.get(new Integer(ssrc));
    return source!=null?source.getDelay():0;
  }  

  public int getDelayMax() {
    int delay=0;
    for(Enumeration en=localSources.elements();en.hasMoreElements();) {
      RTCPLocalSource source=(RTCPLocalSource)en.nextElement();
      int j=source.getDelayMax();
      if(j>delay) {
        delay=j;
      }
    }
    return delay;
  }

  /**
   * Picks the payload type of the remote source with the most received packets; on a tie the first
   * one enumerated wins, and with no sources the code stays -1 and the name is "".
   */
  public String getReceiveCodec() {
    int codec=-1;
    int packets=-1;
    for(Enumeration en=remoteSources.elements();en.hasMoreElements();) {
      RTCPRemoteSource source=(RTCPRemoteSource)en.nextElement();
      int p=source.getPacketsReceived();
      if(p>packets) {
        packets=p;
        codec=source.getPayloadType();
      }
    }
    return getCodecName(codec);
  }

  /**
   * Same selection as getReceiveCodec, over packets sent by local sources.
   */
  public String getSendCodec() {
    int codec=-1;
    int packets=-1;
    for(Enumeration en=localSources.elements();en.hasMoreElements();) {
      RTCPLocalSource source=(RTCPLocalSource)en.nextElement();
      int p=source.getPacketsSent();
      if(p>packets) {
        packets=p;
        codec=source.getPayloadType();
      }
    }
    return getCodecName(codec);
  }

  /**
   * Maps static RTP payload types to names, and also 110 to opus; any other value gives "".
   */
  private String getCodecName(int ptype) {
    switch(ptype) {
      case 18:return "G.729";
      case 9: return "G.722";
      case 4: return "G.723";
      case 0: return "G.711U";
      case 8: return "G.711A";
      case 110: return "opus";
    }
    return "";
  }

  public void onPacketsSkipped(int ssrc, int n) {
    RTCPRemoteSource source=(RTCPRemoteSource)remoteSources.get(new Integer(ssrc));
    if(source!=null) source.onPacketsSkipped(n);
  }
  
  /**
   * SSRC 0 is ignored. Once more than 15 remote sources exist, new ones are refused, so at most 16
   * are kept. A 16-byte frame from an unknown SSRC is not registered; instead the local source
   * sending to that address and port sends a FIR (video) or a report.
   */
  public void onReceiveData(RTPPacket frame, InetAddress rtpAddress, int rtpPort, int fts) {
    int ssrc=frame.getSyncSource();
    if(ssrc==0) return;

    RTCPRemoteSource source=(RTCPRemoteSource)remoteSources.get(new Integer(ssrc));
    if(source==null) {
      if(remoteSources.size()>15) return;
      if(frame.getSize()==16) {
        int ssrc_=findSSRC(rtpAddress.getHostAddress(), rtpPort);
        RTCPLocalSource src=(RTCPLocalSource)localSources.get(new Integer(ssrc_));
        if(src!=null) {
          if(video!=null) src.sendFIR(ssrc);
          else src.sendReport();
        }
        return;
      }
      source=new RTCPRemoteSource(ssrc,rtpAddress.getHostAddress(),rtpPort);
      remoteSources.put(new Integer(ssrc),source);
    }
    source.onReceiveData(frame, fts);
  }
  
  /**
   * Creates the local source on the first packet of an SSRC; later packets refresh its
   * destination, so findSSRC follows address changes.
   */
  public void onSendData(RTPPacket frame, String rtpAddress, int rtpPort) {
    int ssrc=frame.getSyncSource();
    RTCPLocalSource source=(RTCPLocalSource)localSources.get(new Integer(ssrc));
    if(source==null) {
      source=new RTCPLocalSource(this,ssrc,rtpAddress, rtpPort);
      localSources.put(new Integer(ssrc),source);
    } else source.setAddressInfo(rtpAddress, rtpPort);
    source.onSendData(frame, rtpAddress);
  }
  
  /**
   * Each sender below delegates to the local source with the given SSRC; if no such source exists,
   * nothing is sent.
   */
  public void sendTMMBR(int ssrc, int mssrc, double rate) {
    RTCPLocalSource source=(RTCPLocalSource)localSources.get(new Integer(ssrc));
    if(source!=null) source.sendTMMBR(mssrc, rate);
  }  

  public void sendTMMBN(int ssrc, double rate) {
    RTCPLocalSource source=(RTCPLocalSource)localSources.get(new Integer(ssrc));
    // The notification carries the sender's own SSRC, unlike the request, which names the target
    // media SSRC.
    if(source!=null) source.sendTMMBN(ssrc, rate);
  }  

  public void sendTSTR(int ssrc, int mssrc, int seq, int index) {
    RTCPLocalSource source=(RTCPLocalSource)localSources.get(new Integer(ssrc));
    if(source!=null) source.sendTSTR(mssrc, seq, index);
  }  

  public void sendTSTN(int ssrc, int seq, int index) {
    RTCPLocalSource source=(RTCPLocalSource)localSources.get(new Integer(ssrc));
    if(source!=null) source.sendTSTN(ssrc, seq, index);
  }   
 
  public void sendFIR(int ssrc, int mssrc) {
    RTCPLocalSource source=(RTCPLocalSource)localSources.get(new Integer(ssrc));
    if(source!=null) source.sendFIR(mssrc);
  }   
  
  public void sendNack(int ssrc, int mssrc, int pid, int mask) {
    RTCPLocalSource source=(RTCPLocalSource)localSources.get(new Integer(ssrc));
    if(source!=null) source.sendNack(mssrc, pid, mask);
  }   
 
  /**
   * Address-based variants resolve the local SSRC with findSSRC first.
   */
  public void sendNack(String rtpAddress, int rtpPort, int mssrc, int pid, int mask) {
    int ssrc=findSSRC(rtpAddress, rtpPort);
    RTCPLocalSource source=(RTCPLocalSource)localSources.get(new Integer(ssrc));
    if(source!=null) source.sendNack(mssrc, pid, mask);
  }   
  
  public void sendPLI(int ssrc, int mssrc) {
    RTCPLocalSource source=(RTCPLocalSource)localSources.get(new Integer(ssrc));
    if(source!=null) source.sendPLI(mssrc);
  } 

  public void sendPLI(String rtpAddress, int rtpPort, int mssrc) {
    int ssrc=findSSRC(rtpAddress, rtpPort);
    RTCPLocalSource source=(RTCPLocalSource)localSources.get(new Integer(ssrc));
    // With no matching local source, a PLI is still sent, with sender SSRC 0.
    if(source!=null) source.sendPLI(mssrc);
    else sendPLI(mssrc);
  } 

  public void sendFIR(String rtpAddress, int rtpPort, int mssrc) {
    int ssrc=findSSRC(rtpAddress, rtpPort);
    RTCPLocalSource source=(RTCPLocalSource)localSources.get(new Integer(ssrc));
    if(source!=null) source.sendFIR(mssrc);
  } 
  
  /**
   * Serializes sends from the timer thread, the receive path and API callers. Every packet goes to
   * the current remoteAddress and remotePort, and failures are logged, not thrown.
   */
  public synchronized void send(byte[] data, int len) {
    try {
      DatagramPacket packet = new DatagramPacket(data, len, remoteAddress, remotePort);
      socket.send(packet);
    } catch (Exception e) {
      ResourceStore.error("RTCP send",e);
    }
  }  

  /**
   * Linear search over local sources by destination; returns 0 when none matches, and callers then
   * look up key 0.
   */
  public int findSSRC(String rtpAddress, int rtpPort) {
    for(Enumeration en=localSources.keys();en.hasMoreElements();) {
      Integer key=(Integer)en.nextElement();
      RTCPLocalSource source=(RTCPLocalSource)localSources.get(key);
      if(rtpAddress.equals(source.getAddress())&&rtpPort==source.getPort()) {
        return key.intValue();
       }
    }
    return 0;
  }
  
  /**
   * Builds a 12-byte payload-specific feedback packet. 0x81 means version 2 with FMT 1 (PLI), 206
   * is the packet type, and the length 2 is 12/4-1 words. It carries sender SSRC 0 and the media
   * SSRC big-endian.
   */
  public void sendPLI(int mssrc) {
    int ssrc=0;
    byte[] report = new byte[12];
    report[0] = (byte)(0x81);
    report[1] = (byte)(206);
    report[2] = (byte)0;
    report[3] = (byte)2;
    report[4] = (byte)(ssrc >> 24); 
    report[5] = (byte)(ssrc >> 16);
    report[6] = (byte)(ssrc >> 8);
    report[7] = (byte)(ssrc);
    report[8] = (byte)(mssrc >> 24);
    report[9] = (byte)(mssrc >> 16);
    report[10] = (byte)(mssrc >> 8);
    report[11] = (byte)(mssrc);
    send(report, report.length);
  }  
  
  public void run() {
    byte b[];
    byte[] buffer=new byte[MAXBUFSIZE];
    
    while(running) try {
      DatagramPacket packet=new DatagramPacket(buffer, MAXBUFSIZE);
      socket.receive(packet);
      // Adopts the source port of any packet from the configured address, so later sends go to the
      // port the peer really sends from.
      if(packet.getAddress().equals(remoteAddress)) remotePort=packet.getPort();
      b=packet.getData();
      int len=packet.getLength();
      int off=0;
      // Walks a compound packet; each part needs at least the 4-byte common header plus the 4-byte
      // SSRC.
      while(len>=off+8) {
        // The length field counts 32-bit words minus one, so psize 6 means 28 bytes; a part longer
        // than the remaining data stops parsing of this datagram.
        int psize=(b[off+2]<<8)&0xFF00|(b[off+3]&0xFF);
        if(psize<0||(psize+1)*4>(len-off)) {
          ResourceStore.toLog(this+" Invalid RTCP packet from "+remoteAddress+" size="+psize+" len="+len);
          break;
        }
        // The low 5 bits are the report count for SR/RR and the FMT subtype for feedback packets.
        int rrc=b[off]&0x1F;
        int ptype=b[off+1]&0xFF;
        int ssrc=(b[off+4]<<24)|(b[off+5]<<16)&0xFF0000|(b[off+6]<<8)&0xFF00|(b[off+7]&0xFF);
        if(ptype==SENDER_REPORT||ptype==RECEIVER_REPORT) {
          // middle 32 bits of the current NTP timestamp
          long ntpfrc = System.currentTimeMillis();
          long ntpsec = ntpfrc / 1000;
          // Converts the millisecond remainder to an NTP fraction; 250 ms gives 1073741750, about
          // 2^30.
          ntpfrc = (ntpfrc - (ntpsec * 1000)) * NTPFRCMPL;
          ntpsec += NTP1900TO1970;
          // Low 16 bits of seconds plus high 16 bits of fraction give the compact NTP time in
          // 1/65536 s units, the form used by LSR and DLSR.
          long NTP=((ntpsec&0xFFFF)<<16)|((ntpfrc>>16)&0xFFFF);
          int n=8;
          if(ptype==SENDER_REPORT) {
            // Sender info follows the SSRC: NTP seconds, NTP fraction, RTP timestamp, packet count
            // and octet count.
            long ntps=((b[off+8]&0xFFL)<<24)|((b[off+9]<<16)&0xFF0000)|((b[off+10]<<8)&0xFF00)|(b[off+11]&0xFF);
            long ntpf=((b[off+12]&0xFFL)<<24)|((b[off+13]<<16)&0xFF0000)|((b[off+14]<<8)&0xFF00)|(b[off+15]&0xFF);
            long rtp=((b[off+16]&0xFFL)<<24)|((b[off+17]<<16)&0xFF0000)|((b[off+18]<<8)&0xFF00)|(b[off+19]&0xFF);
            long spc=((b[off+20]&0xFFL)<<24)|((b[off+21]<<16)&0xFF0000)|((b[off+22]<<8)&0xFF00)|(b[off+23]&0xFF);
            long soc=((b[off+24]&0xFFL)<<24)|((b[off+25]<<16)&0xFF0000)|((b[off+26]<<8)&0xFF00)|(b[off+27]&0xFF);
            // Compact form of the peer's SR timestamp, stored with its local arrival time.
            long timestamp=((ntps&0xFFFF)<<16)|((ntpf>>16)&0xFFFF);
            RTCPRemoteSource source=(RTCPRemoteSource)remoteSources.get(new Integer(ssrc));
            if(source!=null) source.setReportTime(timestamp, NTP);
            // An SR without report blocks goes straight to the next part of the compound packet.
            if(rrc==0) {off+=(psize+1)*4; continue;}
            // In an SR, report blocks start after 8 header bytes and 20 sender-info bytes; in an
            // RR they start at byte 8.
            n=28;
          }
          n+=off;
          // Each report block is 24 bytes: reportee SSRC, fraction lost, cumulative lost, highest
          // sequence, jitter, LSR and DLSR.
          for(int i=0;i<rrc;i++) {
            int ssrc_=(b[n++]<<24)|(b[n++]<<16)&0xFF0000|(b[n++]<<8)&0xFF00|(b[n++]&0xFF);
            int fraction=b[n++]&0xFF;
            int lost     =((b[n++]<<16)&0xFF0000)|((b[n++]<<8)&0xFF00)|(b[n++]&0xFF);
            // Cumulative loss is a signed 24-bit field; values above 0x7FFFFF are negative and are
            // stored as 0.
            if(lost>0x7FFFFF) lost=0;
            long seqnum  =((b[n++]&0xFFL)<<24)|((b[n++]<<16)&0xFF0000)|((b[n++]<<8)&0xFF00)|(b[n++]&0xFF);
            long jitter  =((b[n++]&0xFFL)<<24)|((b[n++]<<16)&0xFF0000)|((b[n++]<<8)&0xFF00)|(b[n++]&0xFF);
            long lastsr  =((b[n++]&0xFFL)<<24)|((b[n++]<<16)&0xFF0000)|((b[n++]<<8)&0xFF00)|(b[n++]&0xFF);
            long dlsr    =((b[n++]&0xFFL)<<24)|((b[n++]<<16)&0xFF0000)|((b[n++]<<8)&0xFF00)|(b[n++]&0xFF);
            long roundTripDelay=0;
            // LSR 0 means the peer has had no SR from us, so the delay stays 0. Otherwise RTT =
            // now - LSR - DLSR in 1/65536 s; 100000 - 90000 - 6554 = 3446, about 52.6 ms.
            if(lastsr>0) {
              roundTripDelay=NTP-lastsr-dlsr;
            }
            RTCPLocalSource source=(RTCPLocalSource)localSources.get(new Integer(ssrc_));
            // The fraction-lost byte (0-255) is capped at 100 before being handed to the source.
            if(fraction>100) fraction=100;
            if(source!=null) source.updateInfo(ssrc,fraction,lost,seqnum,jitter,roundTripDelay,video);
          }
        } else if(ptype==RTP_FEEDBACK) {
          if(rrc==1) {
            int rsrc=(b[off + 8] << 24) | (b[off + 9] << 16) & 0xFF0000 | (b[off + 10] << 8) & 0xFF00 | (b[off + 11] & 0xFF);
            int pid=(b[off + 12] << 8) & 0xFF00 | (b[off + 13] & 0xFF);
            int mask=(b[off + 14] << 8) & 0xFF00 | (b[off + 15] & 0xFF);
            if(video!=null) video.nack(ssrc,rsrc,pid,mask);
          } else if(rrc==3||rrc==4) {
            int rsrc=(b[off + 12] << 24) | (b[off + 13] << 16) & 0xFF0000 | (b[off + 14] << 8) & 0xFF00 | (b[off + 15] & 0xFF);
            // A 6-bit exponent and a 17-bit mantissa taken from bytes 16-18 give rate = mantissa *
            // 2^exp; exponent 3 and mantissa 1000 give 8000.
            int exp=(b[off + 16]>>2)&0x3F;
            int man=((b[off + 16])&3)<<15|((b[off + 17])<<7)&0x7F80|((b[off + 18])>>1)&0x7F;
            double rate=(man*Math.pow(2, exp));
            if(video!=null) {
              if(rrc==3) video.rateChangeRequest(ssrc,rsrc,rate);
              else video.rateChangeNotification(ssrc,rate);
            }
          }
        } else if(ptype==PAYLOAD_FEEDBACK) {
          if(rrc==1) {
            int rsrc = (b[off + 8] << 24) | (b[off + 9] << 16) & 0xFF0000 | (b[off + 10] << 8) & 0xFF00 | (b[off + 11] & 0xFF);
            if(video!=null) video.pictureLostIndication(ssrc,rsrc);
          } else if(rrc==4) {
            int rsrc=(b[off + 12] << 24) | (b[off + 13] << 16) & 0xFF0000 | (b[off + 14] << 8) & 0xFF00 | (b[off + 15] & 0xFF);
            if(video!=null) video.decoderRefreshRequest(ssrc,rsrc);
          } else if(rrc==5||rrc==6) {
            int rsrc=(b[off + 12] << 24) | (b[off + 13] << 16) & 0xFF0000 | (b[off + 14] << 8) & 0xFF00 | (b[off + 15] & 0xFF);
            int seq=(b[off + 16])&0xFF;
            int index=(b[off + 19])&0x1F;
            if(video!=null) {
              if(rrc==5) video.temporalSpatialRequest(ssrc,rsrc,seq,index);
              else video.temporalSpatialNotification(ssrc,seq,index);
            }
          }
        }
        // Moves to the next part by this part's declared length.
        off+=(psize+1)*4;
      }
    } catch(IOException e) {
      break;
    } catch(Throwable e) {
       e.printStackTrace();
    } 
  }
}
