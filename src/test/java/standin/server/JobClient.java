package standin.server;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import com.smile.telephony.video.VideoCapability;

import smile.cti.client.Activity;
import com.smile.mail.MimeMessageParser;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimePart;

import smile.cti.client.ClientConnector;
import smile.cti.client.ClientEventListener;
import smile.cti.client.CloudFile;
import smile.cti.client.ContactEventListener;
import smile.cti.client.ContactGroup;
import smile.cti.client.ContactInfo;
import smile.cti.client.EmailInfo;
import smile.cti.client.FileInfo;
import smile.cti.client.FileTransferListener;
import smile.cti.client.LineEventListener;
import smile.cti.client.LineInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionEventListener;
import smile.cti.client.SessionInfo;
import smile.cti.phone.DeviceListener;
import smile.cti.phone.video.DisplayPane;
import smile.cti.client.ServiceContactsListener;
import smile.cti.client.SessionInfo;
import smile.cti.phone.DeviceListener;
import smile.util.RedirectionException;

/**
 * The job tests' client, run in a child JVM the way a user interface runs the library: it signs in
 * through ClientConnector.getInstance, hands in a DeviceListener, a LineEventListener on each line
 * and a ContactEventListener on each contact, runs the steps of its arguments in order and prints
 * what it saw ("seen ..." lines).
 *
 * <p>Arguments: mode (0, 1 or 2), server address, login, password, then one step an argument, its
 * words separated by spaces. "await TEXT" waits (30 s) for a line printed after the previous await
 * that contains TEXT; a step that fails prints "step failed: ..." and the client exits with 1. The
 * client signs in before the first step, unless a step is "signin" or "init" (it signs in there),
 * "incoming-call ..." (the pushed call signs it in with stored credentials) or "no-signin" (it never
 * does): the steps before are requests before sign-in. -Djob.save=true stores the password at sign-in.
 */
