package com.smile.telephony.sip.stack;

import com.smile.telephony.sip.message.Message;
import com.smile.telephony.sip.message.Request;
import com.smile.telephony.sip.message.Response;

/** 
 * SipStack可能同时执行很多transaction，transaction的定义如下：     <ul> <li>Server
 * transaction: UAS接收到request属于该transaction，选择transaction和处理该request的<br> 具体步骤如下：
 * <ul> <li> 如果request会收到一个有效的transaction ID， 稍后也不在FROM header中包含tag， 
 * 那么该request是in dialogue request，该request属于server transaction，由state
 *  machine处理这个request。TID车技是发出os.request的UAC赋值的。根据BIS4，TID必须是一个在
 *  所有UA中独一无二的字符串，除了ACK (只用于2xx 失败相应)，request和它对应的
 * response的TID相同。<br>
 * <li> 否则，UA接收到的request用BIS4的方法处理。 
 * <li> 如果request是INVITE，只要该request中不包含to tag，成熟该INVITE会创建一个业务处理的
 * server transaction。<br> 
 * <li> 如果request是CANCEL，它的处理过程取决于它的方法。 
 * <li> 如果该对话已经有处于活动状态的或者等待执行的server transaction，那么该CANCEL 
 * request会创建一个新的server transaction先执行该CANCEL (试图查找该对话它对应的被cancelled
 * server trasaction，并且发送一个405？ Locally cancelling an originated request - - 
 * middleweight UAC behavior <br> <li> 与CANCEL request相反，如果该对话没有等待中的server
 * transaction，UA中的UAC不管transaction中的match request，只需要回复一个481?你又如何取消一
 * 个呼叫？You can?t cancel an already established call - -
 * lightweight UAC behavior
 * <li> 如果request方法是ACK，=查询对话记录是不是有个处于活动状态的或者等待执行的server transaction
 * 能匹配该ACK请求。如果在定时器越时前有个活动的或者等待中的server transaction匹配，该ACK会把它标识为终结。<br> 
 * <li> 如果request方法是ACK，该对话中没有活动中的或者等待中的server transaction可以匹配该ACK
 * 请求，那么该ACK请求是一个end-to-end ACK，被直接传送给应用程序。<br>
 * <li> 如果request方法不是INVITE，CANCEL，ACK。有多种情况可以让request和transaction不匹配- -
 * 到应用程序或者其他request匹配的重传服务。
 * </ul>
 * <li> Client transaction:   stack中的业务处理可以让request在任何目的地任何转发方。
 * Client需要匹配这些响应和request（完成发送该request的transaction）。没个Massage配一个BIS4
 * TID，该两个域即：RFC2543 branch和CSeq 方法 (必须包括在所有message中)。
 * </ul> 事务管理器维持对话和网络层的转换。对于该层，对话由（所有request包含的本地和远地tags，
 * RFC3261 branch id和CSeq header域？？）。一旦建立了对话，事物管理器就把对话上的request
 * 和response与相应的server ，client会话联系起来。
 * 
 * @see {@link SipStack 应用程序初始化}
 */
public abstract class Transaction
{
	/** transaction 状态-CALLING */
	public static final int CALLING = 0;

	/** transaction 状态-TRYING */
	public static final int TRYING = 1;

	/** transaction 状态-PROCEED. */
	public static final int PROCEEDING = 2;

	/** transaction 状态-COMPLETED  */
	public static final int COMPLETED = 3;
	
	/** transaction 状态-CONFIRMED  */
	public static final int CONFIRMED = 4;

	/** transaction 状态-TERMINATED. */
	public static final int TERMINATED = 5;

	protected static final int BASE_TIMER_INTERVAL = 500;
	
	protected static final int 
		T1 = 1,	
		T4 = 10,
		T2 = 8;

	protected static final int
		TIMER_A = 1,
		TIMER_B = 64,
		TIMER_J = 64,
		TIMER_F = 64,
		TIMER_H = 64,
		TIMER_I = 10,
		TIMER_K = 10,
		TIMER_D = 64,
		TIMER_C = 3 * 60 * 2;

