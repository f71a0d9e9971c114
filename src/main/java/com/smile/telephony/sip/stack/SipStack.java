/*
 * Runs one SIP endpoint's transaction layer. It binds a MessageProcessor for one transport on the
 * first port that works in a ten-port range, then routes each parsed Message from a MessageChannel
 * into processRequest or processResponse. Those methods look up server transactions, client
 * transactions and dialogs in three concurrent tables, create and register transactions as needed,
 * and pass events on to the SipEndpoint. Outgoing requests go through getNewClientTransaction,
 * which resolves the next Hop, adds a Via, opens a channel and registers the transaction. Each
 * transaction's timer ticks on the shared Timer until dispose cancels it.
 */
package com.smile.telephony.sip.stack;

import com.smile.telephony.sip.SipCall;
import com.smile.telephony.sip.SipEndpoint;
import com.smile.telephony.sip.address.Address;
import com.smile.telephony.sip.address.SipURI;
import com.smile.telephony.sip.address.URI;
import com.smile.telephony.sip.header.EventHeader;
import com.smile.telephony.sip.header.Header;
import com.smile.telephony.sip.header.HeaderList;
import com.smile.telephony.sip.header.RouteHeader;
import com.smile.telephony.sip.header.ViaHeader;
import com.smile.telephony.sip.message.Message;
import com.smile.telephony.sip.message.Request;
import com.smile.telephony.sip.message.Response;

import java.net.InetAddress;
import java.util.Iterator;
import java.util.Random;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;

import smile.util.ResourceStore;

public class SipStack {

        // transaction timer period in milliseconds
        public final static int BASE_TIMER_INTERVAL = 500;

        public static final int CONNECTION_LINGER_TIME = 16;

        // Pseudo-random generator...
        static Random random = new Random(System.currentTimeMillis());

        /**
         * Builds a Via branch from a fixed prefix, the current time in hex and a random 64-bit
         * value in hex. Two calls in the same millisecond still differ through the random part,
         * and the static Random is shared by all stacks.
         */
        public static String generateBranchId() {
                return "z9hG4bK" + Long.toHexString(System.currentTimeMillis()) + Long.toHexString(random.nextLong());
        }

        protected Timer timer;
		private String logname;
		/**
		 * Upper bound in bytes that TCPMessageChannel uses both for a body it will buffer from
		 * Content-Length and for how far its header buffer may grow.
		 */
		private int maxMessageSize = 10000000;
		private int backlog = 50;
    	/**
    	 * Set only by dispose; isAlive returns its negation.
    	 */
    	private boolean toExit;
    	private int port;
    	private String transport;
		private String stackAddress;
    	private InetAddress stackInetAddress;
		private String proxy;
		private SipEndpoint sipEndpoint;
		/**
		 * Bound in the constructor and never replaced; every outgoing channel lookup and every
		 * dispose goes through it.
		 */
		private MessageProcessor messageProcessor;

    	/**
    	 * All three maps are raw ConcurrentHashMaps shared between channel threads and timer
    	 * tasks, so lookups cast their results, and a null key or value would throw.
    	 */
    	private ConcurrentHashMap dialogTable; 
        private ConcurrentHashMap clientTransactionTable; // client transactions table
        private ConcurrentHashMap serverTransactionTable; // server transactions table

