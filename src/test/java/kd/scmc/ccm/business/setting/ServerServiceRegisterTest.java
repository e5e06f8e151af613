/*
 * These tests check that ServerServiceRegister keeps the platform's operation rule sets in step
 * with credit bill strategies. A rule set is a bos_opbizruleset row keyed by entity number and
 * rule key, holding a comma list of ops. registerService merges in the ops of the strategies
 * passed. updateRegisterService recomputes the ops from the strategies that remain: it shrinks a
 * row, leaves it unwritten, or deletes it. Rows are read back through row, ruleSet and ruleSetId.
 */
package kd.scmc.ccm.business.setting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.ccm.business.CcmFixture;
import kd.scmc.ccm.example.CreditControlExample;

class ServerServiceRegisterTest extends CcmFixture {

	private final ServerServiceRegister register = new ServerServiceRegister();

	@Test
	void registerUnitesAuditedAndPublishedStrategies() {
		// Only this status-B strategy is passed to registerService; the status-C one for
		// im_saloutbill is saved but not passed.
		DynamicObject audited = strategy("B", "sm_salorder", ",save,", "close", "unclose");
		strategy("C", "im_saloutbill", "save", "", "");
		register.registerService(new DynamicObject[] {audited});
		// The stray commas in ",save," leave no empty token, or ruleSet would show one; submit
		// comes from the fixture's own strategy.
		assertEquals("[save, submit]", ruleSet("sm_salorder", "CheckCredit"));
		// close and unclose come from the new strategy; audit is not in it and comes from the
		// fixture strategy.
		assertEquals("[audit, close, unclose]", ruleSet("sm_salorder", "UpdateCredit"));
		// 本次未审核的实体不动
		assertNull(ruleSet("im_saloutbill", "CheckCredit"));
	}

	@Test
	void unregisterShrinksDeletesOrKeepsRuleSets() {
		DynamicObject extra = strategy("C", "sm_salorder", "save,submit", "close", "");
		register.registerService(new DynamicObject[] {extra});

		// 仍由示例策略覆盖 submit，但 save、close 不再覆盖：两个规则集都缩小重存
		register.updateRegisterService(new DynamicObject[] {extra});
		// The fixture strategy still covers submit, so only save, which came from the extra
		// strategy, drops out.
		assertEquals("[submit]", ruleSet("sm_salorder", "CheckCredit"));
		// close also drops out, leaving only audit.
		assertEquals("[audit]", ruleSet("sm_salorder", "UpdateCredit"));

		// 撤销的操作都还被覆盖：不写
		Object checkRowId = ruleSetId("CheckCredit");
		// The ids are captured to prove below that neither row is deleted and re-created.
		Object updateRowId = ruleSetId("UpdateCredit");
		DynamicObject same = strategy("C", "sm_salorder", "submit", "", "");
		// reduceops is set after strategy() has already saved, so the object is saved again to
		// store it.
		same.set("reduceops", "audit");
		CreditControlExample.save(same);
		register.updateRegisterService(new DynamicObject[] {same});
		assertEquals(checkRowId, ruleSetId("CheckCredit"));
		assertEquals(updateRowId, ruleSetId("UpdateCredit"));

		// 没有剩余策略：删除
		register.updateRegisterService(new DynamicObject[] {extra, same, setup.strategy});
		// With the extra strategy, the same strategy and the fixture strategy all withdrawn, no
		// strategy covers sm_salorder, so both rows are deleted.
		assertNull(ruleSet("sm_salorder", "CheckCredit"));
		assertNull(ruleSet("sm_salorder", "UpdateCredit"));
	}

	private DynamicObject strategy(String status, String entityKey, String checkOps, String closeOps, String uncloseOps) {
		DynamicObject entity = QueryServiceHelper.queryOne("bos_entityobject", "id", new QFilter[] {new QFilter("id", "=", entityKey)});
		// The strategy's entity field refers to a bos_entityobject row, so one is created the
		// first time an entity key is used.
		if (entity == null) {
			DynamicObject newEntity = CreditControlExample.newObject("bos_entityobject", entityKey, entityKey);
			newEntity.set("id", entityKey);
			CreditControlExample.save(newEntity);
		}
		DynamicObject strategy = CreditControlExample.newObject("ccm_billstrategy", "BS-" + status + entityKey, null);
		strategy.set("status", status);
		strategy.set("entity", entityKey);
		strategy.set("checkops", checkOps);
		strategy.set("closeops", closeOps);
		strategy.set("uncloseops", uncloseOps);
		return CreditControlExample.save(strategy);
	}

	private static DynamicObject row(String entityKey, String ruleKey) {
		return QueryServiceHelper.queryOne("bos_opbizruleset", "id,ops", new QFilter[] {
				new QFilter("entitynumber", "=", entityKey), new QFilter("rulekey", "=", ruleKey)});
	}

	private static String ruleSet(String entityKey, String ruleKey) {
		DynamicObject row = row(entityKey, ruleKey);
		// Sorting the tokens in a TreeSet makes the check ignore order and duplicates:
		// "submit,save" reads as "[save, submit]"; a missing row gives null.
		return row == null ? null : new TreeSet<>(Arrays.asList(row.getString("ops").split(","))).toString();
	}

	private static Object ruleSetId(String ruleKey) {
		// This reads sm_salorder rows only and assumes the row exists; a missing row throws
		// NullPointerException.
		return row("sm_salorder", ruleKey).get("id");
	}
}
