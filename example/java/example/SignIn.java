package example;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import smile.cti.client.ClientConnector;
import smile.cti.client.ClientEventListener;
import smile.cti.client.ContactGroup;
import smile.cti.client.ContactInfo;
import smile.cti.client.FileInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

/**
 * Start example: plays the user interface's part. It signs in to the server in the mode its first
 * argument names, waits for initOk, sets the state "away" and waits for the server to report it back,
 * prints every callback, the user id and state, then signs out and exits (status 0 when all went well).
 *
 * <p>Arguments: mode (0, 1 or 2, ClientConnector's mode numbers: 0 is getInstance(app), 1 and 2 are
 * getInstance(app, key) with a key not starting and starting with "p"), server address (host:port),
 * login, password and optionally a terminal id. Run it with its own user.home and with
 * javax.net.ssl.trustStore (and trustStorePassword) naming the trust store of the server's
 * certificate.
 */
public class SignIn implements ClientEventListener {
	public static void main(String[] args) {
		if (args.length < 4) {
			System.err.println("Usage: SignIn 0|1|2 <host:port> <login> <password> [terminal id]");
			System.exit(2);
		}
		int code = 1;
		try {
			ClientConnector client = args[0].equals("0") ? ClientConnector.getInstance("example")
					: ClientConnector.getInstance("example", args[0].equals("2") ? "p" : "k");
			client.setServerAddress(args[1]);
			client.setTerminalId(args.length > 4 ? args[4] : "example-terminal");
			client.setClientEventListener(new SignIn());
			boolean ok = client.signIn(args[2], args[3].toCharArray(), null, false);
			System.out.println("signIn: " + ok + ", user id: " + client.getUserId() + ", state: " + client.getUserState());
			if (ok && (ok = initDone.await(30, TimeUnit.SECONDS))) {
				// sets "away" and waits for the server to report it back
				client.setState(ContactInfo.STATE_AWAY, "example");
				ok = awaitState(ContactInfo.STATE_AWAY);
				System.out.println("set state: " + ok + ", user id: " + client.getUserId() + ", state reported: " + lastState);
			}
			System.out.println("signOut: " + client.signOut(false));
			code = ok ? 0 : 1;
		} catch (Exception e) {
			System.out.println("error: " + e.getMessage());
			e.printStackTrace();
		}
		// the library keeps non-daemon timers running
		System.exit(code);
	}

	private static final CountDownLatch initDone = new CountDownLatch(1);
	private static int lastState = -1;

	private static synchronized boolean awaitState(int state) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		for (long left; lastState != state && (left = end - System.currentTimeMillis()) > 0; )
			SignIn.class.wait(left);
		return lastState == state;
	}

	private static void print(String callback, Object... args) {
		StringBuilder sb = new StringBuilder("callback ").append(callback).append('(');
		for (int i = 0; i < args.length; i++)
			sb.append(i > 0 ? ", " : "").append(args[i]);
		System.out.println(sb.append(')'));
	}

	public ContactInfo findContact(String userid) {
		print("findContact", userid);
		return null;
	}

	public void contactAdded(ContactInfo contact) { print("contactAdded", contact); }
	public void contactRemoved(ContactInfo contact) { print("contactRemoved", contact); }
	public void contactStatusChanged(ContactInfo contact) { print("contactStatusChanged", contact); }
	public void contactImageChanged(ContactInfo contact) { print("contactImageChanged", contact); }
	public void groupAdded(ContactGroup cg) { print("groupAdded", cg); }
	public void groupRemoved(ContactGroup cg) { print("groupRemoved", cg); }
	public void stateChanged(int state) {
		print("stateChanged", state);
		synchronized (SignIn.class) {
			lastState = state;
			SignIn.class.notifyAll();
		}
	}
	public void assistantStateChanged(int state, String info) { print("assistantStateChanged", state, info); }
	public void assistantCallState(int state) { print("assistantCallState", state); }
	public void sessionCreated(SessionInfo session) { print("sessionCreated", session); }
	public void sessionUpdated(SessionInfo session) { print("sessionUpdated", session); }
	public void messageReceived(MessageInfo message, SessionInfo session) { print("messageReceived", message, session); }
	public void messageDeleted(MessageInfo message, SessionInfo session) { print("messageDeleted", message, session); }
	public void messageUpdated(MessageInfo message, SessionInfo session) { print("messageUpdated", message, session); }
	public void messageQueueUpdated(MessageInfo message) { print("messageQueueUpdated", message); }
	public void sessionDeleted(SessionInfo session) { print("sessionDeleted", session); }
	public void initOk() {
		print("initOk");
		initDone.countDown();
	}
	public void initError(String error) { print("initError", error); }
	public void commandReceived(String command, Map params) { print("commandReceived", command, params); }
	public void searchUpdated() { print("searchUpdated"); }
	public void contactGroupsListChanged() { print("contactGroupsListChanged"); }
	public void contactListUploaded() { print("contactListUploaded"); }
	public void fileLoaded(FileInfo file) { print("fileLoaded", file); }
}
