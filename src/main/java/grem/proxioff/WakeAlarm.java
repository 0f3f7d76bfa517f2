/*
 * Schedules wakeups that start MainService through two PendingIntents, which are told apart only
 * by request codes 2 and 22. When setExact can be found by reflection, both alarms fire once at
 * the same moment, and doReStart must be called after each wakeup to arm the next one. Otherwise a
 * single repeating alarm is set on the first intent. doStop cancels both intents. The interval is
 * a static value in milliseconds that callers set before starting.
 */
package grem.proxioff;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.lang.reflect.Method;

public class WakeAlarm extends ICBase {
    private Context appCont;
    private AlarmManager am;
    /**
     * Per instance, so doReStart does nothing on an instance that never ran doStart_wkp.
     */
    private boolean started;
    private static PendingIntent alarmPendingIntent;
	private static PendingIntent alarmPendingIntent2;
    /**
     * Stays null when the platform's AlarmManager has no setExact(int, long, PendingIntent), and
     * then doStart_wkp uses setRepeating instead.
     */
    static Method setExactMethod;

    /**
     * With an interval of 0 or less, doStart_wkp schedules nothing.
     */
    public static long interval = 0; // 0 by default

    @Override
    public void init() {
        Context mCont = getContext();
        appCont = mCont.getApplicationContext();
        am = (AlarmManager) appCont.getSystemService(Context.ALARM_SERVICE);
        try {
            setExactMethod = AlarmManager.class.getMethod("setExact", int.class, long.class,
                                                           PendingIntent.class);
        } catch (Exception e) {
            setExactMethod = null;
        }
    }

    public void doStop() { // 0 params
        started = false;
        // The PendingIntents are built lazily and kept in statics, so doStop can cancel them even
        // if no start happened on this instance.
        if(alarmPendingIntent == null) alarmPendingIntent = getPI();
        if(alarmPendingIntent2 == null) alarmPendingIntent2 = getPI2();
        am.cancel(alarmPendingIntent);
		am.cancel(alarmPendingIntent2);
    }

    public void doStart_wkp() { // 0 params
        if(interval > 0) {
            started = true;
            if(alarmPendingIntent == null) alarmPendingIntent = getPI();
            if(alarmPendingIntent2 == null) alarmPendingIntent2 = getPI2();
            if(setExactMethod == null) {
                // The first firing comes one interval from now and then repeats every interval,
                // for example every 60000 ms.
                am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+interval, interval, 
                                alarmPendingIntent);
            } else {
                setExact();
            }
        }
    }

    private void setExact() {
        if(setExactMethod != null) {
            try {
                long atm = System.currentTimeMillis()+interval;
                // Both alarms get the same trigger time, e.g. now + 60000 for an interval of
                // 60000. RTC_WAKEUP wakes a sleeping device, as setRepeating does.
                setExactMethod.invoke(am, AlarmManager.RTC_WAKEUP, atm, alarmPendingIntent2);
                setExactMethod.invoke(am, AlarmManager.RTC_WAKEUP, atm, alarmPendingIntent);
            } catch (Exception ex) {
                IntLog.add("!AlarmManager.setExact() exception:\n"+IntLog.getFirstExceptionTrace(ex));
            }
        }
    }

    /**
     * Exact alarms fire only once, so this must be called after each wakeup to keep the cycle
     * going; in setRepeating mode it also calls setExact, which returns at once because
     * setExactMethod is null.
     */
    public void doReStart() { // 0 params
        if(started) setExact();
    }

    private PendingIntent getPI() {
        Intent i = new Intent(appCont, MainService.class);
        try {
		    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		} catch(Exception e) {}
        // FLAG_UPDATE_CURRENT reuses any existing PendingIntent with this request code, so it is
        // the same one that cancel and schedule act on.
        return PendingIntent.getService(appCont, 2, i, PendingIntent.FLAG_UPDATE_CURRENT);
    }
	
	private PendingIntent getPI2() {
        Intent i2 = new Intent(appCont, MainService.class);
        try {
		    i2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		} catch(Exception e) {}
        // Request code 22 keeps this PendingIntent apart from the one with code 2, even though
        // both wrap the same MainService intent.
        return PendingIntent.getService(appCont, 22, i2, PendingIntent.FLAG_UPDATE_CURRENT);
    }
	
}
