/*
 * Static string helper; isNull treats null and zero-length strings alike, but not whitespace-only
 * strings.
 */
package kd.scmc.ccm.common.util;

public class CommonUtils {

	private CommonUtils() {
	}

	/**
	 * null 或空串
	 */
	public static boolean isNull(String str) {
		return str == null || str.isEmpty();
	}
}
