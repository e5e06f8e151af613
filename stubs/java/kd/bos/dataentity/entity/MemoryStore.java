// Stand-in for the host platform's class kd.bos.dataentity.entity.MemoryStore, written from this project's callers.
package kd.bos.dataentity.entity;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MasterBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

/**
 * 进程内的数据存储：所有实体的数据都在这里（每个实体一张“表”：主键 → 数据包副本），替代宿主的数据库。
 * <p>
 * 存入的是副本（引用只留 id），取出的也是副本（引用在读取时解析）。条件、选择字段按元数据校验，未知字段抛 KDBizException。
 * 写操作记在当前线程的事务里（{@link #beginTransaction()}），事务标记回滚后结束时撤销。所有方法线程安全。
 */
public final class MemoryStore {

	private static final Map<String, Map<Object, DynamicObject>> TABLES = new HashMap<>();
	private static final AtomicLong IDS = new AtomicLong(100000L);
	private static final ThreadLocal<Deque<Transaction>> TRANSACTIONS = ThreadLocal.withInitial(ArrayDeque::new);
	private static final List<String> OPERATORS = Arrays.asList("=", "<>", "!=", "in", "not in", "<", "<=", ">", ">=", "like");

	private MemoryStore() {
	}

	/** 清空全部数据（测试夹具用；id 计数器不复位）。 */
	public static synchronized void clear() {
		TABLES.clear();
	}

	/** 新的长整型 id（全进程一个计数器）。 */
	public static long newId() {
		return IDS.incrementAndGet();
	}

	// ------------------------------------------------------------------ 读

	/** 按条件取完整数据包（副本）；selectors 只做校验。 */
	public static synchronized DynamicObject[] load(String entityKey, String selectors, QFilter[] filters, String orderBy) {
		MainEntityType type = entityType(entityKey);
		selectorPaths(type, selectors);
		List<DynamicObject> rows = select(type, conditions(type, filters), orderBy);
		DynamicObject[] result = new DynamicObject[rows.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = rows.get(i).copy(null);
		}
		return result;
	}

	/** 按主键取完整数据包（副本），没有时返回 null；selectors 只做校验。 */
	public static synchronized DynamicObject loadByPk(String entityKey, Object pk, String selectors) {
		selectorPaths(entityType(entityKey), selectors);
		return loadReference(entityKey, pk);
	}

	/** 引用解析用：实体或数据不存在时返回 null。 */
	static synchronized DynamicObject loadReference(String entityKey, Object pk) {
		DynamicObject row = stored(entityKey, pk);
		return row == null ? null : row.copy(null);
	}

	/** 存储中的那一行本身（只读用，不复制）；实体或数据不存在时返回 null。 */
	private static DynamicObject stored(String entityKey, Object pk) {
		MainEntityType type = EntityMetadataCache.getDataEntityType(entityKey);
		return type == null ? null : table(entityKey).get(normalizePk(type, pk));
	}

	/**
	 * 平铺查询：每行的列名就是选择字段的写法（引用字段给 id，"x.name" 给被引用数据的字段）。
	 * 选择了分录字段时每个分录行一行，分录上的条件按该行求值。
	 */
	public static synchronized DynamicObjectCollection query(String entityKey, String selectors, QFilter[] filters, String orderBy) {
		MainEntityType type = entityType(entityKey);
		List<String> names = selectorNames(type, selectors);
		List<String[]> paths = new ArrayList<>();
		EntityType rowType = new EntityType(entityKey);
		List<EntityType> chain = new ArrayList<>();
		for (String name : names) {
			String[] path = resolve(type, name);
			paths.add(path);
			rowType.addProperty(new DynamicProperty(column(name), "any"));
			List<EntityType> entries = entryChain(type, path);
			if (entries.size() > chain.size()) {
				List<EntityType> shorter = chain;
				chain = entries;
				entries = shorter;
			}
			if (!chain.subList(0, entries.size()).equals(entries)) {
				throw new KDBizException("查询字段不能同时取两个分录的字段：" + selectors);
			}
		}
		List<Condition> conditions = conditions(type, filters);
		DynamicObjectCollection result = new DynamicObjectCollection();
		for (DynamicObject header : select(type, conditions, orderBy)) {
			expand(header, chain, 0, new IdentityHashMap<EntityType, DynamicObject>(), conditions, names, paths, rowType, result);
		}
		return result;
	}

