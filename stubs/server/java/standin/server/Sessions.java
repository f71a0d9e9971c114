/*
 * Keeps every session in one insertion-ordered map that the synchronized methods guard with this
 * object's lock. call picks a case by method name, reads or changes sessions and their messages,
 * and tells the other users through sip.push; load lists each session the user has any status in.
 * A status of 10 leaves a user out of receivers and lets a one-to-one session come back on the
 * next post. Messages are found by scanning all sessions, and a method name no case matches
 * returns SipService.NONE.
 */
package standin.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the communication server's chat sessions and messages (see StandInServer): plain
 * in-memory state kept from what the clients send. A session holds its parties, the fields the
 * client reads, each party's own status and properties, and its messages; a message holds what its
 * sender sent and, for each receiver, delivery, read, own code and removal (a file message's
 * content is the "U-R" name the receivers download; mailRead marks one e-mail read). Other areas post
 * messages through {@link #between} and {@link #post}.
 */
final class Sessions implements SipService.Area
{
	/** A session: map holds what every party sees; status and properties are each party's own. */
	static final class Session
	{
		final JSONObject map = new JSONObject();
		final Map<String, Integer> status = new LinkedHashMap<>(); // 10: removed from it or deleted it
		final Map<String, JSONObject> properties = new HashMap<>();
		final List<Message> messages = new ArrayList<>();
		String creator;
		int base; // the status asked for by the creator

		String id()
		{
			return map.getString("id");
		}

		List<String> parties()
		{
			List<String> list = new ArrayList<>();
			for (Object p : map.getJSONArray("parties"))
				list.add((String) p);
			return list;
		}

		boolean group()
		{
			return base > 0 || map.getInt("type") == 2;
		}

		/** A party's status when it takes part: the creator's own, 2 for the others of a group. */
		int home(String user)
		{
			if (!group())
				return base;
			JSONArray admins = map.optJSONArray("admins");
			return user.equals(creator) || admins != null && admins.toList().contains(user) ? Math.max(base, 1) : 2;
		}
	}

	/** A message: map holds what its sender sent; the rest is each receiver's. */
	static final class Message
	{
		final JSONObject map;
		final Map<String, Long> delivered = new HashMap<>(), read = new HashMap<>();
		final Map<String, Integer> codes = new HashMap<>(), fixed = new HashMap<>();
		final Set<String> removed = new HashSet<>();

		Message(JSONObject map)
		{
			this.map = map;
		}

		String orig()
		{
			return map.getString("orig");
		}

		/** The status user sees: fixed by the posting area, else 0/3/4 for the sender and 1/2 for a receiver. */
		int status(String user)
		{
			Integer f = fixed.get(user);
			if (f != null)
				return f;
			if (user.equals(orig()))
				return read.isEmpty() ? delivered.isEmpty() ? 0 : 3 : 4;
			return read.containsKey(user) ? 2 : 1;
		}
	}

	private final SipService sip;
	private final Map<String, Session> sessions = new LinkedHashMap<>();

	Sessions(SipService sip)
	{
		this.sip = sip;
	}

	public synchronized void load(String user, JSONObject objects)
	{
		JSONArray list = new JSONArray();
		for (Session s : sessions.values())
			if (s.status.containsKey(user))
				list.put(view(s, user));
		objects.put("sessions", list);
	}

	public synchronized Object call(String user, String method, JSONObject p) throws Exception
	{
		long now = System.currentTimeMillis();
		Session s = sessions.get(p.optString("sessionid"));
		switch (method) {
			case "getSession": {
				if (p.has("userid")) {
					s = between(user, p.getString("userid"), false);
					return s == null || s.status.get(user) == 10 ? new JSONObject() : view(s, user);
				}
				String dialog = p.optString("dialogid", p.optString("groupid", null));
				for (Session x : sessions.values())
					if (dialog != null && dialog.equals(x.map.getString("dialogid")))
						s = x;
				return s == null || !(s.status.containsKey(user) || s.map.getInt("type") == 2) ? new JSONObject() : view(s, user);
			}
			case "createSession": {
				List<String> others = strings(p.optJSONArray("parties"));
				others.remove(user);
				int status = p.optInt("status", 0);
				s = status <= 0 && others.size() == 1 ? between(user, others.get(0), false) : null;
				if (s == null) {
					s = create(user, others, status, 0, p.optString("name", null));
					if (p.optJSONObject("properties") != null)
						s.map.put("properties", p.getJSONObject("properties"));
					for (String o : others)
						sip.push(o, "sessionUpdated", view(s, o));
				} else
					s.status.put(user, s.home(user));
				return view(s, user);
			}
			case "updateSession": {
				check(s, user);
				Map<String, Integer> before = new HashMap<>(s.status);
				for (String key : new String[] {"name", "description", "admins", "messagettl"})
					if (p.has(key) && !p.isNull(key))
						s.map.put(key, p.get(key));
				if (p.optString("image", null) != null)
					s.map.put("imgfile", p.getString("image")).put("imgdate", now);
				if (p.optJSONObject("properties") != null)
					s.properties.put(user, p.getJSONObject("properties"));
				List<String> parties = s.parties();
				int event = p.optInt("event", -1);
				if (event == 0) {
					parties = strings(p.optJSONArray("parties"));
					parties.remove(user);
					parties.add(0, user);
				} else if (event == 1) {
					for (String a : strings(p.optJSONArray("add")))
						if (!parties.contains(a))
							parties.add(a);
				} else if (event == 2)
					parties.removeAll(strings(p.optJSONArray("remove")));
				for (String u : s.status.keySet())
					if (!parties.contains(u))
						s.status.put(u, 10);
				for (String u : parties)
					if (s.status.getOrDefault(u, 10) == 10)
						s.status.put(u, s.home(u));
				s.map.put("parties", new JSONArray(parties)).put("updated", now);
				for (String u : s.status.keySet())
					if (!u.equals(user) && (s.status.get(u) != 10 || before.getOrDefault(u, 10) != 10))
						sip.push(u, "sessionUpdated", view(s, u));
				return new JSONObject();
			}
			case "openSession": // the client learns its status back from the push
				check(s, user);
				s.status.put(user, s.home(user));
				sip.push(user, "sessionUpdated", view(s, user));
				return new JSONObject();
			case "closeSession":
				check(s, user);
				s.status.put(user, p.optBoolean("delete") ? 10 : 5);
				if (p.optBoolean("delete"))
					for (Message m : s.messages)
						m.removed.add(user);
				return null;
			case "createPublic": {
				s = create(user, strings(p.optJSONArray("members")), 3, 2, p.optString("name", null));
				s.map.put("admins", new JSONArray().put(user)).put("description", p.optString("description", ""));
				if (p.optString("image", null) != null)
					s.map.put("imgfile", p.getString("image")).put("imgdate", now);
				for (String o : s.parties())
					if (!o.equals(user))
						sip.push(o, "sessionUpdated", view(s, o));
				return view(s, user);
			}
			case "getPublicSessions": {
				JSONArray list = new JSONArray();
				for (Session x : sessions.values())
					if (x.map.getInt("type") == 2)
						list.put(view(x, user));
				return list;
			}
			case "getPublicMembers": {
				JSONArray list = new JSONArray();
				for (Session x : sessions.values())
					if (x.map.getInt("type") == 2 && x.map.getString("dialogid").equals(p.optString("dialogid")))
						for (Map.Entry<String, Integer> e : x.status.entrySet())
							if (e.getValue() == 2 || e.getValue() == 3)
								list.put(e.getKey());
				return list;
			}
			case "setPublicStatus": {
				s = sessions.get(p.optString("id"));
				if (s == null || s.map.getInt("type") != 2)
					throw new Exception("InvalidSession");
				List<String> parties = s.parties();
				if (p.optBoolean("signed") && !parties.contains(user))
					parties.add(user);
				s.map.put("parties", new JSONArray(parties));
				s.status.put(user, p.optBoolean("signed") ? s.home(user) : 5);
				return null;
			}
			case "deletePublic":
				for (Session x : new ArrayList<>(sessions.values()))
					if (x.map.getInt("type") == 2 && x.map.getString("dialogid").equals(p.optString("dialogid"))
							&& x.map.getJSONArray("admins").toList().contains(user)) {
						sessions.remove(x.id());
						for (String u : x.status.keySet())
							if (!u.equals(user))
								sip.push(u, "sessionDeleted", new JSONObject().put("id", x.id()));
					}
				return null;

			case "sendMessage_": {
				check(s, user);
				if (message(p.optString("id")) != null)
					return null; // sent again after a lost answer
				int type = p.optInt("type", 1); // a file (2, 6, 13) the sender uploaded as R is downloaded as "U-R"
				JSONObject m = new JSONObject().put("id", p.getString("id")).put("orig", user).put("type", type)
						.put("content", (type == 2 || type == 6 || type == 13 ? user + "-" : "") + p.opt("content"))
						.put("code", p.optInt("code"));
				if (p.optInt("lifetime") > 0)
					m.put("lifetime", p.optInt("lifetime"));
				for (String key : new String[] {"replied", "mentions", "dest"})
					if (p.has(key))
						m.put(key, p.get(key));
				post(s, m, null);
				return null;
			}
			case "messageDelivered":
			case "messageRead": {
				Map<String, JSONArray> byOrig = new HashMap<>();
				String sid = null;
				if (method.equals("messageRead")) {
					check(s, user);
					for (Message m : s.messages)
						if (!m.orig().equals(user) && m.read.putIfAbsent(user, now) == null) {
							m.delivered.putIfAbsent(user, now);
							byOrig.computeIfAbsent(m.orig(), k -> new JSONArray()).put(m.map.getString("id"));
						}
				} else {
					Object ids = p.opt("messageid");
					for (Object id : ids instanceof JSONArray ? (JSONArray) ids : new JSONArray().put(ids)) {
						Message m = message(String.valueOf(id));
						if (m != null && !m.orig().equals(user) && m.delivered.putIfAbsent(user, now) == null) {
							byOrig.computeIfAbsent(m.orig(), k -> new JSONArray()).put(m.map.getString("id"));
							sid = m.map.getString("sessionid");
						}
					}
				}
				for (Map.Entry<String, JSONArray> e : byOrig.entrySet())
					if (method.equals("messageRead"))
						sip.push(e.getKey(), "read", new JSONObject().put("sessionid", s.id()).put("time", now)
								.put("messageids", e.getValue()));
					else
						sip.push(e.getKey(), "delivery", new JSONObject().put("messageid", p.opt("messageid") instanceof JSONArray
								? e.getValue() : e.getValue().get(0)).put("time", now).put("sessionid", sid));
				return null;
			}
			case "mailRead": { // one e-mail read: the read push to its sender and back to the reader
				Message m = message(p.optString("messageid"));
				if (m == null || !visible(m, user) || m.orig().equals(user) || m.read.putIfAbsent(user, now) != null)
					return null;
				m.delivered.putIfAbsent(user, now);
				for (String u : new String[] {m.orig(), user})
					sip.push(u, "read", new JSONObject().put("sessionid", m.map.getString("sessionid")).put("time", now)
							.put("messageids", new JSONArray().put(m.map.getString("id"))));
				return null;
			}
			case "messageUnread": {
				Message m = message(p.optString("messageid"));
				if (m != null)
					m.read.remove(user);
				return null;
			}
			case "messageTyped":
				check(s, user);
				for (String u : s.parties())
					if (!u.equals(user))
						sip.push(u, "typing", new JSONObject().put("sessionid", s.id()).put("userid", user)
								.put("typing", p.optBoolean("typing", true)));
				return null;
			case "updateMessage": {
				Message m = message(p.optString("id"));
				if (m == null)
					return null;
				if (m.orig().equals(user) && p.has("content")) {
					m.map.put("content", p.getString("content")).put("code", p.optInt("code"));
					for (String u : receivers(sessions.get(m.map.getString("sessionid")), m.map))
						sip.push(u, "messageUpdated", new JSONObject().put("id", m.map.getString("id"))
								.put("sessionid", m.map.getString("sessionid")).put("type", m.map.getInt("type"))
								.put("content", m.map.getString("content")).put("code", m.map.getInt("code")));
				} else
					m.codes.put(user, p.optInt("code"));
				return null;
			}
			case "markMessages":
				for (Object id : p.optJSONArray("messages") == null ? new JSONArray() : p.getJSONArray("messages")) {
					Message m = message(String.valueOf(id));
					if (m != null)
						m.codes.put(user, p.optInt("code"));
				}
				return null;
			case "deleteMessage": {
				Message m = message(p.optString("id"));
				if (m == null || !m.orig().equals(user))
					return null;
				Session of = sessions.get(m.map.getString("sessionid"));
				of.messages.remove(m);
				for (String u : receivers(of, m.map))
					sip.push(u, "messageDeleted", new JSONObject().put("id", m.map.getString("id")).put("sessionid", of.id()));
				return null;
			}
			case "deleteMessages":
			case "removeMessages": {
				if (s == null && !p.isNull("sessionid"))
					return null;
				List<String> ids = p.optJSONArray("messages") == null ? null : strings(p.getJSONArray("messages"));
				for (Session x : sessions.values())
					if (s == null || s == x)
						for (Message m : x.messages)
							if (ids == null || ids.contains(m.map.getString("id")))
								m.removed.add(user);
				return null;
			}
			case "getMessage": {
				Message m = message(p.optString("id"));
				if (m == null || !visible(m, user))
					throw new Exception("MessageNotFound");
				return view(m, user);
			}
			case "getMessageStatus": {
				Message m = message(p.optString("messageid"));
				JSONArray list = new JSONArray();
				if (m != null && visible(m, user))
					for (Map.Entry<String, Long> e : m.delivered.entrySet())
						list.put(new JSONObject().put("userid", e.getKey()).put("delivered", e.getValue()));
				return list;
			}
			case "getMessages":
				return messages(user, s, p);
			case "searchMessages": {
				String text = p.optString("text").toLowerCase();
				JSONArray list = new JSONArray();
				for (Session x : sessions.values())
					for (Message m : x.messages)
						if (visible(m, user) && m.map.getString("content").toLowerCase().contains(text))
							list.put(new JSONObject().put("id", m.map.getString("id")).put("sessionid", x.id())
									.put("orig", m.orig()).put("content", m.map.getString("content"))
									.put("created", m.map.getLong("time")).put("type", m.map.getInt("type"))
									.put("status", m.status(user)));
				return list;
			}
			default:
				return SipService.NONE;
		}
	}

	/**
	 * getMessages: with a sessionid, that session's messages older than since (when given), newer
	 * than till, matching find/orig/type/code, the newest limit of them; without, every message of
	 * the user's sessions newer than since (at sign-in).
	 */
	private JSONArray messages(String user, Session s, JSONObject p)
	{
		long since = p.optLong("since"), till = p.optLong("till");
		int limit = p.optInt("limit");
		List<JSONObject> list = new ArrayList<>();
		for (Session x : sessions.values()) {
			if (s != null ? s != x : x.status.getOrDefault(user, 10) == 10)
				continue;
			for (Message m : x.messages) {
				JSONObject v = view(m, user);
				long t = v.getLong("time");
				if (!visible(m, user) || (s == null ? t <= since : since > 0 && t >= since || t <= till)
						|| p.has("find") && !v.getString("content").toLowerCase().contains(p.getString("find").toLowerCase())
						|| p.has("orig") && !v.getString("orig").equals(p.getString("orig"))
						|| p.has("type") && v.getInt("type") != p.getInt("type")
						|| p.has("code") && (v.getInt("code") & p.getInt("code")) == 0)
					continue;
				list.add(v);
			}
		}
		list.sort((a, b) -> Long.compare(a.getLong("time"), b.getLong("time")));
		if (s != null && limit > 0 && list.size() > limit)
			list = list.subList(list.size() - limit, list.size());
		return new JSONArray(list);
	}

	// ---- for this and other areas

	/** The session with this id, or null. */
	synchronized Session session(String id)
	{
		return sessions.get(id);
	}

	/** The one-to-one session of user and other; made (both taking part) when there is none and make is true. */
	synchronized Session between(String user, String other, boolean make)
	{
		for (Session s : sessions.values())
			if (!s.group() && s.status.size() == 2 && s.status.containsKey(user) && s.status.containsKey(other))
				return s;
		return make ? create(user, List.of(other), 0, 0, null) : null;
	}

	/** Makes a session of user and others; status is the user's, type the dialog type. */
	synchronized Session create(String user, List<String> others, int status, int type, String name)
	{
		Session s = new Session();
		List<String> parties = new ArrayList<>(others);
		parties.remove(user);
		parties.add(0, user);
		long now = System.currentTimeMillis();
		s.creator = user;
		s.base = status;
		s.map.put("id", sip.token()).put("dialogid", sip.token()).put("type", type).put("parties", new JSONArray(parties))
				.put("created", now).put("updated", now).put("createdby", user);
		if (name != null && !name.isEmpty())
			s.map.put("name", name);
		if (s.group())
			s.map.put("admins", new JSONArray().put(user));
		for (String u : parties)
			s.status.put(u, s.home(u));
		sessions.put(s.id(), s);
		return s;
	}

	/**
	 * Stores message m (id, orig, type, content, ...; id and time are set when missing) in s and
	 * pushes it to its receivers: the parties but its sender, or its dest. status, when not null,
	 * fixes the status each user sees (a call record) and then also names who gets it.
	 */
	synchronized JSONObject post(Session s, JSONObject m, Map<String, Integer> status)
	{
		if (!m.has("id"))
			m.put("id", sip.token());
		if (!m.has("time"))
			m.put("time", System.currentTimeMillis());
		m.put("sessionid", s.id());
		Message msg = new Message(m);
		if (status != null)
			msg.fixed.putAll(status);
		s.messages.add(msg);
		s.map.put("updated", m.getLong("time"));
		if (!s.group()) // a one-to-one session deleted by a party comes back to it with the next message
			s.status.replaceAll((u, st) -> st == 10 ? s.home(u) : st);
		for (String u : status != null ? status.keySet() : receivers(s, m))
			sip.push(u, "message", view(msg, u));
		return m;
	}

	private List<String> receivers(Session s, JSONObject m)
	{
		List<String> list = m.has("dest") ? strings(m.getJSONArray("dest")) : s.parties();
		list.remove(m.getString("orig"));
		list.removeIf(u -> s.status.getOrDefault(u, 10) == 10);
		return list;
	}

	JSONObject view(Session s, String user)
	{
		JSONObject v = new JSONObject(s.map.toMap()).put("status", s.status.getOrDefault(user, 5));
		JSONObject own = s.properties.get(user);
		return own == null ? v : v.put("properties", own);
	}

	private JSONObject view(Message m, String user)
	{
		JSONObject v = new JSONObject(m.map.toMap()).put("status", m.status(user));
		if (m.codes.containsKey(user))
			v.put("code", m.codes.get(user));
		Long d = user.equals(m.orig()) ? m.delivered.values().stream().min(Long::compare).orElse(null) : m.delivered.get(user);
		return d == null ? v : v.put("delivery", d);
	}

	private boolean visible(Message m, String user)
	{
		Session s = sessions.get(m.map.getString("sessionid"));
		return s != null && s.status.containsKey(user) && !m.removed.contains(user);
	}

	private Message message(String id)
	{
		for (Session s : sessions.values())
			for (Message m : s.messages)
				if (m.map.getString("id").equals(id))
					return m;
		return null;
	}

	private static void check(Session s, String user) throws Exception
	{
		if (s == null || !s.status.containsKey(user))
			throw new Exception("InvalidSession");
	}

	private static List<String> strings(JSONArray a)
	{
		List<String> list = new ArrayList<>();
		if (a != null)
			for (Object o : a)
				list.add(String.valueOf(o));
		return list;
	}
}
