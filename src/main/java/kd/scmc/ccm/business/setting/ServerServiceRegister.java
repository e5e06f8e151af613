/*
 * Maintains the "CheckCredit" and "UpdateCredit" operation rule sets on bill entities, driven by
 * credit bill strategies. On audit, registerService finds the entities whose audited strategies
 * list check or update operations. It then unions those operations over the audited strategies and
 * every status "C" strategy, and saves the union per entity. On unaudit, updateRegisterService
 * gathers the operations still listed by the other status "C" strategies. For each entity touched
 * by the unaudited strategies, it deletes a rule set that has nothing left, or re-saves the
 * remaining operations when they no longer cover the removed ones. Operation lists come from
 * comma-separated strings parsed by getComboItemValues and gathered by addToMap.
 */
package kd.scmc.ccm.business.setting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.OpBizRuleSetServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 注册服务，将需要检查信用和维护信用的服务注册
 *
 */
public class ServerServiceRegister {

	/**
	 * 注册检查信用和更新信用的服务
	 */
	public void registerService(DynamicObject[] auditStrategies) {
		Set<String> updateableCheckEntities = new HashSet<>(10);// 更新的检查信用清单
		Set<String> updateableUpdateEntities = new HashSet<>(10);// 更新的调整信用清单
		// 先计算出哪些实体
		for (DynamicObject strategy : auditStrategies) {
			String entityKey = strategy.getString("entity.id");
			List<String> checkCreditOps = getComboItemValues(strategy.getString("checkops"));
			if (!checkCreditOps.isEmpty()) {
				updateableCheckEntities.add(entityKey);
			}
			List<String> reduceCreditOps = getComboItemValues(strategy.getString("reduceops"));
			List<String> increaseCreditOps = getComboItemValues(strategy.getString("increaseops"));
			List<String> closeCreditOps = getComboItemValues(strategy.getString("closeops"));
			List<String> uncloseCreditOps = getComboItemValues(strategy.getString("uncloseops"));
			// An entity needs an "UpdateCredit" rule set if any one of the reduce, increase, close
			// or unclose lists is non-empty.
			if (!increaseCreditOps.isEmpty() || !reduceCreditOps.isEmpty() || !closeCreditOps.isEmpty()
					|| !uncloseCreditOps.isEmpty()) {
				updateableUpdateEntities.add(entityKey);
			}
		}

		Map<String, Set<String>> updateOps = new HashMap<>(10);
		Map<String, Set<String>> checkOps = new HashMap<>(10);
		// 获取其他已发布的单据策略
		QFilter statusFilter = new QFilter("status", "=", "C");
		QFilter[] filters = new QFilter[] { statusFilter };
		DynamicObject[] strategies = BusinessDataServiceHelper.load("ccm_billstrategy",
				"entity,checkops,reduceops,increaseops,closeops,uncloseops", filters);
		// The audited strategies are concatenated with the queried ones so that their operations
		// count even if the query does not return them. Strategies that appear in both sources do
		// no harm, because the operations go into sets.
		Object[] mergedArray = Stream.concat(Arrays.stream(auditStrategies), Arrays.stream(strategies)).toArray();
		for (Object strategyObj : mergedArray) {
			DynamicObject strategy = (DynamicObject) strategyObj;
			String entityKey = strategy.getString("entity.id");
			// Only entities chosen in the first pass are rebuilt. The operations of other
			// published strategies are added only for those entities.
			if (updateableUpdateEntities.contains(entityKey)) {
				List<String> reduceCreditOps = getComboItemValues(strategy.getString("reduceops"));
				addToMap(updateOps, entityKey, reduceCreditOps);
				List<String> increaseCreditOps = getComboItemValues(strategy.getString("increaseops"));
				addToMap(updateOps, entityKey, increaseCreditOps);
				List<String> closeOps = getComboItemValues(strategy.getString("closeops"));
				addToMap(updateOps, entityKey, closeOps);
				List<String> unCloseOps = getComboItemValues(strategy.getString("uncloseops"));
				addToMap(updateOps, entityKey, unCloseOps);
			}

			if (updateableCheckEntities.contains(entityKey)) {
				List<String> ops = getComboItemValues(strategy.getString("checkops"));
				addToMap(checkOps, entityKey, ops);
			}
		}
		// 保存操作屏蔽
		for (Map.Entry<String, Set<String>> entry : checkOps.entrySet()) {
			OpBizRuleSetServiceHelper.saveOpBizRuleSet(entry.getKey(), "CheckCredit",
					new ArrayList<>(entry.getValue()));
		}
		for (Map.Entry<String, Set<String>> entry : updateOps.entrySet()) {
			OpBizRuleSetServiceHelper.saveOpBizRuleSet(entry.getKey(), "UpdateCredit",
					new ArrayList<>(entry.getValue()));
		}

	}