	protected static final int MAXIMUM_RETRANSMISSION_TICK_COUNT = 8;
	

	protected String transactionId;
	
	protected String transactionKey;
	
	/** 应用程序 */
	protected SipStack sipStack;
	
	protected Response lastResponse;
	protected Dialog dialog;
	
	protected Request request;

	// Transmission medium between SIP-entities.
	// Can be a TCP stream or a UDP.
	protected MessageChannel messageChannel;

	protected boolean isMapped;

	private String branch;

	// Method of the first request.
	private String method;

	private int currentState;
	private int cSeq;

	private int timeoutTimerTicksLeft;
	private int retransmissionTimerTicksLeft = -1;
	private int retransmissionTimerLastTickCount;
	
	// 是否收到了ACK请求
	protected boolean isAckSeen;
	
	protected abstract void fireRetransmissionTimer();
	protected abstract void fireTimeoutTimer();
	
	/**
	 * 创建一个新的Transaction实例
	 * @param stack 应用程序
	 * @param channel 消息通道
	 * @param request 请求消息
	 */
	protected Transaction(SipStack stack, MessageChannel channel, Request request)
	{
		sipStack = stack;
		messageChannel = channel;
		this.request = request;
		method = request.getMethod();
		cSeq = request.getCSeq().getSequenceNumber();
		transactionId = request.getTransactionId();
		transactionKey = request.getTransactionKey();
		disableRetransmissionTimer();
		disableTimeoutTimer();
		currentState = -1;
	}

	/**
	 * 获得发送请求
	 * @return 发送请求
	 */
	public Request getRequest()
	{
		return request;
	}
	
	/**
	 * 获得Transaction的key
	 * @return Transaction的key
	 */
	public String getTransactionKey()
	{
		return transactionKey;
	}

	/**
	 * 判断是否是INVITE请求
	 * @return 是否是INVITE请求
	 */
	public final boolean isInviteTransaction()
	{
		return getMethod().equals("INVITE");
	}

	/**
	 * 判断是否是CANCEL请求
	 * @return 是否是CANCEL请求
	 */
	public final boolean isCancelTransaction()
	{
		return getMethod().equals("CANCEL");
	}

	/**
	 * 判断是否是BYE请求
	 * @return 是否是BYE请求
	 */
	public final boolean isByeTransaction()
	{
		return getMethod().equals("BYE");
	}

	/**
	 * 获得MessageChannel，在ClientTransaction中是通向UA的MessageChannel，在
	 * ServerTransaction中是通向最后一跳代理的MessageChannel
	 * @return MessageChannel
	 */
	public MessageChannel getMessageChannel()
	{
		return messageChannel;
	}

	/**
	 * 设置 Branch.
	 */
	public final void setBranch(String newBranch)
	{
		branch = newBranch;
	}

	/**
	 * 获得branch，未设置时取请求最上层Via头的branch。
	 */
	public final String getBranch()
	{
		if(branch==null)
			branch = request.getTopmostVia().getBranch();
		return branch;
	}

	/**
	 * 获得请求方法
	 * @return 请求方法
	 */
	public final String getMethod()
	{
		return method;
	}

	/**
	 * 获得序列号
	 * @return 序列号
	 */
	public final int getCSeq()
	{
		return cSeq;
	}

	/**
	 * 设置Transaction的状态
	 * @param newState Transaction的状态
	 */
	public void setState(int newState)
	{
		currentState = newState;
	}

	/**
	 * 获得Transaction的状态
	 * @return Transaction的状态
	 */
	public int getState()
	{
		return currentState;
	}

	public final void enableRetransmissionTimer()
	{
		enableRetransmissionTimer(2);
	}

	public final void enableRetransmissionTimer(int tickCount)
	{
		retransmissionTimerTicksLeft = Math.min(tickCount,
			MAXIMUM_RETRANSMISSION_TICK_COUNT);
		retransmissionTimerLastTickCount = retransmissionTimerTicksLeft;
	}

