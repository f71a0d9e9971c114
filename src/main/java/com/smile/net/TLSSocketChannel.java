/*
 * Adds TLS over the TCP channel by overriding readChannel and writeChannel with an SSLEngine in
 * client mode, so the inherited streams carry plaintext. Until createEngine is called, both
 * methods pass bytes through unchanged. Handshake steps run inside ordinary reads and writes:
 * whenever the status after an unwrap or wrap is still pending, processHandshake runs. Any
 * application data produced during handshake unwraps lands in handshakeBuffer and is moved into
 * readBuffer on later reads.
 */
package com.smile.net;

import com.smile.security.TrustManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLEngineResult.Status;

import smile.util.ResourceStore;

public class TLSSocketChannel extends TCPSocketChannel {

	public static final String[] CIPHERSUITES = {
		"TLS_RSA_WITH_AES_256_CBC_SHA",
		"TLS_RSA_WITH_AES_128_CBC_SHA"};
	
	private SSLEngine engine;
	private ByteBuffer wrapBuffer, unwrapBuffer, handshakeBuffer;
	private HandshakeStatus handshakeStatus;
	
	public TLSSocketChannel(InetSocketAddress remote, int timeout) throws Exception {
		super(remote, timeout);
	}
	
	/**
	 * Call after connecting and before using the streams. It replaces the inherited buffers with
	 * sizes taken from the session and makes readBuffer twice the application size, flipped so
	 * that read() first sees it empty.
	 */
	public void createEngine(String remoteAddress) throws Exception {
		SSLContext context = SSLContext.getInstance("TLS");
		TrustManager trustManager = new TrustManager(InetAddress.getByName(remoteAddress));
		javax.net.ssl.TrustManager[] trustManagers = {trustManager};
		
		context.init(null, trustManagers, null);
		engine = context.createSSLEngine();
		engine.setUseClientMode(true);

		int psize = engine.getSession().getPacketBufferSize();
		wrapBuffer = ByteBuffer.allocate(psize);
		unwrapBuffer = ByteBuffer.allocate(psize);
		
		int asize = engine.getSession().getApplicationBufferSize();
		readBuffer = ByteBuffer.allocate(asize*2);
		readBuffer.flip();
		writeBuffer = ByteBuffer.allocate(asize);
		handshakeBuffer = ByteBuffer.allocate(asize);
		engine.beginHandshake();
		handshakeStatus = engine.getHandshakeStatus();
	}
	
	@Override
	protected int readChannel() throws IOException {
		
		if(engine == null)
			return super.readChannel();
		
		int m = drainHandshakeData();
		int n = unwrap(readBuffer);
		if(handshakeStatus != HandshakeStatus.NOT_HANDSHAKING &&
				handshakeStatus != HandshakeStatus.FINISHED)
			handshakeStatus = processHandshake();
		m += drainHandshakeData();
		
		// Moved handshake bytes count even when unwrap returned 0 or -1; for example, n = -1 and m
		// = 5 gives 5, so read() treats this as data rather than end of stream. With m = 0, n is
		// returned unchanged.
		return m > 0 ? Math.max(n, 0) + m : n;
	}
	
	/**
	 * Runs while readBuffer is in write mode, between clear and flip in read(). It copies as much
	 * as fits, and compact keeps the leftover for the next call.
	 */
	private int drainHandshakeData() {
		handshakeBuffer.flip();
		int m = Math.min(handshakeBuffer.remaining(), readBuffer.remaining());
		for(int k = 0; k < m; k++)
			readBuffer.put(handshakeBuffer.get());
		handshakeBuffer.compact();
		return m;
	}
	
