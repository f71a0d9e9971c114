package com.smile.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.util.Random;
import java.util.Vector;

import smile.util.ResourceStore;
import smile.util.Utils;
import smile.web.client.HttpRequest;
import smile.web.client.SocketChannel;

/**
 * WebSocket implementation class.
 *
 * <p>This class is a WebSocket implementation on client side.
 * This class doesn't support extended communication even if server supports WebSocket extensions.
 * <ul>
 * <li>Text frame is supported, but onLongTextFrame and sendLongTextFrame are not supported.
 * <li>Binary frame is supported, but onLongBinaryFrame and sendLongBinaryFrame are not supported.
 * </ul>
 */

public class WebSocket implements Runnable {
    /**
     * Maximum length for payload data.
     */
	private final static int MAX_PAYLOAD_LENGTH = 50000000;

    /**
     * WebSocket close code for normal closing.
     */
	public static final int NORMAL_CLOSING = 1000;

    /**
     * WebSocket close code for endpoint that going away.
     */
	public static final int GOING_AWAY = 1001;

    /**
     * WebSocket close code for protocol error
     */
	public static final int PROTOCOL_ERROR = 1002;

    /**
     * WebSocket close code for unsupported data type.
     */
	public static final int UNSUPPORTED_DATA_TYPE = 1003;

    /**
     * WebSocket close code for no status code.
     */
	public static final int NO_STATUS_CODE = 1005;

    /**
     * WebSocket close code for abnormal termination.
     */
	public static final int ABNORMAL_TERMINATION = 1006;

    /**
     * WebSocket close code for interpretation error.
     */
	public static final int INCONSISTENT_DATA = 1007;

    /**
     * WebSocket close code for policy exception.
     */
	public static final int POLICY_EXCEPTION = 1008;

    /**
     * WebSocket close code for message too big.
     */
	public static final int MESSAGE_TOO_BIG = 1009;

    /**
     * WebSocket close code for extension not present.
     */
	public static final int EXTENSION_NOT_PRESENT = 1010;

    /**
     * WebSocket close code for unexpected condition.
     */
	public static final int UNEXPECTED_CONDITION = 1011;

    /**
     * WebSocket close code for TLS handshake failure.
     */
	public static final int TLS_HANDSHAKE_FAILURE = 1015;

    /**
     * Text frame operator code.
     */
	public static final int OPT_TEXT = 1;

    /**
     * Binary frame operator code.
     */
	public static final int OPT_BINARY = 2;

    /**
     * Close frame operator code.
     */
	public static final int OPT_CLOSE = 8;

    /**
     * Ping frame operator code.
     */
	public static final int OPT_PING = 9;

    /**
     * Pong frame operator code.
     */
	public static final int OPT_PONG = 10;
	
	private SocketChannel channel; // socket
	private MessageSender sender; // thread to send the message which to be sent to peer;
	private InputStream socketInputStream;
	private OutputStream outputStream;
	private Random random; // to generate a random mask
	private boolean hdr = false; // has frame header
	private boolean fin; // is the last frame
	private byte mask1,mask2,mask3,mask4; // mask key
	private int optcode; // operator code
	private int keepalive;
	private boolean closed;

