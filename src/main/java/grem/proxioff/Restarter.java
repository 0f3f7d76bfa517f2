package grem.proxioff;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * The restart alarm that keeps the service alive: it starts MainService with no action
 * RESTART_INTERVAL ms ahead. MainService.onStartCommand re-arms it through doReStart on each such
 * start.
 */
public class Restarter extends ICBase {
	public static final long RESTART_INTERVAL = 60 * 1000;
	// WakeAlarm uses request codes 2 and 22 on an equal intent.
	private static final int REQUEST_CODE = 3;

	private AlarmManager am;
	private PendingIntent restartPendingIntent;
	private boolean started;

	@Override
	public void init() {
		Context appCont = getContext().getApplicationContext();
		am = (AlarmManager) appCont.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(appCont, MainService.class);
		restartPendingIntent = PendingIntent.getService(appCont, REQUEST_CODE, i, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	public void doStart() {
		started = true;
		am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + RESTART_INTERVAL, restartPendingIntent);
	}

	public void doStop() {
		started = false;
		am.cancel(restartPendingIntent);
	}

	/** Re-arms only between doStart and doStop. */
	public void doReStart() {
		if (started) doStart();
	}
}
