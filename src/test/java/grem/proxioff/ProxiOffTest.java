/*
 * Drives the ProxiOff launcher activity the way a user does: clicks, seek bar drags, dialog
 * buttons, the device-admin request and back presses. Tests check what lands in the "data"
 * preferences, which commands go to MainService, and which receivers get enabled or disabled. Most
 * tests begin with open() or start(), which let the startup timer fire and answer the permission
 * request. services() drains the started-service queue, so each check sees only the commands sent
 * since the previous drain.
 */
package grem.proxioff;

import static grem.proxioff.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

/** The launcher screen, driven as a user drives it. */
@RunWith(RobolectricTestRunner.class)
public class ProxiOffTest {
	private static final int ENABLED = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
	private static final int DISABLED = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;

	private Application app;
	private ActivityController<ProxiOff> controller;
	private ProxiOff screen;

	@Before
	public void setUp() {
		TestSupport.newProcess();
		app = RuntimeEnvironment.getApplication();
	}

	// --- helpers ---

	/** Launches the screen and lets the startup timer fire (writes enabled, permissions asked). */
	private void open(Intent intent) {
		controller = Robolectric.buildActivity(ProxiOff.class, intent).setup();
		screen = controller.get();
		idle(200);
	}

	/** open, then the user answers the permission request: the screen runs chkStart. */
	private void start() {
		open(null);
		// Answering request 1 with empty results is enough for the screen to run chkStart;
		// draining services afterwards keeps startup commands out of the test's own checks.
		screen.onRequestPermissionsResult(1, new String[0], new int[0]);
		idle(10);
		services();
	}

	/** Starts with the service switched on earlier (autostart stored, admin granted). */
	private void startWithServiceOn() {
		// The stored autostart and an active admin make the toggle come up checked, which the
		// assert confirms.
		data().edit().putInt("autostart", 1).commit();
		grantAdmin();
		start();
		assertTrue(this.<CompoundButton>view(R.id.tbtn3490).isChecked());
	}

