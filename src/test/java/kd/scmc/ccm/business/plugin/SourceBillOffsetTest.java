/*
 * Tests offsets booked on source bills when downstream bills are audited. strategy registers a
 * downstream bill type whose strategy reduces on audit and reverses on unaudit through a named
 * Java plugin. linked builds a bill whose first row links to the source's first row by row id,
 * bill id and table id. Tests audit a sales order, audit linked bills, then compare balances,
 * archive sums and journals. journals renders the rows of one main bill as short strings, with the
 * bill's own journals first. Because each offset cancels the downstream reserve, the balance
 * usually stays where the order left it.
 */
package kd.scmc.ccm.business.plugin;

import static kd.scmc.ccm.example.CreditControlExample.newObject;
import static kd.scmc.ccm.example.CreditControlExample.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.ccm.business.CcmFixture;
import kd.scmc.ccm.business.check.CheckResult;

/**
 * 源单回冲：下游单据（出库、发货通知、应收）审核时，按关联的源单（直接或间接）在源单上记一条反向的回冲流水。
 */
class SourceBillOffsetTest extends CcmFixture {

	@Test
	void outboundOffsetsItsOrderAndUnauditReversesTheOffset() {
		// "amount" is the row field the REDUCE expression sums.
		strategy("im_saloutbill", "SaloutBillCreditPlugin", "amount");
		DynamicObject order = order10x100();
		// 10000 − 1000 = 9000.
		service.reduceBalance(new DynamicObject[] {order}, "audit");
		assertAmount("9000", balance());

		// 2001 is the table id of the order's entry rows; qty 4 × 100 = 400.
		DynamicObject out = linked("im_saloutbill", "OUT-1", order, 2001, "4");
		service.reduceBalance(new DynamicObject[] {out}, "audit");
		// 出库单自身占用400，同时在订单上记一条增加400的回冲流水：订单剩余占用600，余额不变
		assertEquals(2, journals(out).size());
		assertEquals("REDUCE 400 " + out.getPkValue() + " im_saloutbill", journals(out).get(0));
		assertEquals("INCREASE 400 " + order.getPkValue() + " sm_salorder SO-1", journals(out).get(1));
		assertAmount("9000", balance());
		// reducesum 1000 + 400 = 1400 for the order and the outbound; increasesum 400 for the
		// offset.
		assertAmount("1400", archive().getBigDecimal("reducesum"));
		assertAmount("400", archive().getBigDecimal("increasesum"));

		service.increaseBalance(new DynamicObject[] {out}, "unaudit");
		// Unaudit reverses both the outbound's reserve and its offset, so the sums return to 1000
		// and 0.
		assertAmount("9000", balance());
		assertAmount("1000", archive().getBigDecimal("reducesum"));
		assertAmount("0", archive().getBigDecimal("increasesum"));
	}

	@Test
	void outboundWithSeveralRowsBooksEachSourceReturnOnce() {
		strategy("im_saloutbill", "SaloutBillCreditPlugin", "amount");
		DynamicObject order = order("SO-D5", "100");
		DynamicObjectCollection orderRows = order.getDynamicObjectCollection("billentry");
		// Row one becomes 4 × 25, keeping its amount of 100. Row two is 2 × 60 = 120, so the order
		// reserves 220 and the balance is 9780.
		orderRows.get(0).set("qty", new BigDecimal("4"));
		orderRows.get(0).set("priceandtax", new BigDecimal("25"));
		orderRows.addNew().set("qty", new BigDecimal("2"));
		orderRows.get(1).set("priceandtax", new BigDecimal("60"));
		orderRows.get(1).set("amount", new BigDecimal("120"));
		service.reduceBalance(new DynamicObject[] {save(order)}, "audit");
		assertAmount("9780", balance());

		// 两行出库：1 × 25 关联订单第一行，1 × 60 关联第二行
		DynamicObject out = linked("im_saloutbill", "OUT-D5", order, 2001, "1");
		DynamicObjectCollection outRows = out.getDynamicObjectCollection("billentry");
		// The outbound's first row is 1 × 25 against order row one, overriding the 100 set by
		// linked.
		outRows.get(0).set("amount", new BigDecimal("25"));
		DynamicObject row2 = outRows.addNew();
		row2.set("qty", BigDecimal.ONE);
		row2.set("amount", new BigDecimal("60"));
		DynamicObject link = row2.getDynamicObjectCollection("billentry_lk").addNew();
		link.set("billentry_lk_sid", orderRows.get(1).getLong("id"));
		link.set("billentry_lk_sbillid", order.getLong("id"));
		link.set("billentry_lk_stableid", 2001L);
		service.reduceBalance(new DynamicObject[] {save(out)}, "audit");
		List<String> journals = journals(out);
		assertEquals(3, journals.size(), journals.toString());
		// Of the three journals, the last is a single INCREASE of 25 + 60 = 85 on the order for
		// both linked rows together.
		assertEquals("INCREASE 85 " + order.getPkValue() + " sm_salorder SO-D5", journals.get(2));
		assertAmount("9780", balance());

		service.increaseBalance(new DynamicObject[] {out}, "unaudit");
		assertAmount("9780", balance());
	}

