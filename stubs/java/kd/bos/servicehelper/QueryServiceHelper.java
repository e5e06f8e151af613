// Stand-in for the host platform's class kd.bos.servicehelper.QueryServiceHelper, written from this project's callers.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MemoryStore;
import kd.bos.orm.query.QFilter;

/**
 * 平铺查询：每行的列名就是选择字段的写法；引用字段给 id，"x.name" 给被引用数据的字段；
 * 选择了分录字段时每个分录行一行。未知字段抛异常。
 */
public class QueryServiceHelper {

	public static DynamicObjectCollection query(String entityKey, String selectors, QFilter[] filters) {
		return MemoryStore.query(entityKey, selectors, filters, null);
	}

	/** 第一行，没有时返回 null。 */
	public static DynamicObject queryOne(String entityKey, String selectors, QFilter[] filters) {
		DynamicObjectCollection rows = query(entityKey, selectors, filters);
		return rows.isEmpty() ? null : rows.get(0);
	}

	/** 与 query 相同的行，作为数据集返回（按 orderBy 排序，可为 null）。 */
	public static DataSet queryDataSet(String algoKey, String entityKey, String selectors, QFilter[] filters, String orderBy) {
		// This stub ignores algoKey. In the platform, algoKey only labels the DataSet for tracing
		// and does not change which rows come back.
		List<Row> rows = new ArrayList<>();
		for (DynamicObject row : MemoryStore.query(entityKey, selectors, filters, orderBy)) {
			Map<String, Object> values = new LinkedHashMap<>();
			for (String name : row.getDynamicObjectType().getProperties().keySet()) {
				values.put(name, row.get(name));
			}
			rows.add(new Row(values));
		}
		return new DataSet(rows);
	}
}
