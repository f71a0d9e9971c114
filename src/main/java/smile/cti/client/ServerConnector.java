/*
 * Base for server connectors. It builds a ConnectionInfo from the user's credentials and registers
 * it through PhoneManager, and keeps a registered flag that connectionSet sets and connectionLost
 * clears. Server commands go to the ServiceManager's processCommand. Subclasses supply the
 * transport for sendCommand and sendIndication.
 */
package smile.cti.client;

import java.util.Map;
import java.util.Random;

import smile.cti.phone.PhoneManager;
import smile.util.ConnectionInfo;
import smile.util.ResourceStore;

public abstract class ServerConnector extends PhoneManager
{
	static final int LOCALPORT = 59600;
	static final String TRANSPORT = "WSS";
	static final String DEFAULT_SERVER = "localhost";


	public ServerConnector(ServiceManager client) throws Exception
	{
		super(client);
		this.client = client;
	}

	public void register(String serverAddress, String authname, char[] password, String proxy, String devinfo, boolean reconnect) throws Exception
	{
		toLog("register to "+serverAddress+" registered="+registered);
		if(serverAddress==null || serverAddress.length()==0) {
			// A null or empty address falls back to localhost.
			serverAddress = DEFAULT_SERVER;
		}
		ConnectionInfo connectionInfo = new ConnectionInfo();
		connectionInfo.setProductName(devinfo);
    	int[] cap = new int[] {28166, 3074, 3842, 1282, 2306};
		connectionInfo.setParameter("h323.capabilities", cap);
		// Registration expiry is 600 on the mobile version and 60 otherwise.
		connectionInfo.setParameter("sip.reg_expires", client.isMobileVersion()? 600: 60);
		connectionInfo.setTransport(TRANSPORT);
		connectionInfo.setParameter("sip.noretry", "true");
		connectionInfo.setServer(serverAddress);
		connectionInfo.setAuthName(authname);
		connectionInfo.setPassword(new String(password));
		if(proxy!=null && proxy.length()>0) {
			connectionInfo.setProxy(proxy);
		}
		connectionInfo.setParameter("sip.reconnect", reconnect);
		// Random listen port in 40000–49999 on mobile and 50000–59999 otherwise; for example,
		// nextInt returning 1234 gives 51234 on desktop.
		int listPort = (client.isMobileVersion()? 40000: 50000) + new Random(System.currentTimeMillis()).nextInt(10000);
		connectionInfo.setParameter("h323.port", listPort);
		connect(connectionInfo);
	}
	
	public void connect(ConnectionInfo connectionInfo) throws Exception {
		super.register(connectionInfo);
	}
	
	public abstract Object sendCommand(String method, Map params, long timeout) throws Exception;

	public abstract void sendIndication(String method, Map params) throws Exception;

	/**
	 * Exceptions from the client's handler are reported with the method name and not rethrown, so
	 * the calling thread keeps running.
	 */
	protected void processCommand(String method, Map parameters)
	{
		try {
			client.processCommand(method, parameters);
		} catch(Exception e) {
			ResourceStore.error(method, e);
		}
	}
	
	public void connectionLost()
	{
		// Cleared before the superclass handles the loss.
		registered = false;
		super.connectionLost();
	}

	public void connectionSet()
	{
		registered = true;
	}
	
	public void toLog(String text)
	{
		if(client != null) {
			client.toLog(text);
		}
	}

	private ServiceManager client;
	private boolean registered;
}
