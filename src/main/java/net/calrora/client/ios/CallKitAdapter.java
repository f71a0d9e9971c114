/*
 * Bridges telephony line events from the service layer to a native call-reporting library loaded
 * under the name "callkit", and carries the native side's call actions back to the ServiceManager.
 * Line state changes enter through stateChanged, which routes each LineInfo to a handler. Each
 * handler reports the call through a native method and records the uuid string it returns in
 * activeCalls. Uuid-keyed private methods look up the LineInfo and call the matching
 * ServiceManager operation. Both maps and the pending GSM number are shared by all handlers, and
 * the constructor's init call goes to the native side before any other native call.
 */
package net.calrora.client.ios;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import smile.cti.client.ContactInfo;
import smile.cti.client.LineEventListener;
import smile.cti.client.LineInfo;
import smile.cti.client.ServiceManager;
import smile.util.ResourceStore;

public class CallKitAdapter implements LineEventListener {
	private ServiceManager serviceManager;
	/**
	 * Maps each uuid returned by the native incomingCall or outgoingCall to its LineInfo. Several
	 * uuids can map to the same LineInfo, so removal code checks every entry or uses
	 * containsValue.
	 */
	private Map activeCalls = new HashMap();
	/**
	 * Holds the uuids whose calls were put on hold, mapped to their LineInfo. Entries are cleared
	 * alongside activeCalls when a call ends or is dropped.
	 */
	private Map callsOnHold = new HashMap();
	/**
	 * Set through setGSMCall and consumed by callStateChanged when a state arrives for a uuid that
	 * is not in activeCalls.
	 */
	private String gsmCallNumber;

	static {
		// A failed load is only logged, so the class still initializes. Any later native call then
		// throws UnsatisfiedLinkError.
		try {
			System.loadLibrary("callkit");
		} 
		catch (Throwable err) {
			ResourceStore.toLog("CallKitAdapter - "+err.getLocalizedMessage());
		}
	}

	public CallKitAdapter(ServiceManager serviceManager) {
		this.serviceManager = serviceManager;
		String name = serviceManager.getApplicationName();
		String image = "Callkit";
		// Only an explicit Boolean.FALSE turns recents off; a null or any other value leaves it
		// on.
		boolean recents = !Boolean.FALSE.equals(serviceManager.getProperty("includesCallsInRecents"));
		String sound = (String)serviceManager.getProperty("ringtoneSound");
		// A missing sound or "Default" is passed to init as an empty string.
		if (sound == null || sound.equals("Default")) sound = "";
		init(name, image, sound, recents);
	}

	public void stateChanged(LineInfo lineInfo) {
		// Any state not listed here is ignored.
		switch (lineInfo.getState()) {
		case 0:
		case 8:
			callEnded(lineInfo);
			break;
		case 1:
			outgoingCall(lineInfo);
			break;
		case 2:
			incomingCall(lineInfo);
			break;
		case 3:
		case 5:
			callConnected(lineInfo);
			break;
		case 9:
			callResumed(lineInfo);
			break;
		}		
	}

	public void identityChanged(LineInfo lineInfo) {
		// Only the first uuid mapped to this line is updated, because the loop breaks after the
		// update.
		Iterator itr = activeCalls.keySet().iterator();
		while (itr.hasNext()) {
			String id = (String)itr.next();
			if (lineInfo.equals(activeCalls.get(id))) {
				String number = lineInfo.getConnectedNumber();
				ContactInfo contactInfo = serviceManager.findContactInPhone(number);
				String name = getNameString(lineInfo, contactInfo);

				// When recents are off and the number matches a phone contact, the display name is
				// sent in place of the number.
				if (contactInfo != null && Boolean.FALSE.equals(serviceManager.getProperty("includesCallsInRecents")))
					number = name;

				callUpdated(id, number, name, lineInfo.isVideoEnabled());
				ResourceStore.toLog("callUpdated uuid="+id+" line="+lineInfo.getName()+" name="+name+" number="+number+" pnum="+lineInfo.getPartyNumber()+" cname="+lineInfo.getCallerName()+" contact="+contactInfo);

				break;
			}
		}
	}

