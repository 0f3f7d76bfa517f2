/*
 * Runs the settings screen of a background service: each checkbox and seek bar mirrors one int
 * entry (two angle rows mirror float entries) in the SharedPreferences file "data", and each user
 * change is written there and then announced to MainService with a "reload" command. All writes go
 * through the shared fields prefKey and prefDefault and are gated by prefsWriteEnabled.
 * onResumeOpt clears that flag while it copies stored values into the widgets, and the startup
 * timer it starts sets the flag again. The autostart toggle runs a chain of device-admin,
 * runtime-permission and overlay checks before it sends "start" or "stop" to the service and
 * switches the receivers. Dialogs send the user to system settings, and onActivityResult routes
 * each request code back to its handler.
 */
package grem.proxioff;

import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v7.app.ActionBarActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;

/**
 * Listeners read and write the same prefKey, prefDefault and prefValue fields on this instance. A
 * write is therefore a fixed three-step sequence: set prefKey, set prefDefault, call writePref.
 * Nothing else may touch those fields between the steps.
 */
public class ProxiOff extends ActionBarActivity {
	/**
	 * Backs listAdapter. onResumeOpt clears and refills it on every resume, so it holds a single
	 * localized About entry whose click opens the about screen.
	 */
	public ArrayList<String> itemsList;
	/**
	 * Whole-degree display value derived from tableAngleThreshold by the asin conversion used in
	 * onResumeOpt and onAngleResult.
	 */
	public int tableAngleDegrees;
	public ListView mainList;
	
	public TextView tableAccelLabel;
	public TextView tableAccelValue;
	public SeekBar tableAccelSeek;
	public ImageView accelHelpIcon;
	public SeekBar tableOffSeek;
	public TextView tableOffDelayValue;
	public TextView tableOffLabel;
	public TextView tableOffUnitLabel;

	public TextView tableAngleLabel;
	public ImageView tableAngleHelpIcon;
	public TextView tableAngleValue;
	public TextView tableAngleUnitLabel;
	public ImageView tableAngleEditIcon;
	public TextView footerLabel1;
	public TextView footerLabel2;
	public TextView footerLabel3;
	public TextView footerLabel4;
	public TextView footerLabel5;
	public TextView footerLabel6;
	public Intent angleIntent;
	public Intent angleIntent2;

	/**
	 * Stored under the key "tableAngelThreshold". It is divided by 9.8 before asin, so it is in
	 * acceleration units and not degrees. Values above 9.75 display as 90 and values below 0.7
	 * display as 0.
	 */
	public float tableAngleThreshold;

	/**
	 * Output slot of applyPref: it holds the int just read for prefKey, and the caller copies it
	 * into a widget right away.
	 */
	public int prefValue;
	/**
	 * Refreshed by openPrefs on each resume and each autostart click. Every write goes through
	 * prefsEditor instead.
	 */
	public SharedPreferences prefs;
	/**
	 * Created once in onCreate on the same "data" file. Each put is followed by commit, so values
	 * are on disk before the service is told to reload.
	 */
	public SharedPreferences.Editor prefsEditor;
	public Memory memoryData;

	public Intent serviceIntent;
	public PackageManager packageManager;
	public CheckBox vibrateCheck;
	public TextView vibrateLabel;
	public TextView vibrateUnitLabel;
	public TextView vibrateValue;
	public SeekBar vibrateSeek;
	public TextView spareLabel1;
	public CheckBox onProxiCheck;
	public TextView proxiOnLabel;
	public SeekBar proxiOnSeek;
	public TextView proxiOnValue;
	public TextView proxiOnUnitLabel;
	public ToggleButton autoStartToggle;
	public CheckBox doubleTapCheck;
	public TextView spareLabel2;
	public CheckBox offAccelLeftCheck;
	public CheckBox offAccelRightCheck;
	public CheckBox proxiOffCheck;
	public TextView proxiOffLabel;
	public SeekBar proxiOffSeek;
	public TextView proxiOffValue;
	public TextView proxiOffUnitLabel;
	public CheckBox proxiPowerSwitchCheck;
	public CheckBox touchTableOffCheck;
	public CheckBox tableOffCheck;
	public CheckBox sideDntOnCheck;
	public TextView sideDntLabel;
	public SeekBar sideDntSeek;
	public TextView sideDntValue;
	public TextView sideDntUnitLabel;
	public CheckBox adaptiveSideDntOnCheck;

	/**
	 * One-shot timer whose callback sends "reload". Only chkReload starts it, and only when writes
	 * are enabled and autostart is on.
	 */
	public MTimer reloadTimer;
	/**
	 * Result of the last commit of "tableAngelThreshold". It is kept but never checked.
	 */
	public boolean angleCommitted;
	/**
	 * Result of the last commit of "dntOffProxiAccelThreshold", kept in the same way.
	 */
	public boolean dntAccelCommitted;
	public CheckBox autoOffNotifiCheck;
	public CheckBox dntAutoOffInitHorCheck;
	public CheckBox offAccelDownCheck;
	public CheckBox offAccelUpSideDownCheck;
	public TextView sectionDivider1;
	public TextView sectionDivider2;
	public CheckBox dntOffProxiUpSideDownCheck;
	public CheckBox dntOffProxiRightCheck;
	public CheckBox dntOffProxiLeftCheck;
	public CheckBox dntOffProxiNormCheck;
	public TextView sectionDivider3;
	public TextView dntAccelLabel;
	public ImageView dntAccelHelpIcon;
	public TextView dntAngleValue;
	public TextView dntAngleLabel;
	public ImageView dntAngleEditIcon;
	public CheckBox adminCheck;
	/**
	 * Display value for dntAccelThreshold, produced by the same asin conversion as
	 * tableAngleDegrees.
	 */
	public int dntAccelDegrees;
	public static ComponentName deviceAdminComponent;
	/**
	 * Stored under "dntOffProxiAccelThreshold", defaulting to 4.9, which shows as 30 degrees.
	 */
	public float dntAccelThreshold;
	public DevicePolicyManager devicePolicyManager;
	/**
	 * 1 lets writePref persist changes and lets chkReload ping the service. onResumeOpt sets it to
	 * 0 so the setChecked and setProgress calls made while loading do not echo writes back.
	 * startupTimerCallback sets it back to 1.
	 */
	public int prefsWriteEnabled;
	/**
	 * Copy of the stored "autostart" int read by chkStart; only 0 and 1 lead to an action.
	 */
	public int autoStartState;
	/**
	 * Set to 1 while an autostart or admin request is pending and cleared by onAdminRequest. While
	 * it is 1, onActivityClose neither finishes the activity nor ends the process.
	 */
	public int autoStartFlag;
	/**
	 * Key of the preference being read or written next. It is shared by applyPref, savePref and
	 * every listener.
	 */
	public String prefKey;
	public boolean autoStartCommitted;
	public int touchX;
	public int touchY;
	public int touchAction;
	/**
	 * Holds two meanings: the value to store for prefKey, whether a default in onResumeOpt or the
	 * new value from a listener.
	 */
	public int prefDefault;
	/**
	 * Sample vibration length in milliseconds played by vibrateTimerCallback. Only the vibrate
	 * seek bar's user-change handler sets it.
	 */
	public int vibrateDuration;
	public Vibrator vibrator;
	public MTimer vibrateTimer;
	/**
	 * Value of the "problem" intent extra. startupTimerCallback reads it and then resets the extra
	 * to "none".
	 */
	public String problem;
	/**
	 * Tells the shared accessibility dialog which checkbox opened it: 0 for the
	 * accessibility-service box, 1 for the touch table-off box. The dialog buttons pass it to
	 * onAccessibilityDialogAction or onAccessibilityDialogCancel.
	 */
	public int accessibilityDialogIdx;
	public AlertDialog accessibilityOnDialog;
	public AlertDialog accessibilityOffDialog;
	public CheckBox accessibilityServiceCheck;
	public TextView sectionDivider4;
	public CheckBox alwaysForegroundCheck;
	public int vibrateDur;
	public CheckBox stopOnIfCloseCheck;
	public CheckBox altStopOnIfCloseCheck;
	/**
	 * Points to the most recently created instance; onCreate assigns it together with activity.
	 */
	public static ProxiOff instance;
	public TextView sectionDivider5;
	public ImageView proxiTestIcon;
	public CheckBox inRingProxiWlCheck;
	public TextView sectionDivider7;
	public TextView sectionDivider8;
	public CheckBox alarmDntStopCheck;
	public ArrayAdapter<String> listAdapter;
	public int clickedItemIndex;
	public int longClickedItemIndex;
	public CheckBox inCallProxiWlCheck;
	public CheckBox dntFilterProxiOpenCheck;
	public CheckBox scrOffByUserTimeoutCheck;
	public TextView batteryLabel;
	public TextView sectionDivider6;
	public CheckBox batteryOptCheck;
	public AlertDialog batteryOptDialog;
	public int batteryOptState;

	public static ProxiOff activity;

	public String formatMask = "killPID#%1";
	public String formatResult;
	public String percentSymbol = "%";
	/**
	 * Guards startupTimerCallback so runtime permissions are requested only once per activity
	 * instance, even though the startup timer restarts on every resume.
	 */
	public int permissionsRequested;

	public TextView sectionDivider9;
	public float spareFloat1;
	public float spareFloat2;
	public TextView touchIncLabel;
	public SeekBar touchIncSeek;
	public TextView touchIncValue;
	public CheckBox touchHookTypeCheck;
	public TextView touchIncUnitLabel;
	public TextView sectionDivider10;
	public ScrollView mainScrollView;

	/**
	 * Fetches the "data" file again instead of keeping the first handle, so with
	 * MODE_MULTI_PROCESS the values another process has written can be re-read. onResumeOpt and
	 * the autostart click call it before reading.
	 */
	private void openPrefs() {
		prefs = ((Context)ProxiOff.this).getApplicationContext().getSharedPreferences("data", Context.MODE_MULTI_PROCESS);
	}
	
	/**
	 * Opens about_activity from the application context. The flags keep that screen out of the
	 * recent-tasks list and suppress the user-leave hint on this activity.
	 */
	private void startAboutScr() {
        Intent intent = new Intent("", null, getApplicationContext(), about_activity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);        
        startActivity(intent);
	}

	public void onMainServiceData(Memory data) {
	}

	/**
	 * Fires after chkReload starts reloadTimer and asks the service to reload its settings.
	 * Several quick changes each restart the same timer object. onStop has no work.
	 */
	public MTimer.IMTimer reloadTimerCallback = new MTimer.IMTimer() {
		public void onTimer() {
			sendServCommand("reload");
		}

		public void onStop() {
		}
	};

	/**
	 * Reuses the single serviceIntent built in onCreate and changes only its action, so onCreate
	 * must have run first. startService delivers commands such as "reload", "start", "stop" and
	 * the overlay commands to MainService.
	 */
	private void sendServCommand(String action) {
		serviceIntent.setAction(action);
		((Context)ProxiOff.this).getApplicationContext().startService(serviceIntent);
	}

