/*
 * Tests the two overdue check types on a second scheme beside the example one. A days scheme
 * compares the age of the customer's oldest open, already due receivable with the archive quota.
 * An amount scheme sums the open amounts that are due, converted into the scheme currency.
 * overdueScheme builds the scheme and its strategy; receivable stores the bills it reads. result
 * submits an order and picks this scheme's CheckResult out of all the results the service returns.
 */
package kd.scmc.ccm.business.check;

import static kd.scmc.ccm.example.CreditControlExample.newObject;
import static kd.scmc.ccm.example.CreditControlExample.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.ccm.business.CcmFixture;
import kd.scmc.ccm.business.core.DimensionValue;
import kd.scmc.ccm.business.scheme.CreditScheme;
import kd.scmc.ccm.business.service.CreditServiceFacade;
import kd.scmc.ccm.common.util.DateUtils;
import kd.scmc.ccm.example.CreditControlExample;

/**
 * 逾期天数、逾期金额方案：提交销售订单时按客户逾期应收（到期日 duedate、未结金额 unsettleamt）校验。
 */
class OverdueQuotaTest extends CcmFixture {

	@Test
	void daysSchemeFailsWhenTheOldestOverdueReceivableIsOlderThanTheQuota() {
		// Check type number KZFW002 with quota type "days".
		DynamicObject scheme = overdueScheme("KZFW002", "days");
		scheme.set("defaultdays", new BigDecimal("30"));
		// Auto-creation with 30 default days lets the first check build the archive itself.
		scheme.set("autocreatearchive", true);
		save(scheme);
		// Due 20 days ago, within the 30 allowed days.
		receivable(setup.customer1, -20, "100", setup.currency);

		assertTrue(result(scheme, order("SO-1", "100")).isSuccess());
		DynamicObjectCollection archives = QueryServiceHelper.query("ccm_archive", "quota,balance,quotatype",
				new QFilter[] {new QFilter("scheme", "=", scheme.getLong("id"))});
		assertEquals(1, archives.size());
		// For a days scheme the created archive holds the 30 days as its balance.
		assertAmount("30", archives.get(0).getBigDecimal("balance"));
		assertEquals("days", archives.get(0).getString("quotatype"));

		// Now overdue 40 days. The message reports 40, the oldest receivable, not the 20 + 40 = 60
		// sum of both.
		receivable(setup.customer1, -40, "100", setup.currency);
		CheckResult failed = result(scheme, order("SO-2", "100"));
		assertFalse(failed.isSuccess());
		assertTrue(failed.getMessage().contains("可用天数为30，当前逾期天数为40"), failed.getMessage());
	}

	@Test
	void daysCountOnlyOpenReceivablesOfTheCustomerThatAreDue() {
		DynamicObject scheme = overdueScheme("KZFW002", "days");
		archive(scheme, "days", "30");
		// Ignored: nothing is left open.
		receivable(setup.customer1, -50, "0", setup.currency);
		// Ignored: not due for another 40 days.
		receivable(setup.customer1, 40, "100", setup.currency);
		// Ignored: another customer.
		receivable(setup.customer2, -50, "100", setup.currency);
		// The only counted receivable, 30 days overdue against a quota of 30. Equal to the quota
		// still passes.
		receivable(setup.customer1, -30, "100", setup.currency);
		assertTrue(result(scheme, order("SO-1", "100")).isSuccess());
	}

	@Test
	void overdueAmountSchemeSumsOpenAmountsInSchemeCurrency() {
		DynamicObject scheme = overdueScheme("KZFW006", "overdueamt");
		archive(scheme, "overdueamt", "5000");
		receivable(setup.customer1, -5, "3000", setup.currency);
		// Due in ten days, so not counted; 3000 ≤ 5000 passes.
		receivable(setup.customer1, 10, "9000", setup.currency);
		assertTrue(result(scheme, order("SO-1", "100")).isSuccess());

		// 200 美元按汇率 7 折成 1400 人民币：3000 + 1400 = 4400 仍在额度内，再加 1000 超出
		DynamicObject usd = save(newObject("bd_currency", "USD", "US Dollar"));
		// The scheme stores the rate table by its long id.
		scheme.set("exratetable", rateTable(usd).getLong("id"));
		save(scheme);
		receivable(setup.customer1, -5, "200", usd);
		assertTrue(result(scheme, order("SO-2", "100")).isSuccess());

		receivable(setup.customer1, -1, "1000", setup.currency);
		// 4400 + 1000 = 5400 exceeds 5000, and the message shows both amounts with a currency sign
		// and two decimals.
		CheckResult failed = result(scheme, order("SO-3", "100"));
		assertFalse(failed.isSuccess());
		assertTrue(failed.getMessage().contains("可用逾期额度为¥5000.00，当前逾期金额为¥5400.00"), failed.getMessage());
		// 逾期金额方案不自动建档
		scheme.set("autocreatearchive", true);
		save(scheme);
		// Customer2 has no archive under this scheme.
		DynamicObject order2 = CreditControlExample.saveOrder(setup, setup.customer2, "SO-4", BigDecimal.ONE);
		assertTrue(result(scheme, order2).getMessage().contains("无可用的信用档案"));
		// 重算加载档案时也不建档
		CreditScheme creditScheme = new CreditServiceFacade().getScheme(scheme.getLong("id"));
		DimensionValue value = new DimensionValue(creditScheme.getDimension());
		value.setValue(String.valueOf(setup.customer2.getLong("masterid")));
		// The true flag selects the recalculation path of the loader.
		new CreditServiceFacade().loadArchives(creditScheme, Collections.singletonList(value), true);
		assertEquals(0, QueryServiceHelper.query("ccm_archive", "id", new QFilter[] {new QFilter("dimensionvalue", "=",
				value.getValue())}).size());
	}