	public void setRecording(LineInfo lineInfo, boolean start) {
	}

	public void setTranscriptionState(LineInfo lineInfo, boolean start) {
	}

	/**
	 * The returned uuid is not stored in activeCalls, so later uuid lookups for this call find no
	 * LineInfo.
	 */
	public void reportIncomingCall(String number) {
		String uuid = incomingCall(number, number, false);
		ResourceStore.toLog("reportIncomingCall uuid="+uuid+" number="+number);
	}

	public void incomingCall(LineInfo lineInfo) {
		String uuid = null;
		Iterator itr = activeCalls.keySet().iterator();
		while (itr.hasNext()) {
			String id = (String)itr.next();
			if (lineInfo.equals(activeCalls.get(id))) {
				uuid = id;
				break;
			}
		}

		// A line with no call id is reported again even when it is already mapped; the new uuid is
		// then added next to the old one for the same LineInfo.
		if (uuid == null || lineInfo.getCallId() == null) {
			String number = lineInfo.getConnectedNumber();
			ContactInfo contactInfo = serviceManager.findContactInPhone(number);
			String name = getNameString(lineInfo, contactInfo);

			if (contactInfo != null && Boolean.FALSE.equals(serviceManager.getProperty("includesCallsInRecents")))
				number = name;

			uuid = incomingCall(number, name, lineInfo.isVideoEnabled());
			activeCalls.put(uuid, lineInfo);
			ResourceStore.toLog("incomingCall uuid="+uuid+" line="+lineInfo.getName()+" name="+name+" number="+number+" pnum="+lineInfo.getPartyNumber()+" cname="+lineInfo.getCallerName()+" contact="+contactInfo);
		}
	}

	private void outgoingCall(LineInfo lineInfo) {
		// This skip keeps repeated events for an already reported line from creating duplicate
		// uuids.
		if (activeCalls.containsValue(lineInfo)) return;
		String number = lineInfo.getConnectedNumber();
		// Everything from the first comma on is dropped, so "100,22" is reported as "100".
		int n = number.indexOf(',');
		if (n != -1) number = number.substring(0, n);
		String name = normalizeName(lineInfo.toString());
		String uuid = outgoingCall(number, name);
		activeCalls.put(uuid, lineInfo);
		ResourceStore.toLog("outgoingCall uuid="+uuid+" lineInfo="+lineInfo);
	}

	/**
	 * The first pattern strips characters that are not letters, numbers, punctuation, separators
	 * or symbols. The second strips two supplementary-plane ranges written as surrogate pairs.
	 */
	private String normalizeName(String name) {
		return name.replaceAll("[^\\p{L}\\p{N}\\p{P}\\p{Z}\\p{S}]","").replaceAll(
            "[\ud83c\udf00-\ud83d\ude4f]|[\ud83d\ude80-\ud83d\udeff]","");
	}

	private String getNameString(LineInfo lineInfo, ContactInfo contactInfo) {
		String number = lineInfo.getConnectedNumber();
		String name = lineInfo.getPartyName();
		String pnum = lineInfo.getPartyNumber();

		// The party-number suffix and the contact-name substitution apply only to external
		// numbers. For example, party name "Bob" with party number "200" becomes "Bob (200)".
		if (!serviceManager.isInternalNumber(number)) {
			if (!name.endsWith(pnum)) {
				name += " ("+pnum+")";
			}
			else if (contactInfo != null) {
		    	if (name.equals(pnum)) {
					name = contactInfo.getName()+" ("+pnum+")";
		    	}
		    	else {
					int n = name.indexOf(pnum);
					if (number.equals(name.substring(n+1))) name = name.substring(0, n)+contactInfo.getName()+" ("+pnum+")";
		    	}
			}
		}

		// A trunk name is appended after an arrow, giving "Bob (200) ➔ Main" for trunk "Main".
		String trunkName = serviceManager.getTrunkName(lineInfo.getCalledName(), false);
		if (trunkName != null) name += " \u2794 "+trunkName;

		return normalizeName(name);
	}

