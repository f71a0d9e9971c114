/*
 * A single-resource HTTP/1.1 client that writes request text onto a SocketChannel by hand and
 * parses the response headers itself. The constructor splits the URL into scheme, host and path.
 * setResourceUri percent-encodes the path, switches to absolute form when a proxy is set, and
 * clears queued headers, so setHeader calls must follow it. get, post, postFile, put and delete
 * each connect if needed, send the request line, Host, queued headers and optional Basic
 * credentials, then read the status with getResponse. All except postFile retry once on a new
 * connection after a 401, using a header built from WWW-Authenticate. get also follows redirects.
 */
package smile.web.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;

import smile.util.MimeTypes;
import smile.util.Utils;

public class HttpRequest {

    /**
     * Created by connect and reused by later requests while it reports connected.
     */
    private SocketChannel channel;
    private boolean ssl;
    private String host;
    private String proxy;
    private String configuredProxy;
    private String username;
    private String password;
    private String encodedURI;
    private Vector requestHeaders = new Vector();
    private Map responseHeaders;
    /**
     * Set by close or by a Connection: close response; getChannel then returns null.
     */
    private boolean closed;
    private boolean keepEscapes; // true while parsing an already-escaped redirect Location

    // helper constants
    public static int MAX_REDIRECTS = 20;
    /**
     * Chunk size for streaming file bodies in both directions.
     */
    public static int IO_BUFFER_SIZE = 1024;
    /**
     * HTTP date format. It is shared, so get(File) formats under a lock on it.
     */
    public static DateFormat TIME_FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);

    static {
	// Dates are rendered in GMT to match the literal GMT suffix in the pattern.
	TIME_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT+0"));
    }

    public HttpRequest(String url) throws Exception {
	this(url, null);
    }

    public HttpRequest(String url, String proxy) throws Exception {
	this.proxy = proxy;
	// Kept so that a redirect can restore the caller's proxy after a 305 replaced it.
	this.configuredProxy = proxy;
	parseURL(url);
    }

    private void parseURL(String url) throws Exception {

        String uri = url;
        // Without a scheme, ssl keeps its current value and the whole string is treated as host
        // plus path.
        int k = uri.indexOf("://");
	if (k != -1) {
	    String protocol = uri.substring(0, k);
	    ssl = (protocol.equalsIgnoreCase("https") || protocol.equalsIgnoreCase("wss"));
	    uri = uri.substring(k + 3);
	}

	host = uri;
	k = uri.indexOf("/");
	if (k != -1) {
	    host = uri.substring(0, k);
	    uri = uri.substring(k);
	} else {
	    uri = "/";
	}

	setResourceUri(uri);
    }

    public void setResourceUri(String uri) {

	// URL encoding
	encodedURI = "/";
	// A bare / (or an empty path) stays /.
	if (uri.length() > 1) {
	    int n = uri.indexOf('?');
	    if (n == -1) n = uri.length();
	    // Starts at 1 because index 0 is the leading slash already in encodedURI. Only the part
	    // before ? is encoded; the query is copied as is.
	    for (int k = 1; k < n; k++) {
		int c = uri.codePointAt(k);
		// Only /, ASCII letters and digits, and (with keepEscapes) an existing %XX escape are
		// kept. Everything else, including - _ and ., is encoded, so /a b becomes /a%20b.
		if (c == '/' || (c < 128 && Character.isLetterOrDigit(c))
			|| (keepEscapes && c == '%' && k + 2 < n && Character.digit(uri.charAt(k + 1), 16) != -1
			    && Character.digit(uri.charAt(k + 2), 16) != -1)) {
		    encodedURI += (char)c;
		} else {
		    // The character is encoded as lowercase UTF-8 bytes, so é becomes %c3%a9. A code point
		    // outside the BMP spans two chars; codePointAt reads both and k skips the second.
		    byte[] bytes = new String(Character.toChars(c)).getBytes(Charset.forName("UTF-8"));
		    for (int b = 0; b < bytes.length; b++) {
			String hex = Integer.toHexString(bytes[b] & 0xff);
			encodedURI += (hex.length() < 2 ? "%0" : "%") + hex;
		    }
		    k += Character.charCount(c) - 1;
		}
	    }
	    if (n < uri.length()) {
		encodedURI += uri.substring(n);
	    }
	}

	if (proxy != null && proxy.length() > 0) {
	    encodedURI = (ssl ? "https" : "http") + "://" + host + encodedURI;
	}

	// Drops headers queued for the previous resource, including on every redirect.
	requestHeaders.clear();
    }

    public void setCredentials(String username, String password) {
	this.username = username;
	this.password = password;
    }

    public void setChannel(SocketChannel channel) {
	this.channel = channel;
    }

    public SocketChannel getChannel() {
	return closed ? null : channel;
    }

    public String getHost() {
	return host;
    }

    public String getProxy() {
	return proxy;
    }

    public boolean useSSL() {
	return ssl;
    }

    public String getUsername() {
	return username;
    }

    public String getPassword() {
	return password;
    }

    public void setPassword(String pass) {
	this.password = pass;
    }

    public void setHeader(String name, String value) {
	// Stored as raw header lines; setting the same name twice sends it twice.
	requestHeaders.add(name + ": " + value + "\r\n");
    }

    public String getResponseHeader(String name) {
	// Lookups ignore case, because getResponse stores the headers in a CASE_INSENSITIVE_ORDER map.
	return (String)responseHeaders.get(name);
    }

    public Map getResponseHeaders() {
	return responseHeaders;
    }

    public OutputStream getOutputStream() {
	return channel.getOutputStream();
    }

    public InputStream getInputStream() {
	return channel.getInputStream();
    }

    public boolean isConnected() {
	return (channel != null) && channel.isConnected();
    }

    public void connect() throws Exception {
	if (!isConnected()) {
	    // A new channel is made only when there is none or it has disconnected.
	    channel = new SocketChannel(this);
	}
    }

    // GET handlers

    public int get(File file) throws Exception {
	return get(file, null);
    }

    public int get(File file, Tracker tracker) throws Exception {
	return get(file, tracker, null);
    }

    public int get(File file, Tracker tracker, Cipher cipher) throws Exception {

	// Conditional request: a non-empty local copy sends its modification time, so an unchanged
	// resource can answer 304 without rewriting the file.
	if (file.exists() && file.length() > 0) {
	    synchronized (TIME_FORMAT) {
		setHeader("If-Modified-Since", TIME_FORMAT.format(Long.valueOf(file.lastModified())));
	    }
	}

	int status = get();
	// Only a 200 replaces the file; any other status is returned with the file left alone.
	if (status == 200) {
	    if (file.exists()) file.delete();
	    if (file.getParentFile() != null && !file.getParentFile().exists())
	        file.getParentFile().mkdirs();
	    OutputStream fos = new FileOutputStream(file);

	    if (cipher != null) fos = new CipherOutputStream(fos, cipher);

	    String contentLengthHeader = (String)responseHeaders.get("Content-Length");
	    // Without Content-Length the body is read until the stream ends.
	    long length = (contentLengthHeader != null) ? Long.parseLong(contentLengthHeader) : Long.MAX_VALUE;

	    if (contentLengthHeader != null && tracker != null) {
		tracker.setFileLength(length);
	    }

	    try {
		byte[] buffer = new byte[IO_BUFFER_SIZE];
		while (true) {
		    // Never asks for more than the bytes still expected, so a kept-alive connection is not
		    // read past this body.
		    int len = (int)Math.min(length, IO_BUFFER_SIZE);
		    int readBytes = channel.read(buffer, 0, len);
		    if (readBytes == -1) {
			break;
		    } else {
			fos.write(buffer, 0, readBytes);
			length -= readBytes;
			if (tracker != null) tracker.onload(readBytes);
		    }
		    // For example, Content-Length 2500 reads 1024, 1024 and 452 bytes, then stops.
		    if (length <= 0) break;
		}
		fos.close();
	    } catch (Exception e) {
		fos.close();
		throw e;
	    }
	}

	return status;
    }

    public int get() throws Exception {
	int status = 0;
	// At most MAX_REDIRECTS requests. If every one redirects, the last redirect status is
	// returned.
	for (int i = 0; i < MAX_REDIRECTS; i++) {
	    connect();
	    status = doGet();
	    if (status == 301 || status == 302 || status == 303 || status == 305 || status == 307) {
		String location = (String)responseHeaders.get("Location");
		// A redirect without Location is returned to the caller as is.
		if (location == null) break;
		close();
		String oldHost = host;
		boolean oldSsl = ssl;
		// A 305 only swaps the proxy; the resource URI is kept.
		if (status == 305) {
		    proxy = location;
		} else {
		    String target = resolveLocation(location);
		    proxy = configuredProxy;
		    // keepEscapes keeps escapes already in Location from being encoded twice (%20 stays
		    // %20, not %2520); finally resets it for later setResourceUri calls.
		    keepEscapes = true;
		    try { parseURL(target); } finally { keepEscapes = false; }
		    // Credentials are dropped when moving to another host or from https to http.
		    if (!host.equalsIgnoreCase(oldHost) || (oldSsl && !ssl)) {
			username = null;
			password = null;
		    }
		}
	    } else {
		break;
	    }
	}
	return status;
    }

    private int doGet() throws Exception {

	String method = "GET";
	String requestLine = method + " " + encodedURI + " HTTP/1.1\r\n";
	byte[] b1 = requestLine.getBytes("UTF-8");
	String headerLines = "Host: " + host + "\r\n";
	for (int i = 0; i < requestHeaders.size(); i++) {
	    headerLines += (String)requestHeaders.get(i);
	}
	// Header lines use the platform default charset, unlike the UTF-8 request line.
	byte[] b2 = headerLines.getBytes();

	channel.write(b1);
	channel.write(b2);

	// Sent up front whenever both the username and the password are set.
	if (username != null && password != null) {
	    channel.write(("Authorization: Basic " + Utils.encodeBase64(username + ":" + password) + "\r\n").getBytes("UTF-8"));
	}

	// The blank line ends the headers; GET has no body.
	channel.write("\r\n".getBytes());

	// process response

	int status = getResponse();
	// Any status other than 401, redirects included, goes back to the caller.
	if (status != 401) return status;

	// Authorization header is needed

	close();
	connect(); // reconnect before second attempt

	// The challenge comes from the first response's headers; the retry's getResponse replaces
	// them.
	String auth = getResponseHeader("WWW-Authenticate");
	auth = makeAuthorizationHeader(method, encodedURI, auth);
	channel.write(b1);
	channel.write(b2);
	// makeAuthorizationHeader already ends in CRLF, so this extra CRLF is the blank line that
	// closes the headers.
	channel.write((auth + "\r\n").getBytes("UTF-8"));

	return getResponse();
    }

    // Text POST handler

    public int post(String data) throws Exception {

	connect();

	String method = "POST";
	String requestLine = method + " " + encodedURI + " HTTP/1.1\r\n";
	byte[] b1 = requestLine.getBytes("UTF-8");
	// Content-Length counts UTF-8 bytes, not chars.
	byte[] b3 = data.getBytes("UTF-8");
	String headerLines = "Host: " + host + "\r\n";
	for (int i = 0; i < requestHeaders.size(); i++) {
	    headerLines += (String)requestHeaders.get(i);
	}
	headerLines += "Content-Length: " + b3.length + "\r\n";
	byte[] b2 = headerLines.getBytes();

	channel.write(b1);
	channel.write(b2);

	if (username != null && password != null) {
	    channel.write(("Authorization: Basic " + Utils.encodeBase64(username + ":" + password) + "\r\n").getBytes("UTF-8"));
	}

	channel.write("\r\n".getBytes());
	channel.write(b3);
	channel.write("\r\n".getBytes());

	int status = getResponse();
	if (status != 401) return status;

	// Authorization header is needed

	close();
	connect(); // reconnect before second attempt

	String auth = getResponseHeader("WWW-Authenticate");
	auth = makeAuthorizationHeader(method, encodedURI, auth);
	channel.write(b1);
	channel.write(b2);
	channel.write((auth + "\r\n").getBytes("UTF-8"));
	channel.write(b3);
	channel.write("\r\n".getBytes());

	return getResponse();
    }

    // File POST handler

    public int postFile(Map params) throws Exception {

	// A random boundary for this request alone.
	String boundary = "----" + Utils.generateString(20);

	List plist = new ArrayList();
	Map fmap = new HashMap();

	Iterator itr = params.keySet().iterator();
	while (itr.hasNext()) {
	    String name = (String)itr.next();
	    Object value = params.get(name);
	    String hdr = "--" + boundary + "\r\n";
	    // For a file, only its part header is stored here, because the content is streamed later.
	    // Other values become whole parts through their string form.
	    if (value instanceof File) {
		File file = (File)value;
		hdr += "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + file.getName() + "\"\r\n";
		hdr += "Content-Type: " + MimeTypes.get(file) + "\r\n\r\n";
		fmap.put(file, hdr.getBytes());
	    } else {
		hdr += "Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n" + value + "\r\n";
		plist.add(hdr.getBytes());
	    }
	}

	byte[] crlf = "\r\n".getBytes();
	String lastBoundary = "--" + boundary + "--";

	long contentLength = 0;
	for (int i = 0; i < plist.size(); i++) {
	    contentLength += ((byte[])plist.get(i)).length;
	}
	itr = fmap.keySet().iterator();
	while (itr.hasNext()) {
	    File file = (File)itr.next();
	    byte[] b = (byte[])fmap.get(file);
	    // The length is computed from sizes before sending. Each file part counts header +
	    // file.length() + CRLF, so a 120-byte header and a 1000-byte file add 1122; plain parts
	    // add their full length.
	    contentLength += b.length + file.length() + crlf.length;
	}
	byte[] bLast = lastBoundary.getBytes();
	contentLength += bLast.length;

	connect();

	String method = "POST";
	String requestLine = method + " " + encodedURI + " HTTP/1.1\r\n";
	byte[] b1 = requestLine.getBytes("UTF-8");
	String headerLines = "Host: " + host + "\r\n";
	for (int i = 0; i < requestHeaders.size(); i++) {
	    headerLines += (String)requestHeaders.get(i);
	}
	headerLines += "Content-Length: " + contentLength + "\r\n";
	headerLines += "Content-Type: multipart/form-data; boundary=" + boundary + "\r\n";
	// Credentials go into the header block here; postFile has no 401 retry.
	if (username != null && password != null) {
	    headerLines += "Authorization: Basic " + Utils.encodeBase64(username + ":" + password) + "\r\n";
	}
	headerLines += "\r\n";
	byte[] b2 = headerLines.getBytes();

	channel.write(b1);
	channel.write(b2);

	// Plain parts go first, then files. The same fmap iteration is used for the count and for
	// sending.
	for (int i = 0; i < plist.size(); i++) {
	    byte[] b = (byte[])plist.get(i);
	    channel.write(b);
	}
	itr = fmap.keySet().iterator();
	while (itr.hasNext()) {
	    File file = (File)itr.next();
	    byte[] b = (byte[])fmap.get(file);
	    channel.write(b);
	    InputStream is = new FileInputStream(file);
	    try {
		byte[] buffer = new byte[IO_BUFFER_SIZE];
		int readBytes;
		while ((readBytes = is.read(buffer)) != -1) {
		    channel.write(buffer, 0, readBytes);
		}
	    } finally {
		is.close();
	    }
	    channel.write(crlf);
	}
	// Closing delimiter, exactly as counted in bLast.
	channel.write(bLast);

	return getResponse();
    }

    // PUT handlers

    public int put(File file) throws Exception {
	return put(file, null);
    }

    public int put(File file, Tracker tracker) throws Exception {

	connect();

	String method = "PUT";
	String requestLine = method + " " + encodedURI + " HTTP/1.1\r\n";
	byte[] b1 = requestLine.getBytes("UTF-8");
	String headerLines = "Host: " + host + "\r\n";
	for (int i = 0; i < requestHeaders.size(); i++) {
	    headerLines += (String)requestHeaders.get(i);
	}
	String ctype = MimeTypes.get(file);
	headerLines += "Content-Type: " + ctype + "\r\n";
	// Content-Length is the file size at call time, and writeFile then streams the file.
	headerLines += "Content-Length: " + file.length() + "\r\n";
	byte[] b2 = headerLines.getBytes();

	channel.write(b1);
	channel.write(b2);

	if (username != null && password != null) {
	    channel.write(("Authorization: Basic " + Utils.encodeBase64(username + ":" + password) + "\r\n").getBytes("UTF-8"));
	}

	channel.write("\r\n".getBytes());

	// The body is sent before the server says whether auth is needed, so a 401 means uploading it
	// a second time.
	writeFile(file, tracker);

	// process response

	int status = getResponse();
	if (status != 401) return status;

	// Authorization header is needed

	close();
	connect(); // reconnect before second attempt

	String auth = getResponseHeader("WWW-Authenticate");
	auth = makeAuthorizationHeader(method, encodedURI, auth);
	channel.write(b1);
	channel.write(b2);
	channel.write((auth + "\r\n").getBytes("UTF-8"));

	// The tracker is called again for every chunk of the second upload.
	writeFile(file, tracker);
	return getResponse();
    }

    /**
     * Streams the file in IO_BUFFER_SIZE chunks and reports each chunk's size to the tracker.
     */
    private void writeFile(File file, Tracker tracker) throws Exception {
	FileInputStream fis = null;
	try {
	    fis = new FileInputStream(file);

	    byte[] buffer = new byte[IO_BUFFER_SIZE];
	    int readBytes;
	    while ((readBytes = fis.read(buffer)) != -1) {
		channel.write(buffer, 0, readBytes);
		if (tracker != null) tracker.onload(readBytes);
	    }
	    fis.close();
	} catch (IOException e) {
	    try {
		fis.close();
	    } catch(Exception e2) { }
	    throw e;
	}
    }

    // DELETE handler

    public int delete() throws Exception {

	connect();

	String method = "DELETE";
	String requestLine = method + " " + encodedURI + " HTTP/1.1\r\n";
	byte[] b1 = requestLine.getBytes("UTF-8");
	String headerLines = "Host: " + host + "\r\n";
	for (int i = 0; i < requestHeaders.size(); i++) {
	    headerLines += (String)requestHeaders.get(i);
	}

	byte[] b2 = headerLines.getBytes();

	channel.write(b1);
	channel.write(b2);

	if (username != null && password != null) {
	    channel.write(("Authorization: Basic " + Utils.encodeBase64(username + ":" + password) + "\r\n").getBytes("UTF-8"));
	}

	channel.write("\r\n".getBytes());

	// process response

	int status = getResponse();
	if (status != 401) return status;

	// Authorization header is needed

	close();
	connect(); // reconnect before second attempt

	String auth = getResponseHeader("WWW-Authenticate");
	auth = makeAuthorizationHeader(method, encodedURI, auth);
	channel.write(b1);
	channel.write(b2);
	channel.write((auth + "\r\n").getBytes("UTF-8"));

	return getResponse();
    }

    // Helper methods ....

    private String resolveLocation(String location) {
	if (location.indexOf("://") != -1) return location;
	if (location.startsWith("//")) return (ssl ? "https:" : "http:") + location;
	String base = (ssl ? "https" : "http") + "://" + host;
	if (location.startsWith("/")) return base + location;
	String path = encodedURI;
	int k = path.indexOf("://");
	// In proxy form encodedURI is absolute, so the scheme and host are cut off to leave the path.
	if (k != -1) path = path.substring(path.indexOf('/', k + 3));
	k = path.indexOf('?');
	if (k != -1) path = path.substring(0, k);
	return base + path.substring(0, path.lastIndexOf('/') + 1) + location;
    }

    private String makeAuthorizationHeader(String method, String uri, String auth) throws Exception {
	// Basic reuses the stored credentials; any other challenge is answered as Digest.
	if (auth.startsWith("Basic")) {
	    return "Authorization: Basic " + Utils.encodeBase64(username + ":" + password) + "\r\n";
	} else {
	    // The 7 skips the text realm=" (nonce=" is also 7 characters); the value runs up to the
	    // next quote.
	    int n = auth.indexOf("realm=\"") + 7;
	    String realm = auth.substring(n, auth.indexOf("\"", n));
	    n = auth.indexOf("nonce=\"") + 7;
	    String nonce = auth.substring(n, auth.indexOf("\"", n));
	    MessageDigest md = MessageDigest.getInstance("MD5");
	    String a1 = username + ":" + realm + ":" + password;
	    String a2 = method + ":" + uri;
	    // response = MD5(MD5(user:realm:pass):nonce:MD5(method:uri)) in hex; no qop or cnonce is
	    // sent.
	    String r1 = encode(a1, md);
	    String r2 = encode(a2, md);
	    String r3 = r1 + ":" + nonce + ":" + r2;
	    String digest = encode(r3, md);
	    return "Authorization: Digest username=\"" + username + "\",uri=\"" +
		uri + "\",realm=\"" + realm + "\",nonce=\"" + nonce + "\",response=\"" + digest + "\"\r\n";
	}
    }

    private static String encode(String str, MessageDigest md) throws Exception {
	// digest() resets md, so one instance serves all three hashes.
	md.update(str.getBytes("UTF-8"));
	return Utils.toHexString(md.digest());
    }

    private int getResponse() throws IOException {

	// A new case-insensitive map for each response.
	responseHeaders = new TreeMap(String.CASE_INSENSITIVE_ORDER);

	Vector lines = new Vector();
	byte[] buf = new byte[4096];
	int c;
	boolean crlf = false;
	// Reads byte by byte up to the blank line: i is the write position and j the start of the
	// current line. crlf means the last bytes ended a line, and a second CRLF right after it ends
	// the headers. A line is stored only when the next line's first byte arrives.
	for (int i = 0, j = 0; (c = channel.read()) != -1;) {
	    // The whole header block must fit in 4096 bytes.
	    if (i >= buf.length) throw new IOException("Response header too large");
	    buf[i] = (byte)c;
	    if (c == '\n' && i > 0 && buf[i - 1] == '\r') {
		if (crlf) break;
		crlf = true;
	    } else {
		if (crlf) {
		    if (c == ' ' || c == '\t') {
			// folded header line: join with the previous line
			buf[i -= 2] = (byte)c;
			crlf = false;
		    } else {
			String line = new String(buf, j, i - j).trim();
			lines.add(line);
			j = i;
			if (c != '\r') crlf = false;
		    }
		}
	    }
	    i++;
	}

	// The stream ended before a complete line arrived.
	if (lines.isEmpty()) throw new IOException();

	String statusLine = (String)lines.get(0);

	// The code is the second space-separated token, so HTTP/1.1 404 Not Found gives 404.
	String code = statusLine.substring(statusLine.indexOf(' ')).trim();
	int n = code.indexOf(' ');
	if (n != -1) code = code.substring(0, n);
	int status = Integer.parseInt(code);

	for (int i = 1; i < lines.size(); i++) {
	    String line = (String)lines.get(i);
	    n = line.indexOf(":");
	    if (n != -1) {
		// Split at the first colon, so values can contain colons, as in Location URLs. A repeated
		// header keeps only its last value.
		responseHeaders.put(line.substring(0, n), line.substring(n + 1).trim());
	    }
	}

	// Connection: close marks this channel as unusable for getChannel.
	closed = "close".equals(responseHeaders.get("Connection"));

	return status;
    }

    public void close() {
	closed = true;
	try {
	    channel.close();
	} catch(Exception e) { }
    }
}
