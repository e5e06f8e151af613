/*
 * These tests check how the credit service calls the ICcmServiceCasePlugin extension point through
 * TestCasePlugin's static delegate. Each test puts in an anonymous delegate that overrides one
 * method, then runs service.reduceBalance or service.check. It then checks balances, results or
 * the thrown exception. The three behaviours tested are grouping bills per scheme, skipping the
 * check for named bills, and wrapping a plugin failure. The static delegate is shared by every
 * test class, so unregister must run after each test.
 */
package kd.scmc.ccm.business.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.scmc.ccm.business.CcmFixture;
import kd.scmc.ccm.business.check.CheckResult;
import kd.scmc.ccm.example.CreditControlExample;
import kd.scmc.ccm.example.CreditControlExample.Setup;
import kd.sdk.scmc.ccm.extpoint.ICcmServiceCasePlugin;

class ExtensionPointTest extends CcmFixture {

	@AfterEach
	void unregister() {
		// Without this reset the delegate stays in the static field and answers for the next test,
		// including tests in other classes.
		TestCasePlugin.delegate = null;
	}

	@Test
	void pluginSplitsBillsPerScheme() {
		// The second scheme matches the same org, strategy and dimension, so both schemes are
		// candidates for the same orders.
		Setup second = secondScheme();
		DynamicObject archive2 = CreditControlExample.saveArchive(second, setup.customer1, new BigDecimal("10000"));
		long scheme1 = setup.scheme.getLong("id");
		long scheme2 = second.scheme.getLong("id");
		Set<Long> offered = new HashSet<>();
		TestCasePlugin.delegate = new ICcmServiceCasePlugin() {
			@Override
			public Map<Long, List<DynamicObject>> getBillsGrpBySchemeMap(List<DynamicObject> rawSchemes,
					List<DynamicObject> bills) {
				rawSchemes.forEach(scheme -> offered.add(scheme.getLong("id")));
				Map<Long, List<DynamicObject>> groups = new HashMap<>();
				// SO-1 (6000) goes to scheme1 and SO-2 (1000) to scheme2: the fixture archive
				// drops 10000 to 4000 and archive2 drops 10000 to 9000.
				groups.put(scheme1, Collections.singletonList(bills.get(0)));
				groups.put(scheme2, Collections.singletonList(bills.get(1)));
				return groups;
			}
		};
		// The pair is given in this order because the plugin picks bills by index, 0 then 1.
		service.reduceBalance(new DynamicObject[] {order("SO-1", "6000"), order("SO-2", "1000")}, "audit");
		assertEquals(new HashSet<>(Arrays.asList(scheme1, scheme2)), offered);
		assertAmount("4000", balance());
		assertAmount("9000", balance(archive2));
	}

	@Test
	void namedBillsSkipTheCheckButStillUseTheBalance() {
		DynamicObject[] orders = {order("SO-1", "12000"), order("SO-2", "1000")};
		String[] call = new String[2];
		TestCasePlugin.delegate = new ICcmServiceCasePlugin() {
			@Override
			public Set<String> getIgnoreCheckBillIds(String entityNum, String operateKey, DynamicObject[] bills,
					Map<String, Set<Long>> srcBillIdMap) {
				call[0] = entityNum;
				call[1] = operateKey;
				// The plugin exempts SO-1 from the check, although SO-1's 12000 is over the 10000
				// quota.
				return Collections.singleton("SO-1");
			}
		};
		List<CheckResult> results = service.check(orders, "submit");
		assertEquals("sm_salorder", call[0]);
		assertEquals("submit", call[1]);
		assertTrue(results.get(0).isSuccess());
		// SO-1 已用掉余额，SO-2 面对 -2000 的余额
		assertFalse(results.get(1).isSuccess());
		assertTrue(results.get(1).getMessage().contains("-2000.00"), results.get(1).getMessage());
	}

	@Test
	void failingPluginSurfacesAsBizException() {
		TestCasePlugin.delegate = new ICcmServiceCasePlugin() {
			@Override
			public Map<Long, List<DynamicObject>> getBillsGrpBySchemeMap(List<DynamicObject> rawSchemes,
					List<DynamicObject> bills) {
				throw new IllegalStateException("grouping broken");
			}
		};
		DynamicObject[] orders = {order("SO-1", "6000")};
		// The plugin's IllegalStateException comes back as a KDBizException; its message carries
		// the grouping error code and ends with the cause's text.
		KDBizException e = assertThrows(KDBizException.class, () -> service.reduceBalance(orders, "audit"));
		assertTrue(e.getMessage().contains("SCMC_CCM_SERVICE_BILLGRPBYSCHEME"), e.getMessage());
		assertTrue(e.getMessage().endsWith("grouping broken"), e.getMessage());
		// The failure happens before any deduction, so the fixture archive keeps its full 10000.
		assertAmount("10000", balance());
	}

	/** 同组织、同单据策略、同维度的第二个金额方案 */
	private Setup secondScheme() {
		Setup second = new Setup();
		second.dimension = setup.dimension;
		second.currency = setup.currency;
		second.scheme = CreditControlExample.newObject("ccm_creditscheme", "CS-02", "Second scheme");
		// Copying these fields makes the second scheme control the same way as the first.
		for (String field : new String[] {"dimension", "checktype", "currency", "validity"}) {
			second.scheme.set(field, setup.scheme.get(field));
		}
		// The org and strategy rows are needed for the service to offer this scheme for the
		// fixture's orders.
		second.scheme.getDynamicObjectCollection("orgentry").addNew().set("org", setup.org);
		second.scheme.getDynamicObjectCollection("strategyentry").addNew().set("billstrategy", setup.strategy);
		CreditControlExample.save(second.scheme);
		return second;
	}
}
