/*
 * Holds one credit dimension's per-role values plus a joined string form. putValue stores a role's
 * value, then rebuilds that string by walking the dimension's roles in order and joining the
 * non-null values with "-". setValues and setValue fill roles by position. equals and hashCode use
 * the dimension and the joined string, not the map.
 */
package kd.scmc.ccm.business.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 信用维度
 * 
 */
@SdkDeprecated
public class DimensionValue {
	/**
	 * 维度
	 */
	private Dimension dimension;
	/***
	 * 按维度角色顺序以"-"连接的角色值
	 */
	private String value;
	/**
	 * 角色的值 Map<Role,Object>
	 */
	private Map<Role, Object> valueMap = new HashMap<>();

	public DimensionValue(Dimension dimension) {
		this.dimension = dimension;
	}

	public String getValue() {
		return this.value;
	}

	public Dimension getDimension() {
		return this.dimension;
	}

	public Map<Role, Object> getValueMap() {
		return this.valueMap;
	}

	public void putValue(Role role, Object roleValue) {
		this.valueMap.put(role, roleValue);
		List<String> values = new ArrayList<>();
		for (Role creditRole : dimension.getRoles()) {
			Object creditRoleValue = valueMap.get(creditRole);
			if (creditRoleValue != null) {
				values.add(creditRoleValue.toString());
			}
		}
		// With roles [R1, R2], putting R2=7 gives "7"; then putting R1=3 gives "3-7", because
		// roles without a value are skipped.
		value = String.join("-", values);
	}

	public Object getValue(Role role) {
		return this.valueMap.get(role);
	}

	public void setValues(Object[] values) {
		for (int i = 0; i < values.length; i++) {
			// The i-th value goes to the i-th role, so values must not outnumber the dimension's
			// roles.
			Role creditRole = dimension.getRoles().get(i);
			putValue(creditRole, values[i]);
		}
	}

	public void setValue(String value) {
		// The parts are Strings, so "3-7" stores R1="3" and R2="7" as text; a value that itself
		// contains "-" splits into extra parts.
		setValues(value.split("-"));
	}

	/**
	 * Because the joined value feeds the hash, each putValue changes it; re-insert the object in
	 * any hash collection after changing it.
	 */
	@Override
	public int hashCode() {
		int hashCode = 1;
		hashCode = 31 * hashCode + ((dimension == null) ? 0 : dimension.hashCode());
		hashCode = 31 * hashCode + ((value == null) ? 0 : value.hashCode());
		return hashCode;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (obj instanceof DimensionValue) {
			DimensionValue dimensionValue = (DimensionValue) obj;
			return Objects.equals(value, dimensionValue.value) && Objects.equals(dimension, dimensionValue.dimension);
		}
		return false;
	}

	@Override
	public String toString() {
		return "{" + "value=" + value + '}';
	}
	
	 
}
