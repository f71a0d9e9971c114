/*
 * Tracks the call state of one named phone line and mirrors its changes onto a LinePane. Telephony
 * events arrive through lineStateChanged, which maps a raw state and description onto linestate,
 * the party descriptions d1 and d2, and voiceconn, where 1 and 2 mark the two sides of a split
 * two-party call and 3 marks a conference. clear and the DISCONNECTED event reset this
 * bookkeeping. A line set to RINGING through setState with no call id arms a timer that clears the
 * line after 5500 ms, unless setCallProperties supplies a cti.CallID first. showActionMenu reads
 * the same flags to pick which menu entries to offer.
 */
package smile.cti.phone;

import java.util.Map;
import java.util.TimerTask;
import java.util.Vector;

import smile.util.ResourceStore;
import smile.util.Utils;

public class Line {

	/**
	 * Numeric states shared by linestate and LinePane.setState; in the HOLD, DIALING and
	 * CONNECTED2 branches of lineStateChanged the pane is shown DIALING2, CONNECTED2 or HOLD2
	 * while linestate stores a plainer state.
	 */
	public static final int IDLE = 0;
	public static final int DIALING = 1;
	public static final int RINGING = 2;
	public static final int CONNECTED = 3;
	public static final int HOLD = 4;
	public static final int CONFERENCE = 5;
	public static final int ERROR = 6;
	public static final int MUTE = 7;
	public static final int DISCONNECTED = 8;
	public static final int RESUMED = 9;
	public static final int CONNECTED2 = 10;
	public static final int FAXSND = 11;
	public static final int FAXRCV = 12;
	public static final int FAXEND = 13;
	public static final int ANSMACH = 14;
	public static final int DIALING2 = 15;
	public static final int HOLD2 = 16;
	public static final int PARK = 17;
	public static final int TERMINATED = 18;
	public static final int CONFERENCE_START = 19;
	public static final int CONFERENCE_STOP = 20;
	public static final int CONFERENCE_ADDED = 21;
	public static final int CONFERENCE_REMOVED = 22;

	private String name;

	private int linestate;
	private boolean auto;
	private boolean hold;
	private boolean park;
	private boolean connected;
	private boolean xferon;

	/**
	 * 0 for a plain call, 1 or 2 while two parties are split and toggled by HOLD or RESUMED
	 * events, 3 once joined in a conference; dropParty resets it to 0 unless it is 3.
	 */
	private int voiceconn = 0;

	private String stateDescription;
	/**
	 * d1 describes the first party, set when ringing or on a first dial; d2 describes a party
	 * dialled from CONNECTED or HOLD; dropParty matches numbers against both.
	 */
	private String d1 = "";
	private String d2 = "";
	/**
	 * Set only on the first CONNECTED or CONFERENCE event of a call, so getConnectionTime measures
	 * from the first connect.
	 */
	private long startTime;
	private boolean inbound;
	private String connectedNumber = "";
	private String conferenceLine;
	private String conferenceId;
	private String recfile;
	private String callId;
	private boolean video;
	private boolean reject;

	/**
	 * Pending auto-clear armed by startTimer; null when none is pending.
	 */
	private TimerTask timerTask;

	private LinePane linePane;

	public Line(String name, LinePane linePane) {
		this.name = name;
		this.linePane = linePane;
	}

	public void setLinePane(LinePane linePane) {
		this.linePane = linePane;
	}

	public LinePane getLinePane() {
		return linePane;
	}

	public String toString() {
		return name;
	}

	public void setActive(boolean mode) {
		linePane.setActive(mode);
	}

	public void setAuto() {
		auto = true;
		linePane.setState(ANSMACH);
	}

	/**
	 * Releasing stores RESUMED rather than CONNECTED, so showActionMenu sees the line as neither
	 * connected nor held until a later event sets linestate.
	 */
	public void setHold(boolean b) {
		hold = b;
		linestate = b ? HOLD : RESUMED;
		linePane.setState(linestate);
	}

	public void setPark() {
		park = true;
		linePane.setState(PARK);
	}

	public String getName() {
		return name;
	}

	public int getState() {
		return linestate;
	}

	/**
	 * Arms the auto-clear timer only for RINGING without a known call id; lineStateChanged assigns
	 * linestate directly and so does not arm it.
	 */
	protected void setState(int state) {
		linestate = state;
		if (state == RINGING && callId == null)
			startTimer();
	}

	public boolean isInbound() {
		return inbound;
	}

	public boolean isHold() {
		return hold;
	}

