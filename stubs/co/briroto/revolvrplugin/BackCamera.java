/*
 * Stand-in for the phone's back camera (a device), for tests and the example under Robolectric.
 * Robolectric's ShadowCamera does the work; this adds what it lacks for the plug-in: the
 * white-balance and scene-mode lists that a back camera reports, and the Camera that was opened,
 * so that preview frames can be sent to it. Load it with @Config(shadows = BackCamera.class).
 */
package co.briroto.revolvrplugin;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import java.util.HashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class BackCamera extends ShadowCamera {

	private static Camera opened;

	@Implementation
	protected static Camera open() {
		opened = ShadowCamera.open();
		Camera.Parameters param = opened.getParameters();
		param.set("whitebalance-values", "auto,incandescent,fluorescent,daylight,cloudy-daylight");
		param.set("scene-mode-values", "auto,action,portrait,landscape,night,sports");
		opened.setParameters(param);
		return opened;
	}

	public static Camera opened() {
		return opened;
	}

	/** Sends one preview frame to the opened camera's callback and waits for the threads it starts. */
	public static void sendFrame(byte[] frame) throws InterruptedException {
		Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
		shadowOf(opened).invokePreviewCallback(frame);
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(t)) {
				t.join(5000);
			}
		}
	}
}
