/*
 * Stand-in for com.lti.civil.CaptureDeviceInfo of the LTI-CIVIL capture library: one capture device,
 * equal to another with the same device ID. Only what the code calls.
 */
package com.lti.civil;

public class CaptureDeviceInfo {
	private final String deviceID;
	private final String description;

	public CaptureDeviceInfo(String deviceID, String description) {
		this.deviceID = deviceID;
		this.description = description;
	}

	public String getDeviceID() {
		return deviceID;
	}

	public String getDescription() {
		return description;
	}

	public boolean equals(Object o) {
		return o instanceof CaptureDeviceInfo && deviceID.equals(((CaptureDeviceInfo) o).deviceID);
	}

	public int hashCode() {
		return deviceID.hashCode();
	}
}