		/**
		 * Throws if InetAddress.getByName cannot resolve the address, or if no processor can be
		 * created on any of the ten ports tried; the exception text keeps only the last failure's
		 * message.
		 */
		public SipStack(SipEndpoint endpoint, String address, int port, String transport) throws Exception {
			sipEndpoint = endpoint;
			// A bare IPv6 literal such as fe80::1 is stored as [fe80::1], the form used as the Via
			// host and compared against Request-URI hosts in getNextHop; an address already
			// starting with a bracket is kept as it is.
			if (address.indexOf(':') != -1 && address.trim().charAt(0) != '[') {
				stackAddress = "[" + address + "]";
			} else {
				stackAddress = address;
			}
			stackInetAddress = InetAddress.getByName(stackAddress);
			String errMsg = "";
			// Tries port through port+9. With port 5060, if 5060 and 5061 fail but 5062 succeeds,
			// the loop stops there and getPort reports 5062.
			for (int i = port, max = port + 10; i < max; ++i) {
				try {
					messageProcessor = createMessageProcessor(i, transport);
					break;
				}
				catch(Exception e) {
					errMsg = e.getMessage();
				}
			}
			if (messageProcessor == null) {
				throw new Exception("Could not create sip stack - " + errMsg);
			}
			logname = "sip-" + port + ".log"; 
			timer = new Timer();
	    	dialogTable = new ConcurrentHashMap(); 
	        clientTransactionTable = new ConcurrentHashMap(); // client transactions table
	        serverTransactionTable = new ConcurrentHashMap(); // server transactions table
		}	
		
	    public String getTlsSertificate() {
	    	return sipEndpoint.getCertAlias();
	    }
	    
	    public int getTcpSocketTimeout() {
	    	return sipEndpoint.getTCPSocketTimeout();
	    }
	    
	    public int getMaxMessageSize() {
	    	return maxMessageSize;
	    }
	    
	    public int getBacklog() {
	    	return backlog;
	    }

	    public String getOutboundProxy() {
	    	return sipEndpoint.getOutboundProxy();
	    }

		public boolean channelLog() {
			return true;
		}
		
		public void log(String message) {
			ResourceStore.toLog(message);
		}
		
		public boolean isClient() {
			return sipEndpoint.isClient();
		}
		
		public void onConnectionLost(String addr) {
			sipEndpoint.onConnectionLost(addr);
		}

		/**
		 * Cancels the shared Timer first, so no TransactionTimer runs afterwards, and later
		 * startTransactionTimer calls get IllegalStateException from java.util.Timer. It then
		 * marks the stack dead and disposes the processor.
		 */
		public void dispose() {
			timer.cancel();
			toExit = true;
	    	messageProcessor.dispose();
		}
	    
	    /**
	     * Disposes only the processor; unlike dispose, it leaves the timer running and isAlive
	     * true.
	     */
	    public void closeChannels() {
	    	messageProcessor.dispose();
	    }
		
		/**
		 * Chooses the processor by a case-insensitive transport name; any value other than TCP,
		 * TLS, WS or WSS, UDP included, yields a UDPMessageProcessor.
		 */
		private MessageProcessor createMessageProcessor(int port, String transport) throws Exception {
			
			MessageProcessor messageProcessor;
			if (transport.equalsIgnoreCase("TCP")) {
				messageProcessor = new TCPMessageProcessor(this, port);
			}
			else if (transport.equalsIgnoreCase("TLS")) {
				messageProcessor = new TLSMessageProcessor(this, port);
			}
			else if (transport.equalsIgnoreCase("WS")) {
				WSMessageProcessor ws= new WSMessageProcessor(this, port);
				messageProcessor = ws;
			}
			else if (transport.equalsIgnoreCase("WSS")) {
				WSSMessageProcessor ws= new WSSMessageProcessor(this, port);
				messageProcessor = ws;
			}
			else {
				messageProcessor = new UDPMessageProcessor(this, port);
			}
			// Port and transport are recorded only after the constructor above returned, so after
			// the retry loop they describe the processor actually in use.
			this.port = port;
			this.transport = transport;
			return messageProcessor;
		}
		
		// get a local ip address
		public String getIPAddress() {
			return stackAddress;
		}
		
		// get local inet address
		public InetAddress getInetAddress() {
			return stackInetAddress;
		}
		
		// get local port
		public int getPort() {
			return port;
		}
		
		// get local transport
		public String getTransport() {
			return transport;
		}
		
