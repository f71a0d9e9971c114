/*
 * Sends outgoing RTP audio and RFC 2833 telephone-event packets from a paced background thread.
 * start() sizes packets from the codec and any ptime limits, then launches run() if it is not
 * already running. run() wakes every millisInc milliseconds, reads payload from the RTP object and
 * sends it, or sends the shared dtmfFrame while a digit is pending. sendDigit() fills dtmfFrame
 * and sets dtmfDuration; the thread sends the digit, or sendDTMF() does when no thread runs.
 * stop() only pauses sending and the thread keeps its clock, while close() ends the thread.
 */
package com.smile.telephony.rtp;

import com.smile.telephony.AudioCodec;

import java.util.HashMap;

import smile.util.ResourceStore;
import smile.util.Utils;

public class RTPTransmitter implements Runnable 
{
	private RTP rtp;
	/**
	 * One 16-byte packet is reused for every digit: a 12-byte RTP header, then the event code, the
	 * volume with end flag, and a 16-bit duration.
	 */
	private RTPPacket dtmfFrame;
    private int payloadType;
    private int ssrc;
    private int seqNumber;
	private int timestamp;
    private int payloadSize;
    private int millisInc;
    private int tstampInc;
	/**
	 * Remaining digit length in timestamp units, 8 per millisecond. The sendDigit caller writes it
	 * and the sending thread clears it; zero means no digit is pending.
	 */
	private volatile int dtmfDuration;
	private boolean running;
	private boolean transmit = false;
	/**
	 * True while run() is alive, so a repeated start() reuses the running thread and sendDigit()
	 * knows whether to send directly.
	 */
	private boolean inwork = false;
	/**
	 * Scheduled time of the current tick. run() advances it by millisInc each tick, so sleeps
	 * follow an absolute schedule instead of drifting.
	 */
	private long lastTick = 0;

	public RTPTransmitter(RTP rtp)
	{
		this.rtp = rtp;

		dtmfFrame = new RTPPacket(16);
		// Random starting sequence number; only its low 16 bits go on the wire.
		seqNumber = Utils.intRandom(32767);

        payloadType = -1;
		running = true;
	}

	public void start(AudioCodec codec, int fpp, HashMap prms)
	{
		ResourceStore.toLog(" START TRANSMITTER inwork="+inwork+" prms="+prms+" codec="+codec);
		// minptime and maxptime are milliseconds per packet, and dividing by the frame time gives
		// frames per packet. For example, maxptime "40" with 20 ms frames caps fpp at 2.
		if(prms!=null) {
			String minptime = (String)prms.get("minptime");
			if(minptime!=null) {
				int minfpp = Integer.parseInt(minptime)/codec.getFrameTime();
				if(fpp < minfpp) {
					fpp = minfpp;
				}
			}
			String maxptime = (String)prms.get("maxptime");
			if(maxptime!=null) {
				int maxfpp = Integer.parseInt(maxptime)/codec.getFrameTime();
				if(fpp > maxfpp) {
					fpp = maxfpp;
				}
			}
		}
        int oldPayloadType = payloadType;
        payloadType = codec.getPayloadType();
        payloadSize = codec.getFrameSize()*fpp;
        millisInc = codec.getFrameTime()*fpp;
        tstampInc = millisInc*codec.getKhz()/1000;
        // A new payload type starts a fresh stream with a new SSRC and timestamp. The same type
        // keeps the stream and moves the timestamp forward by the whole ticks elapsed since
        // lastTick, at 8 units per millisecond.
        if(oldPayloadType!=payloadType) {
            ssrc = Utils.intRandom();
            timestamp = Utils.intRandom(65535);
        } else {
            int delta = (int)(System.currentTimeMillis()-lastTick);
            int skipped = delta/millisInc;
            timestamp += skipped*millisInc*8;
        }
        dtmfFrame.setVersion(RTP.VERSION);
       	transmit = true;
		if(!inwork) {
			inwork = true;
			Thread thread = new Thread(this);
            thread.setPriority(Thread.MAX_PRIORITY);
			thread.start();
		}
	}

	public void close()
	{
		running = false;
	}

    public void stop()
    {
        transmit = false;
		ResourceStore.toLog("STOP Transmitter-"+hashCode());
    }

    public int getPayloadType()
    {
        return payloadType;
    }

	public boolean isTransmit()
	{
        return transmit;
	}

