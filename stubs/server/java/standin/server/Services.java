package standin.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the communication server's services and extensions (see StandInServer). The
 * profile items services, fallback, emergency and custompages and loadObjects' providers come from
 * services.json beside the users file; the update files from the folder of the setting
 * standin.updates. It keeps what clients send: meetings, service contacts (a deletion is pushed
 * as serviceContactDeleted), locations for findUsers, custom information and the comments of
 * posts (customExtension with postid and comment), the channels set (setChannel, deleteChannel; listed
 * with those of services.json) and the customers' consent files (POST setCustomerConsent, GET consent?customerid=). Billing and the
 * phone-number shop answer unpaid, and connectPhoneNumber is refused: nothing is ever paid.
 */
final class Services implements SipService.Area
{
	private final SipService sip;
	private final JSONObject data;
	private final Map<String, String> meetings = new ConcurrentHashMap<>();
	private final Map<String, Map<String, JSONObject>> serviceContacts = new ConcurrentHashMap<>();
	private final Map<String, double[]> locations = new ConcurrentHashMap<>();
	private final Map<String, JSONObject> custom = new ConcurrentHashMap<>();
	private final Map<String, JSONArray> comments = new ConcurrentHashMap<>();
	private final Map<String, SipService.Blob> consents = new ConcurrentHashMap<>();

