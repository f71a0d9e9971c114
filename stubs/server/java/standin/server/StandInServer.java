package standin.server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import org.json.JSONObject;

/**
 * Stand-in for the communication server the client library talks to, which is not part of this
 * project. One TLS port on 127.0.0.1 serves SIP over a secure WebSocket (see SipService) and plain
 * HTTPS for files (PUT and GET, "U-R" naming, and the files the areas serve) and for POST
 * /&lt;method&gt;, which the areas answer (404 when none has the method). A second listener, started
 * by its setting, stands in for the vendor's support host the client posts some requests to. The
 * certificate is made at start with keytool; its trust store (PKCS12, password "changeit") is
 * written where the clients read it through javax.net.ssl.trustStore.
 *
 * <p>Settings (argument or system property): --port / standin.port (default 5061), --users /
 * standin.users (default stubs/server/users.txt), --truststore / standin.truststore (default
 * target/standin/truststore.p12), --updates / standin.updates (the folder of the update files,
 * none by default), --support-port / standin.support.port (the port of the support-host
 * listener, none by default; the client reaches that host on 443).
 */
public final class StandInServer implements Closeable
{
	public static final String TRUSTSTORE_PASSWORD = "changeit";
	private static final String WS_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

	private final SSLServerSocket serverSocket;
	private final SSLServerSocket supportSocket;
	private final SipService sip;
	private final Path dir;
	private final Path files;
	private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
	private volatile boolean closed;

	public static void main(String[] args) throws Exception
	{
		Map<String, String> opt = new HashMap<>();
		opt.put("port", System.getProperty("standin.port", "5061"));
		opt.put("users", System.getProperty("standin.users", "stubs/server/users.txt"));
		opt.put("truststore", System.getProperty("standin.truststore", "target/standin/truststore.p12"));
		opt.put("updates", System.getProperty("standin.updates", ""));
		opt.put("support-port", System.getProperty("standin.support.port", ""));
		for (int i = 0; i + 1 < args.length; i += 2) {
			if (!args[i].startsWith("--") || !opt.containsKey(args[i].substring(2)))
				throw new IllegalArgumentException("Usage: StandInServer [--port N] [--users FILE] [--truststore FILE]"
						+ " [--updates DIR] [--support-port N]");
			opt.put(args[i].substring(2), args[i + 1]);
		}
		StandInServer server = new StandInServer(Integer.parseInt(opt.get("port")), Paths.get(opt.get("users")),
				Paths.get(opt.get("truststore")), opt.get("updates").isEmpty() ? null : Paths.get(opt.get("updates")),
				opt.get("support-port").isEmpty() ? -1 : Integer.parseInt(opt.get("support-port")));
		SipService.log("listening on 127.0.0.1:" + server.getPort() + (server.supportSocket == null ? ""
				: " and, for the support host, on 127.0.0.1:" + server.supportSocket.getLocalPort()) + "; trust store "
				+ Paths.get(opt.get("truststore")).toAbsolutePath() + " (password " + TRUSTSTORE_PASSWORD + "); files in " + server.files);
		Runtime.getRuntime().addShutdownHook(new Thread(server::close));
	}

	/** Starts the server without update files or support host; port 0 takes a free port. */
	public StandInServer(int port, Path usersFile, Path trustStore) throws Exception
	{
		this(port, usersFile, trustStore, null, -1);
	}

