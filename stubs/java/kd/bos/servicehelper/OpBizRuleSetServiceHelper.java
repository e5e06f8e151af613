// Stand-in for the host platform's class kd.bos.servicehelper.OpBizRuleSetServiceHelper, written from this project's callers.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MemoryStore;
import kd.bos.orm.query.QFilter;

/**
 * 操作业务规则：某实体的某条规则挂在哪些操作上。存为实体 bos_opbizruleset 的行
 * （entitynumber、rulekey、ops = 逗号连接的操作编码），可用 QueryServiceHelper 读回。
 */
public class OpBizRuleSetServiceHelper {

	private static final String ENTITY = "bos_opbizruleset";

	/** 设置规则挂接的操作（替换该实体该规则原有的设置）。 */
	public static void saveOpBizRuleSet(String entityKey, String ruleKey, List<String> ops) {
		deleteOpBizRuleSet(entityKey, ruleKey);
		DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
		row.set("entitynumber", entityKey);
		row.set("rulekey", ruleKey);
		row.set("ops", String.join(",", ops));
		MemoryStore.save(new DynamicObject[] { row });
	}

	public static void deleteOpBizRuleSet(String entityKey, String ruleKey) {
		MemoryStore.delete(ENTITY, new QFilter[] { new QFilter("entitynumber", "=", entityKey).and("rulekey", "=", ruleKey) });
	}
}
