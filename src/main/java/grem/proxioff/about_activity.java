/*
 * Shows the about screen: the app version, author contact lines, a button that opens the log
 * screen, and Up navigation that finishes the activity. A hidden gesture on the menu item opens
 * the debug screen. Four taps on it, each made before tapTimer's listener resets the count,
 * trigger a short vibration and start debug_activity. tapCount is shared between the menu handler,
 * the timer listener and onResume, and each of these changes it.
 */
package grem.proxioff;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

public class about_activity extends ActionBarActivity {
    public ActionBar actionBar;
    public Button logButton;
    public TextView debugInfoView;
    public ScrollView scrollView;
    public TextView versionView, developerView, mailView, websiteView;
    /**
     * When tapTimer fires, the tap count goes back to zero, so slow taps never add up to four.
     */
    public MTimer.IMTimer tapTimerListener = new MTimer.IMTimer() {
	    public void onTimer() {
        	tapCount = 0;
        }	
		public void onStop() {}				
	};		
    public MTimer tapTimer;
    public int tapCount;
    public Vibrator vibrator;

    /**
     * Gives ": " followed by versionName, for example ": 1.2"; if the package lookup throws, it
     * gives ": " alone.
     */
    private String getVersion() {
	 	PackageInfo pi;
		String version = "";
		PackageManager thePackageManager = getPackageManager();
		try {
			pi = thePackageManager.getPackageInfo(getPackageName(), 0);
			version = pi.versionName;
		} catch (Exception e) {}	
		return ": "+version;
    }

	private void startLogScr() {
        // The intent has an empty action and names log_activity directly; the flags keep it out of
        // recents and mark it as not started by the user.
        Intent i = new Intent("", null, getApplicationContext(), log_activity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(i);
    }
	
	private void startDebugScr() {
        Intent i = new Intent("", null, getApplicationContext(), debug_activity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(i);
    }
	
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.about_activitylayout);
        scrollView = (ScrollView) findViewById(R.id.scrv4152);
        versionView = (TextView) findViewById(R.id.tv4153);
		developerView = (TextView) findViewById(R.id.tv4155);
		mailView = (TextView) findViewById(R.id.tv4156);
		websiteView = (TextView) findViewById(R.id.tv4528);
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		logButton = (Button) findViewById(R.id.btn4594);
        logButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        startLogScr();
                    }
                } );
        debugInfoView = (TextView) findViewById(R.id.dv4595);
        // tapTimer is started again on every tap of the menu item, so it measures the time since
        // the most recent tap.
        tapTimer = new MTimer(tapTimerListener);
        vibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
		
	// Each label is a string resource followed by ": " and a value; the version line gets its
	// value from getVersion.
	actionBar.setSubtitle(getResources().getString(R.string.titAbout));
	versionView.setText(getResources().getString(R.string.strVersion).concat(getVersion()));
	developerView.setText(getResources().getString(R.string.strDev).concat(": AppAuthor"));
	mailView.setText(getResources().getString(R.string.strMail).concat(": author@mail.example"));
	websiteView.setText(getResources().getString(R.string.strWeb).concat(": forum.example/index.php?showtopic=1"));

	}

    @Override public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu4616, menu);
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu4616item0), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
          case android.R.id.home:
            finish();
            break;

          // Example: three taps leave tapCount at 3, and a fourth tap before the timer fires
          // reaches 4, stops the timer, resets the count, vibrates for 50 ms and opens
          // debug_activity.
          case R.id.menu4616item0: // four quick taps open the debug screen
            tapCount++;
            if(tapCount >= 4) {
                tapTimer.stop();
                tapCount = 0;
                try {
                    // The vibration is wrapped in a catch, so a failure here does not stop the
                    // debug screen from opening.
                    vibrator.vibrate(50);
                } catch (Exception ex) {}
                startDebugScr();
            }
            // This call also runs after the fourth tap, so the timer starts again even though the
            // count is already back at 0.
            tapTimer.start(1, 1000, true);
            break;
            
        default:
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override protected void onResume() {
        super.onResume();
        // Clears taps left over from earlier, such as on return from the debug screen, so the
        // count starts fresh.
        tapCount = 0;
    }
	
}
