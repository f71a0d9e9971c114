/*
 * Adapts the general service manager to a server reached through a SIPMessageConnector, with local
 * conference mode switched on in the constructor. Sign-in turns the "Unauthorized" and "Forbidden"
 * failures into return codes. Log-in adds a follow-up request for a terminal password, and on an
 * "Unauthorized" failure it falls back to a sign-up attempt. Phone numbers from the superclass
 * lose a leading "+". Blocking a contact closes its session, and unblocking reopens that session
 * or creates a new one.
 */
package smile.cti.client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class IvieServiceManager extends ServiceManager{

    private Map globalProperties;
    
    public IvieServiceManager(ClientConnector client) throws Exception{
        super(client);
        // The inherited flag is set before the connector is installed.
        localConfmode = true;
        globalProperties = new HashMap();
        setServerConnector(new SIPMessageConnector(this, "$SERVICE$"));
    }

    
    /**
     * Returns the superclass result on success. A failure whose message is exactly "Unauthorized"
     * yields 1 and "Forbidden" yields 0; any other failure is logged and rethrown.
     */
    public int signIn(String serverAddress) throws Exception{
        try{
            return super.signIn(serverAddress);            
        }
        catch(Exception e){
            toLog("signIn: " + e.getMessage());
            if("Unauthorized".equals(e.getMessage())){
                return 1;
            }                
            else if("Forbidden".equals(e.getMessage())){
                return 0;
            }           
            throw e;
        }
    }
    
    public boolean logIn(String serverAddress, String login, char[] password, String proxy, boolean save) throws Exception{
                
        try{
            // A false login returns at once, so no terminal password is requested.
            if(super.logIn(serverAddress, login, password, proxy, save)==false) return false;            
            // Try to get a termid password
            Map prms = new HashMap();
            prms.put("termid", client.getTerminalId());
            prms.put("devinfo", client.getTerminalInfo());
            // The server reply is cast to String and stored as the char-array property "termpass",
            // passing true as the third argument.
            String termpass =(String)sendCommand("getTerminalPassword", prms);
            super.setProperty("termpass", termpass.toCharArray(), true);
            toLog("registered termid=" + client.getTerminalId());            
            return true;
        }
        catch(Exception e){
            // Only an exception whose message is exactly "Unauthorized", from the login or the
            // password request, falls through to sign-up; every other exception propagates.
            if("Unauthorized".equals(e.getMessage()) ==false) throw e;
        }
        // Try to signup
        Map map = new HashMap();
        map.put("login", login);
        // The password char array is turned into a String for the sign-up map.
        map.put("passw", String.valueOf(password));
        Map result = signUp(serverAddress, map);
        Integer code = (Integer)result.get("code");
        if(code == 0){
        }
        // Every path through sign-up ends here, throwing an exception that carries the result's
        // "message" value.
        throw new Exception(String.valueOf(result.get("message")));        
    }
    
    protected void contactChanged(Map map, boolean onLogin){
        addContactInfo(new ContactInfo(map), onLogin);
    }
    
    protected SessionInfo createSession(Collection<ContactInfo> parties, String dn, int type) throws Exception{
        // A requested type of -3 is passed on as 0; other types pass through unchanged.
        if(type == -3) type = 0;
        return super.createSession(parties, dn, type);
    }

    public String normalizePhoneNumber(String number, String exitCode){
        String phoneNumber = super.normalizePhoneNumber(number, exitCode);
        // For example "+4420123" becomes "4420123".
        if(phoneNumber.startsWith("+")) phoneNumber = phoneNumber.substring(1);
        return phoneNumber;
    }
    
    public List<String> getPhoneNumbers(ContactInfo contactInfo){
        // Results go into a new list, so the list returned by the superclass is left as it was.
        List<String> list = new ArrayList();
        List<String> numbers = super.getPhoneNumbers(contactInfo);
        for(int i = 0; i < numbers.size(); i++){
            String number = numbers.get(i);
            if(number.startsWith("+")) number = number.substring(1);
            list.add(number);
        }
        return list;
    }    

    public void blockContact(ContactInfo contact) throws Exception{
        super.blockContact(contact);
        List list = new Vector();
        list.add(contact);
        // Looks up a session for the single blocked contact and closes it with false, if one
        // exists.
        SessionInfo session = findSession(list); 
        if(session!=null) closeSession(session, false);
    }
    
    public void unblockContact(ContactInfo contact) throws Exception{
        super.unblockContact(contact);
        List list = new Vector();
        list.add(contact);
        SessionInfo session = findSession(list); 
        // An existing session is reopened first. If reopening fails it is logged, and a new
        // session is created just as when no session is found.
        if(session!=null){
            try{
                openSession(session);
                return;
            }
            catch(Exception e){
                toLog("openSession " + session + " - " + e);
            } 
        }
        createSession(list, null);
    }
    
}
