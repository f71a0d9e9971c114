/*
 * Sends JSON-RPC style requests to a named service as SIP message bodies and matches the replies
 * back to the thread waiting for them. Each pending RPC sits in the shared rpcs map under two
 * keys: its numeric JSON id, which the JSON reply uses, and the SIP message id from sendMessage,
 * which transport status and timeouts use. processMessage, processResponse and processTimeout take
 * the RPC out of the map and wake the thread blocked in call(). connectionLost fails every pending
 * RPC. Incoming messages without an id are server commands and run on a new thread.
 */
package smile.cti.client;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import org.json.smile.JSONArray;
import org.json.smile.JSONException;
import org.json.smile.JSONObject;
import org.json.smile.Utility;

import smile.util.MimeMessage;

/**
 * RPC over SIP messages
 */
public class SIPMessageConnector extends ServerConnector
{
	public SIPMessageConnector(ServiceManager client, String serviceName) throws Exception 
	{
		super(client);
		this.serviceName = serviceName;
	}
	
	/**
	 * JSON arrays and objects are turned into List and Map with getList/getMap, so callers get
	 * plain collections; other values such as strings or numbers come back as they are.
	 */
	public Object sendCommand(String method, Map params, long timeout) throws Exception {
		RPC rpc = new RPC(serviceName, method, params, true);
		rpc.setCommandTimeout(timeout);
		Object result = rpc.call();
		if(result instanceof JSONArray) {
			return ((JSONArray)result).getList();
		} else 
		if(result instanceof JSONObject) {
			return ((JSONObject)result).getMap();
		}
		return result;
	}
	
	public void sendIndication(String method, Map params) throws Exception {
		// Built with ret false, so there is no JSON id; call() returns the SIP 2xx status code, or
		// throws on an error status or a timeout.
		RPC rpc = new RPC(serviceName, method, params, false);
		rpc.call();
	}
	
	public int processMessage(MimeMessage mimeMessage) 
	{
		byte[] content = mimeMessage.getContentBytes();
		String message;
	    try {
		    message = new String(content, "UTF-8");
		} catch(UnsupportedEncodingException e) {
		    // Platform default charset is used only if UTF-8 is reported as unsupported.
		    message = new String(content);
		}
		try {
			JSONObject json = Utility.parseJson(message);
			Object id = json.get("id");
			// Replies carry an "id"; requests from the server do not.
			if(id!=null) {
				RPC rpc;
				synchronized(rpcs) {
					// Removing under the lock means only one thread claims the RPC under this key.
					rpc = (RPC)rpcs.remove(id);
				}
				if(rpc!=null) {
					Object result = json.get("result");
					if(result!=null) {
						rpc.setResult(result);
					} else {
						JSONObject error = (JSONObject)json.get("error");
						// With no "error" object, the whole reply text becomes the error message.
						rpc.setError(error!=null? error.get("message"): json.toString());
					}
				}
			} else {
				new CommandHandler(json);  //SIP commands are sent from server
			}
			// The return value is the status for the incoming message: 200 once it is parsed and
			// dispatched, 400 after logging the message text if anything throws.
			return 200;
		} catch(Throwable e) {
			toLog(e+": "+message);
			return 400;
		}
	}

	public boolean processResponse(String messageId, int messageStatus) 
	{
		RPC rpc;
		synchronized(rpcs) { // a response can come before call() has recorded its message id
			rpc = (RPC)rpcs.remove(messageId);
		}
		if(rpc!=null) {
			rpc.processResponse(messageStatus);
		}
		return true;
	}

	public boolean processTimeout(String messageId) 
	{
		RPC rpc;
		synchronized(rpcs) {
			rpc = (RPC)rpcs.remove(messageId);
		}
		if(rpc!=null) {
			rpc.processTimeout();
		}
		return true;
	}
	
	public void connectionLost() 
	{
		super.connectionLost();
		Object[] list;
		synchronized(rpcs) { // setError outside the lock: call() takes the RPC lock before rpcs
			list = rpcs.values().toArray();
			rpcs.clear();
		}
		for(int i=0; i<list.length; i++) {
			((RPC)list[i]).setError("socket closed");
		}
	}
	
