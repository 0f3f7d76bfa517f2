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

/**
 * Debug screen that shows live proximity and accelerometer readings and edits integer flags in the
 * shared "data" preferences, where 1 means on and 0 means off. A change made by the user can send
 * a "reload" to MainService through chkReload.
 */
public class debug_activity extends ActionBarActivity {
	/**
	 * Holds the most recently created instance; chkStopSensors compares against it so that an
	 * older instance stops its own sensors.
	 */
	private static Object stObj;
    public ActionBar mab4169;
    public ScrollView scrv4176;
    public ToggleButton tbtn4174;
    /**
     * -1 before the first resume, 0 once onResumeOpt has registered the sensor listeners, 1 once
     * onActivityClose has stopped them. Each branch runs only when the state actually changes, so
     * repeated resumes or closes never register or unregister twice.
     */
    public int trigger_state4190 = -1;
    public Vibrator vib4189;
    public SensorEventListener proxi_listener4193;
    public boolean proxi_listener_started4193;
    public float mdata4194;
    public int mdata4207;
    public float mdata4198;
    public float mdata4200;
    public TextView tv4204;
    public String fmtres4203;
    public String fmask4203 = "proximity distance: %1 (%2)";
    public String sym4203 = "%";
    public TextView tv4228;
    public TextView tv4230;
    public long mdata4239;
    public TextView tv4242;
    public String fmtres4241;
    public String fmask4241 = "accel events interval: %1 ms";
    public String sym4241 = "%";
    public String fmtres4243;
    public String fmask4243 = "accel NO DATA: %1 ms";
    public String sym4243 = "%";
    public TextView tv4245;
    public long mdata4238;
    public long mdata4235;
    public boolean c4252;
    public SharedPreferences.Editor spe4253;
    public CheckBox chk4248;
    public SharedPreferences msp4253;
    public int mdata4256;
    public Intent intnt4262;
    public TextView tv4263;
    public Button btn4269;
    public boolean c4267;
    public TextView tv4280;
    public RadioButton rbtn4282;
    public RadioButton rbtn4289;
    public boolean c4278;
    public CheckBox chk4297;
    public boolean c4300;
    public CheckBox chk4303;
    public boolean c4306;
    public boolean c4321;
    public CheckBox chk4318;
    public Vibrator vib4329;
    public TextView dv4334;
    public TextView dv4335;
    public TextView dv4336;
    public TextView dv4337;
    public MTimer mtmr4346;
    public CheckBox chk4353;
    public boolean c4352;
    public SeekBar sbar4365;
    public int mdata4360;
    public boolean c4358;
    public TextView tv4373;
    public SharedPreferences.Editor spe4381;
    public boolean c4380;
    public SharedPreferences msp4381;
    public Button btn4395;
    public AlertDialog adlg4396;
    public boolean c4392;
    public int mdata4429;
    public boolean c4427;
    public boolean c4442;
    public boolean c4447;
    public boolean c4452;
    public boolean c4470;
    public TextView tv4491;
    public TextView tv4513;
    public MTimer mtmr4186;
    public int mdata4181;
    public SensorManager common_sensor_manager;
    public SensorEventListener accel_listener4226;
    public boolean accel_listener_started4226;
    public MTimer mtmr4246;
    public MTimer mtmr4259;
    public CheckBox chk4402;
    public boolean c4401;
    public CheckBox chk4407;
    public boolean c4406;
    public CheckBox chk4412;
    public boolean c4411;
    public TextView tv4438;
    public SeekBar sbar4432;
    public CheckBox chk4443;
    public CheckBox chk4448;
    public CheckBox chk4453;
    public CheckBox chk4417;
    public boolean c4416;
    public CheckBox chk4422;
    public boolean c4421;
    public CheckBox chk4467;


    /**
     * Vibrates off the calling thread. The duration reaches the thread through vibAsincDur, which
     * is read when the thread runs.
     */
    private void vibAsinc(int dur){
    	vibAsincDur = dur;
    	Thread vibThread = new Thread(vibRun);
    	vibThread.start();
    }
    
