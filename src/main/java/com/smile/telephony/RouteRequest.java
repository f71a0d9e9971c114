/*
 * Matches a caller's request to route a call with a free outbound CTIPort, places the call and
 * reports the outcome back. The constructor parses the target number and adds the request to a
 * shared static queue. A thread that owns a port calls getRouteRequest, which hands out the first
 * matching request, and then calls process to dial, follow call progress and join the two legs.
 * Meanwhile the caller's thread sits in getRoute: it waits on the request's monitor for
 * notifyRoute, then loops over file, ringback, noise or progress-tone playback until setResult
 * clears waiting.
 */
package com.smile.telephony;

import com.smile.telephony.sip.SipEndpoint;
import com.smile.telephony.sip.SipPort;

import java.io.File;
import java.util.Map;
import java.util.Vector;

import smile.cti.phone.PhoneLine;

public class RouteRequest {

	public static final String INTERNAL="INTERNAL";
	public static final String EXTERNAL="EXTERNAL";
	
	/**
	 * Pending requests in arrival order. Every access locks this vector, and a request leaves it
	 * when a port claims it, when it expires or when getRoute withdraws it.
	 */
	private static Vector route_request=new Vector();
	
	/**
	 * Scans in order, answering expired requests with NOT AVAILABLE and dropping them; i-- keeps
	 * the index on the element that shifted into the freed slot. The first request that applyTo
	 * accepts is removed and returned, so at most one port claims each request, and null means
	 * none fits.
	 */
	public static RouteRequest getRouteRequest(CTIPort ctiport) {
		synchronized(route_request) {
			RouteRequest req;
			for(int i=0;i<route_request.size();i++) {
				req=(RouteRequest)route_request.elementAt(i);
				if(req.expired) {
					req.setResult("NOT AVAILABLE");
					route_request.removeElementAt(i--);
					continue;
				}
				if(req.applyTo(ctiport)) {
					route_request.removeElementAt(i);
					return req;
				}
			}
			return null;
		}
	}
	
	private static void setRouteRequest(RouteRequest req) {
		synchronized(route_request) {
			route_request.addElement(req);
		}
	}
	
	private static boolean removeRouteRequest(RouteRequest req) {
		synchronized(route_request) {
			return route_request.removeElement(req);
		}
	}
	
	private CTIPort device;
	private String routingLabel,calledNumber;
	private String termmask,route_result,routedNumber;
	private String callingNumber,extdigits;
	private CallInfo callInfo;
	private File file;
	private int timeout;
	private String resApp;
	/**
	 * Cleared by the constructor when calledNumber holds any character above '9' other than 'W';
	 * for example, the '@' in 123@host clears it.
	 */
	private boolean e164=true;
	private static int ca1time=4;
	/**
	 * When set, ports of type 3 always accept ringback.
	 */
	private static boolean genringback=false;
	private static boolean mrouteonalert=false;
	/**
	 * When positive, an answer that arrives fewer than this many milliseconds after makeCall is
	 * cleared as BUSY with cause 34.
	 */
	private static int ca0time=0;
	
