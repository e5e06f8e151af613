// Stand-in for the host platform's class kd.bos.util.StringUtils, written from this project's callers.
package kd.bos.util;

public class StringUtils {

	private StringUtils() {
	}

	public static boolean isNotEmpty(String str) {
		return str != null && str.length() > 0;
	}
}
