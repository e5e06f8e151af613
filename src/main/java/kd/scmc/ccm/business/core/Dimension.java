/*
 * Pairs a dimension id with its ordered roles. Equality and hashing use the id alone, so the role
 * list plays no part in matching.
 */
package kd.scmc.ccm.business.core;

import java.util.List;

/**
 * 信用维度：维度ID及其角色（按维度分录顺序）
 */
public class Dimension {
	/**
	 * ccm_dimension 主键
	 */
	private long id;
	/**
	 * 角色，顺序即 ccm_dimension.entry 的行顺序（第i行对应档案字段 role<i>）
	 */
	private List<Role> roles;

	/**
	 * The role list is stored as given, without a copy, so later changes to it are visible here.
	 */
	public Dimension(long id, List<Role> roles) {
		this.id = id;
		this.roles = roles;
	}

	public long getId() {
		return id;
	}

	public List<Role> getRoles() {
		return roles;
	}

	/**
	 * 按维度ID判等，不同方案对象读出的同一维度视为相等，维度值（DimensionValue）才能互相匹配
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof Dimension) {
			return id == ((Dimension) obj).id;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Based on the id alone, which keeps it consistent with equals.
		return Long.hashCode(id);
	}

	@Override
	public String toString() {
		return "{" + "id=" + id + ", roles=" + roles + '}';
	}
}