	private static void expand(DynamicObject header, List<EntityType> chain, int level, Map<EntityType, DynamicObject> bound,
			List<Condition> conditions, List<String> names, List<String[]> paths, EntityType rowType, DynamicObjectCollection result) {
		if (level < chain.size()) {
			EntityType entry = chain.get(level);
			DynamicObject owner = level == 0 ? header : bound.get(chain.get(level - 1));
			DynamicObjectCollection rows = owner.getDynamicObjectCollection(entry.getName());
			if (!rows.isEmpty()) {
				for (DynamicObject row : rows) {
					bound.put(entry, row);
					expand(header, chain, level + 1, bound, conditions, names, paths, rowType, result);
				}
				bound.remove(entry);
				return;
			}
		}
		if (!matches(header, conditions, bound)) {
			return;
		}
		DynamicObject row = new DynamicObject(rowType);
		for (int i = 0; i < names.size(); i++) {
			row.values.put(column(names.get(i)), first(header, paths.get(i), bound));
		}
		result.add(row);
	}

	/** 满足条件的存储行（不复制），按 orderBy 排序。 */
	private static List<DynamicObject> select(MainEntityType type, List<Condition> conditions, String orderBy) {
		List<DynamicObject> rows = new ArrayList<>();
		for (DynamicObject row : table(type.getName()).values()) {
			if (matches(row, conditions, null)) {
				rows.add(row);
			}
		}
		if (orderBy != null && !orderBy.trim().isEmpty()) {
			rows.sort(orderComparator(type, orderBy));
		}
		return rows;
	}

	private static Comparator<DynamicObject> orderComparator(MainEntityType type, String orderBy) {
		Comparator<DynamicObject> result = null;
		for (String item : orderBy.split(",")) {
			String[] parts = item.trim().split("\\s+");
			String[] path = resolve(type, parts[0]);
			Comparator<DynamicObject> one = (a, b) -> compare(first(a, path, null), first(b, path, null));
			if (parts.length > 1 && "desc".equalsIgnoreCase(parts[1])) {
				one = one.reversed();
			}
			result = result == null ? one : result.thenComparing(one);
		}
		return result;
	}

	/** row 上沿 path 的第一个值，没有时为 null。 */
	private static Object first(DynamicObject row, String[] path, Map<EntityType, DynamicObject> bound) {
		List<Object> values = new ArrayList<>();
		collect(row, path, 0, bound, values);
		return values.isEmpty() ? null : values.get(0);
	}

	// ------------------------------------------------------------------ 写

	/** 保存：新行（id 为 0 或空，含分录行）取新 id，空 masterid 取本行 id，存入副本。 */
	public static synchronized void save(DynamicObject[] objects) {
		for (DynamicObject object : objects) {
			if (object == null) {
				continue;
			}
			if (!(object.getDataEntityType() instanceof MainEntityType)) {
				throw new KDBizException("只能保存单据头或基础资料：" + object.getDataEntityType().getName());
			}
			assignIds(object);
			write(object.getDataEntityType().getName(), object.getPkValue(), object.copy(null));
		}
	}

	private static void assignIds(DynamicObject object) {
		Object pk = object.values.get("id");
		if (object.property("id") instanceof BigIntProp) {
			if (pk == null || ((Number) pk).longValue() == 0) {
				object.values.put("id", newId());
			}
		} else if (pk == null || pk.toString().isEmpty()) {
			throw new KDBizException("实体 " + object.getDataEntityType().getName() + " 的主键不能为空");
		}
		for (DynamicProperty property : object.getDataEntityType().getProperties().values()) {
			if (property instanceof MasterBasedataProp && object.values.get(property.getName()) == null) {
				object.values.put(property.getName(), object.getPkValue());
			} else if (property instanceof EntryProp) {
				int seq = 1;
				for (DynamicObject row : object.getDynamicObjectCollection(property.getName())) {
					if (row.containsProperty("seq")) {
						row.values.put("seq", seq++);
					}
					assignIds(row);
				}
			}
		}
	}

