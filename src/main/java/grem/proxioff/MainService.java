/*
 * Runs as an Android service that turns the screen off and wakes it using the proximity sensor,
 * the accelerometer position, a table-lying timeout, touch inactivity and the phone-call state.
 * onStartCommand classifies each start with chkPrevState, loads settings from the "data"
 * preferences and dispatches the intent action in chkCommand. Screen changes reach chkEventScrOn
 * and chkEventScrOff from the screen receiver or a 20 ms polling timer, and fan out to
 * onScreenOnFull and onScreenOff2. Proximity readings pass a duplicate filter and staged handling
 * into onProxiClosed and onProxiOpened, which end in doScrOffOps or startScrOnOps. The handlers
 * share instance fields, many of them edge guards that start at -1, and persist recovery flags
 * such as InCall, AutoOff_ProxiOn and started in the "serv" preferences. The MTimer delays are
 * built in onCreate, so onCreate must run before any handler.
 */
package grem.proxioff;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import java.lang.reflect.Method;

public class MainService extends Service {
	private static Notification autoOffNotifi;
	private static Notification autoOffNotifiAlt;
	private static NotificationCompat.Builder autoOffNotifiBuilder;
	private static NotificationCompat.Builder autoOffNotifiBuilderAlt;
	/**
	 * Static, so it outlives a single service object in the process; chkPrevState compares it with
	 * the per-instance lastInstance to tell a first start from a new instance in an already
	 * running process.
	 */
	private static Object firstInstance;
	private static NotificationManager notifmngr;
	/**
	 * Points at the latest instance; reassigned on every onStartCommand.
	 */
	public static MainService service;
	/**
	 * Written only through saveSvcState: 1 after a start whose action is not "stop", 0 in onStop.
	 */
	public static int serviceStarted;
	public AlarmReceiver alarmReceiver;
	public DimView dimView;
	public MyToast myToast;
	public PhoneReceiver_din phoneReceiver;
	public Restarter restarter;
	public ScreenReceiver screenReceiver;
	public Shell shell;
	public ShutdownReceiver shutdownReceiver;
	public TouchHook2 overlayTouchHook;
	public TouchHook tableTouchHook;
	public WLFuncs wakeLocks;
	public WakeAlarm wakeAlarm;
	public SensorEventListener sideDntAccelListener;
	public SensorEventListener tableAccelListener;
	public SensorEventListener orientAccelListener;
	public boolean sideDntAccelStarted;
	public boolean tableAccelStarted;
	public boolean orientAccelStarted;
	/**
	 * Each *Committed flag holds the boolean returned by the latest commit of the matching
	 * preference key, so a failed write stays visible after the call.
	 */
	public boolean startedCommitted;
	public boolean resVarsCommitted;
	public boolean debugRestartCommitted;
	public boolean sideDntBadCountCommitted;
	public boolean inCallCommitted;
	public boolean exceptionClearCommitted;
	public boolean cacheRestartCommitted;
	public boolean cacheRestartClearCommitted;
	public boolean tableOffStartedCommitted;
	public boolean autoOffProxiOnCommitted;
	public boolean autoOffNotifClickedCommitted;
	private Object lastInstance;
	public PackageManager common_package_manager;
	public PowerManager common_power_manager;
	public SensorManager common_sensor_manager;
	public WindowManager common_window_manager;
	public String offByAccelText;
	public String proxiOffAllowedText;
	public String proxiOffDeniedText;
	public String proxiOnDelayText;
	public String proxiDuplicateText;
	public String proxiEventText;
	public String sideDntExpiredText;
	public String accelNotInitText;
	public String accelFirstValidText;
	private Notification frgrNotif;
	private Display scrOnDisplay;
	private Method scrOnGetStateMethod;
	public Intent wakeUpIntent;
	public Intent problemIntent;
	public double absSmoothedX;
	/**
	 * Negated copy of dntOffProxiAccelThreshold, computed in chkStartDetectOrient; for a threshold
	 * of 5 it is -5, and doLowPass compares the smoothed axes against both signs.
	 */
	public double negativeProxiThreshold;
	public int offAccelRight;
	public float lowPassAlpha;
	public int offAccelLeft;
	public String offSideName;
	public int accelOrientEnabled;
	public int dntOffSideCount;
	public String dntOffSideName;
	/**
	 * Proximity-off gate read by onProxiClosed and the delay callbacks: 0 lets proximity turn the
	 * screen off, 1 denies it because a blocked position was detected, 2 means the accelerometer
	 * has not decided yet.
	 */
	public int dntOffStage;
	public int offProxi;
	public float spareFloatA;
	public float spareFloatB;
	public int startState;
	public int onProxi;
	public int spareIntA;
	public int proxiPowerSwitch;
	public int tableOff;
	public int sideDntOn;
	public int vibrate;
	public int dntAutoOffInitHor;
	public int buttonModeActive;
	public int autoOffNotifiEnabled;
	public int offAccelDown;
	public int abortOnPending;
	public int dntOffProxiUpSideDown;
	public int skipScrOnFlag;
	public int dntOffProxiRight;
	public int dntOffProxiLeft;
	public String suShell;
	public long suTimeout;
	public String suCommand;
	/**
	 * Last screen state seen by chkEventScrOn and chkEventScrOff (1 on, 0 off); both act only on a
	 * change, so reports arriving from the receiver, the polling timer and the recheck timers
	 * yield one handler call per transition.
	 */
	public int scrOnState;
	public int dntOffProxiNorm;
	public int alarmInWork;
	public int scrRecActive;
	public float proxiCurrent;
	public int proxiSensorPresent;
	public float tableAccelThreshold;
	public float proxiMaxRange;
	/**
	 * Readings below this value count as covered; onCreate sets 2.0 and loadSettings lowers it to
	 * the sensor's maximum range when that range is under 2.0.
	 */
	public float proxiNearThreshold;
	public int stopOnIfCloseProxiClosed;
	public int stopOnIfCloseRetryDone;
	public int stopOnIfCloseStarted;
	public int stopOnIfCloseEnabled;
	public int touchTableOff;
	public float scrOnProxiValue;
	public int proxiOffDelay;
	public int proxiOnDelay;
	public int tableOffDelay;
	public int proxiBootPending;
	public int proxiStartPending;
	public int proxiListening;
	/**
	 * Position in the settle sequence after the proximity listener starts: 0 waits for the first
	 * event, 1 for the second event or the settle timer, 2 routes events to handleProxiStage.
	 */
	public int proxiStage;
	public float proxiValue;
	/**
	 * 1 while the sensor reads covered; compared in onProxiEvent so opened and closed handlers
	 * fire on transitions.
	 */
	public int proxiClosed;
	public float tableAngleThreshold;
	public float dntOffProxiAccelThreshold;
	public int tableTouchIncDelay;
	public int scrOffWaitDelay;
	public int wakeUpMethod;
	/**
	 * Proximity closings counted while the screen is off in double-tap mode: 0, 1 or 2;
	 * doubleTapWindowCallback resets it to 0 when the window ends.
	 */
	public int tapCount;
	public int alwaysFrgrndService;
	public int amTest;
	/**
	 * Millisecond timestamps of the two latest accepted proximity events; onProxiEvent lets a
	 * repeated covered or uncovered state re-run its handler only when they differ.
	 */
	public long prevProxiTimestamp;
	public long lastProxiTimestamp;
	public int ringWaitActive;
	public int inCallProxiWl;
	public int wkUpActMoveToBk;
	public int vibDuration;
	public int screenOnStartPending;
	public int inCallProxiFix;
	public float lastProxiValue;
	public int wlTest;
	public int sideDntOnDelay;
	public int doubleTap;
	public int adaptiveSideDntOn;
	public int scrStateFlag;
	public int changePriority;
	public int proxiDblTapDelay;
	public float spareFloatC;
	public int stopOnIfClose;
	public int alrmDntStopOnIfClose;
	public int inRingProxiWl;
	public int wakeAlarmEnabled;
	public long wakeAlarmInterval;
	public int scrOnTimer;
	public int altStopOnIfClose;
	public int anyWlHeld;
	public int fastReleaseFwl;
	public int offNoTouch;
	public int offNoTouchInterval;
	public int scrOffByUserTimeout;
	public int dntFilterProxiOpen;
	public int vibOnBootAndPowerOff;
	public int restarterEnabled;
	public float sideDntX;
	public float sideDntY;
	public int suCheckDone;
	public int sideDntState;
	public String actionArg;
	public String actionName;
	public int spareIntB;
	public String problemText;
	public String toastText;
	public int sideDntSampleCount;
	public int sideDntActive;
	public int sideDntBadCount;
	public int sideDntMaxBadCount;
	public int sideDntBadCountSaved;
	/**
	 * Call phase used across the class: 0 no call, 1 off-hook, 2 ringing, 3 waiting after the
	 * ringing ended while the sensor stayed covered; onStartOps restores it from the "InCall"
	 * preference.
	 */
	public int inCallState;
	public float tableSmoothX;
	public String lastException;
	public float tableSmoothY;
	public float tableSmoothZ;
	public float tableMaxX;
	public float tableMinX;
	public float tableMaxY;
	public float tableMinY;
	public float tableMaxZ;
	public float tableMinZ;
	public int autoOffProgress;
	/**
	 * Table auto-off phase: 0 idle, 1 countdown running, 2 touched recently, which blocks
	 * handleTableOn until tableOffIncResetCallback sets it back to 0.
	 */
	public int tableOffState;
	/**
	 * Holds 0 or 1 and flips on every progress tick, choosing which of the two notification
	 * builders draws the next update.
	 */
	public Memory autoOffChannel;
	public String autoOffText;
	public int tableOffCountdownSec;
	public int tableOffElapsed;
	public int autoOffShown;
	public int tableOffStarted;
	public long lastScrOnTime;
	public long scrOnTime;
	public int scrOnDelay;
	public int savedTableOff;
	public float tableRawX;
	public float tableRawY;
	public float tableRawZ;
	public float tableSmoothAlpha;
	public int touchTableActive;
	public String action;
	public int touchOffActive;
	public float sensorX;
	public float sensorY;
	public float sensorZ;
	/**
	 * Orientation listener phase: 0 waits for a sample with all three axes non-zero, 1 ignores
	 * samples for 500 ms, 2 feeds samples to doLowPass.
	 */
	public int orientStage;
	public float lowPassZ;
	public float lowPassY;
	public float lowPassX;
	public int offAccelUpSideDown;
	public Memory spareMemory;
	public SharedPreferences exceptionPrefs;
	public SharedPreferences servicePrefs;
	public SharedPreferences dataPrefs;
	public Thread suThread;
	public MTimer lowPassFastTimer;
	public MTimer lowPassSlowTimer;
	public MTimer offByAccelTimer;
	public MTimer buttonModeTimer;
	public MTimer abortOnWaitTimer;
	public MTimer priorityTimer;
	public MTimer screenOnWaitTimer;
	public MTimer proxiOnDelayTimer;
	public MTimer screenOffWaitTimer;
	public MTimer screenOnRecheckTimer;
	public MTimer stopOnIfCloseRetryTimer;
	public MTimer stopOnIfCloseTimer;
	public MTimer proxiWakeLockTimer;
	public MTimer screenRecheckTimer;
	public MTimer proxiBootTimer;
	public MTimer screenOffWakeTimer;
	public MTimer doubleTapWindowTimer;
	public MTimer proxiSettleTimer;
	public MTimer ringUnansweredTimer;
	public MTimer screenOnStartTimer;
	public MTimer wakeLockFastTimer;
	public MTimer wakeLockStopTimer;
	public MTimer screenStateTimer;
	public MTimer partWakeLockTimer;
	public MTimer suCheckTimer;
	public MTimer inCallOnTimer;
	public MTimer sideDntAccelWindowTimer;
	public MTimer sideDntCheckTimer;
	public MTimer sideDntResetTimer;
	public MTimer autoOffStartTimer;
	public MTimer autoOffProgressTimer;
	public MTimer tableOffCountdownTimer;
	public MTimer tableOffNotifyTimer;
	public MTimer tableOffIncTimer;
	public MTimer accelFilterTimer;
	public MTimer tableOrientCheckTimer;
	public MTimer touchTableOffTimer;
	public MTimer touchTableIncTimer;
	public MTimer noTouchTimer;
	public MTimer sideDntDelayTimer;
	public MTimer proxiOffDelayTimer;
	public MTimer orientStageTimer;
	public SensorEventListener stopOnIfCloseProxiListener;
	public SensorEventListener proxiEventListener;
	public boolean stopOnIfCloseProxiStarted;
	public boolean proxiEventStarted;
	public long proxiEventTimestamp;
	public Intent serv_st_intent;
	public String serv_st_intent_action;
	public SharedPreferences.Editor exceptionPrefsEditor;
	public SharedPreferences.Editor servicePrefsEditor;
	public SharedPreferences.Editor dataPrefsEditor;
	public Vibrator vibrator;
	/**
	 * Each *Format text is passed to Methods.formatStr together with its *Symbol field and the
	 * values that fill %1, %2 and so on.
	 */
	public String sideDntExpiredFormat = "SideDntOnDelay (%1 ms) expired, abort scr on";
	public String sideDntExpiredSymbol = "%";
	/**
	 * Fields initialised to -1 are edge guards: each block writes a new value only when it
	 * differs, so the first call always runs and repeats are skipped.
	 */
	public int tableAccelState = -1;
	public int autoOffProxiOnState = -1;
	public int autoOffNotifiState = -1;
	public String accelNotInitFormat = "Accel Not Inited (x=%1, y=%2, z=%3)";
	public String accelNotInitSymbol = "%";
	public String accelFirstValidFormat = "Accel first valid event (x=%1, y=%2, z=%3)";
	public String accelFirstValidSymbol = "%";
	public int offByAccelState = -1;
	public String offByAccelFormat = "Off by Accel: %1 detected, start Off delay";
	public String offByAccelSymbol = "%";
	public int dntOffByProxiState = -1;
	public String proxiOffAllowedFormat = "Accel: can Off by Proxi (x=%1, y=%2, threshold=%3)";
	public String proxiOffAllowedSymbol = "%";
	public String proxiOffDeniedFormat = "Accel: can NOT Off by Proxi (x=%1, y=%2, threshold=%3, %4 detected)";
	public String proxiOffDeniedSymbol = "%";
	public int orientDetectState = -1;
	public String proxiOnDelayFormat = "ProxiOnDelay (%1 ms) expired";
	public String proxiOnDelaySymbol = "%";
	public int scrOffUserState = -1;
	public int scrRecState = -1;
	public int scrOffOnCloseState = -1;
	public int stopOnIfCloseLightState = -1;
	public int stopOnIfCloseRetryState = -1;
	public int screenRecheckState = -1;
	public int proxiOnState = -1;
	public String proxiDuplicateFormat = "Proxi event. Dis=%1 time=%2 (duplicate, ignored)";
	public String proxiDuplicateSymbol = "%";
	public String proxiEventFormat = "Proxi event. Dis=%1 time=%2";
	public String proxiEventSymbol = "%";
	/**
	 * Phone state from the call callbacks: 0 idle, 1 outgoing, 2 ringing, 3 off-hook; each
	 * callback acts only when the value changes.
	 */
	public int callState = -1;

	public void onTouchDown_1407(Memory obj) {
	}

	public void onData(Memory obj) {
	}

	public void onTouchUp_1407(Memory obj) {
	}

	public void onTouchDown_710(Memory obj) {
		// A touch on the table overlay (hook id 710) schedules touchTableIncCallback, which
		// restarts the auto-off countdown.
		touchTableIncTimer.start(1, 0, true);
	}

	public void onTouch_868(Memory obj) {
		// Any touch on the no-touch overlay (hook id 868) cancels the inactivity timeout and
		// removes the overlay until the next screen-on.
		noTouchTimer.stop();
		overlayTouchHook.doRemove();
		touchOffActive = 0;
	}

	public void onScreenOn_2070(Memory obj) {
		chkScrState();
	}

	public void onScreenOff_2070(Memory obj) {
		chkScrState();
	}

	public void onAlarm_2601(Memory obj) {
		// The alarm message carries two ints in order: first the new alarmInWork value, then the
		// index that handleAlarm switches on.
		alarmInWork = obj.readInt();
		handleAlarm(obj.readInt());
	}

	public void onShutdown_2653(Memory obj) {
		onStop();
	}

	public void onOffHook_2767(Memory obj) {
		onOffHook();
	}

	public void onRing_2767(Memory obj) {
		onRing();
	}

	public void onOutgoing_2767(Memory obj) {
		onOutgoing();
	}

	public void onIdle_2767(Memory obj) {
		onIdle();
	}

	// 0: first start in this process, 2: new service instance in an already running process, 1: repeated start
	private int chkPrevState() {
		// Returns 0 when no instance has run in this process, 2 for a fresh object while the
		// static firstInstance is already set, and 1 when the same object starts again;
		// onStartCommand treats 2 as a restart that ends by killing the process.
		int state;
		if (firstInstance == null) {
			state = 0;
			firstInstance = this;
		} else {
			if (lastInstance == null) {
				state = 2;
			} else {
				state = 1;
			}
		}
		lastInstance = this;
		return state;
	}

