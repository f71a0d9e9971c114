/*
 * Contract for a display channel: bind a capture channel, start it on a frame buffer, stop it, and
 * query or set its active, running and local-picture states.
 */
package smile.cti.phone.video;

import com.smile.telephony.video.FrameBuffer;

public interface DisplayChannel {
	public void setCaptureChannel(CaptureChannel ch);
	public void start(FrameBuffer output);
	public void stop(); 
	public boolean isActive();
	public boolean isRunning();
	public void setActive(boolean active);
	public void setLocalPicture(boolean on);
}