	/**
	 * unwrapBuffer stays in write mode between calls, and flipping exposes any pending ciphertext.
	 * The socket is read only when nothing is pending, and 0 or -1 from that read is returned
	 * directly.
	 */
	private int unwrap(ByteBuffer dst) throws IOException {

		unwrapBuffer.flip();
		if(!unwrapBuffer.hasRemaining()) {
			unwrapBuffer.clear();
			int n = socketChannel.read(unwrapBuffer);
			if(n <= 0)
				return n;
			unwrapBuffer.flip();
		}

		int produced = 0;
		while(unwrapBuffer.hasRemaining()) {
			SSLEngineResult result = engine.unwrap(unwrapBuffer, dst);
			produced += result.bytesProduced();
			handshakeStatus = result.getHandshakeStatus();
			
			switch(result.getStatus()) {
				case OK:
					break;
				// dst is full, so compacting keeps the remaining ciphertext for the next call.
				case BUFFER_OVERFLOW:
					unwrapBuffer.compact();
					return produced;
				// The record is incomplete, so the method compacts and reads more ciphertext
				// unless dst has no space left.
				case BUFFER_UNDERFLOW:
					unwrapBuffer.compact();
					if(dst.position() == dst.capacity()) {
						// no more space in dst buffer 
						return produced;  
					}
					else {
						int n = socketChannel.read(unwrapBuffer);
						if(n <= 0)
							return produced;
						unwrapBuffer.flip();
					}
					break;
				case CLOSED:
					throw new IOException("readChannel: SSLEngine closed");
			} // end of switch
			
			if(handshakeStatus == HandshakeStatus.NEED_TASK) {
				engine.getDelegatedTask().run();
				handshakeStatus = engine.getHandshakeStatus();
			}
		} // end of while

		// All ciphertext was consumed, so the buffer is reset to empty in write mode.
		unwrapBuffer.clear();
		return produced;
	}
	
	@Override
	protected int writeChannel() throws IOException {
		
		if(engine == null) {
			return super.writeChannel();
		}
		
		// Returns the plaintext bytes consumed, not the bytes sent, so the flush loop keeps
		// calling while writeBuffer has bytes remaining.
		SSLEngineResult result = wrap(writeBuffer);
		handshakeStatus = result.getHandshakeStatus();
		if(handshakeStatus != HandshakeStatus.NOT_HANDSHAKING &&
				handshakeStatus != HandshakeStatus.FINISHED)
			handshakeStatus = processHandshake();
		
		return result.bytesConsumed();
	}
	
	private SSLEngineResult wrap(ByteBuffer src) throws IOException {

		wrapBuffer.clear();
		SSLEngineResult result = engine.wrap(src, wrapBuffer);
		wrapBuffer.flip();
		
		if(result.getStatus() == Status.CLOSED)
			throw new IOException("SSLEngine closed on wrap");
			
		// Polls with 50 ms sleeps until the whole wrapped output has been written.
		while(wrapBuffer.hasRemaining()) {
			int n = socketChannel.write(wrapBuffer);
			if(n == -1)
				throw new IOException("Connection closed");
			else if(n == 0) {
				try { Thread.sleep(50); } catch (InterruptedException e) {};
			}
		}

		return result;
	}
	
	private HandshakeStatus processHandshake() throws IOException {
		
		if(handshakeStatus == HandshakeStatus.NEED_TASK) {
			Runnable runnable = engine.getDelegatedTask();
			runnable.run();
			handshakeStatus = engine.getHandshakeStatus();
		}

		int i = 0;
		// At most 100 unwrap attempts, each sleeping 50 ms when nothing was produced, bound this
		// phase; a status still at NEED_UNWRAP after that raises an error.
		while(handshakeStatus == HandshakeStatus.NEED_UNWRAP && i++ < 100) {
			int result = unwrap(handshakeBuffer);
			if (result == -1) {
				throw new IOException("Connection closed");
			} else {
				if (result == 0) {
					try { Thread.sleep(50); } catch (Exception e) { }
				}
			}
		}
		
		if (handshakeStatus == HandshakeStatus.NEED_UNWRAP)
			throw new IOException("TLS Handshake error");

		// Each step wraps an empty source, so the engine emits only handshake records.
		while(handshakeStatus == HandshakeStatus.NEED_WRAP) {
			ByteBuffer tmp = ByteBuffer.allocate(engine.getSession().getApplicationBufferSize());
			tmp.flip();
			SSLEngineResult result = wrap(tmp);
			handshakeStatus = result.getHandshakeStatus();
		}
		
		ResourceStore.toLog(this + " processHandshake: handshakeStatus=" + handshakeStatus);
		return handshakeStatus;
	}
}
