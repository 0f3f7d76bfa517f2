package grem.proxioff;

import android.app.admin.DeviceAdminReceiver;

/** The device admin that lets WLFuncs.doOff lock the screen (policy force-lock). */
public class DeviceAdminLock extends DeviceAdminReceiver {
}