	/** 按条件删除，返回删除的行数。 */
	public static synchronized int delete(String entityKey, QFilter[] filters) {
		MainEntityType type = entityType(entityKey);
		List<DynamicObject> rows = select(type, conditions(type, filters), null);
		for (DynamicObject row : rows) {
			write(entityKey, row.getPkValue(), null);
		}
		return rows.size();
	}

	/** 按主键删除，返回删掉的主键；不存在时返回 null。 */
	public static synchronized Object deleteByPk(String entityKey, Object pk) {
		Object key = normalizePk(entityType(entityKey), pk);
		if (key == null || !table(entityKey).containsKey(key)) {
			return null;
		}
		write(entityKey, key, null);
		return key;
	}

	/** 按 id 更新已有行上给定数据包里 set 过的字段（id 除外），返回更新的行数。 */
	public static synchronized int updateChangedFields(List<DynamicObject> objects) {
		int count = 0;
		for (DynamicObject object : objects) {
			String entityKey = object.getDataEntityType().getName();
			Object pk = normalizePk(entityType(entityKey), object.getPkValue());
			DynamicObject stored = table(entityKey).get(pk);
			if (stored == null) {
				continue;
			}
			DynamicObject copy = stored.copy(null);
			DynamicObject given = object.copy(null);
			for (String name : object.changed) {
				if (!"id".equals(name) && !(object.property(name) instanceof EntryProp)) {
					copy.values.put(name, given.values.get(name));
				}
			}
			write(entityKey, pk, copy);
			count++;
		}
		return count;
	}

	/** 把单据头字段 whereA = a 且 whereB = b 的行的 field 加 1，返回行数。 */
	public static synchronized int increment(String entityKey, String field, String whereA, Object a, String whereB, Object b) {
		MainEntityType type = entityType(entityKey);
		for (String name : new String[] { field, whereA, whereB }) {
			DynamicProperty property = type.findProperty(name);
			if (property == null || property instanceof EntryProp) {
				throw new KDBizException("实体 " + entityKey + " 没有字段 " + name);
			}
		}
		int count = 0;
		for (DynamicObject row : new ArrayList<>(table(entityKey).values())) {
			if (same(row.values.get(whereA), a) && same(row.values.get(whereB), b)) {
				DynamicObject copy = row.copy(null);
				BigDecimal value = DynamicObject.toDecimal(copy.values.get(field));
				copy.set(field, (value == null ? BigDecimal.ZERO : value).add(BigDecimal.ONE));
				write(entityKey, row.getPkValue(), copy);
				count++;
			}
		}
		return count;
	}

	private static void write(String entityKey, Object pk, DynamicObject row) {
		Map<Object, DynamicObject> table = table(entityKey);
		DynamicObject previous = row == null ? table.remove(pk) : table.put(pk, row);
		Transaction transaction = currentTransaction();
		if (transaction != null) {
			transaction.undo.add(new Object[] { entityKey, pk, previous });
		}
	}

	private static Map<Object, DynamicObject> table(String entityKey) {
		return TABLES.computeIfAbsent(entityKey, k -> new LinkedHashMap<>());
	}

	// ------------------------------------------------------------------ 事务

	/** 一个事务：记录写操作以便回滚；最外层事务还收集结束监听。 */
	public static final class Transaction {

		private final List<Object[]> undo = new ArrayList<>();
		private final List<Consumer<Boolean>> endListeners = new ArrayList<>();
		private boolean rollbackOnly;

		private Transaction() {
		}

		public void markRollback() {
			rollbackOnly = true;
		}
	}

	/** 当前线程最内层的事务，没有时为 null。 */
	public static Transaction currentTransaction() {
		return TRANSACTIONS.get().peek();
	}

