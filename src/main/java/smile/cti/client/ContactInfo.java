/*
 * Holds one address-book entry for a calling and messaging client: identifiers, presence state,
 * relationship status, a map of raw properties, and two lists of labelled details. One list holds
 * what the user published about themself (userDetails) and the other what the local owner added
 * (customDetails). Server maps enter through the map constructors, setProperty, updateProperties
 * and update, which route known keys into fields and rebuild the detail lists from the "info",
 * "usinfo" and "contacts" maps. Most getters read the properties map first and then fall back to
 * the detail lists, often in an order that depends on whether state is still STATE_UNDEFINED.
 * State, status, data and image changes are pushed to registered ContactEventListener objects. The
 * inner Detail class reads and writes fields of its enclosing contact.
 */
package smile.cti.client;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import smile.util.CountryCodes;
import smile.util.Utils;

/**
 * Contacts sort by their toString text ignoring case, and are equal when their userid, else global
 * id, else local id match.
 */
public class ContactInfo implements Comparable, Serializable, Cloneable {

    static final long serialVersionUID = 2385198523581235015L;
    /**
     * Presence codes; setState treats STATE_DIALING and above (6 to 8) as call states, and
     * STATE_UNDEFINED marks a contact that never received a "state" property, which many lookups
     * use to prefer custom over user data.
     */
    public static final int STATE_OFFLINE = 0;
    public static final int STATE_ONLINE = 1;
    public static final int STATE_AWAY = 2;
    public static final int STATE_BUSY = 3;
    public static final int STATE_INVISIBLE = 4;
    public static final int STATE_FOLLOWME = 5;
    public static final int STATE_DIALING = 6;
    public static final int STATE_RINGING = 7;
    public static final int STATE_CONNECTED = 8;
    public static final int STATE_UNDEFINED = -1;
    /**
     * Relationship codes kept in status; STATUS_FAVORITE is a bit OR-ed onto the low values, so 20
     * means approved and favourite, while -1 means no status was set. STATUS_CONTACT shares the
     * value 0 with STATUS_NOTAUTH.
     */
    public static final int STATUS_NOTAUTH = 0;
    public static final int STATUS_REQUESTED = 1;
    public static final int STATUS_WAITING = 2;
    public static final int STATUS_DISABLED = 3;
    public static final int STATUS_APPROVED = 4;
    public static final int STATUS_WHITELIST = 5;
    public static final int STATUS_CHANNEL = 10;
    public static final int STATUS_FAVORITE = 16;
    public static final int STATUS_CONTACT = 0;
    /**
     * Compared against userStatus by isAdmin, isChatbot and isSystem; any positive userStatus also
     * makes isUser true.
     */
    public final static int STATUS_USER_ADMIN = 126;
    public final static int STATUS_APPLICATION = 127;
    public final static int STATUS_APPLICATION_ADMIN = 128;
    public final static int STATUS_SYSTEM_ADMIN = 129;

    /**
     * Detail labels and property keys; list lookups compare them ignoring case, while the kind
     * flags in Detail compare exact spellings after getNormalizedLabel.
     */
    public static final String USERID = "User ID";
    public static final String GROUP = "Group";
    public static final String ABOUT = "About";
    public static final String LOGIN = "login";
    public static final String DISPLAYNAME = "displayname";
    public static final String FIRSTNAME = "FirstName";
    public static final String LASTNAME = "LastName";
    public static final String FULLNAME = "FullName";
    public static final String NICKNAME = "NickName";
    public static final String PREFIX = "Prefix";
    public static final String SUFFIX = "Suffix";
    public static final String JOBTITLE = "JobTitle";
    public static final String POSITION = "Position";
    public static final String ORGANIZATION = "Organization";
    public static final String COMPANY = "Company";
    public static final String BRANCH = "Branch";
    public static final String DEPARTMENT = "Department";
    public static final String COUNTRY = "Country";
    public static final String STATE = "State";
    public static final String CITY = "City";
    public static final String STREET = "Street";
    public static final String POSTALCODE = "PostalCode";
    public static final String LANGUAGE = "Language";
    public static final String BIRTHDAY = "Birthday";
    public static final String GENDER = "Gender";
    public static final String BALANCE = "Balance";
    public static final String TAGS = "Tags";
    public static final String LINK = "Link";
    public static final String SIP = "SIP";
    public static final String MOBILE = "Mobile";
    public static final String PHONE = "Phone";
    public static final String FAX = "Fax";
    public static final String EMAIL = "Email";
    public static final String WEB = "Web";
    public static final String SOCIAL = "SocialNetwork";
    public static final String BUSINESSPHONE = "BusinessPhone";
    public static final String PRIVATEPHONE = "PrivatePhone";
    public static final String BUSINESSMOBILE = "BusinessMobile";
    public static final String PRIVATEMOBILE = "PrivateMobile";
    public static final String BUSINESSFAX = "BusinessFax";
    public static final String PRIVATEFAX = "PrivateFax";
    public static final String BUSINESSEMAIL = "BusinessEmail";
    public static final String PRIVATEEMAIL = "PrivateEmail";
    public static final String BUSINESSWEB = "BusinessWeb";
    public static final String PRIVATEWEB = "PrivateWeb";
    public static final String ADDRESS = "Address";
    public static final String BUSINESSADDRESS = "BusinessAddress";
    public static final String PRIVATEADDRESS = "PrivateAddress";

    /**
     * Known labels: a label's index here is its Detail sort priority (index 0 first), and labels
     * outside this array get Integer.MAX_VALUE and are marked hidden. getNormalizedLabel maps any
     * casing of these to the spelling given here.
     */
    public final static String[] KEYS = {ORGANIZATION, JOBTITLE, COMPANY, DEPARTMENT, POSITION, MOBILE, BUSINESSMOBILE, PRIVATEMOBILE,
        BUSINESSPHONE, PRIVATEPHONE, PHONE, SIP, EMAIL, BUSINESSEMAIL, PRIVATEEMAIL, WEB, FAX, ADDRESS, ABOUT};

    /**
     * Labels, matched case-sensitively, that getMessengerDetails, and through it
     * canReceiveMessages, treats as messenger accounts.
     */
    public final static String[] MESSENGER_KEYS = {"FacebookMessenger", "Skype", "Viber", "Telegram"};
    /**
     * Label-to-index lookup for KEYS, filled once by the static block below.
     */
    private static HashMap keys = new HashMap();

    /**
     * Creates a contact known only by a local id; with no userid or global id, equals compares it
     * by localid alone.
     */
    public static ContactInfo createContact(String id) {
        ContactInfo info = new ContactInfo();
        info.setLocalId(id);
        return info;
    }

    static {
        // Filled up front so a Detail can turn its label into a KEYS index with one map lookup.
        for (int i = 0; i < KEYS.length; i++) {
            keys.put(KEYS[i], i);
        }
    }
    /**
     * Global id from the server ("id", "oid" or "contactid"); getId prefers it over localid, and
     * isGlobal tests it.
     */
    private String id;
    /**
     * User id; also rewritten by any Detail whose initial value equalled it, whenever that
     * detail's value is set.
     */
    private String userid;
    /**
     * Extension number, filled from the "ext" property or by setNumber.
     */
    private String number;
    /**
     * Stays STATE_UNDEFINED for entries that never got a "state" property.
     */
    private int state = STATE_UNDEFINED;
    private long stime;
    private String note;
    private File imageFile;
    /**
     * Stays -1 until a status arrives; isCustom, isFavorite and setFavorite depend on that.
     */
    private int status = -1;
    private int userStatus;
    private long sttime;
    /**
     * When true, every Detail of this contact is editable whatever its source, except the User ID
     * label.
     */
    private boolean owner;
    /**
     * Kept out of properties; both setProperty and buildUserDetails replace it wholesale.
     */
    private Map settings;
    /**
     * Raw server properties, consulted by most getters before the detail lists.
     */
    private Map properties;
    private List<Detail> userDetails = new Vector<Detail>();
    private List<Detail> customDetails = new Vector<Detail>();
    /**
     * Transient, so readObject recreates it; listeners are never written to the stream.
     */
    private transient Set<ContactEventListener> listeners = new HashSet();
    /**
     * Scratch values for setKeyValue and getKeyValue; not serialized.
     */
    private transient Map tmpvalues = new HashMap();
    private transient String conferenceStatus;
    private transient int conferenceState;
    /**
     * Used by Detail.toString to format phone numbers; while null, numbers print as stored.
     */
    private String countryCode;
    private String localid;
    /**
     * Image timestamp, -1 when there is no image; update compares it with the other copy's to
     * decide whether to take that image.
     */
    private long imgdate = -1;
    /**
     * Stays 0 until setHash runs, and isLocal reports exactly that.
     */
    private long hash;
    private List<Activity> activities = new Vector();
    private List<String> tags = new Vector();
    private List<String> utags = new Vector();
    /**
     * Title-to-value pairs gathered from "Link" lists of both the user and the custom map;
     * rebuilding the detail lists does not clear it.
     */
    private Map links = new HashMap();
    private boolean updating;
    /**
     * Set by the Detail constructor and recomputed by update from the labels "phone-sc",
     * "phone-sd", "phone-em" and "phone-en": customsd marks a "phone-sc" speed dial, gsmdial is
     * set by "phone-em" or "phone-en", and speeddial holds the value, null when there is none.
     */
    private boolean customsd;
    private boolean gsmdial;
    private String speeddial;

