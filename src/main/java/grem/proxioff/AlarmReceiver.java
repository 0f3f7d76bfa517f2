package grem.proxioff;

import android.content.Intent;
import android.content.IntentFilter;

/**
 * Hears the clock app's alarm: fires onAlarm with 1 when an alarm starts ringing, and with 0 when
 * it is done, snoozed or dismissed.
 */
public class AlarmReceiver extends BroadcastComponent {
	private static final String ALARM_ALERT = "com.android.deskclock.ALARM_ALERT";
	private static final String ALARM_DONE = "com.android.deskclock.ALARM_DONE";
	private static final String ALARM_SNOOZE = "com.android.deskclock.ALARM_SNOOZE";
	private static final String ALARM_DISMISS = "com.android.deskclock.ALARM_DISMISS";

	@Override
	protected IntentFilter getFilter() {
		IntentFilter filter = new IntentFilter(ALARM_ALERT);
		filter.addAction(ALARM_DONE);
		filter.addAction(ALARM_SNOOZE);
		filter.addAction(ALARM_DISMISS);
		return filter;
	}

	@Override
	protected void onBroadcast(Intent intent) {
		callEvent("onAlarm", new Memory().setValue(ALARM_ALERT.equals(intent.getAction()) ? 1 : 0));
	}
}
