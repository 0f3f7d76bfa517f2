/*
 * Keeps an in-memory ring buffer of timestamped log lines in static fields shared by the whole
 * process, and can copy the whole log text to the "IntLog" preferences under the key "log" after
 * every change. add, clear, setSize and getStr run under lock and share the indices start, end and
 * counter. add creates a 150-entry buffer if setSize was not called first. send puts device and
 * app details in front of the getStr output and hands the text to a share intent. The
 * getFirstException helpers reduce a cause chain to its deepest throwable.
 */
package grem.proxioff;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;

public class IntLog {
	public static final String EMPTY_STR = "";

	public static SharedPreferences shPref;
	public static SharedPreferences.Editor prefEditor;
	
	/**
	 * Holds overCount slots, five more than needCount. add reuses slots, and only the counter
	 * entries starting at start are live.
	 */
	public static volatile StringBuilder[] arBuilder;
	
	/**
	 * needCount is the capacity, counter the number of live entries, start the slot of the oldest
	 * entry and end the slot add writes next, so end equals (start + counter) mod overCount.
	 */
	public static volatile int needCount;
	public static volatile int overCount;
	public static volatile int counter;
	public static volatile int start;
	public static volatile int end;
	public static StringBuilder builder_get;
	
	/**
	 * Goes up once per add and drops to 0 on clear or setSize, so two readings of getChangeCounter
	 * differ if entries were added between them, unless a reset happened in between.
	 */
	public static volatile long lastChangeCounter;
	
	public static boolean toFile = false;
	
	public static final Object lock = new Object();

	private static void chkPref(Context cont) {
		if (shPref == null) {
			shPref = cont.getSharedPreferences("IntLog",
					Context.MODE_MULTI_PROCESS);
			prefEditor = shPref.edit();		
		}
	}
	
	/**
	 * Only the first call after a stop takes effect. It writes the current log at once when
	 * entries exist, so the stored copy matches before later add calls refresh it.
	 */
	public static void startLogToFile(Context cont) {
		if (!toFile) {
			toFile = !toFile;
			chkPref(cont);
			if (counter != 0) {
				prefEditor.putString("log", getStr());
				prefEditor.commit();				
			}
		}
	}
	
	public static void stopLogToFile() {
		toFile = false;
		// With shPref cleared, the next startLogToFile fetches the preferences and editor again.
		shPref = null;
	}
	
	private static void resetCounters(int newCount) {
		needCount = newCount;
		overCount = needCount + 5;
		counter = 0;
		start = 0;
		end = 0;
		
		lastChangeCounter = 0L;
		
		// While copying to preferences is on, emptying the buffer also empties the stored copy.
		if (toFile) {
			prefEditor.putString("log", EMPTY_STR);
			prefEditor.commit();
		}
	}

	private static void init(int newCount) {
		resetCounters(newCount);
		// The array is reallocated after resetCounters so its length matches the new overCount,
		// and all previous entries are lost.
		arBuilder = new StringBuilder[overCount];
	}

	public static void clear() {
		synchronized(lock) {
			resetCounters(needCount);
		}
	}
	
	public static void setSize(int newSize) {
		synchronized(lock) {
			if (arBuilder == null) {
				init(newSize);
			} else {
				// A resize rebuilds the buffer from slot 0, so the newest entries end up oldest
				// first. A size of 0 leaves an empty buffer on which add does nothing.
				if (newSize != needCount) {
					int oldOverCount = overCount;
					int oldCounter = counter;
					int oldEnd = end;
					StringBuilder[] oldArBuilder = arBuilder;
				
					init(newSize);
					if (newSize != 0) {
						// keep the newest entries that fit into the new size
						int tmpCounter = (oldCounter > newSize) ? newSize : oldCounter;
						// Copies backwards from the old end. Example: with old overCount 155, end
						// 3, counter 150 and newSize 10, old slots 148 to 154 and 0 to 2 fill new
						// slots 0 to 9.
						for (int i = tmpCounter-1; i >= 0; i--) {
							oldEnd--;
							if (oldEnd < 0) {
								oldEnd = oldOverCount - 1;
							}					
							arBuilder[i] = new StringBuilder(oldArBuilder[oldEnd]);
						}
					
						end = counter = tmpCounter;
						if (toFile) {
							prefEditor.putString("log", getStr());
							prefEditor.commit();
						}
					}
				}
			}
		}
	}
	
