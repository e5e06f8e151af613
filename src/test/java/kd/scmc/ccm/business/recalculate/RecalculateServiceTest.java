/*
 * Tests recalculation through CreditServiceFacade. Each case posts orders against the fixture
 * archive and overwrites the stored balance with 1, so any rebuild shows up against a wrong value.
 * The previews compute rebuilt archives or journals without writing them, while recalculate stores
 * the rebuilt balance and replaces the bill journals. The range "ALL" rebuilds every archive of
 * the scheme, and "specified" with a list of dimension values rebuilds only those. A recalculation
 * row on the scheme can name a plug-in that decides which bills count.
 */
package kd.scmc.ccm.business.recalculate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.ccm.business.CcmFixture;
import kd.scmc.ccm.business.archives.CreditArchive;
import kd.scmc.ccm.business.core.DimensionValue;
import kd.scmc.ccm.business.journal.Journal;
import kd.scmc.ccm.business.scheme.CreditScheme;
import kd.scmc.ccm.business.service.CreditServiceFacade;
import kd.scmc.ccm.example.CreditControlExample;

public class RecalculateServiceTest extends CcmFixture {

	private final CreditServiceFacade facade = new CreditServiceFacade();

	@Test
	void recalculateRebuildsCorruptedBalanceFromBills() {
		service.reduceBalance(new DynamicObject[] {order("SO-1", "6000")}, "audit");
		// Only the balance is overwritten, so the preview and the rebuild must derive their result
		// from the bills rather than from the stored balance.
		corrupt(archive());
		CreditScheme scheme = scheme();

		// The preview rebuilds the archive in memory as quota minus the bill: 10000 − 6000 = 4000.
		// The next assert shows that the stored balance is still 1.
		List<CreditArchive> preview = facade.recalculatePreview(scheme, "ALL", null);
		assertEquals(1, preview.size());
		assertAmount("4000", preview.get(0).getBalance());
		assertAmount("1", balance());

		// The detail preview lists the journals a rebuild would post for one dimension value: one
		// per order, here 6000.
		List<Journal> journals = facade.recalculateDetailPreview(scheme, value(scheme, setup.customer1));
		assertEquals(1, journals.size());
		assertAmount("6000", journals.get(0).getAmount());

		// Only recalculate writes back: balance 4000, reducesum 6000, and still one journal, so
		// the old order journal is replaced rather than added to.
		facade.recalculate(scheme, "ALL", null);
		assertAmount("4000", balance());
		assertAmount("6000", archive().getBigDecimal("reducesum"));
		assertEquals(1, journals(setup.customer1).size());
	}

	@Test
	void rangeLimitsRebuildAndAdjustmentJournalsStay() {
		// A second archive with a quota of 5000 for customer2, which SO-2 lowers by 1000.
		DynamicObject other = CreditControlExample.saveArchive(setup, setup.customer2, new BigDecimal("5000"));
		service.reduceBalance(new DynamicObject[] {order("SO-1", "6000"),
				CreditControlExample.saveOrder(setup, setup.customer2, "SO-2", new BigDecimal("1000"))}, "audit");
		adjustJournal("500");
		corrupt(archive());
		corrupt(other);
		CreditScheme scheme = scheme();

		assertEquals(1, facade.recalculateDetailPreview(scheme, value(scheme, setup.customer2)).size());
		// Only customer1 is rebuilt: 10000 − 6000 + 500 from the adjustment = 4500. The other
		// archive keeps its corrupted 1, and its UPDATE journal is untouched.
		facade.recalculate(scheme, "specified", Collections.singletonList(value(scheme, setup.customer1)));
		assertAmount("4500", balance());
		assertAmount("1", balance(other));
		// The order journal comes back as INIT, while the ADJUST journal survives the rebuild.
		assertEquals("[ADJUST, INIT]", journals(setup.customer1).toString());
		assertEquals("[UPDATE]", journals(setup.customer2).toString());

		// The full run rebuilds customer2 to 5000 − 1000 = 4000. Customer1 ends with the same
		// balance and journals as before, so a second rebuild does not duplicate anything.
		facade.recalculate(scheme, "ALL", null);
		assertAmount("4000", balance(other));
		assertAmount("4500", balance());
		assertEquals("[ADJUST, INIT]", journals(setup.customer1).toString());
		assertEquals("[INIT]", journals(setup.customer2).toString());
	}

	@Test
	void recalculationRowOfSchemeChoosesPlugin() {
		service.reduceBalance(new DynamicObject[] {order("SO-1", "6000"), order("SO-2", "1000")}, "audit");
		// Both orders count by default: 10000 − 6000 − 1000 = 3000.
		assertAmount("3000", facade.recalculatePreview(scheme(), "ALL", null).get(0).getBalance());

		DynamicObject row = setup.scheme.getDynamicObjectCollection("recalentry").addNew();
		row.set("recalentity", CreditControlExample.ORDER);
		row.set("recalplugin", FirstOrderPlugin.class.getName());
		// The row is saved before scheme() is called again, because scheme() reads the scheme
		// through the facade by id rather than using setup.scheme.
		CreditControlExample.save(setup.scheme);
		assertAmount("4000", facade.recalculatePreview(scheme(), "ALL", null).get(0).getBalance());
	}

	/** Recalculation plug-in of the test: only order SO-1. */
	public static class FirstOrderPlugin extends DefaultRecalculatePlugin {
		@Override
		public List<DynamicObject> loadBills() {
			// Keeps only the bills the default plug-in loads whose billno is SO-1. Comparing from
			// the literal side also drops a null billno.
			return super.loadBills().stream().filter(bill -> "SO-1".equals(bill.getString("billno")))
					.collect(Collectors.toList());
		}
	}

	private CreditScheme scheme() {
		return facade.getScheme(setup.scheme.getLong("id"));
	}

	private static DimensionValue value(CreditScheme scheme, DynamicObject customer) {
		// The value is the customer's masterid as a string, the same text the journals store in
		// dimensionvalue.
		DimensionValue value = new DimensionValue(scheme.getDimension());
		value.setValue(String.valueOf(customer.getLong("masterid")));
		return value;
	}

	private static void corrupt(DynamicObject archive) {
		archive.set("balance", BigDecimal.ONE);
		CreditControlExample.save(archive);
	}

	/** Sorted actions of the stored journals of the customer. */
	private static List<String> journals(DynamicObject customer) {
		// Actions are sorted so that the assertions do not depend on query order; toString then
		// gives text such as "[ADJUST, INIT]".
		return QueryServiceHelper.query("ccm_journal", "action", new QFilter[] {new QFilter("dimensionvalue", "=",
				String.valueOf(customer.getLong("masterid")))}).stream().map(row -> row.getString("action")).sorted()
				.collect(Collectors.toList());
	}
}