	/**
	 * The loop keeps the connected line's uuid only if the line has a call id; otherwise that
	 * native call is ended with cause 4. Every other uuid not yet on hold is put on hold natively,
	 * except lines in state 2, with a 100 ms pause after each hold.
	 */
	private void callConnected(LineInfo lineInfo) {
		Iterator itr = activeCalls.keySet().iterator();
		ResourceStore.toLog("callConnected lineInfo="+lineInfo+" callid="+lineInfo.getCallId()+" activeCalls="+activeCalls+" callsOnHold="+callsOnHold+" prevstate="+lineInfo.getPreviousState());
		String id = null;
		while (itr.hasNext()) {
			String uuid = (String)itr.next();
			if (lineInfo.equals(activeCalls.get(uuid))) {
				if (lineInfo.getCallId() != null) {
					id = uuid;
				}
				else {
					callEnded(uuid, 4);
				}
			}
			else if (!callsOnHold.containsKey(uuid)) {
				LineInfo lineInfo1 = (LineInfo)activeCalls.get(uuid);
				if (lineInfo1 == null || lineInfo1.getState() != 2) {
					holdAction(uuid, true);
					try {
						Thread.sleep(100);
					}
					catch (Exception ex) {
					}
				}
			}
		}

		if (id != null) {
			// A uuid that was not on hold counts as a fresh connect. If the previous state was 3
			// or 5 only the name is refreshed; otherwise only outbound lines are reported
			// connected. A uuid that was on hold is resumed instead.
			if (callsOnHold.remove(id) == null) {
				int previousState = lineInfo.getPreviousState();
				if (previousState == 3 || previousState == 5) {
					String number = lineInfo.getConnectedNumber();
					String name = normalizeName(lineInfo.getPartyName());
					callUpdated(id, number, name, lineInfo.isVideoEnabled());
				}
				else if (!lineInfo.isInbound()) {
					callConnected(id);
				}
			}
			else {
				holdAction(id, false);
			}

			// For a "PICKUP*" number, the first uuid whose line is in state 2 is remapped to this
			// line and reported connected. Replacing the value of an existing key is not a
			// structural change, so the iteration stays valid until the break.
			if (lineInfo.getConnectedNumber().startsWith("PICKUP*")) {
				itr = activeCalls.keySet().iterator();
				while (itr.hasNext()) {
					String uuid = (String)itr.next();
					LineInfo lineInfo1 = (LineInfo)activeCalls.get(uuid);
					if (lineInfo1.getState() == 2) {
						activeCalls.put(uuid, lineInfo);
						callConnected(uuid);
						break;
					}
				}
			}
		}
	}

	/**
	 * Only the first uuid whose held line equals this one is taken off hold and resumed.
	 */
	private void callResumed(LineInfo lineInfo) {
		ResourceStore.toLog("callResumed lineInfo="+lineInfo+" activeCalls="+activeCalls+" callsOnHold="+callsOnHold);
		Iterator itr = activeCalls.keySet().iterator();
		while (itr.hasNext()) {
			String uuid = (String)itr.next();
			if (lineInfo.equals(callsOnHold.get(uuid))) {
				callsOnHold.remove(uuid);
				holdAction(uuid, false);
				break;
			}
		}
	}