public class JobClient implements ClientEventListener, LineEventListener, DeviceListener, ServiceContactsListener,
		ContactEventListener {
	private static final List<String> seen = new ArrayList<>();
	private static int awaited;
	private static ClientConnector client;
	private static SessionInfo session; // the session the chat steps work on
	private static MessageInfo request; // the chat request the channel steps work on
	private static JobClient listener;
	private static String[] login;
	private static List options;
	private static MessageInfo received; // the last message received, and its session
	private static SessionInfo receivedIn;
	private static String oid; // the e-mail channel set last

	public static void main(String[] args) {
		int code = 1;
		try {
			client = args[0].equals("0") ? ClientConnector.getInstance("jobs")
					: ClientConnector.getInstance("jobs", args[0].equals("2") ? "p" : "k");
			client.setServerAddress(args[1]);
			client.setTerminalId(System.getProperty("job.terminal", args[2] + "-terminal"));
			listener = new JobClient();
			client.setClientEventListener(listener);
			client.getPhoneDevice().setDeviceListener(listener);
			login = args;
			List<String> steps = List.of(args).subList(4, args.length);
			if (!steps.contains("signin") && !steps.contains("init") && !steps.contains("no-signin")
					&& steps.stream().noneMatch(s -> s.startsWith("incoming-call ")))
				signIn();
			for (int i = 4; i < args.length; i++) {
				print("step " + args[i]);
				step(args[i].split(" ", 2));
			}
			code = 0;
		} catch (Throwable e) {
			print("step failed: " + e);
			e.printStackTrace(System.out);
		}
		if (client != null)
			client.signOut(false);
		System.exit(code);
	}

	private static void signIn() throws Exception {
		if (!client.signIn(login[2], login[3].toCharArray(), null, Boolean.getBoolean("job.save")))
			throw new IllegalStateException("signIn failed");
		signedIn();
	}

	private static void signedIn() throws Exception {
		await("initOk");
		for (LineInfo line : client.getLines())
			line.addLineEventListener(listener);
		for (ContactInfo contact : client.getContacts())
			contact.addListener(listener);
	}

	private static void step(String[] s) throws Exception {
		String arg = s.length > 1 ? s[1] : "";
		String[] w = arg.split(" ");
		switch (s[0]) {
			case "signin": signIn(); break;
			case "no-signin": break;
			case "init": print("init " + client.init(false)); signedIn(); break;
			case "find-login": print("findLogin " + client.findLogin(arg)); break;
			case "signup": // key=value ...
				Map<String, String> map = new HashMap<>();
				for (String kv : w) map.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
				print("signUp " + client.signUp(map));
				break;
			case "signup-code": // the code from the first line of the standard input
				print("signUp " + client.signUp(new HashMap<>(Map.of("code", new BufferedReader(new InputStreamReader(System.in)).readLine()))));
				break;
			case "login-options": options = client.getLoginOptions(login[1]); print("loginOptions " + options); break;
			case "browse": browse(w[0], w[1]); break;
			case "auth-with-service": client.authWithService(login[1]); print("authWithService done"); break;
			case "qrcode": print("qrcode " + client.getQRCodeInfo(new File(arg))); break;
			case "services":
				print("services " + client.getServices().size() + " meetings " + client.getMeetingServices() + " calendars "
						+ client.getCalendarServices() + " storage " + client.getStotrageServices());
				break;
			case "subscribe":
				try {
					client.setSubscription(arg);
					print("subscribed " + arg);
				} catch (RedirectionException e) {
					print("redirected to " + e.getLocation());
				}
				break;
			case "meeting": print("meeting " + client.createMeeting(client.getSession(contact(arg)), (String) client.getMeetingServices().get(0))); break;
			case "updates": // DIR: checks and loads the updates into DIR
				List<String> files = client.checkUpdates(new File(arg));
				print("updates " + files + " loaded " + client.loadUpdates(files, new File(arg), null));
				break;
			case "service-contact": // SERVICEID USERID: sets the contact in the writable services and lists the service
				client.setServiceContact(contact(w[1]));
				List<String> names = new ArrayList<>();
				for (ContactInfo c : client.getServiceContacts(w[0], null, listener)) names.add(c.getName());
				print("serviceContacts " + names);
				break;
			case "connect-number": // PROVIDER NUMBER PACKAGE CODE
				try {
					print("connected " + client.connectPhoneNumber(w[0], w[1], w[2], w[3]));
				} catch (Exception e) {
					print("refused " + e.getMessage());
				}
				break;
			case "await": await(arg); break;
			case "sleep": Thread.sleep(Long.parseLong(arg)); break;
			case "call": client.makeCall(arg); break;
			case "call-contact": client.makeCall(contact(arg)); break;
			case "call-session": client.makeCall(client.getSession(contact(arg)), false); break;
			case "answer": client.answerCall(line(2), false); break;
			case "drop": client.dropCall(line(-1)); break;
			case "digits": for (char c : arg.toCharArray()) client.sendDigit(c); break;
			case "hold": client.holdCall(); break;
			case "resume": client.resumeCall(); break;
			case "transfer": client.transferCall(arg); break;
			case "tone": client.playTone(arg); break;
			case "call-waiting": client.callWaiting(); break;
			case "play": print("played " + client.playFile(new File(arg), 0, 10, null)); break;
			case "record": record(arg); break;
			case "mute":
				client.setMute(Boolean.parseBoolean(arg));
				print("mute " + client.getMute());
				break;
			case "levels": // playback ring record
				String[] l = arg.split(" ");
				client.setPlaybackLevel(Float.parseFloat(l[0]));
				client.setRingLevel(Float.parseFloat(l[1]));
				client.setRecordLevel(Float.parseFloat(l[2]));
				print("levels " + client.getPlaybackLevel() + " " + client.getRingLevel() + " " + client.getRecordLevel());
				break;
			case "channels": // playback capture paging
				String[] c = arg.split(",");
				for (int i = 0; i < 3; i++) {
					try {
						if (i == 0) client.setAudioPlaybackChannel(c[0]);
						else if (i == 1) client.setAudioCaptureChannel(c[1]);
						else client.setAudioPagingChannel(c[2]);
					} catch (Exception e) {
						print("refused " + e.getMessage());
					}
				}
				print("channels " + client.getAudioPlaybackChannel() + "," + client.getAudioCaptureChannel() + ","
						+ client.getAudioPagingChannel());
				break;
			case "video-setup": // camera in landscape, the local view and the far picture on counting panes
				print("camera formats " + client.getCameraFormats(null));
				print("capture " + client.setCaptureChannel(null, true));
				client.setLocalView(new Pane("local"));
				client.setDisplayChannel(new Pane("remote"));
				break;
			case "video-codec": // offer only this codec (VideoCapability's numbers: 1 is H.263)
				client.getPhoneDevice().setVideoCapabilities(
						new java.util.Vector<>(List.of(VideoCapability.getDefaultCapabilities(Integer.parseInt(arg)))));
				break;
			case "video-call": client.makeVideoCall(arg); break;
			case "answer-video": client.answerCall(line(2), true); break;
			case "desktop": client.getPhoneDevice().setShowDesktop(Boolean.parseBoolean(arg)); break;
			case "conference": client.joinToConference(contact(arg)); break;
			case "conference-drop": client.dropFromConference(contact(arg)); break;
			case "conference-owner": print("conference owner " + client.isConferenceOwner()); break;
			case "conference-request": // conferenceAddParty of the conference of the first line in one
				for (LineInfo line : client.getLines())
					if (line.getConferenceId() != null) {
						client.conferenceAddParty(line.getConferenceId(), arg);
						break;
					}
				break;
			case "settings": // KEY=true|false,... as a settings screen hands them in
				Map<String, Object> settings = new java.util.HashMap<>();
				for (String kv : arg.split(","))
					settings.put(kv.substring(0, kv.indexOf('=')), Boolean.valueOf(kv.substring(kv.indexOf('=') + 1)));
				client.setProperties(settings);
				break;
			case "local-view": // FORMAT: the first camera at that format, shown in the local view alone
				print("camera formats " + client.getCameraFormats(null));
				client.setLocalView(new Pane("local"));
				client.setCaptureChannel(null, arg, "512");
				client.setVideoMode(0);
				client.setCapturing(true);
				break;
			case "frames": // NAME: how many frames that pane has shown, and whether they changed
				Pane pane = panes.get(arg);
				print(arg + " shown " + pane.frames + (pane.moving ? " moving" : ""));
				break;
			case "group": // contacts,separated name
				session = client.createSession(contacts(arg.split(" ")[0]), arg.split(" ")[1]);
				print("group " + about(session));
				break;
			case "chat": session = client.getSession(contact(arg)); break;
			case "add": client.updateSession(session, 1, contacts(arg), false); break;
			case "remove": client.updateSession(session, 2, contacts(arg), false); break;
			case "rename":
				session.setName(arg);
				client.updateSession(session, -1, null, false);
				break;
			case "send": client.sendMessage(arg, session); break;
			case "send-to": // userid text
				client.sendMessage(arg.substring(arg.indexOf(' ') + 1), contact(arg.split(" ")[0]));
				session = client.getSession(contact(arg.split(" ")[0]));
				break;
			case "listen": session.addSessionEventListener(new SessionEventListener() {
				public void sessionEvent(int event, SessionInfo s) {}
				public void messagesLoaded(List<MessageInfo> list, SessionInfo s) {}
				public void messageReceived(MessageInfo m, SessionInfo s) {}
				public void messageUpdated(MessageInfo m, SessionInfo s) { seen("updated", about(m)); }
				public void messageRemoved(MessageInfo m, SessionInfo s) {}
			}); break;
			case "read": client.sendRead(session); break;
			case "edit": // the last message this client sent gets the text
				MessageInfo last = lastSent();
				last.setContent(arg, last.getType());
				client.updateMessage(session, last);
				break;
			case "delete": client.deleteMessage(session, lastSent()); break;
			case "history":
				for (MessageInfo m : client.getMessages(session))
					print("history " + m.getSenderId() + " " + about(m));
				break;
			case "find":
				for (MessageInfo m : client.findMessages(session, new HashMap<>(Map.of("find", arg))))
					print("found " + about(m));
				break;
			case "search":
				for (Object o : client.findInChatsExt(arg))
					print("search " + o + ": " + about(((SessionInfo) o).getFirstMessage()));
				break;
			// own profile, presence, settings, devices
			case "set-name":
				ContactInfo me = client.getUserInfo(false);
				me.setName(arg);
				client.setUserInfo(me, false);
				break;
			case "update-info": client.updateUserInfo(new HashMap<>(Map.of(arg.split("=")[0], arg.split("=")[1]))); break;
			case "profile": print("profile " + describe(client.getUserInfo(true))); break;
			case "state": client.setState(Integer.parseInt(arg.split(" ", 2)[0]), arg.split(" ", 2)[1]); break;
			case "set-options": client.setOptions(new HashMap<>(Map.of(arg.split("=")[0], Boolean.valueOf(arg.split("=")[1])))); break;
			case "options": print("options " + client.getOptions()); break;
			case "property":
				client.setProperty(arg.split("=")[0], arg.split("=")[1]);
				print("property " + arg.split("=")[0] + " " + client.getProperty(arg.split("=")[0]));
				break;
			case "password": client.changePassword(arg.split(" ")[0], arg.split(" ")[1]); break;
			case "devices": print("devices " + client.getDevices()); break;
			case "delete-device": client.deleteDevice(arg); break;
			// contacts and contact lists
			case "invite": print("invited " + client.inviteContact(known(arg.split(" ", 2)[0]), arg.split(" ", 2)[1])); break;
			case "accept": client.sendContactAccept(arg.split(" ", 2)[0], arg.split(" ", 2)[1]); break;
			case "reject": client.sendContactReject(arg); break;
			case "create-contact": // name;number
				ContactInfo entry = ContactInfo.createContact(null);
				entry.setName(arg.split(";")[0]);
				entry.addCustomDetail("Phone", arg.split(";")[1]);
				client.createContact(entry, false);
				break;
			case "by-number": print("by number " + describe(client.findContactByPhoneNumber(arg))); break;
			case "by-userid": print("by userid " + describe(client.findContactByUserId(arg))); break;
			case "rename-contact": // number;name
				ContactInfo renamed = client.findContactByPhoneNumber(arg.split(";")[0]);
				renamed.setName(arg.split(";")[1]);
				client.setContactInfo(renamed, false);
				break;
			case "share": client.shareContact(client.findContactByPhoneNumber(arg)); break;
			case "delete-contact": client.deleteContact(client.findContactByPhoneNumber(arg)); break;
			case "block": client.blockContact(contact(arg)); break;
			case "unblock": client.unblockContact(contact(arg)); break;
			case "blocked": print("blocked " + describe(client.getBlockedContacts())); break;
			case "create-list": client.createContactList(arg.split(";")[0], members(arg)); break;
			case "update-list": // old name;new name;members
				client.updateContactList(client.getContactListId(arg.split(";")[0]), arg.split(";")[1], members(arg.substring(arg.indexOf(';') + 1)));
				break;
			case "delete-list": client.deleteContactList(client.getContactListId(arg)); break;
			case "lists":
				for (Object name : client.getContactListNames())
					print("list " + name + " " + client.getContactList((String) name));
				print("lists " + client.getContactListNames().size());
				break;
			case "speed-dial": print("speed dial " + describe(client.setSpeedDialContact(arg.split(";")[0], arg.split(";")[1]))); break;
			case "upload": // name;number
				ContactInfo local = ContactInfo.createContact("local-" + arg.split(";")[1]);
				local.setName(arg.split(";")[0]);
				local.addCustomDetail("Phone", arg.split(";")[1]);
				client.uploadContacts(new ArrayList<>(List.of(local)), true);
				break;
			case "reload": client.reloadObjects(); break;
			case "pbx-group": print("group " + client.getGroup(arg).getName() + " " + client.getGroup(arg).getMembers()); break;
			case "pickup": // the PBX feature calls: pickup, bargein or monitor USER
				ContactInfo party = contact(arg.split(" ")[1]);
				switch (arg.split(" ")[0]) {
					case "pickup": print("can pickup " + client.canPickup(party)); client.callPickup(party); break;
					case "bargein": print("can bargein " + client.canBargein(party)); client.callBargein(party); break;
					default: print("can monitor " + client.canMonitor(party)); client.callMonitor(party);
				}
				break;
			// trunks, SIP accounts, SMS and MMS
			case "trunks":
				print("trunks " + client.getTrunks().stream().map(t -> ((Map) t).get("name") + " " + ((Map) t).get("state"))
						.collect(Collectors.toList()) + " sip " + client.getSIPTrunks() + " default " + client.getDefaultSIPTrunk()
						+ " sms " + client.getSIPTrunksForSMS() + " mms " + client.getSIPTrunksForMMS() + " can " + client.canSendSMS()
						+ "," + client.canSendMMS());
				break;
			case "trunks-for": // NUMBER
				print("trunks for " + arg + " " + client.getTrunks(arg) + " name " + client.getTrunkName(arg, true) + " enabled "
						+ client.isTrunkEnabled(arg));
				break;
			case "default-trunk": client.setDefaultSIPTrunk(arg); break;
			case "sip-account": // key=value ...
				Map<String, Object> account = new HashMap<>();
				for (String kv : w) account.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
				print("sip account " + client.setSIPAccount(account).get("oid"));
				break;
			case "sip-accounts": print("sip accounts " + client.getSIPAccounts().stream().map(t -> t.get("name")).collect(Collectors.toList())); break;
			case "sip-account-state": client.setSIPAccountState(oid(w[0]), Integer.parseInt(w[1])); break;
			case "delete-sip-account": client.deleteSIPAccount(oid(arg)); break;
			case "sip-credentials": print("sip credentials " + client.getSIPCredentials(Boolean.parseBoolean(arg)).keySet()); break;
			case "sms": // NUMBER TEXT
				session = client.sendSMS(w[0], arg.substring(arg.indexOf(' ') + 1), null);
				print("sms session " + session.getSessionId());
				break;
			case "mms": session = client.sendMMS(w[0], new File(w[1]), null); break;
			case "sms-session": print("sms session " + client.getSessionForSMS(arg).getSessionId()); break;
			case "listen-sms": session.addSessionEventListener(new SessionEventListener() {
				public void sessionEvent(int event, SessionInfo s) {}
				public void messagesLoaded(List<MessageInfo> list, SessionInfo s) {}
				public void messageReceived(MessageInfo m, SessionInfo s) {}
				public void messageUpdated(MessageInfo m, SessionInfo s) { seen("sms updated", s.getSessionId(), about(m)); }
				public void messageRemoved(MessageInfo m, SessionInfo s) {}
			}); break;
			case "call-trunk": client.makeCall(w[0], w[1]); break; // NUMBER TRUNK
			case "sip-call": client.makeSIPCall(w[0], w[1]); break; // URI TRUNK
			case "sip-device": print("sip device " + client.hasSIPDevice() + " " + client.getSIPDevice()); break;
			// the push entry points of a mobile app
			case "token": client.setDeviceToken(w[0], w[1], Integer.parseInt(w[2])); break; // SERVICE TOKEN TYPE
			case "app-state": client.applicationStateChanged(Boolean.parseBoolean(arg)); break;
			case "wake-up": client.onWakeUp(); break;
			case "network-changed": client.networkConnectionChanged(); break;
			case "reconnect": client.reconnect(); break;
			case "exit": System.exit(0); break; // ended without signing out, as a system ends a mobile app
			case "incoming-call": // NUMBER NAME: a pushed call wakes the client, which signs in with its stored credentials
				for (LineInfo line : client.getLines())
					line.addLineEventListener(listener);
				print("lines " + client.getLines().size());
				client.setIncomingCall(new HashMap<>(Map.of("number", w[0], "name", arg.substring(arg.indexOf(' ') + 1))), false);
				int ringing = awaited; // the line rings before initOk: later steps await it
				await("initOk");
				awaited = ringing;
				break;
			case "incoming-message": // the JSON of a pushed message
				Map<String, Object> pushed = new org.json.JSONObject(arg).toMap();
				client.setIncomingMessage((String) pushed.get("content"), pushed);
				break;
			case "push-call": client.makePushCall(client.getSession(contact(arg))); break;
			case "departments": print("departments " + new TreeSet<>(client.getDepartments()) + " " + describe(client.getDepartmentUsers())); break;
			// channel chat requests
			case "channel-write": // channel name;text: written to a channel getChannels lists
				for (ContactInfo ch : client.getChannels(-1, 0))
					if (ch.getName().equals(arg.split(";")[0]))
						session = client.getSession(ch);
				client.sendMessage(arg.split(";", 2)[1], session);
				break;
			case "queue": // filter
				print("channels " + client.getChannelSessions(arg) + " queue " + client.getMessageQueue(arg).stream()
						.map(m -> m.getSenderId() + " " + about(m)).collect(Collectors.toList()));
				break;
			case "take-request": // filter: accepts the latest request in the first channel session it matches
				for (MessageInfo m : client.getChannelSessions(arg).get(0).getMessages())
					if ((m.getCode() & 32) != 0) request = m;
				print("request " + about(client.getChatRequest(request)));
				try {
					session = client.acceptChatRequest(request);
					print("accepted " + about(session) + " messages " + session.getMessages().size());
				} catch (Exception e) {
					print("accept refused " + e.getMessage());
				}
				break;
			case "request-session": // and the external chats, where an accepted request is
				print("request session " + about(client.getActivitySession(request)) + " external "
						+ client.getExternalSessions(0, "").stream().map(JobClient::about).collect(Collectors.toList()));
				break;
			case "hand-on": client.transferSession(session, contact(arg)); break;
			// call history, recordings, activities
			case "call-history": // getCalls(""): each session with its last call
				List<SessionInfo> history = client.getCalls("");
				for (SessionInfo h : history) print("call history " + h + ": " + about(h.getFirstMessage()));
				print("call history " + history.size());
				break;
			case "find-calls": for (Object o : client.findInCallsExt(arg)) print("found call " + o + ": " + about(((SessionInfo) o).getFirstMessage())); break;
			case "remove-call-history": client.removeCallHistory(client.getSession(contact(arg)).getSessionId()); break;
			case "record-call": client.setRecordingState(Boolean.parseBoolean(arg)); break;
			case "transcribe-call": client.setTranscriptionState(Boolean.parseBoolean(arg)); break;
			case "get-record": client.getRecord(arg, new FileTransferListener() {
				public void transferStarted(FileInfo f) {}
				public void transferProgress(FileInfo f) {}
				public void transferEnded(FileInfo f) { print("record ended " + f.getFile() + " " + f.getErrorMessage()); }
			}); break;
			case "activity-lists": print("tags " + client.getTags() + " subjects " + client.getActivitySubjects(1)); break;
			case "activity-create": client.createActivity(contact(w[0]), "task", arg.substring(arg.indexOf(' ') + 1), 0); break;
			case "activities": // USERID: getActivities, then the contact's activities
				client.getActivities(contact(arg));
				for (Activity a : contact(arg).getActivities())
					print("activity " + a.getType() + " " + a.getComment() + " owner " + a.getOwnerName() + (a.getTimestop() > 0 ? " closed" : " open"));
				break;
			case "activity-close": client.closeActivity(contact(arg).getActivities().get(0)); break;
			// files, avatars and e-mail
			case "send-file": client.sendFile(new File(arg), session, 0); break;
			case "share-file": client.shareFile(arg, session); break;
			case "voice-message": client.sendVoiceMessage(new File(arg), session, 0, null); break;
			case "load-file": print("loaded " + digest(load((FileInfo) received))); break;
			case "files": // USER or all
				for (Object f : client.getFiles(arg.isEmpty() ? null : arg, null))
					print("file " + f + " of " + ((CloudFile) f).getOwner() + " " + ((File) f).length() + " bytes");
				break;
			case "delete-file": // NAME: one of the own files getFiles lists
				for (Object f : client.getFiles(client.getUserId(), null))
					if (f.toString().equals(arg)) client.deleteFile((File) f);
				break;
			case "avatar": // FILE: the own picture, uploaded with the profile
				ContactInfo self = client.getUserInfo(false);
				client.setAvatar(self, new File(arg));
				client.setUserInfo(self, true);
				break;
			case "avatar-of": client.loadAvatar(contact(arg)); print("avatar of " + arg + " " + digest(client.getAvatar(contact(arg)))); break;
			case "session-image":
				client.setAvatar(session, new File(arg));
				client.updateSession(session, -1, null, true);
				break;
			case "session-image-of": print("session image " + digest(client.getAvatar(session))); break;
			case "voicemail-prompt": // FILE: set, read back, deleted, read again
				client.setVoicemailPrompt(new File(arg));
				print("prompt " + digest(client.getVoicemailPrompt()));
				client.deleteVoicemailPrompt();
				print("prompt after delete " + digest(client.getVoicemailPrompt()));
				break;
			case "mail-channel": // name username
				print("channel set " + (oid = client.setEmailChannel(new HashMap<>(Map.of("name", w[0], "username", w[1], "enabled", true)))));
				break;
			case "mail-channels": print("channels " + client.getEmailChannels().stream().map(m -> ((Map) m).get("name")).collect(Collectors.toList())); break;
			case "delete-mail-channel": client.deleteEmailChannel(oid); break;
			case "signature": // address [text to set]
				if (w.length > 1) client.setEmailSignature(w[0], arg.substring(w[0].length() + 1));
				print("signature " + client.getEmailSignature(w[0]));
				break;
			case "mail": // to|subject|text|html|attachment, in the session of the chat steps or (none) found by address
				String[] f = arg.split("\\|");
				session = client.sendMail(session, f[0], null, null, null, f[1], f[2], f[3], List.of(new File(f[4])), null);
				break;
			case "read-mail": // the last e-mail received, downloaded and read; its session becomes the chat steps' one
				EmailInfo mail = (EmailInfo) received;
				session = receivedIn;
				MimeMessage eml = new MimeMessage(javax.mail.Session.getInstance(new java.util.Properties()), new FileInputStream(load(mail)));
				MimeMessageParser parsed = new MimeMessageParser(eml);
				for (MimePart part : parsed.getAttachments()) {
					java.io.ByteArrayOutputStream data = new java.io.ByteArrayOutputStream();
					part.getDataHandler().writeTo(data); // the decoder stream's readAllBytes stops at 8192 bytes
					print("attachment " + part.getFileName() + " " + digest(data.toByteArray()));
				}
				print("mail " + eml.getSubject() + " html " + parsed.isHtml() + ": " + parsed.getBodyText());
				break;
			case "mail-read": client.mailRead((EmailInfo) received, receivedIn); break;
			default: throw new IllegalArgumentException("unknown step " + s[0]);
		}
	}

	/** Opens the URL of the login option that has one, as a browser would after the user signed in there. */
	private static void browse(String user, String password) throws Exception {
		String url = null;
		for (Object o : options)
			if (((Map) o).get("url") != null) url = (String) ((Map) o).get("url");
		HttpRequest request = HttpRequest.newBuilder(URI.create(url)).POST(HttpRequest.BodyPublishers.noBody())
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes()))
				.build();
		print("browsed " + HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body());
	}

	private static ContactInfo contact(String userid) {
		for (ContactInfo c : client.getContacts())
			if (userid.equals(c.getUserID()))
				return c;
		throw new IllegalStateException("no contact " + userid);
	}

	/** The oid of the trunk with this name. */
	private static String oid(String name) {
		for (Object t : client.getTrunks())
			if (name.equals(((Map) t).get("name")))
				return (String) ((Map) t).get("oid");
		throw new IllegalStateException("no trunk " + name);
	}

	private static MessageInfo lastSent() {
		MessageInfo last = null;
		for (MessageInfo m : session.getMessages())
			if (client.getUserId().equals(m.getSenderId()))
				last = m;
		return last;
	}

	private static List<ContactInfo> contacts(String userids) {
		List<ContactInfo> list = new ArrayList<>();
		for (String userid : userids.split(","))
			list.add(contact(userid));
		return list;
	}

	private static String about(SessionInfo s) {
		List<String> parties = new ArrayList<>();
		for (ContactInfo c : s.getParties())
			parties.add(c.getUserID());
		return s.getName() + " status " + s.getStatus() + " parties " + parties;
	}

	private static String about(MessageInfo m) {
		return "type " + m.getType() + " status " + m.getStatus() + ": " + m.getContent();
	}

	/** A contact of the user, or the user as findContacts finds it. */
	private static ContactInfo known(String userid) throws Exception {
		ContactInfo c = client.findContactByUserId(userid);
		for (ContactInfo found : c == null ? client.findContacts(userid) : List.<ContactInfo>of())
			if (c == null && userid.equals(found.getUserID()))
				c = found;
		return c;
	}

	/** The members (after the first ';') of a contact list step. */
	private static List<String> members(String arg) {
		return new ArrayList<>(Arrays.asList(arg.substring(arg.indexOf(';') + 1).split(",")));
	}

	/** A contact as the steps print it: name, status, state, note and details. */
	private static String describe(ContactInfo c) {
		return c == null ? "none" : c + " status " + c.getStatus() + " state " + c.getState() + " note " + c.getNote() + " "
				+ c.getUserDetails().stream().map(d -> d.getLabel() + "=" + d).collect(Collectors.joining(",", "{", "}"));
	}

	private static String describe(List<ContactInfo> list) {
		return list.stream().map(c -> c + " " + c.getStatus()).sorted().collect(Collectors.joining(", ", "[", "]"));
	}

	/** Downloads the file of a message and gives it (plain) once its transfer has ended. */
	private static File load(FileInfo file) throws Exception {
		java.util.concurrent.CountDownLatch ended = new java.util.concurrent.CountDownLatch(1);
		file.addTransfrerListener(new FileTransferListener() {
			public void transferStarted(FileInfo f) {}
			public void transferProgress(FileInfo f) {}
			public void transferEnded(FileInfo f) { ended.countDown(); }
		});
		client.loadFile(file);
		if (!ended.await(30, TimeUnit.SECONDS) || file.isCancelled())
			throw new IllegalStateException("not loaded: " + file.getFilename() + " " + file.getErrorMessage());
		return client.getFile(file);
	}

	/** "N bytes #HASH" of a file's content, or "none". */
	static String digest(File file) throws IOException {
		return file == null || !file.exists() ? "none" : digest(Files.readAllBytes(file.toPath()));
	}

	static String digest(byte[] data) {
		return data.length + " bytes #" + Integer.toHexString(Arrays.hashCode(data));
	}

	/** The first line in the given state, or (state -1) the first line not idle. */
	private static LineInfo line(int state) {
		for (LineInfo line : client.getLines())
			if (state < 0 ? line.getState() != 0 : line.getState() == state)
				return line;
		throw new IllegalStateException("no line in state " + state);
	}

	private static final Map<String, Pane> panes = new java.util.HashMap<>();

	/**
	 * A DisplayPane that prints "NAME frames WxH RRGGBB" at its first frame and whenever the size
	 * changes (the colour of the bottom row, 3/16 across), and counts the frames and whether they change.
	 */
	private static final class Pane implements DisplayPane {
		private final String name;
		private String size;
		private byte[] first;
		volatile int frames;
		volatile boolean moving;

		Pane(String name) {
			this.name = name;
			panes.put(name, this);
		}

		public void drawImage(byte[] buffer, int width, int height, int bytesPerRow, boolean keepAspectRatio) {
			if (frames++ == 0)
				first = buffer.clone();
			else if (!moving)
				moving = !java.util.Arrays.equals(first, buffer);
			if (!(width + "x" + height).equals(size)) {
				int p = (height - 1) * bytesPerRow + width * 3 / 16 * 3;
				print(name + " frames " + (size = width + "x" + height) + " "
						+ String.format("%02x%02x%02x", buffer[p], buffer[p + 1], buffer[p + 2]));
			}
		}

		public String getPixelFormat() {
			return "RGB24";
		}
	}

	private static OutputStream recording;

	/** "record FILE" starts recording the microphone into FILE, "record" alone stops it. */
	private static void record(String file) throws Exception {
		if (!file.isEmpty()) {
			recording = new FileOutputStream(new File(file));
			client.startRecord(recording);
		} else {
			client.stopRecord();
			recording.close();
		}
	}

	static synchronized void print(String text) {
		System.out.println(text);
		seen.add(text);
		JobClient.class.notifyAll();
	}

	private static synchronized void await(String text) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			for (int i = awaited; i < seen.size(); i++)
				if (seen.get(i).contains(text) && !seen.get(i).startsWith("step ")) {
					awaited = i + 1;
					return;
				}
			long left = end - System.currentTimeMillis();
			if (left <= 0)
				throw new IllegalStateException("not seen: " + text);
			JobClient.class.wait(left);
		}
	}

	// ---- the test side: starting clients, making and reading sound files

	/** A client started in a child JVM, printing into out. */
	record Child(Process process, Path out) {
		/** Waits (1 min) until the client has printed a line containing text. */
		void await(String text) throws Exception {
			for (int i = 0; i < 600 && !Files.readString(out).contains(text); i++)
				Thread.sleep(100);
		}

		/** Waits (2 min) for the end and returns what the client printed; fails unless all its steps passed. */
		String output() throws Exception {
			boolean ended = process.waitFor(120, TimeUnit.SECONDS);
			process.destroyForcibly();
			String text = Files.readString(out);
			if (!ended || process.exitValue() != 0)
				throw new AssertionError((ended ? "failed: " : "hangs: ") + text);
			return text;
		}
	}

	/**
	 * Starts a JobClient with its own user.home; props are options of its JVM ("-Dkey=value") or
	 * variables of its environment ("NAME=value").
	 */
	static Child start(Path dir, int port, Path trust, String mode, String user, List<String> props, String... steps)
			throws IOException {
		return start(dir, port, trust, mode, user, user + "-secret", props, steps);
	}

	/** The same, signing in with the given password ("-Djob.terminal=ID" sets the terminal id). */
	static Child start(Path dir, int port, Path trust, String mode, String user, String password, List<String> props,
			String... steps) throws IOException {
		List<String> cmd = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Duser.home=" + Files.createTempDirectory(dir, user), "-Djavax.net.ssl.trustStore=" + trust,
				"-Djavax.net.ssl.trustStorePassword=" + StandInServer.TRUSTSTORE_PASSWORD,
				"-Djava.library.path=" + Paths.get("bin").toAbsolutePath()));
		ProcessBuilder pb = new ProcessBuilder(cmd);
		for (String p : props)
			if (p.startsWith("-"))
				cmd.add(p);
			else
				pb.environment().put(p.substring(0, p.indexOf('=')), p.substring(p.indexOf('=') + 1));
		cmd.addAll(List.of("-cp", System.getProperty("java.class.path"), JobClient.class.getName(), mode,
				"127.0.0.1:" + port, user, password));
		cmd.addAll(List.of(steps));
		Path out = Files.createTempFile(dir, user, ".out");
		return new Child(pb.redirectErrorStream(true).redirectOutput(out.toFile()).start(), out);
	}

	/** Writes a WAV file, 8 kHz 16-bit mono, of a sine tone. */
	static Path tone(Path file, double hz, int seconds) throws IOException {
		byte[] pcm = new byte[seconds * 16000];
		for (int i = 0; i < pcm.length / 2; i++) {
			int v = (int) (12000 * Math.sin(2 * Math.PI * hz * i / 8000));
			pcm[2 * i] = (byte) v;
			pcm[2 * i + 1] = (byte) (v >> 8);
		}
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), new AudioFormat(8000, 16, 1, true, false),
				pcm.length / 2), AudioFileFormat.Type.WAVE, file.toFile());
		return file;
	}

	/**
	 * Cuts 16-bit little-endian PCM at the given rate into quarter seconds and gives, for each, the
	 * share of its power at the given frequencies (Goertzel), or 0 where it is near silence.
	 */
	static List<Double> shares(byte[] pcm, int rate, double... hz) {
		List<Double> list = new ArrayList<>();
		int n = rate / 4;
		for (int start = 0; start + 2 * n <= pcm.length; start += 2 * n) {
			double total = 0, part = 0;
			for (int i = 0; i < n; i++) {
				short v = (short) ((pcm[start + 2 * i + 1] << 8) | (pcm[start + 2 * i] & 0xff));
				total += (double) v * v;
			}
			for (double f : hz) {
				double k = 2 * Math.cos(2 * Math.PI * f / rate), s1 = 0, s2 = 0;
				for (int i = 0; i < n; i++) {
					double s0 = (short) ((pcm[start + 2 * i + 1] << 8) | (pcm[start + 2 * i] & 0xff)) + k * s1 - s2;
					s2 = s1;
					s1 = s0;
				}
				part += (s1 * s1 + s2 * s2 - k * s1 * s2) * 2 / n;
			}
			list.add(total < 100.0 * n ? 0 : part / total);
		}
		return list;
	}

	/** The shares (see above) of a WAV file as the stand-in speaker writes it. */
	static List<Double> speakerShares(Path wav, double... hz) throws Exception {
		try (AudioInputStream in = AudioSystem.getAudioInputStream(wav.toFile())) {
			return shares(in.readAllBytes(), (int) in.getFormat().getSampleRate(), hz);
		}
	}

	/**
	 * The quarter seconds of a speaker file in which the tone holds more than half the power. Under
	 * load, short bursts fall into a tone that noise suppression has turned far down.
	 */
	static long heard(Path wav, double hz) throws Exception {
		return speakerShares(wav, hz).stream().filter(s -> s > 0.5).count();
	}

	private static void seen(String what, Object... args) {
		StringBuilder sb = new StringBuilder("seen ").append(what);
		for (Object a : args)
			sb.append(' ').append(a);
		print(sb.toString());
	}

	public void stateChanged(LineInfo line) {
		seen("line", line.getName(), "state", line.getState(), line.getDescription(), "parties", line.getContacts().size());
	}
	public void identityChanged(LineInfo line) { seen("identity", line.getName(), line.getPartyNumber()); }
	public void setRecording(LineInfo line, boolean recording) { seen("recording", line.getName(), recording); }
	public void setTranscriptionState(LineInfo line, boolean onOff) { seen("transcription", line.getName(), onOff); }

	public void deviceAdded(String name) { seen("deviceAdded", name); }
	public void deviceRemoved(String name) { seen("deviceRemoved", name); }
	public void lineUnavailableError(String name) { seen("lineUnavailableError", name); }
	public void lineAvailable(String name) { seen("lineAvailable", name); }

	public ContactInfo findContact(String userid) { return null; }
	public void contactAdded(ContactInfo contact) { seen("contactAdded", contact, "status", contact.getStatus()); }
	public void contactRemoved(ContactInfo contact) { seen("contactRemoved", contact); }
	public void contactStatusChanged(ContactInfo contact) { seen("contactStatusChanged", contact, "status", contact.getStatus()); }
	public void contactImageChanged(ContactInfo contact) { seen("contactImageChanged", contact); }
	public void groupAdded(ContactGroup cg) { seen("groupAdded", cg); }
	public void groupRemoved(ContactGroup cg) { seen("groupRemoved", cg); }
	public void stateChanged(int state) { seen("stateChanged", state); }
	public void assistantStateChanged(int state, String info) { seen("assistantStateChanged", state, info); }
	public void assistantCallState(int state) { seen("assistantCallState", state); }
	public void sessionCreated(SessionInfo session) { seen("sessionCreated", about(session)); }
	public void sessionUpdated(SessionInfo session) { seen("sessionUpdated", about(session)); }
	public void messageReceived(MessageInfo message, SessionInfo session) { received = message; receivedIn = session; seen("messageReceived", about(message)); }
	public void messageDeleted(MessageInfo message, SessionInfo session) { seen("messageDeleted", about(message)); }
	public void messageUpdated(MessageInfo message, SessionInfo session) { seen("messageUpdated", about(message)); }
	public void messageQueueUpdated(MessageInfo message) { seen("messageQueueUpdated", message); }
	public void sessionDeleted(SessionInfo session) { seen("sessionDeleted", session); }
	public void initOk() { seen("initOk"); }
	public void initError(String error) { seen("initError", error); }
	public void commandReceived(String command, Map params) { seen("commandReceived", command, params); }
	public void searchUpdated() { seen("searchUpdated"); }
	public void contactGroupsListChanged() { seen("contactGroupsListChanged"); }
	public void contactListUploaded() { seen("contactListUploaded"); }
	public void fileLoaded(FileInfo file) { seen("fileLoaded", file); }

	public void serviceContactsUpdated(List<ContactInfo> contacts, String serviceid) { seen("serviceContactsUpdated", serviceid, contacts); }
	public void serviceAuthenticationRedirect(String location, String serviceid) { seen("serviceAuthenticationRedirect", location, serviceid); }
	public void stateChanged(ContactInfo contact) { seen("contactState", contact, contact.getState(), contact.getNote()); }
	public void statusChanged(ContactInfo contact) { }
	public void imageLoaded(ContactInfo contact) { }
	public void dataChanged(ContactInfo contact) { }
}
