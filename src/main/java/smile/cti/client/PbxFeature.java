/*
 * Describes PBX feature codes: each PbxFeature pairs a type index with the digits dialled for it
 * and a display description, and is equal to any other feature of the same type. The default table
 * comes from two parallel arrays where position i belongs to type constant i, and
 * getDefaultFeatures, getDefaultFeatureNumbers and updateFeatures all build on it. A static alias
 * table maps a few keywords to bare features that carry a type only.
 */
package smile.cti.client;

import java.io.Serializable;
import java.util.Hashtable;

public class PbxFeature implements Serializable {
    static final long serialVersionUID = 8634569349562352303L;

    public static final int MAX_NUMBER_DIGITS = 2;
    public static final String DND_OVER = "1";
    public static final String CALL_WAIT = "8";
    public static final String BUSY_OVER = "7";
    public static final String MONITOR = "9";
    public static final String MESSAGE = "6";

    /**
     * DEFAULT_NUMBERS and SERVICE_NAMES must stay the same length and in the order of the type
     * constants 0 to 39: for example type 15, DND_SET, gets number "24" and "Do Not Disturb Set".
     * Types 40 to 43 have no entry, so no default feature is ever built for them.
     */
    public static String[] DEFAULT_NUMBERS = {"00", "11", "01", "02", "03", "04", "14", "05", "15", "06", "07", "20", "21", "22", "23", "24", "25", "08", "28", "29", "09", "16", "17", "26", "27", "10", "12", "13", "30", "31", "32", "33", "34", "35", "36", "37", "38", "39", "18", "19"};
    public static String[] SERVICE_NAMES = {"Log-out from ICD Group", "Log-in to ICD Group", "Hurry-up Transfer (+ ICD Group No)", "Group Call Pickup", "Directed Call Pickup (+ Phone No)", "Call Park", "Call Park Retrieve (+ Phone No)", "Call Park (+ Zone No)", "Call Park Retrieve (+ Zone No)", "User Code Dialing", "Executive Busy Override (Barge-in)", "Executive Busy Override Deny", "Executive Busy Override Allow", "Call Pickup Deny", "Call Pickup Allow", "Do Not Disturb Set", "Do Not Disturb Cancel", "Answering a Call Waiting", "Call Waiting Set", "Call Waiting Cancel", "Call Monitoring", "Call Monitoring Deny", "Call Monitoring Allow", "Phone Lock Set", "Phone Lock Cancel", "Change PIN", "Caller ID Restriction Set", "Caller ID Restriction Cancel", "Forwarding N/A Number", "Forwarding N/A Time", "Forwarding N/A Set", "Forwarding N/A Cancel", "Forwarding Busy Number", "Forwarding Busy Set", "Forwarding Busy Cancel", "Forwarding All Number", "Forwarding All Set", "Forwarding All Cancel", "Follow Me Set", "Follow Me Cancel"};
    public static final int ICD_LOGOUT = 0;
    public static final int ICD_LOGIN = 1;
    public static final int HURRYUP_TRANSFER = 2;
    public static final int PICKUP_GROUP = 3;
    public static final int PICKUP_DIRECT = 4;
    public static final int PARK = 5;
    public static final int PARK_RETRIEVE = 6;
    public static final int PARK_ZONE = 7;
    public static final int PARK_ZONE_RETRIEVE = 8;
    public static final int USER_CODE_DIALING = 9;
    public static final int EXECUTIVE_BUSY_OVERRIDE = 10;
    public static final int EXECUTIVE_BUSY_OVERRIDE_DENY = 11;
    public static final int EXECUTIVE_BUSY_OVERRIDE_ALLOW = 12;
    public static final int PICKUP_DENY = 13;
    public static final int PICKUP_ALLOW = 14;
    public static final int DND_SET = 15;
    public static final int DND_CANCEL = 16;
    public static final int CALL_WAITING = 17;
    public static final int CALL_WAITING_SET = 18;
    public static final int CALL_WAITING_CANCEL = 19;
    public static final int CALL_MONITOR = 20;
    public static final int CALL_MONITOR_DENY = 21;
    public static final int CALL_MONITOR_ALLOW = 22;
    public static final int PHONE_LOCK_SET = 23;
    public static final int PHONE_LOCK_CANCEL = 24;
    public static final int CHANGE_PIN = 25;
    public static final int CLIR_SET = 26;
    public static final int CLIR_CANCEL = 27;
    public static final int FORWARDING_NANS_NUMBER = 28;
    public static final int FORWARDING_NANS_TIME = 29;
    public static final int FORWARDING_NANS_SET = 30;
    public static final int FORWARDING_NANS_CANCEL = 31;
    public static final int FORWARDING_BUSY_NUMBER = 32;
    public static final int FORWARDING_BUSY_SET = 33;
    public static final int FORWARDING_BUSY_CANCEL = 34;
    public static final int FORWARDING_ALL_NUMBER = 35;
    public static final int FORWARDING_ALL_SET = 36;
    public static final int FORWARDING_ALL_CANCEL = 37;
    public static final int FOLLOW_ME_SET = 38;
    public static final int FOLLOW_ME_CANCEL = 39;
    public static final int STATUS = 40;
    public static final int OPERATOR = 41;
    public static final int VOICEMAIL_SET = 42;
    public static final int VOICEMAIL_CANCEL = 43;

