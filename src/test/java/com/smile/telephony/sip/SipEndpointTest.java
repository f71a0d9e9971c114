/*
 * Drives SipEndpoint and SipPort end to end on the loopback interface. Pairs of endpoints place
 * calls, carry mu-law audio, record, reject calls and exchange messages. Hand-written peers on raw
 * UDP and TCP sockets play a registrar or a remote party to check TCP handling, digest challenges,
 * session timers and error replies. Each endpoint reports to a proxy DeviceListener that pushes
 * every callback into the shared events queue, which tests poll in order with timeouts. Blocking
 * calls run on the cached pool while the test thread acts as the other party.
 */
package com.smile.telephony.sip;

import static org.junit.Assert.*;

import com.smile.telephony.AudioCodec;
import com.smile.telephony.CallInfo;
import com.smile.telephony.DeviceListener;
import com.smile.telephony.sip.message.Message;
import com.smile.telephony.sip.message.Request;
import com.smile.telephony.sip.message.Response;
import com.smile.telephony.sip.stack.Transaction;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Assume;
import org.junit.Test;

import smile.util.MimeMessage;

/**
 * Two SIP endpoints on 127.0.0.1 over UDP, set up as SipDevice sets them up (one endpoint per
 * transport, one SipPort each, settings through setProperties), talking to each other.
 */
public class SipEndpointTest {

	/**
	 * Cached so each blocking call gets its own thread; shutdownNow in tearDown interrupts any
	 * that still wait.
	 */
	private final ExecutorService pool = Executors.newCachedThreadPool();
	/**
	 * Shared by the listeners of all endpoints, so entries arrive in the order callbacks happen
	 * across both sides.
	 */
	private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
	/**
	 * Tests store endpoints here so tearDown can dispose them; endpoints kept nowhere else are not
	 * disposed.
	 */
	private SipEndpoint caller, callee;
	/**
	 * Reader on the fake TCP peer's socket. It is kept after dialTcpPeer consumed the INVITE's
	 * first line, so tests can read on from there.
	 */
	private BufferedReader peerIn;

	@After
	public void tearDown() {
		pool.shutdownNow();
		if (caller != null) caller.dispose();
		if (callee != null) callee.dispose();
	}

