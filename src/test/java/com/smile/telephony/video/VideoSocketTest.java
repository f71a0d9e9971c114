package com.smile.telephony.video;

import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.Test;

import com.smile.telephony.rtp.RTPPacket;

public class VideoSocketTest {
	/** A stray datagram (here the size of a peer's NAT packet) must not end the video receiver. */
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
			int received = 0;
			for (int seq = 1; seq < 40 && received == 0; seq++) {
				rtp.setSequenceNumber(seq);
				rtp.setTimestamp(3000L * seq);
				peer.send(new DatagramPacket(rtp.getBuffer(), rtp.getSize(), to));
				Thread.sleep(50);
				received = video.getPacketsReceived();
			}
			assertTrue(received > 0);
		} finally {
			video.close();
		}
	}
}
