package grem.proxioff;

import java.util.concurrent.ConcurrentHashMap;

/** Process-wide named values shared between the service and the screens. */
public class GlobalVarManager {
	private static final ConcurrentHashMap<String, Memory> vars = new ConcurrentHashMap<String, Memory>();

	public static void addVar(String name, Memory value) {
		vars.put(name, value);
	}

	/** A name never added reads as a new Memory. */
	public static Memory getVar(String name) {
		Memory value = vars.get(name);
		return (value == null) ? new Memory() : value;
	}
}
