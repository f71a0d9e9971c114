/*
 * Tests routing between PipeSocket legs. Leg is a minimal Resource whose route socket is itself
 * and which offers only 16-bit linear PCM. One test routes two legs one way, then the other,
 * checks with -1 reads which side receives, and checks that unrouting both directions stops all
 * traffic. The other test attaches a master and a slave to a MulticastSocket and polls until the
 * master's frame appears on the slave.
 */
package com.smile.telephony;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Routes between two pipe sockets carry 16-bit PCM frames both ways until unrouted. */
public class PipeSocketRouteTest {

	/**
	 * Every media call succeeds and does nothing. State is always idle and the call is never
	 * disconnected. getRouteSocket returns the leg itself, so routes attach directly to this
	 * PipeSocket.
	 */
	static class Leg extends PipeSocket implements Resource {
		private final String name;

		Leg(String name) {
			this.name = name;
		}

		public AudioCodec[] getAudioCodecs(int dir) {
			return new AudioCodec[] { AudioCodec.PCM16LINEAR };
		}

		public boolean startRecord(AudioCodec ac) {
			return true;
		}

		public void stopRecord() {
		}

		public boolean startPlayback(AudioCodec ac) {
			return true;
		}

		public void stopPlayback() {
		}

		public boolean isCallDisconnected() {
			return false;
		}

		public int getPlayBufferDepth() {
			return 0;
		}

		public int getRecBufferDepth() {
			return 0;
		}

		public int getType() {
			return PORT;
		}

		public String getName() {
			return name;
		}

		public boolean seize() {
			return true;
		}

		public void release() {
		}

		public int getState() {
			return STATE_IDLE;
		}

		public RouteSocket getRouteSocket() {
			return this;
		}

		public String getErrorMessage() {
			return null;
		}

		public String toString() {
			return name;
		}
	}

	/** Sends one frame from 'from' and returns what 'to' reads after the jitter buffer primed. */
	private static byte[] carry(Leg from, Leg to, byte value) throws Exception {
		// The priming frame is all zeros, so with a non-zero value the final check can tell the
		// second frame from the first.
		byte[] frame = new byte[160];
		from.writeBuffer(frame, 0, frame.length);
		to.readBuffer(new byte[160]);
		java.util.Arrays.fill(frame, value);
		from.writeBuffer(frame, 0, frame.length);
		byte[] got = new byte[160];
		assertEquals(160, to.readBuffer(got));
		return got;
	}

	@Test
	public void routeCarriesAudioAndUnrouteStopsIt() throws Exception {
		Leg a = new Leg("a"), b = new Leg("b");
		// b takes the RECEIVER side of the pair, so carry(a, b) shows audio flowing from a into b.
		assertTrue(b.route(a, RouteSocket.RECEIVER));
		byte[] expect = new byte[160];
		java.util.Arrays.fill(expect, (byte) 7);
		assertArrayEquals(expect, carry(a, b, (byte) 7));
		// a only sends on this route, so its read gives -1 rather than data.
		assertEquals("receive leg only", -1, a.readBuffer(new byte[160]));

		// Routing the same pair as TRANSMITTER carries b's frames to a, which carry(b, a) then
		// checks.
		assertTrue(b.route(a, RouteSocket.TRANSMITTER));
		java.util.Arrays.fill(expect, (byte) 9);
		assertArrayEquals(expect, carry(b, a, (byte) 9));

		// BIDIRECTION removes both directions at once, so frames written afterwards reach neither
		// leg and both reads give -1.
		assertTrue(b.unroute(a, RouteSocket.BIDIRECTION));
		a.writeBuffer(expect, 0, 160);
		b.writeBuffer(expect, 0, 160);
		assertEquals(-1, b.readBuffer(new byte[160]));
		assertEquals(-1, a.readBuffer(new byte[160]));
	}

	@Test
	public void multicastCarriesTheMasterToAPortAttachedAlone() throws Exception {
		Leg master = new Leg("master"), slave = new Leg("slave");
		MulticastSocket multicast = new MulticastSocket();
		multicast.masterSocket = master; // what setMasterPort takes from the master CTIPort
		assertTrue(master.route(multicast, RouteSocket.TRANSMITTER));
		assertTrue(slave.route(multicast, RouteSocket.RECEIVER)); // as CTIPort.attachToMulticast
		byte[] frame = new byte[160], got = new byte[160];
		java.util.Arrays.fill(frame, (byte) 5);
		// Up to 200 tries of 10 ms, about two seconds, because the slave's first reads need not
		// yet hold the master's frame.
		for (int i = 0; i < 200 && got[0] != 5; i++) {
			master.writeBuffer(frame, 0, frame.length);
			Thread.sleep(10);
			slave.readBuffer(got);
		}
		// Closed before the assertion, so a failing check does not leave the socket open.
		multicast.close();
		assertArrayEquals(frame, got);
	}
}
