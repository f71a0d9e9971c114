package standin.server;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the communication server's file storage (a SipService.Area): the files each user
 * has uploaded over HTTPS (kept by StandInServer in its file folder as "U-R"), listed by getFiles
 * and removed by deleteFile and deleteFiles. An uploaded or deleted own avatar ($AVATAR$) puts
 * its time on the user's card (imgdate) and is told to the others by the push imageChanged.
 */
final class Storage implements SipService.Area
{
	private static final String AVATAR = "$AVATAR$";

	private final SipService sip;
	/** Per user the resources uploaded, in the order of their first upload. */
	private final Map<String, Set<String>> uploads = new LinkedHashMap<>();

	Storage(SipService sip)
	{
		this.sip = sip;
	}

	public synchronized void put(String user, String name)
	{
		uploads.computeIfAbsent(user, u -> new LinkedHashSet<>()).add(name);
		if (name.equals(AVATAR))
			avatarChanged(user, System.currentTimeMillis());
	}

	public synchronized Object call(String user, String method, JSONObject p) throws Exception
	{
		switch (method) {
			case "getFiles": { // the user's files ("*": everyone's), whose names hold a filter; not $...$ nor in folders
				String who = p.optString("userid", "*");
				JSONArray filters = p.optJSONArray("filters");
				JSONArray list = new JSONArray();
				for (Map.Entry<String, Set<String>> e : uploads.entrySet())
					for (String name : e.getValue()) {
						Path file = file(e.getKey(), name);
						if ((who.equals("*") || who.equals(e.getKey())) && listed(name) && matches(name, filters)
								&& Files.exists(file))
							list.put(new JSONObject().put("id", name).put("owner", e.getKey()).put("size", Files.size(file))
									.put("time", Files.getLastModifiedTime(file).toMillis()));
					}
				return list;
			}
			case "deleteFile": { // id: R or "U-R" of one of the user's own files
				String id = p.optString("id");
				Set<String> own = uploads.getOrDefault(user, Set.of());
				if (!own.contains(id) && id.startsWith(user + "-"))
					id = id.substring(user.length() + 1);
				delete(user, id);
				return null;
			}
			case "deleteFiles":
				for (String name : new ArrayList<>(uploads.getOrDefault(user, Set.of())))
					if (listed(name))
						delete(user, name);
				return null;
			default:
				return SipService.NONE;
		}
	}

	private void delete(String user, String name) throws IOException
	{
		Set<String> own = uploads.get(user);
		if (own == null || !own.remove(name))
			return;
		Files.deleteIfExists(file(user, name));
		SipService.log("deleted " + user + "-" + name);
		if (name.equals(AVATAR))
			avatarChanged(user, 0);
	}

	/** Puts the time of the user's avatar on the card (none for 0) and tells the others. */
	private void avatarChanged(String user, long time)
	{
		JSONObject card = sip.cards.computeIfAbsent(user, u -> new JSONObject());
		if (time > 0)
			card.put("imgdate", time);
		else
			card.remove("imgdate");
		for (String other : new ArrayList<>(sip.users.keySet()))
			if (!other.equals(user))
				sip.push(other, "imageChanged", new JSONObject().put("userid", user));
	}

	private Path file(String user, String name)
	{
		return sip.files.resolve(URLEncoder.encode(user + "-" + name, StandardCharsets.UTF_8));
	}

	/** Whether getFiles lists the resource: not the avatar or greeting ($...$), nor one in a folder (bugreport/...). */
	private static boolean listed(String name)
	{
		return !name.startsWith("$") && !name.contains("/");
	}

	private static boolean matches(String name, JSONArray filters)
	{
		if (filters == null || filters.isEmpty())
			return true;
		for (Object f : filters)
			if (name.toLowerCase().contains(String.valueOf(f).toLowerCase()))
				return true;
		return false;
	}
}
