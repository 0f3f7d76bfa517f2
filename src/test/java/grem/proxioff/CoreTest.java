/*
 * Checks the shared helpers that components and screens use: string formatting and splitting,
 * event dispatch from a component to its owner by name and id, the size-bounded IntLog, and the
 * repeating MTimer. Every test starts from TestSupport.newProcess, since IntLog is used through
 * static methods and earlier tests could otherwise leave entries or settings behind.
 */
package grem.proxioff;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.ContextWrapper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The core classes that every component and screen rests on. */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {
	@Before
	public void setUp() {
		TestSupport.newProcess();
	}

	@Test
	public void formatStrPutsEachArgInPlaceOfItsNumber() {
		assertEquals("Off by Accel: LeftSide detected, start Off delay",
				Methods.formatStr("Off by Accel: %1 detected, start Off delay", "%", "LeftSide"));
		assertEquals("Distance: 5.0\nDelay: 300 ms",
				Methods.formatStr("%1: %2\n%3: %4 %5", "%", "Distance", "5.0", "Delay", "300", "ms"));
	}

	@Test
	public void splitStrSplitsIntoAtMostLimitParts() {
		assertArrayEquals(new String[] {"killPID", "123"}, Methods.splitStr("killPID#123", "#", 2));
		// With limit 2 only the first separator splits: "a#b#c" gives "a" and "b#c", and text with
		// no separator comes back as one element.
		assertArrayEquals(new String[] {"a", "b#c"}, Methods.splitStr("a#b#c", "#", 2));
		assertArrayEquals(new String[] {"reload"}, Methods.splitStr("reload", "#", 2));
	}

	public static class Owner extends ContextWrapper {
		Memory heard;

		public Owner() {
			super(RuntimeEnvironment.getApplication());
		}

		public void onPing_5(Memory data) {
			heard = data;
		}
	}

	@Test
	public void callEventReachesTheOwnersMethodForItsIdAndIsIgnoredWithoutOne() {
		Owner owner = new Owner();
		ICBase component = new ICBase();
		component.setContext(owner);
		component.setId(5);
		Memory data = new Memory().setValue(7);
		component.callEvent("onPing", data);
		assertSame(data, owner.heard);

		owner.heard = null;
		component.setId(6);
		component.callEvent("onPing", data);
		component.callEvent("onOther", data);
		assertEquals(null, owner.heard);
	}

	@Test
	public void intLogKeepsTheNewestEntriesInOrderWhenShrunk() {
		IntLog.setSize(150);
		for (int i = 1; i <= 5; i++) IntLog.add("line" + i);
		IntLog.setSize(3);
		String[] lines = IntLog.getStr().split("\n");
		assertEquals(3, lines.length);
		assertEquals(true, lines[0].endsWith("line3") && lines[1].endsWith("line4") && lines[2].endsWith("line5"));
	}

	static class Counter implements MTimer.IMTimer {
		int ticks, stops;

		@Override public void onTimer() { ticks++; }

		@Override public void onStop() { stops++; }
	}

	@Test
	public void timerTicksItsCountThenStops() {
		Counter counter = new Counter();
		new MTimer(counter).start(3, 100, true);
		TestSupport.idle(1000);
		assertEquals(3, counter.ticks);
		assertEquals(1, counter.stops);
	}

	@Test
	public void timerStopEndsItEarlyWithoutOnStop() {
		Counter counter = new Counter();
		MTimer timer = new MTimer(counter);
		timer.start(0, 100, true);
		TestSupport.idle(250);
		timer.stop();
		TestSupport.idle(1000);
		assertEquals(2, counter.ticks);
		assertEquals(0, counter.stops);
	}
}