	@Test
	void offsetIsCappedByWhatTheSourceStillReservesAndNeedsItsJournals() {
		strategy("im_saloutbill", "SaloutBillCreditPlugin", "amount");
		DynamicObject unaudited = order10x100();
		DynamicObject out0 = linked("im_saloutbill", "OUT-0", unaudited, 2001, "4");
		service.reduceBalance(new DynamicObject[] {out0}, "audit");
		// The unaudited order has no journals, so the outbound reserves its 400 with no offset.
		assertEquals(1, journals(out0).size(), "源单没有流水时不回冲");

		DynamicObject order = order10x100();
		service.reduceBalance(new DynamicObject[] {order}, "audit");
		service.reduceBalance(new DynamicObject[] {linked("im_saloutbill", "OUT-1", order, 2001, "4")}, "audit");
		DynamicObject out2 = linked("im_saloutbill", "OUT-2", order, 2001, "10");
		service.reduceBalance(new DynamicObject[] {out2}, "audit");
		// OUT-1 already offset 400, so OUT-2's 1000 is offset only by the 600 the order still
		// reserves.
		assertEquals("INCREASE 600 " + order.getPkValue() + " sm_salorder SO-1", journals(out2).get(1));
		DynamicObject out3 = linked("im_saloutbill", "OUT-3", order, 2001, "2");
		service.reduceBalance(new DynamicObject[] {out3}, "audit");
		// OUT-3 reserves 200 with nothing left to offset.
		assertEquals(1, journals(out3).size(), "订单占用已全部回冲");
		// 10000 - 400(OUT-0) - 1000 - 400 + 400 - 1000 + 600 - 200
		assertAmount("8000", balance());
	}

	@Test
	void negativeReserveInAForeignCurrencyIsOffsetInSchemeCurrency() {
		strategy("im_saloutbill", "SaloutBillCreditPlugin", "amount");
		DynamicObject usd = save(newObject("bd_currency", "USD", "US Dollar"));
		setup.scheme.set("exratetable", rateTable(usd).getLong("id"));
		save(setup.scheme);
		// 退货订单：10 × -100 美元，按汇率 7 占用 -7000
		DynamicObject order = order10x100();
		order.set("currency", usd);
		order.getDynamicObjectCollection("billentry").get(0).set("priceandtax", new BigDecimal("-100"));
		order.getDynamicObjectCollection("billentry").get(0).set("amount", new BigDecimal("-1000"));
		service.reduceBalance(new DynamicObject[] {save(order)}, "audit");
		// −7000 reserved raises the balance from 10000 to 17000.
		assertAmount("17000", balance());

		DynamicObject out = linked("im_saloutbill", "OUT-1", order, 2001, "4");
		out.set("currency", usd);
		out.getDynamicObjectCollection("billentry").get(0).set("amount", new BigDecimal("-400"));
		service.reduceBalance(new DynamicObject[] {save(out)}, "audit");
		// The offset is converted as well: −400 × 7 = −2800.
		assertEquals("INCREASE -2800 " + order.getPkValue() + " sm_salorder SO-1", journals(out).get(1));
		assertAmount("17000", balance());
	}

