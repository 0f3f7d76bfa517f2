/*
 * Turns the screen on over the lock screen with a window that takes no focus and no touches. Each
 * time the activity resumes, it checks the screen every 20 ms until the screen is on, for up to
 * 300 checks. It then either finishes or moves its task to the back, depending on the MoveToBk
 * extra of the latest intent. The screen state comes from Display.getState() by reflection when
 * that method exists, and from PowerManager.isScreenOn() otherwise.
 */
package grem.proxioff;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Method;

public class WakeUpActivity extends Activity {
    private Method getStateMethod;
    private final Object[] getStateArgs = new Object[0];
    private int screenOnMode; // 0 - pm.isScreenOn() ; 1 - Display.getState()
    private PowerManager pm;
    private Display defDisplay;
    private boolean finFlg;
    private int chkCount;
    private boolean initDone;
    private final Handler mHandler = new Handler();
    /**
     * The wait is bounded at 300 checks × 20 ms = about 6000 ms; after that the runnable goes on
     * to finish or move back even if the screen is still off.
     */
    private final Runnable mRunnable = new Runnable() {
            @Override public void run() {
                if(chkCount < 300 && !isScreenOn()) {
                    ++chkCount;
                    mHandler.postDelayed(this, 20);
                } else {
                    if(finFlg) {
                        finish();
                    } else {
                        moveTaskToBack(true);
                    }
                }
            }
    };

    /**
     * Called lazily on the first isScreenOn check, so none of this setup happens in onCreate.
     */
    private void init() {
        try {
            getStateMethod = Display.class.getMethod("getState");
            screenOnMode = 1;
        } catch(Exception e) {
            screenOnMode = 0;
        }
        pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        defDisplay = ((WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).
            getDefaultDisplay();
        initDone = true;
    }

    private boolean isScreenOn() {
        if(!initDone) init();
        if(screenOnMode == 0) {
            return pm.isScreenOn();
        } else {
            boolean res = false;
            try {
                // Any state above STATE_OFF, such as STATE_ON, counts as on; STATE_UNKNOWN (below
                // STATE_OFF) counts as off.
                res = (Integer)(getStateMethod.invoke(defDisplay, getStateArgs)) > Display.STATE_OFF;
            } catch (Exception e) {
                // If the reflective call fails, this check falls back to isScreenOn() instead of
                // reporting off.
                res = pm.isScreenOn();
            }
            return res;
        }
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passing 0, 0 removes the transition animation, so the activity appears without visible
        // motion.
        overridePendingTransition(0, 0);
        Window win = getWindow();
        // A system-level window type is used together with flags that let input pass through, show
        // the window above the keyguard and turn the screen on when it appears.
        win.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
        win.addFlags(
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            );
    }

    @Override protected void onResume() {
        super.onResume();
        Intent intnt = getIntent();
        // With no extras, or with MoveToBk of 0, the activity finishes when done; any other value
        // sends the task to the back and keeps the activity.
        if(intnt != null && intnt.getExtras() != null) {
            int moveToBk = intnt.getIntExtra("MoveToBk", 0);
            finFlg = moveToBk == 0;
        } else {
            finFlg = true;
        }
        // Resetting the counter gives each resume a full set of 300 checks.
        chkCount = 0;
        // A 0 ms post runs the first check on the main thread after onResume returns, not inside
        // it.
        mHandler.postDelayed(mRunnable, 0);
    }

    @Override protected void onNewIntent(Intent intnt) {
        super.onNewIntent(intnt);
        // onNewIntent runs before onResume, so storing the intent here lets onResume read the new
        // MoveToBk value.
        setIntent(intnt);
    }

}
