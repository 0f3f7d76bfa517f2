/*
 * Keeps the app's wake locks and offers paired start/stop methods for each one, plus status
 * queries. init must run on an instance before its other methods are used, since it fills in pm
 * and dpm and creates any lock that is still null. Each start does nothing if its lock could not
 * be created or is already marked held, and each stop releases only when its flag is set. Status
 * results go into one static Memory object that every query overwrites, so callers must read a
 * value before making the next query. doOff locks the device through DevicePolicyManager instead
 * of through a wake lock.
 */
package grem.proxioff;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.os.PowerManager;

/**
 * Wake locks are static and so shared by every instance. Each is created once with reference
 * counting off, so a single release undoes any number of acquires. The held flags keep acquire and
 * release strictly paired; the two timed locks, which the system drops after 30 s, are also asked
 * whether they are still held.
 */
public class WLFuncs extends ICBase {
    private static PowerManager.WakeLock onWakeLock;
    private static PowerManager.WakeLock partWakeLock;
    private static PowerManager.WakeLock partWakeLock2;
	private static PowerManager.WakeLock partWakeLock3;
	private static PowerManager.WakeLock partWakeLock4;
    private static PowerManager.WakeLock screenWakeLock;
	private static PowerManager.WakeLock proxiWakeLock;
    private static boolean onWakeLockHeld = false;
    private static boolean partWakeLockHeld = false;
    private static boolean partWakeLockHeld2 = false;
	private static boolean partWakeLockHeld3 = false;
	private static boolean partWakeLockHeld4 = false;
    private static boolean screenWakeLockHeld = false;
	private static boolean proxiWakeLockHeld = false;

    /**
     * One instance shared by all callers; onWLsuccess, partWLsuccess and isAnyWL write into it and
     * return the same reference.
     */
    private static final Memory result = new Memory();
    private Context mCont;
    private Context appCont;
    private PowerManager pm;
	private DevicePolicyManager dpm;

    /**
     * Wake lock level passed to newWakeLock in place of a named PowerManager constant; if the
     * platform rejects it, creation throws and proxiWakeLock stays null, which makes the proxi
     * start and stop calls do nothing.
     */
    private static final int PROXIMITY_SCREEN_OFF_WAKE_LOCK = 32;

    /**
     * Failure entries start with "!" and carry only the first stack trace line from
     * IntLog.getFirstExceptionTrace.
     */
    private void logCntCreateWL(String msg, Exception ex) {
        IntLog.add("!Can`t create "+msg+":\n"+IntLog.getFirstExceptionTrace(ex));
    }

