package grem.proxioff;

import android.content.Intent;
import android.content.IntentFilter;

/** Fires onShutdown when the device shuts down, while created. */
public class ShutdownReceiver extends BroadcastComponent {
	@Override
	protected IntentFilter getFilter() {
		return new IntentFilter(Intent.ACTION_SHUTDOWN);
	}

	@Override
	protected void onBroadcast(Intent intent) {
		callEvent("onShutdown", noArg);
	}
}
