/*
 * Measures device tilt from the accelerometer and hands it back to the calling activity as a
 * result intent. onResume locks the screen orientation, presets a -1 result and registers the
 * sensor listener. The first usable sensor event starts angleTimer. Each timer tick smooths the
 * latest X and Y readings, turns the larger one into an angle and shows it. triggerState records
 * whether angleTimer is running (0) or stopped (1), so the listener starts it once per cycle and
 * stopAngSet stops it once. onPause and both buttons run stopAngSet, and the OK button then
 * overwrites the preset result with the measured angle and gForce.
 */
package grem.proxioff;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class angel_activity extends ActionBarActivity {

    public SensorManager common_sensor_manager;
    public SensorEventListener accelListener;
    public boolean accelListenerStarted;
    public Button stopButton;
    public TextView infoView;
    public Button okButton;
    public ActionBar actionBar;
    public MTimer angleTimer;
    public Intent resultIntent;
    public float rawX;
    public float rawY;
    public TextView angleView;
    /**
     * -1 before any reading, 0 while angleTimer runs and 1 after stopAngSet; the sensor listener
     * and stopAngSet check it so the timer is not started or stopped twice.
     */
    public int triggerState=-1;
    public MTimer clickTimer;
    public int clickCount;
    /**
     * 1 makes the display also show gForce; four quick taps on angleView set it, and onResume
     * resets it to 0.
     */
    public int detailMode;
    public int angle;
    public float smoothX;
    public float smoothY;
    public float gForce;

    public String formatMask = "%1\u00B0\n%2";
    public String formattedResult;
    public String symbol = "%";
    /**
     * Weight of each new reading in the moving average, set to 0.2 in onCreate.
     */
    public float smoothFactor;

    /**
     * Its tick clears the tap count, so taps separated by a tick never add up to the four needed
     * for detail mode.
     */
    public MTimer.IMTimer clickTimerListener=new MTimer.IMTimer() {
        @Override
        public void onTimer() {
            clickCount=0;
        }
        @Override
        public void onStop() {
        }
    };

    public MTimer.IMTimer angleTimerListener=new MTimer.IMTimer() {
        @Override
        public void onTimer() {
            // Exponential moving average of the absolute readings: starting from 0 with a steady
            // reading of 9.8 and factor 0.2, smoothX goes 1.96, 3.53, 4.78, closing a fifth of the
            // remaining gap on each tick.
            smoothX+=(Math.abs(rawX)-smoothX)*smoothFactor;
            smoothY+=(Math.abs(rawY)-smoothY)*smoothFactor;

            // The larger of the two smoothed magnitudes is taken as the gravity component used for
            // the angle.
            if(smoothX>smoothY){
                gForce=smoothX;

            }else{
                gForce=smoothY;

            }

            // Values above 9.7 are pinned to 90, which also keeps asin below from getting a ratio
            // above 1, where it would return NaN once gForce exceeds 9.8.
            if(gForce>9.7){
                angle=90;
                if(detailMode==1){
                    formattedResult= Methods.formatStr(formatMask,symbol,
                            String.valueOf(angle),String.valueOf(gForce));
                    angleView.setText(formattedResult);
                }else{
                    angleView.setText(String.valueOf(angle).concat("\u00B0"));
                }
            }else if(gForce<0.7){
                // Readings under 0.7 count as flat.
                angle=0;
                if(detailMode==1){
                    formattedResult= Methods.formatStr(formatMask,symbol,
                            String.valueOf(angle),String.valueOf(gForce));
                    angleView.setText(formattedResult);
                }else{
                    angleView.setText(String.valueOf(angle).concat("\u00B0"));
                }
            }else {
                // tilt angle in degrees from the gravity component (58 ~ degrees per radian)
                angle=(int)(58*(Math.asin((double)gForce/9.8)));
                // Worked case for the formula above: gForce 4.9 gives asin(0.5) = 0.5236, times 58
                // = 30.4, truncated to 30 and shown as 30° or, in detail mode, together with
                // gForce.
                if(detailMode==1){
                    formattedResult= Methods.formatStr(formatMask,symbol,
                            String.valueOf(angle),String.valueOf(gForce));
                    angleView.setText(formattedResult);
                }else{
                    angleView.setText(String.valueOf(angle).concat("\u00B0"));
                }
            }
        }

        @Override
        public void onStop() {
        }
    };

    /**
     * Builds the accelerometer listener on first use and registers it if it is not registered yet;
     * requestedSensorDelay is clamped to 0..3, the range of SensorManager's SENSOR_DELAY_FASTEST
     * to SENSOR_DELAY_NORMAL constants.
     */
    private void createAccelListener(int requestedSensorDelay){
        if(accelListener==null){
            accelListener=new SensorEventListener(){
                @Override
                public void onSensorChanged(SensorEvent event) {
                    if(accelListenerStarted){
                        // Events with any component exactly zero are ignored, so an all-zero
                        // sample never enters the average.
                        if((event.values[0]!=0.0f)&&(event.values[1]!=0.0f)&&(event.values[2]!=0.0f)){
                            rawX=event.values[0];
                            rawY=event.values[1];

                            // The first accepted event after a start or stop resets the averages
                            // and starts angleTimer; later events only update rawX and rawY, which
                            // the timer reads.
                            if(triggerState!=0){
                                triggerState=0;
                                smoothX=0;smoothY=0;
                                angleTimer.start(0,50,true);
                            }
                        }
                    }
                }
                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {
                }
            };
        }

        if(!accelListenerStarted){
            if(requestedSensorDelay<0) {
                requestedSensorDelay =0;
            }
            // If registration throws, accelListenerStarted stays false, no events arrive and
            // angleTimer is never started.
            try {
                int sensorDelayRes=requestedSensorDelay>3 ? 3 : requestedSensorDelay;
                common_sensor_manager.registerListener(accelListener,
                        common_sensor_manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                        sensorDelayRes);
                accelListenerStarted =true;
            } catch (Exception e) {}
        }
    }

    /**
     * Unregisters only a listener that is registered, so repeated calls from onPause and the
     * buttons have no further effect.
     */
    private void cancelAccelListener() {
        if(accelListener!=null) {
            if(accelListenerStarted){
                common_sensor_manager.unregisterListener(accelListener);
                accelListenerStarted=false;
            }
        }
    }

    private void startAngSet(){
        // 3 is SENSOR_DELAY_NORMAL.
        createAccelListener(3);
    }

    private void stopAngSet(){
        if(triggerState!=1){
            triggerState=1;
            angleTimer.stop();
        }

        cancelAccelListener();
    }

    /**
     * Fixes the activity to its current physical orientation so tilting the device while measuring
     * does not rotate the screen. Rotation picks normal or reverse: landscape at ROTATION_270
     * becomes reverse landscape, and portrait at ROTATION_0 stays portrait. Any other
     * configuration orientation leaves the request unchanged.
     */
    private void lockOrient(){
        int mOrientation=-1;
        WindowManager mWinMgr = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        int displayRotation = mWinMgr.getDefaultDisplay().getRotation();
        int mDeviceOrientation=getResources().getConfiguration().orientation;

        switch(mDeviceOrientation)  {
            case Configuration.ORIENTATION_LANDSCAPE:
                if((displayRotation == Surface.ROTATION_0) || (displayRotation == Surface.ROTATION_90))
                    mOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                else
                    mOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                if((displayRotation == Surface.ROTATION_0) || (displayRotation == Surface.ROTATION_270))
                    mOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                else
                    mOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                break;
            default:
                break;
        }
        if(mOrientation!=-1){
            setRequestedOrientation(mOrientation);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.angel_activitylayout);
        smoothFactor=0.2f;
        common_sensor_manager=(SensorManager)this.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
        angleView=(TextView)findViewById(R.id.tv5127);
        clickTimer=new MTimer(clickTimerListener);
        angleView.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
            // Each tap restarts clickTimer and its tick resets the count, so four taps before a
            // tick set detailMode to 1 until the next onResume.
            clickCount++;
            if(clickCount>=4){
                clickTimer.stop();
                detailMode=1;
            }
            clickTimer.start(1,1000,true);
            }});
        angleTimer=new MTimer(angleTimerListener);
        // Reused for every result; onResume and the OK button overwrite its extras.
        resultIntent=new Intent("");

        infoView=(TextView)findViewById(R.id.tv5172);
        stopButton = (Button) findViewById( R.id.btn5174 );
        stopButton.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                // Stop finishes with the -1 result preset in onResume.
                stopAngSet();
                finish();
            }});

        okButton = (Button) findViewById( R.id.btn5176 );
        okButton.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                stopAngSet();
                // angle and gForce hold the values from the last timer tick, which stopAngSet has
                // just frozen by stopping the timer.
                resultIntent.putExtra("ang",angle);
                resultIntent.putExtra("g",gForce);
                setResult(RESULT_OK, resultIntent);

                finish();
            }});

        actionBar= getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setSubtitle(getResources().getString(R.string.titAng));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem ghgh) {
        boolean retVal = true;
        switch (ghgh.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                retVal = super.onOptionsItemSelected(ghgh);
        }
        return retVal;
    }

    @Override
    protected void onResume() {
        super.onResume();
        lockOrient();

        // Preset so that leaving by Stop, Back or the home button still returns RESULT_OK with -1
        // for both extras; only the OK button replaces them.
        resultIntent.putExtra("ang",-1);
        resultIntent.putExtra("g",-1f);
        setResult(RESULT_OK, resultIntent);

        detailMode=0;
        clickCount=0;
        startAngSet();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releases the sensor and stops the timer while the activity is not visible; onResume
        // registers the listener again.
        stopAngSet();
    }
}
