/*
 * Opens a client connection for an HttpRequest and exposes it as a pair of streams. Without a
 * proxy it uses a plain or TLS Socket directly; with a proxy it uses a TCPSocketChannel or
 * TLSSocketChannel and first opens a tunnel with HTTP CONNECT. The constructor does all the
 * connecting. After that, the accessors, read, write and close delegate to whichever of socket or
 * channel was created.
 */
package smile.web.client;

import com.smile.net.TCPSocketChannel;
import com.smile.net.TLSSocketChannel;
import com.smile.security.TrustManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Vector;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import smile.util.ResourceStore;

/**
 * SocketChannel container
 */

public class SocketChannel {

	/**
	 * Set only when a proxy is used, and socket is set only when none is, so exactly one of the
	 * two is non-null after construction.
	 */
	private TCPSocketChannel channel;

	private Socket socket;
	/**
	 * Taken from the channel or the socket in the constructor; every read and write call goes
	 * through these two streams.
	 */
	private InputStream inputStream;
	private OutputStream outputStream;

	public SocketChannel(HttpRequest httpRequest) throws Exception {
		boolean ssl = httpRequest.useSSL();
		String host = httpRequest.getHost();

		String proxy = httpRequest.getProxy();
		boolean useProxy = proxy != null && proxy.length() > 0;
		String address = useProxy ? proxy : host;
		int port;

		// A port after the colon overrides the default: "proxy:8080" gives address "proxy" and
		// port 8080, and without a colon the port is 443 for SSL or 80.
		int k = address.indexOf(":");
		if (k != -1) {
			port = Integer.parseInt(address.substring(k + 1));
			address = address.substring(0, k);
		} else {
			port = ssl ? 443 : 80;
		}

		ResourceStore.toLog("Creating SocketChannel to " + address + " port=" + port + " proxy=" + useProxy);

		InetAddress iaddress = InetAddress.getByName(address);

		boolean useEngine = useProxy;

		if (useEngine) {
			// useEngine equals useProxy, so in this branch the timeout is always 3000.
			int timeout = useProxy ? 3000 : 6000;
			if (ssl) {
				channel = new TLSSocketChannel(new InetSocketAddress(iaddress, port), timeout);
			} else {
				channel = new TCPSocketChannel(new InetSocketAddress(iaddress, port), timeout);
			}

			ResourceStore.toLog("SocketChannel " + iaddress + " created. (" + channel.getLocalPort() + ")");

			outputStream = channel.getOutputStream();
			inputStream = channel.getInputStream();

			// The CONNECT exchange is plain text and must finish before the TLS engine is created,
			// so that the handshake runs inside the tunnel.
			if (useProxy) {
				try {
					sendHttpConnect(host.indexOf(':') != -1 ? host : host + (ssl ? ":443" : ":80"));
				} catch (Exception e) {
					close();
					throw e;
				}
			}

			if (ssl) {
				// The engine gets the origin host without its port, not the proxy address.
				int n = host.indexOf(':');
				try {
					((TLSSocketChannel) channel).createEngine(n != -1 ? host.substring(0, n) : host);
				} catch (Exception e) {
					close();
					throw e;
				}
			}

		} else {
			if (ssl) {
				socket = createSSLSocket(iaddress);
			} else {
				socket = new Socket();
			}

			// Builds the address from its raw bytes, so no further name lookup happens; connect
			// waits at most 5000 ms.
			SocketAddress socketAddress = new InetSocketAddress(InetAddress.getByAddress(iaddress.getAddress()), port);
			socket.connect(socketAddress, 5000);

			outputStream = socket.getOutputStream();
			inputStream = socket.getInputStream();
		}
	}

