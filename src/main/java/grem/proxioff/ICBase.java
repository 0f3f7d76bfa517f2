package grem.proxioff;

import android.content.Context;

import java.lang.reflect.Method;

/**
 * Base of the service's components. A component's event "onX" reaches its owner's public method
 * onX_<id>(Memory); an owner without that method ignores the event.
 */
public class ICBase {
	private Context mContext;
	private int mId;

	public void setContext(Context context) {
		mContext = context;
	}

	public Context getContext() {
		return mContext;
	}

	public void setId(int id) {
		mId = id;
	}

	public void init() {
	}

	public void callEvent(String name, Memory data) {
		Method handler;
		try {
			handler = mContext.getClass().getMethod(name + "_" + mId, Memory.class);
		} catch (NoSuchMethodException e) {
			return;
		}
		try {
			handler.invoke(mContext, data);
		} catch (Exception e) {
			IntLog.add("!Event " + name + "_" + mId + " failed:\n" + IntLog.getFirstExceptionTrace(e));
		}
	}
}
