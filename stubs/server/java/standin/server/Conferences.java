package standin.server;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the communication server's conference records (see SipService): the conferences
 * that clients report (conferenceCreated, conferenceUpdated, conferenceDeleted) and the requests on
 * them, passed on to the parties as the pushes the client reads. The owner's client mixes the
 * audio; no server-side mixer or call control is rebuilt.
 */
final class Conferences implements SipService.Area
{
	private static final class Conference
	{
		final String id, owner;
		final Set<String> parties = new LinkedHashSet<>(), speakers = new LinkedHashSet<>();
		final JSONObject options = new JSONObject();

		Conference(String id, String owner)
		{
			this.id = id;
			this.owner = owner;
		}
	}

	private final SipService sip;
	private final Map<String, Conference> conferences = new ConcurrentHashMap<>();
	private final AtomicInteger ids = new AtomicInteger();

	Conferences(SipService sip)
	{
		this.sip = sip;
	}

	public Object call(String user, String method, JSONObject p)
	{
		Conference c = conferences.get(p.optString(p.has("confid") ? "confid" : "id"));
		String party = p.optString("party");
		switch (method) {
			case "conferenceCreated": {
				c = new Conference("conf" + ids.incrementAndGet(), user);
				JSONArray parties = p.optJSONArray("parties");
				for (int i = 0; parties != null && i < parties.length(); i++)
					c.parties.add(parties.getString(i));
				c.parties.add(user);
				conferences.put(c.id, c);
				SipService.log("conference " + c.id + " of " + user + " with " + c.parties);
				push(c, user, "conferenceCreated", new JSONObject().put("id", c.id).put("owner", c.owner)
						.put("parties", new JSONArray(c.parties)));
				return c.id;
			}
			case "conferenceUpdated": // event 1 added, 2 removed, 3 left
				if (c == null)
					return null;
				if (p.optInt("event") == 1)
					c.parties.add(party);
				else
					c.parties.remove(party);
				push(c, user, "conferenceUpdated", new JSONObject().put("id", c.id).put("party", party)
						.put("event", p.optInt("event")));
				return null;
			case "conferenceDeleted":
			case "conferenceClose":
				if (c != null && conferences.remove(c.id) != null)
					push(c, user, "conferenceDeleted", new JSONObject().put("id", c.id).put("owner", c.owner));
				return null;
			case "conferenceAddParty":
			case "conferenceUpdateRequest": // the owner's client calls the party in
				if (c != null && !user.equals(c.owner))
					sip.push(c.owner, "conferenceUpdateRequest", new JSONObject().put("id", c.id).put("user", user)
							.put("party", party).put("action", p.optString("action", "add")));
				return null;
			case "conferenceDropParty":
				if (c != null && c.parties.remove(party))
					push(c, user, "conferenceUpdated", new JSONObject().put("id", c.id).put("party", party).put("event", 2));
				return null;
			case "conferenceSetSpeaker":
			case "conferenceAddSpeaker":
			case "conferenceRemoveSpeaker":
				if (c == null)
					return null;
				if (method.equals("conferenceSetSpeaker"))
					c.speakers.clear();
				if (method.equals("conferenceRemoveSpeaker"))
					c.speakers.remove(party);
				else
					c.speakers.add(party);
				push(c, user, "conferenceUpdate", new JSONObject().put("id", c.id).put("number", party)
						.put("status", c.speakers.contains(party) ? "speaker" : "listener"));
				return null;
			case "conferenceSetOptions":
				if (c != null)
					for (String key : p.keySet())
						c.options.put(key, p.get(key));
				return null;
			default:
				return SipService.NONE;
		}
	}

	/** Sends the push to every party of the conference and its owner but the sender. */
	private void push(Conference c, String sender, String method, JSONObject params)
	{
		Set<String> to = new LinkedHashSet<>(c.parties);
		to.add(c.owner);
		to.remove(sender);
		for (String userid : to)
			sip.push(userid, method, params);
	}
}
