/*
 * Sets up every credit-control test on a freshly seeded store and gives it shared helpers. Before
 * each test it waits for pooled tasks, empties the in-memory store and the app parameters, turns
 * monitor debug mode off and drops the request context. It then reseeds the example and creates a
 * new CreditService, so no rows or settings carry over from another test. Subclasses build bills,
 * journals, strategies and rate tables through the helpers, which all save through
 * CreditControlExample. They read results back with the static archive and balance helpers, which
 * reload the row instead of trusting the object passed in.
 */
package kd.scmc.ccm.business;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.scmc.ccm.business.monitor.Monitor;
import kd.scmc.ccm.business.service.CreditService;
import kd.scmc.ccm.common.util.DateUtils;
import kd.scmc.ccm.example.CreditControlExample;
import kd.scmc.ccm.example.CreditControlExample.Setup;

/**
 * Test fixture: an empty store seeded with the example's setup (one organisation, currency CNY,
 * two customers, a customer dimension, the sales-order registration and strategy — check on
 * submit, reduce on audit, reverse on unaudit — an amount scheme and an archive of 10000 for the
 * first customer).
 */
public abstract class CcmFixture {

	/**
	 * Reassigned before every test. A reference kept from an earlier test points at rows that
	 * MemoryStore.clear has removed.
	 */
	protected Setup setup;

	protected CreditService service;

	@BeforeEach
	void seedStore() {
		// Waiting first keeps a task left over from the previous test, such as a log write, from
		// landing in the store after it has been cleared.
		ThreadPools.awaitTasks(10000);
		MemoryStore.clear();
		SystemParamServiceHelper.clear();
		Monitor.setDebugMode(false);
		// Clearing the context stops a trace id that one test changes, as CreditLogTest does, from
		// staying on the thread for the next test.
		RequestContext.set(null);
		setup = CreditControlExample.seed();
		service = new CreditService();
	}

	/** A saved sales order of the first customer with one row of the given amount. */
	protected DynamicObject order(String billNo, String amount) {
		// The amount is parsed with new BigDecimal, so it must be a plain decimal such as "6000".
		// A malformed string throws NumberFormatException before anything is saved.
		return CreditControlExample.saveOrder(setup, setup.customer1, billNo, new BigDecimal(amount));
	}

	/** The stored balance of the first customer's archive. */
	protected BigDecimal balance() {
		return balance(setup.archive);
	}

	/**
	 * The first customer's archive reloaded from the store, so sums and effect state written by
	 * service calls are visible.
	 */
	protected DynamicObject archive() {
		return archive(setup.archive);
	}

	protected static BigDecimal balance(DynamicObject archive) {
		// Reads the balance from a fresh load, never from the argument, whose fields go stale once
		// the service updates the row.
		return archive(archive).getBigDecimal("balance");
	}

	/** The archive as stored now. */
	protected static DynamicObject archive(DynamicObject archive) {
		// Only the primary key of the argument is used, so any saved archive object, however old,
		// can be passed.
		return BusinessDataServiceHelper.loadSingleFromCache(archive.getPkValue(), "ccm_archive");
	}

	protected static void assertAmount(String expected, BigDecimal actual) {
		// Compares with compareTo so that scale is ignored: "3000" matches 3000.00, which
		// BigDecimal.equals would reject. The failure message shows both values.
		assertEquals(0, new BigDecimal(expected).compareTo(actual), expected + " <> " + actual);
	}

	/** A saved adjustment (ADJUST, INCREASE) journal booked on the first customer's archive. */
	protected DynamicObject adjustJournal(String amount) {
		DynamicObject adjust = BusinessDataServiceHelper.newDynamicObject("ccm_journal");
		adjust.set("scheme", setup.scheme);
		// The archive is referenced by its long id, not by the object, and the journal copies the
		// archive's dimension value string below so both carry the same dimension key.
		adjust.set("archive", setup.archive.getLong("id"));
		adjust.set("action", "ADJUST");
		adjust.set("direction", "INCREASE");
		adjust.set("amount", new BigDecimal(amount));
		adjust.set("dimensionvalue", setup.archive.getString("dimensionvalue"));
		return CreditControlExample.save(adjust);
	}

	/**
	 * Registers a bill entity like the order: its bos_entityobject and its ccm_entityconfig (org,
	 * currency, bill date and the customer role on "customer"). Returns the saved entity object.
	 */
	protected DynamicObject registerBill(String entityKey) {
		DynamicObject entity = CreditControlExample.newObject("bos_entityobject", entityKey, entityKey);
		// The entity key doubles as primary key, so the entity object and its ccm_entityconfig
		// share the same id.
		entity.set("id", entityKey);
		CreditControlExample.save(entity);
		DynamicObject config = CreditControlExample.newObject("ccm_entityconfig", entityKey, null);
		config.set("id", entityKey);
		// These are field names on the registered bill. The bills the tests build set "org",
		// "currency", "billdate" and "customer" to match.
		config.set("orgkey", "org");
		config.set("currencykey", "currency");
		config.set("billdatekey", "billdate");
		DynamicObject role = config.getDynamicObjectCollection("dimensions").addNew();
		// Takes the role from the first entry of the example dimension, so new bills are matched
		// on the same customer role as the sales order.
		role.set("role", setup.dimension.getDynamicObjectCollection("entry").get(0).getDynamicObject("role"));
		role.set("rolekey", "customer");
		CreditControlExample.save(config);
		return entity;
	}

	/**
	 * Publishes the strategy with one REDUCE expression of the formula, saves it and adds it to the
	 * example's scheme. Returns the saved strategy.
	 */
	protected DynamicObject addStrategy(DynamicObject strategy, String formula) {
		// Status "C" is set before the save, so the strategy is stored already published.
		strategy.set("status", "C");
		DynamicObject expression = strategy.getDynamicObjectCollection("expressions").addNew();
		expression.set("formula", formula);
		expression.set("direction", "REDUCE");
		CreditControlExample.save(strategy);
		// The scheme lists its strategies in strategyentry, so the scheme itself has to be saved
		// again after the row is added.
		setup.scheme.getDynamicObjectCollection("strategyentry").addNew().set("billstrategy", strategy);
		CreditControlExample.save(setup.scheme);
		return strategy;
	}

	/** A saved rate table in which the currency is worth 7 of the scheme currency from 100 days ago. */
	protected DynamicObject rateTable(DynamicObject currency) {
		DynamicObject rateTable = CreditControlExample.save(CreditControlExample.newObject("bd_exratetable", "ER-01", "Rates"));
		DynamicObject rate = CreditControlExample.newObject("bd_exrate", null, null);
		rate.set("exratetable", rateTable);
		rate.set("orgcur", currency);
		rate.set("cur", setup.currency);
		rate.set("excval", new BigDecimal("7"));
		// 100 × 86400000 ms is 100 days; the long literal keeps the product from overflowing int.
		// Because the start is truncated to midnight, bills dated today always fall inside the
		// rate's validity.
		rate.set("effectdate", DateUtils.getStartOfDay(new Date(System.currentTimeMillis() - 100 * 86400000L)));
		CreditControlExample.save(rate);
		return rateTable;
	}

	protected static void setParam(String key, Object value) {
		// Parameters go under app "ccm" and are cleared in seedStore, so a setting lasts for one
		// test only.
		SystemParamServiceHelper.setAppParameter("ccm", key, value);
	}
}
