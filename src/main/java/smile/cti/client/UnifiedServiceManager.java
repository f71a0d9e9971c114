/*
 * ServiceManager variant that sends its RPC over SIP messages to the service "$SERVICE$". It turns
 * the server's object and extension notifications into contact list changes and passes any other
 * command to the base class. Contacts without a known status get status 4. While trunks are
 * disabled, user states 1 and 4 are shown to the client as 5. When the service has "mod",
 * getTrunks fetches and caches trunk records; makeCall uses that cache to route a call through a
 * named trunk.
 */
package smile.cti.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import smile.cti.phone.Line;
import smile.util.Utils;

/**
 * RPC commands via SIP messages, phone numbers are normalized
 */
public class UnifiedServiceManager extends ServiceManager
{
	public UnifiedServiceManager(ClientConnector client) throws Exception 
	{
		super(client);
		setServerConnector(new SIPMessageConnector(this, "$SERVICE$"));
	}
	
	public void processCommand(String method, Map parameters) throws Exception 
	{
		if(method.equals("stateChanged")) {
			// Renamed so the base handler treats it as "state".
			super.processCommand("state", parameters);
		} else 
		if(method.equals("extensionCreated")) {
			String kind = (String)parameters.get("kind");
			// Only these extension kinds become contacts; others are ignored.
			if("channel".equals(kind) || "hunting".equals(kind) || "unit".equals(kind) || "selector".equals(kind)) {
				addContactInfo(parameters);
			}
		} else 
		if(method.equals("objectCreated")) {
			// object types: user, phone
			String kind = (String)parameters.get("kind");
			if("user".equals(kind) || "phone".equals(kind)) {
				addContactInfo(parameters);
			}
		} else 
		if(method.equals("objectUpdated")) {
			String kind = (String)parameters.get("kind");
			if("user".equals(kind) || "phone".equals(kind)) {
				// Users and phones are looked up by userid; unknown ones are added instead of
				// updated.
				String userid = (String)parameters.get("userid");
				ContactInfo contact = findContact(userid);
				if(contact==null) {
					addContactInfo(parameters);
				} else {
					contact.updateProperties(parameters);
					client.contactStatusChanged(contact);
				}
			} else 
			if("channel".equals(kind)) {
				String oid = (String)parameters.get("oid");
				ContactInfo contact = findContact(oid);
				if(contact==null) {
					addContactInfo(parameters);
				} else {
					List list = (List)parameters.get("members");
					// An existing channel is dropped when a member list arrives that leaves out
					// the current user; a missing list leaves it in place.
					if(list != null && !list.contains(getUserId())) {
						removeContact(oid);
					}
				}
			}
		} else 
		if(method.equals("objectDeleted")) {
			String kind = (String)parameters.get("kind");
			if("user".equals(kind) || "phone".equals(kind)) {
				contactDeleted(parameters);
			} else 
			if("channel".equals(kind)) {
				removeContact((String)parameters.get("oid"));
			}
		} else 
		if(method.equals("extensionDeleted")) {
			removeContact((String)parameters.get("oid"));
		} else {
			super.processCommand(method, parameters);
		}
	}
	
	private void addContactInfo(Map map) 
	{
		ContactInfo contact = new ContactInfo(map);
		// Contacts created from notifications start with status 4.
		contact.setStatus(4);
		super.addContactInfo(contact, true);
	}

	protected ContactInfo addContactInfo(ContactInfo contactInfo, boolean b) 
	{
		ContactInfo contact = super.addContactInfo(contactInfo, b);
		int status = contact.getStatus();
		// Status -1 becomes 4 only for users and phones.
		if(status == -1 && (contact.isUser() || contact.isPhone())) {
			contact.setStatus(4);
		}
		return contact;
	}

	public String createContact(ContactInfo contact, boolean shared) throws Exception 
	{
		if(contact.getStatus() == -1) {
			contact.setStatus(4);
		}
		return super.createContact(contact, shared);
	}

	public void updateContact(ContactInfo contact) throws Exception 
	{
		if(contact.getStatus() == 3) {
			contact.setStatus(4);
		}
		super.updateContact(contact);
	}

	public ContactInfo getContactInfo(ContactInfo contact) throws Exception
	{
		// Contacts without "ext" go to the base class; for the rest the same object is returned
		// with an "info" property from getUserInfo.
		if(contact.getProperty("ext")==null) {
			return super.getContactInfo(contact);
		}
		contact.setProperty("info", getUserInfo(contact.getUserID()));
		return contact;
	}
	
	public void blockContact(ContactInfo contactInfo) throws Exception {
		setContactBlocked(contactInfo, true);
	}