	private void chkBeenExeption() {
		// Uses MODE_MULTI_PROCESS so a crash report written from another process is visible; the
		// report is moved from "lastExeption" to "lastViewedExeption" so it is logged only once.
		exceptionPrefs = getApplicationContext().getSharedPreferences("uncaught_exeption", Context.MODE_MULTI_PROCESS);
		if (exceptionPrefs.contains("lastExeption")) {
			lastException = exceptionPrefs.getString("lastExeption", "");
			IntLog.add("!!!!!!!!!!App has been restarted after crash!!!!!!!!!!\n" + "last Uncaught Exception:\n" + lastException + "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
			exceptionPrefsEditor.remove("lastExeption");
			exceptionPrefsEditor.putString("lastViewedExeption", lastException);
			exceptionClearCommitted = exceptionPrefsEditor.commit();
		}
	}

	public void exitOrKillSelf() {
		// Tries a normal JVM exit first and falls back to killing the process by pid if exit
		// throws.
		try {
			Runtime.getRuntime().exit(0);
		} catch (Exception e) {
		}
		try {
			android.os.Process.killProcess(android.os.Process.myPid());
		} catch (Exception e) {
		}
	}

	private void setWakeAlarmInterval(long interval) {
		WakeAlarm.interval = interval;
	}

	private void resProxiTrigger() {
	}

	private void doVibrate(int duration) {
		try {
			vibrator.vibrate(duration);
		} catch (Exception e) {
		}
	}

	private void chkVibrate(int duration) {
		if (vibrate == 1) {
			doVibrate(duration);
		}
	}

	private void showAutoOffNotifiAlt(String text, int progress, int progressMax) {
		// The builder and notification are static and created once, so title, text, icon and click
		// intent are fixed at the first call; later calls change only the progress bar.
		if (autoOffNotifiAlt == null) {
			Context appCont = getApplicationContext();
			Intent notifyIntent = new Intent("AutoOffNotifiClick", null, appCont, CommandReceiver.class);
			try {
				notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			} catch (Exception e) {
			}
			// Clicking sends a broadcast with the "AutoOffNotifiClick" action to CommandReceiver;
			// chkCommand handles the same action string.
			PendingIntent pi = PendingIntent.getBroadcast(appCont, 1, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			autoOffNotifiBuilderAlt = new NotificationCompat.Builder(this);
			autoOffNotifiBuilderAlt.setContentTitle("ProxiOff");
			autoOffNotifiBuilderAlt.setContentText(text);
			autoOffNotifiBuilderAlt.setSmallIcon(R.drawable.notif1);
			autoOffNotifiBuilderAlt.setAutoCancel(false);
			autoOffNotifiBuilderAlt.setOngoing(true);
			autoOffNotifiBuilderAlt.setWhen(0);
			autoOffNotifiBuilderAlt.setContentIntent(pi);
		}
		autoOffNotifiBuilderAlt.setProgress(progressMax, progress, false);
		autoOffNotifiAlt = autoOffNotifiBuilderAlt.getNotification();

		// Posts under id 3, the same id startForeground uses, so this progress notification
		// replaces the foreground notification while auto-off runs.
		getNotiMngr().notify(3, autoOffNotifiAlt);
	}

	private void showAutoOffNotifi(String text, int progress, int progressMax) {
		// Same as showAutoOffNotifiAlt but with the notif icon and its own static builder; both
		// post under id 3 so they replace each other.
		if (autoOffNotifi == null) {
			Context appCont = getApplicationContext();
			Intent notifyIntent = new Intent("AutoOffNotifiClick", null, appCont, CommandReceiver.class);
			try {
				notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			} catch (Exception e) {
			}
			PendingIntent pi = PendingIntent.getBroadcast(appCont, 1, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			autoOffNotifiBuilder = new NotificationCompat.Builder(this);
			autoOffNotifiBuilder.setContentTitle("ProxiOff");
			autoOffNotifiBuilder.setContentText(text);
			autoOffNotifiBuilder.setSmallIcon(R.drawable.notif);
			autoOffNotifiBuilder.setAutoCancel(false);
			autoOffNotifiBuilder.setOngoing(true);
			autoOffNotifiBuilder.setWhen(0);
			autoOffNotifiBuilder.setContentIntent(pi);
		}
		autoOffNotifiBuilder.setProgress(progressMax, progress, false);
		autoOffNotifi = autoOffNotifiBuilder.getNotification();
		getNotiMngr().notify(3, autoOffNotifi);
	}

	// alternates between the two notification icons to make the countdown blink
	void setAutoOffChannel(int index) {
		// Called every 100 ms from autoOffProgressCallback: channel 0 draws the alternate icon and
		// switches to 1, channel 1 draws the normal icon and switches to 0.
		switch (index) {
		case 0:
			autoOffChannel.setValue(1);
			showAutoOffNotifiAlt(autoOffText, autoOffProgress, tableOffDelay);
			break;
		case 1:
			autoOffChannel.setValue(0);
			showAutoOffNotifi(autoOffText, autoOffProgress, tableOffDelay);
			break;
		default:
			break;
		}
	}

	void handleTableOn(int index) {
		// Only phase 0 starts a countdown, so a running countdown (1) or a recent touch (2) is
		// left alone.
		switch (index) {
		case 0:
			tableOffState = 1;
			autoOffChannel.setValue(0);
			if (autoOffNotifiEnabled == 1) {
				autoOffProgress = 0;
				// autoOffStartCallback fires after 400 ms, sets progress to 500 and starts the 100
				// ms progress ticks that redraw the notification.
				autoOffStartTimer.start(1, 400, true);
			}
			// With tableOffDelay under 1000 ms the integer division in chkStartAutoOff gives 0
			// seconds, so the screen turns off at once; otherwise tableOffCountdownCallback adds
			// 1000 ms per tick.
			if (tableOffCountdownSec == 0) {
				IntLog.add("on Table");
				chkVibAndScrOffOps();
			} else {
				tableOffElapsed = 0;
				tableOffCountdownTimer.start(tableOffCountdownSec, 1000, true);
			}
			break;
		default:
			break;
		}
	}

	void handleAutoOffNotifiShow(int index) {
		// Redraws only when the notification is already visible (autoOffShown 1), so stopNotif can
		// reset the bar to 0 without posting a new notification.
		switch (index) {
		case 1:
			if (autoOffNotifiEnabled == 1) {
				showAutoOffNotifi(autoOffText, autoOffProgress, tableOffDelay);
			}
			break;
		default:
			break;
		}
	}

	private void cancelAutoOffNotifi() {
		// Cancels id 3, which also removes a foreground notification posted under the same id.
		getNotiMngr().cancel(3);
	}

	void handleAutoOffNotifiClear(int index) {
		switch (index) {
		case 1:
			autoOffShown = 0;
			cancelAutoOffNotifi();
			break;
		default:
			break;
		}
	}

	private void stopNotif() {
		// Stops every countdown and progress timer and redraws the bar at 0; autoOffShown and
		// tableOffState are left as they are.
		tableOffCountdownTimer.stop();
		autoOffStartTimer.stop();
		autoOffProgressTimer.stop();
		autoOffProgress = 0;
		handleAutoOffNotifiShow(autoOffShown);
	}

	void handleTableOffState(int index) {
		// Only a running countdown (phase 1) is cancelled; phases 0 and 2 are untouched.
		switch (index) {
		case 1:
			tableOffState = 0;
			stopNotif();
			break;
		default:
			break;
		}
	}

	private void calcNewThresholds() {
		// Re-centres a box of ±tableAccelThreshold on the smoothed values; with smoothX 0.3 and
		// threshold 0.2 the X range becomes 0.1 to 0.5, and any movement outside the box also
		// cancels a running countdown.
		tableMaxX = tableSmoothX + tableAccelThreshold;
		tableMinX = tableSmoothX - tableAccelThreshold;
		tableMaxY = tableSmoothY + tableAccelThreshold;
		tableMinY = tableSmoothY - tableAccelThreshold;
		tableMaxZ = tableSmoothZ + tableAccelThreshold;
		tableMinZ = tableSmoothZ - tableAccelThreshold;
		autoOffProgress = 0;

		handleTableOffState(tableOffState);
	}

	private void setTableOffStarted(int started) {
		// Persisted as "AutoOff_ProcessStarted" so chkStartAutoOff can resume auto-off after the
		// process restarts.
		tableOffStarted = started;
		servicePrefsEditor.putInt("AutoOff_ProcessStarted", tableOffStarted);
		tableOffStartedCommitted = servicePrefsEditor.commit();
	}

	/**
	 * -1 until the first hi_isScrOn call probes for Display.getState, then 1 if it exists, else 0.
	 */
	private int scrOnIsMode = -1;

	private void chkIsScrOnMode() {
		// Display.getState exists only on newer platform levels, so it is looked up by reflection
		// once and the Method is cached.
		try {
			scrOnGetStateMethod = Display.class.getMethod("getState");
			scrOnIsMode = 1;
		} catch (Exception e) {
			scrOnIsMode = 0;
		}
	}

	/**
	 * Shared empty argument array for the reflective getState call.
	 */
	private final Object[] scrOnNoArgs = new Object[0];

	// uses Display.getState() through reflection where available, else PowerManager.isScreenOn()
	public boolean hi_isScrOn() {
		// Display states above 1 (STATE_OFF) count as on, so doze states also count as on; if the
		// reflective call throws, PowerManager.isScreenOn decides.
		if (scrOnIsMode == -1)
			chkIsScrOnMode();
		boolean retVal;
		if (scrOnIsMode == 0) {
			retVal = common_power_manager.isScreenOn();
		} else {
			retVal = false;
			try {
				Integer state = (Integer) scrOnGetStateMethod.invoke(scrOnDisplay, scrOnNoArgs);
				if (state.intValue() > 1) {
					retVal = true;
				}
			} catch (Exception e) {
				retVal = common_power_manager.isScreenOn();
			}
		}
		return retVal;
	}

	void handleTableOrient(int index) {
		// tableOffStarted is the index: 0 means auto-off has not started since the screen came on,
		// 1 means it has.
		switch (index) {
		case 0:
			// With dntAutoOffInitHor set, a phone already flat when the screen came on does not
			// start auto-off here; it starts only after onNotHor sees it tilted.
			if (dntAutoOffInitHor == 0) {
				setTableOffStarted(1);
				// Any smoothed axis outside the box re-centres it and cancels the countdown; only
				// a phone that stayed inside the box with the screen on starts handleTableOn.
				if (tableSmoothX > tableMaxX) {
					calcNewThresholds();
				} else if (tableSmoothX < tableMinX) {
					calcNewThresholds();
				} else if (tableSmoothY > tableMaxY) {
					calcNewThresholds();
				} else if (tableSmoothY < tableMinY) {
					calcNewThresholds();
				} else if (tableSmoothZ > tableMaxZ) {
					calcNewThresholds();
				} else if (tableSmoothZ < tableMinZ) {
					calcNewThresholds();
				} else if (hi_isScrOn()) {
					handleTableOn(tableOffState);
				}

				autoOffProgress = 0;
				autoOffShown = 0;
				// Shows the notification after scrOnDelay, which is 500 ms when screen-ons come
				// within 2 s of each other, else 0.
				tableOffNotifyTimer.start(1, scrOnDelay, true);
			}
			break;
		case 1:
			if (tableSmoothX > tableMaxX) {
				calcNewThresholds();
			} else if (tableSmoothX < tableMinX) {
				calcNewThresholds();
			} else if (tableSmoothY > tableMaxY) {
				calcNewThresholds();
			} else if (tableSmoothY < tableMinY) {
				calcNewThresholds();
			} else if (tableSmoothZ > tableMaxZ) {
				calcNewThresholds();
			} else if (tableSmoothZ < tableMinZ) {
				calcNewThresholds();
			} else if (hi_isScrOn()) {
				handleTableOn(tableOffState);
			}
			break;
		default:
			break;
		}
	}

	void handleTableStart(int index) {
		// Called when the phone is tilted: not yet started (0) starts auto-off tracking, already
		// started (1) cancels a running countdown.
		switch (index) {
		case 0:
			setTableOffStarted(1);
			autoOffProgress = 0;
			autoOffShown = 0;
			tableOffNotifyTimer.start(1, scrOnDelay, true);
			break;
		case 1:
			handleTableOffState(tableOffState);
			break;
		default:
			break;
		}
	}

	private void onNotHor() {
		handleTableStart(tableOffStarted);
	}

	private void createTableAccelListener(int rate) {
		// The listener is built once and reused; tableAccelStarted gates both registration and
		// event handling, so events delivered after unregistering are ignored.
		if (tableAccelListener == null) {
			tableAccelListener = new SensorEventListener() {
				@Override
				public void onAccuracyChanged(Sensor sensor, int accuracy) {
				}

				@Override
				public void onSensorChanged(SensorEvent event) {
					if (tableAccelStarted) {
						// Events with any axis at zero are skipped as not yet valid.
						if (event.values[0] != 0 && event.values[1] != 0 && event.values[2] != 0) {
							tableRawX = event.values[0];
							tableRawY = event.values[1];
							tableRawZ = event.values[2];

							// Only the first valid event starts the timers: accelFilterCallback
							// smooths raw values every 20 ms and tableOrientCheckCallback checks
							// flatness every 100 ms; later events just refresh the raw values.
							if ((tableRawZ == 0) || (tableAccelState == 0))
								return;
							else {
								tableAccelState = 0;
								accelFilterTimer.start(0, 20, true);
								tableOrientCheckTimer.start(0, 100, true);
							}
						}
					}
				}
			};
		}
		if (tableAccelStarted == false) {
			// Rates are clamped to 0 to SENSOR_DELAY_NORMAL (3), so larger values are treated as a
			// sampling delay code of 3.
			if (rate < 0)
				rate = 0;
			try {
				common_sensor_manager.registerListener(tableAccelListener, common_sensor_manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), (rate > SensorManager.SENSOR_DELAY_NORMAL) ? SensorManager.SENSOR_DELAY_NORMAL : rate);
				tableAccelStarted = true;
			} catch (Exception e) {
			}
		}
	}

	private void cancelTableAccelListener() {
		if ((tableAccelListener != null) && (tableAccelStarted == true)) {
			common_sensor_manager.unregisterListener(tableAccelListener);
			tableAccelStarted = false;
		}
	}

	public void _startForeground(String text) {
		// The notification is built once and cached in frgrNotif, so the text from the first call
		// is kept; it shares id 3 with the auto-off notification.
		if (frgrNotif == null) {
			Intent notifyIntent = new Intent();
			PendingIntent pi = PendingIntent.getActivity(this, 1, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			NotificationCompat.Builder mBilder = new NotificationCompat.Builder(this);
			mBilder.setContentTitle("ProxiOff");
			mBilder.setContentText(text);
			mBilder.setSmallIcon(R.drawable.notif);
			mBilder.setAutoCancel(false);
			mBilder.setOngoing(true);
			mBilder.setWhen(System.currentTimeMillis());
			mBilder.setContentIntent(pi);
			frgrNotif = mBilder.getNotification();
		}
		startForeground(3, frgrNotif);
	}

	public void _stopForeground() {
		stopForeground(true);
	}

	private void stopAutoOff() {
		// Clears the persisted "woken by proximity" flag so a restart does not resume auto-off.
		if (autoOffProxiOnState != 0) {
			autoOffProxiOnState = 0;
			servicePrefsEditor.putInt("AutoOff_ProxiOn", 0);
			autoOffProxiOnCommitted = servicePrefsEditor.commit();
		}
		cancelTableAccelListener();
		// tableAccelState 1 lets the next valid accelerometer event restart the filter and check
		// timers after auto-off is enabled again.
		if (tableAccelState != 1) {
			tableAccelState = 1;
			tableOrientCheckTimer.stop();
			accelFilterTimer.stop();
		}
		setTableOffStarted(0);
		touchTableOffTimer.stop();
		touchTableActive = 0;
		tableTouchHook.doRemove();
		touchTableIncTimer.stop();
		stopNotif();
		handleAutoOffNotifiClear(autoOffShown);
		// Re-posts the foreground notification under id 3, since the auto-off notification that
		// replaced it is cancelled above.
		if (alwaysFrgrndService == 1) {
			_startForeground(getResources().getString(R.string.strFrgrndNotifi));
		}
		tableOffNotifyTimer.stop();
		autoOffShown = 0;
	}

	private NotificationManager getNotiMngr() {
		// Cached in a static field, so one manager serves all instances in the process.
		if (notifmngr == null) {
			notifmngr = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
		}
		return notifmngr;
	}

	private int isOverlayEnabled() {
		return (AccessibilitySvc.overlayEnabled == true) ? 1 : 0;
	}

	private void chkStartTouchHook() {
		// The table touch hook is shown only after scrOnDelay, through touchTableOffCallback.
		if (touchTableOff == 1) {
			touchTableOffTimer.start(1, scrOnDelay, true);
			touchTableActive = 1;
		}
	}

	private int chkAccessibilityServiceEnabled() {
		return Funcs.chkAccessibilityServiceEnabled(this, AccessibilitySvc.class);
	}

	private void chkStartAutoOff() {
		// Skipped entirely once the user clicked the auto-off notification; chkStop clears that
		// flag on the next screen-off.
		if (tableOff == 1) {
			if (servicePrefs.getInt("AutoOff_NotifiClked", 0) == 0) {
				tableOffIncTimer.stop();
				tableOffState = 0;
				// Auto-off resumes in the started state when proximity woke the screen or when it
				// was already started before; otherwise the notification is cleared.
				if (servicePrefs.getInt("AutoOff_ProxiOn", 0) == 1) {
					setTableOffStarted(1);
					autoOffProgress = 0;
					autoOffShown = 0;
					tableOffNotifyTimer.start(1, scrOnDelay, true);
				} else if (servicePrefs.getInt("AutoOff_ProcessStarted", 0) == 1) {
					setTableOffStarted(1);
					autoOffProgress = 0;
					autoOffShown = 0;
					tableOffNotifyTimer.start(1, scrOnDelay, true);
				} else {
					setTableOffStarted(0);
					handleAutoOffNotifiClear(autoOffShown);
					if (alwaysFrgrndService == 1)
						_startForeground(getResources().getString(R.string.strFrgrndNotifi));
				}
				// Whole seconds of countdown: tableOffDelay 10000 ms gives 10 ticks, each adding
				// 1000 ms to the progress shown against a maximum of 10000.
				tableOffCountdownSec = tableOffDelay / 1000;

				// Zeroed values and box make the first filter tick snap to the real readings (any
				// jump over 1 is taken as-is) and the first check re-centre the box instead of
				// starting a countdown.
				tableSmoothX = 0;
				tableSmoothY = 0;
				tableSmoothZ = 0;
				tableMinX = 0;
				tableMaxX = 0;
				tableMinY = 0;
				tableMaxY = 0;
				tableMinZ = 0;
				tableMaxZ = 0;
				createTableAccelListener(3);
				// The touch hook starts when the overlay is enabled or when the accessibility
				// service is not enabled; with the service enabled but the overlay off, it waits
				// for onAccessibilityEnableOverlay.
				if (isOverlayEnabled() == 1) {
					chkStartTouchHook();
				} else if (chkAccessibilityServiceEnabled() == 0) {
					chkStartTouchHook();
				}
			}
		}
	}

	private void chkStartTouchHook2() {
		// The no-touch overlay is shown and the timer started together; noTouchCallback turns the
		// screen off when no touch arrives within offNoTouchInterval ms.
		if (offNoTouch == 1) {
			overlayTouchHook.doShow();
			noTouchTimer.start(1, offNoTouchInterval, true);
			touchOffActive = 1;
		}
	}

	private void chkStopAutoOff() {
		noTouchTimer.stop();
		overlayTouchHook.doRemove();
		touchOffActive = 0;
		stopAutoOff();
	}

	private void stopOverlay() {
		// Removes both overlays and their timers but leaves touchTableActive and touchOffActive
		// set, so "chk_start_overlay" can restore them.
		touchTableOffTimer.stop();
		tableTouchHook.doRemove();
		noTouchTimer.stop();
		overlayTouchHook.doRemove();
	}

	public void onAccessibilityDissableOverlay() {
		IntLog.add("onAccessibilityDissableOverlay()");
		stopOverlay();
	}

	public void onAccessibilityEnableOverlay() {
		IntLog.add("onAccessibilityEnableOverlay()");
		chkStartTouchHook();
		chkStartTouchHook2();
	}

	private void logAccelNotInit() {
		// Logs the raw values of a sample that had a zero axis.
		accelNotInitText = Methods.formatStr(accelNotInitFormat, accelNotInitSymbol, String.valueOf(sensorX), String.valueOf(sensorY), String.valueOf(sensorZ));
		IntLog.add(accelNotInitText);
	}

	private void stopOffByAccel() {
		// Edge-triggered: stops the side delay and logs once when the phone leaves a side
		// position.
		if (offByAccelState != 1) {
			offByAccelState = 1;
			offByAccelTimer.stop();
			IntLog.add("Off by Accel: Not on Side detected, stop Off delay");
		}
	}

	void setOffSideName(int index) {
		switch (index) {
		case 0:
			offSideName = "LeftSide";
			break;
		case 1:
			offSideName = "RightSide";
			break;
		case 2:
			offSideName = "UpSideDown";
			break;
		default:
			break;
		}
	}

	private void startOffByAccel(int side) {
		// Edge-triggered: while offByAccelState stays 0, new side samples do not restart the
		// timer; offByAccelCallback turns the screen off when it fires.
		if (offByAccelState != 0) {
			offByAccelState = 0;
			setOffSideName(side);

			offByAccelText = Methods.formatStr(offByAccelFormat, offByAccelSymbol, offSideName);
			IntLog.add(offByAccelText);
			offByAccelTimer.start(1, 1000, true);
		}
	}

	void setDntOffSideName(int index) {
		switch (index) {
		case 0:
			dntOffSideName = "UpSideDown";
			break;
		case 1:
			dntOffSideName = "NormSide";
			break;
		case 2:
			dntOffSideName = "RightSide";
			break;
		case 3:
			dntOffSideName = "LeftSide";
			break;
		default:
			break;
		}
	}

	private void setDntOffByProxi(int side) {
		// Edge-triggered so the denial is logged once; the side index 0 to 3 only selects the
		// logged name.
		if (dntOffByProxiState != 1) {
			dntOffByProxiState = 1;
			dntOffStage = 1;
			setDntOffSideName(side);

			proxiOffDeniedText = Methods.formatStr(proxiOffDeniedFormat, proxiOffDeniedSymbol, String.valueOf(lowPassX), String.valueOf(lowPassY), String.valueOf(dntOffProxiAccelThreshold),
					dntOffSideName);
			IntLog.add(proxiOffDeniedText);
		}
	}

	private void unsetDntOffByProxi() {
		// Clearing dntOffStage to 0 lets a pending abortOnWaitCallback or proxiOffDelayCallback
		// proceed with the screen off.
		if (dntOffByProxiState != 0) {
			dntOffByProxiState = 0;
			dntOffStage = 0;

			proxiOffAllowedText = Methods.formatStr(proxiOffAllowedFormat, proxiOffAllowedSymbol, String.valueOf(lowPassX), String.valueOf(lowPassY), String.valueOf(dntOffProxiAccelThreshold));
			IntLog.add(proxiOffAllowedText);
		}
	}

	// smooths the accelerometer values and checks side, upside-down and face-down positions
	private void doLowPass() {
		// lowPassZ -50 is the sentinel set by chkStartDetectOrient: the first sample seeds the
		// filter directly instead of blending from -50.
		if (lowPassZ == -50) {
			lowPassZ = sensorZ;
			lowPassY = sensorY;
			lowPassX = sensorX;
			lowPassAlpha = (float) 0.1;
		} else {
			// Exponential blend: with alpha 0.1, a previous Y of 0 and a new Y of 9.8 give 0.98.
			lowPassZ = lowPassZ + (sensorZ - lowPassZ) * lowPassAlpha;
			lowPassY = lowPassY + (sensorY - lowPassY) * lowPassAlpha;
			lowPassX = lowPassX + (sensorX - lowPassX) * lowPassAlpha;
			// Each sample resets alpha to 0.1 and restarts both timers; their callbacks raise
			// alpha to 0.5 after 40 ms and 0.8 after 100 ms, so a sample after a pause is weighted
			// more.
			lowPassFastTimer.start(1, 40, true);
			lowPassSlowTimer.start(1, 100, true);

			lowPassAlpha = (float) 0.1;

			// Position checks run only outside calls.
			if (inCallState == 0) {
				// Side detection by smoothed axes: Y at or below -8 is upside down; otherwise with
				// Y under 4, X at or above 7 is the left side and X at or below -7 the right side;
				// each counts only when its setting is on.
				if (lowPassY > -8) {
					if (lowPassY < 4) {
						if (lowPassX > -7) {
							if (lowPassX < 7) {
								stopOffByAccel();
							} else {
								if (offAccelLeft == 1) {
									startOffByAccel(0);
								} else {
									stopOffByAccel();
								}
							}
						} else {
							if (offAccelRight == 1) {
								startOffByAccel(1);
							} else {
								stopOffByAccel();
							}
						}
					} else {
						stopOffByAccel();
					}
				} else {
					if (offAccelUpSideDown == 1) {
						startOffByAccel(2);
					} else {
						stopOffByAccel();
					}
				}

				// The dominant axis decides the blocked position: with threshold 5, Y -6 and X 2
				// is upside down, Y 6 is normal, and when |X| is larger, X under -5 is right and X
				// over 5 is left.
				if (dntOffSideCount > 0) {
					absSmoothedX = Math.abs(lowPassX);
					if (Math.abs(lowPassY) >= absSmoothedX) {
						if (lowPassY < negativeProxiThreshold) {
							if (dntOffProxiUpSideDown == 1) {
								setDntOffByProxi(0);
							} else {
								unsetDntOffByProxi();
							}
						} else if (lowPassY > dntOffProxiAccelThreshold) {
							if (dntOffProxiNorm == 1) {
								setDntOffByProxi(1);
							} else {
								unsetDntOffByProxi();
							}
						} else {
							unsetDntOffByProxi();
						}
					} else {
						if (lowPassX < negativeProxiThreshold) {
							if (dntOffProxiRight == 1) {
								setDntOffByProxi(2);
							} else {
								unsetDntOffByProxi();
							}
						} else if (lowPassX > dntOffProxiAccelThreshold) {
							if (dntOffProxiLeft == 1) {
								setDntOffByProxi(3);
							} else {
								unsetDntOffByProxi();
							}
						} else {
							unsetDntOffByProxi();
						}
					}
				}
				// Face down needs smoothed Z under -6 with X and Y near flat, plus the raw Z under
				// -6, so a single smoothed value cannot trigger it.
				if (offAccelDown == 1) {
					if (lowPassZ < -6) {
						if (lowPassY > -7) {
							if (lowPassY < 1) {
								if (lowPassX > -3) {
									if (lowPassX < 3) {
										if (sensorZ < -6) {
											IntLog.add("ACCEL: on Face Down, do OFF");
											chkVibAndScrOffOps();
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	void handleOrientStage(int index) {
		// Stage 1 is not handled, so samples during the 500 ms settle after the first valid event
		// are dropped.
		switch (index) {
		case 0:
			if (sensorX == 0) {
				logAccelNotInit();
			} else {
				if (sensorY == 0) {
					logAccelNotInit();
				} else {
					if (sensorZ == 0) {
						logAccelNotInit();
					} else {
						accelFirstValidText = Methods.formatStr(accelFirstValidFormat, accelFirstValidSymbol, String.valueOf(sensorX), String.valueOf(sensorY), String.valueOf(sensorZ));
						IntLog.add(accelFirstValidText);
						orientStage = 1;
						orientStageTimer.start(1, 500, true);
					}
				}
			}
			break;
		case 2:
			doLowPass();
			break;
		default:
			break;
		}
	}

	private void createOrientAccelListener(int rate) {
		// Registered at rate 3 from chkStartDetectOrient; orientAccelStarted gates registration
		// and ignores late events.
		if (orientAccelListener == null) {
			orientAccelListener = new SensorEventListener() {
				@Override
				public void onAccuracyChanged(Sensor sensor, int accuracy) {
				}

				@Override
				public void onSensorChanged(SensorEvent event) {
					if (orientAccelStarted) {
						sensorX = event.values[0];
						sensorY = event.values[1];
						sensorZ = event.values[2];
						handleOrientStage(orientStage);
					}
				}
			};
		}
		if (orientAccelStarted == false) {
			if (rate < 0)
				rate = 0;
			try {
				common_sensor_manager.registerListener(orientAccelListener, common_sensor_manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), (rate > SensorManager.SENSOR_DELAY_NORMAL) ? SensorManager.SENSOR_DELAY_NORMAL : rate);
				orientAccelStarted = true;
			} catch (Exception e) {
			}
		}
	}

	private void cancelOrientAccelListener() {
		if ((orientAccelListener != null) && (orientAccelStarted == true)) {
			common_sensor_manager.unregisterListener(orientAccelListener);
			orientAccelStarted = false;
		}
	}

	private void stopDetectOrient() {
		// Edge-triggered by orientDetectState; offByAccelState 2 marks the side delay as reset, so
		// the next side sample starts it anew.
		if (orientDetectState != 1) {
			orientDetectState = 1;
			cancelOrientAccelListener();

			if (offByAccelState != 2) {
				offByAccelState = 2;
				offByAccelTimer.stop();
			}
			dntOffStage = 0;

			orientStageTimer.stop();
		}
	}

	private void chkStartDetectOrient() {
		// Runs only on the transition to detecting; with no accelerometer setting on, it only
		// clears dntOffStage.
		if (orientDetectState != 0) {
			orientDetectState = 0;
			dntOffStage = 0;
			if (accelOrientEnabled == 1) {
				if (offByAccelState != 2) {
					offByAccelState = 2;
					offByAccelTimer.stop();
				}
				// -50 values are sentinels; lowPassZ -50 makes doLowPass seed its filter from the
				// first sample.
				sensorX = -50;
				sensorY = -50;
				sensorZ = -50;
				lowPassZ = -50;

				dntOffSideCount = dntOffProxiNorm + dntOffProxiLeft + dntOffProxiRight + dntOffProxiUpSideDown;
				if (dntOffSideCount > 0) {
					negativeProxiThreshold = 0.0F - dntOffProxiAccelThreshold;
				}

				orientStage = 0;
				// dntOffStage 2 makes a proximity closing wait for the first orientation decision;
				// state 2 on dntOffByProxiState lets the first set or unset log.
				if (dntOffSideCount > 0) {
					if (dntOffByProxiState != 2) {
						dntOffByProxiState = 2;
					}
					dntOffStage = 2;
				} else {
					dntOffStage = 0;
				}

				createOrientAccelListener(3);
			}
		}
	}

	private void cancelPart_On_WL() {
		wakeLocks.stopPartWakeLock();
		wakeLocks.stopOnWakeLock();
	}

	private void doPreScrOffOps() {
		// Button mode: with wake by proximity on, no double tap and the power-switch setting, a
		// partial wake lock is held for 2000 ms; an uncovering within that window is skipped
		// instead of waking the screen.
		if (onProxi == 1) {
			if (doubleTap == 0) {
				if (proxiPowerSwitch == 1) {
					wakeLocks.startPartWakeLock();
					buttonModeActive = 1;
					buttonModeTimer.start(1, 2000, true);
				}
			}
		}
		IntLog.add("do OFF by PROXI");
		chkVibAndScrOffOps();
	}

	// priority 0: lowest (19), 1: default (0), 2: highest (-19)
	private void chkSetPriority(int priority, int canChange) {
		// With canChange 0 the priority is never touched; the priority is set on the calling
		// thread through android.os.Process.
		if (canChange == 1) {
			int nowPriority = android.os.Process.getThreadPriority(android.os.Process.myTid());
			if (priority == 0) {
				if (19 != nowPriority) {
					try {
						android.os.Process.setThreadPriority(10);
						android.os.Process.setThreadPriority(19);
					} catch (Exception err) {
					}
				}
			} else if (priority == 1) {
				try {
					if (0 != nowPriority) {
						android.os.Process.setThreadPriority(10);
						android.os.Process.setThreadPriority(0);
					}
				} catch (Exception err) {
				}
			} else if (priority == 2) {
				try {
					if (-19 != nowPriority) {
						android.os.Process.setThreadPriority(10);
						android.os.Process.setThreadPriority(-19);
					}
				} catch (Exception err) {
				}
			}
		}
	}

	/**
	 * Runs the vibration on a separate thread so the caller is not blocked.
	 */
	private Runnable asyncRunnable = new Runnable() {
		@Override
		public void run() {
			startAsinc_event();
		}
	};

	private void startAsync() {
		Thread asThread = new Thread(asyncRunnable);
		asThread.start();
	}

	public void startAsinc_event() {
		doVibrate(vibDuration);
	}

	private void startScrOnOps() {
		// wakeUpMethod 1 wakes through WakeUpActivity; otherwise the on wake lock is held and
		// screenOnWaitCallback polls until the screen is on, its onStop releasing the locks.
		IntLog.add("--WakeUp--");
		wakeLocks.startPartWakeLock();
		if (wakeUpMethod == 1) {
			wakeUpIntent.putExtra("MoveToBk", wkUpActMoveToBk);
			getApplicationContext().startActivity(wakeUpIntent);
		} else {
			wakeLocks.startOnWakeLock();
			screenOnWaitTimer.start(60, 100, true);
		}
		if (vibrate == 1) {
			startAsync();
		}
		if (alwaysFrgrndService == 0) {
			_stopForeground();
		}
		// Persisted so chkStartAutoOff resumes auto-off in the started state after a wake by
		// proximity.
		if (autoOffProxiOnState != 1) {
			autoOffProxiOnState = 1;
			servicePrefsEditor.putInt("AutoOff_ProxiOn", 1);
			autoOffProxiOnCommitted = servicePrefsEditor.commit();
		}
		// skipScrOnFlag 1 makes the next onScreenOnFull skip the stop-on-if-close setup once and
		// then clears the flag.
		if (stopOnIfClose == 1) {
			skipScrOnFlag = 1;
		} else {
			skipScrOnFlag = 0;
		}
	}

	private void chkSideDntOn() {
		// Side check before waking: with adaptive mode and no recorded bad wake, the screen is
		// woken at once and the check below can turn it off again.
		if (sideDntOn == 1) {
			if (adaptiveSideDntOn == 1) {
				// -1 means not loaded yet, so the persisted count is read once per service object.
				if (sideDntBadCountSaved == -1) {
					sideDntBadCountSaved = servicePrefs.getInt("SideDntOnAdaptiveBadCount", 0);
				}
				sideDntBadCount = sideDntBadCountSaved;
				if (sideDntBadCount == 0) {
					sideDntActive = 1;
					startScrOnOps();
				}
			}
			// Accelerometer check: a good sample is Y between -4 and 13 and X between -6 and 6; a
			// bad one resets to state 0 and restarts the 300 ms reset timer, so waking needs 300
			// ms of good position plus two good samples.
			sideDntDelayTimer.start(1, sideDntOnDelay, false);
			sideDntState = 0;
			sideDntResetTimer.start(1, 300, true);
			sideDntSampleCount = 0;
			// The 2000 ms window flags a problem if no sample arrives; every sample stops this
			// timer.
			sideDntAccelWindowTimer.start(1, 2000, true);
			sideDntX = -50;
			sideDntY = -50;
			createSideDntAccelListener(3);
		} else {
			startScrOnOps();
		}
	}

	/**
	 * Sets the text onScreenOnFull shows through problemIntent on a later screen-on.
	 */
	public MTimer.IMTimer sideDntAccelWindowCallback = new MTimer.IMTimer() {
		@Override
		public void onTimer() {
			problemText = "OffScrAccelStop";
		}

		@Override
		public void onStop() {
		}
	};
	/**
	 * After 300 ms without a bad sample the next good sample advances to state 2.
	 */
	public MTimer.IMTimer sideDntResetCallback = new MTimer.IMTimer() {
		@Override
		public void onTimer() {
			sideDntState = 1;
		}

		@Override
		public void onStop() {
		}
	};

	private void stopOn() {
		// With sideDntMaxBadCount 1 the persisted bad count only moves between 0 and 1: covering
		// again during an optimistic wake records it as bad.
		proxiOnDelayTimer.stop();
		sideDntDelayTimer.stop();
		if (sideDntActive == 1) {
			if (sideDntBadCount < sideDntMaxBadCount) {
				sideDntBadCountSaved = sideDntBadCount + 1;
				servicePrefsEditor.putInt("SideDntOnAdaptiveBadCount", sideDntBadCount + 1);
				sideDntBadCountCommitted = servicePrefsEditor.commit();
			}
		}
		cancelSideDntAccelListener();
		sideDntAccelWindowTimer.stop();
		sideDntCheckTimer.stop();
		sideDntResetTimer.stop();
		sideDntActive = 0;
	}

	private void chkStop() {
		// Full cleanup before turning the screen off; the priorityTimer drop only runs when a
		// proximity closing had raised it.
		chkStopAutoOff();
		proxiOffDelayTimer.stop();
		abortOnWaitTimer.stop();
		if (abortOnPending == 1) {
			abortOnPending = 0;
			priorityTimer.start(1, 1000, true);
		}
		stopDetectOrient();
		screenOnWaitTimer.stop();
		stopOn();
		if (autoOffNotifiState != 0) {
			autoOffNotifiState = 0;
			servicePrefsEditor.putInt("AutoOff_NotifiClked", 0);
			autoOffNotifClickedCommitted = servicePrefsEditor.commit();
		}
		// The partial lock stays held while button mode is active, so buttonModeCallback releases
		// it later.
		wakeLocks.stopOnWakeLock();
		if (buttonModeActive == 0) {
			wakeLocks.stopPartWakeLock();
		}
	}

	private void runSu(String cmd) {
		// The thread reads suCommand when it runs, passing shell name, timeout and command wrapped
		// in Memory values.
		suCommand = cmd;
		suThread = new Thread(new Runnable() {
			@Override
			public void run() {
				shell.run(new Memory().setValue(suShell), new Memory().setValue(suTimeout), new Memory().setValue(suCommand));
			}
		});
		suThread.start();
	}

	void handleStopOnIfCloseRetry(int index) {
		// Indexed by stopOnIfCloseProxiClosed on each retry tick: an uncovered reading
		// re-registers the proximity listener, a covered one stops the retries.
		switch (index) {
		case 0:
			IntLog.add("[stopOnIfClose]:Restart proxi");
			cancelStopOnIfCloseProxiListener();
			createStopOnIfCloseProxiListener();
			break;
		case 1:
			stopOnIfCloseRetryTimer.stop();
			stopOnIfCloseRetryDone = 1;
			break;
		default:
			break;
		}
	}

	private void chkScrOffOnClose() {
		// Only in the non-alternative mode; edge-triggered by scrOffOnCloseState so a covered
		// sensor forces one screen off per screen-on, never while an alarm is in work.
		if (altStopOnIfClose == 0) {
			if (hi_isScrOn()) {
				if (scrOffOnCloseState != 0) {
					scrOffOnCloseState = 0;
					if (alarmInWork == 0) {
						IntLog.add("Force Screen Off");
						doScrOffOps();
					}
				}
			} else {
				if (scrOffOnCloseState != 1) {
					scrOffOnCloseState = 1;
				}
			}
		}
	}

	void handleProxiCloseRetry(int index) {
		// Acts only while the retries are not finished (index 0); later covered readings only
		// update proxiCurrent in the listener.
		switch (index) {
		case 0:
			stopOnIfCloseProxiClosed = 1;
			stopOnIfCloseRetryTimer.stop();
			stopOnIfCloseRetryDone = 1;
			chkScrOffOnClose();
			break;
		default:
			break;
		}
	}

	private void createStopOnIfCloseProxiListener() {
		// Separate proximity listener for stop-on-if-close; it stores each reading in proxiCurrent
		// and marks uncovered readings at once.
		if (stopOnIfCloseProxiListener == null) {
			stopOnIfCloseProxiListener = new SensorEventListener() {
				@Override
				public void onAccuracyChanged(Sensor sensor, int accuracy) {
				}

				@Override
				public void onSensorChanged(SensorEvent event) {
					if (stopOnIfCloseProxiStarted) {
						proxiCurrent = event.values[0];
						if (event.values[0] < proxiNearThreshold) {
							IntLog.add("[stopOnIfClose]:Proxi closed");
							handleProxiCloseRetry(stopOnIfCloseRetryDone);
						} else {
							IntLog.add("[stopOnIfClose]:Proxi opened");
							stopOnIfCloseProxiClosed = 0;
						}
					}
				}
			};
		}
		if (stopOnIfCloseProxiStarted == false) {
			try {
				common_sensor_manager.registerListener(stopOnIfCloseProxiListener, common_sensor_manager.getDefaultSensor(Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_NORMAL);
				stopOnIfCloseProxiStarted = true;
			} catch (Exception e) {
			}
		}
	}

	private void cancelStopOnIfCloseProxiListener() {
		if ((stopOnIfCloseProxiListener != null) && (stopOnIfCloseProxiStarted == true)) {
			common_sensor_manager.unregisterListener(stopOnIfCloseProxiListener);
			stopOnIfCloseProxiStarted = false;
		}
	}

	void handleStopOnIfClose(int index) {
		// Indexed by the screen state: when the screen is off the closed flag is taken from the
		// latest reading, and each change of screen state restarts the 100 × 20 ms check timer;
		// state 2 means disabled.
		switch (index) {
		case 0:
			if (proxiCurrent < proxiNearThreshold) {
				stopOnIfCloseProxiClosed = 1;
			} else {
				stopOnIfCloseProxiClosed = 0;
			}
			if (stopOnIfCloseLightState != 0) {
				stopOnIfCloseLightState = 0;
				stopOnIfCloseTimer.start(100, 20, true);
			}
			break;
		case 1:
			if (stopOnIfCloseLightState != 1) {
				stopOnIfCloseLightState = 1;
				stopOnIfCloseTimer.start(100, 20, true);
			}
			break;
		default:
			break;
		}
	}

	void handleScreenRecheck(int index) {
		// Edge-triggered by the screen state; each change restarts screenRecheckTimer.
		switch (index) {
		case 0:
			if (screenRecheckState != 0) {
				screenRecheckState = 0;
				screenRecheckTimer.start(100, 20, true);
			}
			break;
		case 1:
			if (screenRecheckState != 1) {
				screenRecheckState = 1;
				screenRecheckTimer.start(100, 20, true);
			}
			break;
		default:
			break;
		}
	}

	private void setProxiState(int distance) {
		// The float reading is truncated to int by callers: 1.9 becomes 1 and counts as covered
		// with threshold 2.0, while 2.5 becomes 2 and counts as uncovered.
		if (distance >= proxiNearThreshold) {
			proxiClosed = 0;
		} else {
			proxiClosed = 1;
		}
	}

	void handleTapCount(int index) {
		// First closing sets 1 and opens the window, the second sets 2 and restarts it;
		// checkDoubleTap wakes only at 2.
		switch (index) {
		case 0:
			tapCount = 1;
			doubleTapWindowTimer.start(1, proxiDblTapDelay, true);
			break;
		case 1:
			doubleTapWindowTimer.start(1, proxiDblTapDelay, true);
			tapCount = 2;
			break;
		default:
			break;
		}
	}

	private void onProxiClosed() {
		// An optimistic adaptive wake that is covered again is turned off at once; otherwise any
		// pending wake and side check are cancelled.
		IntLog.add("onProxiClosed()");
		if (sideDntActive == 1) {
			IntLog.add("adaptiveSideDntOn");
			chkVibAndScrOffOps();
		} else {
			stopOn();
		}
		screenOnWaitTimer.stop();
		cancelPart_On_WL();
		// Screen on: turn off now, after proxiOffDelay, or after the accelerometer decides;
		// dntOffStage 1 aborts, 2 waits in abortOnWaitTimer.
		if (hi_isScrOn()) {
			chkStartDetectOrient();
			if (offProxi == 1) {
				abortOnPending = 1;
				priorityTimer.stop();
				// Priority is raised to the highest while an off is pending and lowered again 1000
				// ms after it is aborted.
				chkSetPriority(2, changePriority);
				if (proxiOffDelay == 0) {
					if (dntOffStage == 0) {
						doPreScrOffOps();
					} else {
						if (dntOffStage == 1) {
							IntLog.add("Abort On");
							priorityTimer.start(1, 1000, true);
							abortOnPending = 0;
						} else {
							abortOnWaitTimer.start(20, 100, false);
						}
					}
				} else {
					proxiOffDelayTimer.start(1, proxiOffDelay, false);
				}
			}
		} else {
			// Screen off: hold a partial wake lock for at least 2000 ms, or for proxiDblTapDelay
			// when it is longer in double-tap mode, so the following uncovering can wake the
			// screen.
			if (onProxi == 1) {
				if (doubleTap == 1) {
					if (proxiDblTapDelay > 2000) {
						scrOffWaitDelay = proxiDblTapDelay;
					} else {
						scrOffWaitDelay = 2000;
					}
				} else {
					scrOffWaitDelay = 2000;
				}
				wakeLocks.startPartWakeLock();
				screenOffWakeTimer.start(1, scrOffWaitDelay, true);
			}
			if (doubleTap == 1) {
				handleTapCount(tapCount);
			}
		}
	}

	private void chkDimView() {
		// Only with inRingProxiWl: the dim overlay follows the sensor, shown while covered and
		// removed while uncovered.
		if (inRingProxiWl == 1) {
			if (proxiValue < proxiNearThreshold) {
				dimView.doShow();
			} else {
				dimView.doRemove();
			}
		}
	}

	void handleProxiNeedOff(int index) {
		// Indexed by inCallState once the sensor settles: outside calls a covered sensor with the
		// screen on is handled as a closing, while ringing only the dim overlay is updated.
		switch (index) {
		case 0:
			if (proxiValue < proxiNearThreshold && hi_isScrOn()) {
				proxiClosed = 1;
				onProxiClosed();
			}
			break;
		case 2:
			chkDimView();
			break;
		default:
			break;
		}
	}

	private void chkProxiNeedScrOff() {
		handleProxiNeedOff(inCallState);
	}

	private void processProxiOpened() {
		// Cancels the 2000 ms release of the partial wake lock from onProxiClosed and takes it
		// again so the device stays awake until the wake finishes.
		priorityTimer.stop();
		chkSetPriority(2, changePriority);
		screenOffWakeTimer.stop();
		wakeLocks.startPartWakeLock();
		if (doubleTap == 0) {
			// proxiOnDelay applies only without double tap; double tap wakes right after the
			// second closing is uncovered.
			if (proxiOnDelay == 0) {
				chkSideDntOn();
			} else {
				proxiOnDelayTimer.start(1, proxiOnDelay, false);
			}
		} else {
			chkSideDntOn();
		}
	}

	private void checkDoubleTap() {
		// In double-tap mode, uncovering wakes the screen only after two closings within
		// proxiDblTapDelay.
		if (doubleTap == 0) {
			processProxiOpened();
		} else {
			IntLog.add("Tap count=" + String.valueOf(tapCount));
			if (tapCount == 2) {
				processProxiOpened();
			}
		}
	}

	private void onProxiOpened() {
		// Any pending off is cancelled first, since uncovering undoes the closing that scheduled
		// it.
		IntLog.add("onProxiOpened()");
		proxiOffDelayTimer.stop();
		abortOnWaitTimer.stop();
		if (abortOnPending == 1) {
			abortOnPending = 0;
			priorityTimer.start(1, 1000, true);
		}
		// During button mode the uncovering is consumed and the wake is skipped.
		if (buttonModeActive == 0) {
			if (onProxi == 1) {
				if (!hi_isScrOn()) {
					checkDoubleTap();
				}
			} else {
				cancelPart_On_WL();
			}
		} else {
			buttonModeTimer.stop();
			buttonModeActive = 0;
			IntLog.add("ButtonModeDelay, skipped");
			cancelPart_On_WL();
		}
	}

	private void onProxiEvent(float distance) {
		// Transitions always run a handler; a repeated state re-runs it only when the event's
		// timestamp differs from the previous accepted one.
		if (distance >= proxiNearThreshold) {
			if (proxiClosed != 0) {
				proxiClosed = 0;
				onProxiOpened();
			} else {
				if (prevProxiTimestamp != lastProxiTimestamp) {
					onProxiOpened();
				}
			}
		} else {
			if (proxiClosed != 1) {
				proxiClosed = 1;
				onProxiClosed();
			} else {
				if (prevProxiTimestamp != lastProxiTimestamp) {
					onProxiClosed();
				}
			}
		}
	}

	private void onScrOnOps() {
		// Defers the screen-on steps by 20 ms to screenOnStartCallback; onScreenOff2 runs them
		// itself if the screen goes off first.
		screenOnStartTimer.start(1, 20, true);
	}

	void handleProxiStage(int index) {
		// Indexed by inCallState: 0 normal handling, 2 ringing updates the dim overlay, 3 ends the
		// post-ring wait once uncovered and runs the screen-on steps.
		switch (index) {
		case 0:
			onProxiEvent(proxiValue);
			break;
		case 2:
			chkDimView();
			break;
		case 3:
			if (proxiValue >= proxiNearThreshold) {
				if (ringWaitActive == 1) {
					ringUnansweredTimer.stop();
					ringWaitActive = 0;
					dimView.doRemove();
					inCallState = 0;
					onScreenOnFull();
					onScrOnOps();
					if (isOverlayEnabled() == 1) {
						chkStartTouchHook2();
					} else if (chkAccessibilityServiceEnabled() == 0) {
						chkStartTouchHook2();
					}
					setTableOffStarted(1);
				}
			}
			break;
		default:
			break;
		}
	}

	void handleProxiEventStage(int index) {
		// The first event after chkProxiOn2 only advances to stage 1; the second does the same
		// work as proxiSettleCallback, which runs after 1000 ms if no second event comes.
		switch (index) {
		case 0:
			proxiStage = 1;
			break;
		case 1:
			proxiStage = 2;
			setProxiState((int) proxiValue);
			chkProxiNeedScrOff();
			proxiSettleTimer.stop();
			wakeLocks.stopPartWakeLock2();
			break;
		case 2:
			handleProxiStage(inCallState);
			break;
		default:
			break;
		}
	}

	private void onProxiEventNotDuplicate() {
		// Outside calls, a screen that is already off is reported through chkEventScrOff before
		// the reading is processed, in case the receiver or timer has not reported it yet.
		proxiEventText = Methods.formatStr(proxiEventFormat, proxiEventSymbol, String.valueOf(proxiValue), String.valueOf(proxiEventTimestamp));
		IntLog.add(proxiEventText);

		if (inCallState == 0) {
			if (!hi_isScrOn()) {
				chkEventScrOff();
			}
			handleProxiEventStage(proxiStage);
		} else {
			setProxiState((int) proxiValue);
			handleProxiEventStage(proxiStage);
		}
	}

	private void createProxiEventListener() {
		if (proxiEventListener == null) {
			proxiEventListener = new SensorEventListener() {
				@Override
				public void onAccuracyChanged(Sensor sensor, int accuracy) {
				}

				@Override
				public void onSensorChanged(SensorEvent event) {
					if (proxiEventStarted) {
						// Sensor timestamps are nanoseconds; dividing by 1,000,000 gives
						// milliseconds, so 5,000,000,000 becomes 5000.
						proxiEventTimestamp = event.timestamp / 1000000L;
						proxiValue = event.values[0];
						// An event with the same value and the same millisecond as the last one is
						// logged as a duplicate and dropped.
						if (proxiValue == lastProxiValue) {
							if (lastProxiTimestamp == proxiEventTimestamp) {
								proxiDuplicateText = Methods.formatStr(proxiDuplicateFormat, proxiDuplicateSymbol, String.valueOf(proxiValue), String.valueOf(proxiEventTimestamp));
								IntLog.add(proxiDuplicateText);
							} else {
								prevProxiTimestamp = lastProxiTimestamp;
								lastProxiTimestamp = proxiEventTimestamp;
								onProxiEventNotDuplicate();
							}
						} else {
							lastProxiValue = proxiValue;
							prevProxiTimestamp = lastProxiTimestamp;
							lastProxiTimestamp = proxiEventTimestamp;
							onProxiEventNotDuplicate();
						}
					}
				}
			};
		}
		if (proxiEventStarted == false) {
			try {
				common_sensor_manager.registerListener(proxiEventListener, common_sensor_manager.getDefaultSensor(Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_NORMAL);
				proxiEventStarted = true;
			} catch (Exception e) {
			}
		}
	}

	private void cancelProxiEventListener() {
		if ((proxiEventListener != null) && (proxiEventStarted == true)) {
			common_sensor_manager.unregisterListener(proxiEventListener);
			proxiEventStarted = false;
		}
	}

	private void chkProxiOn2() {
		// Edge-triggered by proxiOnState; partial wake lock 2 is held until the sensor settles.
		if (proxiOnState != 0) {
			proxiOnState = 0;
			proxiListening = 1;
			resProxiTrigger();
			IntLog.add("startProxi");
			createProxiEventListener();
			wakeLocks.startPartWakeLock2();
			proxiStage = 0;
			lastProxiTimestamp = proxiEventTimestamp;
			// The baseline comes from the stop-on-if-close listener when it is running; otherwise
			// 100000 makes the first real reading differ from the last value.
			if (stopOnIfCloseEnabled == 1) {
				proxiValue = proxiCurrent;
				lastProxiValue = proxiCurrent;
			} else {
				proxiValue = 100000;
				lastProxiValue = 100000;
			}
			proxiSettleTimer.start(1, 1000, true);
		}
	}

	private void chkProxiOff2() {
		if (proxiOnState != 1) {
			proxiOnState = 1;
			proxiListening = 0;
			IntLog.add("stopProxi");
			cancelProxiEventListener();
			proxiSettleTimer.stop();
			wakeLocks.stopPartWakeLock2();
		}
	}

	private void chkStopProxi() {
		// While the 60 s boot delay runs, start and stop requests only set proxiStartPending,
		// which proxiBootCallback applies later.
		if (1 == proxiBootPending) {
			proxiStartPending = 0;
		} else {
			chkProxiOff2();
		}
	}

	private void stopAll() {
		// Cancels every pending off, wake and orientation check; a side check running outside a
		// call is left alone so its optimistic wake can still finish.
		proxiOffDelayTimer.stop();
		abortOnWaitTimer.stop();
		if (abortOnPending == 1) {
			abortOnPending = 0;
			priorityTimer.start(1, 1000, true);
		}
		if (sideDntActive == 0) {
			stopOn();
		} else {
			if (inCallState != 0) {
				stopOn();
			}
		}
		screenOnWaitTimer.stop();
		stopDetectOrient();
		buttonModeTimer.stop();
		buttonModeActive = 0;
		if (scrOffUserState != 1) {
			scrOffUserState = 1;
		}
		screenOffWaitTimer.stop();
		// The dim overlay stays while ringing.
		if (inCallState != 2) {
			dimView.doRemove();
		}
		resProxiTrigger();
	}

	private void stopAll_Proxi() {
		chkStopProxi();
		stopAll();
	}

	private void chkStartProxi() {
		if (1 == proxiBootPending) {
			proxiStartPending = 1;
		} else {
			chkProxiOn2();
		}
	}

	private void onScreenOnFull() {
		// Skipped completely while an alarm is in work; onScreenOff or handleAlarm later clears
		// that state.
		if (alarmInWork == 0) {
			if (alwaysFrgrndService == 0) {
				_stopForeground();
			}

			if (scrOffOnCloseState != 1) {
				scrOffOnCloseState = 1;
			}
			// With wake by proximity and stop-on-if-close, the retry sequence starts and the
			// reading from before the screen-on decides the closed flag when the separate listener
			// is not running.
			if (onProxi == 1) {
				if (proxiBootPending == 0) {
					if (stopOnIfClose == 1) {
						if (skipScrOnFlag == 0) {
							if (stopOnIfCloseRetryState != 0) {
								stopOnIfCloseRetryState = 0;
								stopOnIfCloseRetryDone = 0;
								wakeLocks.startPartWakeLock3();
								proxiCurrent = 10000;
								stopOnIfCloseRetryTimer.start(2, 400, true);
							}
							scrOnProxiValue = proxiValue;
							if (stopOnIfCloseEnabled == 0) {
								proxiCurrent = scrOnProxiValue;
								if (stopOnIfCloseStarted == 0) {
									if (scrOnProxiValue < proxiNearThreshold) {
										IntLog.add("[stopOnIfClose]:Proxi has been closed");
										stopOnIfCloseProxiClosed = 1;
									} else {
										IntLog.add("[stopOnIfClose]:Proxi has been opened");
										stopOnIfCloseProxiClosed = 0;
									}
								}
							}
						}
					}
				}
			}
			// Stops the proximity listener unless offProxi restarts it further down.
			stopAll_Proxi();
			if (proxiBootPending == 0) {
				// After a wake by proximity (skipScrOnFlag 1) this setup is skipped once;
				// otherwise a covered sensor forces an off and the 100 × 20 ms check timer is
				// started.
				if (skipScrOnFlag == 0) {
					if (stopOnIfClose == 1) {
						stopOnIfCloseEnabled = 1;
						if (stopOnIfCloseProxiClosed == 1) {
							chkScrOffOnClose();
						}
						if (altStopOnIfClose == 1) {
							if (alarmInWork == 0) {
								wakeLocks.startProxiWakeLock();
							}
						}
						proxiWakeLockTimer.start(1, 400, true);
						createStopOnIfCloseProxiListener();

						if (stopOnIfCloseRetryState != 0) {
							stopOnIfCloseRetryState = 0;
							stopOnIfCloseRetryDone = 0;
							wakeLocks.startPartWakeLock3();
							proxiCurrent = 10000;
							stopOnIfCloseRetryTimer.start(2, 400, true);
						}
						stopOnIfCloseStarted = 1;
						stopOnIfCloseTimer.start(100, 20, true);
					}
				} else {
					skipScrOnFlag = 0;
				}
			}

			if (offProxi == 1) {
				chkStartProxi();
			}

			// Two screen-ons within 2000 ms delay the auto-off notification and touch hook by 500
			// ms: last at 10,000 and now 11,500 gives 1500, so scrOnDelay becomes 500.
			scrOnTime = SystemClock.elapsedRealtime();
			if (scrOnTime - lastScrOnTime < 2000) {
				scrOnDelay = 500;
			} else {
				scrOnDelay = 0;
			}
			lastScrOnTime = scrOnTime;
			onScrOnOps();
			if (isOverlayEnabled() == 1) {
				chkStartTouchHook2();
			} else if (chkAccessibilityServiceEnabled() == 0) {
				chkStartTouchHook2();
			}
			// A queued toast is shown once and cleared; problemText is shown on every screen-on
			// until loadSettings clears it.
			if (toastText.compareToIgnoreCase("") != 0) {
				Toast.makeText(getApplicationContext(), toastText, Toast.LENGTH_LONG).show();
				toastText = "";
			}
			if (problemText.compareToIgnoreCase("") != 0) {
				problemIntent.putExtra("problem", problemText);
				getApplicationContext().startActivity(problemIntent);
			}
		} else {
			IntLog.add("Alarm in work. Skip screen on actions.");
		}
	}

	private void onScreenOn() {
		// During a call the screen-on work is left to the call handlers.
		IntLog.add("Screen ON detected");
		if (inCallState == 0) {
			onScreenOnFull();
		}
	}

	private void chkEventScrOn() {
		if (scrOnState == 0) {
			scrOnState = 1;
			onScreenOn();
		}
	}

	private void chkScrState() {
		// Ignored until startScrRec; while the screen is on, screenOnRecheckTimer polls 150 times
		// at 20 ms for an off the receiver may not report.
		if (scrRecActive == 1) {
			if (hi_isScrOn()) {
				screenOnRecheckTimer.start(150, 20, true);
				chkEventScrOn();
			} else {
				screenOnRecheckTimer.stop();
				chkEventScrOff();
			}
		}
	}

	private void startScrRec() {
		// Edge-triggered; scrOnTimer 1 polls the screen state every 20 ms instead of registering
		// the screen receiver.
		if (scrRecState != 0) {
			scrRecState = 0;
			scrOnState = hi_isScrOn() ? 1 : 0;
			scrRecActive = 1;
			if (scrOnTimer == 1) {
				scrStateFlag = hi_isScrOn() ? 1 : 0;
				screenStateTimer.start(0, 20, true);
			} else {
				screenReceiver.CreateReciver();
			}
		}
	}

	private void chkStart() {
		// Sets up screen tracking and the proximity listener for the current state: OffProxi
		// decides when the screen is on, OnProxi when it is off.
		startScrRec();
		if (hi_isScrOn()) {
			onScrOnOps();
			if (isOverlayEnabled() == 1) {
				chkStartTouchHook2();
			} else if (chkAccessibilityServiceEnabled() == 0) {
				chkStartTouchHook2();
			}
			setTableOffStarted(1);
			if (dataPrefs.getInt("OffProxi", 0) == 1) {
				chkStartProxi();
			} else {
				chkStopProxi();
			}
		} else {
			if (dataPrefs.getInt("OnProxi", 0) == 1) {
				chkStartProxi();
			} else {
				chkStopProxi();
			}
		}
	}

	private void resAlarmInWork() {
		// Does nothing during a call; otherwise restores the normal state and the foreground
		// notification.
		if (inCallState == 0) {
			if (autoOffProxiOnState != 1) {
				autoOffProxiOnState = 1;
				servicePrefsEditor.putInt("AutoOff_ProxiOn", 1);
				autoOffProxiOnCommitted = servicePrefsEditor.commit();
			}
			chkStart();
			_stopForeground();
			if (alwaysFrgrndService == 1) {
				_startForeground(getResources().getString(R.string.strFrgrndNotifi));
			} else if (inCallState == 0 && !hi_isScrOn()) {
				_startForeground(getResources().getString(R.string.strFrgrndNotifi));
			}
		}
	}

	private void onScreenOff2() {
		// Proximity listening continues while the screen is off only when proximity may wake it.
		if (onProxi == 1) {
			chkStartProxi();
		} else {
			stopAll_Proxi();
		}
		screenOnStartTimer.stop();
		// If the screen went off before screenOnStartCallback ran, the same steps run here before
		// the cleanup below.
		if (screenOnStartPending == 0) {
			screenOnWaitTimer.stop();
			buttonModeTimer.stop();
			buttonModeActive = 0;
			if (fastReleaseFwl == 1) {
				wakeLockFastTimer.start(1, 200, true);
			}
			wakeLockStopTimer.start(1, 3000, true);
			chkStartDetectOrient();
			chkStartAutoOff();
			priorityTimer.start(1, 1000, true);
		}
		screenOnStartPending = 0;
		priorityTimer.stop();
		chkSetPriority(2, changePriority);
		wakeLockStopTimer.stop();
		wakeLockFastTimer.stop();
		chkStop();
		dimView.doRemove();
		if (scrOffUserState != 1) {
			scrOffUserState = 1;
		}
		// The foreground notification is always posted while the screen is off.
		_startForeground(getResources().getString(R.string.strFrgrndNotifi));
	}

	private void onScreenOff() {
		// A screen-off ends any alarm state, since an alarm screen-on would otherwise keep
		// onScreenOnFull skipped.
		IntLog.add("Screen OFF detected");
		if (alarmInWork == 1) {
			IntLog.add("force reset alarm in work state");
			alarmInWork = 0;
			resAlarmInWork();
		}
		if (inCallState == 0) {
			onScreenOff2();
		} else {
			// During a call only the post-ring wait (3) is handled here: the wait ends, the
			// screen-on steps run, then the normal screen-off handling.
			if (inCallState == 3) {
				if (ringWaitActive == 1) {
					ringUnansweredTimer.stop();
					ringWaitActive = 0;
					inCallState = 0;
					onScrOnOps();
					if (isOverlayEnabled() == 1) {
						chkStartTouchHook2();
					} else if (chkAccessibilityServiceEnabled() == 0) {
						chkStartTouchHook2();
					}
					setTableOffStarted(1);
				}
				onScreenOff2();
			}
		}
	}

	private void chkEventScrOff() {
		// Edge-triggered by scrOnState; see chkEventScrOn.
		if (scrOnState == 1) {
			scrOnState = 0;
			onScreenOff();
		}
	}

	/**
	 * Stops polling as soon as the screen is on; onStop releases the partial and on wake locks.
	 */
	public MTimer.IMTimer screenOnWaitCallback = new MTimer.IMTimer() {
		@Override
		public void onTimer() {
			if (hi_isScrOn()) {
				screenOnWaitTimer.stop();
			}
		}

		@Override
		public void onStop() {
			cancelPart_On_WL();
		}
	};

	private void doScrOffOps() {
		// Outside calls the screen is turned off through the wake-lock helper, or with
		// scrOffByUserTimeout through the dim overlay and a root "input keyevent 26", the power
		// key code; 1000 × 20 ms of polling confirm the off.
		IntLog.add("doScrOffOps()");
		chkStop();
		if (inCallState == 0) {
			if (scrOffByUserTimeout == 0) {
				wakeLocks.doOff();
			} else {
				// Edge-triggered so one power key press is sent per screen-on; stopAll,
				// onScreenOff2 and onIdle reset the guard.
				if (scrOffUserState != 0) {
					scrOffUserState = 0;
					dimView.doShowOff();
					runSu("input keyevent 26");
				}
			}
			screenOffWaitTimer.start(1000, 20, true);
		}
	}

	private void chkVibAndScrOffOps() {
		chkVibrate(vibDuration);
		doScrOffOps();
	}

	private void chkAdaptiveDntOnFalse() {
		// A failed side check counts as bad: with the count at 0 an optimistic wake already
		// happened, so the count becomes 1 and the screen is turned off again.
		if (adaptiveSideDntOn == 1) {
			if (sideDntBadCount < sideDntMaxBadCount) {
				sideDntBadCountSaved = sideDntBadCount + 1;
				servicePrefsEditor.putInt("SideDntOnAdaptiveBadCount", sideDntBadCount + 1);
				sideDntBadCountCommitted = servicePrefsEditor.commit();
				if (sideDntBadCount == 0) {
					IntLog.add("adaptiveSideDntOn");
					sideDntActive = 0;
					if (inCallState == 0) {
						chkVibAndScrOffOps();
					}
				}
			}
		}
		cancelPart_On_WL();
	}

	void handleSideDntState(int index) {
		// State 1 plus a good sample moves to 2; state 2 plus a good sample ends the check and
		// wakes, in adaptive mode only when the bad count was above 0, lowering it by one.
		switch (index) {
		case 1:
			sideDntState = 2;
			break;
		case 2:
			sideDntDelayTimer.stop();
			cancelSideDntAccelListener();
			sideDntAccelWindowTimer.stop();
			sideDntCheckTimer.stop();
			sideDntResetTimer.stop();
			sideDntActive = 0;
			if (adaptiveSideDntOn == 1) {
				if (sideDntBadCount > 0) {
					sideDntBadCountSaved = sideDntBadCount - 1;
					servicePrefsEditor.putInt("SideDntOnAdaptiveBadCount", sideDntBadCount - 1);
					sideDntBadCountCommitted = servicePrefsEditor.commit();
					startScrOnOps();
				}
			} else {
				startScrOnOps();
			}
			break;
		default:
			break;
		}
	}

	private void createSideDntAccelListener(int rate) {
		if (sideDntAccelListener == null) {
			sideDntAccelListener = new SensorEventListener() {
				@Override
				public void onAccuracyChanged(Sensor sensor, int accuracy) {
				}

				@Override
				public void onSensorChanged(SensorEvent event) {
					if (sideDntAccelStarted) {
						// Samples with a zero axis are skipped and are not counted.
						if (event.values[0] != 0 && event.values[1] != 0 && event.values[2] != 0) {
							sideDntX = event.values[0];
							sideDntY = event.values[1];

							if (sideDntY > -4) {
								if (sideDntY < 13) {
									if (sideDntX < 6) {
										if (sideDntX > -6) {
											handleSideDntState(sideDntState);
										} else {
											sideDntState = 0;
											sideDntResetTimer.start(1, 300, true);
										}
									} else {
										sideDntState = 0;
										sideDntResetTimer.start(1, 300, true);
									}
								} else {
									sideDntState = 0;
									sideDntResetTimer.start(1, 300, true);
								}
							} else {
								sideDntState = 0;
								sideDntResetTimer.start(1, 300, true);
							}

							// Every valid sample proves the sensor works, so the 2000 ms problem
							// window is stopped and the sample is counted.
							sideDntAccelWindowTimer.stop();
							sideDntSampleCount++;
						}
					}
				}
			};
		}
		if (sideDntAccelStarted == false) {
			if (rate < 0)
				rate = 0;
			try {
				common_sensor_manager.registerListener(sideDntAccelListener, common_sensor_manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), (rate > SensorManager.SENSOR_DELAY_NORMAL) ? SensorManager.SENSOR_DELAY_NORMAL : rate);
				sideDntAccelStarted = true;
			} catch (Exception e) {
			}
		}
	}

	private void cancelSideDntAccelListener() {
		if ((sideDntAccelListener != null) && (sideDntAccelStarted == true)) {
			common_sensor_manager.unregisterListener(sideDntAccelListener);
			sideDntAccelStarted = false;
		}
	}

	/**
	 * Polls while waiting for samples; at two or more without a wake the check fails; onStop, at
	 * the end of polling, fails it as well.
	 */
	public MTimer.IMTimer sideDntCheckCallback = new MTimer.IMTimer() {
		@Override
		public void onTimer() {
			if (sideDntSampleCount >= 2) {
				sideDntCheckTimer.stop();
				cancelSideDntAccelListener();
				sideDntAccelWindowTimer.stop();
				sideDntCheckTimer.stop();
				sideDntResetTimer.stop();
				sideDntActive = 0;
				resProxiTrigger();
				chkAdaptiveDntOnFalse();
			}
		}

		@Override
		public void onStop() {
			cancelSideDntAccelListener();
			sideDntAccelWindowTimer.stop();
			sideDntCheckTimer.stop();
			sideDntResetTimer.stop();
			sideDntActive = 0;
			resProxiTrigger();
			chkAdaptiveDntOnFalse();
		}
	};
	/**
	 * When sideDntOnDelay ends without a wake, the check fails if two samples arrived, otherwise
	 * polling waits 40 × 20 ms for more.
	 */
	public MTimer.IMTimer sideDntDelayCallback = new MTimer.IMTimer() {
		@Override
		public void onTimer() {
			sideDntExpiredText = Methods.formatStr(sideDntExpiredFormat, sideDntExpiredSymbol, String.valueOf(sideDntOnDelay));
			IntLog.add(sideDntExpiredText);
			if (sideDntSampleCount >= 2) {
				cancelSideDntAccelListener();
				sideDntAccelWindowTimer.stop();
				sideDntCheckTimer.stop();
				sideDntResetTimer.stop();
				sideDntActive = 0;
				resProxiTrigger();
				chkAdaptiveDntOnFalse();
			} else {
				sideDntCheckTimer.start(40, 20, true);
			}
		}

		@Override
		public void onStop() {
		}
	};
	public MTimer.IMTimer partWakeLockCallback = new MTimer.IMTimer() {
		@Override
		public void onTimer() {
			wakeLocks.stopPartWakeLock();
		}

		@Override
		public void onStop() {
		}
	};
	/**
	 * Shows a progress toast if the su test is still running after 200 ms; chkSu_event removes it.
	 */
	public MTimer.IMTimer suCheckCallback = new MTimer.IMTimer() {
		@Override
		public void onTimer() {
			myToast.doRemove(new Memory().setValue(0));
			myToast.doShow(new Memory().setValue(getResources().getString(R.string.strSuCheck)));
			myToast.createProgress(new Memory().setValue(1));
			myToast.doProgress(new Memory().setValue(-1));
		}

		@Override
		public void onStop() {
		}
	};
	/**
	 * Created on the thread that builds the service, so chkSu_event runs there when the background
	 * shell check posts a message.
	 */
	public final Handler chkSuRetHeandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			chkSu_event();
		}
	};

	private void chkSu() {
		// Runs "id" through "su" with a 30000 timeout on a worker thread; both an open error and a
		// shell close post to chkSuRetHeandler.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Shell sh = new Shell() {
					@Override
					public void sendLog(String command) {
					}

					@Override
					public void onShellOpen() {
					}

					@Override
					public void onShellOpenError() {
						((MainService) mCont).chkSuRetHeandler.sendEmptyMessage(0);
					}

					@Override
					public void onShellClose() {
						((MainService) mCont).chkSuRetHeandler.sendEmptyMessage(0);
					}

					@Override
					public void onClose() {
					}

					@Override
					public void onOutput(String outStr) {
					}
				};
				sh.setContext(MainService.this);
				sh.init();
				sh.run(new Memory().setValue("su"), new Memory().setValue(30000), new Memory().setValue("id"));
			}
		}).start();
	}

	public void chkSu_event() {
		suCheckTimer.stop();
		myToast.doRemove(new Memory().setValue(0));
	}

	private void chkNeedSu() {
		// Checked once per service object and only when the screen is turned off through su.
		if ((scrOffByUserTimeout == 1) && (suCheckDone == 0)) {
			suCheckDone = 1;
			suCheckTimer.start(1, 200, true);
			chkSu();
		}
	}

	private void onIdle() {
		// Clears the persisted InCall flag so a restart does not restore a call state.
		if (callState != 0) {
			callState = 0;
			IntLog.add("phone Idle");

			servicePrefsEditor.putInt("InCall", 0);
			inCallCommitted = servicePrefsEditor.commit();
			// After ringing with inRingProxiWl, a covered sensor and the screen on, the post-ring
			// wait starts and ringUnansweredCallback turns the screen off after 3000 ms unless the
			// sensor is uncovered.
			if (inCallState == 2) {
				if (inRingProxiWl == 1) {
					if (proxiValue < proxiNearThreshold) {
						if (hi_isScrOn()) {
							ringWaitActive = 1;
							inCallState = 3;
							ringUnansweredTimer.start(1, 3000, true);
						} else if (hi_isScrOn()) {
							if (offProxi == 1) {
								inCallOnTimer.start(100, 30, true);
							} else {
								inCallState = 0;
							}
							onScrOnOps();
							if (isOverlayEnabled() == 1) {
								chkStartTouchHook2();
							} else if (chkAccessibilityServiceEnabled() == 0) {
								chkStartTouchHook2();
							}
							setTableOffStarted(1);
						} else {
							inCallState = 0;
							onScreenOff2();
						}
					} else if (hi_isScrOn()) {
						if (offProxi == 1) {
							inCallOnTimer.start(100, 30, true);
						} else {
							inCallState = 0;
						}
						onScrOnOps();
						if (isOverlayEnabled() == 1) {
							chkStartTouchHook2();
						} else if (chkAccessibilityServiceEnabled() == 0) {
							chkStartTouchHook2();
						}
						setTableOffStarted(1);
					} else {
						inCallState = 0;
						onScreenOff2();
					}
				} else if (hi_isScrOn()) {
					// Screen on after a call: with OffProxi, inCallOnTimer keeps the call state
					// for 100 × 30 ms unless the screen goes off; its onStop then checks whether
					// the sensor is covered.
					if (offProxi == 1) {
						inCallOnTimer.start(100, 30, true);
					} else {
						inCallState = 0;
					}
					onScrOnOps();
					if (isOverlayEnabled() == 1) {
						chkStartTouchHook2();
					} else if (chkAccessibilityServiceEnabled() == 0) {
						chkStartTouchHook2();
					}
					setTableOffStarted(1);
				} else {
					inCallState = 0;
					onScreenOff2();
				}
			} else if (hi_isScrOn()) {
				if (offProxi == 1) {
					inCallOnTimer.start(100, 30, true);
				} else {
					inCallState = 0;
				}
				onScrOnOps();
				if (isOverlayEnabled() == 1) {
					chkStartTouchHook2();
				} else if (chkAccessibilityServiceEnabled() == 0) {
					chkStartTouchHook2();
				}
				setTableOffStarted(1);
			} else {
				inCallState = 0;
				onScreenOff2();
			}
			wakeLocks.stopProxiWakeLock();
			priorityTimer.start(1, 1000, true);
			if (!hi_isScrOn() && alwaysFrgrndService == 0) {
				_startForeground(getResources().getString(R.string.strFrgrndNotifi));
			}
		}
	}

	private void onOutgoing() {
		if (callState != 1) {
			callState = 1;
			IntLog.add("phone Outgoing");
		}
	}

	private void inRingCallOps() {
		// A call ends the boot delay at once and tears down stop-on-if-close, auto-off and pending
		// actions, then restarts proximity listening for the in-call handlers.
		if (1 == proxiBootPending) {
			proxiBootTimer.stop();
			proxiBootPending = 0;
		}
		inCallOnTimer.stop();

		ringUnansweredTimer.stop();
		ringWaitActive = 0;
		stopOnIfCloseTimer.stop();
		cancelStopOnIfCloseProxiListener();
		stopOnIfCloseProxiClosed = 0;
		if (stopOnIfCloseRetryState != 1) {
			stopOnIfCloseRetryState = 1;
			stopOnIfCloseRetryTimer.stop();
			stopOnIfCloseRetryDone = 1;
		}
		stopOnIfCloseEnabled = 0;
		if (stopOnIfCloseLightState != 2) {
			stopOnIfCloseLightState = 2;
		}
		wakeLocks.stopPartWakeLock3();
		proxiWakeLockTimer.stop();
		wakeLocks.stopProxiWakeLock();
		chkStopAutoOff();
		stopAll();
		chkStartProxi();
		wakeLocks.stopPartWakeLock2();
		cancelPart_On_WL();
		wakeLocks.stopProxiWakeLock();
		if (alwaysFrgrndService == 0) {
			_stopForeground();
		}
		priorityTimer.stop();
		// Priority 0 selects the lowest level for the whole call.
		chkSetPriority(0, changePriority);
	}

	private void onRing() {
		// Persists 2 in "InCall", which onStartOps reads back into inCallState after a restart.
		if (callState != 2) {
			callState = 2;
			IntLog.add("phone Riging");

			servicePrefsEditor.putInt("InCall", 2);
			inCallCommitted = servicePrefsEditor.commit();
			inCallState = 2;
			if (proxiListening == 1) {
				chkDimView();
			}
			inRingCallOps();
		}
	}

	private void onOffHook() {
		// Persists 1 in "InCall"; the proximity wake lock is held through the call only with
		// inCallProxiWl.
		if (callState != 3) {
			callState = 3;
			IntLog.add("phone OffHook");

			servicePrefsEditor.putInt("InCall", 1);
			inCallCommitted = servicePrefsEditor.commit();
			inCallState = 1;
			inRingCallOps();
			if (inCallProxiWl == 1) {
				wakeLocks.startProxiWakeLock();
			} else {
				wakeLocks.stopProxiWakeLock();
			}
			dimView.doRemove();
		}
	}

	private void killSelf() {
		IntLog.add("Service: Kill self");
		exitOrKillSelf();
	}

	private void stopServ() {
		// Unregisters the call receiver, runs the full stop and then ends the process.
		phoneReceiver.DestroyReceiver();
		onStop();
		killSelf();
	}

	private void startServ() {
		// Marks the service as started, which chkCommand checks to stop stray restarts.
		servicePrefsEditor.putInt("started", 1);
		startedCommitted = servicePrefsEditor.commit();
		if (restarterEnabled == 1) {
			restarter.doStart();
		} else {
			restarter.doStop();
		}
		if (wakeAlarmEnabled == 1) {
			wakeAlarm.doStart_wkp();
		}
		phoneReceiver.CreateReceiver();
	}

	public void killPID(String pid) {
		// A pid that is not a number throws and is ignored.
		try {
			android.os.Process.killProcess(Integer.parseInt(pid));
		} catch (Exception e) {
		}
	}

	private void chkCommand() {
		// Actions come from the start intent; an empty action is a start without a command, such
		// as a system or restarter restart.
		if (action.compareTo("") != 0) {
			IntLog.add("Service start action = " + action);
			if ("reload".compareTo(action) == 0) {
				// Reload keeps auto-off in the started state across the full stop and restart of
				// the handlers.
				savedTableOff = tableOffStarted;
				cancelAutoOffNotifi();
				commonStopOps();
				alarmReceiver.DestroyReciver();
				restarter.doStop();
				wakeAlarm.doStop();
				onStartOps();
				if (tableOff == 1 && savedTableOff == 1) {
					setTableOffStarted(1);
					autoOffProgress = 0;
					autoOffShown = 0;
					tableOffNotifyTimer.start(1, scrOnDelay, true);
				}
				chkNeedSu();
			} else if ("IDLE".compareTo(action) == 0) {
				onIdle();
			} else if ("NEW_OUTGOING_CALL".compareTo(action) == 0) {
				onOutgoing();
			} else if ("RINGING".compareTo(action) == 0) {
				onRing();
			} else if ("OFFHOOK".compareTo(action) == 0) {
				onOffHook();
			} else if ("stop".compareTo(action) == 0) {
				stopServ();
			} else if ("AutoOffNotifiClick".compareTo(action) == 0) {
				if (autoOffNotifiState != 1) {
					autoOffNotifiState = 1;
					servicePrefsEditor.putInt("AutoOff_NotifiClked", 1);
					autoOffNotifClickedCommitted = servicePrefsEditor.commit();
				}
				stopAutoOff();
			} else if ("start".compareTo(action) == 0) {
				startServ();
				chkNeedSu();
			} else if ("BOOT".compareTo(action) == 0) {
				startServ();
			} else if ("POWER_CONNECTED".compareTo(action) == 0) {
				// While listening, a power change restarts the proximity listener.
				if (proxiListening == 1) {
					chkStopProxi();
					chkStartProxi();
				}
			} else if ("POWER_DISCONNECTED".compareTo(action) == 0) {
				if (proxiListening == 1) {
					chkStopProxi();
					chkStartProxi();
				}
			} else if ("fixProxi".compareTo(action) != 0) {
				if ("stop_overlay".compareTo(action) == 0) {
					stopOverlay();
				} else if ("chk_start_overlay".compareTo(action) == 0) {
					if (touchTableActive == 1) {
						touchTableOffTimer.start(1, scrOnDelay, true);
					}
					if (touchOffActive == 1) {
						overlayTouchHook.doShow();
						noTouchTimer.start(1, offNoTouchInterval, true);
					}
				} else {
					// "<command>#<argument>", e.g. "killPID#<pid>"
					String[] actionParts = Methods.splitStr(action, "#", 2);
					actionName = actionParts.length < 1 ? "" : actionParts[0];
					actionArg = actionParts.length < 2 ? "" : actionParts[1];
					if (actionArg.compareToIgnoreCase("") != 0 && actionName.compareToIgnoreCase("killPID") == 0) {
						killPID(actionArg);
					}
					// Unknown commands stop the service unless it is marked as started.
					if (servicePrefs.getInt("started", 0) == 0)
						stopServ();
				}
			}
		} else {
			// A start without a command refreshes the restarter and wake alarm and, in test modes,
			// vibrates 35 ms as a signal.
			if (restarterEnabled == 1) {
				restarter.doReStart();
			}
			if (wakeAlarmEnabled == 1) {
				wakeAlarm.doReStart();
			}
			if (amTest == 1) {
				doVibrate(35);
			}
			if (wlTest == 1) {
				anyWlHeld = wakeLocks.isAnyWL().readInt();
				if (anyWlHeld == 1) {
					doVibrate(35);
				}
			}
			if (servicePrefs.getInt("started", 0) == 0)
				stopServ();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Editors are created first because the prefs objects are loaded later in onStartCommand
		// or loadSettings; "data" and the crash file use MODE_MULTI_PROCESS so writes from other
		// processes are read.
		exceptionPrefsEditor = getApplicationContext().getSharedPreferences("uncaught_exeption", Context.MODE_MULTI_PROCESS).edit();
		servicePrefsEditor = getApplicationContext().getSharedPreferences("serv", Context.MODE_PRIVATE).edit();
		dataPrefsEditor = getApplicationContext().getSharedPreferences("data", Context.MODE_MULTI_PROCESS).edit();

		action = "none";

		common_sensor_manager = (SensorManager) getApplicationContext().getSystemService(SENSOR_SERVICE);
		problemText = "";
		problemIntent = new Intent("", null, getApplicationContext(), ProxiOff.class);
		problemIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		problemIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		problemIntent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
		problemIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		problemIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		toastText = "";

		sideDntAccelWindowTimer = new MTimer(sideDntAccelWindowCallback);
		sideDntResetTimer = new MTimer(sideDntResetCallback);

		// A maximum of 1 keeps the adaptive bad count at 0 or 1.
		sideDntMaxBadCount = 1;
		sideDntBadCountSaved = -1;

		inCallState = 0;
		vibrator = (Vibrator) getApplicationContext().getSystemService(VIBRATOR_SERVICE);

		tableOffState = 0;

		autoOffChannel = new Memory();
		autoOffChannel.setValue(0);
		autoOffText = getResources().getString(R.string.strAutoOffNotifi);

		autoOffProgressTimer = new MTimer(autoOffProgressCallback);
		autoOffStartTimer = new MTimer(autoOffStartCallback);
		tableOffCountdownTimer = new MTimer(tableOffCountdownCallback);
		tableOffNotifyTimer = new MTimer(tableOffNotifyCallback);
		tableOffIncTimer = new MTimer(tableOffIncResetCallback);

		tableOffStarted = 0;

		common_window_manager = (WindowManager) getApplicationContext().getSystemService(WINDOW_SERVICE);
		common_power_manager = (PowerManager) getApplicationContext().getSystemService(POWER_SERVICE);
		scrOnDisplay = common_window_manager.getDefaultDisplay();
		scrOnDelay = 0;
		tableSmoothAlpha = (float) 0.08;

		accelFilterTimer = new MTimer(accelFilterCallback);
		tableOrientCheckTimer = new MTimer(tableOrientCheckCallback);
		touchTableIncTimer = new MTimer(touchTableIncCallback);

		// Each helper gets an id; the onXxx_N handlers at the top carry the matching numbers.
		tableTouchHook = new TouchHook();
		tableTouchHook.setContext(this);
		tableTouchHook.setId(710);
		tableTouchHook.init();

		touchTableOffTimer = new MTimer(touchTableOffCallback);
		noTouchTimer = new MTimer(noTouchCallback);

		overlayTouchHook = new TouchHook2();
		overlayTouchHook.setContext(this);
		overlayTouchHook.setId(868);
		overlayTouchHook.init();

		orientStageTimer = new MTimer(orientStageCallback);
		lowPassFastTimer = new MTimer(lowPassFastCallback);
		lowPassSlowTimer = new MTimer(lowPassSlowCallback);
		offByAccelTimer = new MTimer(offByAccelCallback);
		dntOffStage = 0;

		wakeLocks = new WLFuncs();
		wakeLocks.setContext(this);
		wakeLocks.setId(1318);
		wakeLocks.init();

		buttonModeActive = 0;
		buttonModeTimer = new MTimer(buttonModeCallback);
		priorityTimer = new MTimer(priorityCallback);
		abortOnWaitTimer = new MTimer(abortOnWaitCallback);
		proxiOffDelayTimer = new MTimer(proxiOffDelayCallback);
		screenOnWaitTimer = new MTimer(screenOnWaitCallback);

		wakeUpIntent = new Intent("", null, getApplicationContext(), WakeUpActivity.class);
		wakeUpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		wakeUpIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		wakeUpIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

		proxiOnDelayTimer = new MTimer(proxiOnDelayCallback);

		dimView = new DimView();
		dimView.setContext(this);
		dimView.setId(1407);
		dimView.init();

		shell = new Shell();
		shell.setContext(this);
		shell.setId(1413);
		shell.init();

		suShell = "su";
		suTimeout = 5000L;

		screenOnRecheckTimer = new MTimer(screenOnRecheckCallback);
		scrRecActive = 0;
		proxiNearThreshold = 2.0F;

		stopOnIfCloseRetryTimer = new MTimer(stopOnIfCloseRetryCallback);
		screenRecheckTimer = new MTimer(screenRecheckCallback);
		proxiWakeLockTimer = new MTimer(proxiWakeLockCallback);
		stopOnIfCloseTimer = new MTimer(stopOnIfCloseCallback);
		screenOffWakeTimer = new MTimer(screenOffWakeCallback);
		doubleTapWindowTimer = new MTimer(doubleTapWindowCallback);
		proxiSettleTimer = new MTimer(proxiSettleCallback);
		ringUnansweredTimer = new MTimer(ringUnansweredCallback);
		wakeLockFastTimer = new MTimer(wakeLockFastCallback);
		wakeLockStopTimer = new MTimer(wakeLockStopCallback);
		screenOnStartTimer = new MTimer(screenOnStartCallback);
		proxiBootTimer = new MTimer(proxiBootCallback);
		screenStateTimer = new MTimer(screenStateCallback);

		screenReceiver = new ScreenReceiver();
		screenReceiver.setContext(this);
		screenReceiver.setId(2070);
		screenReceiver.init();

		screenOffWaitTimer = new MTimer(screenOffWaitCallback);
		sideDntCheckTimer = new MTimer(sideDntCheckCallback);
		sideDntDelayTimer = new MTimer(sideDntDelayCallback);
		partWakeLockTimer = new MTimer(partWakeLockCallback);

		alarmReceiver = new AlarmReceiver();
		alarmReceiver.setContext(this);
		alarmReceiver.setId(2601);
		alarmReceiver.init();

		restarter = new Restarter();
		restarter.setContext(this);
		restarter.setId(2606);
		restarter.init();

		wakeAlarm = new WakeAlarm();
		wakeAlarm.setContext(this);
		wakeAlarm.setId(2607);
		wakeAlarm.init();

		common_package_manager = getApplicationContext().getPackageManager();

		shutdownReceiver = new ShutdownReceiver();
		shutdownReceiver.setContext(this);
		shutdownReceiver.setId(2653);
		shutdownReceiver.init();

		myToast = new MyToast();
		myToast.setContext(this);
		myToast.setId(2708);
		myToast.init();

		suCheckTimer = new MTimer(suCheckCallback);
		inCallOnTimer = new MTimer(inCallOnCallback);

		phoneReceiver = new PhoneReceiver_din();
		phoneReceiver.setContext(this);
		phoneReceiver.setId(2767);
		phoneReceiver.init();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent is replaced by an empty one and a null action by "", so every later
		// compare works on a string.
		service = this;
		serv_st_intent = (intent == null) ? new Intent() : intent;
		serv_st_intent_action = serv_st_intent.getAction();
		if (serv_st_intent_action == null) {
			serv_st_intent_action = "";
			serv_st_intent.setAction(serv_st_intent_action);
		}
		action = serv_st_intent_action;
		startState = chkPrevState();
		// A new object in a running process saves "cacheRestart", runs the command, releases wake
		// locks, starts the restarter and kills the process; the next process start logs the cache
		// restart.
		if (startState == 2) {
			loadSettings();

			servicePrefsEditor.putInt("cacheRestart", 1);
			cacheRestartCommitted = servicePrefsEditor.commit();
			chkCommand();
			wakeLocks.stopPartWakeLock2();
			cancelPart_On_WL();
			wakeLocks.stopProxiWakeLock();

			restarter.doStart();

			killSelf();
		} else {
			// Only a first start in the process loads the prefs and runs the start sequence; a
			// repeated start on the same object goes straight to chkCommand.
			if (startState == 0) {
				dataPrefs = getApplicationContext().getSharedPreferences("data", Context.MODE_MULTI_PROCESS);
				servicePrefs = getApplicationContext().getSharedPreferences("serv", Context.MODE_PRIVATE);

				if (servicePrefs.getInt("cacheRestart", 0) == 1) {
					servicePrefsEditor.putInt("cacheRestart", 0);
					cacheRestartClearCommitted = servicePrefsEditor.commit();
					IntLog.add("!!!Service has been restarted from cache!!!");
				} else {
					if (servicePrefs.getInt("started", 0) == 1) {
						IntLog.add("!!!Service has been restarted after crash!!!");
					} else {
						IntLog.add("++Service process started++");
					}
				}
				chkBeenExeption();
				// "stop" skips the start sequence; "reload" is handled by chkCommand, which runs
				// onStartOps itself.
				if ("stop".compareTo(action) != 0) {
					if ("reload".compareTo(action) != 0) {
						if ("BOOT".compareTo(action) == 0) {
							if (dataPrefs.getInt("vibOnBootAndPowerOff", 0) == 1) {
								doVibrate(50);
							}
							// With proxiBootDelay the proximity listener stays off for 60000 ms
							// after boot.
							if (dataPrefs.getInt("proxiBootDelay", 0) == 1) {
								proxiBootPending = 1;
								proxiBootTimer.start(1, 60000, true);
								chkProxiOff2();
							}
							resVars();
						} else {
							if ("start".compareTo(action) == 0) {
								resVars();
							} else {
								if ("stop_overlay".compareTo(action) == 0) {
									resVars();
								}
							}
						}
						onStartOps();
						// An empty action counts a restart in "debugRestartCount".
						if ("".compareTo(action) == 0) {
							dataPrefsEditor.putInt("debugRestartCount", dataPrefs.getInt("debugRestartCount", 0) + 1);
							debugRestartCommitted = dataPrefsEditor.commit();
							if (dataPrefs.getInt("debugRestartVib", 0) == 1) {
								doVibrate(100);
							}
						}
					}
					setComponentCommand("PhoneStateReceiver", 1);
					setComponentCommand("ACPowerReceiver", 1);
					saveSvcState(1);
				}
			}
			chkCommand();
		}
		// 2 is Service.START_NOT_STICKY, so the system does not recreate the service on its own
		// after killing it.
		return 2;
	}

	private void chkStartNotInCall() {
		// Reads the persisted call state, so screen and proximity tracking do not start during a
		// call.
		if (servicePrefs.getInt("InCall", 0) == 0) {
			chkStart();
		}
	}

	// command -1: returns 1 if the component is enabled or default; 0: disable; otherwise enable
	private int setComponentCommand(String componentName, int command) {
		// Components are addressed in this app's package, for example
		// "grem.proxioff.PhoneStateReceiver"; DONT_KILL_APP keeps the process running when the
		// setting changes.
		int result = 0;
		ComponentName cn = new ComponentName("grem.proxioff", "grem.proxioff." + componentName);
		if (command == -1) {
			if (common_package_manager.getComponentEnabledSetting(cn) <= PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
				result = 1;
			}
		} else {
			int stat = (command == 0) ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED : PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
			common_package_manager.setComponentEnabledSetting(cn, stat, PackageManager.DONT_KILL_APP);
		}
		return result;
	}

	private void saveSvcState(int state) {
		serviceStarted = state;
	}

	private void resVars() {
		// Clears call and auto-off flags so a fresh start does not resume them.
		servicePrefsEditor.putInt("InCall", 0);
		servicePrefsEditor.putInt("AutoOff_ProxiOn", 0);
		servicePrefsEditor.putInt("AutoOff_ProcessStarted", 0);
		servicePrefsEditor.putInt("AutoOff_NotifiClked", 0);
		resVarsCommitted = servicePrefsEditor.commit();
	}

	private void onStop() {
		// Marks the service as not started first, so a later start without a command stops instead
		// of resuming.
		servicePrefsEditor.putInt("started", 0);
		startedCommitted = servicePrefsEditor.commit();
		if (vibOnBootAndPowerOff == 1) {
			doVibrate(50);
		}
		restarter.doStop();
		wakeAlarm.doStop();
		shutdownReceiver.DestroyReciver();
		alarmReceiver.DestroyReciver();
		commonStopOps();
		setComponentCommand("PhoneStateReceiver", 0);
		setComponentCommand("ACPowerReceiver", 0);
		saveSvcState(0);
		resVars();
		chkStopProxi();
		stopSelf();
		cancelAutoOffNotifi();
	}

	private void onStartOps() {
		// Settings load first, since everything below reads them.
		loadSettings();
		if (restarterEnabled == 1) {
			restarter.doStart();
		} else {
			restarter.doStop();
		}

		if (wakeAlarmEnabled == 1) {
			wakeAlarm.doStart_wkp();
		}

		// Restores the call phase saved by the call handlers, so a restart during a call keeps its
		// in-call behaviour.
		inCallState = servicePrefs.getInt("InCall", 0);
		alarmInWork = 0;
		if (alrmDntStopOnIfClose == 1) {
			alarmReceiver.CreateReciver();
		}
		// The foreground notification is reset and posted again when always on, or when outside a
		// call with the screen off.
		_stopForeground();
		if (alwaysFrgrndService == 1) {
			_startForeground(getResources().getString(R.string.strFrgrndNotifi));
		} else if (inCallState == 0 && !hi_isScrOn()) {
			_startForeground(getResources().getString(R.string.strFrgrndNotifi));
		}
		// Screen and proximity tracking start for start and boot regardless of call state, and for
		// the other actions only outside a call.
		if ("".compareTo(action) == 0) {
			chkStartNotInCall();
		} else {
			if ("start".compareTo(action) == 0) {
				chkStart();
			} else if ("BOOT".compareTo(action) == 0) {
				chkStart();
			} else if ("reload".compareTo(action) == 0) {
				chkStartNotInCall();
			} else if ("AutoOffNotifiClick".compareTo(action) == 0) {
				chkStartNotInCall();
			} else if ("POWER_CONNECTED".compareTo(action) == 0) {
				chkStartNotInCall();
			} else if ("POWER_DISCONNECTED".compareTo(action) == 0) {
				chkStartNotInCall();
			} else if ("stop_overlay".compareTo(action) == 0) {
				chkStartNotInCall();
			}
		}
		shutdownReceiver.CreateReciver();
	}

	private void loadSettings() {
		// Reading problemText back to "" stops onScreenOnFull from showing the problem screen
		// again.
		problemText = "";
		dataPrefs = getApplicationContext().getSharedPreferences("data", Context.MODE_MULTI_PROCESS);
		servicePrefs = getApplicationContext().getSharedPreferences("serv", Context.MODE_PRIVATE);
		offAccelUpSideDown = dataPrefs.getInt("OffAccelUpSideDown", 0);
		offAccelRight = dataPrefs.getInt("OffAccelRight", 0);
		offAccelLeft = dataPrefs.getInt("OffAccelLeft", 0);
		offAccelDown = dataPrefs.getInt("OffAccelDown", 0);
		dntOffProxiUpSideDown = dataPrefs.getInt("dntOffProxiUpSideDown", 0);
		dntOffProxiRight = dataPrefs.getInt("dntOffProxiRight", 0);
		dntOffProxiLeft = dataPrefs.getInt("dntOffProxiLeft", 0);
		dntOffProxiNorm = dataPrefs.getInt("dntOffProxiNorm", 0);
		// Orientation detection runs only when at least one of the eight accelerometer options is
		// on.
		if (offAccelLeft + offAccelRight + offAccelUpSideDown + offAccelDown + dntOffProxiNorm + dntOffProxiLeft + dntOffProxiRight + dntOffProxiUpSideDown == 0) {
			accelOrientEnabled = 0;
		} else {
			accelOrientEnabled = 1;
		}
		offProxi = dataPrefs.getInt("OffProxi", 0);
		onProxi = dataPrefs.getInt("OnProxi", 0);
		proxiPowerSwitch = dataPrefs.getInt("ProxiPowerSwitch", 0);
		tableOff = dataPrefs.getInt("TableOff", 0);
		sideDntOn = dataPrefs.getInt("SideDntOn", 0);
		vibrate = dataPrefs.getInt("Vibrate", 0);
		dntAutoOffInitHor = dataPrefs.getInt("dntAutoOffInitHor", 0);
		autoOffNotifiEnabled = dataPrefs.getInt("autoOffNotifi", 0);
		// Setting units are 0.05: a setting of 4 gives 0.2, and 0 gives 0.01 so the box never
		// collapses to a point.
		tableAccelThreshold = (float) (dataPrefs.getInt("tableAccelThreshold", 0) * 0.05);
		if (tableAccelThreshold == 0.0F) {
			tableAccelThreshold = 0.01F;
		}
		touchTableOff = dataPrefs.getInt("touchTableOff", 0);
		// Delay settings are whole seconds converted to milliseconds: 3 becomes 3000.
		proxiOffDelay = dataPrefs.getInt("proxiOffDelay", 0) * 1000;
		proxiOnDelay = dataPrefs.getInt("proxiOnDelay", 0) * 1000;
		tableOffDelay = dataPrefs.getInt("tableOffDelay", 0) * 1000;
		tableTouchIncDelay = dataPrefs.getInt("tableTouchIncDelay", 0) * 1000;
		wakeUpMethod = dataPrefs.getInt("wakeUpMethod", 0);
		tableAngleThreshold = dataPrefs.getFloat("tableAngelThreshold", 0.0F);
		dntOffProxiAccelThreshold = dataPrefs.getFloat("dntOffProxiAccelThreshold", 0.0F);
		alwaysFrgrndService = dataPrefs.getInt("alwaysFrgrndService", 0);
		GlobalVarManager.addVar("HOOK_TYPE", new Memory().setValue(dataPrefs.getInt("TouchHookType", 0)));
		amTest = dataPrefs.getInt("amTest", 0);
		inCallProxiWl = dataPrefs.getInt("inCallProxiWL", 0);
		wkUpActMoveToBk = dataPrefs.getInt("wkUpActMoveToBk", 0);
		vibDuration = dataPrefs.getInt("vibDur", 0);
		// Unset or non-positive vibration durations fall back to 65 ms.
		if (vibDuration <= 0) {
			vibDuration = 65;
		}
		if (dataPrefs.contains("inCallProxiFix")) {
			inCallProxiFix = dataPrefs.getInt("inCallProxiFix", 0);
		} else {
			inCallProxiFix = 1;
		}
		wlTest = dataPrefs.getInt("WLTest", 0);
		if (dataPrefs.contains("proxiDblTapDelay")) {
			proxiDblTapDelay = (int) dataPrefs.getLong("proxiDblTapDelay", 0L);
		} else {
			proxiDblTapDelay = 2000;
		}
		sideDntOnDelay = dataPrefs.getInt("SideDntOnDelay", 0) * 1000;
		// A zero side-check delay falls back to 500 ms.
		if (sideDntOnDelay == 0) {
			sideDntOnDelay = 500;
		}
		doubleTap = dataPrefs.getInt("DobleTap", 0);
		adaptiveSideDntOn = dataPrefs.getInt("adaptiveSideDntOn", 0);
		fastReleaseFwl = dataPrefs.getInt("fastReleaseFWL", 0);
		if (dataPrefs.contains("changePriority")) {
			changePriority = dataPrefs.getInt("changePriority", 0);
		} else {
			changePriority = 1;
		}
		stopOnIfClose = dataPrefs.getInt("stopOnIfClose", 0);
		alrmDntStopOnIfClose = dataPrefs.getInt("alrmDntStopOnIfClose", 0);
		inRingProxiWl = dataPrefs.getInt("inRingProxiWL", 0);
		scrOnTimer = dataPrefs.getInt("scrOnTimer", 0);
		wakeAlarmEnabled = dataPrefs.getInt("wakeAlarm", 0);
		wakeAlarmInterval = dataPrefs.getInt("wakeAlarmInterval", 0);
		setWakeAlarmInterval(wakeAlarmInterval);
		// Intervals up to 1000 ms are replaced by 5000 ms before the wake alarm uses them.
		if (wakeAlarmInterval <= 1000L) {
			wakeAlarmInterval = 5000L;
			setWakeAlarmInterval(wakeAlarmInterval);
		}
		altStopOnIfClose = dataPrefs.getInt("altStopOnIfClose", 0);
		offNoTouch = dataPrefs.getInt("offNoTouch", 0);
		offNoTouchInterval = dataPrefs.getInt("offNoTouchInterval", 5000);
		scrOffByUserTimeout = dataPrefs.getInt("scrOffByUserTimeout", 0);
		dntFilterProxiOpen = dataPrefs.getInt("dntFilterProxiOpen", 0);
		vibOnBootAndPowerOff = dataPrefs.getInt("vibOnBootAndPowerOff", 0);
		if (dataPrefs.contains("restarter")) {
			restarterEnabled = dataPrefs.getInt("restarter", 0);
		} else {
			restarterEnabled = 1;
		}
		AccessibilitySvc.setShowForegroundApp(dataPrefs.getInt("showForegroundApp", 0));
		if (dataPrefs.contains("logSize")) {
			IntLog.setSize(dataPrefs.getInt("logSize", 0));
		} else {
			IntLog.setSize(150);
		}
		proxiSensorPresent = common_sensor_manager.getDefaultSensor(Sensor.TYPE_PROXIMITY) != null ? 1 : 0;
		// Without a proximity sensor the threshold stays at 2.0.
		if (1 == proxiSensorPresent) {
			proxiMaxRange = common_sensor_manager.getDefaultSensor(Sensor.TYPE_PROXIMITY).getMaximumRange();
			if (proxiMaxRange < 2.0F) {
				proxiNearThreshold = proxiMaxRange;
			}
		}
	}

	private void stopScrRec() {
		// Edge-triggered by scrRecState; also tears down stop-on-if-close because it depends on
		// screen tracking.
		if (scrRecState != 1) {
			scrRecState = 1;
			screenReceiver.DestroyReciver();
			screenOnRecheckTimer.stop();
			scrRecActive = 0;
			stopOnIfCloseTimer.stop();
			cancelStopOnIfCloseProxiListener();
			stopOnIfCloseProxiClosed = 0;
			if (stopOnIfCloseRetryState != 1) {
				stopOnIfCloseRetryState = 1;
				stopOnIfCloseRetryTimer.stop();
				stopOnIfCloseRetryDone = 1;
			}
			stopOnIfCloseEnabled = 0;
			if (stopOnIfCloseLightState != 2) {
				stopOnIfCloseLightState = 2;
			}
			wakeLocks.stopPartWakeLock3();
			proxiWakeLockTimer.stop();
			wakeLocks.stopProxiWakeLock();
			screenStateTimer.stop();
		}
	}

	private void commonStopOps() {
		// Shared teardown for reload and stop: screen tracking, auto-off, proximity and every wake
		// lock.
		stopScrRec();
		chkStopAutoOff();
		stopAll_Proxi();
		wakeLocks.stopPartWakeLock2();
		cancelPart_On_WL();
		wakeLocks.stopProxiWakeLock();
	}

	void handleAlarm(int index) {
		// Index 0 is an alarm that ended, which restores normal handling; 1 is an alarm that
		// started, which stops proximity handling and auto-off so they do not act while it shows.
		switch (index) {
		case 0:
			resAlarmInWork();
			break;
		case 1:
			stopOnIfCloseTimer.stop();
			cancelStopOnIfCloseProxiListener();
			stopOnIfCloseProxiClosed = 0;
			if (stopOnIfCloseRetryState != 1) {
				stopOnIfCloseRetryState = 1;
				stopOnIfCloseRetryTimer.stop();
				stopOnIfCloseRetryDone = 1;
			}
			stopOnIfCloseEnabled = 0;
			if (stopOnIfCloseLightState != 2) {
				stopOnIfCloseLightState = 2;
			}
			wakeLocks.stopPartWakeLock3();
			proxiWakeLockTimer.stop();
			wakeLocks.stopProxiWakeLock();
			chkStopAutoOff();
			stopAll_Proxi();
			wakeLocks.stopPartWakeLock2();
			cancelPart_On_WL();
			wakeLocks.stopProxiWakeLock();
			if (alwaysFrgrndService == 0) {
				_stopForeground();
			}
			break;
		default:
			break;
		}
	}

	public MTimer.IMTimer autoOffProgressCallback = new MTimer.IMTimer() {
		@Override
		public void onTimer() {
			// Each 100 ms tick adds 100 ms of progress and flips the icon.
			autoOffProgress = autoOffProgress + 100;
			setAutoOffChannel(autoOffChannel.readInt());
		}

		@Override
		public void onStop() {
		}
	};
	public MTimer.IMTimer autoOffStartCallback = new MTimer.IMTimer() {
		@Override
		public void onTimer() {
			// Starts the bar at 500 ms to cover the 400 ms start delay.
			autoOffProgress = 500;
			autoOffProgressTimer.start(0, 100, true);
		}

		@Override
		public void onStop() {
		}
	};
	public MTimer.IMTimer tableOffCountdownCallback = new MTimer.IMTimer() {
		@Override
		public void onTimer() {
			// Overrides the 100 ms progress each second with the exact elapsed time; onStop, at
			// the end of the countdown, turns the screen off.
			tableOffElapsed += 1000;
			autoOffProgress = tableOffElapsed;
		}

		@Override
		public void onStop() {
			IntLog.add("on Table");
			chkVibAndScrOffOps();
		}
	};
	public MTimer.IMTimer tableOffNotifyCallback = new MTimer.IMTimer() {
		@Override
		public void onTimer() {
			// Marks the notification as shown even when it is disabled, so later redraw and clear
			// calls act.
			autoOffShown = 1;
			if (autoOffNotifiEnabled == 1) {
				showAutoOffNotifi(autoOffText, autoOffProgress, tableOffDelay);
			}
		}

		@Override
		public void onStop() {
		}
	};
	public MTimer.IMTimer tableOffIncResetCallback = new MTimer.IMTimer() {
		@Override
		public void onTimer() {
			// Ends the touch block so the next flat check can start a countdown.
			tableOffState = 0;
		}

		@Override
		public void onStop() {
		}
	};
	public MTimer.IMTimer accelFilterCallback = new MTimer.IMTimer() {
		@Override
		public void onTimer() {
			if (inCallState == 0) {
				// A jump of more than 1 on an axis is taken directly; smaller changes are smoothed
				// with alpha 0.08, so raw 0.5 from 0 gives 0.04.
				if (Math.abs(tableRawX - tableSmoothX) > 1) {
					tableSmoothX = tableRawX;
				} else {
					tableSmoothX = (tableRawX - tableSmoothX) * tableSmoothAlpha + tableSmoothX;
				}

				if (Math.abs(tableRawY - tableSmoothY) > 1) {
					tableSmoothY = tableRawY;
				} else {
					tableSmoothY = (tableRawY - tableSmoothY) * tableSmoothAlpha + tableSmoothY;
				}

				if (Math.abs(tableRawZ - tableSmoothZ) > 1) {
					tableSmoothZ = tableRawZ;
				} else {
					tableSmoothZ = (tableRawZ - tableSmoothZ) * tableSmoothAlpha + tableSmoothZ;
				}
			}
		}

		@Override
		public void onStop() {
		}
	};
	public MTimer.IMTimer tableOrientCheckCallback = new MTimer.IMTimer() {
		@Override
		public void onTimer() {
			// Flat means both raw X and Y are within ±tableAngleThreshold; any tilt goes to
			// onNotHor.
			if (Math.abs(tableRawX) < tableAngleThreshold) {
				if (Math.abs(tableRawY) < tableAngleThreshold) {
					handleTableOrient(tableOffStarted);
				} else {
					onNotHor();
				}
			} else {
				onNotHor();
			}
		}

		@Override
		public void onStop() {
		}
	};
	public MTimer.IMTimer touchTableIncCallback = new MTimer.IMTimer() {
		@Override
		public void onTimer() {
			// A touch cancels a running countdown, blocks a new one for tableTouchIncDelay ms and
			// redraws the bar at 0.
			handleTableOffState(tableOffState);
			tableOffState = 2;
			tableOffIncTimer.start(1, tableTouchIncDelay, true);
			setTableOffStarted(1);
			autoOffProgress = 0;
			autoOffShown = 1;
			if (autoOffNotifiEnabled == 1) {
				showAutoOffNotifi(autoOffText, autoOffProgress, tableOffDelay);
			}
		}

		@Override
		public void onStop() {
		}
	};
	public MTimer.IMTimer touchTableOffCallback = new MTimer.IMTimer() {
		@Override
		public void onTimer() {
			tableTouchHook.doShow();
		}

		@Override
		public void onStop() {
		}
	};
	public MTimer.IMTimer noTouchCallback = new MTimer.IMTimer() {
		@Override
		public void onTimer() {
			// No touch within offNoTouchInterval: the overlay is removed and the screen turned
			// off.
			overlayTouchHook.doRemove();
			IntLog.add("no touch interval ended");
			chkVibAndScrOffOps();
		}

		@Override
		public void onStop() {
		}
	};
	public MTimer.IMTimer orientStageCallback = new MTimer.IMTimer() {
		@Override
		public void onTimer() {
			// Ends the 500 ms settle so samples reach doLowPass.
			orientStage = 2;
		}

		@Override
		public void onStop() {
		}
	};
	public MTimer.IMTimer lowPassFastCallback = new MTimer.IMTimer() {
		@Override
		public void onTimer() {
			lowPassAlpha = 0.5F;
		}

		@Override
		public void onStop() {
		}
	};
	public MTimer.IMTimer lowPassSlowCallback = new MTimer.IMTimer() {
		@Override
		public void onTimer() {
			lowPassAlpha = 0.8F;
		}

		@Override
		public void onStop() {
		}
	};
	public MTimer.IMTimer offByAccelCallback = new MTimer.IMTimer() {
		@Override
		public void onTimer() {
			IntLog.add("Off by ACCEL: delay expired, do OFF");
			chkVibAndScrOffOps();
		}

		@Override
		public void onStop() {
		}
	};
	public MTimer.IMTimer buttonModeCallback = new MTimer.IMTimer() {
		@Override
		public void onTimer() {
			// Ends button mode; a later uncovering can wake the screen again.
			buttonModeActive = 0;
			IntLog.add("ButtonModeDelay expired");
			cancelPart_On_WL();
		}

		@Override
		public void onStop() {
		}
	};
	public MTimer.IMTimer priorityCallback = new MTimer.IMTimer() {
		@Override
		public void onTimer() {
			// Returns the thread priority to the default once an off is no longer pending.
			chkSetPriority(1, changePriority);
		}

		@Override
		public void onStop() {
		}
	};
	public MTimer.IMTimer abortOnWaitCallback = new MTimer.IMTimer() {
		@Override
		public void onTimer() {
			// Waits for the accelerometer: a denial aborts, an allowance turns the screen off, and
			// the end of the wait turns it off anyway.
			if (dntOffStage == 1) {
				abortOnWaitTimer.stop();
				IntLog.add("Abort On");
				priorityTimer.start(1, 1000, true);
				abortOnPending = 0;
			} else if (dntOffStage == 0) {
				abortOnWaitTimer.stop();
				doPreScrOffOps();
			}
		}

		@Override
		public void onStop() {
			IntLog.add("ACCEL WAITING TIMEOUT");
			doPreScrOffOps();
		}
	};
	public MTimer.IMTimer proxiOffDelayCallback = new MTimer.IMTimer() {
		@Override
		public void onTimer() {
			// Same decision as onProxiClosed without a delay, made when proxiOffDelay ends.
			if (dntOffStage == 0) {
				doPreScrOffOps();
			} else if (dntOffStage == 1) {
				IntLog.add("Abort On");
				priorityTimer.start(1, 1000, true);
				abortOnPending = 0;
			} else {
				abortOnWaitTimer.start(20, 100, false);
			}
		}

		@Override
		public void onStop() {
		}
	};
	public MTimer.IMTimer proxiOnDelayCallback = new MTimer.IMTimer() {
		@Override
		public void onTimer() {
			proxiOnDelayText = Methods.formatStr(proxiOnDelayFormat, proxiOnDelaySymbol, String.valueOf(proxiOnDelay));
			IntLog.add(proxiOnDelayText);
			chkSideDntOn();
		}

		@Override
		public void onStop() {
		}
	};
	public MTimer.IMTimer screenOnRecheckCallback = new MTimer.IMTimer() {
		@Override
		public void onTimer() {
			if (!hi_isScrOn()) {
				screenOnRecheckTimer.stop();
				chkEventScrOff();
			}
		}

		@Override
		public void onStop() {
		}
	};
	public MTimer.IMTimer stopOnIfCloseRetryCallback = new MTimer.IMTimer() {
		@Override
		public void onTimer() {
			// Indexed by the closed flag so uncovered readings re-register the listener and a
			// covered one ends the retries.
			handleStopOnIfCloseRetry(stopOnIfCloseProxiClosed);
		}

		@Override
		public void onStop() {
			// Marks the retries finished so later covered readings no longer force an off.
			stopOnIfCloseRetryDone = 1;
		}
	};
	public MTimer.IMTimer screenRecheckCallback = new MTimer.IMTimer() {
		@Override
		public void onTimer() {
			handleScreenRecheck(hi_isScrOn() ? 1 : 0);
		}

		@Override
		public void onStop() {
		}
	};
	public MTimer.IMTimer proxiWakeLockCallback = new MTimer.IMTimer() {
		@Override
		public void onTimer() {
			// Releases the proximity wake lock after 400 ms unless the sensor reads covered.
			if (stopOnIfCloseProxiClosed == 0) {
				wakeLocks.stopProxiWakeLock();
			}
		}

		@Override
		public void onStop() {
		}
	};
	public MTimer.IMTimer stopOnIfCloseCallback = new MTimer.IMTimer() {
		@Override
		public void onTimer() {
			// Each tick records the screen state and forces an off while the sensor reads covered.
			handleStopOnIfClose(hi_isScrOn() ? 1 : 0);
			if (stopOnIfCloseProxiClosed == 1) {
				chkScrOffOnClose();
			}
		}

		@Override
		public void onStop() {
			// At the end of the check window every stop-on-if-close resource is released.
			stopOnIfCloseStarted = 0;
			stopOnIfCloseProxiClosed = 0;
			cancelStopOnIfCloseProxiListener();
			if (stopOnIfCloseRetryState != 1) {
				stopOnIfCloseRetryState = 1;
				stopOnIfCloseRetryTimer.stop();
				stopOnIfCloseRetryDone = 1;
			}
			stopOnIfCloseEnabled = 0;
			if (stopOnIfCloseLightState != 2) {
				stopOnIfCloseLightState = 2;
			}
			wakeLocks.stopPartWakeLock3();
			proxiWakeLockTimer.stop();
			wakeLocks.stopProxiWakeLock();
		}
	};
	public MTimer.IMTimer screenOffWakeCallback = new MTimer.IMTimer() {
		@Override
		public void onTimer() {
			wakeLocks.stopPartWakeLock();
		}

		@Override
		public void onStop() {
		}
	};
	public MTimer.IMTimer doubleTapWindowCallback = new MTimer.IMTimer() {
		@Override
		public void onTimer() {
			// The double-tap window ended, so counting restarts.
			tapCount = 0;
		}

		@Override
		public void onStop() {
		}
	};
	public MTimer.IMTimer proxiSettleCallback = new MTimer.IMTimer() {
		@Override
		public void onTimer() {
			// No second event within 1000 ms: the current reading is treated as settled.
			setProxiState((int) proxiValue);
			chkProxiNeedScrOff();
			proxiStage = 2;
			wakeLocks.stopPartWakeLock2();
		}

		@Override
		public void onStop() {
		}
	};
	public MTimer.IMTimer ringUnansweredCallback = new MTimer.IMTimer() {
		@Override
		public void onTimer() {
			// The sensor stayed covered 3000 ms after an unanswered ring: call state ends and the
			// screen is turned off.
			ringWaitActive = 0;
			IntLog.add("Ring unanswered, proxi closed. Force Off");
			inCallState = 0;
			doScrOffOps();
		}

		@Override
		public void onStop() {
		}
	};
	public MTimer.IMTimer wakeLockFastCallback = new MTimer.IMTimer() {
		@Override
		public void onTimer() {
			wakeLocks.stopOnWakeLock();
		}

		@Override
		public void onStop() {
		}
	};
	public MTimer.IMTimer wakeLockStopCallback = new MTimer.IMTimer() {
		@Override
		public void onTimer() {
			cancelPart_On_WL();
		}

		@Override
		public void onStop() {
		}
	};
	public MTimer.IMTimer screenOnStartCallback = new MTimer.IMTimer() {
		@Override
		public void onTimer() {
			// Marks the screen-on steps as done so onScreenOff2 does not repeat them.
			screenOnStartPending = 1;
			screenOnWaitTimer.stop();
			buttonModeTimer.stop();
			buttonModeActive = 0;
			if (fastReleaseFwl == 1) {
				wakeLockFastTimer.start(1, 200, true);
			}
			wakeLockStopTimer.start(1, 3000, true);
			chkStartDetectOrient();
			chkStartAutoOff();
			priorityTimer.start(1, 1000, true);
		}

		@Override
		public void onStop() {
		}
	};
	public MTimer.IMTimer proxiBootCallback = new MTimer.IMTimer() {
		@Override
		public void onTimer() {
			// The boot delay ended; a start requested meanwhile is applied now.
			proxiBootPending = 0;
			if (1 == proxiStartPending) {
				chkProxiOn2();
			}
		}

		@Override
		public void onStop() {
		}
	};
	public MTimer.IMTimer screenStateCallback = new MTimer.IMTimer() {
		@Override
		public void onTimer() {
			// Polling replaces the screen receiver; scrStateFlag keeps it from reporting the same
			// state twice.
			if (hi_isScrOn()) {
				if (scrStateFlag != 1) {
					scrStateFlag = 1;
					IntLog.add("ScreenOnTimer: screen state changed");
					chkEventScrOn();
				}
			} else if (scrStateFlag != 0) {
				scrStateFlag = 0;
				IntLog.add("ScreenOnTimer: screen state changed");
				chkEventScrOff();
			}
		}

		@Override
		public void onStop() {
		}
	};
	public MTimer.IMTimer screenOffWaitCallback = new MTimer.IMTimer() {
		@Override
		public void onTimer() {
			// Confirms the off requested by doScrOffOps and runs the screen-off handling once.
			if (!hi_isScrOn()) {
				screenOffWaitTimer.stop();
				chkEventScrOff();
			}
		}

		@Override
		public void onStop() {
		}
	};
	public MTimer.IMTimer inCallOnCallback = new MTimer.IMTimer() {
		@Override
		public void onTimer() {
			// The screen went off after the call, so normal handling resumes; onStop also ends the
			// call state and checks whether the sensor is covered.
			if (!hi_isScrOn()) {
				inCallOnTimer.stop();
				inCallState = 0;
			}
		}

		@Override
		public void onStop() {
			inCallState = 0;
			chkProxiNeedScrOff();
		}
	};
}
