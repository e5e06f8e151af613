// Stand-in for the host platform's class kd.bos.dataentity.entity.DynamicObject, written from this project's callers.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONAware;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;

/**
 * 数据包：单据头、分录行、基础资料或查询结果行。
 * <p>
 * 取值可走点路径穿过引用（"scheme.name"、"entity.id"）；引用可以只设 id，读取时再从 {@link MemoryStore} 取出被引用的数据包。
 * 新建的数据包里每个分录都是空集合；取、设未声明的属性会抛异常。
 */
public class DynamicObject implements JSONAware {

	private final EntityType type;
	/** 属性名 → 值；引用字段存数据包或裸 id，分录存行集合。 */
	final Map<String, Object> values = new HashMap<>();
	/** 用 set 改过的属性（LogORM.update 只更新这些）。 */
	final Set<String> changed = new HashSet<>();
	DynamicObject parent;

	public DynamicObject(EntityType type) {
		if (type == null) {
			throw new KDBizException("DynamicObject needs an entity type");
		}
		this.type = type;
		for (DynamicProperty property : type.getProperties().values()) {
			Object value = defaultValue(property);
			if (value != null) {
				values.put(property.getName(), value);
			}
		}
	}

	private Object defaultValue(DynamicProperty property) {
		if (property instanceof EntryProp) {
			return new DynamicObjectCollection(((EntryProp) property).getItemType(), this);
		}
		if (property instanceof BasedataProp) {
			return null;
		}
		switch (property.getFieldType()) {
		case "long":
			return 0L;
		case "int":
			return 0;
		case "decimal":
			return BigDecimal.ZERO;
		case "boolean":
			return Boolean.FALSE;
		case "text":
			return "id".equals(property.getName()) ? null : "";
		default:
			return null;
		}
	}

	/** 类型：单据头为 MainEntityType/BillEntityType，分录行为 EntryType，关联分录行为 LinkEntryType。 */
	public DynamicObjectType getDataEntityType() {
		return type;
	}

	public DynamicObjectType getDynamicObjectType() {
		return type;
	}

	/** 分录行所属的上级行（单据头或分录行），单据头为 null。 */
	public Object getParent() {
		return parent;
	}

	public Object getPkValue() {
		return values.get("id");
	}

	public boolean containsProperty(String name) {
		return property(name) != null;
	}

	DynamicProperty property(String name) {
		return type.getProperties().get(name);
	}

	public Object get(String name) {
		DynamicProperty property = property(name);
		if (property != null) {
			return read(property);
		}
		int dot = name.indexOf('.');
		if (dot > 0) {
			DynamicProperty head = property(name.substring(0, dot));
			if (head instanceof BasedataProp) {
				String rest = name.substring(dot + 1);
				Object raw = values.get(head.getName());
				if (raw == null) {
					return null;
				}
				if (!(raw instanceof DynamicObject) && "id".equals(rest)) {
					return raw;
				}
				DynamicObject ref = (DynamicObject) read(head);
				return ref == null ? null : ref.get(rest);
			}
		}
		throw unknown(name);
	}

	/** 本层属性的值；只有 id 的引用在这里解析为数据包（取不到时为 null，但保留 id）。 */
	Object read(DynamicProperty property) {
		String name = property.getName();
		Object value = values.get(name);
		if (property instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
			DynamicObject ref = MemoryStore.loadReference(((BasedataProp) property).getBaseEntityId(), value);
			if (ref != null) {
				values.put(name, ref);
			}
			return ref;
		}
		return value;
	}

	/** 取值但引用只给 id（getLong、getString 用）。 */
	private Object plain(String name) {
		return refId(property(name) instanceof BasedataProp ? values.get(name) : get(name));
	}

	static Object refId(Object value) {
		return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
	}

	public void set(String name, Object value) {
		DynamicProperty property = property(name);
		if (property == null) {
			throw unknown(name);
		}
		if (property instanceof EntryProp) {
			DynamicObjectCollection rows = getDynamicObjectCollection(name);
			rows.clear();
			if (value != null) {
				for (Object row : (Collection<?>) value) {
					rows.add((DynamicObject) row);
				}
			}
		} else {
			values.put(name, convert(property, value));
		}
		changed.add(name);
	}

	private static Object convert(DynamicProperty property, Object value) {
		if (value instanceof LocaleString) {
			value = value.toString();
		}
		if (property instanceof BasedataProp) {
			return convertRef((BasedataProp) property, value);
		}
		value = refId(value);
		String text = value instanceof String ? ((String) value).trim() : null;
		switch (property.getFieldType()) {
		case "long":
			if (value == null || "".equals(text)) {
				return 0L;
			}
			return value instanceof Number ? ((Number) value).longValue() : new BigDecimal(text).longValue();
		case "int":
			if (value == null || "".equals(text)) {
				return 0;
			}
			return value instanceof Number ? ((Number) value).intValue() : new BigDecimal(text).intValue();
		case "decimal":
			if (value == null || "".equals(text)) {
				return null;
			}
			return toDecimal(value);
		case "boolean":
			return toBoolean(value);
		case "text":
			return value == null ? null : String.valueOf(value);
		default:
			return value;
		}
	}

