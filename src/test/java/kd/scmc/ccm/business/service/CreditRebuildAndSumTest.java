/*
 * Tests two groups of CreditService calls. rebuildJournal and rebuildJournals replace a bill's
 * saved journal with one built from the bill's current data and move the archives by the
 * difference, including to another customer's archive. queryAmountSum, queryDaySum and
 * queryOverdueAmt sum quotas, reductions, overdue days and overdue amounts per dimension value and
 * return empty lists for blank or unknown input. The helpers change an order's amount, add
 * temporary archives linked to the fixture archive, set up an overdue-bill scheme on ar_finarbill,
 * and save unsettled receivables due a given number of days from now.
 */
package kd.scmc.ccm.business.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.ccm.business.CcmFixture;
import kd.scmc.ccm.business.analysesum.QueryAmountSumResult;
import kd.scmc.ccm.business.analysesum.QueryDaySumResult;
import kd.scmc.ccm.business.analysesum.QueryOverdueAmtResult;
import kd.scmc.ccm.common.util.DateUtils;
import kd.scmc.ccm.example.CreditControlExample;

class CreditRebuildAndSumTest extends CcmFixture {

	@Test
	void rebuildReplacesTheSavedJournalsOfAChangedOrder() {
		DynamicObject order = order("SO-1", "6000");
		service.reduceBalance(new DynamicObject[] {order}, "audit");
		assertAmounts("6000");

		changeAmount(order, "7000");
		// Rebuilding after the change from 6000 to 7000 leaves one journal of 7000 and a balance
		// of 10000 − 7000 = 3000, so the old journal is replaced rather than added to.
		service.rebuildJournal(new DynamicObject[] {order}, "audit");
		assertAmounts("7000");
		assertAmount("3000", balance());

		changeAmount(order, "8000");
		// The overload that takes the scheme explicitly behaves the same: 10000 − 8000 = 2000.
		service.rebuildJournal(new CreditServiceFacade().getScheme(setup.scheme.getLong("id")), new DynamicObject[] {order}, "audit");
		assertAmounts("8000");
		assertAmount("2000", balance());

		changeAmount(order, "5000");
		Map<String, Object> parameters = new HashMap<>();
		parameters.put("schemeId", setup.scheme.getLong("id"));
		// The map form names the scheme by schemeId. A lower amount gives quota back: 10000 − 5000
		// = 5000, and reducesum follows to 5000.
		service.rebuildJournals(new DynamicObject[] {order}, "audit", parameters);
		assertAmounts("5000");
		assertAmount("5000", balance());
		assertAmount("5000", archive().getBigDecimal("reducesum"));

		// 换客户：原档案额度退回，新客户档案扣减
		DynamicObject archive2 = CreditControlExample.saveArchive(setup, setup.customer2, new BigDecimal("9000"));
		order.set("customer", setup.customer2);
		CreditControlExample.save(order);
		// Still one journal of 5000. The old archive returns to its full 10000, and the new one
		// drops from 9000 to 4000.
		service.rebuildJournal(new DynamicObject[] {order}, "audit");
		assertAmounts("5000");
		assertAmount("10000", balance());
		assertAmount("4000", balance(archive2));
	}

	@Test
	void amountSumAddsTheTemporaryQuotasOfTheNormalArchive() {
		DynamicObject order = order("SO-1", "6000");
		service.reduceBalance(new DynamicObject[] {order}, "audit");
		// Two temporary archives of customer1 point to the fixture archive through relatedid.
		tempArchive("5000");
		tempArchive("3000");
		String value = String.valueOf(setup.customer1.getLong("masterid"));

		// "404" has no archive and is dropped, so a single sum comes back.
		List<QueryAmountSumResult> sums = service.queryAmountSum("DIM-CUS", Arrays.asList(value, "404"));
		assertEquals(1, sums.size());
		QueryAmountSumResult sum = sums.get(0);
		assertEquals(value, sum.getDimensionValue());
		assertEquals(setup.scheme.getLong("id"), sum.getSchemeId().longValue());
		assertEquals(setup.currency.getLong("id"), sum.getCurrencyId().longValue());
		// The temporary quotas add up: 5000 + 3000 = 8000. The available amount is 10000 + 8000 −
		// 6000 = 12000.
		assertAmount("8000", sum.getQuotaTmpAmt());
		assertAmount("6000", sum.getReduceAmt());
		assertAmount("12000", sum.getAvailableQuotaAmt());

		// A blank or unknown dimension number, an empty value list or a null value list each yield
		// an empty list.
		assertTrue(service.queryAmountSum("", Collections.singletonList(value)).isEmpty());
		assertTrue(service.queryAmountSum("DIM-CUS", Collections.<String>emptyList()).isEmpty());
		assertTrue(service.queryAmountSum("DIM-NONE", Collections.singletonList(value)).isEmpty());
		assertTrue(service.queryDaySum("DIM-CUS", null).isEmpty());
		assertTrue(service.queryOverdueAmt(" ", Collections.singletonList(value)).isEmpty());
	}

