// Stand-in for the host platform's class kd.bos.entity.EntityType, written from this project's callers.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** 实体（单据头、分录或关联分录）的类型；也用作查询结果行的类型。 */
public class EntityType extends DynamicObjectType {

	private EntityType parent;
	private Long tableId;

	public EntityType(String name) {
		super(name);
	}

	/** 上级实体：分录的上级是单据头，关联分录的上级是它所在的分录；单据头为 null。 */
	public EntityType getParent() {
		return parent;
	}

	void setParent(EntityType parent) {
		this.parent = parent;
	}

	/** 元数据文件给出的物理表 id（BOTP 关联行存的 stableid），没有时为 null。 */
	public Long getTableId() {
		return tableId;
	}

	void setTableId(Long tableId) {
		this.tableId = tableId;
	}

	/** 本层属性（字段、分录、id），没有时返回 null。 */
	public DynamicProperty findProperty(String name) {
		return getProperties().get(name);
	}
}
