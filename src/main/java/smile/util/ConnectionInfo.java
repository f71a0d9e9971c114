/*
 * Holds one connection profile: a generated ID, a display name, enabled and default flags, a set
 * of dial prefixes and a map of named parameters. Most typed getters and setters read and write
 * that map through the key constants, so getParameter and setParameter with the same key strings
 * reach the same entries. getParameters hands out the map itself, so callers can change the
 * profile directly. Equality rests on the ID alone, while getKey joins the auth name and the
 * server with '@' and, by Java string concatenation, writes "null" for an unset part. Everything
 * except the transient registration state is kept when the object is serialized.
 */
package smile.util;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Class implements storing of the connection profile parameters.
 */

public class ConnectionInfo implements Serializable
{
   /**
    * Fixed serial version for Java serialization; changing it makes profiles written earlier fail
    * to load with an InvalidClassException.
    */
   static final long serialVersionUID = 981243723741224023L;

   /**
    * Key strings under which values live in parameters; the typed accessors below use these
    * entries, and a caller passing the same string to getParameter or setParameter reaches the
    * same value.
    */
   public final static String PRODUCT_NAME         = "h323.application_name";
   public final static String PRODUCT_VERSION      = "h323.application_version";
   public final static String SIP_TRANSPORT        = "sip.protocol";
   public final static String SIP_SERVER           = "h323.gatekeeper";
   public final static String USERNAME             = "sip.user";
   public final static String AUTHNAME             = "h323.gk_login";
   public final static String PASSWORD             = "h323.gk_password";
   public final static String PROXY                = "sip.outbound_proxy";
   public final static String EXPIRES              = "sip.reg_expires";
   public final static String STUN_SERVER          = "stun.server";
   public final static String LOCAL_PORT           = "h323.port";
   public final static String NO_RETRY             = "sip.noretry";
   public final static String RECONNECT            = "sip.reconnect";

   /**
    * Assigned from Utils.createCallId when the object is built and never reassigned afterwards.
    * equals compares only this value, and because it is serialized, a deserialized copy still
    * equals the profile it was written from.
    */
   private String             id = Utils.createCallId();  // Internal connection ID

   private String             name;       // Display name
   private boolean            enabled;    // Flag if this connection is enabled
   private boolean            defroute;   // Flag if this connection is default
   /**
    * Raw set of String dial prefixes read by matchPrefix; adding the same prefix twice keeps one
    * entry, so a single removePrefix call drops it.
    */
   private Set                prefixes = new HashSet();
   /**
    * Raw map from key string to value. Most entries are Strings, but EXPIRES and the wss.pong
    * entry hold Integers, so each getter casts to the type it expects.
    */
   private Map                parameters = new HashMap();

   /**
    * Transient, so it is not written on serialization and reads back as false after
    * deserialization.
    */
   private transient boolean  state;      // Registration state

   // Constructor
   //----------------------------------------------------------------------------------
   public ConnectionInfo()
   {
      // Every new profile starts with a 60-second registration time and UDP transport. The int is
      // autoboxed to Integer, which getExpires relies on when it casts the stored value.
      parameters.put(EXPIRES, 60);
      parameters.put(SIP_TRANSPORT, "UDP");
   }

   // Accessors
   //----------------------------------------------------------------------------------

   /**
    * Connection ID accessor.
    *
    * @return the connection ID
    */
   public String getId() { return id; }

   /**
    * Connection name accessor.
    *
    * @return Name of the connection
    */
   public String getName() { return name; }

   /**
    * Connection name mutator.
    *
    * @param name Name of the connection
    */
   public void setName(String name) { this.name = name; }

   /**
    * Returns the registration state flag.
    *
    * @return Registration state
    */
   public boolean getState() { return state; }

   /**
    * Sets the registration state flag.
    *
    * @param state Registration state
    */
   public void setState(boolean state) { this.state = state; }

   /**
    * Returns flag if this connection is enabled.
    *
    * @return Flag if this connection is enabled.
    */
   public boolean isEnabled() { return enabled; }