	@Test
	void overdueSumsComeFromTheOverdueBillsWithTheExchangeRate() {
		DynamicObject usd = CreditControlExample.save(CreditControlExample.newObject("bd_currency", "USD", "Dollar"));
		DynamicObject rateTable = rateTable(usd);
		// The days scheme reads only the due date, while the amount scheme also reads unsettleamt.
		// Both convert through the rate table.
		DynamicObject days = overdueScheme("KZFW002", "days", "duedate", null, rateTable);
		DynamicObject amounts = overdueScheme("KZFW006", "overdueamt", "duedate", "unsettleamt", rateTable);
		// Bills are due 10, 4 and 5 days ago and 3 days ahead, in the scheme currency, USD and
		// EUR.
		overdueBill(setup.currency, -10, "100");
		overdueBill(usd, -4, "50");
		overdueBill(setup.currency, 3, "1000");
		overdueBill(CreditControlExample.save(CreditControlExample.newObject("bd_currency", "EUR", "Euro")), -5, "80");
		String value = String.valueOf(setup.customer1.getLong("masterid"));

		List<QueryDaySumResult> daySums = service.queryDaySum("DIM-CUS", Collections.singletonList(value));
		assertEquals(1, daySums.size());
		assertEquals(days.getLong("id"), daySums.get(0).getSchemeId().longValue());
		// 30 is the quota of the archive made in overdueScheme. 10 days is the oldest due date,
		// from the bill due ten days ago.
		assertAmount("30", daySums.get(0).getQuotaDay());
		assertAmount("10", daySums.get(0).getMaxOverdueDay());

		List<QueryOverdueAmtResult> amountSums = service.queryOverdueAmt("DIM-CUS", Collections.singletonList(value));
		assertEquals(1, amountSums.size());
		assertEquals(amounts.getLong("id"), amountSums.get(0).getSchemeId().longValue());
		// Only past-due bills add up here; the 1000 bill due in three days is left out, and
		// foreign amounts go through the scheme's rate table.
		assertAmount("450", amountSums.get(0).getActualOverdueAmt());
	}

	private void assertAmounts(String amount) {
		// Exactly one journal may exist for SO-1. That single-row check is what shows a rebuild
		// replaces the journal rather than adding one.
		DynamicObjectCollection journals = QueryServiceHelper.query("ccm_journal", "amount,direction",
				new QFilter[] {new QFilter("billno", "=", "SO-1")});
		assertEquals(1, journals.size());
		assertAmount(amount, journals.get(0).getBigDecimal("amount"));
	}

	private static void changeAmount(DynamicObject order, String amount) {
		DynamicObject row = order.getDynamicObjectCollection("billentry").get(0);
		// Both the price-with-tax and the amount fields are set to the new value. The same order
		// object is then handed to the rebuild calls.
		row.set("priceandtax", new BigDecimal(amount));
		row.set("amount", new BigDecimal(amount));
		CreditControlExample.save(order);
	}

	private void tempArchive(String quota) {
		DynamicObject temp = CreditControlExample.saveArchive(setup, setup.customer1, new BigDecimal(quota));
		temp.set("archivetype", "temp");
		// The link makes this archive a temporary quota of the fixture archive, which
		// queryAmountSum adds in.
		temp.set("relatedid", setup.archive.getLong("id"));
		CreditControlExample.save(temp);
	}

	/** 逾期单据策略（ar_finarbill）的方案，档案额度 30 */
	private DynamicObject overdueScheme(String checkTypeNumber, String quotaType, String date, String amount,
			DynamicObject rateTable) {
		DynamicObject entity = registerBill("ar_finarbill");

		// The strategy is status C and uses the receivable as both entity and assingentity.
		// calculatedate and calculateamt name the bill fields to read, and the amount is null for
		// the days scheme.
		DynamicObject strategy = CreditControlExample.newObject("ccm_billstrategy", "BS-" + quotaType, null);
		strategy.set("status", "C");
		strategy.set("entity", entity);
		strategy.set("assingentity", entity);
		strategy.set("calculatedate", date);
		strategy.set("calculateamt", amount);
		CreditControlExample.save(strategy);
		DynamicObject checkType = CreditControlExample.newObject("ccm_checktype", checkTypeNumber, quotaType);
		checkType.set("quotatype", quotaType);
		CreditControlExample.save(checkType);
		DynamicObject scheme = CreditControlExample.newObject("ccm_creditscheme", "CS-" + quotaType, quotaType);
		scheme.set("dimension", setup.dimension);
		scheme.set("checktype", checkType);
		scheme.set("currency", setup.currency);
		scheme.set("exratetable", rateTable.getLong("id"));
		scheme.set("validity", "PERPETUAL");
		scheme.getDynamicObjectCollection("orgentry").addNew().set("org", setup.org);
		scheme.getDynamicObjectCollection("strategyentry").addNew().set("billstrategy", strategy);
		CreditControlExample.save(scheme);
		// The archive of the new scheme gets a quota of 30 and carries the scheme's quota type.
		DynamicObject archive = CreditControlExample.saveArchive(setup, setup.customer1, new BigDecimal("30"));
		archive.set("scheme", scheme);
		archive.set("quotatype", quotaType);
		// Returns the scheme as read back from the saved archive.
		return CreditControlExample.save(archive).getDynamicObject("scheme");
	}

	/** 到期日为今天加 dueDays 天的未结应收单 */
	private void overdueBill(DynamicObject currency, int dueDays, String unsettled) {
		// The billno carries dueDays, so the bills of one test differ, for example AR--10 and
		// AR-3.
		DynamicObject bill = CreditControlExample.newObject("ar_finarbill", "AR-" + dueDays, null);
		bill.set("org", setup.org);
		bill.set("currency", currency);
		bill.set("customer", setup.customer1);
		// The bill date is 30 days before the due date, which is cut to the start of its day.
		bill.set("billdate", daysLater(dueDays - 30));
		bill.set("duedate", DateUtils.getStartOfDay(daysLater(dueDays)));
		bill.set("unsettleamt", new BigDecimal(unsettled));
		CreditControlExample.save(bill);
	}

	private static Date daysLater(int days) {
		// The long constant makes the product long, so days × 86400000 milliseconds cannot
		// overflow int.
		return new Date(System.currentTimeMillis() + days * 86400000L);
	}
}