	/**
	 * Addresses a component as "grem.proxioff." plus comp; for example "BootReceiver" gives
	 * grem.proxioff.BootReceiver. enable -1 only queries and returns 1 when the state is DEFAULT
	 * or ENABLED (both at most 1), else 0. enable 0 disables, and any other value enables.
	 * DONT_KILL_APP keeps this process running, and the set paths return 0.
	 */
	private int setComponentControl(String comp, int enable) {
		int result = 0;
		ComponentName cname = new ComponentName("grem.proxioff", "grem.proxioff.".concat(comp));
		if (enable==-1) {
			int stat = packageManager.getComponentEnabledSetting(cname);
			result = (stat <=1 ? 1 : 0);
		} else {
			packageManager.setComponentEnabledSetting(cname, enable==0?PackageManager.COMPONENT_ENABLED_STATE_DISABLED:PackageManager.COMPONENT_ENABLED_STATE_ENABLED,PackageManager.DONT_KILL_APP);
		}
		return result;
	}

	/**
	 * BootReceiver follows enable both ways. CommandReceiver is only ever switched on here:
	 * turning the service off leaves it in whatever state it had.
	 */
	private void setReceiversEnabled(int enable) {
		setComponentControl("BootReceiver",enable);
		if (enable==1) setComponentControl("CommandReceiver",1);
	}

	/**
	 * Returns 1 only when all five conditions hold: touch table-off is checked, table-off is
	 * checked, writes are enabled, Funcs reports permissions can be requested, and the
	 * accessibility service is off. Any failing condition gives 0. Because prefsEnable must be 1,
	 * it yields 0 while onResumeOpt is loading values with writes disabled.
	 */
	private int chkNeedAccessibilityForTouchHook(boolean touchOff, boolean off, int prefsEnable) {
		return !touchOff || !off || (prefsEnable!=1) || (Funcs.chkCanRequestPermissions()!=1) || (chkAccessibility()!=0) ? 0 : 1;
	}
	