	/**
	 * True while getRoute keeps looping; setResult clears it.
	 */
	private boolean waiting=true;
	/**
	 * Set when getRoute finishes, so that a later queue scan discards the request instead of
	 * routing it.
	 */
	private boolean expired=false;
	/**
	 * play, alerting and playNoise choose what getRoute plays next. playing marks a playback under
	 * way, so startAlerting and stopAlerting know they must terminate it.
	 */
	private boolean playNoise=false,alerting=false,play=false,silent=false,playing=false;
	private boolean digcheck=false,progressAllowed=true,allowMediaConnect=true,acceptedRingback=false,replaced=false;
	private boolean connected=false,routing=false;
	private CTIPort routedPort;
	private String ringbackTone,progressTone;
	
	
	RouteRequest(CTIPort device,String number,int timeout,String filename,String termmask,String callingNumber,String resApp,CallInfo callInfo,Map params) {
		this.device=device;
		this.timeout=timeout;
		this.resApp=resApp;
		this.callingNumber=callingNumber;
		this.termmask=termmask;
		digcheck=termmask!=null && termmask.length()>0;
		// Only INTERNAL and EXTERNAL pick tone names; for any other filename both tone names stay
		// null.
		if(INTERNAL.equals(filename)) {
			ringbackTone="Ringback2";
			progressTone="Progress";
		}
		else if(EXTERNAL.equals(filename)) {
			ringbackTone="Ringback";
			progressTone="Progress";
		}
		// Announcements apply only to an answered caller. The value noise selects noise playback;
		// any other name is resolved against user.home when relative and is played only if the
		// file exists.
		if(device.answered) {
			if("noise".equals(filename)) playNoise=true;
			else if(filename!=null && filename.length()!=0) {
				file=new File(filename);
				if(!file.isAbsolute()) file=new File(System.getProperty("user.home"),filename);
				play=file.exists();
			}
		}
		// By default, ringback is accepted only by an answered caller who gets no file
		// announcement.
		acceptedRingback=device.answered && !play;
		if(device.getPortType()==4 || device.getPortType()==7) {
			// For port types 4 and 7, element 5 of the int array under either key adjusts
			// behaviour: bit 0x20 set denies media connect, bit 0x40 set denies progress, and for
			// type 4 bit 0x100 set forces ringback acceptance.
			int[] prms=(int[])params.get("H323_PARAMETERS");
			if(prms==null) prms=(int[])params.get("h323.parameters");
			if(prms!=null) {
				allowMediaConnect=(prms[5] & 0x20)==0;
				progressAllowed=(prms[5] & 0x40)==0;
				if(device.getPortType()==4) acceptedRingback|=(prms[5] & 0x100)!=0;
			}
			
		}
		else if(device.getPortType()==3) {
			progressAllowed=false;
			if(RouteRequest.genringback) {
				acceptedRingback=true;
			}
		}
		this.callInfo=callInfo;
		routingLabel="";
		// Splits off a label only when a colon comes before any '@', so user@host:5060 keeps its
		// port. Tracing lbl:123/45@host|x gives routingLabel lbl, calledNumber 123@host, extdigits
		// 45 and routedNumber 123@host|x; the text after '|' stays only in routedNumber.
		routedNumber=number.trim();
		int i=routedNumber.indexOf('@'),j=routedNumber.indexOf(':');
		if(j>0 && (i==-1 || i>j)) {
			routingLabel=routedNumber.substring(0,j);
			routedNumber=routedNumber.substring(j+1);
		}
		j=routedNumber.indexOf('|');
		calledNumber=j==-1?routedNumber:routedNumber.substring(0,j);
		extdigits="";
		// Digits after '/' are held back as extdigits and dialed once the call connects; a '/'
		// that comes after the '@' is left in place.
		i=calledNumber.indexOf('/');
		if(i!=-1) {
			int k=calledNumber.indexOf('@');
			if(k==-1) {
				extdigits=calledNumber.substring(i+1);
				calledNumber=calledNumber.substring(0,i);
			}
			else if(k>i) {
				extdigits=calledNumber.substring(i+1,k);
				calledNumber=calledNumber.substring(0,i)+calledNumber.substring(k);
			}
			routedNumber=j==-1?calledNumber:calledNumber+routedNumber.substring(j);
		}
		
		int len=calledNumber.length();
		char ch;
for(i=0;i<len;i++) {
	ch=calledNumber.charAt(i);
	if(ch>'9' && ch!='W') {
		e164=false;
		break;
	}
}
		route_result="NO ANSWER";
		// The request is enqueued last, after every field is set, because port threads may pick it
		// up at once.
		setRouteRequest(this);
	}
	
