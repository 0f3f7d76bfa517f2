/*
 * Turns call-state broadcasts into events on its owner. The outgoing-call action is checked first
 * and returns before any state extra is read.
 */
package grem.proxioff;

import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;

/**
 * Hears the call state while created: fires onRing, onOffHook and onIdle, and onOutgoing when an
 * outgoing call starts.
 */
public class PhoneReceiver_din extends BroadcastComponent {
	/**
	 * Same as the base CreateReciver; a second call while the receiver is registered does nothing.
	 */
	public void CreateReceiver() {
		CreateReciver();
	}

	public void DestroyReceiver() {
		DestroyReciver();
	}

	@Override
	protected IntentFilter getFilter() {
		IntentFilter filter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		filter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
		return filter;
	}

	@Override
	protected void onBroadcast(Intent intent) {
		if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
			callEvent("onOutgoing", noArg);
			return;
		}
		// A missing state or any other state matches none of the three branches and fires no
		// event.
		String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
			callEvent("onRing", noArg);
		} else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
			callEvent("onOffHook", noArg);
		} else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
			callEvent("onIdle", noArg);
		}
	}
}
