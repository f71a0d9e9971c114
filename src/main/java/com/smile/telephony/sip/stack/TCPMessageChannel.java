/*
 * Wraps one TCP socket as a SIP message channel. The constructor starts a reader thread (run) that
 * splits the byte stream into header lines, unfolds continuation lines and, at the blank line
 * ending the headers, calls processMessage. processMessage builds a Request or Response, reads
 * exactly Content-Length body bytes from the same stream, and hands the message to a new
 * SipMessageHandler thread. Outgoing messages are passed to a TCPMessageSender, and send does the
 * actual write. close shuts the socket, cancels the sender and drops the channel from its
 * TCPMessageProcessor.
 */
package com.smile.telephony.sip.stack;

import com.smile.telephony.sip.message.Message;
import com.smile.telephony.sip.message.Request;
import com.smile.telephony.sip.message.Response;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.text.ParseException;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

public class TCPMessageChannel implements MessageChannel, Runnable {

	private TCPMessageProcessor messageProcessor;
	private SipStack stack;
	private InetAddress peerAddress;
	private int peerPort;
	private Socket socket;
	private InputStream inputStream;
	private OutputStream outputStream;
	private TCPMessageSender sender;
	
	protected TCPMessageChannel(Socket sock, TCPMessageProcessor messageProcessor, SipStack stack) throws IOException {
		
		this.messageProcessor = messageProcessor;
		this.stack = stack;
		this.peerAddress = sock.getInetAddress();
		this.peerPort = sock.getPort();
		this.socket = sock;
		this.inputStream = socket.getInputStream();
		this.outputStream = socket.getOutputStream();
		this.sender = new TCPMessageSender(this);

		// The reader thread starts only after all fields are set, since run uses them at once.
		new Thread(this).start();
	}

	public InetAddress getPeerAddress() {
		return peerAddress;
	}

	public int getPeerPort() {
		return peerPort;
	}
	
	public void close() {
		if (socket != null) {
			try {
				socket.close();
			}
			catch(Exception e) {} 
		}
		// the reader thread closes the channel again after the socket is closed
		TCPMessageSender oldSender;
		synchronized (this) {
			oldSender = sender;
			sender = null;
		}
		if (oldSender != null) {
			oldSender.cancel();
		}
		messageProcessor.removeMessageChannel(this);
	}

	public void sendMessage(Message sipMessage) throws IOException {
		
		// Once close has nulled the sender, sending fails with an IOException.
		TCPMessageSender currentSender;
		synchronized (this) {
			currentSender = sender;
		}
		if (currentSender == null) {
			throw new IOException();
		}
		currentSender.add(sipMessage);
	}
	
	public void send(Message sipMessage) throws IOException {
		byte[] data = sipMessage.encodeAsBytes();
		outputStream.write(data);
		outputStream.flush();
		if (stack.channelLog()) {
			stack.log(hashCode() + "\t" + peerAddress + ":" + peerPort + "\t<-\t" + sipMessage.getCSeq().getSequenceNumber() + " " + sipMessage.getCSeq().getMethod() + " " + (sipMessage instanceof Response ? ((Response) sipMessage).getStatusCode() : ""));
		}
		// After sending a REGISTER response with status 302 or any Warning header, the sending
		// thread waits one second and then closes the connection.
		if (sipMessage instanceof Response && sipMessage.getCSeq().getMethod().equals("REGISTER")) {
			int code = ((Response) sipMessage).getStatusCode();
			if (code == 302 || sipMessage.hasHeader("Warning")) {
				try {
					Thread.sleep(1000L);
				}
				catch(Exception e) {} 
				close();
			}
		}
	}    
	