    /**
     * Transient fields come back null after default deserialization because field initializers do
     * not run, so listeners and tmpvalues are rebuilt here; lists and maps absent from the stream
     * are replaced by empty ones so later calls need no null checks.
     */
    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        listeners = new HashSet();
        tmpvalues = new HashMap();
        if (activities == null) {
            activities = new Vector();
        }
        if (tags == null) {
            tags = new Vector();
        }
        if (utags == null) {
            utags = new Vector();
        }
        if (links == null) {
            links = new HashMap();
        }
        if (settings == null) {
            settings = new HashMap();
        }
    }

    /**
     * Only the two maps need creating; the detail and tag lists come from field initializers,
     * which run before any constructor body.
     */
    protected ContactInfo() {
        settings = new HashMap();
        properties = new HashMap();
    }

    protected ContactInfo(String uid) {
        userid = uid;
        settings = new HashMap();
        properties = new HashMap();
    }

    protected ContactInfo(Map map) {
        this(map, false);
    }

    protected ContactInfo(Map map, boolean owner) {
        this((String) map.get("userid"), map, owner);
    }

    protected ContactInfo(String uid, Map map) {
        this(uid, map, false);
    }

    /**
     * owner is assigned first because every Detail built during setProperty reads it to decide
     * editability. An empty uid is stored as null, and the global id is taken from "id", then
     * "oid", then "contactid". The maps are created before the loop because setProperty writes
     * into them; every key, including the ones already read above, then passes through
     * setProperty.
     */
    protected ContactInfo(String uid, Map map, boolean owner) {
        this.owner = owner;
        userid = uid;
        if ("".equals(userid)) {
            userid = null;
        }
        id = (String) map.get("id");
        if (id == null) {
            id = (String) map.get("oid");
        }
        if (id == null) {
            id = (String) map.get("contactid");
        }
        settings = new HashMap();
        properties = new HashMap();
        Iterator it = map.keySet().iterator();
        while (it.hasNext()) {
            String key = (String) it.next();
            Object val = map.get(key);
            setProperty(key, val);
        }
    }

    /**
     * Replaces userDetails from the user's own "info" map, creating each detail with fromOwner
     * true. A "Tags" list becomes utags, a "Link" list adds title/value pairs to links, other
     * lists give one Detail per element under the same label, and a "settings" map replaces
     * settings. Example: {"Phone": [a, b], "City": c} yields three details labelled Phone, Phone
     * and City.
     */
    protected void buildUserDetails(Map map) {
        userDetails.clear();
        Iterator it = map.keySet().iterator();
        while (it.hasNext()) {
            String key = (String) it.next();
            Object obj = map.get(key);
            if (obj instanceof List) {
                List array = (List) obj;
                if (key.equalsIgnoreCase(TAGS)) {
                    utags = new Vector(array);
                } else if (key.equalsIgnoreCase(LINK)) {
                    for (int i = 0; i < array.size(); i++) {
                        Map m = (Map) array.get(i);
                        links.put(m.get("title"), m.get("value"));
                    }
                } else {
                    for (int i = 0; i < array.size(); i++) {
                        userDetails.add(new Detail(key, array.get(i), true));
                    }
                }
            } else if (key.equals("settings")) {
                if (obj instanceof Map) {
                    settings = (Map) obj;
                }
            } else {
                userDetails.add(new Detail(key, obj, true));
            }
        }
    }

    /**
     * Same routing as buildUserDetails, but into customDetails and tags with fromOwner false;
     * "settings" has no special case here, so it becomes an ordinary detail.
     */
    protected void buildCustomDetails(Map map) {
        customDetails.clear();
        Iterator it = map.keySet().iterator();
        while (it.hasNext()) {
            String key = (String) it.next();
            Object obj = map.get(key);
            if (obj instanceof List) {
                List array = (List) obj;
                if (key.equalsIgnoreCase(TAGS)) {
                    tags = new Vector(array);
                } else if (key.equalsIgnoreCase(LINK)) {
                    for (int i = 0; i < array.size(); i++) {
                        Map m = (Map) array.get(i);
                        links.put(m.get("title"), m.get("value"));
                    }
                } else {
                    for (int i = 0; i < array.size(); i++) {
                        customDetails.add(new Detail(key, array.get(i)));
                    }
                }
            } else {
                customDetails.add(new Detail(key, obj));
            }
        }
    }

    /**
     * Merges through setUserDetail, so existing labels are updated in place and only new labels
     * are appended; unlike buildUserDetails nothing is cleared first.
     */
    protected void updateUserDetails(Map map) {
        Iterator it = map.keySet().iterator();
        while (it.hasNext()) {
            String key = (String) it.next();
            Object value = map.get(key);
            setUserDetail(key, value);
        }
    }

    /**
     * Rebuilds customDetails and tags from the last "usinfo" property received, dropping local
     * edits made since; does nothing when no "usinfo" was received.
     */
    public void restoreCustomDetails() {
        Map usinfo = (Map) properties.get("usinfo");
        if (usinfo != null) {
            buildCustomDetails(usinfo);
        }
    }

    protected Map getLinks() {
        return links;
    }

    protected Map getSettings() {
        return settings;
    }

    public Set<ContactEventListener> getContactEventListeners() {
        return listeners;
    }

    /**
     * Synchronized with the notify methods, which iterate over a copy of the set, so a listener
     * may add or remove listeners during a callback without a ConcurrentModificationException.
     */
    public synchronized void addListener(ContactEventListener listener) {
        listeners.add(listener);
    }

    public synchronized void removeListener(ContactEventListener listener) {
        listeners.remove(listener);
    }

    protected File getImageFile() {
        return imageFile;
    }

    public boolean hasAvatar() {
        return imageFile != null;
    }

    /**
     * Takes the first non-empty of the "name" property, display name, first plus last name and
     * login, and returns "" instead of null, which lets toString go on to phone and email.
     */
    public String getName() {
        String name = (String) properties.get("name");
        if (name == null || name.length() == 0) {
            name = getDisplayName();
        }
        if (name == null || name.length() == 0) {
            name = getFullName();
        }
        if (name == null || name.length() == 0) {
            name = getUsername();
        }
        if (name == null) {
            name = "";
        }
        return name;
    }

    /**
     * Joins first and last name with one space, returns whichever is set alone, or null when both
     * are empty; getDetail never returns null, so reading .value here cannot fail.
     */
    public String getFullName() {
        String name = null;
        String name1 = (String) getFirstNameDetail().value;
        String name2 = (String) getLastNameDetail().value;
        if (name1 != null && name1.length() > 0) {
            name = name1;
            if (name2 != null && name2.length() > 0) {
                name += " " + name2;
            }
        } else if (name2 != null && name2.length() > 0) {
            name = name2;
        }
        return name;
    }

    public String getFirstName() {
        return (String) getFirstNameDetail().value;
    }

    public String getLastName() {
        return (String) getLastNameDetail().value;
    }

    /**
     * The "displayname" property wins; otherwise the first user detail labelled displayname,
     * ignoring case, supplies its display text.
     */
    public String getDisplayName() {
        String name = (String) properties.get(DISPLAYNAME);
        if (name == null || name.length() == 0) {
            Detail detail = getUserDetail(DISPLAYNAME);
            if (detail != null) {
                name = detail.toString();
            }
        }
        return name;
    }

    /**
     * Case-insensitive prefix match against name, first name, last name, display name and login,
     * in that order; filter "ab" matches a last name "Abbot". filter must not be null.
     */
    public boolean matches(String filter) {
        String name = (String) properties.get("name");
        if (name != null && name.toLowerCase().startsWith(filter.toLowerCase())) {
            return true;
        }
        String name1 = (String) getFirstNameDetail().value;
        if (name1 != null && name1.toLowerCase().startsWith(filter.toLowerCase())) {
            return true;
        }
        String name2 = (String) getLastNameDetail().value;
        if (name2 != null && name2.toLowerCase().startsWith(filter.toLowerCase())) {
            return true;
        }
        String diplayname = getDisplayName();
        if (diplayname != null && diplayname.toLowerCase().startsWith(filter.toLowerCase())) {
            return true;
        }
        Detail detail = getUserDetail(LOGIN);
        if (detail != null) {
            name = detail.toString();
            if (name != null && name.toLowerCase().startsWith(filter.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects the extension and every phone-flagged detail whose normalized number contains phone
     * as a substring, each followed by one space; returns "" when nothing matches. Fax and SIP
     * labels are not phone-flagged, so they are never searched.
     */
    public String findPhoneNumbers(String phone) {
        String str = "";
        String ext = (String) properties.get("extension");
        if (ext == null) {
            ext = (String) properties.get("ext");
        }
        if (ext != null && ext.contains(phone)) {
            str += ext + " ";
        }
        for (int i = 0; i < userDetails.size(); i++) {
            Detail detail = userDetails.get(i);
            if (detail.isPhoneNumber() && detail.pn.contains(phone)) {
                str += detail.pn + " ";
            }
        }
        for (int i = 0; i < customDetails.size(); i++) {
            Detail detail = customDetails.get(i);
            if (detail.isPhoneNumber() && detail.pn.contains(phone)) {
                str += detail.pn + " ";
            }
        }
        return str;
    }

    /**
     * Returns "Country, City", whichever one is set alone, or null.
     */
    public String getLocation() {
        String name = null;
        String name1 = (String) getUserDetailValue(COUNTRY);
        String name2 = (String) getUserDetailValue(CITY);
        if (name1 != null && name1.length() > 0) {
            name = name1;
            if (name2 != null && name2.length() > 0) {
                name += ", " + name2;
            }
        } else if (name2 != null && name2.length() > 0) {
            name = name2;
        }
        return name;
    }

    /**
     * The "created" user detail holds epoch milliseconds, printed as a medium date in the default
     * locale; "" when absent, and a non-Number value throws ClassCastException.
     */
    public String getCreated() {
        Detail detail = getUserDetail("created");
        if (detail == null) {
            return "";
        }
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(((Number) detail.getValue()).longValue()));
    }

    /**
     * The Birthday property wins over the user detail; a Number is read as epoch milliseconds and
     * formatted, anything else is printed as is, and null comes back only when both are missing.
     */
    public String getBirthday() {
        Object value = properties.get(BIRTHDAY);
        if (value == null) {
            Detail detail = getUserDetail(BIRTHDAY);
            if (detail == null) {
                return null;
            }
            value = detail.getValue();
        }
        if (value instanceof Number) {
            return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(((Number) value).longValue()));
        }
        return value.toString();
    }

    /**
     * Reads only the user detail, unlike getBirthday, and expects its value to be a Number.
     */
    public Date getBirthdayDate() {
        Detail detail = getUserDetail(BIRTHDAY);
        if (detail == null) {
            return null;
        }
        return new Date(((Number) detail.getValue()).longValue());
    }

    /**
     * Stores epoch milliseconds, appending a new owner detail when the user has no Birthday yet.
     */
    public void setBirthdayDate(Date date) {
        Detail detail = getUserDetail(BIRTHDAY);
        if (detail == null) {
            detail = new Detail(BIRTHDAY, date.getTime(), true);
            userDetails.add(detail);
        } else {
            detail.setValue(date.getTime());
        }
    }

    /**
     * A Number property wins; otherwise the user detail, and 0 when neither exists.
     */
    public int getGenderValue() {
        Object value = properties.get(GENDER);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        Detail detail = getUserDetail(GENDER);
        if (detail == null) {
            return 0;
        }
        return ((Number) detail.getValue()).intValue();
    }

    public void setGenderValue(int value) {
        Detail detail = getUserDetail(GENDER);
        if (detail == null) {
            detail = new Detail(GENDER, value, true);
            userDetails.add(detail);
        } else {
            detail.setValue(value);
        }
    }

    /**
     * Property first, then the user detail's display text (for a map value its "value" entry);
     * null when neither exists.
     */
    public String getCountry() {
        Object value = properties.get(COUNTRY);
        if (value != null) {
            return value.toString();
        }
        Detail detail = getUserDetail(COUNTRY);
        if (detail == null) {
            return null;
        }
        return detail.toString();
    }

    public void setCountry(String value) {
        setUserDetail(COUNTRY, value);
    }

    public String getLanguage() {
        Object value = properties.get(LANGUAGE);
        if (value != null) {
            return value.toString();
        }
        Detail detail = getUserDetail(LANGUAGE);
        if (detail == null) {
            return null;
        }
        return detail.toString();
    }

    public void setLanguage(String value) {
        setUserDetail(LANGUAGE, value);
    }

    /**
     * Chooses a one-line subtitle. A "group" property wins; otherwise the first non-empty
     * Organization or Company detail is returned at once, with custom details searched before user
     * details. Failing that it falls back to Department, then About, then JobTitle or Position.
     */
    public String getDescription() {
        String group = (String) properties.get("group");
        if (group != null) {
            return group;
        }
        String about = null;
        String position = null;
        String department = null;
        for (int i = 0; i < customDetails.size(); i++) {
            Detail detail = customDetails.get(i);
            if ("Organization".equalsIgnoreCase(detail.getLabel()) || "Company".equalsIgnoreCase(detail.getLabel())) {
                if (!detail.toString().isEmpty()) {
                    return detail.toString();
                }
            } else if ("Department".equalsIgnoreCase(detail.getLabel())) {
                department = detail.toString();
            } else if ("JobTitle".equalsIgnoreCase(detail.getLabel()) || "Position".equalsIgnoreCase(detail.getLabel())) {
                position = detail.toString();
            } else if ("About".equalsIgnoreCase(detail.getLabel())) {
                about = detail.toString();
            }
        }
        // User details only fill department, position and about when the custom pass left them
        // null, so custom values take precedence.
        for (int i = 0; i < userDetails.size(); i++) {
            Detail detail = userDetails.get(i);
            if ("Organization".equalsIgnoreCase(detail.getLabel()) || "Company".equalsIgnoreCase(detail.getLabel())) {
                if (!detail.toString().isEmpty()) {
                    return detail.toString();
                }
            } else if (department == null && "Department".equalsIgnoreCase(detail.getLabel())) {
                department = detail.toString();
            } else if (position == null && ("JobTitle".equalsIgnoreCase(detail.getLabel()) || "Position".equalsIgnoreCase(detail.getLabel()))) {
                position = detail.toString();
            } else if (about == null && "About".equalsIgnoreCase(detail.getLabel())) {
                about = detail.toString();
            }
        }
        // Empty strings are skipped; null when none of the three has text.
        if (department != null && !department.isEmpty()) {
            return department;
        }
        if (about != null && !about.isEmpty()) {
            return about;
        }
        if (position != null && !position.isEmpty()) {
            return position;
        }
        return null;
    }

    /**
     * Custom About wins over the user's; null when neither list has one.
     */
    public String getAbout() {
        for (int i = 0; i < customDetails.size(); i++) {
            Detail detail = customDetails.get(i);
            if ("About".equalsIgnoreCase(detail.getLabel())) {
                return detail.toString();
            }
        }
        for (int i = 0; i < userDetails.size(); i++) {
            Detail detail = userDetails.get(i);
            if ("About".equalsIgnoreCase(detail.getLabel())) {
                return detail.toString();
            }
        }
        return null;
    }

    /**
     * When the user has no About, returns a new empty detail that belongs to no list, so callers
     * always get a Detail.
     */
    public Detail getDescriptionDetail() {
        Detail detail = getUserDetail(ABOUT);
        if (detail == null) {
            detail = new Detail(ABOUT, "");
        }
        return detail;
    }

    /**
     * getDetail never returns null; its value may be null.
     */
    public Detail getFirstNameDetail() {
        return getDetail(FIRSTNAME);
    }

    public Detail getLastNameDetail() {
        return getDetail(LASTNAME);
    }

    public Detail getGroupNameDetail() {
        return getDetail(GROUP);
    }

    /**
     * Always a new list: a List property is copied element by element, a single value is wrapped,
     * and a missing key gives an empty list.
     */
    public List getList(String key) {
        List list = new Vector();
        Object object = properties.get(key);
        if (object instanceof List) {
            List value = (List) object;
            for (int i = 0; i < value.size(); i++) {
                list.add(value.get(i));
            }
        } else if (object != null) {
            list.add(object);
        }
        return list;
    }

    public Map getProperties() {
        return properties;
    }

    public Object getProperty(String key) {
        return properties.get(key);
    }

    /**
     * A map property is returned as a copy, so changes do not reach properties; a scalar is
     * wrapped as {key: value}, and a missing key gives an empty map.
     */
    protected Map getPropertiesMap(String key) {
        Object object = properties.get(key);
        if (object == null) {
            return new HashMap();
        }
        if (object instanceof Map) {
            return new HashMap((Map) object);
        }
        Map map = new HashMap();
        map.put(key, object);
        return map;
    }

    /**
     * Unlike getPropertiesMap, a missing key gives null and a stored List is returned itself, not
     * copied.
     */
    protected List getPropertiesList(String key) {
        Object object = properties.get(key);
        if (object == null) {
            return null;
        }
        if (object instanceof List) {
            return (List) object;
        }
        List list = new Vector();
        list.add(object);
        return list;
    }

    /**
     * The "login" property wins, then the first login user detail; null when neither exists.
     */
    public String getUsername() {
        String login = (String) properties.get(LOGIN);
        if (login == null) {
            Detail detail = getUserDetail(LOGIN);
            if (detail != null) {
                login = detail.toString();
            }
        }
        return login;
    }

    public String getOwnerId() {
        return (String) getProperty("ownerid");
    }

    public List<Map> getUserInfo() {
        return (List<Map>) properties.get("props");
    }

    public List<Detail> getUserInfoDetails() {
        return getUserInfoDetails(null);
    }

    /**
     * Turns the "props" list of maps into details labelled by "label" (or "image" when there is no
     * label) with "text" as value. An entry is kept when it has no "lang", when language is null,
     * or when the two are equal. Returns null, not an empty list, when props is missing or empty.
     */
    public List<Detail> getUserInfoDetails(String language) {
        List<Map> userInfo = (List<Map>) properties.get("props");
        if (userInfo == null || userInfo.isEmpty()) {
            return null;
        }
        List<Detail> details = new ArrayList();
        for (int i = 0; i < userInfo.size(); i++) {
            Map map = userInfo.get(i);
            String lang = (String) map.get("lang");
            if (lang == null || language == null || lang.equals(language)) {
                String label = (String) map.get("label");
                if (label == null) {
                    label = (String) map.get("image");
                }
                String text = (String) map.get("text");
                Detail detail = new Detail(label, text);
                details.add(detail);
            }
        }
        return details;
    }

    /**
     * The live list; changes to it change this contact.
     */
    public List<Detail> getUserDetails() {
        return userDetails;
    }

    /**
     * A new list of every user detail with the label, ignoring case.
     */
    public List getUserDetails(String key) {
        Vector list = new Vector();
        for (int i = 0; i < userDetails.size(); i++) {
            Detail detail = userDetails.get(i);
            if (key.equalsIgnoreCase(detail.getLabel())) {
                list.add(detail);
            }
        }
        return list;
    }

    /**
     * "Tags" is answered by a detail built from utags, since tags never sit in userDetails;
     * otherwise the first label match ignoring case, or null.
     */
    public Detail getUserDetail(String key) {
        if (key.equalsIgnoreCase(TAGS)) {
            return getUserTagsDetail();
        }
        for (int i = 0; i < userDetails.size(); i++) {
            Detail detail = userDetails.get(i);
            if (key.equalsIgnoreCase(detail.getLabel())) {
                return detail;
            }
        }
        return null;
    }

    /**
     * A Tags value is parsed by toTags into utags; any other label updates the first matching
     * detail or appends a new owner detail.
     */
    public void setUserDetail(String key, Object value) {
        if (key.equalsIgnoreCase(TAGS)) {
            this.utags = toTags(value.toString());
            return;
        }
        Detail detail = getUserDetail(key);
        if (detail == null) {
            detail = new Detail(key, value, true);
            userDetails.add(detail);
        } else {
            detail.setValue(value);
        }
    }

    /**
     * checkUpdate refreshes the normalized number from the current value before the detail is
     * listed.
     */
    public void addUserDetail(Detail detail) {
        detail.checkUpdate();
        userDetails.add(detail);
    }

    /**
     * Built with fromOwner false, so its editability follows the custom-detail rule even though it
     * goes into userDetails.
     */
    public void addUserDetail(String key, Object value) {
        Detail detail = new Detail(key, value);
        userDetails.add(detail);
    }

    public void removeUserDetail(Detail detail) {
        userDetails.remove(detail);
    }

    /**
     * Any Tags detail is parsed into utags (the last one wins) and the rest replace userDetails;
     * clearing and refilling keeps the same list object, so lists obtained from getUserDetails
     * stay attached.
     */
    public void setUserDetails(List<Detail> details) {
        List<Detail> list = new ArrayList();
        for (int i = 0; i < details.size(); i++) {
            Detail detail = details.get(i);
            if (detail.getLabel().equalsIgnoreCase(TAGS)) {
                this.utags = toTags(detail.toString());
            } else {
                list.add(detail);
            }
        }
        userDetails.clear();
        userDetails.addAll(list);
    }

    public Object getUserDetailValue(String key) {
        Detail detail = getUserDetail(key);
        return detail != null ? detail.getValue() : null;
    }

    public List<Detail> getCustomDetails() {
        return customDetails;
    }

    /**
     * Tags details go into tags and everything else into customDetails, in input order.
     */
    public void setCustomDetails(List<Detail> details) {
        customDetails.clear();
        for (int i = 0; i < details.size(); i++) {
            Detail detail = details.get(i);
            if (detail.getLabel().equalsIgnoreCase(TAGS)) {
                this.tags = toTags(detail.toString());
            } else {
                customDetails.add(detail);
            }
        }
    }

    /**
     * Removes every custom detail with the label, walking backwards so removals do not shift
     * indexes not yet visited, then appends one new detail per value.
     */
    public void setCustomDetails(String key, List details) {
        for (int i = customDetails.size() - 1; i >= 0; i--) {
            Detail detail = customDetails.get(i);
            if (key.equalsIgnoreCase(detail.getLabel())) {
                customDetails.remove(i);
            }
        }
        for (int i = 0; i < details.size(); i++) {
            addCustomDetail(key, details.get(i));
        }
    }

    public List getCustomDetails(String key) {
        Vector list = new Vector();
        for (int i = 0; i < customDetails.size(); i++) {
            Detail detail = customDetails.get(i);
            if (key.equalsIgnoreCase(detail.getLabel())) {
                list.add(detail);
            }
        }
        return list;
    }

    /**
     * Mirrors getUserDetail for the custom list, answering "Tags" from the tags list.
     */
    public Detail getCustomDetail(String key) {
        if (key.equalsIgnoreCase(TAGS)) {
            return getCustomTagsDetail();
        }
        for (int i = 0; i < customDetails.size(); i++) {
            Detail detail = customDetails.get(i);
            if (key.equalsIgnoreCase(detail.getLabel())) {
                return detail;
            }
        }
        return null;
    }

    /**
     * Mirrors setUserDetail, writing tags or customDetails; new details are created with fromOwner
     * false.
     */
    public void setCustomDetail(String key, Object value) {
        if (key.equalsIgnoreCase(TAGS)) {
            this.tags = toTags(value.toString());
            return;
        }
        Detail detail = getCustomDetail(key);
        if (detail == null) {
            detail = new Detail(key, value, false);
            customDetails.add(detail);
        } else {
            detail.setValue(value);
        }
    }

    /**
     * Looks up a name-like detail. A property under the lowercased key ("FirstName" becomes
     * "firstname") wins and is wrapped in a new owner detail. Otherwise a contact with undefined
     * state reads custom details first and user details second, any other contact the reverse, and
     * an empty value counts as missing. If nothing is found, a detail with null value is returned
     * instead of null.
     */
    private Detail getDetail(String key) {
        String name = (String) properties.get(key.toLowerCase());
        if (name != null) {
            return new Detail(key, name, true);
        }
        Detail detail;
        if (state == STATE_UNDEFINED) {
            detail = getCustomDetail(key);
            if (detail == null || detail.toString().equals("")) {
                detail = getUserDetail(key);
            }
        } else {
            detail = getUserDetail(key);
            if (detail == null || detail.toString().equals("")) {
                detail = getCustomDetail(key);
            }
        }
        if (detail == null) {
            detail = new Detail(key, null, state != STATE_UNDEFINED);
        }
        return detail;
    }

    public Detail getUserTagsDetail() {
        return getTagsDetail(utags, true);
    }

    public Detail getCustomTagsDetail() {
        return getTagsDetail(tags, false);
    }

    /**
     * Renders tags as "#a #b " with a trailing space, a form toTags parses back into [a, b].
     */
    private Detail getTagsDetail(List list, boolean fromOwner) {
        String str = "";
        for (int i = 0; i < list.size(); i++) {
            str += "#" + list.get(i) + " ";
        }
        return new Detail(TAGS, str, fromOwner);
    }

    /**
     * Contacts with undefined state read the custom list, others the user list; null when the
     * label is absent.
     */
    public Detail getPrefix() {
        return (state == STATE_UNDEFINED) ? getCustomDetail(PREFIX) : getUserDetail(PREFIX);
    }

    public Detail getSuffix() {
        return (state == STATE_UNDEFINED) ? getCustomDetail(SUFFIX) : getUserDetail(SUFFIX);
    }

    /**
     * Collects normalized numbers only from phone-flagged details, since other details have no
     * normalized number; user details come first and duplicates are kept.
     */
    public List<String> getPhoneNumbers() {
        Vector list = new Vector();
        for (int i = 0; i < userDetails.size(); i++) {
            Detail detail = userDetails.get(i);
            String number = detail.getPhoneNumber();
            if (number != null && number.length() > 0) {
                list.add(number);
            }
        }
        for (int i = 0; i < customDetails.size(); i++) {
            Detail detail = customDetails.get(i);
            String number = detail.getPhoneNumber();
            if (number != null && number.length() > 0) {
                list.add(number);
            }
        }
        return list;
    }

    /**
     * Starts with the extension (the "extension" property, else "ext"), then adds the display text
     * of every detail whose lowercased label contains "phone", "mobile" or "fax", user before
     * custom, skipping duplicates by string equality.
     */
    public List<String> getPhoneNumbersList() {
        Vector list = new Vector();
        String ext = (String) getProperty("extension");
        if (ext == null) {
            ext = (String) getProperty("ext");
        }
        if (ext != null && ext.length() > 0) {
            list.add(ext);
        }
        for (int i = 0; i < userDetails.size(); i++) {
            Detail detail = userDetails.get(i);
            String label = detail.getLabel().toLowerCase();
            if (label.contains("phone") || label.contains("mobile") || label.contains("fax")) {
                String value = detail.toString();
                if (value.length() > 0 && !list.contains(value)) {
                    list.add(value);
                }
            }
        }
        for (int i = 0; i < customDetails.size(); i++) {
            Detail detail = customDetails.get(i);
            String label = detail.getLabel().toLowerCase();
            if (label.contains("phone") || label.contains("mobile") || label.contains("fax")) {
                String value = detail.toString();
                if (value.length() > 0 && !list.contains(value)) {
                    list.add(value);
                }
            }
        }
        return list;
    }

    /**
     * With several numbers, moves to the front the first one whose last nine characters (or the
     * whole number if shorter) occur in the message; "+4930123456789" is found by "123456789". The
     * loop stops right after the move, so the shifted indexes are never read. An empty list falls
     * back to extension, then number, then userid.
     */
    public List<String> getPhoneNumbersList(MessageInfo message) {
        List<String> numbers = getPhoneNumbersList();
        if (message != null && numbers.size() > 1) {
            String content = message.getContent();
            for (int i = 0; i < numbers.size(); i++) {
                String number = numbers.get(i);
                String num = number.length() > 9 ? number.substring(number.length() - 9) : number;
                if (content.contains(num)) {
                    numbers.remove(number);
                    numbers.add(0, number);
                    break;
                }
            }
        }
        if (numbers.isEmpty()) {
            String ext = (String) getProperty("extension");
            if (ext == null) {
                ext = (String) getProperty("ext");
            }
            if (ext != null && ext.length() > 0) {
                numbers.add(ext);
            } else if (this.number != null) {
                numbers.add(this.number);
            } else if (userid != null) {
                numbers.add(userid);
            }
        }
        return numbers;
    }

    /**
     * Takes phone, mobile and fax labels plus the exact label "sip", skipping details whose value
     * is ""; a custom detail equal to one already listed (same label and number or text) is not
     * repeated.
     */
    public List<Detail> getPhoneDetails() {
        Vector list = new Vector();
        for (int i = 0; i < userDetails.size(); i++) {
            Detail detail = userDetails.get(i);
            String label = detail.getLabel().toLowerCase();
            if ((label.contains("phone") || label.contains("mobile") || label.contains("fax") || label.equals("sip")) && !"".equals(detail.getValue())) {
                list.add(detail);
            }
        }
        for (int i = 0; i < customDetails.size(); i++) {
            Detail detail = customDetails.get(i);
            String label = detail.getLabel().toLowerCase();
            if ((label.contains("phone") || label.contains("mobile") || label.contains("fax") || label.equals("sip")) && !"".equals(detail.getValue()) && !list.contains(detail)) {
                list.add(detail);
            }
        }
        return list;
    }

    /**
     * Labels containing "email", user before custom, duplicates kept.
     */
    public List<Detail> getEmailDetails() {
        Vector list = new Vector();
        for (int i = 0; i < userDetails.size(); i++) {
            Detail detail = userDetails.get(i);
            String label = detail.getLabel().toLowerCase();
            if (label.contains("email")) {
                list.add(detail);
            }
        }
        for (int i = 0; i < customDetails.size(); i++) {
            Detail detail = customDetails.get(i);
            String label = detail.getLabel().toLowerCase();
            if (label.contains("email")) {
                list.add(detail);
            }
        }
        return list;
    }

    /**
     * Labels containing "fax", user before custom, duplicates kept.
     */
    public List<Detail> getFaxDetails() {
        Vector list = new Vector();
        for (int i = 0; i < userDetails.size(); i++) {
            Detail detail = userDetails.get(i);
            String label = detail.getLabel().toLowerCase();
            if (label.contains("fax")) {
                list.add(detail);
            }
        }
        for (int i = 0; i < customDetails.size(); i++) {
            Detail detail = customDetails.get(i);
            String label = detail.getLabel().toLowerCase();
            if (label.contains("fax")) {
                list.add(detail);
            }
        }
        return list;
    }

    /**
     * Exact, case-sensitive match against MESSENGER_KEYS, user before custom.
     */
    public List<Detail> getMessengerDetails() {
        Vector list = new Vector();
        for (int i = 0; i < userDetails.size(); i++) {
            Detail detail = userDetails.get(i);
            String label = detail.getLabel();
            for (int j = 0; j < MESSENGER_KEYS.length; j++) {
                if (label.equals(MESSENGER_KEYS[j])) {
                    list.add(detail);
                    break;
                }
            }
        }
        for (int i = 0; i < customDetails.size(); i++) {
            Detail detail = customDetails.get(i);
            String label = detail.getLabel();
            for (int j = 0; j < MESSENGER_KEYS.length; j++) {
                if (label.equals(MESSENGER_KEYS[j])) {
                    list.add(detail);
                    break;
                }
            }
        }
        return list;
    }

    /**
     * Only custom details with contact-type labels: phone, mobile, email, fax or web anywhere in
     * the label, or exactly SIP.
     */
    public List<Detail> getCustomContacts() {
        List<Detail> list = new Vector();
        for (int i = 0; i < customDetails.size(); i++) {
            Detail detail = customDetails.get(i);
            String label = detail.getLabel().toLowerCase();
            if (label.contains("phone") || label.contains("mobile")
                    || label.contains("email") || label.contains("fax")
                    || label.contains("web") || label.equalsIgnoreCase(SIP)) {
                list.add(detail);
            }
        }
        return list;
    }

    /**
     * An extension wins. Otherwise the user details are scanned, returning the first label
     * containing "mobile" at once while remembering the first "phone" and first "fax"; a phone
     * found there ends the search. The custom details are then scanned the same way, and the first
     * fax from either list is the last resort, so null comes back only when nothing fits.
     */
    public String getPrimaryPhoneNumber() {
        String phone = (String) properties.get("extension");
        if (phone == null) {
            phone = (String) properties.get("ext");
        }
        if (phone != null && phone.length() > 0) {
            return phone;
        }
        String fax = null;
        for (int i = 0; i < userDetails.size(); i++) {
            Detail detail = userDetails.get(i);
            String label = detail.getLabel().toLowerCase();
            if (label.contains("mobile")) {
                return detail.toString();
            }
            if (label.contains("phone") && phone == null) {
                phone = detail.toString();
            } else if (label.contains("fax") && fax == null) {
                fax = detail.toString();
            }
        }
        if (phone != null) {
            return phone;
        }
        for (int i = 0; i < customDetails.size(); i++) {
            Detail detail = customDetails.get(i);
            String label = detail.getLabel().toLowerCase();
            if (label.contains("mobile")) {
                return detail.toString();
            }
            if (label.contains("phone") && phone == null) {
                phone = detail.toString();
            } else if (label.contains("fax") && fax == null) {
                fax = detail.toString();
            }
        }
        if (phone != null) {
            return phone;
        }
        return fax;
    }

    /**
     * The first email-flagged user detail wins; among custom details a BusinessEmail returns at
     * once, otherwise the last email seen is returned; null when there is none.
     */
    public String getPrimaryEmail() {
        String email;
        for (int i = 0; i < userDetails.size(); i++) {
            Detail detail = userDetails.get(i);
            if (detail.isEmail()) {
                return detail.toString();
            }
        }
        email = null;
        for (int i = 0; i < customDetails.size(); i++) {
            Detail detail = customDetails.get(i);
            if (detail.isEmail()) {
                String label = detail.getLabel().toLowerCase();
                if (detail.getLabel().equals(BUSINESSEMAIL)) {
                    return detail.toString();
                } else {
                    email = detail.toString();
                }
            }
        }
        return email;
    }

    public void addCustomDetail(Detail detail) {
        detail.checkUpdate();
        customDetails.add(detail);
    }

    public void addCustomDetail(String key, Object value) {
        Detail detail = new Detail(key, value);
        customDetails.add(detail);
    }

    /**
     * When the removed detail carried the user id, the contact loses its userid, and also its
     * number if that detail was a phone whose display text equals it.
     */
    public void removeCustomDetail(Detail detail) {
        customDetails.remove(detail);
        if (detail.uid) {
            userid = null;
            if (detail.phone && detail.toString().equals(number)) {
                number = null;
            }
        }
    }

    /**
     * A user has a positive userStatus, or has a presence state and a "kind" that is "user" or
     * absent.
     */
    public boolean isUser() {
        String kind = (String) properties.get("kind");
        return userStatus > 0 || (state != STATE_UNDEFINED && (kind == null || "user".equals(kind)));
    }

    public boolean isPhone() {
        return "phone".equals(properties.get("kind"));
    }

    public boolean isSlot() {
        return "slot".equals(properties.get("kind"));
    }

    public boolean isBlf() {
        return "blf".equals(properties.get("kind"));
    }

    public boolean isSpeedDial() {
        return (speeddial != null);
    }

    public boolean isCustomSpeedDial() {
        return customsd;
    }

    /**
     * Removes every "phone-sc" custom detail backwards and then resets all three speed-dial
     * fields, including values that came from other labels; update recomputes them.
     */
    protected void deleteCustomSpeedDial() {
        for (int i = customDetails.size() - 1; i >= 0; i--) {
            Detail detail = customDetails.get(i);
            if ("phone-sc".equals(detail.getLabel())) {
                customDetails.remove(detail);
            }
        }
        speeddial = null;
        customsd = gsmdial = false;
    }

    public boolean isEmergencyNumber() {
        return gsmdial;
    }

    /**
     * Feature entries are blf, slot or emergency entries, or a speed dial that is neither a user
     * nor a phone and has no phone-flagged detail.
     */
    public boolean isFeature() {
        return isBlf() || isSlot() || isEmergencyNumber()
                || (isSpeedDial() && !isUser() && !isPhone() && getPhoneNumbers().isEmpty());
    }

    public boolean isChannel() {
        return status == STATUS_CHANNEL;
    }

    /**
     * True only while neither a presence state nor a status has ever been set.
     */
    public boolean isCustom() {
        return (state == STATE_UNDEFINED && status == -1);
    }

    /**
     * True until setHash stores a non-zero hash.
     */
    public boolean isLocal() {
        return (hash == 0);
    }

    public boolean isGlobal() {
        return (id != null);
    }

    public boolean isAdmin() {
        return userStatus == STATUS_USER_ADMIN;
    }

    public boolean isChatbot() {
        return userStatus == STATUS_APPLICATION;
    }

    public boolean isSystem() {
        return userStatus == STATUS_APPLICATION_ADMIN || userStatus == STATUS_SYSTEM_ADMIN;
    }

    public boolean isValid() {
        return id != null || localid != null;
    }

    /**
     * Requires a disabled status and a "blocked" property that is exactly Boolean.TRUE.
     */
    public boolean isBlocked() {
        return (status == STATUS_DISABLED && Boolean.TRUE.equals(getProperty("blocked")));
    }

    public int getState() {
        return state;
    }

    public long getStateTimestamp() {
        return stime;
    }

    public String getNote() {
        return note;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Throws while no status is set. Setting ORs in bit 16; clearing keeps only the low four bits,
     * so 20 (approved and favourite) becomes 4. Unlike setStatus, no listener is told.
     */
    public void setFavorite(boolean favorite) {
        if (status < 0) {
            throw new IllegalStateException("Contsct status " + status);
        } else if (favorite) {
            status |= STATUS_FAVORITE;
        } else {
            status &= 15;
        }
    }

    /**
     * The positive check matters because -1 has every bit set, including 16.
     */
    public boolean isFavorite() {
        return (status > 0 && (status & STATUS_FAVORITE) != 0);
    }

    /**
     * A deleted contact is a disabled one whose resolved name is literally "Deleted".
     */
    public boolean isDeleted() {
        return status == STATUS_DISABLED && getName().equals("Deleted");
    }

    public long getStatusTimestamp() {
        return sttime;
    }

    public int getUserStatus() {
        return userStatus;
    }

    /**
     * Global id when known, otherwise the local id.
     */
    public String getId() {
        return (id != null) ? id : localid;
    }

    public String getGlobalId() {
        return id;
    }

    public String getLocalId() {
        return localid;
    }

    public String getUserID() {
        return userid;
    }

    /**
     * String concatenation turns a null id into "null", so with neither userid nor localid the key
     * is "nullava".
     */
    protected String getImageId() {
        return ((userid != null) ? userid : localid) + "ava";
    }

    public String getSpeedDialNumber() {
        return speeddial;
    }

    /**
     * Stored as a "phone-sc" custom detail, whose constructor sets speeddial and customsd; an
     * existing phone-sc detail is only updated through setValue, which does not touch speeddial.
     */
    protected void setSpeedDialNumber(String value) {
        setCustomDetail("phone-sc", value);
    }

    /**
     * A contact with a presence state answers with its extension number, then its userid.
     * Otherwise, or when both are null, the first phone detail's value is used (the normalized
     * number for phone labels), and userid is the last resort.
     */
    public String getNumber() {
        if (state != STATE_UNDEFINED) {
            if (number != null) {
                return number;
            } else if (userid != null) {
                return userid;
            }
        }
        List<Detail> phones = getPhoneDetails();
        if (!phones.isEmpty()) {
            return String.valueOf(phones.get(0).getValue());
        }
        return userid;
    }

    /**
     * Records the file and its modification time (-1 without a file), then calls imageLoaded on a
     * copy of the listener set; an exception from one listener is swallowed so the rest still run.
     */
    protected synchronized void setImageFile(File file) {
        imageFile = file;
        imgdate = (file != null) ? file.lastModified() : -1;
        Iterator<ContactEventListener> it = new ArrayList<ContactEventListener>(listeners).iterator();
        while (it.hasNext()) {
            try {
                it.next().imageLoaded(this);
            } catch (Exception e) {
            }
        }
    }

    protected void setGlobalId(String globalId) {
        id = globalId;
    }

    protected void setUserId(String userId) {
        userid = userId;
    }

    public void setNumber(String num) {
        number = num;
    }

    public void setName(String name) {
        properties.put("name", name);
    }

    /**
     * Routes one server property. A null value deletes the key, and "settings" goes to the
     * settings field and is kept out of properties. Known keys also update fields (userid, id or
     * contactid, ext, extid, state, note, status, sttime, stime, ustatus), and "info", "usinfo" or
     * "contacts" rebuild the detail lists; every other non-null value, these included, is then
     * stored in properties.
     */
    protected void setProperty(String key, Object value) {
        if (value == null) {
            properties.remove(key);
            return;
        } else if (key.equals("settings")) {
            settings = (Map) value;
            properties.remove(key);
            return;
        }
        if (key.equals("userid")) {
            setUserId((String) value);
        } else if (key.equals("id") || key.equals("contactid")) {
            id = (String) value;
        } else if (key.equals("ext")) {
            number = (String) value;
        } else if (key.equals("extid")) {
            localid = (String) value;
        } else if (key.equals("state")) {
            // Must be an Integer; setState fires stateChanged only when the value differs.
            setState(((Integer) value).intValue());
        } else if (key.equals("note")) {
            note = (String) value;
        } else if (key.equals("status")) {
            // setStatus notifies statusChanged even when the value is unchanged.
            setStatus(((Integer) value).intValue());
        } else if (key.equals("sttime")) {
            sttime = ((Number) value).longValue();
        } else if (key.equals("stime")) {
            stime = ((Number) value).longValue();
        } else if (key.equals("ustatus")) {
            userStatus = (Integer) value;
        }
        if (key.equals("info")) {
            buildUserDetails((Map) value);
        } else if (key.equals("usinfo")) {
            buildCustomDetails((Map) value);
        } else if (key.equals("contacts")) {
            buildCustomDetails((Map) value);
        } else if (key.equals("imgdate")) {
            imgdate = ((Number) value).longValue();
        }
        properties.put(key, value);
    }

    public void setKeyValue(String key, Object value) {
        tmpvalues.put(key, value);
    }

    public Object getKeyValue(String key) {
        return tmpvalues.get(key);
    }

    /**
     * A leading "[" marks the List.toString form, so the first and last characters are dropped;
     * the rest is split on '#', space and comma, and empty pieces are skipped. Both "[a, b]" and
     * "#a #b " give [a, b].
     */
    private List toTags(String text) {
        List list = new ArrayList();
        if (text.startsWith("[")) {
            text = text.substring(1, text.length() - 1);
        }
        StringTokenizer stz = new StringTokenizer(text, "# ,");
        while (stz.hasMoreTokens()) {
            String tag = stz.nextToken().trim();
            if (tag.length() > 0) {
                list.add(tag);
            }
        }
        return list;
    }

    /**
     * Copies the list, so later changes to the argument do not reach the contact.
     */
    public void setCustomTags(List<String> list) {
        tags = new Vector(list);
    }

    public List<String> getCustomTags() {
        return tags;
    }

    public void setUserTags(List<String> list) {
        utags = new Vector(list);
    }

    public List<String> getUserTags() {
        return utags;
    }

    /**
     * Stored under "consent"; getLawfulBase reads it back as 0 when it was never set.
     */
    public void setLawfulBase(int base) {
        properties.put("consent", base);
    }

    public int getLawfulBase() {
        Integer i = (Integer) properties.get("consent");
        if (i == null) {
            i = 0;
        }
        return i;
    }

    public boolean hasLawfulBaseDoc() {
        return (properties.get("consby") != null);
    }

    /**
     * Applies every entry through setProperty, then sends dataChanged once, after the last key.
     */
    protected void updateProperties(Map map) {
        Iterator it = map.keySet().iterator();
        while (it.hasNext()) {
            String key = (String) it.next();
            Object value = map.get(key);
            setProperty(key, value);
        }
        notifyDataChanged();
    }

    /**
     * Iterates over a copy so listeners may change the set during the call; one failing listener
     * does not stop the others.
     */
    private synchronized void notifyDataChanged() {
        Iterator<ContactEventListener> itr = new ArrayList<ContactEventListener>(listeners).iterator();
        while (itr.hasNext()) {
            try {
                itr.next().dataChanged(this);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Merges a freshly received copy of this contact. Properties go through updateProperties, so
     * listeners hear dataChanged; the image is taken only when the other copy's imgdate is newer;
     * user details equal to a custom detail are dropped; and the speed-dial fields are recomputed.
     */
    protected void update(ContactInfo contactInfo) {
        updateProperties(contactInfo.getProperties());
        if (contactInfo.imgdate > imgdate) {
            setImageFile(contactInfo.getImageFile());
        }
        // Walks backwards so removing by index does not skip entries; equality is Detail.equals,
        // meaning the same label and the same number or text.
        for (int i = userDetails.size() - 1; i >= 0; i--) {
            Detail detail = userDetails.get(i);
            if (customDetails.contains(detail)) {
                userDetails.remove(i);
            }
        }
        // Reset first so a speed-dial label that has since gone no longer counts; each scan below
        // returns at its first match, user details before custom ones.
        speeddial = null;
        customsd = gsmdial = false;
        for (int i = 0; i < userDetails.size(); i++) {
            Detail detail = userDetails.get(i);
            String label = detail.getLabel().toLowerCase();
            // In user details only "phone-sd" and "phone-em" supply a speed dial ("phone-em" also
            // sets gsmdial) and "phone-en" only sets gsmdial; "phone-sc" is not looked for here.
            if (label.equals("phone-sd") || label.equals("phone-em")) {
                if (label.equals("phone-em")) {
                    gsmdial = true;
                }
                speeddial = detail.toString();
                return;
            } else if (label.equals("phone-en")) {
                gsmdial = true;
                return;
            }
        }
        for (int i = 0; i < customDetails.size(); i++) {
            Detail detail = customDetails.get(i);
            String label = detail.getLabel().toLowerCase();
            // Custom details may also carry "phone-sc", which marks the speed dial as custom.
            if (label.equals("phone-sc") || label.equals("phone-sd") || label.equals("phone-em")) {
                if (label.equals("phone-sc")) {
                    customsd = true;
                } else if (label.equals("phone-em")) {
                    gsmdial = true;
                }
                speeddial = detail.toString();
                return;
            } else if (label.equals("phone-en")) {
                gsmdial = true;
                return;
            }
        }
    }

    /**
     * Rebuilds custom details and tags from the map, then sends dataChanged.
     */
    protected void setCustomDetails(Map map) {
        buildCustomDetails(map);
        notifyDataChanged();
    }

    /**
     * A repeated state is ignored. Call states (6 to 8) do not replace STATE_CONNECTED, so ringing
     * (7) arriving while connected (8) is dropped; any state below dialing clears the conference
     * fields. stateChanged fires only when the state really changes.
     */
    protected void setState(int newState) {
        if (newState == this.state) {
            return;
        } else if (newState >= STATE_DIALING) {
            if (this.state == STATE_CONNECTED) {
                return;
            }
        } else {
            conferenceState = 0;
            conferenceStatus = null;
        }
        this.state = newState;
        notifyStateChanged();
    }

    /**
     * Also fired by setConferenceState; listeners run on a copy of the set and their exceptions
     * are swallowed.
     */
    protected synchronized void notifyStateChanged() {
        Iterator<ContactEventListener> it = new ArrayList<ContactEventListener>(listeners).iterator();
        while (it.hasNext()) {
            try {
                it.next().stateChanged(this);
            } catch (Exception e) {
            }
        }
    }

    protected void setStateTime(long millis) {
        this.stime = millis;
    }

    protected void setNote(String text) {
        note = text;
    }

    /**
     * Assigns without comparing, then notifies statusChanged on a copy of the listener set,
     * swallowing listener exceptions.
     */
    public synchronized void setStatus(int newStatus) {
        this.status = newStatus;
        Iterator<ContactEventListener> it = new ArrayList<ContactEventListener>(listeners).iterator();
        while (it.hasNext()) {
            try {
                it.next().statusChanged(this);
            } catch (Exception e) {
            }
        }
    }

    protected void setConferenceStatus(String conferenceText) {
        conferenceStatus = conferenceText;
    }

    public String getConferenceStatus() {
        return conferenceStatus;
    }

    /**
     * Notifies stateChanged, while setConferenceStatus notifies nobody.
     */
    protected void setConferenceState(int newState) {
        conferenceState = newState;
        notifyStateChanged();
    }

    public int getConferenceState() {
        return conferenceState;
    }

    /**
     * Any entry with a "kind" property, whatever its value, cannot be deleted.
     */
    public boolean canBeDeleted() {
        return !properties.containsKey("kind");
    }

    /**
     * Status must be at least STATUS_DISABLED (3), so not-authorised, requested, waiting and unset
     * (-1) contacts are refused. Beyond that, a user (presence state with no kind, or kind "user")
     * or any messenger detail is enough.
     */
    public boolean canReceiveMessages() {
        if (status < STATUS_DISABLED) {
            return false;
        }
        String kind = (String) getProperty("kind");
        return (kind == null && state != STATE_UNDEFINED)
                || "user".equals(kind)
                || !getMessengerDetails().isEmpty();
    }

    /**
     * Needs a userid on a contact with a presence state, or at least one phone, mobile, fax or SIP
     * detail.
     */
    public boolean canReceiveCalls() {
        return (userid != null && state != STATE_UNDEFINED)
                || !getPhoneDetails().isEmpty();
    }

    /**
     * Slots can place calls only while connected.
     */
    public boolean canMakeCalls() {
        return canReceiveCalls()
                && (!isSlot() || state == STATE_CONNECTED);
    }

    /**
     * Slots and features never; any contact with a presence state always; otherwise only when it
     * has a detail labelled SIP.
     */
    public boolean canReceiveVideoCalls() {
        if (isSlot() || isFeature()) {
            return false;
        } else if (state != STATE_UNDEFINED) {
            return true;
        }
        List<Detail> details = getPhoneDetails();
        for (int i = 0; i < details.size(); i++) {
            if (details.get(i).getLabel().equalsIgnoreCase(SIP)) {
                return true;
            }
        }
        return false;
    }

    /**
     * "pmask" grants rights: a missing mask allows everything, otherwise bit 0x04 must be set
     * here, 0x10 for barge-in and 0x20 for monitoring.
     */
    protected boolean canCallPickup() {
        Integer pmask = (Integer) getProperty("pmask");
        return pmask == null || (pmask & 0x04) != 0;
    }

    protected boolean canCallBargein() {
        Integer pmask = (Integer) getProperty("pmask");
        return pmask == null || (pmask & 0x10) != 0;
    }

    protected boolean canCallMonitor() {
        Integer pmask = (Integer) getProperty("pmask");
        return pmask == null || (pmask & 0x20) != 0;
    }

    /**
     * "fmask" works the other way round, a set bit forbids: pickup needs the contact ringing with
     * bit 0x40 clear, barge-in and monitoring need it connected with 0x80 or 0x200 clear.
     */
    protected boolean callPickupAllowed() {
        Integer fmask = (Integer) getProperty("fmask");
        return state == STATE_RINGING && (fmask == null || (fmask & 0x40) == 0);
    }

    protected boolean callBargeinAllowed() {
        Integer fmask = (Integer) getProperty("fmask");
        return state == STATE_CONNECTED && (fmask == null || (fmask & 0x80) == 0);
    }

    protected boolean callMonitorAllowed() {
        Integer fmask = (Integer) getProperty("fmask");
        return state == STATE_CONNECTED
                && (fmask == null || (fmask & 0x200) == 0);
    }

    protected long getImageTimestamp() {
        return imgdate;
    }

    protected void setImageTimestamp(long timestamp) {
        this.imgdate = timestamp;
    }

    protected long getHash() {
        return hash;
    }

    /**
     * Once the stored hash is non-zero, isLocal becomes false.
     */
    protected long setHash() {
        hash = calculateHash();
        return hash;
    }

    /**
     * Hashes the display text followed by the custom details map text; the int result is widened
     * to long, so it stays in int range, and a result of 0 leaves isLocal true.
     */
    protected long calculateHash() {
        return (this.toString() + getCustomDetailsMap().toString()).hashCode();
    }

    protected void setCountryCode(String code) {
        countryCode = code;
    }

    protected String getCountryCode() {
        return countryCode;
    }

    public void setLocalId(String id) {
        localid = id;
    }

    protected void setUpdating(boolean isUpdating) {
        this.updating = isUpdating;
    }

    protected boolean isUpdating() {
        return updating;
    }

    /**
     * Adds each custom detail of the other contact that this one lacks by Detail.equals. The
     * Detail objects are shared, not copied, and stay inner objects of the other contact, so their
     * toString still uses that contact's country code.
     */
    public void updateCustomDetails(ContactInfo contactInfo) {
        List<Detail> details = contactInfo.customDetails;
        for (int i = 0; i < details.size(); i++) {
            Detail detail = details.get(i);
            if (!customDetails.contains(detail)) {
                this.addCustomDetail(detail);
            }
        }
    }

    /**
     * True if any of the numbers matches under hasPhoneNumber(String).
     */
    protected boolean matches(List<String> numbers) {
        for (int i = 0; i < numbers.size(); i++) {
            if (hasPhoneNumber(numbers.get(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * True if any given tag is in either tag list, by exact string match.
     */
    protected boolean hasTag(List<String> list) {
        for (int i = 0; i < list.size(); i++) {
            String tag = list.get(i);
            if (tags.contains(tag) || utags.contains(tag)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Object.clone is shallow: the clone shares properties, detail lists, tags and the listener
     * set with this contact.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Falls back through name, primary phone, primary email and number; an empty result, or the
     * text "null" or "0", becomes "Unknown". compareTo and calculateHash depend on this text.
     */
    @Override
    public String toString() {
        String name = getName();
        if (name == null || name.length() == 0) {
            name = getPrimaryPhoneNumber();
        }
        if (name == null || name.length() == 0) {
            name = getPrimaryEmail();
        }
        if (name == null || name.length() == 0) {
            name = number;
        }
        if (name == null || name.length() == 0 || name.equals("null") || name.equals("0")) {
            name = "Unknown";
        }
        return name;
    }

    /**
     * The first non-null of userid, id and localid on this side decides, so if this has a userid
     * and the other has only a matching id, they are unequal. Two contacts with no ids at all are
     * equal only when they are the same object.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (!(obj instanceof ContactInfo)) {
            return false;
        } else if (userid != null) {
            return userid.equals(((ContactInfo) obj).userid);
        } else if (id != null) {
            return id.equals(((ContactInfo) obj).id);
        } else {
            return localid != null && localid.equals(((ContactInfo) obj).localid);
        }
    }

    /**
     * Sorts by display text ignoring case; any object's toString is accepted, and null throws.
     */
    @Override
    public int compareTo(Object contact) {
        return toString().compareToIgnoreCase(contact.toString());
    }

    public boolean hasPhoneNumber(String phone) {
        return hasPhoneNumber(phone, false);
    }

    /**
     * An exact match with number or userid wins at once; otherwise any phone detail matching per
     * Detail.hasPhoneNumber. With checked, a detail counts only if it came with a positive
     * "plevel" or "nlevel".
     */
    public boolean hasPhoneNumber(String phone, boolean checked) {
        if (phone.equals(number) || phone.equals(userid)) {
            return true;
        }
        for (int i = 0; i < userDetails.size(); i++) {
            Detail detail = userDetails.get(i);
            if (detail.hasPhoneNumber(phone)) {
                if (!checked || detail.isChecked()) {
                    return true;
                }
            }
        }
        for (int i = 0; i < customDetails.size(); i++) {
            Detail detail = customDetails.get(i);
            if (detail.hasPhoneNumber(phone)) {
                if (!checked || detail.isChecked()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when either list holds a phone-flagged detail; fax and SIP labels do not count.
     */
    public boolean hasPhoneNumber() {
        for (int i = 0; i < userDetails.size(); i++) {
            Detail detail = userDetails.get(i);
            if (detail.isPhoneNumber()) {
                return true;
            }
        }
        for (int i = 0; i < customDetails.size(); i++) {
            Detail detail = customDetails.get(i);
            if (detail.isPhoneNumber()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Exact, case-sensitive comparison against each email detail's display text.
     */
    public boolean hasEmail(String email) {
        for (int i = 0; i < userDetails.size(); i++) {
            Detail detail = userDetails.get(i);
            if (detail.isEmail() && email.equals(detail.toString())) {
                return true;
            }
        }
        for (int i = 0; i < customDetails.size(); i++) {
            Detail detail = customDetails.get(i);
            if (detail.isEmail() && email.equals(detail.toString())) {
                return true;
            }
        }
        return false;
    }

    public boolean hasEmail() {
        for (int i = 0; i < userDetails.size(); i++) {
            Detail detail = userDetails.get(i);
            if (detail.isEmail()) {
                return true;
            }
        }
        for (int i = 0; i < customDetails.size(); i++) {
            Detail detail = customDetails.get(i);
            if (detail.isEmail()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A "phone" kind is enough; otherwise a phone-flagged detail or a label spelled exactly "SIP".
     */
    public boolean hasSMSNumber() {
        if (isPhone()) {
            return true;
        }
        for (int i = 0; i < userDetails.size(); i++) {
            Detail detail = userDetails.get(i);
            if (detail.isPhoneNumber() || detail.getLabel().equals(SIP)) {
                return true;
            }
        }
        for (int i = 0; i < customDetails.size(); i++) {
            Detail detail = customDetails.get(i);
            if (detail.isPhoneNumber() || detail.getLabel().equals(SIP)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A new list in reverse of the stored order, leaving out activities of type "update".
     */
    public List<Activity> getActivities() {
        List<Activity> list = new ArrayList();
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i);
            if (!activity.getType().equals("update")) {
                list.add(activity);
            }
        }
        return list;
    }

    /**
     * Sends one dataChanged after all activities are merged.
     */
    protected void addActivities(List<Activity> activities) {
        for (int i = 0; i < activities.size(); i++) {
            addActivity(activities.get(i));
        }
        notifyDataChanged();
    }

    /**
     * An equal activity (by Activity.equals) is replaced in place, keeping its position; otherwise
     * it is appended. Each added activity is stamped with this contact's userid.
     */
    protected void addActivity(Activity activity) {
        int n = activities.indexOf(activity);
        if (n == -1) {
            activities.add(activity);
        } else {
            activities.set(n, activity);
        }
        activity.setUserId(userid);
    }

    /**
     * Only phone- and email-flagged custom details.
     */
    protected Map getCustomContactsMap() {
        return getDetailsMap(customDetails, true);
    }

    /**
     * Tags are added under "tags" only when there are any.
     */
    protected Map getCustomDetailsMap() {
        Map map = getDetailsMap(customDetails, false);
        if (!tags.isEmpty()) {
            map.put("tags", tags);
        }
        return map;
    }

    /**
     * Adds settings and user tags only when they are non-empty.
     */
    protected Map getUserDetailsMap() {
        Map map = getDetailsMap(userDetails, false);
        if (!settings.isEmpty()) {
            map.put("settings", settings);
        }
        if (!utags.isEmpty()) {
            map.put("tags", utags);
        }
        return map;
    }

    /**
     * Keys are lowercased labels and repeated labels collect into a Vector in list order, so Phone
     * a and Phone b give {"phone": [a, b]}. Values come from getValue, so phone details give their
     * normalized numbers. contactsOnly keeps only phone and email details.
     */
    private Map getDetailsMap(List<Detail> list, boolean contactsOnly) {
        Map map = new HashMap();
        for (int i = 0; i < list.size(); i++) {
            Detail detail = list.get(i);
            if (contactsOnly && !detail.phone && !detail.email) {
                continue;
            }
            String key = detail.getLabel().toLowerCase();
            Object value = detail.getValue();
            Object obj = map.get(key);
            // Once a key holds a Vector, later values are appended to it; a single earlier value
            // is first wrapped together with the new one.
            if (obj instanceof Vector) {
                ((Vector) obj).add(value);
                value = obj;
            } else if (obj != null) {
                Vector v = new Vector<Object>();
                v.add(obj);
                v.add(value);
                value = v;
            }
            map.put(key, value);
        }
        return map;
    }

    public String toVcard() {
        return toVcard(null);
    }

    /**
     * Builds vCard 2.1 text with CRLF line ends. ORG, TITLE and URL come from getDetail, so the
     * property and state-dependent source order apply, and are written only when a value exists.
     * Every email detail becomes an EMAIL line typed WORK or HOME by "business" or "private" in
     * its label; phone details become TEL lines; fax details add TEL;FAX lines; a given base64
     * image becomes a JPEG PHOTO line.
     */
    public String toVcard(String base64image) {
        StringBuilder stringBuilder = new StringBuilder("BEGIN:VCARD\r\nVERSION:2.1\r\n");
        stringBuilder.append("N:").append(getName()).append("\r\n");
        stringBuilder.append("FN:").append(getFullName()).append("\r\n");
        // Organization
        Detail detail = getDetail(ORGANIZATION);
        if (detail != null && detail.getValue() != null) {
            stringBuilder.append("ORG:").append(detail).append("\r\n");
        }
        // Job Title
        detail = getDetail(JOBTITLE);
        if (detail != null && detail.getValue() != null) {
            stringBuilder.append("TITLE:").append(detail).append("\r\n");
        }
        // Email
        List<Detail> emails = getEmailDetails();
        for (int j = 0; j < emails.size(); j++) {
            stringBuilder.append("EMAIL");
            detail = emails.get(j);
            String label = detail.getLabel().toLowerCase();
            if (label.contains("business")) {
                stringBuilder.append(";WORK");
            } else if (label.contains("private")) {
                stringBuilder.append(";HOME");
            }
            stringBuilder.append(":").append(detail.getValue()).append("\r\n");
        }
        // Phone
        List<Detail> phones = getPhoneDetails();
        for (int j = 0; j < phones.size(); j++) {
            String label = phones.get(j).getLabel().toLowerCase();
            // Labels such as "phone-sd", "phone-sc", "phone-em" and "phone-en" hold speed-dial
            // entries and are left out of the card.
            if (label.startsWith("phone-")) {
                continue;
            }
            stringBuilder.append("TEL");
            if (label.contains("mobile")) {
                stringBuilder.append(";CELL");
            } else if (label.startsWith("business")) {
                stringBuilder.append(";WORK");
            } else if (label.contains("private")) {
                stringBuilder.append(";HOME");
            }
            stringBuilder.append(":").append(phones.get(j).toString()).append("\r\n");
        }
        // Fax
        List<Detail> fax = getFaxDetails();
        for (int j = 0; j < fax.size(); j++) {
            detail = fax.get(j);
            String label = detail.getLabel().toLowerCase();
            stringBuilder.append("TEL");
            if (label.contains("private")) {
                stringBuilder.append(";HOME");
            } else if (label.contains("business")) {
                stringBuilder.append(";WORK");
            }
            stringBuilder.append(";FAX").append(":").append(detail.getValue()).append("\r\n");
        }
        // Web
        detail = getDetail(WEB);
        if (detail != null && detail.getValue() != null) {
            stringBuilder.append("URL").append(":").append(detail.getValue()).append("\r\n");
        }

        // Image
        if (base64image != null) {
            try {
                stringBuilder.append("PHOTO;JPEG;ENCODING=BASE64:").append(base64image).append("\r\n");
            } catch (Exception e) {
            }
        }
        stringBuilder.append("END:VCARD\r\n");
        return stringBuilder.toString();
    }

    /**
     * Offers blank details the owner can add: single-valued fields only while no custom detail has
     * them, multi-valued contact fields always. The blank details are not attached to the contact.
     */
    public List<Detail> getAvailableCustomDetails() {
        Vector<Detail> details = new Vector();
        if (getCustomDetail(ORGANIZATION) == null) {
            details.add(new Detail(ORGANIZATION, ""));
        }
        if (getCustomDetail(DEPARTMENT) == null) {
            details.add(new Detail(DEPARTMENT, ""));
        }
        if (getCustomDetail(JOBTITLE) == null) {
            details.add(new Detail(JOBTITLE, ""));
        }
        details.add(new Detail(MOBILE, ""));
        details.add(new Detail(BUSINESSMOBILE, ""));
        details.add(new Detail(PRIVATEMOBILE, ""));
        details.add(new Detail(PHONE, ""));
        details.add(new Detail(BUSINESSPHONE, ""));
        details.add(new Detail(EMAIL, ""));
        details.add(new Detail(BUSINESSEMAIL, ""));
        details.add(new Detail(PRIVATEEMAIL, ""));
        details.add(new Detail(FAX, ""));
        details.add(new Detail(BUSINESSFAX, ""));
        details.add(new Detail(PRIVATEFAX, ""));
        details.add(new Detail(WEB, ""));
        details.add(new Detail(SIP, ""));
        details.add(new Detail("Facebook", ""));
        details.add(new Detail(ADDRESS, ""));
        details.add(new Detail(BUSINESSADDRESS, ""));
        details.add(new Detail(PRIVATEADDRESS, ""));
        if (getCustomDetail(BIRTHDAY) == null) {
            details.add(new Detail(BIRTHDAY, ""));
        }
        if (getCustomDetail(LANGUAGE) == null) {
            details.add(new Detail(LANGUAGE, ""));
        }
        return details;
    }

    /**
     * Returns blank details for the given labels in input order. Single-valued labels
     * (Organization, Department, JobTitle, Company, Position, About, Birthday, Country, Language)
     * are skipped when either list already has them; JobTitle is also skipped when the user has a
     * Position, and Company when the user has an Organization. Every other label is always
     * offered.
     */
    public List<Detail> getAvailableCustomDetails(String[] labels) {
        Vector<Detail> details = new Vector();
        loop:
        for (int i = 0; i < labels.length; i++) {
            if (labels[i].equals(ORGANIZATION)
                    || labels[i].equals(DEPARTMENT) || labels[i].equals(JOBTITLE)
                    || labels[i].equals(COMPANY) || labels[i].equals(POSITION)
                    || labels[i].equals(ABOUT) || labels[i].equals(BIRTHDAY)
                    || labels[i].equals(COUNTRY) || labels[i].equals(LANGUAGE)) {
                if (getCustomDetail(labels[i]) == null && getUserDetail(labels[i]) == null) {
                    if (labels[i].equals(JOBTITLE) && getUserDetail(POSITION) != null) {
                        continue loop;
                    }
                    if (labels[i].equals(COMPANY) && getUserDetail(ORGANIZATION) != null) {
                        continue loop;
                    }
                } else {
                    continue loop;
                }
            }
            details.add(new Detail(labels[i], ""));
        }
        return details;
    }

    /**
     * Maps any casing of a KEYS label to its spelling there, so "email" becomes "Email"; other
     * labels come back unchanged, so the exact-match flags in Detail recognise a label outside
     * KEYS, such as "BusinessFax", only when spelled exactly.
     */
    private String getNormalizedLabel(String label) {
        for (int i = 0; i < KEYS.length; i++) {
            if (label.equalsIgnoreCase(KEYS[i])) {
                return KEYS[i];
            }
        }
        return label;
    }

    /**
     * One labelled value of the enclosing contact. As an inner class it reads the contact's owner,
     * countryCode and admin flags and writes its userid and speed-dial fields. Flags derived from
     * the label at construction decide whether it counts as phone, mobile, fax or email, and phone
     * details keep a normalized number in pn that drives lookup, matching and equality.
     */
    public class Detail implements Comparable, Serializable, Cloneable {

        static final long serialVersionUID = 5938571027415039254L;
        /**
         * Normalized by getNormalizedLabel in the constructor and again after deserialization.
         */
        String label;
        Object value;
        boolean editable;
        boolean hidden;
        boolean header;
        boolean mobile;
        boolean phone;
        boolean email;
        boolean fax;
        /**
         * True when the initial value equalled the contact's userid; setValue then copies every
         * new value back into userid.
         */
        boolean uid;
        /**
         * p and n are set when a map value carries a positive "plevel" or "nlevel"; setValue never
         * resets them to false.
         */
        boolean p;
        boolean n;
        /**
         * The label's KEYS index, or Integer.MAX_VALUE; lower values sort first in compareTo.
         */
        int priority;
        String pn;

        protected Detail(String labelText, Object val) {
            this(labelText, val, false);
        }

        /**
         * The label flags are computed before setValue because setValue uses phone and email to
         * parse the value, and uid is decided first so setValue can write userid. A detail is
         * editable when the contact is the owner, or when it was not from the owner and is not
         * Tags on a user contact; User ID never is. Speed-dial labels fill the contact's
         * speed-dial fields and, like every label outside KEYS, are marked hidden.
         */
        protected Detail(String labelText, Object val, boolean fromOwner) {
            label = getNormalizedLabel(labelText);
            header = label.equalsIgnoreCase(FULLNAME) || label.equalsIgnoreCase(FIRSTNAME)
                    || label.equalsIgnoreCase(LASTNAME) || label.equalsIgnoreCase(DISPLAYNAME);
            mobile = label.equals(MOBILE) || label.equals(BUSINESSMOBILE)
                    || label.equals(PRIVATEMOBILE);
            phone = mobile || label.equals(PHONE) || label.equals(BUSINESSPHONE)
                    || label.equals(PRIVATEPHONE);
            fax = label.equals(FAX) || label.equals(BUSINESSFAX) || label.equals(PRIVATEFAX);
            email = label.equals(EMAIL) || label.equals(BUSINESSEMAIL)
                    || label.equals(PRIVATEEMAIL);
            uid = (val != null && val.equals(userid));
            setValue(val);
            Object p = keys.get(label);
            if (p != null) {
                priority = (Integer) p;
            } else {
                priority = Integer.MAX_VALUE;
            }
            editable = (!fromOwner && (!label.equals(TAGS) || !isUser())
                    || owner) && !label.equals(USERID);
            if (label.equals("phone-sc")) {
                speeddial = val.toString();
                customsd = hidden = true;
            } else if (label.equals("phone-sd")) {
                speeddial = val.toString();
                hidden = true;
            } else if (label.equals("phone-em")) {
                speeddial = val.toString();
                gsmdial = hidden = true;
            } else if (label.equals("phone-en")) {
                gsmdial = hidden = true;
            } else if (p == null) {
                hidden = true;
            }
        }

        /**
         * True exactly for labels outside KEYS, matching the hidden flag set in the constructor.
         */
        public boolean isHidden() {
            return !keys.containsKey(label);
        }

        public String getLabel() {
            return label;
        }

        /**
         * Phone details expose the normalized number instead of the raw value, which may be a map;
         * others return the raw value.
         */
        public Object getValue() {
            return phone ? pn : value;
        }

        /**
         * Parses by kind. A phone value may be a map with "value", "plevel" and "nlevel", or
         * anything whose text is the number; an email map only supplies levels; a SIP value is
         * stored lowercased. A uid detail also rewrites the contact's userid, which throws
         * ClassCastException for a non-String value.
         */
        public void setValue(Object newValue) {
            value = newValue;
            if (uid) {
                userid = (String) value;
            }
            if (phone) {
                if (value instanceof Map) {
                    Map m = (Map) value;
                    pn = Utils.normalizePhoneNumber((String) m.get("value"));
                    Integer plevel = (Integer) m.get("plevel");
                    if (plevel != null && plevel > 0) {
                        p = true;
                    }
                    Integer nlevel = (Integer) m.get("nlevel");
                    if (nlevel != null && nlevel > 0) {
                        n = true;
                    }
                } else {
                    pn = Utils.normalizePhoneNumber(value.toString());
                }
            } else if (email) {
                if (value instanceof Map) {
                    Map m = (Map) value;
                    Integer plevel = (Integer) m.get("plevel");
                    if (plevel != null && plevel > 0) {
                        p = true;
                    }
                    Integer nlevel = (Integer) m.get("nlevel");
                    if (nlevel != null && nlevel > 0) {
                        n = true;
                    }
                }
            } else if (label.equals(SIP)) {
                value = value.toString().toLowerCase();
            }
        }

        /**
         * Details of admin, system or chatbot contacts are never editable, whatever the stored
         * flag says.
         */
        public boolean isEditable() {
            return editable && !isAdmin() && !isSystem() && !isChatbot();
        }

        public boolean isHeadInfo() {
            return header;
        }

        public boolean isMobileNumber() {
            return mobile;
        }

        public boolean isPhoneNumber() {
            return phone;
        }

        public boolean isFaxNumber() {
            return fax;
        }

        public boolean isEmail() {
            return email;
        }

        public boolean isPrimary() {
            return p;
        }

        public boolean isChecked() {
            return (p || n);
        }

        /**
         * Matches the normalized number exactly, or as a suffix when that number has more than
         * eight characters, so "+4930123456789" matches a stored "30123456789"; short numbers such
         * as extensions need an exact match.
         */
        protected boolean hasPhoneNumber(String number) {
            return (phone && (number.equals(pn)
                    || (number.endsWith(pn) && pn.length() > 8)));
        }

        protected String getPhoneNumber() {
            return pn;
        }

        /**
         * Refreshes pn from the value's text for phone details; called when a detail is added to
         * either list.
         */
        protected void checkUpdate() {
            if (phone) {
                this.pn = Utils.normalizePhoneNumber(value.toString());
            }
        }

        /**
         * Display text. Phones are formatted with the contact's country code when one is set, else
         * a map's normalized "value" or the raw text; other maps show their "value"; a numeric
         * Birthday prints as a medium date; a null value prints as "".
         */
        @Override
        public String toString() {
            if (value == null) {
                return "";
            } else if (phone) {
                if (countryCode != null) {
                    return CountryCodes.formatToString(pn, countryCode);
                } else if (value instanceof Map) {
                    return Utils.normalizePhoneNumber((String) ((Map) value).get("value"));
                } else {
                    return value.toString();
                }
            } else if (value instanceof String) {
                return (String) value;
            } else if (value instanceof Map) {
                return String.valueOf(((Map) value).get("value"));
            } else if (label.equalsIgnoreCase(BIRTHDAY)) {
                return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(((Number) value).longValue()));
            } else {
                return value.toString();
            }
        }

        /**
         * Details carrying the userid sort first, then lower KEYS index first; equal priorities
         * return -1, never 0.
         */
        @Override
        public int compareTo(Object another) {
            if (uid) {
                return -1;
            } else {
                Detail det = (Detail) another;
                if (det.uid) {
                    return 1;
                }
                return (this.priority <= det.priority) ? -1 : 1;
            }
        }

        /**
         * Same label ignoring case and, for phones, the same normalized number, otherwise the same
         * display text; List.contains, remove and indexOf on the detail lists rely on this.
         */
        @Override
        public boolean equals(Object another) {
            Detail det = (Detail) another;
            return (label.equalsIgnoreCase(det.label) && ((phone && pn.equals(det.pn))
                    || (!phone && toString().equals(det.toString()))));
        }

        /**
         * Object.clone is shallow: the copy shares its value object and enclosing contact with
         * this detail.
         */
        @Override
        public Detail clone() {
            try {
                return (Detail) super.clone();
            } catch (CloneNotSupportedException e) {
                return this;
            }
        }

        /**
         * Re-normalizes the label after reading, so a stored label in any casing of a KEYS entry
         * comes back in the spelling used there.
         */
        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject();
            this.label = getNormalizedLabel(label);
        }
    }
}
