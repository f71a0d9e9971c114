/*
 * Declares a Port whose endpoint properties can be set at run time from a Hashtable.
 */
package com.smile.telephony;

import java.util.Hashtable;

/** 
 * Soft Port interface provides access to an dyamic endpoint equipment
 *
 * @see com.smile.telephony.Port
 */

public interface SoftPort extends Port
{
    void setEndpointProperties( Hashtable properties );
}
