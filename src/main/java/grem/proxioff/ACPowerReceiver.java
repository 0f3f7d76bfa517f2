/*
 * Forwards power plug and unplug broadcasts to MainService, starting it with the action
 * "POWER_CONNECTED" or "POWER_DISCONNECTED". onReceive stores the broadcast context before
 * servStart reads it back through getApplicationContext.
 */
package grem.proxioff;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ACPowerReceiver extends BroadcastReceiver {
    public Intent powerIntent;
    private Context mContext;

    public Context getApplicationContext() {
        return mContext;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String eventType = intent.getAction();
        // Broadcasts without an action are ignored, and other actions start nothing.
        if (eventType != null) {
            mContext = context;
            if (eventType.equals("android.intent.action.ACTION_POWER_CONNECTED")) {
                servStart("POWER_CONNECTED");

            } else if (eventType.equals("android.intent.action.ACTION_POWER_DISCONNECTED")) {
            servStart("POWER_DISCONNECTED");
        }}
    }
    private void servStart(String msg){
        Intent startIntnt = new Intent(msg, null, getApplicationContext(), MainService.class);
        getApplicationContext().startService(startIntnt);
    }
}