    /**
     * Creates a <code>WebSocket</code> object.
     *
     * @param url URL
     * @param protocol sub-protocols to use
     * @param username username for http authentication
     * @param password password for http authentication
     * @param proxy proxy host,proxy port
     * @param ua user-agent
     * @exception java.lang.Exception if the request fails
     */
	public WebSocket(String url,String protocol,String username,String password,String proxy,String ua) throws Exception {
		HttpRequest request=new HttpRequest(url,proxy);
		request.setCredentials(username,password);
		request.setHeader("Upgrade","websocket");
		request.setHeader("Connection","Upgrade");
		String key=Utils.encodeBase64String(Utils.createCallId().getBytes());
		request.setHeader("Sec-WebSocket-Key",key);
		request.setHeader("Sec-WebSocket-Protocol",protocol);
		request.setHeader("Sec-WebSocket-Version","13");
		request.setHeader("User-Agent",ua);
		try {
		int status=request.get(); // 101=Switching Protocols
		
		if(status != 101) {
			throw new Exception("HTTP response code: "+status);
		}
		
		// expected Sec-WebSocket-Accept is base64(SHA-1(key + GUID))
		key=key+"258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
			
		MessageDigest md=MessageDigest.getInstance("SHA-1");
		byte[] digest=md.digest(key.getBytes());
		String responseKey=Utils.encodeBase64String(digest);
			
		if(!responseKey.equals(request.getResponseHeader("Sec-WebSocket-Accept"))) {
			throw new Exception("Invalid Sec-WebSocket-Accept value");
		}
	
		String h=request.getResponseHeader("Keep-Alive");
		if(h!=null) {
			h=h.trim();
			int p=h.toLowerCase().indexOf("timeout=");
			if(p >= 0) {
				h=h.substring(p+8);
				int c=h.indexOf(',');
				if(c >= 0) h=h.substring(0,c);
			}
			try { keepalive=Integer.parseInt(h.trim()); } catch(NumberFormatException e) { keepalive=0; }
		}
		}
		catch(Exception e) {
			request.close();
			throw e;
		}
		
		channel=request.getChannel();
		socketInputStream=request.getInputStream();
		outputStream=request.getOutputStream();
		random=new Random(System.currentTimeMillis());
		sender=new MessageSender();
		// start the read thread
		new Thread(this).start();
	}

    /**
     * Checks if it's server side.
     *
     * @return <code>true</code> if it's a server side
     */
	public boolean isServer() {
		return false;
	}
	
    /**
     * Gets peer address.
     *
     * @return the InetAddress the channel is connected to
     */
	public InetAddress getInetAddress() {
		return channel.getInetAddress();
	}

    /**
     * Gets peer port.
     *
     * @return the port the channel is connected to
     */
	public int getPort() {
		return channel.getPort();
	}

    /**
     * Gets local address.
     *
     * @return the local address of the channel
     */
	public InetAddress getLocalAddress() {
		return channel.getLocalAddress();
	}

    /**
     * Gets local port.
     *
     * @return the local port of the channel
     */
	public int getLocalPort() {
		return channel.getLocalPort();
	}

    /**
     * Gets the protocol used by the class.
     *
     * @return the protocol
     */
	public String getProtocol() {
		return channel.getProtocol();
	}

    /**
     * Gets the Keep-Alive response value returned by the server.
     *
     * @return Keep-Alive response value
     */
	public int getKeepAlive() {
		return keepalive;
	}

    /**
     * Gets host.
     *
     * @return the host
     */
	public String getHost() {
		return getInetAddress().getHostAddress();
	}

    /**
     * Close the connection.
     */
	public void close() {
		ResourceStore.toLog(this+" close closed="+closed);
		if(!closed) {
			closed=true;
			
			try {
				channel.close();
			}
			catch(Exception e) {
				ResourceStore.toLog(this+" close - "+e);
			}
		}
	}
	
	/**
	 * Callback which occurs when the channel is closed normally.
	 *
	 * <p>This method should be overrode by the subclass.
	 */
	protected void onClose() {
		onClose(NO_STATUS_CODE,0);
	}
	
	/**
	 * Runs when the read thread starts.
	 *
	 * <p>This method should be called after the protocol handshake is done successfully, that is, the HTTP connection upgrade.
	 */
	public void run() {
		ResourceStore.toLog(this+" read thread started");
		
		try {
			while(!parse()) {
				Thread.sleep(20);
			}
		}
		catch(Exception e) {
			ResourceStore.toLog(this+" read thread - "+e);
		}
		
		closeConnection(UNEXPECTED_CONDITION,0);
	}
	
	/**
	 * Receives data from the connection and stores them in the specified data buffer.
	 *
	 * @param buf the buffer
	 * @param offset the offset in the byte array
	 * @param len number of bytes to read
	 * @return the number of bytes read or -1 if end of stream
	 * @exception java.io.IOException this exception is thrown if a problem occurs during receiving or receive timeout
	 */
	public int read(byte[] buf,int offset,int len) throws IOException {
		// keep blocking
		if(len < 1) len=1;
		return socketInputStream.read(buf,offset,len);
	}
	
