/*
 * Relays call-state changes to MainService, starting it with an intent whose action is the
 * reported state string. onReceive saves the context, builds the service intent with an empty
 * action and reads the state extra. startServise then swaps in the state as the action.
 */
package grem.proxioff;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

public class PhoneStateReceiver extends BroadcastReceiver {
    public Intent stateIntent;
    private Context mContext;
    public Intent serviceIntent;
    public String phoneState;

    public Context getApplicationContext() {
        return mContext;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        serviceIntent = new Intent("", null, getApplicationContext(), MainService.class);
        phoneState = "";

        stateIntent = intent;
        phoneState = stateIntent.getStringExtra(TelephonyManager.EXTRA_STATE);

        // Only the idle, ringing and off-hook states lead to a service start.
        if (TelephonyManager.EXTRA_STATE_IDLE.compareTo(phoneState) == 0) {
            startServise();
        } else if (TelephonyManager.EXTRA_STATE_RINGING.compareTo(phoneState) == 0) {
            startServise();
        } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.compareTo(phoneState) == 0) {
            startServise();
        }
    }

    private void startServise() {
        serviceIntent.setAction(phoneState);
        getApplicationContext().startService(serviceIntent);
    }
}
