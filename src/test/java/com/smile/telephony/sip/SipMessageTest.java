/*
 * Checks that SIP requests and responses parse into typed headers, encode back to text and parse
 * again to an equal message. A helper builds each message from a start line and a fixed set of
 * headers (Via, From, To, Call-ID, CSeq, Max-Forwards) plus per-test extra headers and a body.
 * Most tests pass the text through roundTrip first, so their asserts read the re-parsed copy.
 * Other tests parse single headers through HeaderFactory, cover a tel URL that is not
 * round-tripped, and cover input that is rejected or kept as an extension header.
 */
package com.smile.telephony.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.smile.telephony.sip.address.SipURI;
import com.smile.telephony.sip.address.TelURL;
import com.smile.telephony.sip.header.*;
import com.smile.telephony.sip.message.Message;
import com.smile.telephony.sip.message.Request;
import com.smile.telephony.sip.message.Response;
import java.text.ParseException;
import java.util.ListIterator;
import org.junit.Test;

public class SipMessageTest {
	/**
	 * The %s takes the method, so the CSeq method always matches the method msg is given.
	 */
	private static final String CALL = "Call-ID: a84b4c76e66710@pc33.example.com\r\n"
			+ "CSeq: 1826 %s\r\nMax-Forwards: 70\r\n";

	/**
	 * Extra headers must each end in CRLF because they are pasted in directly; Content-Length is
	 * body.length(), a character count that equals the byte count only for ASCII bodies such as
	 * the SDP used here.
	 */
	private static String msg(String first, String method, String headers, String body) {
		return first + "\r\nVia: SIP/2.0/UDP 10.0.0.5:5062;branch=z9hG4bK776asdhds;rport\r\n"
				+ "From: Bob <sip:bob@example.com>;tag=456248\r\nTo: <sip:bob@example.com>\r\n"
				+ String.format(CALL, method) + headers + "Content-Length: " + body.length() + "\r\n\r\n" + body;
	}

	/** Parses, encodes, parses again: the second message must equal the first. */
	private static Message roundTrip(String text) throws Exception {
		Message m = Message.parseMessage(text);
		Message again = Message.parseMessage(m.encodeAsString());
		assertEquals(m, again);
		assertEquals(m.getContentAsString(), again.getContentAsString());
		// Returning the re-parsed copy makes every later assert check what the encoder wrote, not
		// just the parser.
		return again;
	}

	@Test
	public void register() throws Exception {
		Request r = (Request) roundTrip(msg("REGISTER sip:registrar.example.com SIP/2.0", "REGISTER",
				"Contact: <sip:bob@10.0.0.5:5062;transport=udp>\r\nExpires: 3600\r\nUser-Agent: Phone 1.0, build 7\r\n", ""));
		assertEquals("REGISTER", r.getMethod());
		assertEquals("sip:registrar.example.com", r.getRequestURI().encode());
		assertEquals(1826, r.getCSeq().getSequenceNumber());
		assertEquals("REGISTER", r.getCSeq().getMethod());
		assertEquals("456248", r.getFrom().getTag());
		// msg never gives To a tag, while From always carries tag 456248.
		assertFalse(r.getTo().hasTag());
		assertEquals("bob@example.com", r.getTo().getUserAtHost());
		assertEquals(3600, r.getExpires().getExpires());
		// The commas stay inside one product value, so the test expects User-Agent not to be split
		// at commas.
		assertEquals("Phone 1.0, build 7", ((UserAgentHeader) r.getHeader("User-Agent")).getProduct());
		ViaHeader via = r.getTopmostVia();
		assertEquals("10.0.0.5", via.getHost());
		assertEquals(5062, via.getPort());
		assertEquals("UDP", via.getTransport());
		assertTrue(via.hasRport());
		// The Via branch starts with z9hG4bK, and the test expects that branch itself as the
		// transaction id.
		assertEquals("z9hG4bK776asdhds", r.getTransactionId());
		ContactHeader c = (ContactHeader) r.getHeader("Contact");
		// The Contact has no expires parameter, and -1 is what the test expects for that.
		assertEquals(-1, c.getExpires());
		assertEquals("udp", ((SipURI) c.getAddress().getURI()).getTransportParam());
	}

