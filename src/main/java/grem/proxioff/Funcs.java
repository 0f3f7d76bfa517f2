/*
 * Static helpers that report, and send the user to grant, special Android permissions and
 * settings, plus a few layout, display and audio utilities. Most checks return small int codes
 * rather than booleans: 1 means yes, 0 means no, and 2 usually means the API could not be reached
 * by reflection. Each check is paired with a chkCanRequest method, which tests whether any
 * activity resolves the settings intent, and a request method, which opens that screen. Reflected
 * classes and methods are cached in static fields on first use, so later calls reuse them without
 * synchronization.
 */
package grem.proxioff;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.Button;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

public class Funcs {
    /**
     * Side indexes in the same left, top, right, bottom order used by getCompoundDrawables and
     * setCompoundDrawables, so they can index that array directly.
     */
    private final static int LEFT   = 0;
    private final static int TOP    = 1;
    private final static int RIGHT  = 2;
    private final static int BOTTOM = 3;

    /**
     * Reflection cache for the app-ops check, filled by chkInitOpPerm; appOpsManager staying null
     * makes every later call retry the lookup.
     */
    private static Class clzzAppOpsManager = null;
    private static Object appOpsManager = null;
    private static Method noteOp = null;
    /**
     * Cached Activity.requestPermissions(String[], int), set by chkCanRequestPermissions and null
     * until it succeeds.
     */
    public static Method requestPermissions=null;


    //============== System API helper =================================================