	/**
	 * Parses a WebSocket frame.
	 *
	 * @return <code>true</code> if the stream is eof
	 * @exception java.io.IOException this exception is thrown if an I/O error occurs
	 */
	public boolean parse() throws IOException {
		int n=0,i=0,j=0,plength=0,l=0;
		byte[] buf=new byte[MAX_PAYLOAD_LENGTH];
		byte[] msg=null;
		boolean m;
				
		while(n > 0 || (n=read(buf,i,plength-(i-j))) > 0) { // some data or EOS
			i+=n;
			n=0;
			
			if(!hdr) {
				if(i < 2) continue;
				fin=(buf[0] & 0x80) != 0;
				int op=(buf[0] & 0x0F);
				if(op != 0) optcode=op; // continuation frame keeps the message opcode
				m=(buf[1] & 0x80) != 0; // has mask bit
				plength=buf[1] & 0x7F;
				j=2;
				
				if(plength == 0 && m && i<6) {
					continue;
				}
				else {
					if(plength < 126) {
						if(i<(m ? 6 : 2)) continue;
					}
					else if(plength == 126) {
						if(i<8) continue;
						plength=((buf[2] & 0xFF)<<8)+(buf[3] & 0xFF); // length
						j=4;
					}
					else if(plength == 127) {
						if(i<14) continue;
						if((buf[2] | buf[3] | buf[4] | buf[5]) != 0) {
							throw new IOException("Payload length too large");
						}
						plength=((buf[6] & 0xFF)<<24)+((buf[7] & 0xFF)<<16)+((buf[8] & 0xFF)<<8)+(buf[9] & 0xFF); // length
						j=10;
					}
					
					if(m) { // has mask,j points to the mask key
						mask1=buf[j++]; // 0~3 mask
						mask2=buf[j++];
						mask3=buf[j++];
						mask4=buf[j++];
					}
					
					if(plength < 0 || plength > buf.length-j) {
						throw new IOException("Payload length too large");
					}
					
					hdr=true;
				}
			}
			
			if(hdr && (i-j >= plength)) { // in the header and has recv the frame
				l=j+plength;
				
				if(plength > 0) {
					int k=0;
					
					if(msg == null) {
						msg=new byte[plength];
					}
					else {
						k=msg.length;
						if(plength > MAX_PAYLOAD_LENGTH-k) {
							throw new IOException("Message too large");
						}
						byte[] b=new byte[k+plength];
						System.arraycopy(msg,0,b,0,k);
						msg=b;
					}
					
					do {
						msg[k++]=(byte)(buf[j] ^ mask1);
						if(++j == l) break; 
						msg[k++]=(byte)(buf[j] ^ mask2);
						if(++j == l) break;
						msg[k++]=(byte)(buf[j] ^ mask3);
						if(++j == l) break;
						msg[k++]=(byte)(buf[j] ^ mask4);
					}
					while((++j) != l);
				}
				
				// copy remaining data to the start of the buffer
				l=i-l;
				
				if(l > 0) {
					for(int k=0; k<l; k++) buf[k]=buf[j+k];
				}
				
				n=l;
				i=0;
				j=0;
				hdr=false;
				plength=0;
								
				if(fin) { // last frame
					switch(optcode) {
						case OPT_TEXT:
						case OPT_BINARY:
							processFrame(msg);
							break;
						case OPT_CLOSE:
							processClose(msg);
							break;
						case OPT_PING:
							processPing(msg);
							break;
						case OPT_PONG:
							processPong(msg);
							break;
					}
					
					msg=null;
				}
			}
		}
		
		return n == -1;
	}
	
	/**
	 * Callback which occurs when a text frame is received.
	 *
	 * <p>This method should be override by the subclass, and its execution will not lock the read thread.
	 *
	 * @param msg what the server sent
	 */
	protected void onTextFrame(byte[] msg) {
		
	}

	/**
	 * Callback which occurs when a binary frame is received.
	 *
	 * <p>This method should be override by the subclass, and its execution will not lock the read thread.
	 *
	 * @param msg what the server sent
	 */
	protected void onBinaryFrame(byte[] msg) {
	
	}
	
	/**
	 * Callback which occurs when the connection is closed.
	 *
	 * <p>This method should be override by the subclass.
	 *
	 * @param statusCode status code
	 * @param reasonCode reason code
	 */
	protected void onClose(int statusCode,int reasonCode) {
	
	}
	
