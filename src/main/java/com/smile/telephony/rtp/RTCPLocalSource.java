/*
 * Keeps the sending-side state of one RTP stream and builds the RTCP packets this side emits.
 * onSendData counts each outgoing RTP packet, and updateInfo takes the far end's receiver-report
 * figures, smoothing delay and jitter. Every few seconds updateInfo also derives the send rates
 * and passes them to a VideoSocket. sendReport writes a sender report followed by one report block
 * per remote source known to the shared RTCP object. The other send methods build fixed-size
 * feedback packets (TMMBR/TMMBN, TSTR/TSTN, NACK, PLI, FIR) and hand them to rtcp.send.
 */
package com.smile.telephony.rtp;

import com.smile.telephony.video.VideoSocket;

import java.util.Enumeration;
import java.util.Hashtable;

/*
 * RTCP Sender State Information
 */

public class RTCPLocalSource {
	private RTCP rtcp;
	private int ssrc;
	private String rtpAddress;
	private int rtpPort;
	private int payloadType=0;
    private int payloadSize=0;
	/**
	 * Round-trip delays are kept in the 16.16 fixed-point seconds that receiver reports carry, and
	 * getDelay converts them to milliseconds.
	 */
	private long roundTripDelayAvg=0;
	private long roundTripDelayMax=0;
	private long jitterOnFarEnd=0;
	private int maxFractionOnFarEnd=0;
	private int lostOnFarEnd=0;
	private int packetsSent=0;
	private int octetsSent=0;
	private long timestamp=0;
	/**
	 * Start of the window over which updateInfo measures rates; sendTMMBN moves it, together with
	 * infoPacketsSent and infoOctetsSent.
	 */
	private long infoTime=System.currentTimeMillis();
	private int infoPacketsSent=0;
	private int infoOctetsSent=0;
    private int packetRate;
    private double mediaRate;
	private int sequenceNumber=0;
	/**
	 * -1 means no packet has been sent yet, so onSendData records the first sequence number
	 * exactly once.
	 */
	private int firstSequenceNumber=-1;
	/**
	 * Sent in the low byte of each FIR, so the value seen on the wire wraps after 256 requests.
	 */
	private int firSequenceNumber=0;

