/*
 * Creates a new AVCaptureSystem on every call; its native library is loaded when that class first
 * initializes.
 */
package com.lti.civil.impl.mac;

import com.lti.civil.CaptureException;
import com.lti.civil.CaptureSystem;
import com.lti.civil.CaptureSystemFactory;

public class AVCaptureSystemFactory implements CaptureSystemFactory {

    public CaptureSystem createCaptureSystem() throws CaptureException {

        return new AVCaptureSystem();
    }
}