	/**
	 * A port qualifies only if its routing label starts with routingLabel; the remaining checks
	 * depend on the port type.
	 */
	private boolean applyTo(CTIPort ctiport) {
		int device_type=ctiport.getPortType();
		String rl=ctiport.getRoutingLabel();
		
		if(!rl.startsWith(routingLabel)) return false;
		// A SIP port dials only through an endpoint with a SIP stack: the transport the client registers on.
		if(ctiport.getPort() instanceof SipPort && !((SipEndpoint)((SipPort)ctiport.getPort()).getEndpoint()).hasSipStack()) return false;
		// Types 4 and 7: an empty label matches unless the number starts with line. Otherwise the
		// port's label must equal routingLabel or continue with '.' or a digit, so gw matches gw.1
		// and gw2 but not gwx.
		if(device_type==4 || device_type==7) {
			if(routingLabel.length()==0) return !calledNumber.startsWith("line");
			if(rl.equals(routingLabel)) return true;
			char c=rl.charAt(routingLabel.length());
			return c=='.' || Character.isDigit(c);
		}
		// Type 6: an empty label needs an E.164-style number. A label that ends in a digit must
		// match exactly, so trunk1 does not take trunk12, while trunk takes any port label that
		// starts with trunk.
		if(device_type==6) {
			if(routingLabel.length()==0) return e164;
			char c=routingLabel.charAt(routingLabel.length()-1);
			return !Character.isDigit(c) || rl.equals(routingLabel);
		}
		// Type 5 takes only a number equal to the port's own name.
		if(device_type==5) {
			return calledNumber.equals(ctiport.getPortName());
		}
		// Type 0: an empty number goes to any port under a non-empty label. Otherwise the port's
		// label must be FXS. followed by the number, or routingLabel followed by the number.
		if(device_type==0) {
			if(calledNumber.equals("")) return routingLabel.length()>0;
			return ctiport.getRoutingLabel().equals("FXS."+calledNumber) || ctiport.getRoutingLabel().equals(routingLabel+calledNumber);
		}
		// Type 1 takes an empty number; every other case needs an E.164-style number.
		if(device_type==1 && calledNumber.length()==0) return true;
		return e164;
	}
	
	/**
	 * Starts playback only if some playback flag is still set. The check runs under the monitor so
	 * that a concurrent stopAlerting cannot be missed.
	 */
	private synchronized boolean startPlayback() {
		playing=play || alerting || playNoise;
		return playing;
	}
	
	/**
	 * Wakes stopAlerting, which waits for the current playback to end.
	 */
	private synchronized void stopPlayback() {
		playing=false;
		notify();
	}
	
	/**
	 * Switches to ringback: noise is dropped and any running playback is terminated, so getRoute's
	 * loop re-checks its flags.
	 */
	private synchronized void startAlerting() {
		if(alerting) return;
		alerting=true;
		if(playNoise) playNoise=false;
		if(playing) device.terminate();
	}
	
	/**
	 * Runs before the legs are joined. It clears all playback flags, terminates any running media
	 * and waits up to 100 ms for stopPlayback to confirm.
	 */
	private synchronized void stopAlerting() {
		if(play || alerting || playNoise) {
			play=false;
			alerting=false;
			playNoise=false;
		}
		if(playing) {
			device.terminate();
			try {
				wait(100);
			}
			catch(InterruptedException e) {}
		}
	}
	
	private synchronized void notifyRoute() {
		notify();
	}
	
	/**
	 * The wait is bounded by CTIPort.routing_timeout and ends early on notifyRoute from process or
	 * from setResult.
	 */
	private synchronized void waitForRoute() {
		try {
		    wait(CTIPort.routing_timeout);
		}
		catch(InterruptedException e) {}
	}
	
