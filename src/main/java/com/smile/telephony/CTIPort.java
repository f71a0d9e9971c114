/*
 * Drives one telephony channel for an application by wrapping a low-level Port and a
 * ResourceManager. Call state lives in flags such as onHook, disconnected, accepted, answered and
 * terminated, while waiting, answering, dialing, playback, recording, digit collection and fax
 * work is delegated to the manager. Links to other CTIPort instances are kept in three places:
 * routed_port for a direct two-party route, held_port as a stack of held parties or mixers, and
 * conference when the route socket is joined to a Mixer. Blocking operations wait on this object's
 * monitor, and stopOperation, remoteDisconnect, stop and removeDisconnectListener wake them with
 * notifyAll. A session runs start, then open, then waitForCall or makeCall, and ends in
 * disconnect, which tears down routes and resets every per-call field; port settings persist as
 * one serialized Hashtable per port name.
 */
package com.smile.telephony;

import com.smile.enterprise.cti.portDriver;
import com.smile.sound.WavAudioFormat;
import com.smile.sound.WaveParser;
import com.smile.sound.wavFormatHeader;
import com.smile.telephony.sip.SipPort;
import com.smile.telephony.video.VideoResource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

import smile.util.ResourceStore;

public class CTIPort implements portDriver {
    /**
     * Per-port settings are stored under the working directory, one file per driver name with a
     * .ser suffix; loadPortProperties reads it and savePortProperties writes it.
     */
    private static final String PRP_DIR = System.getProperty("user.dir")+"/properties/port/";
    /**
     * Suffix that makeCall strips from the end of the calling number before it returns, so
     * "1000***" is reported as "1000".
     */
    public static final String AUTOCONNECT = "***";
    public static final String SILENT = "**#";
    /**
     * Lifetime handed to every DisconnectListener created in setDisconnectListener, and the
     * playback timeout used by play(byte[]) when the caller passes a non-positive timeout.
     */
    public static int activity_maxtime = 32767;
    public static int noanswer_timeout = 60;
    public static int routing_timeout = 1000;
    public static int switching_timeout = 1000;
    
    /**
     * Low-level driver; every signalling action and the route socket come from it, so all routing
     * and media work depends on this single object.
     */
    private Port port;
    private ResourceManager manager;
    /**
     * Persisted configuration keyed by readable names such as "Use for inbound calls"; waitForCall
     * and makeCall unbox some entries as Boolean.
     */
    private Hashtable properties;
    /**
     * Optional sink that receives every status string set through setStatus, one line each.
     */
    private PrintWriter prn;
    private OutputStream out;
    /**
     * Last status text; besides reporting, it tells blocking operations whether a TERMINATION was
     * caused by hold or resume, and remount reads it to see whether stop ran during its wait.
     */
    private String status = "";
    private DisconnectListener disconnectListener;
    /**
     * Caller and callee numbers for the current call; disconnect resets them to empty strings.
     */
    private String calling_number = "";
    private String called_number = "";
    private String routing_number = "";
    private String fwd_number = "";
    /**
     * When not null, overrides what getConnectedNumber returns.
     */
    private String connected_number;
    private String calling_user;
    private String applicationName = "";
    /**
     * Only cleared here, at the start of waitForCall.
     */
    private String lastError = "";
    /**
     * Once makeCall has a result it is cached, and later makeCall calls return it without dialing
     * until disconnect sets it back to null.
     */
    private String lastResult;
    /**
     * Set by openPort and cleared by closePort; open and waitForCall refuse to work while it is
     * false.
     */
    private boolean started = false;
    private boolean incoming = false;
    /**
     * True while no call is in progress on this port; disconnect returns early when it is already
     * set, so teardown runs once per call.
     */
    private boolean onHook = true;
    /**
     * Set by local or remote disconnect; media methods check it first and answer "DISCONNECT"
     * without touching the driver.
     */
    private boolean disconnected = true;
    /**
     * One-shot flag set by stopOperation; the next blocking call consumes it, resets it and
     * returns TERMINATION, HOLD or RESUME depending on status.
     */
    private boolean terminated = false;
    /**
     * True when this port's route socket is joined to the mixer that findResource(32) returns.
     */
    private boolean conference = false;
    /**
     * True when a PipeRecorder has been routed onto this port's socket; routeToMixer uses it to
     * pick the mixer to reuse.
     */
    private boolean recording = false;
    /**
     * Package-visible so other ports can read it directly, as routeTo and pickup do when checking
     * or answering the target.
     */
    boolean accepted = false;
    boolean answered = false;
    /**
     * While set on a target port, routeTo and canRoute keep polling every 500 ms; this class only
     * clears it, in stopCurrentOperation, pickup and disconnect.
     */
    boolean connecting = false;
    boolean picked = false;
    /**
     * Cause recorded for the current call, 0 meaning none; getCause(String) and disconnect()
     * prefer it over their own defaults.
     */
    private int lastCause = 0;
    /**
     * Session length in seconds, fixed by remoteDisconnect at hang-up or lazily by getSessionTime.
     */
    private int sessionTime = 0;
    /**
     * Millisecond timestamp of answer or connect; 0 means the call never connected, which
     * getConnectionTime reports as 0 seconds.
     */
    private long lastConnect = 0;
    /**
     * Peer of a direct two-party route; route sets it on both ports so each points at the other.
     */
    private CTIPort routed_port = null;
    /**
     * Stack of held parties, each either a CTIPort or a Mixer; lastElement is the most recently
     * held and is the one swap and resume take first.
     */
    private Vector held_port = new Vector();
    /**
     * Cached call details, built by getCallInfo or supplied to makeCall; dropCall and disconnect
     * clear it so the next call rebuilds it.
     */
    private CallInfo call_info;
    /**
     * Set true by the constructor; it decides whether the property file is read and whether SIP
     * settings also go to the endpoint.
     */
    private boolean visualcti;
    /**
     * File played back to this port by play("!"); a peer sets it when it puts this port on hold
     * through connect.
     */
    private String holdFile;
    /**
     * Minimum milliseconds after timeEdge before a port of type 6 accepts routed calls; at 0 there
     * is no delay.
     */
    private int icd = 0;
    /**
     * Time the port was last opened or last finished a call; the icd delay is measured from it.
     */
    private long timeEdge;
    /**
     * Only stored and returned by this class.
     */
    private int pollInterval = 200;
    /**
     * Time of the last hold or hold reminder; needHoldRemind compares against it to space
     * reminders.
     */
    private long lastHold = 0;
    /**
     * Both digit fields are read-and-clear through their getters and are emptied on disconnect.
     */
    String breakDigit = "";
    String digitsBuffer = "";
    /**
     * Fax identification and page count; faxLocalID falls back to a call number in sendFax and
     * receiveFax when empty.
     */
    String faxHeader = "";
    String faxLocalID = "";
    String faxRemoteID = "";
    int transferredPages = 0;
    /**
     * Only used by sendCTIAnswer, which forwards to it when it is a SipPort.
     */
    Port connecting_port = null;
    /**
     * Per-call scratch values, cleared on disconnect; makeCall stores disconnect codes here after
     * a failed call.
     */
    private Hashtable sessionProperties = new Hashtable();
    private PortEventListener portEventListener;

    /**
     * Values stored by setStatus; waitForTermination, getDigits, record and play compare status
     * with STATUS_ON_HOLD and STATUS_RESUMED to turn a TERMINATION into HOLD or RESUME, and
     * makeCall also stores raw call results as status.
     */
    public static final String STATUS_STARTED = "started";
    public static final String STATUS_STOPPED = "stopped";
    public static final String STATUS_SEIZED = "seized";
    public static final String STATUS_RELEASED = "released";
    public static final String STATUS_MAKING_CALL = "making call";
    public static final String STATUS_WAITING_CALL = "waiting call";
    public static final String STATUS_CALL_OFFERED = "call arrived";
    public static final String STATUS_CALL_ACCEPTED = "call accepted";
    public static final String STATUS_CALL_ANSWERED = "call answered";
    public static final String STATUS_GETTING_DIGITS = "getting digits";
    public static final String STATUS_DIALING = "dialing";
    public static final String STATUS_RECORDING = "recording";
    public static final String STATUS_PLAYING = "playing";
    public static final String STATUS_PLAYING_TONE = "playing tone";
    public static final String STATUS_DISCONNECTED = "disconnected";
    public static final String STATUS_TERMINATED = "terminated";
    public static final String STATUS_ROUTING = "routing call";
    public static final String STATUS_ROUTED = "routed";
    public static final String STATUS_FAX_RX = "receiving fax";
    public static final String STATUS_FAX_TX = "sending fax";
    public static final String STATUS_WAITING = "waiting";
    public static final String STATUS_ON_HOLD = "on hold";
    public static final String STATUS_RESUMED = "resumed";
    public static final String STATUS_MAINTAINANCE = "maintainance";
    
    /**
     * Properties are loaded here after visualcti is set, so a saved property file for this driver
     * name is consulted at construction.
     */
    public CTIPort(Port port, ResourceManager manager) {
        this.port = port;
        this.manager = manager;
        visualcti = true;
        loadPortProperties();
    }

    ResourceManager getResourceManager() {
        return manager;
    }

    /**
     * Looks up another port by label through the manager; it does not involve this port's own
     * driver.
     */
    public CTIPort getPort(String portName) {
        return manager.getPortByLabel(portName);
    }

    public Port getPort() {
        return port;
    }
    
    /**
     * Open means both that openPort succeeded and that the driver reports status 1.
     */
    public boolean isOpened() {
        return started && port.getStatus() == 1;
    }
    
    public boolean isDisconnected() {
        return disconnected;
    }
    
    public boolean isIncomingCall() {
        return incoming;
    }
    
    public String getPortName() {
        return port.getName();
    }
    
    public String getPortStatus() {
        return status;
    }

    public int getPortType() {
        return port.getPortType();
    }

    public Object getLowLevelDriver() {
        return port;
    }

    public String getLastError() {
        return lastError;
    }
    
    public RouteSocket getRouteSocket() {
        return port.getRouteSocket();
    }

    /**
     * A port can take part in routing only when its driver exposes a route socket; the package
     * overload also asks that socket whether the other driver can be routed to it.
     */
    public boolean isRoutable() {
        return port.getRouteSocket() != null;
    }
    
    boolean isRoutable(CTIPort ctiport) {
        return isRoutable() && port.getRouteSocket().isRoutable(ctiport.port);
    }
    
    public String getPortErrorMessage() {
        return port.getErrorMessage();
    }
    
    public Hashtable getSessionProperties() {
        return sessionProperties;
    }
    
    public Object getSessionProperty(String pname) {
        return sessionProperties.get(pname);
    }

    public void setSessionProperty(String pname, Object pvalue) {
        sessionProperties.put(pname, pvalue);
    }

    public void setEndpointProperties(Hashtable props) {
        if (port instanceof SoftPort)
            ((SoftPort)port).setEndpointProperties(props);
    }

    public String getApplicationName() {
        return applicationName;
    }

    /**
     * Names starting with "$transfer$" and null are ignored, so the current name is kept in those
     * cases.
     */
    public void setApplicationName(String n) {
        if (n != null && !n.startsWith("$transfer$"))
            applicationName = n;
    }

    /**
     * The display name comes from calling_user, which makeCall fills when the calling number
     * contains a ';' followed by a user part.
     */
    public void setOriginationNumber(String number) {
        port.setOriginNumber(number);
        port.setDisplayName(calling_user);
    }
    
    /**
     * Uses the "Internal routing number" property when set and falls back to the driver name; it
     * prefixes every log line and is what toString returns.
     */
    public String getRoutingLabel() {
        String routingLabel = (String)getProperty("Internal routing number");
        return (routingLabel != null) ? routingLabel : getPortName();
    }

    public void setPortStatusOutputStream(OutputStream stream) {
        prn = new PrintWriter(stream, true);
    }
    
    public void setOutputStream(OutputStream stream) {
        out = stream;
    }

    public OutputStream getOutputStream() {
        return out;
    }

    public int getPollInterval() {
        return pollInterval;
    }

    public void setPollInterval(int i) {
        pollInterval = i;
    }

    /**
     * Writes the text as bytes in the platform default charset; write errors are swallowed, and
     * nothing happens until setOutputStream has supplied a stream.
     */
    public void display(String mess) {
        if (out != null)
            try {
                out.write(mess.getBytes());
            } catch (Exception e) {}
    }

    /**
     * Stores the status and echoes it to the status stream when one was set, which autoflushes
     * each line.
     */
    void setStatus(String text) {
        status = text;
        if (prn != null)
            prn.println(status);
    }

    /**
     * Registers this port with the manager as an event listener, which is how manager events reach
     * processEvent and then the listener given here.
     */
    public void setPortEventListener(PortEventListener listener) {
        portEventListener = listener;
        manager.addEventListener(this);
    }
    
