/*
 * Tests the proximity sensor and lets the user save a double-tap delay. While the screen is shown,
 * it locks the current orientation, stops the background service if autostart is 1, registers a
 * proximity listener and starts a timer. Each switch between near and far vibrates and shows the
 * reading and the ms since the previous switch. Save stores (interval+100)*2 under
 * proxiDblTapDelay, and the timer callback turns the stored value back into an interval. Leaving
 * the screen unregisters the listener and sends "start" to the service when autostart is 1.
 */
package grem.proxioff;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

//Проверочная форма проксимити - работает правило распознавания и происходит вычисление интервала
//между двумя случаями срабатывания
public class proxi_test_activity extends ActionBarActivity {
	// Активити действие
	public ActionBar actionBar;
	// блокировка поворота экрана - функция
	private void lockOrient() {
	    // Fixes the orientation the screen has now. Portrait with rotation 90 or 180 becomes
	    // reverse portrait, and other portrait rotations become portrait. Landscape with rotation
	    // 0 or 90 becomes landscape, and other landscape rotations become reverse landscape.
	    WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
	    int rotation = wm.getDefaultDisplay().getRotation();
	    int orient = this.getResources().getConfiguration().orientation;
	    int n=-1;
	    switch (orient) {
	    case Configuration.ORIENTATION_PORTRAIT:
	        switch (rotation){
	        case Surface.ROTATION_90:
	        case Surface.ROTATION_180:
	            n=ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
	            break;
	        default:
	            n=ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	            break;
	        }
	        break;
	    case Configuration.ORIENTATION_LANDSCAPE:
	        switch (rotation){
	        case Surface.ROTATION_0:
	        case Surface.ROTATION_90:
	             n=ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
	             break;
	        default:
	            n=ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
	            break;
	        }
	        break;
	    }
	    // Any other configuration orientation leaves n at -1, so no orientation is requested.
	    if (n!=-1) this.setRequestedOrientation(n);
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, or the views come back null.
        setContentView(R.layout.proxi_test_activitylayout);
        // Объект 1 форма
        tvTitle = (TextView) findViewById(R.id.tv5368);
        tvResult = (TextView) findViewById(R.id.tv5369);
        btnClose = (Button) findViewById(R.id.btn5371);
        // Объект 2 сенсоры 
        common_sensor_manager = (SensorManager) getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
        // Значение сработки для проверки
        threshold=2;
        // Метки
        distanceLabel = this.getResources().getString(R.string.strProxiTestDistance);
        delayLabel = this.getResources().getString(R.string.strProxiTestDelay);
        delayMsLabel = this.getResources().getString(R.string.strProxiTestDelayMs);
        //объект 3 вибратор
        vibrator= (Vibrator) getApplicationContext().getSystemService(VIBRATOR_SERVICE);
        // Обработка разных кнопок
        // Кнопка закрыть
        btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unregister before finishing so no sensor events reach the views while the
				// activity closes.
				cancelProximityListener();
				finish();
			}
		});
        // Кнопка Сохранить
        btnSave = (Button) findViewById(R.id.btn5450);
        // The editor is made once and reused, and it writes to the same "data" file that prefs
        // reads.
        prefsEditor = getApplicationContext().getSharedPreferences("data", android.content.Context.MODE_MULTI_PROCESS).edit();
        btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Example: an interval of 400 ms stores (400+100)*2 = 1000, and the timer callback
				// turns 1000 back into 1000/2-100 = 400.
				prefsEditor.putLong("proxiDblTapDelay", (intervalMs+100)*2);
				committed=prefsEditor.commit();
				finish();
			}
		});
        // Объект 6 action bar
        actionBar=getSupportActionBar();
        // The Up arrow arrives as android.R.id.home and is handled in onOptionsItemSelected.
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Объект 7 интент для сервиса
        serviceIntent=new Intent("", null, getApplicationContext(), MainService.class);
        // Объект 8 класс с нашим таймером 
        timer=new MTimer(timerListener);
        // Подзаголовок
        actionBar.setSubtitle(this.getResources().getString(R.string.titProxiTestActivity));
        // Объект 9 шары
        prefs = getApplicationContext().getSharedPreferences("data", android.content.Context.MODE_MULTI_PROCESS);
	}
	// Формы
	public TextView tvResult, tvTitle;
	public Button btnClose, btnSave;
	// Формат вывода
	public String formatMask = "%1: %2\n%3: %4 %5";
	public String formatSym = "%";
	// Сенсор
	public SensorManager common_sensor_manager;
	public SensorEventListener proxiListener;
	/**
	 * Gates both event handling and register/unregister, so neither happens twice.
	 */
	public boolean proxiListenerStarted;
	public float proxDistance;
	/**
	 * A reading at or above this counts as far and a lower one as near. It is 2 by default and is
	 * lowered to the sensor's maximum range in onResume when that range is below 2.
	 */
	public float threshold;
	/**
	 * A value of 0 means no switch has been seen since resume, so the first switch only records
	 * the time.
	 */
	public long lastTriggerTime;
	public long intervalMs;
	// Значение машины состояний распознавания сработки
	public int triggerState=-1;
	// 0 - далеко от датчика, 1 - близко, 2 - состояние не определено
	// Вывод форматированной строки
	public String formattedResult;
	public String distanceLabel,delayLabel,delayMsLabel;
	//Вибро
	private int vibAsincDur;
	public Vibrator vibrator;
	// Сервис
	public Intent serviceIntent;
	/**
	 * The command string becomes the action of the single shared intent sent to MainService.
	 */
	private void sendServCommand(String str) {
		serviceIntent.setAction(str);
		getApplicationContext().startService(serviceIntent);
	}
	// Базы
	public SharedPreferences prefs; 
	public SharedPreferences.Editor prefsEditor;
	public boolean committed;
	// Вибрирование асинхронно
	private void vibAsinc(int p) {
		// The duration goes through a field that the runnable reads, and the vibrator call runs on
		// a new thread instead of in the sensor callback.
		vibAsincDur=p;
		Thread thread=new Thread(vibRun);
		thread.start();
	}
	// Вибрация сама
	private Runnable vibRun = new Runnable() {
		@Override
		public void run() {
			doVibrate(vibAsincDur);
		}
	};
	// Вибрация функция
	private void doVibrate(int p) {
		// Any exception from the vibrator is ignored, so a failed vibration is silent.
		try {
			vibrator.vibrate(p);
		} catch (Exception e) {
			
		}
	}
	// Слушатель сенсора
	private void createProximityListener() {
		// The listener object is built once and reused on later resumes.
		if (proxiListener==null) {
			proxiListener=new SensorEventListener() {
				@Override
				public void onAccuracyChanged(Sensor sensor, int accuracy) {
				}
				@Override
				public void onSensorChanged(SensorEvent event) {
					if(proxiListenerStarted){
						proxDistance=event.values[0];
						// Попытка распознавания всей фигни
						if (proxDistance>=threshold) {
							if (triggerState!=0) {
								triggerState=0;
								vibAsinc(100);
								if (lastTriggerTime==0) {
									lastTriggerTime=System.currentTimeMillis();
								} else {
									// Example: switches at 1000 ms and then 1450 ms give an
									// interval of 450.
									intervalMs=System.currentTimeMillis()-lastTriggerTime;
									lastTriggerTime=System.currentTimeMillis();
								}
								formattedResult=Methods.formatStr(formatMask, formatSym, distanceLabel, String.valueOf(proxDistance),
										delayLabel, String.valueOf(intervalMs),delayMsLabel);
								tvResult.setText(formattedResult);
							}
						} else {
							if (triggerState!=1) {
								triggerState=1;
								vibAsinc(100);
								if (lastTriggerTime==0) {
									lastTriggerTime=System.currentTimeMillis();
								} else {
									intervalMs=System.currentTimeMillis()-lastTriggerTime;
									lastTriggerTime=System.currentTimeMillis();
								}
								formattedResult=Methods.formatStr(formatMask, formatSym, distanceLabel, String.valueOf(proxDistance),
										delayLabel, String.valueOf(intervalMs),delayMsLabel);
								tvResult.setText(formattedResult);
							}
						}
					}
				}
			};
		}
		// The flag is set only if registering did not throw. An exception is swallowed and leaves
		// the flag false, so the next resume tries again.
		if(!proxiListenerStarted){
			try {
				common_sensor_manager.registerListener(proxiListener, common_sensor_manager.getDefaultSensor(Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_NORMAL);
				proxiListenerStarted=true;
			} catch (Exception e) {
				
			}
		}
	}
	// Отключение сенсора
	private void cancelProximityListener() {
		// This does nothing unless the listener is registered, so repeated calls from the close
		// button, onBackPressed, onUserLeaveHint and onStop act only once.
		if (proxiListener!=null) {
			if(proxiListenerStarted){
				common_sensor_manager.unregisterListener(proxiListener);
				proxiListenerStarted=false;
			}
		}
	}
	// Таймер
	public MTimer timer;
	public MTimer.IMTimer timerListener= new MTimer.IMTimer() {
		@Override
		public void onTimer() {
			// A stored value is shown as its interval (stored/2 - 100), and without one the
			// display falls back to 2000.
			if (prefs.contains("proxiDblTapDelay")) {
				intervalMs=prefs.getLong("proxiDblTapDelay", 0)/2-100;
				formattedResult=Methods.formatStr(formatMask, formatSym, distanceLabel, String.valueOf(proxDistance),
						delayLabel, String.valueOf(intervalMs),delayMsLabel);
				tvResult.setText(formattedResult);
			} else {
				intervalMs=2000;
				formattedResult=Methods.formatStr(formatMask, formatSym, distanceLabel, String.valueOf(proxDistance),
						delayLabel, String.valueOf(intervalMs),delayMsLabel);
				tvResult.setText(formattedResult);
			}
		}
		@Override
		public void onStop() {
		}
	};
	// Работа с действием активить
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Home finishes the activity, and every other item goes to the superclass, whose result is
	    // returned.
	    boolean ret = true;
	    switch (item.getItemId()) {
	        case android.R.id.home:
	        	finish();
	            break;
	        default:
	            ret = super.onOptionsItemSelected(item);
	    }
	    return ret;
	}
	// Максимальная дальность датчика
	public float maxRange;
	// Когда заходит
	@Override
	protected void onResume() {
		super.onResume();
		lockOrient();
		// When autostart is 1, the service is told to stop on each resume, and onActivityClose
		// sends "start" again.
		if (prefs.getInt("autostart", 0)==1) {
			sendServCommand("stop");
		}
		if (triggerState!=2) {
			triggerState=2;
		}
		// Each resume starts a fresh measurement, with no interval and no previous switch.
		intervalMs=0;
		lastTriggerTime=0;
		if (common_sensor_manager.getDefaultSensor(Sensor.TYPE_PROXIMITY)!=null) {
			maxRange = common_sensor_manager.getDefaultSensor(Sensor.TYPE_PROXIMITY).getMaximumRange();
			// Порог не больше максимальной дальности датчика
			if (maxRange < 2) {
				threshold=maxRange;
			}
			createProximityListener();
			// The listener and the timer start only when a proximity sensor exists.
			timer.start(1, 500, true);
		} else {
			// Without a sensor only a message is shown, and no listener or timer is started.
			tvResult.setText(this.getResources().getString(R.string.ProxiNotAvailable));
		}
	}
	@Override
	protected void onStop() {
    	// Если включен автозапуск то запускаем после отключения формы
        super.onStop();
       	onActivityClose();
    }
	// Отсоединенная функция от событий
	private void onActivityClose() {
    	// This can run more than once for one exit (for example onBackPressed and then onStop), so
    	// "start" may be sent more than once.
    	cancelProximityListener();
    	if (prefs.getInt("autostart", 0)==1) {
			sendServCommand("start");
		}
	}
	@Override
	public void onUserLeaveHint() {
	    super.onUserLeaveHint();
	    onActivityClose();
	}
	@Override
	public void onBackPressed() {
	    super.onBackPressed();
	    onActivityClose();
	}
}
