/*
 * Runs a complete credit-control scenario from one entry point. seed plays the host platform: it
 * sets the tenant and current user on the request context, then saves the base data, the
 * dimension, the entity config, the bill strategy, the credit scheme and a 10000 quota archive for
 * customer1. main then calls CreditService in the order a host would use for sales-order
 * operations. deleteReversedJournals reads ids cached under the current request's trace id, so it
 * must run in the same request context after the reverse call. print and printBalance write each
 * result as one console line.
 */
package kd.scmc.ccm.example;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.ccm.business.balance.QueryBalanceResult;
import kd.scmc.ccm.business.check.CheckResult;
import kd.scmc.ccm.business.service.CreditService;
import kd.scmc.ccm.common.util.DateUtils;

/**
 * 信用控制示例：承担宿主平台的职责（请求上下文、基础资料、信控设置），
 * 然后像宿主一样调用 CreditService 处理销售订单并打印结果。
 */
public class CreditControlExample {

	/**
	 * The same key is the bos_entityobject id, the ccm_entityconfig id and the entity that
	 * saveOrder creates, so these three must stay equal.
	 */
	public static final String ORDER = "sm_salorder";

	/** 示例保存的数据 */
	public static class Setup {
		public DynamicObject org;
		public DynamicObject currency;
		public DynamicObject customer1;
		public DynamicObject customer2;
		/**
		 * dimension, strategy and scheme are read again by saveArchive, which links each new
		 * archive to the same scheme and dimension.
		 */
		public DynamicObject dimension;
		public DynamicObject strategy;
		public DynamicObject scheme;
		public DynamicObject archive;
	}

	/**
	 * The operation names passed here (submit, audit, unaudit) match the strategy's checkops,
	 * reduceops and reverseops set in seed. The amounts add up to more than the quota: 6000 + 5000
	 * = 11000 against 10000.
	 */
	public static void main(String[] args) {
		Setup setup = seed();
		CreditService service = new CreditService();

		DynamicObject order1 = saveOrder(setup, setup.customer1, "SO-001", new BigDecimal("6000"));
		print("check SO-001 (6000)", service.check(new DynamicObject[] {order1}, "submit"));
		print("reduceBalance SO-001 on audit", service.reduceBalance(new DynamicObject[] {order1}, "audit"));
		printBalance("queryBalance SO-001", service.queryBalance(order1));

		DynamicObject order2 = saveOrder(setup, setup.customer1, "SO-002", new BigDecimal("5000"));
		print("check SO-002 (5000)", service.check(new DynamicObject[] {order2}, "submit"));
		print("increaseBalance SO-001 on unaudit", service.increaseBalance(new DynamicObject[] {order1}, "unaudit"));
		// Runs straight after increaseBalance, in the same request, because the cache key depends
		// on the current trace id.
		System.out.println("   deleted " + deleteReversedJournals() + " reversed journal(s)");
		// Dimension values are passed as the customer's masterid in string form, the same form
		// saveArchive writes to dimensionvalue.
		printBalance("queryBalancebyScheme", service.queryBalancebyScheme((Long) setup.scheme.getPkValue(),
				Collections.singleton(String.valueOf(setup.customer1.getLong("masterid")))));
	}