   /**
    * Sets flag if this connection is enabled.
    *
    * @param flag Flag if this connection is enabled.
    */
   public void setEnabled(boolean flag) { enabled = flag; }

   /**
    * Returns flag if this connection is default.
    *
    * @return Flag if this connection is default.
    */
   public boolean isDefault() { return defroute; }

   /**
    * Sets flag if this connection is default.
    *
    * @param flag Flag if this connection is default.
    */
   public void setDefault(boolean flag) { defroute = flag; }

   /**
    * Adds call prefix to set
    *
    * @param prefix Call prefix
    */
   public void addPrefix(String prefix)
   {
      prefixes.add(prefix);
   }

   /**
    * Removes call prefix from set
    *
    * @param prefix Call prefix
    */
   public void removePrefix(String prefix)
   {
      // Removing a prefix that was never added leaves the set unchanged.
      prefixes.remove(prefix);
   }

   /**
    * Matches call prefixes to number.
    *
    * @param number Called number
    * @return Length of the longest matching prefix, 0 if none matches
    */
   public int matchPrefix(String number)
   {
      // Longest match length so far; it stays 0 when the set is empty or no prefix matches.
      int n = 0;
      for(Iterator itr = prefixes.iterator(); itr.hasNext(); )
      {
         String prefix = (String)itr.next();
         // number must not be null. An empty prefix matches every number but has length 0, so it
         // never changes the result.
         if (number.startsWith(prefix))
         {
            int m = prefix.length();
            // Keeps the maximum. With prefixes "1" and "123", the number "12345" yields 3 and "19"
            // yields 1, whatever order the set iterates in.
            if (m > n) n = m;
         }
      }

      return n;
   }

   //----------------------------------------------------------------------------------
   /**
    * Username string accessor method for SIP.
    * 
    * @return String username
    */
   public String getUserName() {return (String)parameters.get(USERNAME);}

   //----------------------------------------------------------------------------------
   /**
    * Username string setter method for SIP.
    * 
    * @param username String username
    */
   public void setUserName(String username) { parameters.put(USERNAME, username); }

   //----------------------------------------------------------------------------------
   /**
    * Authentication name accessor method for SIP and H323.
    * 
    * @return String Authentication name
    */
   public String getAuthName() {return (String)parameters.get(AUTHNAME);}

   //----------------------------------------------------------------------------------
   /**
    * Authentication name mutator method for SIP and H323.
    * 
    * @param username String Authentication name
    */
   public void setAuthName(String username) { parameters.put(AUTHNAME, username); }

   //----------------------------------------------------------------------------------
   /**
    * Password string accessor method for SIP and H323.
    * 
    * @return String Password
    */
   public String getPassword() {return (String)parameters.get(PASSWORD);}

   //----------------------------------------------------------------------------------
   /**
    * Password string mutator method for SIP and H323.
    * 
    * @param password String Password
    */
   public void setPassword(String password) { parameters.put(PASSWORD, password); }

   //----------------------------------------------------------------------------------
   /**
    * Server accessor.
    *
    * @return Registrar server address
    */
   public String getServer()
   {
      // Reads the entry stored under SIP_SERVER; it is null until setServer or setParameter
      // supplies it.
      return (String)parameters.get(SIP_SERVER);
   }

   //----------------------------------------------------------------------------------
   /**
    * Server mutator.
    *
    * @param server Registrar server address
    */
   public void setServer(String server) { parameters.put(SIP_SERVER, server); }

   //----------------------------------------------------------------------------------
   /**
    * Proxy server string accessor method for SIP.
    * 
    * @return String server address
    */
   public String getProxy() {return (String)parameters.get(PROXY);}

   //----------------------------------------------------------------------------------
   /**
    * Proxy server string mutator method for SIP.
    * 
    * @param server String server address
    */
   public void setProxy(String server) { parameters.put(PROXY, server);}

   //----------------------------------------------------------------------------------
   /**
    * SIP transport protocol accessor method for SIP.
    * 
    * @return String SIP transport mode
    */
   public String getTransport() {return (String)parameters.get(SIP_TRANSPORT);}

