/*
 * Turns "ccm_entityconfig" records into EntityConfig objects, one per bill entity key. readConfigs
 * loads the records through OrmFacade.loadFromCache, converts each with toConfigObj, and throws
 * KDBizException when any requested key has no matching config. readConfig wraps that for a single
 * key and memoizes the result on this reader. toConfigObj maps the fixed element keys, the role
 * rows and the selector rows onto the config.
 */
package kd.scmc.ccm.business.setting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.scmc.ccm.business.core.CreditElement;
import kd.scmc.ccm.business.core.Field;
import kd.scmc.ccm.common.util.OrmFacade;

public class EntityConfigReader {

	private OrmFacade ormFacade;

	/**
	 * Per-instance memo that is never cleared, so a long-lived reader keeps returning the configs
	 * it first read.
	 */
	private Map<String, EntityConfig> entityConfigCache = new HashMap<>();

	public EntityConfigReader() {
		ormFacade = new OrmFacade();
	}

	public EntityConfig readConfig(String entityKey) {
		EntityConfig entityConfig = entityConfigCache.get(entityKey);
		if (entityConfig != null) {
			return entityConfig;
		}
		// The key check in readConfigs throws when nothing matches, so get(0) here is the single
		// config loaded for this key.
		entityConfig = readConfigs(Collections.singletonList(entityKey)).get(0);
		entityConfigCache.put(entityKey, entityConfig);
		return entityConfig;
	}

	public List<EntityConfig> readConfigs(List<String> entityKeys) {
		Map<Object, DynamicObject> entityConfigs = ormFacade.loadFromCache(entityKeys.toArray(new String[0]),
				"ccm_entityconfig");
		List<EntityConfig> configs = new ArrayList<>(entityKeys.size());

		// The list follows the iteration order of the loaded map, which need not match the order
		// of entityKeys.
		for (DynamicObject billSetting : entityConfigs.values()) {
			configs.add(toConfigObj(billSetting));
		}

		// 检验数据是否正确
		for (String entityKey : entityKeys) {
			// Example: for keys [A, B], if only A's record was loaded, the loop finds no config
			// for B and throws naming B.
			boolean isMatch = false;
			for (EntityConfig config : configs) {
				if (Objects.equals(config.getEntityKey(), entityKey)) {
					isMatch = true;
					break;
				}
			}
			if (!isMatch) {
				throw new KDBizException("None credit setting was found,entityKey=" + entityKey);
			}
		}
		return configs;
	}

	public EntityConfig toConfigObj(DynamicObject billSetting) {
		String entityKey = billSetting.getString("number");
		// The bill's metadata is passed into every Field created below, so each Field is bound to
		// this entity type.
		MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityKey);
		EntityConfig config = new EntityConfig();
		config.setEntityKey(entityKey);
		// 取字段
		config.setField(CreditElement.ELEMENT_ORG,
				createField(billSetting.getString("orgkey"), dataEntityType));
		config.setField(CreditElement.ELEMENT_CURRENCY,
				createField(billSetting.getString("currencykey"), dataEntityType));
		config.setField(CreditElement.ELEMENT_BILLDATE,
				createField(billSetting.getString("billdatekey"), dataEntityType));
		config.setField(CreditElement.ELEMENT_BASEUNIT,
				createField(billSetting.getString("baseunitkey"), dataEntityType));
		config.setField(CreditElement.ELEMENT_BASEQTY,
				createField(billSetting.getString("baseqtykey"), dataEntityType));
		config.setField(CreditElement.ELEMENT_LINETYPE,
				createField(billSetting.getString("linetypekey"), dataEntityType));

		// 取信用维度字段
		DynamicObjectCollection dimensionEntry = billSetting.getDynamicObjectCollection("dimensions");
		if (!dimensionEntry.isEmpty()) {
			for (DynamicObject dimSettingRow : dimensionEntry) {
				DynamicObject role = dimSettingRow.getDynamicObject("role");
				// Dimension rows with no role are skipped, and their rolekey is ignored.
				if (role == null) {
					continue;
				}
				String roleKey = dimSettingRow.getString("rolekey");
				Field roleField = createField(roleKey, dataEntityType);
				CreditElement element = new CreditElement(CreditElement.ElementType.ROLE,
						role.getString("number").toUpperCase());
				config.setField(element, roleField);
			}
		}

		config.setPluginType(billSetting.getString("plugintype"));
		config.setPluginName(billSetting.getString("plugin"));
		DynamicObjectCollection selectorsEntry = billSetting.getDynamicObjectCollection("selectors");
		// Duplicate selector field names collapse into one entry.
		Set<String> selectors = new HashSet<>(selectorsEntry.size());
		for (DynamicObject selectorRow : selectorsEntry) {
			selectors.add(selectorRow.getString("field"));
		}
		config.setSelectors(selectors);

		return config;
	}

	private Field createField(String key, MainEntityType dataEntityType) {
		return new Field(key, dataEntityType);
	}

}
