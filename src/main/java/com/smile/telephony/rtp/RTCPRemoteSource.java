/*
 * Keeps the receiving-side statistics for one remote RTP source. onReceiveData tracks sequence
 * numbers and loss, and estimates interarrival jitter and delay for each incoming packet.
 * createReport turns the figures gathered since its previous call into the 32-byte receiver report
 * whose block RTCPLocalSource.sendReport copies. setReportTime supplies the last sender-report
 * time used for the delay-since field, and getInfo gives cumulative statistics.
 */
package com.smile.telephony.rtp;

import java.util.Hashtable;

/*
 * RTCP Receiver State Information
 */

public class RTCPRemoteSource {
	private int ssrc;
	private String rtpAddress;
	private int rtpPort;
	private int payloadType=0;
    private int payloadSize=0;
	private int packetsReceived=0;
	private int octetsReceived=0;
	private long lsr=0;
	private long dlsr=0;
	private long lsrrcv=0;
	private int sequenceNumber=0;
	private int firstSequenceNumber=0;
	private int expectedSequenceNumber=0;
	private int seqNumCycle=0;
	/**
	 * Stored as 16 times the jitter so that integer smoothing keeps fractional precision; the
	 * getters shift it back.
	 */
	private int jitterLevel=0;
	private int maxJitterLevel=0;
	private long lastPacketTime=0;
	private long lastPacketTimestamp=0;
	private int outOfOrder=0;
	private int packetsLost=0;
	private int packetsSkipped=0;
	private int receivedReported=0;
	private int lostReported=0;
	private int outOfOrderReported=0;
	private int maxFractionOnNearEnd=0;
	private int maxDelay=0;
    private boolean rfc2833;

