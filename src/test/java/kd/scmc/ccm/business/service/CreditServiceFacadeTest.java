/*
 * Tests the single steps of CreditServiceFacade that a service call chains together. It reads
 * schemes and config, builds journal groups from bills under a CreditContext set on the thread,
 * loads archives for the groups' dimension values, and checks. It then updates balances in memory,
 * saves journals and archives, and finally loads and deletes journals by bill, op, archive or
 * scheme. It also shows that a journal is stored only when booked to an archive, that ADJUST
 * journals survive scheme-wide deletes, and that debug mode turns every save and delete into a
 * no-op.
 */
package kd.scmc.ccm.business.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.ccm.business.CcmFixture;
import kd.scmc.ccm.business.archives.ArchiveCollection;
import kd.scmc.ccm.business.check.CheckResult;
import kd.scmc.ccm.business.core.CreditContext;
import kd.scmc.ccm.business.core.DimensionValue;
import kd.scmc.ccm.business.journal.JournalGroup;
import kd.scmc.ccm.business.monitor.Monitor;
import kd.scmc.ccm.business.scheme.CreditScheme;
import kd.scmc.ccm.common.util.DateUtils;
import kd.scmc.ccm.example.CreditControlExample;

class CreditServiceFacadeTest extends CcmFixture {

	private final CreditServiceFacade facade = new CreditServiceFacade();

	@Test
	void facadeReadsBuildsPostsAndLoadsJournalsAndArchives() {
		long schemeId = setup.scheme.getLong("id");
		assertEquals(schemeId, facade.getSchemes(setup.org.getLong("id")).get(0).getId());
		assertEquals(1, facade.getSchemes(Collections.singleton(schemeId)).size());
		// An unknown scheme id gives null rather than throwing.
		assertNull(facade.getScheme(-1L));
		assertEquals("sm_salorder", facade.getConfig("sm_salorder").getEntityKey());
		CreditScheme scheme = facade.getScheme(schemeId);

		DynamicObject order = order("SO-1", "6000");
		// One group per bill, each holding that bill's journals.
		List<JournalGroup> groups = build(scheme, order);
		assertEquals(1, groups.size());
		List<DimensionValue> values = values(groups);
		ArchiveCollection archives = facade.loadArchives(scheme, values);
		List<CheckResult> checked = facade.check(scheme, groups, archives);
		assertTrue(checked.get(0).isSuccess());
		assertTrue(facade.updateBalance(groups.get(0), archives, false).isSuccess());
		facade.saveJournals(groups);
		facade.saveArchives(archives.values());
		// After both saves, the stored balance reads 10000 − 6000 = 4000.
		assertAmount("4000", balance());

		Set<Long> ids = Collections.singleton(order.getLong("id"));
		assertEquals(1, facade.loadJournals(scheme, "sm_salorder", ids).size());
		assertEquals(1, facade.loadJournals(scheme, "sm_salorder", "audit", ids).size());
		// The journal was built under the audit op, so asking for submit finds nothing.
		assertEquals(0, facade.loadJournals(scheme, "sm_salorder", "submit", ids).size());
		assertEquals(1, facade.loadJournals(scheme, "sm_salorder", Collections.singleton("audit"), ids).size());
		// The same journal is found by archive id and its UPDATE action.
		assertEquals(1, facade.loadJournals(scheme, Collections.singleton(setup.archive.getLong("id")), "UPDATE").size());
		// an archive whose end date is today at midnight is valid all day
		DynamicObject endingToday = archive();
		endingToday.set("enddate", DateUtils.getStartOfDay(new Date()));
		CreditControlExample.save(endingToday);
		// Each loadArchives overload still finds the archive ending today.
		assertEquals(1, facade.loadArchives(scheme).size());
		assertEquals(1, facade.loadArchives(scheme, true).size());
		assertEquals(1, facade.loadArchives(scheme, values, true).size());

		facade.deleteJournals(facade.loadJournals(scheme, "sm_salorder", ids));
		// Deleting the loaded groups removes the only journal stored.
		assertEquals(0, journals().size());
	}

