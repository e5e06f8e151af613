/*
 * Instance wrapper over the platform's load and save helpers, so data access goes through one
 * object. Loads by primary key run one key at a time through the cache loader, keep the input
 * order and drop keys that are not found. save and update both call SaveServiceHelper.save; update
 * just discards the return value.
 */
package kd.scmc.ccm.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 数据读写的统一入口，委托给平台的 BusinessDataServiceHelper / SaveServiceHelper。
 */
public class OrmFacade {

	public DynamicObject[] load(String entityKey, String selectors, QFilter[] filters) {
		return BusinessDataServiceHelper.load(entityKey, selectors, filters);
	}

	/**
	 * 按主键加载完整数据，顺序同 pks；不存在的主键跳过
	 */
	public DynamicObject[] load(Object[] pks, MainEntityType type) {
		// pks must not be null, and only the type's name is used for the lookup.
		List<DynamicObject> objs = new ArrayList<>(pks.length);
		for (Object pk : pks) {
			DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(pk, type.getName());
			if (obj != null) {
				objs.add(obj);
			}
		}
		return objs.toArray(new DynamicObject[0]);
	}

	/**
	 * 保存，返回保存后的数据（新数据已分配 id）
	 */
	public Object save(DynamicObject[] objs) {
		return SaveServiceHelper.save(objs);
	}

	public void update(DynamicObject[] objs) {
		SaveServiceHelper.save(objs);
	}

	/**
	 * 符合条件的第一条数据，没有时返回 null
	 */
	public DynamicObject loadSingle(String entityKey, String selectors, QFilter[] filters) {
		DynamicObject[] objs = BusinessDataServiceHelper.load(entityKey, selectors, filters);
		// Every matching row is loaded and only the first is kept, so the filters should be
		// narrow; which row is first depends on the order load returns.
		return objs == null || objs.length == 0 ? null : objs[0];
	}

	/**
	 * 按主键加载，不存在时返回 null
	 */
	public DynamicObject loadSingle(Object pk, String entityKey) {
		// Makes the same call as loadSingleFromCache, so it also reads through the cache.
		return BusinessDataServiceHelper.loadSingleFromCache(pk, entityKey);
	}

	public DynamicObject loadSingleFromCache(Object pk, String entityKey) {
		return BusinessDataServiceHelper.loadSingleFromCache(pk, entityKey);
	}

	/**
	 * 按主键加载，返回 主键 → 数据（顺序同 pks），不存在的主键不在结果中
	 */
	public Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityKey) {
		// Keys are the original pk objects, so a later lookup must use an equal value of the same
		// type; for example, a Long key is not found with an Integer.
		Map<Object, DynamicObject> objs = new LinkedHashMap<>(pks.length);
		for (Object pk : pks) {
			DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(pk, entityKey);
			if (obj != null) {
				objs.put(pk, obj);
			}
		}
		return objs;
	}
}