	/** Records what the endpoint tells its device listener; accepts every message with 200. */
	private DeviceListener listener() {
		return (DeviceListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] {DeviceListener.class}, (proxy, m, args) -> {
					// Object methods such as toString and hashCode go to the test instance instead
					// of being recorded as events.
					if (m.getDeclaringClass() == Object.class) return m.invoke(this, args);
					// Entry shape: no arguments records the method name, and one argument records
					// that argument itself. More than one records the first two joined by a space,
					// for example a message id and 200.
					events.add(args == null ? m.getName() : args.length == 1 ? args[0] : args[0] + " " + args[1]);
					// Methods returning int get 200 and methods returning boolean get true, so the
					// listener accepts whatever the endpoint asks; all other methods get null.
					if (m.getReturnType() == int.class) return 200;
					return m.getReturnType() == boolean.class ? Boolean.TRUE : null;
				});
	}

	private SipPort endpoint() throws Exception {
		return endpoint("UDP");
	}

	private SipPort endpoint(String transport) throws Exception {
		SipEndpoint ep = new SipEndpoint(transport);
		// One port per endpoint, named with the endpoint's default port name and 0 appended.
		SipPort port = ep.createPort(ep.getDefaultPortName() + 0);
		Map props = new HashMap();
		props.put("h323.address", "127.0.0.1");
		// A UDP port is bound and closed at once only to learn a free number to hand the endpoint.
		try (DatagramSocket s = new DatagramSocket()) {
			props.put("h323.port", s.getLocalPort());
		}
		// The codec id sits above the low byte, and mu-law is the only codec offered, so both
		// endpoints negotiate it.
		props.put("h323.capabilities", new int[] {AudioCodec.ULAW.getId() << 8 | 2});
		ep.setProperties(props);
		ep.setDeviceListener(listener());
		return port;
	}

	/** out calls in (INVITE, 100) and in takes the call and, if ring, rings (180). */
	private Future<String> dial(SipPort out, SipPort in, boolean ring) throws Exception {
		caller = (SipEndpoint) out.getEndpoint();
		callee = (SipEndpoint) in.getEndpoint();
		out.setOriginNumber("1000");
		CallInfo info = new CallInfo(out.getName());
		// makeCall blocks while the call progresses, so it runs on the pool while this thread
		// plays the callee.
		Future<String> dial = pool.submit(() -> out.makeCall("2000@127.0.0.1:" + callee.getListenerPort(), 10, info));
		// The first queued event must be the callee listener's incomingCallPresent.
		assertEquals("incomingCallPresent", events.poll(5, TimeUnit.SECONDS));
		assertEquals(1, in.waitCall(0));
		assertEquals("1000", in.getCallingNumber());
		assertTrue(in.proceed());
		// Without ringing, makeCall is left waiting, so a test can still reject the call.
		if (ring)
			assertEquals(1, in.acceptCall(1));
		return dial;
	}

	/** out calls in, in rings and answers, and out sees the call connected. */
	private void connect(SipPort out, SipPort in) throws Exception {
		// makeCall returns ALERTED after the ring. progressCall then waits on the pool for the
		// answer, while answerCall on this thread must see the ACK.
		assertEquals("ALERTED", dial(out, in, true).get(5, TimeUnit.SECONDS));
		Future<String> connect = pool.submit(() -> out.progressCall(5));
		assertTrue("ACK", in.answerCall(0));
		assertEquals("VOICE", connect.get(5, TimeUnit.SECONDS));
	}

	@Test
	public void callCarriesG711BothWaysAndByeEndsBothSides() throws Exception {
		SipPort out = endpoint(), in = endpoint();
		connect(out, in);

		byte[] there = new byte[1600], back = new byte[1600];
		// Different patterns per direction, so each recording can be traced to its sender.
		for (int i = 0; i < there.length; i++) {
			there[i] = (byte) i;
			back[i] = (byte) (i * 7);
		}
		// Both recorders are submitted before either side starts playing.
		Future<byte[]> heard = pool.submit(record(in)), heardBack = pool.submit(record(out));
		Future<Integer> playBack = pool.submit(() -> in.play(new ByteArrayInputStream(back), null, 0, AudioCodec.getWavAudioFormat(AudioCodec.ULAW)));
		out.play(new ByteArrayInputStream(there), null, 0, AudioCodec.getWavAudioFormat(AudioCodec.ULAW));
		playBack.get(5, TimeUnit.SECONDS);
		Thread.sleep(300); // the last packets reach the recorders
		// Releasing the ports lets the recordings return, so it has to come before the heard
		// futures are read.
		in.release();
		out.release();
		// the receiving pipe may put silence before the first packet
		assertTrue(latin1(heard.get(5, TimeUnit.SECONDS)).contains(latin1(there)));
		assertTrue(latin1(heardBack.get(5, TimeUnit.SECONDS)).contains(latin1(back)));

		// Polls every 50 ms, for up to five seconds, until the callee sees the disconnect.
		out.dropCall(16);
		for (long end = System.currentTimeMillis() + 5000; !in.isCallDisconnected() && System.currentTimeMillis() < end;)
			Thread.sleep(50);
		assertTrue(in.isCallDisconnected());
		assertEquals(1, out.getState());
	}

	@Test
	public void recordingWithASilenceLimitLastsWhileSoundArrives() throws Exception {
		SipPort out = endpoint(), in = endpoint();
		connect(out, in);
		byte[] speech = new byte[24000]; // 3 s, ended by a second of silence
		for (int i = 0; i < speech.length; i++)
			speech[i] = (byte) i;
		Future<byte[]> heard = pool.submit(() -> {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			assertEquals(2, in.record(os, null, 1, 10, AudioCodec.getWavAudioFormat(AudioCodec.ULAW)));
			return os.toByteArray();
		});
		out.play(new ByteArrayInputStream(speech), null, 0, AudioCodec.getWavAudioFormat(AudioCodec.ULAW));
		// Bytes 8000 to 20000 are the middle 1.5 s of the 3 s played, which must appear even if
		// the edges are lost.
		assertTrue(latin1(heard.get(5, TimeUnit.SECONDS)).contains(latin1(speech).substring(8000, 20000)));
		out.dropCall(16);
	}

	@Test
	public void rejectedCallIsBusyAndTheRejectionIsAcked() throws Exception {
		SipPort out = endpoint(), in = endpoint();
		Future<String> result = dial(out, in, false);
		// Kept before dropCall, so the INVITE transaction can still be watched after the call has
		// ended.
		Transaction invite = in.getCall().getTransaction();
		in.dropCall(17); // user busy: 486
		assertEquals("BUSY", result.get(5, TimeUnit.SECONDS));
		assertEquals(17, out.getDisconnectCause());
		// Waits up to five seconds for the caller's ACK of the 486 to move the transaction to
		// CONFIRMED.
		for (long end = System.currentTimeMillis() + 5000; invite.getState() != Transaction.CONFIRMED && System.currentTimeMillis() < end;)
			Thread.sleep(20);
		assertEquals(486, invite.getLastResponse().getStatusCode());
		assertEquals(Transaction.CONFIRMED, invite.getState());
	}

	/**
	 * Maps each byte to one char, so String.contains works as a byte-sequence search.
	 */
	private static String latin1(byte[] b) {
		return new String(b, StandardCharsets.ISO_8859_1);
	}

	private static Callable<byte[]> record(SipPort port) {
		// Records mu-law into memory; the callable returns only when record returns, which the
		// call test brings about by releasing the port.
		return () -> {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			port.record(os, null, 0, 0, AudioCodec.getWavAudioFormat(AudioCodec.ULAW));
			return os.toByteArray();
		};
	}

	@Test
	public void messageReachesTheOtherDeviceListener() throws Exception {
		caller = (SipEndpoint) endpoint().getEndpoint();
		callee = (SipEndpoint) endpoint().getEndpoint();
		// The returned id is what the caller's listener reports later, joined with the final
		// status.
		String id = caller.sendMessage(null, "2000@127.0.0.1:" + callee.getListenerPort(), "1000",
				"hello".getBytes("UTF-8"), 5, "text", "plain");
		// The callee's listener receives the MimeMessage first; the caller's two-argument callback
		// then yields id followed by 200.
		MimeMessage m = (MimeMessage) events.poll(5, TimeUnit.SECONDS);
		assertEquals("1000", m.getSender());
		assertEquals("[2000]", m.getRecipients().toString());
		assertEquals("hello", new String((byte[]) m.getContent(), "UTF-8"));
		assertEquals(id + " 200", events.poll(5, TimeUnit.SECONDS));
	}

	/** Accepts the caller's TCP connection as the called peer and reads the INVITE's first line. */
	private Socket dialTcpPeer(ServerSocket server, SipPort out) throws Exception {
		caller = (SipEndpoint) out.getEndpoint();
		// The call's future is not kept; shutdownNow in tearDown interrupts makeCall if it still
		// waits.
		pool.submit(() -> out.makeCall("2000@127.0.0.1:" + server.getLocalPort(), 10, new CallInfo(out.getName())));
		// Blocks until the endpoint opens its TCP connection to send the INVITE; a backlog of 1 is
		// enough for that one connection.
		Socket peer = server.accept();
		// A five-second read timeout turns a silent endpoint into a failure instead of a hang.
		peer.setSoTimeout(5000);
		peerIn = new BufferedReader(new InputStreamReader(peer.getInputStream(), StandardCharsets.ISO_8859_1));
		assertTrue(peerIn.readLine().startsWith("INVITE "));
		return peer;
	}

	@Test
	public void droppingAnUnansweredCallOverTcpClosesTheConnection() throws Exception {
		SipPort out = endpoint("TCP");
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
				Socket peer = dialTcpPeer(server, out)) {
			// Polls until the port reaches the state the test waits for after sending the INVITE,
			// and only then drops the call.
			while (out.getState() != 5)
				Thread.sleep(10);
			out.dropCall(16);
			// no provisional response yet: the INVITE is given up with its connection, not cancelled
			for (String line; (line = peerIn.readLine()) != null;)
				assertFalse(line, line.startsWith("CANCEL"));
		}
	}

	@Test
	public void malformedRequestOverTcpGetsA400ThePeerCanMatch() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
				Socket peer = dialTcpPeer(server, endpoint("TCP"))) {
			// The From header lacks its closing angle bracket, but Via, Call-ID and CSeq are
			// intact for the 400 reply to copy.
			peer.getOutputStream().write(("OPTIONS sip:1000@127.0.0.1 SIP/2.0\r\n"
					+ "Via: SIP/2.0/TCP 127.0.0.1:5070;branch=z9hG4bKbad\r\nCall-ID: bad@peer\r\n"
					+ "CSeq: 7 OPTIONS\r\nFrom: <sip:x@127.0.0.1\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			String line;
			while (!(line = peerIn.readLine()).contains("SIP/2.0 400"));
			List<String> headers = new ArrayList<>();
			// Headers end at the first empty line.
			while (!(line = peerIn.readLine()).isEmpty())
				headers.add(line);
			// Whole lines are compared, so both headers must come back exactly as sent.
			assertTrue(headers.toString(), headers.contains("Call-ID: bad@peer") && headers.contains("CSeq: 7 OPTIONS"));
		}
	}

	/** Plays the registrar or the remote party over UDP: answers the next request with code. */
	private static Request answer(DatagramSocket peer, int code, String header) throws Exception {
		DatagramPacket p = new DatagramPacket(new byte[8192], 8192);
		peer.receive(p);
		Request r = (Request) Message.parseMessage(new String(p.getData(), 0, p.getLength(), StandardCharsets.ISO_8859_1));
		// The datagram's real source is stored on the request before createResponse builds the
		// reply from it; the reply then goes to that socket address.
		r.setReceived(p.getAddress().getHostAddress(), p.getPort());
		Response resp = r.createResponse(code);
		if (header != null)
			resp.addHeader(header);
		byte[] b = resp.encodeAsBytes();
		peer.send(new DatagramPacket(b, b.length, p.getSocketAddress()));
		return r;
	}

	@Test
	public void registrationChallengedWith407KeepsItsProxyAuthorization() throws Exception {
		// The five-second timeout makes answer fail rather than hang when no request arrives.
		try (DatagramSocket registrar = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			registrar.setSoTimeout(5000);
			caller = (SipEndpoint) endpoint().getEndpoint();
			Map props = new HashMap();
			props.put("h323.gatekeeper", "127.0.0.1:" + registrar.getLocalPort());
			props.put("h323.gk_login", "1000");
			props.put("h323.gk_password", "secret");
			// setProperties with a gatekeeper does not return until registration ends, so it runs
			// on the pool while answer plays the registrar.
			Future<?> registering = pool.submit(() -> {
				caller.setProperties(props);
				return null;
			});
			// The first REGISTER is challenged with 407; the retry must carry Proxy-Authorization
			// and is accepted with 200.
			answer(registrar, 407, "Proxy-Authenticate: Digest realm=\"r\", nonce=\"n\"");
			assertNotNull(answer(registrar, 200, null).getHeader("Proxy-Authorization"));
			registering.get(5, TimeUnit.SECONDS);
			// The stored header must carry the nonce from the challenge.
			assertTrue(caller.getAuthorizationHeader(), caller.getAuthorizationHeader().contains("nonce=\"n\""));
			caller.cancelRegistration(false);
		}
	}

	@Test
	public void registrationGivesTheLocalAddressTheRegistrarReaches() throws Exception {
		InetAddress here = null;
		// Keeps the last non-loopback IPv4 address found; the test is skipped when there is none.
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
			for (InetAddress a : Collections.list(ni.getInetAddresses()))
				if (a instanceof Inet4Address && !a.isLoopbackAddress())
					here = a;
		Assume.assumeNotNull(here);
		Registration reg = new Registration(new SipEndpoint("UDP"), here.getHostAddress(), "1000", "1000", "secret", 60, null, null,
				null, null, "test");
		Request r = reg.createRequest();
		// Both the Contact host and the Via header must carry that address.
		assertEquals(here.getHostAddress(), reg.getContactURI().getHost());
		assertTrue(r.getHeader("Via").toString(), r.getHeader("Via").toString().contains(here.getHostAddress()));
	}

	/**
	 * Builds a raw SIP request by hand. lastHeaders directly follows the To URI, so it must begin
	 * with a To tag or CRLF and end with CRLF, as every caller does.
	 */
	private static Response send(DatagramSocket peer, int port, String request, String lastHeaders, String body)
			throws Exception {
		String to = "<sip:2000@127.0.0.1:" + port + ">";
		byte[] b = (request + " sip:2000@127.0.0.1:" + port + " SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:" + peer.getLocalPort()
				+ ";branch=z9hG4bK" + request.hashCode() + "\r\nFrom: <sip:1000@127.0.0.1>;tag=a1\r\nTo: "
				+ to + lastHeaders + "Call-ID: c1@peer\r\nContent-Length: " + body.length() + "\r\n\r\n" + body)
				.getBytes(StandardCharsets.ISO_8859_1);
		peer.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), port));
		// No response is sent to ACK, so the method returns without waiting.
		if (request.startsWith("ACK"))
			return null;
		// Responses below 200 are skipped; only the first final response is returned.
		while (true) {
			DatagramPacket p = new DatagramPacket(new byte[8192], 8192);
			peer.receive(p);
			String text = new String(p.getData(), 0, p.getLength(), StandardCharsets.ISO_8859_1);
			// Only the part before the blank line is parsed, leaving out any SDP body.
			Response r = (Response) Message.parseMessage(text.substring(0, text.indexOf("\r\n\r\n")));
			if (r.getStatusCode() >= 200)
				return r;
		}
	}

	@Test
	public void sessionTimerOfAnUpdateIsConfirmed() throws Exception {
		SipPort in = endpoint();
		callee = (SipEndpoint) in.getEndpoint();
		int port = callee.getListenerPort();
		try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			peer.setSoTimeout(5000);
			// The fake INVITE offers only payload type 0 at a fixed RTP port. Its future holds the
			// 200 once the callee answers.
			Future<Response> ok = pool.submit(() -> send(peer, port, "INVITE", "\r\nCSeq: 1 INVITE\r\n"
					+ "Contact: <sip:1000@127.0.0.1:" + peer.getLocalPort() + ">\r\nContent-Type: application/sdp\r\n",
					"v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio 40000 RTP/AVP 0\r\n"));
			assertEquals("incomingCallPresent", events.poll(5, TimeUnit.SECONDS));
			assertEquals(1, in.waitCall(0));
			assertTrue(in.proceed());
			// answerCall blocks until the ACK arrives, so it runs on the pool while this thread
			// sends that ACK.
			Future<Boolean> answered = pool.submit(() -> in.answerCall(0));
			// The To tag from the 200 ties the ACK and the UPDATE to the dialog.
			String tag = ";tag=" + ok.get(5, TimeUnit.SECONDS).getToTag() + "\r\n";
			send(peer, port, "ACK", tag + "CSeq: 1 ACK\r\n", "");
			assertTrue(answered.get(5, TimeUnit.SECONDS));
			// CSeq 2 follows the INVITE's 1; the 200 must echo a Session-Expires of 90.
			Response r = send(peer, port, "UPDATE", tag + "CSeq: 2 UPDATE\r\nSession-Expires: 90\r\n", "");
			assertEquals(200, r.getStatusCode());
			assertEquals("90", r.getHeader("Session-Expires").getValue().trim());
		}
	}

	@Test
	public void digestMatchesRfc2617Example() throws Exception {
		// Fixed inputs with a known expected response digest; the null argument and the empty byte
		// array fill the remaining parameters.
		assertEquals("6629fae49393a05397450978507c4ef1", SipEndpoint.getDigest("Mufasa", "Circle Of Life",
				"testrealm@host.com", "GET", "/dir/index.html", "dcd98b7102dd2f0e8b11d0f600bfb0c093",
				"0a4f113b", "auth", null, new byte[0]));
	}
}
