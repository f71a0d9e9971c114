package standin.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the communication server's requests before sign-in (see StandInServer), POST
 * /&lt;method&gt; over HTTPS without credentials: findLogin, registrationRequest and
 * registrationComplete (a sign-up adds a user the registrar accepts), resetPassword, codeRequest,
 * getLoginOptions and authWithService (a terminal password for a terminal that the user let in on
 * the page the login option names, serviceLogin). The codes the server would send by e-mail go to
 * its log. It also stands in for the vendor's support host: support/getQRCodeInfo tells what file
 * it got, as the stand-in reads no QR codes.
 */
final class Accounts implements SipService.Area
{
	private final SipService sip;
	/** Sign-ups waiting for their code: code to the registrationRequest's parameters. */
	private final Map<String, JSONObject> registrations = new ConcurrentHashMap<>();
	/** Password resets waiting for their code: login to code. */
	private final Map<String, String> resets = new ConcurrentHashMap<>();
	/** Terminal ids a user let in through serviceLogin: terminal id to userid. */
	private final Map<String, String> authorized = new ConcurrentHashMap<>();

	Accounts(SipService sip)
	{
		this.sip = sip;
	}

	public Object call(String user, String method, JSONObject params)
	{
		return SipService.NONE;
	}

	public Object post(String user, String name, JSONObject params) throws Exception
	{
		String login = params.optString("login", params.optString("username"));
		switch (name) {
			case "findLogin": {
				SipService.User u = sip.users.get(login);
				return u == null ? error("Unknown login")
						: new JSONObject().put("login", u.login()).put("userid", u.login()).put("name", u.name());
			}
			case "registrationRequest": {
				if (login.isEmpty() || params.optString("passw").isEmpty())
					return new JSONObject().put("code", 2).put("message", "Login and password needed");
				if (sip.users.containsKey(login) || registrations.values().stream().anyMatch(r -> login.equals(r.optString("login"))))
					return new JSONObject().put("code", 3).put("message", "Login taken");
				String code = code();
				registrations.put(code, params);
				SipService.log("registration code for " + login + ": " + code);
				return new JSONObject().put("code", 1).put("message", "A code was sent");
			}
			case "registrationComplete": {
				JSONObject r = registrations.remove(params.optString("code"));
				if (r == null)
					return new JSONObject().put("code", 4).put("message", "Wrong code");
				String id = r.getString("login");
				int ext = 100;
				synchronized (sip.users) {
					for (SipService.User u : sip.users.values())
						ext = Math.max(ext, u.ext().matches("\\d+") ? Integer.parseInt(u.ext()) : 0);
					sip.users.put(id, new SipService.User(id, r.getString("passw"), r.optString("name", id), String.valueOf(ext + 1)));
				}
				SipService.log("signed up " + id);
				JSONObject profile = sip.contact(sip.users.get(id)).put("code", 0);
				String termid = r.optString("termid");
				return termid.isEmpty() || sip.users.containsKey(termid) ? profile : profile.put("termpass", terminal(termid, id));
			}
			case "resetPassword": {
				SipService.User u = sip.users.get(login);
				if (u == null)
					return error("Unknown login");
				if (!params.has("code")) {
					resets.put(login, code());
					SipService.log("password reset code for " + login + ": " + resets.get(login));
					return new JSONObject().put("code", 1).put("message", "A code was sent");
				}
				if (!params.optString("code").equals(resets.get(login)) || params.optString("passw").isEmpty())
					return new JSONObject().put("code", 4).put("message", "Wrong code");
				resets.remove(login);
				sip.users.put(login, new SipService.User(login, params.getString("passw"), u.name(), u.ext()));
				SipService.log("password of " + login + " reset");
				return new JSONObject().put("code", 0);
			}
			case "codeRequest": {
				for (Map.Entry<String, JSONObject> e : registrations.entrySet())
					if (login.equals(e.getValue().optString("login")))
						SipService.log("registration code for " + login + ": " + e.getKey());
				if (resets.containsKey(login))
					SipService.log("password reset code for " + login + ": " + resets.get(login));
				return registrations.values().stream().anyMatch(r -> login.equals(r.optString("login"))) || resets.containsKey(login)
						? new JSONObject().put("code", 1).put("message", "A code was sent") : error("No code is waiting for " + login);
			}
			case "getLoginOptions": {
				JSONArray services = new JSONArray();
				String page = "https://" + sip.host + ":" + sip.port + "/serviceLogin?termid="
						+ java.net.URLEncoder.encode(params.optString("termid"), "UTF-8");
				services.put(new JSONObject().put("serviceid", "password").put("name", "Password"));
				services.put(new JSONObject().put("serviceid", "browser").put("name", "Sign in in the browser").put("url", page));
				return new JSONObject().put("services", services);
			}
			case "serviceLogin": // the page of the login option, opened with the user's credentials
				if (user == null || params.optString("termid").isEmpty())
					return error("Sign in first");
				authorized.put(params.getString("termid"), user);
				SipService.log("terminal " + params.getString("termid") + " let in by " + user);
				return new JSONObject().put("username", user);
			case "authWithService": {
				String termid = params.optString("termid");
				String id = authorized.remove(termid);
				return id == null ? error("Terminal not let in") : new JSONObject().put("username", id).put("termpass", terminal(termid, id));
			}
			case "support/getQRCodeInfo": {
				Object file = params.opt("file");
				if (!(file instanceof SipService.Blob b))
					return error("No file");
				return new JSONObject().put("file", b.name()).put("size", b.data().length);
			}
			default:
				return SipService.NONE;
		}
	}

	private String terminal(String termid, String userid)
	{
		String pass = sip.token();
		sip.terminals.put(termid, new String[] {userid, pass});
		return pass;
	}

	private static String code()
	{
		return String.valueOf(100000 + new java.security.SecureRandom().nextInt(900000));
	}

	private static JSONObject error(String text)
	{
		return new JSONObject().put("error", text);
	}
}
