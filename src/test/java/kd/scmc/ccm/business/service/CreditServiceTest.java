package kd.scmc.ccm.business.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ccm.business.CcmFixture;
import kd.scmc.ccm.business.check.CheckResult;

class CreditServiceTest extends CcmFixture {

	@Test
	void checkPassesWithinQuotaAndFailsBeyondIt() {
		List<CheckResult> passed = service.check(new DynamicObject[] {order("SO-1", "6000")}, "submit");
		assertEquals(1, passed.size());
		assertTrue(passed.get(0).isSuccess());

		List<CheckResult> failed = service.check(new DynamicObject[] {order("SO-2", "12000")}, "submit");
		assertFalse(failed.get(0).isSuccess());
		assertTrue(failed.get(0).getMessage().contains("信用额度不足"), failed.get(0).getMessage());
		assertEquals(0, new BigDecimal("10000").compareTo(balance()));
	}
}
