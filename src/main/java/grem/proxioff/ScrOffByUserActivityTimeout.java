/*
 * Shows a semi-transparent black square window over the display and the lock screen, after setting
 * that window's userActivityTimeout layout field to zero by reflection. init must run first to
 * cache the context and the reflected field. doShow then builds and adds the view, or raises
 * onError when the field is missing or adding fails. doRemove detaches it. mWm is only fetched in
 * createView, so the size and orientation helpers depend on it having run.
 */
package grem.proxioff;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
import static android.view.WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
import static android.view.WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
import static android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
import static android.view.WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import java.lang.reflect.Field;

public class ScrOffByUserActivityTimeout extends ICBase {

	private Context mCont;
	private WindowManager mWm;
	private Field mTimeoutField;
	private View timeoutView;

	@Override
	public void init() {
		mCont = getContext();
		try {
			// A null field here makes doShow log and raise onError instead of creating the view.
			mTimeoutField = WindowManager.LayoutParams.class.getDeclaredField("userActivityTimeout");
			mTimeoutField.setAccessible(true);
		} catch (Exception e) { mTimeoutField = null; }
	}

	@SuppressWarnings("deprecation")
	private int getDisplaySize() {
		DisplayMetrics metrics = new DisplayMetrics();
		mWm.getDefaultDisplay().getMetrics(metrics);
		// The longer side is used for both dimensions so the centered square covers the screen in
		// any rotation; a 1080x1920 display gives a 1920x1920 window.
		return (metrics.heightPixels > metrics.widthPixels) ? metrics.heightPixels : metrics.widthPixels;
	}

	@SuppressWarnings("deprecation")
	private int getCurOrient() {
		int rotation = mWm.getDefaultDisplay().getRotation();
		int orient = mCont.getResources().getConfiguration().orientation;
		int res = SCREEN_ORIENTATION_UNSPECIFIED;
		// Pins the window to the current orientation; portrait at ROTATION_180 gives
		// REVERSE_PORTRAIT, and any other configuration value stays UNSPECIFIED.
		switch (orient) {
		case Configuration.ORIENTATION_LANDSCAPE:
			if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90)
				res = SCREEN_ORIENTATION_LANDSCAPE;
			else
				res = SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			break;
		case Configuration.ORIENTATION_PORTRAIT:
			if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_180)
				res = SCREEN_ORIENTATION_REVERSE_PORTRAIT;
			else
				res = SCREEN_ORIENTATION_PORTRAIT;
			break;
		}
		return res;
	}

	private boolean createView() {
		boolean res = true;
		// Removing the previous overlay keeps repeated doShow calls from stacking windows.
		if (timeoutView != null) doRemove();
		IntLog.add("[timeoutView]: createView()");
		mWm = (WindowManager) mCont.getSystemService(Context.WINDOW_SERVICE);
		final int size = getDisplaySize();
		timeoutView = new View(mCont);
		WindowManager.LayoutParams lParams = new WindowManager.LayoutParams(
			size, size, 0, 0,
			TYPE_SYSTEM_ERROR,
			FLAG_SHOW_WHEN_LOCKED | FLAG_LAYOUT_NO_LIMITS | FLAG_LAYOUT_IN_SCREEN,
			PixelFormat.TRANSPARENT);
		lParams.gravity = Gravity.CENTER;
		lParams.screenOrientation = getCurOrient(); 
		// Alpha 0xAF is about 69% opaque black.
		timeoutView.setBackgroundColor(0xAF000000);
		try {
			// A failure here, a refused window included, leaves res false, so doShow fires
			// onError.
			mTimeoutField.setLong(lParams, 0);
			mWm.addView(timeoutView, lParams);
		} catch (Exception e) {
			res = false;
			IntLog.add(IntLog.getFirstExceptionTrace(e));
		}
		return res;
	}

	private static final Memory memArg = new Memory();

	public void doShow() {
		boolean res = false;
		if (mTimeoutField != null) {
			res = createView();
		} else
			IntLog.add("[timeoutView]: field <userActivityTimeout> not found in WindowManager.LayoutParams");
		if (!res) callEvent("onError", memArg);
	}

	public void doRemove() {
		if (timeoutView != null) {
			IntLog.add("[timeoutView]: doRemove()");
			// Removal errors are ignored, but the reference is still cleared so the next doShow
			// starts fresh.
			try { mWm.removeView(timeoutView); } catch(Exception e){}
			timeoutView = null;
		}
	}
}
