package standin.server;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the communication server's profile area (a SipService.Area): each user's own profile
 * as the user sends it (name and info on the card, settings, features, properties and what else
 * setProfile brings), the password the registrar checks, and the user's devices (its registrations).
 */
final class Profiles implements SipService.Area
{
	/** Keys of a profile that setProfile does not overwrite: the card's and the secrets. */
	private static final Set<String> CARD = Set.of("userid", "id", "name", "ext", "kind", "state", "note", "stime", "info",
			"settings", "properties", "password", "termpass", "groupid");

	private final SipService sip;
	/** Per user: settings, features, properties and further setProfile keys. */
	private final Map<String, JSONObject> profiles = new ConcurrentHashMap<>();

	Profiles(SipService sip)
	{
		this.sip = sip;
	}

	private JSONObject stored(String user)
	{
		return profiles.computeIfAbsent(user, u -> new JSONObject().put("settings", new JSONObject())
				.put("features", new JSONObject().put("CallWaiting", true)));
	}

	@Override
	public void profile(String user, JSONObject p)
	{
		JSONObject s = stored(user);
		for (String key : s.keySet())
			p.put(key, s.get(key));
	}

	@Override
	public Object call(String user, String method, JSONObject params) throws Exception
	{
		switch (method) {
			case "getProfile":
				return sip.profile(user);
			case "getUserInfo": {
				SipService.User u = sip.users.get(params.optString("userid"));
				if (u == null)
					throw new Exception("Unknown user");
				return sip.contact(u).optJSONObject("info", new JSONObject());
			}
			case "setUserInfo":
				setUserInfo(user, params);
				return null;
			case "setProfile":
				for (String key : params.keySet())
					if (!CARD.contains(key))
						stored(user).put(key, params.get(key));
				return null;
			case "setUserProperties": {
				JSONObject properties = stored(user).optJSONObject("properties", new JSONObject());
				for (String key : params.keySet())
					properties.put(key, params.get(key));
				stored(user).put("properties", properties);
				sip.push(user, "userPropertiesSet", new JSONObject().put("properties", params));
				return null;
			}
			case "setUserPassword": {
				SipService.User u = sip.users.get(user);
				if (!u.password().equals(params.optString("oldpass")))
					throw new Exception("Wrong password");
				sip.users.put(user, new SipService.User(u.login(), params.getString("password"), u.name(), u.ext()));
				SipService.log("password of " + user + " changed");
				return new JSONObject();
			}
			case "getDevices": {
				JSONArray list = new JSONArray();
				for (SipService.Link link : sip.links)
					if (user.equals(link.user))
						list.put(new JSONObject().put("id", link.termid == null ? "" : link.termid).put("state", sip.state(user))
								.put("ua", link.ua == null ? "" : link.ua));
				return list;
			}
			case "deleteUser":
				sip.dropTerminal(user, params.has("termid") ? params.getString("termid") : null);
				return new JSONObject();
			default:
				return SipService.NONE;
		}
	}

	/**
	 * The three shapes: {settings} replaces the settings; {name, info} replaces those; any other map
	 * is merged into the info (a key replacing one that differs only in case). The other users learn
	 * of a new name or info through objectUpdated.
	 */
	private void setUserInfo(String user, JSONObject params)
	{
		if (params.has("settings")) {
			stored(user).put("settings", params.getJSONObject("settings"));
			sip.push(user, "userPropertiesSet", new JSONObject().put("settings", params.getJSONObject("settings")));
			if (params.length() == 1)
				return;
		}
		JSONObject card = sip.cards.computeIfAbsent(user, u -> new JSONObject());
		if (params.has("name") || params.has("info")) {
			if (params.has("name"))
				card.put("name", params.getString("name"));
			if (params.has("info"))
				card.put("info", params.getJSONObject("info"));
		} else {
			JSONObject info = card.optJSONObject("info", new JSONObject());
			for (String key : params.keySet()) {
				info.keySet().removeIf(old -> old.equalsIgnoreCase(key));
				if (!key.equals("settings"))
					info.put(key, params.get(key));
			}
			card.put("info", info);
		}
		JSONObject c = sip.contact(sip.users.get(user));
		JSONObject push = new JSONObject().put("kind", "user").put("userid", user).put("name", c.getString("name"))
				.put("info", c.optJSONObject("info", new JSONObject()));
		for (String other : sip.users.keySet())
			if (!other.equals(user))
				sip.push(other, "objectUpdated", push);
	}
}
