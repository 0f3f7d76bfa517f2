package grem.proxioff;

import java.util.regex.Pattern;

public class Methods {
	/**
	 * Puts args in place of symbol+1, symbol+2, ...: ("Off by Accel: %1 detected", "%", "LeftSide")
	 * gives "Off by Accel: LeftSide detected". The highest number goes first, so %1 never eats
	 * the start of %10.
	 */
	public static String formatStr(String mask, String symbol, String... args) {
		String result = mask;
		for (int i = args.length; i >= 1; i--) {
			result = result.replace(symbol + i, args[i - 1]);
		}
		return result;
	}

	/** Splits text at each separator into at most limit parts (limit 0 or less: no bound). */
	public static String[] splitStr(String text, String separator, int limit) {
		return text.split(Pattern.quote(separator), (limit > 0) ? limit : -1);
	}
}
