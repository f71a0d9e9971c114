package com.smile.telephony.video;

import com.smile.telephony.rtp.RTP;
import com.smile.telephony.rtp.RTPPacket;

import java.io.IOException;
import java.util.Vector;

import smile.util.Utils;

/**
 * Splits video frames into RTP packets and sends them.
 * Stores the packets in a buffer to resend.
 *
 */
public class VideoSocketTransmitter implements Runnable {

	private VideoSocket videoSocket;
	private FrameBuffer input;
	private int payloadType;

	private int ssrc;
	private int seqNumber;
	private long timestamp;

	private boolean transmit;
	private boolean inwork;
	private int codecType;
	private boolean running;
	private Vector store = new Vector();

	public VideoSocketTransmitter(VideoSocket socket) {
		videoSocket = socket;
		seqNumber = Utils.intRandom(32767);
		payloadType = -1;
		running = true;
	}

	public void start(VideoCapability cap, FrameBuffer in) {
		input = in;
		codecType = cap.getCodecType();
		int oldPayloadType = payloadType;
		payloadType = cap.getRTPType();
		if (oldPayloadType != payloadType) {
			ssrc = Utils.intRandom();
		}
		transmit = true;
		if (!inwork) {
			inwork = true;
			Thread thread = new Thread(this);
			thread.start();
		}
	}

	public void stop() {
		transmit = false;
		input.dispose();
	}

	public int getSyncSource() {
		return ssrc;
	}

	public int getPayloadType() {
		return payloadType;
	}

	public boolean isRunning() {
		return transmit;
	}

	public void clearStore() {
		store.clear();
	}

	public void close() {
		running = false;
	}

	// Read frames from buffer, fragment it into paskets and sent to receiver
	public void run() {
		videoSocket.toLog("Run VideoTransmitter-" + hashCode() +
				" input="       + input +
				" seqNumber="   + seqNumber +
				" timestamp="   + timestamp +
				" codecType="   + codecType +
				" payloadType=" + payloadType);
		
		videoSocket.sendDumb(payloadType);
		try {Thread.sleep(100);} catch (Exception e) {}
		
		while (running) {
			try {
				Frame frame = null;
				if (!transmit || (frame = input.get()) == null) {
					Thread.sleep(10);
					continue;
				}

				timestamp = frame.getTimestamp();
				byte[] data = frame.getData();
				Vector packets = new Vector();

				switch (codecType) {
				case 1:
					packets = parseH263FrameRFC2190(data);
					break;
				case 2:
					packets = parseH263Frame(data);
					break;
				case 4:
					packets = parseH264Frame(data);
					break;
				default:
					break;
				}

				int fs = seqNumber;
				long ms = System.currentTimeMillis();
				int plen = 0;

				for (int i = 0; i < packets.size(); i++) {
					RTPPacket packet = (RTPPacket) packets.elementAt(i);
					packet.setSyncSource(ssrc);
					packet.setPayloadType(payloadType);
					packet.setTimestamp(timestamp);
					packet.setSequenceNumber(seqNumber & 0xffff);
					packet.setMarker(i == packets.size() - 1);

					videoSocket.sendRTPPacket(packet);
					seqNumber++;
					store.add(packet);
					plen += packet.getPayloadSize();
				}

				synchronized (store) {
					int i = store.size() - packets.size() - 1;
					for (; i >= 0; i--) {
						RTPPacket pkt = (RTPPacket) store.elementAt(i);
						long dt = timestamp - pkt.getTimestamp();
						if (dt < 0) {
							dt += 0xffffffffL;
						}
						if (dt > videoSocket.getMaxBuffer()) {
							for (; i >= 0; i--) {
								store.removeElementAt(i);
							}
							break;
						}
					}
				}
			}
			catch (Exception e) {
				if (running) {
					e.printStackTrace();
				}
				break;
			}
		}
		inwork = false;
		transmit = false;
		videoSocket.toLog("End VideoTransmitter-" + hashCode() +
				" seqNumber=" + seqNumber +
				" timestamp=" + timestamp);
	}

