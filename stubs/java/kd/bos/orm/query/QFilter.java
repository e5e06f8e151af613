// Stand-in for the host platform's class kd.bos.orm.query.QFilter, written from this project's callers.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;

/**
 * 查询条件：属性（可为点路径，穿过引用和分录）、比较符、值，可再 and 上其他条件。
 * 比较符：=、&lt;&gt;、!=、in、not in、&lt;、&lt;=、&gt;、&gt;=、like（% 通配）。
 * 条件由内存数据层在数据上求值（kd.bos.dataentity.entity.MemoryStore）。
 */
public class QFilter {

	private final String property;
	private final String cp;
	private final Object value;
	private final List<QFilter> ands = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		this.property = property;
		this.cp = cp;
		this.value = value;
	}

	public String getProperty() {
		return property;
	}

	public String getCP() {
		return cp;
	}

	public Object getValue() {
		return value;
	}

	/** 在本条件上 and 另一个条件（修改本条件并返回它）。 */
	public QFilter and(QFilter filter) {
		if (filter != null) {
			ands.add(filter);
		}
		return this;
	}

	public QFilter and(String property, String cp, Object value) {
		return and(new QFilter(property, cp, value));
	}

	/** 拆成 and 关系的单个条件：第一个是本条件自身，其后是 and 上的各条件（已逐层展开）。 */
	public QFilter[] toArray() {
		List<QFilter> list = new ArrayList<>();
		flatten(list);
		return list.toArray(new QFilter[0]);
	}

	private void flatten(List<QFilter> list) {
		list.add(ands.isEmpty() ? this : new QFilter(property, cp, value));
		for (QFilter filter : ands) {
			filter.flatten(list);
		}
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder(property).append(' ').append(cp).append(' ').append(value);
		for (QFilter filter : ands) {
			text.append(" and ").append(filter);
		}
		return text.toString();
	}
}
