// Stand-in for the host platform's class kd.bos.servicehelper.TimeServiceHelper, written from this project's callers.
package kd.bos.servicehelper;

import java.util.Date;

/** 服务器时间。 */
public class TimeServiceHelper {

	public static Date now() {
		return new Date();
	}
}