	/** 请求上下文、组织、币别、客户、维度、单据注册、单据策略、信控方案和信用档案 */
	public static Setup seed() {
		// The user is saved first so that its generated id can become the current user id on the
		// request context.
		DynamicObject user = save(newObject("bos_user", "admin", "Administrator"));
		RequestContext context = RequestContext.get();
		context.setTenantId("demo");
		context.setCurrUserId(user.getLong("id"));

		Setup setup = new Setup();
		setup.org = save(newObject("bos_org", "ORG-01", "Sales organisation"));
		// Precision and sign are set before saving; OverdueCreditChecker reads exactly these two
		// fields when it formats amounts.
		setup.currency = newObject("bd_currency", "CNY", "Renminbi");
		setup.currency.set("amtprecision", 2);
		setup.currency.set("sign", "¥");
		save(setup.currency);
		setup.customer1 = save(newObject("bd_customer", "CUS-01", "Customer One"));
		setup.customer2 = save(newObject("bd_customer", "CUS-02", "Customer Two"));

		DynamicObject customerEntity = newObject("bos_entityobject", "bd_customer", "Customer");
		// The id is overwritten with the entity key so that references such as the role's basedata
		// and the strategy's entity point at the key itself.
		customerEntity.set("id", "bd_customer");
		save(customerEntity);
		DynamicObject orderEntity = newObject("bos_entityobject", ORDER, "Sales order");
		orderEntity.set("id", ORDER);
		save(orderEntity);

		DynamicObject role = newObject("ccm_role", "CUSTOMER", "客户");
		role.set("basedata", customerEntity);
		save(role);
		// The dimension has one entry row, so the CUSTOMER role is role 0 and fills the archive's
		// role0 and roletype0 fields.
		setup.dimension = newObject("ccm_dimension", "DIM-CUS", "Customer");
		DynamicObject roleRow = setup.dimension.getDynamicObjectCollection("entry").addNew();
		roleRow.set("role", role);
		roleRow.set("iscontrol", true);
		save(setup.dimension);

		// Maps the config's keys to the order's field names. The dimensions row says the CUSTOMER
		// role is read from the order field "customer", which saveOrder fills. The name is null,
		// so newObject sets no name.
		DynamicObject config = newObject("ccm_entityconfig", ORDER, null);
		config.set("id", ORDER);
		config.set("orgkey", "org");
		config.set("currencykey", "currency");
		config.set("billdatekey", "billdate");
		config.set("baseunitkey", "baseunit");
		config.set("baseqtykey", "baseqty");
		config.set("linetypekey", "linetype");
		DynamicObject configRole = config.getDynamicObjectCollection("dimensions").addNew();
		configRole.set("role", role);
		configRole.set("rolekey", "customer");
		save(config);

		setup.strategy = newObject("ccm_billstrategy", "BS-SO", "Sales order strategy");
		setup.strategy.set("status", "C");
		setup.strategy.set("entity", orderEntity);
		setup.strategy.set("checkops", "submit");
		setup.strategy.set("reduceops", "audit");
		setup.strategy.set("reverseops", "unaudit");
		setup.strategy.set("mode", "cancel");
		// The expression's formula "amount" names the billentry field that saveOrder sets to the
		// order amount.
		DynamicObject expression = setup.strategy.getDynamicObjectCollection("expressions").addNew();
		expression.set("formula", "amount");
		expression.set("direction", "REDUCE");
		save(setup.strategy);

		// KZFW001 with quotatype "amount" is an amount scheme, so CreditCheckerFactory gives it
		// the quota checker rather than the overdue checker.
		DynamicObject checkType = newObject("ccm_checktype", "KZFW001", "Amount");
		checkType.set("quotatype", "amount");
		save(checkType);
		// The scheme ties together the dimension, the check type, the currency, a PERPETUAL
		// validity, one organisation row and one strategy row.
		setup.scheme = newObject("ccm_creditscheme", "CS-01", "Customer amount control");
		setup.scheme.set("dimension", setup.dimension);
		setup.scheme.set("checktype", checkType);
		setup.scheme.set("currency", setup.currency);
		setup.scheme.set("validity", "PERPETUAL");
		setup.scheme.getDynamicObjectCollection("orgentry").addNew().set("org", setup.org);
		setup.scheme.getDynamicObjectCollection("strategyentry").addNew().set("billstrategy", setup.strategy);
		save(setup.scheme);

		setup.archive = saveArchive(setup, setup.customer1, new BigDecimal("10000"));
		return setup;
	}