	private void callEnded(LineInfo lineInfo) {
		ResourceStore.toLog("callEnded activeCalls="+activeCalls+" lineInfo="+lineInfo);
		// The uuids are collected first, because removing keys while iterating the keySet would
		// throw ConcurrentModificationException.
		List toremove = new ArrayList();
		Iterator itr = activeCalls.keySet().iterator();
		while (itr.hasNext()) {
			String uuid = (String)itr.next();
			if (lineInfo.equals(activeCalls.get(uuid))) {
				toremove.add(uuid);
			}
		}
		// Inbound lines and lines that ever connected end with cause 2. An outbound call with
		// connection time 0 ends with cause 3.
		int cause = (lineInfo.isInbound() || lineInfo.getConnectionTime() > 0) ? 2 : 3;
		for (int i = 0; i < toremove.size(); i++) {
			String uuid = (String)toremove.get(i);
			callEnded(uuid, cause);
			activeCalls.remove(uuid);
			callsOnHold.remove(uuid);
		}
	}

	private String getCalledPartyName(String uuid) {
 		LineInfo lineInfo = (LineInfo)activeCalls.get(uuid);
		if (lineInfo == null) return null;
		String name = lineInfo.toString();
		// This applies only the first of normalizeName's two filters.
		name = name.replaceAll("[^\\p{L}\\p{N}\\p{P}\\p{Z}\\p{S}]","");
		return name;
	}

	private void answerCall(String uuid) {
 		LineInfo lineInfo = (LineInfo)activeCalls.get(uuid);
		ResourceStore.toLog("answerCall uuid="+uuid+" lineInfo="+lineInfo);
		if (lineInfo != null) {
			serviceManager.answerCall(lineInfo.getName(), false);
		}
	}

	private void dropCall(String uuid) {
 		// The uuid is removed before the containsValue check, so the line is dropped only when no
 		// other uuid still refers to it. The 200 ms sleep follows in every case.
 		LineInfo lineInfo = (LineInfo)activeCalls.remove(uuid);
		if (lineInfo != null && !activeCalls.containsValue(lineInfo)) {
			serviceManager.dropCall(lineInfo);
		}
		callsOnHold.remove(uuid);
		ResourceStore.toLog("dropCall uuid="+uuid+" lineInfo="+lineInfo+" activeCalls="+activeCalls);
		try {
			Thread.sleep(200);
		}
		catch (InterruptedException ex) {
		}
	}

	/**
	 * Sends a native unmute for every mapped uuid, without touching the LineInfo mute flags
	 * directly.
	 */
	public void unmute() {
		Iterator itr = activeCalls.keySet().iterator();
		while (itr.hasNext()) {
			muteAction((String)itr.next(), false);
		}
	}
 
	/**
	 * Mute is applied to the line and the ServiceManager only for a known uuid, but the request is
	 * logged either way.
	 */
	private void setMute(String uuid, boolean mute) {
 		LineInfo lineInfo = (LineInfo)activeCalls.get(uuid);
 		if (lineInfo != null) {
			lineInfo.setMute(mute);
			serviceManager.onMute(mute);
		}
		ResourceStore.toLog("setMute "+mute+" lineInfo="+lineInfo);
	}

	/**
	 * Acts only when the requested hold differs from the uuid's presence in callsOnHold. With a
	 * single call, the service layer holds or resumes only when the line's state-4 status
	 * disagrees with the request and the line is not a conference. With several calls, only a
	 * resume reaches the service layer, by making that line active. The callsOnHold map is updated
	 * in both cases.
	 */
	private void setHold(String uuid, boolean onhold) {
 		LineInfo lineInfo = (LineInfo)activeCalls.get(uuid);
 		if (lineInfo != null) {
			ResourceStore.toLog("setHold activeCalls="+activeCalls+" callsOnHold="+callsOnHold+" uuid="+uuid+" lineInfo="+lineInfo+" state="+lineInfo.getState()+" onhold="+onhold+" conf="+lineInfo.isConference());
			if (onhold != callsOnHold.containsKey(uuid)) {
				if (activeCalls.size() == 1) {
					if (onhold != (lineInfo.getState() == 4) && !lineInfo.isConference()) {
						if (onhold)
							serviceManager.holdCall(lineInfo.getName());
						else
							serviceManager.resumeCall(lineInfo.getName());
					}
				}
				else if (!onhold){
					serviceManager.setActiveLine(lineInfo.getName());
				}	
				if (onhold)
					callsOnHold.put(uuid, lineInfo);
				else
					callsOnHold.remove(uuid);
			}
		}
	}