    /**
     * Handles a manager event outside waitForCall: event 1 is an offered call, 2 a connection as a
     * routed resource, and 4 a disconnect with cause 16, mirroring the matching branches of
     * waitForCall.
     */
    void processEvent(int event, RouteRequest request) {
        toLog("processEvent "+event+" request="+request);
        setStatus("seized");
        // A route request may turn an offered call into a different event; its return value
        // replaces the event before the switch.
        if (request != null && event == 1)
            event = request.process(this);
        switch (event) {
            case 1:
                setStatus(STATUS_CALL_OFFERED);
                incoming = true;
                disconnected = false;
                onHook = false;
                // Numbers are read only after the event is known to be an offered call, and
                // proceed is sent to the driver straight after.
                called_number = port.getCalledNumber();
                calling_number = port.getCallingNumber();
                port.proceed();
                break;
            case 2:
                disconnected = false;
                setDisconnectListener();
                answered = true;
                accepted = true;
                lastConnect = System.currentTimeMillis();
                setStatus(STATUS_ROUTED);
                break;
            case 4:
                disconnect(16);
                break;
        }
        // The listener sees the final event value, after local state has been updated, and the
        // port is marked released afterwards whatever the event was.
        portEventListener.processEvent(event);
        setStatus(STATUS_RELEASED);
    }
    
    public void toLog(String text) {
        ResourceStore.toLog(getRoutingLabel()+": "+text);
    }
    
    /**
     * Synchronized with stop and remount so opening and closing the driver cannot interleave.
     */
    public synchronized void start() throws IOException {
        openPort();
        toLog("Started");
    }

    public void shutdown() {
    }
    
