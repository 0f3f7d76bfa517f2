/*
 * Opens debug_activity under Robolectric and checks that it shows live proximity and accelerometer
 * readings, saves its check boxes and seek bar to the "data" preferences, asks MainService to
 * reload when autostart is set, unregisters its sensor listeners on destroy, and shows and clears
 * a crash recorded by MyUncaughtExceptionHandler. Sensor values are pushed through
 * TestSupport.sense and read back from the screen's text views. Stored values are checked by
 * reopening a fresh screen.
 */
package grem.proxioff;

import static grem.proxioff.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DebugScreenTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Settings the screen writes and reads live in "data"; the crash handler's record lives in
	 * "uncaught_exeption".
	 */
	private final SharedPreferences data = app.getSharedPreferences("data", Context.MODE_PRIVATE);
	private final SharedPreferences crash = app.getSharedPreferences("uncaught_exeption", Context.MODE_PRIVATE);

	@Before
	public void setUp() {
		TestSupport.newProcess();
	}

	private static debug_activity open() {
		// setup() runs the activity through create, start and resume, so views and sensor
		// listeners exist when this returns.
		return Robolectric.buildActivity(debug_activity.class).setup().get();
	}

	private static String text(debug_activity d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	/** Moves the seek bar the way a user does (fromUser = true). */
	private static void slide(SeekBar bar, int progress) {
		// A plain setProgress would report fromUser as false; the accessibility set-progress
		// action goes through the user path instead, and the assert fails if the bar refuses it.
		Bundle args = new Bundle();
		args.putFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE, progress);
		assertTrue(bar.performAccessibilityAction(android.R.id.accessibilityActionSetProgress, args));
	}

	@Test
	public void liveSensorReadingsAreShown() {
		Sensor proxi = TestSupport.addSensor(Sensor.TYPE_PROXIMITY);
		// With a maximum range of 5, a reading of 0 is shown as near and a reading of 5 as far.
		shadowOf(proxi).setMaximumRange(5f);
		Sensor accel = TestSupport.addSensor(Sensor.TYPE_ACCELEROMETER);
		debug_activity d = open();
		TestSupport.sense(proxi, 0f);
		assertEquals("proximity distance: 0.0 (near)", text(d, R.id.tv4204));
		TestSupport.sense(proxi, 5f);
		assertEquals("proximity distance: 5.0 (far)", text(d, R.id.tv4204));
		TestSupport.sense(accel, 1f, 2f, 9f);
		assertEquals("accel X: 1.0", text(d, R.id.tv4228));
		assertEquals("accel Y: 2.0", text(d, R.id.tv4230));
		assertEquals("accel Z: 9.0", text(d, R.id.tv4245));
	}

	@Test
	public void checkBoxIsSavedAndReloadsServiceWithAutostart() {
		data.edit().putInt("autostart", 1).commit();
		debug_activity d = open();
		// Idling 600 ms before the check gives any delayed reload time to show up, so the null
		// really means opening sent nothing.
		idle(600);
		assertNull("opening the screen sends no reload", shadowOf(app).getNextStartedService());
		d.findViewById(R.id.chk4353).performClick();
		assertEquals(1, data.getInt("wakeAlarm", 0));
		// The reload is only looked for after another 600 ms, so a reload sent after a delay is
		// still seen.
		idle(600);
		Intent reload = shadowOf(app).getNextStartedService();
		assertEquals("reload", reload.getAction());
		assertEquals(MainService.class.getName(), reload.getComponent().getClassName());
	}

	@Test
	public void inCallFixBoxShowsStoredValue() {
		debug_activity d = open();
		d.findViewById(R.id.chk4467).performClick();
		assertEquals(1, data.getInt("inCallProxiFix", 0));
		// A freshly opened screen must show the box ticked, read back from the stored 1.
		assertTrue(((CheckBox) open().findViewById(R.id.chk4467)).isChecked());
	}

	@Test
	public void destroySwitchesSensorsOff() {
		TestSupport.addSensor(Sensor.TYPE_PROXIMITY);
		TestSupport.addSensor(Sensor.TYPE_ACCELEROMETER);
		ActivityController<debug_activity> screen = Robolectric.buildActivity(debug_activity.class).setup();
		// One listener per sensor is expected while the screen is up, and none after destroy.
		assertEquals(2, shadowOf(TestSupport.sensors()).getListeners().size());
		screen.pause().stop().destroy();
		assertTrue(shadowOf(TestSupport.sensors()).getListeners().isEmpty());
	}

	@Test
	public void wakeAlarmSeekBarStoresSecondsThenMinutes() {
		debug_activity d = open();
		SeekBar bar = (SeekBar) d.findViewById(R.id.sbar4365);
		// Worked values from this test: progress 3 stores 4000 ms and shows "4"; progress 12
		// stores 180000 ms and shows "180". Reopening turns the stored 180000 back into progress
		// 12.
		slide(bar, 3);
		assertEquals(4000, data.getInt("wakeAlarmInterval", 0));
		assertEquals("4", text(d, R.id.tv4373));
		slide(bar, 12);
		assertEquals(180000, data.getInt("wakeAlarmInterval", 0));
		assertEquals("180", text(d, R.id.tv4373));
		debug_activity again = open();
		assertEquals(12, ((SeekBar) again.findViewById(R.id.sbar4365)).getProgress());
		assertEquals("180", text(again, R.id.tv4373));
	}

	@Test
	public void restartCounterIsShownAndReset() {
		data.edit().putInt("debugRestartCount", 7).commit();
		debug_activity d = open();
		assertEquals("restarts: 7", text(d, R.id.tv4263));
		// The reset button sets both the shown count and the stored debugRestartCount to 0.
		d.findViewById(R.id.btn4269).performClick();
		assertEquals("restarts: 0", text(d, R.id.tv4263));
		assertEquals(0, data.getInt("debugRestartCount", -1));
	}

	@Test
	public void recordedCrashIsShownAndCleared() {
		Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
		// A no-op default handler is installed around the call and the old one restored in
		// finally, so the recorded exception cannot end the test thread through the default
		// handler.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> {});
		try {
			new MyUncaughtExceptionHandler(app).uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(old);
		}

		debug_activity d = open();
		View viewer = d.findViewById(R.id.btn4395);
		assertEquals(View.VISIBLE, viewer.getVisibility());
		// After the screen opens, no lastExeption key is left; after clear, no lastViewedExeption
		// key is left either.
		assertFalse(crash.contains("lastExeption"));
		viewer.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String message = shadowOf(dialog).getMessage().toString();
		assertTrue(message, message.contains("IllegalStateException: boom"));
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick(); // "clear"
		// Short idling lets the clear run before the viewer button is checked for GONE.
		idle(10);
		assertEquals(View.GONE, viewer.getVisibility());
		assertFalse(crash.contains("lastViewedExeption"));
	}
}
