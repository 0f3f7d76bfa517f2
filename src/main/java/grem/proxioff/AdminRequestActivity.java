/*
 * Asks the user to activate DeviceAdminLock as a device administrator each time this activity
 * resumes, then passes the outcome to ProxiOff.instance and closes.
 */
package grem.proxioff;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

public class AdminRequestActivity extends Activity {
    public ComponentName device_admin_component;
    @Override
	protected void onResume() {
        super.onResume();
        device_admin_component = new ComponentName(this, DeviceAdminLock.class);// Launch the activity to have the user enable our admin.
        Intent intnt = new Intent(android.app.admin.DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intnt.putExtra(android.app.admin.DevicePolicyManager.EXTRA_DEVICE_ADMIN, device_admin_component);
        intnt.putExtra(android.app.admin.DevicePolicyManager.EXTRA_ADD_EXPLANATION, 
				getResources().getString(R.string.strAdmin_request));
        intnt.putExtra("force-locked", 3);
        // Request code 1 is not checked in onActivityResult, so any returned result is treated as
        // the admin answer.
        startActivityForResult(intnt, 1);
    }
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reports 1 when the user accepted (RESULT_OK) and 0 for any other result, including a
        // cancelled dialog.
        ProxiOff.instance.onAdminRequest(resultCode==android.app.Activity.RESULT_OK?1:0);
        finish();
    }
}