   //----------------------------------------------------------------------------------
   /**
    * SIP transport protocol mutator method for SIP.
    * 
    * @param transport Transport protocol (UDP,TCP,TLS,...)
    */
   public void setTransport(String transport)
   {
      // The value is stored as given, with no check against a list of protocols, and replaces the
      // UDP default.
      parameters.put(SIP_TRANSPORT, transport);
   }

   //----------------------------------------------------------------------------------
   /**
    * Registration time accessor method for SIP.
    * 
    * @return int Time in seconds for registration to expire
    */
   public int getExpires() {return ((Integer)parameters.get(EXPIRES)).intValue();}

   //----------------------------------------------------------------------------------
   /**
    * Registration time mutator method for SIP.
    * 
    * @param time int Time in seconds for registration to expire
    */
   public void setTExpires(int time)
   {
      // Autoboxed to Integer so that getExpires can cast it back. If the entry is replaced through
      // setParameter with another type, or removed through the map from getParameters, getExpires
      // throws.
      parameters.put(EXPIRES, time);
   }

   //----------------------------------------------------------------------------------
   /**
    * Product name accessor.
    *
    * @return String Product name
    */
   public String getProductName() { return (String)parameters.get(PRODUCT_NAME); }

   //----------------------------------------------------------------------------------
   /**
    * Product name mutator.
    *
    * @param value Product name
    */
   public void setProductName(String value) { parameters.put(PRODUCT_NAME, value); }

   //----------------------------------------------------------------------------------
   /**
    * Product version accessor.
    *
    * @return String Product version
    */
   public String getProductVersion() { return (String)parameters.get(PRODUCT_VERSION); }

   //----------------------------------------------------------------------------------
   /**
    * Product version mutator.
    *
    * @param value Product version
    */
   public void setProductVersion(String value) { parameters.put(PRODUCT_VERSION, value); }

   //----------------------------------------------------------------------------------
   /**
    * Returns the parameter by key.
    *
    * @param key Name of the parameter
    * @return Parameter accosiated with the key
    */
   public Object getParameter(String key) { return parameters.get(key); }

   //------------------------------------------------------------------------------------
   /**
    * Sets the parameter value.
    *
    * @param key Name of the parameter
    * @param value Value of the parameter
    */
   public void setParameter(String key, Object value) { parameters.put(key, value); }

   //------------------------------------------------------------------------------------
   /**
    * Returns the parameter set.
    *
    * @return Map of the profile parameters
    */
   public Map getParameters() { return parameters; }

   //------------------------------------------------------------------------------------
   /**
    * Sets the WebSocket pong parameter.
    *
    * @param value Pong value
    */
   public void setPong(int value) { parameters.put("wss.pong", value); }

   //----------------------------------------------------------------------------------
   /**
    * Checks object equivalence.
    *
    * @param obj Instance of ConnectionInfo
    * @return True if both records represent the same profile
    */
   public boolean equals(Object obj)
   {
      // instanceof is false for null, so null and objects of other types compare unequal without
      // reaching the ID comparison.
      if (!(obj instanceof ConnectionInfo)) return false;
      // Two profiles are equal exactly when their IDs match, whatever their names, flags, prefixes
      // or parameters.
      return id.equals(((ConnectionInfo)obj).id);
   }

   //----------------------------------------------------------------------------------
   /**
    * Returns a hash code consistent with equals.
    *
    * @return Hash code of the connection ID
    */
   public int hashCode()
   {
      return id.hashCode();
   }

   //----------------------------------------------------------------------------------
   /**
    * Returns unique key of the account.
    */
   public String getKey() { return getAuthName() + '@' + getServer(); }

   //----------------------------------------------------------------------------------
   /**
    * Returns the name of the connection or the server address if no name is set.
    */
   public String toString()
   {
      // Falls back to the SIP_SERVER entry when no name is set, and returns null when neither is
      // set.
      return name != null? name : getServer();
   }
}
