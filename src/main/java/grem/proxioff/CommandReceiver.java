package grem.proxioff;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Hands the action of each intent it receives to MainService, e.g. "AutoOffNotifiClick". */
public class CommandReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(intent.getAction(), null, context, MainService.class));
	}
}
