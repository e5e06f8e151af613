// Stand-in for the host platform's class kd.bos.servicehelper.BusinessDataServiceHelper, written from this project's callers.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MemoryStore;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

/**
 * 业务数据读取：返回完整数据包的副本（引用在读取时解析）。选择字段只做校验，未知字段抛异常。
 * “FromCache” 的形式与直接读取相同（数据本来就在内存里）。
 */
public class BusinessDataServiceHelper {

	/** 新建某实体的空数据包（分录为空集合）。 */
	public static DynamicObject newDynamicObject(String entityKey) {
		MainEntityType type = EntityMetadataCache.getDataEntityType(entityKey);
		if (type == null) {
			throw new KDBizException("实体不存在：" + entityKey);
		}
		return new DynamicObject(type);
	}

	public static DynamicObject[] load(String entityKey, String selectors, QFilter[] filters) {
		return load(entityKey, selectors, filters, null);
	}

	/**
	 * This stub returns every field whatever selectors names, and checks selectors only for
	 * unknown fields; the platform's load fills just the selected fields.
	 */
	public static DynamicObject[] load(String entityKey, String selectors, QFilter[] filters, String orderBy) {
		return MemoryStore.load(entityKey, selectors, filters, orderBy);
	}

	/** 按主键读取，没有时返回 null。 */
	public static DynamicObject loadSingleFromCache(Object pk, String entityKey) {
		return MemoryStore.loadByPk(entityKey, pk, null);
	}

	public static DynamicObject loadSingleFromCache(Object pk, String entityKey, String selectors) {
		return MemoryStore.loadByPk(entityKey, pk, selectors);
	}

	/** 满足条件的第一行，没有时返回 null。 */
	public static DynamicObject loadSingleFromCache(String entityKey, QFilter[] filters) {
		return loadSingleFromCache(entityKey, null, filters);
	}

	public static DynamicObject loadSingleFromCache(String entityKey, String selectors, QFilter[] filters) {
		DynamicObject[] rows = MemoryStore.load(entityKey, selectors, filters, null);
		return rows.length == 0 ? null : rows[0];
	}
}
