/*
 * Saves the stack trace of any uncaught exception under "lastExeption" in the "uncaught_exeption"
 * preferences, committing synchronously before the process ends. It then passes the exception to
 * the default handler that was installed when this handler was built. If there was none, it exits
 * the process itself.
 */
package grem.proxioff;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.PrintWriter;
import java.io.StringWriter;

public class MyUncaughtExceptionHandler implements java.lang.Thread.UncaughtExceptionHandler {
	
	SharedPreferences shPrefs;
	SharedPreferences.Editor shPrefsEditor;
	Context mCont;
	java.lang.Thread.UncaughtExceptionHandler oldHandler;
	
	public MyUncaughtExceptionHandler(Context context) {
		mCont = context;
		oldHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		shPrefs = mCont.getSharedPreferences("uncaught_exeption", Context.MODE_MULTI_PROCESS);
		shPrefsEditor = shPrefs.edit();
		
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		throwable.printStackTrace(pw);
		shPrefsEditor.putString("lastExeption", sw.toString());
		shPrefsEditor.commit();
		if (oldHandler != null) {
			oldHandler.uncaughtException(thread, throwable);
		} else {
			killMyApp();
		}
	}
	
	public static void killMyApp() {
		// Close the app right now...
		Runtime.getRuntime().exit(0);
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
