// Stand-in for the host platform's class kd.bos.entity.property.BasedataProp, written from this project's callers.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** 基础资料引用字段（元数据类型 ref:&lt;实体&gt;）：值是被引用的数据包，也可只设 id。 */
public class BasedataProp extends DynamicProperty {

	private final String baseEntityId;

	public BasedataProp(String name, String baseEntityId) {
		this(name, "ref", baseEntityId);
	}

	protected BasedataProp(String name, String fieldType, String baseEntityId) {
		super(name, fieldType);
		this.baseEntityId = baseEntityId;
	}

	/** 被引用实体的标识。 */
	public String getBaseEntityId() {
		return baseEntityId;
	}
}