	public void unblockContact(ContactInfo contactInfo) throws Exception {
		setContactBlocked(contactInfo, false);
	}
	
	public void dropFromConference(ContactInfo contact) throws Exception
	{
		Map prms = new HashMap();
		prms.put("party", contact.getUserID());
		// Takes the conference id of the first line that has one and contains the party; with no
		// match, the indication goes out without "confid".
		for(Iterator it = getLines().iterator(); it.hasNext(); ) {
			LineInfo line = (LineInfo)it.next();
			String confid = line.getConferenceId();
			if(confid != null && line.containsParty(contact)) {
				prms.put("confid", confid);
				break;
			}
		}
		sendIndication("dropConnectedParty", prms);
	}
	
	public void lineStateChanged(int state, String number, String description, Line line)
	{
		// States 3 and 8 stamp the line activity's assign and stop times from the server clock
		// before the base class runs.
		if(state == 3) {
			LineInfo lineInfo = (LineInfo)line.getLinePane();
			Activity activity = lineInfo.getActivity();
			if(activity != null) {
				activity.setTimeAssign(getServerTime());
			}
		} else
		if(state == 8) {
			LineInfo lineInfo = (LineInfo)line.getLinePane();
			Activity activity = lineInfo.getActivity();
			if(activity != null) {
				activity.setTimestop(getServerTime());
			}
		} 
		super.lineStateChanged(state, number, description, line);
	}

	public List getTrunks(String number)
	{
		// Without "mod" the base list is used and the cache is untouched. On success the full
		// trunk maps are cached; on failure the cache is emptied, so later calls go through base
		// routing. Only the names are returned.
		if(getServiceProperty("mod") == null) {
			return super.getTrunks(number);
		}
		List list = new ArrayList();
		try {
			Map params = new HashMap();
			params.put("number", Utils.normalizePhoneNumber(number));
			trunks = (List)sendCommand("getTrunks", params);
		} catch(Exception e) {
			trunks = new ArrayList();
		}
		for(int i=0; i<trunks.size(); i++) {
			Map trunk = (Map)trunks.get(i);
			list.add(trunk.get("name"));
		}
		return list;
	}

	public void makeCall(String number, String trunk, boolean video)
	{
		// An empty cache means getTrunks found no trunks here, so routing is left to the base
		// class.
		if(trunks.isEmpty()) {
			super.makeCall(number, trunk, video);
			return;
		}
		if(trunk==null) {
			if(video) {
				makeVideoCall(number);
			} else {
				makeCall(number);
			}
			return;
		}
		// The number is normalized with the trunk's country, or the client's country code if it
		// has none, and gets "_" plus the trunk oid; for oid "t1" it ends in "_t1". A trunk name
		// with no match leaves the number unchanged.
		for(int i=0; i<trunks.size(); i++) {
			Map m = (Map)trunks.get(i);
			if(trunk.equals(m.get("name"))) {
				String cc = (String)m.get("country");
				if(cc==null) {
					cc = client.getCountryCode();
				}
				number = Utils.normalizePhoneNumber(number, cc)+"_"+m.get("oid");
				break;
			}
		}
		server.makeCall(number, video);
	}
	
	protected void trunkState(Map params) {
		super.trunkState(params);
		Integer tstate = (Integer)params.get("state");
		if(tstate==null) {
			// With no "state", it is taken from "enabled": true gives 1, false gives 0.
			tstate = ((Boolean)params.get("enabled")).booleanValue()? 1: 0;
		}
		int state = super.getUserState();
		// Reports 5 when the trunk state is 0 and the user state is 1 or 4.
		boolean off=(tstate==0 && (state==1 || state==4));
		client.stateChanged(off? 5: state);
		ContactInfo info = getUserInfo();
		if(info != null) {
			info.notifyStateChanged();
		}
	}
	
	public int getUserState() {
		int state = super.getUserState();
		if((state==1 || state==4) && this.isTrunksDisabled()) {
			state = 5;
		}
		return state;
	}
	
	public void stateChanged(int state) {
		// For states 1 and 4 with trunks disabled, the client sees 5 while the user's contact
		// keeps the real state.
		if((state!=1 && state!=4) || !this.isTrunksDisabled()) {
			super.stateChanged(state);
		} else {
			client.stateChanged(5);
			ContactInfo info = getUserInfo();
			if(info != null) {
				info.setState(state);
			}
		}
	}
	
	protected void initObjects(Map params) throws Exception 
	{
		super.initObjects(params);
		int state = super.getUserState();
		// Only states 1 and 4 are reported after initialization.
		if(state == 1 || state == 4) {
			client.stateChanged(isTrunksDisabled()? 5: state);
		}
	}
	
	private List trunks = new ArrayList();
}
