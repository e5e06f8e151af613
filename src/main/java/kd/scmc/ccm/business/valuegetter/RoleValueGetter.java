/*
 * Contract for pulling a dimension value out of a bill or a bill row; each implementation decides
 * the returned type.
 */
package kd.scmc.ccm.business.valuegetter;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 维度值取值器：从单据（或单据行）取出按维度角色组成的维度值
 */
public interface RoleValueGetter {

	Object get(DynamicObject source);
}