	    /**
	     * Names this stack's own address, port and transport, with a fresh branch on every call;
	     * callers add it only when a request has no topmost Via.
	     */
	    public ViaHeader createViaHeader() {
	        ViaHeader via = new ViaHeader();
	        via.setHost(stackAddress);
	        via.setPort(port);
	        via.setTransport(transport);
	        via.setBranch(generateBranchId());
	        return via;
	    }
	    
	    /**
	     * Builds a sip: Route entry from the hop's host, port and transport parameter, the same
	     * fields getNextHop reads back from the first Route header.
	     */
	    public RouteHeader createRouteHeader(Hop hop) {
	        SipURI uri = new SipURI();
	        uri.setScheme("sip");
	        uri.setHost(hop.getHost());
	        uri.setPort(hop.getPort());
	        uri.setTransportParam(hop.getTransport());
	        Address address = new Address();
	        address.setURI(uri);
	        RouteHeader route = new RouteHeader();
	        route.setAddress(address);
	        return route;
	    }

		// is alive
		public boolean isAlive() {
			return !toExit;
		}
		
		@Override
		public void finalize() {
			dispose();
		}
		
	    /** check if dialog should be created
	     *  @return true if dialog should be created, false otherwise
	     */
	    public boolean isDialogCreated(String method) {
	        // The comparison is case-sensitive, so only upper-case INVITE, REFER and SUBSCRIBE
	        // count.
	        return method.equals("INVITE") || method.equals("REFER") || method.equals("SUBSCRIBE");
	    }

	    /** put dialog into the table
	     */
	    public void putDialog(Dialog dialog) {
	    	// putIfAbsent keeps the first dialog stored under an ID. A second dialog with the same
	    	// ID is not stored and does not have this stack set on it.
	    	if (dialogTable.putIfAbsent(dialog.getDialogId(), dialog) == null) {
	            dialog.setStack(this);
	    	}
	    }
	    
	    public Dialog createDialog(Transaction transaction) {
	        return new Dialog(transaction);
	    }
	    
	    // get all dialogs
	    public Iterator getDialogs() {
	    	return dialogTable.values().iterator();
	    }
	    
	    public void removeDialog(Dialog dialog) {
	        String id = dialog.getDialogId();
	        // Skipping a null ID matters because ConcurrentHashMap.remove throws on a null key.
	        if (id != null) {
	        	dialogTable.remove(id);
	        }
	    }
	    
	    // get dialog by dialog ID
	    public Dialog getDialog(String dialogId) {
	    	return (Dialog) dialogTable.get(dialogId);
	    }    
	    
	    /** get the SUBSCRIBE transaction that corresponds to this NOTIFY
	     * @param notifyMessage
	     * @return subscribe transaction
	     */
	    public ClientTransaction findSubscribeTransaction(Request notifyMessage) {
	        String thisToTag = notifyMessage.getTo().getTag();
	        if (thisToTag == null) return null;
	        EventHeader eventHdr = (EventHeader) notifyMessage.getHeader("Event");
	        if (eventHdr == null) return null;
	        // The key joins the Call-ID, the To tag and the Event header text with colons, for
	        // example abc:t1: followed by the Event text. A NOTIFY with no To tag or no Event
	        // header matches nothing.
	        String key = notifyMessage.getCallId() + ":" + thisToTag + ":" + eventHdr.toString();
	        return (ClientTransaction) clientTransactionTable.get(key);
	    }  
	    
	    /** find invite transaction
	     */	
	    public Transaction findInviteTransaction(Message sipMessage, boolean isServer) {
	        // For a CANCEL or ACK with CSeq 7 and transaction ID x1, the key is invite7;x1. This
	        // lets such requests find the INVITE transaction they belong to rather than a
	        // transaction of their own.
	        String key ="invite" + sipMessage.getCSeq().getSequenceNumber() + ";" + sipMessage.getTransactionId();
	        if (isServer) {
	        	return (Transaction) serverTransactionTable.get(key);
	        }
	        else {
	        	return (Transaction) clientTransactionTable.get(key);
	        }
	    }	    