	/** Starts the server; updates may be null, and a negative supportPort starts no support-host listener. */
	public StandInServer(int port, Path usersFile, Path trustStore, Path updates, int supportPort) throws Exception
	{
		Map<String, SipService.User> users = SipService.readUsers(usersFile);
		dir = Files.createTempDirectory("standin-server");
		files = Files.createDirectory(dir.resolve("files"));
		String pass = Long.toHexString(Double.doubleToLongBits(Math.random()));
		Path keystore = dir.resolve("server.p12");
		Path cert = dir.resolve("server.pem");
		keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
				"-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
				"-keystore", keystore.toString(), "-storepass", pass, "-keypass", pass);
		keytool("-exportcert", "-rfc", "-alias", "server", "-keystore", keystore.toString(), "-storepass", pass,
				"-file", cert.toString());
		Path trustDir = trustStore.toAbsolutePath().getParent();
		if (trustDir != null)
			Files.createDirectories(trustDir);
		Files.deleteIfExists(trustStore);
		keytool("-importcert", "-noprompt", "-alias", "standin", "-file", cert.toString(), "-storetype", "PKCS12",
				"-keystore", trustStore.toString(), "-storepass", TRUSTSTORE_PASSWORD);

		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(keystore)) {
			ks.load(in, pass.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass.toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		serverSocket = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(port, 50,
				InetAddress.getByName("127.0.0.1"));
		supportSocket = supportPort < 0 ? null : (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(
				supportPort, 50, InetAddress.getByName("127.0.0.1"));
		Path usersDir = usersFile.toAbsolutePath().getParent();
		sip = new SipService("127.0.0.1", serverSocket.getLocalPort(), users, usersDir);
		sip.updates = updates;
		sip.files = files;
		new Thread(() -> accept(serverSocket), "standin-accept").start();
		if (supportSocket != null)
			new Thread(() -> accept(supportSocket), "standin-accept-support").start();
	}

	private static void keytool(String... args) throws Exception
	{
		String[] cmd = new String[args.length + 1];
		cmd[0] = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
		System.arraycopy(args, 0, cmd, 1, args.length);
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (p.waitFor() != 0)
			throw new IOException("keytool " + args[0] + " failed: " + out);
	}

	public int getPort()
	{
		return serverSocket.getLocalPort();
	}

	/** The folder of the stored files (records/ and transcription/ in it are served as they are). */
	Path files()
	{
		return files;
	}

	/** Stops listening, closes the connections and deletes the key store and the stored files. */
	public void close()
	{
		closed = true;
		try {
			serverSocket.close();
			if (supportSocket != null)
				supportSocket.close();
		} catch (IOException e) {
		}
		for (Socket s : sockets) {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
		try (java.util.stream.Stream<Path> walk = Files.walk(dir)) {
			walk.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		} catch (IOException e) {
		}
	}

	private void accept(SSLServerSocket serverSocket)
	{
		while (!closed) {
			try {
				Socket s = serverSocket.accept();
				sockets.add(s);
				Thread t = new Thread(() -> serve(s), "standin-conn");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				if (!closed)
					SipService.log("accept: " + e);
			}
		}
	}

	/** A parsed HTTP request head and its body. */
	private static final class Http
	{
		String method, target;
		final Map<String, String> headers = new HashMap<>();
		byte[] body = new byte[0];

		String header(String name)
		{
			return headers.get(name.toLowerCase(Locale.ROOT));
		}
	}

	/** Reads one request; leading blank lines (the client's stray CRLF after a POST body) are skipped. */
	private static Http readHttp(InputStream in) throws IOException
	{
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		int c, state = 0;
		while ((c = in.read()) != -1) {
			if (head.size() == 0 && (c == '\r' || c == '\n'))
				continue;
			head.write(c);
			state = (c == '\r' && (state == 0 || state == 2)) || (c == '\n' && (state == 1 || state == 3)) ? state + 1 : 0;
			if (state == 4)
				break;
			if (head.size() > 65536)
				throw new IOException("Request head too large");
		}
		if (state != 4)
			return null;
		String[] lines = head.toString(StandardCharsets.UTF_8).split("\r\n");
		String[] first = lines[0].split(" ");
		if (first.length < 3)
			throw new IOException("Bad request line " + lines[0]);
		Http r = new Http();
		r.method = first[0];
		r.target = first[1];
		for (int i = 1; i < lines.length; i++) {
			int n = lines[i].indexOf(':');
			if (n > 0)
				r.headers.put(lines[i].substring(0, n).trim().toLowerCase(Locale.ROOT), lines[i].substring(n + 1).trim());
		}
		String cl = r.header("Content-Length");
		if (cl != null) {
			r.body = new byte[Integer.parseInt(cl)];
			new DataInputStream(in).readFully(r.body);
		}
		return r;
	}

	private void serve(Socket s)
	{
		try (s) {
			s.setSoTimeout(120000);
			InputStream in = new BufferedInputStream(s.getInputStream());
			OutputStream out = new BufferedOutputStream(s.getOutputStream());
			Http req;
			while ((req = readHttp(in)) != null) {
				if ("websocket".equalsIgnoreCase(req.header("Upgrade"))) {
					s.setSoTimeout(0);
					webSocket(req, in, out);
					return;
				}
				http(req, out, s.getLocalPort());
			}
		} catch (SocketException | EOFException e) {
			// connection closed
		} catch (Exception e) {
			if (!closed)
				SipService.log("connection: " + e);
		} finally {
			sockets.remove(s);
		}
	}

	private static void respond(OutputStream out, int code, String reason, Map<String, String> headers, byte[] body) throws IOException
	{
		StringBuilder sb = new StringBuilder("HTTP/1.1 ").append(code).append(' ').append(reason).append("\r\n");
		if (headers != null)
			for (Map.Entry<String, String> h : headers.entrySet())
				sb.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
		if (code != 101)
			sb.append("Content-Length: ").append(body == null ? 0 : body.length).append("\r\n");
		sb.append("\r\n");
		out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
		if (body != null)
			out.write(body);
		out.flush();
	}

	// ---- WebSocket (RFC 6455) carrying SIP (RFC 7118)

	private void webSocket(Http req, InputStream in, OutputStream out) throws Exception
	{
		String key = req.header("Sec-WebSocket-Key");
		if (key == null) {
			respond(out, 400, "Bad Request", null, null);
			return;
		}
		Map<String, String> h = new java.util.LinkedHashMap<>();
		h.put("Upgrade", "websocket");
		h.put("Connection", "Upgrade");
		h.put("Sec-WebSocket-Accept", Base64.getEncoder().encodeToString(
				MessageDigest.getInstance("SHA-1").digest((key.trim() + WS_GUID).getBytes(StandardCharsets.US_ASCII))));
		String protocol = req.header("Sec-WebSocket-Protocol");
		if (protocol != null)
			h.put("Sec-WebSocket-Protocol", protocol.split(",")[0].trim());
		respond(out, 101, "Switching Protocols", h, null);

		SipService.Link link = new SipService.Link() {
			void send(byte[] data) throws IOException
			{
				sendFrame(out, 1, data);
			}
		};
		DataInputStream din = new DataInputStream(in);
		ByteArrayOutputStream message = new ByteArrayOutputStream();
		int opcode = 0;
		try {
			while (true) {
				int b0 = din.readUnsignedByte(), b1 = din.readUnsignedByte();
				long len = b1 & 0x7F;
				if (len == 126)
					len = din.readUnsignedShort();
				else if (len == 127)
					len = din.readLong();
				if (len < 0 || len > 50_000_000)
					throw new IOException("Frame too large");
				byte[] mask = new byte[4];
				if ((b1 & 0x80) != 0)
					din.readFully(mask);
				byte[] payload = new byte[(int) len];
				din.readFully(payload);
				for (int i = 0; i < payload.length; i++)
					payload[i] ^= mask[i & 3];
				int op = b0 & 0x0F;
				if (op == 8) {
					sendFrame(out, 8, new byte[0]);
					return;
				} else if (op == 9) {
					sendFrame(out, 10, payload);
				} else if (op == 0 || op == 1 || op == 2) {
					if (op != 0)
						opcode = op;
					message.write(payload);
					if ((b0 & 0x80) != 0) {
						byte[] data = message.toByteArray();
						message.reset();
						try {
							sip.onMessage(link, data);
						} catch (RuntimeException e) {
							SipService.log("bad SIP message (" + e + "): " + new String(data, StandardCharsets.UTF_8));
						}
					}
				}
			}
		} finally {
			sip.onClose(link);
		}
	}

	private static void sendFrame(OutputStream out, int opcode, byte[] data) throws IOException
	{
		synchronized (out) {
			out.write(0x80 | opcode);
			if (data.length < 126) {
				out.write(data.length);
			} else if (data.length < 65536) {
				out.write(126);
				out.write(data.length >> 8);
				out.write(data.length);
			} else {
				out.write(127);
				for (int i = 56; i >= 0; i -= 8)
					out.write((int) ((long) data.length >> i));
			}
			out.write(data);
			out.flush();
		}
	}

	// ---- HTTPS: files, and POST /<method> to the areas

	private void http(Http req, OutputStream out, int port) throws Exception
	{
		if (req.method.equals("POST")) {
			post(req, out, port);
			return;
		}
		if (!req.method.equals("GET") && !req.method.equals("PUT")) {
			respond(out, 405, "Method Not Allowed", null, null);
			return;
		}
		String user = httpUser(req);
		if (user == null) {
			respond(out, 401, "Unauthorized", Map.of("WWW-Authenticate",
					"Digest realm=\"" + SipService.REALM + "\", nonce=\"" + sip.newNonce() + "\""), null);
			return;
		}
		int q = req.target.indexOf('?');
		String name = URLDecoder.decode(req.target.substring(1, q < 0 ? req.target.length() : q), StandardCharsets.UTF_8);
		String query = q < 0 ? "" : req.target.substring(q + 1);
		if (req.method.equals("PUT")) {
			Files.write(stored(user + "-" + name), req.body);
			SipService.log("PUT " + user + "-" + name + " (" + req.body.length + " bytes)");
			respond(out, 200, "OK", null, null);
			sip.put(user, name);
			return;
		}
		SipService.Blob blob = sip.get(user, name, query);
		if (blob != null) {
			send(out, req, blob.name(), blob.data(), blob.modified());
			return;
		}
		Path file;
		if (name.equals("$AVATAR$")) {
			String uid = user;
			for (String p : query.split("&"))
				if (p.startsWith("userid="))
					uid = URLDecoder.decode(p.substring(7), StandardCharsets.UTF_8);
			file = stored(uid + "-" + name);
		} else {
			file = stored(name);
			if (!Files.exists(file))
				file = stored(user + "-" + name);
		}
		if (!Files.exists(file)) {
			respond(out, 404, "Not Found", null, null);
			return;
		}
		send(out, req, name.substring(name.lastIndexOf('/') + 1), Files.readAllBytes(file),
				Files.getLastModifiedTime(file).toMillis());
	}

	/** Answers a GET with a file: 304 when the client's copy is as new, else 200 with its name. */
	private static void send(OutputStream out, Http req, String base, byte[] data, long modified) throws IOException
	{
		SimpleDateFormat fmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US);
		fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
		String since = req.header("If-Modified-Since");
		if (since != null) {
			try {
				if (modified / 1000 <= fmt.parse(since).getTime() / 1000) {
					respond(out, 304, "Not Modified", null, null);
					return;
				}
			} catch (java.text.ParseException e) {
				// treated as absent
			}
		}
		Map<String, String> h = new java.util.LinkedHashMap<>();
		h.put("Content-Type", "application/octet-stream");
		h.put("Last-Modified", fmt.format(new Date(modified)) + " GMT");
		h.put("Content-Disposition", "attachment; filename=\"" + base + "\"");
		respond(out, 200, "OK", h, data);
	}

	/**
	 * POST /name[?query]: the parameters (query, then a JSON object or multipart/form-data body, a
	 * file part as a Blob) go to the areas, whose answer is sent as JSON; 404 when none has the name,
	 * 401 for wrong credentials (none are needed).
	 */
	private void post(Http req, OutputStream out, int port) throws Exception
	{
		String user = req.header("Authorization") == null ? null : httpUser(req);
		if (req.header("Authorization") != null && user == null) {
			respond(out, 401, "Unauthorized", null, null);
			return;
		}
		int q = req.target.indexOf('?');
		String name = URLDecoder.decode(req.target.substring(1, q < 0 ? req.target.length() : q), StandardCharsets.UTF_8);
		JSONObject params = new JSONObject();
		if (q >= 0)
			for (String p : req.target.substring(q + 1).split("&"))
				if (p.indexOf('=') > 0)
					params.put(URLDecoder.decode(p.substring(0, p.indexOf('=')), StandardCharsets.UTF_8),
							URLDecoder.decode(p.substring(p.indexOf('=') + 1), StandardCharsets.UTF_8));
		String type = String.valueOf(req.header("Content-Type"));
		if (type.startsWith("multipart/form-data")) {
			multipart(req.body, type.substring(type.indexOf("boundary=") + 9).trim(), params);
		} else if (req.body.length > 0) {
			JSONObject json = new JSONObject(new String(req.body, StandardCharsets.UTF_8));
			for (String key : json.keySet())
				params.put(key, json.get(key));
		}
		SipService.log("POST " + name + " on port " + port);
		Object result;
		try {
			result = sip.post(user, name, params);
		} catch (Exception e) {
			SipService.log("POST " + name + " failed: " + e);
			respond(out, 500, "Internal Server Error", null, null);
			return;
		}
		if (result == SipService.NONE) {
			respond(out, 404, "Not Found", null, null);
			return;
		}
		respond(out, 200, "OK", Map.of("Content-Type", "application/json"),
				String.valueOf(result).getBytes(StandardCharsets.UTF_8));
	}

	/** Puts the parts of a multipart/form-data body into params: text as a String, a file as a Blob. */
	private static void multipart(byte[] body, String boundary, JSONObject params)
	{
		String text = new String(body, StandardCharsets.ISO_8859_1);
		String delimiter = "--" + boundary;
		int start = text.indexOf(delimiter);
		while (start >= 0) {
			int head = start + delimiter.length();
			if (text.startsWith("--", head))
				break;
			int data = text.indexOf("\r\n\r\n", head);
			int end = text.indexOf("\r\n" + delimiter, data);
			if (data < 0 || end < 0)
				break;
			Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(text.substring(head, data));
			Matcher file = Pattern.compile("[; ]filename=\"([^\"]*)\"").matcher(text.substring(head, data));
			byte[] value = java.util.Arrays.copyOfRange(body, data + 4, end);
			if (name.find())
				params.put(name.group(1), !file.find() ? new String(value, StandardCharsets.UTF_8)
						: new SipService.Blob(file.group(1), value, System.currentTimeMillis()));
			start = end + 2;
		}
	}

	private Path stored(String key)
	{
		return files.resolve(URLEncoder.encode(key, StandardCharsets.UTF_8));
	}

	/** The userid of a request with valid Basic or Digest credentials, or null. */
	private String httpUser(Http req)
	{
		String auth = req.header("Authorization");
		if (auth == null)
			return null;
		if (auth.regionMatches(true, 0, "Basic ", 0, 6)) {
			String up = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
			int n = up.indexOf(':');
			String[] cred = n < 0 ? null : sip.credentials(up.substring(0, n));
			return cred != null && cred[1].equals(up.substring(n + 1)) ? cred[0] : null;
		}
		Map<String, String> a = SipService.digestParams(auth);
		if (a == null || !sip.knownNonce(a.get("nonce")))
			return null;
		String[] cred = sip.credentials(a.get("username"));
		return cred != null && SipService.digestMatches(a, req.method, cred[1]) ? cred[0] : null;
	}
}
