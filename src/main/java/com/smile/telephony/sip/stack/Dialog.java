/*
 * Keeps the state of one SIP dialog: its tags, local and remote CSeq numbers, route set and remote
 * target, and its state from early through terminated. addTransaction must run first, because it
 * sets the original request that later calls read for the method, the Call-ID and the headers to
 * copy. setRoutes fills the route set and the Contact route. createRequest, sendAck, sendRequest
 * and getNextHop then read these to address in-dialog requests. startTimer runs a DialogTimerTask
 * every 500 ms that resends the 200 response with a doubling interval until ackReceived sets
 * ackSeen or the dialog terminates.
 */
package com.smile.telephony.sip.stack;

import com.smile.telephony.sip.address.Address;
import com.smile.telephony.sip.address.SipURI;
import com.smile.telephony.sip.address.URI;
import com.smile.telephony.sip.header.CSeqHeader;
import com.smile.telephony.sip.header.CallIdHeader;
import com.smile.telephony.sip.header.ContactHeader;
import com.smile.telephony.sip.header.ContentLengthHeader;
import com.smile.telephony.sip.header.FromHeader;
import com.smile.telephony.sip.header.Header;
import com.smile.telephony.sip.header.HeaderList;
import com.smile.telephony.sip.header.RecordRouteHeader;
import com.smile.telephony.sip.header.RouteHeader;
import com.smile.telephony.sip.header.ToHeader;
import com.smile.telephony.sip.header.ViaHeader;
import com.smile.telephony.sip.message.Message;
import com.smile.telephony.sip.message.Request;
import com.smile.telephony.sip.message.Response;

import java.util.HashMap;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.TimerTask;

/**
 * This represents a SIP Dialog.
 */
public class Dialog
{
	protected static final int WINDOW_SIZE = 8;
	/**
	 * The states run from EARLY to TERMINATED; the value -1, set by the no-argument constructor,
	 * means no state yet, and createRequest, sendAck and sendRequest all reject it.
	 */
	public static final int EARLY_STATE = 0;
	public static final int CONFIRMED_STATE = 1; // ack sent/received
	public static final int COMPLETED_STATE = 2; // bye sent or received
	public static final int TERMINATED_STATE = 3;
	/**
	 * Set by addTransaction when a later, different transaction has the same method as the first
	 * one.
	 */
	private boolean reInviteFlag;
	/**
	 * The request of the first transaction, replaced when a same-method transaction in the
	 * opposite direction is added; it is the header source for createRequest and the reference for
	 * Call-ID checks.
	 */
	private Request originalRequest;
	private Transaction firstTransaction;
	/**
	 * createRequest takes the CSeq of an ACK from this transaction's last response.
	 */
	private Transaction lastTransaction; 
	private String dialogId; // Dialog identifier.
	/**
	 * For a client dialog this starts at the CSeq of the first request; sendRequest increments it
	 * before stamping, so it always equals the last CSeq sent.
	 */
	private int localSequenceNumber; // Local Cseq number (defined for a single
									// direction).
	private int remoteSequenceNumber; // remote Cseq.
	private String myTag; // My tag.
	private String hisTag; // his tag.
	/**
	 * Rebuilt from scratch by every setRoutes call that gets past its state and 100 checks.
	 */
	private HeaderList routeList; // Route set for in-dialog requests
	/**
	 * Built from the first Contact of the last message given to setRoutes; getRemoteTarget reads
	 * its address as the request-URI target.
	 */
	private RouteHeader contactRoute; // Route from contact header
	private SipStack sipStack; // SipStack to which this is attached
	private int dialogState; // Dialog state
	/**
	 * Set once by ackReceived and cleared by startTimer when it guards a new transaction; the
	 * timer task polls it to decide when to stop.
	 */
	private boolean ackSeen; // An ack was seen for this dialog
	protected Request lastAck; // last ack for this dialog
	protected boolean ackProcessed; /*
									 * Tells whether the ack has been processed
									 * for this dialog
									 */
	protected DialogTimerTask timerTask; // For protecting against lost ACK.
	/**
	 * Stays null until requestConsumed runs, and isRequestConsumable refuses requests until then
	 * once a remote CSeq exists.
	 */
	protected Integer nextSeqno; // Next seq no expected.
	/**
	 * Counted down once per 500 ms timer tick; a retransmission happens when it reaches zero.
	 */
	private int retransmissionTicksLeft; /*
										 * Ticks left before the next retransmit.
										 */
	private int prevRetransmissionTicks;
	protected CallIdHeader callIdHeader;

	/**
	 * Protected constructor to be called from the transaction class for early
	 * dialog processing.
	 * 
	 */
	protected Dialog()
	{
		this.routeList = new HeaderList("Route");
		this.dialogState = -1;
		this.localSequenceNumber = 0;
		// -1 is the sentinel isRequestConsumable checks to accept any request before a remote CSeq
		// is known.
		this.remoteSequenceNumber = -1;
	}