	private static void buildTimeStamp(StringBuilder builder) {
		Calendar clndr = Calendar.getInstance();
		// Writes a prefix like "(dd/mm/yy*HH:MM:SS.mmm) " from the current local time.
		builder.append(String.format("(%1$td/%1$tm/%1$ty*%1$tT.%1$tL) ", clndr));
	}

	public static void add(String logStr) {		
		synchronized(lock) {
			if (arBuilder == null) {
				init(150);
			}
			// With a capacity of zero, add does nothing: no entry, no counter change, no
			// preferences write.
			if (needCount != 0) {
				if (logStr == null) {
					logStr = "!!![IntLog]: log string == null!!!";
				}
	
				// Each slot is allocated once, then cleared and refilled, so the timestamp and the
				// message share the same builder.
				if (arBuilder[end] == null) {
					arBuilder[end] = new StringBuilder(logStr.length()+16);
				}		
				arBuilder[end].setLength(0);
				buildTimeStamp(arBuilder[end]);
				
				// If appending fails, the slot is replaced by a fixed marker line with no
				// timestamp.
				try {
					arBuilder[end].append(logStr);
				} catch (Exception e) {
					arBuilder[end] = new StringBuilder("!!![IntLog]: can`t add log string!!!");
				}		
				// Once needCount entries are held, each write drops the oldest entry by moving
				// start forward. Example: with capacity 150 and 155 slots, the 151st add writes
				// slot 150 and leaves start 1 and end 151.
				if (counter < needCount) {
					counter++;
				} else {
					start++;
				}
	
				// Both indices wrap at overCount, not at needCount.
				if (start >= overCount) {
					start = 0;
				}
				end++;
				if (end >= overCount) {
					end = 0;
				}
	
				lastChangeCounter++;
				
				// While copying to preferences is on, every add rewrites the full log text and
				// commits it synchronously.
				if (toFile) {
					prefEditor.putString("log", getStr());
					prefEditor.commit();
				}	
			}
		}
	}

	/**
	 * Joins the live entries from oldest to newest, each followed by a newline, in the shared
	 * builder_get. Returns the empty string when nothing is logged.
	 */
	public static String getStr() {
		synchronized(lock) {
			String tmpRet = EMPTY_STR;
			if (counter != 0) {
				if (builder_get == null) {
					builder_get = new StringBuilder();
				}
				builder_get.setLength(0);
				int tmpCounter = start;
				for (int i = 0; i < counter; i++) {
					builder_get.append(arBuilder[tmpCounter]).append("\n");
					tmpCounter++;
					if (tmpCounter >= overCount) {
						tmpCounter = 0;
					}
				}
				tmpRet = builder_get.toString();
			}

			return tmpRet;
		}
	}	
	
	public static long getChangeCounter() {
		return lastChangeCounter;
	}

	private static void getDeviceInfo(StringBuilder builder) {
		builder
			.append("BRAND: ")
			.append(Build.BRAND)
			.append("\n")
			.append("MODEL: ")
			.append(Build.MODEL)
			.append("\n")
			.append("DISPLAY: ")
			.append(Build.DISPLAY)
			.append("\n")
			.append("FINGERPRINT: ")
			.append(Build.FINGERPRINT)
			.append("\n")
			.append("HARDWARE: ")
			.append(Build.HARDWARE)
			.append("\n")
			.append("RELEASE: ")
			.append(Build.VERSION.RELEASE)
			.append("\n")
			.append("SDK_INT: ")
			.append(Build.VERSION.SDK_INT)
			.append("\n");
	}
	
