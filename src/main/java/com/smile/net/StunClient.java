/*
 * Sends a STUN Binding Request over a socket supplied by the caller and parses the reply to learn
 * the address and port the server saw, plus an alternate server address when the reply carries
 * one. sendRequest blocks: it clears every result, builds the request, and makes up to four send
 * attempts with a 500 ms receive timeout each. Each matching response goes to onResponse, which
 * fills the fields that the getters read. Errors are swallowed, so a null return address means no
 * usable answer arrived.
 */
package com.smile.net;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Random;

public class StunClient {

	public static final int DEFAULT_UDP_PORT = 3478;
	public static final int MAXBUFSIZE = 1024;
	public static final byte[] MAGIC_COOKIE = {0x21, 0x12, (byte)0xa4, 0x42};
	/**
	 * Shared by all instances and supplies the last four bytes of each transaction ID.
	 */
	public static Random random = new Random(System.currentTimeMillis());
	
	private DatagramSocket socket;  
	private String returnAddress;
	private int returnPort;
	private String retAddress;
	private int retPort;
	private String otherAddress;
	private int otherPort;

	public StunClient(DatagramSocket socket) {
		this.socket = socket;
	}

	public void sendRequest(InetAddress serverAddress, int serverPort) {
		sendRequest(serverAddress, serverPort, 0);
	}
	
	/**
	 * A nonzero chmode appends an 8-byte CHANGE-REQUEST attribute whose last value byte is chmode
	 * itself.
	 */
	public void sendRequest(InetAddress serverAddress, int serverPort, int chmode) {
		returnAddress = null;
		retAddress = null;
		otherAddress = null;
		returnPort = 0;
		retPort = 0;
		otherPort = 0;

		// The header is 20 bytes, so the message length field below is 0 or 8.
		int blen = chmode != 0 ? 28 : 20;
		byte[] buf = new byte[blen];

		// STUN BindingRequest message
		buf[0] = 0x00;
		buf[1] = 0x01;
		
		// STUN Message Length
		buf[2] = 0x00;
		buf[3] = (byte)(blen-20);
	
		// Magic cookie
		buf[4] = MAGIC_COOKIE[0];
		buf[5] = MAGIC_COOKIE[1];
		buf[6] = MAGIC_COOKIE[2];
		buf[7] = MAGIC_COOKIE[3];
		
		// Transaction ID of 96 bits 
		long timestamp = System.currentTimeMillis();    
		// Bytes 8 to 15 hold the clock in milliseconds, big-endian, and bytes 16 to 19 hold a
		// random int; isResponseTo matches replies on these bytes together with the cookie.
		buf[8] = (byte)(timestamp >> 56);
		buf[9] = (byte)(timestamp >> 48);
		buf[10] = (byte)(timestamp >> 40);
		buf[11] = (byte)(timestamp >> 32);
		buf[12] = (byte)(timestamp >> 24);
		buf[13] = (byte)(timestamp >> 16);   
		buf[14] = (byte)(timestamp >> 8);
		buf[15] = (byte)timestamp;
		
		int randomValue = random.nextInt();
		buf[16] = (byte)(randomValue >> 24);
		buf[17] = (byte)(randomValue >> 16);
		buf[18] = (byte)(randomValue >> 8);    
		buf[19] = (byte)randomValue;

		// Change Request Attribute
		if(chmode != 0) {
			// Attribute type 0x0003 with a value length of 4, followed by the four value bytes.
			buf[20] = 0x00;
			buf[21] = 0x03;
			buf[22] = 0x00;
			buf[23] = 0x04;
			buf[24] = 0x00;
			buf[25] = 0x00;
			buf[26] = 0x00;
			buf[27] = (byte)chmode;
		}

		DatagramPacket packet = new DatagramPacket(buf, blen);
		packet.setAddress(serverAddress);
		packet.setPort(serverPort);

		byte[] recvBuffer = new byte[MAXBUFSIZE];
		DatagramPacket rcvpacket = new DatagramPacket(recvBuffer, MAXBUFSIZE);
		
		try {    
			socket.setSoTimeout(500); 
			// A timeout moves on to the next attempt, which sends again, and so does a packet that
			// fails isResponseTo. The loop stops early only once returnAddress is set, so a reply
			// with neither mapped address triggers another attempt.
			for(int i=0; i<4; i++) {
				socket.send(packet);
				try {
					socket.receive(rcvpacket);
					if (!isResponseTo(rcvpacket, buf))
						continue;
					onResponse(rcvpacket);
					if (returnAddress != null)
						break;
				} catch (SocketTimeoutException e) {
				}
			}
		} catch (Exception e) {
		}
		
		// Runs even after a failure, leaving the caller's socket with no timeout (setSoTimeout(0)
		// waits indefinitely).
		try {
			socket.setSoTimeout(0); 
		} catch (Exception e) {};
	}