	/** 组织的逾期类方案：客户维度，订单提交时校验，逾期单据取应收单 */
	private DynamicObject overdueScheme(String checkTypeNumber, String quotaType) {
		// Registering the receivable entity maps its org, currency, bill date and customer fields,
		// so receivables can be matched to the customer.
		DynamicObject receivableEntity = registerBill("ar_finarbill");
		DynamicObject strategy = newObject("ccm_billstrategy", "BS-OD", "Overdue strategy");
		strategy.set("status", "C");
		// Same bill entity as the example strategy, so submitting a sales order triggers this
		// scheme too.
		strategy.set("entity", setup.strategy.getDynamicObject("entity"));
		strategy.set("checkops", "submit");
		// The receivable entity is set under the field name assingentity, as the bill the overdue
		// figures are read from.
		strategy.set("assingentity", receivableEntity);
		strategy.set("calculatedate", "duedate");
		strategy.set("calculateamt", "unsettleamt");
		save(strategy);
		DynamicObject checkType = newObject("ccm_checktype", checkTypeNumber, quotaType);
		checkType.set("quotatype", quotaType);
		save(checkType);
		// The number carries the quota type, so the two schemes get different numbers.
		DynamicObject scheme = newObject("ccm_creditscheme", "CS-" + quotaType, "Overdue " + quotaType);
		scheme.set("dimension", setup.dimension);
		scheme.set("checktype", checkType);
		scheme.set("currency", setup.currency);
		scheme.set("validity", "PERPETUAL");
		// Assigns the scheme to the example org so it applies to its orders.
		scheme.getDynamicObjectCollection("orgentry").addNew().set("org", setup.org);
		scheme.getDynamicObjectCollection("strategyentry").addNew().set("billstrategy", strategy);
		return save(scheme);
	}

	/** 第一个客户在方案下的档案 */
	private void archive(DynamicObject scheme, String quotaType, String quota) {
		// Saved by saveArchive first, then moved to this scheme and given the quota type, and
		// saved again. The archive in the example scheme is left as it was.
		DynamicObject archive = CreditControlExample.saveArchive(setup, setup.customer1, new BigDecimal(quota));
		archive.set("scheme", scheme);
		archive.set("quotatype", quotaType);
		save(archive);
	}

	/** 到期日为今天加 dueInDays 天、未结金额 open 的应收单 */
	private void receivable(DynamicObject customer, int dueInDays, String open, DynamicObject currency) {
		// The number is built from the day offset and amount, for example "AR--20-100". It stays
		// unique only while no two receivables in a test share both values.
		DynamicObject bill = newObject("ar_finarbill", "AR-" + dueInDays + "-" + open, null);
		bill.set("org", setup.org);
		bill.set("currency", currency);
		bill.set("billdate", new Date());
		bill.set("customer", customer);
		bill.set("duedate", day(dueInDays));
		bill.set("unsettleamt", new BigDecimal(open));
		save(bill);
	}

	/** 提交订单，取该方案的校验结果 */
	private CheckResult result(DynamicObject scheme, DynamicObject order) {
		// One check yields results for every scheme that applies to the order, including the
		// example scheme.
		List<CheckResult> results = service.check(new DynamicObject[] {order}, "submit");
		for (CheckResult result : results) {
			if (result.getSchemeId() == scheme.getLong("id")) {
				return result;
			}
		}
		// A scheme that produced no result fails the test here instead of returning null.
		throw new AssertionError("no result of the scheme: " + results);
	}

	/** 今天加 days 天 */
	private static Date day(int days) {
		// The long literal keeps days × 86400000 from overflowing int, and a negative count gives
		// a past date. The result is truncated to midnight.
		return DateUtils.getStartOfDay(new Date(System.currentTimeMillis() + days * 86400000L));
	}
}