	/**
	 * Asks the proxy for a tunnel to host, which keeps any :port, and reads the reply byte by byte
	 * up to the blank line, throwing IOException unless the status code is 200.
	 */
	private void sendHttpConnect(String host) throws IOException {
		String request = "CONNECT " + host + " HTTP/1.1\r\n";
		request += "Host: " + host + "\r\n";
		request += "Proxy-Connection: Keep-Alive\r\n";
		request += "Content-Length: 0\r\n";
		request += "\r\n";
		outputStream.write(request.getBytes());

		Vector lines = new Vector();

		byte[] buf = new byte[4096];
		int i = 0, j = 0, b;
		boolean crlf = false;
		// A line is stored only when the byte after its CRLF is not a space or tab; j then marks
		// where the next line starts, and a second CRLF right after one ends the loop.
		while ((b = inputStream.read()) != -1) {
			buf[i] = (byte) b;
			if (b == '\n' && i > 0 && buf[i - 1] == '\r') {
				if (crlf)
					break;
				crlf = true;
			} else if (crlf) {
				if (b == ' ' || b == '\t') {
					// folded header line: join with the previous one
					i -= 2;
					buf[i] = (byte) b;
					crlf = false;
				} else {
					String line = new String(buf, j, i - j).trim();
					lines.add(line);
					j = i;
					// A CR right after a CRLF starts the blank line, so the LF that follows breaks
					// out of the loop.
					crlf = b == '\r';
				}
			}
			i++;
		}

		// For "HTTP/1.1 200 Connection established" this yields "200"; a reply with no lines
		// leaves the list empty, and get(0) throws.
		String statusLine = (String) lines.get(0);
		String s = statusLine.substring(statusLine.indexOf(' ')).trim();
		int n = s.indexOf(' ');
		if (n != -1)
			s = s.substring(0, n);
		int status = Integer.parseInt(s);
		if (status != 200) {
			throw new IOException("Proxy response code " + status);
		}
	}

	/** Create a TLS SSLSocket socket */
	private Socket createSSLSocket(InetAddress address) throws Exception {

		SSLContext context = SSLContext.getInstance("TLS");

		// Certificate checks go to the TrustManager from com.smile.security, which is given the
		// target address.
		TrustManager trustManager = new TrustManager(address);
		javax.net.ssl.TrustManager[] trustManagers = new javax.net.ssl.TrustManager[] { trustManager };

		context.init(null, trustManagers, null);
		SSLSocketFactory factory = context.getSocketFactory();
		// Returns an unconnected socket; the constructor connects it.
		return factory.createSocket();
	}

	public boolean isConnected() {
		// The direct socket counts as connected until it is closed, while the channel reports its
		// own state.
		return socket != null && !socket.isClosed() //
				|| channel != null && channel.isConnected();
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	public OutputStream getOutputStream() {
		return outputStream;
	}

	public int read() throws IOException {
		return inputStream.read();
	}

	public int read(byte[] b, int off, int len) throws IOException {
		return inputStream.read(b, off, len);
	}

	public void write(byte[] b) throws IOException {
		outputStream.write(b);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		outputStream.write(b, off, len);
	}

	public InetAddress getInetAddress() {
		if (socket != null)
			return socket.getInetAddress();
		return channel.getInetAddress();
	}

	public int getPort() {
		if (socket != null)
			return socket.getPort();
		return channel.getPort();
	}

	public InetAddress getLocalAddress() {
		if (socket != null)
			return socket.getLocalAddress();
		return channel.getLocalAddress();
	}

	public int getLocalPort() {
		if (socket != null)
			return socket.getLocalPort();
		return channel.getLocalPort();
	}

	public String getProtocol() {
		if (socket != null) {
			// Gives the WebSocket scheme that matches whether the connection uses TLS.
			return socket instanceof SSLSocket ? "wss" : "ws";
		}
		return channel instanceof TLSSocketChannel ? "wss" : "ws";
	}

	/**
	 * Closes whichever of socket or channel exists and swallows any exception, so repeated calls
	 * never throw.
	 */
	public void close() {
		if (socket != null)
			try {
				socket.close();
			} catch (Exception e) {
			}
		else
			try {
				channel.close();
			} catch (Exception e) {
			}
		;
	}
}
