// Stand-in for the host platform's class kd.bos.entity.property.BigIntProp, written from this project's callers.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** 长整数字段（元数据类型 long，以及长整型主键 id）。 */
public class BigIntProp extends DynamicProperty {

	public BigIntProp(String name) {
		super(name, "long");
	}
}
