/*
 * Runs MainService under Robolectric with fake proximity and accelerometer sensors, a controllable
 * screen state, and settings written to the "data" preferences before each start. Tests push
 * sensor events, broadcasts and start commands, then check the service's visible effects. These
 * are keyguard lock, wake locks, overlay windows, receiver enable states, alarms, notifications
 * and process kills. The order inside a test matters: settings are put first, start() commits them
 * and creates the service, and later commands reuse the same controller with a new start id. setUp
 * leaves the screen on, and tests that need it off call screen(false) before starting.
 */
package grem.proxioff;

import static grem.proxioff.TestSupport.idle;
import static grem.proxioff.TestSupport.sense;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.os.PowerManager;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import java.lang.reflect.Field;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {
	private Application app;
	private SharedPreferences.Editor data;
	private Sensor proxi;
	private Sensor accel;
	private ServiceController<MainService> controller;
	private MainService service;
	private int startId;

	@Before
	public void setUp() {
		TestSupport.newProcess();
		app = RuntimeEnvironment.getApplication();
		// One editor collects settings across a test; nothing reaches the preferences until
		// start() or an explicit commit.
		data = app.getSharedPreferences("data", Context.MODE_MULTI_PROCESS).edit();
		proxi = TestSupport.addSensor(Sensor.TYPE_PROXIMITY);
		shadowOf(proxi).setMaximumRange(5f);
		accel = TestSupport.addSensor(Sensor.TYPE_ACCELEROMETER);
		screen(true);
	}

	private void screen(boolean on) {
		Display display = ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Display state, isScreenOn and isInteractive are all set together, so the screen reads
		// the same whichever of them the service checks.
		shadowOf(display).setState(on ? Display.STATE_ON : Display.STATE_OFF);
		PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
		shadowOf(pm).setIsScreenOn(on);
		shadowOf(pm).setIsInteractive(on);
	}

	private void start(Intent intent) {
		// Settings are committed before the service is created, so it reads them from its first
		// command; each command gets a fresh start id.
		data.commit();
		controller = Robolectric.buildService(MainService.class, intent).create().startCommand(0, ++startId);
		service = controller.get();
	}

	private void command(String action) {
		// The intent goes to the already created service instance, not a new one.
		controller.withIntent(new Intent(action)).startCommand(0, ++startId);
	}

	/** Hands the service intents that the app started to the running service, as Android would. */
	private void deliverStartedServices() {
		Intent intent;
		// Drains every queued start in order, so commands started as side effects, such as from
		// CommandReceiver, reach the service.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			controller.withIntent(intent).startCommand(0, ++startId);
		}
	}

	private void broadcast(Intent intent) {
		app.sendBroadcast(intent);
		idle(0);
	}

	private boolean locked() {
		return ((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
	}

	private boolean listening(SensorEventListener listener) {
		// The null check covers a service whose proximity listener was never created, for example
		// with OffProxi unset.
		return listener != null && shadowOf(TestSupport.sensors()).hasListener(listener);
	}

	private List<View> windows() {
		return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
	}

	private int enabledSetting(Class<?> receiver) {
		return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, receiver));
	}

	private SharedPreferences serv() {
		return app.getSharedPreferences("serv", Context.MODE_PRIVATE);
	}

	private Notification notification() {
		// Id 3 is the id startSwitchesServiceOn expects for the foreground notification, which the
		// auto-off countdown also uses.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(3);
	}

	private PowerManager.WakeLock screenWakeLock() throws Exception {
		// The screen wake lock is read from WLFuncs' private static field, and its tag is asserted
		// so the test checks the right lock.
		Field field = WLFuncs.class.getDeclaredField("onWakeLock");
		field.setAccessible(true);
		PowerManager.WakeLock lock = (PowerManager.WakeLock) field.get(null);
		assertEquals("*WakeUp*", shadowOf(lock).getTag());
		return lock;
	}

	@Test
	public void startSwitchesServiceOn() {
		screen(false);
		start(new Intent("start"));

		assertEquals(1, serv().getInt("started", 0));
		assertEquals(1, MainService.serviceStarted);
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, enabledSetting(PhoneStateReceiver.class));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, enabledSetting(ACPowerReceiver.class));
		assertEquals(3, shadowOf(service).getLastForegroundNotificationId());
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		assertNotNull(shadowOf(am).peekNextScheduledAlarm());
	}

	@Test
	public void stopSwitchesServiceOffAndEndsProcess() {
		start(new Intent("start"));
		// stop ends the process, so exit is blocked around the command and always re-allowed in
		// finally.
		TestSupport.blockExit();
		try {
			command("stop");
		} finally {
			TestSupport.allowExit();
		}

		assertEquals(0, serv().getInt("started", 1));
		assertEquals(0, MainService.serviceStarted);
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, enabledSetting(PhoneStateReceiver.class));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, enabledSetting(ACPowerReceiver.class));
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void coveringSensorSwitchesScreenOff() {
		data.putInt("OffProxi", 1);
		start(new Intent("start"));

		sense(proxi, 0f);
		assertFalse("the first event only advances the stage", locked());
		sense(proxi, 0f);
		assertTrue(locked());
	}

	private void coverAndUncoverWithScreenOff() {
		// Covers the sensor twice with the screen off and OnProxi set, so the caller's next far
		// reading is the uncover.
		data.putInt("OnProxi", 1);
		screen(false);
		start(new Intent("start"));
		sense(proxi, 0f);
		sense(proxi, 0f);
	}

	@Test
	public void uncoveringSensorWakesScreenWithWakeLock() throws Exception {
		coverAndUncoverWithScreenOff();
		assertFalse(screenWakeLock().isHeld());
		sense(proxi, 5f);
		assertTrue(screenWakeLock().isHeld());
	}

	@Test
	public void storedBadMarkKeepsFirstWakeOnSideOff() throws Exception {
		// With SideDntOn and adaptiveSideDntOn set and a stored bad count of 1 in "serv", a
		// side-lying accelerometer reading after the uncover leaves the wake lock unheld.
		data.putInt("SideDntOn", 1).putInt("adaptiveSideDntOn", 1);
		serv().edit().putInt("SideDntOnAdaptiveBadCount", 1).commit();
		coverAndUncoverWithScreenOff();
		sense(proxi, 5f);
		sense(accel, 9f, 1f, 1f); // on its side
		assertFalse(screenWakeLock().isHeld());
	}

	@Test
	public void uncoveringSensorWakesScreenWithActivity() {
		data.putInt("wakeUpMethod", 1);
		coverAndUncoverWithScreenOff();
		assertNull(shadowOf(app).getNextStartedActivity());
		sense(proxi, 5f);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(WakeUpActivity.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void noTouchSwitchesScreenOffAfterDefaultFiveSeconds() {
		data.putInt("offNoTouch", 1);
		start(new Intent("start"));
		// 4900 ms is still short of the default 5 s, and 200 ms more crosses it.
		idle(4900);
		assertFalse(locked());
		idle(200);
		assertTrue(locked());
	}

	@Test
	public void lyingOnLeftSideSwitchesScreenOffAfterDelay() {
		data.putInt("OffAccelLeft", 1);
		start(new Intent("start"));
		idle(100);

		sense(accel, 9f, 1f, 1f); // first valid sample: stage 1, 500 ms stage timer
		idle(600);
		sense(accel, 9f, 1f, 1f); // seeds the low-pass filter
		sense(accel, 9f, 1f, 1f); // left side detected, off delay starts
		idle(900);
		assertFalse(locked());
		idle(200);
		assertTrue(locked());
	}

	private void lieFlatWithAutoOff() {
		// tableOffDelay 3 becomes the 3000 ms progress maximum checked below, and the angle
		// threshold is 2.
		data.putInt("TableOff", 1).putInt("autoOffNotifi", 1).putInt("tableOffDelay", 3);
		data.putFloat("tableAngelThreshold", 2f);
		start(new Intent("start"));
		idle(100);
		sense(accel, 0.5f, 0.5f, 9.8f);
		idle(2000); // the smoothed values settle, the countdown starts
	}

	@Test
	public void lyingFlatCountsDownInNotificationThenSwitchesOff() {
		lieFlatWithAutoOff();
		Notification countdown = notification();
		assertTrue(countdown.extras.getInt(Notification.EXTRA_PROGRESS) > 0);
		assertEquals(3000, countdown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		assertFalse(locked());

		// 2500 ms more takes the countdown that began during the 2000 ms settle past its 3000 ms
		// end.
		idle(2500);
		assertTrue(locked());
	}

	@Test
	public void autoOffNotificationClickStopsAutoOff() throws Exception {
		lieFlatWithAutoOff();
		// Sending the content intent only broadcasts; idle lets the receiver run, and the started
		// service commands are handed over after that.
		notification().contentIntent.send();
		idle(0);
		deliverStartedServices(); // CommandReceiver starts the service with "AutoOffNotifiClick"

		// 5000 ms is well past the 3000 ms delay, so the absent notification and unlocked keyguard
		// show the countdown was cancelled.
		idle(5000);
		assertNull(notification());
		assertFalse(locked());
	}

	private static Intent phoneState(String state) {
		return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
	}

	@Test
	public void ringingWithSensorCoveredDimsScreenUntilCallEnds() {
		data.putInt("OffProxi", 1).putInt("inRingProxiWL", 1);
		start(new Intent("start"));
		// 1100 ms of idling comes before the ringing broadcast; the call-end check below idles the
		// same 1100 ms before covering again.
		idle(1100); // the proximity listener settles

		broadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING)); // through PhoneReceiver_din
		sense(proxi, 0f);
		// While ringing with the sensor covered, "serv" records InCall 2 and one overlay window is
		// up instead of locking.
		assertEquals(2, serv().getInt("InCall", 0));
		assertEquals(1, windows().size());
		assertFalse(locked());

		// IDLE is sent as a start command here, not a broadcast.
		command("IDLE"); // as PhoneStateReceiver sends it
		sense(proxi, 5f);
		assertEquals(0, serv().getInt("InCall", 2));
		assertTrue(windows().isEmpty());

		idle(1100);
		sense(proxi, 0f); // out of the call, covering switches off again
		assertTrue(locked());
		assertTrue(windows().isEmpty());
	}

	@Test
	public void ringingAlarmPausesProximityUntilDone() {
		// With alrmDntStopOnIfClose, an alarm alert sets alarmInWork to 1 and drops the proximity
		// listener until ALARM_DONE restores both.
		data.putInt("OffProxi", 1).putInt("alrmDntStopOnIfClose", 1);
		start(new Intent("start"));
		assertTrue(listening(service.proxiEventListener));

		broadcast(new Intent("com.android.deskclock.ALARM_ALERT"));
		assertEquals(1, service.alarmInWork);
		assertFalse(listening(service.proxiEventListener));

		broadcast(new Intent("com.android.deskclock.ALARM_DONE"));
		assertEquals(0, service.alarmInWork);
		assertTrue(listening(service.proxiEventListener));
	}

	@Test
	public void reloadAppliesChangedSetting() {
		start(new Intent("start"));
		assertFalse(listening(service.proxiEventListener));

		// The setting is committed directly because reload reads it from the preferences, not from
		// start().
		data.putInt("OffProxi", 1).commit();
		command("reload");
		assertTrue(listening(service.proxiEventListener));
	}

	@Test
	public void bootStartsServiceWithProximityHeldOffForAMinute() {
		data.putInt("OffProxi", 1).putInt("proxiBootDelay", 1);
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Intent boot = shadowOf(app).getNextStartedService();
		assertEquals("BOOT", boot.getAction());

		start(boot);
		assertEquals(1, serv().getInt("started", 0));
		// With proxiBootDelay, the proximity listener is still absent at 59 s and present by 61 s
		// after the boot start.
		idle(59000);
		assertFalse(listening(service.proxiEventListener));
		idle(2000);
		assertTrue(listening(service.proxiEventListener));
	}

	@Test
	public void bootVibratesWhenSettingIsOn() {
		data.putInt("vibOnBootAndPowerOff", 1);
		start(new Intent("BOOT"));
		// The boot start vibrates for 50 ms when vibOnBootAndPowerOff is 1.
		assertEquals(50, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}

	@Test
	public void killPidCommandKillsThatProcess() {
		start(new Intent("start"));
		// The pid after "#" is split off as splitStr does in CoreTest, and that pid is the one
		// killed.
		command("killPID#4321");
		assertTrue(ShadowProcess.wasKilled(4321));
	}
}