    /**
     * Heartbeat for the toggle button. While "vibStarted" reads 1, each tick starts the timer
     * again and gives a 50 ms pulse. Any other value ends the chain.
     */
    public MTimer.IMTimer mit4186 = new MTimer.IMTimer() {
        @Override
        public void onTimer() {
        	mdata4181 = GlobalVarManager.getVar("vibStarted").readInt();
        	if (mdata4181 == 1) {
        		mtmr4186.start(1, 1000, true);
        		vib4189.vibrate(50);
        	}
        }

		@Override
		public void onStop() {
		}      
    }; 
    
    /**
     * Creates the listener only once and registers it only when it is not already registered. This
     * keeps it paired with cancelproximitylistener4193.
     */
    private void createproximitylistener4193(){
    	if (proxi_listener4193 == null)
    		proxi_listener4193 = new SensorEventListener() {
				
				public void onSensorChanged(SensorEvent event) {
					// Events that arrive after cancel has cleared the flag are ignored.
					if (proxi_listener_started4193){
						mdata4194 = event.values[0];
						
						// Readings at or above the threshold count as "far" (state 1), and
						// anything below counts as "near" (state 2).
						if (mdata4194 >= mdata4200){
							fmtres4203 = Methods.formatStr(fmask4203, sym4203,
									String.valueOf(mdata4194),"far");
					    	tv4204.setText(fmtres4203);
					    	
							// A change of state is published as "proxiState" and gives a 150 ms
							// pulse. A repeat of the same state only gives 50 ms.
							if (mdata4207 != 1){
								mdata4207 = 1;
								GlobalVarManager.addVar("proxiState", new Memory().setValue(1));
								vibAsinc(150);
							} else
								vibAsinc(50);
						} else {
							fmtres4203 = Methods.formatStr(fmask4203, sym4203,
									String.valueOf(mdata4194),"near");
					    	tv4204.setText(fmtres4203);
					    	
							if (mdata4207 != 2){
								mdata4207 = 2;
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
    	
    	// If registration throws, the flag stays false, so a later call tries again.
    	if (!proxi_listener_started4193)
    	try{
    		common_sensor_manager.registerListener(proxi_listener4193, 
					common_sensor_manager
					.getDefaultSensor(Sensor.TYPE_PROXIMITY),
					SensorManager.SENSOR_DELAY_NORMAL);
    		proxi_listener_started4193 = true;
    	}catch (Exception e){
    	}
    }
    
    private void cancelproximitylistener4193(){
    	if ((proxi_listener4193 != null) && proxi_listener_started4193){
    		common_sensor_manager.unregisterListener(proxi_listener4193);
    		proxi_listener_started4193 = false;
    	}
    }

    private Runnable vibRun = new Runnable(){
		
		@Override
		public void run() {
			doVibrate(vibAsincDur);
		}
    };

    /**
     * Measures the time since the last accepted accelerometer event, in ms. Scenario 0 shows it as
     * the event interval, and any other value shows it under the NO DATA mask. Both cases write to
     * the same view.
     */
    private void calcAccelTimeDif(int scenario){
    	mdata4235 = System.currentTimeMillis();
    	mdata4239 = mdata4235 - mdata4238;
		if (scenario == 0){
			fmtres4241 = Methods.formatStr(fmask4241, sym4241,
					String.valueOf(mdata4239));
	    	tv4242.setText(fmtres4241);
		}
		else {
			fmtres4243 = Methods.formatStr(fmask4243, sym4243,
					String.valueOf(mdata4239));
	    	tv4242.setText(fmtres4243);
		
		}
	    	
    }
    
    /**
     * Timer callback that shows the time since the last accepted event under the NO DATA mask.
     */
    public MTimer.IMTimer mit4246 = new MTimer.IMTimer() {
        @Override
        public void onTimer() {
        	calcAccelTimeDif(1);
        }
        @Override
		public void onStop() {
		}
    };
    
    private void createaccellistener4226(int procRate){
    	if (accel_listener4226 == null)
    		accel_listener4226 = new SensorEventListener() {
				
				public void onSensorChanged(SensorEvent event) {
					// Samples in which any axis is exactly 0 are skipped entirely: they update no
					// view and reset no timer.
					if (accel_listener_started4226
							&& (event.values[0] != 0)
							&& (event.values[1] != 0)
							&& (event.values[2] != 0)){
						tv4228.setText("accel X: ".concat(String.valueOf(event.values[0])));
					
						tv4230.setText("accel Y: ".concat(String.valueOf(event.values[1])));
						
						calcAccelTimeDif(0);
						// This must follow calcAccelTimeDif(0), because it moves the reference
						// time to this event. Otherwise intervals would keep growing from the
						// first event.
						mdata4238 = mdata4235;
	
						tv4245.setText("accel Z: ".concat(String.valueOf(event.values[2])));
						// Started on each accepted event, so that mit4246 can report the gap after
						// events stop.
						mtmr4246.start(0, 1000, true);
					}
				}
				
				public void onAccuracyChanged(Sensor sensor, int accuracy) {
				}
			};
    	
    	if (!accel_listener_started4226)
    	try{
    		// Keeps procRate among the SensorManager delay constants 0..3, from
    		// SENSOR_DELAY_FASTEST to SENSOR_DELAY_NORMAL. Larger values would be taken as
    		// microseconds.
    		if (procRate < 0)
    			procRate = 0;
    		if (procRate > 3)
    			procRate = 3;
    		
    		common_sensor_manager.registerListener(accel_listener4226, 
					common_sensor_manager
					.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					procRate);
    		accel_listener_started4226 = true;
    	}catch (Exception e){
    	}
    }
    
    private void cancelaccellistener4226(){
    	if ((accel_listener4226 != null) && accel_listener_started4226){
    		common_sensor_manager.unregisterListener(accel_listener4226);
    		accel_listener_started4226 = false;
    	}
    }
    
    private void stopSensors(){
    	cancelproximitylistener4193();
    	cancelaccellistener4226();
    	mtmr4246.stop();
    }
    
    
    /**
     * Unchecking the toggle runs its listener, which ends the heartbeat. The sensors are stopped
     * only on the first close after a resume.
     */
    private void onActivityClose(){
    	tbtn4174.setChecked(false);
		if (trigger_state4190 != 1){
			trigger_state4190 = 1;
			stopSensors();
		}
    }
    
    public MTimer.IMTimer mit4259 = new MTimer.IMTimer() {
        @Override
        public void onTimer() {
        	intnt4262.setAction("reload");
			getApplicationContext().startService(intnt4262);
        }
        @Override
		public void onStop() {
		}
    };
    
    /**
     * Reloads the service only after onResumeOpt has finished (mdata4256 == 1), and only when
     * "autostart" is 1. The preference values applied during onResumeOpt fire the same listeners,
     * and this keeps them from sending reloads.
     */
    private void chkReload(){
    	if ((mdata4256 == 1) && (msp4253.getInt("autostart", 0) == 1))
    		mtmr4259.start(1, 500, true);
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
     * Index 0 selects rbtn4282 and 1 selects rbtn4289. Any other value leaves both buttons
     * unchanged.
     */
    void indextochannel4307(int x4307){
		switch (x4307){
		case 0:
			rbtn4282.setChecked(true);
			break;
		case 1:
			rbtn4289.setChecked(true);
			break;
		}
    	
    }

    private void doVibrate(int duration) {
		try {
			vib4329.vibrate(duration);
		} catch (Exception e){
		}
	}
	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);

		// onResume also calls onResumeOpt. trigger_state4190 stops this second call from
		// registering the sensors again.
		onResumeOpt();
		
		final int[] position = state.getIntArray("MAIN_SCROLL_POSITION");
		// Posted so that the scroll is applied after the view has been laid out. position holds
		// {x, y} as saved in onSaveInstanceState.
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
     * Checks again after 3 s whether a newer instance has replaced this one, and stops this
     * instance's sensors if so.
     */
    public void onSaveInstanceState_event(){
    	mtmr4346.start(1, 3000, true);
    }

    public MTimer.IMTimer mit4346 = new MTimer.IMTimer() {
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
		outState.putIntArray("MAIN_SCROLL_POSITION",
				new int[] { scrV.getScrollX(), scrV.getScrollY() });
		onSaveInstanceState_event();
	}
	
	private ScrollView scrV;
	private int vibAsincDur;

	/**
	 * Must run after the layout is set: it records this instance as the newest one.
	 */
	private void createOps(int arg){
		scrV = (ScrollView) findViewById(arg);
		stObj = this;
	}
	private void copy2Clipbrd(String text2Clp) {
		ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		clipboard.setText(text2Clp);
	}

    private void onResumeOpt(){
    	// Keeps chkReload quiet while the checkboxes below are set from the stored values.
    	mdata4256 = 0;
    	
        chk4248.setChecked(((msp4253.getInt("debugRestartVib", 0) == 0) ? false : true));
        
        chk4353.setChecked(((msp4253.getInt("wakeAlarm", 0) == 0) ? false : true));
        
        boolean chkWakeAlarmInterval4358 = (msp4253.contains("wakeAlarmInterval"));
        if (chkWakeAlarmInterval4358 == true){
        	// Stored value is in ms. For example, 180000 ms becomes 180 s.
        	mdata4360 = (msp4253.getInt("wakeAlarmInterval", 0) / 1000);
        	// steps above 9 on the seek bar are whole minutes, below are seconds
        	if (mdata4360 > 10){
        		// For example, 180 s maps to 180 / 60 + 9 = 12, which the listener maps back to 3
        		// minutes. 10 s takes the other branch: 10 - 1 = 9.
        		sbar4365.setProgress((mdata4360 / 60) + 9);
        		tv4373.setText(String.valueOf(mdata4360));
        	} else {
        		sbar4365.setProgress(mdata4360 - 1);
        		tv4373.setText(String.valueOf(mdata4360));
        	}
        }
        else
        	sbar4365.setProgress(4);
        
        msp4381 = getApplicationContext().getSharedPreferences("uncaught_exeption", MODE_MULTI_PROCESS);
        boolean chkLastViewedExeption4384 = (msp4381.contains("lastViewedExeption"));
        if (chkLastViewedExeption4384 == true)
        	btn4395.setVisibility(View.VISIBLE);
        else {
            boolean chkLastExeption4388 = (msp4381.contains("lastExeption"));
            if (chkLastExeption4388 == true){
            	spe4381.putString("lastViewedExeption", msp4381.getString("lastExeption", ""));
            	spe4381.remove("lastExeption");
            	c4392 = spe4381.commit();
            	btn4395.setVisibility(View.VISIBLE);
            }
        }
        
        indextochannel4307(msp4253.getInt("wakeUpMethod", 0));
        
        tv4263.setText("restarts: ".concat(String.valueOf(msp4253.getInt("debugRestartCount", 0))));
        
        chk4297.setChecked(((msp4253.getInt("fastReleaseFWL", 0) == 0) ? false : true));
        
        if (rbtn4282.isChecked() == true){
        	chk4297.setVisibility(View.VISIBLE);
        }else
        	chk4297.setVisibility(View.GONE);
        
        chk4303.setChecked(((msp4253.getInt("wkUpActMoveToBk", 0) == 0) ? false : true));
        
        if (rbtn4289.isChecked() == true){
        	chk4303.setVisibility(View.VISIBLE);
        }else
        	chk4303.setVisibility(View.GONE);
        
        chk4402.setChecked(((msp4253.getInt("proxiBootDelay", 0) == 0) ? false : true));
        
        boolean chkChangePriority4453 = (msp4253.contains("changePriority"));
        if (chkChangePriority4453 == true)
        	chk4407.setChecked(((msp4253.getInt("changePriority", 0) == 0) ? false : true));
        else
        	chk4407.setChecked(true);
        
        chk4412.setChecked(((msp4253.getInt("scrOnTimer", 0) == 0) ? false : true));
        
        chk4318.setChecked(((msp4253.getInt("amTest", 0) == 0) ? false : true));
        
        chk4417.setChecked(((msp4253.getInt("WLTest", 0) == 0) ? false : true));
        
        chk4422.setChecked(((msp4253.getInt("offNoTouch", 0) == 0) ? false : true));
        
        
        
        boolean chkOffNoTouchInterval4450 = (msp4253.contains("offNoTouchInterval"));
        if (chkOffNoTouchInterval4450 == true){
        	mdata4429 = (msp4253.getInt("offNoTouchInterval", 0) / 1000);
    		// Progress = seconds - 1. For example, 5000 ms → 5 s → progress 4.
    		sbar4432.setProgress(mdata4429 - 1);
    		tv4438.setText(String.valueOf(mdata4429));
        }
        else
        	sbar4432.setProgress(4);
        
        chk4443.setChecked(((msp4253.getInt("vibOnBootAndPowerOff", 0) == 0) ? false : true));
        
        boolean chkRestarter4453 = (msp4253.contains("restarter"));
        if (chkRestarter4453 == true)
        	chk4448.setChecked(((msp4253.getInt("restarter", 0) == 0) ? false : true));
        else
        	chk4448.setChecked(true);
        
        chk4453.setChecked(((msp4253.getInt("showForegroundApp", 0) == 0) ? false : true));
        
        chk4467.setChecked(((msp4253.getInt("inCallProxiFix", 0) == 0) ? false : true));
        
        
        // Registers the sensors only if they were not already registered in this resume cycle.
        if (trigger_state4190 != 0) {
        	trigger_state4190 = 0;
        	
        	boolean chk4462 = (common_sensor_manager.getDefaultSensor(Sensor.TYPE_PROXIMITY) != null);
        	if (chk4462 == true){
        		mdata4198 = common_sensor_manager.getDefaultSensor(Sensor.TYPE_PROXIMITY).getMaximumRange();
        		// The threshold stays at 2 unless the sensor's maximum range is smaller. With a
        		// range of 1.0, a threshold of 2 would classify every reading as near, including
        		// the sensor's largest.
        		if (mdata4198 < 2)
        			mdata4200 = mdata4198;
        		// Seeded from the shared state, so that the first event after resume counts as a
        		// change only if the state really differs.
        		mdata4207 = GlobalVarManager.getVar("proxiState").readInt();
        		createproximitylistener4193();
        	}else
        		tv4204.setText("proximity sensor not available");
        	
			chk4462 = (common_sensor_manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null);
			if (chk4462 == true){
				// Both timestamps start now, so the first interval is measured from registration.
				mdata4238 = mdata4235 = System.currentTimeMillis();
				createaccellistener4226(3);
        	} else
        		tv4242.setText("accelerometer not available");
        	
        }
        // From here on, checkbox changes come from the user and may reload the service.
        mdata4256 = 1;
    }


	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.debug_activitylayout);
        
        mab4169 = getSupportActionBar();
	    mab4169.setDisplayHomeAsUpEnabled(true);
        
        scrv4176 = (ScrollView) findViewById(R.id.scrv4176);
        
        
        tbtn4174 = (ToggleButton) findViewById(R.id.tbtn4174);
        vib4189 = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        mtmr4186 = new MTimer(mit4186);
		// Only the change from 0 to 1 starts the heartbeat, so checking the box again while the
		// heartbeat runs starts no second chain. Unchecking replaces "vibStarted" with a Memory
		// that has no value set through setValue.
		tbtn4174.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		    public void onCheckedChanged(CompoundButton b4174, boolean chckd4174){
		    	if (chckd4174 == true){
		    		mdata4181 = GlobalVarManager.getVar("vibStarted").readInt();
		    		if (mdata4181 == 0){
		    	    	GlobalVarManager.addVar("vibStarted", new Memory().setValue(1));
		    	    	mtmr4186.start(1, 1000, true);
		    		}
		    		
		    	} else {
		    		GlobalVarManager.addVar("vibStarted", new Memory());
		    	}
		    }
		});
		
		
		common_sensor_manager = (SensorManager) getApplicationContext().getSystemService(SENSOR_SERVICE);
		
        mdata4200 = 2;
        tv4204 = (TextView) findViewById(R.id.tv4204);
        mdata4207 = 0;
        tv4228 = (TextView) findViewById(R.id.tv4228);
        tv4230 = (TextView) findViewById(R.id.tv4230);
        mdata4238 = 0;
        tv4242 = (TextView) findViewById(R.id.tv4242);
        tv4245 = (TextView) findViewById(R.id.tv4245);

        mtmr4246 = new MTimer(mit4246);
        
        chk4248 = (CheckBox) findViewById(R.id.chk4248);
        spe4253 = getApplicationContext().getSharedPreferences("data", MODE_MULTI_PROCESS).edit();
        msp4253 = getApplicationContext().getSharedPreferences("data", MODE_MULTI_PROCESS);
        // Explicit intent to MainService, created with an empty action. mit4259 sets the action to
        // "reload" before each start.
        intnt4262 = new Intent("", null, getApplicationContext(), MainService.class);
        mtmr4259 = new MTimer(mit4259);
        // All listeners share the editor spe4253. Each commit writes every pending put, and its
        // result is only stored.
        chk4248.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		    public void onCheckedChanged(CompoundButton b4248, boolean chckd4248){
		    	spe4253.putInt("debugRestartVib", ((chckd4248 == true) ? 1 : 0));
	        	c4252 = spe4253.commit();
	        	chkReload();
		    }
		});
        
