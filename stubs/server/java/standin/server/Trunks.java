package standin.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the communication server's trunks, SIP accounts, SMS and MMS and the push side of a
 * mobile app (a SipService.Area). Each user's trunks start from trunks.txt beside the users file and
 * are given in loadObjects; a SIP account the user sets is kept as one more trunk. An SMS or MMS
 * (a message of type 20) and a logged phone call (type 8) are kept in their session through
 * Sessions and answered with delivery for the phone-number party: nothing is sent to a phone
 * network. The device tokens of setDeviceToken are kept per terminal. A message for a user who is
 * not registered but has a token is logged as a push naming the token; an INVITE to such a user is
 * logged so and held until the user registers (at most HOLD_MS), then passed on. An INVITE to
 * P&lt;sessionid&gt; goes to the other party of that one-to-one session. Nothing is sent to an
 * outside push service.
 */
final class Trunks implements SipService.Area
{
	private static final long HOLD_MS = 30000;

	private final SipService sip;
	/** Per user its trunks: those of the file, then its SIP accounts. */
	private final Map<String, List<JSONObject>> trunks = new ConcurrentHashMap<>();
	/** Per terminal id: {userid, service, token, type}. */
	private final Map<String, JSONObject> tokens = new ConcurrentHashMap<>();
	/** The held INVITEs by Call-ID. */
	private final Map<String, SipMessage> held = new ConcurrentHashMap<>();
	private final AtomicInteger ids = new AtomicInteger();

	Trunks(SipService sip)
	{
		this.sip = sip;
		for (String[] f : sip.data("trunks.txt", 6)) {
			List<String> flags = List.of(f[5].split(","));
			JSONObject t = new JSONObject().put("oid", f[1]).put("name", f[2]).put("number", f[3]).put("country", f[4])
					.put("state", 1);
			for (String flag : new String[] {"sms", "mms", "cli", "default"})
				if (flags.contains(flag))
					t.put(flag, true);
				else if (!flag.equals("default"))
					t.put(flag, false);
			of(f[0]).add(t);
		}
	}

	private List<JSONObject> of(String user)
	{
		return trunks.computeIfAbsent(user, u -> new CopyOnWriteArrayList<>());
	}

	private JSONObject trunk(String user, String oid)
	{
		for (JSONObject t : of(user))
			if (t.getString("oid").equals(oid))
				return t;
		return null;
	}

	/** The user's trunks as the client reads them (an account's password stays here). */
	private JSONArray list(String user)
	{
		JSONArray list = new JSONArray();
		for (JSONObject t : of(user)) {
			JSONObject c = new JSONObject(t.toMap());
			c.remove("password");
			list.put(c);
		}
		return list;
	}

	private Sessions sessions()
	{
		for (SipService.Area a : sip.areas)
			if (a instanceof Sessions s)
				return s;
		throw new IllegalStateException("no sessions");
	}

	@Override
	public void load(String user, JSONObject objects)
	{
		objects.put("trunks", list(user));
	}

