package standin.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the communication server's channels (see StandInServer): shared inboxes served by
 * their members. The chat channels are the channels of services.json without a type that have
 * members (logins); getChannels lists them (see Services). Each has a session of dialog type 1
 * (the client's isChannel) named as the channel, whose parties are its members. A message a user
 * sends in a session with the channel's userid as a party reaches the members in that session as
 * a chat request (code 32). acceptChatRequest puts the first member who accepts in the channel's
 * place in the sender's session (marking the requests code 48 for the others) and answers any later
 * accept {}; transferSession hands that session on to another member; getActivitySession names the
 * session a request is in. Registered before Sessions, it sees the messages sent to a channel first.
 */
final class Channels implements SipService.Area
{
	/** A chat request: the channel it was sent to, the sender's session and the member who took it. */
	private static final class Request
	{
		final String channel;
		final Sessions.Session session;
		String taker;

		Request(String channel, Sessions.Session session)
		{
			this.channel = channel;
			this.session = session;
		}
	}

	private final SipService sip;
	private final JSONArray channels = new JSONArray();
	private final Map<String, Sessions.Session> inboxes = new HashMap<>(); // channel userid: its session
	private final Map<String, Request> requests = new HashMap<>(); // by message id
	private Sessions sessions;

	Channels(SipService sip)
	{
		this.sip = sip;
		Path file = sip.dir.resolve("services.json");
		try {
			JSONArray all = Files.exists(file) ? new JSONObject(Files.readString(file)).optJSONArray("channels") : null;
			for (Object o : all == null ? new JSONArray() : all)
				if (!((JSONObject) o).has("type") && !((JSONObject) o).optJSONArray("members", new JSONArray()).isEmpty())
					channels.put(o);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The Sessions area, once its channel sessions are made. */
	private synchronized Sessions sessions()
	{
		if (sessions == null) {
			for (SipService.Area a : sip.areas)
				if (a instanceof Sessions s)
					sessions = s;
			for (Object o : channels) {
				JSONObject c = (JSONObject) o;
				List<String> members = members(c.getString("userid"));
				Sessions.Session s = sessions.create(members.get(0), members, 2, 1, c.getString("name"));
				s.map.remove("admins");
				inboxes.put(c.getString("userid"), s);
			}
		}
		return sessions;
	}

	public void load(String user, JSONObject objects)
	{
		sessions();
	}

	public Object call(String user, String method, JSONObject p) throws Exception
	{
		Sessions sessions = sessions();
		synchronized (sessions) {
			Request r = requests.get(p.optString(method.equals("getActivitySession") ? "messageid" : "id"));
			switch (method) {
				case "sendMessage_": {
					Sessions.Session s = sessions.session(p.optString("sessionid"));
					String channel = null;
					for (String party : s == null ? List.<String>of() : s.parties())
						if (inboxes.containsKey(party))
							channel = party;
					if (channel == null || r != null)
						return SipService.NONE;
					Object answer = sessions.call(user, method, p); // kept in the sender's session as any message
					JSONObject m = null;
					for (Sessions.Message x : s.messages)
						if (x.map.getString("id").equals(p.optString("id")))
							m = new JSONObject(x.map.toMap()).put("code", 32);
					if (m == null)
						return answer;
					requests.put(m.getString("id"), new Request(channel, s));
					sessions.post(inboxes.get(channel), m, null);
					SipService.log("chat request " + m.getString("id") + " of " + user + " to channel " + channel);
					return answer;
				}
				case "acceptChatRequest": {
					if (r == null || !members(r.channel).contains(user))
						throw new Exception("MessageNotFound");
					if (r.taker != null)
						return new JSONObject();
					JSONArray ids = new JSONArray();
					for (Map.Entry<String, Request> e : requests.entrySet())
						if (e.getValue().session == r.session && e.getValue().taker == null) {
							e.getValue().taker = user;
							ids.put(e.getKey());
						}
					Sessions.Session inbox = inboxes.get(r.channel);
					for (Sessions.Message m : inbox.messages)
						if (ids.toList().contains(m.map.getString("id"))) {
							m.map.put("code", 48);
							for (String u : inbox.parties())
								if (!u.equals(user))
									sip.push(u, "messageUpdated", new JSONObject().put("id", m.map.getString("id"))
											.put("sessionid", inbox.id()).put("code", 48));
						}
					move(r.session, r.channel, user);
					SipService.log("chat request " + p.optString("id") + " of channel " + r.channel + " taken by " + user);
					return sessions.view(r.session, user).put("messages", ids);
				}
				case "transferSession": {
					String to = p.optString("userid");
					for (Request x : requests.values())
						if (x.session == sessions.session(p.optString("sessionid")) && user.equals(x.taker)
								&& members(x.channel).contains(to) && !to.equals(user))
							r = x;
					if (r == null)
						return null;
					for (Request x : requests.values())
						if (x.session == r.session)
							x.taker = to;
					move(r.session, user, to);
					SipService.log("session " + r.session.id() + " of channel " + r.channel + " handed from " + user + " to " + to);
					return null;
				}
				case "getActivitySession":
					if (r == null || !members(r.channel).contains(user))
						throw new Exception("MessageNotFound");
					return new JSONObject().put("sessionid", (r.taker == null ? inboxes.get(r.channel) : r.session).id());
				default:
					return SipService.NONE;
			}
		}
	}

	/**
	 * Puts to in from's place among the parties of s (a channel leaves it, a member is removed:
	 * status 10) and tells the parties (the one removed too) but an accepting member, who has the answer.
	 */
	private void move(Sessions.Session s, String from, String to)
	{
		List<String> parties = s.parties();
		parties.set(parties.indexOf(from), to);
		s.map.put("parties", new JSONArray(parties)).put("updated", System.currentTimeMillis());
		if (inboxes.containsKey(from))
			s.status.remove(from);
		else
			s.status.put(from, 10);
		s.status.put(to, s.home(to));
		String answered = inboxes.containsKey(from) ? to : null; // the accepting member has the answer
		for (String u : new ArrayList<>(s.status.keySet()))
			if (!u.equals(answered))
				sip.push(u, "sessionUpdated", sessions.view(s, u));
	}

	private List<String> members(String channel)
	{
		List<String> list = new ArrayList<>();
		for (Object o : channels)
			if (((JSONObject) o).getString("userid").equals(channel))
				for (Object m : ((JSONObject) o).getJSONArray("members"))
					list.add((String) m);
		return list;
	}
}
