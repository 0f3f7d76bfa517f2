/*
 * Installs the crash handler before the rest of application startup; the handler passes exceptions
 * on to the previous default handler.
 */
package grem.proxioff;

import android.app.Application;

public class MyApplication extends Application {
	@Override
	public void onCreate() {
		Thread.setDefaultUncaughtExceptionHandler(new MyUncaughtExceptionHandler(
				getApplicationContext()));
		
		super.onCreate();
	}
}
