/*
 * Runs the plug-in once the way the game does, configured from system properties, and prints what
 * it reports for each frame. It builds an activity with a focused view, sets the context, writes
 * the config (default "[]"), applies the orientation if one is given and starts tracking. If a
 * frames file is named, it reads the file in whole NV21 frames sized from the camera's preview and
 * sends each frame to the camera. After each frame it prints the track, accelerated-track and
 * button arrays, and it stops tracking at the end.
 */
package co.briroto.revolvrplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.view.View;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Plays the game's part under Robolectric: its activity with the focused player view, the calls
 * the game makes, and a camera fed from a raw NV21 file.
 * mvn -q test -Dtest=UnityHostExample -Dconfig='[{"equipmentType":"4100"}]' -Dframes=frames.nv21 [-Dorientation=4]
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BackCamera.class)
public class UnityHostExample {

	@Test
	public void run() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		View playerView = new View(activity);
		activity.setContentView(playerView);
		shadowOf(activity).setCurrentFocus(playerView);

		// Unlike the tests, no new Plugin is built first; instance() is used directly.
		Plugin plugin = Plugin.instance();
		plugin.setContext(activity);
		plugin.writeConfig(System.getProperty("config", "[]"));
		if (System.getProperty("orientation") != null) {
			plugin.updateOrientation(Integer.parseInt(System.getProperty("orientation")));
		}
		plugin.startTracking();

		String frames = System.getProperty("frames");
		if (frames != null) {
			// The preview size is read after startTracking, once the plug-in has set it on the
			// camera.
			Camera.Size size = BackCamera.opened().getParameters().getPreviewSize();
			System.out.println("preview " + size.width + "x" + size.height + ", NV21 frames of " + (size.width * size.height * 3 / 2) + " bytes");
			byte[] frame = new byte[size.width * size.height * 3 / 2];
			try (DataInputStream in = new DataInputStream(new FileInputStream(frames))) {
				// The loop ends when less than one frame is left, so a trailing partial frame is
				// skipped; n counts frames from 1.
				for (int n = 1; in.available() >= frame.length; n++) {
					in.readFully(frame);
					Thread.sleep(33); // the camera's frame interval
					// One buffer is reused for every frame, and sendFrame waits for the plug-in's
					// threads, so the printed state belongs to this frame.
					BackCamera.sendFrame(frame);
					System.out.println("frame " + n + ": track " + Arrays.toString(plugin.getTrackState())
							+ " accelerated " + Arrays.toString(plugin.getAcceleratedTrackState())
							+ " buttons " + Arrays.toString(plugin.getButtonState()));
				}
			}
		}
		plugin.stopTracking();
	}
}