	    /** find server or client transaction
	     */
	    public Transaction findTransaction(Message sipMessage, boolean isServer) {
	        // The caller's isServer flag picks the table: server transactions for incoming
	        // requests, client transactions for incoming responses.
	        String key = sipMessage.getTransactionKey();
	        if (isServer) {
	        	return (Transaction) serverTransactionTable.get(key);
	        }
	        else {
	        	return (Transaction) clientTransactionTable.get(key);
	        }
	    }
	    	    
	    // process message
	    public void processMessage(Message sipMessage, MessageChannel messageChannel) {
	        if (sipMessage instanceof Request) {
	            processRequest((Request) sipMessage, messageChannel);
	        }
	        else {
	            processResponse((Response) sipMessage, messageChannel);
	        }		
	    }
	    
	    /** process SIP request
	     */
	    public void processRequest(Request requestReceived, MessageChannel requestMessageChannel) {
	    	String method = requestReceived.getMethod();
	        ServerTransaction transaction = null;
	        // The dialog is looked up with getDialogId(true), whereas responses and outgoing
	        // requests use getDialogId(false).
	        Dialog dialog = getDialog(requestReceived.getDialogId(true));
	        transaction = (ServerTransaction) findTransaction(requestReceived, true);
	        log("processRequest " + requestReceived.getFirstLine() + " transaction=" + transaction + " dialog=" + dialog);
	        // A matching server transaction means a retransmission. A dialog-creating request is
	        // dropped unless its transaction was already passed to the listener, and an ACK
	        // outside any dialog is dropped; other retransmissions go on to their transaction.
	        if (transaction != null) { // retransmitted request
	            if (isDialogCreated(method)) {
	                if (!transaction.toListener) return; // dropped
	            }
	            else if (dialog == null && method.equals("ACK")) return; // dropped
	        }	        
	        // A CANCEL or ACK with no transaction of its own is attached to the INVITE server
	        // transaction with the same CSeq number and transaction ID.
	        if (transaction == null && (method.equals("CANCEL") || method.equals("ACK"))) {
	            transaction = (ServerTransaction) findInviteTransaction(requestReceived, true);
	        }
	        if (transaction == null) {
	            transaction = createServerTransaction(requestMessageChannel, requestReceived);
	            // dialog state 3 means terminated
	            if (dialog != null && dialog.getState() != 3 && (method.equals("ACK") || (requestReceived.getCSeq().getSequenceNumber() > dialog.getRemoteSequenceNumber()))) { 
	                // Dialog-creating methods are mapped and flagged toListener, the flag the
	                // retransmission check above reads; other methods are only flagged isMapped.
	                if (isDialogCreated(method)) {
	                	transaction.map();
	                    transaction.toListener = true;
	                }
	                else {
	                    transaction.isMapped = true;
	                }
	                transaction.startTransactionTimer();
	                serverTransactionTable.put(transaction.getTransactionKey(), transaction);
	            }
	        }
	        // Every request that was not dropped reaches a transaction, registered or not,
	        // together with the dialog found earlier, which may be null.
	        transaction.processRequest(requestReceived, dialog);
	    }	    
	    