	public boolean isPark() {
		return park;
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean isTransferring() {
		return xferon;
	}

	/**
	 * True while a second party is being dialled or while two parties are split.
	 */
	public boolean canBeTransferred() {
		return xferon || voiceconn == 1 || voiceconn == 2;
	}

	/**
	 * Decided from conferenceId or voiceconn, whereas isConference asks the pane.
	 */
	public boolean inConference() {
		return (conferenceId != null || voiceconn == 3);
	}

	public String getConferenceId() {
		return conferenceId;
	}

	/**
	 * A null or empty id still replaces the stored id but leaves the pane state unchanged.
	 */
	public void setConferenceId(String confId) {
		conferenceId = confId;
		if (confId != null && confId.length() > 0)
			linePane.setState(CONFERENCE);
	}

	public void setConferenceId(String confId, String confName) {
		conferenceId = confId;

		linePane.setState(CONFERENCE);
		linePane.setStateDescription(confName);
	}

	public String getConferenceLine() {
		return conferenceLine;
	}

	public void setConferenceLine(String confLine) {
		conferenceLine = confLine;
	}

	public boolean isConference() {
		return linePane.isConference();
	}

	public void setRecordingFile(String filename) {
		recfile = filename;
	}

	public String getRecordingFile() {
		return recfile;
	}

	public void fireAction(String cmd) {
		linePane.fireAction(cmd);
	}

	/**
	 * Setting voiceconn 3 makes inConference true and makes later RESUMED events restore the
	 * CONFERENCE display.
	 */
	public void setJoined(Line line) {
		voiceconn = 3;
		linePane.setState(CONFERENCE);
	}

	/**
	 * Leaves the pane untouched; with voiceconn 2, the next HOLD event switches to the first party
	 * and sets voiceconn 1.
	 */
	public void setConnected(String number) {
		voiceconn = 2;
		connectedNumber = number;
	}

	/**
	 * Clears whichever of d1 or d2 matches and shows the other party; if neither matches, the
	 * previous stateDescription is shown again. Example: with d1 "100" and d2 "200",
	 * dropParty("200") leaves stateDescription "100" and voiceconn 0.
	 */
	public void dropParty(String number) {
		if (number.equals(d1)) {
			d1 = "";
			stateDescription = d2;
		} else if (number.equals(d2)) {
			d2 = "";
			stateDescription = d1;
		}
		if (voiceconn != 3)
			voiceconn = 0;

		linePane.setStateDescription(stateDescription);
	}

	/**
	 * callId is read first so a CallID cancels a pending auto-clear before the pane sees the map;
	 * auto is then overwritten by whether cti.AUTOANSWER is present, discarding an earlier mark
	 * from setAuto or setConnectedNumber.
	 */
	public void setCallProperties(Map map) {
		video = map.get("cti.VideoCodec") != null;

		callId = (String) map.get("cti.CallID");
		if (callId != null)
			stopTimer();

		linePane.setCallProperties(map);

		auto = map.containsKey("cti.AUTOANSWER");
	}

	public void setVideo(boolean mode) {
		video = mode;
		linePane.setVideo(mode);
	}

	public boolean isVideo() {
		return video;
	}

	public String getCallId() {
		return callId;
	}

	/**
	 * Milliseconds since the first connect, or 0 when not connected.
	 */
	public long getConnectionTime() {
		return connected ? System.currentTimeMillis() - startTime : 0;
	}

	public String getStateDescription() {
		return stateDescription;
	}

	public String getConnectedNumber() {
		return connectedNumber;
	}

	/**
	 * Cuts everything from the first underscore, then strips a trailing marker. Example:
	 * "555***_x" gives "555" with auto set, and "#***" gives an empty number.
	 */
	public void setConnectedNumber(String number) {
		int n = number.indexOf("_");
		connectedNumber = (n == -1) ? number : number.substring(0, n);

		// a trailing "***" marks an auto-answer call
		boolean autoanswer = connectedNumber.endsWith("***");
		if (autoanswer) {
			connectedNumber = connectedNumber.substring(0,
				connectedNumber.length() - "***".length());
			if (connectedNumber.equals("#"))
				connectedNumber = "";

			auto = true;
		}
		linePane.setStateDescription(connectedNumber);
	}

	/**
	 * Only the number is compared; callProperties does not affect the result.
	 */
	public boolean isSamePartyCall(String callingNumber, Map callProperties) {
		return callingNumber.equals(connectedNumber);
	}

	public void setAutoconnect() {
		auto = true;
	}

	public boolean isAutoconnect() {
		return auto;
	}

	/**
	 * Only lifts a hold and updates the pane; linestate is left as it was.
	 */
	public void setActive() {
		if (hold) {
			hold = false;
			linePane.setState(CONNECTED);
		}
	}

	public void setReject() {
		reject = true;
	}

	public boolean getReject() {
		return reject;
	}

	/**
	 * A ringing line gets the answer menu with forward numbers instead of this one. Otherwise
	 * entries of Lines.MENU_ITEMS2 are chosen by index: indexes above 1 are dropped while hold or
	 * auto is set, and 4 to 6 appear only on the active line. So after setHold(true), only index 0
	 * is offered. number must be non-null whenever index 7 is reached.
	 */
	public void showActionMenu(Line activeLine, int x, int y,
			Vector fwdNumbers, String number) {

		if (linestate == IDLE)
			return;

		if ( linestate == Line.RINGING) {
			linePane.showAnswerActionMenu(x, y, fwdNumbers);
			return;
		}
		else {
			Vector menuItems = new Vector();
			for (int i = 0; i < Lines.MENU_ITEMS2.length; i++) {
				if (i > 1 && (hold || auto))
					continue;
				if (i > 3 && i < 7 && this != activeLine)
					continue;

				boolean set = false;

				switch (i) {
					case 0:
						set = (hold || auto);
						break;

					case 1:
						set = (linestate == Line.CONNECTED) &&
							(voiceconn != 1) && (voiceconn != 2);
						break;

					case 2:
						set = linestate == Line.CONNECTED;
						break;

					case 3:
						set = linestate == Line.HOLD;
						break;

					case 4:
						set = ((voiceconn == 1) || (voiceconn == 2));
						break;

					case 5:
						set = canBeTransferred();
						break;

					case 6:
						set = ((voiceconn == 1) || (voiceconn == 2));
						break;

					case 7:
						set = number.length() > 0 && (linestate == Line.CONNECTED ||
							linestate == Line.HOLD);
						break;

					case 8:
						set = (this != activeLine) && (activeLine != null);
						break;

					case 9:
						set = linestate == DIALING;
						break;
				}

				if (set)
					menuItems.add(Lines.MENU_ITEMS2[i]);
			}

			linePane.showActionMenu(x, y, menuItems);
		}
	}

	/**
	 * Dispatches on the incoming state. The xfer and switch branches handle a second party on the
	 * same line, and unmatched states fall to the last branch, which stores and shows them as
	 * given.
	 */
	public void lineStateChanged(int state, String description) {
		ResourceStore.toLog(name + ": state=" + linestate + " newstate=" + state +
			" - " + description + " vc=" + voiceconn + " d1=" + d1 + " d2=" + d2);

		// d1 and inbound record the caller; linestate is assigned directly, so no auto-clear timer
		// starts here.
		if (state == RINGING) {
			linePane.setState(RINGING);
			linePane.setStateDescription(description);

			stateDescription = description;

			d1 = description;
			inbound = true;

			linestate = state;
		}

		else if (state == DIALING) {
			// Dialling from CONNECTED or HOLD means a second party, so its description goes to d2
			// and xferon enables transfer; otherwise it is the first party and goes to d1.
			if (linestate == CONNECTED) { // xfer
				linePane.setState(DIALING2, description);

				d2 = description;
				xferon = true;
			}
			else if (linestate == HOLD) { // switch to second party
				linePane.setState(DIALING2, description);

				d2 = description;
				xferon = true;
			}
			else {
				linePane.setState(DIALING, description);

				d1 = description;
			}

			linestate = state;
			stateDescription = description;
		}

		else if (state == HOLD) {
			// With two parties split, HOLD toggles voiceconn between 1 and 2 and keeps linestate
			// CONNECTED. For example, voiceconn 1 becomes 2 and d2 is shown as CONNECTED2.
			// Otherwise HOLD is applied once, and repeats are ignored.
			if (voiceconn == 1) { // switch
				voiceconn = 2;
				stateDescription = d2;

				linestate = CONNECTED;
				linePane.setState(CONNECTED2, d2);
			}
			else if (voiceconn == 2) { // switch
				voiceconn = 1;
				stateDescription = d1;

				linestate = CONNECTED;
				linePane.setState(HOLD2, d1);
			}
			else if (linestate != HOLD) {
				linePane.setState(HOLD);
				linestate = state;
			}
		}

		else if (state == RESUMED) {
			// RESUMED toggles voiceconn the same way as HOLD, always ends in linestate CONNECTED,
			// and clears the hold, park and transfer flags.
			linestate = CONNECTED;

			switch (voiceconn) {
				case 1:
					voiceconn = 2;
					linePane.setState(CONNECTED, stateDescription);
					break;

				case 2:
					voiceconn = 1;
					linePane.setState(CONNECTED, stateDescription);
					break;

				case 3:
					linePane.setState(CONFERENCE, stateDescription);
					break;

				default:
					linePane.setState(state, stateDescription);
			}

			xferon = false;

			hold = false;
			park = false;
		}

		else if (state == CONFERENCE) {
			voiceconn = 3;
			linePane.setState(CONFERENCE, description);

			stateDescription = description;

			linestate = CONFERENCE;

			// Keeps startTime from an earlier connect, so conference time continues the call's
			// time.
			if (!connected)
				startTime = System.currentTimeMillis();

			connected = true;
			xferon = false;
		}

		else if (state == CONNECTED2) {
			voiceconn = 2;
			linePane.setState(CONNECTED2);

			linestate = CONNECTED;
		}

		else if (state == CONNECTED) {
			// An existing conference id, or a comma-separated description while already in
			// conference, keeps the conference display, and linestate is not changed.
			if (conferenceId != null || (linestate == CONFERENCE &&
					description.indexOf(',') != -1))
				linePane.setState(CONFERENCE);
			else {
				// While the hold flag is set, the pane keeps its hold display even though
				// linestate becomes CONNECTED.
				if (!hold)
					linePane.setState(CONNECTED);

				if (!connected)
					startTime = System.currentTimeMillis();

				linestate = state;
			}

			connected = true;
			xferon = false;
		}

		else if (state == DISCONNECTED) {
			// Resets call bookkeeping like clear, but keeps reject and any pending timer and ends
			// in DISCONNECTED rather than IDLE; the description is shown only if the line was
			// still dialling.
			voiceconn = 0;
			d1 = "";
			d2 = "";
			stateDescription = "";

			linePane.setState(DISCONNECTED);
			if (linestate == DIALING)
				linePane.setStateDescription(description);

			connectedNumber = "";
			conferenceLine = null;
			conferenceId = null;

			connected = false;
			inbound = false;
			hold = false;
			auto = false;
			park = false;
			xferon = false;

			recfile = null;
			linestate = DISCONNECTED;
			callId = null;
		}

		else if (state == FAXSND) {
			linePane.setState(FAXSND);

			linestate = state;
		}

		else if ( state == FAXRCV) {
			linePane.setState(FAXRCV);

			linestate = state;
		}

		else if (state == FAXEND &&
			(linestate == FAXSND || linestate == FAXRCV)) {
			// FAXEND returns to CONNECTED only after a fax state; otherwise it reaches the last
			// branch and is stored as given.
			linePane.setState(CONNECTED);
			linestate = CONNECTED;
		}

		else {
			// Any other state, such as ERROR or TERMINATED, is stored and shown with its
			// description.
			linestate = state;
			stateDescription = description;

			linePane.setState(state);
			linePane.setStateDescription(description);
		}
	}

	/**
	 * Full reset to IDLE, including reject and any pending timer; it is also what the auto-clear
	 * task runs.
	 */
	public void clear() {
		stopTimer();

		voiceconn = 0;
		d1 = "";
		d2 = "";
		stateDescription = "";
		connectedNumber = "";
		conferenceLine = null;
		conferenceId = null;

		connected = false;
		inbound = false;
		hold = false;
		auto = false;
		park = false;
		xferon = false;
		reject = false;

		recfile = null;

		callId = null;

		linestate = IDLE;
		linePane.setState(IDLE);

		ResourceStore.toLog(name + ": cleared");
	}

	/**
	 * Arms a single task at 5500 ms, and a second call while one is pending does nothing. The task
	 * nulls its own reference before clear, so clear's stopTimer finds nothing to cancel.
	 */
	private void startTimer() {
		if (timerTask == null) {
			timerTask = new TimerTask() {
				public void run() {
					timerTask = null;
					clear();
				}
			};

			Utils.getTimer().schedule(timerTask, 5000 + 500);
			ResourceStore.toLog(name + ": state=" + linestate + " startTimer");
		}
	}

	private void stopTimer() {
		if (timerTask != null) {
			ResourceStore.toLog(name + ": state=" + linestate + " stopTimer");
			try {
				timerTask.cancel();
			} catch (Exception ex) {
			}

			timerTask = null;
		}
	}
}
