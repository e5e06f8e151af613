// Stand-in for the host platform's class kd.bos.dataentity.utils.StringUtils, written from this project's callers.
package kd.bos.dataentity.utils;

public class StringUtils {

	private StringUtils() {
	}

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/** null、空串或只含空白字符。 */
	public static boolean isBlank(String str) {
		return str == null || str.trim().isEmpty();
	}

	public static boolean isNotBlank(String str) {
		return !isBlank(str);
	}

	/** 两者都为 null 也算相等。 */
	public static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}
}
