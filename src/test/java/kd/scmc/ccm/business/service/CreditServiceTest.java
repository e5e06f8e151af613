/*
 * Tests CreditService's bill-level calls against the fixture's sales-order strategy and its 10000
 * quota archive: check, reduceBalance, increaseBalance, update and queryBalance. The cases cover
 * shortage messages, privilege amounts, a missing archive, strategy conditions and plug-ins, and
 * locks keyed by scheme id and masterid together with the fail records they leave. They also cover
 * the duplicate-journal guard across requests, the version check between check and update,
 * reversal on unaudit and close, and the sign of inventory bills. newRequest starts a context with
 * a new trace id for the guard, and saveOutBill registers im_saloutbill once per test.
 */
package kd.scmc.ccm.business.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.cache.AppCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.ccm.business.CcmFixture;
import kd.scmc.ccm.business.archives.CreditArchive;
import kd.scmc.ccm.business.balance.QueryBalanceResult;
import kd.scmc.ccm.business.check.CheckResult;
import kd.scmc.ccm.business.plugin.DefaultCreditServicePlugin;
import kd.scmc.ccm.business.plugin.event.AfterLoadArchiveArgs;
import kd.scmc.ccm.common.util.Lock;
import kd.scmc.ccm.example.CreditControlExample;

class CreditServiceTest extends CcmFixture {

	@Test
	void checkPassesWithinQuotaAndFailsBeyondIt() {
		// 6000 fits into 10000. A check books nothing, so the balance stays at 10000.
		List<CheckResult> passed = service.check(new DynamicObject[] {order("SO-1", "6000")}, "submit");
		assertEquals(1, passed.size());
		assertTrue(passed.get(0).isSuccess());

		List<CheckResult> failed = service.check(new DynamicObject[] {order("SO-2", "12000")}, "submit");
		assertFalse(failed.get(0).isSuccess());
		// The shortage message names the available amount and the requested amount, both with two
		// decimals.
		assertTrue(failed.get(0).getMessage().contains("信用额度不足，可用额度为¥10000.00，本次占用额度为¥12000.00"),
				failed.get(0).getMessage());
		assertAmount("10000", balance());

		// a bill's privilege amount raises the balance, rounded to the currency precision
		DynamicObject privileged = order("SO-16", "10000.01");
		// A privilegeamt journal of 0.005 is stored against the bill by its id and entity key.
		DynamicObject privilege = BusinessDataServiceHelper.newDynamicObject("ccm_journal");
		privilege.set("billid", privileged.getLong("id"));
		privilege.set("entitykey", "sm_salorder");
		privilege.set("quotatype", "privilegeamt");
		privilege.set("amount", new BigDecimal("0.005"));
		CreditControlExample.save(privilege);
		// The check passes only if 0.005 rounds to 0.01, so that 10000.01 is available for a
		// 10000.01 order.
		assertTrue(single(service.check(new DynamicObject[] {privileged}, "submit")).isSuccess());

		// an amount scheme in cancel mode also checks on the reduce op; an op of no list is not checked
		assertFalse(single(service.check(new DynamicObject[] {order("SO-12", "12000")}, "audit")).isSuccess());
		// An op on none of the strategy's lists yields no result at all, not a success.
		assertTrue(service.check(new DynamicObject[] {order("SO-13", "12000")}, "save").isEmpty());
	}

	@Test
	void checkFailsForControlledCustomerWithoutArchive() {
		// Customer2 has no archive, while the dimension still controls the customer.
		DynamicObject order = CreditControlExample.saveOrder(setup, setup.customer2, "SO-3", new BigDecimal("100"));
		List<CheckResult> results = service.check(new DynamicObject[] {order}, "submit");
		assertEquals(1, results.size());
		assertFalse(results.get(0).isSuccess());
		assertEquals("SO-3", results.get(0).getBillno());
		// The message says no usable credit archive exists, and the result carries the bill
		// number.
		assertTrue(results.get(0).getMessage().contains("无可用的信用档案"), results.get(0).getMessage());
	}

