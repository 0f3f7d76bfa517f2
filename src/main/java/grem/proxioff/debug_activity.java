/*
 * A debug screen that shows live proximity and accelerometer readings, runs an optional vibration
 * heartbeat, and mirrors integer flags from the "data" shared preferences into checkboxes, radio
 * buttons and seek bars. onCreate binds every view and attaches listeners that write and commit a
 * preference on each change, then call chkReload to restart MainService with a "reload" action
 * when "autostart" is 1. onResume and onRestoreInstanceState both run onResumeOpt, which loads the
 * stored values into the widgets while resumeOptDone is 0 and registers the sensor listeners once,
 * guarded by sensorsState. Leaving, backing out, the home arrow and destroy all go through
 * onActivityClose, which stops the heartbeat and the sensors. Saving state starts a timer that
 * later stops this instance's sensors if the static stObj points at a newer instance.
 */
package grem.proxioff;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

public class debug_activity extends ActionBarActivity {
	/**
	 * Static, so it is shared by all instances; createOps stores the most recently created
	 * instance here, and chkStopSensors compares against it.
	 */
	private static Object stObj;
    public ActionBar actionBar;
    public ScrollView mainScrollView;
    public ToggleButton heartbeatToggle;
    /**
     * Starts at -1; onResumeOpt sets it to 0 when it registers the sensors, and onActivityClose
     * sets it to 1 when it stops them. Any value other than 0 lets onResumeOpt register again, and
     * any value other than 1 lets onActivityClose stop again.
     */
    public int sensorsState = -1;
    public Vibrator heartbeatVibrator;
    public SensorEventListener proxiListener;
    public boolean proxiListenerStarted;
    public float proxiDistance;
    public int proxiState;
    public float proxiMaxRange;
    public float proxiThreshold;
    public TextView proxiLabel;
    public String proxiText;
    /**
     * Template given to Methods.formatStr along with proxiMaskSymbol, the reading as text and a
     * "far" or "near" word.
     */
    public String proxiMask = "proximity distance: %1 (%2)";
    public String proxiMaskSymbol = "%";
    public TextView accelXLabel;
    public TextView accelYLabel;
    public long accelInterval;
    public TextView accelIntervalLabel;
    public String accelIntervalText;
    public String accelIntervalMask = "accel events interval: %1 ms";
    public String accelIntervalMaskSymbol = "%";
    public String accelNoDataText;
    public String accelNoDataMask = "accel NO DATA: %1 ms";
    public String accelNoDataMaskSymbol = "%";
    public TextView accelZLabel;
    public long lastAccelTime;
    public long accelTime;
    /**
     * This and the other *Committed flags only hold the result of the last commit; nothing in this
     * class reads them back.
     */
    public boolean restartVibCommitted;
    public SharedPreferences.Editor prefsEditor;
    public CheckBox restartVibCheck;
    public SharedPreferences prefs;
    /**
     * 0 while onResumeOpt pushes stored values into widgets and 1 afterwards; chkReload sends no
     * reload while it is 0.
     */
    public int resumeOptDone;
    public Intent serviceIntent;
    public TextView restartCountLabel;
    public Button resetRestartsButton;
    public boolean restartCountCommitted;
    public TextView wakeUpMethodLabel;
    public RadioButton wakeLockRadio;
    public RadioButton wakeActivityRadio;
    public boolean wakeUpMethodCommitted;
    public CheckBox fastReleaseCheck;
    public boolean fastReleaseCommitted;
    public CheckBox moveToBackCheck;
    public boolean moveToBackCommitted;
    public boolean amTestCommitted;
    public CheckBox amTestCheck;
    public Vibrator vibrator;
    public TextView sensorsDivider;
    public TextView restartsDivider;
    public TextView wakeUpDivider;
    public TextView serviceDivider;
    public MTimer stopSensorsTimer;
    public CheckBox wakeAlarmCheck;
    public boolean wakeAlarmCommitted;
    public SeekBar wakeAlarmIntervalSeek;
    public int wakeAlarmIntervalSec;
    public boolean wakeAlarmIntervalCommitted;
    public TextView wakeAlarmIntervalValue;
    public SharedPreferences.Editor crashPrefsEditor;
    public boolean crashClearCommitted;
    public SharedPreferences crashPrefs;
    public Button lastCrashButton;
    public AlertDialog lastCrashDialog;
    public boolean crashViewedCommitted;
    public int offNoTouchIntervalSec;
    public boolean offNoTouchIntervalCommitted;
    public boolean vibBootCommitted;
    public boolean restarterCommitted;
    public boolean foregroundAppCommitted;
    public boolean inCallFixCommitted;
    public TextView wakeAlarmUnitLabel;
    public TextView offNoTouchUnitLabel;
    public MTimer heartbeatTimer;
    /**
     * Local copy of the global "vibStarted" value, reread before each decision.
     */
    public int vibStarted;
    public SensorManager common_sensor_manager;
    public SensorEventListener accelListener;
    public boolean accelListenerStarted;
    public MTimer accelNoDataTimer;
    public MTimer reloadTimer;
    public CheckBox bootDelayCheck;
    public boolean bootDelayCommitted;
    public CheckBox priorityCheck;
    public boolean priorityCommitted;
    public CheckBox scrOnTimerCheck;
    public boolean scrOnTimerCommitted;
    public TextView offNoTouchIntervalValue;
    public SeekBar offNoTouchIntervalSeek;
    public CheckBox vibBootCheck;
    public CheckBox restarterCheck;
    public CheckBox foregroundAppCheck;
    public CheckBox wlTestCheck;
    public boolean wlTestCommitted;
    public CheckBox offNoTouchCheck;
    public boolean offNoTouchCommitted;
    public CheckBox inCallFixCheck;


