/*
 * Robolectric tests of AccessibilitySvc. One starts MainService with the no-touch option and a
 * proximity sensor, connects the service, and checks that a window of type
 * TYPE_ACCESSIBILITY_OVERLAY appears and that none is left after unbind. The other feeds events
 * straight into onAccessibilityEvent and reads IntLog.
 */
package grem.proxioff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.provider.Settings;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import java.lang.reflect.Method;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class AccessibilitySvcTest {
	private Application app;
	private ServiceController<AccessibilitySvc> controller;

	@Before
	public void setUp() {
		TestSupport.newProcess();
		app = RuntimeEnvironment.getApplication();
		// Only create is called here; onServiceConnected is protected, so connect() reaches it
		// through reflection.
		controller = Robolectric.buildService(AccessibilitySvc.class).create();
	}

	private void connect() throws Exception {
		Method connected = AccessibilitySvc.class.getDeclaredMethod("onServiceConnected");
		connected.setAccessible(true);
		connected.invoke(controller.get());
	}

	private List<View> windows() {
		// Lists the views held by the shadow of the application's window manager, where the hook
		// window is expected to appear.
		return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
	}

	@Test
	public void connectPutsTouchHookUpAsOverlayOfRunningServiceAndUnbindTakesItDown() throws Exception {
		// The accessibility service is enabled in the settings but not yet connected.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
				"grem.proxioff/grem.proxioff.AccessibilitySvc");
		// offNoTouch set to 1 with an interval of 600000 ms is the setting under which the running
		// service is expected to put up a touch hook once the overlay is enabled.
		app.getSharedPreferences("data", Context.MODE_MULTI_PROCESS).edit()
				.putInt("offNoTouch", 1).putInt("offNoTouchInterval", 600000).commit();
		TestSupport.addSensor(Sensor.TYPE_PROXIMITY);
		// The display is reported as on before MainService is started with the action start.
		shadowOf(((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()).setState(Display.STATE_ON);
		Robolectric.buildService(MainService.class, new Intent("start")).create().startCommand(0, 1);
		// With MainService running but the accessibility service not yet connected, no window is
		// up.
		assertTrue(windows().isEmpty());

		connect();
		assertTrue(AccessibilitySvc.overlayEnabled);
		assertEquals(1, windows().size());
		WindowManager.LayoutParams lp = (WindowManager.LayoutParams) windows().get(0).getLayoutParams();
		assertEquals(WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY, lp.type);

		// unbind goes through onUnbind, which clears overlayEnabled and tells MainService that the
		// overlay is gone before the window count is checked.
		controller.unbind();
		assertFalse(AccessibilitySvc.overlayEnabled);
		assertTrue(windows().isEmpty());
	}

	@Test
	public void showForegroundAppLogsPackageOfEachNewWindow() {
		// Only the window-state event may be logged; the click event's package must not appear in
		// IntLog.
		AccessibilitySvc.setShowForegroundApp(1);
		AccessibilityEvent window = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
		window.setPackageName("com.example.clock");
		AccessibilityEvent click = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_CLICKED);
		click.setPackageName("com.example.other");
		controller.get().onAccessibilityEvent(window);
		controller.get().onAccessibilityEvent(click);

		assertTrue(IntLog.getStr().contains("Foreground app: com.example.clock"));
		assertFalse(IntLog.getStr().contains("com.example.other"));
	}
}