    //--- SYS APP ---
    public static int chkSysApp(Context ctx){
        // Classifies the app by return code: 0 not a system app, 1 privileged system, 2
        // non-privileged system, 3 privileged updated system, 4 non-privileged updated system, 5
        // reflection failed.
        ApplicationInfo appInfo = ctx.getApplicationContext().getApplicationInfo();
        boolean flgUpdatedSys = ((appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0);
        boolean flgSys = ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
        if( flgSys | flgUpdatedSys) {
            try {
                // Loads the runtime class of the ApplicationInfo instance so the hidden privilege
                // constants can be found by reflection.
                Class clzzApplicationInfo = Class.forName(appInfo.getClass().getName());
                Field fldFlag;
                try {
                    fldFlag = clzzApplicationInfo.getDeclaredField("FLAG_PRIVILEGED");
                    fldFlag.setAccessible(true);
                    // The constant is static, so the object passed to getInt is ignored and only
                    // the class value is read.
                    int prvdPermFlag = fldFlag.getInt(clzzApplicationInfo);
                    // Example: an updated system app whose flags contain the privileged bit
                    // returns 3; without that bit it returns 4.
                    return ((appInfo.flags & prvdPermFlag) != 0) ? (flgUpdatedSys ? 3 : 1) :
                            (flgUpdatedSys ? 4 : 2);
                } catch (NoSuchFieldException eFlg) {
                    try {
                        // Fallback when FLAG_PRIVILEGED is absent: the privileged bit is then
                        // looked up in the separate privateFlags field of the instance.
                        fldFlag = clzzApplicationInfo.getDeclaredField("PRIVATE_FLAG_PRIVILEGED");
                        fldFlag.setAccessible(true);
                        int prvdPermFlag = fldFlag.getInt(clzzApplicationInfo);
                        Field fldPriv = clzzApplicationInfo.getDeclaredField("privateFlags");
                        fldPriv.setAccessible(true);
                        int privateFlags = fldPriv.getInt(appInfo);
                        if ((privateFlags & prvdPermFlag) == 0) return (flgUpdatedSys ? 4 : 2);
                    } catch (NoSuchFieldException ePrFlg) {
                        // no privileged flag known: treated as privileged
                    }
                    // Reached when the private flag is set or when neither privilege constant
                    // exists.
                    return (flgUpdatedSys ? 3 : 1);
                }
            } catch (Exception e) {
                return 5;
            }
        }
        return 0;
    }


    //--- "package:" URI for settings intents ---
    private static String getPkgScheme(Context ctx, String pkg){
        // A null pkg falls back to this app's own package, so callers can pass null to target
        // themselves.
        return "package:"+( pkg == null ? ctx.getApplicationContext().getPackageName() : pkg);
    }


    //--- Permissions? ---
    public static int chkPerm(Context ctx, String perm){
        // checkCallingOrSelfPermission also grants when the calling process of an IPC holds the
        // permission; the result is 1 if granted, otherwise 0.
        return (ctx.checkCallingOrSelfPermission(perm) == PackageManager.PERMISSION_GRANTED) ? 1 : 0;
    }


    //Lazy init of AppOpsManager and its noteOp method via reflection
    private static void chkInitOpPerm(Context ctx){
        // Only retries the lookup while appOpsManager is null, so a failure at any step leaves the
        // cache unset and the next call tries again.
        if (appOpsManager == null) {
            try {
                clzzAppOpsManager = Class.forName("android.app.AppOpsManager");
                noteOp = clzzAppOpsManager.getMethod("noteOp", int.class);
                appOpsManager = ctx.getApplicationContext().getSystemService(Context.APP_OPS_SERVICE);
            } catch (Exception ex) { appOpsManager = null; }
        }
    }
    /**
     * Two-level check: the plain permission sPermName must be granted first, then the app-op named
     * by the AppOpsManager constant fldOpPermName is consulted; returns 1 when allowed and 0 when
     * not.
     */
    public static int chkOpPermission(Context ctx, String fldOpPermName, String sPermName) {
        if (chkPerm(ctx,sPermName) == 0) return 0;
        chkInitOpPerm(ctx);
        if( appOpsManager != null ){
            int opPerm=2;
            try {
                // Reads the op code from a static int constant whose name is given as a string; an
                // unknown name ends the check with 1, trusting the plain permission alone.
                opPerm = clzzAppOpsManager.getField(fldOpPermName).getInt(clzzAppOpsManager);
            } catch (Exception ex) {return 1;}  //`we have sPermName` permission
            int prm=2;
            try {
                // If the invoke fails prm keeps its initial 2, which the mapping below turns into
                // 0.
                prm = (int) noteOp.invoke(appOpsManager, opPerm);
            } catch (Exception ex) {}
            // Mapping by mode: MODE_ALLOWED 0 gives 1, MODE_IGNORED 1 and MODE_ERRORED 2 give 0,
            // MODE_DEFAULT 3 gives 1 because the plain permission then decides.
            if(prm != AppOpsManager.MODE_DEFAULT) prm = ((prm > 0) ? 0 : 1); //1 - we have
            else prm=1; //sPermName - enough
            return prm;
        }
        return 1; //`we have sPermName` permission
    }



    //--- Request permissions runtime ---
    public static int canRequestPermissions=-1;    //-1 need check
    /**
     * Tri-state cache: -1 not yet checked, 1 when Activity.requestPermissions exists, 0 when it
     * does not; the lookup runs only once.
     */
    public static int chkCanRequestPermissions() {
        if( canRequestPermissions == -1 ) {
            try {
                Class clzzActivity = Class.forName("android.app.Activity");
                requestPermissions = clzzActivity.getMethod("requestPermissions",
                                                String[].class, int.class);
                canRequestPermissions = 1;
            } catch (Exception ex) { canRequestPermissions = 0;}
        }
        return canRequestPermissions;
    }
    /**
     * Returns 1 once the request has been issued, not when it is granted; the result arrives in
     * the activity's permission callback under requestCode.
     */
    public static int requestRuntimePermissions(Context ctx, String[] perm, int requestCode){
        if( chkCanRequestPermissions() == 1 ){
            try {
                // ctx must be an Activity; a cast failure is caught like any invoke failure and
                // the method returns 0.
                requestPermissions.invoke((Activity) ctx, perm, requestCode);
                return 1;
            } catch (Exception ex) { }
        }
        return 0;
    }



    //--- Request Notification permitions ---
    public static int chkNotificationAccess(Context ctx){
        // Returns 2 when the media session classes are missing, 1 when this package appears in the
        // enabled notification listener setting, otherwise 0.
        int res=0;
        try{ Class.forName("android.media.session.MediaSessionManager");
             Class.forName("android.media.session.MediaController"); }
        catch (ClassNotFoundException ex){res=2;}
        if(res!=2) {
            try {
                String strNL = Settings.Secure.getString(ctx.getContentResolver(),
                        "enabled_notification_listeners");
                // Substring match of the package name against the whole setting string, which
                // holds the enabled listener components; any read failure leaves res at 0.
                res = ((strNL != null) && (strNL.length() > 0) && (strNL.contains(ctx.getApplicationContext().getPackageName()))) ? 1 : 0;
            } catch (Exception ex) { }
        }
        return res;
    }


    /**
     * 1 when at least one activity on the device handles the notification listener settings
     * intent, so the request method below can be started.
     */
    public static int chkCanRequestNotificationAccess(Context ctx){
        Intent i = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
        List<ResolveInfo> ril = ctx.getPackageManager().queryIntentActivities(i, 0);
        return ( ril != null && ril.size() != 0 ) ? 1 : 0;
    }


    public static void requestNotificationAccess(Context ctx, int reqResult) {
        Intent i = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
        // NO_HISTORY and EXCLUDE_FROM_RECENTS keep the settings screen out of the back stack and
        // the recents list once the user leaves it.
        i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        // -1 means no result is wanted; any other value is used as the request code and requires
        // ctx to be an Activity, since the cast is unchecked.
        if( reqResult == -1 ) {
            ctx.startActivity(i);
        } else  ((Activity)ctx).startActivityForResult(i,reqResult);
    }


    //--- Draw overlays permition ---
    public static int chkCanDrawOverlays(Context ctx){
        int res=0;
        try{
            // Settings.canDrawOverlays is looked up by reflection, so a platform without it, or
            // any invoke failure, yields 2 instead of throwing.
            Method fln = Class.forName("android.provider.Settings")
                              .getMethod("canDrawOverlays", Context.class);
            Boolean flg = (Boolean)fln.invoke(null,ctx);
            res = (flg) ? 1 : 0;
        } catch (Exception ex){res=2;}
        return res;
    }


    /**
     * Builds the same package-scoped overlay intent as requestDrawOverleys and returns 1 if any
     * activity resolves it.
     */
    public static int chkCanRequestDrawOverleys(Context ctx, String pkgName) {
        Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                              Uri.parse(getPkgScheme(ctx, pkgName) ));
        List<ResolveInfo> ril = ctx.getPackageManager().queryIntentActivities(i, 0);
        return ( ril != null && ril.size() != 0 ) ? 1 : 0;
    }