	public String getReturnAddress() {
		return returnAddress;
	}
	
	public int getReturnPort() {
		return returnPort;
	}

	public String getOtherAddress() {
		return otherAddress;
	}
	
	public int getOtherPort() {
		return otherPort;
	}
	
	/**
	 * Accepts only a Binding Success Response (type 0x0101) of at least 20 bytes whose bytes 4 to
	 * 19, the cookie plus the transaction ID, equal those of the request.
	 */
	private static boolean isResponseTo(DatagramPacket rcv, byte[] req) {
		byte[] r = rcv.getData();
		if (rcv.getLength() < 20 || r[0] != 0x01 || r[1] != 0x01)
			return false;
		for (int k = 4; k < 20; k++)
			if (r[k] != req[k])
				return false;
		return true;
	}

	/**
	 * Walks the type-length attributes that follow the 20-byte header. It is synchronized because
	 * notify requires holding this object's monitor.
	 */
	private synchronized void onResponse(DatagramPacket packet) {	

		InetAddress sourceAddress = packet.getAddress();
		int sourcePort = packet.getPort();

		byte[] buf = packet.getData();
		int n = 0;
		int cmd = ((buf[n++] & 0xff) << 8 ) |  (buf[n++] & 0xff);
		int mlen = (buf[n++] & 0xff) << 8 |  (buf[n++] & 0xff);
		int mc = ((buf[n++] & 0xff) << 24 ) |  ((buf[n++] & 0xff) << 16 ) | ((buf[n++] & 0xff) << 8 ) |  (buf[n++] & 0xff);

		// process attributes until there are no more ...
		int i = 20;
		// Bounded by both the declared length and the bytes received; for example, mlen 12 with
		// 100 bytes received gives l = 32, so there is room for one attribute header at 20..23 and
		// an 8-byte value at 24..31.
		int l = Math.min(i + mlen, packet.getLength());
		while (i + 4 <= l) {
			int at = (buf[i++] & 0xff) << 8 |  (buf[i++] & 0xff);
			int al = (buf[i++] & 0xff) << 8 |  (buf[i++] & 0xff);
			// The three known attributes always read exactly 8 value bytes (family, port and IPv4
			// address) regardless of al, and parsing stops if fewer than 8 remain.
			if ((at == 0x1 || at == 0x20 || at == 0x802c) && i + 8 > l) {
				break;
			}
			if (at == 0x1) { // Mapped Address
				int nu = (buf[i++] & 0xff) << 8 | (buf[i++] & 0xff);
				retPort = (buf[i++] & 0xff) << 8 | (buf[i++] & 0xff);            
				retAddress = "" +
					(buf[i++]&0xff) + "." + (buf[i++]&0xff) + "." + (buf[i++]&0xff) + "." + (buf[i++]&0xff);
			}
			else if (at == 0x20) { // XOR Mapped Address
				int nu = (buf[i++] & 0xff) << 8 | (buf[i++] & 0xff);
				// The port is XORed with the first two cookie bytes and the address with all four;
				// for example, wire bytes 0xE1 0x12 give 0xC0 0x00, which is port 49152.
				returnPort = (((buf[i++] ^ 0x21) & 0xff) << 8) | ((buf[i++] ^ 0x12) & 0xff);
				returnAddress = "" +
					((buf[i++] ^ MAGIC_COOKIE[0]) & 0xff) + "." + ((buf[i++] ^ MAGIC_COOKIE[1]) & 0xff) + "." +
					((buf[i++] ^ MAGIC_COOKIE[2]) & 0xff) + "." + ((buf[i++] ^ MAGIC_COOKIE[3]) & 0xff);
			}
			else if (at == 0x802c) { // other address
				int nu = (buf[i++] & 0xff) << 8 | (buf[i++] & 0xff);
				otherPort = (buf[i++] & 0xff) << 8 | (buf[i++] & 0xff);
				otherAddress = "" +
					(buf[i++]&0xff) + "." + (buf[i++]&0xff) + "." + (buf[i++]&0xff) + "." + (buf[i++]&0xff);
			}
			else { // skip unknown attribute, padded to 4 bytes
				// Rounds the length up to a multiple of 4; for example, al = 5 skips 8 bytes.
				i += (al + 3) & ~3;
			}
		} // end of reading attributes
		// Falls back to the plain mapped address only when no XOR-mapped address was present.
		if (returnAddress == null && retAddress != null) {
			returnAddress = retAddress;
			returnPort = retPort;
		}
		// Wakes one thread waiting on this client's monitor.
		notify(); 
	}
}