    /**
     * The worker thread reads the duration from the vibAsincDur field, so the field is set before
     * the thread starts; the sensor callback then returns without waiting for the vibrator call.
     */
    private void vibAsinc(int dur){
    	vibAsincDur = dur;
    	Thread vibThread = new Thread(vibRun);
    	vibThread.start();
    }
    
    /**
     * Each tick reads the shared "vibStarted" value and, only while it is 1, restarts the timer
     * and vibrates for 50 ms. The chain of pulses therefore ends at the first tick that reads
     * something other than 1.
     */
    public MTimer.IMTimer heartbeatTimerCallback = new MTimer.IMTimer() {
        @Override
        public void onTimer() {
        	vibStarted = GlobalVarManager.getVar("vibStarted").readInt();
        	if (vibStarted == 1) {
        		// The timer is restarted before vibrating, so a failure in vibrate does not
        		// prevent the next tick from being scheduled.
        		heartbeatTimer.start(1, 1000, true);
        		heartbeatVibrator.vibrate(50);
        	}
        }

		@Override
		public void onStop() {
		}      
    }; 
    
    /**
     * Creates the listener only once and registers it only when it is not already registered. This
     * keeps it paired with cancelProxiListener.
     */
    private void createProxiListener(){
    	if (proxiListener == null)
    		proxiListener = new SensorEventListener() {
				
				public void onSensorChanged(SensorEvent event) {
					// Events that are still delivered after cancelProxiListener has cleared the
					// flag are ignored.
					if (proxiListenerStarted){
						proxiDistance = event.values[0];
						
						// For example, with the default threshold of 2, a reading of 5 is "far"
						// and 0 is "near"; if the sensor's maximum range is 1, the threshold
						// becomes 1 and a reading of 1 counts as "far".
						if (proxiDistance >= proxiThreshold){
							proxiText = Methods.formatStr(proxiMask, proxiMaskSymbol,
									String.valueOf(proxiDistance),"far");
					    	proxiLabel.setText(proxiText);
					    	
							// Switching to a new state publishes it as the global "proxiState" and
							// gives a 150 ms pulse, while a repeated state gives only 50 ms, so
							// the length of the pulse signals a change.
							if (proxiState != 1){
								proxiState = 1;
								GlobalVarManager.addVar("proxiState", new Memory().setValue(1));
								vibAsinc(150);
							} else
								vibAsinc(50);
						} else {
							proxiText = Methods.formatStr(proxiMask, proxiMaskSymbol,
									String.valueOf(proxiDistance),"near");
					    	proxiLabel.setText(proxiText);
					    	
							if (proxiState != 2){
								proxiState = 2;
								GlobalVarManager.addVar("proxiState", new Memory().setValue(2));
								vibAsinc(150);
							} else
								vibAsinc(50);
						}

					}
				}
				
				public void onAccuracyChanged(Sensor sensor, int accuracy) {
				}
			};
    	
    	// Registration happens only when the flag is clear. If registration throws, the exception
    	// is swallowed and the flag stays false, so a later call will try again.
    	if (!proxiListenerStarted)
    	try{
    		common_sensor_manager.registerListener(proxiListener, 
					common_sensor_manager
					.getDefaultSensor(Sensor.TYPE_PROXIMITY),
					SensorManager.SENSOR_DELAY_NORMAL);
    		proxiListenerStarted = true;
    	}catch (Exception e){
    	}
    }
    
    /**
     * Checking both conditions makes repeated calls, and calls made before the listener exists, do
     * nothing.
     */
    private void cancelProxiListener(){
    	if ((proxiListener != null) && proxiListenerStarted){
    		common_sensor_manager.unregisterListener(proxiListener);
    		proxiListenerStarted = false;
    	}
    }

    private Runnable vibRun = new Runnable(){
		
		@Override
		public void run() {
			doVibrate(vibAsincDur);
		}
    };

    /**
     * Measures the time from lastAccelTime to now without updating lastAccelTime; only the
     * accelerometer listener advances it. For example, last 1000 and now 1250 give 250. Scenario 0
     * shows this as the event interval, and any other value shows it as a no-data gap that keeps
     * growing until events resume.
     */
    private void calcAccelTimeDif(int scenario){
    	accelTime = System.currentTimeMillis();
    	accelInterval = accelTime - lastAccelTime;
		if (scenario == 0){
			accelIntervalText = Methods.formatStr(accelIntervalMask, accelIntervalMaskSymbol,
					String.valueOf(accelInterval));
	    	accelIntervalLabel.setText(accelIntervalText);
		}
		else {
			accelNoDataText = Methods.formatStr(accelNoDataMask, accelNoDataMaskSymbol,
					String.valueOf(accelInterval));
	    	accelIntervalLabel.setText(accelNoDataText);
		
		}
	    	
    }
    
