/*
 * Shows and removes the overlay components TouchHook, TouchHook2, DimView and
 * ScrOffByUserActivityTimeout on a recording owner, then inspects the windows the shadow window
 * manager holds: their type, flags, size and timeout, and how they react to touches. Owner handler
 * names end in each component's id, so a touch or a failed addView shows up as a named entry in
 * owner.events. The owner can also wrap the window manager so that adding a window fails.
 */
package grem.proxioff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** TouchHook, TouchHook2 and DimView: the windows they put up and what those windows do. */
@RunWith(RobolectricTestRunner.class)
public class OverlayTest {
	public static class Owner extends ContextWrapper {
		final List<String> events = new ArrayList<>();
		/** Makes the window manager refuse new windows, as without the overlay permission. */
		boolean refuseWindows;

		public Owner() {
			super(RuntimeEnvironment.getApplication());
		}

		public void onTouchDown_710(Memory m) { events.add("touchDown"); }
		public void onTouch_868(Memory m) { events.add("touch"); }
		public void onError_1408(Memory m) { events.add("error"); }

		@Override
		public Object getSystemService(String name) {
			// Only the window service is wrapped, and only while refuseWindows is set; then
			// addView throws BadTokenException and every other call goes to the real window
			// manager.
			Object service = super.getSystemService(name);
			if (!refuseWindows || !WINDOW_SERVICE.equals(name)) return service;
			return Proxy.newProxyInstance(WindowManager.class.getClassLoader(), new Class<?>[] {WindowManager.class}, (proxy, method, args) -> {
				if (method.getName().equals("addView")) throw new WindowManager.BadTokenException("permission denied");
				return method.invoke(service, args);
			});
		}
	}

	private Owner owner;

	@Before
	public void setUp() {
		TestSupport.newProcess();
		owner = new Owner();
		// Each test starts with HOOK_TYPE 0, and
		// hookWindowTypeFollowsHookTypeAndWatchesOutsideTouches switches it to 1 partway through.
		GlobalVarManager.addVar("HOOK_TYPE", new Memory().setValue(0));
	}

	private <T extends ICBase> T component(T c, int id) {
		c.setContext(owner);
		c.setId(id);
		c.init();
		return c;
	}

	private static List<View> windows() {
		return ((ShadowWindowManagerImpl) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE))).getViews();
	}

	private static LayoutParams params(View view) {
		return (LayoutParams) view.getLayoutParams();
	}

	private static boolean touch(View view, int action) {
		// The event lands at 500, 500 with the given action; the result is whether the view
		// handled it.
		return view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 500, 500, 0));
	}

	@Test
	public void hookWindowTypeFollowsHookTypeAndWatchesOutsideTouches() {
		TouchHook hook = component(new TouchHook(), 710);
		hook.doShow();
		assertEquals(1, windows().size());
		assertEquals(LayoutParams.TYPE_SYSTEM_ERROR, params(windows().get(0)).type);
		assertTrue((params(windows().get(0)).flags & LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH) != 0);
		hook.doRemove();

		GlobalVarManager.addVar("HOOK_TYPE", new Memory().setValue(1));
		hook.doShow();
		assertEquals(1, windows().size());
		assertEquals(LayoutParams.TYPE_PHONE, params(windows().get(0)).type);
		assertTrue((params(windows().get(0)).flags & LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH) != 0);
	}

	@Test
	public void outsideTouchFiresEachHooksEventAndRemoveIsSafeTwice() {
		TouchHook hook = component(new TouchHook(), 710);
		TouchHook2 hook2 = component(new TouchHook2(), 868);
		hook.doShow();
		// Window indexes follow the order of doShow calls: the first hook's window is 0 and the
		// second's is 1.
		touch(windows().get(0), MotionEvent.ACTION_OUTSIDE);
		hook2.doShow();
		touch(windows().get(1), MotionEvent.ACTION_OUTSIDE);
		assertEquals(Arrays.asList("touchDown", "touch"), owner.events);

		hook.doRemove();
		// A second doRemove on an already removed hook must not throw.
		hook.doRemove();
		hook2.doRemove();
		hook2.doRemove();
		assertTrue(windows().isEmpty());
	}

	@Test
	public void dimViewShowsOneWindowThatTakesTouches() {
		DimView dim = component(new DimView(), 1407);
		dim.doShow();
		// Showing twice must still leave one window, not two.
		dim.doShow();
		assertEquals(1, windows().size());
		View view = windows().get(0);
		assertEquals(WindowManager.LayoutParams.MATCH_PARENT, params(view).width);
		assertEquals(WindowManager.LayoutParams.MATCH_PARENT, params(view).height);
		// The full-screen dim window must report the touch as handled.
		assertTrue(touch(view, MotionEvent.ACTION_DOWN));

		dim.doRemove();
		assertTrue(windows().isEmpty());
	}

	@Test
	public void dimViewShowOffPutsUpUserActivityTimeoutWindow() {
		DimView dim = component(new DimView(), 1407);
		dim.doShowOff();
		assertEquals(1, windows().size());
		LayoutParams lp = params(windows().get(0));
		// The window has a zero user-activity timeout and shows over the lock screen.
		assertEquals(0L, lp.userActivityTimeout);
		assertTrue((lp.flags & LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);

		dim.doRemove();
		assertTrue(windows().isEmpty());
	}

	@Test
	public void refusedUserActivityTimeoutWindowFiresOnError() {
		owner.refuseWindows = true;
		// Id 1408 matches onError_1408, so the refused addView must show up as a single "error"
		// event.
		ScrOffByUserActivityTimeout view = component(new ScrOffByUserActivityTimeout(), 1408);
		view.doShow();
		assertEquals(Arrays.asList("error"), owner.events);
	}
}