	@Test
	void uncontrolledCustomerWithoutArchiveIsNeitherLockedNorBookedForAnyRow() {
		// Turns off control on the dimension's first entry.
		setup.dimension.getDynamicObjectCollection("entry").get(0).set("iscontrol", false);
		CreditControlExample.save(setup.dimension);
		DynamicObject order = CreditControlExample.saveOrder(setup, setup.customer2, "SO-3", new BigDecimal("100"));
		// A second row of 50 is added to SO-3, which is saved inside the array below.
		order.getDynamicObjectCollection("billentry").addNew().set("amount", new BigDecimal("50"));
		try (Lock other = new Lock()) {
			// Another lock holder takes customer2's key, yet every result succeeds, so no lock is
			// taken for the uncontrolled customer.
			assertTrue(other.tryLock(setup.scheme.getLong("id") + ":" + setup.customer2.getLong("masterid")));
			List<CheckResult> results = service.reduceBalance(new DynamicObject[] {order("SO-1", "100"),
					CreditControlExample.save(order)}, "audit");
			assertTrue(results.stream().allMatch(CheckResult::isSuccess), results.toString());
		}
		// Only SO-1's journal is stored; neither row of SO-3 is booked.
		assertEquals(1, journals().size());
	}

	@Test
	void conditionAndPluginOfTheStrategyDecideTheCheck() {
		// a three-part condition path reads through the customer's master data
		setup.strategy.getDynamicObjectCollection("expressions").get(0).set("condition",
				"customer.masterid.id = " + setup.customer1.getLong("id"));
		CreditControlExample.save(setup.strategy);
		DynamicObject branch = CreditControlExample.newObject("bd_customer", "CUS-03", "Customer One, branch");
		branch.set("masterid", setup.customer1.getLong("id"));
		branch = CreditControlExample.save(branch);
		DynamicObject order = CreditControlExample.saveOrder(setup, branch, "SO-17", new BigDecimal("12000"));
		assertFalse(single(service.check(new DynamicObject[] {order}, "submit")).isSuccess());

		// the strategy's plug-in sees the loaded archives and may raise their balance
		setup.strategy.set("plugintype", "java");
		setup.strategy.set("plugin", RaiseBalancePlugin.class.getName());
		CreditControlExample.save(setup.strategy);
		// The plug-in raises 10000 to 15000, which covers 12000.
		assertTrue(single(service.check(new DynamicObject[] {order}, "submit")).isSuccess());
	}

	/** Credit plug-in of the test: every loaded archive gets 5000 more balance. */
	public static class RaiseBalancePlugin extends DefaultCreditServicePlugin {
		@Override
		public void afterLoadArchive(AfterLoadArchiveArgs args) {
			// Every archive loaded for the check is raised, not just the one of this bill.
			for (CreditArchive archive : args.getArchives().values()) {
				archive.increaseBalance(new BigDecimal("5000"));
			}
		}
	}

	@Test
	void checkFailsOnHeldLockUnlessNoLockParamAndWarningMode() {
		DynamicObject order = order("SO-4", "6000");
		try (Lock other = new Lock()) {
			// The key in use is the one the check needs, so the check fails while this lock is
			// held.
			assertTrue(other.tryLock(lockKey()));
			CheckResult failed = single(service.check(new DynamicObject[] {order}, "submit"));
			assertFalse(failed.isSuccess());
			assertTrue(failed.getMessage().contains("并发锁“" + lockKey() + "”"), failed.getMessage());
			// The failed check leaves one fail record with the bill, the entity, timepoint CHECK
			// and the scheme.
			DynamicObjectCollection records = QueryServiceHelper.query("ccm_journal_failrecord",
					"billid,mainentitykey,timepoint,scheme,status", new QFilter[0]);
			assertEquals(1, records.size());
			assertEquals(order.getLong("id"), records.get(0).getLong("billid"));
			assertEquals("sm_salorder", records.get(0).getString("mainentitykey"));
			assertEquals("CHECK", records.get(0).getString("timepoint"));
			assertEquals(setup.scheme.getLong("id"), records.get(0).getLong("scheme"));

			// the parameter alone does not skip the lock: the strategy is in cancel mode
			setParam("checkservicenolock", Boolean.TRUE);
			assertFalse(single(service.check(new DynamicObject[] {order}, "submit")).isSuccess());

			// With the parameter still set, switching the strategy to warning mode lets the check
			// pass while the lock is held.
			setup.strategy.set("mode", "warning");
			CreditControlExample.save(setup.strategy);
			assertTrue(single(service.check(new DynamicObject[] {order}, "submit")).isSuccess());
		}
	}