	    /** process SIP response
	     */
	    public void processResponse(Response responseReceived, MessageChannel responseMessageChannel) {
	        // Fallback order for a response with no matching transaction: the dialog's last client
	        // transaction, then its first, then for INVITE responses the call's transaction found
	        // by Call-ID, and finally the endpoint directly.
	        ClientTransaction transaction = (ClientTransaction) findTransaction(responseReceived, false);
	        if (transaction != null) {
	            transaction.processResponse(responseReceived, responseMessageChannel);
	        }
	        else {
	        	String dialogId = responseReceived.getDialogId(false);
	            Dialog dialog = getDialog(dialogId);
	            if (dialog != null) {
	            	if (dialog.getLastTransaction() instanceof ClientTransaction) {
	            		transaction = (ClientTransaction) dialog.getLastTransaction();
	            	}
	            	else if (dialog.getFirstTransaction() instanceof ClientTransaction) {
	            		transaction = (ClientTransaction) dialog.getFirstTransaction();
	            	}
	                if (transaction != null) {
	                    transaction.processResponse(responseReceived, responseMessageChannel);
	                    return;
	                }
	            }
	            if (responseReceived.getCSeq().getMethod().equals("INVITE")) {
	                SipCall call = sipEndpoint.getCall(responseReceived.getCallId());
	                if (call != null && call.getTransaction() instanceof ClientTransaction) {
	                    ((ClientTransaction)call.getTransaction()).processResponse(responseReceived, responseMessageChannel);
	                    return;
	                }
	            }
	            // Reached only when nothing matched, so the transaction is always null here and
	            // the endpoint receives a ResponseEvent without one.
	            processResponse(transaction, responseReceived); // no transaction matched
	        }
	    }
	    
	    // process request
	    public void processRequest(ServerTransaction transaction, Request request) {
	        RequestEvent sipEvent = new RequestEvent(this, transaction, request);
	        sipEndpoint.processRequest(sipEvent);
	    }
	    
	    // process response
	    public void processResponse(ClientTransaction transaction, Response response) {
	        ResponseEvent sipEvent = new ResponseEvent(this, transaction, response);
	        // An IllegalStateException from the endpoint propagates to the caller; any other
	        // exception is printed and swallowed, so this method returns normally.
	        try {
	        	sipEndpoint.processResponse(sipEvent);
	        }
	        catch(IllegalStateException ex) {
	        	throw ex;
	        }
	        catch(Exception ex) {
	        	ex.printStackTrace();
	        }
	    }
	    
	    public void processTimeout(Transaction transaction) {
	    	sipEndpoint.processTimeout(transaction);
	    }
	    
		// get message channel of hop
		public MessageChannel getMessageChannel(Hop nextHop) throws Exception {
			return getMessageChannel(nextHop, true, null);
		}
		
		/**
		 * reopen is passed straight to the processor; for TCP, false returns only a channel that
		 * is already open, and null otherwise.
		 */
		public MessageChannel getMessageChannel(Hop hop, boolean reopen, String ua) throws Exception {
			return messageProcessor.getMessageChannel(hop, reopen, ua);
		}

	    /** create a new client transaction
	     */
	    public ClientTransaction createClientTransaction(Hop hop, Request request, boolean reopen) throws Exception {
	    	Header userAgent = request.getHeader("User-Agent");
	        // The User-Agent value, if the request has one, is handed to the processor along with
	        // the hop. A null channel makes this method return null instead of throwing.
	        MessageChannel mc = getMessageChannel(hop, reopen, userAgent != null ? userAgent.getValue() : null);
	        if (mc == null) {
	            return null;
	        }
	        return createClientTransaction(mc, request);
	    }	    

	    /** create a new client transaction
	     */
	    public ClientTransaction createClientTransaction(MessageChannel encapsulatedChannel, Request request) {
	        return new ClientTransaction(this, encapsulatedChannel, request);
	    }
	    
	    public ServerTransaction createServerTransaction(MessageChannel encapsulatedChannel, Request request) {
	        return new ServerTransaction(this, encapsulatedChannel, request);
	    }
	    
	    // add client transaction
	    public void addTransaction(ClientTransaction transaction) {
	        // The timer starts before the transaction becomes visible in the client table.
	        transaction.startTransactionTimer();
	        clientTransactionTable.put(transaction.getTransactionKey(), transaction);
	    }
	    
