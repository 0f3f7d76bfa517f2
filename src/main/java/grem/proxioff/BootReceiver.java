/*
 * Starts MainService with the action BOOT and writes a log line when a broadcast reaches this
 * receiver.
 */
package grem.proxioff;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver{
    private Context mContext;
    public Intent startIntent;
    private static final String LOG_TAG_ProxiOff = "ProxiOff";

    /**
     * Returns the context handed to the latest onReceive, not the application context, and is null
     * until a broadcast has arrived.
     */
    public Context getApplicationContext() {
        return mContext;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        // Any broadcast delivered here starts the service with action "BOOT", whatever its own
        // action is.
        startIntent = new Intent("BOOT", null, getApplicationContext(), MainService.class);
        // The log line says BOOT_COMPLETED whatever action the broadcast carried.
        Log.i(LOG_TAG_ProxiOff, "BOOT_COMPLETED");
        getApplicationContext().startService(startIntent);
    }
}