    /**
     * Takes the port out of service for up to 30 seconds and reopens it; returns false when the
     * port is stopped, when stop runs during the wait, or when reopening throws.
     */
    public synchronized boolean remount() { 
        if (status.equals(STATUS_STOPPED)) return false;
        try {
            toLog("maintenance state");
            closePort();
            setStatus(STATUS_MAINTAINANCE);
            try {
                // wait releases this monitor, so stop can run meanwhile; stop sets status to
                // stopped and calls notifyAll, which ends the wait early.
                wait(30000);
            } catch (InterruptedException e) {}
            // Any status change during the wait, such as the one stop makes, leaves the port
            // closed and reports failure.
            if (!status.equals(STATUS_MAINTAINANCE)) return false;
            openPort();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public synchronized void stop() throws IOException {
        closePort();
        setStatus(STATUS_STOPPED);
        notifyAll();
        toLog("Stopped");
    }
    
    /**
     * Idempotent: a started port returns at once; on success the call flags are reset so the port
     * starts idle and on hook, and a driver failure is thrown as IOException with the driver's
     * message.
     */
    private void openPort() throws IOException {
        if (started) return;
        if (!port.open())
            throw new IOException(port.getErrorMessage());
        setStatus(STATUS_STARTED);
        started = true;
        disconnected = true;
        onHook = true;
        answered = false;
        accepted = false;
        conference = false;
        timeEdge = System.currentTimeMillis();
        toLog("Port opened");
    }

    /**
     * Any call in progress is disconnected through close before the driver itself is closed.
     */
    private void closePort() throws IOException {
        if (started) {
            close();
            port.close();
            started = false;
            toLog("Port closed");
        }
    }
    
    /**
     * Seizes the port for an application; when the port is not started or the driver reports
     * status 0 it logs and throws, using "Out of service" when the driver gives no message.
     */
    public void open() throws IOException {
        if (!started || port.getStatus() == 0) {
            String err = port.getErrorMessage();
            if (err == null || err.length() == 0) err = "Out of service";
            toLog(err);
            throw new IOException(err);
        }
        setStatus(STATUS_SEIZED);
    }

    /**
     * Runs the full cause-selecting disconnect, then marks the port released.
     */
    public void close() throws IOException {
        disconnect();
        setStatus(STATUS_RELEASED);
    }
    
    /**
     * Drops the call at driver level only; flags, routes and resources stay as they are, unlike
     * disconnect.
     */
    public void dropCall(int causeValue) {
        toLog("dropCall. Cause="+causeValue);
        port.dropCall(causeValue);
        call_info = null;
    }
    
    /**
     * Chooses the cause for a local hang-up: only an incoming call that is still up and unanswered
     * gets a special value, lastCause if one was recorded, else 19 when it was accepted, else 17;
     * all other cases use 16. For example an incoming call that was accepted, never answered and
     * has no recorded cause is dropped with 19.
     */
    public void disconnect() {
        int cause = 16;
        if (incoming && !disconnected && !answered)
            if (lastCause > 0)
                cause = lastCause;
            else
                if (accepted)
                    cause = 19;
                else
                    cause = 17;
        disconnect(cause);
    }

    /**
     * Clearing onHook first forces the full teardown in disconnect to run even when the port was
     * idle.
     */
    public void release(int causeValue) {
        onHook = false;
        disconnect(causeValue);
    }
    
    public void disconnect(int causeValue) {
        disconnect(causeValue, "");
    }
    
    /**
     * Full teardown for one call; disconnected is set before the onHook check so even an idle port
     * is marked disconnected, while the rest runs only once per call.
     */
    public void disconnect(int causeValue, String description) {
        disconnected = true;
        if (onHook) return;
        onHook = true;
        answered = false;
        accepted = false;
        // The disconnect listener is removed first, and its notifyAll wakes any operation still
        // blocked on this port.
        removeDisconnectListener();
        toLog("Disconnect from application. Cause="+causeValue);
        port.release();
        
        try {
            // Routes are torn down while routed_port and held_port still hold the peers; they are
            // cleared only afterwards.
            terminateConnections();
        } catch (Exception e) {
            e.printStackTrace();
        }
        conference = false;
        routed_port = null;
        held_port.removeAllElements();
        // Driver drop, manager notification and resource release follow route teardown, so peers
        // are already unlinked from this port.
        port.dropCall(causeValue);
        manager.dropCall(this, causeValue, description);
        incoming = false;
        setStatus(STATUS_DISCONNECTED);

        toLog("Release resources");
        // After resources are released, every per-call field is reset so the next call starts from
        // an empty state.
        manager.releaseResources(port, true);
        sessionProperties.clear();
        digitsBuffer = "";
        breakDigit = "";
        terminated = false;
        connecting = false;
        picked = false;
        recording = false;
        routed_port = null;
        lastCause = 0;
        calling_number = "";
        called_number = "";
        connected_number = null;
        fwd_number = "";
        calling_user = null;
        routing_number = "";
        holdFile = null;
        applicationName = "";
        faxLocalID = "";
        lastResult = null;
        call_info = null;
        lastConnect = 0;
        sessionTime = 0;
        lastHold = 0;
        // Restarts the icd delay measured in waitForCall for port type 6.
        timeEdge = System.currentTimeMillis();
        toLog("------------------------------------------------------");
    }
    
    /**
     * Unlinks this port from every peer when its call ends; if a mixer is involved, either the
     * current conference mixer or a held one, resumeWithMixer handles everything and returns.
     */
    private void terminateConnections() {
        toLog("terminateConnections routed_port="+routed_port+" held_port="+held_port+" conference="+conference);
        Mixer mixer = null;
        // Outside a conference the first held Mixer found is used; in a conference the mixer on
        // this port's own socket is used.
        if (!conference) { 
            //always terminate mixer if exists
            for (int i=0; i<held_port.size(); i++) {
                Object obj = held_port.elementAt(i);
                if (obj instanceof Mixer) {
                    mixer = (Mixer) obj;
                    break;
                }
            }
        } else 
            mixer = (Mixer) port.getRouteSocket().findResource(32);
        
        if (mixer != null) {
            resumeWithMixer(mixer);
            return;
        }
    
        //standalone terminate
        if (routed_port != null) {
            try {
                routed_port.terminateConnection(this);
            } catch (Exception e) {}
        }
        // Without a mixer, each held CTIPort is unlinked and, if there was a direct peer, routed
        // to that peer. For example when A talks to B with C held and A hangs up, B and C end up
        // routed to each other.
        for (int i=0; i<held_port.size(); i++) {
            Object obj = held_port.elementAt(i);
            if (obj instanceof CTIPort) {
                CTIPort cti2 = (CTIPort)obj;
                cti2.terminateConnection(this);
                // routed_port is read again inside the loop; exceptions while re-routing one held
                // port do not stop the others.
                if (routed_port != null) {
                    try {
                        routed_port.route(cti2, 3);
                    } catch (Exception e) {}
                }
            }
        }
    }

    /**
     * Hands the conference over before this port leaves it: this port's hold on the mixer is
     * resumed, the direct peer and every held CTIPort are moved into the mixer, and this port's
     * share of the mixer is released.
     */
    private void resumeWithMixer(Mixer mixer) {
        mixer.onResume(this);
        if (routed_port != null) {
            routed_port.terminateConnection(this);
            // The peer's conference flag records whether its socket could join the mixer in mode
            // 3.
            routed_port.conference = routed_port.port.getRouteSocket().route(mixer, 3);
        }
        // Each held port first drops this port from its own held list and stops its current
        // operation, then joins the mixer.
        for (int i=0; i<held_port.size(); i++) {
            Object obj = held_port.elementAt(i);
            if (obj instanceof CTIPort) {
                CTIPort cti = (CTIPort)obj;
                cti.held_port.remove(this);
                cti.terminate();
                cti.routeToMixer(null, mixer, 3);
            }
        }
        // What remains is judged from the mixer's routed names and holds once this port has been
        // released from it.
        manager.releaseResource(getPort(), mixer);

        HashSet names = mixer.getRoutedNames();
        Vector holds = mixer.getHolds();
        toLog("releaseResources routed_port="+routed_port+" held_port="+held_port+" names="+names+" holds="+holds);
        // No routed names left: every port still holding in the mixer is only told to stop its
        // current operation.
        if (names.size() == 0) {
            Enumeration en = holds.elements();
            while (en.hasMoreElements()) {
                CTIPort ct1 = (CTIPort)en.nextElement();
                ct1.terminate();
            }
        } else if (names.size() == 1 && !mixer.isManaged()) {
            CTIPort ct1 = manager.getPortByLabel((String)names.iterator().next());
            if (holds.isEmpty() && !held_port.contains(ct1)) {
                manager.releaseResource(ct1.getPort(), mixer);
                ct1.conference = false;
                ct1.terminate();
            }
        } else if (names.size() == 2 && !mixer.isManaged()) {
            Iterator it = names.iterator();
            CTIPort ct1 = manager.getPortByLabel((String)it.next());
            CTIPort ct2 = manager.getPortByLabel((String)it.next());
            manager.releaseResource(ct1.getPort(), mixer);
            ct1.conference = false;
            manager.releaseResource(ct2.getPort(), mixer);
            ct2.conference = false;
            ct1.route(ct2, 3);
        }
    }
    
    /**
     * Runs on the peer side: the drivers are unrouted, the caller is removed from routed_port or
     * the held stack, and the peer's blocking operation is stopped unless it is in the middle of
     * connecting.
     */
    private void terminateConnection(CTIPort cti) {
        manager.unroute(port, cti.port);
        if (routed_port == cti)
            routed_port = null;
        else
            held_port.removeElement(cti);
        if (!connecting) terminate();
        toLog("Terminate connection from "+cti+"["+cti.getPortName()+"] routed_port="+
              (routed_port == null ? "null" : routed_port.getPortName())+" hold="+held_port);
    }
    
    /**
     * Clears connecting before terminate so routeTo and canRoute, which poll that flag, stop
     * waiting.
     */
    public void stopCurrentOperation() {
        connecting = false; 
        try {
            terminate();
        } catch (Exception e) {}
    }
    
    public int getCause() {
        return lastCause;
    }
    
    /**
     * Maps a result string to a cause: "DISCONNECT" and "TERMINATION" give fixed values whatever
     * was recorded, otherwise a recorded lastCause wins, otherwise the result picks a value. For
     * example with lastCause 0, "NO ANSWER" gives 19; with lastCause 21 it gives 21.
     */
    public int getCause(String res) {
        if (res.equals("DISCONNECT"))
            return 16;
        else if (res.equals("TERMINATION"))
            return -1;
        else if (lastCause > 0)
            return lastCause;
        else if (res.equals("BUSY"))
            return port.getDisconnectCause();
        else if (res.equals("NO ANSWER"))
            return 19;
        else if (res.equals("NO DIAL TONE"))
            return -3;
        else if (res.equals("NOT AVAILABLE"))
            return -4;
        else if (res.equals("NO RINGBACK"))
            return 102;
        else if (res.equals("COMPATIBILITY"))
            return 88;
        else if (res.equals("ERROR"))
            return -1;
        // Any result not listed, including "VOICE", falls through to 31.
        return 31;
    }
    
    public void setCause(int cause) {
        lastCause = cause;
    }
    
    public void setConnectionTime() {
        lastConnect = System.currentTimeMillis();
    }
    
    /**
     * Seconds since connect, rounded to nearest: 2500 ms gives Math.round(2.5) = 3; 0 when
     * lastConnect was never set.
     */
    public int getConnectionTime() {
        return (lastConnect != 0) ? (int)Math.round((System.currentTimeMillis()-lastConnect)/1000.0) : 0;
    }

    /**
     * Caches the first non-zero value; a computed 0 is not cached, so it is recomputed on the next
     * call.
     */
    public int getSessionTime() {
        if (sessionTime == 0)
            sessionTime = getConnectionTime();
        return sessionTime;
    }
    
    /**
     * Called when the line drops: an answered call is recorded with cause 16, an unanswered one
     * with the driver's cause, and the session time is frozen. Routes and per-call fields stay
     * until disconnect runs.
     */
    synchronized void remoteDisconnect() {
        disconnected = true;
        lastCause = answered ? 16 : port.getDisconnectCause();
        sessionTime = getConnectionTime();
        toLog("Disconnect from line. cause="+lastCause);
        port.release();
        // notifyAll wakes waitForTermination, which sees disconnected and returns "DISCONNECT"
        // when it was waiting for disconnects.
        notifyAll();
        setStatus(STATUS_DISCONNECTED);
    }
    
    /**
     * Marks the line as gone and stops the current operation, without the teardown that disconnect
     * does.
     */
    public void setDisconnected() {
        disconnected = true;
        terminate();
    }
    
    /**
     * Interrupts the current blocking operation; status is set to terminated first, so the waiter
     * reports plain TERMINATION rather than HOLD or RESUME.
     */
    public void terminate() {
        setStatus(STATUS_TERMINATED);
        stopOperation(false);
        toLog("Stop operation");
    }
    
    /**
     * Sets the flag and notifies under the monitor so a thread in waitForTermination sees the flag
     * when it wakes; the manager is also asked to stop driver-level work.
     */
    private synchronized void stopOperation(boolean all) {
        terminated = true;
        manager.stopOperation(port, all);
        notifyAll();
    }
    
    /**
     * Waits for or advances a call and answers with a result string; the branch is chosen from
     * port configuration and hook state: a new inbound call, a routed connection on an idle
     * outbound-capable port, or work on a call that is already present.
     */
    public String waitForCall(int rings, int timeout, boolean answer) {
        lastError = "";
        if (!started) return "DISCONNECT";
        setStatus(onHook ? STATUS_WAITING_CALL : STATUS_WAITING);
        
        int portType = port.getPortType();
        boolean inbound = (Boolean)getProperty("Use for inbound calls");
        // Routing is allowed only for a port with a route socket that is enabled for outbound
        // calls.
        boolean routing = isRoutable() && (Boolean)getProperty("Use for outbound calls");
        
        if (portType == 6) { // hold off routing until icd has elapsed
            routing = routing && (System.currentTimeMillis()-timeEdge >= icd);
        }
        
        if (inbound && onHook && rings > 0) {
            // inbound call
            terminated = false;
            // Manager results: -1 disconnect, 1 offered call, 2 connected as a routed resource, 4
            // disconnect with cause 16, 5 termination; anything else is a timeout.
            int result = manager.waitCall(this, timeout, true, routing);
            switch (result) {
                case -1:
                    return "DISCONNECT";
                case 1:
                    setStatus(STATUS_CALL_OFFERED);
                    incoming = true;
                    disconnected = false;
                    onHook = false;
                    // Since visualcti is set in the constructor, offered calls always read their
                    // numbers here; port types 4 and 7 must also pass proceed or the call is
                    // dropped with the driver's cause.
                    if (visualcti) {
                        if ((portType == 4 || portType == 7) && !port.proceed()) {
                            lastCause = port.getDisconnectCause();
                            disconnect(lastCause);
                            return "DISCONNECT";
                        }
                        // Port types 0 and 1 get an empty called number instead of the driver's
                        // value.
                        called_number = (portType == 0 || portType == 1) ? 
                                        "" : port.getCalledNumber();
                        calling_number = port.getCallingNumber();
                    }
                    
                    // Without answer, with at most one ring and on a port other than type 1, only
                    // progress 1 is sent; otherwise the call is accepted with the ring count and
                    // dropped with cause 42 if that fails.
                    if (!answer && rings <= 1 && portType != 1) {
                        if (!accepted)
                            progressIncomingCall(1);
                    } else {
                        if (!acceptCall(rings)) {
                            disconnect(42);
                            return "DISCONNECT";
                        }
                    }
                    toLog("Incoming call. Called Number = "+called_number+" Calling Number = "+calling_number);
                    if (answer) {
                        if (!answerCall()) {
                            disconnect(42);
                            return "DISCONNECT";
                        }
                        // A 200 ms pause follows a successful answer before "RINGS" is returned.
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {}
                    }
                    return "RINGS";
                case 2:
                    // A port already on hook when the connection arrives reports "DISCONNECT"
                    // rather than marking itself connected.
                    if (onHook) return "DISCONNECT";
                    disconnected = false;
                    setDisconnectListener();
                    answered = true;
                    accepted = true;
                    lastConnect = System.currentTimeMillis();
                    setStatus(STATUS_ROUTED);
                    toLog("Connected as resource");
                    return "CONNECT";
                case 4:
                    disconnect(16);
                    return "DISCONNECT";
                case 5:
                    return "TERMINATION";
                default:
                    return "TIMEOUT";
            }
        } else if (routing && onHook) {
            // routing call
            int result = manager.waitCall(this, timeout, false, true);
            // In the routing branch the port only serves as a routing target: an offered call has
            // its numbers read, is answered on port type 1, and is then dropped with cause 44.
            switch (result) {
                case 1:
                    called_number = port.getCalledNumber();
                    calling_number = port.getCallingNumber();
                    if (portType == 1) port.answerCall(0);
                    disconnect(44);
                    return "DISCONNECT";
                case 2:
                    if (onHook) return "DISCONNECT";
                    disconnected = false;
                    setDisconnectListener();
                    answered = true;
                    accepted = true;
                    lastConnect = System.currentTimeMillis();
                    toLog("Connected as resource");
                    setStatus(STATUS_ROUTED);
                    // Without answer and with a timeout of exactly 32767, the default of
                    // activity_maxtime, the port blocks until termination or disconnect instead of
                    // returning "CONNECT".
                    if (!answer && timeout == 32767)
                        return waitForTermination(2147483647L, true);
                    return "CONNECT";
                case 4:
                    disconnect(31);
                    return "DISCONNECT";
                default:
                    return "TIMEOUT";
            }
        } else {
            // accepting the call - need answer, rings > 1 or port type 1
            if (!onHook && !answered) {
                // A call is present but unanswered: it is accepted only when an answer, more than
                // one ring or port type 1 requires it.
                if (!accepted && (answer || rings > 1 || portType == 1)) {
                    if (!acceptCall(rings)) return "DISCONNECT";
                }
                // With no rings requested, the method blocks up to timeout seconds for termination
                // or disconnect before the optional answer.
                if (rings < 1 && timeout > 0)
                    waitForTermination(timeout*1000, true);
                if (answer) {
                    if (!answerCall()) {
                        disconnect(42);
                        return "DISCONNECT";
                    }
                }
                // "CONNECT" only when no rings were requested and the call is answered; otherwise
                // "RINGS".
                return (rings < 1 && answered) ? "CONNECT" : "RINGS";
            } else {
                if (answered && rings > 0)
                    return "RINGS";

                // call has terminated by farside
                if (inbound && rings > 0 && disconnected) {
                    // An inbound-enabled port whose caller hung up is torn down here with the
                    // cause chosen by disconnect().
                    disconnect();
                    return "DISCONNECT";
                }

                // waiting call for answer
                if (onHook) 
                    return waitForTermination(timeout*1000, false);
                // Reached when an answered call waits with no rings, or when a call without rings
                // waits; an idle on-hook port instead waits only for termination, converting
                // seconds to milliseconds.
                return waitForDisconnect(timeout);
            }
        }
    }

    /**
     * Blocks on this monitor until termination, disconnect or timeout; a termination flagged
     * before the call is consumed at once. Elapsed time is subtracted after each wake-up so
     * unrelated notifications do not stretch the total: with 5000 ms and a wake-up after 1200 ms,
     * the loop waits about 3800 ms more.
     */
    protected synchronized String waitForTermination(long timeout, boolean waitfordisc) {
        if (terminated)  {
            terminated = false;
            return "TERMINATION";
        }
        if (waitfordisc && disconnected)
            return "DISCONNECT";
        do {
            long starttime = System.currentTimeMillis();
            try {
                // wait(0) has no limit in Java, so a timeout of 0 waits until notified.
                wait(timeout);
            } catch (InterruptedException e) {}
            // Disconnect is checked before termination, so when both are set a waiter that cares
            // about disconnects gets "DISCONNECT".
            if (waitfordisc && disconnected) {
                return "DISCONNECT";
            } else if (terminated) {
                terminated = false;
                if (status.equals(STATUS_ON_HOLD))
                    return "HOLD";
                else if (status.equals(STATUS_RESUMED))
                    return "RESUME";
                return "TERMINATION";
            }
            // Once the remaining time reaches zero or below, the loop ends with "TIMEOUT".
            timeout -= (System.currentTimeMillis()-starttime);
        } while (timeout > 0);
        return "TIMEOUT";
    }
    
    /**
     * Timeout is in seconds here and is converted to milliseconds for waitForTermination.
     */
    protected String waitForDisconnect(int timeout) {
        return waitForTermination(timeout*1000, true);
    }

    /**
     * Plays dial tone for 10 seconds breakable by any key; only a key press leads to collecting up
     * to 20 digits within 10 seconds, ending on '#'. Any other tone result yields an empty string.
     */
    public String collectDigits() {
        String result = playTone("Dial Tone", "1,2,3,4,5,6,7,8,9,0,*,#", 10);
        if (!result.equals("DTMF")) return "";
        getDigits(20, 10, "#");
        return getDigitsBuffer();
    }

    public String collectDigits(int maxdigits, int timeout, String termmask) {
        if (!answered) {
            // An unanswered call is accepted and answered first; a failed answer returns an empty
            // string, and a successful one is followed by dial tone that must be broken by a
            // digit.
            port.acceptCall(0);
            if (!port.answerCall(0)) return "";
            accepted = true;
            answered = true;
            lastConnect = System.currentTimeMillis();
            setStatus(STATUS_CALL_ANSWERED);
            setDisconnectListener();
    
            String result = playTone("Dial Tone", "1,2,3,4,5,6,7,8,9,0,*,#", timeout);
            if (!result.equals("DTMF")) return "";
        }

        getDigits(maxdigits, timeout, termmask);
        return getDigitsBuffer();
    }
    
    /**
     * Sends proceed to the driver and, only on success, marks the line off hook and connected.
     */
    public boolean proceedCall() {
        if (!port.proceed()) return false;
        onHook = false;
        disconnected = false;
        return true;
    }
    
    /**
     * Returns false on an idle port and true at once when already answered. onHook is checked
     * again after the manager call because the call may have been torn down meanwhile; acceptance
     * of a dropped call is then reported false.
     */
    public boolean acceptCall(int rings) {
        if (onHook) return false;
        if (answered) return true;
        accepted = manager.acceptCall(this, rings);
        if (!accepted)
            toLog("Inbound call not accepted");
        else {
            if (onHook) {
                accepted = false;
                return false;
            }
            onHook = false;
            toLog("Inbound call accepted");
            setStatus(STATUS_CALL_ACCEPTED);
            // Port type 1 gets no disconnect listener at accept time; answerCall installs one
            // later.
            if (port.getPortType() != 1)
                setDisconnectListener();
        }
        return accepted;
    }
    
    /**
     * Same pattern as acceptCall: a call torn down while the manager answered is reported as not
     * answered and both flags are cleared.
     */
    public boolean answerCall() {
        if (onHook) return false;
        if (answered) return true;
        answered = manager.answerCall(this);
        if (!answered)
            toLog("Error while answering inbound call");
        else {
            if (onHook) {
                accepted = false;
                answered = false;
                return false;
            }
            toLog("Inbound call answered");
            onHook = false;
            accepted = true;
            lastConnect = System.currentTimeMillis();
            setStatus(STATUS_CALL_ANSWERED);
            setDisconnectListener();
        }
        return answered;
    }
    
    public boolean isAccepted() {
        return accepted;
    }
    
    public boolean isAnswered() {
        return answered;
    }

    public String getCallingNumber() {
        return calling_number;
    }
    
    public String getCalledNumber() {
        return called_number;
    }

    /**
     * An explicit connected number wins; otherwise an incoming call reports the caller and an
     * outgoing call the callee.
     */
    public String getConnectedNumber() {
        if (connected_number != null) return connected_number;
        return incoming ? calling_number : called_number;
    }
    
    public String getConnectedPartyNumber() {
        return port.getConnectedNumber();
    }
    
    public String getRemotePartyName() {
        return port.getRemotePartyName();
    }
    
    public String getForwardedNumber() {
        return fwd_number;
    }

    /**
     * Built once per call and cached; if the driver returns no call info, the object with only the
     * routing label is cached and returned.
     */
    public CallInfo getCallInfo() {
        if (call_info != null) return call_info;
        call_info = new CallInfo(getRoutingLabel());
        Hashtable portInfo = port.getCallInfo();
        if (portInfo == null) return call_info;
        call_info.setAttributes(portInfo);
        String calledNumber = port.getCalledNumber();
        // Port type 4 may report empty numbers; the "cti.CalledName" and "cti.CallingName"
        // attributes are used instead, or an empty string if those are missing too.
        if (calledNumber.length() == 0 && getPortType() == 4) {
            calledNumber = (String)call_info.getAttribute("cti.CalledName");
            if (calledNumber == null) calledNumber = "";
        }
        call_info.setCalledNumber(calledNumber);
        String callingNumber = port.getCallingNumber();
        if (callingNumber.length() == 0 && getPortType() == 4) {
            callingNumber = (String)call_info.getAttribute("cti.CallingName");
            if (callingNumber == null) callingNumber = "";
        }
        call_info.setCallingNumber(callingNumber);

        toLog("CallInfo: "+call_info);
        return call_info;
    }

    /**
     * Merges driver call info, cached call info and the routed peer's info into one table; with no
     * driver info an empty table is returned.
     */
    public Hashtable getCallProperties() {
        Hashtable portInfo = port.getCallInfo();
        if (portInfo == null) return new Hashtable();

        Hashtable callProperties;
        // Without cached call info, keys are added straight into the table the driver returned.
        if (call_info == null) { // inbound call
            callProperties = portInfo;
        } else {
            callProperties = call_info.getAttributes();
            Enumeration en = portInfo.keys();
            while (en.hasMoreElements()) {
                Object key = en.nextElement();
                // While routed, keys already in the cached call info keep their values; otherwise
                // driver values overwrite them.
                if (routed_port != null && callProperties.containsKey(key)) continue;
                callProperties.put(key, portInfo.get(key));
            }
        }
        // The peer's numbers and call info are added with a "2" suffix, so a peer key
        // "cti.CalledNumber" appears as "cti.CalledNumber2".
        if (routed_port != null) {
            callProperties.put("cti.CalledNumber2", routed_port.getCalledNumber());
            callProperties.put("cti.CallingNumber2", routed_port.getCallingNumber());
            Hashtable cp2 = routed_port.getPort().getCallInfo();
            if (cp2 == null) cp2 = new Hashtable();
            Enumeration en = cp2.keys();
            while (en.hasMoreElements()) {
                String key = (String)en.nextElement();
                callProperties.put(key+"2", cp2.get(key));
            }
        }
        callProperties.put("cti.OffHook", answered);
        callProperties.put("cti.ConnectTimestamp", lastConnect);
        return callProperties;
    }
    
    public String getRoutingNumber() {
        return routing_number;
    }
    
    public void setRoutingNumber(String routingNumber) {
        routing_number = routingNumber;
    }
    
    public void setCallingNumber(String callingNumber) {
        calling_number = callingNumber;
    }

    public void setCalledNumber(String calledNumber) {
        called_number = calledNumber;
    }

    public void setConnectedNumber(String number) {
        connected_number = number;
    }
    
    public void setForwardedNumber(String number) {
        fwd_number = number;
    }
    
    /**
     * Starts an outbound call with fresh call info labelled with this port's routing label.
     */
    public String makeCall(String number, int timeout, String callingNumber) {
        return makeCall(number, timeout, callingNumber, new CallInfo(getRoutingLabel()));
    }
    
    public String makeCall(String number, int timeout, String callingNumber, CallInfo info) {
        return makeCall(number, timeout, callingNumber, info, null);
    }
    
    /**
     * Places an outbound call and returns its result string. A port that is already connected
     * returns "VOICE", and a port that already has a result returns that cached result until
     * disconnect.
     */
    public String makeCall(String number, int timeout, String callingNumber, CallInfo info, CTIPort routingPort) {
        if (!disconnected) return "VOICE";
        if (lastResult != null) return lastResult;
        if (!(Boolean)getProperty("Use for outbound calls")) return "NOT AVAILABLE";
        terminated = false;
        onHook = false;
        setStatus(STATUS_MAKING_CALL);

        //setup number
        int n = callingNumber.indexOf(';');
        // The calling number may carry a user part after ';': "1000;agent" gives number "1000" and
        // user "agent", while "1000;" keeps the whole string as the number because nothing follows
        // the ';'.
        if (n != -1 && n < callingNumber.length()-1) {
            calling_number = callingNumber.substring(0, n);
            calling_user = callingNumber.substring(n+1);
        } else {
            calling_number = callingNumber;
            calling_user = null;
        }
        port.setOriginNumber(calling_number);

        // Only the part before '|' is kept as called_number, but the full string is what the
        // manager dials.
        n = number.indexOf('|');
        called_number = (n == -1) ? number : number.substring(0, n);

        toLog("makeCall: called="+called_number+", calling="+callingNumber);

        // Call info is cached only for calls this port places for itself, not when routing for
        // another port.
        if (routingPort == null) {
            call_info = info;
        }
        // The manager's result string is also stored as the port status.
        String result = manager.makeCall(this, number, timeout, info, routingPort);
        setStatus(result);
        // A failed call records the SIP status code and reason for SIP ports, or only the driver
        // cause for a "BUSY" result on other ports.
        if (!result.equals("VOICE") && !result.equals("FAX") && !result.equals("ANSWERED")) {
            if (port instanceof SipPort) {
                SipPort sip = (SipPort) port;
                setSessionProperty("call-disconnect-code", sip.getStatusCode());
                setSessionProperty("call-disconnect-description", sip.getReasonPhrase());
            } else if (result.equals("BUSY")) {
                setSessionProperty("call-disconnect-code", port.getDisconnectCause());
            }
        } else {
            disconnected = false;
            setDisconnectListener();
            accepted = true;
            answered = true;
            if (lastConnect == 0)
                lastConnect = System.currentTimeMillis();

            // "ANSWERED" triggers call progress analysis for a direct call, while a call routed
            // for another port counts as "VOICE".
            if (result.equals("ANSWERED")) {  // call progress analyze
                if (routingPort == null) {
                    toLog("ProgressCallAnalyse start.");
                    result = progressCallAnalyse(timeout);
                    toLog("ProgressCallAnalyse result="+result);
                } else
                    result = "VOICE";
            }
        }
        toLog("Outbound call to "+called_number+". Result: "+result);
        // For routed calls a "STOPPED" result is reported as "NO ANSWER".
        if (result.equals("STOPPED") && routingPort != null)
            result = "NO ANSWER";
        if (calling_number.endsWith(CTIPort.AUTOCONNECT)) {
            calling_number = calling_number.substring(0, calling_number.length()-CTIPort.AUTOCONNECT.length());
        }
        // Anything from '@' on is dropped, so "200@host" is reported as "200".
        n = called_number.indexOf('@');
        if (n != -1) called_number = called_number.substring(0, n);
        lastResult = result;

        // Driver call details gathered during the call are copied into the cached call info.
        if (routingPort == null && call_info != null) {
            Hashtable portInfo = port.getCallInfo();
            if (portInfo != null) {
                Enumeration en = portInfo.keys();
                while (en.hasMoreElements()) {
                    String key = (String)en.nextElement();
                    call_info.setAttribute(key, portInfo.get(key));
                }
            }
        }
        toLog("makeCall result="+result+" calling_number="+calling_number+" called_number="+called_number);
        return result;
    }

    /**
     * Returns the direct peer's routing label, or in a conference the space-separated mixer names
     * other than this port's driver name, or an empty string.
     */
    public synchronized String getRoutedPortName() {
        if (routed_port != null) return routed_port.getRoutingLabel();
        if (conference) {
            Mixer mixer = (Mixer)port.getRouteSocket().findResource(32);
            if (mixer != null) {
                Iterator names = mixer.getRoutedNames().iterator();
                String str = "";
                try {
                    while (names.hasNext()) {
                        String name = (String)names.next();
                        if (!name.equals(getPortName())) str += (name + " ");
                    }
                } catch (NoSuchElementException e) {}
                return str.trim();
            }
        }
        return "";
    }

    public Mixer getMixer() {
        return conference ? (Mixer)port.getRouteSocket().findResource(32) : null;
    }

    /**
     * Routed means answered and either linked to a peer or in a conference.
     */
    public boolean isRouted() {
        if (!answered) return false;
        if (routed_port != null) return true;
        if (conference) return true;
        return false;
    }
    
    public boolean hasHold() {
        return !held_port.isEmpty();
    }

    /**
     * True at most once per holdRemindTime seconds while a call is routed with parties held. For
     * example with 30 seconds and the last hold 20 seconds ago it returns false; after a true
     * result lastHold is reset to now.
     */
    protected boolean needHoldRemind(int holdRemindTime) {
        if (held_port.isEmpty() || !isRouted()) return false;
        long now = System.currentTimeMillis();
        if ((now-lastHold)/1000 < holdRemindTime)
            return false;
        lastHold = now;
        return true;
    }
    
    public Vector getHoldingPorts() {
        return held_port;
    }
    
    /**
     * Searches the direct peer, then the conference mixer's routed names, then the held stack,
     * including names inside held mixers; null when the label is nowhere.
     */
    public CTIPort findRoutedPort(String label) {
        if (routed_port != null && label.equals(routed_port.getRoutingLabel()))
            return routed_port;
        if (conference) {
            Mixer mixer = (Mixer)port.getRouteSocket().findResource(32);
            if (mixer != null) {
                Iterator names = mixer.getRoutedNames().iterator();
                while (names.hasNext()) {
                    String name = (String)names.next();
                    if (name.equals(label)) return manager.getPortByLabel(name);
                }
            }
        }
        
        Enumeration en = held_port.elements();
        while (en.hasMoreElements()) {
            Object obj = en.nextElement();
            if (obj instanceof CTIPort) {
                CTIPort cti = (CTIPort)obj;
                if (label.equals(cti.getRoutingLabel()))
                    return cti;
            } else if (obj instanceof Mixer) {
                Mixer mixer = (Mixer)obj;
                Iterator names = mixer.getRoutedNames().iterator();
                while (names.hasNext()) {
                    String name = (String)names.next();
                    if (name.equals(label)) return manager.getPortByLabel(name);
                }
            }
        }
        return null;
    }
    
    /**
     * Collects ports behind the conference mixer's routed names, leaving out unknown names and
     * this port; empty when not in a conference.
     */
    public Vector getConferencePorts() {
        Vector ports = new Vector();
        if (conference) {
            Mixer mixer = (Mixer)port.getRouteSocket().findResource(32);
            if (mixer != null) {
                Iterator names = mixer.getRoutedNames().iterator();
                while (names.hasNext()) {
                    String name = (String)names.next();
                    CTIPort ctiport = manager.getPortByLabel(name);
                    if (ctiport != null && ctiport != this)
                        ports.add(ctiport);
                }
            }
        }
        return ports;
    }
    
    /**
     * Disconnects the direct peer or the conference member whose connected number equals the given
     * number; returns false when nobody matches.
     */
    public boolean dropConnectedParty(String number) {
        if (routed_port != null) {
            if (number.equals(routed_port.getConnectedNumber())) {
                routed_port.disconnect();
                return true;
            }
        } else if (conference) {
            Mixer mixer = (Mixer)port.getRouteSocket().findResource(32);
            if (mixer != null) {
                Iterator names = mixer.getRoutedNames().iterator();
                while (names.hasNext()) {
                    String name = (String)names.next();
                    CTIPort ctiport = manager.getPortByLabel(name);
                    if (ctiport != null && ctiport != this) {
                        if (number.equals(ctiport.getConnectedNumber())) {
                            ctiport.disconnect();
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
    
    public CTIPort getRoutedPort() {
        return routed_port;
    }

    /**
     * Returns the same field as getRoutedPort.
     */
    public CTIPort getRoutingPort() {
        return routed_port;
    }

    /**
     * Gives the peer's driver-reported number, a space-joined list for a conference, or the called
     * number when not routed.
     */
    public String getRoutedPartyNumber() {
        if (routed_port != null)
            return routed_port.getConnectedPartyNumber();
        if (conference) {
            String str = "";
            Enumeration en = getConferencePorts().elements();
            while (en.hasMoreElements()) {
                CTIPort port = (CTIPort)en.nextElement();
                if (port != this) str += (port.getConnectedPartyNumber() + " ");
            }
            return str;
        }
        return called_number;
    }
    
    public Vector getRoutedPorts() {
        Vector list = new Vector();
        if (conference) {
            Enumeration en = getConferencePorts().elements();
            while (en.hasMoreElements()) {
                CTIPort port = (CTIPort) en.nextElement();
                if (port != this) list.add(port);
            }
        } else if (routed_port != null)
            list.add(routed_port);
        return list;
    }

    /**
     * In route means a direct peer or a conference; held parties alone do not count, which
     * inStandalone adds.
     */
    public boolean inRoute() {
        return (routed_port != null || conference);
    }

    public boolean inConference() {
        return conference;
    }

    public boolean inStandalone() {
        return (!inRoute() && held_port.isEmpty());
    }

    /**
     * Only a "VOICE" result marks the line as connected.
     */
    public String progressCall(int timeout) {
        String res = manager.progressCall(this, timeout, false);
        if (res.equals("VOICE")) disconnected = false;
        toLog("progressCall result="+res+" (t="+timeout+")");
        return res;
    }
    
    public String progressCallAnalyse(int timeout) {
        return manager.progressCallAnalyse(port, timeout);
    }
    
    /**
     * Sends the progress indication only while off hook and installs the disconnect listener when
     * the driver accepts it.
     */
    public boolean progressIncomingCall(int progressDesc) {
        if (!onHook && port.progress(progressDesc)) {
            setDisconnectListener();
            return true;
        }
        return false;
    }
    
    /**
     * At most one listener per call: it is created lazily, reused by later calls and removed in
     * disconnect.
     */
    void setDisconnectListener() {
        if (disconnectListener == null) {
            disconnectListener = new DisconnectListener(this, activity_maxtime);
            manager.addDisconnectListener(disconnectListener);
        }
    }
    
    /**
     * Also wakes any thread waiting on this port, so a blocked operation re-checks its flags.
     */
    private synchronized void removeDisconnectListener() {
        if (disconnectListener != null) {
            manager.removeDisconnectListener(disconnectListener);
            disconnectListener = null;
        }
        notifyAll();
    }

    public String connect(String number, int timeout, String filename, String termmask) {
        return connect(number, timeout, filename, termmask, "");
    }

    public String connect(String called, int timeout, String filename, String termmask, String calling) {
        return connect(called, timeout, filename, termmask, calling, "");
    }

    /**
     * Routes this call to a number that may carry control characters: empty drops all routes, "|"
     * ends the direct route, a leading '!' holds the current party, a trailing '^' joins a
     * conference. The resourceApplication value picks the route mode for internal ports.
     */
    public String connect(String called, int timeout, String playfile, String termmask, 
                          String calling, String resourceApplication) {
        // A call that was active but is now disconnected cannot be routed.
        if (!onHook && disconnected) 
            return "DISCONNECT";
        onHook = false;
        disconnected = false;
    
        toLog("connecting to "+called+" calling="+calling+" timeout="+timeout+
              " ra="+resourceApplication+" file="+playfile+" mask="+termmask+" routed_port="+routed_port);
        String res, dialed_number = called;
        // An empty number tears down every route and held party and reports "TERMINATION".
        if (dialed_number == null || dialed_number.length() == 0) {
            try {
                terminateConnections();
            } catch (Exception e) {}
            terminated = false;
            routed_port = null;
            conference = false;
            held_port.removeAllElements();
            return "TERMINATION";
        }

        // A bare "|" ends only the direct route, or stops the current operation when there is
        // none.
        if (dialed_number.equals(String.valueOf('|'))) {
            if (routed_port == null)
                terminate();
            else {
                routed_port.terminateConnection(this);
                routed_port = null;
            }
            terminated = false;
            return "TERMINATION";
        }

        String filename = playfile;
        // With a leading '!', the peer gets the play file as its hold file and this port plays
        // nothing; "!" alone swaps with the last held party, and "!200" holds the current party
        // then dials 200.
        if (dialed_number.startsWith(String.valueOf('!'))) {
            if (routed_port != null) {
                routed_port.holdFile = filename;
                filename = "";
            }
            if (dialed_number.length() == 1)
                return swapConnection(filename) ? "VOICE" : "TERMINATION";
            if (!holdConnection(filename)) return "ERROR";
            dialed_number = dialed_number.substring(1);
        } else {
            // With a direct peer and parties already held, a number without '^' also holds the
            // current peer first.
            if (routed_port != null && hasHold() && !dialed_number.startsWith(String.valueOf('^'))) {
                routed_port.holdFile = filename;
                filename = "";
                if (!holdConnection(filename)) return "ERROR";
            }
        }

        // A trailing '^' marks a conference: "^" alone resumes the last held party, and "200^"
        // routes to 200 and later resumes the held party to join them.
        boolean conf = dialed_number.endsWith(String.valueOf('^'));
        if (conf) {
            if (dialed_number.length() == 1)
                return resumeConnection() ? "VOICE" : "TERMINATION";
            dialed_number = dialed_number.substring(0, dialed_number.length()-1);
        }

        setStatus(STATUS_ROUTING);
        CTIPort internal = manager.getPortByLabel(dialed_number);
        toLog("connecting to "+dialed_number+" internal="+internal+" dis="+(internal != null ? internal.isDisconnected() : null)+" res="+resourceApplication);

        if (internal != null && !internal.isDisconnected()) {
            // Routes to an active internal port directly: mode 3 by default, 1 for "$LISTEN$", 2
            // for "$NOLISTEN$"; with "$TARGET$" the other mixer members are muted after routing.
            int mode = 3;
            if ("$LISTEN$".equals(resourceApplication))
                mode = 1;
            else if ("$NOLISTEN$".equals(resourceApplication))
                mode = 2;
            res = routeTo(internal, mode);
            if (res.equals("VOICE") && "$TARGET$".equals(resourceApplication)) {
                Mixer mixer = (Mixer)getRouteSocket().findResource(32);
                if (mixer != null) {
                    Iterator names = mixer.getRoutedNames().iterator();
                    while (names.hasNext()) {
                        CTIPort ctiPort = manager.getPortByLabel((String)names.next());
                        if (ctiPort != internal && ctiPort != this)
                            mixer.setMute(getRouteSocket(), ctiPort.getRouteSocket());
                    }
                }
            }
            return res; 
        }

        // autorouting to internal number is not started
        res = manager.routeCall(this, dialed_number, timeout, filename, 
                                termmask, calling, resourceApplication, getCallInfo(), port.getProperties());
        toLog("Connection result="+res+" cause="+lastCause+" dis="+disconnected);
        setStatus(res);
        // Otherwise the manager routed the call outward; "OK" is returned as it is, and a line
        // that dropped meanwhile reports "DISCONNECT".
        if (res.equals("OK")) return res;
        
        if (disconnected) return "DISCONNECT";
        
        // A "VOICE" result for a '^' number resumes the held party into the conference; other
        // results only clear the termination flag.
        if (res.equals("DISCONNECT"))
            disconnected = true;
        else if (conf && res.equals("VOICE"))
            resumeConnection();
        else 
            terminated = false;
        return res;
    }

    /**
     * Puts the current party on hold: the direct peer first goes into its own hold state, and a
     * conference mixer may accept the hold itself when onHold returns 2; otherwise this port's
     * socket is held.
     */
    public boolean holdConnection(String file) {
        toLog("HOLD Connection: "+(routed_port == null ? "null" : routed_port.getPortName())+" conference="+conference+" file="+file);

        // A peer that cannot hold its socket makes the whole hold fail before this port changes.
        if (routed_port != null && !routed_port.remoteHold()) return false;
        
        if (conference) {
            try {
                Mixer mixer = (Mixer)port.getRouteSocket().findResource(32);
                if (mixer.onHold(this, file) == 2)
                    return true;
            } catch (Exception e) {}
        }
    
        return holdSocket(3);
    }
    
    /**
     * Runs on the held peer; status is set to ON_HOLD before stopOperation so the peer's blocked
     * operation returns "HOLD" instead of "TERMINATION".
     */
    private boolean remoteHold() {
        if (!holdSocket(3)) return false;
        setStatus(STATUS_ON_HOLD);
        stopOperation(false);
        port.hold();
        toLog("Set on hold");
        return true;
    }
    
    /**
     * Pushes the direct peer, or the conference mixer, onto the held stack and clears both route
     * fields; with nothing routed or no route socket it reports success without change.
     */
    private boolean holdSocket(int mode) {
        if (routed_port == null && !conference) return true;
        RouteSocket socket = port.getRouteSocket();
        if (socket == null) return true;
        toLog("HOLD "+(routed_port == null ? "null" : routed_port.getPortName())+" conference="+conference+"...");

        //put on the hold the last holding connection.
        Object obj = conference ? (Object)socket.findResource(32) : (Object)routed_port;
        // Nothing is pushed when the socket refuses the hold, so the stack only contains
        // connections that were actually held.
        if (!socket.holdConnection(mode)) return false;
        held_port.addElement(obj);
        lastHold = System.currentTimeMillis();
        conference = false;
        routed_port = null;
        return true;
    }
    
    /**
     * Swaps the current party with the most recently held one. The top of the stack is read before
     * holding, because holding pushes the current party: with A talking to B and C held, C is
     * saved, B is pushed, then C is resumed, leaving B held.
     */
    public synchronized boolean swapConnection(String file) {
        toLog("swapConnection held_port="+held_port);
        Object resumed = null;
        try {
            resumed = held_port.lastElement();
        } catch (NoSuchElementException e) {}
        // A port still connecting only has its operation stopped; otherwise the current party is
        // held, and a failed hold aborts the swap.
        if (connecting) {
            stopCurrentOperation();
        } else {
            if (!holdConnection(file)) return false;
        }
        // With nothing held beforehand, putting the current party on hold is the whole swap.
        if (resumed == null) return true;
        if (resumed instanceof CTIPort) {
            if (!((CTIPort)resumed).remoteResume(this)) {
                held_port.removeElement(resumed);
                return false;
            }
        } else if (resumed instanceof Mixer) {
            ((Mixer)resumed).onResume(this);
        }
        return resumeSocket(resumed);
    }

    /**
     * Resumes the most recently held party; true when nothing is held, false on a disconnected
     * line or when the held party cannot resume, in which case it is dropped from the stack.
     */
    public synchronized boolean resumeConnection() {
        toLog("RESUME Connection: "+held_port);
        if (disconnected) return false;
        if (held_port.isEmpty()) return true;
        Object resumed = held_port.lastElement();
        if (resumed instanceof CTIPort) {
            if (!((CTIPort)resumed).remoteResume(this)) {
                held_port.removeElement(resumed);
                return false;
            }
        } else if (resumed instanceof Mixer) {
            ((Mixer)resumed).onResume(this);
        }
        return resumeSocket(resumed);
    }
    
    /**
     * Resumes a named held port, looked up by driver name rather than routing label; a port that
     * is not held reports true without change.
     */
    public synchronized boolean resumeConnection(String portName) {
        toLog("RESUME Connection: portName="+portName);
        if (disconnected) return false;
        CTIPort cti = manager.getPortByName(portName);
        if (cti != null && held_port.contains(cti)) {
            if (!cti.remoteResume(this)) {
                held_port.removeElement(cti);
                return false;
            }
            return resumeSocket(cti);
        }
        return true;
    }
    
    /**
     * Runs on the held party: status RESUMED plus stopOperation makes its blocked operation return
     * "RESUME". If the resuming port is already in a route, only the stack entry is dropped;
     * otherwise this side resumes its own socket.
     */
    private boolean remoteResume(CTIPort cti) {
        toLog("Remote Resume port="+cti);
        if (disconnected) return false;
        setStatus(STATUS_RESUMED);
        stopOperation(false);
        if (cti.inRoute())
            held_port.removeElement(cti);
        else {
            if (!resumeSocket(cti)) {
                setStatus(STATUS_TERMINATED);
                return false;
            }
        }
        port.resume();
        toLog("Resume connection "+cti.getRoutingLabel());
        return true;
    }
    
    /**
     * Removes the entry first and pushes it back on failure, so a failed resume leaves the stack
     * with the same members and the entry back on top.
     */
    private boolean resumeSocket(Object resumed) {
        toLog("RESUME "+resumed+" conference="+conference+" routed_port="+routed_port);

        held_port.removeElement(resumed);
        boolean result = true; 
        if (resumed instanceof CTIPort) {
            CTIPort cti = (CTIPort)resumed;
            if (routed_port == null && !conference) {
                result = port.getRouteSocket().resumeConnection(cti.port);
                if (result)
                    routed_port = cti;
            } else 
                result = routeToMixer(cti, null, 3);
        } else if (resumed instanceof Mixer) {
            // A held mixer cannot be resumed while this port is in another conference; it goes
            // back on the stack and the resume fails.
            if (conference) {
                held_port.addElement(resumed);
                return false;
            }
            Mixer mix = (Mixer)resumed;
            if (routed_port != null)
                result = routeToMixer(null, mix, 3);
            else
                result = port.getRouteSocket().resumeConnection(mix);
            conference = result;
        }
        // On success a CTIPort becomes the direct peer or a conference member, and a Mixer sets
        // the conference flag.
        if (!result) held_port.addElement(resumed);
        toLog("RESUME result="+result+" routed_port="+routed_port+" conference="+conference);

        return result;
    }
    
    /**
     * Resumes the top of the held stack only when the port is not already in a route.
     */
    private synchronized void resumeSocket() {
        if (held_port.isEmpty() || inRoute()) return;
        resumeSocket(held_port.lastElement());
    }
    
    /**
     * Runs on the route target: while both calls are up it waits, polling every 500 ms, until the
     * target is routed or no longer connecting; false once either side disconnects.
     */
    private boolean canRoute(CTIPort cti) {
        while (!disconnected && !cti.disconnected) {
            if (routed_port != null || conference) return true;
            if (!connecting) {
                // An idle target with nothing held has its current operation stopped before
                // routing proceeds.
                if (held_port.isEmpty()) terminate();
                return true;
            }                    
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {}
        }
        return false;
    }
    
    /**
     * Connects this port to an internal port: both sides are answered first, with cause 111 on
     * failure, then the route is made from the target's side, and the method waits until the
     * target has finished connecting.
     */
    public String routeTo(CTIPort cti, int mode) {
        if (!answered && !answerCall()) {
            setCause(111);
            return "ERROR";
        }
        // Routing to itself is reported as connected without touching the route sockets.
        if (cti == this) return "VOICE";
        if (!cti.canRoute(this)) return "ERROR";
        if (!cti.answered && !cti.answerCall()) {
            setCause(111);
            return "ERROR";
        }
        
        // A target that drops while still connecting makes the route report "ERROR"; a failed
        // route records cause 88.
        if (cti.route(this, mode)) {
            while (!cti.isDisconnected()) {
                if (!cti.connecting) return "VOICE"; 
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {}
            }
            return "ERROR";
        }
        
        setCause(88);
        return "ERROR";
    }
    
    /**
     * Picks up a ringing port: it is accepted and answered, this port is answered, current
     * operations on both sides and on any direct peer are stopped, and the two are routed in mode
     * 3.
     */
    public boolean pickup(CTIPort cti) {
        toLog("pickup port "+cti.getRoutingLabel()+"connecting="+connecting);
        if (!cti.accepted && !cti.acceptCall(0)) return false;
        if (!cti.answered && !cti.answerCall()) return false;
        if (!answered && !answerCall()) return false;
        picked = true;

        if (routed_port != null)
            routed_port.terminate();
        terminate();
        if (!route(cti, 3)) return false;
        connecting = false;
        return true;
    }
    
    /**
     * A held CTIPort has its operation stopped and is routed directly; any other object is treated
     * as a Mixer and routed to this socket.
     */
    public boolean retrieve(Object obj) {
        if (obj instanceof CTIPort) {
            CTIPort cti = (CTIPort)obj;
            cti.terminate();
            return route(cti, 3);
        }
        Mixer mixer = (Mixer)obj;
        return getRouteSocket().route(mixer, 3);
    }
    
    /**
     * Restores routes after a change: in a conference every member not yet routed to the mixer is
     * reattached, muted toward this port unless full, and with full the mixer reroutes itself;
     * otherwise the direct peer is rerouted.
     */
    public boolean reRoute(boolean full) {
        toLog("reRoute routed_port="+routed_port+" conference="+conference+" held="+held_port);
        if (conference) {
            Mixer mixer = (Mixer)getRouteSocket().findResource(32);
            Iterator names = mixer.getRoutedNames().iterator();
            while (names.hasNext()) {
                CTIPort cti = manager.getPortByLabel((String)names.next());
                RouteSocket socket = cti.getRouteSocket();
                if (!socket.isRouted(mixer, 3)) {
                    socket.route(mixer, 3);
                    if (!full) mixer.setMute(socket, getRouteSocket());
                }
            }
            if (full) mixer.reRoute();
            return true;
        }
        
        if (routed_port != null)
            return manager.route(routed_port.port, port, 3);
        return false;
    }

    /**
     * Routes by mode name: "SPKPHONE" holds the current route in mode 1 and restores it if routing
     * fails, "$TARGET$" listens and mutes the target toward this port, "$LISTEN$" uses mode 1,
     * "$NOLISTEN$" mode 2, anything else mode 3. The manager is told only on success.
     */
    public boolean route(CTIPort cti, String mode) {
        toLog("route cti="+cti+" mode="+mode);

        if ("SPKPHONE".equals(mode)) {
            if (!holdSocket(1)) return false;
            if (!route(cti, 1)) {
                resumeSocket();
                return false;
            }
        } else if ("$TARGET$".equals(mode)) {
            if (!route(cti, 1)) return false;
            Mixer mixer = (Mixer)getRouteSocket().findResource(32);
            if (mixer != null) {
                cti.getRouteSocket().route(mixer, 2);
                mixer.setMute(cti.getRouteSocket(), getRouteSocket());
            }
        } else if ("$LISTEN$".equals(mode)) {
            if (!route(cti, 1)) return false;
        } else if ("$NOLISTEN$".equals(mode)) {
            if (!route(cti, 2)) return false;
        } else if (!route(cti, 3)) return false;
        manager.onRouting(this, cti);
        return true;
    }
    
    /**
     * Links two ports, or builds or joins a conference when either side is already busy; checks
     * run in a fixed order, so an existing conference on the target takes precedence over one on
     * this port.
     */
    private synchronized boolean route(CTIPort cti, int mode) {
        toLog("route disconnected="+disconnected+" cti.disconnected="+cti.disconnected+" routed_port="+routed_port+" conference="+conference);
        if (disconnected) return false;
        // Already linked from the other side counts as success.
        if (cti.routed_port == this) return true;
        terminated = false;
        cti.terminated = false;
        cti.disconnected = false;
        
        // If the target still talks to a live third party, that pair is first moved into a mixer
        // so all three can meet.
        if (cti.routed_port != null && !cti.routed_port.isDisconnected()) {
            if (!cti.routeToMixer(null, getMixer(), mode)) return false;
        }
            
        if (cti.conference) {
            Mixer mixer = (Mixer)cti.getRouteSocket().findResource(32);
            return routeToMixer(cti, mixer, mode);
        } 
        if (conference) {
            Mixer mixer = (Mixer)getRouteSocket().findResource(32);
            return routeToMixer(cti, mixer, mode);            
        }
        // This port already talks to someone else, so the new party is added through a mixer
        // instead of replacing the peer.
        if (routed_port != null && !routed_port.isDisconnected() && routed_port != cti) 
            return routeToMixer(cti, null, mode);
        
        // A port routed to itself only records itself as its peer.
        if (cti == this) {
            routed_port = cti;
            return true;
        }
        boolean result = manager.route(cti.port, port, mode);
        if (!result) {
            toLog("Error routing to port "+cti.getRoutingLabel());
            return false;
        }
        
        // Both ports point at each other, which terminateConnection and resumeSocket rely on when
        // unlinking.
        routed_port = cti;
        cti.routed_port = this;
        toLog("Routed to port "+cti.getRoutingLabel());
        cti.toLog("Routed to port "+getRoutingLabel());
        setStatus(STATUS_ROUTED);
        return true;
    }
    
    /**
     * Turns a direct route into a conference through the manager, or attaches an idle port to the
     * given mixer; returns false when neither happens.
     */
    public boolean routeToMixer(Mixer mixer, int mode) {
        toLog("routeToMixer conference="+conference+" mixer="+mixer+" mode="+mode+" routed_port="+routed_port);
        if (routed_port != null) {
            manager.unroute(port, routed_port.port);
            if (manager.routeMix(this, routed_port, mixer, mode)) {
                conference = true;
                if (routed_port != null) {
                    routed_port.conference = true;
                    routed_port.routed_port = null;
                    routed_port = null;
                }
                return true;
            }
            // When the mixer route fails, the direct route to the peer is restored.
            manager.route(port, routed_port.port, 3);
        } else if (mixer != null) {
            if (getRouteSocket().route(mixer, mode)) {
                conference = true;
                return true;
            }
        }
        return false;
    }
    
    /**
     * Moves this port, and optionally another, into a mixer; when no mixer is given, the one used
     * by an active recorder on this port or its peer is reused.
     */
    private boolean routeToMixer(CTIPort cti, Mixer mix, int mode) {
        toLog("routeToMixer cti="+cti+" conf="+conference+" mix="+mix+" mode="+mode+" routed_port="+routed_port);
        if (cti != null && cti.disconnected) return false;
        
        if (mix == null) {
            if (recording)
                mix = (Mixer)getRouteSocket().findResource(32);
            else if (routed_port != null && routed_port.recording)
                mix = (Mixer)routed_port.getRouteSocket().findResource(32);
        }

        // An existing two-party route is first turned into a conference with the peer, and the
        // direct links are cleared afterwards.
        if (!conference && routed_port != null) {
            manager.unroute(port, routed_port.port);
            if (manager.routeMix(this, routed_port, mix, 3)) {
                toLog("Created conference with "+routed_port.getRoutingLabel());
                conference = true;
                routed_port.conference = true;
            } else {
                // If building the conference failed while the peer is still connected, the direct
                // route is restored, and if that also fails both links are cleared before
                // returning false.
                if (routed_port != null && !routed_port.port.isCallDisconnected()) {
                    toLog("Error route to mixer "+mix+" ports "+this+" & "+routed_port);
                    try {
                        if (!manager.route(port, routed_port.port, 3)) {
                            routed_port.routed_port = null;
                            routed_port = null;
                        }
                    } catch (Exception e) {}
                    return false;
                }
            }
            if (routed_port != null) {
                if (mix != null) mix.conferenceJoined(routed_port);
                routed_port.routed_port = null;
                routed_port = null;
            }
        }
        
        // The extra party joins, leaves any direct link or held entry pointing at this port, and
        // the mixer is told about both the join and this port's connect mode.
        if (cti != null) {
            if (!manager.routeMix(this, cti, mix, mode)) {
                toLog("Error route to mixer "+mix+" ports "+this+" & "+cti+" conf="+conference);
                return false;
            }
            toLog("Created conference with "+cti.getRoutingLabel());
            conference = true;
            cti.conference = true;
            if (cti.routed_port == this) cti.routed_port = null;
            for (int i=0; i<cti.held_port.size(); i++) {
                if (cti.held_port.elementAt(i) == this)
                    cti.held_port.removeElementAt(i);
            }
            if (mix != null) mix.conferenceJoined(cti);

            Mixer mixer = (Mixer)port.getRouteSocket().findResource(32);
            if (mixer != null) mixer.onConnect(this, mode);
        } else if (!conference) {
            if (mix == null) return false;
            if (!getRouteSocket().route(mix, 3)) {
                toLog("Error route to mixer "+mix+" port "+this);
                return false;
            }
            mix.conferenceJoined(this);
            toLog("Routed to conference");
            conference = true;
        }
        return true;        
    }
    
    /**
     * Joins this socket to a mixer in mode 3; fails when the port has no route socket.
     */
    public boolean attachToConference(Mixer mixer) {
        RouteSocket socket = port.getRouteSocket();
        if (socket == null) return false;
        if (!socket.route(mixer, 3)) return false;
        conference = true;        
        return true;
    }
    
    /**
     * A direct peer is unrouted and handed to the multicast as a connection pair; otherwise this
     * socket joins the multicast in mode 1.
     */
    public boolean attachToMulticast(MulticastSocket multicast) {
        RouteSocket socket = port.getRouteSocket();
        if (routed_port != null) {
            Port mport = routed_port.port;
            manager.unroute(port, mport);
            routed_port = null;
            multicast.setConnection(port, mport);
        } else {
            if (!socket.route(multicast, 1))
                return false;
        }
        return true;
    }
    
    public void detachFromMulticast(MulticastSocket multicast) {
        RouteSocket socket = port.getRouteSocket();
        socket.unroute(multicast, 3);
        multicast.removeConnection(port);
    }
    
    /**
     * Hands the most recently held party to routedPort and returns it, or null when nothing usable
     * is held; a held mixer yields its first routed name or, failing that, its first holding port.
     */
    public synchronized CTIPort routeToHold(CTIPort routedPort) {
        if (held_port.isEmpty()) return null;
        CTIPort device = null;
        Object obj = held_port.lastElement();
        toLog("routeToHold obj="+obj+" routed_port="+routed_port);
        if (obj instanceof CTIPort) {
            device = (CTIPort)obj;
            device.held_port.removeElement(this);
        } else if (obj instanceof Mixer) {
            Mixer mixer = (Mixer)obj;
            HashSet names = mixer.getRoutedNames();
            if (names.size() == 0) {
                Vector nams = mixer.getHolds();
                if (nams.size() == 0) return null;
                device = (CTIPort)nams.elementAt(0);
            } else
                device = manager.getPortByLabel((String)names.iterator().next());
            mixer.replaceHold(this, device);
        }
        if (device == null) return null;

        // With a direct peer, the peer and the held party are routed to each other instead and
        // this port drops the peer; otherwise the held party records routedPort as its peer.
        if (routed_port != null) {
            manager.unroute(port, routed_port.port);
            device.terminate();
            if (routed_port != null) {
                routed_port.route(device, 3);
                routed_port = null;
            }
        } else
            device.routed_port = routedPort;
        
        held_port.removeElement(obj);
        // The held entry is removed before the manager pre-routes the held party's driver to
        // routedPort.
        manager.preRoute(device.port, routedPort.port);
        return device;
    }
    
    /**
     * Drops a link to routedPort unless routedPort still points at this port, then stops the
     * current operation and clears the flag so it does not leak into the next call.
     */
    public void unrouteFromHold(CTIPort routedPort) {
        toLog("unrouteFromHold routedPort="+routedPort+" routed="+(routedPort != null ? routedPort.routed_port : "")+" held_port="+held_port);
        if (routedPort != null && routedPort.routed_port != this) {
            routed_port = null;
            held_port.remove(routedPort);
        }
        terminate();
        terminated = false;
    }

    /**
     * Sends digits only on a live call, through the manager.
     */
    public void dial(String number) {
        toLog("dial number="+number+" disconnected="+disconnected + " answered="+answered);
        if (disconnected) return;
        
        terminated = false;
        setStatus(STATUS_DIALING);
        manager.sendDigits(this, number);
        toLog("Sending DTMF: "+number);
    }

    public void playTone(String toneID, int time) {
        playTone(toneID, "", time);
    }

    public void playTone(String toneID) {
        playTone(toneID, "", -1);
    }

    /**
     * Plays a tone until it ends, a key in the mask is pressed or time runs out. Pending digits
     * are drained first, and an unaccepted incoming call gets progress 8 before any tone.
     */
    public String playTone(String toneID, String termmask, int time) {
        if (disconnected) return "DISCONNECT";
        toLog("playing tone "+toneID+" t="+time);
        clearDigitsBuffer();
        if (incoming && !accepted) {
            if (!progressIncomingCall(8))
                return "DISCONNECT";
        }
        // The "Conference" tone is skipped with "OK" on a video port whose video mode is not -1.
        if (port instanceof VideoResource && ((VideoResource)port).getVideoMode() != -1
                   && toneID.equals("Conference")) {
            return "OK";
        }
        setStatus(STATUS_PLAYING_TONE);
        // A routed call is held in mode 1 while the tone plays and resumed afterwards unless the
        // line dropped.
        boolean resumed = inRoute() ? holdSocket(1) : false;

        String result = manager.playTone(this, toneID, translateMask(termmask), time);
        if (resumed && !result.equals("DISCONNECT"))
                resumeSocket();
        toLog("playTone "+toneID+" result="+result);
        if (result.equals("DISCONNECT")) disconnected = true;
        return result;
    }
    
    public String playNoise(String termmask, int time) {
        return playTone("Comfort Noise", termmask, time);
    }

    /**
     * Returns the last break digit and clears it, so each digit is reported once.
     */
    public String getBreakDigit() {
        String result = breakDigit;
        breakDigit = "";
        return result;
    }

    /**
     * Read-and-clear, like getBreakDigit.
     */
    public String getDigitsBuffer() {
        String result = digitsBuffer;
        if (digitsBuffer.length() > 0)
            toLog("Getting digits: "+digitsBuffer);
        digitsBuffer = "";
        return result;
    }

    /**
     * Collects digits up to count, asking the manager only for the missing ones: with count 4 and
     * "12" already buffered it requests 2, and with 4 buffered it returns at once.
     */
    public String getDigits(int count, int timeout, String termmask) {
        if (disconnected) {
            digitsBuffer = "";
            breakDigit = "";
            return "DISCONNECT";
        }
        if (terminated) {
            terminated = false;
            return "TERMINATION";
        }
        setStatus(STATUS_GETTING_DIGITS);
        int digits = count - digitsBuffer.length();
        if (digits <= 0)
            return (digitsBuffer.length() > 0) ? "DTMF" : "TIMEOUT";

        String result = manager.getDigits(this, digits, timeout, translateMask(termmask), false, false);
        // A termination caused by hold or resume is reported as "HOLD" or "RESUME".
        if (result.equals("TERMINATION")) {
            terminated = false;
            if (status.equals(STATUS_ON_HOLD))
                result = "HOLD";
            if (status.equals(STATUS_RESUMED))
                result = "RESUME";
        }
        if (result.equals("DISCONNECT"))
            disconnected = true;
        if (disconnected) {
            digitsBuffer = "";
            breakDigit = "";
            return "DISCONNECT";
        }
        // A timeout after some digits arrived still counts as "DTMF".
        if (result.equals("TIMEOUT") && digitsBuffer.length() > 0)
            return "DTMF";
        return result;
    }
    
    /**
     * Drains pending digits with zero-timeout reads until none remain, then clears both buffers.
     */
    public void clearDigitsBuffer() {
        String result;
        do {
            result = manager.getDigits(this, 1, 0, new char[0], false, false);
        } while (result.equals("DTMF"));
        digitsBuffer = "";
        breakDigit = "";
    }
        
    /**
     * Non-blocking check: a dropped line or buffered digits report true, an empty mask false;
     * otherwise one zero-timeout read reports whether a masked digit is waiting.
     */
    public boolean checkDigit(String termmask) {
        if (disconnected) return true;
        if (termmask == null || termmask.length() == 0) return false;
        if (digitsBuffer.length() > 0) return true;
        return !manager.getDigits(this, 1, 0, translateMask(termmask), false, true).
                equals("TIMEOUT");
    }

    /**
     * Records to a WAV file; the whole body is buffered in memory first because the header carries
     * the data length and is written before the body. An IOException is reported as "FORMAT".
     */
    public String record(File file, String termmask, int silence, int timeout, WavAudioFormat format) {
        if (disconnected) return "DISCONNECT";
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream(512000);
            String result = record(bos, termmask, silence, timeout, format);
            FileOutputStream fos = new FileOutputStream(file);
            try {
                byte[] bodyBytes = bos.toByteArray();
                wavFormatHeader hdr = new wavFormatHeader(format);
                hdr.setDataLength(bodyBytes.length);
                byte[] header = hdr.toByteArray();
                fos.write(header);
                fos.write(bodyBytes);
            } finally {
                fos.close();
            }
            return result;
        } catch (IOException e) {
            toLog(e.getMessage());
            return "FORMAT";
        }
    }
     
    /**
     * Records the call, taking the mixer path when the call is routed or in a conference and
     * routeToMixer succeeds, otherwise recording through the manager.
     */
    public String record(OutputStream voicedata, String termmask, int silence, int timeout, WavAudioFormat codec) {
        if (disconnected) return "DISCONNECT";
        toLog("Record stream "+codec.toString()+"  terminated="+terminated);
        if (terminated) {
            terminated = false;
            return "TERMINATION";
        }

        digitsBuffer = "";
        setStatus(STATUS_RECORDING);
        String result = "ERROR";
        try {
            if ((routed_port == null && !conference) || !routeToMixer(null, null, 3)) {
                result = manager.record(this, voicedata, translateMask(termmask), silence, timeout, codec);
            } else {
                // On the mixer path audio is converted to the requested codec and recorded while
                // digits are awaited for up to timeout; the recording is then cancelled and the
                // mixer released.
                Mixer mixer = (Mixer)port.getRouteSocket().findResource(32);
                AudioConverter acv = new AudioConverter();
                OutputStream cout = acv.getOutputStream(voicedata, codec, mixer.getAvailableCodecs(1));
                clearDigitsBuffer();
                mixer.startRecord(this, cout);
                toLog("startRecord mixer="+mixer);
                result = manager.getDigits(this, 100, timeout, translateMask(termmask), true, false);
                mixer.cancelRecord(this);
                mixer.release();
                toLog("cancelRecord mixer="+mixer);
            }

            if (result.equals("TERMINATION")) {
                terminated = false;
                if (status.equals(STATUS_ON_HOLD))
                    result = "HOLD";
                if (status.equals(STATUS_RESUMED))
                    result = "RESUME";
            }
        } catch (Exception e) {
            ResourceStore.error(getRoutingLabel(), e);
            toLog(e.toString());
        }
        toLog("Recording result = "+result);
        if (result.equals("DISCONNECT")) disconnected = true;
        // A line drop during recording wins over any other result.
        return disconnected ? "DISCONNECT" : result;
    }

    /**
     * Attaches a PipeRecorder to this socket, reusing one found on this socket in mode 2 after
     * attachToRecorder when mix is set; works only with a PipeSocket and returns null when routing
     * fails.
     */
    public PipeRecorder setRecorder(boolean mix, boolean agc) {
		RouteSocket socket = getRouteSocket();
		if (!(socket instanceof PipeSocket)) return null;
		PipeRecorder prec = null;

		if (mix && attachToRecorder())
			prec = (PipeRecorder) socket.findResource(8192, 2);

		if (prec == null) {
			prec = new PipeRecorder();
			prec.setAGC(agc);
		}
		if (!socket.route(prec, 2)) {
			toLog("setRecorder FAILED");
			return null;
		}
		toLog("setRecorder " + prec + " mix=" + mix + " rec=" + recording + " routed_port=" + routed_port);
		recording = true;
		// With mix and a direct peer, the peer's socket is also routed to the recorder and its
		// recording flag reflects that.
		if (mix && routed_port != null) {
			routed_port.recording = routed_port.getRouteSocket().route(prec, 2);
			toLog("setRecorder routed_port.recording=" + routed_port.recording);
		}
		return prec;
	}

    /**
     * Shares a recorder with the other side: with a direct peer, whichever side records lends its
     * recorder to the other; in a conference, the first member found recording lends its recorder.
     * Returns this port's recording flag.
     */
    public boolean attachToRecorder() {
        toLog("attachToRecorder routed_port="+routed_port+" conf="+conference+" rec="+recording);
        Resource prec = null;
        if (routed_port != null) {
            if (!recording && routed_port.recording) {
                prec = routed_port.getRouteSocket().findResource(8192, 2);
                recording = (prec != null) && getRouteSocket().route(prec, 2);
            } else if (recording && !routed_port.recording) {
                prec = getRouteSocket().findResource(8192, 2);
                routed_port.recording = (prec != null) && routed_port.getRouteSocket().route(prec, 2);
            }
            toLog("attachToRecorder "+prec+" rec="+recording+" routed_port="+routed_port);
        } else {
            if (conference && !recording) {
                Mixer mixer = (Mixer)port.getRouteSocket().findResource(32);
                if (mixer != null) {
                    Iterator names = mixer.getRoutedNames().iterator();
                    while (names.hasNext()) {
                        CTIPort cti = manager.getPortByLabel((String)names.next());
                        if (cti != null && cti.recording) {
                            prec = cti.getRouteSocket().findResource(8192, 2);
                            recording = (prec != null) && getRouteSocket().route(prec, 2);
                            break;
                        }
                    }
                }
                toLog("attachToRecorder "+prec + " rec"+recording);
            }
        }
        return recording;
    }
    
    /**
     * With toAll on a routed or conferenced call, the prompt is played through a mixer to
     * everyone; otherwise it falls back to the plain stream playback.
     */
    public String play(InputStream voicedata, String termmask, int timeout, WavAudioFormat codec, boolean toAll) {
        if (toAll && (routed_port != null || conference)) {
            if (disconnected) return "DISCONNECT";
            toLog("playMix "+codec.toString()+"  terminated="+terminated);
            if (terminated) {
                terminated = false;
                return "TERMINATION";
            }
            setStatus(STATUS_PLAYING);
            RouteSocket socket = port.getRouteSocket();
            if (!(socket instanceof PipeSocket)) return "ERROR";

            CTIPort routedPort = routed_port;
            Mixer mixer = (Mixer)socket.findResource(32);
            if (mixer == null) mixer = new Mixer();
            if (!routeToMixer(null, mixer, 3)) return "ERROR";
            
            // The mixer is looked up again after joining, because routeToMixer may attach a
            // different instance than the one created above.
            mixer = (Mixer)socket.findResource(32);
            if (mixer == null) return "ERROR";

            if (!mixer.startPlayPrompt(this, voicedata, codec)) {
                return "FORMAT";
            }

            String result = manager.getDigits(this, 100, timeout, translateMask(termmask), true, false);
            mixer.stopPlayPrompt(this);
            toLog("playMix result = "+result);
            if (result.equals("DISCONNECT"))
                disconnected = true;
            else if (result.equals("TERMINATION"))
                result = "EOF";
            // If the mixer only held the prior peer and this port, both are released from it and
            // routed directly again.
            if (!disconnected && routedPort != null && mixer.getRoutedNames().size() == 2) {
                manager.releaseResource(port, mixer);
                conference = false;
                manager.releaseResource(routedPort.port, mixer);
                routedPort.conference = false;
                route(routedPort, 3);
            }
            return disconnected ? "DISCONNECT" : result;
        }
        return play(voicedata, termmask, timeout, codec);
    }

    /**
     * Plays a file; a "FORMAT" result is retried once with the same arguments, and a routed call
     * is held in mode 1 during playback.
     */
    public String play(File file, String termmask, int timeout) {
        if (disconnected) return "DISCONNECT";
        toLog("Playback file "+file.getAbsolutePath()+" exists="+file.exists()+" terminated="+terminated+" routed="+inRoute());
        if (terminated) {
            terminated = false;
            return "TERMINATION";
        }

        digitsBuffer = "";
        if (!accepted) {
            if (!progressIncomingCall(8))
                return "DISCONNECT";
        }
        setStatus(STATUS_PLAYING);
        String result = "ERROR";
        boolean resumed = inRoute() ? holdSocket(1) : false;

        try {
            result = manager.play(this, file, translateMask(termmask), timeout);
            if (result.equals("FORMAT"))
                result = manager.play(this, file, translateMask(termmask), timeout);
        } catch (Exception e) {
            toLog(e.toString());
            ResourceStore.error(getRoutingLabel(), e);
        }
        if (resumed && !result.equals("DISCONNECT"))
            resumeSocket();
        if (result.equals("TERMINATION")) {
            terminated = false;
            if (status.equals(STATUS_ON_HOLD))
                result = "HOLD";
            if (status.equals(STATUS_RESUMED))
                result = "RESUME";
        }
        toLog("Playback result = "+result);
        if (result.equals("DISCONNECT")) disconnected = true;
        return disconnected ? "DISCONNECT" : result;
    }

    /**
     * Parses the WAV header from the byte array; with a positive timeout the stream is wrapped in
     * CyclePlaybackStream, otherwise activity_maxtime is used as the timeout.
     */
    public String play(byte[] array, String termmask, int timeout, boolean toAll) {
        String result = "ERROR";
        try {
            wavFormatHeader hdr = new wavFormatHeader();
            InputStream stream = new WaveParser().parseWavHeader(new ByteArrayInputStream(array), hdr);
            if (timeout > 0)
                stream = new CyclePlaybackStream(stream);
            else
                timeout = CTIPort.activity_maxtime;
            result = play(stream, termmask, timeout, hdr.getAudioFormat(), toAll);
            stream.close();
        } catch (Exception e) {
            ResourceStore.error(getRoutingLabel(), e);
            toLog(e.toString());
        }
        return result;
    }

    /**
     * Plays a stream in the given codec; same checks as file playback, except that a "FORMAT"
     * result is not retried.
     */
    public String play(InputStream voicedata, String termmask, int timeout, WavAudioFormat codec) {
        if (disconnected) return "DISCONNECT";
        toLog("Playback stream "+codec.toString()+"  terminated="+terminated);
        if (terminated)  {
            terminated = false;
            return "TERMINATION";
        }

        digitsBuffer = "";
        if (!accepted) {
            if (!progressIncomingCall(8))
                return "DISCONNECT";
        }
        setStatus(STATUS_PLAYING);
        String result = "ERROR";
        try {
            boolean resumed = inRoute() ? holdSocket(1) : false;
            result = manager.play(this, voicedata, translateMask(termmask), timeout, codec);
            if (resumed && !result.equals("DISCONNECT"))
                resumeSocket();
        } catch (Exception e) {
            ResourceStore.error(getRoutingLabel(), e);
            toLog(e.toString());
        }
        if (result.equals("TERMINATION")) {
            terminated = false;
            if (status.equals(STATUS_ON_HOLD))
                result = "HOLD";
            if (status.equals(STATUS_RESUMED))
                result = "RESUME";
        }
        toLog("Playback result = "+result);
        if (result.equals("DISCONNECT")) disconnected = true;
        return disconnected ? "DISCONNECT" : result;
    }
    
    /**
     * Plays text through the manager; "!" alone plays this port's hold file, relative paths
     * resolved against the user's home directory, and "FORMAT" when no hold file is set.
     */
    public String play(String ttsData, String termmask, int timeout) {
        if (disconnected) return "DISCONNECT";
        if (terminated) {
            terminated = false;
            return "TERMINATION";
        }
        if (ttsData.equals(String.valueOf('!'))) {
            if (holdFile == null || holdFile.length() == 0) return "FORMAT";

            File file = new File(holdFile);
            if (!file.isAbsolute()) 
                file = new File(System.getProperty("user.home"), holdFile);
            return play(file, termmask, timeout);
        }
        
        digitsBuffer = "";
        toLog("Play: "+ttsData);

        if (!accepted) {
            if (!progressIncomingCall(8))
                return "DISCONNECT";
        }
        setStatus(STATUS_PLAYING);
        String result = "ERROR";
        try {
            boolean resumed = inRoute() ? holdSocket(1) : false;
            result = manager.play(this, ttsData, translateMask(termmask), timeout);
            if (result.equals("FORMAT"))
                result = manager.play(this, ttsData, translateMask(termmask), timeout);
            if (resumed && !result.equals("DISCONNECT"))
                resumeSocket();
        } catch (Exception e) {
            ResourceStore.error(getRoutingLabel(), e);
            toLog(e.toString());
        }
        if (result.equals("TERMINATION")) {
            terminated = false;
            if (status.equals(STATUS_ON_HOLD))
                result = "HOLD";
            if (status.equals(STATUS_RESUMED))
                result = "RESUME";
        }
        toLog("Playback result = "+result);
        if (result.equals("DISCONNECT"))
            disconnected = true;
        return disconnected ? "DISCONNECT" : result;
    }
    
    /**
     * Splits the mask on commas and spaces and keeps the first character of each token: "1, 2,#"
     * gives '1','2','#', and "12,#" gives '1','#'. null gives an empty array.
     */
    private char[] translateMask(String termmask) {
        if (termmask == null) return new char[0];
        StringTokenizer st = new StringTokenizer(termmask, ", ");
        char[] mask = new char[st.countTokens()];
        int i = 0;
        while (st.hasMoreTokens()) {
            mask[i] = st.nextToken().charAt(0);
            i++;
        }
        return mask;
    }
    
    public void setFaxLocalID(String localID) {
        faxLocalID = localID;
    }

    public void setFaxHeader(String header) {
        faxHeader = header;
    }
    
    public int getTransferredPages() {
        return transferredPages;
    }
    
    public String getRemoteID() {
        return faxRemoteID;
    }

    /**
     * Sends a fax on an answered call; with isHighResolution set, the "Fax CNG" tone is played
     * first and any result other than "FAX" or "FORMAT" ends the send.
     */
    public String sendFax(File file, int startpage, boolean isHighResolution, boolean issueVoiceRequest) {
        if (disconnected || !answered) return "DISCONNECT";
        terminated = false;
        setStatus(STATUS_FAX_TX);
        String result = "";
        if (isHighResolution) {
            result = playTone("Fax CNG", "", 30);
            if (!result.equals("FAX") && !result.equals("FORMAT")) {
                toLog("SendFaxTone result = "+result);
                return result;
            }
        }

        // A routed call is held in mode 3 during transfer and resumed after unless the line
        // dropped.
        boolean resumed = inRoute() ? holdSocket(3) : false;
        if (faxLocalID.length() == 0) 
            faxLocalID = incoming ? called_number : calling_number;

        // A termination seen together with a dropped line is reported as "DISCONNECT".
        result = manager.sendFax(this, file, startpage, false, issueVoiceRequest);
        if (result.equals("TERMINATION") && disconnected)
            result = "DISCONNECT";
        toLog("SendFax result = "+result);
        if (resumed && !result.equals("DISCONNECT"))
            resumeSocket();
        return result;
    }

    /**
     * Receives a fax on an answered call; polling mode first plays "Fax CED" and stops on results
     * other than "FAX" or "FORMAT".
     */
    public String receiveFax(File file, boolean pollingMode, boolean issueVoiceRequest) {
        if (disconnected || !answered) return "DISCONNECT";
        terminated = false;
        setStatus(STATUS_FAX_RX);
        String result = "";
        if (pollingMode) {
            result = playTone("Fax CED", "", 40);
            if (!result.equals("FAX") && !result.equals("FORMAT")) {
                toLog("SendFaxTone result = "+result);
                return result;
            }
        }

        boolean resumed = inRoute() ? holdSocket(3) : false;
        if (faxLocalID.length() == 0) 
            faxLocalID = incoming ? called_number : calling_number;

        result = manager.receiveFax(this, file, true, issueVoiceRequest);
        if (result.equals("TERMINATION") && disconnected)
            result = "DISCONNECT";
        toLog("ReceiveFax result = "+result+" resumed="+resumed);
        if (resumed && !result.equals("DISCONNECT"))
            resumeSocket();
        return result;
    }
    
    /**
     * Forwards only when the connecting port is a SipPort.
     */
    public void sendCTIAnswer() {
        if (connecting_port instanceof SipPort)
            ((SipPort)connecting_port).sendCTIAnswer();
    }

    public void onRoute() {
        if (port instanceof SipPort)
            ((SipPort)port).onRoute();
    }
    
    public String toString() {
        return getRoutingLabel();
    }

    // properties
    
    void loadPortProperties() {
        // Reads the saved table and pushes its device properties back to the driver; a missing
        // file falls back silently to defaults, other errors are logged before falling back.
        if (visualcti) {
            try {
                FileInputStream istream = new FileInputStream(PRP_DIR + port.getName()+".ser");
                try {
                    ObjectInputStream objIn = new ObjectInputStream(istream);
                    Object inputobject = objIn.readObject();
                    objIn.close();
                    properties = (Hashtable) inputobject;
                    setProperty("Port Device Properties", properties.get("Port Device Properties"));
                    return;
                } finally {
                    istream.close();
                }
            } catch (FileNotFoundException e) {
            } catch (Exception e) {
                ResourceStore.error(port.getName(), e);
            }
        }
        // Defaults enable inbound, outbound and outbound routing, and use the driver name as the
        // internal routing number.
        properties = new Hashtable();
        properties.put("Use for inbound calls", new Boolean(true));
        properties.put("Use for outbound calls", new Boolean(true));
        properties.put("Use for outbound routing", new Boolean(true));
        properties.put("Internal routing number", port.getName());
        properties.put("Port Device Name", port.getPortId());
        properties.put("Port Device Class", port.getClass().getName());
        properties.put("Port Device Properties", port.getProperties());
    }
    
    /**
     * Device properties are refreshed from the driver each time before the table is returned.
     */
    public Hashtable getProperties() {
        properties.put("Port Device Properties", port.getProperties());
        return properties;
    }
    
    /**
     * Device properties go to the driver, through the SIP path for port type 7, and every key is
     * stored except the routing number and device name, which this path does not overwrite.
     */
    public void setProperties(Hashtable table) {
        Enumeration en = table.keys();
        while (en.hasMoreElements()) {
            String key = (String)en.nextElement();
            if (key.equals("Port Device Properties")) {
                if (port.getPortType() == 7)
                    setSipPortProperties((Hashtable) table.get("Port Device Properties")); 
                else
                    port.setProperties((Hashtable) table.get("Port Device Properties"));
            }
            if (!key.equals("Internal routing number") && !key.equals("Port Device Name"))
                properties.put(key, table.get(key));
        }
    }

    public Hashtable getPortProperties() {
        return (Hashtable)properties.get("Port Device Properties");
    }
    
    /**
     * "ORIGINAL CALLED NUMBER" only replaces called_number and is not stored; device properties
     * are also pushed to the driver before being stored.
     */
    public void setProperty(String propertyName, Object value) {
        if (propertyName.equals("ORIGINAL CALLED NUMBER")) {
            called_number = (String) value;
            return;
        }
    
        if (propertyName.equals("Port Device Properties")) {
            if (port.getPortType() == 7)
                setSipPortProperties((Hashtable) value);
            else
                port.setProperties((Hashtable) value);
        }
        properties.put(propertyName, value);
    }
        
    /**
     * Device properties are read live from the driver, all other names from the stored table.
     */
    public Object getProperty(String propertyName) {
        if (propertyName.equals("Port Device Properties"))
            return port.getProperties();
        return properties.get(propertyName);
    }
    
    /**
     * Returns null for every name.
     */
    public String getCallProperty(String propertyName) {
        return null;
    }
    
    /**
     * Creates the properties directory if needed and serializes the whole table; errors are
     * logged.
     */
    public void savePortProperties() {
        File dir = new File(PRP_DIR);
        if (!dir.isDirectory()) dir.mkdirs();
        String file = PRP_DIR + port.getName()+".ser";
        try {
            FileOutputStream ostream = new FileOutputStream(file);
            try {
                ObjectOutputStream objOut = new ObjectOutputStream(ostream);
                objOut.writeObject(properties);
                objOut.flush();
            } finally {
                ostream.close();
            }
        } catch (Exception e) {
            ResourceStore.error(getRoutingLabel(), e);
        }
    }

    /**
     * With visualcti set, values go to the SIP endpoint and then the port, and exceptions are
     * ignored; otherwise only the port gets them.
     */
    private void setSipPortProperties(Hashtable value) {
        if (visualcti) {
            try {
                ((SipPort) port).getEndpoint().setProperties(value);
                port.setProperties(value);
            } catch (Exception e) {}
        } else
            port.setProperties(value);
    }
}