	Services(SipService sip)
	{
		this.sip = sip;
		Path file = sip.dir.resolve("services.json");
		try {
			data = Files.exists(file) ? new JSONObject(Files.readString(file)) : new JSONObject();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void profile(String user, JSONObject profile)
	{
		for (String key : new String[] {"services", "fallback", "emergency", "custompages"})
			if (data.has(key))
				profile.put(key, data.get(key));
	}

	public void load(String user, JSONObject objects)
	{
		objects.put("providers", list("providers"));
	}

	public Object call(String user, String method, JSONObject params) throws Exception
	{
		switch (method) {
			case "setSubscription": {
				JSONObject s = service(params.optString("serviceid"));
				if (!s.has("location"))
					return new JSONObject().put("status", 200);
				return new JSONObject().put("status", 303).put("location", s.getString("location"));
			}
			case "createMeeting": {
				JSONObject s = params.has("serviceid") ? service(params.optString("serviceid")) : null;
				for (Object o : list("services"))
					if (s == null && (((JSONObject) o).optInt("types") & 1024) != 0)
						s = (JSONObject) o;
				if (s == null || (s.optInt("types") & 1024) == 0 || !s.has("url"))
					throw new Exception("No meeting service");
				String url = s.getString("url");
				return new JSONObject().put("url", meetings.computeIfAbsent(params.optString("sessionid") + "/" + s.getString("serviceid"),
						k -> url + sip.token()));
			}
			case "billingExtension":
				return new JSONObject().put("method", params.optString("method")).put("paid", false).put("balance", 0);
			case "customExtension": {
				if (params.has("postid") && params.has("comment")) {
					comments.computeIfAbsent(params.getString("postid"), k -> new JSONArray()).put(new JSONObject()
							.put("userid", user).put("comment", params.get("comment")).put("time", System.currentTimeMillis()));
					return new JSONObject();
				}
				JSONObject kept = custom.computeIfAbsent(user, k -> new JSONObject());
				for (String key : params.keySet())
					kept.put(key, params.get(key));
				return kept;
			}
			case "deviceInfo":
				SipService.log("device of " + user + ": " + params);
				return null;
			case "getOffer": {
				JSONObject p = provider(params.optString("provider"));
				return new JSONObject().put("provider", p.getString("provider")).put("name", p.optString("name"))
						.put("packages", p.optJSONArray("packages")).put("paid", false);
			}
			case "getPhoneNumber": {
				JSONObject p = provider(params.optString("provider"));
				JSONObject pack = null;
				for (Object o : p.getJSONArray("packages"))
					if (((JSONObject) o).optString("package_id").equals(params.optString("package_id")))
						pack = (JSONObject) o;
				String number = params.optString("phone_number");
				if (pack == null || !p.getJSONArray("numbers").toList().contains(number))
					throw new Exception("Unknown package or number");
				return new JSONObject().put("provider", p.getString("provider")).put("package_id", pack.getString("package_id"))
						.put("phone_number", number).put("price", pack.opt("price")).put("currency", pack.opt("currency"))
						.put("paid", false);
			}
			case "connectPhoneNumber":
				provider(params.optString("provider"));
				SipService.log("connectPhoneNumber " + params.optString("phone_number") + " for " + user + " refused: not paid");
				throw new Exception("Not paid");
			case "getPhoneNumberBalance":
				return new JSONObject().put("provider", provider(params.optString("provider")).getString("provider"))
						.put("phone_number", params.optString("phone_number")).put("balance", 0).put("paid", false);
			case "checkUpdates": {
				JSONArray list = new JSONArray();
				Path dir = updates(params.has("version") ? params.getString("version") : "");
				if (dir != null && Files.isDirectory(dir))
					try (Stream<Path> files = Files.list(dir)) {
						for (Path f : files.filter(Files::isRegularFile).sorted().toList())
							list.put(new JSONObject().put("file", f.getFileName().toString())
									.put("date", Files.getLastModifiedTime(f).toMillis()));
					}
				return list;
			}
			case "getServiceContacts": {
				String id = service(params.optString("serviceid")).getString("serviceid");
				String prefix = params.optString("prefix").toLowerCase();
				long since = params.optLong("since", 0);
				JSONArray list = new JSONArray();
				for (JSONObject c : serviceContacts.getOrDefault(id, Map.of()).values()) {
					String name = c.optString("name").toLowerCase();
					if (c.getLong("ts") > since && (name.startsWith(prefix) || name.contains(" " + prefix)))
						list.put(c);
				}
				return list;
			}
			case "setServiceContact": {
				String id = service(params.optString("serviceid")).getString("serviceid");
				String cid = params.optString("id").isEmpty() ? sip.token() : params.getString("id");
				JSONObject c = new JSONObject().put("id", cid).put("name", params.optString("name"))
						.put("ts", System.currentTimeMillis());
				if (params.has("userid"))
					c.put("userid", params.get("userid"));
				if (params.has("usinfo"))
					c.put("usinfo", params.get("usinfo"));
				serviceContacts.computeIfAbsent(id, k -> new ConcurrentHashMap<>()).put(cid, c);
				return new JSONObject().put("id", cid);
			}
			case "deleteServiceContact": {
				String id = service(params.optString("serviceid")).getString("serviceid");
				if (serviceContacts.getOrDefault(id, Map.of()).remove(params.optString("id")) != null)
					for (String u : new ArrayList<>(sip.users.keySet()))
						sip.push(u, "serviceContactDeleted", new JSONObject().put("serviceid", id).put("contact_id", params.optString("id")));
				return new JSONObject();
			}
			case "getChannels": {
				JSONArray list = new JSONArray();
				int skip = params.optInt("skip", 0), limit = params.optInt("limit", Integer.MAX_VALUE);
				for (Object o : list("channels"))
					if (((JSONObject) o).optString("type").equals(params.optString("type")) && skip-- <= 0 && list.length() < limit)
						list.put(o);
				return list;
			}
			case "setChannel": { // kept with those of services.json, for every user
				JSONObject c = new JSONObject(params.toMap()).put("oid", sip.token());
				synchronized (data) {
					data.put("channels", list("channels").put(c));
				}
				return c.getString("oid");
			}
			case "deleteChannel":
				synchronized (data) {
					JSONArray channels = list("channels");
					for (int i = channels.length() - 1; i >= 0; i--)
						if (channels.getJSONObject(i).optString("oid").equals(params.optString("oid")))
							channels.remove(i);
				}
				return new JSONObject();
			case "setLocation":
				if (params.has("latitude") && params.has("longitude"))
					locations.put(user, new double[] {params.getDouble("latitude"), params.getDouble("longitude")});
				return null;
			case "findUsers": {
				double lat = params.optDouble("latitude", 0), lon = params.optDouble("longitude", 0);
				List<String> near = new ArrayList<>(locations.keySet());
				near.remove(user);
				near.sort(Comparator.comparingDouble(u -> distance(lat, lon, locations.get(u))));
				JSONArray list = new JSONArray();
				int skip = params.optInt("skip", 0), limit = params.optInt("limit", Integer.MAX_VALUE);
				for (String u : near)
					if (sip.users.containsKey(u) && skip-- <= 0 && list.length() < limit)
						list.put(sip.contact(sip.users.get(u)).put("latitude", locations.get(u)[0]).put("longitude", locations.get(u)[1])
								.put("distance", Math.round(distance(lat, lon, locations.get(u)))));
				return list;
			}
			case "getComments":
				return comments.getOrDefault(params.optString("postid"), new JSONArray());
			default:
				return SipService.NONE;
		}
	}

	public Object post(String user, String name, JSONObject params)
	{
		if (!name.equals("setCustomerConsent"))
			return SipService.NONE;
		if (user == null || !(params.opt("file") instanceof SipService.Blob file))
			return new JSONObject().put("error", "Credentials and a file needed");
		consents.put(params.optString("customerid"), file);
		SipService.log("consent of " + params.optString("customerid") + " (basis " + params.optString("basis") + ") kept from " + user);
		return new JSONObject();
	}

	public SipService.Blob get(String user, String name, String query) throws IOException
	{
		if (name.equals("consent")) {
			for (String p : query.split("&"))
				if (p.startsWith("customerid="))
					return consents.get(URLDecoder.decode(p.substring(11), StandardCharsets.UTF_8));
			return null;
		}
		if (!name.startsWith("updates/"))
			return null;
		Path file = updates(name.substring(8));
		return file == null || !Files.isRegularFile(file) ? null
				: new SipService.Blob(file.getFileName().toString(), Files.readAllBytes(file), Files.getLastModifiedTime(file).toMillis());
	}

	/** The path under the updates folder, or null when there is none or the path leaves it. */
	private Path updates(String path)
	{
		Path dir = sip.updates;
		if (dir == null)
			return null;
		dir = dir.toAbsolutePath().normalize();
		Path p = dir.resolve(path).normalize();
		return p.startsWith(dir) ? p : null;
	}

	private JSONObject service(String serviceid) throws Exception
	{
		for (Object o : list("services"))
			if (((JSONObject) o).optString("serviceid").equals(serviceid))
				return (JSONObject) o;
		throw new Exception("Unknown service " + serviceid);
	}

	private JSONObject provider(String provider) throws Exception
	{
		for (Object o : list("providers"))
			if (((JSONObject) o).optString("provider").equals(provider))
				return (JSONObject) o;
		throw new Exception("Unknown provider " + provider);
	}

	private JSONArray list(String key)
	{
		return data.optJSONArray(key) == null ? new JSONArray() : data.getJSONArray(key);
	}

	/** Kilometres between a point and a kept location (equirectangular, enough for ordering). */
	private static double distance(double lat, double lon, double[] at)
	{
		double x = Math.toRadians(at[1] - lon) * Math.cos(Math.toRadians((at[0] + lat) / 2)), y = Math.toRadians(at[0] - lat);
		return 6371 * Math.sqrt(x * x + y * y);
	}
}