	public RTCPLocalSource(RTCP rtcp,int ssrc,String addr,int port){
		this.rtcp=rtcp;
		this.ssrc=ssrc;
		this.rtpAddress=addr;
		this.rtpPort=port;
	}
	public String getAddress(){
		return rtpAddress;
	}
	public int getPort(){
		return rtpPort;
	}
	public int getPayloadType(){
		return payloadType;
	}
	public int getPacketsSent(){
		return packetsSent;
	}
    public int getOctetsSent(){
    	return octetsSent;
    }
    public int getPacketsSentLost(){
    	return lostOnFarEnd;
    }
    public int getJitterFarEnd(){
    	return (int)jitterOnFarEnd;
    }
    public int getDelay(){
    	// Multiplying by 1000 and dropping 16 bits turns fixed-point seconds into milliseconds;
    	// for example 0x8000 (half a second) gives 32768000>>>16 = 500 ms.
    	return (int)((roundTripDelayAvg*1000>>>16 & 0xFFFF) + (roundTripDelayAvg&0xFFFF)/4294967L);
    }
    public int getDelayMax(){
    	return (int)((roundTripDelayMax*1000>>>16 & 0xFFFF) + (roundTripDelayMax&0xFFFF)/4294967L);
    }
	public void setAddressInfo(String addr,int port){
		rtpAddress=addr;
		rtpPort=port;
	}
	public Hashtable getInfo(){
		// Loss as a whole percentage of all packets sent, for example 5 lost of 200 gives 2; with
		// nothing sent it is 0 and there is no division.
		int fractionFarEnd=packetsSent==0 ? 0 : 100*lostOnFarEnd/packetsSent;
		// The stored peak is on the receiver-report scale of 256, so 64 becomes 25 percent.
		int fractionFarEndMax=maxFractionOnFarEnd*100/256;
		Hashtable info=new Hashtable();
		info.put("ssrc",new Integer(ssrc));
		info.put("codec",new Integer(payloadType));
		info.put("psize",new Integer(payloadSize));
		info.put("packets",new Integer(packetsSent));
		info.put("octets",new Integer(octetsSent));
		info.put("lost",new Integer(lostOnFarEnd));
		info.put("jit",new Integer(getJitterFarEnd()));
		info.put("frac",new Integer(fractionFarEnd));
		info.put("mfrac",new Integer(fractionFarEndMax));
		info.put("delay",new Integer(getDelay()));
		info.put("mdelay",new Integer(getDelayMax()));
		info.put("To",rtpAddress+":"+rtpPort);
		info.put("fseq",new Integer(firstSequenceNumber));
		info.put("lseq",new Integer(sequenceNumber));
		return info;
	}
	public void updateInfo(int rsrc,int fraction,int lost,long seqnum,long jitter,long roundTripDelay,VideoSocket video){
		// Non-positive delays are ignored, which leaves both the average and the peak unchanged.
		if (roundTripDelay>0){
		  if (roundTripDelay>roundTripDelayMax) roundTripDelayMax=roundTripDelay;
		  if (roundTripDelayAvg==0)
			roundTripDelayAvg=roundTripDelay;
		  else
		    roundTripDelayAvg+=(roundTripDelay-roundTripDelayAvg)/2;
		}
		jitter=Math.abs(jitter);
		if (jitterOnFarEnd==0)
		  jitterOnFarEnd=jitter;
		else
		  jitterOnFarEnd+=(jitter-jitterOnFarEnd)/16;
		if (fraction>maxFractionOnFarEnd) maxFractionOnFarEnd=fraction;
		lostOnFarEnd=lost;

		long d=System.currentTimeMillis()-infoTime;
		// Fewer than 3000 ms since the last sendTMMBN leaves the rates unchanged and skips the
		// video callback.
		if (d<3000) return;
		// Bits per second over the window, for example 30000 octets in 4000 ms give 60000.
		mediaRate=(octetsSent-infoOctetsSent)*8*1000.0/d;
		packetRate=(int)Math.ceil((packetsSent-infoPacketsSent)*1000.0/d);
		if (video!=null)
		  video.onReceiverReport(ssrc,rsrc,mediaRate,fraction,(int)((roundTripDelay*1000>>>16 & 0xFFFF) + (roundTripDelay&0xFFFF)/4294967L));
	}
    public void onSendData(RTPPacket frame,String addr){
    	rtpAddress=addr;
    	timestamp=frame.getTimestamp();
    	payloadType=frame.getPayloadType();
    	int psize=frame.getPayloadSize();
    	// Keeps the largest payload seen, not the most recent one.
    	if (psize>payloadSize) payloadSize=psize;
    	octetsSent+=psize;
    	packetsSent++;
    	sequenceNumber=frame.getSequenceNumber();
    	if (firstSequenceNumber==-1) firstSequenceNumber=sequenceNumber;
    }
    public void sendReport(){
    	long ntpfrc=System.currentTimeMillis();
    	long ntpsec=ntpfrc/1000;
    	ntpfrc=(ntpfrc - ntpsec*1000)*4294967L;
    	ntpsec+=2208988800L;
    	byte[] report=new byte[512];
    	report[0]=(byte)0x80;
    	report[1]=(byte)0xC8;
    	report[2]=(byte)0;
    	// Length in 32-bit words minus one, so 6 covers the 28-byte sender part.
    	report[3]=(byte)6;
  	    report[4]=(byte)(ssrc >> 24);
  	    report[5]=(byte)(ssrc >> 16);
  	    report[6]=(byte)(ssrc >> 8);
  	    report[7]=(byte)ssrc;
  	    report[8]=(byte)(ntpsec >> 24);
    	report[9]=(byte)(ntpsec >> 16);
    	report[10]=(byte)(ntpsec >> 8);
    	report[11]=(byte)ntpsec;
    	report[12]=(byte)(ntpfrc >> 24);
    	report[13]=(byte)(ntpfrc >> 16);
    	report[14]=(byte)(ntpfrc >> 8);
    	report[15]=(byte)ntpfrc;
    	report[16]=(byte)(timestamp >> 24);
    	report[17]=(byte)(timestamp >> 16);
    	report[18]=(byte)(timestamp >> 8);
    	report[19]=(byte)timestamp;
    	report[20]=(byte)(packetsSent >> 24);
    	report[21]=(byte)(packetsSent >> 16);
    	report[22]=(byte)(packetsSent >> 8);
    	report[23]=(byte)packetsSent;
    	report[24]=(byte)(octetsSent >> 24);
    	report[25]=(byte)(octetsSent >> 16);
    	report[26]=(byte)(octetsSent >> 8);
    	report[27]=(byte)octetsSent;
    	int i=28,j;
		for (Enumeration en=rtcp.getRemoteSources().elements();en.hasMoreElements();){
			RTCPRemoteSource remoteSource=(RTCPRemoteSource)en.nextElement();
			// Only bytes 8..31 of the remote source's report are copied: its 24-byte report block
			// without that report's own header.
			byte[] rr=remoteSource.createReport(ssrc);
			for (j=8;j<32;j++)
				report[i++]=rr[j];
			report[0]++;
			// Each block raises the report count in the low bits of byte 0 and the length by 6
			// words; with two sources i ends at 76 and byte 3 at 18, and (18+1)*4 = 76.
			report[3]+=6;
		}
    	rtcp.send(report,i);
    }
    public void sendTMMBR(int rsrc,double rate){
    	sendTMMB(rsrc,rate,true);
    }
    public void sendTMMBN(int rsrc,double rate){
    	sendTMMB(rsrc,rate,false);
    	// Besides the notification, this starts a new rate-measurement window for updateInfo.
    	infoTime=System.currentTimeMillis();
    	infoOctetsSent=octetsSent;
    	infoPacketsSent=packetsSent;   	   	
    }
    private void sendTMMB(int mssrc,double rate,boolean req){
    	byte[] report=new byte[20];
    	report[0]=req ? (byte)(0x80|3): (byte)(0x80|4);
    	report[1]=(byte)0xCD;
    	report[2]=(byte)0;
    	report[3]=(byte)4;
  	    report[4]=(byte)(ssrc >> 24);
  	    report[5]=(byte)(ssrc >> 16);
  	    report[6]=(byte)(ssrc >> 8);
  	    report[7]=(byte)ssrc;
  	    report[8]=(byte)0;
  	    report[9]=(byte)0;
  	    report[10]=(byte)0;
  	    report[11]=(byte)0;
  	    report[12]=(byte)(mssrc >> 24);
  	    report[13]=(byte)(mssrc >> 16);
  	    report[14]=(byte)(mssrc >> 8);
  	    report[15]=(byte)mssrc;
  	    int exp=10;
  	    // The exponent is fixed at 10, so the mantissa is rate/1024, and rates below 1024 encode
  	    // as 0.
  	    int man=(int)(rate/Math.pow(2,exp));
  	    report[16]=(byte)(exp<<2 | (man>>15 & 3));
  	    report[17]=(byte)(man>>7 & 0xFF);
  	    // Packs the mantissa as 2+8+7 bits; 512000 gives mantissa 500 and bytes 40, 3 and 0xE8.
  	    report[18]=(byte)(man<<1 & 0xFE);
  	    report[19]=(byte)(20*2);
    	rtcp.send(report,report.length);
    }
    public void sendTSTR(int rsrc,int seq,int index){
    	sendTST(rsrc,seq,index,true);
    }
    public void sendTSTN(int rsrc,int seq,int index){
    	sendTST(rsrc,seq,index,false);
    }
    private void sendTST(int mssrc,int seq,int index,boolean req){
    	byte[] report=new byte[20];
    	report[0]=req ? (byte)(0x80|5): (byte)(0x80|6);
    	report[1]=(byte)0xCE;
    	report[2]=(byte)0;
    	report[3]=(byte)4;
  	    report[4]=(byte)(ssrc >> 24);
  	    report[5]=(byte)(ssrc >> 16);
  	    report[6]=(byte)(ssrc >> 8);
  	    report[7]=(byte)ssrc;
  	    report[8]=(byte)0;
  	    report[9]=(byte)0;
  	    report[10]=(byte)0;
  	    report[11]=(byte)0;
  	    report[12]=(byte)(mssrc >> 24);
  	    report[13]=(byte)(mssrc >> 16);
  	    report[14]=(byte)(mssrc >> 8);
  	    report[15]=(byte)mssrc;
  	    // Only the low byte of seq is sent, followed by index in the last byte.
  	    report[16]=(byte)seq;
  	    report[17]=(byte)0;
  	    report[18]=(byte)0;
  	    report[19]=(byte)index;
    	rtcp.send(report,report.length);
    }
    public void sendNack(int mssrc,int pid,int mask){
    	byte[] report=new byte[16];
    	report[0]=(byte)(0x80|1);
    	report[1]=(byte)0xCD;
    	report[2]=(byte)0;
    	report[3]=(byte)3;
  	    report[4]=(byte)(ssrc >> 24);
  	    report[5]=(byte)(ssrc >> 16);
  	    report[6]=(byte)(ssrc >> 8);
  	    report[7]=(byte)ssrc;
  	    report[8]=(byte)(mssrc >> 24);
  	    report[9]=(byte)(mssrc >> 16);
  	    report[10]=(byte)(mssrc >> 8);
  	    report[11]=(byte)mssrc;
  	    // Packet id and bitmask are each written as 16 bits, with higher bits dropped.
  	    report[12]=(byte)(pid >> 8);
  	    report[13]=(byte)pid;
  	    report[14]=(byte)(mask >> 8);
  	    report[15]=(byte)mask;
    	rtcp.send(report,report.length);
    }
    public void sendPLI(int mssrc){
    	byte[] report=new byte[12];
    	report[0]=(byte)(0x80|1);
    	report[1]=(byte)0xCE;
    	report[2]=(byte)0;
    	report[3]=(byte)2;
  	    report[4]=(byte)(ssrc >> 24);
  	    report[5]=(byte)(ssrc >> 16);
  	    report[6]=(byte)(ssrc >> 8);
  	    report[7]=(byte)ssrc;
  	    report[8]=(byte)(mssrc >> 24);
  	    report[9]=(byte)(mssrc >> 16);
  	    report[10]=(byte)(mssrc >> 8);
  	    report[11]=(byte)mssrc;
    	rtcp.send(report,report.length);
    }
    public void sendFIR(int mssrc){
    	byte[] report=new byte[20];
    	report[0]=(byte)(0x80|4);
    	report[1]=(byte)0xCE;
    	report[2]=(byte)0;
    	report[3]=(byte)4;
  	    report[4]=(byte)(ssrc >> 24);
  	    report[5]=(byte)(ssrc >> 16);
  	    report[6]=(byte)(ssrc >> 8);
  	    report[7]=(byte)ssrc;
  	    report[8]=(byte)0;
  	    report[9]=(byte)0;
  	    report[10]=(byte)0;
  	    report[11]=(byte)0;
  	    report[12]=(byte)(mssrc >> 24);
  	    report[13]=(byte)(mssrc >> 16);
  	    report[14]=(byte)(mssrc >> 8);
  	    report[15]=(byte)mssrc;
  	    report[16]=(byte)(firSequenceNumber++);
  	    report[17]=(byte)0;
  	    report[18]=(byte)0;
  	    report[19]=(byte)0;
    	rtcp.send(report,report.length);
    }
    public String toString(){
    	return rtpAddress+":"+rtpPort;
    }
}
