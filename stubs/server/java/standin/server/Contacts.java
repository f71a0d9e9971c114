package standin.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the communication server's contacts area (a SipService.Area): each user's contacts
 * (other users with the status between them, phone-book contacts as the user sends them), shared
 * contacts, contact lists, invitations between users, and the PBX groups and selectors that
 * PbxServiceManager reads. It starts from two files beside the users file: contacts.txt (who starts
 * as whose approved contact) and groups.txt (the groups and selectors). getContact also finds a
 * user by the e-mail address in the user's info.
 */
final class Contacts implements SipService.Area
{
	private final SipService sip;
	/** Per owner its contacts by id, "" holding the shared ones; a user contact's id is the userid. */
	private final Map<String, Map<String, JSONObject>> lists = new ConcurrentHashMap<>();
	/** Per owner its contact lists by id. */
	private final Map<String, Map<String, JSONObject>> contactLists = new ConcurrentHashMap<>();
	/** The dialog of the invitations between two users. */
	private final Map<String, String> dialogs = new ConcurrentHashMap<>();
	private final JSONArray groups = new JSONArray();
	private final JSONArray selectors = new JSONArray();
	private final AtomicInteger next = new AtomicInteger();

	Contacts(SipService sip)
	{
		this.sip = sip;
		for (String[] f : sip.data("contacts.txt", 2))
			for (String c : f[1].split(","))
				if (!c.isBlank())
					contactOf(f[0].trim(), c.trim()).put("status", 4);
		for (String[] f : sip.data("groups.txt", 4)) {
			JSONArray members = new JSONArray();
			for (String m : f[3].split(","))
				if (!m.isBlank())
					members.put(m.trim());
			JSONObject g = new JSONObject().put("id", f[1]).put("name", f[2]).put("kind", f[0]);
			if (f[0].equals("selector")) {
				selectors.put(g.put("members", members));
				continue;
			}
			groups.put(g);
			for (Object m : members) {
				JSONObject card = sip.cards.computeIfAbsent((String) m, u -> new JSONObject());
				card.put("groupid", f[1]).put("info", card.optJSONObject("info", new JSONObject()).put("Department", f[2]));
			}
		}
	}

	private Map<String, JSONObject> list(String owner)
	{
		return lists.computeIfAbsent(owner, o -> new ConcurrentHashMap<>());
	}

	private Map<String, JSONObject> contactLists(String owner)
	{
		return contactLists.computeIfAbsent(owner, o -> new ConcurrentHashMap<>());
	}

	/** The owner's contact of another user, made when there is none. */
	private JSONObject contactOf(String owner, String userid)
	{
		JSONObject c = list(owner).get(userid);
		return c != null ? c : add(owner, userid);
	}

	/** The contact of the owner, or a shared one, with this id, else the one with this userid. */
	private JSONObject find(String owner, String id, String userid)
	{
		for (String o : new String[] {owner, ""}) {
			Map<String, JSONObject> l = list(o);
			if (id != null && l.containsKey(id))
				return l.get(id);
			if (userid != null)
				for (JSONObject c : l.values())
					if (userid.equals(c.optString("userid", null)))
						return c;
		}
		return null;
	}

	private String ownerOf(String user, JSONObject c)
	{
		return list(user).containsValue(c) ? user : "";
	}

	private List<JSONObject> all(String user)
	{
		List<JSONObject> all = new ArrayList<>(list(user).values());
		all.addAll(list("").values());
		return all;
	}

	/** A new contact of the owner: a user contact when userid is given, else a phone-book one. */
	private JSONObject add(String owner, String userid)
	{
		JSONObject c = new JSONObject().put("id", userid != null ? userid : "c" + next.incrementAndGet()).put("userid", userid);
		list(owner).put(c.getString("id"), c);
		return c;
	}