    @Override
    public void init() {
        mCont = getContext();
        appCont = mCont.getApplicationContext();
		dpm = (DevicePolicyManager) mCont.getSystemService(Context.DEVICE_POLICY_SERVICE);
		pm = (PowerManager) mCont.getSystemService(Context.POWER_SERVICE);

        // Each lock is created only while its static is still null, so it survives across
        // instances and init can be repeated without making duplicates.
        if(onWakeLock == null) {
            try {
                // ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire time, and ON_AFTER_RELEASE
                // keeps it lit briefly after release.
                onWakeLock = pm.newWakeLock(
                    PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
                    "*WakeUp*");
                onWakeLock.setReferenceCounted(false);
            } catch (Exception e) {
                logCntCreateWL("FULL_WAKE_LOCK", e);
                onWakeLock = null;
            }
        }

        if(partWakeLock == null) {
            try {
                partWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "*Temp*");
                partWakeLock.setReferenceCounted(false);
            } catch (Exception e) {
                logCntCreateWL("PARTIAL_WAKE_LOCK", e);
                partWakeLock = null;
            }
        }
        // Unlike the other locks, a failure to create the three extra partial locks is not logged;
        // the lock simply stays null.
        if(partWakeLock2 == null) {
            try {
                partWakeLock2 = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "*Temp2*");
                partWakeLock2.setReferenceCounted(false);
            } catch (Exception e) {
                partWakeLock2 = null;
            }
        }
        if(partWakeLock3 == null) {
            try {
                partWakeLock3 = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "*Temp3*");
                partWakeLock3.setReferenceCounted(false);
            } catch (Exception e) {
                partWakeLock3 = null;
            }
        }
        if(partWakeLock4 == null) {
            try {
                partWakeLock4 = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "*Temp4*");
                partWakeLock4.setReferenceCounted(false);
            } catch (Exception e) {
                partWakeLock4 = null;
            }
        }

        if(screenWakeLock == null) {
            try {
                screenWakeLock = pm.newWakeLock(
                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
                    "*ResetScrTimout*");
                screenWakeLock.setReferenceCounted(false);
            } catch (Exception e) {
                logCntCreateWL("SCREEN_BRIGHT_WAKE_LOCK", e);
                screenWakeLock = null;
            }
        }

        if(proxiWakeLock == null) {
            try {
                proxiWakeLock = pm.newWakeLock(PROXIMITY_SCREEN_OFF_WAKE_LOCK, "*proxiWL*");
                proxiWakeLock.setReferenceCounted(false);
            } catch (Exception e) {
                logCntCreateWL("PROXIMITY_SCREEN_OFF_WAKE_LOCK", e);
                proxiWakeLock = null;
            }
        }

    }

    /**
     * lockNow succeeds only while DeviceAdminLock is an active admin; otherwise it throws
     * SecurityException, and this method only logs the exception's cause.
     */
    public void doOff() {
        try {
            IntLog.add("lockNow()");
			dpm.lockNow();
        } catch (Exception ex) {
            IntLog.add("PowerManager.lockNow() exception. Cause: "+ex.getCause());
        }
    }

    public void startOnWakeLock() { // 0 params
        // Checks isHeld() rather than the flag, so a lock whose 30 s timeout has expired can be
        // taken again while onWakeLockHeld is still true.
        if((onWakeLock != null) && !onWakeLock.isHeld()) {
            IntLog.add("startOnWakeLock()");
            // The timeout is 30 * 1000 = 30000 ms, after which the system releases the lock
            // without calling stop.
            onWakeLock.acquire(30*1000);
			onWakeLockHeld = true;
            IntLog.add("On Wake Lock acquired");
        }
    }
    public void stopOnWakeLock() { // 0 params
        if((onWakeLock != null) && onWakeLockHeld) {
            IntLog.add("stopOnWakeLock()");
            onWakeLock.release();
            onWakeLockHeld = false;
        }
    }
    public Memory onWLsuccess() { // 0 params
        // 1 only while the lock is still held; the system drops it after its 30 s timeout.
        result.setValue((onWakeLockHeld && onWakeLock.isHeld()) ? 1 : 0);
        return result;
    }

    /**
     * Partial locks have no timeout, so each stays held until its matching stop call.
     */
    public void startPartWakeLock() { // 0 params
        if((partWakeLock != null) && !partWakeLockHeld) {
            IntLog.add("startPartWakeLock()");
            partWakeLock.acquire();
			partWakeLockHeld = true;
        }
    }
	public void stopPartWakeLock() { // 0 params
        if((partWakeLock != null) && partWakeLockHeld) {
            IntLog.add("stopPartWakeLock()");
            partWakeLock.release();
            partWakeLockHeld = false;
        }
    }
    /**
     * Reports only the flag, which always matches the lock here because this lock has no timeout.
     */
    public Memory partWLsuccess() { // 0 params
        result.setValue(partWakeLockHeld ? 1 : 0);
        return result;
    }

    public void startPartWakeLock2() { // 0 params
        if((partWakeLock2 != null) && !partWakeLockHeld2) {
            IntLog.add("startPartWakeLock2()");
            partWakeLock2.acquire();
			partWakeLockHeld2 = true;
        }
		
    }
    public void stopPartWakeLock2() { // 0 params
        if((partWakeLock2 != null) && partWakeLockHeld2) {
            IntLog.add("stopPartWakeLock2()");
            partWakeLock2.release();
            partWakeLockHeld2 = false;
        }
    }

	public void startPartWakeLock3() { // 0 params
        if((partWakeLock3 != null) && !partWakeLockHeld3) {
            IntLog.add("startPartWakeLock3()");
            partWakeLock3.acquire();
			partWakeLockHeld3 = true;
        }
		
    }
    public void stopPartWakeLock3() { // 0 params
        if((partWakeLock3 != null) && partWakeLockHeld3) {
            IntLog.add("stopPartWakeLock3()");
            partWakeLock3.release();
            partWakeLockHeld3 = false;
        }
    }
	
	public void startPartWakeLock4() { // 0 params
        if((partWakeLock4 != null) && !partWakeLockHeld4) {
            IntLog.add("startPartWakeLock4()");
            partWakeLock4.acquire();
			partWakeLockHeld4 = true;
        }
		
    }
    public void stopPartWakeLock4() { // 0 params
        if((partWakeLock4 != null) && partWakeLockHeld4) {
            IntLog.add("stopPartWakeLock4()");
            partWakeLock4.release();
            partWakeLockHeld4 = false;
        }
    }

    public void startScreenWakeLock() { // 0 params
        // Follows the same pattern as startOnWakeLock: it gates on isHeld() and the lock lasts at
        // most 30000 ms.
        if((screenWakeLock != null) && !screenWakeLock.isHeld()) {
            IntLog.add("startScreenWakeLock()");
            screenWakeLock.acquire(30*1000);
			screenWakeLockHeld = true;
        }
    }
    public void stopScreenWakeLock() { // 0 params
        if((screenWakeLock != null) && screenWakeLockHeld) {
            IntLog.add("stopScreenWakeLock()");
            screenWakeLock.release();
            screenWakeLockHeld = false;
        }
    }

	/**
	 * Held without a timeout until stopProxiWakeLock is called.
	 */
	public void startProxiWakeLock() { // 0 params
        if((proxiWakeLock != null) && !proxiWakeLockHeld) {
            IntLog.add("startProxiWakeLock()");
            proxiWakeLock.acquire();
			proxiWakeLockHeld = true;
        }
    }
    public void stopProxiWakeLock() { // 0 params
        if((proxiWakeLock != null) && proxiWakeLockHeld) {
            IntLog.add("stopProxiWakeLock()");
            proxiWakeLock.release();
            proxiWakeLockHeld = false;
        }
    }
    public Memory isAnyWL() { // 0 params
        // Gives 1 if any flag is set (a timed lock's only while still held), 0 otherwise.
        if((onWakeLockHeld && onWakeLock.isHeld()) || partWakeLockHeld || partWakeLockHeld2 || partWakeLockHeld3 || partWakeLockHeld4 || (screenWakeLockHeld && screenWakeLock.isHeld()) || proxiWakeLockHeld) {
			result.setValue(1);
		} else {
			result.setValue(0);
		}
		
        return result;
    }

}
