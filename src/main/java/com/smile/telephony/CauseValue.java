/*
 * Turns an integer disconnect cause into a short English description, falling back to the number
 * itself.
 */
package com.smile.telephony;

public class CauseValue
{
    /**
     * Exact values are tried first, so the local codes and the listed larger values win before
     * masking: 149 gives Security denial although 149 & 0x7F is 21. Any other value is masked to
     * its low seven bits, so 145 becomes 17, User busy, and 128 becomes 0, Disconnect. An unlisted
     * result returns the original value in decimal: 200 masks to 72 and yields 200, and -10 masks
     * to 118 and yields -10.
     */
    public static String getCauseString(int cause)
    {
        switch(cause)
        {
            case -1: return "Error";
            case -2: return "Canceled";
            case -3: return "Disconnect";
            case -4: return "No network connection";
            case -5: return "No valid response";
            case -6: return "No available resource";
            case -7: return "Invalid format";
            case -8: return "Communication error";
            case -9: return "Device is not compatible";
            case 259: return "Operation timeout";
            case 230: return "Protocol timeout";
            case 149: return "Security denial";
            case 156: return "Invalid IP address";
            case 170: return "Network congestion";
            case 216: return "Incompatible codecs";
            case 264: return "Call transferred";
            default: break;
        }
        
        // Q.931 cause value in the low 7 bits
        switch(cause & 0x7F)
        {
        	case 0: return "Disconnect";
        	case 1: return "Unassigned number";
        	case 2: return "No route to network";
        	case 3: return "No route to destination";
        	case 4: return "Send special tone";
        	case 5: return "Misdialled trunk prefix";
        	case 6: return "Channel unacceptable";
        	case 16: return "Normal clearing";
        	case 17: return "User busy";
        	case 18: return "No response";
        	case 19: return "No answer";
        	case 20: return "Subscriber absent";
        	case 21: return "Call rejected";
        	case 22: return "Number changed";
        	case 23: return "Redirection";
        	case 25: return "Exchange routing error";
        	case 26: return "Nonselected user clearing";
        	case 27: return "Destination out of order";
        	case 28: return "Invalid number format";
        	case 29: return "Facility rejected";
        	case 30: return "Status enquiry response";
        	case 31: return "Normal unspecified";
        	case 34: return "No channel available";
        	case 38: return "Network out of order";
        	case 41: return "Temporary failure";
        	case 42: return "Congestion";
        	case 44: return "Circuit not available";
        	case 47: return "Resource unavailable";
        	case 63: return "Service not available";
        	case 81: return "Invalid call reference";
        	case 88: return "Incompatible destination";
        	case 98: return "Message not implemented";
        	case 99: return "IE not implemented";
        	case 102: return "Timer recovery";
        	case 111: return "Protocol error";
        	case 127: return "Interworking";
        	// The unmasked cause is printed rather than its low bits, so the caller sees the value
        	// it passed.
        	default: return String.valueOf(cause); 
        }
    }
}