	/**
	 * Callback which occurs when a Ping frame is received.
	 *
 	 * <p>This method can be override by the subclass to customize the way it handles a ping frame .
	 *
	 * @param msg application data
	 */
	protected void onPing(String msg) {
		sendPong(msg);
	}
	
	/**
	 * Callback which occurs when a Pong frame is received.
	 *
 	 * <p>This method can be override by the subclass to customize the way it handles a pong frame.
	 * <p>Overrode method can implement a function to act as a <i>heartbeat check </i> if the subclass sends ping frame to server periodically.
	 *
	 * @param msg means application data.
	 */
	protected void onPong(String msg) {
	
	}
	
	protected void processPing(byte[] msg) {
		Ping ping=new Ping(msg);
		// run it in a separate thread
		new Thread(ping).start();
	}
	
	protected void processPong(byte[] msg) {
		Pong pong=new Pong(msg);
		// run it in a separate thread
		new Thread(pong).start();
	}
	
	protected void processFrame(byte[] msg) {
		if(msg == null) return;
		Frame frame=new Frame(optcode,msg);
		// run it in a separate thread
		new Thread(frame).start();
		try { Thread.sleep(20); } catch(Exception e) { }
	}
	
	class Frame implements Runnable {
		int type;
		byte[] data;
		
		public Frame(int type,byte[] data) {
			this.type=type;
			this.data=data;
		}
		
		public void run() {
			if(type == OPT_TEXT)
				onTextFrame(data);
			else
				onBinaryFrame(data);
		}	
	}
	
	class Ping implements Runnable {
		String message;
		
		public Ping(byte[] data) {
			message=(data != null ? (new String(data)) : "");
		}
		
		public void run() {
			onPing(message);
		}
	}
	
	class Pong implements Runnable {
		String message;
		
		public Pong(byte[] data) {
			message=(data != null ? (new String(data)) : "");
		}
		
		public void run() {
			onPong(message);
		}
	}
	
	class MessageSender implements Runnable {
		private boolean hasWrite;
		private Vector messages;
		
		public MessageSender() {
			messages=new Vector();
		}
		
		public synchronized void add(byte[] data) {
			messages.add(data);
			if(!hasWrite) {
				hasWrite=true;
				new Thread(this).start();
			}
		}
		
		synchronized public byte[] get() {
			if(messages.isEmpty()) {
				hasWrite=false;
				return null;
			}
			
			return (byte[])messages.remove(0);
		}
		
		public void run() {
			byte[] message;
			
			while((message=get()) != null) {
				try {
					outputStream.write(message);
					outputStream.flush();
				}
				catch(Exception e) {
					ResourceStore.toLog(this+" "+e);
					closeConnection(ABNORMAL_TERMINATION,0);
					break;
				}
			}
		}
	}
	
	private void closeConnection(int statusCode,int reasonCode) {
		ResourceStore.toLog(this+" closeConnection "+statusCode+" closed="+closed);
		synchronized(this) {
			if(closed) return;
			closed=true;
		}
		onClose(statusCode,reasonCode);
		
		try {
			channel.close();
		}
		catch(Exception e) {
			
		}
	}
	
	public void sendTextFrame(byte[] data) throws IOException {
		if(closed) throw new IOException("Channel closed");
		sendFrame(data,OPT_TEXT);
	}
	
	public void sendBinaryFrame(byte[] data) {
		sendFrame(data,OPT_BINARY);
	}
	
	private void sendFrame(byte[] msg,int opt) {
		int plen=msg.length,hlen=2; // header length is at least 2 bytes
		
		if(plen > 65535)
			hlen=10;
		else if(plen > 125)
			hlen=4;
			
		// header length+4 bytes mask key + payload length
		int dlen=plen+(isServer() ? hlen : hlen+4);
		byte[] data=new byte[dlen];
		data[0]=(byte)0x80; // set fin
		data[0] |= opt; // ORing opcode and fin,$81 text frame(129)
		
		if(hlen == 2) { // 2 bytes
			data[1]=(byte)plen;
		}
		else if(hlen == 4) { 
			data[1]=(byte)126; // 126
			data[2]=(byte)(plen >> 8); // first length byte
			data[3]=(byte)plen; // second length byte
		}
		else { // in here, hlen equals 10
			data[1]=(byte)127;
			data[2]=(byte)0; // high length bytes are not used
			data[3]=(byte)0; // --       ||      --
			data[4]=(byte)0; // --       ||      --
			data[5]=(byte)0; // --       ||      --
			data[6]=(byte)(plen >> 24); // the 5th length bytes
			data[7]=(byte)(plen >> 16); // --       ||      --
			data[8]=(byte)(plen >> 8); // --       ||      --
			data[9]=(byte)plen; // --       ||      --
		}
		
		// add payload
		int n=0;
		if(isServer()) {
			for(;n<plen;n++) data[n+hlen]=msg[n];
		}
		else {
			setMasked(msg,data,hlen);
		}
		
		sendData(data);
	}
	
