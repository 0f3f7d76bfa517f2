package grem.proxioff;

/** The same touch hook as TouchHook, firing onTouch. */
public class TouchHook2 extends TouchHook {
	@Override
	protected String getTouchEvent() {
		return "onTouch";
	}
}
