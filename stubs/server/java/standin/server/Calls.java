package standin.server;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the communication server's call records, recordings and activities (see SipService).
 * It watches the calls its proxy passes on (INVITE, the answer, CANCEL, BYE, a failure) and, when
 * one ends, posts a call record (type 8) to the session of the two users: status 6 for the caller,
 * 5 for the callee (whose client shows an unanswered one as missed). setRecordingState and
 * setTranscriptionState are passed to the call's parties as pushes; nothing is recorded: files a run
 * puts in the server's file folder under records/ and transcription/ are served. Activities are
 * kept per contact; the tags and activity subjects come from stubs/server/activities.txt.
 */
final class Calls implements SipService.Area
{
	/** A call the proxy passed on, by its Call-ID; answered is the time of the answer (0: none yet). */
	private static final class Call
	{
		final String caller, called;
		long answered;
		boolean recorded, transcribed;

		Call(String caller, String called)
		{
			this.caller = caller;
			this.called = called;
		}
	}

	private final SipService sip;
	private final Map<String, Call> calls = new LinkedHashMap<>();
	private final Map<String, JSONObject> activities = new LinkedHashMap<>();
	private final List<String> tags = new ArrayList<>();
	private final List<String[]> subjects = new ArrayList<>(); // {category, name}

	Calls(SipService sip)
	{
		this.sip = sip;
		for (String[] f : sip.data("activities.txt", 2))
			if (f[0].equals("tag"))
				tags.add(f[1]);
			else if (f[0].equals("subject") && f.length == 3)
				subjects.add(new String[] {f[1], f[2]});
	}

	/**
	 * Called by the proxy with each request it passed on (from, to: the users) and each response
	 * (from and to null).
	 */
	synchronized void seen(String from, String to, SipMessage m)
	{
		String id = m.get("Call-ID"), method = m.method();
		Call c = calls.get(id);
		if (m.isRequest()) {
			if (method.equals("INVITE") && c == null && from != null && sip.users.containsKey(to)
					&& SipMessage.param(m.get("To"), "tag") == null)
				calls.put(id, new Call(from, to));
			else if (method.equals("CANCEL") && c != null && c.answered == 0)
				end(id, 19);
			else if (method.equals("BYE"))
				end(id, 16);
		} else if (method.equals("INVITE") && c != null && c.answered == 0) {
			int status = m.status();
			if (status >= 200 && status < 300)
				c.answered = System.currentTimeMillis();
			else if (status >= 300)
				end(id, status == 486 || status == 600 ? 17 : status == 603 || status == 403 ? 21 : status == 404 ? 1
						: status == 480 ? 18 : 19);
		}
	}

	/** Ends a call with the given cause (Q.850) and posts its record to both parties. */
	private void end(String id, int cause)
	{
		Call c = calls.remove(id);
		if (c == null)
			return;
		int duration = c.answered == 0 ? 0 : (int) ((System.currentTimeMillis() - c.answered + 999) / 1000);
		JSONObject m = new JSONObject().put("id", sip.token()).put("orig", c.caller).put("type", 8);
		JSONObject content = new JSONObject().put("caller", sip.users.get(c.caller).ext())
				.put("called", sip.users.get(c.called).ext()).put("duration", duration).put("cause", cause);
		if (c.recorded)
			content.put("file", "records/" + m.getString("id") + ".wav");
		if (c.transcribed)
			content.put("transcription", "transcription/" + m.getString("id") + ".txt");
		m.put("content", content.toString());
		Sessions sessions = null;
		for (SipService.Area a : sip.areas)
			if (a instanceof Sessions s)
				sessions = s;
		Map<String, Integer> status = new LinkedHashMap<>();
		status.put(c.caller, 6);
		status.put(c.called, 5);
		sessions.post(sessions.between(c.caller, c.called, true), m, status);
		SipService.log("call record " + c.caller + " -> " + c.called + " " + content);
	}

	public synchronized Object call(String user, String method, JSONObject p) throws Exception
	{
		long now = System.currentTimeMillis();
		switch (method) {
			case "searchCalls": { // the call records among the messages the user finds
				JSONArray list = new JSONArray();
				for (SipService.Area a : sip.areas)
					if (a instanceof Sessions s)
						for (Object o : (JSONArray) s.call(user, "searchMessages", new JSONObject().put("text", p.optString("text"))))
							if (((JSONObject) o).getInt("type") == 8)
								list.put(o);
				return list;
			}
			case "setRecordingState":
			case "setTranscriptionState": {
				boolean rec = method.equals("setRecordingState"), on = p.optBoolean(rec ? "rec" : "state");
				Call c = null;
				for (Call x : calls.values())
					if (x.caller.equals(user) || x.called.equals(user))
						c = x;
				if (c == null)
					return null;
				if (rec)
					c.recorded |= on;
				else
					c.transcribed |= on;
				for (String u : List.of(c.caller, c.called))
					sip.push(u, rec ? "voiceRecording" : "voiceTranscription", new JSONObject().put(rec ? "rec" : "state", on));
				return null;
			}
			case "getTags":
				return new JSONArray(tags);
			case "getActivitySubjects": {
				JSONArray list = new JSONArray();
				for (String[] s : subjects)
					if (!p.has("category") || s[0].equals(String.valueOf(p.opt("category"))))
						list.put(s[1]);
				return list;
			}
			case "createActivity": {
				JSONObject a = new JSONObject().put("id", sip.token()).put("userid", p.getString("userid")).put("owner", user)
						.put("type", "comment").put("comment", p.optString("comment")).put("timestart", now).put("updated", now);
				if (p.has("timedue"))
					a.put("timedue", p.getLong("timedue"));
				activities.put(a.getString("id"), a);
				return new JSONObject().put("id", a.getString("id")).put("timestart", now);
			}
			case "getActivities": { // those of the contact changed since the time given
				JSONArray list = new JSONArray();
				for (JSONObject a : activities.values())
					if (a.getString("userid").equals(p.optString("userid")) && a.getLong("updated") >= p.optLong("since"))
						list.put(a);
				return list;
			}
			case "updateActivity": {
				JSONObject a = activities.get(p.optString("id"));
				if (a != null) {
					for (String key : new String[] {"subject", "comment", "timedue", "timestop"})
						if (p.has(key) && !p.isNull(key))
							a.put(key, p.get(key));
					a.put("updated", now);
				}
				return null;
			}
			default:
				return SipService.NONE;
		}
	}

	/** Serves records/NAME and transcription/NAME from the server's file folder. */
	public SipService.Blob get(String user, String name, String query) throws IOException
	{
		if (!name.startsWith("records/") && !name.startsWith("transcription/") || sip.files == null)
			return null;
		Path file = sip.files.resolve(name).normalize();
		return !file.startsWith(sip.files) || !Files.isRegularFile(file) ? null
				: new SipService.Blob(file.getFileName().toString(), Files.readAllBytes(file), Files.getLastModifiedTime(file).toMillis());
	}
}
