/*
 * Stand-in for com.lti.civil.CaptureException of the LTI-CIVIL capture library (the version this code
 * was written for is not published; the artifact on Maven Central has another API). Only what the
 * code calls.
 */
package com.lti.civil;

public class CaptureException extends Exception {

	public CaptureException() {
	}
}