	/**
	 * Constructor given the first transaction for this dialog.
	 * 
	 * @param transaction
	 */
	public Dialog(Transaction transaction)
	{
		this();
		// The stack is taken from the transaction so that a later setState(TERMINATED_STATE) can
		// deregister the dialog from it.
		this.sipStack = transaction.sipStack;
		this.addTransaction(transaction);
	}

	/**
	 * Set the dialog Id.
	 * 
	 * @param id
	 */
	public void setDialogId(String id)
	{
		this.dialogId = id;
	}

	/**
	 * Get the dialog state as an integer.
	 * 
	 * @return The dialog state as an integer.
	 */
	public int getState()
	{
		return this.dialogState;
	}

	/**
	 * Set the dialog state.
	 * 
	 * @param state
	 *            to set.
	 */
	public void setState(int state)
	{
		this.dialogState = state;
		// No transition rules are checked; only termination has side effects, removing the dialog
		// from the stack and cancelling the ACK timer.
		if (dialogState == TERMINATED_STATE)
		{
			this.sipStack.removeDialog(this);
			this.stopTimer();
		}
	}

	/**
	 * Set the next Seqno to expect from the remote party.
	 */
	public void requestConsumed()
	{
		// Expects the following remote CSeq; for example, remote CSeq 5 gives 6, so a later
		// request with CSeq 5 is no longer consumable.
		this.nextSeqno = new Integer(getRemoteSequenceNumber() + 1);
	}

	/**
	 * Return true if this request can be consumed by the application. If the
	 * application sends an invite with a sequence number to a UDP channel, it
	 * could be that the ACK or BYE could get reordered. So it must be ready to
	 * deal with such contingencies.
	 * 
	 * @param request
	 *            is the request to inspect.
	 */
	public boolean isRequestConsumable(Request request)
	{
		/*
		 * No remote sequence number has been seen yet.
		 */
		if (this.getRemoteSequenceNumber() == -1)
			return true;

		// No request has been consumed yet.
		else if (nextSeqno == null)
			return false;

		else
		{
			// This is a subsequent in-dialog request consume it if its next in
			// order.
			// If this is a retransmission then tough luck.
			return nextSeqno.intValue() <= request.getCSeq().getSequenceNumber();
		}
	}

	/**
	 * Set the last ACK sequence recieved for this INVITE. Keep this around for
	 * retransmission etc.
	 * 
	 * @param request
	 */
	public void ackReceived(Request request)
	{
		// Only the first matching ACK is recorded; later ACKs, including retransmissions, are
		// ignored.
		if (this.ackSeen)
			return;
		// The INVITE transaction comes from the running ACK timer, so an ACK arriving with no
		// timer active is not recorded.
		ServerTransaction transaction = this.getInviteTransaction();
		// The ACK must carry the INVITE's CSeq number; for example, an INVITE with CSeq 7 is only
		// confirmed by an ACK with CSeq 7.
		if (transaction != null
				&& transaction.getCSeq() == request.getCSeq().getSequenceNumber())
		{
			this.ackSeen = true;
			this.lastAck = request;
			// The timer task sees ackSeen on its next tick and cancels itself.
			this.setState(Dialog.CONFIRMED_STATE);
		}

	}

	/**
	 * See if an ack transaction was seen for this Dialog. If one was seen we
	 * return.
	 * 
	 * @return true if an ACK was seen.
	 */
	public boolean isAckSeen()
	{
		return this.ackSeen;
	}

	/**
	 * Get the last ACK received for this dialog.
	 * 
	 * @return
	 */
	public Request getLastAck()
	{
		return lastAck;
	}

	/**
	 * Return the first transaction for this dialog.
	 * 
	 * @return Transaction
	 */
	public Transaction getFirstTransaction()
	{
		return this.firstTransaction;
	}

	protected String getMethod()
	{
		// originalRequest is only set by addTransaction, so this needs a transaction to have been
		// added first.
		return this.originalRequest.getMethod();
	}

	/**
	 * Return the route set for client dialogs. This is a list of
	 * RouteHeader objects.
	 * 
	 * @return Iterator
	 */
	public Iterator getRouteSet()
	{
		return this.routeList.iterator();
	}

	/**
	 * Set my stack pointer.
	 * 
	 * @param sipStack
	 */
	public void setStack(SipStack sipStack)
	{
		this.sipStack = sipStack;
	}

