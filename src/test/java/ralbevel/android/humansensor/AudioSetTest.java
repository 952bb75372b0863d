/*
 * Robolectric tests that drive the voice clip screen through its buttons, check box and radio
 * buttons, and read its private recorder and sound pool fields by reflection. Each test builds a
 * fresh activity with open(). Tests that record grant RECORD_AUDIO first, because a click without
 * it only asks for the permission. Clip paths come from voice(), and the per-clip use choices are
 * read back from the PreferencesFile preferences.
 */
package ralbevel.android.humansensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioSetTest {

	/**
	 * Path the screen records to and plays from: voice("in_voice.3gp") ends in
	 * /HumanSensor/Voice/in_voice.3gp under the app's external DCIM files directory.
	 */
	private static String voice(String name) {
		return RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DCIM)
				.getPath() + "/HumanSensor/Voice/" + name;
	}

	private static AudioSet open() {
		// setup() carries the activity through create, start and resume, so its views exist and
		// their listeners are set before a test clicks.
		return Robolectric.buildActivity(AudioSet.class).setup().get();
	}

	@Test
	public void recordButtonStartsAndStopsRecordingTheSelectedClip() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		AudioSet activity = open();
		Button record = activity.findViewById(R.id.in_button);
		Button play = activity.findViewById(R.id.in_listen);

		// The first click records the clip selected at opening, which the path check below expects
		// to be the in clip.
		record.performClick();
		// The recorder is read only after the click, since the no-permission test shows the field
		// stays null until recording starts.
		ShadowMediaRecorder recorder = shadowOf((MediaRecorder) ReflectionHelpers.getField(activity, "mRecorder"));
		assertEquals(voice("in_voice.3gp"), recorder.getOutputPath());
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
		assertEquals(activity.getText(R.string.in_stop), record.getText().toString());
		assertFalse(play.isEnabled());

		record.performClick();
		// STATE_RELEASED, not merely stopped, shows that the second click also released the
		// recorder.
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
		assertEquals(activity.getText(R.string.in_record), record.getText().toString());
		assertTrue(play.isEnabled());
	}

	/** A recorder that, like a device's, fails to stop when nothing was captured yet. */
	@Implements(MediaRecorder.class)
	public static class EmptyRecorder extends ShadowMediaRecorder {
		/**
		 * Throwing from stop sends the second click in the test below down the path where stopping
		 * fails.
		 */
		@Implementation
		@Override
		protected void stop() {
			throw new RuntimeException("stop failed");
		}
	}

	@Test
	@Config(shadows = EmptyRecorder.class)
	public void stopRightAfterStartReleasesTheRecorderAndResetsTheControls() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		AudioSet activity = open();
		Button record = activity.findViewById(R.id.in_button);
		record.performClick();
		ShadowMediaRecorder recorder = shadowOf((MediaRecorder) ReflectionHelpers.getField(activity, "mRecorder"));

		// Even though stop throws, the recorder must end up released and both controls must return
		// to their idle state.
		record.performClick();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
		assertEquals(activity.getText(R.string.in_record), record.getText().toString());
		assertTrue(activity.findViewById(R.id.in_listen).isEnabled());
	}

	@Test
	public void recordButtonWithoutPermissionAsksForItAndRecordsNothing() {
		// No permission is granted, so the click must request RECORD_AUDIO under request code 1
		// and create no recorder.
		AudioSet activity = open();
		activity.findViewById(R.id.in_button).performClick();

		assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
		assertEquals(Manifest.permission.RECORD_AUDIO,
				shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		assertNull(ReflectionHelpers.getField(activity, "mRecorder"));
	}

	@Test
	public void playButtonPlaysTheSelectedClip() throws Exception {
		AudioSet activity = open();
		activity.findViewById(R.id.in_listen).performClick();

		SoundPool pool = ReflectionHelpers.getField(activity, "soundpool");
		// Playback happens after the click returns. This polls for up to 10 seconds, idling the
		// main looper every 20 ms so posted work runs, until the shadow pool reports the clip's
		// path played.
		for (long end = System.currentTimeMillis() + 10000;
				!shadowOf(pool).wasPathPlayed(voice("in_voice.3gp")) && System.currentTimeMillis() < end; ) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(shadowOf(pool).wasPathPlayed(voice("in_voice.3gp")));
	}

	@Test
	public void outClipRelabelsTheControlsAndSavesOnlyItsOwnChoice() {
		SharedPreferences prefs = RuntimeEnvironment.getApplication()
				.getSharedPreferences("PreferencesFile", Context.MODE_PRIVATE);
		// commit() writes synchronously, so the in clip's choice is stored before the activity
		// reads it while opening.
		prefs.edit().putBoolean("IN_VOICE", true).commit();
		AudioSet activity = open();
		CheckBox use = activity.findViewById(R.id.CheckBox01);
		assertTrue(use.isChecked());

		// radio2 selects the out clip: the labels switch to the out texts and the check box shows
		// the out clip's own choice, which is unset.
		activity.findViewById(R.id.radio2).performClick();
		assertEquals(activity.getText(R.string.out_record),
				((Button) activity.findViewById(R.id.in_button)).getText().toString());
		assertEquals(activity.getText(R.string.out_play),
				((Button) activity.findViewById(R.id.in_listen)).getText().toString());
		assertEquals(activity.getText(R.string.out_record_use), use.getText().toString());
		assertFalse(use.isChecked());

		// Checking the box stores OUT_VOICE and leaves IN_VOICE as it was, so each clip keeps its
		// choice under its own key.
		use.performClick();
		assertTrue(prefs.getBoolean("OUT_VOICE", false));
		assertTrue(prefs.getBoolean("IN_VOICE", false));
	}
}
