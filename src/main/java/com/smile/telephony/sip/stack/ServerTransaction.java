/*
 * The server side of one received request (RFC 3261 17.2). processRequest registers a new request
 * with the stack, adds it to its dialog and passes it once to the endpoint; a retransmission gets
 * the last response again, an ACK ends a rejected INVITE or, as an end-to-end ACK, confirms the
 * dialog and goes up, and a CANCEL gets a server transaction of its own. sendResponse moves the
 * state machine, creates the dialog when an INVITE, REFER or SUBSCRIBE is answered with a To tag,
 * leaves a 2xx to an INVITE to the dialog's timer (resent until the ACK) and arms Timer G/H or J
 * for other final responses.
 */
package com.smile.telephony.sip.stack;

import com.smile.telephony.sip.message.Request;
import com.smile.telephony.sip.message.Response;

public class ServerTransaction extends Transaction
{
	/** set once the request has been passed to the endpoint */
	boolean toListener;

	public ServerTransaction(SipStack stack, MessageChannel channel, Request request)
	{
		super(stack, channel, request);
	}

	void map()
	{
		isMapped = true;
	}

	public void processRequest(Request request, Dialog dialog)
	{
		String method = request.getMethod();
		if(method.equals("CANCEL") && !isCancelTransaction())
		{
			// the CANCEL of this INVITE is a transaction of its own, outside the dialog
			sipStack.createServerTransaction(messageChannel, request).processRequest(request, null);
			return;
		}
		synchronized(this)
		{
			if(method.equals("ACK"))
			{
				if(!processAck(request, dialog))
					return;
			}
			else if(getState()!=-1)
			{
				// retransmission
				try
				{
					if(lastResponse!=null)
						sendMessage(lastResponse);
				}
				catch(Exception e)
				{}
				return;
			}
			else
			{
				if(!isMapped)
					sipStack.addTransaction(this);
				setState(isInviteTransaction() ? PROCEEDING : TRYING);
				if(dialog!=null)
					dialog.addTransaction(this);
			}
			toListener = true;
		}
		sipStack.processRequest(this, request);
	}

	/**
	 * Returns true for an end-to-end ACK that goes up to the endpoint.
	 */
	private boolean processAck(Request ack, Dialog dialog)
	{
		if(isInviteTransaction() && (getState()==COMPLETED || getState()==CONFIRMED))
		{
			// ACK for a final non-2xx response
			if(getState()==COMPLETED)
			{
				setState(CONFIRMED);
				disableRetransmissionTimer();
				if(isReliable())
					setState(TERMINATED);
				else
					enableTimeoutTimer(TIMER_I);
			}
			return false;
		}
		if(isAckSeen)
			return false;
		isAckSeen = true;
		if(dialog!=null)
			dialog.ackReceived(ack);
		if(!isInviteTransaction())
			setState(TERMINATED);
		return true;
	}

	public void sendResponse(Response response) throws Exception
	{
		// an ACK is never answered
		if(getMethod().equals("ACK"))
			return;
		int code = response.getStatusCode();
		String method = response.getCSeq().getMethod();
		synchronized(this)
		{
			lastResponse = response;
			String tag = response.getToTag();
			if(code>100 && code<300 && tag!=null && sipStack.isDialogCreated(method))
			{
				if(dialog==null)
				{
					dialog = sipStack.createDialog(this);
					dialog.setLocalTag(tag);
					dialog.setRoutes(request);
					sipStack.putDialog(dialog);
				}
				int dstate = dialog.getState();
				if(dstate==-1 || dstate==Dialog.EARLY_STATE)
					dialog.setState(code<200 ? Dialog.EARLY_STATE : Dialog.CONFIRMED_STATE);
			}
			if(code<200)
				setState(PROCEEDING);
			else if(method.equals("INVITE") && code<300)
			{
				// the dialog resends the 2xx until the ACK and drives the timeout from then on
				setState(TERMINATED);
				disableRetransmissionTimer();
				enableTimeoutTimer(TIMER_H);
				if(dialog!=null)
					dialog.startTimer(this);
			}
			else if(method.equals("INVITE"))
			{
				setState(COMPLETED);
				if(!isReliable())
					enableRetransmissionTimer(T1);
				enableTimeoutTimer(TIMER_H);
				if(dialog!=null && (dialog.getState()==-1 || dialog.getState()==Dialog.EARLY_STATE))
					dialog.setState(Dialog.TERMINATED_STATE);
			}
			else
			{
				setState(COMPLETED);
				if(isReliable())
					setState(TERMINATED);
				else
					enableTimeoutTimer(TIMER_J);
				if(method.equals("BYE") && dialog!=null)
					dialog.setState(Dialog.TERMINATED_STATE);
			}
		}
		sendMessage(response);
	}

	protected void fireRetransmissionTimer()
	{
		// Timer G: the final non-2xx response to an INVITE until the ACK
		if(getState()==COMPLETED && isInviteTransaction() && lastResponse!=null)
		{
			try
			{
				sendMessage(lastResponse);
			}
			catch(Exception e)
			{
				processEvent(TRANSPORT_ERROR);
			}
		}
		else
			disableRetransmissionTimer();
	}

	protected void fireTimeoutTimer()
	{
		int state = getState();
		if(state==COMPLETED && isInviteTransaction())
			processEvent(TIMEOUT_ERROR); // Timer H: no ACK for the final response
		else if(state==TERMINATED && isInviteTransaction() && dialog!=null && !dialog.isAckSeen()
				&& lastResponse!=null && lastResponse.getStatusCode()<300)
			processEvent(TIMEOUT_ERROR); // no ACK for the 2xx
		else
			setState(TERMINATED);
	}
}