	/**
	 * Set the route list from the record route headers of the given message
	 * 
	 * @param message
	 */
	public void setRoutes(Message message)
	{
		/*
		 * We have already been initialized from one response so dont bother
		 * here.
		 */
		if (this.dialogState == Dialog.CONFIRMED_STATE
				|| this.dialogState == Dialog.COMPLETED_STATE
				|| this.dialogState == Dialog.TERMINATED_STATE)
		{
			// Once the dialog is confirmed or later, the route set is frozen, so only messages in
			// the early or no-state phase can change it.
			return;
		}
		/*
		 * This is a trying or proceeding response for an outbound request. It
		 * is not defined for this response.
		 */
		if (message instanceof Response)
		{
			Response sipResponse = (Response) message;
			// A 100 Trying response is skipped so it cannot wipe out a route set built earlier.
			if (sipResponse.getStatusCode() == 100)
				return;
		}
		// The list is replaced rather than merged, so a later early response overrides routes
		// taken from an earlier one.
		this.routeList = new HeaderList("Route");
		HeaderList rlist = message.getRecordRouteHeaders();
		if (rlist != null)
		{
			/*
			 * Record routing ensures that this gets put into a route list in
			 * correct order for new dialogs. For an incoming request, the top
			 * is nearest; for an incoming response, the bottom is nearest.
			 * Preserve list order.
			 */
			if (message instanceof Request)
			{
				// For a request, Record-Route order is kept as is: header A,B,C becomes Route
				// A,B,C.
				ListIterator li = rlist.listIterator();
				while (li.hasNext())
				{
					RecordRouteHeader rr = (RecordRouteHeader) li.next();
					RouteHeader route = new RouteHeader();
					// Note: Route and RecordRoute are structurally identical,
					// but the spec decided on 2 headers.
					route.setAddress((Address) rr.getAddress().clone());
					// Address and parameters are cloned so the Route entries do not share objects
					// with the message's Record-Route headers.
					route.setParameters((HashMap) rr.getParameters().clone());
					this.routeList.add(route);
				}
			}
			else
			{
				// Use ListIterator rather than Iterator so we can iterate in
				// reverse.
				ListIterator li = rlist.listIterator(rlist.size());
				while (li.hasPrevious())
				{
					RecordRouteHeader rr = (RecordRouteHeader) li.previous();
					RouteHeader route = new RouteHeader();
					// Note: Route and RecordRoute are structurally identical,
					// but the spec decided on 2 headers.
					route.setAddress((Address) rr.getAddress().clone());
					route.setParameters((HashMap) rr.getParameters().clone());
					this.routeList.add(route);
				}
			}
		}
		HeaderList contactList = message.getContactHeaders();

		if (contactList != null && contactList.size() > 0)
		{
			// Only the first Contact is used, and only its address is copied, not its parameters.
			ContactHeader contact = (ContactHeader) contactList.getFirst();
			this.contactRoute = new RouteHeader();
			// Note: Route and RecordRoute are structurally identical, but the
			// spec decided on 2 headers.
			this.contactRoute.setAddress((Address) contact.getAddress().clone());

		}

	}

	/**
	 * Return true if this dialog is a server dialog.
	 * 
	 * @return
	 */
	public boolean isServer()
	{
		// firstTransaction can be swapped by addTransaction, so this answer can change during the
		// dialog's life; it is false once deleteTransactions has run.
		return this.firstTransaction instanceof ServerTransaction;
	}

	/**
	 * Return true if this is an "INVITE" dialog.
	 * 
	 * @return
	 */
	public boolean isInviteDialog()
	{
		String method = this.originalRequest.getMethod();
		return method.equals("INVITE");
	}

	/**
	 * See if this is a re-invite dialog.
	 * 
	 * @return
	 */
	protected boolean isReInvite()
	{
		return this.reInviteFlag;
	}

	/**
	 * Return the dialog identifier. Note -- for a server dialog the dialog id
	 * may have to wait until the to-tag is assigned.
	 */
	public String getDialogId()
	{
		// For a server dialog the id is recomputed from the original request on every call,
		// because the to-tag may be assigned after the dialog is created; any value from
		// setDialogId is overwritten.
		if (firstTransaction instanceof ServerTransaction)
			this.dialogId = this.originalRequest.getDialogId(true);

		return this.dialogId;

	}

