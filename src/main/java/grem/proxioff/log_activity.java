/*
 * Shows the in-app log held by IntLog in an EditText and lets the user pause updates, clear the
 * log, copy it or share it. logTimer polls IntLog's change counter and refreshes and scrolls the
 * text only when the counter differs from the last value seen, kept in changeCounter. pauseToggle
 * starts or stops logTimer directly. pollTimer, running between onResume and onPause, restarts
 * logTimer whenever the toggle is unchecked. The paused state survives recreation through the
 * saved instance bundle, and the menu dialog routes its choice by index to the clear, copy or
 * share action.
 */
package grem.proxioff;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

public class log_activity extends ActionBarActivity {
	
	public ActionBar actionBar;
	public EditText logEdit;
	public Button menuButton;
    public MTimer logTimer;
    public AlertDialog listDialog;
    /**
     * Second argument to logTimer.start at both places that start it.
     */
    static final int logTimerClkFrequency = 100;
    public MTimer pollTimer;
    /**
     * Last IntLog change count rendered; it starts at 0, so the first tick redraws unless IntLog's
     * counter is also 0.
     */
    public long changeCounter;
    public ToggleButton pauseToggle;
    /**
     * createOps sets it to the same view as pauseToggle; it is read when saving state.
     */
    private ToggleButton stateToggle;

    private void doScrollBottom(int editTextId) {
        final EditText edittext = (EditText) findViewById(editTextId);
        // Putting the cursor at the end scrolls the EditText to the newest lines.
        edittext.setSelection(edittext.getText().length());
    }

    public MTimer.IMTimer logTimerListener=new MTimer.IMTimer() {
		@Override
		public void onTimer() {
			// The text is replaced only on ticks where IntLog reports a change.
			if(IntLog.getChangeCounter()!=changeCounter){
				changeCounter=IntLog.getChangeCounter();
				logEdit.setText(IntLog.getStr(), TextView.BufferType.EDITABLE);
                doScrollBottom(logEdit.getId());
			}
		}
		@Override
		public void onStop() {
		}
	};

