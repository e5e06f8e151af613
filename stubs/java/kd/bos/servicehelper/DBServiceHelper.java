// Stand-in for the host platform's class kd.bos.servicehelper.DBServiceHelper, written from this project's callers.
package kd.bos.servicehelper;

import kd.bos.db.DB;

/** 数据库服务：取 id。 */
public class DBServiceHelper {

	public static long[] genLongIds(String entityKey, int count) {
		return DB.genLongIds(entityKey, count);
	}
}