	@Test
	public void inviteWithSdpBody() throws Exception {
		String sdp = "v=0\r\no=bob 2890844526 2890844526 IN IP4 10.0.0.5\r\ns=-\r\nc=IN IP4 10.0.0.5\r\n"
				+ "t=0 0\r\nm=audio 49170 RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\n";
		Request r = (Request) roundTrip(msg("INVITE sip:alice@example.com SIP/2.0", "INVITE",
				"Content-Type: application/sdp;charset=\"UTF-8\"\r\nSupported: replaces, timer\r\n"
						+ "Call-Info: <http://example.com/a.png>, <http://example.com/b.png>\r\n", sdp));
		assertEquals(sdp, r.getContentAsString());
		// The SDP is plain ASCII, so its character count and the parsed content length agree.
		assertEquals(sdp.length(), r.getContentLength());
		ContentTypeHeader ct = r.getContentTypeHeader();
		assertEquals("application", ct.getContentType());
		assertEquals("sdp", ct.getContentSubType());
		// The charset is quoted on the wire and comes back without its quotes.
		assertEquals("UTF-8", ct.getCharset());
		// Comma-separated Supported and Call-Info values become one header each, two in both
		// cases.
		assertEquals(2, r.getHeaderList("Supported").size());
		HeaderList info = r.getHeaderList("Call-Info");
		assertEquals(2, info.size());
		assertEquals("http://example.com/b.png", ((CallInfoHeader) info.get(1)).getURI().encode());
	}

	@Test
	public void unauthorizedWithChallenge() throws Exception {
		// A response reuses msg with REGISTER, so its CSeq reads 1826 REGISTER; the challenge also
		// carries an empty quoted opaque and stale=FALSE, which must survive the round trip.
		Response r = (Response) roundTrip(msg("SIP/2.0 401 Unauthorized", "REGISTER",
				"WWW-Authenticate: Digest realm=\"example.com\", qop=\"auth,auth-int\", "
						+ "nonce=\"ea9c8e88df84f1cec4341ae6cbe5a359\", opaque=\"\", stale=FALSE, algorithm=MD5\r\n", ""));
		assertEquals(401, r.getStatusCode());
		assertEquals("Unauthorized", r.getReasonPhrase());
		WWWAuthenticateHeader w = (WWWAuthenticateHeader) r.getHeader("WWW-Authenticate");
		assertEquals("Digest", w.getScheme());
		assertEquals("example.com", w.getRealm());
		assertEquals("auth,auth-int", w.getQop());
		assertEquals("ea9c8e88df84f1cec4341ae6cbe5a359", w.getNonce());
		assertEquals("MD5", w.getAlgorithm());

		// The Authorization header is built only through setters, then encoded and parsed back;
		// trim strips whitespace around the encoded text before it is re-parsed.
		AuthorizationHeader a = new HeaderFactory().createAuthorizationHeader("Digest");
		a.setUsername("bob");
		a.setRealm(w.getRealm());
		a.setURI("sip:example.com");
		a.setQop("auth");
		a.setNonceCount(1);
		a.setResponse("6629fae49393a05397450978507c4ef1");
		AuthorizationHeader b = (AuthorizationHeader) HeaderFactory.createHeader(a.encode().trim());
		assertEquals(a, b);
		// A nonce count of 1 is written as eight hex digits, 00000001.
		assertEquals("00000001", b.getParameter("nc"));
		assertEquals("6629fae49393a05397450978507c4ef1", b.getResponse());
	}

