/*
 * Tests for the main screen. It restores its sensitivity spinners and mode radio buttons from the
 * shared preferences, asks for missing permissions and saves each change at once. It also starts
 * the recorder, help and voice screens for a result. open() idles the main looper after setup so
 * work posted while opening has run before any assertion. The preference keys MODE, SENSITIVITY1
 * and SENSITIVITY2 are also the extras handed to the recorder.
 */
package ralbevel.android.humansensor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class HumanSensorTest {

	/**
	 * Order matters: assertArrayEquals expects the screen to request the permissions in exactly
	 * this order.
	 */
	private static final String[] PERMISSIONS = {Manifest.permission.CAMERA,
			Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};

	private SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication()
				.getSharedPreferences(HumanSensor.PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
	}

	private HumanSensor open() {
		HumanSensor activity = Robolectric.buildActivity(HumanSensor.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void opensWithSavedSettingsAndAsksForMissingPermissions() {
		// The stored values are spinner positions and a mode index; MODE 1 is expected to check
		// radio2, the second button.
		prefs().edit().putInt("MODE", 1).putInt("SENSITIVITY1", 4).putInt("SENSITIVITY2", 0).commit();
		HumanSensor activity = open();

		assertEquals(4, ((Spinner) activity.findViewById(R.id.Spinner01)).getSelectedItemPosition());
		assertEquals(0, ((Spinner) activity.findViewById(R.id.Spinner02)).getSelectedItemPosition());
		assertTrue(((RadioButton) activity.findViewById(R.id.radio2)).isChecked());
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		// A fresh Robolectric app has none of the three permissions, so all of them are asked for
		// in one request with code 200.
		assertEquals(200, request.requestCode);
		assertArrayEquals(PERMISSIONS, request.requestedPermissions);
	}

	@Test
	public void asksNothingOnceEveryPermissionIsGranted() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
		assertNull(shadowOf(open()).getLastRequestedPermission());
	}

	@Test
	public void savesSpinnerAndRadioChoicesAtOnce() {
		HumanSensor activity = open();
		((Spinner) activity.findViewById(R.id.Spinner02)).setSelection(3);
		activity.findViewById(R.id.radio2).performClick();
		// Idling lets the spinner's selection listener, which Android notifies through the main
		// looper, run and save.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(3, prefs().getInt("SENSITIVITY2", -1));
		assertEquals(1, prefs().getInt("MODE", -1));
	}

	@Test
	public void startButtonOpensRecorderWithTheControlsSettings() throws Exception {
		HumanSensor activity = open();
		((Spinner) activity.findViewById(R.id.Spinner01)).setSelection(1);
		((Spinner) activity.findViewById(R.id.Spinner02)).setSelection(4);
		((CheckBox) activity.findViewById(R.id.CheckBox01)).setChecked(true);
		activity.findViewById(R.id.radio2).performClick();
		activity.findViewById(R.id.Button01).performClick();

		ShadowActivity.IntentForResult started = null;
		// The start is awaited by sleeping and polling for up to 10 seconds, without idling the
		// looper.
		for (long end = System.currentTimeMillis() + 10000; started == null && System.currentTimeMillis() < end; ) {
			Thread.sleep(20);
			started = shadowOf(activity).getNextStartedActivityForResult();
		}
		Intent intent = started.intent;
		assertEquals(Recorder.class.getName(), intent.getComponent().getClassName());
		// Each extra mirrors a control: spinner positions 1 and 4, the checked box as DARK, and
		// radio2 as MODE 1.
		assertEquals(1, intent.getIntExtra("SENSITIVITY1", -1));
		assertEquals(4, intent.getIntExtra("SENSITIVITY2", -1));
		assertTrue(intent.getBooleanExtra("DARK", false));
		assertEquals(1, intent.getIntExtra("MODE", -1));
	}

	@Test
	public void helpAndVoiceButtonsOpenTheirScreens() {
		HumanSensor activity = open();
		// getNextStartedActivityForResult hands out starts in order, so Help (code 0) must be
		// checked before the voice screen (code 1).
		activity.findViewById(R.id.Button02).performClick();
		assertStarted(activity, Help.class, 0);
		activity.findViewById(R.id.Button03).performClick();
		assertStarted(activity, AudioSet.class, 1);
	}

	private static void assertStarted(Activity activity, Class<?> screen, int requestCode) {
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(screen.getName(), started.intent.getComponent().getClassName());
		assertEquals(requestCode, started.requestCode);
	}
}