	/**
	 * Add a transaction for this dialog. Dialog keeps a list of transactions
	 * for this dialog.
	 * 
	 * @param transaction
	 */
	public void addTransaction(Transaction transaction)
	{
		Request sipRequest = transaction.getRequest();
		// Any second, different transaction with the same method as the first marks the dialog as
		// a re-invite.
		if (firstTransaction != null && (firstTransaction != transaction)
				&& transaction.getMethod().equals(firstTransaction.getMethod()))
			this.reInviteFlag = true;

		// A BYE in either direction moves the dialog to COMPLETED_STATE.
		if (sipRequest.getMethod().equals("BYE"))
		{
			this.setState(Dialog.COMPLETED_STATE);
		}
		if (firstTransaction == null)
		{
			firstTransaction = transaction;
			this.originalRequest = sipRequest;

			// A server dialog learns the remote tag from the peer's From header; a client dialog
			// takes its own tag and starting CSeq from its own request.
			if (transaction instanceof ServerTransaction)
			{
				this.hisTag = sipRequest.getFrom().getTag();
			}
			else
			{
				this.setLocalSequenceNumber(sipRequest.getCSeq().getSequenceNumber());
				this.myTag = sipRequest.getFrom().getTag();
				if (this.myTag == null)
				{
					// A client request without a From tag cannot start a dialog.
					throw new RuntimeException(
							"The request's From header is missing the required Tag parameter.");
				}
			}

		}
		else
		{
			// A same-method transaction in the opposite direction replaces the first transaction
			// and original request, which flips isServer and changes the header source for
			// createRequest.
			if (transaction.getMethod().equals(firstTransaction.getMethod())
					&& (firstTransaction instanceof ServerTransaction
							&& transaction instanceof ClientTransaction || firstTransaction instanceof ClientTransaction
							&& transaction instanceof ServerTransaction))
			{
				this.firstTransaction = transaction;
				this.originalRequest = sipRequest;
			}
		}
		if (transaction instanceof ServerTransaction)
		{
			// Only server transactions update the remote CSeq.
			this.setRemoteSequenceNumber(sipRequest.getCSeq().getSequenceNumber());
		}

		this.lastTransaction = transaction;
		// Back-links the transaction so later processing can find this dialog.
		transaction.setDialog(this);

	}

	/**
	 * Set the Remote Tag.
	 * 
	 * @param hisTag
	 */
	public void setRemoteTag(String hisTag)
	{
		this.hisTag = hisTag;
	}

	/**
	 * Return the last transaction for this dialog.
	 * 
	 * @return
	 */
	public Transaction getLastTransaction()
	{
		return this.lastTransaction;
	}

	/**
	 * Return the Invite transaction for this dialog.
	 * 
	 * @return
	 */
	public ServerTransaction getInviteTransaction()
	{
		// Returns whichever server transaction the ACK timer is guarding, or null when no timer
		// task exists.
		if (timerTask != null)
			return timerTask.transaction;
		else
			return null;
	}

	/**
	 * Set the local Sequence number.
	 * 
	 * @param lCseq
	 */
	protected void setLocalSequenceNumber(int lCseq)
	{
		this.localSequenceNumber = lCseq;
	}

	/**
	 * Set the remote sequence numebr.
	 * 
	 * @param cseqno
	 */
	public void setRemoteSequenceNumber(int cseqno)
	{
		this.remoteSequenceNumber = cseqno;
	}

	/**
	 * Increment the local CSeq number.
	 */
	public void incrementLocalSequenceNumber()
	{
		this.localSequenceNumber++;
	}

	/**
	 * get the remote Sequence number.
	 * 
	 * @return
	 */
	public int getRemoteSequenceNumber()
	{
		return this.remoteSequenceNumber;
	}

	/**
	 * Return the local sequence number for this dialog.
	 * 
	 * @return
	 */
	public int getLocalSequenceNumber()
	{
		return this.localSequenceNumber;
	}

	/**
	 * Return my tag.
	 * 
	 * @return
	 */
	public String getLocalTag()
	{
		return this.myTag;
	}

	/**
	 * Return the remote tag.
	 * 
	 * @return
	 */
	public String getRemoteTag()
	{
		return this.hisTag;
	}

	/**
	 * Set the local Tag.
	 * 
	 * @param mytag
	 */
	public void setLocalTag(String mytag)
	{
		this.myTag = mytag;
	}

	/**
	 * Delete the transactions -- to reclaim storage.
	 */
	protected void deleteTransactions()
	{
		// After this, isServer returns false, getDialogId returns the stored id, and createRequest
		// for ACK throws.
		this.firstTransaction = null;
		this.lastTransaction = null;

	}

	/**
	 * Delete the dialog.
	 */
	public void delete()
	{
		this.setState(TERMINATED_STATE);
	}

	/**
	 * Get the remote target URI (This comes from the contact header. The
	 * request-URI goes into the To header field).
	 * 
	 * @return URI
	 */
	private Address getRemoteTarget()
	{
		// Null until setRoutes has seen a Contact header.
		if (contactRoute == null)
			return null;
		else
			return this.contactRoute.getAddress();
	}

