/*
 * Drives the plug-in through the calls the game makes and checks what it reports. Each test
 * attaches a new plug-in to a Robolectric activity whose content view has focus, writes a JSON
 * config, starts tracking, and then sends key events, mouse motion events or NV21 preview frames.
 * It reads back the track, accelerated-track and button arrays. Events go through the focused
 * view's dispatch methods, so they reach only the listeners that startTracking hooked there.
 * Frames go through BackCamera.sendFrame, which waits for the plug-in's frame threads before any
 * assertion reads state, and timing is tested by moving Robolectric's clock instead of sleeping.
 */
package co.briroto.revolvrplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Environment;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

/** Plugin as the game calls it, with the game's activity and the stand-in back camera around it. */
@RunWith(RobolectricTestRunner.class)
// Plugin is instrumented so that its clock is Robolectric's, which the tests move on
@Config(shadows = BackCamera.class, instrumentedPackages = "co.briroto.revolvrplugin.Plugin")
public class PluginTest {
	// the preview size the plug-in chooses from the stand-in camera's list
	private static final int W = 320, H = 240;
	/**
	 * Byte offsets inside each interleaved NV21 chroma pair, with V first and U second, passed as
	 * the plane argument of spot.
	 */
	private static final int V = 0, U = 1;

	/**
	 * Events dispatched to this view reach the plug-in only while tracking is on.
	 */
	private View view;
	private Plugin plugin;

	@Before
	public void attach() {
		// setup brings the activity to the resumed state, so the view can become its content and
		// be marked as the focused view.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		view = new View(activity);
		activity.setContentView(view);
		// The plug-in hooks the activity's current focus, so this view has to be focused before
		// any startTracking call.
		shadowOf(activity).setCurrentFocus(view);
		new Plugin(); // a fresh plug-in, as on the game's start
		plugin = Plugin.instance();
		plugin.setContext(activity);
	}

	/**
	 * The config is written before startTracking, so tracking starts with the equipment types the
	 * config lists.
	 */
	private void track(String config) {
		plugin.writeConfig(config);
		plugin.startTracking();
	}

	/** A grey NV21 frame at the preview size. */
	private static byte[] frame() {
		// NV21 holds W*H luma bytes followed by W*H/2 interleaved V/U bytes, which is 320*240*3/2
		// = 115200 bytes in all.
		byte[] f = new byte[W * H * 3 / 2];
		Arrays.fill(f, 0, W * H, (byte) 40);
		// Chroma 128 is the neutral value, so no sample reads as blue or red until spot changes
		// it.
		Arrays.fill(f, W * H, f.length, (byte) 128);
		return f;
	}

	/** Sets an n x n block of chroma samples from (i, j) of the V or U plane to value. */
	private static byte[] spot(byte[] f, int i, int j, int n, int plane, int value) {
		for (int y = j; y < j + n; y++) {
			for (int x = i; x < i + n; x++) {
				// Chroma is subsampled two by two, so its grid is 160 x 120. Each chroma row holds
				// 160 pairs, which is W bytes, so row y starts at W*H + y*W and column x sits at
				// 2x plus the plane offset. For example, U at (40, 30) is byte 76800 + 9600 + 81 =
				// 86481.
				f[W * H + y * W + 2 * x + plane] = (byte) value;
			}
		}
		return f;
	}

	private boolean key(int action, int keyCode, int deviceId) {
		// The device id goes into the event's deviceId field, and the result is true only when a
		// hooked listener consumed the key.
		return view.dispatchKeyEvent(new KeyEvent(0, 0, action, keyCode, 0, 0, deviceId, 0));
	}

	private void press(int keyCode) {
		// Only the down event is sent, so the key stays held for the assertions that follow.
		key(KeyEvent.ACTION_DOWN, keyCode, 1);
	}

