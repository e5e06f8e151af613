// Stand-in for the host platform's class kd.bos.entity.MainEntityType, written from this project's callers.
package kd.bos.entity;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** 单据或基础资料的主实体元数据。 */
public class MainEntityType extends EntityType {

	private final Map<String, EntityType> allEntities = new LinkedHashMap<>();

	public MainEntityType(String name) {
		super(name);
		allEntities.put(name, this);
	}

	/** 主实体本身、它的分录和关联分录，按名称。 */
	public Map<String, EntityType> getAllEntities() {
		return Collections.unmodifiableMap(allEntities);
	}

	void addEntity(EntityType entity) {
		allEntities.put(entity.getName(), entity);
	}

	/** 本层属性；找不到时再按名称在各分录（含关联分录）里找字段。 */
	@Override
	public DynamicProperty getProperty(String name) {
		DynamicProperty property = super.getProperty(name);
		if (property != null || "id".equals(name) || "seq".equals(name)) {
			return property;
		}
		for (EntityType entity : allEntities.values()) {
			if (entity != this) {
				property = entity.findProperty(name);
				if (property != null) {
					return property;
				}
			}
		}
		return null;
	}
}