	/**
	 * Return the next hop, taken from the route set or else the contact route.
	 * 
	 * @return Hop
	 * @throws Exception
	 */
	public Hop getNextHop() throws Exception
	{
		// If a route header is specified then use it for routing,
		// otherwise use the remote target.
		SipURI routeHeader = null;
		SipURI sipUri = null;

		// The top route is used whether or not it has the lr parameter, and its URI must be a
		// SipURI for the cast to succeed.
		if (!routeList.isEmpty())
		{
			RouteHeader topRh = (RouteHeader) this.routeList.getFirst();
			routeHeader = (SipURI) topRh.getAddress().getURI();
			sipUri = routeHeader;
		}

		else
		{
			// With no route set, only a SIP Contact URI can serve as the target; anything else
			// throws.
			if (contactRoute != null && this.contactRoute.getAddress().getURI() instanceof SipURI)
			{
				sipUri = (SipURI) this.contactRoute.getAddress().getURI();
			}
			else
				throw new Exception("No route found!");
		}
		// An maddr parameter overrides the host part of the URI.
		String host = sipUri.getMAddrParam() != null ? sipUri.getMAddrParam() : sipUri.getHost();
		String transport = sipUri.getTransportParam();

		if (transport == null)
			transport = "UDP";

		int port = sipUri.getPort();
		// Ports default by transport: sip:proxy;transport=tls with no port gives 5061, while no
		// transport gives UDP on 5060.
		if (port == -1)
		{
			if (MessageProcessor.TLS.equalsIgnoreCase(transport))
				port = MessageProcessor.PORT_5061;
		}
		if (port == -1)
		{
			port = MessageProcessor.PORT_5060;
		}

		Hop retval = new Hop(host, port, transport);

		return retval;

	}

	/**
	 * Send an ACK (or PRACK) request within this dialog.
	 * 
	 * @param sipRequest
	 * @throws Exception
	 */
	public void sendAck(Request sipRequest) throws Exception
	{
		Request newRequest = sipRequest;
		// An ACK needs a confirmed or later dialog, whereas a PRACK is allowed in the early state
		// and confirms the dialog.
		if (newRequest.getMethod().equals("ACK")
				&& (this.dialogState == -1 || this.dialogState == Dialog.EARLY_STATE))
			throw new IllegalStateException("Bad dialog state " + dialogState);
		if (newRequest.getMethod().equals("PRACK") && this.dialogState == -1)
			throw new IllegalStateException("Bad dialog state sending PRACK" + dialogState);

		if (newRequest.getMethod().equals("PRACK") && this.dialogState == Dialog.EARLY_STATE)
			this.setState(Dialog.CONFIRMED_STATE);

		// The request must belong to this dialog's call.
		if (!originalRequest.getCallId().equals(sipRequest.getCallId()))
			throw new IllegalArgumentException("Bad call ID in request");
		// The dialog's tags overwrite whatever tags the caller put in From and To.
		if (this.getLocalTag() != null)
			newRequest.getFrom().setTag(this.getLocalTag());
		if (this.getRemoteTag() != null)
			newRequest.getTo().setTag(this.getRemoteTag());

		// Routing is applied only when the caller added no Route header. With lr, the request-URI
		// is the remote target and all routes become Route headers. Without lr, routes [P1, P2]
		// give request-URI P1 and Route P2 followed by the Contact route.
		if (newRequest.getHeader("Route") == null)
		{
			if (this.routeList.size() > 0)
			{
				HeaderList routes = (HeaderList) this.routeList.clone();
				RouteHeader route = (RouteHeader) routes.getFirst();
				SipURI uri = (SipURI) route.getAddress().getURI();
				if (uri.hasLrParam())
				{
					newRequest.setRequestURI(this.getRemoteTarget().getURI());
					newRequest.addHeader(routes);
				}
				else
				{
					routes.removeFirst();
					newRequest.setRequestURI(uri);
					if (routes.size() > 0)
						newRequest.addHeader(routes);
					if (contactRoute != null)
						newRequest.addHeader(contactRoute);
				}

			}
			else if (this.getRemoteTarget() != null)
			{
				newRequest.setRequestURI(this.getRemoteTarget().getURI());
			}
		}

		// The stack's own next hop takes priority here, and the dialog's route-based hop is the
		// fallback.
		Hop nextHop = this.sipStack.getNextHop(sipRequest);
		if (nextHop == null)
			nextHop = getNextHop();
		MessageChannel messageChannel = sipStack.getMessageChannel(nextHop);

		// Every ACK, including resends, goes out on a newly created client transaction registered
		// with the stack.
		ClientTransaction clientTransactionId = this.sipStack.createClientTransaction(
				messageChannel, newRequest);
		sipStack.addTransaction(clientTransactionId);
		clientTransactionId.sendMessage(newRequest);
		// Stored so resendAck can send the same request again.
		this.lastAck = newRequest;
		clientTransactionId.setState(5);

	}