	/** 客户的正常信用档案，额度即余额，今天起生效一年 */
	public static DynamicObject saveArchive(Setup setup, DynamicObject customer, BigDecimal quota) {
		// The dimension value is the customer's masterid as text. With masterid 42, dimensionvalue
		// is "42" and role0 is 42L.
		String value = String.valueOf(customer.getLong("masterid"));
		DynamicObject archive = newObject("ccm_archive", "CA-" + customer.getString("number"), null);
		archive.set("scheme", setup.scheme);
		archive.set("dimension", setup.dimension);
		archive.set("dimensionvalue", value);
		archive.set("role0", customer.getLong("masterid"));
		archive.set("roletype0", "bd_customer");
		archive.set("unit", setup.currency.getLong("id"));
		archive.set("quota", quota);
		// The balance starts equal to the quota, so a new archive has its full quota available.
		archive.set("balance", quota);
		archive.set("archivetype", "normal");
		archive.set("quotatype", "amount");
		archive.set("effectstate", "ISEFFECT");
		// The archive is valid from the start of today to one year after now.
		archive.set("begindate", DateUtils.getStartOfDay(new Date()));
		archive.set("enddate", DateUtils.getYearsLaterDate(new Date(), 1));
		// The first save gives the archive its generated id. relatedid is then set to that id and
		// the archive is saved a second time.
		save(archive);
		archive.set("relatedid", archive.getLong("id"));
		return save(archive);
	}

	/** 一行金额为 amount 的销售订单 */
	public static DynamicObject saveOrder(Setup setup, DynamicObject customer, String billNo, BigDecimal amount) {
		// Creates a single billentry row with qty and baseqty 1, and both priceandtax and amount
		// set to the given amount. The customer goes into the field named by the config's rolekey.
		DynamicObject order = BusinessDataServiceHelper.newDynamicObject(ORDER);
		order.set("billno", billNo);
		order.set("org", setup.org);
		order.set("currency", setup.currency);
		order.set("billdate", new Date());
		order.set("customer", customer);
		DynamicObject row = order.getDynamicObjectCollection("billentry").addNew();
		row.set("qty", BigDecimal.ONE);
		row.set("priceandtax", amount);
		row.set("amount", amount);
		row.set("baseqty", BigDecimal.ONE);
		return save(order);
	}

	/** 宿主在反向操作后删除服务为本次请求缓存的已反向流水，返回删除的条数 */
	public static int deleteReversedJournals() {
		// The ids are stored as one comma-separated string under the key "deletejournal_" plus the
		// trace id in the "ccm" app cache.
		String ids = AppCache.get("ccm").get("deletejournal_" + RequestContext.get().getTraceId(), String.class);
		// A missing or empty entry means nothing was cached, so 0 is returned without a delete.
		if (ids == null || ids.isEmpty()) {
			return 0;
		}
		// "101,102" becomes [101, 102]. An item that is not a valid long throws
		// NumberFormatException.
		List<Long> pks = Arrays.stream(ids.split(",")).map(Long::valueOf).collect(Collectors.toList());
		// The returned count is whatever DeleteServiceHelper reports for ccm_journal rows whose id
		// is in the list.
		return DeleteServiceHelper.delete("ccm_journal", new QFilter[] {new QFilter("id", "in", pks)});
	}

	public static DynamicObject newObject(String entityKey, String number, String name) {
		DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entityKey);
		// Entities without a "number" property (bills) get the value in "billno" instead. A null
		// number or name leaves that field unset.
		if (number != null) {
			object.set(object.containsProperty("number") ? "number" : "billno", number);
		}
		if (name != null) {
			object.set("name", name);
		}
		return object;
	}

	public static DynamicObject save(DynamicObject object) {
		// Saves a one-element array and returns the first element of the saved result.
		return (DynamicObject) SaveServiceHelper.save(new DynamicObject[] {object})[0];
	}

	private static void print(String title, List<CheckResult> results) {
		System.out.println("== " + title);
		for (CheckResult result : results) {
			// The message is appended only when it is not null.
			System.out.println("   " + (result.isSuccess() ? "passed" : "failed") + " " + result.getBillno()
					+ (result.getMessage() == null ? "" : ": " + result.getMessage()));
		}
	}

	private static void printBalance(String title, List<QueryBalanceResult> results) {
		System.out.println("== " + title);
		for (QueryBalanceResult result : results) {
			// Newlines in the dimension value are replaced by "; " so each result stays on one
			// line. A null value prints as "null".
			System.out.println("   " + result.getScheme() + " | " + String.valueOf(result.getDimensionValue()).replace("\n", "; ")
					+ " | balance " + result.getBalance() + (result.getMessage() == null ? "" : " | " + result.getMessage()));
		}
	}
}