	/**
	 * If the package lookup fails, all three values stay empty strings.
	 */
	private static void getAppInfo(Context context, StringBuilder builder) {
		PackageManager pm = context.getPackageManager();
		String PackageName = EMPTY_STR;
		String PackageVersionCode = EMPTY_STR;
		String PackageVersionName = EMPTY_STR;
		PackageInfo pi;
		try {
			pi = pm.getPackageInfo(context.getPackageName(), 0);
			PackageName = pi.packageName;
			PackageVersionCode = String.valueOf(pi.versionCode);
			PackageVersionName = pi.versionName;
		} catch (Exception e) {
		}
		
		builder
			.append("packageName: ")
			.append(PackageName)
			.append("\n")
			.append("versionCode: ")
			.append(PackageVersionCode)
			.append("\n")
			.append("versionName: ")
			.append(PackageVersionName)
			.append("\n");		
	}
	
	// send device info, app info and the log through a share intent
	public static void send(Context context, final String email, final String subj, String extra) {
		StringBuilder tmpBuilder = new StringBuilder();
		tmpBuilder
			.append("----------device info----------")
			.append("\n");
		getDeviceInfo(tmpBuilder);
		tmpBuilder
			.append("-----------app info------------")
			.append("\n");
		getAppInfo(context, tmpBuilder);
		tmpBuilder
		.append("-------------------------------")
		.append("\n");
		if ((extra != null) && (extra.length() != 0)) {
			tmpBuilder
				.append(extra)
				.append("\n");
		}
		tmpBuilder
			.append(getStr());
		
		Intent sendIntent = new Intent();
		sendIntent.setType("text/plain");
		sendIntent.setAction(Intent.ACTION_SEND);
		
		sendIntent.putExtra(Intent.EXTRA_TEXT, tmpBuilder.toString());
		if ((subj != null) && (subj.length() > 0))
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, subj);
		if ((email != null) && (email.length() > 0))
			sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
		// The new-task flag lets the send activity start from a context that is not an activity.
		sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(sendIntent);
	}

	/**
	 * Prints the stack trace of the deepest cause only, not of e itself. Returns the empty string
	 * for null.
	 */
	public static String getFirstExceptionTrace(Throwable e) {
		String ret = EMPTY_STR;
		if (e != null) {
			Throwable cause = getFirstException(e);
			
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			cause.printStackTrace(pw);
			ret = sw.toString();
		}
		
		return ret;
	}
	
	/**
	 * Looks in the deepest cause's frames for the first one whose text contains this class's
	 * package name and adds it after "\nat ". If no frame matches, only the class name and message
	 * are returned.
	 */
	public static String getFirstExceptionShortTrace(Throwable e) {
		String ret = EMPTY_STR;
		
		if (e != null) {
			Throwable cause = getFirstException(e);

			StackTraceElement[] stackTrace = cause.getStackTrace();
			String ppName = IntLog.class.getPackage().getName();
			String tmp = null;
			boolean tmpFlag = false;
			for (StackTraceElement el:stackTrace) {
				tmp = el.toString();
				if (tmp.contains(ppName)) {
					tmpFlag = true;
					break;
				}
			}

			ret = (tmpFlag) ? getFirstExceptionShortInfo(cause) + "\nat " + tmp: getFirstExceptionShortInfo(cause);
		}

		return ret;
	}
	
	/**
	 * Joins the deepest cause's class name and message with ": ". A missing message prints as
	 * "null".
	 */
	public static String getFirstExceptionShortInfo(Throwable e) {
		String ret = EMPTY_STR;
		
		if (e != null) {
			Throwable cause = getFirstException(e); 
			ret = cause.getClass().getName() + ": " + cause.getMessage();
		}

		return ret;
		
	}
	
	/**
	 * Follows getCause until it returns null, so A caused by B caused by C gives C. A throwable
	 * with no cause is returned as it is.
	 */
	public static Throwable getFirstException(Throwable e) {
		Throwable ret = e;
		
		if (ret != null) {
			while(true) {
				Throwable tmp = ret.getCause();
				if (tmp != null) {
					ret = tmp;
				} else {
					break;
				}
			}
		}
		
		return ret;
	}
}