    private void onActivityClose() {
        logTimer.stop();
    }

    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Leaving via home or back stops the refresh timer before onPause does.
        onActivityClose();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        onActivityClose();
    }

    /**
     * 0 runs the refresh timer and 1 stops it, matching pauseToggle unchecked and checked; other
     * values do nothing.
     */
    void setLogRunning(int state) {
        switch (state) {
            case 0: //on
            logTimer.start(0,logTimerClkFrequency,true);
                break;
            case 1://off
            logTimer.stop();
                break;
        }
    }

    private void copy2Clipbrd(String logText) {
        ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
        clipboard.setText(logText);
    }

    /**
     * Appends one KEY: value line per Build field, each ending in a newline.
     */
    private void getDeviceInfo(StringBuilder myStringBuilder) {
        myStringBuilder.append("BRAND: " + Build.BRAND).append("\n");

        myStringBuilder.append("MODEL: " + Build.MODEL).append("\n");

        myStringBuilder.append("DISPLAY: " + Build.DISPLAY).append("\n");

        myStringBuilder.append("FINGERPRINT: " + Build.FINGERPRINT).append("\n");

        myStringBuilder.append("HARDWARE: " + Build.HARDWARE).append("\n");

        myStringBuilder.append("RELEASE: " + Build.VERSION.RELEASE).append("\n");

        myStringBuilder.append("SDK_INT: " + Build.VERSION.SDK_INT).append("\n");
    }

    private void getAppInfo(Context context, StringBuilder myStringBuilder) {
        PackageManager manager = context.getPackageManager();
        String pname = "";
        String vcode = "";
        String vname = "";
        // If the package lookup throws, the three fields are written with empty values and the
        // send goes ahead.
        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            pname = info.packageName;
            vcode = String.valueOf(info.versionCode);
            vname = info.versionName;
        } catch (Exception e) {

        }
        myStringBuilder.append("packageName: " + pname).append("\n");
        myStringBuilder.append("versionCode: " + vcode).append("\n");
        myStringBuilder.append("versionName: " + vname).append("\n");
    }

    /**
     * Builds a plain-text share intent with device and app header blocks followed by txt. Subject
     * and recipient extras are added only when non-null and non-empty, and EXTRA_EMAIL is given as
     * an array.
     */
    public void sendLog(String email,String subj,String txt) {
        StringBuilder tmpBuilder = new StringBuilder();
        tmpBuilder.append("----------device info----------").append("\n");
        getDeviceInfo(tmpBuilder);
        tmpBuilder.append("-----------app info------------").append("\n");
        getAppInfo(getApplicationContext(), tmpBuilder);
        tmpBuilder.append("-------------------------------").append("\n");
        tmpBuilder.append(txt);

        Intent sendIntent = new Intent();
        sendIntent.setType("text/plain");
        sendIntent.setAction(Intent.ACTION_SEND);

        sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, tmpBuilder.toString());
        if((subj!=null)&&(subj.length()>0)){
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, subj);
        }
        if((email!=null)&&(email.length()>0)){
            sendIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{email});
        }

        // Needed because startActivity is called on the application context, which is not an
        // activity.
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        getApplicationContext().startActivity(sendIntent);
    }

    /**
     * which is the index into the l_dlg_items4559 array: 0 clears, 1 copies and 2 shares the
     * current text.
     */
    void onMenuItemChosen(int which) {
        switch (which) {
            case 0: //clear
            IntLog.clear();
                // Redraws right after clearing instead of waiting for a logTimer tick, since the
                // timer is stopped while paused.
                if(IntLog.getChangeCounter()!=changeCounter){
                    changeCounter=IntLog.getChangeCounter();
                    logEdit.setText(IntLog.getStr(), TextView.BufferType.EDITABLE);
                    doScrollBottom(logEdit.getId());
                }
                break;
            case 1://copy
            copy2Clipbrd(logEdit.getText().toString());
                break;
            case 2://send
            sendLog("feedback@app.example","ProxiOff Log",logEdit.getText().toString());
                break;
        }
    }

    private void doEdTxtSize(int editTextId) {
        final EditText edittext = (EditText) findViewById(editTextId);
        // Shrinks the font to two thirds of its current pixel size, so 36px becomes 24px; onCreate
        // applies it once to the freshly inflated view.
        edittext.setTextSize(TypedValue.COMPLEX_UNIT_PX, edittext.getTextSize()*2f/3);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Setting the toggle fires its change listener when the state changes, so a saved paused
        // state also stops logTimer.
        boolean paused = savedInstanceState.getBoolean( "log_activity_log_paused");
        restoreLastState(paused?1:0);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("log_activity_log_paused", stateToggle.isChecked());
        onActivityClose();
    }

    private void createOps(int toggleId) {
        stateToggle = (ToggleButton)findViewById(toggleId);
    }

    private void restoreLastState(int lastState) {
        pauseToggle.setChecked(lastState!=0);
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.log_activitylayout);

        logEdit= (EditText)findViewById(R.id.ed4543);
        logTimer=new MTimer(logTimerListener);

	    actionBar= getSupportActionBar();
	    actionBar.setDisplayHomeAsUpEnabled(true);

        pauseToggle = (ToggleButton)findViewById(R.id.tbtn4551);
        pauseToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked means paused: 1 stops logTimer and 0 starts it.
                setLogRunning(isChecked?1:0);
            }
        });

        menuButton=(Button)findViewById(R.id.btn4558);
        menuButton.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {AlertDialog.Builder builder;
                try {
                    // If building with the theme argument throws, the default builder is used.
                    builder = new AlertDialog.Builder(log_activity.this, 4);
                } catch (Exception e) {
                    builder = new AlertDialog.Builder(log_activity.this);
                }
                builder.setItems(R.array.l_dlg_items4559, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onMenuItemChosen(which);
                    }
                });
                listDialog=builder.create();
                listDialog.setCancelable(true);
                listDialog.show();
            }});

        // Its ticks restart logTimer whenever the log is not paused, which also covers cases where
        // onActivityClose stopped it while the toggle stayed unchecked.
        pollTimer=new MTimer(pauseToggleListener);

	    actionBar.setSubtitle(getResources().getString(R.string.titLog));

        // Must run after pauseToggle is looked up; stateToggle then refers to that toggle.
        createOps(pauseToggle.getId());
        doEdTxtSize(logEdit.getId());
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem ghgh) {
        boolean retVal = true;
        switch (ghgh.getItemId()) {
        case android.R.id.home:
            onActivityClose();
            finish();
            break;
        default:
            retVal = super.onOptionsItemSelected(ghgh);
        }
        return retVal;
    }

    public MTimer.IMTimer pauseToggleListener=new MTimer.IMTimer() {
		@Override
		public void onTimer() {
	            boolean buttonChecked = pauseToggle.isChecked();
	            if (!buttonChecked) {
                    logTimer.start(0,logTimerClkFrequency,true);
	            }
		}
		@Override
		public void onStop() {
		}
	};

	@Override
	protected void onResume() {
	    super.onResume();
        // Polling starts on every resume; onPause stops both timers, and the first tick restarts
        // logTimer unless the log is paused.
        pollTimer.start(1,300,true);
	}

	@Override
	protected void onPause() {
	    super.onPause();
        pollTimer.stop();
        logTimer.stop();
	}
}
