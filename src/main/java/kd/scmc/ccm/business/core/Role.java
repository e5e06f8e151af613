/*
 * Describes a credit role by its type code, with a display name, a control flag, a basedata entity
 * key and a CreditElement. getElement creates a ROLE element numbered with the role type on its
 * first call, unless setElement has already supplied one.
 */
package kd.scmc.ccm.business.core;

import java.io.Serializable;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 额度角色
 * 
 */
@SdkDeprecated
public class Role implements Serializable {

	private String roleType;
	/**
	 * 名称，冗余信息，方便程序的控制台日志记录及别
	 */
	private String roleName;
	/**
	 * 程序控制
	 */
	private boolean isControled;

	private String basedataEntityKey;

	private CreditElement element;


	public Role(String roleType) {
		super();
		this.roleType = roleType;
	}

	public String getRoleType() {
		return roleType;
	}

	/**
	 * A cached element keeps the old number, so changing roleType after getElement has run leaves
	 * the two out of step.
	 */
	public void setRoleType(String roleType) {
		this.roleType = roleType;
	}

	public String getBasedataEntityKey() {
		return basedataEntityKey;
	}

	public void setBasedataEntityKey(String basedataEntityKey) {
		this.basedataEntityKey = basedataEntityKey;
	}

	public CreditElement getElement() {
		if (element == null) {
			element = new CreditElement(CreditElement.ElementType.ROLE,roleType);
		}
		return element;
	}

	public void setElement(CreditElement element) {
		this.element = element;
	}

	public String getRoleName() {
		return roleName;
	}

	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}

	public boolean getIsControled() {
		return isControled;
	}

	public void setIsControled(boolean isControled) {
		this.isControled = isControled;
	}

	@Override
	public String toString() {
		// Leaves out basedataEntityKey and element.
		return "{" + "roleType='" + roleType + '\'' + ", roleName='" + roleName + '\'' + ", isControled=" + isControled
				+ '}';
	}

}