	@Test
	void imBillAmountsTakeTheSignOfTheInventoryScheme() {
		DynamicObject outBill = saveOutBill("1", false, "12000");
		List<CheckResult> results = service.check(new DynamicObject[] {outBill}, "submit");
		// a return (bizdirection 1, not charge-off) gives back quota, so no shortage
		assertEquals(new BigDecimal("-12000"), outBill.getDynamicObjectCollection("billentry").get(0).getBigDecimal("amount"));
		assertTrue(single(results).isSuccess(), results.toString());

		// A charge-off of −12000 turns into +12000 and falls short of 10000.
		DynamicObject chargeOff = saveOutBill("1", true, "-12000");
		CheckResult failed = single(service.check(new DynamicObject[] {chargeOff}, "submit"));
		assertEquals(new BigDecimal("12000"), chargeOff.getDynamicObjectCollection("billentry").get(0).getBigDecimal("amount"));
		assertFalse(failed.isSuccess());
		assertTrue(failed.getMessage().contains("信用额度不足"), failed.getMessage());
	}

	@Test
	void reduceBalanceOnAuditPostsJournalsAndLowersBalance() {
		DynamicObject order = order("SO-5", "6000");
		// Audit is a reduce op, so the call both checks and books.
		assertTrue(single(service.reduceBalance(new DynamicObject[] {order}, "audit")).isSuccess());
		assertAmount("4000", balance());
		assertAmount("6000", archive().getBigDecimal("reducesum"));
		DynamicObjectCollection journals = journals();
		assertEquals(1, journals.size());
		assertEquals("audit", journals.get(0).getString("op"));
		assertEquals("REDUCE", journals.get(0).getString("direction"));
		assertAmount("6000", journals.get(0).getBigDecimal("amount"));
		assertEquals(setup.archive.getLong("id"), journals.get(0).getLong("archive"));
	}

	@Test
	void updateHoldsItsLocksUntilTheHostTransactionEnds() {
		DynamicObject order2 = order("SO-14", "1000");
		// Both calls run in one host transaction. The first keeps customer1's lock until the
		// transaction ends, so the second one in the same transaction fails on that lock.
		try (TXHandle tx = TX.required()) {
			service.reduceBalance(new DynamicObject[] {order("SO-15", "1000")}, "audit");
			CheckResult locked = single(service.reduceBalance(new DynamicObject[] {order2}, "audit"));
			assertFalse(locked.isSuccess());
			assertTrue(locked.getMessage().contains("并发锁"), locked.getMessage());
		}
		// The first order is kept: 10000 − 1000 = 9000, with one journal and a fail record at
		// timepoint UPDATE.
		assertAmount("9000", balance());
		assertEquals(1, journals().size());
		assertEquals("UPDATE", QueryServiceHelper.queryOne("ccm_journal_failrecord", "timepoint", new QFilter[0]).getString("timepoint"));
		try (Lock other = new Lock()) {
			// After the transaction ends, the key can be locked again.
			assertTrue(other.tryLock(lockKey()));
		}
	}

	@Test
	void repeatedAuditFromAnotherRequestIsRejectedUnlessTheGuardIsOff() {
		DynamicObject order = order("SO-6", "3000");
		service.reduceBalance(new DynamicObject[] {order}, "audit");
		// the guard looks only at journals of other requests (trace ids)
		service.reduceBalance(new DynamicObject[] {order}, "audit");
		// The second audit in the same request books again: two journals.
		assertEquals(2, journals().size());
		newRequest();
		// In a new request, the third audit throws because a credit journal already exists. The
		// balance stays 10000 − 2 × 3000 = 4000.
		KDBizException e = assertThrows(KDBizException.class, () -> service.reduceBalance(new DynamicObject[] {order}, "audit"));
		assertTrue(e.getMessage().contains("信用流水已存在"), e.getMessage());
		assertAmount("4000", balance());
		assertEquals(2, journals().size());

		// With the guard off, it books a third time: 4000 − 3000 = 1000.
		setParam("ischeckdupjournal", Boolean.FALSE);
		service.reduceBalance(new DynamicObject[] {order}, "audit");
		assertAmount("1000", balance());
		assertEquals(3, journals().size());
	}

	@Test
	void updateRollsBackWhenAnotherRequestChangedTheArchiveAfterTheCheck() {
		DynamicObject order = order("SO-7", "6000");
		long version = archive().getLong("version");
		assertTrue(single(service.check(new DynamicObject[] {order}, "submit")).isSuccess());
		service.reduceBalance(new DynamicObject[] {order}, "audit");
		// Each update raises the archive version by one.
		assertEquals(version + 1, archive().getLong("version"));

		DynamicObject order2 = order("SO-8", "1000");
		assertTrue(single(service.check(new DynamicObject[] {order2}, "submit")).isSuccess());
		DynamicObject changed = archive();
		// A save between the check and the update raises the version.
		changed.set("version", changed.getLong("version") + 1);
		CreditControlExample.save(changed);
		// The update then throws with the archive id in the message. The balance, the version
		// after the manual raise, and the journals are all as they were.
		KDBizException e = assertThrows(KDBizException.class, () -> service.reduceBalance(new DynamicObject[] {order2}, "audit"));
		assertTrue(e.getMessage().contains(String.valueOf(setup.archive.getLong("id"))), e.getMessage());
		assertAmount("4000", balance());
		assertEquals(version + 2, archive().getLong("version"));
		assertEquals(1, journals().size());
	}

