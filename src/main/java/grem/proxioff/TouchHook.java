package grem.proxioff;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

/**
 * A one-pixel overlay window that watches the touches outside itself and fires onTouchDown on each.
 * While AccessibilitySvc has its overlay enabled, the window is an accessibility overlay of that
 * service; otherwise it is a window of the owner, of the type that the global HOOK_TYPE picks
 * (0: TYPE_SYSTEM_ERROR, 1: TYPE_PHONE).
 */
public class TouchHook extends ICBase {
	private static final Memory noArg = new Memory();
	private WindowManager wm;
	private View hookView;

	protected String getTouchEvent() {
		return "onTouchDown";
	}

	@SuppressWarnings("deprecation")
	public void doShow() {
		if (hookView != null) return;
		Context cont;
		int type;
		if (AccessibilitySvc.overlayEnabled && AccessibilitySvc.instance != null) {
			cont = AccessibilitySvc.instance;
			type = WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY;
		} else {
			cont = getContext();
			type = (GlobalVarManager.getVar("HOOK_TYPE").readInt() == 1)
					? WindowManager.LayoutParams.TYPE_PHONE : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
		}
		wm = (WindowManager) cont.getSystemService(Context.WINDOW_SERVICE);
		WindowManager.LayoutParams lParams = new WindowManager.LayoutParams(1, 1, type,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
					| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
				PixelFormat.TRANSPARENT);
		lParams.gravity = Gravity.LEFT | Gravity.TOP;
		hookView = new View(cont);
		hookView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getActionMasked();
				if (action == MotionEvent.ACTION_OUTSIDE || action == MotionEvent.ACTION_DOWN) {
					callEvent(getTouchEvent(), noArg);
				}
				return false;
			}
		});
		try {
			wm.addView(hookView, lParams);
		} catch (Exception e) {
			IntLog.add("!TouchHook: can`t add view: " + IntLog.getFirstExceptionShortInfo(e));
			hookView = null;
		}
	}

	public void doRemove() {
		if (hookView != null) {
			try { wm.removeView(hookView); } catch (Exception e) {}
			hookView = null;
		}
	}
}