	/** A contact as the client reads it: a user contact is the user's card with the contact's status. */
	private JSONObject out(JSONObject c)
	{
		JSONObject o = new JSONObject(c.toString());
		SipService.User u = c.has("userid") ? sip.users.get(c.getString("userid")) : null;
		if (u != null) {
			JSONObject card = sip.contact(u);
			for (String key : card.keySet())
				o.put(key, card.get(key));
		}
		return o;
	}

	/** The e-mail item of an info map (its key in any case), or null. */
	private static String email(JSONObject info)
	{
		if (info != null)
			for (String key : info.keySet())
				if (key.equalsIgnoreCase("email"))
					return String.valueOf(info.get(key));
		return null;
	}

	/** Sends a push to the owner, or to every user for a shared contact. */
	private void tell(String owner, String method, JSONObject params)
	{
		if (!owner.isEmpty())
			sip.push(owner, method, params);
		else
			for (String u : sip.users.keySet())
				sip.push(u, method, params);
	}

	private static void merge(JSONObject c, JSONObject params, String... skip)
	{
		List<String> s = Arrays.asList(skip);
		for (String key : params.keySet())
			if (!s.contains(key))
				c.put(key, params.get(key));
	}

	@Override
	public synchronized void load(String user, JSONObject objects)
	{
		JSONArray contacts = new JSONArray();
		for (JSONObject c : all(user))
			contacts.put(out(c));
		objects.put("contacts", contacts).put("contactgroups", new JSONArray(contactLists(user).values()))
				.put("groups", groups).put("selectors", selectors);
	}