	/** Actions of the commands sent to MainService since the last call. */
	private List<String> services() {
		List<String> actions = new ArrayList<>();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) actions.add(intent.getAction());
		return actions;
	}

	private SharedPreferences data() {
		return app.getSharedPreferences("data", Context.MODE_PRIVATE);
	}

	private void grantAdmin() {
		DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
		shadowOf(dpm).setActiveAdmin(new ComponentName(app, DeviceAdminLock.class));
	}

	/** Plays AdminRequestActivity from the intent the screen started; the user grants admin. */
	private void answerAdminRequest(Intent adminRequest) {
		assertEquals(AdminRequestActivity.class.getName(), adminRequest.getComponent().getClassName());
		// The request activity must ask for ACTION_ADD_DEVICE_ADMIN, and admin is granted before
		// the OK result arrives, so the screen sees an active admin when it handles the answer.
		Activity request = Robolectric.buildActivity(AdminRequestActivity.class, adminRequest).setup().get();
		IntentForResult ask = shadowOf(request).getNextStartedActivityForResult();
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.intent.getAction());
		grantAdmin();
		shadowOf(request).receiveResult(ask.intent, Activity.RESULT_OK, null);
	}

	private int state(Class<?> component) {
		return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, component));
	}

	@SuppressWarnings("unchecked")
	private <T extends View> T view(int id) {
		return (T) screen.findViewById(id);
	}

	/** The user drags a seek bar to progress p. */
	private void drag(int id, int p) {
		SeekBar bar = view(id);
		// setProgress alone reports fromUser false, so the listener is called by hand with true
		// after the bar is moved.
		bar.setProgress(p);
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, p, true);
	}

	private void assertVisibility(int visibility, int... ids) {
		for (int id : ids) assertEquals("view " + screen.getResources().getResourceEntryName(id), visibility, view(id).getVisibility());
	}

	private String latestDialogMessage() {
		// String.valueOf turns a missing message into "null" instead of throwing.
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	// --- tests ---

	@Test
	public void toggleOnStartsServiceAndEnablesReceiversOnceAdminRequestIsAnswered() {
		start();
		view(R.id.tbtn3490).performClick();
		// Without admin, the toggle stores autostart 1 but sends no command until the request is
		// answered.
		assertEquals(1, data().getInt("autostart", 0));
		assertEquals(Collections.emptyList(), services());

		answerAdminRequest(shadowOf(app).getNextStartedActivity());

		assertEquals(Arrays.asList("start"), services());
		assertEquals(ENABLED, state(BootReceiver.class));
		assertEquals(ENABLED, state(CommandReceiver.class));
	}

	@Test
	public void toggleOffStopsServiceAndDisablesBootReceiver() {
		grantAdmin();
		start();
		view(R.id.tbtn3490).performClick();
		// With admin granted before start, the first click starts the service and enables
		// BootReceiver at once.
		assertEquals(Arrays.asList("start"), services());
		assertEquals(ENABLED, state(BootReceiver.class));

		view(R.id.tbtn3490).performClick();

		assertEquals(0, data().getInt("autostart", 1));
		assertEquals(Arrays.asList("stop"), services());
		assertEquals(DISABLED, state(BootReceiver.class));
	}

	@Test
	public void optionChangesAreSavedAndPushedWithReload() {
		startWithServiceOn();
		view(R.id.chk3853).performClick(); // screen off by proximity
		// Dragging to 5 stores proxiOffDelay 5, and after 600 ms one reload reaches the service.
		drag(R.id.sbar3873, 5); // its delay

		assertEquals(1, data().getInt("OffProxi", 0));
		assertEquals(5, data().getInt("proxiOffDelay", 0));
		idle(600);
		assertEquals(Arrays.asList("reload"), services());
	}

	@Test
	public void optionChangesBeforeStartupTimerAreNeitherSavedNorPushed() {
		startWithServiceOn();
		// After pause and resume the startup timer runs again, and changes made before it fires
		// are dropped: OffProxi stays 0, and proxiOffDelay keeps the 1 already stored.
		controller.pause().resume(); // the user comes back: settings reload, startup timer restarts
		view(R.id.chk3853).performClick();
		drag(R.id.sbar3873, 5);
		idle(600);

		assertEquals(0, data().getInt("OffProxi", -1));
		assertEquals(1, data().getInt("proxiOffDelay", -1));
		assertEquals(Collections.emptyList(), services());
	}

	@Test
	public void proximityOnBoxShowsItsDelayUnlessDoubleTap() {
		open(null);
		// The four views of the proximity-on delay row, shown only while the box is ticked and
		// double tap is not.
		int[] delay = {R.id.tv3908, R.id.sbar3911, R.id.tv3914, R.id.tv3926};
		view(R.id.chk3944).performClick();
		assertVisibility(View.VISIBLE, delay);
		assertVisibility(View.VISIBLE, R.id.chk3889, R.id.img3961);

		view(R.id.chk3889).performClick(); // double tap
		assertVisibility(View.GONE, delay);

		// Unticking the proximity-on box also hides the double-tap box and its image.
		view(R.id.chk3944).performClick();
		assertVisibility(View.GONE, R.id.chk3889, R.id.img3961);
	}

	@Test
	public void longPressShowsHint() {
		open(null);
		assertTrue(view(R.id.chk3944).performLongClick());
		assertEquals(screen.getString(R.string.hintProxiOn), latestDialogMessage());
	}

	@Test
	public void tableAnglePickerResultIsStoredAndShownInDegrees() {
		open(null);
		view(R.id.chk3521).performClick(); // table-off shows the angle row
		view(R.id.img3642).performClick();
		IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(angel_activity.class.getName(), pick.intent.getComponent().getClassName());
		// The angle picker is started for result with request code 1.
		assertEquals(1, pick.requestCode);

		// Worked values from this test: the picker returns g = 4.9, which is stored as is, and the
		// screen shows "30".
		shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("g", 4.9f));

		assertEquals(4.9f, data().getFloat("tableAngelThreshold", 0), 0f);
		assertEquals("30", this.<TextView>view(R.id.tv3640).getText().toString());
	}

	@Test
	public void accessibilityBoxAsksAndCancelUnchecksIt() {
		open(null);
		CheckBox box = view(R.id.chk3697);
		box.performClick();
		assertEquals(screen.getString(R.string.dlgAccessibilityServiceOn_message), latestDialogMessage());

		// The negative button cancels, and after a short idle the box must be unticked again.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle(10);

		assertFalse(box.isChecked());
	}

	@Test
	public void aboutEntryOpensAboutScreen() {
		open(null);
		ListView list = view(R.id.mlv1);
		// Item 0 of the menu list is the About entry.
		assertEquals(screen.getString(R.string.strAbout), list.getAdapter().getItem(0));

		shadowOf(list).performItemClick(0);

		Intent about = shadowOf(app).getNextStartedActivity();
		assertEquals(about_activity.class.getName(), about.getComponent().getClassName());
	}

	@Test
	public void problemExtraShowsHintAndUnchecksSideCheck() {
		data().edit().putInt("SideDntOn", 1).commit();
		// The problem extra OffScrAccelStop shows its hint, unticks chk3749 and stores SideDntOn
		// as 0.
		open(new Intent(app, ProxiOff.class).putExtra("problem", "OffScrAccelStop"));

		assertEquals(screen.getString(R.string.strErrOffScrAccelStop), latestDialogMessage());
		assertFalse(this.<CheckBox>view(R.id.chk3749).isChecked());
		assertEquals(0, data().getInt("SideDntOn", 1));
	}

	@Test
	public void backEndsProcessOnlyWhenNoAdminRequestIsPending() {
		start();
		view(R.id.tbtn3490).performClick(); // admin request pending
		Intent adminRequest = shadowOf(app).getNextStartedActivity();
		TestSupport.blockExit();
		try {
			// While the admin request is pending, back must not end the process; once it is
			// answered, back must throw ExitCalled.
			screen.onBackPressed();
			answerAdminRequest(adminRequest);
			try {
				screen.onBackPressed();
				fail("back did not end the process");
			} catch (TestSupport.ExitCalled expected) {
			}
		} finally {
			TestSupport.allowExit();
		}
	}
}
