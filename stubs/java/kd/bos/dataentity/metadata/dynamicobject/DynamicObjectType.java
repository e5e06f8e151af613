// Stand-in for the host platform's class kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType, written from this project's callers.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;

/** 一层数据（单据头、分录行或查询结果行）的类型：名称和本层属性。 */
public class DynamicObjectType implements IDataEntityType {

	private final String name;
	private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

	public DynamicObjectType(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	/** 本层属性，没有时返回 null。 */
	public DynamicProperty getProperty(String name) {
		return properties.get(name);
	}

	/** 本层全部属性（按声明顺序）。 */
	public Map<String, DynamicProperty> getProperties() {
		return properties;
	}

	public void addProperty(DynamicProperty property) {
		properties.put(property.getName(), property);
	}

	@Override
	public String toString() {
		return name;
	}
}