	@Test
	public void okWithContactsAndRecordRoute() throws Exception {
		// The second Contact's display name holds a comma inside quotes, which must not split it;
		// the extra Via comes after msg's own, so it is index 1 of two.
		Response r = (Response) roundTrip(msg("SIP/2.0 200 OK", "INVITE",
				"Contact: <sip:alice@192.0.2.4:5070>;expires=60, \"Alice, Desk\" <sip:alice@desk.example.com;transport=tcp>;q=0.5\r\n"
						+ "Record-Route: <sip:p2.example.com;lr>, <sip:p1.example.com;lr>\r\n"
						+ "Via: SIP/2.0/TCP [2001:db8::1]:5061;branch=z9hG4bKnashds8;received=192.0.2.1\r\n", ""));
		HeaderList contacts = r.getContactHeaders();
		assertEquals(2, contacts.size());
		assertEquals(60, ((ContactHeader) contacts.get(0)).getExpires());
		ContactHeader second = (ContactHeader) contacts.get(1);
		assertEquals("Alice, Desk", second.getDisplayName());
		assertEquals("0.5", second.getParameter("q"));
		assertEquals("desk.example.com", ((SipURI) second.getAddress().getURI()).getHost());
		HeaderList rr = r.getRecordRouteHeaders();
		assertEquals(2, rr.size());
		assertTrue(((SipURI) ((RecordRouteHeader) rr.get(1)).getAddress().getURI()).hasLrParam());

		HeaderList vias = r.getViaHeaders();
		assertEquals(2, vias.size());
		ViaHeader v = (ViaHeader) vias.get(1);
		// An IPv6 host keeps its square brackets.
		assertEquals("[2001:db8::1]", v.getHost());
		assertEquals(5061, v.getPort());
		assertEquals("192.0.2.1", v.getReceived());
	}

	@Test
	public void addressWithUriAndHeaderParameters() throws Exception {
		// f is the compact form of From, and the display name holds escaped quotes that come back
		// unescaped.
		FromHeader f = (FromHeader) HeaderFactory.createHeader(
				"f: \"Alice \\\"A\\\" Smith\" <sip:alice:pw@atlanta.com:5070;transport=tcp;lr?Replaces=abc%40h>;tag=1928301774");
		assertEquals("Alice \"A\" Smith", f.getDisplayName());
		SipURI u = (SipURI) f.getAddress().getURI();
		// The user part keeps the password after its colon.
		assertEquals("alice:pw", u.getUser());
		assertEquals(5070, u.getPort());
		assertEquals("tcp", u.getTransportParam());
		assertTrue(u.hasLrParam());
		// The URI header value stays percent-encoded.
		assertEquals("abc%40h", u.getHeader("Replaces"));
		assertEquals("1928301774", f.getTag());
		assertEquals(f, HeaderFactory.createHeader(f.encode().trim()));

		// The To is built from the From, and each side is then changed: the From keeps its tag and
		// the To keeps port 5070, so the test expects the two not to share a tag or a URI.
		ToHeader to = new ToHeader(f);
		to.removeTag();
		assertTrue(f.hasTag());
		u.setPort(-1);
		assertEquals(5070, ((SipURI) to.getAddress().getURI()).getPort());
	}

	@Test
	public void telUrl() throws Exception {
		// The replace matches only the To line, because only there does the closing bracket sit
		// directly before CRLF; From has ;tag after it.
		Request r = (Request) Message.parseMessage(msg("INVITE tel:+1-201-555-0123;phone-context=example.com SIP/2.0",
				"INVITE", "", "").replace("<sip:bob@example.com>\r", "<tel:+1-201-555-0123>\r"));
		TelURL t = (TelURL) r.getRequestURI();
		assertEquals("+1-201-555-0123", t.getPhoneNumber());
		assertEquals("example.com", t.getParameter("phone-context"));
		assertEquals("tel:+1-201-555-0123;phone-context=example.com", t.encode());
		// For a tel URL, getUserAtHost yields the bare phone number.
		assertEquals("+1-201-555-0123", r.getTo().getUserAtHost());
	}

	@Test
	public void malformedHeaders() throws Exception {
		try {
			// With the sequence number removed, the CSeq must raise ParseException, not parse
			// leniently.
			Message.parseMessage(msg("BYE sip:alice@example.com SIP/2.0", "BYE", "", "").replace("CSeq: 1826 BYE", "CSeq: BYE"));
			fail("a CSeq without a number must fail the parse");
		} catch (ParseException expected) {
		}
		// A non-numeric Expires is not rejected; the test expects an ExtensionHeader that keeps
		// the raw value.
		Message m = Message.parseMessage(msg("BYE sip:alice@example.com SIP/2.0", "BYE", "Expires: soon\r\n", ""));
		Header e = m.getHeader("Expires");
		assertTrue(e instanceof ExtensionHeader);
		assertEquals("soon", e.getValue());
	}
}
