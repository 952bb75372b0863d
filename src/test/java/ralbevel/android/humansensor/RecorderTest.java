/*
 * Drives the sensing screen end to end through its CameraView. open() starts it with the main
 * screen's extras and fires surfaceCreated, surfaceChanged() sets up the preview for the 640x360
 * display, and frame() feeds synthetic frames to the camera callback. Results are read from the
 * sounds the view's pool played and from the latest toast. Scanning runs apart from the test
 * thread, so waitFor polls while idling the main looper, and settle waits a fixed time before
 * checking that something did not happen. Each test keeps the order open, surfaceChanged, then
 * touches, clicks and frames.
 */
package ralbevel.android.humansensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.SoundPool;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.Button;
import android.widget.FrameLayout;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The sensing screen on a 640x360 landscape display: the 640x480 preview is shown 480 wide with
 * 80 pixel margins, so its figure sits on preview columns 280 to 360 (one figure), or around
 * columns 128 and 512 (two figures).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class RecorderTest {

	/**
	 * Kept so a test can drive the rest of the lifecycle, as the leaving test does.
	 */
	private ActivityController<Recorder> controller;
	private Recorder recorder;
	private CameraView cv;
	private Camera camera;
	private SoundPool sounds;

	/** Opens the screen as the main screen does, and does the device's part up to the preview. */
	private void open(int mode, boolean dark, int sensitivity1, int sensitivity2) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Recorder.class)
				.putExtra("MODE", mode).putExtra("DARK", dark)
				.putExtra("SENSITIVITY1", sensitivity1).putExtra("SENSITIVITY2", sensitivity2);
		controller = Robolectric.buildActivity(Recorder.class, intent).setup();
		recorder = controller.get();
		cv = ReflectionHelpers.getField(recorder, "cv");
		sounds = ReflectionHelpers.getField(cv, "soundpool");
		// The view takes its class, mode and sensitivities after setup returns, so this waits
		// until all of them match the extras and later frames are judged with the values under
		// test.
		waitFor(() -> cv.mClass != null && (int) ReflectionHelpers.getField(cv, "mode") == mode
				&& (int) ReflectionHelpers.getField(cv, "Sensitivity1") == sensitivity1
				&& (int) ReflectionHelpers.getField(cv, "Sensitivity2") == sensitivity2);
		// The fake holder does not call its callbacks itself, so surfaceCreated is invoked here;
		// the camera field is read only afterwards.
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(cv).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		camera = ReflectionHelpers.getField(cv, "camera");
	}

	private void surfaceChanged() {
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(cv).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			// 640x360 matches the display qualifier; idling then lets any UI work posted by the
			// change run.
			callback.surfaceChanged(holder, 0, 640, 360);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A 640x480 frame whose brightness is value between columns from and to, 0 elsewhere. */
	private void frame(int from, int to, int rows, int value) {
		// 640*480*3/2 = 460800 bytes is one NV21 frame: a 307200-byte brightness plane followed by
		// colour data that stays 0. frame(270, 370, 480, 100) sets columns 270 to 369 of every row
		// to 100, while a rows value of 120 fills only the top quarter.
		byte[] data = new byte[640 * 480 * 3 / 2];
		for (int y = 0; y < rows; y++) {
			Arrays.fill(data, y * 640 + from, y * 640 + to, (byte) value);
		}
		shadowOf(camera).invokePreviewCallback(data);
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); ) {
			// Fails with "timed out" after 20 seconds instead of waiting forever.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Gives the scan loop time for several rounds, for changes that must not be seen. */
	private static void settle() throws InterruptedException {
		Thread.sleep(800);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private boolean played(int sound) {
		return shadowOf(sounds).wasResourcePlayed(sound);
	}

	private void touch(int action, float x, float y) {
		// Times and meta state are 0. x and y are display pixels, dispatched through the activity
		// so the view hierarchy handles them as a real touch.
		recorder.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	private Button startButton() {
		return recorder.findViewById(R.id.Button01);
	}

	@Test
	public void previewAt640x480SeesAChangeUnderTheFigure() throws Exception {
		open(0, false, 2, 2);
		surfaceChanged();

		assertEquals(640, shadowOf(camera.getParameters()).getPreviewWidth());
		assertEquals(480, shadowOf(camera.getParameters()).getPreviewHeight());
		// Columns 270 to 369 cover the figure's columns 280 to 360 with some margin, so the change
		// lands under the figure and the perception sound must play.
		frame(270, 370, 480, 100);
		waitFor(() -> played(R.raw.perception));
	}

	@Test
	public void previewFallsBackToTheLastSizeOffered() throws Exception {
		open(0, false, 2, 2);
		// The offered sizes are reset to 320x240 and 800x600, neither of which is 640x480, so the
		// view must fall back to the last one, 800 wide.
		shadowOf(camera.getParameters()).initSupportedPreviewSizes();
		shadowOf(camera.getParameters()).addSupportedPreviewSize(320, 240);
		shadowOf(camera.getParameters()).addSupportedPreviewSize(800, 600);
		surfaceChanged();
		assertEquals(800, shadowOf(camera.getParameters()).getPreviewWidth());
	}

	/** A camera that, like a device's, refuses the preview size it is given. */
	@Implements(Camera.class)
	public static class RefusingCamera extends ShadowCamera {
		@Implementation
		@Override
		protected void setParameters(Camera.Parameters parameters) {
			// Every call fails, so no preview size can be set and the screen must show the
			// SupportInfo toast.
			throw new RuntimeException("setParameters failed");
		}
	}

	@Test
	@Config(shadows = RefusingCamera.class)
	public void cameraWithNoUsableSizeTellsSo() throws Exception {
		open(0, false, 2, 2);
		surfaceChanged();
		assertEquals(recorder.getText(R.string.SupportInfo), ShadowToast.getTextOfLatestToast());
	}

	/** A camera that, like a device's, is busy in another app. */
	@Implements(Camera.class)
	public static class BusyCamera extends ShadowCamera {
		/**
		 * With Camera.open failing, the test expects the SupportInfo toast and calls
		 * surfaceDestroyed to check that teardown completes without a camera.
		 */
		@Implementation
		protected static Camera open() {
			throw new RuntimeException("Fail to connect to camera service");
		}
	}

	@Test
	@Config(shadows = BusyCamera.class)
	public void busyCameraTellsSoAndTheScreenStillCloses() throws Exception {
		open(0, false, 2, 2);
		surfaceChanged();
		assertEquals(recorder.getText(R.string.SupportInfo), ShadowToast.getTextOfLatestToast());
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(cv).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceDestroyed(holder);
		}
	}

	@Test
	public void draggedFigureSamplesItsNewPlace() throws Exception {
		open(0, false, 2, 2);
		surfaceChanged();
		// Dragging from display x 320 to 470 is 150 display pixels, or 200 preview columns at the
		// 640/480 scale. That moves the figure from columns 280 to 360 to columns 480 to 560,
		// which frame(470, 570, ...) covers and the old columns no longer do.
		touch(MotionEvent.ACTION_DOWN, 320, 180);
		touch(MotionEvent.ACTION_MOVE, 400, 180);
		touch(MotionEvent.ACTION_UP, 470, 180);

		frame(270, 370, 480, 100);
		settle();
		assertFalse(played(R.raw.perception));
		frame(470, 570, 480, 100);
		waitFor(() -> played(R.raw.perception));
	}

	@Test
	public void searchModeBeepsForEachFigureBeforeStart() throws Exception {
		open(1, false, 2, 2);
		surfaceChanged();

		// Columns 80 to 179 cover only the left figure near 128, which gives the perception sound
		// but not information1. Widening to 560 also covers the right figure near 512, which must
		// bring information1.
		frame(80, 180, 480, 100);
		waitFor(() -> played(R.raw.perception));
		assertFalse(played(R.raw.information1));
		frame(80, 560, 480, 100);
		waitFor(() -> played(R.raw.information1));
	}

	@Test
	public void startWithOneFigurePlaysTheMelodyAndCoversTheScreenInDarkMode() throws Exception {
		open(0, true, 2, 2);
		surfaceChanged();
		FrameLayout screen = ReflectionHelpers.getField(recorder, "mFrameLayout");
		int views = screen.getChildCount();
		// Starting relabels the button and adds one view over the screen in dark mode. After that,
		// a change under the figure plays melody01 and shows the perception toast instead of
		// playing the perception sound.
		startButton().performClick();

		assertEquals(recorder.getText(R.string.during_sensing), startButton().getText().toString());
		assertEquals(views + 1, screen.getChildCount());
		frame(270, 370, 480, 100);
		waitFor(() -> played(R.raw.melody01));
		waitFor(() -> recorder.getText(R.string.perception).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(played(R.raw.perception));
	}

	/** Left figure, then right: a pass from left to right. */
	private void passLeftToRight() throws Exception {
		startButton().performClick();
		frame(80, 180, 480, 100);
		// Waiting for lefthit and a cleared perceptionflag makes the second frame count as a
		// right-side hit after the left one. That frame keeps the left columns at 100 and adds the
		// right ones.
		waitFor(() -> ReflectionHelpers.getField(cv, "lefthit"));
		waitFor(() -> !(boolean) ReflectionHelpers.getField(cv, "perceptionflag"));
		frame(80, 560, 480, 100);
	}

	@Test
	public void passFromLeftToRightPlaysItsSound() throws Exception {
		open(1, false, 2, 2);
		surfaceChanged();
		passLeftToRight();
		waitFor(() -> played(R.raw.infor02));
		assertFalse(played(R.raw.infor01));
	}

	@Test
	public void passFromLeftToRightPlaysTheRecordedOutVoiceWhenChosen() throws Exception {
		// With OUT_VOICE on, the recorded out clip, at the same path the voice screen records to,
		// replaces infor02.
		RuntimeEnvironment.getApplication().getSharedPreferences("PreferencesFile", Context.MODE_PRIVATE)
				.edit().putBoolean("OUT_VOICE", true).commit();
		open(1, false, 2, 2);
		surfaceChanged();
		passLeftToRight();
		String out = recorder.getExternalFilesDir(Environment.DIRECTORY_DCIM).getPath()
				+ "/HumanSensor/Voice/out_voice.3gp";
		waitFor(() -> shadowOf(sounds).wasPathPlayed(out));
		assertFalse(played(R.raw.infor02));
	}

	@Test
	public void sensitivitiesSetTheShareAndTheSizeOfChangeThatCount() throws Exception {
		// At sensitivities 0 and 0, neither a change over only the top 120 of 480 rows nor a
		// full-height frame at brightness 40 may count; a full-height frame at 110 must.
		open(0, false, 0, 0);
		surfaceChanged();
		frame(270, 370, 120, 100);
		frame(270, 370, 480, 40);
		settle();
		assertFalse(played(R.raw.perception));
		frame(270, 370, 480, 110);
		waitFor(() -> played(R.raw.perception));
	}

	@Test
	public void highSensitivitiesCountSmallChangesInFewSamples() throws Exception {
		open(0, false, 4, 4);
		surfaceChanged();
		// At sensitivities 4 and 4, brightness 20 on only the top 120 rows is enough.
		frame(270, 370, 120, 20);
		waitFor(() -> played(R.raw.perception));
	}

	@Test
	public void leavingTheScreenEndsSensing() throws Exception {
		open(0, false, 2, 2);
		surfaceChanged();
		startButton().performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Pausing, stopping and destroying the screen after a start must end sensing, which shows
		// as the ended toast.
		controller.pause().stop().destroy();
		waitFor(() -> recorder.getText(R.string.ended).equals(ShadowToast.getTextOfLatestToast()));
	}
}
