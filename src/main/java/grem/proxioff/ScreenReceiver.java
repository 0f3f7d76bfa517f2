/*
 * Registers for screen-on and screen-off broadcasts and turns each into the owner's event of the
 * same meaning.
 */
package grem.proxioff;

import android.content.Intent;
import android.content.IntentFilter;

/** Fires onScreenOn and onScreenOff while created. */
public class ScreenReceiver extends BroadcastComponent {
	@Override
	protected IntentFilter getFilter() {
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		return filter;
	}

	@Override
	protected void onBroadcast(Intent intent) {
		// Any other action falls through both branches and fires nothing.
		if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
			callEvent("onScreenOn", noArg);
		} else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
			callEvent("onScreenOff", noArg);
		}
	}
}
