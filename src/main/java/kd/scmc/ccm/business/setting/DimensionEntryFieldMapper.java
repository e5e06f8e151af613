/*
 * Builds lookup tables from a credit dimension's "entry" rows, keyed by role number, that give
 * each role its generated field keys ("role"+i, "roletype"+i, "role"+i+"_s") and its basedata id,
 * plus display names keyed by the role field key. The id constructor first loads the dimension
 * from cache as "ccm_dimension", and the object constructor uses the one passed in. Both fill
 * every table in init, and the getters after that only read. Keys come from the row index, so the
 * order of the rows decides which keys each role gets.
 */
package kd.scmc.ccm.business.setting;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 获取授信维度字段对应关系类
 *
 */
@SdkDeprecated
public class DimensionEntryFieldMapper {
	private Map<String, String> roleFieldKeyMap;
	private Map<String, String> roleFieldTypeKeyMap;
	private List<String> roleNumbers;
	private Map<String, LocaleString> roleDisplayNameMap;
	private Map<String, String> baseDataKeyMap;
	private Map<String, String> roleTypeBaseDataKeyMap;// 通过角色类型取基础资料字段

	private Map<String, String> roleFilterKeyMap;
	private Map<String, String> roleFieldBaseDataKeyMap;

	public DimensionEntryFieldMapper(Object dimensionId) {
		DynamicObject dimension = BusinessDataServiceHelper.loadSingleFromCache(dimensionId, "ccm_dimension");
		init(dimension);
	}

	public DimensionEntryFieldMapper(DynamicObject dimension) {
		init(dimension);
	}

	/**
	 * Maps keyed by role number keep only the last row when a number repeats, while roleNumbers
	 * keeps every occurrence. The index-keyed maps still get one entry per row.
	 */
	private void init(DynamicObject dimension) {
		DynamicObjectCollection rolesEntry = dimension.getDynamicObjectCollection("entry");
		roleFieldKeyMap = new LinkedHashMap<>(rolesEntry.size());
		roleDisplayNameMap = new LinkedHashMap<>(rolesEntry.size());
		roleFieldTypeKeyMap = new LinkedHashMap<>(rolesEntry.size());
		baseDataKeyMap = new LinkedHashMap<>(rolesEntry.size());
		roleTypeBaseDataKeyMap = new LinkedHashMap<>(rolesEntry.size());
		roleNumbers = new ArrayList<>(rolesEntry.size());
		roleFilterKeyMap = new LinkedHashMap<>(rolesEntry.size());
		roleFieldBaseDataKeyMap = new LinkedHashMap<>(rolesEntry.size());
		for (int i = 0; i < rolesEntry.size(); i++) {
			DynamicObject roleRow = rolesEntry.get(i);
			DynamicObject roleObj = roleRow.getDynamicObject("role");
			String roleNumber = roleObj.getString("number");
			roleNumbers.add(roleNumber);

			// 角色类型字段缓存
			roleFieldTypeKeyMap.put(roleNumber, "roletype" + i);

			// Example: the row at index 2 yields the keys "role2", "roletype2" and "role2_s", so
			// for that role getRoleFieldKey gives "role2" and getRoleDisplayName("role2") gives
			// its name.
			roleDisplayNameMap.put("role" + i, new LocaleString(roleObj.getString("name")));

			// This is keyed by the type field key rather than the role number, so getBaseDataKey
			// can also resolve keys such as "roletype2".
			baseDataKeyMap.put("roletype" + i, roleObj.getString("basedata.id"));

			roleFieldBaseDataKeyMap.put("role" + i, roleObj.getString("basedata.id"));

			roleFieldKeyMap.put(roleNumber, "role" + i);
			roleFilterKeyMap.put(roleNumber, "role" + i + "_s");

			roleTypeBaseDataKeyMap.put(roleNumber, roleObj.getString("basedata.id"));
		}

	}

	/**
	 * 获取维度字段
	 */
	public List<String> getRoleFieldKeys() {
		// The values come out in row order because the map is a LinkedHashMap. The returned list
		// is a new copy each call.
		return new ArrayList<>(roleFieldKeyMap.values());
	}

	/**
	 * 获取角色类型字段
	 */
	public List<String> getFieldTypeKeys() {
		return new ArrayList<>(roleFieldTypeKeyMap.values());
	}

	/**
	 * 获取所有角色类型
	 */
	public List<String> getRoleNumbers() {
		// Returns the internal list itself, so a caller that changes it changes this mapper.
		return roleNumbers;
	}

	/**
	 * 获取角色类型名称 key：roleXX value:LocaleString对应的多语名称
	 */
	public LocaleString getRoleDisplayName(String roleFieldKey) {
		return roleDisplayNameMap.get(roleFieldKey);
	}

	/**
	 * 获取维度主键对应的基础资料ID
	 *
	 * @param roleFieldTypeKey 角色类型或角色类型字段
	 */
	public String getBaseDataKey(String roleFieldTypeKey) {
		// The role number is tried first and the type field key second. For example, "roletype0"
		// misses the first map and is found in baseDataKeyMap. The result is null if neither map
		// matches.
		String baseDataKey = roleTypeBaseDataKeyMap.get(roleFieldTypeKey);
		if (baseDataKey == null) {
			baseDataKey = baseDataKeyMap.get(roleFieldTypeKey);
		}
		return baseDataKey;
	}

	public String getFieldBaseDataKey(String roleFieldKey) {
		return roleFieldBaseDataKeyMap.get(roleFieldKey);
	}

	/**
	 * 通过角色类型获取角色类型字段
	 */
	public String getFieldTypeKey(String roleType) {
		return roleFieldTypeKeyMap.get(roleType);
	}

	/**
	 * 通过角色类型获取维度主键字段
	 */
	public String getRoleFieldKey(String roleType) {
		return roleFieldKeyMap.get(roleType);
	}

	/**
	 * 通过角色类型获取过滤字段
	 */
	public String getRoleFilterKey(String roleType) {
		return roleFilterKeyMap.get(roleType);
	}
}