	    // add server transaction
	    public void addTransaction(ServerTransaction transaction) {
	        // Unlike the client variant, a server transaction is also mapped before its timer
	        // starts and it is stored.
	        transaction.map();
	        transaction.startTransactionTimer();
	        serverTransactionTable.put(transaction.getTransactionKey(), transaction);
	    }
	    
	    // remove transaction
	    public void removeTransaction(Transaction sipTransaction) {
	    	// Removal uses the transaction's current key and its class, so a ServerTransaction is
	    	// only ever removed from the server table.
	    	String key = sipTransaction.getTransactionKey();
			if (sipTransaction instanceof ServerTransaction) {
				serverTransactionTable.remove(key);
			}
			else {
				clientTransactionTable.remove(key);
			}
	    }
	    
	    // start transaction timer
	    public void startTransactionTimer(Transaction sipTransaction) {
			// Each transaction gets its own TransactionTimer task, which first runs after 500 ms
			// and then every 500 ms on the single shared Timer thread.
			timer.schedule(new TransactionTimer(sipTransaction, this), BASE_TIMER_INTERVAL, BASE_TIMER_INTERVAL);	    	
	    }
        
	    /** create client transaction
	     */
	    public ClientTransaction getNewClientTransaction(Request request) throws Exception {
	    	// reopen defaults to true, so a channel to the hop is opened if none exists.
	    	return getNewClientTransaction(request, true);
	    }
	    
	    public ClientTransaction getNewClientTransaction(Request request, boolean reopen) throws Exception {
	    	// A CANCEL whose INVITE client transaction is found skips routing. It reuses that
	    	// transaction's channel and dialog, sets the dialog to state 3 and, on an unreliable
	    	// transport, enables the INVITE's timeout timer. If no INVITE matches, the CANCEL is
	    	// routed below like any other request.
	    	if (request.getMethod().equalsIgnoreCase("CANCEL")) {
	            ClientTransaction ct = (ClientTransaction) findInviteTransaction(request, false);
	            if (ct != null) {
	                if (ct.getState() == 0 && ct.isReliable() && reopen) {
	                	closeMessageChannel(request);
	                }
	        		ct.setState(5);
	                Dialog dialog = ct.getDialog();
	                if (dialog != null) {
	                	dialog.setState(3);
	                }
	                if (!ct.isReliable()) {
	                    ct.enableTimeoutTimer(64);
	                }
	                // The CANCEL transaction shares the INVITE's message channel, so it goes out
	                // on the same connection, and it is registered through addTransaction, which
	                // starts its timer.
	                ClientTransaction transaction = createClientTransaction(ct.getMessageChannel(), request);
	                transaction.setDialog(dialog);
	                addTransaction(transaction);
	                return transaction;
	            }
	        }
	    	
	    	String dialogId = request.getDialogId(false);
			Dialog dialog = getDialog(dialogId);
	    	// Route headers or the Request-URI decide the hop. Only when they yield none, for
	    	// example a Request-URI naming this stack, is an existing dialog's own next hop used.
	    	Hop hop = getNextHop(request);
	        if (hop == null) {
	            if (dialog != null) {
	                hop = dialog.getNextHop();
	                if (hop != null) {
	                    // A Via is added only when none exists, so a request that already carries
	                    // one keeps its branch.
	                    if (request.getTopmostVia() == null) {
	                        request.addHeader(createViaHeader());
	                    }
	                    ClientTransaction transaction = createClientTransaction(hop, request, reopen);
	                    transaction.setDialog(dialog);
	                    addTransaction(transaction); // starts client transaction timer
	                    return transaction;
	                }
	            }
	        }
	        else {
	            if (request.getTopmostVia() == null) {
	                request.addHeader(createViaHeader());
	            }
	            ClientTransaction transaction = createClientTransaction(hop, request, reopen);
	            // A null transaction means no channel could be obtained for the hop; it falls
	            // through to the error at the end.
	            if (transaction != null) {
	                addTransaction(transaction); // starts client transaction timer
	                // For INVITE, REFER and SUBSCRIBE with no dialog found, createDialog builds a
	                // Dialog around the transaction; other methods take whatever dialog was found,
	                // possibly null.
	                if (isDialogCreated(request.getMethod())) {
	                    if (dialog != null) {
	                        transaction.setDialog(dialog);
	                    }
	                    else {
	                    	createDialog(transaction);
	                    }
	                }
	                else {
	                    transaction.setDialog(dialog);
	                }
	                return transaction;
	            }
	        }
	        // Reached when no hop was found or no channel opened. Any dialog found is set to state
	        // 3 before the exception, whose text shows the hop or null.
	        if (dialog != null) {
	        	dialog.setState(3);
	        }
	        throw new IllegalStateException("Could not resolve server name or route not available: " + hop);
	    }

	    
	    public void closeMessageChannel(Request request) throws Exception {
	    	closeMessageChannel(getNextHop(request));
	    }
	    