	@Override
	public synchronized Object call(String user, String method, JSONObject params) throws Exception
	{
		String id = params.optString("id", null);
		String userid = params.optString("userid", null);
		switch (method) {
			case "createContact": {
				String owner = params.optBoolean("shared") ? "" : user;
				JSONObject c = find(owner, id, userid);
				if (c == null)
					c = add(owner, userid);
				merge(c, params, "id", "shared", "country");
				tell(owner, "contactCreated", out(c));
				return c.getString("id");
			}
			case "updateContact":
			case "shareContact": {
				JSONObject c = find(user, id, userid);
				if (c == null)
					c = add(user, userid);
				merge(c, params, "id");
				String owner = ownerOf(user, c);
				if (method.equals("shareContact")) {
					list(owner).remove(c.getString("id"));
					list(owner = "").put(c.getString("id"), c.put("shared", true));
				}
				c.put("blocked", c.optInt("status") == 3);
				tell(owner, "contactUpdated", out(c));
				return null;
			}
			case "updateContacts":
				for (Object i : params.optJSONArray("ids", new JSONArray())) {
					JSONObject c = find(user, (String) i, null);
					if (c != null)
						c.put("status", params.optInt("status"));
				}
				return null;
			case "deleteContact":
				delete(user, find(user, id, userid));
				return null;
			case "deleteContacts":
				for (Object i : params.optJSONArray("id", new JSONArray()))
					delete(user, find(user, (String) i, null));
				return null;
			case "setContactBlocked": {
				JSONObject c = find(user, null, userid);
				String phone = params.optString("phone", null);
				if (c == null && userid == null && phone != null)
					for (JSONObject x : all(user))
						if (has(x.optJSONObject("usinfo", new JSONObject()), phone))
							c = x;
				if (c == null) {
					c = add(user, userid).put("name", params.optString("name"));
					if (userid == null && phone != null)
						c.put("usinfo", new JSONObject().put("Phone", phone));
				}
				boolean blocked = params.optBoolean("blocked");
				c.put("blocked", blocked).put("status", blocked ? 3 : c.has("userid") ? 4 : -1);
				tell(ownerOf(user, c), "contactUpdated", out(c));
				return null;
			}
			case "findContact":
				return findUsers(user, params);
			case "findContacts": {
				JSONArray found = new JSONArray();
				JSONArray tags = params.optJSONArray("tags", new JSONArray());
				for (JSONObject c : all(user))
					if (tagged(out(c), tags))
						found.put(out(c));
				for (SipService.User u : sip.users.values())
					if (!u.login().equals(user) && find(user, null, u.login()) == null && tagged(sip.contact(u), tags))
						found.put(sip.contact(u));
				return found;
			}
			case "getContact": {
				String owner = params.optString("owner", "");
				JSONObject c = find(owner.isEmpty() ? user : owner, id, userid);
				if (c != null)
					return out(c);
				SipService.User u = sip.users.get(userid != null ? userid : id != null ? id : "");
				String email = email(params.optJSONObject("usinfo")); // an address: the user whose info has it
				for (SipService.User x : sip.users.values())
					if (u == null && email != null && email.equalsIgnoreCase(email(sip.contact(x).optJSONObject("info"))))
						u = x;
				JSONObject usinfo = params.optJSONObject("usinfo", new JSONObject());
				String phone = null;
				for (String key : usinfo.keySet())
					if (phone == null && (key.toLowerCase().contains("phone") || key.toLowerCase().contains("mobile")))
						phone = String.valueOf(usinfo.get(key));
				if (u != null || id != null || userid != null || phone == null)
					return u == null ? new JSONObject() : sip.contact(u);
				// a phone number (an SMS, a call): the user's contact with it, made when there is none;
				// its userid is the number
				for (JSONObject x : all(user))
					if (has(x.optJSONObject("usinfo", new JSONObject()), phone))
						return out(x);
				c = add(user, null).put("userid", phone).put("usinfo", usinfo).put("name", params.optString("name", phone));
				return out(c);
			}
			case "exportContacts":
				return export(user, params);
			case "mergeContacts": {
				JSONObject a = find(user, params.optString("cid1", null), params.optString("cid1", null));
				JSONObject b = find(user, params.optString("cid2", null), params.optString("cid2", null));
				if (a == null || b == null || a == b)
					throw new Exception("Unknown contact");
				JSONObject to = a.optJSONObject("usinfo", new JSONObject());
				JSONObject from = b.optJSONObject("usinfo", new JSONObject());
				for (String key : from.keySet())
					if (!to.has(key))
						to.put(key, from.get(key));
				a.put("usinfo", to);
				delete(user, b);
				tell(ownerOf(user, a), "contactUpdated", out(a));
				return new JSONObject().put("userid", a.optString("userid", a.getString("id")));
			}
			case "createContactGroup":
				id = "g" + next.incrementAndGet();
				// fall through
			case "updateContactGroup":
				contactLists(user).put(id, new JSONObject().put("id", id).put("name", params.optString("name"))
						.put("members", params.optJSONArray("members", new JSONArray())));
				return id;
			case "deleteContactGroup":
				contactLists(user).remove(id);
				return null;
			case "inviteContact":
				return invite(user, params);
			case "contactAccept": {
				if (userid == null || !sip.users.containsKey(userid))
					throw new Exception("Unknown user");
				JSONObject mine = contactOf(user, userid).put("status", 4);
				JSONObject theirs = contactOf(userid, user).put("status", 4);
				String session = dialogs.computeIfAbsent(pair(user, userid), k -> sip.token());
				sip.push(userid, "contactAccepted", new JSONObject().put("userid", user).put("state", sip.state(user))
						.put("contactid", theirs.getString("id")).put("sessionid", session));
				return out(mine).put("sessionid", session).put("messageid", sip.token())
						.put("message", params.optString("message", ""));
			}
			case "contactReject":
				if (userid != null && list(user).containsKey(userid)) {
					list(user).get(userid).put("status", 3);
					list(userid).remove(user);
					sip.push(userid, "contactRejected", new JSONObject().put("userid", user));
				}
				return null;
			default:
				return SipService.NONE;
		}
	}