	public void run()
	{
		ResourceStore.toLog("Run Transmitter-"+hashCode()+" seqNumber="+seqNumber+" timestamp="+timestamp+
			" payloadType="+payloadType+" payloadSize="+payloadSize+" millisInc="+millisInc);
		long dtmfStartTimestamp = 0;
		boolean mark = true;
        int scount = 0;
        int dc = 100;
		lastTick = System.currentTimeMillis();
		while(running) {
			try {
				// Sleep until the next scheduled tick. If sending ran late, stime is not positive
				// and the next packet goes out at once.
				lastTick += millisInc;
				long stime = lastTick-System.currentTimeMillis();
				if(stime>0) {
					synchronized(this) {
						wait(stime);
					}
				}
				// The timestamp advances on every tick, even while idle, so it stays in step with
				// elapsed time.
				timestamp += tstampInc;
				if(!transmit && dtmfDuration<=0) {
					continue;
				}
				RTPPacket voiceFrame = new RTPPacket(512);
				voiceFrame.setVersion(RTP.VERSION);
				voiceFrame.setSyncSource(ssrc);
				voiceFrame.setPayloadType(payloadType);
				// Payload is written after the 12-byte RTP header.
				int len = rtp.readBuffer(voiceFrame.getBuffer(), 12, payloadSize);
				// The first digit packet fixes the event's start timestamp. Later packets carry
				// the elapsed duration in bytes 2-3. Once that reaches dtmfDuration, the end bit
				// 0x80 is set in byte 1 and the digit is cleared, so this last packet carries the
				// end flag.
				if(dtmfDuration>0) {
					if(dtmfStartTimestamp==0) {
						dtmfStartTimestamp = timestamp;
						dtmfFrame.setTimestamp(timestamp);
					} else {
						long duration = timestamp-dtmfStartTimestamp;
						if(duration>=dtmfDuration) {
							dtmfDuration = 0;
							dtmfStartTimestamp = 0;
							dtmfFrame.setByte(1, (byte)(dtmfFrame.getByte(1)|0x80));
						}
						dtmfFrame.setByte(2, (byte)(duration>>8));
						dtmfFrame.setByte(3, (byte)duration);
					}
					dtmfFrame.setMarker(mark);
					dtmfFrame.setTimestamp(timestamp);
					dtmfFrame.setSequenceNumber(seqNumber&0xFFFF);
					rtp.sendRTPPacket(dtmfFrame.getBuffer(), 16);
				} else {
					// A length of -1 sends nothing this tick.
					if(len==-1) {
						continue;
					}
					// On silence, every 100 empty ticks calls sendDumb with a counter that starts
					// at 100. After a sent packet, the code waits one more interval and reads
					// again. If the buffer is still empty, mark is set so the next voice packet
					// opens a new talkspurt.
					if(len==0) {
						if(++scount >= 100) {
							scount = 0;
							rtp.sendDumb(dc++);
						}
						if(mark) {
							continue;
						}
						synchronized(this) {
							wait(millisInc);
						}
	                	len = rtp.readBuffer(voiceFrame.getBuffer(), 12, payloadSize);
						if(len==0) {
							mark = true;
							continue;
						}
	                }
					scount = 0;
				    voiceFrame.setMarker(mark);
				    voiceFrame.setTimestamp(timestamp);
					voiceFrame.setSequenceNumber(seqNumber&0xFFFF);
					rtp.sendRTPPacket(voiceFrame.getBuffer(), 12+len);
				}
				// The sequence number and marker change only after a packet has been sent.
				seqNumber++;
				mark = false;
			} catch(Exception ex) {
				ResourceStore.error("RTPTransmitter", ex);
				break;
			}
		}
		// Clearing inwork lets a later start() launch a new thread.
		inwork = false;
        transmit = false;
		ResourceStore.toLog("End Transmitter-"+hashCode()+" seqNumber="+seqNumber+" timestamp="+timestamp+
			" lastTick="+lastTick+" running="+running);
	}

	/**
	 * The character's index in RTP.RFC2833CHARSET becomes the event code, and unknown characters
	 * are ignored. duration is in milliseconds and times 8 gives timestamp units, so 100 ms gives
	 * 800.
	 */
	public void sendDigit(char c, int duration, int volume, int pause)
	{
        int i;
		for(i=0; i<RTP.RFC2833CHARSET.length; i++) {
			if(c==RTP.RFC2833CHARSET[i]) {
                break;
            }
		}
		if(i==RTP.RFC2833CHARSET.length) {
			return;
		}
		dtmfFrame.setSyncSource(this.ssrc);
		dtmfFrame.setPayloadType(RTP.RFC2833);
		dtmfFrame.setByte(0, (byte)i);
		dtmfFrame.setByte(1, (byte)volume);
		dtmfFrame.setByte(2, (byte)0);
		dtmfFrame.setByte(3, (byte)0);
		dtmfDuration = duration*8;
        int p = pause;
        // With no running thread the digit is sent here before the pause. Otherwise the thread
        // sends it, and the caller sleeps for duration plus pause so it returns after both.
        if(!inwork) {
            sendDTMF();
        } else {
            p += duration;
        }
        try {
            Thread.sleep(p);
        } catch(InterruptedException ie) {}
	}

    /**
     * Sends the pending digit every 30 ms, adding 240 (30*8) to the timestamp per packet, until
     * the end packet goes out. Beforehand the timestamp catches up on the time since lastTick, or
     * is randomized if no tick has happened yet.
     */
    private void sendDTMF() 
	{
		boolean mark = true;
		long dtmfStartTimestamp = 0;
        if(lastTick!=0) {
            timestamp += (int)(System.currentTimeMillis()-lastTick)*8;
        } else {
            timestamp = Utils.intRandom(65535);
        }
        lastTick = System.currentTimeMillis();
        try {
            while(dtmfDuration>0) {
				if(dtmfStartTimestamp==0) {
					dtmfStartTimestamp = timestamp;
					dtmfFrame.setTimestamp(timestamp);
				} else {
					long duration = timestamp-dtmfStartTimestamp;
					if(duration>=dtmfDuration) {
						dtmfDuration = 0;
						dtmfStartTimestamp = 0;
						dtmfFrame.setByte(1, (byte)(dtmfFrame.getByte(1)|0x80));
					}
					dtmfFrame.setByte(2, (byte)(duration>>8));
					dtmfFrame.setByte(3, (byte)duration);
				}
                dtmfFrame.setMarker(mark);
                dtmfFrame.setTimestamp(timestamp);
				dtmfFrame.setSequenceNumber(seqNumber&0xFFFF);
                rtp.sendRTPPacket(dtmfFrame.getBuffer(), 16);
				lastTick += 30;
				synchronized(this) {
					wait(30);
				}
                timestamp += 30*8;
				seqNumber++;
				mark = false;
            }
        } 
        catch(Exception m) {
            // Clearing the duration on failure stops any further packets for this digit.
            dtmfDuration = 0;
            m.printStackTrace();
        }
	}

	private void toLog(String message)
	{
		System.out.println(message);
	}
}