	public final void disableRetransmissionTimer()
	{
		retransmissionTimerTicksLeft = -1;
	}

	public final void enableTimeoutTimer(int tickCount)
	{
		timeoutTimerTicksLeft = tickCount;
	}

	public final void disableTimeoutTimer()
	{
		timeoutTimerTicksLeft = -1;
	}

	/**
	 * 定时器每个tick调用一次，驱动超时和重传定时器。
	 */
	final void fireTimer()
	{
		try
		{
			if(timeoutTimerTicksLeft!=-1)
			{
				--timeoutTimerTicksLeft;
				if(timeoutTimerTicksLeft==0)
					fireTimeoutTimer();
			}
			if(retransmissionTimerTicksLeft!=-1)
			{
				--retransmissionTimerTicksLeft;
				if(retransmissionTimerTicksLeft==0)
				{
					enableRetransmissionTimer(
						retransmissionTimerLastTickCount * 2);
					fireRetransmissionTimer();
				}
			}
		}
		catch(Throwable e)
		{}
	}

	/**
	 * 判断该Transaction是否可用，如果状态为TERMINATED则返回true，否则返回false
	 * @return 该Transaction是否可用
	 */
	public final boolean isTerminated()
	{
		return getState()==TERMINATED;
	}

	/**
	 * 时候使用可靠的传输协议
	 * @return 是否使用可靠的传输协议
	 */
	public boolean isReliable()
	{
		return !(messageChannel instanceof UDPMessageChannel);
	}

	/**
	 * 使用当前方法发送SIP请求消息
	 * @param messageToSend SIP消息
	 */
	public void sendMessage(Message messageToSend) throws Exception
	{
		messageChannel.sendMessage(messageToSend);
	}
	
	protected void processEvent(final int errorEventID)
	{
		if(errorEventID==TIMEOUT_RETRANSMIT)
		{
			return;
		}
		else if(errorEventID==TRANSPORT_ERROR)
		{
			setState(TERMINATED);
			if(this instanceof ServerTransaction && isByeTransaction() && dialog!=null)
				dialog.setState(3);
			disableTimeoutTimer();
			disableRetransmissionTimer();
		}
		else if(errorEventID==TIMEOUT_ERROR)
		{
			setState(TERMINATED);

			if(this instanceof ServerTransaction && isByeTransaction() && dialog!=null)
				dialog.setState(3);
		}

		// 通知UA会话失败
		try
		{
			sipStack.processTimeout(this);
		}
		catch(Exception e)
		{}
	}

	protected boolean IsServerTransaction()
	{
		return this instanceof ServerTransaction;
	}

	public Dialog getDialog()
	{
		return dialog;
	}
	
	public void setDialog(Dialog dialog)
	{
		this.dialog = dialog;
	}
	
	public int getRetransmitTimer()
	{
		return BASE_TIMER_INTERVAL;
	}

	public Response getLastResponse()
	{
		return lastResponse;
	}

	/**
	 * 获得响应消息
	 * @return 响应消息
	 */
	public Response getResponse()
	{
		return lastResponse;
	}

	public String getTransactionId()
	{
		return transactionId;
	}

	public int hashCode() {
		if(transactionId == null) return -1;
		else return transactionId.hashCode();
	}

	public void setRetransmitTimer(int retransmitTimer) {
		throw new UnsupportedOperationException("Feature not supported");
	}

	public void setEncapsulatedChannel(MessageChannel messageChannel) {
		this.messageChannel = messageChannel;
	}

	public void startTransactionTimer() {
		sipStack.startTransactionTimer(this);
	}
	
	// 通知UA Transaction的超时错误
	public static final int TIMEOUT_ERROR = 1;
	
	// 通知UA message发送失败的错误
	public static final int TRANSPORT_ERROR = 2;
	
	// 发送第一个请求后没有接收到响应，或者发送了一个临时响应后没有接收到最终响应
	public static final int TIMEOUT_RETRANSMIT = 3;
}
