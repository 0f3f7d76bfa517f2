/*
 * Robolectric tests of angel_activity and proxi_test_activity. Sensor readings are pushed in
 * through TestSupport.sense and time is moved with idle. The checks read the shown text, the
 * result intent, the saved preference, the registered sensor listeners and the services started
 * from the application.
 */
package grem.proxioff;

import static grem.proxioff.TestSupport.idle;
import static grem.proxioff.TestSupport.sense;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The tilt-angle screen and the proximity test screen. The app's classes are instrumented so that
 * their System.currentTimeMillis follows the looper clock that idle() moves.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "grem.proxioff")
public class AngleAndProxiTestScreensTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The data preferences that the proximity screen saves to and that the autostart test writes
	 * to.
	 */
	private final SharedPreferences data = app.getSharedPreferences("data", Context.MODE_PRIVATE);

	@Before
	public void setUp() {
		TestSupport.newProcess();
	}

	// ---- angel_activity ----

	/** Opens the angle screen and holds the phone tilted by 30° (g·sin 30° on y) for 3 s. */
	private angel_activity tiltedBy30() {
		Sensor accel = TestSupport.addSensor(Sensor.TYPE_ACCELEROMETER);
		angel_activity a = Robolectric.buildActivity(angel_activity.class).setup().get();
		// One reading is pushed, then 3000 ms of looper time pass before the text is read.
		sense(accel, 0.1f, 4.9f, 8.5f);
		idle(3000);
		return a;
	}

	private static String angleText(angel_activity a) {
		return ((TextView) a.findViewById(R.id.tv5127)).getText().toString();
	}

	@Test
	public void angleIsShownInDegrees() {
		// 4.9 over g of about 9.8 is 0.5, the sine of 30 degrees, so the screen shows 30 followed
		// by the degree sign.
		assertEquals("30\u00B0", angleText(tiltedBy30()));
	}

	@Test
	public void fourQuickTapsShowTheGValue() {
		angel_activity a = tiltedBy30();
		// Four taps 200 ms apart add a second line holding the y reading, 4.9, under the angle.
		for (int i = 0; i < 4; i++) {
			a.findViewById(R.id.tv5127).performClick();
			idle(200);
		}
		String[] lines = angleText(a).split("\n");
		assertEquals("30\u00B0", lines[0]);
		assertEquals(4.9f, Float.parseFloat(lines[1]), 0.01f);
	}

	@Test
	public void okReturnsAngleAndG() {
		angel_activity a = tiltedBy30();
		a.findViewById(R.id.btn5176).performClick();
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		Intent result = shadowOf(a).getResultIntent();
		// The extras ang and g carry the shown angle and the y reading.
		assertEquals(30, result.getIntExtra("ang", 0));
		assertEquals(4.9f, result.getFloatExtra("g", 0f), 0.01f);
	}

	@Test
	public void backReturnsMinusOne() {
		angel_activity a = tiltedBy30();
		a.onBackPressed();
		assertTrue(a.isFinishing());
		Intent result = shadowOf(a).getResultIntent();
		// Back still sets a result, with -1 in both extras.
		assertEquals(-1, result.getIntExtra("ang", 0));
		assertEquals(-1f, result.getFloatExtra("g", 0f), 0f);
	}

	@Test
	public void leavingStopsMeasuringUntilResumed() {
		TestSupport.addSensor(Sensor.TYPE_ACCELEROMETER);
		ActivityController<angel_activity> screen = Robolectric.buildActivity(angel_activity.class).setup();
		screen.pause();
		// Pausing removes the accelerometer listener; resuming registers exactly one again, with
		// no duplicate.
		assertTrue(shadowOf(TestSupport.sensors()).getListeners().isEmpty());
		screen.resume();
		assertEquals(1, shadowOf(TestSupport.sensors()).getListeners().size());
	}

	// ---- proxi_test_activity ----

	private Sensor proximity() {
		Sensor proxi = TestSupport.addSensor(Sensor.TYPE_PROXIMITY);
		// 5 is the sensor's farthest reading, which coverFor400ms uses as uncovered and 0 as
		// covered.
		shadowOf(proxi).setMaximumRange(5f);
		return proxi;
	}

	private static String result(proxi_test_activity p) {
		return ((TextView) p.findViewById(R.id.tv5369)).getText().toString();
	}

	/** Covers the sensor, then uncovers it 400 ms later. */
	private static void coverFor400ms(Sensor proxi) {
		sense(proxi, 0f);
		idle(400);
		sense(proxi, 5f);
	}

	@Test
	public void distanceAndIntervalAreShown() {
		Sensor proxi = proximity();
		proxi_test_activity p = Robolectric.buildActivity(proxi_test_activity.class).setup().get();
		idle(600);
		sense(proxi, 0f);
		assertTrue(result(p), result(p).startsWith("Distance: 0.0\n"));
		idle(400);
		sense(proxi, 5f);
		// The second line reports the 400 ms of looper time that passed between the two readings.
		assertEquals("Distance: 5.0\nTime since previous change: 400 ms", result(p));
	}

	@Test
	public void saveStoresDoubleTapDelay() {
		Sensor proxi = proximity();
		proxi_test_activity p = Robolectric.buildActivity(proxi_test_activity.class).setup().get();
		idle(600);
		coverFor400ms(proxi);
		p.findViewById(R.id.btn5450).performClick();
		assertTrue(p.isFinishing());
		// The stored proxiDblTapDelay is expected to be 1000, while the reopened screen reports
		// the measured 400 ms.
		assertEquals(1000L, data.getLong("proxiDblTapDelay", 0));
		// Opened again, the screen shows the saved time.
		proxi_test_activity again = Robolectric.buildActivity(proxi_test_activity.class).setup().get();
		idle(600);
		assertTrue(result(again), result(again).endsWith(": 400 ms"));
	}

	@Test
	public void serviceIsStoppedWhileOpenWithAutostart() {
		// With autostart set to 1, opening the screen stops MainService with the action stop, and
		// clicking btn5371 and then pausing and stopping the screen starts it again with the
		// action start.
		data.edit().putInt("autostart", 1).commit();
		proximity();
		ActivityController<proxi_test_activity> c = Robolectric.buildActivity(proxi_test_activity.class).setup();
		Intent stop = shadowOf(app).getNextStartedService();
		assertEquals("stop", stop.getAction());
		assertEquals(MainService.class.getName(), stop.getComponent().getClassName());
		// Exactly one service intent is sent when the screen opens.
		assertNull(shadowOf(app).getNextStartedService());
		c.get().findViewById(R.id.btn5371).performClick();
		c.pause().stop();
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals("start", start.getAction());
		assertEquals(MainService.class.getName(), start.getComponent().getClassName());
	}

	@Test
	public void serviceIsLeftAloneWithoutAutostart() {
		proximity();
		ActivityController<proxi_test_activity> c = Robolectric.buildActivity(proxi_test_activity.class).setup();
		c.get().findViewById(R.id.btn5371).performClick();
		c.pause().stop();
		// Without autostart, no service intent is sent at any point.
		assertNull(shadowOf(app).getNextStartedService());
	}
}
