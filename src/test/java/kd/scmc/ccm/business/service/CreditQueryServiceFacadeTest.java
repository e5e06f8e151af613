/*
 * Tests CreditQueryServiceFacade, whose answers are maps with errors returned in an "errormsg"
 * entry rather than thrown. queryEntityConfig describes a registered entity by its org field and
 * roles. queryCreditScheme lists the schemes of an entity for an org, with quota type and
 * dimension. queryCreditBalance takes one parameter map per scheme, quota type and set of
 * dimension values, and returns data rows with the available amount.
 */
package kd.scmc.ccm.business.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ccm.business.CcmFixture;
import kd.scmc.ccm.example.CreditControlExample;

class CreditQueryServiceFacadeTest extends CcmFixture {

	private final CreditQueryServiceFacade facade = new CreditQueryServiceFacade();

	@Test
	@SuppressWarnings("unchecked")
	void registrationQueriesAnswerTheConfigAndTheSchemesOfTheEntity() {
		Map<String, Object> config = facade.queryEntityConfig("sm_salorder");
		assertEquals("sm_salorder", config.get("entityKey"));
		// The fixture registers sm_salorder with org as its org field and one CUSTOMER role read
		// from the customer field.
		assertEquals("org", config.get("orgFieldKey"));
		List<Map<String, Object>> roles = (List<Map<String, Object>>) config.get("roles");
		assertEquals(1, roles.size());
		assertEquals("CUSTOMER", roles.get(0).get("roleType"));
		assertEquals("customer", roles.get(0).get("fieldKey"));
		// A blank key is answered with an errormsg, and an unregistered key with a message naming
		// that key.
		assertNotNull(facade.queryEntityConfig(" ").get("errormsg"));
		Map<String, Object> unregistered = facade.queryEntityConfig("im_saloutbill");
		assertTrue(((String) unregistered.get("errormsg")).contains("im_saloutbill"));

		List<Map<String, Object>> schemes = (List<Map<String, Object>>) facade
				.queryCreditScheme("sm_salorder", setup.org.getLong("id")).get("schemes");
		assertEquals(1, schemes.size());
		assertEquals(setup.scheme.getLong("id"), schemes.get(0).get("id"));
		assertEquals("amount", schemes.get(0).get("quotaType"));
		Map<String, Object> dimension = (Map<String, Object>) schemes.get(0).get("dimension");
		assertEquals("DIM-CUS", dimension.get("number"));
		assertEquals("bd_customer", ((List<Map<String, Object>>) dimension.get("roles")).get(0).get("basedataEntityKey"));
		// An entity with no scheme, or an unknown org, gets an empty list and not an error; only
		// an empty key is an error.
		assertTrue(((List<?>) facade.queryCreditScheme("im_saloutbill", setup.org.getLong("id")).get("schemes")).isEmpty());
		assertTrue(((List<?>) facade.queryCreditScheme("sm_salorder", -1L).get("schemes")).isEmpty());
		assertNotNull(facade.queryCreditScheme("", setup.org.getLong("id")).get("errormsg"));
	}

	@Test
	@SuppressWarnings("unchecked")
	void creditBalanceKeepsTheAskedSchemesPerDimensionAndQuotaType() {
		CreditControlExample.saveArchive(setup, setup.customer2, new BigDecimal("500"));
		// A second scheme on the same dimension, with its own 900 archive for customer1. It is
		// asked for below with quota type days.
		DynamicObject other = CreditControlExample.newObject("ccm_creditscheme", "CS-02", "Other");
		other.set("dimension", setup.dimension);
		other.set("checktype", setup.scheme.get("checktype"));
		other.set("currency", setup.currency);
		CreditControlExample.save(other);
		DynamicObject otherArchive = CreditControlExample.saveArchive(setup, setup.customer1, new BigDecimal("900"));
		otherArchive.set("scheme", other);
		CreditControlExample.save(otherArchive);
		service.reduceBalance(new DynamicObject[] {order("SO-1", "6000")}, "audit");
		String value1 = String.valueOf(setup.customer1.getLong("masterid"));
		String value2 = String.valueOf(setup.customer2.getLong("masterid"));

		List<Map<String, Object>> params = new ArrayList<>();
		params.add(param(setup.scheme.getLong("id"), "amount", value1));
		params.add(param(setup.scheme.getLong("id"), "amount", value2));
		params.add(param(other.getLong("id"), "days", value1));
		// The third request also has an empty dimension number.
		params.get(2).put("dimensionNumber", "");
		List<Map<String, Object>> data = (List<Map<String, Object>>) facade.queryCreditBalance(params).get("data");
		// Only the two rows of the fixture scheme come back; the request for the other scheme with
		// quota type days yields no row.
		assertEquals(2, data.size());
		Map<Object, Object> available = new HashMap<>();
		for (Map<String, Object> row : data) {
			assertEquals(setup.scheme.getLong("id"), row.get("schemeId"));
			available.put(row.get("dimensionValue"), row.get("availableQuotaAmt"));
		}
		// 10000 − 6000 = 4000 for customer1. Customer2's 500 archive has no bills against it.
		assertAmount("4000", (BigDecimal) available.get(value1));
		assertAmount("500", (BigDecimal) available.get(value2));

		// An empty request list is an error.
		assertNotNull(facade.queryCreditBalance(Collections.<Map<String, Object>>emptyList()).get("errormsg"));
		// One request without a schemeId fails the whole call: there is an errormsg and no data
		// key, even though the other requests are complete.
		params.get(0).remove("schemeId");
		Map<String, Object> missing = facade.queryCreditBalance(params);
		assertNotNull(missing.get("errormsg"));
		assertFalse(missing.containsKey("data"));
	}

	private static Map<String, Object> param(long schemeId, String quotaType, String value) {
		Map<String, Object> param = new HashMap<>();
		param.put("schemeId", schemeId);
		param.put("dimensionNumber", "DIM-CUS");
		param.put("quotaType", quotaType);
		// Each request here carries a single dimension value.
		param.put("dimensionValues", Arrays.asList(value));
		return param;
	}
}
