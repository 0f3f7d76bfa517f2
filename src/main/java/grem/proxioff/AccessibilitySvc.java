package grem.proxioff;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

/**
 * While connected, the touch hooks put their windows up as accessibility overlays of this service,
 * and MainService is told when that starts and ends. With showForegroundApp on, the package of each
 * window that comes to the front goes to IntLog.
 */
public class AccessibilitySvc extends AccessibilityService {
	public static boolean overlayEnabled;
	public static AccessibilitySvc instance;
	private static int showForegroundApp;

	public static void setShowForegroundApp(int show) {
		showForegroundApp = show;
	}

	private static boolean serviceRuns() {
		return MainService.service != null && MainService.serviceStarted == 1;
	}

	@Override
	protected void onServiceConnected() {
		super.onServiceConnected();
		instance = this;
		overlayEnabled = true;
		if (serviceRuns()) MainService.service.onAccessibilityEnableOverlay();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		overlayEnabled = false;
		instance = null;
		if (serviceRuns()) MainService.service.onAccessibilityDissableOverlay();
		return super.onUnbind(intent);
	}

	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
		if (showForegroundApp == 1 && event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
				&& event.getPackageName() != null) {
			IntLog.add("Foreground app: " + event.getPackageName());
		}
	}

	@Override
	public void onInterrupt() {
	}
}
