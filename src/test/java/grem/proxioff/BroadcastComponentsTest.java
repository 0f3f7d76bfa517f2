/*
 * Drives the screen, shutdown, alarm and phone receiver components under Robolectric, with a
 * ContextWrapper owner whose event methods append a name to a list. setUp binds each component to
 * the owner with its own id. Each test registers them all, then either counts the application's
 * registered receivers per action or sends broadcasts and compares the recorded event sequence.
 * Each owner handler name ends in the id of the component that calls it, so onAlarm_3 belongs to
 * the AlarmReceiver given id 3.
 */
package grem.proxioff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContextWrapper;
import android.content.Intent;
import android.telephony.TelephonyManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/** ScreenReceiver, ShutdownReceiver, AlarmReceiver and PhoneReceiver_din on an owner that records events. */
@RunWith(RobolectricTestRunner.class)
public class BroadcastComponentsTest {
	/**
	 * The alarm action is used twice: registered() counts receivers for it, and
	 * broadcastsMapToEvents sends it.
	 */
	private static final String ALARM_ALERT = "com.android.deskclock.ALARM_ALERT";

	/**
	 * Handler suffixes must match the ids set in setUp, since callEvent looks up the event name
	 * plus that id (see CoreTest); a mismatched name silently records nothing.
	 */
	public static class Owner extends ContextWrapper {
		final List<String> events = new ArrayList<>();

		public Owner() {
			super(RuntimeEnvironment.getApplication());
		}

		public void onScreenOn_1(Memory m) { events.add("screenOn"); }
		public void onScreenOff_1(Memory m) { events.add("screenOff"); }
		public void onShutdown_2(Memory m) { events.add("shutdown"); }
		/**
		 * The event carries the Memory's int, and the expected list shows 1 for ALARM_ALERT and 0
		 * for snooze, dismiss and done.
		 */
		public void onAlarm_3(Memory m) { events.add("alarm" + m.readInt()); }
		public void onRing_4(Memory m) { events.add("ring"); }
		public void onOffHook_4(Memory m) { events.add("offHook"); }
		public void onIdle_4(Memory m) { events.add("idle"); }
		public void onOutgoing_4(Memory m) { events.add("outgoing"); }
	}

	private Owner owner;
	private ScreenReceiver screen;
	private ShutdownReceiver shutdown;
	private AlarmReceiver alarm;
	private PhoneReceiver_din phone;

	/**
	 * Context and id are set before init, so init already runs with the owner and id in place.
	 */
	private <T extends ICBase> T component(T c, int id) {
		c.setContext(owner);
		c.setId(id);
		c.init();
		return c;
	}

	@Before
	public void setUp() {
		owner = new Owner();
		screen = component(new ScreenReceiver(), 1);
		shutdown = component(new ShutdownReceiver(), 2);
		alarm = component(new AlarmReceiver(), 3);
		phone = component(new PhoneReceiver_din(), 4);
	}

	private void createAll() {
		screen.CreateReciver();
		shutdown.CreateReciver();
		alarm.CreateReciver();
		phone.CreateReceiver();
	}

	private void destroyAll() {
		screen.DestroyReciver();
		shutdown.DestroyReciver();
		alarm.DestroyReciver();
		phone.DestroyReceiver();
	}

	/** The receivers registered for each action, in order: screen, shutdown, alarm, outgoing call. */
	private List<Integer> registered() {
		String[] actions = {Intent.ACTION_SCREEN_OFF, Intent.ACTION_SHUTDOWN, ALARM_ALERT, Intent.ACTION_NEW_OUTGOING_CALL};
		List<Integer> counts = new ArrayList<>();
		for (String action : actions) {
			int n = 0;
			// Every registered receiver is scanned, so a receiver registered twice for an action
			// would count as 2 and fail the all-ones check.
			for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
				if (w.intentFilter.hasAction(action)) n++;
			}
			counts.add(n);
		}
		return counts;
	}

	private void send(Intent intent) {
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		// Idling after sending lets delivery run before the caller looks at owner.events.
		TestSupport.idle(0);
	}

	@Test
	public void registerOnceHoweverOftenCreatedAndUnregisterOnDestroy() {
		createAll();
		// Creating a second time must not add a second registration: each action still counts 1.
		createAll();
		assertEquals(Arrays.asList(1, 1, 1, 1), registered());

		destroyAll();
		assertEquals(Arrays.asList(0, 0, 0, 0), registered());
		// A second destroy on receivers already unregistered must not throw, and afterwards a
		// screen-off broadcast reaches no handler.
		destroyAll();
		send(new Intent(Intent.ACTION_SCREEN_OFF));
		assertTrue(owner.events.isEmpty());
	}

	@Test
	public void broadcastsMapToEvents() {
		createAll();
		send(new Intent(Intent.ACTION_SCREEN_ON));
		send(new Intent(Intent.ACTION_SCREEN_OFF));
		send(new Intent(Intent.ACTION_SHUTDOWN));
		send(new Intent(ALARM_ALERT));
		send(new Intent("com.android.deskclock.ALARM_SNOOZE"));
		send(new Intent("com.android.deskclock.ALARM_DISMISS"));
		send(new Intent("com.android.deskclock.ALARM_DONE"));
		// Each phone-state extra is sent on its own broadcast, giving ring, offHook and idle in
		// that order.
		for (String state : new String[] {TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_IDLE}) {
			send(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
		}
		send(new Intent(Intent.ACTION_NEW_OUTGOING_CALL));

		assertEquals(Arrays.asList("screenOn", "screenOff", "shutdown", "alarm1", "alarm0", "alarm0", "alarm0",
				"ring", "offHook", "idle", "outgoing"), owner.events);
	}
}
