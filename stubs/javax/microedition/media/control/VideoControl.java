// Stand-in for the JSR-135 interface javax.microedition.media.control.VideoControl, missing from MicroEmulator's jar; only the members PhotoCapture calls.
package javax.microedition.media.control;

public interface VideoControl extends javax.microedition.media.Control
{
	int USE_DIRECT_VIDEO = 1;

	Object initDisplayMode(int mode, Object arg);

	void setVisible(boolean visible);

	byte[] getSnapshot(String imageType) throws javax.microedition.media.MediaException;
}