	private void delete(String user, JSONObject c)
	{
		if (c == null)
			return;
		String owner = ownerOf(user, c);
		list(owner).remove(c.getString("id"));
		tell(owner, "contactDeleted", new JSONObject().put("id", c.getString("id")));
	}

	/** The users whose login, name or extension contains the text {user}, from skip up to limit. */
	private JSONArray findUsers(String user, JSONObject params)
	{
		String text = params.optString("user").toLowerCase();
		int skip = params.optInt("skip", 0), limit = params.optInt("limit", Integer.MAX_VALUE), n = 0;
		JSONArray found = new JSONArray();
		for (SipService.User u : sip.users.values()) {
			JSONObject card = sip.contact(u);
			if (u.login().equals(user) || !(u.login() + " " + card.getString("name") + " " + u.ext()).toLowerCase().contains(text))
				continue;
			if (n++ >= skip && found.length() < limit) {
				JSONObject c = find(user, null, u.login());
				found.put(c == null ? card : out(c));
			}
		}
		return found;
	}

	/** Whether a value of the details, or of a list in them, equals the text. */
	private static boolean has(JSONObject details, String text)
	{
		for (String key : details.keySet()) {
			Object v = details.get(key);
			if (v instanceof JSONArray a ? a.toList().stream().anyMatch(x -> text.equals(String.valueOf(x))) : text.equals(String.valueOf(v)))
				return true;
		}
		return false;
	}

	/** Whether the contact's Tags (in info or usinfo, a list or "#a #b") hold one of the tags. */
	private static boolean tagged(JSONObject c, JSONArray tags)
	{
		for (String key : new String[] {"info", "usinfo"}) {
			Object t = c.optJSONObject(key, new JSONObject()).opt("Tags");
			List<String> words = Arrays.asList(String.valueOf(t).split("[^\\w-]+"));
			for (Object tag : tags)
				if (t != null && words.contains(String.valueOf(tag)))
					return true;
		}
		return false;
	}

	private static String pair(String a, String b)
	{
		return a.compareTo(b) < 0 ? a + " " + b : b + " " + a;
	}

	/**
	 * The inviter's contact of the invitee waits (status 2), the invitee's contact of the inviter is
	 * requested (status 1) and the invitee gets contactRequested.
	 */
	private JSONObject invite(String user, JSONObject params) throws Exception
	{
		String userid = params.optString("userid", "");
		if (!sip.users.containsKey(userid) || userid.equals(user))
			throw new Exception("Unknown user");
		String session = dialogs.computeIfAbsent(pair(user, userid), k -> sip.token());
		String message = params.optString("message", "");
		String messageid = sip.token();
		long now = System.currentTimeMillis();
		JSONObject mine = contactOf(user, userid).put("status", 2);
		JSONObject theirs = contactOf(userid, user).put("status", 1);
		sip.push(userid, "contactRequested", out(theirs).put("messageid", messageid).put("message", message)
				.put("time", now).put("sessionid", session));
		return new JSONObject().put("status", 2).put("contactid", mine.getString("id")).put("sessionid", session)
				.put("messageid", messageid).put("message", message).put("created", now);
	}

	/** exportContacts: each entry updates the contact with its id or extid or becomes a new one; answers [{id, extid}]. */
	private JSONArray export(String user, JSONObject params)
	{
		String owner = params.optBoolean("shared") ? "" : user;
		JSONArray answer = new JSONArray();
		for (Object o : params.optJSONArray("list", new JSONArray())) {
			JSONObject e = (JSONObject) o;
			String extid = e.optString("extid", null);
			JSONObject c = find(owner, e.optString("id", null), e.optString("userid", null));
			for (JSONObject x : list(owner).values())
				if (c == null && extid != null && extid.equals(x.optString("extid", null)))
					c = x;
			if (c == null)
				c = add(owner, e.optString("userid", null));
			merge(c, e, "id");
			answer.put(new JSONObject().put("id", c.getString("id")).put("extid", extid));
		}
		return answer;
	}
}
