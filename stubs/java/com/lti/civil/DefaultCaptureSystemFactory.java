/*
 * Stand-in for com.lti.civil.DefaultCaptureSystemFactory of the LTI-CIVIL capture library: on macOS
 * the project's own AVFoundation system (com.lti.civil.impl.mac, native qtc); elsewhere the
 * stand-in camera standin.camera.TestCaptureSystem, which has no device behind it.
 */
package com.lti.civil;

import com.lti.civil.impl.mac.AVCaptureSystemFactory;

import standin.camera.TestCaptureSystem;

public class DefaultCaptureSystemFactory {

	public static CaptureSystemFactory instance() {
		if (System.getProperty("os.name").toLowerCase().contains("mac"))
			return new AVCaptureSystemFactory();
		return TestCaptureSystem::new;
	}
}