    /**
     * Alias entries have a null number and an empty description. "PARK" gives the zone park type
     * 7, not PARK 5.
     */
    private static Hashtable SPNAMES = new Hashtable();
    static {
        SPNAMES.put("OVERRIDE", new PbxFeature(EXECUTIVE_BUSY_OVERRIDE));
        SPNAMES.put("MONITOR", new PbxFeature(CALL_MONITOR));
        SPNAMES.put("PICKUP", new PbxFeature(PICKUP_DIRECT));
        SPNAMES.put("PARK", new PbxFeature(PARK_ZONE));
        // STATUS_ is a compile-time constant, so its value "0" is inlined here even though it is
        // declared below this static block.
        SPNAMES.put(PbxFeature.STATUS_, new PbxFeature(STATUS));
    }
    public static final String MONITOR_ = "MONITOR";
    public static final String OVERRIDE_ = "OVERRIDE";
    public static final String PICKUP_ = "PICKUP";
    public static final String PARK_ = "PARK";
    public static final String CONFERENCE_ = "CONFERENCE";
    public static final String VIDEOCONFERENCE_ = "VIDEOCONFERENCE";
    public static final String STATUS_ = "0";
    public static final String OPERATOR_ = "9";

    /**
     * Returns a PbxFeature for the keys OVERRIDE, MONITOR, PICKUP, PARK and "0", and null for any
     * other alias.
     */
    public static Object getByAlias(String alias) {
        return SPNAMES.get(alias);
    }

    public static PbxFeature[] getDefaultFeatures() {
        // A fresh array of new objects on each call, so callers can change numbers without
        // touching the defaults.
        PbxFeature features[] = new PbxFeature[SERVICE_NAMES.length];
        for(int i = 0; i < SERVICE_NAMES.length; i++) {
            PbxFeature feature = new PbxFeature(i);
            feature.setNumber(DEFAULT_NUMBERS[i]);
            feature.setDescription(SERVICE_NAMES[i]);
            features[i] = feature;
        }
        return features;
    }

    public static Hashtable getDefaultFeatureNumbers() {
        Hashtable features = new Hashtable();
        PbxFeature[] pbxFeatures = getDefaultFeatures();
        for(int i = 0; i < pbxFeatures.length; i++) {
            // Keys are the boxed type ints and values the default digit strings, e.g. 15 maps to
            // "24".
            features.put(pbxFeatures[i].getType(), pbxFeatures[i].getNumber());
        }
        return features;
    }

    public static int getFeaturesCount() {
        return SERVICE_NAMES.length;
    }

    /**
     * Keeps the given features in their positions and fills the tail up to the default count with
     * default features, e.g. 38 stored features get defaults for types 38 and 39. The input must
     * not be longer than SERVICE_NAMES, or the copy runs past the new array.
     */
    public static PbxFeature[] updateFeatures(PbxFeature[] features) {
        PbxFeature[] newfeatures = new PbxFeature[SERVICE_NAMES.length];
        int i;
        for(i = 0; i < features.length; i++) {
            newfeatures[i] = features[i];
        }
        for(; i < newfeatures.length; i++) {
            PbxFeature feature = new PbxFeature(i);
            feature.setNumber(DEFAULT_NUMBERS[i]);
            feature.setDescription(SERVICE_NAMES[i]);
            newfeatures[i] = feature;
        }
        return newfeatures;
    }

    private String description = "";
    private int type;
    private String number;

    public PbxFeature(int stype) {
        this.type = stype;
    }

    /**
     * Number and description are ignored, so a stored feature and its default of the same type are
     * equal.
     */
    public boolean equals(Object obj) {
        return obj instanceof PbxFeature && type == ((PbxFeature)obj).getType();
    }

    public int hashCode() {
        return type;
    }

    public int getType() {
        return type;
    }

    public String getNumber() {
        return number;
    }

    public String getDescription() {
        return description;
    }

    public void setNumber(String num) {
        this.number = num;
    }

    public void setDescription(String desc) {
        this.description = desc;
    }

    public String toString() {
        return description;
    }
}
