package standin.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the communication server the client library talks to (see StandInServer): the SIP
 * side. A registrar with digest authentication against the users file, a proxy between registered
 * users, and JSON-RPC carried in SIP MESSAGE to the user SERVER or $SERVICE$.
 */
final class SipService
{
	static final String REALM = "standin";
	private static final String OWN_BRANCH = "z9hG4bK-ss";
	private static final String PROXY_BRANCH = "z9hG4bK-sp";

	/** One WebSocket connection; user is set once a REGISTER on it succeeds, termid and ua with it. */
	abstract static class Link
	{
		volatile String user;
		volatile String service = "SERVER";
		volatile String termid;
		volatile String ua;

		abstract void send(byte[] sip) throws IOException;
	}

	record User(String login, String password, String name, String ext) {}

	/**
	 * One area of the JSON-RPC methods (contacts, sessions, ...), in a file of its own beside this
	 * one and added to {@link #areas} in the constructor. Its state is plain in-memory state.
	 */
	interface Area
	{
		/** The answer to an RPC of this area (null for none), or NONE when the method is not one of its. */
		Object call(String user, String method, JSONObject params) throws Exception;

		/** Adds this area's part to loadObjects' answer for user (its profile: see profile). */
		default void load(String user, JSONObject objects)
		{
		}

		/** Adds this area's items to user's profile, as loadObjects and getProfile give it. */
		default void profile(String user, JSONObject profile)
		{
		}

		/**
		 * The JSON answer to an HTTPS POST /name (user null without credentials; a file part is a
		 * Blob in params), or NONE when the name is not one of this area's.
		 */
		default Object post(String user, String name, JSONObject params) throws Exception
		{
			return NONE;
		}

		/** The file an HTTPS GET /name?query is answered with, or null when the name is not this area's. */
		default Blob get(String user, String name, String query) throws IOException
		{
			return null;
		}

		/** Told that user has uploaded the file resource name over HTTPS (kept as "user-name" in files). */
		default void put(String user, String name)
		{
		}

		/** Takes a request the proxy would pass to target (holds it, or passes it elsewhere): true when taken. */
		default boolean route(Link link, SipMessage m, String target) throws IOException
		{
			return false;
		}

		/** Told of a push that found its user unregistered (a push service would wake the device). */
		default void unreachable(String userid, String method, JSONObject params)
		{
		}
	}

	/** A file sent or served over HTTPS: its name, content and time of change. */
	record Blob(String name, byte[] data, long modified) {}

	static final Object NONE = new Object();
	final List<Area> areas = new ArrayList<>();

	private record Binding(Link link, String contact) {}

	final String host;
	final int port;
	final Map<String, User> users;
	/** The directory of the users file, where the areas' data files are. */
	final Path dir;
	/** The folder of the update files (the setting standin.updates), or null. */
	volatile Path updates;
	/** The server's file folder: what users upload over HTTPS; records/ and transcription/ are served from it. */
	volatile Path files;
	/** Sees the calls the proxy passes on and writes their records. */
	private final Calls calls;
	/** What a user's card carries beyond the users file (name, info, groupid), set by the areas. */
	final Map<String, JSONObject> cards = new ConcurrentHashMap<>();
	/** The registered links, the latest of each user also in bindings. */
	final Set<Link> links = ConcurrentHashMap.newKeySet();
	private final Map<String, Binding> bindings = new ConcurrentHashMap<>();
	/** {userid, password} of each terminal id given a terminal password. */
	final Map<String, String[]> terminals = new ConcurrentHashMap<>();
	private final Map<String, Integer> states = new ConcurrentHashMap<>();
	private final Map<String, String> notes = new ConcurrentHashMap<>();
	private final Map<String, Link> branches = Collections.synchronizedMap(bounded());
	private final Map<String, Boolean> nonces = Collections.synchronizedMap(bounded());
	private final SecureRandom random = new SecureRandom();

	SipService(String host, int port, Map<String, User> users, Path dir)
	{
		this.host = host;
		this.port = port;
		this.users = users;
		this.dir = dir;
		areas.add(new Channels(this)); // before Sessions: it sees the messages sent to a channel first
		areas.add(new Conferences(this));
		areas.add(new Trunks(this)); // before Sessions: it answers the SMS and MMS it passes on there
		areas.add(new Sessions(this));
		areas.add(new Accounts(this));
		areas.add(new Services(this));
		areas.add(new Profiles(this));
		areas.add(new Contacts(this));
		areas.add(calls = new Calls(this));
		areas.add(new Storage(this));
	}