	/**
	 * 更新注册服务，需要考虑 下游单据操作与其他下游单据操作的运算关系，如该删除的下游单据操作在 其他下游单据操作中存在则不做更新，若其他下游单据
	 * 操作不存在配置，然后随本次单据变更一起删除
	 */
	public void updateRegisterService(DynamicObject[] unauditStrategies) {
		Map<String, Set<String>> allActiveCheckOps = new HashMap<>(10);
		Map<String, Set<String>> allActiveUpdateOps = new HashMap<>(10);
		QFilter statusFilter = new QFilter("status", "=", "C");
		// This queries flat rows, which is why fields are read by path such as "entity.id".
		DynamicObjectCollection allStrategies = QueryServiceHelper.query("ccm_billstrategy",
				"id,entity.id,checkops,reduceops,increaseops,closeops,uncloseops",
				new QFilter[] { statusFilter });
		// 先获取所有可用的下游操作
		Set<Object> unauditStrategyKeys = new HashSet<>(unauditStrategies.length);
		for (DynamicObject unStrategy : unauditStrategies) {
			unauditStrategyKeys.add(unStrategy.get("id"));
		}
		for (DynamicObject strategy : allStrategies) {
			// 排除当前进入到不可用的
			if (unauditStrategyKeys.contains(strategy.get("id"))) {
				continue;
			}
			String entityKey = strategy.getString("entity.id");
			List<String> checkOps = getComboItemValues(strategy.getString("checkops"));
			addToMap(allActiveCheckOps, entityKey, checkOps);
			List<String> reduceOps = getComboItemValues(strategy.getString("reduceops"));
			addToMap(allActiveUpdateOps, entityKey, reduceOps);
			List<String> increaseOps = getComboItemValues(strategy.getString("increaseops"));
			addToMap(allActiveUpdateOps, entityKey, increaseOps);
			List<String> closeOps = getComboItemValues(strategy.getString("closeops"));
			addToMap(allActiveUpdateOps, entityKey, closeOps);
			List<String> unCloseOps = getComboItemValues(strategy.getString("uncloseops"));
			addToMap(allActiveUpdateOps, entityKey, unCloseOps);
		}
		// 获取即将遍变为不可用的操作
		Map<String, Set<String>> removableCheckOps = new HashMap<>(10);
		Map<String, Set<String>> removableUpdateOps = new HashMap<>(10);
		for (DynamicObject strategy : unauditStrategies) {
			String entityKey = strategy.getString("entity.id");
			List<String> checkOps = getComboItemValues(strategy.getString("checkops"));
			// addToMap adds a key even for an empty operation list, so every entity of an
			// unaudited strategy reaches mergeMap and is reconsidered below.
			addToMap(removableCheckOps, entityKey, checkOps);
			List<String> reduceOps = getComboItemValues(strategy.getString("reduceops"));
			addToMap(removableUpdateOps, entityKey, reduceOps);
			List<String> increaseOps = getComboItemValues(strategy.getString("increaseops"));
			addToMap(removableUpdateOps, entityKey, increaseOps);
			List<String> closeOps = getComboItemValues(strategy.getString("closeops"));
			addToMap(removableUpdateOps, entityKey, closeOps);
			List<String> unCloseOps = getComboItemValues(strategy.getString("uncloseops"));
			addToMap(removableUpdateOps, entityKey, unCloseOps);
		}
		// Restricts the review to the entities of the unaudited strategies. The value for each
		// entity is its still-active set of operations.
		Map<String, Set<String>> retainableCheckOps = mergeMap(allActiveCheckOps, removableCheckOps);
		for (Map.Entry<String, Set<String>> entry : retainableCheckOps.entrySet()) {
			String entityKey = entry.getKey();
			Set<String> ops = entry.getValue();
			// When no other published strategy lists any check operation for the entity, its rule
			// set is deleted.
			if (ops.isEmpty()) {
				OpBizRuleSetServiceHelper.deleteOpBizRuleSet(entityKey, "CheckCredit");
			} else {
				// The get cannot return null, because retainable keys come from the removable map.
				// Example: removed {A,B} and remaining {A,C} are not covered, so {A,C} is saved.
				// Remaining {A,B,C} covers the removed set, so nothing is written.
				if (!ops.containsAll(removableCheckOps.get(entityKey))) {
					OpBizRuleSetServiceHelper.saveOpBizRuleSet(entityKey, "CheckCredit",
							new ArrayList<>(ops));
				}
			}
		}

		Map<String, Set<String>> retainableUpdateOps = mergeMap(allActiveUpdateOps, removableUpdateOps);
		for (Map.Entry<String, Set<String>> entry : retainableUpdateOps.entrySet()) {
			Set<String> ops = entry.getValue();
			String entityKey = entry.getKey();
			if (ops.isEmpty()) {
				OpBizRuleSetServiceHelper.deleteOpBizRuleSet(entityKey, "UpdateCredit");
			} else {
				if (!ops.containsAll(removableUpdateOps.get(entityKey))) {
					OpBizRuleSetServiceHelper.saveOpBizRuleSet(entityKey, "UpdateCredit",
							new ArrayList<>(ops));
				}
			}
		}
	}

	/**
	 * Creates the set lazily and merges items into it, so repeated operations across strategies
	 * appear once.
	 */
	private void addToMap(Map<String, Set<String>> map, String key, Collection<String> items) {
		Set<String> set = map.get(key);
		if (set == null) {
			set = new HashSet<>();
			map.put(key, set);
		}
		set.addAll(items);
	}

	private Map<String, Set<String>> mergeMap(Map<String, Set<String>> allActiveOps,
			Map<String, Set<String>> removableOps) {
		Map<String, Set<String>> retainableOps = new HashMap<>(allActiveOps.size());
		// 按removable中的key进行分队
		for (Map.Entry<String, Set<String>> entry : removableOps.entrySet()) {
			String entityKey = entry.getKey();
			Set<String> activeOps = allActiveOps.get(entityKey);
			// An entity that no active strategy names gets an empty set, which makes the caller
			// delete its rule set.
			if (activeOps == null) {
				activeOps = new HashSet<>(10);
			}
			retainableOps.put(entityKey, activeOps);
		}
		return retainableOps;
	}

	private List<String> getComboItemValues(String value) {
		// A null value is treated as having no operations.
		if (value == null) {
			return new LinkedList<>();
		}
		String[] items = value.split(",");
		// Empty pieces are filtered out. For example, ",a,,b" yields [a, b].
		return Arrays.stream(items).filter(op -> !ObjectUtils.isEmpty(op)).collect(Collectors.toList());
	}
}
