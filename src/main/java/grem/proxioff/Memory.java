package grem.proxioff;

/**
 * One value passed between components, read as an int or as a string. A new Memory reads 0 and "".
 */
public class Memory {
	private String value = "";

	public Memory setValue(int newValue) {
		value = String.valueOf(newValue);
		return this;
	}

	public Memory setValue(long newValue) {
		value = String.valueOf(newValue);
		return this;
	}

	public Memory setValue(String newValue) {
		value = (newValue == null) ? "" : newValue;
		return this;
	}

	/** A value that is no whole number reads as 0. */
	public int readInt() {
		try {
			return (int) Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public String readString() {
		return value;
	}
}
