/*
 * Keeps only the controlled values from a list of dimension values, judging each value against the
 * roles of its own dimension rather than anything taken from the scheme.
 */
package kd.scmc.ccm.business.setting;

import java.util.ArrayList;
import java.util.List;

import kd.scmc.ccm.business.core.DimensionValue;
import kd.scmc.ccm.business.core.Role;
import kd.scmc.ccm.business.scheme.CreditScheme;

/**
 * 受控维度值判断
 * <p>
 * 一个维度值受控：其维度至少有一个受控角色（Role.getIsControled），且每个受控角色在该维度值中都有值。
 * 受控维度值没有档案时拦截单据（ArchiveValidator），开启自动建档时只为受控维度值建档（ArchiveGenerator）；
 * 不受控的（或受控角色为空的）维度值没有档案时不参与控制。
 */
public class DimensionValueControlledHelper {

	/**
	 * 返回受控的维度值，保持入参顺序；null 元素忽略
	 */
	public List<DimensionValue> getControlledDimensionValues(CreditScheme scheme, List<DimensionValue> dimensionValues) {
		// dimensionValues must not be null; a new list is returned and the input is left
		// unchanged.
		List<DimensionValue> controlled = new ArrayList<>(dimensionValues.size());
		for (DimensionValue dimensionValue : dimensionValues) {
			if (dimensionValue != null && isControlled(dimensionValue)) {
				controlled.add(dimensionValue);
			}
		}
		return controlled;
	}

	private boolean isControlled(DimensionValue dimensionValue) {
		boolean hasControlledRole = false;
		// 取维度值自身维度的角色，角色值按角色对象存放
		for (Role role : dimensionValue.getDimension().getRoles()) {
			if (!role.getIsControled()) {
				continue;
			}
			hasControlledRole = true;
			Object value = dimensionValue.getValue(role);
			// One empty controlled role fails the whole value at once. Example: with controlled
			// roles customer and org, and org empty, the result is false; a dimension whose roles
			// are all uncontrolled also gives false, through hasControlledRole.
			if (value == null || value.toString().isEmpty()) {
				return false;
			}
		}
		return hasControlledRole;
	}
}
