// Stand-in for the host platform's class kd.bos.db.DB, written from this project's callers.
package kd.bos.db;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.MemoryStore;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;

/** 数据库访问：取 id，以及在数据存储上执行批量 SQL。 */
public class DB {

	/** 唯一支持的 SQL：UPDATE 表 SET C = C + 1 WHERE A = ? AND B = ?（末尾分号可有可无）。 */
	private static final Pattern INCREMENT = Pattern.compile(
			"\\s*UPDATE\\s+(\\w+)\\s+SET\\s+(\\w+)\\s*=\\s*(\\w+)\\s*\\+\\s*1\\s+WHERE\\s+(\\w+)\\s*=\\s*\\?\\s+AND\\s+(\\w+)\\s*=\\s*\\?\\s*;?\\s*",
			Pattern.CASE_INSENSITIVE);

	public static long[] genLongIds(String key, int count) {
		long[] ids = new long[count];
		for (int i = 0; i < count; i++) {
			ids[i] = MemoryStore.newId();
		}
		return ids;
	}

	public static long genLongId(String key) {
		return MemoryStore.newId();
	}

	public static long genGlobalLongId() {
		return MemoryStore.newId();
	}

	/**
	 * 对每组参数执行一次 SQL，返回每组更新的行数。表名按元数据 table 找实体，列 F&lt;FIELD&gt; 对应字段 field。
	 */
	public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
		// Only the one increment statement in INCREMENT runs in this stub, and any other SQL
		// throws, unlike the platform's executeBatch, which runs the given statement against the
		// database.
		Matcher matcher = INCREMENT.matcher(sql);
		if (!matcher.matches() || !matcher.group(2).equalsIgnoreCase(matcher.group(3))) {
			throw new KDBizException("不支持的 SQL：" + sql);
		}
		MainEntityType type = EntityMetadataCache.getDataEntityTypeByTable(matcher.group(1));
		if (type == null) {
			throw new KDBizException("表不存在：" + matcher.group(1));
		}
		String field = field(matcher.group(2));
		String whereA = field(matcher.group(4));
		String whereB = field(matcher.group(5));
		int[] counts = new int[params.size()];
		for (int i = 0; i < counts.length; i++) {
			Object[] param = params.get(i);
			counts[i] = MemoryStore.increment(type.getName(), field, whereA, param[0], whereB, param[1]);
		}
		return counts;
	}

	private static String field(String column) {
		if (column.length() < 2 || Character.toUpperCase(column.charAt(0)) != 'F') {
			throw new KDBizException("列名应为 F + 字段名：" + column);
		}
		return column.substring(1).toLowerCase();
	}
}
