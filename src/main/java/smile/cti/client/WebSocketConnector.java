package smile.cti.client;

import java.util.Map;

import smile.web.client.ClientWebSocket;
import smile.web.client.WebSocketListener;

public class WebSocketConnector extends ServerConnector implements WebSocketListener, Runnable
{
	public WebSocketConnector(PbxServiceManager client) throws Exception
	{
		super(client);
		Thread pingThread = new Thread(this);
		pingThread.setDaemon(true);
		pingThread.start();
	}

	public synchronized void register(String serverAddress, String username, char[] password, String proxy, String devinfo, boolean reconnect) throws Exception
	{
		url = "WSS://"+serverAddress;
		user = username;
		passw = new String(password);
		this.proxy = proxy;
		super.register(serverAddress, username, password, proxy, devinfo, reconnect);
		// wait releases the monitor so the synchronized connectionSet can run and notify; after 3
		// s it returns without error even if no connection was made.
		wait(3000);
	}
	
	private void openSocket() throws Exception
	{
		// The previous socket is closed first; errors while closing are ignored.
		if(webSocket != null) {
			try {
				webSocket.close();
			} catch(Exception e) {}
		}
		webSocket = new ClientWebSocket(url, user, passw, proxy, this);
	}
	
	public Object sendCommand(String method, Map params, long timeout) throws Exception
	{
		if(webSocket == null) {
			openSocket();
		}
		try {
			return webSocket.sendCommand(method, params, timeout);
		} catch(Exception e) {
			e.printStackTrace();
			connectionLost();
			// One retry on a fresh socket; if it throws again the exception goes to the caller.
			openSocket();
			return webSocket.sendCommand(method, params, timeout);
		}
	}

	public void sendIndication(String method, Map params) throws Exception 
	{
		if(webSocket == null) {
			openSocket();
		}
		try {
			webSocket.sendIndication(method, params);
		} catch(Exception e) {
			e.printStackTrace();
			connectionLost();
			openSocket();
			webSocket.sendIndication(method, params);
		}
	}

	// WebSocketListener
	public void processCommand(String method, Map parameters) {
		super.processCommand(method, parameters);
	}
	
	public void connectionLost() 
	{
		super.connectionLost();
		try {
			webSocket.close();
		} catch(Exception e) {}
		// Clearing the field makes the next send open a new socket.
		webSocket = null;
	}
	
	public synchronized void connectionSet()
	{
		super.connectionSet();
		try {
			openSocket();
		} catch(Exception e) {
			e.printStackTrace();
		}
		notify();
	}
	
	// ping thread
	public void run() {
		while(true) {
			try { 
				Thread.sleep(30000);
			} catch(InterruptedException e) {
				return;
			}
			// A local copy, because another thread may set the field to null between the check and
			// the ping.
			ClientWebSocket socket = webSocket;
			if(socket != null) {
				socket.sendPing("!");
			}
		}
	}
	
	private ClientWebSocket webSocket;
	private String url;
	private String user;
	private String passw;
	private String proxy;
}
