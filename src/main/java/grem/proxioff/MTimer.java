/*
 * Runs a repeating or counted tick on the thread whose looper created the Handler, calling onTimer
 * once per interval and onStop after the last counted tick. start and stop only clear pending WORK
 * and queue a START or STOP message. The handler then posts WORK messages that carry the remaining
 * count in arg1 and the interval in arg2.
 */
package grem.proxioff;

import android.os.Handler;
import android.os.Message;

public class MTimer {
	private static final int START = 1;
	private static final int STOP = 2;
	private static final int WORK = 3;

	boolean enabled = false;
	boolean stopped = true;
	
	Message timer_msg;
	Message timer_start_msg;
	Message timer_stop_msg;
	public final Handler timer_handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case STOP:
				timer_handler.removeMessages(WORK);
				break;
			case START:
				timer_handler.removeMessages(WORK);
				timer_msg = Message.obtain(timer_handler, WORK, msg.arg1, msg.arg2);
				timer_handler.sendMessageDelayed(timer_msg, msg.arg2);
				enabled = true;
				break;
			case WORK:
				if (enabled) {
					mIMTimer.onTimer();
					// Checking enabled again lets onTimer call stop, which ends the cycle with no
					// further tick and no onStop.
					if (enabled) {
						// arg1 is the remaining tick count, values below 1 repeat forever
						if (msg.arg1 != 1) {
							if (msg.arg1 > 1) {
								msg.arg1--;
							}
							// The handled message is recycled after dispatch, so a copy is
							// scheduled instead. Example: a count of 3 gives ticks with arg1 3, 2
							// and 1, then onStop.
							timer_msg = Message.obtain(msg);
							timer_handler.sendMessageDelayed(timer_msg, msg.arg2);
						} else {
							stopped = true;
							mIMTimer.onStop();
						}
					}
				}
				break;
			default:
				super.handleMessage(msg);
			}

	    }
    };

    public interface IMTimer {
    	public void onTimer();
    	public void onStop();
    }
    
    IMTimer mIMTimer;
    public MTimer(IMTimer imtimer) {
    	mIMTimer = imtimer;
    }

    public void start(int _count, int _interval, boolean stopFirst) {
    	// A running timer restarts only when stopFirst is true; otherwise the call is ignored.
    	if (stopped || stopFirst) {
        	enabled = false;
        	stopped = false;
    		
    		timer_handler.removeMessages(WORK);
    		timer_start_msg = Message.obtain(timer_handler, START, _count, _interval);
    		timer_handler.sendMessageDelayed(timer_start_msg, 0);
    	}
    }
    
    public void stop() {
    	if (!stopped) {
    		enabled = false;
    		timer_handler.removeMessages(WORK);
    		timer_stop_msg = Message.obtain(timer_handler, STOP);
    		timer_handler.sendMessageDelayed(timer_stop_msg, 0);
    		stopped = true;
    	}
    }
}
