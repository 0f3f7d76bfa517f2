/*
 * Keeps at most one dim overlay and one screen-off overlay, and makes the screen-off one only when
 * it is first needed. init must run before doShow or doRemove, because both use the WindowManager
 * that init fetches.
 */
package grem.proxioff;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.view.View;
import android.view.WindowManager;

/**
 * doShow covers the screen with a dark overlay that takes the touches. doShowOff puts up the
 * screen-off-by-user-activity-timeout overlay instead. doRemove takes away whichever is shown.
 */
public class DimView extends ICBase {
	private WindowManager wm;
	private View dimView;
	private ScrOffByUserActivityTimeout scrOffView;

	@Override
	public void init() {
		wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
	}

	@SuppressWarnings("deprecation")
	public void doShow() {
		// A second call while the overlay is up does nothing, so only one dim window is ever
		// added.
		if (dimView != null) return;
		WindowManager.LayoutParams lParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
					| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
					| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.OPAQUE);
		dimView = new View(getContext());
		dimView.setBackgroundColor(Color.BLACK);
		dimView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, android.view.MotionEvent event) {
				// Returning true consumes every touch, so taps do not reach the windows below the
				// dark cover.
				return true;
			}
		});
		try {
			wm.addView(dimView, lParams);
		} catch (Exception e) {
			IntLog.add("!DimView: can`t add view: " + IntLog.getFirstExceptionShortInfo(e));
			// Cleared on failure so that a later doShow tries again and doRemove finds nothing to
			// remove.
			dimView = null;
		}
	}

	public void doShowOff() {
		// The screen-off overlay is created and given the context only once, then reused by later
		// calls.
		if (scrOffView == null) {
			scrOffView = new ScrOffByUserActivityTimeout();
			scrOffView.setContext(getContext());
			scrOffView.init();
		}
		scrOffView.doShow();
	}

	public void doRemove() {
		if (dimView != null) {
			// A failed removal is ignored and the field is cleared anyway, so the next doShow adds
			// a new view.
			try { wm.removeView(dimView); } catch (Exception e) {}
			dimView = null;
		}
		if (scrOffView != null) scrOffView.doRemove();
	}
}