	private void setMasked(byte[] src,byte[] dest,int doff) {
		int n=0,slen=src.length; // the length in byte
				
		dest[1] |= (byte)0x80; // has mask
		// genrate mask, 4 bytes
		byte[] mask=new byte[4];
		random.nextBytes(mask);
		
		// set mask into preframe
		dest[doff++]=mask[0];
		dest[doff++]=mask[1];
		dest[doff++]=mask[2];
		dest[doff++]=mask[3];
		
		// empty payload, only the mask key is written
		if(slen == 0) return;
		
		// set the message(payload) in 4 bytes loop with mask key
		do {
			dest[doff++]=(byte)(src[n++] ^ mask[0]);
			if(n == slen) break;
			dest[doff++]=(byte)(src[n++] ^ mask[1]);
			if(n == slen) break;
			dest[doff++]=(byte)(src[n++] ^ mask[2]);
			if(n == slen) break;
			dest[doff++]=(byte)(src[n++] ^ mask[3]);
		}
		while(n != slen);
	}
	
	private void processClose(byte[] data) {
		int code=NO_STATUS_CODE,reason=0;
		
		if(data != null && data.length > 1) {
			code=((data[0] & 0xFF)<<8)+(data[1] & 0xFF);
			if(data.length > 3) reason=((data[2] & 0xFF)<<8)+(data[3] & 0xFF);
		}
		
		ResourceStore.toLog(this+" processClose code="+code+" reason="+reason);
		closeConnection(code,reason);
	}
	
	private void sendClose(byte[] msg) {
		int plen=0,dlen,k;
		byte[] data;
		
		plen=(msg != null ? msg.length : 0);
		dlen=(plen+(isServer() ? 2 : 6)); // mask key offset + payload length
		data=new byte[dlen];
		data[0]=(byte)0x88;
		data[1]=(byte)plen;
		
		if(plen != 0) {
			if(isServer()) {
				for(k=0;k<plen;k++) data[k+2]=msg[k];
			}
			else
				setMasked(msg,data,2);
		}
		
		sendData(data);
	}
	
	public void sendClose(int statusCode,int reasonCode) {
		byte[] data=new byte[4];
		data[0]=(byte)(statusCode >> 8);
		data[1]=(byte)statusCode;
		data[2]=(byte)(reasonCode >> 8);
		data[3]=(byte)reasonCode;
		sendClose(data);
	}
	
	public void sendPing(String message) {
		int dlen,k;
		byte[] msg,data;
		
		msg=message.getBytes();		
		dlen=(msg.length+(isServer() ? 2 : 6)); // mask key offset + payload length
		data=new byte[dlen];
		data[0]=(byte)0x89;
		data[1]=(byte)msg.length;
			
		if(isServer()) {
			for(k=0;k<msg.length;k++) data[k+2]=msg[k];
		}
		else
			setMasked(msg,data,2);
		
		sendData(data);
	}
	
	public void sendPong(String message) {
		int dlen,k;
		byte[] data,msg;
		
		msg=message.getBytes();
		dlen=(msg.length+(isServer() ? 2 : 6)); // mask key offset + payload length
		data=new byte[dlen];
		data[0]=(byte)0x8A;
		data[1]=(byte)msg.length;
		
		if(isServer()) {
			for(k=0;k<msg.length;k++) data[k+2]=msg[k];
		}
		else
			setMasked(msg,data,2);
		
		sendData(data);
	}
	
	private void sendData(byte[] data) {
		sender.add(data);
	}
	
	public String toString() {
		return getLocalAddress().getHostAddress()+":"+getLocalPort();
	}
}
