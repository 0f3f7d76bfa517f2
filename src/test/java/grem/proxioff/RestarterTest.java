/*
 * Checks that Restarter arms a one-shot alarm 60 seconds ahead that starts MainService with no
 * action, that this alarm sits beside WakeAlarm's wake-up alarms and is cancelled alone, and that
 * re-arming only happens while started. Before each test, setUp clears the app's static state,
 * binds a fresh Restarter to the Robolectric application with id 2606 and calls init. The shadow
 * alarm manager records every scheduled alarm so the tests can inspect it.
 */
package grem.proxioff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPendingIntent;

@RunWith(RobolectricTestRunner.class)
public class RestarterTest {
	private Application app;
	private ShadowAlarmManager alarms;
	private Restarter restarter;

	@Before
	public void setUp() {
		// Resets static fields left by earlier tests in the shared class loader; it has to run
		// before init, or init would see stale state.
		TestSupport.newProcess();
		app = RuntimeEnvironment.getApplication();
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		restarter = new Restarter();
		restarter.setContext(app);
		restarter.setId(2606);
		restarter.init();
	}

	@Test
	public void doStartArmsAlarmThatStartsServiceWithoutAction() {
		restarter.doStart();

		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// ELAPSED_REALTIME does not wake a sleeping device, unlike the RTC_WAKEUP alarms checked
		// in the next test.
		assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.getType());
		// The clock has not moved since doStart, so the trigger must equal now plus exactly 60000
		// ms.
		assertEquals(SystemClock.elapsedRealtime() + 60000, alarm.getTriggerAtMs());
		ShadowPendingIntent pi = shadowOf(alarm.operation);
		assertTrue(pi.isServiceIntent());
		Intent intent = pi.getSavedIntent();
		assertEquals(MainService.class.getName(), intent.getComponent().getClassName());
		assertNull(intent.getAction());
	}

	@Test
	public void restartAlarmIsDistinctFromWakeAlarms() {
		WakeAlarm wakeAlarm = new WakeAlarm();
		wakeAlarm.setContext(app);
		wakeAlarm.init();
		// The interval is set after init and before doStart_wkp, which then arms two alarms, as
		// the next assertion expects.
		WakeAlarm.interval = 5000;
		wakeAlarm.doStart_wkp();
		assertEquals(2, alarms.getScheduledAlarms().size());
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			assertEquals("wake alarms wake a sleeping device", AlarmManager.RTC_WAKEUP, alarm.getType());
		}

		restarter.doStart();
		assertEquals(3, alarms.getScheduledAlarms().size());
		// Only the restarter's alarm goes, leaving 2, so its PendingIntent must not match either
		// wake alarm's.
		restarter.doStop();
		assertEquals(2, alarms.getScheduledAlarms().size());
	}

	@Test
	public void doReStartReArmsOnlyBetweenStartAndStop() {
		// Before doStart, doReStart schedules nothing.
		restarter.doReStart();
		assertTrue(alarms.getScheduledAlarms().isEmpty());

		restarter.doStart();
		TestSupport.idle(10000);
		restarter.doReStart();
		assertEquals(1, alarms.getScheduledAlarms().size());
		// After 10000 ms idle the alarm is replaced, not added: one alarm remains, now due 60000
		// ms after the new time.
		assertEquals(SystemClock.elapsedRealtime() + 60000, alarms.peekNextScheduledAlarm().getTriggerAtMs());

		restarter.doStop();
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		restarter.doReStart();
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}
}
