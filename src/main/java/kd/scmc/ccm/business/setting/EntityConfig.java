/*
 * Holds one bill's credit settings: its entity key, plugin type and name, selector field names,
 * and a Field for each credit element. setField records every element in a general map and also
 * routes it by element type into a dedicated slot. Roles go into a map keyed by element number.
 * Getters return the stored objects and collections directly.
 */
package kd.scmc.ccm.business.setting;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.scmc.ccm.business.core.CreditElement;
import kd.scmc.ccm.business.core.Field;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 使用信用的单据配置类
 *
 */
@SdkDeprecated
public class EntityConfig {
	private String entityKey;
	private Field orgField;
	private Field currencyField;
	private Field billDateField;
	private Field baseUnitField;
	private Field baseQtyField;
	private Field lineTypeFileld;// 行类型字段
	/**
	 * Keyed by CreditElement.getNumber(). EntityConfigReader upper-cases role numbers, so lookups
	 * through getRoleField must use the same case.
	 */
	private Map<String, Field> creditRolesKeyMap = new HashMap<>();
	private Map<CreditElement, Field> elementFieldRelation = new HashMap<>();
	private String pluginType;
	private String pluginName;
	private Set<String> selectors = new HashSet<>();

	public Field getRoleField(String roleType) {
		return creditRolesKeyMap.get(roleType);
	}

	public Map<String, Field> getCreditRolesKeyMap() {
		return creditRolesKeyMap;
	}

	public String getPluginType() {
		return pluginType;
	}

	public void setPluginType(String pluginType) {
		this.pluginType = pluginType;
	}

	public String getPluginName() {
		return pluginName;
	}

	public void setPluginName(String pluginName) {
		this.pluginName = pluginName;
	}

	public String getEntityKey() {
		return entityKey;
	}

	public void setEntityKey(String entityKey) {
		this.entityKey = entityKey;
	}

	public Field getOrgField() {
		return orgField;
	}

	public Field getCurrencyField() {
		return currencyField;
	}

	public Field getBillDateField() {
		return billDateField;
	}

	public Field getBaseUnitField() {
		return baseUnitField;
	}

	public Field getBaseQtyField() {
		return baseQtyField;
	}

	public Field getLineTypeFileld() {
		return lineTypeFileld;
	}

	/**
	 * Returns the live set, so changes made by callers are seen by this config.
	 */
	public Set<String> getSelectors() {
		return selectors;
	}

	public void setSelectors(Set<String> selectors) {
		this.selectors = selectors;
	}

	/**
	 * A later call for the same element, or for another element of the same single-slot type,
	 * overwrites the earlier field. Types outside the switch are kept only in
	 * elementFieldRelation.
	 */
	public void setField(CreditElement element, Field field) {
		elementFieldRelation.put(element, field);
		switch (element.getType()) {
		case ROLE:
			creditRolesKeyMap.put(element.getNumber(), field);
			break;
		case ORG:
			this.orgField = field;
			break;
		case CURRENCY:
			this.currencyField = field;
			break;
		case BILLDATE:
			this.billDateField = field;
			break;
		case BASEUNIT:
			this.baseUnitField = field;
			break;
		case BASEQTY:
			this.baseQtyField = field;
			break;
		case LINETYPE:
			this.lineTypeFileld = field;
			break;
		default:
			break;
		}
	}

	/**
	 * Lookup depends on how CreditElement defines equals and hashCode, because the map is a
	 * HashMap.
	 */
	public Field getField(CreditElement element) {
		return elementFieldRelation.get(element);
	}
}
