/*
 * Robolectric tests that build the about and log activities, click their views or menu entries,
 * and move the looper clock with idle. They then check the shown text, the next started activity,
 * the clipboard or the share intent. The log tests read the view through log_activity.logEdit and
 * compare it with IntLog, so each test starts from TestSupport.newProcess before it adds any
 * lines.
 */
package grem.proxioff;

import static grem.proxioff.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The about screen and the log screen it opens. */
@RunWith(RobolectricTestRunner.class)
public class AboutLogScreensTest {
	/**
	 * The test application; the clipboard test reads its clipboard service and the send test reads
	 * the activities it starts.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// Runs before each test, ahead of any activity being built or any line being added to
		// IntLog.
		TestSupport.newProcess();
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String startedClass(Intent i) {
		// Gives null when nothing was started, so assertNull and assertEquals can take the result
		// directly.
		return i == null ? null : i.getComponent().getClassName();
	}

	// ---- about_activity ----

	@Test
	public void aboutShowsVersionDeveloperMailAndWeb() {
		// setup() runs create, start and resume, so the text views are filled before they are
		// read.
		about_activity about = Robolectric.buildActivity(about_activity.class).setup().get();
		assertEquals("Version: 1.0", text(about, R.id.tv4153));
		assertEquals("Developer: AppAuthor", text(about, R.id.tv4155));
		assertEquals("Mail: author@mail.example", text(about, R.id.tv4156));
		assertEquals("Web: forum.example/index.php?showtopic=1", text(about, R.id.tv4528));
	}

	@Test
	public void logButtonOpensLogScreen() {
		about_activity about = Robolectric.buildActivity(about_activity.class).setup().get();
		// The shadow records the intent instead of launching it, so the test only checks which
		// class it names.
		about.findViewById(R.id.btn4594).performClick();
		assertEquals(log_activity.class.getName(), startedClass(shadowOf(about).getNextStartedActivity()));
	}

	@Test
	public void onlyFourQuickMenuTapsOpenDebugScreen() {
		// Three taps 300 ms apart open nothing. After 1100 ms of quiet the count starts again, so
		// three more taps still open nothing, and the fourth tap of that run opens debug_activity.
		about_activity about = Robolectric.buildActivity(about_activity.class).setup().get();
		for (int i = 0; i < 3; i++) {
			shadowOf(about).clickMenuItem(R.id.menu4616item0);
			idle(300);
		}
		assertNull(shadowOf(about).getNextStartedActivity());
		idle(1100); // the tap timer runs out and the count starts again
		for (int i = 0; i < 3; i++) {
			shadowOf(about).clickMenuItem(R.id.menu4616item0);
			idle(300);
		}
		assertNull(shadowOf(about).getNextStartedActivity());
		shadowOf(about).clickMenuItem(R.id.menu4616item0);
		assertEquals(debug_activity.class.getName(), startedClass(shadowOf(about).getNextStartedActivity()));
	}

	// ---- log_activity ----

	private log_activity openLog() {
		log_activity log = Robolectric.buildActivity(log_activity.class).setup().get();
		// Gives the screen 500 ms of looper time to fill its view before the test reads it.
		idle(500);
		return log;
	}

	private static String shown(log_activity log) {
		return log.logEdit.getText().toString();
	}

	/** Opens the log menu and picks the entry at index (clear, copy, send). */
	private static void choose(log_activity log, int index) {
		log.findViewById(R.id.btn4558).performClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(menu.isShowing());
		// clickOnItem picks by position, so the menu order must stay clear, copy, send.
		shadowOf(menu).clickOnItem(index);
	}

	@Test
	public void newLogLinesAppearInTheView() {
		log_activity log = openLog();
		IntLog.add("first line");
		// A line added after the screen is open shows within 200 ms of looper time, and earlier
		// lines stay in the view.
		idle(200);
		assertTrue(shown(log), shown(log).contains("first line"));
		IntLog.add("second line");
		idle(200);
		assertTrue(shown(log), shown(log).contains("first line") && shown(log).contains("second line"));
	}

	@Test
	public void pauseStopsUpdatesUntilResumed() {
		log_activity log = openLog();
		// The first click on the toggle pauses updates; the second resumes them, and the line
		// added in between then appears.
		log.findViewById(R.id.tbtn4551).performClick();
		IntLog.add("while paused");
		idle(1000);
		assertFalse(shown(log).contains("while paused"));
		log.findViewById(R.id.tbtn4551).performClick();
		idle(200);
		assertTrue(shown(log).contains("while paused"));
	}

	@Test
	public void pauseRightAfterOpeningStopsUpdates() {
		// Pausing the activity itself, not pressing the toggle, must also stop updates.
		log_activity log = Robolectric.buildActivity(log_activity.class).setup().pause().get();
		IntLog.add("while in background");
		idle(1000);
		assertFalse(shown(log).contains("while in background"));
	}

	@Test
	public void clearEmptiesLogAndView() {
		IntLog.add("old line");
		log_activity log = openLog();
		assertTrue(shown(log).contains("old line"));
		// Index 0 empties both the view and IntLog itself.
		choose(log, 0);
		assertEquals("", shown(log));
		assertEquals("", IntLog.getStr());
	}

	@Test
	public void copyPutsLogOnClipboard() {
		IntLog.add("copy me");
		log_activity log = openLog();
		choose(log, 1);
		ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		// The clipboard must hold exactly IntLog's text, not just the part that is shown.
		assertEquals(IntLog.getStr(), clip.getText().toString());
		assertTrue(clip.getText().toString().contains("copy me"));
	}

	@Test
	public void sendSharesLogText() {
		IntLog.add("send me");
		log_activity log = openLog();
		choose(log, 2);
		Intent send = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		String body = send.getStringExtra(Intent.EXTRA_TEXT);
		// The body may have text in front, but it must end with the whole log.
		assertTrue(body, body.endsWith(IntLog.getStr()) && body.contains("send me"));
	}
}