	public void nackReceived(int rsrc, int pid, int mask) {
		if (rsrc != ssrc) {
			return;
		}
		
		synchronized (store) {
			for (int i = 0; i < store.size(); i++) {
				RTPPacket pkt = (RTPPacket) store.elementAt(i);

				if (pkt.getSequenceNumber() == pid) {
					try {
						videoSocket.sendRTPPacket(pkt, null);
						if (mask != 0) {
							// resend the following packets flagged in the mask
							int maxi = Math.min(store.size()-i-1, 16);
							i++;
							for (int j = 0; j < maxi; j++) {
								if ((mask & (1 << j)) != 0) {
									pkt = (RTPPacket) store.elementAt(i+j);
									videoSocket.sendRTPPacket(pkt, null);
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}
			}
		}
	}

	// Splits an H.264 frame into single NAL unit and FU-A packets (RFC3984)
	private Vector parseH264Frame(byte[] b) throws IOException {

		int length = b.length;
		int i;   // this variable is used to read through the whole frame.

		// move past the first start code
		for (i = 0; i < (length - 3); i++) {
			if (b[i] == 0 && b[(i + 1)] == 0 && b[(i + 2)] == 1) {
				i += 3;
				break;
			}
		}

		int mtu = videoSocket.getMTU();
		Vector packets = new Vector();

		for (; i < length; i++) {

			int n = i;
			int zc = 0;

			// find the next start code (i stops at its last byte)
			while (i < length) {
				if (b[i] == 0) {
					zc++;
				} else if (zc >= 2 && b[i] == 1) {
					break;
				} else {
					zc = 0;
				}
				i++;
			}

			int nala = i - zc - n;

			if (nala <= mtu) {

				RTPPacket p = new RTPPacket(nala + 12);
				p.setVersion(RTP.VERSION);
				System.arraycopy(b, n, p.getBuffer(), 12, nala);

				packets.add(p);

			} else {
				/*
				   0                   1                   2                   3
			   	   0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 7 0 1 2 3 4 5 6 7 8 9 0 1
			   	   +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
			   	   |S|E|R|  Type   |
			   	   +-+-+-+-+-+-+-+-+

			      S: 1 bit
			         When set to one, the Start bit indicates the start of a
			         fragmented NAL unit.  When the following FU payload is not the
			         start of a fragmented NAL unit payload, the Start bit is set
			         to zero.
			      E: 1 bit
			         When set to one, the End bit indicates the end of a fragmented
			         NAL unit, i.e., the last byte of the payload is also the last
			         byte of the fragmented NAL unit.  When the following FU
			         payload is not the last fragmented unit of a NAL unit, the
			         End bit is set to zero.
			      R: 1 bit
			         The Reserved bit MUST be equal to 0 and MUST be ignored by the
			         receiver.
			      Type: 5 bits
			         The NAL unit payload type as defined in table 7-1 of [1].

				*/

				byte octet = b[n];
				int forbidden_zero_bit = octet & 0x80;
				int nal_ref_idc = octet & 0x60;
				int nal_unit_type = octet & 0x1F;

				// FU indicator: F and NRI of the NAL unit, type 28 (FU-A)
				byte fu_indicator = (byte) (0xFF & (forbidden_zero_bit | nal_ref_idc | 28));
				byte fu_header = (byte) (0xFF & (0x80 | nal_unit_type));  // Start=1 and Type=Type

				n++; // move to nal unit data
				int na = nala - 1;
				int payload = mtu - 2;

				// split current NAL unit into fragments
				while (na > 0) {
					int pl = na > payload ? payload : na;
					if (na <= payload) {
						fu_header |= 0x40; // End=1
					}

					RTPPacket p = new RTPPacket(pl + 14);
					p.setVersion(RTP.VERSION);

					byte[] pkt = p.getBuffer();
					pkt[12] = fu_indicator;
					pkt[13] = fu_header;
					System.arraycopy(b, n, pkt, 14, pl);

					packets.add(p);
					n+= pl;
					na-=pl;
					fu_header &= ~0x80; //Start=0
				}
			}
		}

		return packets;
	}

	// Rewrites the picture header of an H.263 frame and splits the frame into RFC 4629 packets
	private Vector parseH263Frame(byte[] b) throws IOException {

		int length = b.length;

		// Header parameters
		int tr = ((b[2] & (byte) 0x03) << 6) | (((b[3] & (byte) 0xfc) >> 2) & (byte) 0x3f);
		boolean isSSI = (b[4] & (byte) 0x80) !=0; // Source Size Indication - 0 for not permit alternative size
		boolean isDC = (b[4] & (byte) 0x40) !=0; // Divide Channel Indicator - 0 for Prediction mode
		boolean isFPFR = (b[4] & (byte) 0x20) !=0; // Freese Picture Release - 0 for pick the next frame
		int srcFmt = (b[5] & (byte) 0x70) >> 4; // Source Format - in accordance with table 2 H.263 1998.1.2
		boolean isCPCF = (b[5] & (byte) 0x08) !=0; // Custom Picture Clock Frequency - 0 for setting to standard mode
		boolean isUMV = (b[5] & (byte) 0x04) !=0; // Unrestricted Motion Vector, Annex D
		boolean isSAC = (b[5] & (byte) 0x02) !=0; // Syntax-based Arithmetic Coding, Annex E - 0 for disable Variable length
		boolean isAP = (b[5] & (byte) 0x01) !=0; // Advanced Prediction Mode, Annex F - 0 for 1 motion vector
		boolean isAIC = (b[6] & (byte) 0x80) !=0; // Advanced Intra Coding, Annex I - 0 for disable Advanced Intra Coding mode
		boolean isDF = (b[6] & (byte) 0x40) !=0; // Deblocking Filter, Annex J - 0 disable Deblocking Filter mode
		boolean isSS = (b[6] & (byte) 0x20) !=0; // Slice Structured, Annex K
		boolean isRPS = (b[6] & (byte) 0x10) !=0; // Reference Picture Selection, Annex N
		boolean isISD = (b[6] & (byte) 0x08) !=0; // Independent Segment Decoding, Annex R
		boolean isAIV = (b[6] & (byte) 0x04) !=0; // Alternative Inter VLC, Annex S
		boolean isMQ = (b[6] & (byte) 0x02) !=0; // Modified Quantization, Annex T - 0 disable Modified Quantization mode
		boolean isPFrame = (b[7] & (byte) 0x1c) !=0; // Picture coding type - 0 for I frame
		boolean isRRR = (b[7] & (byte) 0x02) !=0;
		boolean isRRU = (b[7] & (byte) 0x01) !=0;
		boolean isRT = (b[8] & (byte) 0x80) !=0;
		boolean isCPM = (b[8] & (byte) 0x08) !=0; // Continuous Presence Multipoint mode, Annex C - 0 forbid continuous presence multipoint mode


		// Length of the optional header fields in bits
		int offset = 0;
		if (isCPCF) {
			offset = offset + 10;
		}
		if (isUMV) {
			offset = offset + 2; // UMV Parameter
		}
		if (isSS) {
			offset = offset+2; // Slice Structured
		}

		int qscale = 0;
		boolean isPEI = false;

		switch (offset) {
		case 0:
			qscale = (((b[8] & (byte) 0x07) << 2) | (((b[9] & (byte) 0xc0) >> 6) & (byte) 0x03)) & 0xFF; // Quantizer Information
			isPEI = (b[9] & (byte) 0x20) !=0; // Extra Insert Information bit
			break;
		case 2:
			qscale = (((b[8] & (byte) 0x01) << 4) | (((b[9] & (byte) 0xf0) >> 4) & (byte) 0x0f)) & 0xFF; // Quantizer Information
			isPEI = (b[9] & (byte) 0x08) !=0; // Extra Insert Information bit
			break;
		case 4:
			qscale = (((b[9] & (byte) 0x7c) >> 2) & (byte) 0x1f) & 0xFF; // Quantizer Information
			isPEI = (b[9] & (byte) 0x02) !=0; // Extra Insert Information bit
			break;
		case 10:
			qscale = (((b[9] & (byte) 0x01) << 4) | (((b[10] & (byte) 0xf0) >>> 4) & (byte) 0x0f)) & 0xFF; // Quantizer Information
			isPEI = (b[10] & (byte) 0x08) !=0; // Extra Insert Information bit
			break;
		case 12:
			qscale = (((b[10] & (byte) 0x7c) >> 2) & (byte) 0x1f) & 0xFF; // Quantizer Information
			isPEI = (b[10] & (byte) 0x02) !=0; // Extra Insert Information bit
			break;
		case 14:
			qscale = ((b[10] & (byte) 0x1f) & (byte) 0x1f) & 0xFF; // Quantizer Information
			isPEI = (b[11] & (byte) 0x80) !=0; // Extra Insert Information bit
			break;
		}

		byte[] data = new byte[b.length - (int) Math.floor((25 + offset) / 8) + 1];

		// Picture start code
		data[0] = (byte) 0x00;
		data[1] = (byte) 0x00;

		// Enter the desired parameters in the header
		data[2] = (byte) (((tr >> 6) & (byte) 0x03) | 0x80);
		data[3] = (byte) (((tr << 2) & (byte) 0xfc) | 0x02);
		data[4] = (byte) ((isSSI ? 0x80 : 0) | (isDC ? 0x40 : 0) | (isFPFR ? 0x20 : 0) | ((srcFmt << 2) & (byte) 0x1c)
						| (isPFrame ? 0x02 : 0) | (isUMV ? 0x01 : 0));
		data[5] = (byte) ((isSAC ? 0x80 : 0) | (isAP ? 0x40 : 0) | (qscale & (byte) 0x1f));
		data[6] = (byte) (isCPM ? 0x80 : 0);

		// copy the remaining header bits bit by bit into the new frame
		int qb = 75 + offset; // first bit after the skipped header fields
		int s = (int) Math.floor(qb / (double) 8); // source byte
		byte ms = (byte) (0x80 >> (qb - s * 8)); // source bit mask
		int d = 6; // destination byte
		byte md = (byte) 0x20; // destination bit mask

		while (true) {
			if ((b[s] & ms) !=0) {
				data[d] = (byte) (data[d] | md); // We copy the bit information from the original frame to a new frame
			}

			// stop at the last bit of a byte following a zero byte pair or at the end of the frame
			if (((b[s] == 0 && b[s - 1] == 0) || (s == b.length - 1)) && ms == 1) {
				break;
			}

			ms = (byte) ((ms & 0xff) >> 1);

			if (ms == 0) {
				ms = (byte) 0x80;
				s++;  // move to next source byte
			}

			md = (byte) ((md & 0xff) >> 1);
			if (md == 0) {
				md = (byte) 0x80;
				d++; // move to next destination byte
			}
		}



		// copy the rest of the frame
		if (s < (b.length - 1)) {
			System.arraycopy(b, s + 1, data, d + 1, b.length - s - 1);
		}

		// From this point, use data as b
		b = data;

		// Remove stuffing
		length = b.length;
		if (b[length - 1] == 0) {
			length--;
		}

		int n = 0;
		Vector packets = new Vector();

		while (n < length) {

			int psc = 0;
			int payload = 0;
			boolean isPsc = false;

			if ((b[n] == 0 && b[(n + 1)] == 0) && ((b[(n + 2)] & (byte) 0x80) == (byte) 0x80) && ((length - n) > 3)) {
				psc = 2; // Picture start code 0x0000 8*
				isPsc = true;
			}

			// search the next start code
			int i = n + psc;

			while (i < length - 2) {
				if (b[i] == 0) {
					if (b[i + 1] == 0) {
						if (b[i + 2] != 0) {
							payload = i - n;
							break;
						}
					} else {
						if (b[i-1] == 0 && b[i + 1] != 0) {
							payload = i - n - 1;
							break;
						}
					}
				}
				i += 2;
			}

			if(payload == 0) {
				payload = length - n;
			}

			RTPPacket p = new RTPPacket(payload - psc + 14);
			p.setVersion(RTP.VERSION);

			byte[] pkt = p.getBuffer();
			pkt[12] = (byte) (isPsc? 4: 0);
			pkt[13] = 0;

			System.arraycopy(b, n + psc, pkt, 14, payload - psc);
			packets.add(p);
			n += payload;
		}

		return packets;
	}

	private Vector parseH263FrameRFC2190(byte[] data) {

		Vector packets = new Vector();
		byte[] head = {0, 0, 0, 0};
		int data_len = data.length;

		head[1] |= ((data[4] & 0x1e) << 3);

		// split the frame into packets
		int n = 0;
		int maxPayloadLength = 1024;

		while (n < data_len) {
			int dlen = Math.min(data_len - n, maxPayloadLength);

			if (dlen == maxPayloadLength) {
				int start = n;
				int end = start + dlen;
				int pos = -1;

				for (int i = end - 1; i > start + 1; i -= 2)
					if (i + 1 < data_len && data[i] == 0) {
						if (data[i + 1] == 0) {
							if (i + 2 < data_len && data[i + 2] != 0) {
								pos = i;
								break;
							}
						} else {
							if (data[i - 1] == 0 && data[i + 1] != 0) {
								pos = i - 1;
								break;
							}
						}
					}

				if (pos > 0) {
					dlen = pos - n;
				}
			}

			RTPPacket p = new RTPPacket(dlen + 16);
			p.setVersion(RTP.VERSION);

			byte[] pkt = p.getBuffer();
			System.arraycopy(head, 0, pkt, 12, 4);
			System.arraycopy(data, n, pkt, 16, dlen);

			packets.add(p);
			n += dlen;
		}

		return packets;
	}
}