	/** 在当前线程开始一个独立的新事务（成为最内层事务）。 */
	public static Transaction beginTransaction() {
		Transaction transaction = new Transaction();
		TRANSACTIONS.get().push(transaction);
		return transaction;
	}

	/** 结束事务：标记了回滚则撤销它的写操作；最外层事务结束时通知结束监听（参数：是否回滚）。 */
	public static void endTransaction(Transaction transaction) {
		Deque<Transaction> stack = TRANSACTIONS.get();
		if (!stack.remove(transaction)) {
			return;
		}
		if (transaction.rollbackOnly) {
			synchronized (MemoryStore.class) {
				for (int i = transaction.undo.size() - 1; i >= 0; i--) {
					Object[] undo = transaction.undo.get(i);
					Map<Object, DynamicObject> table = table((String) undo[0]);
					if (undo[2] == null) {
						table.remove(undo[1]);
					} else {
						table.put(undo[1], (DynamicObject) undo[2]);
					}
				}
			}
		}
		transaction.undo.clear();
		if (stack.isEmpty()) {
			for (Consumer<Boolean> listener : transaction.endListeners) {
				listener.accept(transaction.rollbackOnly);
			}
		}
	}

	/** 最外层事务结束时调用 listener；当前线程没有事务时立即以 false 调用。 */
	public static void addEndListener(Consumer<Boolean> listener) {
		Deque<Transaction> stack = TRANSACTIONS.get();
		if (stack.isEmpty()) {
			listener.accept(false);
		} else {
			stack.peekLast().endListeners.add(listener);
		}
	}

	// ------------------------------------------------------------------ 元数据、路径

	private static MainEntityType entityType(String entityKey) {
		MainEntityType type = EntityMetadataCache.getDataEntityType(entityKey);
		if (type == null) {
			throw new KDBizException("实体不存在：" + entityKey);
		}
		return type;
	}

	private static Object normalizePk(MainEntityType type, Object pk) {
		if (pk instanceof DynamicObject) {
			pk = ((DynamicObject) pk).getPkValue();
		}
		if (pk == null) {
			return null;
		}
		if (!(type.findProperty("id") instanceof BigIntProp)) {
			return pk.toString();
		}
		if (pk instanceof Number) {
			return ((Number) pk).longValue();
		}
		try {
			return new BigDecimal(pk.toString().trim()).longValueExact();
		} catch (ArithmeticException | NumberFormatException e) {
			return null;
		}
	}

	private static List<String> selectorNames(MainEntityType type, String selectors) {
		List<String> names = new ArrayList<>();
		if (selectors != null) {
			for (String name : selectors.split(",")) {
				if (!name.trim().isEmpty() && !"*".equals(name.trim())) {
					names.add(name.trim());
				}
			}
		}
		if (names.isEmpty()) {
			for (DynamicProperty property : type.getProperties().values()) {
				if (!(property instanceof EntryProp)) {
					names.add(property.getName());
				}
			}
		}
		return names;
	}

	private static void selectorPaths(MainEntityType type, String selectors) {
		for (String name : selectorNames(type, selectors)) {
			resolve(type, name);
		}
	}

	/** "path alias" 选择字段的列名是别名。 */
	private static String column(String name) {
		String[] words = name.trim().split("\\s+");
		return words[words.length - 1];
	}

