/*
 * Builds a Dimension from the cached ccm_dimension record, with one Role per entry row in row
 * order; each role's type, name, control flag, base data entity and credit element come from the
 * row and the role it references.
 */
package kd.scmc.ccm.business.setting;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.ccm.business.core.CreditElement;
import kd.scmc.ccm.business.core.Dimension;
import kd.scmc.ccm.business.core.Role;

/**
 * 读取信用维度（ccm_dimension）
 * <p>
 * 分录 entry 第i行对应第i个角色：role（引用 ccm_role：number、name、basedata=基础资料实体）、
 * iscontrol（该角色是否受控）。角色类型取角色编码的大写，与信用注册（EntityConfigReader）一致。
 */
public class DimensionReader {

	/**
	 * 维度不存在时返回无角色的维度（方案校验会因无角色而失败）
	 */
	public Dimension getDimension(Long dimensionId) {
		List<Role> roles = new ArrayList<>();
		DynamicObject dimension = BusinessDataServiceHelper.loadSingleFromCache(dimensionId, "ccm_dimension");
		if (dimension != null) {
			for (DynamicObject row : dimension.getDynamicObjectCollection("entry")) {
				DynamicObject roleObj = row.getDynamicObject("role");
				// Assumes each entry row references a role; upper-casing the number, for example
				// customer to CUSTOMER, gives the same type however the number was typed.
				String roleType = roleObj.getString("number").toUpperCase();
				Role role = new Role(roleType);
				role.setRoleName(roleObj.getString("name"));
				role.setIsControled(row.getBoolean("iscontrol"));
				role.setBasedataEntityKey(roleObj.getString("basedata.id"));
				// 与信用注册中角色字段的元素一致，EntityConfig.getField(role.getElement()) 才能取到单据字段
				role.setElement(new CreditElement(CreditElement.ElementType.ROLE, roleType));
				roles.add(role);
			}
		}
		// A null id gives dimension id 0, and the role list stays empty when no record was found.
		return new Dimension(dimensionId == null ? 0L : dimensionId.longValue(), roles);
	}
}
