// Stand-in for the host platform's class kd.bos.servicehelper.operation.DeleteServiceHelper, written from this project's callers.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.MemoryStore;
import kd.bos.orm.query.QFilter;

/** 按条件删除。 */
public class DeleteServiceHelper {

	/** 删除满足条件的行，返回删除的行数。 */
	public static int delete(String entityKey, QFilter[] filters) {
		return MemoryStore.delete(entityKey, filters);
	}
}
