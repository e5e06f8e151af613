// Stand-in for the host platform's class kd.bos.servicehelper.operation.SaveServiceHelper, written from this project's callers.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MemoryStore;

/** 保存：新行（含分录行）取 id，存入数据存储。 */
public class SaveServiceHelper {

	/** 保存并返回保存后的数据包（已带 id）。 */
	public static Object[] save(DynamicObject[] objects) {
		MemoryStore.save(objects);
		return objects;
	}
}