    /**
     * Opens the overlay permission screen for pkgName, or for this app when it is null; reqResult
     * follows the same -1 rule as the other request methods.
     */
    public static void requestDrawOverleys(Context ctx, String pkgName, int reqResult){
        Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                              Uri.parse(getPkgScheme(ctx, pkgName) ));
        i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        if( reqResult == -1 ) {
            ctx.startActivity(i);
        } else  ((Activity)ctx).startActivityForResult(i,reqResult);
    }


    //--- ChangeSystemSettings permitition ---
    public static int chkCanWriteSettings(Context ctx){
        int res=0;
        try{
            // Settings$System is the binary name of the nested System class; canWrite missing or
            // failing yields 2.
            Method fln = Class.forName("android.provider.Settings$System")
                              .getMethod("canWrite", Context.class);
            Boolean flg = (Boolean) fln.invoke(null,ctx);
            res = (flg) ? 1 : 0;
        } catch (Exception ex){res=2;}
        return res;
    }


    /**
     * 1 when the write-settings screen for the package resolves to at least one activity.
     */
    public static int chkCanRequestWriteSettings(Context ctx, String pkgName) {
        Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                              Uri.parse(getPkgScheme(ctx, pkgName) ));
        List<ResolveInfo> ril = ctx.getPackageManager().queryIntentActivities(i, 0);
        return ( ril != null && ril.size() != 0 ) ? 1 : 0;
    }


    /**
     * Opens the write-settings permission screen for the package; a reqResult other than -1 needs
     * an Activity context.
     */
    public static void requestWriteSettings(Context ctx, String pkgName, int reqResult) {
        Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                              Uri.parse(getPkgScheme(ctx, pkgName) ));
        i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        if( reqResult == -1 ) {
            ctx.startActivity(i);
        } else  ((Activity)ctx).startActivityForResult(i,reqResult);
    }


    //--- Change Notification policies (Interruption filter) permitition ---
    public static int chkCanNotificationPolicyAccess(Context ctx) {
        int res=0;
        try{
            // The manager is fetched directly, while its isNotificationPolicyAccessGranted method
            // is reflected so that its absence returns 2.
            NotificationManager nm = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            Method fln = Class.forName("android.app.NotificationManager")
                    .getMethod("isNotificationPolicyAccessGranted");
            Boolean flg = (Boolean) fln.invoke(nm);
            res = (flg) ? 1 : 0;
        } catch (Exception ex){res=2;}
        return res;
    }


    /**
     * 1 when the Do Not Disturb access settings intent, carrying the package URI, resolves to any
     * activity.
     */
    public static int chkCanRequestNotificationPolicyAccess(Context ctx, String pkgName) {
        Intent i = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS,
                              Uri.parse(getPkgScheme(ctx, pkgName) ));
        List<ResolveInfo> ril = ctx.getPackageManager().queryIntentActivities(i, 0);
        return ( ril != null && ril.size() != 0 ) ? 1 : 0;
    }


    /**
     * Opens the Do Not Disturb access screen; results come back under reqResult unless it is -1.
     */
    public static void requestNotificationPolicyAccess(Context ctx, String pkgName, int reqResult) {
        Intent i = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS,
                               Uri.parse(getPkgScheme(ctx, pkgName) ));
        i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        if( reqResult == -1 ) {
            ctx.startActivity(i);
        } else  ((Activity)ctx).startActivityForResult(i,reqResult);
    }

    /**
     * Returns 1 if the given service class of this package is listed in the enabled accessibility
     * services setting, otherwise 0, including when the setting is null or empty.
     */
    public static int chkAccessibilityServiceEnabled(Context ctx, Class<?> accessibilityService) {
        String prefString = Settings.Secure.getString(ctx.getContentResolver(),
                                   Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (prefString == null || prefString.length()==0) return 0;
        ComponentName expectedComponentName = new ComponentName(ctx, accessibilityService);
        int res=0;
        // The setting is a colon-separated list of flattened component names; an entry that cannot
        // be parsed gives null and never equals the expected name.
        String[] componentNames = prefString.split(":");
        for(String name: componentNames)
            if (expectedComponentName.equals(ComponentName.unflattenFromString(name))) res=1;
        return res;
    }


    //--- Request Ignore battery optimizations permitition ---

    public static int chkIgnoringBatteryOptimizations(Context ctx, String pkgName){
        // Same 1/0/2 scheme; a null pkgName checks this app's own package.
        int res=0;
        try{
            PowerManager pm = (PowerManager)ctx.getSystemService(Context.POWER_SERVICE);
                Method fln = Class.forName("android.os.PowerManager")
                            .getMethod("isIgnoringBatteryOptimizations", String.class);
                Boolean flg = (Boolean) fln.invoke(pm, ( pkgName == null ? ctx.getApplicationContext().getPackageName() : pkgName));
                res = (flg) ? 1 : 0;
        } catch (Exception ex){res=2;}
        return res;
    }


    /**
     * 1 when the direct ignore-battery-optimizations prompt for the package resolves to an
     * activity.
     */
    public static int chkCanRequestIgnoringBatteryOptimizations(Context ctx, String pkgName) {
        Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                              Uri.parse(getPkgScheme(ctx, pkgName) ));
        List<ResolveInfo> ril = ctx.getPackageManager().queryIntentActivities(i, 0);
        return ( ril != null && ril.size() != 0 ) ? 1 : 0;
    }


    /**
     * Shows the system prompt asking to exempt the package from battery optimizations.
     */
    public static void requestIgnoringBatteryOptimizations(Context ctx, String pkgName, int reqResult){
        Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                              Uri.parse(getPkgScheme(ctx, pkgName) ));
        i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        if( reqResult == -1 ) {
            ctx.startActivity(i);
        } else  ((Activity)ctx).startActivityForResult(i,reqResult);
    }


    /**
     * Opens the general battery optimization list, which needs no package URI.
     */
    public static void openBatteryOptimizationsSettings(Context ctx, int reqResult){
        Intent i = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        if( reqResult == -1 ) ctx.startActivity(i);
        else  ((Activity)ctx).startActivityForResult(i,reqResult);
    }


    //--- Get Current Screen Orientation ---
    public static int getCurrentScreenOrientation(Context ctx){
        // Combines the configuration orientation with the display rotation to tell normal from
        // reversed orientations; a configuration neither landscape nor portrait returns
        // SCREEN_ORIENTATION_UNSPECIFIED.
        WindowManager windowManager =  (WindowManager) ctx.getSystemService(ctx.WINDOW_SERVICE);
        int res=ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        int screenOrientation = windowManager.getDefaultDisplay().getRotation();
        int phoneOrientation = ctx.getResources().getConfiguration().orientation;
        switch(phoneOrientation){
            case Configuration.ORIENTATION_LANDSCAPE:
                // Example: a landscape configuration with ROTATION_270 gives REVERSE_LANDSCAPE;
                // with ROTATION_0 or ROTATION_90 it gives LANDSCAPE.
                res = ((screenOrientation == Surface.ROTATION_0) ||
                       (screenOrientation == Surface.ROTATION_90))
                      ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE :
                      ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                // Example: a portrait configuration with ROTATION_180 or ROTATION_90 gives
                // REVERSE_PORTRAIT; only ROTATION_0 and ROTATION_270 give PORTRAIT.
                res = ((screenOrientation == Surface.ROTATION_0) ||
                        (screenOrientation == Surface.ROTATION_270))
                        ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT :
                        ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                break;
        }
        return res;
    }


    //================= Layout helper ==================================

    public static void setBtnBigDrawableLeft(Context ctx, int idBtn, int idDrw){
        // Presets as drawable scale and vertical padding scale: Big 2.0 and 1.0, Midle 1.5 and
        // 0.5, Small 1.0 and 1.0.
        setBtnDrawable( ctx, idBtn, idDrw, LEFT, 2.0f ,1.0f);
    }
    public static void setBtnBigDrawableRight(Context ctx, int idBtn, int idDrw){
        setBtnDrawable( ctx, idBtn, idDrw, RIGHT, 2.0f ,1.0f);
    }
    public static void setBtnMidleDrawableLeft(Context ctx, int idBtn, int idDrw){
        setBtnDrawable( ctx, idBtn, idDrw, LEFT, 1.5f ,0.5f);
    }
    public static void setBtnMidleDrawableRight(Context ctx, int idBtn, int idDrw){
        setBtnDrawable( ctx, idBtn, idDrw, RIGHT, 1.5f ,0.5f);
    }
    public static void setBtnSmallDrawableLeft(Context ctx, int idBtn, int idDrw){
        setBtnDrawable( ctx, idBtn, idDrw, LEFT, 1.0f ,1.0f);
    }
    public static void setBtnSmallDrawableRight(Context ctx, int idBtn, int idDrw){
        setBtnDrawable( ctx, idBtn, idDrw, RIGHT, 1.0f ,1.0f);
    }
    /**
     * ctx must be the Activity whose window holds the button, and side must be 0 to 3 because it
     * indexes the four-entry compound drawable array.
     */
    public static void setBtnDrawable(Context ctx, int idBtn, int idDrw, int side, float drawSize, float padSize) {
        Button btn = (Button) ( ((Activity)ctx).getWindow().findViewById(idBtn) );
        Drawable img = ctx.getResources().getDrawable(idDrw);

        // The drawable is a square sized from the text line height; for example a line height of
        // 40 with drawSize 1.5 gives 60 pixels.
        int hh = Math.round((float)btn.getLineHeight()*drawSize);
                img.setBounds(0, 0, hh, hh);
        // The existing compound drawables are kept and only the chosen side is replaced.
        Drawable[] cd = btn.getCompoundDrawables();
        cd[side] = img;
        btn.setCompoundDrawables( cd[0], cd[1], cd[2], cd[3]);

        int left, right, top, bottom;
        switch (side){
            case LEFT:
                left = 10;
                // With no drawable on the opposite side, padding of hh+5 there balances the icon
                // so the text stays centered; otherwise the current padding is kept.
                right = (cd[RIGHT]==null) ? hh+5 : btn.getPaddingRight();
                // Vertical padding is scaled from the current value, so repeated calls compound
                // it; for example 12 with padSize 0.5 becomes 6.
                top = Math.round((float)btn.getPaddingTop()*padSize);
                bottom=Math.round((float)btn.getPaddingBottom()*padSize);
                break;
            case TOP:
                left = 5;
                right = 5;
                top = Math.round((float)btn.getPaddingTop()*padSize);
                bottom=Math.round((float)btn.getPaddingBottom()*padSize);
                break;
            case RIGHT:
                left = (cd[LEFT]==null) ? hh+5 : btn.getPaddingLeft();
                right = 10;
                top = Math.round((float)btn.getPaddingTop()*padSize);
                bottom=Math.round((float)btn.getPaddingBottom()*padSize);
                break;
            case BOTTOM:
                left = 5;
                right = 5;
                top = Math.round((float)btn.getPaddingTop()*padSize);
                bottom=Math.round((float)btn.getPaddingBottom()*padSize);
                break;
            default:
                left=5;
                right=5;
                top = btn.getPaddingTop();
                bottom=btn.getPaddingBottom();
        }
        btn.setPadding(left, top, right, bottom);
    }

    /**
     * Returns the longer screen side in pixels regardless of orientation; for example 1080 by 1920
     * gives 1920.
     */
    public static int getDisplaySize(WindowManager windowManager){
        DisplayMetrics displaymetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displaymetrics);
        int hs = displaymetrics.heightPixels;
        int ws = displaymetrics.widthPixels;
        return  ( hs > ws ) ? hs : ws;
    }

    //========= Other direct used System API helper ==========AudioManager

    public static Object getSysService(Class ownerClass, String srvName) throws Exception {
        // Takes the first public nested class of ownerClass as its Stub; an owner with no public
        // nested class throws ArrayIndexOutOfBoundsException, and every reflection error reaches
        // the caller.
        Class subClasses[] = ownerClass.getClasses();
        Class iStub = subClasses[0];     // Stub-class by ownerClass

        Class cServMan = Class.forName("android.os.ServiceManager");     // ServiceManager class
        Method mGetService = cServMan.getMethod("getService", String.class);

        Class cServManNat = Class.forName("android.os.ServiceManagerNative");   // ServiceManagerNative
        Method mAsInterface = cServManNat.getMethod("asInterface", IBinder.class);

        // A local Binder with a null owner has no local interface, so asInterface wraps it in a
        // service manager proxy object.
        Binder fakeBinder = new Binder();
        fakeBinder.attachInterface(null, "fake");
        Object serviceMgr = mAsInterface.invoke(null, fakeBinder);   //getting serviceManagerProxy

        // Asks for the named system service's binder, then the Stub's asInterface turns it into a
        // typed proxy for that service interface.
        IBinder bndSrv = (IBinder) mGetService.invoke(serviceMgr, srvName);    //Real service descriptor proxy
        Method mAsIConnInt = iStub.getMethod("asInterface", IBinder.class);    //Stub$Proxy class
        Object proxied = mAsIConnInt.invoke(null, bndSrv);
        return proxied;
    }


    /**
     * A failing setMode is only logged, and the mode read afterwards is logged in both cases, so
     * the log shows whether the change took effect.
     */
    public static void setAudioMode(Context cont, int newMode){
        AudioManager am = (AudioManager) cont.getSystemService(Context.AUDIO_SERVICE);
        try{
            am.setMode(newMode);
        }catch (Exception eX){
            IntLog.add("!cant AudioManager.setMode("+newMode+"):\n"+IntLog.getFirstExceptionShortInfo(eX));
        }
        IntLog.add("Audio Mode = " + am.getMode());
    }




}
