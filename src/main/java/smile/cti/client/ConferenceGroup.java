/*
 * Contact group that stands for a conference, built from a live session (taking its dialog id,
 * session id, name and parties) or from a server map. It tells registered listeners when its
 * conference state changes. The listener set and state are transient, so readObject recreates an
 * empty set after deserialization and the state restarts at 0.
 */
package smile.cti.client;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ConferenceGroup extends ContactGroup
{
    static final long serialVersionUID = 8603489018351213416L;

    private transient Set<ConferenceEventListener> listeners;
    private transient int state;
    
    /**
     * Without this the transient set would be null after deserialization, and addListener would
     * throw.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        
        listeners = new HashSet<ConferenceEventListener>();
    }
    
    public ConferenceGroup(SessionInfo sessionInfo)
    {
        listeners = new HashSet<ConferenceEventListener>();
        
        setId(sessionInfo.getDialogId());
        setSessionId(sessionInfo.getSessionId());
        setName(sessionInfo.getName());
        setMembers(sessionInfo.getParties());
        
        Map options = new HashMap();
        
        // A default video mode is stored under "options", and "oid" repeats the dialog id, the key
        // the map constructor of ContactGroup falls back on for the id.
        options.put("videomode", "640x480");
        setProperty("options", options);
        
        setProperty("oid", sessionInfo.getDialogId());
    }

    public ConferenceGroup(Map map)
    {
        super(map);
        
        listeners = new HashSet<ConferenceEventListener>();
    }
    
    public void addListener(ConferenceEventListener listener)
    {
        if (!listeners.contains(listener)) listeners.add(listener);
    }
    
    public void removeListener(ConferenceEventListener listener)
    {
        listeners.remove(listener);
    }
    
    /**
     * The state is stored before the listeners are called, synchronously and in no fixed order, so
     * each of them already sees the new value through getState.
     */
    public void setState(int state)
    {
        this.state = state;
        
        Iterator<ConferenceEventListener> it = listeners.iterator();
        while (it.hasNext()) it.next().stateChanged(state);
    }
    
    public int getState()
    {
        return state;
    }
    
    public void setPartyStatus(String party, String status)
    {
        Iterator<ConferenceEventListener> it = listeners.iterator();
        while (it.hasNext())
        {
            it.next();
        }
    }
}