	public void processMessage(List requestLines) throws IOException {
		String requestLine;
		Message sipMessage = null;
		int lineIndex = 0;
		try {
			requestLine = (String) requestLines.get(0);
			// A first line beginning with SIP is taken as a status line; anything else is parsed
			// as a request line, and the request records the peer's address and port.
			if (requestLine.startsWith("SIP")) {
				sipMessage = new Response(requestLine);
			}
			else {
				sipMessage = new Request(requestLine);			
				((Request) sipMessage).setReceived(peerAddress.getHostAddress(), peerPort);
			}	
			for (lineIndex = 1; lineIndex < requestLines.size(); ++lineIndex) {
				sipMessage.addHeader((String) requestLines.get(lineIndex));
			}
		}
		catch(ParseException e) {			
			if (stack.channelLog()) {
				stack.log(Thread.currentThread().getId() + "\t" + peerAddress + ":" + peerPort + "\tInvalid line: " + requestLines.get(lineIndex));
			}
			// lineIndex shows which line failed, 0 for the first line. A 400 goes back only when
			// the request line itself parsed, since otherwise no Request exists; a bad response is
			// only logged.
			if (sipMessage instanceof Request) {
	            Response response = ((Request) sipMessage).createResponse(400);
	            sendMessage(response);
			}
			return;
		}
		if (stack.channelLog()) {
			stack.log(hashCode() + "\t" + peerAddress + ":" + peerPort + "\t->\t" + sipMessage.getCSeq().getSequenceNumber() + " " + sipMessage.getCSeq().getMethod() + " " + (sipMessage instanceof Response ? ((Response) sipMessage).getStatusCode() : ""));
		}
		// The body is read on this reader thread before it returns, so body bytes never reach the
		// header parser in run. If the stream ends early, the rest of the content array stays
		// zero-filled.
		int contentLength = sipMessage.getContentLength();
		if (contentLength > 0) {
			if (contentLength < stack.getMaxMessageSize()) {
				byte[] content = new byte[contentLength];
				int bytesRead;
				for (int readBytes = 0; readBytes < contentLength; readBytes += bytesRead) {
					bytesRead = inputStream.read(content, readBytes, contentLength - readBytes);
					if (bytesRead == -1) {
						break;
					}
				}
				sipMessage.setContentBytes(content); 
			}
			else {
				// an oversized body is read and discarded so the stream stays in step
				byte[] discard = new byte[4096];
				int remaining = contentLength;
				while (remaining > 0) {
					int skipped = inputStream.read(discard, 0, Math.min(discard.length, remaining));
					if (skipped == -1) {
						break;
					}
					remaining -= skipped;
				}
				if (sipMessage instanceof Request) {
			        Response response = ((Request) sipMessage).createResponse(513);
			        sendMessage(response);
				}
		        return;
			}
		}
		// Each message is handled on its own new thread, so reading goes on while it is processed.
		new Thread(new SipMessageHandler(sipMessage, this, stack)).start();
	}
	
	public void run() {		
        int id = hashCode();
        boolean log = stack.channelLog();
        Vector lines = new Vector();
        String line;
        // buf holds the current header section; index is the next write position, and lineStart is
        // the first byte of the line being collected.
        byte[] buf = new byte[4096];
        int index = 0;
        int byteRead;
        boolean crlf = false; // true if linebreak detected
        int lineStart = 0; 
        try {
        	stack.log(id + "\t" + peerAddress + ":" + peerPort + " connected");
        	line = "";  
        	while (true) {
            	byteRead = inputStream.read();
            	if (byteRead == -1) {
            		if (log) {
                		stack.log(id + "\t" + peerAddress + ":" + peerPort + " end of stream");
            		}
            		break;
            	}
            	// Growth doubles the buffer up to getMaxMessageSize (4096, 8192, 16384 and so on),
            	// and the long arithmetic keeps the doubling from overflowing int. A header
            	// section larger than the limit ends the connection.
            	if (index >= buf.length) {
            		int maxSize = stack.getMaxMessageSize();
            		if (buf.length >= maxSize) {
            			if (log) {
            				stack.log(id + "\t" + peerAddress + ":" + peerPort + " header section exceeds " + maxSize + " bytes");
            			}
            			break;
            		}
            		buf = Arrays.copyOf(buf, (int) Math.min((long) buf.length * 2, (long) maxSize));
            	}
        		buf[index] = (byte) byteRead;
       			// crlf records that the previous bytes were CR LF. A second CR LF right after one
       			// is the blank line, so the collected lines form a message and the buffer restarts
       			// at 0.
       			if (byteRead == 0x0a && index > 0 && buf[index - 1] == 0x0d) {
       				if (crlf) {
       					// empty line ends the header section
       					processMessage(lines);
       					// reset temp vars
       					crlf = false;
       					index = 0;
       					lineStart = 0; 
       					lines.clear();
       					continue;
       				}
       				crlf = true;
       			}
       			else if (crlf) {  				
   					if (byteRead == 0x20 || byteRead == 0x09) {
   						// folded header line continues on the next line
   						line += new String(buf, lineStart, index - lineStart - 2).trim() + " ";
   						crlf = false;
   					}
        			else {
        				line += new String(buf, lineStart, index - lineStart).trim();
        				lines.add(line);
        				line = "";
        				if (byteRead != 0x0d) {
        					crlf = false;
        				}
        			}
        			lineStart = index;
        		}
       			index++;
    		}
		}
        catch(Exception e) {
        	stack.log(id + "\t" + peerAddress + ":" + peerPort + " " + e.toString());
		}
        close();
	}     
}