	@Test
	void checkOnAReverseOpCountsTheStoredOffsetsAgain() {
		DynamicObject strategy = strategy("im_saloutbill", "SaloutBillCreditPlugin", "amount");
		// Checking on unaudit makes the reverse operation run a credit check.
		strategy.set("checkops", "unaudit");
		save(strategy);
		DynamicObject order = order10x100();
		service.reduceBalance(new DynamicObject[] {order}, "audit");
		DynamicObject out = linked("im_saloutbill", "OUT-1", order, 2001, "4");
		out.getDynamicObjectCollection("billentry").get(0).set("amount", new BigDecimal("320"));
		service.reduceBalance(new DynamicObject[] {save(out)}, "audit");
		// The outbound reserves 320 but offsets 400 (4 × the order price of 100): 9000 − 320 + 400
		// = 9080.
		assertAmount("9080", balance());
		// 9080 − 9030 leaves a balance of 50.
		service.reduceBalance(new DynamicObject[] {order("SO-2", "9030")}, "audit");

		// 反审核：退回出库的320，订单重新占用回冲过的400，余额50不够
		List<CheckResult> results = service.check(new DynamicObject[] {out}, "unaudit");
		// Undoing the outbound needs 400 − 320 = 80 more, which exceeds the balance of 50.
		assertFalse(results.get(0).isSuccess());
		assertTrue(results.get(0).getMessage().contains("信用额度不足"), results.get(0).getMessage());
	}

	@Test
	void deliverNoticeAndReceivablesOffsetDirectAndIndirectSources() {
		strategy("sm_delivernotice", "DeliverNoticeBillCreditPlugin", "amount");
		// AR bills sum their e_amount row field.
		strategy("ar_busbill", "ArBusBillCreditPlugin", "e_amount");
		strategy("ar_finarbill", "ArFinBillCreditPlugin", "e_amount");
		DynamicObject order = order10x100();
		service.reduceBalance(new DynamicObject[] {order}, "audit");
		String onOrder = order.getPkValue() + " sm_salorder SO-1";

		DynamicObject notice = linked("sm_delivernotice", "DN-1", order, 2001, "1");
		service.reduceBalance(new DynamicObject[] {notice}, "audit");
		// Notice qty 1 × 100 = 100 is offset on the order.
		assertEquals("INCREASE 100 " + onOrder, journals(notice).get(1));

		// 订单 → 出库（不在方案的业务路线中）→ 应收：经出库单的上游找到订单
		DynamicObject out = linked("im_saloutbill", "OUT-1", order, 2001, "5");
		// 2101 is the table id of the outbound's entry rows.
		DynamicObject busBill = linked("ar_busbill", "AR-1", out, 2101, "2");
		service.reduceBalance(new DynamicObject[] {busBill}, "audit");
		assertEquals("INCREASE 200 " + onOrder, journals(busBill).get(1));

		DynamicObject finBill = linked("ar_finarbill", "FIN-1", order, 2001, "3");
		service.reduceBalance(new DynamicObject[] {finBill}, "audit");
		assertEquals("INCREASE 300 " + onOrder, journals(finBill).get(1));
		// 财务应收作源单不在业务路线中：回冲落到它上游的订单上
		DynamicObject finBill2 = linked("ar_finarbill", "FIN-2", finBill, 2401, "2");
		service.reduceBalance(new DynamicObject[] {finBill2}, "audit");
		assertEquals("INCREASE 200 " + onOrder, journals(finBill2).get(1));
		// Every downstream reserve is cancelled by its offset, so only the order's 1000 remains:
		// 9000.
		assertAmount("9000", balance());
	}

