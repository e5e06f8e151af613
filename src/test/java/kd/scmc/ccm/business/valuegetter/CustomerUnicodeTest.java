/*
 * These tests check credit control by a customer-unicode dimension, where customers are grouped in
 * ccm_cusunicode records and share one credit archive per group. The setup registers the
 * ccm_cusunicode entity and a role pointing to it. It builds a controlling dimension with that
 * role and maps the role to the order's customer key in the order entity config. It then switches
 * the fixture scheme to that dimension. group1 holds customer1 and customer2, and the tests cover
 * archive sharing, the plugin's choice when a customer is in two groups, and the case where no
 * archive exists.
 */
package kd.scmc.ccm.business.valuegetter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.ccm.business.CcmFixture;
import kd.scmc.ccm.business.balance.QueryBalanceResult;
import kd.scmc.ccm.business.check.CheckResult;
import kd.scmc.ccm.business.service.TestCasePlugin;
import kd.scmc.ccm.example.CreditControlExample;
import kd.scmc.ccm.example.CreditControlExample.Setup;
import kd.sdk.scmc.ccm.extpoint.ICcmServiceCasePlugin;

class CustomerUnicodeTest extends CcmFixture {

	/**
	 * This reuses the fixture's currency and, from setup on, its scheme; only the dimension
	 * differs.
	 */
	private Setup unicode;

	private DynamicObject group1;

	@BeforeEach
	void seedUnicodeDimension() {
		DynamicObject entity = CreditControlExample.newObject("bos_entityobject", "ccm_cusunicode", "Customer unicode");
		entity.set("id", "ccm_cusunicode");
		CreditControlExample.save(entity);
		DynamicObject role = CreditControlExample.newObject("ccm_role", "CUSUNICODE", "客商统一");
		role.set("basedata", entity);
		CreditControlExample.save(role);
		unicode = new Setup();
		unicode.currency = setup.currency;
		unicode.dimension = CreditControlExample.newObject("ccm_dimension", "DIM-UNI", "Unicode");
		DynamicObject roleRow = unicode.dimension.getDynamicObjectCollection("entry").addNew();
		roleRow.set("role", role);
		roleRow.set("iscontrol", true);
		CreditControlExample.save(unicode.dimension);
		DynamicObject config = BusinessDataServiceHelper.loadSingleFromCache(CreditControlExample.ORDER, "ccm_entityconfig");
		// Mapping the role to the "customer" key lets the service take the role's value from the
		// order's customer field.
		DynamicObject configRole = config.getDynamicObjectCollection("dimensions").addNew();
		configRole.set("role", role);
		configRole.set("rolekey", "customer");
		CreditControlExample.save(config);
		// 示例方案改按客商统一维度管控
		unicode.scheme = setup.scheme;
		// This changes the fixture's scheme object itself, so every scheme lookup in these tests
		// uses the unicode dimension.
		unicode.scheme.set("dimension", unicode.dimension);
		CreditControlExample.save(unicode.scheme);
		group1 = group("UNI-1", setup.customer1, setup.customer2);
	}

	@Test
	void customersOfOneGroupShareOneArchive() {
		DynamicObject archive = archive(group1, "10000");
		service.reduceBalance(new DynamicObject[] {order("SO-1", "6000")}, "audit");
		DynamicObject order2 = CreditControlExample.saveOrder(setup, setup.customer2, "SO-2", new BigDecimal("3000"));
		service.reduceBalance(new DynamicObject[] {order2}, "audit");
		// Both customers draw on group1's archive: 10000 - 6000 (customer1) - 3000 (customer2) =
		// 1000.
		assertAmount("1000", balance(archive));
		DynamicObject order3 = CreditControlExample.saveOrder(setup, setup.customer2, "SO-3", new BigDecimal("2000"));
		// The 2000 order exceeds the 1000 left, so the check fails.
		assertFalse(service.check(new DynamicObject[] {order3}, "submit").get(0).isSuccess());
		QueryBalanceResult queried = service.queryBalance(order3).get(0);
		assertAmount("1000", queried.getBalance());
		// The dimension value shown for a customer2 order is the group, which proves balances are
		// kept per group and not per customer.
		assertTrue(String.valueOf(queried.getDimensionValue()).contains("UNI-1"), String.valueOf(queried.getDimensionValue()));
	}

	@Test
	void customerInTwoGroupsTakesThePluginChoiceElseTheFirst() {
		DynamicObject archive1 = archive(group1, "10000");
		DynamicObject group2 = group("UNI-2", setup.customer2);
		DynamicObject archive2 = archive(group2, "10000");
		DynamicObject order = CreditControlExample.saveOrder(setup, setup.customer2, "SO-1", new BigDecimal("1000"));
		long[] schemeId = new long[1];
		TestCasePlugin.delegate = new ICcmServiceCasePlugin() {
			@Override
			public DynamicObject getCustomerUnicode(long scheme, DynamicObject[] customerUnicodes) {
				schemeId[0] = scheme;
				// The plugin picks the last candidate; here that is UNI-2, so only archive2 drops
				// from 10000 to 9000.
				return customerUnicodes[customerUnicodes.length - 1];
			}
		};
		// This class has no @AfterEach, so the delegate is cleared in finally even if the call
		// throws.
		try {
			service.reduceBalance(new DynamicObject[] {order}, "audit");
		} finally {
			TestCasePlugin.delegate = null;
		}
		// The plugin receives the id of the scheme being applied.
		assertEquals(setup.scheme.getLong("id"), schemeId[0]);
		assertAmount("9000", balance(archive2));
		assertAmount("10000", balance(archive1));

		// With no plugin, both orders fall to the first group: 2000 + 3000 leaves archive1 at
		// 5000, and archive2 stays at 9000.
		service.reduceBalance(new DynamicObject[] {order("SO-2", "2000"),
				CreditControlExample.saveOrder(setup, setup.customer2, "SO-3", new BigDecimal("3000"))}, "audit");
		assertAmount("5000", balance(archive1));
		assertAmount("9000", balance(archive2));
	}

	@Test
	void unicodeWithoutArchiveIsControlledUnlessSwitchedOff() {
		DynamicObject[] orders = {order("SO-1", "6000")};
		CheckResult failed = service.check(orders, "submit").get(0);
		assertFalse(failed.isSuccess());
		// Group1 has no archive, so the check fails with a message that mentions the archive (档案).
		assertTrue(failed.getMessage().contains("档案"), failed.getMessage());
		setParam("isctrcusunicode", false);
		// With isctrcusunicode off, check returns no result at all, not a passing one.
		assertTrue(service.check(orders, "submit").isEmpty());
	}

	private static DynamicObject group(String number, DynamicObject... customers) {
		DynamicObject group = CreditControlExample.newObject("ccm_cusunicode", number, number);
		for (DynamicObject customer : customers) {
			// The entry stores the customer's masterid, not its id.
			group.getDynamicObjectCollection("entry").addNew().set("e_customer", customer.getLong("masterid"));
		}
		return CreditControlExample.save(group);
	}

	private DynamicObject archive(DynamicObject group, String quota) {
		DynamicObject archive = CreditControlExample.saveArchive(unicode, group, new BigDecimal(quota));
		// roletype0 tells the archive that its first role value is a ccm_cusunicode group, so the
		// archive is saved a second time after being changed.
		archive.set("roletype0", "ccm_cusunicode");
		return CreditControlExample.save(archive);
	}
}