	@Test
	void unauditGivesTheQuotaBackFromTheSavedJournals() {
		DynamicObject order = order("SO-9", "6000");
		service.reduceBalance(new DynamicObject[] {order}, "audit");
		long journalId = journals().get(0).getLong("id");
		newRequest();
		// The unaudit gives 6000 back and sets reducesum to 0.
		assertTrue(single(service.increaseBalance(new DynamicObject[] {order}, "unaudit")).isSuccess());
		assertAmount("10000", balance());
		assertAmount("0", archive().getBigDecimal("reducesum"));
		// The ids of the reversed journals are left in the ccm app cache under deletejournal_ plus
		// the request's trace id.
		assertEquals(String.valueOf(journalId),
				AppCache.get("ccm").get("deletejournal_" + RequestContext.get().getTraceId(), String.class));

		// 宿主删除已反向的流水后，新请求里可以再次审核
		assertEquals(1, CreditControlExample.deleteReversedJournals());
		newRequest();
		// With it gone, the duplicate guard lets the audit book again in a new request.
		assertTrue(single(service.reduceBalance(new DynamicObject[] {order}, "audit")).isSuccess());
		assertAmount("4000", balance());
	}

	@Test
	void closeGivesTheQuotaBackAndUncloseTakesItAgain() {
		// Reversal is taken off, and close and unclose get their own ops.
		setup.strategy.set("reverseops", null);
		setup.strategy.set("closeops", "bizclose");
		setup.strategy.set("uncloseops", "bizunclose");
		CreditControlExample.save(setup.strategy);
		DynamicObject order = order("SO-14", "3000");
		// update chooses the direction from the op: audit takes 3000, bizclose gives it back and
		// bizunclose takes it again.
		service.update(new DynamicObject[] {order}, "audit");
		assertAmount("7000", balance());
		assertTrue(single(service.update(new DynamicObject[] {order}, "bizclose")).isSuccess());
		assertAmount("10000", balance());
		assertTrue(single(service.update(new DynamicObject[] {order}, "bizunclose")).isSuccess());
		assertAmount("7000", balance());
	}

	@Test
	void reverseForAllStrategiesGivesBackEveryUpdateOp() {
		// A second strategy on the same entity reduces on submit and reverses on unaudit.
		DynamicObject strategy = CreditControlExample.newObject("ccm_billstrategy", "BS-SO2", "Submit strategy");
		strategy.set("entity", setup.strategy.get("entity"));
		strategy.set("reduceops", "submit");
		strategy.set("reverseops", "unaudit");
		strategy.set("mode", "cancel");
		addStrategy(strategy, "amount");
		// With reverseforallbs on, one reverse op gives back the journals of every strategy of the
		// scheme.
		setup.scheme.set("reverseforallbs", true);
		CreditControlExample.save(setup.scheme);

		DynamicObject order = order("SO-10", "2000");
		service.reduceBalance(new DynamicObject[] {order}, "submit");
		service.reduceBalance(new DynamicObject[] {order}, "audit");
		// Submit and audit each take 2000: 10000 − 4000 = 6000.
		assertAmount("6000", balance());
		service.increaseBalance(new DynamicObject[] {order}, "unaudit");
		assertAmount("10000", balance());
		assertAmount("0", archive().getBigDecimal("reducesum"));
		String deleted = AppCache.get("ccm").get("deletejournal_" + RequestContext.get().getTraceId(), String.class);
		// The cached value lists both reversed journal ids, separated by commas.
		assertEquals(2, deleted.split(",").length, deleted);
	}

