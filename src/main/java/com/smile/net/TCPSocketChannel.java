/*
 * Wraps a non-blocking SocketChannel in InputStream and OutputStream views that behave as blocking
 * by polling the channel and sleeping 100 ms whenever no bytes move. Reads are served from
 * readBuffer, which stays in read mode between calls. Writes collect in writeBuffer until it fills
 * or is flushed. readChannel and writeChannel are the only methods that touch the channel, so a
 * subclass can override them to transform bytes while the streams stay unchanged.
 */
package com.smile.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public class TCPSocketChannel {
	
	protected SocketChannel socketChannel;
	protected ByteBuffer readBuffer;
	protected ByteBuffer writeBuffer;
	
	/**
	 * Connects in blocking mode with the timeout in milliseconds and then switches to
	 * non-blocking; on failure the channel is closed before the exception is rethrown.
	 */
	public TCPSocketChannel(InetSocketAddress remote, int timeout) throws Exception {
		socketChannel = SocketChannel.open();
		try {
			socketChannel.socket().connect(remote, timeout);
			socketChannel.configureBlocking(false);
		} catch (Exception e) {
			try {
				socketChannel.close();
			} catch (IOException ignored) {}
			throw e;
		}
		
		readBuffer = ByteBuffer.allocate(4096);
		// Flipped so the empty buffer shows nothing remaining, which makes the first read() fill
		// it from the channel.
		readBuffer.flip();
		writeBuffer = ByteBuffer.allocate(4096);
	}
	
	public InetAddress getInetAddress() {
		return socketChannel.socket().getInetAddress();
	}
	
	public int getPort() {
		return socketChannel.socket().getPort();
	}
	
	public InetAddress getLocalAddress() {
		return socketChannel.socket().getLocalAddress();
	}
	
	public int getLocalPort()  {
		return socketChannel.socket().getLocalPort();
	}
	
	private InputStream inputStream;
	public InputStream getInputStream() {
		if(inputStream == null)
			inputStream = new BufferInputStream();
		return inputStream;
	}

	class BufferInputStream extends InputStream {

		/**
		 * Refills only when the buffer is drained: it clears, reads until at least one byte
		 * arrives, then flips. At end of stream it returns -1 with an empty flipped buffer, so
		 * every later call goes back to the channel.
		 */
		@Override
		public int read() throws IOException {
			if(!readBuffer.hasRemaining()) {
				readBuffer.clear();
				while(true) {
					int readBytes = readChannel();
					if(readBytes > 0) {
						readBuffer.flip();
						break;
					}
					else if(readBytes == -1) {
						readBuffer.flip();
						return -1;
					}
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}
			}

			return readBuffer.get() & 0xff;
		}
	}
	
	private OutputStream outputStream;	
	public OutputStream getOutputStream() {
		if(outputStream == null)
			outputStream = new BufferOutputStream();
		return outputStream;
	}
	
	public void close () {
		try {
			socketChannel.close();
		} catch (IOException e) {}
	}
	
	public boolean isConnected() {
		return socketChannel.isConnected();
	}
	
	protected int readChannel() throws IOException {
		return socketChannel.read(readBuffer);
	}
	
	protected int writeChannel() throws IOException {
		return socketChannel.write(writeBuffer);
	}
	
	class BufferOutputStream extends OutputStream {
		
		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			// super.write passes each byte to write(int), and then the whole batch is flushed at
			// once.
			super.write(b, off, len);
			flush();
		}
		
		@Override
		public void write(int b) throws IOException {
			if(!writeBuffer.hasRemaining())
				flush();

			writeBuffer.put((byte) b);
		}

		/**
		 * Flips writeBuffer so its bytes can be sent, loops until all are written, then clears it
		 * for new puts.
		 */
		@Override
		public void flush() throws IOException {
			writeBuffer.flip();
			while (writeBuffer.hasRemaining()) {
				int written = writeChannel();
				if(written == -1)
					throw new IOException("Connection closed");
				else if(written == 0) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {}
				}
			}
			writeBuffer.clear();
		}
	}
	
}