        tv4263 = (TextView) findViewById(R.id.tv4263);
        btn4269 = (Button) findViewById(R.id.btn4269);
        btn4269.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v4269) {
        		spe4253.putInt("debugRestartCount", 0);
            	c4267 = spe4253.commit();
            	tv4263.setText("restarts: ".concat(String.valueOf(msp4253.getInt("debugRestartCount", 0))));
        	}
        });
        
        tv4280 = (TextView) findViewById(R.id.tv4280);
        
        rbtn4282 = (RadioButton) findViewById(R.id.rbtn4282);
        rbtn4289 = (RadioButton) findViewById(R.id.rbtn4289);

        chk4297 = (CheckBox) findViewById(R.id.chk4297);
        chk4297.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        	public void onCheckedChanged(CompoundButton b4297, boolean chckd4297){
		    	spe4253.putInt("fastReleaseFWL", ((chckd4297 == true) ? 1 : 0));
	        	c4300 = spe4253.commit();
	        	chkReload();
		    }
		});
        
        chk4303 = (CheckBox) findViewById(R.id.chk4303);
        chk4303.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        	public void onCheckedChanged(CompoundButton b4303, boolean chckd4303){
		    	spe4253.putInt("wkUpActMoveToBk", ((chckd4303 == true) ? 1 : 0));
	        	c4306 = spe4253.commit();
	        	chkReload();
		    }

		});
        
        // The two radio buttons are made exclusive by hand: checking one unchecks the other and
        // stores its index in "wakeUpMethod". chk4297 is visible only with rbtn4282, and chk4303
        // only with rbtn4289.
        rbtn4289.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton b4289, boolean chckd4289){
		    	if (chckd4289 == true){
		    		spe4253.putInt("wakeUpMethod", 1);
		        	c4278 = spe4253.commit();
		        	chkReload();
		        	rbtn4282.setChecked(false);
		    	}
		    	
	        	if (rbtn4282.isChecked() == true)
	        		chk4297.setVisibility(View.VISIBLE);
	        	else
	        		chk4297.setVisibility(View.GONE);

	        	if (rbtn4289.isChecked() == true)
	        		chk4303.setVisibility(View.VISIBLE);
	        	else
	        		chk4303.setVisibility(View.GONE);

		    }
		});
        rbtn4282.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		    public void onCheckedChanged(CompoundButton b4282, boolean chckd4282){
		    	if (chckd4282 == true){
		    		spe4253.putInt("wakeUpMethod", 0);
		        	c4278 = spe4253.commit();
		        	chkReload();
		        	rbtn4289.setChecked(false);
		    	}
		    	
	        	if (rbtn4282.isChecked() == true)
	        		chk4297.setVisibility(View.VISIBLE);
	        	else
	        		chk4297.setVisibility(View.GONE);
	        	
	        	if (rbtn4289.isChecked() == true)
	        		chk4303.setVisibility(View.VISIBLE);
	        	else
	        		chk4303.setVisibility(View.GONE);

		    }
		});
        
        chk4318 = (CheckBox) findViewById(R.id.chk4318);
        chk4318.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        	public void onCheckedChanged(CompoundButton b4318, boolean chckd4318){
		    	spe4253.putInt("amTest", ((chckd4318 == true) ? 1 : 0));
	        	c4321 = spe4253.commit();
	        	chkReload();
		    }
		});
        
        
        vib4329 = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        dv4334 = (TextView) findViewById(R.id.dv4334);
        dv4335 = (TextView) findViewById(R.id.dv4335);
        dv4336 = (TextView) findViewById(R.id.dv4336);
        dv4337 = (TextView) findViewById(R.id.dv4337);
        mtmr4346 = new MTimer(mit4346);
        chk4353 = (CheckBox) findViewById(R.id.chk4353);
        chk4353.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        	public void onCheckedChanged(CompoundButton b4353, boolean chckd4353){
		    	spe4253.putInt("wakeAlarm", ((chckd4353 == true) ? 1 : 0));
	        	c4352 = spe4253.commit();
	        	chkReload();
		    }
		});        
        sbar4365 = (SeekBar) findViewById(R.id.sbar4365);
        tv4373 = (TextView) findViewById(R.id.tv4373);
        
        sbar4365.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
        	@Override
        	public void onProgressChanged(SeekBar sbar4365, int pr4365, boolean iu) {
        	    // Only user moves are stored. setProgress calls from onResumeOpt pass false.
        	    if (iu)
        	    	if (sbar4365.getProgress() > 9){
        	    		
        	    		// Above 9, each step is one minute. For example, progress 12 → (12 - 9) *
        	    		// 60 * 1000 = 180000 ms, and the label shows 180 s.
        	    		spe4253.putInt("wakeAlarmInterval", ((sbar4365.getProgress() - 9) * 60 * 1000));
        	        	c4358 = spe4253.commit();
        	        	chkReload();
        	    		
                		tv4373.setText(String.valueOf((sbar4365.getProgress() - 9) * 60));
                	}	
                	else {
                		// Progress 0..9 maps to 1..10 s. For example, progress 4 → 5000 ms.
                		spe4253.putInt("wakeAlarmInterval", ((sbar4365.getProgress() + 1) * 1000));
        	        	c4358 = spe4253.commit();
        	        	chkReload();
        	    		
                		tv4373.setText(String.valueOf(sbar4365.getProgress() + 1));
                	}
        	    }

            @Override
            public void onStartTrackingTouch(SeekBar sbar4365) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar sbar4365) {
            }
          });
        
        spe4381 = getApplicationContext().getSharedPreferences("uncaught_exeption", MODE_MULTI_PROCESS).edit();
        btn4395 = (Button) findViewById(R.id.btn4395);
        btn4395.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v4395) {
        		try{
        			// If the dark-themed dialog cannot be built, the default theme is used
        			// instead.
        			adlg4396 = new AlertDialog.Builder(debug_activity.this, AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
        		}catch (Exception e){
        			adlg4396 = new AlertDialog.Builder(debug_activity.this).create();
        		}
        		adlg4396.setMessage(msp4381.getString("lastViewedExeption", ""));
        		adlg4396.setCancelable(true);
        		adlg4396.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
        		    public void onClick(DialogInterface dialog, int whichButton) {
        		    }
        		});
        		
        		adlg4396.setButton(DialogInterface.BUTTON_NEUTRAL, "clear", new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int whichButton) {
        				// Clearing removes the viewed report and hides the button. A later
        				// "lastExeption" will show it again.
        				spe4381.remove("lastViewedExeption");
			        	c4380 = spe4381.commit();
			        	btn4395.setVisibility(View.GONE);
        		    }
        		});
        		
        		adlg4396.setButton(DialogInterface.BUTTON_NEGATIVE, "copy", new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int whichButton) {
        				copy2Clipbrd(msp4381.getString("lastViewedExeption", ""));
        		    }
        		});

        		
        		adlg4396.show();
        	}
        });
      	chk4402 = (CheckBox) findViewById(R.id.chk4402);
        chk4402.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        	public void onCheckedChanged(CompoundButton b4402, boolean chckd4402){
		    	spe4253.putInt("proxiBootDelay", ((chckd4402 == true) ? 1 : 0));
	        	c4401 = spe4253.commit();
	        	chkReload();
		    }
		});

      	chk4407 = (CheckBox) findViewById(R.id.chk4407);
        chk4407.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        	public void onCheckedChanged(CompoundButton b4407, boolean chckd4407){
		    	spe4253.putInt("changePriority", ((chckd4407 == true) ? 1 : 0));
	        	c4406 = spe4253.commit();
	        	chkReload();
		    }
		});

        chk4412 = (CheckBox) findViewById(R.id.chk4412);
        chk4412.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        	public void onCheckedChanged(CompoundButton b4412, boolean chckd4412){
		    	spe4253.putInt("scrOnTimer", ((chckd4412 == true) ? 1 : 0));
	        	c4411 = spe4253.commit();
	        	chkReload();
		    }
		});

        chk4417 = (CheckBox) findViewById(R.id.chk4417);
        chk4417.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        	public void onCheckedChanged(CompoundButton b4417, boolean chckd4417){
		    	spe4253.putInt("WLTest", ((chckd4417 == true) ? 1 : 0));
	        	c4416 = spe4253.commit();
	        	chkReload();
		    }

		});
        
        chk4422 = (CheckBox) findViewById(R.id.chk4422);
        chk4422.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        	public void onCheckedChanged(CompoundButton b4422, boolean chckd4422){
		    	spe4253.putInt("offNoTouch", ((chckd4422 == true) ? 1 : 0));
	        	c4421 = spe4253.commit();
	        	chkReload();
		    }

		});
        
        sbar4432 = (SeekBar) findViewById(R.id.sbar4432);
        tv4438 = (TextView) findViewById(R.id.tv4438);
        
        sbar4432.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
        	@Override
        	public void onProgressChanged(SeekBar sbar4432, int pr4432, boolean iu) {
        	    if (iu){
        	    		// Progress 0 means 1 s. For example, progress 9 → 10000 ms.
        	    		spe4253.putInt("offNoTouchInterval", ((sbar4432.getProgress() + 1) * 1000));
            	        	c4427 = spe4253.commit();
            	        	chkReload();
            	    		
                    		tv4438.setText(String.valueOf(sbar4432.getProgress() + 1));
        	    }
        	}

            @Override
            public void onStartTrackingTouch(SeekBar sbar4432) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar sbar4432) {
            }
          });
        
        chk4443 = (CheckBox) findViewById(R.id.chk4443);
        chk4443.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        	public void onCheckedChanged(CompoundButton b4443, boolean chckd4443){
		    	spe4253.putInt("vibOnBootAndPowerOff", ((chckd4443 == true) ? 1 : 0));
	        	c4442 = spe4253.commit();
	        	chkReload();
		    }
		});

        chk4448 = (CheckBox) findViewById(R.id.chk4448);
	    chk4448.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		    public void onCheckedChanged(CompoundButton b4448, boolean chckd4448){
		    	spe4253.putInt("restarter", ((chckd4448 == true) ? 1 : 0));
	        	c4447 = spe4253.commit();
	        	chkReload();
		    }
		});

	    chk4453 = (CheckBox) findViewById(R.id.chk4453);
        chk4453.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        	public void onCheckedChanged(CompoundButton b4453, boolean chckd4453){
		    	spe4253.putInt("showForegroundApp", ((chckd4453 == true) ? 1 : 0));
	        	c4452 = spe4253.commit();
	        	chkReload();
		    }
		});

        chk4467 = (CheckBox) findViewById(R.id.chk4467);
        chk4467.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        	public void onCheckedChanged(CompoundButton b4467, boolean chckd4467){
		    	spe4253.putInt("inCallProxiFix", ((chckd4467 == true) ? 1 : 0));
	        	c4470 = spe4253.commit();
	        	chkReload();
		    }
		});
        
        tv4491 = (TextView) findViewById(R.id.tv4491);
        tv4513 = (TextView) findViewById(R.id.tv4513);
        
        mab4169.setSubtitle(getResources().getString(R.string.titDebug));
        
        // Must stay last in onCreate: it looks up the scroll view that onSaveInstanceState and
        // onRestoreInstanceState use, and marks this instance as the newest.
        createOps(scrv4176.getId());
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		    case android.R.id.home:
		            // Stops the sensors before finishing, because leaving through the Up button
		            // calls neither onBackPressed nor, by this path, onUserLeaveHint.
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