	/**
	 * Runs on the caller's thread and returns the final route result string.
	 */
	public String getRoute() {
		device.toLog("getRoute : routingLabel="+routingLabel+" calledNumber="+calledNumber+" callingNumber="+callingNumber+
			" resapp="+resApp+" callInfo="+callInfo);
		device.connecting=true;
		device.picked=false;
		// Port type 7 counts as already announced, so it never gets the progress tone.
		boolean announced=device.getPortType()==7,progressTonePlayed=false;
		// Stale digits are flushed so that only digits pressed from now on can end the wait.
		if(digcheck && device.answered) device.clearDigitsBuffer();
		synchronized(this) {
			if(waiting) waitForRoute();
		}
		// If no port reached process in time and the request is still queued, nobody claimed it,
		// so it is withdrawn with cause 34. If the removal fails, a port has already dequeued the
		// request and the loop goes on.
		if(routedPort==null) {
			if(removeRouteRequest(this)) {
				device.setCause(34);
				return "NOT AVAILABLE";
			}
		}
		String r;
		// Each pass runs one branch in priority order: file, ringback, noise, then line
		// monitoring.
		while(waiting) {
			if(play && startPlayback()) {
				announced=true;
				r=device.play(file,termmask,timeout);
				stopPlayback();
				if(r.equals("DISCONNECT")) {
					route_result="DISCONNECT";
					break;
				}
				if(r.equals("TERMINATION") && device.picked) {
					route_result="TERMINATION";
					break;
				}
				// EOF or TIMEOUT replays the file. Any other result stops it, and a DTMF result
				// also drops ringback.
				if(r.equals("EOF") || r.equals("TIMEOUT")) continue;
				play=false;
				if(r.equals("DTMF")) alerting=false;
				continue;
			}
			if(alerting && startPlayback()) {
				announced=true;
				playNoise=false;
				r=device.playTone(ringbackTone,termmask,-1);
				stopPlayback();
				if(r.equals("DISCONNECT")) {
					route_result="DISCONNECT";
					break;
				}
				// A terminated ringback ends the wait only if ringback is still wanted or the
				// caller picked; otherwise stopAlerting cut it short and the loop goes on.
				if(r.equals("TERMINATION") && (alerting || device.picked)) {
					route_result=device.isDisconnected()?"DISCONNECT":"TERMINATION";
					break;
				}
				continue;
			}
			if(playNoise && startPlayback()) {
				announced=true;
				r=device.playNoise(termmask,5);
				stopPlayback();
				if(r.equals("DISCONNECT")) {
					route_result="DISCONNECT";
					break;
				}
				if(r.equals("DTMF")) {
					route_result="TERMINATION";
					break;
				}
				// TIMEOUT replays the noise; any other result stops it.
				if(!r.equals("TIMEOUT")) playNoise=false;
				continue;
			}
			// While the caller leg is still connecting, the loop polls every 20 ms for a hang-up
			// or a termination digit.
			if(device.connecting) {
				if(!device.answered) {
					if(device.getPort().isCallDisconnected()) {
						route_result="DISCONNECT";
						break;
					}
				}
				else {
					if(device.isDisconnected()) {
						route_result="DISCONNECT";
						break;
					}
					if(!announced && !connected && !routing && !device.isRouted()) {
						// wait once before playing the progress tone
						if(progressTonePlayed) {
							playing=true;
							r=device.playTone(progressTone,termmask,-1);
							playing=false;
							// The tone runs until it is terminated; TERMINATION marks the caller
							// announced so the tone is not replayed.
							if(r.equals("TERMINATION")) announced=true;
						}
						else {
							progressTonePlayed=true;
							try {
								Thread.sleep(500);
							}
							catch(InterruptedException e) {}
						}
					}
					else if(digcheck && device.checkDigit(termmask)) {
						if(waiting) {
							try {
								Thread.sleep(100);
							}
							catch(InterruptedException e) {}
							route_result=device.isDisconnected()?"DISCONNECT":"TERMINATION";
						}
						break;
					}
				}
				try {
					Thread.sleep(20);
				}
				catch(InterruptedException e) {}
				continue;
			}
			// Once the caller leg stops connecting, the wait ends as TERMINATION.
			route_result="TERMINATION";
			break;
		}
		device.toLog("waiting="+waiting+" route_request="+route_request+" routedPort="+routedPort+" route_result="+route_result+" connected="+connected+
			" pick="+device.picked);
		play=alerting=playNoise=false;
		// Prevents any later scan from routing this request.
		expired=true;
		device.connecting=false;
		device.connecting_port=null;
		// Covers the case where the caller side ended the wait but a port had already claimed the
		// request. A connected call that did not end in a hang-up keeps waiting until the caller
		// disconnects or setResult changes the result. Otherwise the outbound leg is terminated,
		// and a caller who picked gets VOICE.
		if(waiting && !removeRouteRequest(this) && routedPort!=null) {
			if(!route_result.equals("DISCONNECT") && connected) {
				while(route_result.equals("TERMINATION") && !device.isDisconnected()) waitForRoute();
				return route_result;
			}
			routedPort.terminate();
			if(device.picked) return "VOICE";
		}
		return route_result;
	}
	
	/**
	 * routing stays true during the join so that getRoute holds off the progress tone. A replaced
	 * caller has its media terminated, otherwise playback is stopped first. Any exception from the
	 * join counts as failure.
	 */
	private boolean route(CTIPort ctiport) {
		routing=true;
		if(replaced) device.terminate();
		else stopAlerting();
		boolean result=false;
		try {
			result=device.route(ctiport,resApp);
		}
		catch(Exception e) {}
		routing=false;
		return result;
	}
	
	/**
	 * Ends getRoute's loop and wakes it. A queue scan also calls it with NOT AVAILABLE for expired
	 * requests.
	 */
	void setResult(String result) {
		device.toLog("setResult="+result);
		route_result=result;
		waiting=false;
		if(replaced) device.unrouteFromHold(routedPort);
		else stopAlerting();
		notifyRoute();
	}
	
