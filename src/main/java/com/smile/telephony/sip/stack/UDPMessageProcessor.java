/*
 * Owns the one UDP socket, bound to the stack's address and port, that is used both to receive and
 * to send. A daemon thread receives datagrams into fresh 8192-byte buffers and hands each one to a
 * new receiving UDPMessageChannel, while channels made by getMessageChannel send through the same
 * socket. On an I/O error while running, the socket is closed and reopened one second later.
 */
package com.smile.telephony.sip.stack;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.TimerTask;

/**
 * Udp实现，一个UDPMessageProcessor负责接收所有Host的UDPMessageChannel
 */
public class UDPMessageProcessor implements MessageProcessor, Runnable
{
	private SipStack sipStack;
	private int port;
	private DatagramSocket socket;
	private boolean isRunning;

	/**
	 * 创建一个新的UDPMessageProcessor
	 * @param sipStack 应用程序
	 * @param port 端口号
	 */
	public UDPMessageProcessor(SipStack sipStack, int port) throws Exception
	{
		this.sipStack = sipStack;
		this.port = port;
		socket = new DatagramSocket(port, sipStack.getInetAddress());

		start();
	}

	/**
	 * 开始服务
	 * @exception IOException 服务没有开始的时候抛出异常
	 */ 
	public void start() throws IOException
	{
		isRunning = true;
		Thread thread = new Thread(this);
		thread.setDaemon(true);
		thread.setName("UDPMessageProcessorThread");
		thread.setPriority(Thread.NORM_PRIORITY + 1);
		thread.start();
	}

	/**
	 * 实现Runnable的run方法
	 */
	public void run()
	{
		final int bufsize = 8192;

		while(isRunning)
		{
			try
			{
				// Each packet needs a new buffer because its channel parses it on a separate
				// thread after this loop has moved on.
				byte[] message = new byte[bufsize];
				DatagramPacket packet = new DatagramPacket(message, bufsize);
				socket.receive(packet);
				new UDPMessageChannel(packet, this, sipStack);
			}
			catch(IOException ex)
			{
				if(isRunning) {
					System.out.println("SIP UDPMessageProcessor: " + ex.toString());
					// Clearing the flag ends this loop so the thread exits, and restart starts a
					// replacement thread.
					isRunning = false;

					restart();
				}
			}
			catch(Throwable ex)
			{
				System.out.println("SIP UDPMessageProcessor: " + ex.toString());
			}
		}
	}

	// 关闭socket，1秒后重新打开并重启接收线程
	private void restart()
	{
		socket.close();
		TimerTask ttask = new TimerTask()
		{
			public void run()
			{
				try
				{
					socket = new DatagramSocket(port, sipStack.getInetAddress());

					start();
				}
				catch(Throwable e)
				{
					e.printStackTrace();
					// If reopening fails, the cycle repeats: the socket is closed and a new
					// attempt is scheduled one second later.
					restart();
				}
			}
		};
		sipStack.timer.schedule(ttask, 1000);
	}

	/**
	 * 停止服务，关闭socket
	 */
	public void dispose()
	{
		isRunning = false;
		socket.close();
	}

	public void send(DatagramPacket packet) throws IOException
	{
		socket.send(packet);
	}

	/**
	 * 创建一个通向hop的UDPMessageChannel，仅在发送消息的时候使用。
	 * @param hop 目标地址
	 * @return messagechannel MessageChannel
	 * @throws IOException 发生错误时抛出异常
	 */
	public MessageChannel getMessageChannel(Hop hop, boolean reopen, String ua) throws IOException
	{
		return new UDPMessageChannel(InetAddress.getByName(hop.getHost()), hop.getPort(), this, sipStack);
	}
	
	public void onResponse(InetAddress address, String message)
	{
		
	}
}
