package com.smile.telephony.video;

import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.Test;

import com.smile.telephony.rtp.RTPPacket;

public class VideoSocketTest {
	/** A stray datagram (here the size of a peer's NAT packet) must not end the video receiver, nor a header extension drop a packet. */
	@Test
	public void theReceiverKeepsReceivingAfterAStrayPacket() throws Exception {
		SipVideoEndpoint endpoint = new SipVideoEndpoint("UDP");
		VideoSocket video = new VideoSocket((SipVideoPort) endpoint.createPort("udp0"));
		video.createDatagramSocket(0, InetAddress.getLoopbackAddress(), 0, false);
		VideoCapability h263 = VideoCapability.getDefaultCapabilities(VideoCapability.H263);
		video.startReceiver(h263, new FrameBuffer(), null);
		try (DatagramSocket peer = new DatagramSocket()) {
			InetSocketAddress to = new InetSocketAddress(InetAddress.getLoopbackAddress(), video.getLocalPort());
			peer.send(new DatagramPacket(new byte[26], 26, to));
			RTPPacket rtp = new RTPPacket(40);
			rtp.setVersion(2);
			rtp.setPayloadType(h263.getRTPType());
			rtp.setSyncSource(7);
			int next = sendUntilCounted(video, rtp, 1, peer, to);
			assertTrue(next > 0);
			// a header extension of two words (its length counts words) leaves 16 bytes of payload
			rtp.getBuffer()[0] |= 0x10;
			rtp.getBuffer()[15] = 2;
			assertTrue(sendUntilCounted(video, rtp, next, peer, to) > 0);
		} finally {
			video.close();
		}
	}

	/** Sends rtp with sequence numbers from seq on until the receiver has counted one; returns the next, or -1. */
	private static int sendUntilCounted(VideoSocket video, RTPPacket rtp, int seq, DatagramSocket peer, InetSocketAddress to)
			throws Exception {
		for (int end = seq + 39; seq < end;) {
			rtp.setSequenceNumber(seq);
			rtp.setTimestamp(3000L * seq++);
			peer.send(new DatagramPacket(rtp.getBuffer(), rtp.getSize(), to));
			Thread.sleep(50);
			if (video.getPacketsReceived() > 0)
				return seq;
		}
		return -1;
	}
}
