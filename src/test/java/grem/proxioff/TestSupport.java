package grem.proxioff;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.security.Permission;
import java.time.Duration;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** Helpers shared by the tests. */
final class TestSupport {
	/** Thrown instead of ending the JVM where the app ends its process. */
	static final class ExitCalled extends SecurityException {
		ExitCalled() { super("process exit"); }
	}

	private TestSupport() {}

	/**
	 * The app keeps state in static fields for the life of its process; Robolectric keeps one
	 * class loader for many tests, so each test starts a new "process" by clearing them.
	 */
	static void newProcess() {
		for (Class<?> c : new Class<?>[] {MainService.class, WLFuncs.class, IntLog.class, AccessibilitySvc.class, ProxiOff.class}) {
			for (Field f : c.getDeclaredFields()) {
				int mod = f.getModifiers();
				if (!Modifier.isStatic(mod) || Modifier.isFinal(mod)) continue;
				try {
					f.setAccessible(true);
					Class<?> t = f.getType();
					Object zero = null;
					if (t == boolean.class) zero = Boolean.FALSE;
					else if (t == int.class) zero = 0;
					else if (t == long.class) zero = 0L;
					f.set(null, zero);
				} catch (ReflectiveOperationException e) {
					throw new AssertionError(e);
				}
			}
		}
		WakeAlarm.interval = 0;
	}

	/** Makes Runtime.exit throw ExitCalled until allowExit. */
	@SuppressWarnings("removal")
	static void blockExit() {
		System.setSecurityManager(new SecurityManager() {
			@Override public void checkPermission(Permission perm) {}
			@Override public void checkPermission(Permission perm, Object context) {}
			@Override public void checkExit(int status) { throw new ExitCalled(); }
		});
	}

	@SuppressWarnings("removal")
	static void allowExit() {
		System.setSecurityManager(null);
	}

	static SensorManager sensors() {
		return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
	}

	static Sensor addSensor(int type) {
		Sensor sensor = ShadowSensor.newInstance(type);
		shadowOf(sensors()).addSensor(sensor);
		return sensor;
	}

	private static long sensorTime = 1000000000L;

	/** Sends one reading to the listeners of that sensor, each with a new time stamp. */
	static void sense(Sensor sensor, float... values) {
		sensorTime += 50000000L;
		shadowOf(sensors()).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(sensorTime).build(), sensor);
	}

	/** Runs the main looper's timers for ms milliseconds. */
	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}
}