	/** 单据注册（组织、币别、日期、客户）和审核扣减、反审核反向的单据策略，加入示例方案 */
	private DynamicObject strategy(String entity, String plugin, String formula) {
		DynamicObject entityObject = registerBill(entity);
		DynamicObject strategy = newObject("ccm_billstrategy", "BS-" + entity, entity);
		strategy.set("entity", entityObject);
		strategy.set("reduceops", "audit");
		strategy.set("reverseops", "unaudit");
		strategy.set("plugintype", "java");
		// The simple class name is prefixed with this package to form the plugin class name.
		strategy.set("plugin", "kd.scmc.ccm.business.plugin." + plugin);
		return addStrategy(strategy, formula);
	}

	/** 10 × 100 的销售订单 */
	private DynamicObject order10x100() {
		// The amount 1000 matches qty × price set below. The bill number is always SO-1, and the
		// journal strings in the tests expect it.
		DynamicObject order = order("SO-1", "1000");
		DynamicObject row = order.getDynamicObjectCollection("billentry").get(0);
		row.set("qty", BigDecimal.TEN);
		row.set("priceandtax", new BigDecimal("100"));
		return save(order);
	}

	/** 一行 qty × 100 的下游单据，分录关联源单第一行（srcTableId 为源单分录的表 id） */
	private DynamicObject linked(String entity, String billNo, DynamicObject src, long srcTableId, String qty) {
		// Bills of entities starting with "ar_" use "entry" and e_* field names and also name
		// their source bill. Other bills use "billentry", qty, priceandtax and amount.
		boolean ar = entity.startsWith("ar_");
		String entryKey = ar ? "entry" : "billentry";
		DynamicObject bill = newObject(entity, billNo, null);
		bill.set("org", setup.org);
		bill.set("currency", setup.currency);
		bill.set("billdate", new Date());
		bill.set("customer", setup.customer1);
		if (ar) {
			bill.set("sourcebilltype", src.getDataEntityType().getName());
			bill.set("sourcebillno", src.getString("billno"));
		}
		DynamicObject row = bill.getDynamicObjectCollection(entryKey).addNew();
		row.set(ar ? "e_quantity" : "qty", new BigDecimal(qty));
		row.set(ar ? "e_taxunitprice" : "priceandtax", new BigDecimal("100"));
		// The amount is qty × 100; for example "4" gives 400.
		row.set(ar ? "e_amount" : "amount", new BigDecimal(qty).multiply(new BigDecimal("100")));
		// The source's entry key follows the same prefix rule, so an AR bill can itself be a
		// source.
		DynamicObject srcRow = src.getDynamicObjectCollection(src.getDataEntityType().getName().startsWith("ar_")
				? "entry" : "billentry").get(0);
		DynamicObject link = row.getDynamicObjectCollection(entryKey + "_lk").addNew();
		// The link row stores the source entry row id, the source bill id and the source entry
		// table id.
		link.set(entryKey + "_lk_sid", srcRow.getLong("id"));
		link.set(entryKey + "_lk_sbillid", src.getLong("id"));
		link.set(entryKey + "_lk_stableid", srcTableId);
		return save(bill);
	}

	/** 主单的流水："方向 金额 记账单据id 实体[ 单号]"，本单流水在前 */
	private static List<String> journals(DynamicObject mainBill) {
		List<String> result = new ArrayList<>();
		for (DynamicObject row : QueryServiceHelper.query("ccm_journal", "billid,billno,mainbillid,entitykey,direction,amount",
				new QFilter[] {new QFilter("mainbillid", "=", mainBill.getLong("id"))})) {
			// stripTrailingZeros with toPlainString prints 400.00 as "400" and keeps large values
			// out of exponent notation.
			String text = row.getString("direction") + " " + row.getBigDecimal("amount").stripTrailingZeros().toPlainString()
					+ " " + row.getLong("billid") + " " + row.getString("entitykey");
			if (row.getLong("billid") == mainBill.getLong("id")) {
				// Own journals are inserted at the front, so several of them end up in reverse
				// query order. Journals on other bills keep query order and get the bill number
				// appended.
				result.add(0, text);
			} else {
				result.add(text + " " + row.getString("billno"));
			}
		}
		return result;
	}
}