    /**
     * Fires only when the accelerometer listener has not restarted the timer in time, and shows
     * how long ago the last accepted event arrived.
     */
    public MTimer.IMTimer accelNoDataTimerCallback = new MTimer.IMTimer() {
        @Override
        public void onTimer() {
        	calcAccelTimeDif(1);
        }
        @Override
		public void onStop() {
		}
    };
    
    /**
     * procRate is clamped to the range from SENSOR_DELAY_FASTEST (0) to SENSOR_DELAY_NORMAL (3)
     * before registering; for example, 5 becomes 3 and -1 becomes 0.
     */
    private void createAccelListener(int procRate){
    	if (accelListener == null)
    		accelListener = new SensorEventListener() {
				
				public void onSensorChanged(SensorEvent event) {
					// An event with any axis exactly zero is skipped completely: the labels are
					// not updated, the interval is not measured and the no-data timer is not
					// restarted.
					if (accelListenerStarted
							&& (event.values[0] != 0)
							&& (event.values[1] != 0)
							&& (event.values[2] != 0)){
						accelXLabel.setText("accel X: ".concat(String.valueOf(event.values[0])));
					
						accelYLabel.setText("accel Y: ".concat(String.valueOf(event.values[1])));
						
						calcAccelTimeDif(0);
						// lastAccelTime is moved forward only after the interval has been shown,
						// so the label reflects the gap since the previous accepted event.
						lastAccelTime = accelTime;
	
						accelZLabel.setText("accel Z: ".concat(String.valueOf(event.values[2])));
						// Started on each accepted event, so that accelNoDataTimerCallback can report the
						// gap after events stop.
						accelNoDataTimer.start(0, 1000, true);
					}
				}
				
				public void onAccuracyChanged(Sensor sensor, int accuracy) {
				}
			};
    	
    	// Registration follows the same rule as the proximity listener: it happens only once, and
    	// a failure is swallowed with the flag left false.
    	if (!accelListenerStarted)
    	try{
    		if (procRate < SensorManager.SENSOR_DELAY_FASTEST)
    			procRate = SensorManager.SENSOR_DELAY_FASTEST;
    		if (procRate > SensorManager.SENSOR_DELAY_NORMAL)
    			procRate = SensorManager.SENSOR_DELAY_NORMAL;
    		
    		common_sensor_manager.registerListener(accelListener, 
					common_sensor_manager
					.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					procRate);
    		accelListenerStarted = true;
    	}catch (Exception e){
    	}
    }
    
    /**
     * Safe to call repeatedly; it does nothing before the listener exists or after it is already
     * unregistered.
     */
    private void cancelAccelListener(){
    	if ((accelListener != null) && accelListenerStarted){
    		common_sensor_manager.unregisterListener(accelListener);
    		accelListenerStarted = false;
    	}
    }
    
    /**
     * The no-data timer is also stopped, so the accelerometer label does not keep changing once
     * the sensors are off.
     */
    private void stopSensors(){
    	cancelProxiListener();
    	cancelAccelListener();
    	accelNoDataTimer.stop();
    }
    
    
    /**
     * Unchecking the toggle fires its listener, which replaces the global "vibStarted" value and
     * so ends the heartbeat chain. Because sensorsState becomes 1, a second close path, such as
     * back followed by onDestroy, does not stop the sensors again.
     */
    private void onActivityClose(){
    	heartbeatToggle.setChecked(false);
		if (sensorsState != 1){
			sensorsState = 1;
			stopSensors();
		}
    }
    
    /**
     * Uses the explicit MainService intent built in onCreate; the action is set each time before
     * the service is started.
     */
    public MTimer.IMTimer reloadTimerCallback = new MTimer.IMTimer() {
        @Override
        public void onTimer() {
        	serviceIntent.setAction("reload");
			getApplicationContext().startService(serviceIntent);
        }
        @Override
		public void onStop() {
		}
    };
    
    /**
     * Reloads the service only after onResumeOpt has finished (resumeOptDone == 1), and only when
     * "autostart" is 1. The preference values applied during onResumeOpt fire the same listeners,
     * and this keeps them from sending reloads.
     */
    private void chkReload(){
    	if ((resumeOptDone == 1) && (prefs.getInt("autostart", 0) == 1))
    		reloadTimer.start(1, 500, true);
    }
    
    @Override
    public void onUserLeaveHint(){
       super.onUserLeaveHint();
       onActivityClose();
    }
    
    @Override
    public void onBackPressed(){
       super.onBackPressed();
       onActivityClose();
    }
    /**
     * Index 0 selects wakeLockRadio and 1 selects wakeActivityRadio. Any other value leaves both
     * buttons unchanged.
     */
    void selectWakeUpMethod(int methodIndex){
		switch (methodIndex){
		case 0:
			wakeLockRadio.setChecked(true);
			break;
		case 1:
			wakeActivityRadio.setChecked(true);
			break;
		}
    	
    }