	@Override
	public Object call(String user, String method, JSONObject p) throws Exception
	{
		switch (method) {
			case "getSIPAccounts":
				return list(user);
			case "setSIPAccount": {
				String id = "s" + ids.incrementAndGet();
				of(user).add(new JSONObject(p.toMap()).put("oid", id).put("state", 1));
				SipService.log("SIP account " + id + " of " + user + ": " + p.optString("name"));
				return new JSONObject().put("id", id).put("state", 1);
			}
			case "setSIPAccountState": {
				JSONObject t = trunk(user, p.optString("oid"));
				if (t != null)
					t.put("state", p.optBoolean("enabled") ? 1 : 0);
				return null;
			}
			case "deleteSIPAccount": {
				JSONObject t = trunk(user, p.optString("oid"));
				if (t == null)
					throw new Exception("Unknown account");
				of(user).remove(t);
				return new JSONObject();
			}
			case "getSIPCredentials": { // a terminal of the user that a SIP phone registers as
				String termid = user + "-sip";
				String[] old = sip.terminals.get(termid);
				String pass = old != null && !p.optBoolean("reset") ? old[1] : sip.token();
				sip.terminals.put(termid, new String[] {user, pass});
				return new JSONObject().put("username", termid).put("password", pass).put("domain", sip.host + ":" + sip.port);
			}
			case "getTrunks": {
				JSONArray list = new JSONArray();
				for (JSONObject t : of(user))
					if (t.optInt("state") == 1)
						list.put(new JSONObject().put("name", t.get("name")).put("oid", t.get("oid")).put("country", t.opt("country")));
				return list;
			}
			case "setDeviceToken": {
				String termid = p.optString("termid");
				if (p.optString("token").isEmpty())
					tokens.remove(termid);
				else
					tokens.put(termid, new JSONObject(p.toMap()).put("userid", user));
				SipService.log("device token of " + user + " at " + termid + ": " + p.optString("token"));
				return null;
			}
			case "sendMessage_": {
				int type = p.optInt("type");
				if (type != 20 && type != 8)
					return SipService.NONE;
				Sessions s = sessions();
				synchronized (s) {
					s.call(user, method, p);
					for (String party : s.session(p.optString("sessionid")).parties()) // the phone network's side has it
						if (!party.equals(user) && !sip.users.containsKey(party))
							s.call(party, "messageDelivered", new JSONObject().put("messageid", p.getString("id")));
				}
				return null;
			}
			default:
				return SipService.NONE;
		}
	}

	/** The tokens of the user's terminals, comma-separated, or null. */
	private String tokens(String user)
	{
		List<String> list = new ArrayList<>();
		for (JSONObject t : tokens.values())
			if (t.getString("userid").equals(user))
				list.add(t.getString("token"));
		return list.isEmpty() ? null : String.join(",", list);
	}

	private boolean registered(String user)
	{
		for (SipService.Link l : sip.links)
			if (user.equals(l.user))
				return true;
		return false;
	}

	@Override
	public void unreachable(String userid, String method, JSONObject params)
	{
		String token = method.equals("message") ? tokens(userid) : null;
		if (token != null)
			SipService.log("push to " + userid + " (token " + token + "): message " + params);
	}

	@Override
	public boolean route(SipService.Link link, SipMessage m, String target) throws IOException
	{
		String method = m.method();
		boolean session = false;
		if (target != null && target.startsWith("P") && !sip.users.containsKey(target)) {
			Sessions s = sessions();
			synchronized (s) {
				Sessions.Session x = s.session(target.substring(1));
				if (x == null || x.group() || x.status.size() != 2 || !x.status.containsKey(link.user))
					return false; // answered as an unknown user
				for (String party : x.status.keySet())
					if (!party.equals(link.user))
						target = party;
			}
			session = true;
		}
		if (method.equals("CANCEL")) {
			SipMessage invite = held.remove(m.get("Call-ID"));
			if (invite != null) {
				sip.reply(link, m, 200, "OK");
				sip.reply(link, invite, 487, "Request Terminated");
				return true;
			}
		}
		String token = method.equals("INVITE") && !registered(target) ? tokens(target) : null;
		if (token == null) {
			if (session)
				sip.forward(link, m, target);
			return session;
		}
		SipService.log("push to " + target + " (token " + token + "): call from " + link.user);
		sip.reply(link, m, 100, "Trying");
		String callId = m.get("Call-ID");
		held.put(callId, m);
		String user = target;
		Thread t = new Thread(() -> {
			long end = System.currentTimeMillis() + HOLD_MS;
			try {
				while (held.get(callId) == m && !registered(user) && System.currentTimeMillis() < end)
					Thread.sleep(100);
				if (!held.remove(callId, m))
					return; // cancelled
				if (registered(user))
					sip.forward(link, m, user);
				else
					sip.reply(link, m, 480, "Temporarily Unavailable");
			} catch (Exception e) {
				SipService.log("held INVITE to " + user + ": " + e);
			}
		}, "held INVITE");
		t.setDaemon(true);
		t.start();
		return true;
	}
}