	/**
	 * Reads method and params on the receiving thread, so a command without a params object throws
	 * inside processMessage and gets a 400. Only then does processCommand start on its own thread,
	 * so the SIP receive path does not wait for the client.
	 */
	class CommandHandler implements Runnable
	{
		String method;
		Map parameters;

		public CommandHandler(JSONObject json) throws JSONException {
			method = (String)json.get("method");
			JSONObject jobj = (JSONObject)json.get("params");
			parameters = jobj.getMap();
			new Thread(this).start();
		}
		
		public void run() {
			processCommand(method, parameters);
		}
	}
		
	class RPC 
	{
		/**
		 * -1 marks a request that expects no JSON reply.
		 */
		int id = -1;
		
		private String to;
		private String from;
		private String message;
		private String contentType;
		private String contentSubtype;
		
		private Object result;
		private boolean error;
		/**
		 * Limit for the second wait in call(), which waits for the JSON reply; 10000 ms unless
		 * setCommandTimeout changes it.
		 */
		private long timeout;
	
		public RPC(String to, String method, Map params, boolean ret) throws Exception
		{
			this.to = to;
			this.from = getUserId();
			contentType = "application";
			contentSubtype = "json";
			timeout = 10000;

			Map jobj = new HashMap();
			jobj.put("method", method);
			jobj.put("params", params);
			if(ret) {
				id = random.nextInt();
				jobj.put("id", id);
			}
			message = new JSONObject(jobj).toString();
		}
		
		/**
		 * Provisional statuses below 200 are ignored. A status of 300 or more is an error unless a
		 * result already arrived; for example, 404 on a command makes call() throw "Response
		 * status 404". A 2xx status completes only requests without an id; for commands it just
		 * wakes call(), which then waits for the JSON reply.
		 */
		public synchronized void processResponse(int ms) {
			if(ms < 200) return; //not handled
			if(ms >= 300) {
				if(result==null) {
					result = "Response status "+ms;
					error = true;
				}
			} else 
			if(ms >= 200 && id==-1) {
				if(result==null) {
					result = ms;
				}
			}
			notify();
		}

		public synchronized void processTimeout() {
			// No result is set, so call() reports "Request timeout".
			error = true;
			notify();
		}

		public synchronized void setResult(Object result) {
			this.result = result;
			notify();
		}

		public synchronized void setError(Object result) {
			this.result = result;
			error = true;
			notify();
		}
		
		/**
		 * Holds the RPC monitor except while waiting, so setResult, setError and the status
		 * callbacks can only land inside one of the two waits. Lock order is the RPC first, then
		 * rpcs.
		 */
		public synchronized Object call() throws Exception {
			byte[] data = message.getBytes("UTF-8");
			if(id!=-1) {
				// Registered by id before sending, so a fast JSON reply can find this RPC.
				synchronized(rpcs) {
					rpcs.put(id, this);
				}
			}
			String mid;
			synchronized(rpcs) {
				mid = sendMessage(to, from, data, data.length, contentType, contentSubtype);
				rpcs.put(mid, this);
			}
			try {
				// First phase: up to 10 s for a transport status, a timeout or the reply itself.
				wait(10000);
			} catch(InterruptedException ex) {}
			synchronized(rpcs) {
				rpcs.remove(mid);
			}
			// With no result yet: an indication has timed out; an error flag means a transport
			// timeout; otherwise the transport accepted the command and the code waits up to
			// timeout for the JSON reply.
			if(result==null) {
				if(id==-1) {
					throw new Exception("Request timeout");
				}
				if(error) {
					synchronized(rpcs) {
						rpcs.remove(id);
					}
					throw new Exception("Request timeout");
				}
				try {
					wait(timeout);
				} catch(InterruptedException ex) {}
			}
			synchronized(rpcs) {
				rpcs.remove(id);
			}
			if(result==null) {
				throw new Exception("Request timeout");
			}
			if(error) {
				throw new Exception(result.toString());
			}
			return result;
		}

		public void setCommandTimeout(long t)
		{
			timeout = t;
		}
	}
	
	private Random random = new Random();
	/**
	 * Keys mix Integer JSON ids and String SIP message ids; this map also serves as the lock for
	 * every lookup.
	 */
	private HashMap rpcs = new HashMap();
	private String serviceName;
}