    /**
     * Failures from the vibrator are swallowed, so a device that cannot vibrate does not break the
     * sensor callbacks or the worker thread.
     */
    private void doVibrate(int duration) {
		try {
			vibrator.vibrate(duration);
		} catch (Exception e){
		}
	}
	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);

		// onResume also calls onResumeOpt. sensorsState stops this second call from
		// registering the sensors again.
		onResumeOpt();
		
		// The position is posted rather than applied directly, so it runs on the UI thread after
		// the current pass and not during the restore itself.
		final int[] position = state.getIntArray("MAIN_SCROLL_POSITION");
		// A bundle saved without this key yields null, and the scroll position is then left as it
		// is.
		if (position != null)
			scrV.post(new Runnable() {
				public void run() {
					scrV.scrollTo(position[0], position[1]);
				}
			});
	}
	// stops the sensors if a newer instance of this activity has taken over
	private void chkStopSensors(){
		if (stObj != this)
			stopSensors();
	}
    /**
     * Schedules chkStopSensors instead of calling it, so by the time it runs, a recreated activity
     * has had time to replace stObj.
     */
    public void onSaveInstanceState_event(){
    	stopSensorsTimer.start(1, 3000, true);
    }

    /**
     * Runs on the instance that saved state; it compares stObj with itself in chkStopSensors.
     */
    public MTimer.IMTimer stopSensorsTimerCallback = new MTimer.IMTimer() {
        @Override
        public void onTimer() {
        	chkStopSensors();
        }
        @Override
		public void onStop() {
		}

    };
    
	@Override
	protected void onSaveInstanceState (Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the scroll offsets as {x, y}, the order that onRestoreInstanceState reads back.
		outState.putIntArray("MAIN_SCROLL_POSITION",
				new int[] { scrV.getScrollX(), scrV.getScrollY() });
		onSaveInstanceState_event();
	}
	
	/**
	 * Refers to the same ScrollView as mainScrollView, looked up again from its id in createOps.
	 */
	private ScrollView scrV;
	private int vibAsincDur;

	/**
	 * Called last in onCreate, so stObj names this instance only once it is fully set up.
	 */
	private void createOps(int arg){
		scrV = (ScrollView) findViewById(arg);
		stObj = this;
	}
	/**
	 * Uses the text-only setText of the platform ClipboardManager, which replaces the current
	 * clipboard content.
	 */
	private void copy2Clipbrd(String text2Clp) {
		ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		clipboard.setText(text2Clp);
	}

    private void onResumeOpt(){
    	// Set first, because every setChecked and selectWakeUpMethod call below can fire a
    	// listener that commits the preference again; with this at 0, those listeners do not
    	// trigger reloads.
    	resumeOptDone = 0;
    	
        restartVibCheck.setChecked(prefs.getInt("debugRestartVib", 0) != 0);
        
        wakeAlarmCheck.setChecked(prefs.getInt("wakeAlarm", 0) != 0);
        
        // The value is stored in milliseconds. Up to 10 s, the seek bar progress is seconds minus
        // 1; above that, it is whole minutes plus 9. For example, 5000 gives 5 s and progress 4,
        // while 120000 gives 120 s and progress 11. setProgress reports fromUser false, so the
        // seek listener writes nothing.
        if (prefs.contains("wakeAlarmInterval")){
        	wakeAlarmIntervalSec = (prefs.getInt("wakeAlarmInterval", 0) / 1000);
        	// steps above 9 on the seek bar are whole minutes, below are seconds
        	if (wakeAlarmIntervalSec > 10){
        		wakeAlarmIntervalSeek.setProgress((wakeAlarmIntervalSec / 60) + 9);
        		wakeAlarmIntervalValue.setText(String.valueOf(wakeAlarmIntervalSec));
        	} else {
        		wakeAlarmIntervalSeek.setProgress(wakeAlarmIntervalSec - 1);
        		wakeAlarmIntervalValue.setText(String.valueOf(wakeAlarmIntervalSec));
        	}
        }
        else
        	wakeAlarmIntervalSeek.setProgress(4);
        
        // Opened on each resume so the values read reflect crash records written since the last
        // visit.
        crashPrefs = getApplicationContext().getSharedPreferences("uncaught_exeption", MODE_MULTI_PROCESS);
        if (crashPrefs.contains("lastViewedExeption"))
        	lastCrashButton.setVisibility(View.VISIBLE);
        else {
            // A new crash record is moved to "lastViewedExeption" the first time it is seen, so
            // the button stays visible until the dialog's "clear" removes it.
            if (crashPrefs.contains("lastExeption")){
            	crashPrefsEditor.putString("lastViewedExeption", crashPrefs.getString("lastExeption", ""));
            	crashPrefsEditor.remove("lastExeption");
            	crashViewedCommitted = crashPrefsEditor.commit();
            	lastCrashButton.setVisibility(View.VISIBLE);
            }
        }
        
        // A stored value other than 0 or 1 leaves both radio buttons as they are.
        selectWakeUpMethod(prefs.getInt("wakeUpMethod", 0));
        
        restartCountLabel.setText("restarts: ".concat(String.valueOf(prefs.getInt("debugRestartCount", 0))));
        
        fastReleaseCheck.setChecked(prefs.getInt("fastReleaseFWL", 0) != 0);
        
        // Visibility is set here as well, because the radio listeners run only when setChecked
        // actually changes the state.
        if (wakeLockRadio.isChecked()){
        	fastReleaseCheck.setVisibility(View.VISIBLE);
        }else
        	fastReleaseCheck.setVisibility(View.GONE);
        
        moveToBackCheck.setChecked(prefs.getInt("wkUpActMoveToBk", 0) != 0);
        
        if (wakeActivityRadio.isChecked()){
        	moveToBackCheck.setVisibility(View.VISIBLE);
        }else
        	moveToBackCheck.setVisibility(View.GONE);
        
        bootDelayCheck.setChecked(prefs.getInt("proxiBootDelay", 0) != 0);
        
        // A missing key means enabled; checking the box may fire its listener, which then stores
        // 1.
        if (prefs.contains("changePriority"))
        	priorityCheck.setChecked(prefs.getInt("changePriority", 0) != 0);
        else
        	priorityCheck.setChecked(true);
        
        scrOnTimerCheck.setChecked(prefs.getInt("scrOnTimer", 0) != 0);
        
        amTestCheck.setChecked(prefs.getInt("amTest", 0) != 0);
        
        wlTestCheck.setChecked(prefs.getInt("WLTest", 0) != 0);
        
        offNoTouchCheck.setChecked(prefs.getInt("offNoTouch", 0) != 0);
        
        
        
        // Stored in milliseconds and mapped to progress as seconds minus 1. For example, 5000
        // gives 5 s and progress 4, which is also the default used when the key is missing.
        if (prefs.contains("offNoTouchInterval")){
        	offNoTouchIntervalSec = (prefs.getInt("offNoTouchInterval", 0) / 1000);
    		offNoTouchIntervalSeek.setProgress(offNoTouchIntervalSec - 1);
    		offNoTouchIntervalValue.setText(String.valueOf(offNoTouchIntervalSec));
        }
        else
        	offNoTouchIntervalSeek.setProgress(4);
        
        vibBootCheck.setChecked(prefs.getInt("vibOnBootAndPowerOff", 0) != 0);
        
        // As with changePriority, a missing key shows the option as enabled.
        if (prefs.contains("restarter"))
        	restarterCheck.setChecked(prefs.getInt("restarter", 0) != 0);
        else
        	restarterCheck.setChecked(true);
        
        foregroundAppCheck.setChecked(prefs.getInt("showForegroundApp", 0) != 0);
        
        inCallFixCheck.setChecked(prefs.getInt("inCallProxiFix", 0) != 0);
        
        
        // Sensors are registered only on the first resume or after a close, so repeated resumes,
        // or the resume that follows onRestoreInstanceState, do not register twice.
        if (sensorsState != 0) {
        	sensorsState = 0;
        	
        	if (common_sensor_manager.getDefaultSensor(Sensor.TYPE_PROXIMITY) != null){
        		proxiMaxRange = common_sensor_manager.getDefaultSensor(Sensor.TYPE_PROXIMITY).getMaximumRange();
        		// The threshold is lowered to the maximum range only for sensors reporting less
        		// than 2, so that "far" is still reachable; otherwise it stays at the 2 set in
        		// onCreate.
        		if (proxiMaxRange < 2)
        			proxiThreshold = proxiMaxRange;
        		// Starting from the global state means the first reading gives the long pulse only
        		// if it differs from the state last published.
        		proxiState = GlobalVarManager.getVar("proxiState").readInt();
        		createProxiListener();
        	}else
        		proxiLabel.setText("proximity sensor not available");
        	
			if (common_sensor_manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null){
				// Both times are set to now, so the first interval and any no-data gap are
				// measured from registration and not from 0.
				lastAccelTime = accelTime = System.currentTimeMillis();
				createAccelListener(SensorManager.SENSOR_DELAY_NORMAL);
        	} else
        		accelIntervalLabel.setText("accelerometer not available");
        	
        }
        // Only from this point do widget changes lead to service reloads.
        resumeOptDone = 1;
    }


	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.debug_activitylayout);
        
        actionBar = getSupportActionBar();
	    actionBar.setDisplayHomeAsUpEnabled(true);
        
        mainScrollView = (ScrollView) findViewById(R.id.scrv4176);
        
        
        heartbeatToggle = (ToggleButton) findViewById(R.id.tbtn4174);
        heartbeatVibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        heartbeatTimer = new MTimer(heartbeatTimerCallback);
		// Checking sets the global flag to 1 and starts the timer only when the flag was 0, so a
		// heartbeat that is already running is not started twice. Unchecking replaces the value
		// with a fresh Memory, which stops the timer chain at its next tick.
		heartbeatToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		    public void onCheckedChanged(CompoundButton checkedView, boolean isChecked){
		    	if (isChecked){
		    		vibStarted = GlobalVarManager.getVar("vibStarted").readInt();
		    		if (vibStarted == 0){
		    	    	GlobalVarManager.addVar("vibStarted", new Memory().setValue(1));
		    	    	heartbeatTimer.start(1, 1000, true);
		    		}
		    		
		    	} else {
		    		GlobalVarManager.addVar("vibStarted", new Memory());
		    	}
		    }
		});
		
		
		common_sensor_manager = (SensorManager) getApplicationContext().getSystemService(SENSOR_SERVICE);
		
        // Default near/far threshold; onResumeOpt lowers it for sensors whose maximum range is
        // smaller.
        proxiThreshold = 2;
        proxiLabel = (TextView) findViewById(R.id.tv4204);
        proxiState = 0;
        accelXLabel = (TextView) findViewById(R.id.tv4228);
        accelYLabel = (TextView) findViewById(R.id.tv4230);
        lastAccelTime = 0;
        accelIntervalLabel = (TextView) findViewById(R.id.tv4242);
        accelZLabel = (TextView) findViewById(R.id.tv4245);

        accelNoDataTimer = new MTimer(accelNoDataTimerCallback);
        
        restartVibCheck = (CheckBox) findViewById(R.id.chk4248);
        // Both refer to the same "data" file. MODE_MULTI_PROCESS makes the reader reload from
        // disk, so it can see values written by another process.
        prefsEditor = getApplicationContext().getSharedPreferences("data", MODE_MULTI_PROCESS).edit();
        prefs = getApplicationContext().getSharedPreferences("data", MODE_MULTI_PROCESS);
        // Explicit intent to MainService, created with an empty action. reloadTimerCallback sets the
        // action to "reload" before each start.
        serviceIntent = new Intent("", null, getApplicationContext(), MainService.class);
        reloadTimer = new MTimer(reloadTimerCallback);
        // All listeners share prefsEditor. Each commit writes every pending put, and its
        // result is only stored.
        restartVibCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		    public void onCheckedChanged(CompoundButton checkedView, boolean isChecked){
		    	prefsEditor.putInt("debugRestartVib", (isChecked ? 1 : 0));
	        	restartVibCommitted = prefsEditor.commit();
	        	chkReload();
		    }
		});
        
        restartCountLabel = (TextView) findViewById(R.id.tv4263);
        resetRestartsButton = (Button) findViewById(R.id.btn4269);
        // After the commit the label is read back from the preferences, so it shows the stored
        // value rather than a constant.
        resetRestartsButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		prefsEditor.putInt("debugRestartCount", 0);
            	restartCountCommitted = prefsEditor.commit();
            	restartCountLabel.setText("restarts: ".concat(String.valueOf(prefs.getInt("debugRestartCount", 0))));
        	}
        });
        
        wakeUpMethodLabel = (TextView) findViewById(R.id.tv4280);
        
        wakeLockRadio = (RadioButton) findViewById(R.id.rbtn4282);
        wakeActivityRadio = (RadioButton) findViewById(R.id.rbtn4289);

        fastReleaseCheck = (CheckBox) findViewById(R.id.chk4297);
        fastReleaseCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        	public void onCheckedChanged(CompoundButton checkedView, boolean isChecked){
		    	prefsEditor.putInt("fastReleaseFWL", (isChecked ? 1 : 0));
	        	fastReleaseCommitted = prefsEditor.commit();
	        	chkReload();
		    }
		});
        
        moveToBackCheck = (CheckBox) findViewById(R.id.chk4303);
        moveToBackCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        	public void onCheckedChanged(CompoundButton checkedView, boolean isChecked){
		    	prefsEditor.putInt("wkUpActMoveToBk", (isChecked ? 1 : 0));
	        	moveToBackCommitted = prefsEditor.commit();
	        	chkReload();
		    }

		});
        
        // The two radio buttons are made exclusive by hand: checking one unchecks the other and
        // stores its index in "wakeUpMethod". fastReleaseCheck is visible only with wakeLockRadio,
        // and moveToBackCheck only with wakeActivityRadio.
        wakeActivityRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton checkedView, boolean isChecked){
		    	if (isChecked){
		    		prefsEditor.putInt("wakeUpMethod", 1);
		        	wakeUpMethodCommitted = prefsEditor.commit();
		        	chkReload();
		        	wakeLockRadio.setChecked(false);
		    	}
		    	
	        	// Visibility is recomputed on both check and uncheck events, so it always follows
	        	// whichever button is currently checked.
	        	if (wakeLockRadio.isChecked())
	        		fastReleaseCheck.setVisibility(View.VISIBLE);
	        	else
	        		fastReleaseCheck.setVisibility(View.GONE);

	        	if (wakeActivityRadio.isChecked())
	        		moveToBackCheck.setVisibility(View.VISIBLE);
	        	else
	        		moveToBackCheck.setVisibility(View.GONE);

		    }
		});
        wakeLockRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		    public void onCheckedChanged(CompoundButton checkedView, boolean isChecked){
		    	if (isChecked){
		    		prefsEditor.putInt("wakeUpMethod", 0);
		        	wakeUpMethodCommitted = prefsEditor.commit();
		        	chkReload();
		        	wakeActivityRadio.setChecked(false);
		    	}
		    	
	        	if (wakeLockRadio.isChecked())
	        		fastReleaseCheck.setVisibility(View.VISIBLE);
	        	else
	        		fastReleaseCheck.setVisibility(View.GONE);
	        	
	        	if (wakeActivityRadio.isChecked())
	        		moveToBackCheck.setVisibility(View.VISIBLE);
	        	else
	        		moveToBackCheck.setVisibility(View.GONE);

		    }
		});
        
        amTestCheck = (CheckBox) findViewById(R.id.chk4318);
        amTestCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        	public void onCheckedChanged(CompoundButton checkedView, boolean isChecked){
		    	prefsEditor.putInt("amTest", (isChecked ? 1 : 0));
	        	amTestCommitted = prefsEditor.commit();
	        	chkReload();
		    }
		});
        
        
        vibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        sensorsDivider = (TextView) findViewById(R.id.dv4334);
        restartsDivider = (TextView) findViewById(R.id.dv4335);
        wakeUpDivider = (TextView) findViewById(R.id.dv4336);
        serviceDivider = (TextView) findViewById(R.id.dv4337);
        stopSensorsTimer = new MTimer(stopSensorsTimerCallback);
        wakeAlarmCheck = (CheckBox) findViewById(R.id.chk4353);
        wakeAlarmCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        	public void onCheckedChanged(CompoundButton checkedView, boolean isChecked){
		    	prefsEditor.putInt("wakeAlarm", (isChecked ? 1 : 0));
	        	wakeAlarmCommitted = prefsEditor.commit();
	        	chkReload();
		    }
		});        
        wakeAlarmIntervalSeek = (SeekBar) findViewById(R.id.sbar4365);
        wakeAlarmIntervalValue = (TextView) findViewById(R.id.tv4373);
        
        wakeAlarmIntervalSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
        	@Override
        	public void onProgressChanged(SeekBar wakeAlarmIntervalSeek, int progress, boolean fromUser) {
        	    // Only user drags are saved; programmatic setProgress calls from onResumeOpt are
        	    // ignored here.
        	    if (fromUser)
        	    	if (wakeAlarmIntervalSeek.getProgress() > 9){
        	    		
        	    		prefsEditor.putInt("wakeAlarmInterval", ((wakeAlarmIntervalSeek.getProgress() - 9) * 60 * 1000));
        	        	wakeAlarmIntervalCommitted = prefsEditor.commit();
        	        	chkReload();
        	    		
                		wakeAlarmIntervalValue.setText(String.valueOf((wakeAlarmIntervalSeek.getProgress() - 9) * 60));
                	}	
                	else {
                		prefsEditor.putInt("wakeAlarmInterval", ((wakeAlarmIntervalSeek.getProgress() + 1) * 1000));
        	        	wakeAlarmIntervalCommitted = prefsEditor.commit();
        	        	chkReload();
        	    		
                		wakeAlarmIntervalValue.setText(String.valueOf(wakeAlarmIntervalSeek.getProgress() + 1));
                	}
        	    }

            @Override
            public void onStartTrackingTouch(SeekBar wakeAlarmIntervalSeek) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar wakeAlarmIntervalSeek) {
            }
          });
        
        // An editor for the crash-record file that crashPrefs is later opened on in onResumeOpt;
        // the dialog buttons use it to remove the viewed record.
        crashPrefsEditor = getApplicationContext().getSharedPreferences("uncaught_exeption", MODE_MULTI_PROCESS).edit();
        lastCrashButton = (Button) findViewById(R.id.btn4395);
        lastCrashButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		// The themed Builder constructor is tried first; if it throws, the dialog is built
        		// with the default theme instead.
        		try{
        			lastCrashDialog = new AlertDialog.Builder(debug_activity.this, AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
        		}catch (Exception e){
        			lastCrashDialog = new AlertDialog.Builder(debug_activity.this).create();
        		}
        		// An empty string is shown if the record has been removed in the meantime.
        		lastCrashDialog.setMessage(crashPrefs.getString("lastViewedExeption", ""));
        		lastCrashDialog.setCancelable(true);
        		lastCrashDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
        		    public void onClick(DialogInterface dialog, int whichButton) {
        		    }
        		});
        		
        		// Removes the viewed crash record and hides the button until onResumeOpt finds a
        		// new record.
        		lastCrashDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "clear", new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int whichButton) {
        				crashPrefsEditor.remove("lastViewedExeption");
			        	crashClearCommitted = crashPrefsEditor.commit();
			        	lastCrashButton.setVisibility(View.GONE);
        		    }
        		});
        		
        		lastCrashDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "copy", new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int whichButton) {
        				copy2Clipbrd(crashPrefs.getString("lastViewedExeption", ""));
        		    }
        		});

        		
        		lastCrashDialog.show();
        	}
        });
      	bootDelayCheck = (CheckBox) findViewById(R.id.chk4402);
        bootDelayCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        	public void onCheckedChanged(CompoundButton checkedView, boolean isChecked){
		    	prefsEditor.putInt("proxiBootDelay", (isChecked ? 1 : 0));
	        	bootDelayCommitted = prefsEditor.commit();
	        	chkReload();
		    }
		});

      	priorityCheck = (CheckBox) findViewById(R.id.chk4407);
        priorityCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        	public void onCheckedChanged(CompoundButton checkedView, boolean isChecked){
		    	prefsEditor.putInt("changePriority", (isChecked ? 1 : 0));
	        	priorityCommitted = prefsEditor.commit();
	        	chkReload();
		    }
		});

        scrOnTimerCheck = (CheckBox) findViewById(R.id.chk4412);
        scrOnTimerCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        	public void onCheckedChanged(CompoundButton checkedView, boolean isChecked){
		    	prefsEditor.putInt("scrOnTimer", (isChecked ? 1 : 0));
	        	scrOnTimerCommitted = prefsEditor.commit();
	        	chkReload();
		    }
		});

        wlTestCheck = (CheckBox) findViewById(R.id.chk4417);
        wlTestCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        	public void onCheckedChanged(CompoundButton checkedView, boolean isChecked){
		    	prefsEditor.putInt("WLTest", (isChecked ? 1 : 0));
	        	wlTestCommitted = prefsEditor.commit();
	        	chkReload();
		    }

		});
        
        offNoTouchCheck = (CheckBox) findViewById(R.id.chk4422);
        offNoTouchCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        	public void onCheckedChanged(CompoundButton checkedView, boolean isChecked){
		    	prefsEditor.putInt("offNoTouch", (isChecked ? 1 : 0));
	        	offNoTouchCommitted = prefsEditor.commit();
	        	chkReload();
		    }

		});
        
        offNoTouchIntervalSeek = (SeekBar) findViewById(R.id.sbar4432);
        offNoTouchIntervalValue = (TextView) findViewById(R.id.tv4438);
        
        // Each step is one second starting at 1; for example, progress 29 stores 30000 ms and
        // shows 30.
        offNoTouchIntervalSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
        	@Override
        	public void onProgressChanged(SeekBar offNoTouchIntervalSeek, int progress, boolean fromUser) {
        	    if (fromUser){
        	    		prefsEditor.putInt("offNoTouchInterval", ((offNoTouchIntervalSeek.getProgress() + 1) * 1000));
            	        	offNoTouchIntervalCommitted = prefsEditor.commit();
            	        	chkReload();
            	    		
                    		offNoTouchIntervalValue.setText(String.valueOf(offNoTouchIntervalSeek.getProgress() + 1));
        	    }
        	}

            @Override
            public void onStartTrackingTouch(SeekBar offNoTouchIntervalSeek) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar offNoTouchIntervalSeek) {
            }
          });
        
        vibBootCheck = (CheckBox) findViewById(R.id.chk4443);
        vibBootCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        	public void onCheckedChanged(CompoundButton checkedView, boolean isChecked){
		    	prefsEditor.putInt("vibOnBootAndPowerOff", (isChecked ? 1 : 0));
	        	vibBootCommitted = prefsEditor.commit();
	        	chkReload();
		    }
		});

        restarterCheck = (CheckBox) findViewById(R.id.chk4448);
	    restarterCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		    public void onCheckedChanged(CompoundButton checkedView, boolean isChecked){
		    	prefsEditor.putInt("restarter", (isChecked ? 1 : 0));
	        	restarterCommitted = prefsEditor.commit();
	        	chkReload();
		    }
		});

	    foregroundAppCheck = (CheckBox) findViewById(R.id.chk4453);
        foregroundAppCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        	public void onCheckedChanged(CompoundButton checkedView, boolean isChecked){
		    	prefsEditor.putInt("showForegroundApp", (isChecked ? 1 : 0));
	        	foregroundAppCommitted = prefsEditor.commit();
	        	chkReload();
		    }
		});

        inCallFixCheck = (CheckBox) findViewById(R.id.chk4467);
        inCallFixCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        	public void onCheckedChanged(CompoundButton checkedView, boolean isChecked){
		    	prefsEditor.putInt("inCallProxiFix", (isChecked ? 1 : 0));
	        	inCallFixCommitted = prefsEditor.commit();
	        	chkReload();
		    }
		});
        
        wakeAlarmUnitLabel = (TextView) findViewById(R.id.tv4491);
        offNoTouchUnitLabel = (TextView) findViewById(R.id.tv4513);
        
        actionBar.setSubtitle(getResources().getString(R.string.titDebug));
        
        // Must stay last; see createOps.
        createOps(mainScrollView.getId());
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow is handled like leaving the screen, then the activity finishes; other items
		// go to the default handling.
		switch (item.getItemId()) {
		    case android.R.id.home:
		            onActivityClose();
		            finish();
	      	return true;
		    default:
		            return super.onOptionsItemSelected(item);
		}
	}
    @Override
    protected void onResume() {
    	super.onResume();
    	onResumeOpt();
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	onActivityClose();
    }
}
