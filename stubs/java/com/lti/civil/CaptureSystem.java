/*
 * Stand-in for com.lti.civil.CaptureSystem of the LTI-CIVIL capture library: lists the capture
 * devices and opens streams on them between init and dispose. Only what the code calls.
 */
package com.lti.civil;

import java.util.List;

public interface CaptureSystem {

	void init() throws CaptureException;

	void dispose() throws CaptureException;

	List<CaptureDeviceInfo> getCaptureDeviceInfoList() throws CaptureException;

	CaptureStream openCaptureStream(CaptureDeviceInfo deviceInfo) throws CaptureException;
}