	    public void closeMessageChannel(Hop hop) throws Exception {
	        if (hop == null) return;
	        // The lookup uses reopen false, so closing never opens a fresh connection; a hop with
	        // no open channel does nothing.
	        MessageChannel mc = getMessageChannel(hop, false, null);
	        if (mc != null) {
	            mc.close();
	        }	    	
	    }
	    
	    /** get next hop to which request shall be sent
	     *  @param request - request to check
	     *  @return next hop to which request shall be sent, or null if the Request-URI points to this stack or is not a SIP URI
	     */
		protected Hop getNextHop(Request request) {
			// Order of precedence: the first Route header, then an maddr parameter on the
			// Request-URI, then the Request-URI host itself; the transport defaults to UDP in
			// every branch.
			URI requestURI = request.getRequestURI();
			HeaderList routes = request.getRouteHeaders();
	        if ( routes != null) {
	            // Only the first Route entry decides the hop; with no explicit port, it falls back
	            // to the endpoint's default port for the transport.
	            RouteHeader route = (RouteHeader) routes.getFirst();
	            SipURI uri = (SipURI) route.getAddress().getURI();
	            String transport = uri.getTransportParam();
	            if (transport == null) {
	            	transport = "UDP";
	            }
	            int port = uri.hasPort() ? uri.getPort() : SipEndpoint.getDefaultPort(transport);
	            String host = uri.getHost();
	            return new Hop(host, port, transport);
	        } 
	        else if ((requestURI instanceof SipURI) && (((SipURI) requestURI).getMAddrParam() != null)) {
	        	String maddr = ((SipURI) requestURI).getMAddrParam();
	            String transport  = ((SipURI) requestURI).getTransportParam();
	            if (transport == null) {
	            	transport = "UDP";
	            }
	            // The maddr branch always uses port 5060, ignoring any port in the URI, and flags
	            // the hop as routed by URI.
	            int port = 5060;
	        	Hop hop = new Hop(maddr, port, transport);
	        	hop.setURIRouteFlag();
	        	return hop;
	        }
	        else if (requestURI instanceof SipURI) {
	            String transport = ((SipURI) requestURI).getTransportParam();
	            if (transport == null) {
	            	transport = "UDP";
	            }					
	            String host = ((SipURI) requestURI).getHost();
	            int port = ((SipURI) requestURI).getPort();
	            if (port == -1) {
	            	port = SipEndpoint.getDefaultPort(transport);
	            }
	            // A Request-URI naming this stack's own address and port yields null, so the
	            // caller can fall back to the dialog's hop. The host test is exact string equality
	            // with stackAddress, so another name for this machine does not match.
	            if (host.equals(stackAddress) && port == this.port) {
	            	return null;
	            }
	            else {
					return new Hop(host, port, transport);
	            }
	        }
	        else { // requestURI not sip URI
	            // With no Route header and a Request-URI that is not a SipURI, no hop can be
	            // derived.
	            return null;
	        }
	    }
	    
}
