/*
 * Runs real shell processes through Shell.run and checks the order of its callbacks. A successful
 * command gives open, one output callback per line, shellClose, then close; a command cut off by
 * the timeout gives open, shellClose, close with no output; a program that cannot start gives
 * openError then close. RecordingShell logs each callback into a list. The assertions run right
 * after run returns, so run must finish all callbacks before it returns.
 */
package grem.proxioff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {
	/** Records the callbacks in the order they come. */
	static class RecordingShell extends Shell {
		final List<String> calls = new ArrayList<>();

		@Override public void onOutput(String outStr) { calls.add("out:" + outStr); }
		@Override public void onShellOpen() { calls.add("open"); }
		@Override public void onShellOpenError() { calls.add("openError"); }
		@Override public void onShellClose() { calls.add("shellClose"); }
		@Override public void onClose() { calls.add("close"); }
	}

	private RecordingShell shell;

	@Before
	public void setUp() {
		shell = new RecordingShell();
		shell.setContext(RuntimeEnvironment.getApplication());
		shell.setId(1413);
		shell.init();
	}

	/**
	 * Takes the program, the timeout in milliseconds and the command, each wrapped in a Memory, in
	 * that order.
	 */
	private void run(String program, int timeoutMs, String command) {
		shell.run(new Memory().setValue(program), new Memory().setValue(timeoutMs), new Memory().setValue(command));
	}

	@Test
	public void runsCommandAndHandsOverEachOutputLine() {
		run("sh", 10000, "echo one; echo two");
		assertEquals(Arrays.asList("open", "out:one", "out:two", "shellClose", "close"), shell.calls);
	}

	@Test
	public void timeoutEndsShellThatDoesNotEnd() {
		long begin = System.currentTimeMillis();
		run("sh", 300, "sleep 30");
		// The command would sleep 30 s, yet run returns well within 10 s, so the 300 ms timeout
		// ends the process.
		assertTrue(System.currentTimeMillis() - begin < 10000);
		assertEquals(Arrays.asList("open", "shellClose", "close"), shell.calls);
	}

	@Test
	public void shellThatCannotStartReportsOpenError() {
		run("/no/such/shell", 1000, "id");
		// No shellClose is sent when the shell never opened, but close still is.
		assertEquals(Arrays.asList("openError", "close"), shell.calls);
	}
}
