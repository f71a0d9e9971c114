/*
 * Carries SIP messages as WebSocket text frames over one client connection. Incoming frames are
 * parsed into a Request or Response with the same CRLF line and folding rules as the UDP channel
 * and passed to the stack; outgoing messages are encoded and sent as one text frame. A local close
 * or a peer close removes the channel from its processor under its local port, and a peer close
 * that finds the entry still registered also tells the stack the connection to that host was lost.
 */
package com.smile.telephony.sip.stack;

import com.smile.net.WebSocket;
import com.smile.telephony.sip.header.ContentLengthHeader;
import com.smile.telephony.sip.message.Message;
import com.smile.telephony.sip.message.Request;
import com.smile.telephony.sip.message.Response;

import java.io.IOException;
import java.net.InetAddress;

import smile.util.ResourceStore;

/**
 * WebSocket实现
 */
public class WSMessageChannel extends WebSocket implements MessageChannel
{
	private WSMessageProcessor messageProcessor;
	private SipStack sipStack;
	private InetAddress peerAddress;
	private int peerPort;

	/**
	* 创建一个新的WSMessageChannel
	* @param url 目标地址
	* @param protocol WebSocket子协议
	* @param ua User-Agent
	* @param messageProcessor 消息处理器
	* @param stack SipStack实例
	* @throws Exception
	*/
	protected WSMessageChannel(String url, String protocol, String ua, WSMessageProcessor messageProcessor, SipStack stack) throws Exception
	{
		// The stack's outbound proxy is passed to the WebSocket connection, and the peer address
		// and port are read from it once the super constructor returns.
		super(url, protocol, null, null, stack.getOutboundProxy(), ua);
		this.messageProcessor = messageProcessor;
		this.sipStack = stack;
		this.peerAddress = super.getInetAddress();
		this.peerPort = super.getPort();
	}
	
	public InetAddress getPeerAddress()
	{
		return peerAddress;
	}
	
	public int getPeerPort()
	{
		return peerPort;
	}

	/**
	 * 发送消息
	 * @param sipMessage Message SIP消息
	 */
	public void sendMessage(Message sipMessage) throws IOException
	{
		sendTextFrame(sipMessage.encodeAsBytes());

		if(sipStack.channelLog())
		{
			ResourceStore.toLog(peerAddress + ":" + peerPort + "\t<-\t" + sipMessage.getCSeq().getSequenceNumber() + " " + sipMessage.getCSeq().getMethod() + " " + (sipMessage instanceof Response ? ((Response)sipMessage).getStatusCode() : ""));
		}
		
		// After sending a REGISTER response that is a 302 or carries any Warning, the channel
		// waits one second and then closes, which also removes it from the processor.
		if (sipMessage instanceof Response && sipMessage.getCSeq().getMethod().equals("REGISTER")) {
			int code = ((Response)sipMessage).getStatusCode();
			
			if (code == 302 || sipMessage.hasHeader("Warning")) { // REGISTER被重定向或带有警告时断开连接
				try {
					Thread.sleep(1000);
				} catch(Exception e) {
				}
				
				close();
			}
		}
	}

	/**
	 * 实现WebSocket的onTextFrame方法
	 */
	protected void onTextFrame(byte[] buf)
	{
		boolean crlf = false;
		int i = 0, j = 0;
		Message sipMessage = null;

		try
		{
			String line = "";
			// 从data第一个字节开始处理
			for(; i<buf.length; i++)
			{
				// 如果该字节为换行，并且前一个字节为行尾的回车，
				// 则顺利得到一行分行（crlf=true）
				if(buf[i]=='\n' && i>0 && buf[i-1]=='\r')
				{
					// 如果分行标志被已经被设置为true
					// 即该行的前一个字节也是行尾标志，则该行长度为0
					// 表明该行是分隔头域和内容的空行
					if(crlf)
					{
						// 如果碰到空行，把空行跳过，指向内容部分
						++i;
						break;
					}

					// 设置分行标志
					crlf = true;
				}
				else if(crlf)
				{
					// 否则分行
					// 如果该行下一个字节不是空格或TAB，
					// 表明下行不是该行的延续
					if(buf[i]!=' ' && buf[i]!='\t')
					{
						// 该行的最后一个字节为行尾标志CRLF，跳过
						line += (new String(buf, j, i - j)).trim();
						
						// 处理该行的内容
						// 如果sipMessage对象还没有被创建
						// 这条消息为请求消息或者响应消息的第一行
						if(sipMessage==null)
						{
							//当首行以SIP开头时，转换为Response，否则为Request
							if(line.startsWith("SIP"))
							{
								sipMessage = new Response(line);
							}
							else
							{
								sipMessage = new Request(line);
								((Request)sipMessage).setReceived(peerAddress.getHostAddress(), peerPort);
							}
						}
						else // 否则该句一定为消息头域
						{
							sipMessage.addHeader(line);
						}

						// 设置子串为空串
						line = "";

						// 如果下行为空，表明头域已经结束，保留分行标志；
						// 否则清除分行标志
						if(buf[i]!='\r')
							crlf = false;
					}
					else
					{
						// 该行的延续行行的前两个字节为CRLF，去掉这两个字节
						line += (new String(buf, j, i - j - 2)).trim() + " ";

						// 设置分行标志为false
						crlf = false;
					}

					// 将指针j指向下一个字符串行的起始
					j = i;
				}
			}

			// A frame with no complete first line, such as one made only of CRLF pairs, leaves
			// sipMessage null and is dropped without error.
			if(sipMessage==null)
				return;
			
			// 创建消息实体，没有Content-Length时取剩余全部字节
			ContentLengthHeader clh = sipMessage.getContentLengthHeader();
			// Unlike the UDP path, a Content-Length header is used uncapped, so a value larger
			// than the remaining bytes makes arraycopy throw and the frame is logged as invalid;
			// with no header and, for example, 40 bytes left, all 40 become the body.
			int contentLength = clh!=null?clh.getContentLength():(buf.length - i);
			if(contentLength>0)
			{
				byte[] content = new byte[contentLength];
				System.arraycopy(buf, i, content, 0, contentLength);
				sipMessage.setContentBytes(content);
			}

			if(sipStack.channelLog())
				ResourceStore.toLog(peerAddress + ":" + peerPort + "\t-> " + sipMessage.getCSeq().getSequenceNumber() + " " + sipMessage.getCSeq().getMethod() + (sipMessage instanceof Request ? "" : " " + ((Response)sipMessage).getStatusCode()));
			
			// 应用程序处理消息
			sipStack.processMessage(sipMessage, this);
		}
		catch(Throwable ex)
		{
			ex.printStackTrace();
			System.out.println(new String(buf));
			if(sipStack.channelLog())
				ResourceStore.toLog(peerAddress + "\tInvalid message - " + ex.getMessage());
		}
	}
	
	public void close()
	{
		super.close();
		messageProcessor.removeMessageChannel(getLocalPort());
	}
	
	public void onClose(int code, int cause)
	{
		super.onClose(code, cause);
		// removeMessageChannel returns null when the entry is already gone, for example after
		// close(), and then the stack is not told of a lost connection.
		String key = messageProcessor.removeMessageChannel(getLocalPort());
		if(key != null) sipStack.onConnectionLost(key);
	}
}
