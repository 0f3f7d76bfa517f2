/*
 * Checks that WakeUpActivity stays open while the default display is off and finishes soon after
 * the display turns on. newProcess clears static state before the test.
 */
package grem.proxioff;

import static grem.proxioff.TestSupport.idle;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Display;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;

@RunWith(RobolectricTestRunner.class)
public class WakeUpActivityTest {
	@Before
	public void setUp() {
		TestSupport.newProcess();
	}

	@Test
	public void finishesOnceTheScreenIsOn() {
		Display display = ShadowDisplay.getDefaultDisplay();
		shadowOf(display).setState(Display.STATE_OFF);
		WakeUpActivity wake = Robolectric.buildActivity(WakeUpActivity.class).setup().get();
		idle(1000);
		assertFalse("still waiting while the screen is off", wake.isFinishing());
		shadowOf(display).setState(Display.STATE_ON);
		// Only 40 ms of main-looper time pass before the check, so the activity has to notice the
		// display change within that time.
		idle(40);
		assertTrue(wake.isFinishing());
	}
}
