// Stand-in for the host platform's class kd.bos.logorm.LogORM, written from this project's callers.
package kd.bos.logorm;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MemoryStore;

/** 日志库访问；这里写入同一个进程内数据存储。 */
public class LogORM {

	public static LogORM create() {
		return new LogORM();
	}

	/** 插入：没有 id 的行先取 id，返回各行 id。 */
	public long[] insert(List<DynamicObject> objects) {
		MemoryStore.save(objects.toArray(new DynamicObject[0]));
		long[] ids = new long[objects.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = objects.get(i).getLong("id");
		}
		return ids;
	}

	/** 按 id 更新已有行，只更新各数据包上 set 过的字段；返回更新的行数。 */
	public int update(List<DynamicObject> objects) {
		return MemoryStore.updateChangedFields(objects);
	}
}