	private static <V> Map<String, V> bounded()
	{
		return new LinkedHashMap<String, V>() {
			protected boolean removeEldestEntry(Map.Entry<String, V> e)
			{
				return size() > 4096;
			}
		};
	}

	/**
	 * Reads "login;password;display name;extension" lines; blank lines and # comments are skipped.
	 * The map, in the order of the logins, takes users while it is read (a sign-up).
	 */
	static Map<String, User> readUsers(Path file) throws IOException
	{
		Map<String, User> map = new ConcurrentSkipListMap<>();
		for (String[] f : lines(file, 4))
			map.put(f[0].trim(), new User(f[0].trim(), f[1], f[2].trim(), f[3].trim()));
		return map;
	}

	/** The ";"-separated fields (at least fields) of each line of a file; blank lines and # comments are skipped. */
	static List<String[]> lines(Path file, int fields) throws IOException
	{
		List<String[]> lines = new ArrayList<>();
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			String[] f = line.split(";", -1);
			if (f.length < fields)
				throw new IOException("Bad line in " + file + ": " + line);
			lines.add(f);
		}
		return lines;
	}

	/** The lines (see lines) of a data file beside the users file; none when it is missing. */
	List<String[]> data(String name, int fields)
	{
		try {
			return Files.exists(dir.resolve(name)) ? lines(dir.resolve(name), fields) : List.of();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** {userid, password} for a login or a terminal id, or null. */
	String[] credentials(String name)
	{
		User u = name == null ? null : users.get(name);
		if (u != null)
			return new String[] {u.login(), u.password()};
		return name == null ? null : terminals.get(name);
	}

	String newNonce()
	{
		String nonce = token();
		nonces.put(nonce, Boolean.TRUE);
		return nonce;
	}

	boolean knownNonce(String nonce)
	{
		return nonce != null && nonces.containsKey(nonce);
	}

	String token()
	{
		byte[] b = new byte[12];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x));
		return sb.toString();
	}

	static String md5(String s)
	{
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte x : d)
				sb.append(String.format("%02x", x));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The parameters of a Digest Authorization value, or null when it is not Digest. */
	static Map<String, String> digestParams(String auth)
	{
		if (auth == null || !auth.regionMatches(true, 0, "Digest ", 0, 7))
			return null;
		Map<String, String> map = new HashMap<>();
		String s = auth.substring(7);
		int i = 0;
		while (i < s.length()) {
			int eq = s.indexOf('=', i);
			if (eq < 0)
				break;
			String key = s.substring(i, eq).trim().toLowerCase();
			String value;
			int j = eq + 1;
			while (j < s.length() && s.charAt(j) == ' ')
				j++;
			if (j < s.length() && s.charAt(j) == '"') {
				int close = s.indexOf('"', j + 1);
				value = s.substring(j + 1, close);
				i = close + 1;
			} else {
				int comma = s.indexOf(',', j);
				value = s.substring(j, comma < 0 ? s.length() : comma).trim();
				i = comma < 0 ? s.length() : comma;
			}
			map.put(key, value);
			int comma = s.indexOf(',', i);
			i = comma < 0 ? s.length() : comma + 1;
		}
		return map;
	}

	/** Checks a digest response (RFC 2617, with or without qop) for the given password. */
	static boolean digestMatches(Map<String, String> a, String method, String password)
	{
		String ha1 = md5(a.get("username") + ":" + a.get("realm") + ":" + password);
		String ha2 = md5(method + ":" + a.get("uri"));
		String qop = a.get("qop");
		String expected = qop == null ? md5(ha1 + ":" + a.get("nonce") + ":" + ha2)
				: md5(ha1 + ":" + a.get("nonce") + ":" + a.get("nc") + ":" + a.get("cnonce") + ":" + qop + ":" + ha2);
		return expected.equalsIgnoreCase(a.get("response"));
	}

	/** Also given every log line when set (tests watch the server through it). */
	static volatile Consumer<String> logHook;

	static void log(String text)
	{
		System.out.println("[standin] " + text);
		Consumer<String> hook = logHook;
		if (hook != null)
			hook.accept(text);
	}

	/** The login of the user with this extension, also dialled through a trunk (TRUNK[oid]*ext), or the name itself. */
	private String login(String name)
	{
		String number = name != null && name.startsWith("TRUNK") ? name.substring(name.indexOf('*') + 1) : name;
		for (User u : users.values())
			if (u.ext().equals(number))
				return u.login();
		return name;
	}

	private static boolean isService(String user)
	{
		return "SERVER".equals(user) || "$SERVICE$".equals(user);
	}

	/** Handles one SIP message received on a link. */
	void onMessage(Link link, byte[] data) throws IOException
	{
		if (new String(data, StandardCharsets.UTF_8).trim().isEmpty())
			return; // keep-alive
		SipMessage m = SipMessage.parse(data);
		if (!m.isRequest()) {
			onResponse(m);
			return;
		}
		String method = m.method();
		if (method.equals("REGISTER")) {
			register(link, m);
			return;
		}
		String target = login(SipMessage.userOf(m.requestUri()));
		if (target == null || !(isService(target) || users.containsKey(target) || bindings.containsKey(target))) {
			String to = login(SipMessage.userOf(m.get("To")));
			if (to != null)
				target = to;
		}
		if (link.user == null) {
			if (!method.equals("ACK"))
				reply(link, m, 403, "Forbidden");
			return;
		}
		if (isService(target)) {
			service(link, m, target);
			return;
		}
		for (Area a : areas)
			if (a.route(link, m, target))
				return;
		forward(link, m, target);
	}

	void onClose(Link link)
	{
		links.remove(link);
		for (Map.Entry<String, Binding> e : bindings.entrySet()) {
			if (e.getValue().link() == link && bindings.remove(e.getKey(), e.getValue())) {
				states.remove(e.getKey());
				log("connection of " + e.getKey() + " closed");
				pushState(e.getKey());
			}
		}
	}

	void reply(Link link, SipMessage req, int code, String reason) throws IOException
	{
		link.send(req.response(code, reason, token()).encode());
	}

	private void register(Link link, SipMessage m) throws IOException
	{
		Map<String, String> a = digestParams(m.get("Authorization"));
		if (a == null || !knownNonce(a.get("nonce"))) {
			SipMessage r = m.response(401, "Unauthorized", token());
			r.set("WWW-Authenticate", "Digest realm=\"" + REALM + "\", nonce=\"" + newNonce() + "\", algorithm=MD5");
			link.send(r.encode());
			return;
		}
		String[] cred = credentials(a.get("username"));
		if (cred == null || !digestMatches(a, "REGISTER", cred[1])) {
			log("REGISTER " + a.get("username") + " refused");
			reply(link, m, 403, "Forbidden");
			return;
		}
		String userid = cred[0];
		String contactValue = m.get("Contact");
		int expires = 60;
		String e = contactValue == null ? null : SipMessage.param(contactValue, "expires");
		if (e == null)
			e = m.get("Expires");
		if (e != null)
			expires = Integer.parseInt(e.trim());
		SipMessage r = m.response(200, "OK", token());
		if (contactValue == null || expires == 0 || contactValue.trim().equals("*")) {
			Binding b = bindings.get(userid);
			links.remove(link);
			if (b != null && b.link() == link && bindings.remove(userid, b)) {
				link.user = null;
				states.remove(userid);
				log("unregistered " + userid);
				link.send(r.encode());
				pushState(userid);
				return;
			}
			link.send(r.encode());
			return;
		}
		String contact = SipMessage.withUser(SipMessage.uriOf(contactValue), userid);
		Binding old = bindings.put(userid, new Binding(link, contact));
		link.user = userid;
		link.ua = m.get("User-Agent");
		if (!userid.equals(a.get("username")))
			link.termid = a.get("username");
		links.add(link);
		r.set("Contact", "<" + contact + ">;expires=" + expires);
		r.set("Expires", String.valueOf(expires));
		link.send(r.encode());
		if (old == null) {
			log("registered " + userid + " at " + contact);
			pushState(userid);
		}
	}

	private void onResponse(SipMessage m) throws IOException
	{
		String via = m.topVia();
		String branch = via == null ? null : SipMessage.param(via, "branch");
		if (branch == null || branch.startsWith(OWN_BRANCH)) {
			if (!m.firstLine.contains(" 200 "))
				log("response to own request: " + m.firstLine);
			return;
		}
		Link source = branches.get(branch);
		if (source == null)
			return;
		m.popVia();
		source.send(m.encode());
		calls.seen(null, null, m);
	}

	private boolean addressedToServer(String uri)
	{
		String u = SipMessage.uriOf(uri);
		int at = u.indexOf('@');
		String hp = u.substring(at >= 0 ? at + 1 : u.indexOf(':') + 1);
		int semi = hp.indexOf(';');
		if (semi >= 0)
			hp = hp.substring(0, semi);
		return hp.equals(host + ":" + port) || hp.equals(host) || hp.equals("localhost:" + port);
	}

	void forward(Link link, SipMessage m, String target) throws IOException
	{
		String method = m.method();
		Binding b = target == null ? null : bindings.get(target);
		if (b == null) {
			if (!method.equals("ACK")) {
				boolean known = target != null && users.containsKey(target);
				reply(link, m, known ? 480 : 404, known ? "Temporarily Unavailable" : "Not Found");
			}
			return;
		}
		String mf = m.get("Max-Forwards");
		int hops = mf == null ? 70 : Integer.parseInt(mf.trim());
		if (hops <= 0) {
			if (!method.equals("ACK"))
				reply(link, m, 483, "Too Many Hops");
			return;
		}
		m.set("Max-Forwards", String.valueOf(hops - 1));
		if (addressedToServer(m.requestUri()))
			m.setRequestUri(b.contact());
		// CANCEL and a non-2xx ACK carry the INVITE's branch, so they get the same one here too
		String top = m.topVia();
		String branch = PROXY_BRANCH + md5((top == null ? "" : SipMessage.param(top, "branch")) + m.get("Call-ID")).substring(0, 20);
		branches.put(branch, link);
		m.addFirst("Via", "SIP/2.0/WSS " + host + ":" + port + ";branch=" + branch);
		log(method + " " + link.user + " -> " + target + (method.equals("INFO") ? " " + m.get("Content-Type") + " "
				+ new String(m.body, StandardCharsets.UTF_8).trim().replaceAll("\\s+", " ") : ""));
		try {
			b.link().send(m.encode());
			calls.seen(link.user, target, m);
		} catch (IOException e) {
			if (!method.equals("ACK")) {
				m.popVia();
				reply(link, m, 480, "Temporarily Unavailable");
			}
		}
	}

	private void service(Link link, SipMessage m, String name) throws IOException
	{
		String method = m.method();
		if (method.equals("ACK"))
			return;
		if (method.equals("OPTIONS")) {
			reply(link, m, 200, "OK");
			return;
		}
		if (!method.equals("MESSAGE")) {
			reply(link, m, 405, "Method Not Allowed");
			return;
		}
		link.service = name;
		JSONObject req;
		try {
			req = new JSONObject(new String(m.body, StandardCharsets.UTF_8));
		} catch (JSONException e) {
			reply(link, m, 400, "Bad Request");
			return;
		}
		reply(link, m, 200, "OK");
		String rpc = req.optString("method");
		Object id = req.opt("id");
		JSONObject params = req.optJSONObject("params");
		if (params == null)
			params = new JSONObject();
		String user = link.user;
		if (rpc.equals("loadObjects") && params.has("termid"))
			link.termid = params.optString("termid");
		log("RPC " + user + " " + rpc + (id == null ? " (indication)" : ""));
		JSONObject out = new JSONObject();
		try {
			Object result = call(user, rpc, params, id != null);
			if (id == null)
				return;
			out.put("id", id).put("result", result);
		} catch (Exception e) {
			if (id == null)
				return;
			out.put("id", id).put("error", new JSONObject().put("message", String.valueOf(e.getMessage())));
		}
		Binding b = bindings.get(user);
		sendMessage(link, b != null && b.link() == link ? b.contact() : "sip:" + user + "@" + host + ":" + port, user, out);
	}

	private Object call(String user, String method, JSONObject params, boolean command) throws Exception
	{
		switch (method) {
			case "loadObjects": {
				JSONObject objects = new JSONObject().put("profile", profile(user))
						.put("sessions", new JSONArray()).put("systime", System.currentTimeMillis())
						.put("service", new JSONObject().put("encryption", false).put("localcopy", true));
				for (Area a : areas)
					a.load(user, objects);
				return objects;
			}
			case "getEvents": {
				JSONArray list = new JSONArray();
				for (User u : users.values())
					if (!u.login().equals(user))
						list.put(stateOf(u.login()));
				return new JSONObject().put("states", list).put("state", state(user)).put("systime", System.currentTimeMillis());
			}
			case "getTerminalPassword": {
				String termid = params.optString("termid", "");
				if (termid.isEmpty() || users.containsKey(termid))
					throw new Exception("Invalid terminal id");
				String pass = token();
				terminals.put(termid, new String[] {user, pass});
				return pass;
			}
			case "setState":
				states.put(user, params.optInt("state", 1));
				if (params.has("note"))
					notes.put(user, params.optString("note"));
				pushState(user);
				Binding own = bindings.get(user);
				if (own != null) // the own state goes back to the user too
					sendMessage(own.link(), own.contact(), user, new JSONObject().put("method", "state").put("params", stateOf(user)));
				return new JSONObject();
			default:
				for (Area a : areas) {
					Object result = a.call(user, method, params);
					if (result != NONE)
						return result;
				}
				if (command)
					throw new Exception("Unknown method " + method);
				return null;
		}
	}

	int state(String userid)
	{
		return bindings.containsKey(userid) ? states.getOrDefault(userid, 1) : 0;
	}

	/** The user's profile: the card and what the areas add. */
	JSONObject profile(String user)
	{
		JSONObject p = contact(users.get(user));
		for (Area a : areas)
			a.profile(user, p);
		return p;
	}

	JSONObject contact(User u)
	{
		JSONObject c = new JSONObject().put("userid", u.login()).put("id", u.login()).put("name", u.name())
				.put("ext", u.ext()).put("kind", "user").put("state", state(u.login()));
		JSONObject card = cards.get(u.login());
		if (card != null)
			for (String key : card.keySet())
				c.put(key, card.get(key));
		String note = notes.get(u.login());
		return note == null ? c : c.put("note", note);
	}

	private JSONObject stateOf(String userid)
	{
		JSONObject p = new JSONObject().put("userid", userid).put("state", state(userid))
				.put("stime", System.currentTimeMillis());
		String note = notes.get(userid);
		return note == null ? p : p.put("note", note);
	}

	/** The areas' answer to an HTTPS POST /name, or NONE when no area has it. */
	Object post(String user, String name, JSONObject params) throws Exception
	{
		for (Area a : areas) {
			Object result = a.post(user, name, params);
			if (result != NONE)
				return result;
		}
		return NONE;
	}

	/** The file an area answers an HTTPS GET /name?query with, or null. */
	Blob get(String user, String name, String query) throws IOException
	{
		for (Area a : areas) {
			Blob b = a.get(user, name, query);
			if (b != null)
				return b;
		}
		return null;
	}

	/** Tells the areas of a file user has uploaded over HTTPS. */
	void put(String user, String name)
	{
		for (Area a : areas)
			a.put(user, name);
	}

	/** Sends the push {method, params} to the user if registered; false when not (the areas are told). */
	boolean push(String userid, String method, JSONObject params)
	{
		Binding b = bindings.get(userid);
		if (b == null) {
			for (Area a : areas)
				a.unreachable(userid, method, params);
			return false;
		}
		try {
			sendMessage(b.link(), b.contact(), userid, new JSONObject().put("method", method).put("params", params));
			return true;
		} catch (IOException e) {
			log(method + " push to " + userid + " failed: " + e);
			return false;
		}
	}

	/** Drops the registrations of a user's terminal, or of all the user's terminals when termid is null. */
	void dropTerminal(String userid, String termid)
	{
		terminals.entrySet().removeIf(e -> e.getValue()[0].equals(userid) && (termid == null || termid.equals(e.getKey())));
		for (Link link : links) {
			if (!userid.equals(link.user) || termid != null && !termid.equals(link.termid))
				continue;
			links.remove(link);
			link.user = null;
			Binding b = bindings.get(userid);
			if (b != null && b.link() == link && bindings.remove(userid, b)) {
				states.remove(userid);
				pushState(userid);
			}
			log("registration of " + userid + " at " + link.termid + " dropped");
		}
	}

	/** Sends the "state" push to every other registered user (a user who does not list them ignores it). */
	private void pushState(String userid)
	{
		JSONObject push = new JSONObject().put("method", "state").put("params", stateOf(userid));
		for (Map.Entry<String, Binding> e : bindings.entrySet()) {
			if (e.getKey().equals(userid))
				continue;
			try {
				sendMessage(e.getValue().link(), e.getValue().contact(), e.getKey(), push);
			} catch (IOException x) {
				log("state push to " + e.getKey() + " failed: " + x);
			}
		}
	}

	private void sendMessage(Link link, String contact, String user, JSONObject json) throws IOException
	{
		SipMessage m = new SipMessage();
		m.firstLine = "MESSAGE " + contact + " SIP/2.0";
		String server = host + ":" + port;
		m.set("Via", "SIP/2.0/WSS " + server + ";branch=" + OWN_BRANCH + token());
		m.set("Max-Forwards", "70");
		m.set("From", "<sip:" + link.service + "@" + server + ">;tag=" + token());
		m.set("To", "<sip:" + user + "@" + server + ">");
		m.set("Call-ID", token() + "@" + host);
		m.set("CSeq", "1 MESSAGE");
		m.set("Content-Type", "application/json");
		m.body = json.toString().getBytes(StandardCharsets.UTF_8);
		link.send(m.encode());
	}
}
