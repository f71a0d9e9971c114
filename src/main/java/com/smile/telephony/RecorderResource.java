/*
 * Marker type for recording resources; it adds nothing to Resource.
 */
package com.smile.telephony;

public interface RecorderResource extends Resource {
    
}