	/**
	 * Create a new Request from this Dialog based on an existing request
	 * sending Transaction. Note that in new dialogs the initial Request is
	 * merely a copy of the client transaction. In a dialog it also depends on
	 * if it is a client or server dialog to ovecome the fact that the local
	 * dialog on the UAS and UAC are inverted.
	 * 
	 * @param method
	 * @return
	 * @throws Exception
	 */
	public Request createRequest(String method) throws Exception
	{
		// Refuses the no-state dialog, a terminated dialog for anything but BYE, and a BYE from a
		// server dialog that is still early.
		if (this.dialogState == -1 || (this.dialogState == Dialog.TERMINATED_STATE && !method.equalsIgnoreCase("BYE")) || (this.isServer() && dialogState == Dialog.EARLY_STATE && method.equalsIgnoreCase("BYE")))
			throw new IllegalStateException("Dialog  " + getDialogId()
					+ " not yet established or terminated " + dialogState);
		
		Request newRequest = new Request();
		newRequest.setMethod(method);
		// The initial request-URI is the peer's address: the original From for a server dialog and
		// the original To for a client dialog. The route logic below may replace it.
		URI uri = isServer() ? originalRequest.getFrom().getAddress().getURI() : originalRequest.getTo().getAddress().getURI();
		
		newRequest.setRequestURI(uri);
		// Only CSeq, Via, To, From, Content-Length, Call-ID and Max-Forwards are carried over;
		// every other header reaches the continue and is dropped.
		Iterator headerIterator = originalRequest.getHeaders();
		while (headerIterator.hasNext())
		{
			Header nextHeader = (Header) headerIterator.next();
			String hname = nextHeader.getName();
			if (hname.equals("CSeq"))
			{
				// CSeq is cloned before the method is changed so the original request keeps its
				// own CSeq.
				CSeqHeader newCseq = (CSeqHeader) nextHeader.clone();
				nextHeader = (Header) newCseq;
				newCseq.setMethod(method);
			}
			else if (hname.equals("Via"))
			{
				// Via is held as a HeaderList; only the top Via is copied, with its branch
				// removed.
				ViaHeader via = (ViaHeader) ((HeaderList) nextHeader).getFirst().clone();
				via.removeParameter("branch");
				nextHeader = (Header) via;
			}
			else if (hname.equals("To"))
			{

				ToHeader originalTo = (ToHeader) nextHeader;
				// A server dialog swaps To and From so the local party ends up in From; tags are
				// removed here and re-stamped from the dialog below.
				if (isServer())
				{
					FromHeader from = new FromHeader(originalTo);
					from.removeTag();
					nextHeader = (Header) from;
				}	
				else
				{
					nextHeader = (Header) originalTo.clone();
					((ToHeader) nextHeader).removeTag();
				}

			}
			else if (hname.equals("From"))
			{
				FromHeader originalFrom = (FromHeader) nextHeader;
				if (isServer())
				{
					ToHeader to = new ToHeader(originalFrom);
					to.removeTag();
					nextHeader = (Header) to;
				}
				else
				{
					nextHeader = (Header) originalFrom.clone();
					((FromHeader) nextHeader).removeTag();
				}
			}

			else if (hname.equals("Content-Length"))
			{
				// The length is zeroed because no body is copied.
				ContentLengthHeader cl = (ContentLengthHeader) nextHeader.clone();
				cl.setContentLength(0);
				nextHeader = (Header) cl;
			} else if (!(hname.equals("Call-ID") || hname.equals("Max-Forwards")))
			{
				continue;
			}
			newRequest.addHeader(nextHeader);
		}
		// A non-ACK request gets CSeq local+1 without changing the counter; for example, with
		// local 3 it carries 4, and sendRequest then increments to 4 and stamps 4 again.
		if (!method.equals("ACK"))
		{
			CSeqHeader cseq = newRequest.getCSeq();
			cseq.setSequenceNumber(this.localSequenceNumber + 1);
		}
		else
		{
			// An ACK reuses the CSeq of the last response on the last transaction, so it matches
			// the INVITE it acknowledges, and it throws if no such response exists.
			if (lastTransaction == null)
				throw new IllegalStateException("Could not create ack!");
			Response lastResponse = lastTransaction.getLastResponse();
			if (lastResponse == null)
				throw new IllegalStateException("Could not find response!");
			int seqno = lastResponse.getCSeq().getSequenceNumber();
			CSeqHeader cseq = newRequest.getCSeq();
			cseq.setSequenceNumber(seqno);
		}
		// A server dialog drops the Via copied from the peer's request and uses the stack's own
		// Via.
		if (isServer()) 
		{
			newRequest.removeHeader("Via");
			newRequest.addHeader(this.sipStack.createViaHeader());
		}
		if (this.getLocalTag() != null)
			newRequest.getFrom().setTag(this.getLocalTag());
		if (this.getRemoteTag() != null)
			newRequest.getTo().setTag(this.getRemoteTag());
		
		// This is the same loose or strict routing as in sendAck, except that with lr the
		// request-URI changes only when a remote target is known.
		if (this.routeList.size() > 0)
		{
			HeaderList routes = (HeaderList) this.routeList.clone();
			RouteHeader route = (RouteHeader) routes.getFirst();
			SipURI routeUri = (SipURI) route.getAddress().getURI();
			if (routeUri.hasLrParam())
			{
				if (this.getRemoteTarget() != null)
				{
					newRequest.setRequestURI(this.getRemoteTarget().getURI());
				}	
				newRequest.addHeader(routes);
			}
			else
			{
				routes.removeFirst();
				newRequest.setRequestURI(routeUri);
				if (routes.size() > 0)
					newRequest.addHeader(routes);
				if (contactRoute != null)
					newRequest.addHeader(contactRoute);
			}

		}
		else
		{
			if (this.getRemoteTarget() != null)
			{
				newRequest.setRequestURI(this.getRemoteTarget().getURI());
			}
		}
		if ( newRequest.getRequestURI() instanceof SipURI ) 
		{
			// Attach the transport parameter of the topmost Via header
			// ( the next hop is not represented by the request uri ).
			((SipURI)newRequest.getRequestURI()).setTransportParam
				(newRequest.getTopmostVia().getTransport());
		}
		
		return newRequest;
		

	}