	private void completionError(String uuid, int code) {
		LineInfo lineInfo = (LineInfo)activeCalls.get(uuid);
		ResourceStore.toLog("line "+lineInfo+" uuid="+uuid+" completionError="+code);
		if (lineInfo != null) {
			// For codes 3 or 4, a line with a call id is dropped and its uuid forgotten. A line
			// without a call id is rejected and ended natively with cause 3.
			if (code == 3 || code == 4) {
				if (lineInfo.getCallId() != null) {
					serviceManager.dropCall(lineInfo);
					activeCalls.remove(uuid);
				}
				else  {
					serviceManager.rejectCall(lineInfo);
					callEnded(uuid, 3);
				}
			}
		}
	}

	private void setAudioState(boolean on) {
		ResourceStore.toLog("setAudioState activeCalls="+activeCalls+" state="+on);
		serviceManager.setAudioSessionState(on);
	}

	private void sendDTMF(String digits) {
		ResourceStore.toLog("sendDTMF digits="+digits);
		// Digits are forwarded one character at a time, in order; an empty string sends nothing.
		for(int i = 0; i < digits.length(); i++)
			serviceManager.processActionKey(digits.charAt(i));
	}

	/**
	 * For a known uuid, state 8 forgets and drops the call and state 3 sets autoconnect. For an
	 * unknown uuid with a pending GSM number, only state 1 logs the call and clears the number.
	 * Otherwise state 8 sets the first held conference line to state 9.
	 */
	private void callStateChanged(String uuid, int state) {
 		LineInfo lineInfo = (LineInfo)activeCalls.get(uuid);
		ResourceStore.toLog("callStateChanged line "+lineInfo+" uuid="+uuid+" state="+state+" callsOnHold="+callsOnHold);
		if (lineInfo != null) {	
			if (state == 8) {
				activeCalls.remove(uuid);
				callsOnHold.remove(uuid);
				serviceManager.dropCall(lineInfo);
			}

			if (state == 3) {
				serviceManager.setAutoconnect(lineInfo);
			}
		}
		else if (gsmCallNumber != null) {
			ResourceStore.toLog("GSM call to "+gsmCallNumber+" state="+state);
			if (state == 1) {
				serviceManager.logGSMCall(gsmCallNumber, 0);
				gsmCallNumber = null;
			}
		}
		else if (state == 8) {
			Iterator itr = callsOnHold.values().iterator();
			while (itr.hasNext()) {
				LineInfo line = (LineInfo)itr.next();
				if (line.isConference()) {
					line.setState(9);
					break;
				}
			}
		}
	}

	/**
	 * Only logs the pair; neither call is changed.
	 */
	private void groupCall(String uuid, String uuid2) {
 		LineInfo lineInfo = (LineInfo)activeCalls.get(uuid);
		ResourceStore.toLog("groupCall line "+lineInfo+" uuid="+uuid+" line2="+activeCalls.get(uuid2)+" uuid2="+uuid2);
	}

	public void setGSMCall(String number) {
		gsmCallNumber = number;
	}

	/**
	 * These declarations are implemented by the loaded native library, so their names and
	 * signatures must stay in step with it.
	 */
	private native void init(String name, String image, String sound, boolean includeRecents);
	private native String incomingCall(String number, String name, boolean video);
	private native String outgoingCall(String number, String name);
	private native String callConnected(String uuid);
	private native String callUpdated(String uuid, String number, String name, boolean video);
	private native String holdAction(String uuid, boolean hold);
	private native String muteAction(String uuid, boolean mute);
	private native String callEnded(String uuid, int cause);

	/**
	 * These public native setters change the ringtone and recents settings after init has run.
	 */
	public native void setRingtoneSound(String sound);
	public native void includeCallsInRecents(boolean include);
}
