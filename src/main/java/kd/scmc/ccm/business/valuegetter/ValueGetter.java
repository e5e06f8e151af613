/*
 * Single-method contract for reading one value from a bill or a row; callers must handle whatever
 * type comes back.
 */
package kd.scmc.ccm.business.valuegetter;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 取值器：从单据（或单据行）取一个值，可能是基础资料对象、ID或普通值
 */
public interface ValueGetter {

	Object get(DynamicObject source);
}