	/**
	 *  This sends out a subsequent request. The request is in the form of a Client transaction.
	 * @param clientTransactionId -- the client transaction that is to be sent out.
	 */
	public void sendRequest(ClientTransaction clientTransactionId) throws Exception {
	
		Request newRequest = clientTransactionId.getRequest();
		//Check some preconditions.
		if ( clientTransactionId == null ) {
			throw new NullPointerException("null parameter");
		}
		// ACK must go through sendAck, and CANCEL is refused here.
		if (newRequest.getMethod().equals("ACK") || newRequest.getMethod().equals("CANCEL"))
			throw new  IllegalArgumentException( "Bad Request Method. " + newRequest.getMethod());
		// Only the no-state dialog is refused, so a terminated dialog can still send.
		if (this.dialogState == -1 )
			throw new  IllegalStateException("Bad dialog state " + this.getState());
		

		// A Via is added only when the caller supplied none.
		if (newRequest.getTopmostVia() == null ) {
			ViaHeader via = this.sipStack.createViaHeader();
			newRequest.addHeader(via);
		}

		
		if (!originalRequest.getCallId().equals(newRequest.getCallId()))
			throw new IllegalArgumentException("Bad call ID in request");
		
		
		clientTransactionId.dialog = this;
		// This records the transaction as lastTransaction and may set the re-invite flag or move
		// the dialog to COMPLETED_STATE for a BYE.
		this.addTransaction(clientTransactionId);
		clientTransactionId.isMapped = true;
		
		// Set the dialog identifier so the response can be mapped.
		if (this.getLocalTag() != null)
			newRequest.getFrom().setTag(this.getLocalTag());
		if (this.getRemoteTag() != null)
			newRequest.getTo().setTag(this.getRemoteTag());
		
		
		
		// This follows the same routing rules as sendAck and is likewise skipped when a Route
		// header is already present.
		if (newRequest.getHeader("Route") == null)
		{
			if (this.routeList.size() > 0)
			{
				HeaderList routes = (HeaderList) this.routeList.clone();
				RouteHeader route = (RouteHeader) routes.getFirst();
				SipURI uri = (SipURI) route.getAddress().getURI();
				if (uri.hasLrParam())
				{
					newRequest.setRequestURI(this.getRemoteTarget().getURI());
					newRequest.addHeader(routes);
				}
				else
				{
					routes.removeFirst();
					newRequest.setRequestURI(uri);
					if (routes.size() > 0)
						newRequest.addHeader(routes);
					if (contactRoute != null)
						newRequest.addHeader(contactRoute);
				}

			}
			else if (this.getRemoteTarget() != null)
			{
				newRequest.setRequestURI(this.getRemoteTarget().getURI());
			}
		}
		Hop hop = null;
		try
		{
			// Unlike sendAck, the dialog's own route-based hop is tried first, and the stack's hop
			// is used only when that throws.
			hop = getNextHop();
		}
		catch (Exception se)
		{
			Hop hop1 = (sipStack.getNextHop(newRequest));
			if (hop1 != null)
				hop = new Hop(hop1.getHost(), hop1.getPort(), hop1.getTransport());
			else
				throw se;
		}
			
		MessageChannel messageChannel = this.sipStack.getMessageChannel(hop);
		
		clientTransactionId.setEncapsulatedChannel(messageChannel);
		
		// Increment before setting!!
		this.localSequenceNumber++;
		
		// Stamped after the increment; for example, a counter of 3 sends CSeq 4 and leaves the
		// counter at 4.
		newRequest.getCSeq().setSequenceNumber(this.getLocalSequenceNumber());
		
		if ( this.myTag != null ) {
			newRequest.getFrom().setTag(this.myTag);
		}
		if ( this.hisTag != null ) {
			newRequest.getTo().setTag( this.hisTag );
		}	
		clientTransactionId.sendMessage(newRequest);
	
		
		// BYE moves the dialog to COMPLETED_STATE only after sendMessage returns; if sending
		// throws, the state is unchanged.
		if ( newRequest.getMethod().equalsIgnoreCase("BYE"))
			this.setState(COMPLETED_STATE);
	}

	

