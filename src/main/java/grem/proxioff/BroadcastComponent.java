package grem.proxioff;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Base of the components that hear system broadcasts on their owner's context between
 * CreateReciver and DestroyReciver. Each acts once, however often it is called.
 */
public abstract class BroadcastComponent extends ICBase {
	protected static final Memory noArg = new Memory();
	private BroadcastReceiver receiver;

	protected abstract IntentFilter getFilter();

	protected abstract void onBroadcast(Intent intent);

	public void CreateReciver() {
		if (receiver == null) {
			receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					onBroadcast(intent);
				}
			};
			getContext().registerReceiver(receiver, getFilter());
		}
	}

	public void DestroyReciver() {
		if (receiver != null) {
			try {
				getContext().unregisterReceiver(receiver);
			} catch (Exception e) {
			}
			receiver = null;
		}
	}
}