	/**
	 * 把字段路径校验并补全为逐层的属性名：分录字段可以不写分录名（"qty" → "billentry.qty"），
	 * 引用之后接被引用实体的字段。未知字段抛 KDBizException。
	 */
	private static String[] resolve(MainEntityType main, String path) {
		String[] parts = path.trim().split("\\s+")[0].split("\\.");
		List<String> result = new ArrayList<>();
		EntityType level = main;
		for (int i = 0; i < parts.length; i++) {
			String name = parts[i];
			DynamicProperty property = level.findProperty(name);
			if (property == null) {
				List<String> prefix = new ArrayList<>();
				EntityType owner = findNested(level, name, prefix);
				if (owner != null) {
					result.addAll(prefix);
					level = owner;
					property = owner.findProperty(name);
				}
			}
			if (property == null) {
				throw new KDBizException("实体 " + main.getName() + " 没有字段 " + path);
			}
			result.add(name);
			if (i == parts.length - 1) {
				break;
			}
			if (property instanceof EntryProp) {
				level = ((EntryProp) property).getItemType();
			} else if (property instanceof BasedataProp) {
				MainEntityType target = EntityMetadataCache.getDataEntityType(((BasedataProp) property).getBaseEntityId());
				if (target == null && i + 1 == parts.length - 1 && "id".equals(parts[i + 1])) {
					result.add("id");
					break;
				}
				if (target == null) {
					throw new KDBizException("实体不存在：" + ((BasedataProp) property).getBaseEntityId() + "（字段 " + path + "）");
				}
				level = target;
			} else {
				throw new KDBizException("实体 " + main.getName() + " 没有字段 " + path);
			}
		}
		return result.toArray(new String[0]);
	}

	/** 在 level 的分录（及其关联分录）里找名为 name 的属性，找到时返回所在分录类型，prefix 收到经过的分录名。 */
	private static EntityType findNested(EntityType level, String name, List<String> prefix) {
		for (DynamicProperty property : level.getProperties().values()) {
			if (property instanceof EntryProp) {
				EntityType entry = ((EntryProp) property).getItemType();
				prefix.add(entry.getName());
				if (entry.findProperty(name) != null) {
					return entry;
				}
				EntityType found = findNested(entry, name, prefix);
				if (found != null) {
					return found;
				}
				prefix.remove(prefix.size() - 1);
			}
		}
		return null;
	}

	/** 路径在主实体上经过的分录类型（遇到引用即止）。 */
	private static List<EntityType> entryChain(MainEntityType main, String[] path) {
		List<EntityType> chain = new ArrayList<>();
		EntityType level = main;
		for (String name : path) {
			DynamicProperty property = level.findProperty(name);
			if (!(property instanceof EntryProp)) {
				break;
			}
			level = ((EntryProp) property).getItemType();
			chain.add(level);
		}
		return chain;
	}

	/** 收集 row 上沿 path 的值：分录取每一行（或 bound 里绑定的行），引用给 id 或继续取被引用数据。 */
	private static void collect(DynamicObject row, String[] path, int index, Map<EntityType, DynamicObject> bound, List<Object> out) {
		String name = path[index];
		DynamicProperty property = row.property(name);
		boolean last = index == path.length - 1;
		if (property instanceof EntryProp) {
			EntityType entry = ((EntryProp) property).getItemType();
			DynamicObject boundRow = bound == null ? null : bound.get(entry);
			if (last) {
				out.add(boundRow != null ? boundRow.getPkValue() : null);
			} else if (boundRow != null) {
				collect(boundRow, path, index + 1, bound, out);
			} else {
				for (DynamicObject entryRow : row.getDynamicObjectCollection(name)) {
					collect(entryRow, path, index + 1, bound, out);
				}
			}
		} else if (property instanceof BasedataProp) {
			Object id = DynamicObject.refId(row.values.get(name));
			if (id == null) {
				// 空引用按数据库的外键列给 0（长整型主键），文本主键给 null
				MainEntityType target = EntityMetadataCache.getDataEntityType(((BasedataProp) property).getBaseEntityId());
				id = target == null || target.findProperty("id") instanceof BigIntProp ? 0L : null;
			}
			if (last || (index + 1 == path.length - 1 && "id".equals(path[index + 1]))) {
				out.add(id);
				return;
			}
			Object value = row.values.get(name);
			DynamicObject ref = value instanceof DynamicObject ? (DynamicObject) value
					: stored(((BasedataProp) property).getBaseEntityId(), id);
			if (ref == null) {
				out.add(null);
			} else {
				collect(ref, path, index + 1, null, out);
			}
		} else {
			out.add(row.values.get(name));
		}
	}

	// ------------------------------------------------------------------ 条件

	private static final class Condition {
		final String[] path;
		final String cp;
		final Object value;