	/**
	 * Count down the ticks until the final response is to be retransmitted.
	 * The interval doubles after each retransmission.
	 */
	protected boolean toRetransmitFinalResponse()
	{
		// Starting from 1/1, ticks 1, 3, 7 and 15 return true, so at 500 ms per tick the
		// retransmissions fall at 0.5 s, 1.5 s, 3.5 s and 7.5 s; the interval doubles with no cap.
		this.retransmissionTicksLeft--;
		if (retransmissionTicksLeft == 0)
		{
			retransmissionTicksLeft = 2 * this.prevRetransmissionTicks;
			this.prevRetransmissionTicks = retransmissionTicksLeft;
			return true;
		}
		else
			return false;
	}

	protected void setRetransmissionTicks()
	{
		// This makes the very next tick trigger a retransmission.
		this.retransmissionTicksLeft = 1;
		this.prevRetransmissionTicks = 1;
	}

	/**
	 * Resend the last ACK sent on this dialog.
	 * 
	 */
	public void resendAck() throws Exception
	{
		// A resend passes through sendAck again; when the first send added Route headers, they are
		// already present, so no routes are appended a second time.
		if (this.lastAck != null)
			sendAck(lastAck);
	}

	/**
	 * Start the ACK timer. This is invoked when the final OK is sent. This is
	 * to protect the server application against lost ACKs (e.g. the client
	 * might have crashed after receiving the OK).
	 * 
	 * @param transaction
	 */
	protected synchronized void startTimer(ServerTransaction transaction)
	{
		// A repeated call for the same transaction leaves the backoff and ackSeen untouched; a new
		// transaction clears ackSeen and reuses any running task.
		if (timerTask != null && timerTask.transaction == transaction)
			return;
		 else
			 ackSeen = false;
		if (timerTask != null)
		{
			timerTask.transaction = transaction;
		}
		else
		{
			timerTask = new DialogTimerTask(this, transaction);
			// Uses the stack's shared timer: the first run comes after 500 ms and repeats every
			// 500 ms.
			sipStack.timer.schedule(timerTask, 500L, 500L);
		}
		// The backoff restarts so the new transaction's response is resent on the next tick.
		setRetransmissionTicks();
	}

	/**
	 * Stop the interval timer.
	 */
	protected void stopTimer()
	{
		try
		{
			// Any exception from cancel is ignored, and the timerTask field is left as it is.
			if (timerTask != null)
				timerTask.cancel();
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * This is the timer task that is used to ensure that the OK is
	 * retransmitted till the ACK is received. It is scheduled to execute every
	 * 500 milliseconds.
	 * 
	 */
	public class DialogTimerTask extends TimerTask
	{
		Dialog dialog;
		SipStack stack;
		/**
		 * Replaced by startTimer when a new server transaction needs guarding.
		 */
		ServerTransaction transaction;

		/**
		 * Constructor for the timer task.
		 */
		public DialogTimerTask(Dialog dialog, ServerTransaction transaction)
		{
			this.dialog = dialog;
			this.stack = dialog.sipStack;
			this.transaction = transaction;
		}

		/**
		 * This is the method that gets called by the interval timer after the
		 * specified interval. This resends the last OK until the ACK comes in.
		 * Once the ACK is seen or the dialog is terminated, the task cancels
		 * itself and clears the dialog's timer task.
		 */
		public void run()
		{
			if (!dialog.ackSeen)
			{
				Response response = transaction.getLastResponse();
				// Only a 200 response is retransmitted; other responses make the task just wait
				// for the ACK or for termination.
				if (response.getStatusCode() == 200)
				{
					try
					{
						if (dialog.toRetransmitFinalResponse())
						{
							transaction.sendMessage(response);
						}
					}
					catch (Exception ex)
					{
						// A send failure terminates the dialog, which removes it from the stack
						// and cancels this task.
						dialog.setState(Dialog.TERMINATED_STATE);
					}
					finally
					{
						// fireTimer runs on every tick spent waiting for an ACK to a 200, whether
						// or not a retransmission happened.
						transaction.fireTimer();
					}
				}
			}
			synchronized (dialog)
			{
				if (dialog.isAckSeen() || dialog.dialogState == Dialog.TERMINATED_STATE)
				{
					this.cancel();
					// Clearing the field lets a later startTimer schedule a fresh task and makes
					// getInviteTransaction return null.
					dialog.timerTask = null;
				}
			}

		}
	}

}