	private void pointer(int action, float x, float y, int buttons) {
		MotionEvent.PointerProperties p = new MotionEvent.PointerProperties();
		p.toolType = MotionEvent.TOOL_TYPE_MOUSE;
		MotionEvent.PointerCoords c = new MotionEvent.PointerCoords();
		c.x = x;
		c.y = y;
		// Builds one mouse pointer from SOURCE_MOUSE that carries the given button state, and
		// sends it down the view's generic-motion path.
		view.dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, action, 1, new MotionEvent.PointerProperties[] {p},
				new MotionEvent.PointerCoords[] {c}, 0, buttons, 1, 1, 1, 0, InputDevice.SOURCE_MOUSE, 0));
	}

	private byte button(int index) {
		// Indexed by the Plugin.RVR_BTN_* constants; a button reads 1 while held and 0 otherwise.
		return plugin.getButtonState()[index];
	}

	@Test
	public void attachHooksTheFocusedViewsListeners() {
		track("[]");
		// A consumed key shows that the key listener sits on the focused view, and the move that
		// follows shows the motion listener is there too, reported as x, y and a third value of 1.
		assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_R, 1));
		pointer(MotionEvent.ACTION_MOVE, 5, 6, 0);
		assertArrayEquals(new float[] {5, 6, 1}, plugin.getTrackState(), 0);
	}

	@Test
	public void settingsAreSavedLoadedAndApplied() throws Exception {
		String config = "[{\"equipmentType\":\"4100\"},{\"equipmentType\":\"4097\"}]";
		plugin.writeConfig(config);
		// The config goes to BriroTo/config.json under external storage, as UTF-8, exactly as
		// given; loadConfig returns the same string.
		File file = new File(new File(Environment.getExternalStorageDirectory(), "BriroTo"), "config.json");
		assertEquals(config, new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		assertEquals(config, plugin.loadConfig());
		plugin.startTracking();
		pointer(MotionEvent.ACTION_MOVE, 5, 6, 0); // the last type, the default, takes the pointer
		assertEquals(5f, plugin.getTrackState()[0], 0);
		// The added highPriority entry of 0 is checked on the frame thread, which exists once the
		// first frame has arrived.
		track("[{\"equipmentType\":\"4100\"},{\"highPriority\":\"0\"}]");
		BackCamera.sendFrame(frame());
		// Reflection reaches the private processFrameThread field.
		Field thread = Plugin.class.getDeclaredField("processFrameThread");
		thread.setAccessible(true); // the frame thread runs at the caller's priority, not the highest
		assertEquals(Thread.currentThread().getPriority(), ((Thread) thread.get(plugin)).getPriority());
	}

	@Test
	public void defaultTypeWhenTheFileIsMissingOrNotAnArray() {
		// With no file written yet, loadConfig gives "{}".
		assertEquals("{}", plugin.loadConfig());
		// A JSON object instead of an array still falls back to the default type, which takes the
		// pointer.
		track("{\"equipmentType\":\"4100\"}");
		pointer(MotionEvent.ACTION_MOVE, 5, 6, 0);
		assertArrayEquals(new float[] {5, 6, 1}, plugin.getTrackState(), 0);
	}

	@Test
	public void keysFromExternalDevicesSetButtons() {
		track("[]");
		// KEYCODE_S appears twice because one key sets both BACKWARD and HIDE_UNHIDE, and each
		// pairing is checked on its own.
		int[][] map = {{KeyEvent.KEYCODE_CTRL_RIGHT, Plugin.RVR_BTN_FIRE}, {KeyEvent.KEYCODE_SHIFT_RIGHT, Plugin.RVR_BTN_SCOPE},
				{KeyEvent.KEYCODE_F, Plugin.RVR_BTN_SPECIAL}, {KeyEvent.KEYCODE_R, Plugin.RVR_BTN_RELOAD},
				{KeyEvent.KEYCODE_ENTER, Plugin.RVR_BTN_OK}, {KeyEvent.KEYCODE_S, Plugin.RVR_BTN_BACKWARD},
				{KeyEvent.KEYCODE_S, Plugin.RVR_BTN_HIDE_UNHIDE}, {KeyEvent.KEYCODE_A, Plugin.RVR_BTN_STRAFE_LEFT},
				{KeyEvent.KEYCODE_D, Plugin.RVR_BTN_STRAFE_RIGHT}};
		for (int[] m : map) {
			// Each down must be consumed and set its button, and each up must clear it, so no
			// button stays held into the next entry.
			assertTrue(key(KeyEvent.ACTION_DOWN, m[0], 1));
			assertEquals(1, button(m[1]));
			key(KeyEvent.ACTION_UP, m[0], 1);
			assertEquals(0, button(m[1]));
		}
	}

	@Test
	public void holdingOkLongSetsMenu() {
		track("[]");
		press(KeyEvent.KEYCODE_ENTER);
		// 900 ms of holding OK leaves MENU at 0, and the next 100 ms, 1000 ms in total, sets it,
		// so the threshold lies above 900 and at most 1000 ms.
		ShadowSystemClock.advanceBy(Duration.ofMillis(900));
		assertEquals(0, button(Plugin.RVR_BTN_MENU));
		ShadowSystemClock.advanceBy(Duration.ofMillis(100));
		assertEquals(1, button(Plugin.RVR_BTN_MENU));
		key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER, 1);
		assertEquals(0, button(Plugin.RVR_BTN_MENU));
	}

	@Test
	public void navigatorKeysMoveHideAndPressOk() {
		// The type is built from NAVIGATOR_TYPE_HANDSFREE, so the test follows that constant;
		// volume up sets both FORWARD and HIDE_UNHIDE.
		track("[{\"equipmentType\":\"" + Plugin.NAVIGATOR_TYPE_HANDSFREE + "\"}]");
		press(KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(1, button(Plugin.RVR_BTN_FORWARD));
		assertEquals(1, button(Plugin.RVR_BTN_HIDE_UNHIDE));
		press(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
		assertEquals(1, button(Plugin.RVR_BTN_BACKWARD));
		press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		assertEquals(1, button(Plugin.RVR_BTN_OK));
	}

	@Test
	public void keysAreIgnoredFromDeviceZeroAndWhileNotTracking() {
		// Before startTracking nothing is hooked, so the key is not consumed and the pointer down
		// must leave the track state at 0.
		assertFalse(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CTRL_RIGHT, 1));
		pointer(MotionEvent.ACTION_DOWN, 5, 6, 0);
		track("[]");
		// Even with tracking on, keys from device 0 are not consumed and set no button.
		assertFalse(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CTRL_RIGHT, 0));
		assertEquals(0, button(Plugin.RVR_BTN_FIRE));
		assertEquals(0, plugin.getTrackState()[0], 0);
	}

	@Test
	public void pointerTracksAndFiresInTheDefaultType() {
		track("[]");
		// In the default type a pointer down both tracks and presses FIRE, and a move with no
		// buttons releases FIRE.
		pointer(MotionEvent.ACTION_DOWN, 5, 6, 0);
		assertArrayEquals(new float[] {5, 6, 1}, plugin.getTrackState(), 0);
		assertEquals(1, button(Plugin.RVR_BTN_FIRE));
		pointer(MotionEvent.ACTION_MOVE, 7, 8, 0);
		assertEquals(0, button(Plugin.RVR_BTN_FIRE));
	}

	@Test
	public void mouseButtonsFireScopeAndSpecialAndBackIsConsumed() {
		track("[{\"equipmentType\":\"4160\"}]");
		KeyEvent back = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0, 0, 0, 0, 0, InputDevice.SOURCE_MOUSE);
		// A BACK key from a mouse source must be consumed.
		assertTrue(view.dispatchKeyEvent(back));
		// Primary sets FIRE and tertiary sets SPECIAL. Each press replaces the whole button state,
		// so the press with only secondary clears FIRE and sets SCOPE.
		pointer(MotionEvent.ACTION_BUTTON_PRESS, 5, 6, MotionEvent.BUTTON_PRIMARY | MotionEvent.BUTTON_TERTIARY);
		assertEquals(1, button(Plugin.RVR_BTN_FIRE));
		assertEquals(0, button(Plugin.RVR_BTN_SCOPE));
		assertEquals(1, button(Plugin.RVR_BTN_SPECIAL));
		pointer(MotionEvent.ACTION_BUTTON_PRESS, 5, 6, MotionEvent.BUTTON_SECONDARY);
		assertEquals(0, button(Plugin.RVR_BTN_FIRE));
		assertEquals(1, button(Plugin.RVR_BTN_SCOPE));
	}

	@Test
	public void cameraTracksTheBlueSpotsCentroid() throws Exception {
		track("[{\"equipmentType\":\"4100\"}]");
		// After startTracking, the preview must be W x H, the white balance daylight from the list
		// BackCamera reports, and the preview running.
		Camera.Parameters param = BackCamera.opened().getParameters();
		assertEquals(W, param.getPreviewSize().width);
		assertEquals(Camera.Parameters.WHITE_BALANCE_DAYLIGHT, param.getWhiteBalance());
		assertTrue(shadowOf(BackCamera.opened()).isPreviewing());
		// chroma samples 40..43 x 30..33: the centroid 41.5, 31.5 of 160 x 120, axes inverted
		BackCamera.sendFrame(spot(frame(), 40, 30, 4, U, 255));
		// x: 41.5/160 = 0.2594, giving -(0.5 - 0.2594) = -0.2406; y: 31.5/120 = 0.2625, giving
		// -(0.2625 - 0.5) = 0.2375. The third value of 1 marks the spot as found.
		assertArrayEquals(new float[] {-(0.5f - 41.5f / 160), -(31.5f / 120 - 0.5f), 1}, plugin.getTrackState(), 1e-6f);
	}

	@Test
	public void redLightsaberTracksRedAndOthersBlue() throws Exception {
		track("[{\"equipmentType\":\"4100\"}]");
		// Under 4100 a spot in V, the red plane, is not tracked, so the third value stays 0;
		// tracking is stopped before the next config starts.
		BackCamera.sendFrame(spot(frame(), 40, 30, 4, V, 255));
		assertEquals(0, plugin.getTrackState()[2], 0);
		plugin.stopTracking();

		// Under 4128 it is the other way round: a U spot is not tracked and a V spot is.
		track("[{\"equipmentType\":\"4128\"}]");
		BackCamera.sendFrame(spot(frame(), 40, 30, 4, U, 255));
		assertEquals(0, plugin.getTrackState()[2], 0);
		BackCamera.sendFrame(spot(frame(), 40, 30, 4, V, 255));
		assertEquals(1, plugin.getTrackState()[2], 0);
	}

	@Test
	public void btGivesDepthFromTheSpotsSize() throws Exception {
		track("[{\"equipmentType\":\"4104\"}]");
		// 900 samples: 900*6336/76800*0.6-20 = 24.55, 1-0.2455^0.42
		BackCamera.sendFrame(spot(frame(), 40, 30, 30, U, 255));
		assertEquals(0.4456f, plugin.getTrackState()[2], 1e-3f);
		// 16 samples give 16*6336/76800*0.6-20 = -19.2, below zero, and the depth reads exactly 1.
		BackCamera.sendFrame(spot(frame(), 40, 30, 4, U, 255));
		assertEquals(1f, plugin.getTrackState()[2], 0);
	}

	@Test
	public void alphaFiresFromRedLight() throws Exception {
		track("[{\"equipmentType\":\"4100\"}]");
		// A tracked U spot plus a 2x2 V spot of 200 elsewhere presses FIRE, and the same frame
		// without the V spot releases it.
		BackCamera.sendFrame(spot(spot(frame(), 40, 30, 4, U, 255), 80, 60, 2, V, 200));
		assertEquals(1, button(Plugin.RVR_BTN_FIRE));
		BackCamera.sendFrame(spot(frame(), 40, 30, 4, U, 255));
		assertEquals(0, button(Plugin.RVR_BTN_FIRE));
	}

	@Test
	public void lightsaberFiresWhenItsLightGoesOut() throws Exception {
		track("[{\"equipmentType\":\"4112\"}]");
		// Under 4112, FIRE stays 0 while the spot is seen and becomes 1 on the first frame without
		// it.
		BackCamera.sendFrame(spot(frame(), 40, 30, 4, U, 255));
		assertEquals(0, button(Plugin.RVR_BTN_FIRE));
		BackCamera.sendFrame(frame());
		assertEquals(1, button(Plugin.RVR_BTN_FIRE));
	}

	@Test
	public void acceleratedStateRunsAheadAlongTheLastStep() throws Exception {
		track("[{\"equipmentType\":\"4100\"}]");
		// Frames arrive 40 ms apart on Robolectric's clock, which sets the average frame time.
		ShadowSystemClock.advanceBy(Duration.ofMillis(40));
		BackCamera.sendFrame(spot(frame(), 20, 30, 4, U, 255));
		float first = plugin.getTrackState()[0];
		ShadowSystemClock.advanceBy(Duration.ofMillis(40));
		BackCamera.sendFrame(spot(frame(), 60, 30, 4, U, 255)); // a step of 0.25, too long to be damped
		float last = plugin.getTrackState()[0];
		ShadowSystemClock.advanceBy(Duration.ofMillis(20)); // half an average frame
		float[] accelerated = plugin.getAcceleratedTrackState();
		// The prediction is the last x plus half of the last step, because 20 ms is half of the 40
		// ms between frames.
		assertEquals(last + (last - first) / 2, accelerated[0], 1e-6f);
		assertEquals(1, accelerated[2], 0);
	}

	@Test
	public void debugVideoHandsBackTheLastFramesPlanes() throws Exception {
		// debugVideo 1 makes the plug-in keep the last frame's planes.
		track("[{\"equipmentType\":\"4100\"},{\"debugVideo\":\"1\"}]");
		byte[] f = spot(spot(frame(), 1, 0, 1, U, 200), 1, 0, 1, V, 50);
		// A marked luma byte at row 1, column 3 checks that Y comes back byte for byte.
		f[W + 3] = 7;
		BackCamera.sendFrame(f);
		assertArrayEquals(Arrays.copyOf(f, W * H), plugin.getLastY());
		byte[] u = new byte[W * H], v = new byte[W * H];
		Arrays.fill(u, (byte) 128);
		Arrays.fill(v, (byte) 128);
		// The chroma sample at (1, 0) covers luma pixels 2 and 3 on rows 0 and 1, so U and V come
		// back at W*H with each sample repeated over its 2x2 block.
		for (int p : new int[] {2, 3, W + 2, W + 3}) {
			u[p] = (byte) 200;
			v[p] = 50;
		}
		assertArrayEquals(u, plugin.getLastU());
		assertArrayEquals(v, plugin.getLastV());
	}

	@Test
	public void orientationSetsTheAxisSign() throws Exception {
		// Set before tracking, LandscapeRight gives the opposite x sign from the default for the
		// same spot.
		plugin.updateOrientation(Plugin.Orientation_LandscapeRight);
		track("[{\"equipmentType\":\"4100\"}]");
		BackCamera.sendFrame(spot(frame(), 40, 30, 4, U, 255));
		assertEquals(0.5f - 41.5f / 160, plugin.getTrackState()[0], 1e-6f);
		// An orientation change while tracking takes effect on the next frame, and LandscapeLeft
		// gives the default sign.
		plugin.updateOrientation(Plugin.Orientation_LandscapeLeft);
		BackCamera.sendFrame(spot(frame(), 40, 30, 4, U, 255));
		assertEquals(-(0.5f - 41.5f / 160), plugin.getTrackState()[0], 1e-6f);
	}

	@Test
	public void stopReleasesTheCameraAndStopsUpdates() throws Exception {
		track("[{\"equipmentType\":\"4100\"}]");
		// The camera is taken before stopTracking so that its preview and release state can be
		// checked afterwards.
		Camera camera = BackCamera.opened();
		plugin.stopTracking();
		assertFalse(shadowOf(camera).isPreviewing());
		assertTrue(shadowOf(camera).isReleased());
		// After the stop, keys are no longer consumed and frames leave the track state's third
		// value at 0.
		assertFalse(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CTRL_RIGHT, 1));
		BackCamera.sendFrame(spot(frame(), 40, 30, 4, U, 255));
		assertEquals(0, plugin.getTrackState()[2], 0);
	}
}
