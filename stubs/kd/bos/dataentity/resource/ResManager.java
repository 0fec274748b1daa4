/* Stand-in for the host ERP platform (kd.bos): localized text lookup; the stand-in has one language and returns the given text. */
package kd.bos.dataentity.resource;

public final class ResManager {
	private ResManager() {
	}

	/** Returns the text unchanged (placeholders such as %s are kept). */
	public static String loadKDString(String text, String resId, String project) {
		return text;
	}

	/** Returns the text, formatted with args when there are any (none: placeholders kept). */
	public static String loadKDString(String text, String resId, String project, Object... args) {
		if (text == null || args == null || args.length == 0) {
			return text;
		}
		try {
			return String.format(text, args);
		} catch (java.util.IllegalFormatException e) {
			return text;
		}
	}
}
