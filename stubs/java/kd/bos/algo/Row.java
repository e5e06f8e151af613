// Stand-in for the host platform's class kd.bos.algo.Row, written from this project's callers.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/** 数据集的一行：列名 → 值。 */
public class Row {

	private final Map<String, Object> values;

	public Row(Map<String, Object> values) {
		this.values = new LinkedHashMap<>(values);
	}

	public Object get(String field) {
		if (!values.containsKey(field)) {
			throw new IllegalArgumentException("数据集没有列 " + field + "，现有列：" + values.keySet());
		}
		return values.get(field);
	}

	public String getString(String field) {
		Object value = get(field);
		return value == null ? null : value.toString();
	}

	public Long getLong(String field) {
		Object value = get(field);
		if (value == null || value instanceof Long) {
			return (Long) value;
		}
		return value instanceof Number ? ((Number) value).longValue() : new BigDecimal(value.toString().trim()).longValue();
	}

	public BigDecimal getBigDecimal(String field) {
		Object value = get(field);
		if (value == null || value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		return new BigDecimal(value.toString().trim());
	}

	public Date getDate(String field) {
		return (Date) get(field);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Row && values.equals(((Row) o).values);
	}

	@Override
	public int hashCode() {
		return values.hashCode();
	}

	@Override
	public String toString() {
		return values.toString();
	}
}