	CTIPort getRoutedPort() {
		return routedPort;
	}
	
	/**
	 * Reports the failure to the caller only while the caller is still connected. This sets the
	 * cause, the forwarded number for BUSY with cause 22 or 23, and, for SIP legs, the status code
	 * and reason phrase. The outbound leg is always disconnected and 4 is returned.
	 */
	private int clearCall(String result,int cause) {
		if(!device.isDisconnected()) {
			device.setCause(cause);
			if(result.equals("BUSY") && (cause==23 || cause==22)) device.setForwardedNumber(routedPort.getConnectedPartyNumber());
			Port port=routedPort.getPort();
			if(port instanceof SipPort) {
				SipPort sip=(SipPort)port;
				device.setSessionProperty("call-disconnect-code",sip.getStatusCode());
				device.setSessionProperty("call-disconnect-description",sip.getReasonPhrase());
			}
			else if(result.equals("BUSY")) device.setSessionProperty("call-disconnect-code",cause);
			setResult(result);
		}
		routedPort.disconnect(cause);
		return 4;
	}
	
	/**
	 * Runs on the port's thread after getRouteRequest. It returns -1 when makeCall errors, 1 when
	 * the port has an inbound call, 2 when the legs are connected and 4 when the call was cleared;
	 * in the first two cases routedPort is reset to null.
	 */
	public int process(CTIPort ctiport) {
		routedPort=ctiport;
		Port slavePort=ctiport.getPort();
		// makeCall gets a minimum of 1 for PhoneLine ports and 3 otherwise.
		int ca_mintime=slavePort instanceof PhoneLine?1:3;
		long st=System.currentTimeMillis();
		String res=ctiport.makeCall(routedNumber,ca_mintime,callingNumber,callInfo,device);
		device.toLog("routeCall : device="+ctiport.getPortName()+" res="+res);
		if(res.equals("ERROR")) {
			routedPort=null;
			return -1;
		}
		if(res.equals("INBOUND")) {
			routedPort=null;
			return 1;
		}
		if(res.equals("NO DIAL TONE")) return clearCall("NO DIAL TONE",2);
		if(res.equals("COMPATIBILITY")) return clearCall("COMPATIBILITY",88);
		if(res.equals("BUSY")) return clearCall("BUSY",ctiport.getCause(res));
		if(device.isDisconnected()) return clearCall("DISCONNECT",16);
		// From here on the call is under way, so getRoute is woken and its line monitoring can
		// start.
		device.connecting_port=slavePort;
		notifyRoute();
		// Each PhoneLine side is given the other leg's route socket.
		if(slavePort instanceof PhoneLine) ((PhoneLine)slavePort).setRouteSocket(device.getRouteSocket());
		else if(device.getPort() instanceof PhoneLine) ((PhoneLine)device.getPort()).setRouteSocket((RouteSocket)slavePort);
		if(res.equals("ALERTED") || res.equals("PROGRESS") || res.equals("INBAND") || res.equals("NO ANSWER") || res.equals("NO RINGBACK")) {
			boolean transparentPI=false;
			// Media may be joined early only if the request allowed it or the caller already
			// answered; a MediaSocket leg must also permit it.
			allowMediaConnect=(allowMediaConnect || device.answered) &&
				( !(slavePort instanceof MediaSocket) || ((MediaSocket)slavePort).isMediaConnectAllowed());
			if(res.equals("NO RINGBACK") || res.equals("PROGRESS")) {
				if(progressAllowed && !device.accepted && !device.progressIncomingCall(1)) {
					return clearCall("ERROR",111);
				}
			}
			else if(res.equals("NO ANSWER") || res.equals("INBAND")) {
				if(progressAllowed) {
					if(allowMediaConnect) {
						if(!device.accepted && !device.progressIncomingCall(8)) return clearCall("ERROR",111);
						transparentPI=route(ctiport);
					}
					else {
						if(!device.accepted && !device.progressIncomingCall(1)) return clearCall("ERROR",111);
					}
				}
				else {
					if(!device.accepted && !device.acceptCall(0)) return clearCall("ERROR",111);
					if(allowMediaConnect) {
						transparentPI=route(ctiport);
					}
				}
			}
			else if(res.equals("ALERTED")) {
				if(!device.accepted && !device.acceptCall(0)) return clearCall("ERROR",111);
				if(slavePort instanceof PhoneLine) {
					if(acceptedRingback) startAlerting();
				}
				else if(device.getPort() instanceof PhoneLine) {
					startAlerting();
				}
				else {
					if(allowMediaConnect) transparentPI=route(ctiport);
					if(!transparentPI && !silent && acceptedRingback) startAlerting();
				}
			}
			long time;
			// The time left is recomputed from the start on each pass: with timeout 30 and 12.5 s
			// gone, progressCall gets 18. At zero or less the call clears as NO ANSWER with cause
			// 19. Any result other than PROGRESS, INBAND or ALERTED leaves the loop.
			do {
				time=System.currentTimeMillis();
				int timeoutLeft=timeout-(int)((time-st)/1000);
				if(timeoutLeft<=0) return clearCall("NO ANSWER",19);
				res=ctiport.progressCall(timeoutLeft);
				if(res.equals("PROGRESS")) {
					if(progressAllowed) {
						if(!device.accepted && !device.progressIncomingCall(1)) return clearCall("ERROR",111);
					}
					else {
						if(!device.accepted && !device.acceptCall(0)) return clearCall("ERROR",111);
					}
				}
				else if(res.equals("INBAND")) {
					// Once media is joined in band, later in-band notices need no action.
					if(transparentPI) continue;
					if(progressAllowed) {
						if(allowMediaConnect) {
							if(!device.answered && !device.progressIncomingCall(8)) return clearCall("ERROR",111);
							transparentPI=route(ctiport);
						}
						else if(!device.accepted && !device.progressIncomingCall(1)) {
							return clearCall("ERROR",111);
						}
					}
					else {
						if(!device.accepted && !device.acceptCall(0)) return clearCall("ERROR",111);
						if(allowMediaConnect) {
							transparentPI=route(ctiport);
						}
					}
				}
				else if(res.equals("ALERTED")) {
					if(!device.answered && !device.acceptCall(0)) return clearCall("ERROR",111);
					if(device.getPort() instanceof PhoneLine) {
						if(!alerting && !transparentPI) startAlerting();
					}
					else {
						if(!transparentPI && allowMediaConnect) transparentPI=route(ctiport);
						if(!transparentPI && !silent && acceptedRingback) startAlerting();
					}
				}
				else break;
			}
			while(true);
		}
		
		// On an answer, the caller is accepted and answered if needed and then joined. A failed
		// join is retried once after 1 s. Extension digits are dialed between the two tries if the
		// caller had already answered, otherwise after setResult.
		if(res.equals("ANSWERED") || res.equals("VOICE") || res.equals("FAX") || res.equals("AUTOANSWER")) {
			ctiport.setConnectionTime();
			if(ca0time>0 && System.currentTimeMillis()-st<ca0time) return clearCall("BUSY",34);
			if(!progressAllowed && !device.accepted && !device.acceptCall(0)) return clearCall("ERROR",111);
			boolean wasAnswered=device.answered;
			if(!wasAnswered && !device.answerCall()) return clearCall("ERROR",111);
			if(res.equals("ANSWERED") || res.equals("FAX")) res="VOICE";
			connected=true;
			if(!route(ctiport)) {
				try {
					Thread.sleep(1000);
				}
				catch(Exception e) {}
			}
			if(extdigits.length()>0 && wasAnswered) ctiport.dial(extdigits);
			if(!route(ctiport)) return clearCall("COMPATIBILITY",slavePort.isCallDisconnected()?slavePort.getDisconnectCause():88);
			setResult(res);
			if(extdigits.length()>0 && !wasAnswered) {
				ctiport.dial(extdigits);
			}
			ctiport.setApplicationName(resApp);
			return 2;
		}
		// A DISCONNECT result only drops the outbound leg and leaves the caller untouched.
		if(res.equals("DISCONNECT")) {
			ctiport.disconnect(16);
			return 4;
		}
		if(res.equals("NO ANSWER") || res.equals("ALERTED")) {
			ctiport.disconnect(16);
			return clearCall("NO ANSWER",19);
		}
		if(res.equals("STOPPED")) return clearCall(res,16);
		if(res.equals("BUSY")) return clearCall("BUSY",slavePort.getDisconnectCause());
		// Progress without an answer is reported as NO RINGBACK; any other result is passed on
		// with cause 18.
		if(res.equals("PROGRESS") || res.equals("INBAND")) res="NO RINGBACK";
		return clearCall(res,18);
	}
}
