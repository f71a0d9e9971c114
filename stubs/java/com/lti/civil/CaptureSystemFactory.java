/*
 * Stand-in for com.lti.civil.CaptureSystemFactory of the LTI-CIVIL capture library. Only what the
 * code calls.
 */
package com.lti.civil;

public interface CaptureSystemFactory {

	CaptureSystem createCaptureSystem() throws CaptureException;
}
