/*
 * Carries JSON request and response messages over a WebSocket. sendCommand builds an RPC with a
 * random integer id, registers it in rpcs, sends it, and blocks until onTextFrame routes a reply
 * with that id to it or the timeout passes. sendIndication sends a message without an id and waits
 * for nothing. Incoming messages without an id are commands from the peer: CommandHandler hands
 * them to the listener on a new thread. onClose fails every pending call with "socket closed".
 */
package smile.web.client;

import com.smile.net.WebSocket;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import org.json.smile.JSONException;
import org.json.smile.JSONObject;
import org.json.smile.Utility;

public class ClientWebSocket extends WebSocket {

    private WebSocketListener listener;
    /**
     * Pending calls keyed by id. Every access synchronizes on the map, because caller threads and
     * the receiving thread both change it.
     */
    private HashMap rpcs = new HashMap();
    private Random random = new Random();

    public ClientWebSocket(String url, String username, String password, String proxy, WebSocketListener listener) throws Exception {
	super(url, "json.api.smile-soft.com", username, password, proxy, null);
	this.listener = listener;
    }

    // Request
    public Object sendCommand(String method, Map params, long timeout) throws Exception {
	RPC rpc = new RPC(method, params, timeout);
	return rpc.call();
    }

    // Indication
    public void sendIndication(String method, Map params) throws Exception {
	JSONObject jobj = new JSONObject();
	jobj.put("method", method);
	jobj.put("params", params);
	sendTextFrame(jobj.toString().getBytes("UTF-8"));
    }

    /**
     * A reply is told apart from a peer command only by the presence of an id field.
     */
    protected void onTextFrame(byte[] content) {

	String text;
	try {
	    text = new String(content, "UTF-8");
	} catch(UnsupportedEncodingException e) {
	    text = new String(content);
	}

	RPC rpc = null;
	try {
	    JSONObject json = Utility.parseJson(text);

	    Object id = json.get("id");
	    if (id != null) {
		synchronized (rpcs) {
		    // Removing it here means each reply completes at most one call.
		    rpc = (RPC)rpcs.remove(id);
		}
		Object result = json.get("result");
		// A missing result counts as an error; the error object's message, or null, becomes the
		// exception text thrown by call.
		if (result != null) {
		    rpc.setResult(result);
		} else {
		    JSONObject error = (JSONObject)json.get("error");
		    rpc.setError(error != null ? error.get("message") : null);
		}
	    } else {
		new CommandHandler(json);
	    }
	} catch(Throwable e) {
	    System.out.println(e + ": " + text);
	    if (rpc != null)
		rpc.setError(e.toString());
	}
    }

    protected void onClose(int code, int cause) {
	Iterator it;
	synchronized (rpcs) {
	    // Copy and clear under the lock, then fail the calls outside it, so setError, which takes
	    // each RPC's monitor, never runs while rpcs is held.
	    it = new ArrayList(rpcs.values()).iterator();
	    rpcs.clear();
	}
	while (it.hasNext()) {
	    RPC rpc = (RPC)it.next();
	    rpc.setError("socket closed");
	}
    }

    /**
     * One outstanding call: it is built with its JSON text, and setResult or setError completes it
     * from the receiving thread.
     */
    class RPC {
	int id = -1;
	private String message;
	private Object result;
	private boolean error;
	private long timeout;

	public RPC(String method, Map params, long timeout) throws Exception {
	    JSONObject jobj = new JSONObject();
	    jobj.put("method", method);
	    jobj.put("params", params);
	    id = random.nextInt();
	    jobj.put("id", id);
	    message = jobj.toString();
	    this.timeout = timeout;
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
	 * This RPC's monitor is held from registration until wait releases it. A reply that arrives
	 * first blocks in setResult until then, so its notify cannot be lost.
	 */
	public synchronized Object call() throws Exception {
	    synchronized (rpcs) {
		rpcs.put(id, this);
	    }
	    sendTextFrame(message.getBytes("UTF-8"));
	    try {
		// Returns on notify or after timeout ms. A timeout leaves result null and error false, so
		// call returns null; a timeout of 0 waits with no limit.
		wait(timeout);
	    } catch (InterruptedException e) {
		synchronized (rpcs) {
		    rpcs.remove(id);
		}
		throw e;
	    }
	    // Removed again for the timeout case, where onTextFrame never took it out.
	    synchronized (rpcs) {
		rpcs.remove(id);
	    }
	    if (error)
		throw new Exception(String.valueOf(result));
	    return result;
	}
    }

    class CommandHandler implements Runnable {

	String method;
	Map parameters;

	/**
	 * Starts its own thread, so processCommand runs off the receiving thread. If params is
	 * missing, jobj is null and the exception reaches the catch in onTextFrame.
	 */
	public CommandHandler(JSONObject json) throws JSONException {
	    method = (String)json.get("method");
	    JSONObject jobj = (JSONObject)json.get("params");
	    parameters = jobj.getMap();
	    new Thread(this).start();
	}

	public void run() {
	    listener.processCommand(method, parameters);
	}
    }
}