		Condition(String[] path, String cp, Object value) {
			this.path = path;
			this.cp = cp;
			this.value = value;
		}
	}

	private static List<Condition> conditions(MainEntityType type, QFilter[] filters) {
		List<Condition> conditions = new ArrayList<>();
		if (filters == null) {
			return conditions;
		}
		for (QFilter filter : filters) {
			if (filter == null) {
				continue;
			}
			for (QFilter single : filter.toArray()) {
				String cp = single.getCP() == null ? "" : single.getCP().trim().toLowerCase().replaceAll("\\s+", " ");
				if (!OPERATORS.contains(cp)) {
					throw new KDBizException("不支持的比较符：" + single.getCP());
				}
				conditions.add(new Condition(resolve(type, single.getProperty()), cp, single.getValue()));
			}
		}
		return conditions;
	}

	private static boolean matches(DynamicObject row, List<Condition> conditions, Map<EntityType, DynamicObject> bound) {
		for (Condition condition : conditions) {
			List<Object> values = new ArrayList<>();
			collect(row, condition.path, 0, bound, values);
			boolean any = false;
			for (Object value : values) {
				if (test(value, condition.cp, condition.value)) {
					any = true;
					break;
				}
			}
			if (!any) {
				return false;
			}
		}
		return true;
	}

	private static boolean test(Object field, String cp, Object value) {
		switch (cp) {
		case "=":
			return same(field, value);
		case "<>":
		case "!=":
			return !same(field, value);
		case "in":
			return in(field, value);
		case "not in":
			return !in(field, value);
		case "like":
			return field != null && value != null && likePattern(value.toString()).matcher(field.toString()).matches();
		default:
			if (field == null || value == null) {
				return false;
			}
			int result = compare(field, value);
			return "<".equals(cp) ? result < 0 : "<=".equals(cp) ? result <= 0 : ">".equals(cp) ? result > 0 : result >= 0;
		}
	}

	private static boolean in(Object field, Object value) {
		if (value instanceof Collection) {
			for (Object item : (Collection<?>) value) {
				if (same(field, item)) {
					return true;
				}
			}
			return false;
		}
		if (value != null && value.getClass().isArray()) {
			for (int i = 0; i < Array.getLength(value); i++) {
				if (same(field, Array.get(value, i))) {
					return true;
				}
			}
			return false;
		}
		return same(field, value);
	}

	private static Pattern likePattern(String like) {
		StringBuilder regex = new StringBuilder();
		for (String part : like.split("%", -1)) {
			if (regex.length() > 0 || like.startsWith("%")) {
				regex.append(".*");
			}
			if (!part.isEmpty()) {
				regex.append(Pattern.quote(part));
			}
		}
		return Pattern.compile(regex.toString(), Pattern.DOTALL);
	}

	private static Object simple(Object value) {
		return value instanceof LocaleString ? value.toString() : DynamicObject.refId(value);
	}

	/** 数字（任意装箱类型、布尔、能解析为数字的字符串对数字）按值比较，日期按时间，其余按字符串。 */
	private static boolean same(Object a, Object b) {
		return compare(a, b) == 0;
	}

	/** 排序比较：null 在前，数字按值，日期按时间，其余按字符串。 */
	private static int compare(Object a, Object b) {
		a = simple(a);
		b = simple(b);
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		BigDecimal[] numbers = numbers(a, b);
		if (numbers != null) {
			return numbers[0].compareTo(numbers[1]);
		}
		if (a instanceof Date && b instanceof Date) {
			return ((Date) a).compareTo((Date) b);
		}
		return a.toString().compareTo(b.toString());
	}

	private static BigDecimal[] numbers(Object a, Object b) {
		boolean aNumeric = a instanceof Number || a instanceof Boolean;
		boolean bNumeric = b instanceof Number || b instanceof Boolean;
		if (!aNumeric && !bNumeric) {
			return null;
		}
		try {
			BigDecimal x = DynamicObject.toDecimal(a);
			BigDecimal y = DynamicObject.toDecimal(b);
			return x == null || y == null ? null : new BigDecimal[] { x, y };
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