	public RTCPRemoteSource(int ssrc,String addr,int port){
		this.ssrc=ssrc;
		this.rtpAddress=addr;
		this.rtpPort=port;
	}
	public int getPayloadType(){
		return payloadType;
	}
	public int getPacketsReceived(){
		return packetsReceived;
	}
	public int getOctetsReceived(){
		return octetsReceived;
	}
	public int getPacketsLost(){
		return packetsLost;
	}
	public int getJitter(){
		return jitterLevel>>4;
	}
	public int getJitterMax(){
		return maxJitterLevel>>4;
	}
	public int getMaxDelay(){
		return maxDelay;
	}
	public void setReportTime(long lsr,long lsrrcv){
		this.lsr=lsr;
		this.lsrrcv=lsrrcv;
	}
	public void setAddressInfo(String addr,int port){
		rtpAddress=addr;
		rtpPort=port;
	}
	public int getSequenceNumber(){
		return sequenceNumber;
	}
	public int getFirstSequenceNumber(){
		return firstSequenceNumber;
	}
	public void onPacketsSkipped(int n){
		packetsSkipped+=n;
	}	
	public void onReceiveData(RTPPacket frame,int fts){
		sequenceNumber=frame.getSequenceNumber();
		payloadType=frame.getPayloadType();
		int psize=frame.getPayloadSize();
		if (psize>payloadSize) payloadSize=psize;
		octetsReceived+=psize;
		packetsReceived++;
		// The first packet only seeds sequence and timing state, so loss and jitter start with the
		// second packet.
		if (packetsReceived==1){
	    	firstSequenceNumber=sequenceNumber;
			expectedSequenceNumber=(sequenceNumber+1) & 0xFFFF;
			lastPacketTime=System.currentTimeMillis();
			lastPacketTimestamp=frame.getTimestamp();
			return;
		}
		boolean expectedPacket=sequenceNumber==expectedSequenceNumber;
		boolean markered=frame.getMarker();		
		if (expectedSequenceNumber==0){
			if (expectedPacket){
				seqNumCycle++;
				expectedSequenceNumber++;
			} else if (markered){
				expectedSequenceNumber=(sequenceNumber+1) & 0xFFFF;
			} else if (sequenceNumber>32768){
				outOfOrder++;
			} else {
				packetsLost+=sequenceNumber;
				expectedSequenceNumber=(sequenceNumber+1) & 0xFFFF;
				seqNumCycle++;
			}
		} else if (expectedPacket){
			expectedSequenceNumber++;
		} else if (markered){
			expectedSequenceNumber=(sequenceNumber+1) & 0xFFFF;
		} else if (sequenceNumber<expectedSequenceNumber){
			if ((expectedSequenceNumber-sequenceNumber)>32768){
		        // A gap of more than half the sequence space means the counter wrapped; for
		        // example expected 65530 and got 3 gives 65536-65527 = 9 lost.
		        int dropped= 0x10000-(expectedSequenceNumber-sequenceNumber);
				packetsLost+=dropped;
				expectedSequenceNumber=(sequenceNumber+1) & 0xFFFF;
				seqNumCycle++;
			} else {
				outOfOrder++;
			}
	    } else {
			// A forward gap counts every skipped number as lost, for example expected 100 and got
			// 105 gives 5.
			int dropped=sequenceNumber-expectedSequenceNumber;
			packetsLost+=dropped;
			expectedSequenceNumber=(sequenceNumber+1) & 0xFFFF;
		}
	    long now=System.currentTimeMillis();
		long timestamp=frame.getTimestamp();
		long tsdiff=timestamp-lastPacketTimestamp;
		// Jitter is sampled only on in-order, unmarked packets after the third one whose timestamp
		// did not go backwards.
		if (expectedPacket && !markered && packetsReceived>3 && tsdiff>=0){
			if (tsdiff==0){
				if (frame.getPayloadType()==RTP.RFC2833) rfc2833=true;
			} else if (rfc2833){
				rfc2833=false;
			} else {
			  // The arrival gap in ms minus the timestamp gap, divided by fts to get ms, so fts is
			  // timestamp units per millisecond.
			  int delay=(int)(now-lastPacketTime-tsdiff/fts);
			  if (delay>maxDelay) maxDelay=delay;
		      // Adds |delay| minus a rounded sixteenth of the scaled level; from 0, a delay of 16
		      // gives 16, which getJitter reports as 1.
		      jitterLevel+=Math.abs(delay) - ((jitterLevel+8)>>4);
			  if (jitterLevel>maxJitterLevel) maxJitterLevel=jitterLevel;
		    }
		}
		lastPacketTime=now;
    	lastPacketTimestamp=timestamp;
	}
	public byte[] createReport(int syncSource){
			int fraction=0;
			int totalLost=packetsLost+packetsSkipped;
			if (packetsReceived>receivedReported){
			  // Loss since the previous report on a scale of 256; 10 lost among 90 received gives
			  // 10*256/100 = 25. With no new packets it stays 0.
			  fraction=((totalLost-lostReported)-(outOfOrder-outOfOrderReported))*256/((packetsReceived-receivedReported)+(totalLost-lostReported)); // /256
			  if (fraction<0) fraction=0;			  
			  if (fraction>maxFractionOnNearEnd) maxFractionOnNearEnd=fraction;
	    	}
    	receivedReported=packetsReceived;
    	lostReported=totalLost;
    	// These baselines make the next report cover only the packets since this one.
    	outOfOrderReported=outOfOrder;
    	long lost=packetsLost-outOfOrder;
    	// Ntp time stamp
      	long ntpfrc=System.currentTimeMillis();
    	long ntpsec=ntpfrc/1000;
    	// Fraction of the second
    	ntpfrc=(ntpfrc - ntpsec*1000)*4294967L;
    	ntpsec+=2208988800L;
    	// Middle 32 bits
    	long ntpstamp=(ntpsec & 0xFFFF)<<16 | (ntpfrc >> 16 & 0xFFFF);
    	if (lsr!=0){
    		dlsr=ntpstamp-lsrrcv;
    	}
    	// Jitter level is kept scaled by 16
    	long jitter=jitterLevel>>4;
    	byte[] report=new byte[32];
    	report[0]=(byte)0x41;
    	report[1]=(byte)0xC9;
    	report[2]=(byte)0;
    	report[3]=(byte)7;
  	    report[4]=(byte)(syncSource >> 24);
  	    report[5]=(byte)(syncSource >> 16);
  	    report[6]=(byte)(syncSource >> 8);
  	    report[7]=(byte)syncSource;
  	    report[8]=(byte)(ssrc >> 24);
  	    report[9]=(byte)(ssrc >> 16);
  	    report[10]=(byte)(ssrc >> 8);
  	    report[11]=(byte)ssrc;
    	report[12]=(byte)fraction;
    	report[13]=(byte)(lost >> 16);
    	report[14]=(byte)(lost >> 8);
    	report[15]=(byte)lost;
    	report[16]=(byte)(seqNumCycle >> 8);
    	report[17]=(byte)seqNumCycle;
    	report[18]=(byte)(sequenceNumber >> 8);
    	report[19]=(byte)sequenceNumber;
    	report[20]=(byte)(jitter >> 24);
    	report[21]=(byte)(jitter >> 16);
    	report[22]=(byte)(jitter >> 8);
    	report[23]=(byte)jitter;
    	report[24]=(byte)(lsr >> 24);
    	report[25]=(byte)(lsr >> 16);
    	report[26]=(byte)(lsr >> 8);
    	report[27]=(byte)lsr;
    	report[28]=(byte)(dlsr >> 24);
    	report[29]=(byte)(dlsr >> 16);
    	report[30]=(byte)(dlsr >> 8);
    	report[31]=(byte)dlsr;
    	return report;
	}
	public Hashtable getInfo(){
		// Out-of-order arrivals are subtracted and the result is clamped at zero; the percentage
		// below is lost over received plus lost, so 5 lost and 95 received give 5.
		int totalLost=packetsLost-outOfOrder;
		if (totalLost<0) totalLost=0;
		int fractionNearEnd=packetsReceived+totalLost;
		if (fractionNearEnd!=0)
		  fractionNearEnd=100*totalLost/fractionNearEnd;
		int fractionNearEndMax=maxFractionOnNearEnd*100/256;
		Hashtable info=new Hashtable();
		info.put("ssrc",new Integer(ssrc));
		info.put("codec",new Integer(payloadType));
		info.put("psize",new Integer(payloadSize));
		info.put("packets",new Integer(packetsReceived));
		info.put("octets",new Integer(octetsReceived));
		info.put("lost",new Integer(totalLost));
		info.put("jit",new Integer(getJitter()));
		info.put("mjit",new Integer(getJitterMax()));
		info.put("frac",new Integer(fractionNearEnd));
		info.put("mfrac",new Integer(fractionNearEndMax));
		info.put("From",rtpAddress+":"+rtpPort);
		info.put("fseq",new Integer(firstSequenceNumber));
		info.put("lseq",new Integer(sequenceNumber));
		info.put("mdelay",new Integer(maxDelay));
		return info;
	}
	public String toString(){
		return rtpAddress+":"+rtpPort;
	}
}
