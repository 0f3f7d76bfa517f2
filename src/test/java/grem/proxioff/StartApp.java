package grem.proxioff;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSensor;

/**
 * The start command (README): runs the app in its host, Robolectric, as a user does, and prints
 * what the main screen shows, whether MainService runs, and the app's log. Not a test: Surefire
 * runs it only when named, with mvn -B test -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	private ServiceController<MainService> service;

	/** Hands each service intent that the app started to MainService, as Android would. */
	private void runStartedServices(Application app) {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (service == null) service = Robolectric.buildService(MainService.class, intent).create();
			service.withIntent(intent).startCommand(0, 1);
		}
	}

	private static void printTexts(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text.length() > 0) out.append(text).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i), out);
		}
	}

	@Test
	public void start() {
		Application app = RuntimeEnvironment.getApplication();
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));

		ProxiOff screen = Robolectric.buildActivity(ProxiOff.class).setup().get();
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		// The user allows the runtime permissions; with autostart off the screen then sends stop.
		screen.onRequestPermissionsResult(1, new String[0], new int[0]);
		while (shadowOf(app).getNextStartedService() != null) { }

		// The user switches the service on and allows the device-admin request.
		screen.findViewById(R.id.tbtn3490).performClick();
		Intent adminRequest = shadowOf(app).getNextStartedActivity();
		Activity request = Robolectric.buildActivity(AdminRequestActivity.class, adminRequest).setup().get();
		DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
		shadowOf(dpm).setActiveAdmin(new ComponentName(app, DeviceAdminLock.class));
		shadowOf(request).receiveResult(shadowOf(request).getNextStartedActivity(), Activity.RESULT_OK, null);
		runStartedServices(app);
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		runStartedServices(app);

		StringBuilder out = new StringBuilder("== Screen: ").append(screen.getTitle()).append('\n');
		printTexts(screen.getWindow().getDecorView(), out);
		out.append("== MainService runs: ").append(MainService.serviceStarted == 1 ? "yes" : "no").append('\n');
		out.append("== Log:\n").append(IntLog.getStr());
		System.out.println(out);
	}
}
