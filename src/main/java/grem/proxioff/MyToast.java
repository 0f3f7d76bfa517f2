/*
 * Shows an overlay window that cannot be touched, at the bottom centre of the screen. It holds a
 * semi-transparent grey box of HTML text and, when requested, a horizontal progress bar beneath
 * it. doShow creates the window lazily and must run before createProgress, which uses its layout
 * and margins. doRemove discards the window, so the next doShow builds a new one. Each action
 * reads its argument from the first Memory value.
 */
package grem.proxioff;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class MyToast extends ICBase {
	private LinearLayout lLayout;
	private TextView tv;
	private ProgressBar mProgress;
	private WindowManager wm;
	private WindowManager.LayoutParams lParams;
	private LinearLayout.LayoutParams txtlParams;
	private Context mCont;
	private int tvMarginAll; // All margins
	private int tvPaddingVert; // Inner vertical padding
	private int tvPaddingHor; // Inner horizontal padding
		
	private Handler mHandler;

	@Override
	public void init() {
		mCont = getContext();
		wm = (WindowManager) mCont.getSystemService(Context.WINDOW_SERVICE);

		// Runs 300 ms after doBringToFront. If the window still lacks focus, it is removed and
		// added again, with failures ignored. Otherwise the layout update applies the
		// not-focusable flag set back earlier.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Double measure and layout in case...
				if (!isFocus()) {
					try {
						wm.removeView(lLayout);
						wm.addView(lLayout, lParams);
					} catch (Exception e) { 
					}
				} else {
					wm.updateViewLayout(lLayout, lParams);					
				}					
			}
		};
	}

	private boolean isFocus() {
		return ((lLayout != null)
			&&	lLayout.isShown()
			&&	lLayout.hasWindowFocus());
	}
	
	private void createView() {
		if (lLayout == null) {
			lLayout = new LinearLayout(mCont);

			lParams = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
					WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
						| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
						| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
					PixelFormat.TRANSPARENT);
			lLayout.setOrientation(LinearLayout.VERTICAL);
			lParams.gravity = Gravity.BOTTOM | Gravity.CENTER;

			lLayout.setBackgroundColor(Color.TRANSPARENT);
			// If adding the system-error window fails, it is added again as a toast-type window.
			try {
				wm.addView(lLayout, lParams);			
			} catch (Exception e) { 
				lParams.type = WindowManager.LayoutParams.TYPE_TOAST;
				wm.addView(lLayout, lParams);
			}			
			
			tv = new TextView(mCont);
			tv.setBackgroundColor(0xC8808080);
			tv.setTextColor(Color.WHITE);
			tv.setGravity(Gravity.CENTER);

			
			txtlParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);				
					
			// margin = 30dp (30 * density + 0.5f)
			final float scale = mCont.getResources().getDisplayMetrics().density;
			// Example: at density 2.0, 30 dp becomes (int) 60.5 = 60 pixels, and the 10 and 20 dp
			// paddings become 20 and 40.
			tvMarginAll = (int) (30 * scale + 0.5f);
			tvPaddingVert = (int) (10 * scale + 0.5f);
			tvPaddingHor = (int) (20 * scale + 0.5f);
					
			tv.setPadding(tvPaddingHor, tvPaddingVert, tvPaddingHor, tvPaddingVert);
					
			txtlParams.setMargins(tvMarginAll, tvMarginAll, tvMarginAll, tvMarginAll);
						
			lLayout.addView(tv, txtlParams);
		}
	}

	public void createProgress(Memory... args) {
		if (mProgress == null) {
			mProgress = new ProgressBar(mCont.getApplicationContext(), null, android.R.attr.progressBarStyleHorizontal);
			mProgress.setIndeterminate(false);
			LinearLayout.LayoutParams proglParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// Try to use previous padding and margins...
			// top padding = 0
			mProgress.setPadding(tvPaddingHor, 0, tvPaddingHor, tvPaddingVert);
			// top margin = 0
			proglParams.setMargins(tvMarginAll, 0, tvMarginAll, tvMarginAll);
			// The text box's bottom margin drops to zero, so the bar, which has no top margin or
			// padding, joins it as one block.
			txtlParams.setMargins(tvMarginAll, tvMarginAll, tvMarginAll, 0);
			
			mProgress.setBackgroundColor(0xC8808080);
			
			lLayout.addView(mProgress, proglParams);
		}
		// Every call resets the maximum, even when the bar already exists.
		mProgress.setMax(args[0].readInt());		
	}
	
	public void doProgress(Memory... args) {
		// -1 switches the progress bar to indeterminate mode
		if (mProgress != null) {
			if (args[0].readInt() == -1) {
				mProgress.setIndeterminate(true);
			} else {
				mProgress.setIndeterminate(false);
				mProgress.setProgress(args[0].readInt());
			}
		}
	}
	
	public void doShow(Memory... args) {
		createView();
		// The text is parsed as HTML, so markup is rendered rather than shown as text.
		tv.setText(Html.fromHtml(args[0].readString()));
	}
	
	public void doBringToFront(Memory... args) {
		if (lLayout != null) {
			// The window becomes focusable for one layout update. The flag is then set back only
			// in lParams, and the delayed message applies it.
			lParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
			wm.updateViewLayout(lLayout, lParams);
			lParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
			mHandler.sendEmptyMessageDelayed(0, 300);
		}
	}
	
	public void doRemove(Memory... args) {
		if (lLayout != null) {
			// Pending bring-to-front messages are dropped so none acts on the removed window.
			mHandler.removeCallbacksAndMessages(null);
			try {
				wm.removeView(lLayout);
			} catch (Exception e) {}
			// With both views cleared, the next doShow and createProgress build a new window and a
			// new bar.
			lLayout = null;
			mProgress = null;
		}
	}
}
