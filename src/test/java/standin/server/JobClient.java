package standin.server;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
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

import smile.cti.client.ClientConnector;
import smile.cti.client.ClientEventListener;
import smile.cti.client.ContactEventListener;
import smile.cti.client.ContactGroup;
import smile.cti.client.ContactInfo;
import smile.cti.client.FileInfo;
import smile.cti.client.LineEventListener;
import smile.cti.client.LineInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;
import smile.cti.phone.DeviceListener;

/**
 * The job tests' client, run in a child JVM the way a user interface runs the library: it signs in
 * through ClientConnector.getInstance, hands in a DeviceListener, a LineEventListener on each line
 * and a ContactEventListener on each contact, runs the steps of its arguments in order and prints
 * what it saw ("seen ..." lines).
 *
 * <p>Arguments: mode (0, 1 or 2), server address, login, password, then one step an argument, its
 * words separated by spaces. "await TEXT" waits (30 s) for a line printed after the previous await
 * that contains TEXT; a step that fails prints "step failed: ..." and the client exits with 1.
 */
public class JobClient implements ClientEventListener, LineEventListener, DeviceListener, ContactEventListener {
	private static final List<String> seen = new ArrayList<>();
	private static int awaited;
	private static ClientConnector client;

	public static void main(String[] args) {
		int code = 1;
		try {
			client = args[0].equals("0") ? ClientConnector.getInstance("jobs")
					: ClientConnector.getInstance("jobs", args[0].equals("2") ? "p" : "k");
			client.setServerAddress(args[1]);
			client.setTerminalId(System.getProperty("job.terminal", args[2] + "-terminal"));
			JobClient listener = new JobClient();
			client.setClientEventListener(listener);
			client.getPhoneDevice().setDeviceListener(listener);
			if (!client.signIn(args[2], args[3].toCharArray(), null, false))
				throw new IllegalStateException("signIn failed");
			await("initOk");
			for (LineInfo line : client.getLines())
				line.addLineEventListener(listener);
			for (ContactInfo contact : client.getContacts())
				contact.addListener(listener);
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

	private static void step(String[] s) throws Exception {
		String arg = s.length > 1 ? s[1] : "";
		switch (s[0]) {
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
			case "rename": // number;name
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
			case "group": print("group " + client.getGroup(arg).getName() + " " + client.getGroup(arg).getMembers()); break;
			case "pickup": // the PBX feature calls: pickup, bargein or monitor USER
				ContactInfo party = contact(arg.split(" ")[1]);
				switch (arg.split(" ")[0]) {
					case "pickup": print("can pickup " + client.canPickup(party)); client.callPickup(party); break;
					case "bargein": print("can bargein " + client.canBargein(party)); client.callBargein(party); break;
					default: print("can monitor " + client.canMonitor(party)); client.callMonitor(party);
				}
				break;
			case "departments": print("departments " + new TreeSet<>(client.getDepartments()) + " " + describe(client.getDepartmentUsers())); break;
			default: throw new IllegalArgumentException("unknown step " + s[0]);
		}
	}

	private static ContactInfo contact(String userid) {
		for (ContactInfo c : client.getContacts())
			if (userid.equals(c.getUserID()))
				return c;
		throw new IllegalStateException("no contact " + userid);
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

	/** The first line in the given state, or (state -1) the first line not idle. */
	private static LineInfo line(int state) {
		for (LineInfo line : client.getLines())
			if (state < 0 ? line.getState() != 0 : line.getState() == state)
				return line;
		throw new IllegalStateException("no line in state " + state);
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

	/** Starts a JobClient with its own user.home; props are "-Dkey=value" options of its JVM. */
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
		cmd.addAll(props);
		cmd.addAll(List.of("-cp", System.getProperty("java.class.path"), JobClient.class.getName(), mode,
				"127.0.0.1:" + port, user, password));
		cmd.addAll(List.of(steps));
		Path out = Files.createTempFile(dir, user, ".out");
		return new Child(new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out.toFile()).start(), out);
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

	private static void seen(String what, Object... args) {
		StringBuilder sb = new StringBuilder("seen ").append(what);
		for (Object a : args)
			sb.append(' ').append(a);
		print(sb.toString());
	}

	public void stateChanged(LineInfo line) { seen("line", line.getName(), "state", line.getState(), line.getDescription()); }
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
	public void sessionCreated(SessionInfo session) { seen("sessionCreated", session); }
	public void sessionUpdated(SessionInfo session) { seen("sessionUpdated", session); }
	public void messageReceived(MessageInfo message, SessionInfo session) { seen("messageReceived", message, session, message.getContent()); }
	public void messageDeleted(MessageInfo message, SessionInfo session) { seen("messageDeleted", message, session); }
	public void messageUpdated(MessageInfo message, SessionInfo session) { seen("messageUpdated", message, session); }
	public void messageQueueUpdated(MessageInfo message) { seen("messageQueueUpdated", message); }
	public void sessionDeleted(SessionInfo session) { seen("sessionDeleted", session); }
	public void initOk() { seen("initOk"); }
	public void initError(String error) { seen("initError", error); }
	public void commandReceived(String command, Map params) { seen("commandReceived", command, params); }
	public void searchUpdated() { seen("searchUpdated"); }
	public void contactGroupsListChanged() { seen("contactGroupsListChanged"); }
	public void contactListUploaded() { seen("contactListUploaded"); }
	public void fileLoaded(FileInfo file) { seen("fileLoaded", file); }

	public void stateChanged(ContactInfo contact) { seen("contactState", contact, contact.getState(), contact.getNote()); }
	public void statusChanged(ContactInfo contact) { }
	public void imageLoaded(ContactInfo contact) { }
	public void dataChanged(ContactInfo contact) { }
}
