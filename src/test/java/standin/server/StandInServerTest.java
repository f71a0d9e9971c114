package standin.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StandInServerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private DataInputStream in;
	private OutputStream out;

	@Test
	public void registersWithDigestAndAnswersRpc() throws Exception {
		Path trust = tmp.getRoot().toPath().resolve("trust.p12");
		try (StandInServer server = new StandInServer(0, Paths.get("stubs/server/users.txt"), trust)) {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (InputStream f = Files.newInputStream(trust)) {
				ks.load(f, StandInServer.TRUSTSTORE_PASSWORD.toCharArray());
			}
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(ks);
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(null, tmf.getTrustManagers(), null);
			SSLSocket s = (SSLSocket) ctx.getSocketFactory().createSocket("127.0.0.1", server.getPort());
			in = new DataInputStream(s.getInputStream());
			out = s.getOutputStream();
			String key = Base64.getEncoder().encodeToString("0123456789abcdef".getBytes());
			out.write(("GET / HTTP/1.1\r\nHost: 127.0.0.1\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
					+ "Sec-WebSocket-Key: " + key + "\r\nSec-WebSocket-Protocol: sip\r\nSec-WebSocket-Version: 13\r\n\r\n").getBytes());
			String head = readHead();
			assertTrue(head, head.startsWith("HTTP/1.1 101 "));
			String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
					.digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes()));
			assertTrue(head, head.contains("\r\nSec-WebSocket-Accept: " + accept + "\r\n"));
			assertTrue(head, head.contains("\r\nSec-WebSocket-Protocol: sip\r\n"));

			String challenge = exchange(register(null));
			assertTrue(challenge, challenge.startsWith("SIP/2.0 401 "));
			String nonce = challenge.replaceAll("(?s).*nonce=\"([^\"]*)\".*", "$1");
			assertTrue(exchange(register(authorization("alice", "wrong", nonce))).startsWith("SIP/2.0 403 "));
			String ok = exchange(register(authorization("alice", "alice-secret", nonce)));
			assertTrue(ok, ok.startsWith("SIP/2.0 200 ") && ok.contains("Contact: <sip:alice@127.0.0.1:50000;transport=WSS>"));

			String body = "{\"method\":\"loadObjects\",\"params\":{\"since\":0},\"id\":-42}";
			assertTrue(exchange("MESSAGE sip:$SERVICE$@127.0.0.1 SIP/2.0\r\nVia: SIP/2.0/WSS 127.0.0.1:50000;branch=z9hG4bK2\r\n"
					+ "From: <sip:alice@127.0.0.1>;tag=2\r\nTo: <sip:$SERVICE$@127.0.0.1>\r\nCall-ID: m1\r\nCSeq: 1 MESSAGE\r\n"
					+ "Content-Type: application/json\r\nContent-Length: " + body.length() + "\r\n\r\n" + body).startsWith("SIP/2.0 200 "));
			String result = readFrame();
			assertTrue(result, result.startsWith("MESSAGE sip:alice@127.0.0.1:50000;transport=WSS SIP/2.0\r\n"));
			JSONObject json = new JSONObject(result.substring(result.indexOf("\r\n\r\n") + 4));
			assertEquals(-42, json.getInt("id"));
			assertEquals("alice", json.getJSONObject("result").getJSONObject("profile").getString("userid"));
			assertEquals(2, json.getJSONObject("result").getJSONArray("contacts").length());
			s.close();
		}
	}

	private static String register(String auth) {
		return "REGISTER sip:127.0.0.1 SIP/2.0\r\nVia: SIP/2.0/WSS 127.0.0.1:50000;branch=z9hG4bK1\r\n"
				+ "From: <sip:127.0.0.1>;tag=1\r\nTo: <sip:127.0.0.1>\r\nCall-ID: r1\r\nCSeq: 1 REGISTER\r\n"
				+ "Contact: <sip:127.0.0.1:50000;transport=WSS>\r\nExpires: 60\r\n" + (auth == null ? "" : auth + "\r\n")
				+ "Content-Length: 0\r\n\r\n";
	}

	private static String authorization(String user, String pass, String nonce) throws Exception {
		String ha1 = SipService.md5(user + ":standin:" + pass), ha2 = SipService.md5("REGISTER:sip:127.0.0.1");
		return "Authorization: Digest username=\"" + user + "\", realm=\"standin\", nonce=\"" + nonce
				+ "\", uri=\"sip:127.0.0.1\", response=\"" + SipService.md5(ha1 + ":" + nonce + ":" + ha2) + "\"";
	}

	private String readHead() throws Exception {
		StringBuilder sb = new StringBuilder();
		while (!sb.toString().endsWith("\r\n\r\n"))
			sb.append((char) in.readUnsignedByte());
		return sb.toString();
	}

	private String exchange(String sip) throws Exception {
		byte[] data = sip.getBytes(StandardCharsets.UTF_8);
		byte[] mask = {1, 2, 3, 4};
		out.write(0x81);
		out.write(data.length < 126 ? 0x80 | data.length : 0x80 | 126);
		if (data.length >= 126) {
			out.write(data.length >> 8);
			out.write(data.length);
		}
		out.write(mask);
		for (int i = 0; i < data.length; i++)
			out.write(data[i] ^ mask[i & 3]);
		out.flush();
		return readFrame();
	}

	private String readFrame() throws Exception {
		in.readUnsignedByte();
		int len = in.readUnsignedByte();
		if (len == 126)
			len = in.readUnsignedShort();
		byte[] payload = new byte[len];
		in.readFully(payload);
		return new String(payload, StandardCharsets.UTF_8);
	}
}