	@Test
	void queryBalanceGivesSchemeRoleNameAndBalance() {
		DynamicObject order = order("SO-11", "6000");
		service.reduceBalance(new DynamicObject[] {order}, "audit");
		QueryBalanceResult byBill = service.queryBalance(order).get(0);
		assertEquals("Customer amount control", byBill.getScheme());
		// The dimension value is shown as the role name and the customer name, separated by a
		// colon.
		assertEquals("客户:Customer One", byBill.getDimensionValue());
		assertAmount("4000", byBill.getBalance());
		assertEquals("查询余额成功。", byBill.getMessage());

		// The scheme-and-masterid lookup gives the same text and balance as the bill lookup.
		List<QueryBalanceResult> byScheme = service.queryBalancebyScheme(setup.scheme.getLong("id"),
				Collections.singleton(String.valueOf(setup.customer1.getLong("masterid"))));
		assertEquals(1, byScheme.size());
		assertEquals(byBill.getDimensionValue(), byScheme.get(0).getDimensionValue());
		assertAmount("4000", byScheme.get(0).getBalance());

		DynamicObject otherOrg = CreditControlExample.save(CreditControlExample.newObject("bos_org", "ORG-02", "Other"));
		order.set("org", otherOrg);
		List<QueryBalanceResult> none = service.queryBalance(order);
		assertEquals(1, none.size());
		// An org outside the scheme still gets one result, whose message says the org takes no
		// part in credit control.
		assertEquals("该组织不参与信用管控。", none.get(0).getMessage());
	}

	private static void newRequest() {
		// A new RequestContext carries over tenant and user only, so the duplicate guard treats
		// the next call as another request.
		RequestContext context = new RequestContext();
		context.setTenantId(RequestContext.get().getTenantId());
		context.setCurrUserId(RequestContext.get().getCurrUserId());
		RequestContext.set(context);
	}

	private String lockKey() {
		// The same scheme id and masterid key that the lock messages name.
		return setup.scheme.getLong("id") + ":" + setup.customer1.getLong("masterid");
	}

	private static CheckResult single(List<CheckResult> results) {
		// Exactly one result is required, and the whole list is shown on failure.
		assertEquals(1, results.size(), results.toString());
		return results.get(0);
	}

	private static DynamicObjectCollection journals() {
		return QueryServiceHelper.query("ccm_journal", "id,op,direction,amount,archive,mainbillid", new QFilter[0]);
	}

	/** im_saloutbill registered like the order, its amount column inverted by the field setting */
	private DynamicObject saveOutBill(String bizDirection, boolean chargeOff, String amount) {
		String key = "im_saloutbill";
		// Registration, strategy and field setting are made only when no config exists yet, so a
		// second call in one test reuses them.
		if (QueryServiceHelper.queryOne("ccm_entityconfig", "id", new QFilter[] {new QFilter("id", "=", key)}) == null) {
			DynamicObject entity = registerBill(key);
			DynamicObject config = BusinessDataServiceHelper.loadSingleFromCache(key, "ccm_entityconfig");
			// Selecting amount tells the credit config to read the row amount.
			config.getDynamicObjectCollection("selectors").addNew().set("field", "amount");
			CreditControlExample.save(config);
			DynamicObject strategy = CreditControlExample.newObject("ccm_billstrategy", "BS-OUT", "Out bill strategy");
			strategy.set("entity", entity);
			strategy.set("checkops", "submit");
			strategy.set("mode", "cancel");
			addStrategy(strategy, "amount");
			DynamicObject setting = CreditControlExample.newObject("im_billfieldsetting", null, null);
			setting.set("bill", key);
			setting.set("enable", true);
			DynamicObject row = setting.getDynamicObjectCollection("entry").addNew();
			row.set("field", "amount");
			// isinverse on amount makes the checked amount the negative of the row value, as the
			// sign tests above show.
			row.set("isinverse", true);
			CreditControlExample.save(setting);
		}
		// A new inventory scheme is saved on every call with the given business direction.
		DynamicObject invScheme = CreditControlExample.newObject("im_invscheme", "IS-" + bizDirection, null);
		invScheme.set("bizdirection", bizDirection);
		CreditControlExample.save(invScheme);
		DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(key);
		// The billno carries the charge-off flag, so the two bills of the test differ.
		bill.set("billno", "OUT-" + chargeOff);
		bill.set("org", setup.org);
		bill.set("currency", setup.currency);
		bill.set("billdate", new Date());
		bill.set("customer", setup.customer1);
		bill.set("invscheme", invScheme);
		bill.set("ischargeoff", chargeOff);
		DynamicObject row = bill.getDynamicObjectCollection("billentry").addNew();
		row.set("amount", new BigDecimal(amount));
		row.set("baseqty", BigDecimal.ONE);
		return CreditControlExample.save(bill);
	}
}