	@Test
	void journalsAreSavedOnlyWhenBookedAndAdjustmentsSurviveDeletes() {
		CreditScheme scheme = facade.getScheme(setup.scheme.getLong("id"));
		// SO-2 is for customer2, who has no archive in this test.
		List<JournalGroup> groups = build(scheme, order("SO-1", "100"),
				CreditControlExample.saveOrder(setup, setup.customer2, "SO-2", new BigDecimal("200")));
		ArchiveCollection archives = facade.loadArchives(scheme, values(groups));
		for (JournalGroup group : groups) {
			facade.updateBalance(group, archives, false);
		}
		facade.saveJournals(groups);
		// Only SO-1's journal is stored; SO-2's, booked to no archive, is not.
		assertEquals(1, journals().size());
		assertEquals("SO-1", journals().get(0).getString("billno"));

		// Setting an archive id of −1 on SO-2's journal still does not get it stored, while SO-1
		// is saved a second time as ADJUST.
		groups.get(1).getJournals().get(0).setArchiveId(-1L);
		groups.get(0).getJournals().get(0).setAction("ADJUST");
		facade.saveJournals(groups);
		// Deleting by customer2's value leaves both SO-1 rows.
		facade.deleteJournal(scheme, values(groups.subList(1, 2)));
		assertEquals(Arrays.asList("SO-1", "SO-1"), billNos());
		// The scheme-wide delete removes the UPDATE row but keeps the ADJUST row.
		facade.deleteJournal(scheme);
		assertEquals(Collections.singletonList("SO-1"), billNos());
		assertEquals("ADJUST", journals().get(0).getString("action"));
	}

	@Test
	void debugModeSkipsSavesAndDeletes() {
		DynamicObject order = order("SO-1", "6000");
		service.reduceBalance(new DynamicObject[] {order}, "audit");
		CreditScheme scheme = facade.getScheme(setup.scheme.getLong("id"));
		List<JournalGroup> saved = facade.loadJournals(scheme, "sm_salorder", Collections.singleton(order.getLong("id")));
		List<JournalGroup> built = build(scheme, order("SO-2", "1000"));
		ArchiveCollection archives = facade.loadArchives(scheme, values(built));
		facade.updateBalance(built.get(0), archives, false);

		// Every save and delete call between the two switches must leave the store untouched.
		Monitor.setDebugMode(true);
		facade.saveJournals(built);
		facade.saveArchives(archives.values());
		facade.deleteJournals(saved);
		facade.deleteJournal(scheme, values(saved));
		facade.deleteJournal(scheme);
		Monitor.setDebugMode(false);
		// SO-2 was not saved and SO-1 was not deleted; the balance still only carries SO-1's 6000.
		assertEquals(Collections.singletonList("SO-1"), billNos());
		assertAmount("4000", balance());
	}

	private List<JournalGroup> build(CreditScheme scheme, DynamicObject... orders) {
		CreditContext context = new CreditContext();
		context.setEntityKey("sm_salorder");
		context.setOperateKey("audit");
		context.setCreditAction("UPDATE");
		// buildJournals is given the context, and the context is also set on the thread before the
		// call.
		CreditContext.set(context);
		return facade.buildJournals(scheme, context, Arrays.asList(orders));
	}

	private static List<DimensionValue> values(List<JournalGroup> groups) {
		List<DimensionValue> values = new ArrayList<>();
		for (JournalGroup group : groups) {
			// Only the first journal of each group is read; each order here has one row.
			values.add(group.getJournals().get(0).getDimensionValue());
		}
		return values;
	}

	private static List<DynamicObject> journals() {
		// The query has no filter and returns every stored journal.
		return QueryServiceHelper.query("ccm_journal", "billno,action", new QFilter[0]);
	}

	private static List<String> billNos() {
		List<String> billNos = new ArrayList<>();
		for (DynamicObject journal : journals()) {
			billNos.add(journal.getString("billno"));
		}
		// Sorted so that the assertions do not depend on query order.
		Collections.sort(billNos);
		return billNos;
	}
}