	public AlertDialog hintDialog;
	/**
	 * Shows a cancelable message box whose only button just closes it. Long presses on most
	 * options and taps on the help icons use it. Each call replaces hintDialog with a new dialog.
	 */
	private void showHint(String hint) {
        try {
            // Tries the builder that takes theme 4 and falls back to the one-argument builder if
            // that constructor throws. The other dialogs here repeat the same pattern.
            hintDialog = new AlertDialog.Builder(this,4).create();
        } catch (Exception e) {
            hintDialog = new AlertDialog.Builder(this).create();
        }
        
		hintDialog.setMessage(hint);
		hintDialog.setCancelable(true);
		hintDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.alertForHints_positive), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Нет обработчика
			}
		});
		hintDialog.show();
	}

	/**
	 * Writes prefDefault under prefKey and commits at once. It has no gate, so applyPref can seed
	 * a missing default even while prefsWriteEnabled is 0.
	 */
	private void savePref() {
		prefsEditor.putInt(prefKey, prefDefault);
		prefsCommitted = prefsEditor.commit();
	}

	/**
	 * Result of the last commit made by savePref; nothing reads it back.
	 */
	public boolean prefsCommitted;
	/**
	 * Suppresses writes while onResumeOpt is pushing stored values into widgets. Otherwise every
	 * programmatic setChecked would rewrite the value it just read.
	 */
	private void writePref() {
		if (1 == prefsWriteEnabled) {
			savePref();
		}
	}

	/**
	 * The service is pinged only when writes are enabled and the autostart toggle is on. With
	 * autostart off, changes are saved but no "reload" is sent.
	 */
	private void chkReload() {
		if ((1 == prefsWriteEnabled) && (1 == (autoStartToggle.isChecked() ? 1 : 0)))
			reloadTimer.start(1, 500, true);
	}

	/**
	 * Request code 1 routes the returned "g" float to onAngleResult.
	 */
	private void startAngActiv() {
		startActivityForResult(angleIntent, 1);
	}

	// 0 shows the views, 2 hides them (2 * INVISIBLE == GONE)
	private void setTouchIncVisibility(int vis) {
		touchIncLabel.setVisibility(View.INVISIBLE * vis);
		touchIncSeek.setVisibility(View.INVISIBLE * vis);
		touchIncValue.setVisibility(View.INVISIBLE * vis);
		touchIncUnitLabel.setVisibility(View.INVISIBLE * vis);
		touchHookTypeCheck.setVisibility(View.INVISIBLE * vis);
	}
	
	/**
	 * Opens the system accessibility settings. The request code chooses which branch of
	 * onActivityResult, if any, runs when the user comes back.
	 */
	private void openAccessibilitySetting(int reqCode) {
		Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
		startActivityForResult(intent, reqCode);
	}
	
	/**
	 * idx 0 (the service checkbox) uses code 5, which onActivityResult does not handle; on return,
	 * onResume runs onResumeOpt, which re-syncs accessibilityServiceCheck from chkAccessibility.
	 * idx 1 uses code 3, which reaches onAccessibilityForTouchHookResult.
	 */
	void onAccessibilityDialogAction(int idx) {
		switch(idx) {
			case 0:
				openAccessibilitySetting(5);
				break;
			case 1:
				openAccessibilitySetting(3);
				break;					
		}
	}

	/**
	 * Declining the dialog unchecks the box that opened it. Unchecking touchTableOffCheck fires
	 * its checked listener, which stores the 0 and hides the touch-delay row.
	 */
	void onAccessibilityDialogCancel(int idx) {
		switch(idx) {
			case 0:
				accessibilityServiceCheck.setChecked(false);
				break;
			case 1:
				touchTableOffCheck.setChecked(false);
				break;					
		}
	}
	
	/**
	 * 0 stops the service and disables the boot receiver. 1 starts it and enables both receivers.
	 * Other values do nothing.
	 */
	void applyServiceState(int newState) {
		switch (newState) {
			case 0:
				sendServCommand("stop");
				setReceiversEnabled(0);
				break;
			case 1:
				// The accessibility prompt does not block: the dialog is shown and "start" is sent
				// right after it, whatever the user later answers.
				if (chkNeedAccessibilityForTouchHook(touchTableOffCheck.isChecked(), tableOffCheck.isChecked(), prefsWriteEnabled) == 1) {
					accessibilityDialogIdx = 1;
                    try {
                        accessibilityOnDialog = new AlertDialog.Builder(this,4).create();
                    } catch (Exception e) {
                        accessibilityOnDialog = new AlertDialog.Builder(this).create();
                    }						
					accessibilityOnDialog.setMessage(getResources().getString(R.string.dlgAccessibilityServiceOn_message));
					accessibilityOnDialog.setTitle(getResources().getString(R.string.dlgAccessibilityServiceOn_title));					
					accessibilityOnDialog.setCancelable(false);
					accessibilityOnDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.dlgAccessibilityServiceOn_positive), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							onAccessibilityDialogAction(accessibilityDialogIdx);
						}
					});
					accessibilityOnDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.dlgAccessibilityServiceOn_negative), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							onAccessibilityDialogCancel(accessibilityDialogIdx);
						}
					});
					accessibilityOnDialog.show();					
				}
				sendServCommand("start");
				setReceiversEnabled(1);
				break;					
		}
	}

	/**
	 * 0 drops device-admin rights. 1 goes straight to onAdminRequest when the rights are already
	 * active, and otherwise opens AdminRequestActivity to ask for them.
	 */
	void applyAdminState(int newState) {
		switch (newState) {
			case 0:
				devicePolicyManager.removeActiveAdmin(deviceAdminComponent);
				break;
			case 1:
				if (devicePolicyManager.isAdminActive(deviceAdminComponent))
					onAdminRequest(1);
                else {
					// Started through the application context rather than this activity, which is
					// why FLAG_ACTIVITY_NEW_TASK is added.
					Intent intent = new Intent(getApplicationContext(), AdminRequestActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
					getApplicationContext().startActivity(intent);
				}
				break;
		}
	}
	
	/**
	 * resultCode is ignored: the service is started or stopped purely from the toggle's current
	 * state, and the pending-request flag is cleared so back can close the app again.
	 */
	public void onAdminRequest(int resultCode) {
		applyServiceState(autoStartToggle.isChecked() ? 1 : 0);
		autoStartFlag = 0;
	}

	/**
	 * Thin wrapper: it returns Funcs' answer for this activity, where 0 means overlays cannot be
	 * drawn yet.
	 */
	private int chkCanDrawOverlays() {
		return Funcs.chkCanDrawOverlays(this);
	}
	
	/**
	 * Returns 1 when Funcs says the overlay permission can be requested.
	 */
	private int chkCanRequestDrawOverleys() {
		return Funcs.chkCanRequestDrawOverleys(this,null);
	}

	/**
	 * Request code 4 brings the user back through onActivityResult to onRequestDrawOverleysResult.
	 */
	private void requestDrawOverleys() {
		Funcs.requestDrawOverleys(this,null,4);
	}

	/**
	 * Asks for the phone-state and overlay permissions with request code 1. A return of 0 lets
	 * startupTimerCallback continue at once; otherwise the chain resumes in
	 * onRequestPermissionsResult.
	 */
	private int requestRuntimePermissions() {
		return Funcs.requestRuntimePermissions(this,new String[]{"android.permission.READ_PHONE_STATE", "android.permission.SYSTEM_ALERT_WINDOW"},1);
	}
	
	/**
	 * Syncs the toggle with the stored "autostart" value. A stored 1 goes through the admin path
	 * before "chk_start_overlay" is sent; a stored 0 stops the service.
	 */
	private void chkStart() {
		autoStartState = prefs.getInt("autostart",0);
		// setChecked on the toggle does not fire its OnClickListener, so syncing the toggle here
		// does not rewrite "autostart" or re-enter this chain.
		if ((autoStartToggle.isChecked() ? 1 : 0) != autoStartState) autoStartToggle.setChecked((autoStartState != 0));
		if (autoStartState == 1) {
			autoStartFlag  = 1;
			applyAdminState(1);
		} else applyServiceState(autoStartState);
		if (autoStartState == 1) sendServCommand("chk_start_overlay");
	}
	/**
	 * Asks for overlay permission only when it is missing and can be requested. In every other
	 * case it moves straight on to chkStart.
	 */
	private void chkCanOverlays() {
		if (chkCanDrawOverlays() == 0) {
			if (chkCanRequestDrawOverleys()==1) requestDrawOverleys(); else chkStart();
		} else chkStart();
	}
	
    /**
     * Grant results are ignored: whatever the user chose, the chain continues to the overlay
     * check.
     */
    @Override
    public void onRequestPermissionsResult(int resultCode, String permissions[], int[] grantResults) {
		chkCanOverlays();
    }

	/**
	 * Runs after the overlay settings screen returns, whether or not permission was granted.
	 */
	private void onRequestDrawOverleysResult() {
		chkStart();
	}

	public int getMyPID() {
		return android.os.Process.myPid();
	}
	
	/**
	 * Ends the whole process with status 0, including any service running in it.
	 */
	public void killSelf() {
		Runtime.getRuntime().exit(0);
	}	
	
	/**
	 * Finishing and then exiting the process happen only when no autostart or admin request is
	 * pending. This keeps the process alive while AdminRequestActivity is still open.
	 */
	private void onActivityClose() {
		if (autoStartFlag == 0) {
			finish();
			killSelf();
		}
	}
		
	@Override public void onUserLeaveHint () {
		super.onUserLeaveHint (); 
	}

	/**
	 * The normal back handling runs first, then the app may terminate its own process through
	 * onActivityClose.
	 */
	@Override public void onBackPressed () {
		super.onBackPressed ();
		onActivityClose();
	}
	
	// 0 shows the views, 2 hides them (2 * INVISIBLE == GONE)
	private void setProxiOnVisibility(int vis) {
		proxiOnLabel.setVisibility(View.INVISIBLE * vis);
		proxiOnSeek.setVisibility(View.INVISIBLE * vis);
		proxiOnValue.setVisibility(View.INVISIBLE * vis);
		proxiOnUnitLabel.setVisibility(View.INVISIBLE * vis);
	}
		
	/**
	 * Opens proxi_test_activity, hidden from recents like the about screen.
	 */
	private void startProxiTestScr() {
        Intent intent = new Intent("", null, getApplicationContext(), proxi_test_activity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);        
        startActivity(intent);
	}
	
	/**
	 * Exceptions from the vibrator service, such as a refused call, are swallowed so a preview
	 * vibration can never crash the screen.
	 */
	private void doVibrate(int duration) {
		try {
			vibrator.vibrate(duration);
		} catch (Exception e) {
		}
	}

	/**
	 * Plays one sample vibration once vibrateTimer fires after the finger leaves the vibrate seek
	 * bar.
	 */
	public MTimer.IMTimer vibrateTimerCallback = new MTimer.IMTimer() {
		public void onTimer() {
			doVibrate(vibrateDuration);
		}
		public void onStop() {
		}
	};
	
	/**
	 * Reloads all widgets from preferences here. onResume follows and runs onResumeOpt again, so
	 * the values are loaded twice after a restore.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		onResumeOpt();			
		// Restore main scrollview
		final int[] position = savedInstanceState.getIntArray("MAIN_SCROLL_POSITION");
		if(position != null)
			scrollContainer.post(new Runnable() {
				public void run() {
					scrollContainer.scrollTo(position[0], position[1]);
				}
			});
	}

	/**
	 * Request code 2 routes the result to onDntAngleResult instead of the table-angle handler.
	 */
	private void startAngActiv2() {
		startActivityForResult(angleIntent2, 2);
	}
	
	/**
	 * Runs once after each onResumeOpt. It enables writes first, so the setChecked(false) below is
	 * saved and sent to the service.
	 */
	public MTimer.IMTimer startupTimerCallback = new MTimer.IMTimer() {
		public void onTimer() {
			prefsWriteEnabled = 1;

			try {
				// Without a "problem" extra, getStringExtra gives null, compareTo throws, and the
				// catch skips the rest of the block, including the reset to "none".
				problem = getIntent().getStringExtra("problem");
				if (problem.compareTo("OffScrAccelStop") == 0) {
					sideDntOnCheck.setChecked(false); 
					showHint(getResources().getString(R.string.strErrOffScrAccelStop));
				}
				// Replacing the extra makes the next resume skip the hint, because "none" no
				// longer matches "OffScrAccelStop".
				getIntent().putExtra("problem","none");
			} catch (Exception e) {
			}

			// Only the first run per activity instance asks for permissions. Later resumes leave
			// the autostart chain alone.
			if (permissionsRequested == 0) {
				permissionsRequested = 1;
				if (requestRuntimePermissions()==0) chkCanOverlays();
			}
		}
		public void onStop() {
		}
	};
	
	public MTimer startupTimer;

	/**
	 * The angle row for the four "don't turn off" orientations is hidden when none of them is
	 * checked and shown when at least one is.
	 */
	private void updateDntAccelVisibility() {
		if (	(dntOffProxiUpSideDownCheck.isChecked() ? 1 : 0) == 0 &&
				(dntOffProxiRightCheck.isChecked() ? 1 : 0) == 0 &&
				(dntOffProxiLeftCheck.isChecked() ? 1 : 0) == 0 &&
				(dntOffProxiNormCheck.isChecked() ? 1 : 0) == 0 
		) {
			dntAccelLabel.setVisibility(View.GONE);
			dntAccelHelpIcon.setVisibility(View.GONE);
			dntAngleValue.setVisibility(View.GONE);
			dntAngleLabel.setVisibility(View.GONE);
			dntAngleEditIcon.setVisibility(View.GONE);
		} else {
			dntAccelLabel.setVisibility(View.VISIBLE);
			dntAccelHelpIcon.setVisibility(View.VISIBLE);
			dntAngleValue.setVisibility(View.VISIBLE);
			dntAngleLabel.setVisibility(View.VISIBLE);
			dntAngleEditIcon.setVisibility(View.VISIBLE);
		}
	}
	
	private int chkIgnoringBatteryOptimizations() {
		return Funcs.chkIgnoringBatteryOptimizations(this,null);
	}

	/**
	 * The enable argument is not used: this always opens the battery-optimization settings with
	 * request code 6, which leads back to chkBatteryOptimizations.
	 */
	private void requestIgnoringBatteryOptimizations(boolean enable) {
		Funcs.openBatteryOptimizationsSettings(this,6);
	}

	/**
	 * State 2 hides the checkbox. Any other state shows it, checked when the state is nonzero.
	 */
	private void chkBatteryOptimizations() {
		batteryOptState = chkIgnoringBatteryOptimizations();
		if (batteryOptState == 2) 
			batteryOptCheck.setVisibility(View.GONE);
		else {
			batteryOptCheck.setVisibility(View.VISIBLE);
			batteryOptCheck.setChecked(batteryOptState != 0);
		}
	}

	/**
	 * Loads every stored option into its widget with writes disabled. For each key it sets prefKey
	 * and prefDefault, lets applyPref seed a missing key and read the value back, then applies
	 * prefValue to the widget. The startup timer at the end turns writes back on.
	 */
	private void onResumeOpt() {
		openPrefs();
		prefsWriteEnabled = 0;
		prefKey = "OffProxi";
		prefDefault = 0;
		// On first run the "OffProxi" key is missing, so applyPref(0) stores the default 0 and
		// reads it back. When the key is present, applyPref(1) only reads it.
		applyPref(prefs.contains(prefKey)?1:0);
		proxiOffCheck.setChecked((prefValue != 0));
		proxiOffUnitLabel.setText(getResources().getString(R.string.strSeconds));
		prefKey = "proxiOffDelay";
		// This delay defaults to 1 second, while most on/off options default to 0.
		prefDefault = 1;
		applyPref(prefs.contains(prefKey)?1:0);
		proxiOffSeek.setProgress(prefValue);
		proxiOffValue.setText(String.valueOf(prefValue));
		prefKey = "OnProxi";
		prefDefault = 0;
		applyPref(prefs.contains(prefKey)?1:0);
		onProxiCheck.setChecked((prefValue != 0));
		proxiOnUnitLabel.setText(getResources().getString(R.string.strSeconds));
		prefKey = "proxiOnDelay";
		prefDefault = 0;
		applyPref(prefs.contains(prefKey)?1:0);
		proxiOnSeek.setProgress(prefValue);
		proxiOnValue.setText(String.valueOf(prefValue));
		prefKey = "ProxiPowerSwitch";
		prefDefault = 0;
		applyPref(prefs.contains(prefKey)?1:0);
		proxiPowerSwitchCheck.setChecked((prefValue != 0));
		prefKey = "TableOff";
		prefDefault = 0;
		applyPref(prefs.contains(prefKey)?1:0);
		tableOffCheck.setChecked((prefValue != 0));
		prefKey = "SideDntOn";
		prefDefault = 0;
		applyPref(prefs.contains(prefKey)?1:0);
		sideDntOnCheck.setChecked((prefValue != 0));
		prefKey = "OffAccelUpSideDown";
		prefDefault = 0;
		applyPref(prefs.contains(prefKey)?1:0);
		offAccelUpSideDownCheck.setChecked((prefValue != 0));
		prefKey = "OffAccelRight";
		prefDefault = 0;
		applyPref(prefs.contains(prefKey)?1:0);
		offAccelRightCheck.setChecked((prefValue != 0));
		prefKey = "OffAccelLeft";
		prefDefault = 0;
		applyPref(prefs.contains(prefKey)?1:0);
		offAccelLeftCheck.setChecked((prefValue != 0));
		prefKey = "Vibrate";
		prefDefault = 0;
		applyPref(prefs.contains(prefKey)?1:0);
		vibrateCheck.setChecked((prefValue != 0));
		prefKey = "dntAutoOffInitHor";
		prefDefault = 1;
		applyPref(prefs.contains(prefKey)?1:0);
		dntAutoOffInitHorCheck.setChecked((prefValue != 0));
		prefKey = "touchTableOff";
		prefDefault = 0;
		applyPref(prefs.contains(prefKey)?1:0);
		touchTableOffCheck.setChecked((prefValue != 0));
		// Needs tableOffCheck and touchTableOffCheck already set from storage, which is why it
		// comes right after both are loaded.
		if (chkNeedAccessibilityForTouchHook(touchTableOffCheck.isChecked(), tableOffCheck.isChecked(), prefsWriteEnabled) == 1) {
			accessibilityDialogIdx = 1;
            try {
                accessibilityOnDialog = new AlertDialog.Builder(this,4).create();
            } catch (Exception e) {
                accessibilityOnDialog = new AlertDialog.Builder(this).create();
            }
			accessibilityOnDialog.setMessage(getResources().getString(R.string.dlgAccessibilityServiceOn_message));
			accessibilityOnDialog.setTitle(getResources().getString(R.string.dlgAccessibilityServiceOn_title));					
			accessibilityOnDialog.setCancelable(false);
			accessibilityOnDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.dlgAccessibilityServiceOn_positive), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					onAccessibilityDialogAction(accessibilityDialogIdx);
				}
			});
			accessibilityOnDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.dlgAccessibilityServiceOn_negative), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					onAccessibilityDialogCancel(accessibilityDialogIdx);
				}
			});
			accessibilityOnDialog.show();					
		}
		prefKey = "tableAccelThreshold";
		// The seek bar's progress is the stored int itself, and the same number is shown as text.
		prefDefault = 2;
		applyPref(prefs.contains(prefKey)?1:0);
		tableAccelSeek.setProgress(prefValue);
		tableAccelValue.setText(String.valueOf(prefValue));
		prefKey = "autoOffNotifi";
		prefDefault = 0;
		applyPref(prefs.contains(prefKey)?1:0);
		autoOffNotifiCheck.setChecked((prefValue != 0));
		prefKey = "OffAccelDown";
		prefDefault = 0;
		applyPref(prefs.contains(prefKey)?1:0);
		offAccelDownCheck.setChecked((prefValue != 0));
		prefKey = "dntOffProxiUpSideDown";
		prefDefault = 0;
		applyPref(prefs.contains(prefKey)?1:0);
		dntOffProxiUpSideDownCheck.setChecked((prefValue != 0));
		prefKey = "dntOffProxiRight";
		prefDefault = 0;
		applyPref(prefs.contains(prefKey)?1:0);
		dntOffProxiRightCheck.setChecked((prefValue != 0));
		prefKey = "dntOffProxiLeft";
		prefDefault = 0;
		applyPref(prefs.contains(prefKey)?1:0);
		dntOffProxiLeftCheck.setChecked((prefValue != 0));
		prefKey = "dntOffProxiNorm";
		prefDefault = 0;
		applyPref(prefs.contains(prefKey)?1:0);
		dntOffProxiNormCheck.setChecked((prefValue != 0));
		tableOffUnitLabel.setText(getResources().getString(R.string.strSeconds));
		prefKey = "tableOffDelay";
		prefDefault = 4;
		applyPref(prefs.contains(prefKey)?1:0);
		tableOffSeek.setProgress(prefValue);
		tableOffDelayValue.setText(String.valueOf(prefValue));
		touchIncUnitLabel.setText(getResources().getString(R.string.strSeconds));
		prefKey = "tableTouchIncDelay";
		prefDefault = 3;
		applyPref(prefs.contains(prefKey)?1:0);
		touchIncSeek.setProgress(prefValue);
		touchIncValue.setText(String.valueOf(prefValue));
		prefKey = "alwaysFrgrndService";
		prefDefault = 1;
		applyPref(prefs.contains(prefKey)?1:0);
		alwaysForegroundCheck.setChecked((prefValue != 0));
		// First run: the default 2.7 is stored and converted. asin(2.7 / 9.8) = asin(0.2755),
		// about 0.2791; times 59.0 gives 16.47, and the int cast shows "16".
		if ((prefs.contains("tableAngelThreshold") ? 1 : 0) == 0) {
			prefsEditor.putFloat("tableAngelThreshold",  2.7f);
			angleCommitted = prefsEditor.commit();
			tableAngleThreshold = 2.7f;

			// Values above 9.75 show "90" and values below 0.7 show "0" instead of going through
			// asin. This also keeps the asin input inside its valid range for thresholds above
			// 9.8.
			if (tableAngleThreshold > 9.75)
				tableAngleValue.setText("90");
			else if (tableAngleThreshold < 0.7)
				tableAngleValue.setText("0");
			else {
				tableAngleDegrees = (int)(Math.asin((double)tableAngleThreshold / 9.8) * 59.0);
				tableAngleValue.setText(String.valueOf(tableAngleDegrees));
			}
		} else {
			// The fallback 0 is used only if the key disappears between contains and getFloat; it
			// would display as "0".
			tableAngleThreshold = prefs.getFloat("tableAngelThreshold",  0);

			if (tableAngleThreshold > 9.75)
				tableAngleValue.setText("90");
			else if (tableAngleThreshold < 0.7)
				tableAngleValue.setText("0");
			else {
				tableAngleDegrees = (int)(Math.asin((double)tableAngleThreshold / 9.8) * 59.0);
				tableAngleValue.setText(String.valueOf(tableAngleDegrees));
			}
		}
		// First run: the default is 4.9. asin(4.9 / 9.8) = asin(0.5), about 0.5236; times 59.0
		// gives 30.89, shown as "30".
		if ((prefs.contains("dntOffProxiAccelThreshold") ? 1 : 0) == 0) {
			prefsEditor.putFloat("dntOffProxiAccelThreshold",  4.9f);
			dntAccelCommitted = prefsEditor.commit();
			dntAccelThreshold = 4.9f;
			if (dntAccelThreshold > 9.75)
				dntAngleValue.setText("90");
			else if (dntAccelThreshold < 0.7)
				dntAngleValue.setText("0");
			else {
				dntAccelDegrees = (int)(Math.asin((double)dntAccelThreshold / 9.8) * 59.0);
				dntAngleValue.setText(String.valueOf(dntAccelDegrees));
			}
		} else {
			dntAccelThreshold = prefs.getFloat("dntOffProxiAccelThreshold",  0);
			if (dntAccelThreshold > 9.75)
				dntAngleValue.setText("90");
			else if (dntAccelThreshold < 0.7)
				dntAngleValue.setText("0");
			else {
				dntAccelDegrees = (int)(Math.asin((double)dntAccelThreshold / 9.8) * 59.0);
				dntAngleValue.setText(String.valueOf(dntAccelDegrees));
			}
		}
		prefKey = "TouchHookType";
		prefDefault = 0;
		applyPref(prefs.contains(prefKey)?1:0);
		touchHookTypeCheck.setChecked((prefValue != 0));
		vibrateUnitLabel.setText(getResources().getString(R.string.strMilliseconds));
		prefKey = "vibDur";
		prefDefault = 20;
		applyPref(prefs.contains(prefKey)?1:0);
		// Stored as milliseconds but displayed on a seek bar in 5 ms steps from 20. With the
		// default 20 the progress is 0; with 50 it is (50 − 20) / 5 = 6. Integer division
		// truncates off-grid values, so 47 gives progress 5.
		vibrateDur = prefValue;
		vibrateValue.setText(String.valueOf(vibrateDur));
		vibrateSeek.setProgress((vibrateDur-20)/5);
		prefKey = "DobleTap";
		prefDefault = 0;
		applyPref(prefs.contains(prefKey)?1:0);
		doubleTapCheck.setChecked((prefValue != 0));
		sideDntUnitLabel.setText(getResources().getString(R.string.strSeconds));
		prefKey = "SideDntOnDelay";
		prefDefault = 3;
		applyPref(prefs.contains(prefKey)?1:0);
		sideDntSeek.setProgress(prefValue);
		sideDntValue.setText(String.valueOf(prefValue));
		prefKey = "adaptiveSideDntOn";
		prefDefault = 0;
		applyPref(prefs.contains(prefKey)?1:0);
		adaptiveSideDntOnCheck.setChecked((prefValue != 0));
		prefKey = "stopOnIfClose";
		prefDefault = 0;
		applyPref(prefs.contains(prefKey)?1:0);
		stopOnIfCloseCheck.setChecked((prefValue != 0));
		prefKey = "inRingProxiWL";
		prefDefault = 0;
		applyPref(prefs.contains(prefKey)?1:0);
		inRingProxiWlCheck.setChecked((prefValue != 0));
		prefKey = "alrmDntStopOnIfClose";
		prefDefault = 1;
		applyPref(prefs.contains(prefKey)?1:0);
		alarmDntStopCheck.setChecked((prefValue != 0));
		prefKey = "altStopOnIfClose";
		prefDefault = 0;
		applyPref(prefs.contains(prefKey)?1:0);
		altStopOnIfCloseCheck.setChecked((prefValue != 0));
		prefKey = "inCallProxiWL";
		prefDefault = 0;
		applyPref(prefs.contains(prefKey)?1:0);
		inCallProxiWlCheck.setChecked((prefValue != 0));
		prefKey = "dntFilterProxiOpen";
		prefDefault = 0;
		applyPref(prefs.contains(prefKey)?1:0);
		dntFilterProxiOpenCheck.setChecked((prefValue != 0));
		prefKey = "scrOffByUserTimeout";
		prefDefault = 0;
		applyPref(prefs.contains(prefKey)?1:0);
		scrOffByUserTimeoutCheck.setChecked((prefValue != 0));
		// These boxes show live system state rather than stored preferences: admin rights, the
		// accessibility service and battery optimization are re-queried on every resume.
		adminCheck.setChecked(devicePolicyManager.isAdminActive(deviceAdminComponent));
		accessibilityServiceCheck.setChecked(chkAccessibility() != 0);
		chkBatteryOptimizations();

		// Clearing before adding keeps exactly one About entry however often resume runs. Focus is
		// turned off during the rebuild and restored afterwards.
		mainList.setFocusable(false);
		itemsList.clear();
		listAdapter.notifyDataSetChanged();
		itemsList.add(getResources().getString(R.string.strAbout));
		listAdapter.notifyDataSetChanged();
		mainList.setFocusable(true);
				
		// Starting this timer last lets it enable writes only after all the loading above has
		// finished.
		startupTimer.start(1, 100, true);
	}

	/**
	 * 0 means the key is missing: savePref stores prefDefault and the case deliberately falls
	 * through to read it back into prefValue. 1 only reads. Any other value leaves prefValue
	 * unchanged.
	 */
	void applyPref(int enable) {
		switch (enable) {
			case 0:
				savePref();
			case 1:
				prefValue = prefs.getInt(prefKey,0);
				break;
			default:				
		}
	}
	
	/**
	 * -1 is the getFloatExtra fallback used when the picker returned no "g" value; in that case
	 * nothing is stored or redrawn.
	 */
	private void onAngleResult(float value) {
		if (value != -1) {
			// Stored and committed first, then converted for display. chkReload then has the
			// service pick up the new angle.
			prefsEditor.putFloat("tableAngelThreshold",  value);
			angleCommitted = prefsEditor.commit();
			tableAngleThreshold = value;
			if (tableAngleThreshold > 9.75)
				tableAngleValue.setText("90");
			else if (tableAngleThreshold < 0.7)
				tableAngleValue.setText("0");
			else {
				tableAngleDegrees = (int)(Math.asin((double)tableAngleThreshold / 9.8) * 59.0);
				tableAngleValue.setText(String.valueOf(tableAngleDegrees));
			}					
			chkReload();
		}
	}

	/**
	 * Same as onAngleResult, but for "dntOffProxiAccelThreshold" and its own label.
	 */
	private void onDntAngleResult(float value) {
		if (value != -1) {
			prefsEditor.putFloat("dntOffProxiAccelThreshold",  value);
			dntAccelCommitted = prefsEditor.commit();
			dntAccelThreshold = value;
			if (dntAccelThreshold > 9.75)
				dntAngleValue.setText("90");
			else if (dntAccelThreshold < 0.7)
				dntAngleValue.setText("0");
			else {
				dntAccelDegrees = (int)(Math.asin((double)dntAccelThreshold / 9.8) * 59.0);
				dntAngleValue.setText(String.valueOf(dntAccelDegrees));
			}
			chkReload();
		}
	}

	// Save position
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Saves both scroll coordinates so onRestoreInstanceState can post the scroll back after a
		// recreate.
		savedInstanceState.putIntArray("MAIN_SCROLL_POSITION", new int[] { scrollContainer.getScrollX(), scrollContainer.getScrollY() });
	}
	
	private ScrollView scrollContainer;
	/**
	 * onCreate passes the id of mainScrollView, so this resolves to the same ScrollView; it is
	 * stored in a separate private field.
	 */
	private void saveScrollContainer(int id) {
		scrollContainer = (ScrollView) findViewById(id);
	}
	
	/**
	 * Nonzero when Funcs reports AccessibilitySvc as enabled. Callers compare the result against
	 * both 0 and 1.
	 */
	private int chkAccessibility() {
		return Funcs.chkAccessibilityServiceEnabled(this, AccessibilitySvc.class);
	}
	
	/**
	 * Codes 1 and 2 come from the angle picker, 3 from accessibility settings for the touch
	 * option, 4 from overlay settings and 6 from battery settings. Code 5 and any other code have
	 * no case here.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			case 1:
				onAngleResult(data.getFloatExtra("g",  -1));
				break;
			case 2:
				onDntAngleResult(data.getFloatExtra("g",  -1));
				break;
			case 3:
				onAccessibilityForTouchHookResult();
				break;
			case 4:
				onRequestDrawOverleysResult();
				break;
			case 6:
				chkBatteryOptimizations();
				break;				
		}
	}
	
	/**
	 * If the user came back without enabling the service, the touch option is unchecked. Its
	 * listener then saves the 0 and hides the delay row.
	 */
	private void onAccessibilityForTouchHookResult() {
		if (chkAccessibility() == 0)
			touchTableOffCheck.setChecked(false);			
	}
	
	/**
	 * Binds the views, wires every listener and builds the intents. All preference values are
	 * loaded later, by onResumeOpt from onResume.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main_layout);

		mainScrollView = (ScrollView) findViewById(R.id.scrv3);
		mainList = (ListView) findViewById(R.id.mlv1);
		itemsList = new ArrayList<String>();// Создайте ArrayList
		// The adapter keeps a reference to itemsList, so clearing or adding to that list followed
		// by notifyDataSetChanged updates the list view.
		listAdapter = new ArrayAdapter<String>(this, R.layout.list_item_tv1_layout, itemsList);// Создайте ArrayAdapter, используя ArrayList и inflated list_item_tv1_layout 
		mainList.setAdapter(listAdapter);

		// The list holds only the About entry, so any position opens the about screen.
		mainList.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				clickedItemIndex = position;
				startAboutScr();
			}
		});
		
		activity = this;
		devicePolicyManager = (DevicePolicyManager)getApplicationContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
		instance = this;		
		autoStartToggle = (ToggleButton)findViewById(R.id.tbtn3490);
		// The editor is made once here and reused by every write; openPrefs refreshes only the
		// reading handle.
		prefsEditor = getApplicationContext().getSharedPreferences("data", Context.MODE_MULTI_PROCESS).edit();
		// Built once with an empty action; sendServCommand fills in the action before each
		// startService.
		serviceIntent = new Intent("", null, getApplicationContext(), MainService.class); 
		packageManager = getApplicationContext().getPackageManager();
		touchTableOffCheck = (CheckBox)findViewById(R.id.chk3519);
		tableOffCheck = (CheckBox)findViewById(R.id.chk3521);
		// Returning true consumes the long press, so it shows the hint without also counting as a
		// tap that would toggle the box. The other long-press listeners follow this pattern.
		tableOffCheck.setOnLongClickListener(new OnLongClickListener() {
				public boolean onLongClick(View v) {
					showHint(getResources().getString(R.string.hintTableOff));
					return true;
				}
			});
		// Writes stay disabled from creation until the first startup timer run, so wiring
		// listeners and loading values store nothing.
		prefValue = 0;
		prefDefault = 0;
		prefsWriteEnabled = 0;
		autoOffNotifiCheck = (CheckBox)findViewById(R.id.chk3565);
		autoOffNotifiCheck.setOnLongClickListener(new OnLongClickListener() {
				public boolean onLongClick(View v) {
					showHint(getResources().getString(R.string.hintAutoOffNotifi));
					return true;
				}
			});
		reloadTimer = new MTimer(reloadTimerCallback);
		// Typical checkbox handler: store 1 or 0 under its key, then ping the service. Both steps
		// are no-ops while prefsWriteEnabled is 0.
		autoOffNotifiCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton checkedView, boolean isChecked) {
					prefKey = "autoOffNotifi";
					prefDefault = isChecked ? 1 : 0;
					writePref();
					chkReload();
				}
			});
		dntAutoOffInitHorCheck = (CheckBox)findViewById(R.id.chk3583);
		dntAutoOffInitHorCheck.setOnLongClickListener(new OnLongClickListener() {
				public boolean onLongClick(View v) {
					showHint(getResources().getString(R.string.hintDntAutoOffInitHor));
					return true;
				}
			});
		dntAutoOffInitHorCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton checkedView, boolean isChecked) {
					prefKey = "dntAutoOffInitHor";
					prefDefault = isChecked ? 1 : 0;
					writePref();
					chkReload();
				}
			});
		tableAccelLabel = (TextView)findViewById(R.id.tv3597);
		accelHelpIcon = (ImageView)findViewById(R.id.img3599);
		accelHelpIcon.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showHint(getResources().getString(R.string.hintAccelThreshold));
				}
			});
		tableAccelSeek = (SeekBar)findViewById(R.id.sbar3602);
		tableAccelValue = (TextView)findViewById(R.id.tv3604);
		// Reacts only to user drags, so the setProgress in onResumeOpt does not trigger a write.
		// The stored value is the raw progress.
		tableAccelSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar prefsSeek, int prefsVal, boolean fromUser) {
					if (fromUser) {
						tableAccelValue.setText(String.valueOf(prefsVal));
						prefKey = "tableAccelThreshold";
						prefDefault = prefsVal;
						writePref();
						chkReload();					
					}
				}
				public void onStartTrackingTouch(SeekBar prefsSeek) {
				}
				public void onStopTrackingTouch(SeekBar prefsSeek) {
					
				}
			});
		tableOffLabel = (TextView)findViewById(R.id.tv3617);
		// A long press on this label is consumed without any hint.
		tableOffLabel.setOnLongClickListener(new OnLongClickListener() {
				public boolean onLongClick(View v) {
					return true;
				}
			});
		tableOffSeek = (SeekBar)findViewById(R.id.sbar3620);
		tableOffDelayValue = (TextView)findViewById(R.id.tv3622);
		tableOffDelayValue.setOnLongClickListener(new OnLongClickListener() {
				public boolean onLongClick(View v) {
					return true;
				}
			});
		tableOffSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar prefsSeek, int prefsVal, boolean fromUser) {
					if (fromUser) {
						tableOffDelayValue.setText(String.valueOf(prefsVal));
						prefKey = "tableOffDelay";
						prefDefault = prefsVal;
						writePref();
						chkReload();
					}
				}
				public void onStartTrackingTouch(SeekBar prefsSeek) {
				}
				public void onStopTrackingTouch(SeekBar prefsSeek) {
				}
			});
		tableOffUnitLabel = (TextView)findViewById(R.id.tv3634);
		tableAngleLabel = (TextView)findViewById(R.id.tv3636);
		tableAngleHelpIcon = (ImageView)findViewById(R.id.img3638);
		tableAngleHelpIcon.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showHint(getResources().getString(R.string.hintTableAngelThreshold));
				}
			});
		tableAngleValue = (TextView)findViewById(R.id.tv3640);
		tableAngleUnitLabel = (TextView)findViewById(R.id.tv3641);
		tableAngleEditIcon = (ImageView)findViewById(R.id.img3642);
		// Opens the angle picker; its "g" float result reaches onAngleResult through request code
		// 1.
		angleIntent = new Intent("", null, getApplicationContext(), angel_activity.class);
		angleIntent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
		tableAngleEditIcon.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startAngActiv();					
				}
			});
		touchIncLabel = (TextView)findViewById(R.id.tv3655);
		touchIncSeek = (SeekBar)findViewById(R.id.sbar3657);
		touchIncValue = (TextView)findViewById(R.id.tv3659);
		touchIncSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar prefsSeek, int prefsVal, boolean fromUser) {
					if (fromUser) {
						touchIncValue.setText(String.valueOf(prefsVal));
						prefKey = "tableTouchIncDelay";
						prefDefault = prefsVal;
						writePref();
						chkReload();
					}
				}
				public void onStartTrackingTouch(SeekBar prefsSeek) {
				}
				public void onStopTrackingTouch(SeekBar prefsSeek) {
				}
			});
		touchIncUnitLabel = (TextView)findViewById(R.id.tv3671);
		touchHookTypeCheck = (CheckBox)findViewById(R.id.chk3672);
		touchHookTypeCheck.setOnLongClickListener(new OnLongClickListener() {
				public boolean onLongClick(View v) {
					showHint(getResources().getString(R.string.hintHookType));
					return true;
				}
			});
		touchHookTypeCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton checkedView, boolean isChecked) {
					prefKey = "TouchHookType";
					prefDefault = isChecked ? 1 : 0;
					writePref();
					chkReload();
				}
			});
		accessibilityServiceCheck = (CheckBox)findViewById(R.id.chk3697);
		// A tap has already toggled the box. Checking it while the service is off offers the
		// settings screen; unchecking it while the service is on (1) offers to turn it off there.
		// Other combinations do nothing.
		accessibilityServiceCheck.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if ((accessibilityServiceCheck.isChecked() ? 1 : 0) == 1) {
						if (chkAccessibility() == 0) {
							accessibilityDialogIdx = 0;
                            try {
                                accessibilityOnDialog = new AlertDialog.Builder(ProxiOff.this,4).create();
                            } catch (Exception e) {
                                accessibilityOnDialog = new AlertDialog.Builder(ProxiOff.this).create();
                            }							
							accessibilityOnDialog.setMessage(getResources().getString(R.string.dlgAccessibilityServiceOn_message));
							accessibilityOnDialog.setTitle(getResources().getString(R.string.dlgAccessibilityServiceOn_title));					
							accessibilityOnDialog.setCancelable(false);
							accessibilityOnDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.dlgAccessibilityServiceOn_positive), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									onAccessibilityDialogAction(accessibilityDialogIdx);
								}
							});
							accessibilityOnDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.dlgAccessibilityServiceOn_negative), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									onAccessibilityDialogCancel(accessibilityDialogIdx);
								}
							});
							accessibilityOnDialog.show();					
						}
					} else if (chkAccessibility() == 1) {
                        try {
                            accessibilityOffDialog = new AlertDialog.Builder(ProxiOff.this,4).create();
                        } catch (Exception e) {
                            accessibilityOffDialog = new AlertDialog.Builder(ProxiOff.this).create();
                        }							
						accessibilityOffDialog.setMessage(getResources().getString(R.string.dlgAccessibilityServiceOff_message));
						accessibilityOffDialog.setTitle(getResources().getString(R.string.dlgAccessibilityServiceOff_title));										
						accessibilityOffDialog.setCancelable(false);
						accessibilityOffDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.dlgAccessibilityServiceOff_positive), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								openAccessibilitySetting(5);
							}
						});
						accessibilityOffDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.dlgAccessibilityServiceOff_negative), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// Declining to turn the service off restores the tick that the tap
								// removed, because the service is still on.
								accessibilityServiceCheck.setChecked(true);
							}
						});
						accessibilityOffDialog.show();					
					}
				}
			});
		accessibilityServiceCheck.setOnLongClickListener(new OnLongClickListener() {
				public boolean onLongClick(View v) {
					showHint(getResources().getString(R.string.hintAccessibilityService));
					return true;
				}
			});
		// Shows or hides the whole table-off group. The touch-delay row appears only when the
		// touch option is also checked, and the accessibility prompt can appear only after loading
		// is over.
		tableOffCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton checkedView, boolean isChecked) {
					prefKey = "TableOff";
					prefDefault = isChecked ? 1 : 0;
					writePref();
					if ((isChecked ? 1 : 0) == 1) {
						autoOffNotifiCheck.setVisibility(View.VISIBLE);
						dntAutoOffInitHorCheck.setVisibility(View.VISIBLE);
						tableAccelLabel.setVisibility(View.VISIBLE);
						accelHelpIcon.setVisibility(View.VISIBLE);
						tableAccelSeek.setVisibility(View.VISIBLE);
						tableAccelValue.setVisibility(View.VISIBLE);
						touchTableOffCheck.setVisibility(View.VISIBLE);
						tableOffLabel.setVisibility(View.VISIBLE);
						tableOffSeek.setVisibility(View.VISIBLE);
						tableOffDelayValue.setVisibility(View.VISIBLE);
						tableOffUnitLabel.setVisibility(View.VISIBLE);
						tableAngleLabel.setVisibility(View.VISIBLE);
						tableAngleHelpIcon.setVisibility(View.VISIBLE);
						tableAngleValue.setVisibility(View.VISIBLE);
						tableAngleUnitLabel.setVisibility(View.VISIBLE);
						tableAngleEditIcon.setVisibility(View.VISIBLE);
					} else {
						autoOffNotifiCheck.setVisibility(View.GONE);
						dntAutoOffInitHorCheck.setVisibility(View.GONE);
						tableAccelLabel.setVisibility(View.GONE);
						accelHelpIcon.setVisibility(View.GONE);
						tableAccelSeek.setVisibility(View.GONE);
						tableAccelValue.setVisibility(View.GONE);
						touchTableOffCheck.setVisibility(View.GONE);
						tableOffLabel.setVisibility(View.GONE);
						tableOffSeek.setVisibility(View.GONE);
						tableOffDelayValue.setVisibility(View.GONE);
						tableOffUnitLabel.setVisibility(View.GONE);
						tableAngleLabel.setVisibility(View.GONE);
						tableAngleHelpIcon.setVisibility(View.GONE);
						tableAngleValue.setVisibility(View.GONE);
						tableAngleUnitLabel.setVisibility(View.GONE);
						tableAngleEditIcon.setVisibility(View.GONE);
					}
					if ((isChecked ? 1 : 0) == 1)
					{
						if ((touchTableOffCheck.isChecked() ? 1 : 0) == 1)
							setTouchIncVisibility(0);
						else
							setTouchIncVisibility(2);
						if (chkNeedAccessibilityForTouchHook(touchTableOffCheck.isChecked(), tableOffCheck.isChecked(), prefsWriteEnabled) == 1) {
							accessibilityDialogIdx = 1;
                            try {
                                accessibilityOnDialog = new AlertDialog.Builder(ProxiOff.this,4).create();
                            } catch (Exception e) {
                                accessibilityOnDialog = new AlertDialog.Builder(ProxiOff.this).create();
                            }							
							accessibilityOnDialog.setMessage(getResources().getString(R.string.dlgAccessibilityServiceOn_message));
							accessibilityOnDialog.setTitle(getResources().getString(R.string.dlgAccessibilityServiceOn_title));					
							accessibilityOnDialog.setCancelable(false);
							accessibilityOnDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.dlgAccessibilityServiceOn_positive), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									onAccessibilityDialogAction(accessibilityDialogIdx);
								}
							});
							accessibilityOnDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.dlgAccessibilityServiceOn_negative), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									onAccessibilityDialogCancel(accessibilityDialogIdx);
								}
							});
							accessibilityOnDialog.show();					
						}
					} else setTouchIncVisibility(2);
					chkReload();
				}
			});
		// CompoundButton toggles and runs its checked listener before calling onClick, so the new
		// state is already saved when the accessibility need is tested here.
		touchTableOffCheck.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (chkNeedAccessibilityForTouchHook(touchTableOffCheck.isChecked(), tableOffCheck.isChecked(), prefsWriteEnabled) == 1) {
						accessibilityDialogIdx = 1;
                        try {
                            accessibilityOnDialog = new AlertDialog.Builder(ProxiOff.this,4).create();
                        } catch (Exception e) {
                            accessibilityOnDialog = new AlertDialog.Builder(ProxiOff.this).create();
                        }							
						accessibilityOnDialog.setMessage(getResources().getString(R.string.dlgAccessibilityServiceOn_message));
						accessibilityOnDialog.setTitle(getResources().getString(R.string.dlgAccessibilityServiceOn_title));					
						accessibilityOnDialog.setCancelable(false);
						accessibilityOnDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.dlgAccessibilityServiceOn_positive), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								onAccessibilityDialogAction(accessibilityDialogIdx);
							}
						});
						accessibilityOnDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.dlgAccessibilityServiceOn_negative), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								onAccessibilityDialogCancel(accessibilityDialogIdx);
							}
						});
						accessibilityOnDialog.show();					
					}
				}
			});
		touchTableOffCheck.setOnLongClickListener(new OnLongClickListener() {
				public boolean onLongClick(View v) {
					showHint(getResources().getString(R.string.hintTouchTableOff));
					return true;
				}
			});
		// The touch-delay row is visible only when both this box and table-off are checked; every
		// other combination hides it.
		touchTableOffCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton checkedView, boolean isChecked) {
					prefKey = "touchTableOff";
					prefDefault = isChecked ? 1 : 0;
					writePref();

					if ((isChecked ? 1 : 0) == 0)
						setTouchIncVisibility(2);
					else if ((tableOffCheck.isChecked() ? 1 : 0) == 1)
						setTouchIncVisibility(0);
					else 
						setTouchIncVisibility(2);
					chkReload();
				}
			});
		autoStartFlag = 0;
		// The new toggle state is committed before acting. Turning it off stops the service;
		// turning it on marks a request as pending and goes through the admin check, which then
		// starts the service.
		autoStartToggle.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					openPrefs();					
					prefsEditor.putInt("autostart",autoStartToggle.isChecked() ? 1 : 0);
					autoStartCommitted = prefsEditor.commit();

					// Inside this branch the toggle is off, so the expression always gives 0, the
					// stop state.
					if ((autoStartToggle.isChecked() ? 1 : 0) == 0) applyServiceState(!autoStartToggle.isChecked() ? 0 : 1); 
					else {	
						autoStartFlag = 1;
						applyAdminState(1);
					}
				}
			});
		// Must be set before onResume calls isAdminActive with it in onResumeOpt; creation order
		// guarantees that.
		deviceAdminComponent = new ComponentName(getApplicationContext(), DeviceAdminLock.class);
		sideDntOnCheck = (CheckBox)findViewById(R.id.chk3749);
		sideDntOnCheck.setOnLongClickListener(new OnLongClickListener() {
				public boolean onLongClick(View v) {
					showHint(getResources().getString(R.string.hintSideDntOn));
					return true;
				}
			});
		sideDntLabel = (TextView)findViewById(R.id.tv3767);
		sideDntLabel.setOnLongClickListener(new OnLongClickListener() {
				public boolean onLongClick(View v) {
					return true;
				}
			});
		sideDntSeek = (SeekBar)findViewById(R.id.sbar3770);
		sideDntValue = (TextView)findViewById(R.id.tv3772);
		sideDntValue.setOnLongClickListener(new OnLongClickListener() {
				public boolean onLongClick(View v) {
					return true;
				}
			});
		sideDntSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar prefsSeek, int prefsVal, boolean fromUser) {
					if (fromUser) {
						sideDntValue.setText(String.valueOf(prefsVal));
						prefKey = "SideDntOnDelay";
						prefDefault = prefsVal;
						writePref();
						chkReload();
					}
				}
				public void onStartTrackingTouch(SeekBar prefsSeek) {
				}
				public void onStopTrackingTouch(SeekBar prefsSeek) {
				}
			});
		sideDntUnitLabel = (TextView)findViewById(R.id.tv3784);
		adaptiveSideDntOnCheck = (CheckBox)findViewById(R.id.chk3785);
		adaptiveSideDntOnCheck.setOnLongClickListener(new OnLongClickListener() {
				public boolean onLongClick(View v) {
					showHint(getResources().getString(R.string.hintAdaptiveSideDntOn));
					return true;
				}
			});
		adaptiveSideDntOnCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton checkedView, boolean isChecked) {
					prefKey = "adaptiveSideDntOn";
					prefDefault = isChecked ? 1 : 0;
					writePref();
					chkReload();
				}
			});
		// Checked shows the side-delay seek bar and the adaptive option; unchecked hides both.
		sideDntOnCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton checkedView, boolean isChecked) {
					prefKey = "SideDntOn";
					prefDefault = isChecked ? 1 : 0;
					writePref();
					if ((isChecked ? 1 : 0) == 1) {
						sideDntLabel.setVisibility(View.VISIBLE);
						sideDntSeek.setVisibility(View.VISIBLE);
						sideDntValue.setVisibility(View.VISIBLE);
						sideDntUnitLabel.setVisibility(View.VISIBLE);
						adaptiveSideDntOnCheck.setVisibility(View.VISIBLE);
					} else {
						sideDntLabel.setVisibility(View.GONE);
						sideDntSeek.setVisibility(View.GONE);
						sideDntValue.setVisibility(View.GONE);
						sideDntUnitLabel.setVisibility(View.GONE);
						adaptiveSideDntOnCheck.setVisibility(View.GONE);
					}
					chkReload();					
				}
			});
		// Created here and started at the end of every onResumeOpt, so its callback runs again
		// after each resume.
		startupTimer = new MTimer(startupTimerCallback);
		proxiOffCheck = (CheckBox)findViewById(R.id.chk3853);
		proxiOffCheck.setOnLongClickListener(new OnLongClickListener() {
				public boolean onLongClick(View v) {
					showHint(getResources().getString(R.string.hintProxiOff));
					return true;
				}
			});
		proxiOffLabel = (TextView)findViewById(R.id.tv3870);
		proxiOffLabel.setOnLongClickListener(new OnLongClickListener() {
				public boolean onLongClick(View v) {
					return true;
				}
			});
		proxiOffSeek = (SeekBar)findViewById(R.id.sbar3873);
		proxiOffValue = (TextView)findViewById(R.id.tv3875);
		proxiOffValue.setOnLongClickListener(new OnLongClickListener() {
				public boolean onLongClick(View v) {
					return true;
				}
			});
		proxiOffSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar prefsSeek, int prefsVal, boolean fromUser) {
					if (fromUser) {
						proxiOffValue.setText(String.valueOf(prefsVal));
						prefKey = "proxiOffDelay";
						prefDefault = prefsVal;
						writePref();
						chkReload();
					}
				}
				public void onStartTrackingTouch(SeekBar prefsSeek) {
				}
				public void onStopTrackingTouch(SeekBar prefsSeek) {
				}
			});
		proxiOffUnitLabel = (TextView)findViewById(R.id.tv3887);
		doubleTapCheck = (CheckBox)findViewById(R.id.chk3889);
		doubleTapCheck.setOnLongClickListener(new OnLongClickListener() {
				public boolean onLongClick(View v) {
					showHint(getResources().getString(R.string.hintDobleTap));
					return true;
				}
			});
		proxiOnLabel = (TextView)findViewById(R.id.tv3908);
		proxiOnLabel.setOnLongClickListener(new OnLongClickListener() {
				public boolean onLongClick(View v) {
					return true;
				}
			});
		proxiOnSeek = (SeekBar)findViewById(R.id.sbar3911);
		proxiOnValue = (TextView)findViewById(R.id.tv3914);
		proxiOnValue.setOnLongClickListener(new OnLongClickListener() {
				public boolean onLongClick(View v) {
					return true;
				}
			});		
		proxiOnSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar prefsSeek, int prefsVal, boolean fromUser) {
					if (fromUser) {
						proxiOnValue.setText(String.valueOf(prefsVal));
						prefKey = "proxiOnDelay";
						prefDefault = prefsVal;
						writePref();
						chkReload();
					}
				}
				public void onStartTrackingTouch(SeekBar prefsSeek) {
				}
				public void onStopTrackingTouch(SeekBar prefsSeek) {
				}
			});
		proxiOnUnitLabel = (TextView)findViewById(R.id.tv3926);
		proxiPowerSwitchCheck = (CheckBox)findViewById(R.id.chk3928);
		proxiPowerSwitchCheck.setOnLongClickListener(new OnLongClickListener() {
				public boolean onLongClick(View v) {
					showHint(getResources().getString(R.string.hintProxiPowerSwith));
					return true;
				}
			});
		proxiPowerSwitchCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton checkedView, boolean isChecked) {
					prefKey = "ProxiPowerSwitch";
					prefDefault = isChecked ? 1 : 0;
					writePref();
					chkReload();
				}
			});
		onProxiCheck = (CheckBox)findViewById(R.id.chk3944);
		onProxiCheck.setOnLongClickListener(new OnLongClickListener() {
				public boolean onLongClick(View v) {
					showHint(getResources().getString(R.string.hintProxiOn));
					return true;
				}
			});
		proxiTestIcon = (ImageView)findViewById(R.id.img3961);
		proxiTestIcon.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startProxiTestScr();
				}
			});
		// The double-tap option and the test icon show only when this box is checked. The delay
		// row also needs double-tap to be off.
		onProxiCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton checkedView, boolean isChecked) {
					prefKey = "OnProxi";
					prefDefault = isChecked ? 1 : 0;
					writePref();
					chkReload();
					if ((isChecked ? 1 : 0) == 1) {
						doubleTapCheck.setVisibility(View.VISIBLE);
						proxiTestIcon.setVisibility(View.VISIBLE);
						if ((doubleTapCheck.isChecked() ? 1 : 0) == 1)
							setProxiOnVisibility(2);
						else
							setProxiOnVisibility(0);
					} else {
						doubleTapCheck.setVisibility(View.GONE);
						proxiTestIcon.setVisibility(View.GONE);
						setProxiOnVisibility(2);
					}				

				}
			});
		// Checking double-tap hides the proximity-on delay and the power-switch option. Unchecking
		// restores each one only if its parent box is checked.
		doubleTapCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton checkedView, boolean isChecked) {
					prefKey = "DobleTap";
					prefDefault = isChecked ? 1 : 0;
					writePref();
					if ((isChecked ? 1 : 0) == 1) {
						setProxiOnVisibility(2);
						proxiPowerSwitchCheck.setVisibility(View.GONE);
					} else {
						if ((onProxiCheck.isChecked() ? 1 : 0) == 1) setProxiOnVisibility(0);
						if ((proxiOffCheck.isChecked() ? 1 : 0) == 1) proxiPowerSwitchCheck.setVisibility(View.VISIBLE);
					}				
					chkReload();
				}
			});
		// The power-switch option is shown with this group only while double-tap is off, matching
		// the rule in the double-tap handler.
		proxiOffCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton checkedView, boolean isChecked) {
					prefKey = "OffProxi";
					prefDefault = isChecked ? 1 : 0;
					writePref();
					if ((isChecked ? 1 : 0) == 1) {
						proxiOffLabel.setVisibility(View.VISIBLE);
						proxiOffSeek.setVisibility(View.VISIBLE);
						proxiOffValue.setVisibility(View.VISIBLE);
						proxiOffUnitLabel.setVisibility(View.VISIBLE);
						if ((doubleTapCheck.isChecked() ? 1 : 0) == 1) 
							proxiPowerSwitchCheck.setVisibility(View.GONE);
						else
							proxiPowerSwitchCheck.setVisibility(View.VISIBLE);
					} else {
						proxiOffLabel.setVisibility(View.GONE);
						proxiOffSeek.setVisibility(View.GONE);
						proxiOffValue.setVisibility(View.GONE);
						proxiOffUnitLabel.setVisibility(View.GONE);
						proxiPowerSwitchCheck.setVisibility(View.GONE);
					}				
					chkReload();
				}
			});
		spareLabel1 = (TextView)findViewById(R.id.tv3990);
		spareLabel2 = (TextView)findViewById(R.id.tv4014);
		offAccelUpSideDownCheck = (CheckBox)findViewById(R.id.chk4025);
		offAccelUpSideDownCheck.setOnLongClickListener(new OnLongClickListener() {
				public boolean onLongClick(View v) {
					showHint(getResources().getString(R.string.hintOffAccel));
					return true;
				}
			});
		offAccelUpSideDownCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton checkedView, boolean isChecked) {
					prefKey = "OffAccelUpSideDown";
					prefDefault = isChecked ? 1 : 0;
					writePref();
					chkReload();
				}
			});
		offAccelRightCheck = (CheckBox)findViewById(R.id.chk4047);
		offAccelLeftCheck = (CheckBox)findViewById(R.id.chk4050);
		// When both left and right are ticked after a tap, a hint about that combination is shown;
		// the setting itself is saved by the checked listener.
		offAccelLeftCheck.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if ((offAccelRightCheck.isChecked() ? 1 : 0) == 1 && (offAccelLeftCheck.isChecked() ? 1 : 0) == 1) showHint(getResources().getString(R.string.hintOffAccelSide));
				}
			});
		offAccelLeftCheck.setOnLongClickListener(new OnLongClickListener() {
				public boolean onLongClick(View v) {
					showHint(getResources().getString(R.string.hintOffAccel));
					return true;
				}
			});
		offAccelLeftCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton checkedView, boolean isChecked) {
					prefKey = "OffAccelLeft";
					prefDefault = isChecked ? 1 : 0;
					writePref();
					chkReload();
				}
			});
		offAccelRightCheck.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if ((offAccelRightCheck.isChecked() ? 1 : 0) == 1 && (offAccelLeftCheck.isChecked() ? 1 : 0) == 1) showHint(getResources().getString(R.string.hintOffAccelSide));
				}
			});
		offAccelRightCheck.setOnLongClickListener(new OnLongClickListener() {
				public boolean onLongClick(View v) {
					showHint(getResources().getString(R.string.hintOffAccel));
					return true;
				}
			});
		offAccelRightCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton checkedView, boolean isChecked) {
					prefKey = "OffAccelRight";
					prefDefault = isChecked ? 1 : 0;
					writePref();
					chkReload();
				}
			});
		vibrateCheck = (CheckBox)findViewById(R.id.chk4096);
		vibrateCheck.setOnLongClickListener(new OnLongClickListener() {
				public boolean onLongClick(View v) {
					showHint(getResources().getString(R.string.hintVibrate));
					return true;
				}
			});
		vibrateLabel = (TextView)findViewById(R.id.tv4112);
		vibrateUnitLabel = (TextView)findViewById(R.id.tv4114);
		vibrateValue = (TextView)findViewById(R.id.tv4115);
		vibrateSeek = (SeekBar)findViewById(R.id.sbar4116);
		// Taken from the application context; doVibrate catches any failure from using it.
		vibrator = (Vibrator)getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
		vibrateTimer = new MTimer(vibrateTimerCallback);
		// Only records the touch and may schedule a preview vibration. Returning false lets the
		// seek bar still handle the gesture and move.
		vibrateSeek.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					touchX = (int)event.getX();
					touchY = (int)event.getY();
					touchAction = event.getAction();
					// swap the up (1) and move (2) codes
					switch (touchAction) {
						case 1:
							touchAction = 2;
							break;
						case 2:
							touchAction = 1;
							break;
					}
					// finger lifted: play a sample vibration
					if (touchAction == 2) vibrateTimer.start(1, 10, true);
					// Not consuming the event is required, or the seek bar would stop following
					// the finger.
					return false;
				}
			});
		vibrateSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar prefsSeek, int prefsVal, boolean fromUser) {
					if (fromUser) {
						// The duration is rebuilt from the progress in 5 ms steps above 20:
						// progress 6 gives 6 * 5 + 20 = 50 ms, which is stored and shown.
						vibrateDuration = vibrateSeek.getProgress() * 5 + 20;
						prefKey = "vibDur";
						prefDefault = vibrateDuration;
						writePref();
						vibrateValue.setText(String.valueOf(vibrateDuration));
						chkReload();
					}
				}
				public void onStartTrackingTouch(SeekBar prefsSeek) {
				}
				public void onStopTrackingTouch(SeekBar prefsSeek) {
				}
			});
		// Shows the duration controls only while vibration is enabled, then saves and pings the
		// service.
		vibrateCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton checkedView, boolean isChecked) {
					prefKey = "Vibrate";
					prefDefault = isChecked ? 1 : 0;
					writePref();
					if ((vibrateCheck.isChecked() ? 1 : 0) == 1) {
						vibrateLabel.setVisibility(View.VISIBLE);
						vibrateUnitLabel.setVisibility(View.VISIBLE);
						vibrateValue.setVisibility(View.VISIBLE);
						vibrateSeek.setVisibility(View.VISIBLE);
					} else {
						vibrateLabel.setVisibility(View.GONE);
						vibrateUnitLabel.setVisibility(View.GONE);
						vibrateValue.setVisibility(View.GONE);
						vibrateSeek.setVisibility(View.GONE);
					}
					chkReload();
				}
			});
		sectionDivider1 = (TextView)findViewById(R.id.dv4148);
		offAccelDownCheck = (CheckBox)findViewById(R.id.chk4653);
		offAccelDownCheck.setOnLongClickListener(new OnLongClickListener() {
				public boolean onLongClick(View v) {
					showHint(getResources().getString(R.string.hintOffAccel));
					return true;
				}
			});
		offAccelDownCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton checkedView, boolean isChecked) {
					prefKey = "OffAccelDown";
					prefDefault = isChecked ? 1 : 0;
					writePref();
					chkReload();
				}
			});
		sectionDivider2 = (TextView)findViewById(R.id.dv4678);
		dntOffProxiUpSideDownCheck = (CheckBox)findViewById(R.id.chk4709);
		dntOffProxiUpSideDownCheck.setOnLongClickListener(new OnLongClickListener() {
				public boolean onLongClick(View v) {
					showHint(getResources().getString(R.string.hintDntOffProxiAccel));
					return true;
				}
			});
		dntOffProxiRightCheck = (CheckBox)findViewById(R.id.chk4723);
		dntOffProxiRightCheck.setOnLongClickListener(new OnLongClickListener() {
				public boolean onLongClick(View v) {
					showHint(getResources().getString(R.string.hintDntOffProxiAccel));
					return true;
				}
			});
		dntOffProxiRightCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton checkedView, boolean isChecked) {
					prefKey = "dntOffProxiRight";
					prefDefault = isChecked ? 1 : 0;
					writePref();
					updateDntAccelVisibility();
					chkReload();
				}
			});
		dntOffProxiLeftCheck = (CheckBox)findViewById(R.id.chk4735);
		dntOffProxiLeftCheck.setOnLongClickListener(new OnLongClickListener() {
				public boolean onLongClick(View v) {
					showHint(getResources().getString(R.string.hintDntOffProxiAccel));
					return true;
				}
			});
		dntOffProxiLeftCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton checkedView, boolean isChecked) {
					prefKey = "dntOffProxiLeft";
					prefDefault = isChecked ? 1 : 0;
					writePref();
					updateDntAccelVisibility();
					chkReload();
				}
			});
		dntOffProxiNormCheck = (CheckBox)findViewById(R.id.chk4747);
		dntOffProxiNormCheck.setOnLongClickListener(new OnLongClickListener() {
				public boolean onLongClick(View v) {
					showHint(getResources().getString(R.string.hintDntOffProxiAccel));
					return true;
				}
			});
		dntOffProxiNormCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton checkedView, boolean isChecked) {
					prefKey = "dntOffProxiNorm";
					prefDefault = isChecked ? 1 : 0;
					writePref();
					updateDntAccelVisibility();
					chkReload();
				}
			});
		dntAccelLabel = (TextView)findViewById(R.id.tv4760);
		dntAccelHelpIcon = (ImageView)findViewById(R.id.img4762);
		dntAccelHelpIcon.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showHint(getResources().getString(R.string.hintDntOffProxiAccelThreshold));
				}
			});
		dntAngleValue = (TextView)findViewById(R.id.tv4764);
		dntAngleLabel = (TextView)findViewById(R.id.tv4765);
		dntAngleEditIcon = (ImageView)findViewById(R.id.img4766);
		// A second intent to the same picker, sent with request code 2 so its result updates the
		// "don't turn off" threshold instead of the table angle.
		angleIntent2 = new Intent("", null, getApplicationContext(), angel_activity.class);
		angleIntent2.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
		dntAngleEditIcon.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startAngActiv2();
				}
			});
		// Like the other three orientation boxes, it updates whether the shared angle row is
		// visible before pinging the service.
		dntOffProxiUpSideDownCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton checkedView, boolean isChecked) {
					prefKey = "dntOffProxiUpSideDown";
					prefDefault = isChecked ? 1 : 0;
					writePref();
					updateDntAccelVisibility();
					chkReload();
				}
			});
		alwaysForegroundCheck = (CheckBox)findViewById(R.id.chk4787);
		alwaysForegroundCheck.setOnLongClickListener(new OnLongClickListener() {
				public boolean onLongClick(View v) {
					showHint(getResources().getString(R.string.hintShowNotifi));
					return true;
				}
			});
		alwaysForegroundCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton checkedView, boolean isChecked) {
					prefKey = "alwaysFrgrndService";
					prefDefault = isChecked ? 1 : 0;
					writePref();
					chkReload();
				}
			});
		stopOnIfCloseCheck = (CheckBox)findViewById(R.id.chk4861);
		stopOnIfCloseCheck.setOnLongClickListener(new OnLongClickListener() {
				public boolean onLongClick(View v) {
					showHint(getResources().getString(R.string.hintStopOnProxiClosed_Idle));
					return true;
				}
			});
		altStopOnIfCloseCheck = (CheckBox)findViewById(R.id.chk4866);
		altStopOnIfCloseCheck.setOnLongClickListener(new OnLongClickListener() {
				public boolean onLongClick(View v) {
					showHint(getResources().getString(R.string.hintStopOnProxiClosed_Idle_alt));
					return true;
				}
			});
		altStopOnIfCloseCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton checkedView, boolean isChecked) {
					prefKey = "altStopOnIfClose";
					prefDefault = isChecked ? 1 : 0;
					writePref();
					chkReload();
				}
			});
		// The alternative close-stop option is shown only while the main one is checked; its
		// stored value is kept when it is hidden.
		stopOnIfCloseCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton checkedView, boolean isChecked) {
					prefKey = "stopOnIfClose";
					prefDefault = isChecked ? 1 : 0;
					writePref();
					if ((isChecked ? 1 : 0) == 1)
						altStopOnIfCloseCheck.setVisibility(View.VISIBLE);
					else
						altStopOnIfCloseCheck.setVisibility(View.GONE);
					chkReload();
				}
			});
		inRingProxiWlCheck = (CheckBox)findViewById(R.id.chk4889);
		inRingProxiWlCheck.setOnLongClickListener(new OnLongClickListener() {
				public boolean onLongClick(View v) {
					showHint(getResources().getString(R.string.hintStopOnProxiClosed_Ring));
					return true;
				}
			});
		inRingProxiWlCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton checkedView, boolean isChecked) {
					prefKey = "inRingProxiWL";
					prefDefault = isChecked ? 1 : 0;
					writePref();
					chkReload();
				}
			});
		alarmDntStopCheck = (CheckBox)findViewById(R.id.chk4902);
		alarmDntStopCheck.setOnLongClickListener(new OnLongClickListener() {
				public boolean onLongClick(View v) {
					showHint(getResources().getString(R.string.hintDntStopAlarm));
					return true;
				}
			});
		alarmDntStopCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton checkedView, boolean isChecked) {
					prefKey = "alrmDntStopOnIfClose";
					prefDefault = isChecked ? 1 : 0;
					writePref();
					chkReload();
				}
			});
		inCallProxiWlCheck = (CheckBox)findViewById(R.id.chk4915);
		inCallProxiWlCheck.setOnLongClickListener(new OnLongClickListener() {
				public boolean onLongClick(View v) {
					showHint(getResources().getString(R.string.hintInCallProxiScrOff));
					return true;
				}
			});
		inCallProxiWlCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton checkedView, boolean isChecked) {
					prefKey = "inCallProxiWL";
					prefDefault = isChecked ? 1 : 0;
					writePref();
					chkReload();
				}
			});
		dntFilterProxiOpenCheck = (CheckBox)findViewById(R.id.chk4928);
		dntFilterProxiOpenCheck.setOnLongClickListener(new OnLongClickListener() {
				public boolean onLongClick(View v) {
					showHint(getResources().getString(R.string.hintDntFilterProxiOpen));
					return true;
				}
			});
		dntFilterProxiOpenCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton checkedView, boolean isChecked) {
					prefKey = "dntFilterProxiOpen";
					prefDefault = isChecked ? 1 : 0;
					writePref();
					chkReload();
				}
			});
		scrOffByUserTimeoutCheck = (CheckBox)findViewById(R.id.chk4941);
		scrOffByUserTimeoutCheck.setOnLongClickListener(new OnLongClickListener() {
				public boolean onLongClick(View v) {
					showHint(getResources().getString(R.string.hintScrOffByUserTimeout));
					return true;
				}
			});
		scrOffByUserTimeoutCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton checkedView, boolean isChecked) {
					prefKey = "scrOffByUserTimeout";
					prefDefault = isChecked ? 1 : 0;
					writePref();
					chkReload();
				}
			});
		adminCheck = (CheckBox)findViewById(R.id.chk4945);
		// Acts on the tap that already toggled the box: unchecking removes admin rights at once,
		// and checking requests them.
		adminCheck.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					applyAdminState(adminCheck.isChecked()?1:0);					
				}
			});
		adminCheck.setOnLongClickListener(new OnLongClickListener() {
				public boolean onLongClick(View v) {
					showHint(getResources().getString(R.string.hintAdmin));
					return true;
				}
			});
		batteryOptCheck = (CheckBox)findViewById(R.id.chk4955);
		// A tap changes the tick before anything happens in settings. The dialog either opens
		// battery settings, whose return re-reads the real state, or re-reads it at once, undoing
		// the unconfirmed tick.
		batteryOptCheck.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
                    try {
                        batteryOptDialog = new AlertDialog.Builder(ProxiOff.this,4).create();
                    } catch (Exception e) {
                        batteryOptDialog = new AlertDialog.Builder(ProxiOff.this).create();
                    }					
					batteryOptDialog.setMessage(getResources().getString(R.string.dlgBatteryOptimizations_message));
					batteryOptDialog.setCancelable(false);
					batteryOptDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.dlgBatteryOptimizations_positive), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							requestIgnoringBatteryOptimizations(batteryOptCheck.isChecked());
						}
					});
					batteryOptDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.dlgBatteryOptimizations_negative), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							chkBatteryOptimizations();
						}
					});
					batteryOptDialog.show();					
				}						
			});
		batteryOptCheck.setOnLongClickListener(new OnLongClickListener() {
				public boolean onLongClick(View v) {
					showHint(getResources().getString(R.string.hintIgnoringBatteryOptimizations));
					return true;
				}
			});
		batteryLabel = (TextView)findViewById(R.id.tv4965);
		sectionDivider3 = (TextView)findViewById(R.id.dv5067);
		sectionDivider4 = (TextView)findViewById(R.id.dv5068);
		sectionDivider5 = (TextView)findViewById(R.id.dv5069);
		sectionDivider6 = (TextView)findViewById(R.id.dv5291);
		footerLabel1 = (TextView)findViewById(R.id.tv5493);
		footerLabel2 = (TextView)findViewById(R.id.tv5494);
		footerLabel3 = (TextView)findViewById(R.id.tv5495);
		footerLabel4 = (TextView)findViewById(R.id.tv5496);
		footerLabel5 = (TextView)findViewById(R.id.tv5497);
		footerLabel6 = (TextView)findViewById(R.id.tv5508);
		sectionDivider7 = (TextView)findViewById(R.id.dv5519);
		sectionDivider8 = (TextView)findViewById(R.id.dv5561);
		sectionDivider9 = (TextView)findViewById(R.id.dv5588);
		sectionDivider10 = (TextView)findViewById(R.id.dv5589);
		// Stores the scroll view used to save and restore the scroll position.
		saveScrollContainer(mainScrollView.getId());

		openPrefs();
		// With autostart on, the service is told to stop its overlay while this screen is open;
		// chkStart later sends "chk_start_overlay".
		if (prefs.getInt("autostart",0) == 1)
		{
			sendServCommand("stop_overlay");
		}
	}

	/**
	 * Reloads every widget from preferences and live system state each time the screen returns,
	 * for example after a settings screen started from here.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		onResumeOpt();			
	}
}
