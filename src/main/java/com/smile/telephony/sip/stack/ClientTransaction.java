/*
 * The client side of one request (RFC 3261 17.1). sendRequest sends the request and arms the
 * timers: on UDP the request is resent with a doubling interval while no response has come, and
 * the transaction times out after TIMER_B/TIMER_F ticks, which reaches the endpoint through
 * processEvent. processResponse moves the state machine, keeps the dialog's tags, route set and
 * state current before the endpoint sees the response, ACKs a final non-2xx answer to an INVITE
 * itself and answers a retransmitted 2xx with the dialog's last ACK without passing it up again.
 */
package com.smile.telephony.sip.stack;

import com.smile.telephony.sip.header.CSeqHeader;
import com.smile.telephony.sip.header.HeaderList;
import com.smile.telephony.sip.header.MaxForwardsHeader;
import com.smile.telephony.sip.header.ViaHeader;
import com.smile.telephony.sip.message.Request;
import com.smile.telephony.sip.message.Response;

import java.util.ArrayList;

public class ClientTransaction extends Transaction
{
	// the ACK this transaction sent for a final non-2xx response to its INVITE
	private Request ack;

	public ClientTransaction(SipStack stack, MessageChannel channel, Request request)
	{
		super(stack, channel, request);
	}

	/**
	 * Sends the request. The state is set before sending, because the answer may arrive on another
	 * thread before sendMessage returns.
	 */
	public void sendRequest() throws Exception
	{
		setState(isInviteTransaction() ? CALLING : TRYING);
		if(!isReliable())
			enableRetransmissionTimer(T1);
		enableTimeoutTimer(isInviteTransaction() ? TIMER_B : TIMER_F);
		try
		{
			sendMessage(request);
		}
		catch(Exception e)
		{
			disableRetransmissionTimer();
			disableTimeoutTimer();
			setState(TERMINATED);
			throw e;
		}
	}

	public synchronized void processResponse(Response response, MessageChannel channel)
	{
		int code = response.getStatusCode();
		CSeqHeader cseq = response.getCSeq();
		boolean invite = isInviteTransaction();
		// A response of another request reaches this transaction through SipStack's fallback to
		// the dialog's or the call's transaction: only a repeated 2xx to an INVITE is answered
		// (with the ACK already sent for it), anything else is dropped.
		if(!cseq.getMethod().equals(getMethod()) || cseq.getSequenceNumber()!=getCSeq())
		{
			if(cseq.getMethod().equals("INVITE") && code>=200 && code<300)
				resendAck(response);
			return;
		}
		int state = getState();
		if(state==TERMINATED || state==COMPLETED)
		{
			// A retransmitted final response, or the 487 of an INVITE that SipStack ended when
			// it sent the CANCEL: only ACKed.
			try
			{
				if(invite && code>=200 && code<300)
					resendAck(response);
				else if(invite && code>=300)
				{
					if(ack==null)
						ack = createAck(response);
					sendMessage(ack);
				}
			}
			catch(Exception e)
			{}
			return;
		}
		lastResponse = response;
		if(dialog!=null)
			updateDialog(response, code);

		if(code<200)
		{
			setState(PROCEEDING);
			if(invite)
			{
				// an answered INVITE is no longer resent and waits, however long the call
				// rings, for its final response
				disableRetransmissionTimer();
				disableTimeoutTimer();
			}
		}
		else
		{
			disableRetransmissionTimer();
			if(invite && code>=300)
			{
				// The ACK goes out before the endpoint sees the response, since it may reuse
				// the request for an authorized INVITE.
				try
				{
					ack = createAck(response);
					sendMessage(ack);
				}
				catch(Exception e)
				{
					sipStack.log("ACK for " + code + " failed: " + e);
				}
				setState(COMPLETED);
				if(isReliable())
					disableTimeoutTimer();
				else
					enableTimeoutTimer(TIMER_D);
			}
			else if(invite)
			{
				disableTimeoutTimer();
				setState(TERMINATED);
			}
			else
			{
				setState(COMPLETED);
				if(isReliable())
					setState(TERMINATED);
				else
					enableTimeoutTimer(T4);
				if(isByeTransaction() && dialog!=null)
					dialog.setState(Dialog.TERMINATED_STATE);
			}
		}
		sipStack.processResponse(this, response);
	}

	/**
	 * Keeps the dialog that this INVITE, SUBSCRIBE or REFER is building in step with the
	 * response: remote tag, route set, id and state, and stores it with the stack.
	 */
	private void updateDialog(Response response, int code)
	{
		if(!sipStack.isDialogCreated(getMethod()))
			return;
		int dstate = dialog.getState();
		boolean initial = dstate==-1 || dstate==Dialog.EARLY_STATE;
		if(!initial)
			return;
		if(code>=300)
		{
			dialog.setState(Dialog.TERMINATED_STATE);
			return;
		}
		String tag = response.getToTag();
		if(tag==null || code==100)
			return;
		dialog.setRemoteTag(tag);
		dialog.setRoutes(response);
		dialog.setDialogId(response.getDialogId(false));
		dialog.setState(code<200 ? Dialog.EARLY_STATE : Dialog.CONFIRMED_STATE);
		sipStack.putDialog(dialog);
	}

	private void resendAck(Response response)
	{
		if(dialog==null)
			return;
		Request last = dialog.getLastAck();
		if(last!=null && last.getCSeq().getSequenceNumber()==response.getCSeq().getSequenceNumber())
		{
			try
			{
				dialog.resendAck();
			}
			catch(Exception e)
			{}
		}
	}

	/**
	 * The ACK for a final non-2xx response: the request's Request-URI, Call-ID, From, top Via and
	 * Route set, the response's To (with its tag) and the INVITE's CSeq number.
	 */
	private Request createAck(Response response) throws Exception
	{
		ArrayList via = new ArrayList();
		via.add(request.getTopmostVia().clone());
		CSeqHeader cseq = new CSeqHeader();
		cseq.setSequenceNumber(getCSeq());
		cseq.setMethod("ACK");
		MaxForwardsHeader maxForwards = request.getMaxForwards();
		if(maxForwards==null)
			maxForwards = new MaxForwardsHeader(70);
		Request ackRequest = new Request(request.getRequestURI(), "ACK", request.getCallIdHeader(),
			cseq, request.getFrom(), response.getTo(), via, maxForwards);
		HeaderList routes = request.getRouteHeaders();
		if(routes!=null)
			ackRequest.addHeader(routes);
		return ackRequest;
	}

	protected void fireRetransmissionTimer()
	{
		int state = getState();
		if(state==CALLING || state==TRYING || (state==PROCEEDING && !isInviteTransaction()))
		{
			try
			{
				sendMessage(request);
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
		if(state==CALLING || state==TRYING || state==PROCEEDING)
		{
			disableRetransmissionTimer();
			processEvent(TIMEOUT_ERROR);
		}
		else
			setState(TERMINATED);
	}
}