	private static Object convertRef(BasedataProp property, Object value) {
		if (value == null || value instanceof DynamicObject) {
			return value;
		}
		if (value instanceof Number) {
			long id = ((Number) value).longValue();
			return id == 0 ? null : id;
		}
		String text = String.valueOf(value).trim();
		if (text.isEmpty()) {
			return null;
		}
		MainEntityType target = EntityMetadataCache.getDataEntityType(property.getBaseEntityId());
		if (target != null && target.findProperty("id") instanceof BigIntProp) {
			long id = Long.parseLong(text);
			return id == 0 ? null : id;
		}
		return text;
	}

	static BigDecimal toDecimal(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
			return BigDecimal.valueOf(((Number) value).longValue());
		}
		if (value instanceof Boolean) {
			return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
		}
		String text = value.toString().trim();
		return text.isEmpty() ? null : new BigDecimal(text);
	}

	private static boolean toBoolean(Object value) {
		if (value == null) {
			return false;
		}
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		if (value instanceof Number) {
			return ((Number) value).doubleValue() != 0;
		}
		String text = value.toString().trim();
		return "1".equals(text) || "true".equalsIgnoreCase(text);
	}

	public String getString(String name) {
		Object value = plain(name);
		return value == null ? null : value.toString();
	}

	/** 长整数，空为 0；引用字段取被引用数据的 id。 */
	public long getLong(String name) {
		BigDecimal value = toDecimal(plain(name));
		return value == null ? 0L : value.longValue();
	}

	public int getInt(String name) {
		BigDecimal value = toDecimal(plain(name));
		return value == null ? 0 : value.intValue();
	}

	public boolean getBoolean(String name) {
		return toBoolean(get(name));
	}

	public BigDecimal getBigDecimal(String name) {
		return toDecimal(get(name));
	}

	public Date getDate(String name) {
		return (Date) get(name);
	}

	public LocaleString getLocaleString(String name) {
		Object value = get(name);
		if (value == null || value instanceof LocaleString) {
			return (LocaleString) value;
		}
		return new LocaleString(value.toString());
	}

	public DynamicObject getDynamicObject(String name) {
		return (DynamicObject) get(name);
	}

	/** 分录的行集合（声明了的分录从不为 null）。 */
	public DynamicObjectCollection getDynamicObjectCollection(String name) {
		DynamicProperty property = property(name);
		if (!(property instanceof EntryProp)) {
			throw unknown(name);
		}
		return (DynamicObjectCollection) values.get(name);
	}

	private KDBizException unknown(String name) {
		return new KDBizException("实体 " + type.getName() + " 没有属性 " + name);
	}

	/** 存储用的副本：引用只留 id，分录行逐行复制，日期复制。 */
	DynamicObject copy(DynamicObject parentCopy) {
		DynamicObject copy = new DynamicObject(type);
		copy.parent = parentCopy;
		for (Map.Entry<String, Object> entry : values.entrySet()) {
			String name = entry.getKey();
			Object value = entry.getValue();
			DynamicProperty property = property(name);
			if (property instanceof EntryProp) {
				DynamicObjectCollection rows = copy.getDynamicObjectCollection(name);
				for (DynamicObject row : (DynamicObjectCollection) value) {
					rows.add(row.copy(copy));
				}
			} else if (property instanceof BasedataProp) {
				copy.values.put(name, refId(value));
			} else if (value instanceof Date) {
				copy.values.put(name, ((Date) value).clone());
			} else {
				copy.values.put(name, value);
			}
		}
		return copy;
	}

	/** JSON 形式：属性名 → 值（引用给 id，分录给行的列表）。 */
	@Override
	public String toJSONString() {
		return JSON.toJSONString(toMap());
	}

	private Map<String, Object> toMap() {
		Map<String, Object> map = new LinkedHashMap<>();
		for (String name : type.getProperties().keySet()) {
			Object value = values.get(name);
			if (value instanceof DynamicObjectCollection) {
				List<Object> rows = new ArrayList<>();
				for (DynamicObject row : (DynamicObjectCollection) value) {
					rows.add(row.toMap());
				}
				value = rows;
			}
			map.put(name, refId(value));
		}
		return map;
	}

	@Override
	public String toString() {
		return type.getName() + toJSONString();
	}
}
