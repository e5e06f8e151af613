// Stand-in for the host platform's class kd.bos.servicehelper.MetadataServiceHelper, written from this project's callers.
package kd.bos.servicehelper;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/** 实体元数据。 */
public class MetadataServiceHelper {

	/** 实体元数据，没有该实体时返回 null。 */
	public static MainEntityType getDataEntityType(String entityKey) {
		return EntityMetadataCache.getDataEntityType(entityKey);
	}
}
