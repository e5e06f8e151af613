/*
 * Static metadata lookups: finding the entry that declares a field within a main entity type, and
 * fetching a property by entity key.
 */
package kd.scmc.ccm.common.util;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 实体元数据工具
 */
public class MetadataUtils {

	private MetadataUtils() {
	}

	/**
	 * 字段所在的分录标识；单据头字段（或实体中找不到的字段）返回 null
	 */
	public static String getEntryKey(MainEntityType type, String fieldKey) {
		// Only EntryType entities are checked, so header properties never match here; if several
		// entries have the field, the first in getAllEntities order wins.
		for (Map.Entry<String, EntityType> entity : type.getAllEntities().entrySet()) {
			EntityType entityType = entity.getValue();
			if (entityType instanceof EntryType && entityType.findProperty(fieldKey) != null) {
				return entity.getKey();
			}
		}
		return null;
	}

	/**
	 * 实体的属性；实体或属性不存在时返回 null
	 */
	public static DynamicProperty getProperty(String entityKey, String propertyName) {
		MainEntityType type = MetadataServiceHelper.getDataEntityType(entityKey);
		// An unknown entity key returns null instead of a lookup on a missing type.
		if (type == null) {
			return null;
		}
		return type.findProperty(propertyName);
	}
}
