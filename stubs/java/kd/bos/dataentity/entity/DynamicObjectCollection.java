// Stand-in for the host platform's class kd.bos.dataentity.entity.DynamicObjectCollection, written from this project's callers.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.entity.EntityType;

/** 行集合：分录的行（知道所属的上级行和分录类型），或查询结果的行。 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {

	private static final long serialVersionUID = 1L;

	private final transient EntityType itemType;
	private final transient DynamicObject parent;

	/** 查询结果用：没有上级行和行类型。 */
	public DynamicObjectCollection() {
		this(null, null);
	}

	public DynamicObjectCollection(EntityType itemType, DynamicObject parent) {
		this.itemType = itemType;
		this.parent = parent;
	}

	/** 追加一个新行并返回它。 */
	public DynamicObject addNew() {
		if (itemType == null) {
			throw new UnsupportedOperationException("addNew on a collection without an entry type");
		}
		DynamicObject row = new DynamicObject(itemType);
		add(row);
		return row;
	}

	@Override
	public boolean add(DynamicObject row) {
		if (parent != null && row != null) {
			row.parent = parent;
		}
		return super.add(row);
	}
}
