// Stand-in for the host platform's class kd.bos.entity.property.EntryProp, written from this project's callers.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;

/** 分录属性：值是该分录的行集合。 */
public class EntryProp extends DynamicProperty {

	private final EntryType itemType;

	public EntryProp(EntryType itemType) {
		super(itemType.getName(), "entry");
		this.itemType = itemType;
	}

	/** 分录行的类型。 */
	public EntryType getItemType() {
		return itemType;
	}
}
