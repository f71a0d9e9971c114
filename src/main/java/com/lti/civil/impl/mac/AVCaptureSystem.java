/*
 * Lists the native video capture devices and opens streams on them. The static block loads the qtc
 * native library before any native method can run. A missing library is only logged, so the class
 * still loads and its native methods throw UnsatisfiedLinkError when called.
 */
package com.lti.civil.impl.mac;

import com.lti.civil.CaptureDeviceInfo;
import com.lti.civil.CaptureException;
import com.lti.civil.CaptureStream;
import com.lti.civil.CaptureSystem;
import com.smile.telephony.audio.SignalProcessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import smile.util.ResourceStore;

public class AVCaptureSystem implements CaptureSystem {

    public native void init() throws CaptureException;

    public native void dispose() throws CaptureException;

    public List getCaptureDeviceInfoList() {

        HashMap nameCounts = new HashMap();
        String[] devices = getVideoCaptureDevices();
        List result = new ArrayList();

        for(int i = 0; i < devices.length; i++) {

            // Entries read "id:name" and are split at the first colon. A repeated name gets a
            // count suffix, so two devices named Cam become Cam and Cam (2).
            int n = devices[i].indexOf(':');
            String devid = devices[i].substring(0, n);
            String devname = devices[i].substring(n + 1);
            Integer count = (Integer)nameCounts.get(devname);

            if(count == null)
                count = 1;
            else
                count++;

            nameCounts.put(devname, count);

            if(count > 1)
                devname += " (" + count + ")";

            result.add(new CaptureDeviceInfo(devid, devname));
        }

        return result;
    }

    public CaptureStream openCaptureStream(CaptureDeviceInfo deviceInfo)
        throws CaptureException {

        // Each call opens a fresh native session for the device.
        return new AVCaptureStream(deviceInfo.getDeviceID());
    }

    private native String[] getVideoCaptureDevices();

    static {

             try {

            System.load(SignalProcessor.nativeLibraryPathPrefix + "qtc" + SignalProcessor.nativeLibrarySuffix);
            ResourceStore.syslog("Library : " + SignalProcessor.nativeLibraryPathPrefix + "qtc" + SignalProcessor.nativeLibrarySuffix + " is loaded");
        }
        catch (Throwable t) {
            System.out.println(t);
            // Falls back to resolving qtc through the platform's library path when the explicit
            // path fails.
            try {
                System.loadLibrary("qtc");
            }
            catch (UnsatisfiedLinkError err1) {
                ResourceStore.error(err1.toString());
            }
        }
    }
}
