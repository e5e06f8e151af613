/*
 * Tests the two-step, recorded recalculation. recalculateNew rebuilds the balances and stores them
 * in a ccm_recalculaterecord with status A, with old and new balances in its billentry rows and
 * the would-be journals in ccm_recalculatedetail, while archives and ccm_journal stay as they
 * were. recalculateConfirm then applies one record: it writes the balances, swaps UPDATE journals
 * for RECALCULATE ones and sets the status to B. A failing confirm is undone as a whole.
 */
package kd.scmc.ccm.business.recalculatenew;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.ccm.business.CcmFixture;
import kd.scmc.ccm.business.archives.CreditArchive;
import kd.scmc.ccm.business.core.DimensionValue;
import kd.scmc.ccm.business.scheme.CreditScheme;
import kd.scmc.ccm.business.service.CreditServiceFacade;
import kd.scmc.ccm.example.CreditControlExample;

class RecalculateNewServiceTest extends CcmFixture {

	private final CreditServiceFacade facade = new CreditServiceFacade();

	@Test
	void recordKeepsStoreUntilConfirmed() {
		service.reduceBalance(new DynamicObject[] {order("SO-1", "6000")}, "audit");
		adjustJournal("500");
		corrupt(archive());
		CreditScheme scheme = scheme();

		// The map is keyed by the new record id. Each call here yields one record, so the tests
		// take the first key.
		Map<Long, List<CreditArchive>> result = facade.recalculateNew(scheme, "ALL", null, null);
		Long recordId = result.keySet().iterator().next();
		// 10000 − 6000 + 500 from the adjustment = 4500.
		assertAmount("4500", result.get(recordId).get(0).getBalance());
		DynamicObject entry = record(recordId).getDynamicObjectCollection("billentry").get(0);
		// The record keeps the corrupted stored value as oldbalance next to the rebuilt one.
		assertAmount("1", entry.getBigDecimal("oldbalance"));
		assertAmount("4500", entry.getBigDecimal("newbalance"));
		assertEquals("[ADJUST, RECALCULATE]", actions("ccm_recalculatedetail", "recrecordid", recordId));
		assertEquals("A", record(recordId).getString("recstatus"));
		// Before confirmation, neither the archive nor the stored journals have changed.
		assertAmount("1", balance());
		assertEquals("[ADJUST, UPDATE]", actions("ccm_journal", "scheme", setup.scheme.getLong("id")));

		assertTrue(facade.recalculateConfirm(recordId, scheme, "ALL", null));
		assertAmount("4500", balance());
		assertAmount("6000", archive().getBigDecimal("reducesum"));
		assertAmount("500", archive().getBigDecimal("increasesum"));
		// The order's UPDATE journal is replaced by RECALCULATE, and ADJUST is kept.
		assertEquals("[ADJUST, RECALCULATE]", actions("ccm_journal", "scheme", setup.scheme.getLong("id")));
		assertEquals("B", record(recordId).getString("recstatus"));
	}

	@Test
	void confirmOfGivenValuesRollsBackOnFailureAndKeepsJournalsReversible() {
		CreditControlExample.saveArchive(setup, setup.customer2, new BigDecimal("5000"));
		DynamicObject order = order("SO-1", "6000");
		service.reduceBalance(new DynamicObject[] {order,
				CreditControlExample.saveOrder(setup, setup.customer2, "SO-2", new BigDecimal("1000"))}, "audit");
		corrupt(archive());
		CreditScheme scheme = scheme();
		DimensionValue value = new DimensionValue(scheme.getDimension());
		// The value is taken from the archive's own dimensionvalue text, so only customer1 is in
		// range.
		value.setValue(setup.archive.getString("dimensionvalue"));
		List<DimensionValue> values = Collections.singletonList(value);

		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		// With tomorrow's date passed, the record's new balance is the full 10000, so today's 6000
		// order does not count in that run.
		Long later = facade.recalculateNew(scheme, "specified", values, tomorrow.getTime()).keySet().iterator().next();
		assertAmount("10000", record(later).getDynamicObjectCollection("billentry").get(0).getBigDecimal("newbalance"));

		Long recordId = facade.recalculateNew(scheme, "specified", values, null).keySet().iterator().next();
		// One row, because only the one specified value is rebuilt even though customer2 also has
		// an archive.
		assertEquals(1, record(recordId).getDynamicObjectCollection("billentry").size());
		// Confirming a "specified" range without values throws. The balance stays 1 and the record
		// stays A, so nothing of that confirm is kept.
		assertThrows(RuntimeException.class, () -> facade.recalculateConfirm(recordId, scheme, "specified", null));
		assertAmount("1", balance());
		assertEquals("A", record(recordId).getString("recstatus"));

		facade.recalculateConfirm(recordId, scheme, "specified", values);
		assertAmount("4000", balance());
		// Customer1's journal became RECALCULATE, and customer2's UPDATE journal was left alone.
		assertEquals("[RECALCULATE, UPDATE]", actions("ccm_journal", "scheme", setup.scheme.getLong("id")));
		// Unauditing gives the 6000 back from the RECALCULATE journal, so the rebuilt journal
		// stays reversible like the original.
		service.increaseBalance(new DynamicObject[] {order}, "unaudit");
		assertAmount("10000", balance());
	}

	private CreditScheme scheme() {
		return facade.getScheme(setup.scheme.getLong("id"));
	}

	private static DynamicObject record(Long recordId) {
		// The record is reread on every call, so each assertion sees the stored status and rows.
		return BusinessDataServiceHelper.loadSingleFromCache(recordId, "ccm_recalculaterecord");
	}

	private static void corrupt(DynamicObject archive) {
		archive.set("balance", BigDecimal.ONE);
		CreditControlExample.save(archive);
	}

	/** Sorted actions of the rows of the entity whose field equals the value. */
	private static String actions(String entityKey, String field, Object value) {
		// Sorting makes the result text independent of query order, for example "[ADJUST,
		// UPDATE]".
		return QueryServiceHelper.query(entityKey, "action", new QFilter[] {new QFilter(field, "=", value)}).stream()
				.map(row -> row.getString("action")).sorted().collect(Collectors.toList()).toString();
	}
}
