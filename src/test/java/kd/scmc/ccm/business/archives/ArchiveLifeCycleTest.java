/*
 * Tests how credit archives are created, dated, chained and activated. The cases covered are
 * automatic creation during a check for a dimension value that has no archive, perpetual and
 * yearly validity, and carrying sums over from an expired archive through relatedid. A further
 * case is ArchiveEffectService switching NOEFFECT rows on. Each test rewrites the example scheme
 * with autoCreate or stores hand-made archives through the private archive helper. It then drives
 * CreditService.check, CreditServiceFacade.loadArchives or the effect service, and reads the rows
 * back from the store.
 */
package kd.scmc.ccm.business.archives;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.ccm.business.CcmFixture;
import kd.scmc.ccm.business.core.DimensionValue;
import kd.scmc.ccm.business.scheme.CreditScheme;
import kd.scmc.ccm.business.service.CreditServiceFacade;
import kd.scmc.ccm.common.util.DateUtils;
import kd.scmc.ccm.example.CreditControlExample;

class ArchiveLifeCycleTest extends CcmFixture {

	private final CreditServiceFacade facade = new CreditServiceFacade();

	@Test
	void checkCreatesPerpetualArchiveForControlledValueWithoutArchive() {
		autoCreate("PERPETUAL");
		// Only the first customer has a seeded archive, so the order of customer2 finds none.
		DynamicObject order = CreditControlExample.saveOrder(setup, setup.customer2, "SO-2", new BigDecimal("100"));
		assertTrue(service.check(new DynamicObject[] {order}, "submit").get(0).isSuccess());
		// Checking the same order a second time must not create a second archive; the length check
		// below proves only one exists.
		service.check(new DynamicObject[] {order}, "submit");

		DynamicObject[] created = archivesOf(setup.customer2);
		assertEquals(1, created.length);
		DynamicObject archive = created[0];
		assertEquals("ISEFFECT", archive.getString("effectstate"));
		assertEquals("normal", archive.getString("archivetype"));
		// The balance equals the default quota of 3000 because submit only checks; the example
		// strategy reduces on audit.
		assertAmount("3000", archive.getBigDecimal("balance"));
		// A new archive that starts a chain relates to itself.
		assertEquals(archive.getLong("id"), archive.getLong("relatedid"));
		Date today = DateUtils.getStartOfDay(new Date());
		assertEquals(today, archive.getDate("begindate"));
		// PERPETUAL validity runs from the start of today to the end of the day 100 years later.
		assertEquals(DateUtils.getEndOfDay(DateUtils.getYearsLaterDate(today, 100)), archive.getDate("enddate"));

		// a value whose controlled role is empty gets none
		CreditScheme scheme = facade.getScheme(setup.scheme.getLong("id"));
		// An empty controlled value yields no archive. The total stays 2: the seeded archive plus
		// the one just created.
		assertTrue(facade.loadArchives(scheme, Collections.singletonList(value(scheme, ""))).isEmpty());
		assertEquals(2, BusinessDataServiceHelper.load("ccm_archive", "id", null).length);

		// the recalculation loader sees a main archive that ended yesterday and creates no second one
		DynamicObject ended = archive(archive);
		// The end date moves to yesterday, so the only main archive of customer2 is no longer
		// current when the loader runs with the recalculation flag.
		ended.set("enddate", days(today, -1));
		CreditControlExample.save(ended);
		facade.loadArchives(scheme, Collections.singletonList(value(scheme,
				String.valueOf(setup.customer2.getLong("masterid")))), true);
		assertEquals(1, archivesOf(setup.customer2).length);
	}

	@Test
	void yearArchiveEndsBeforeLaterArchiveAndTakesOverExpiredSums() {
		autoCreate("YEAR");
		Date today = DateUtils.getStartOfDay(new Date());
		// The archive covered the past year and ended yesterday but is still marked ISEFFECT. It
		// carries increasesum 200 and reducesum 700.
		DynamicObject old = archive(setup.customer2, days(today, -365), days(today, -1), "ISEFFECT", 0L);
		old.set("increasesum", new BigDecimal("200"));
		old.set("reducesum", new BigDecimal("700"));
		CreditControlExample.save(old);
		// A future archive starts in 30 days, not yet in effect, chained to the old one.
		archive(setup.customer2, days(today, 30), days(today, 400), "NOEFFECT", old.getLong("id"));

		// A customer with no archive at all, used to see the unchained case in the same load.
		DynamicObject fresh = CreditControlExample.save(CreditControlExample.newObject("bd_customer", "CUS-03", null));

		CreditScheme scheme = facade.getScheme(setup.scheme.getLong("id"));
		DimensionValue value = value(scheme, String.valueOf(setup.customer2.getLong("masterid")));
		DimensionValue freshValue = value(scheme, String.valueOf(fresh.getLong("masterid")));
		ArchiveCollection archives = facade.loadArchives(scheme, Arrays.asList(value, freshValue));
		// The created archive inherits the old sums: 3000 − 700 + 200 = 2500.
		assertAmount("2500", archives.get(value).getBalance());

		DynamicObject created = archive(archives.get(value).getMainArchive());
		assertEquals(old.getLong("id"), created.getLong("relatedid"));
		assertEquals("ISEFFECT", created.getString("effectstate"));
		assertEquals(today, created.getDate("begindate"));
		// The period ends at the end of day +29, the day before the NOEFFECT archive begins at
		// +30, so the two periods never overlap.
		assertEquals(DateUtils.getEndOfDay(days(today, 29)), created.getDate("enddate"));
		assertAmount("700", created.getBigDecimal("reducesum"));
		DynamicObject own = archive(archives.get(freshValue).getMainArchive());
		assertEquals(own.getLong("id"), own.getLong("relatedid"));
		assertEquals("ISEFFECT", own.getString("effectstate"));
		// Without an earlier archive, the YEAR period is one year from today and relatedid is the
		// archive's own id.
		assertEquals(DateUtils.getEndOfDay(DateUtils.getYearsLaterDate(today, 1)), own.getDate("enddate"));
		// The old archive is expired (the state value is spelled "EXPRIED" in the data) once its
		// successor is created.
		assertEquals("EXPRIED", archive(old).getString("effectstate"));
	}

	@Test
	void effectOnDataSetActivatesNoEffectRows() {
		Date today = DateUtils.getStartOfDay(new Date());
		DynamicObject current = archive(setup.customer2, today, days(today, 10), "ISEFFECT", 0L);
		current.set("increasesum", new BigDecimal("100"));
		current.set("reducesum", new BigDecimal("400"));
		CreditControlExample.save(current);
		// Chained to current, so activating it has to carry current's sums forward.
		DynamicObject next = archive(setup.customer2, days(today, 11), days(today, 300), "NOEFFECT",
				current.getLong("id"));
		DynamicObject alone = archive(setup.customer1, days(today, 11), days(today, 300), "NOEFFECT", 0L);

		// The data set holds every archive row, including the seeded one. Current is expired
		// although its end date is still ten days ahead.
		new ArchiveEffectService().effect(QueryServiceHelper.queryDataSet("test", "ccm_archive", "id,effectstate",
				null, null));
		assertEquals("EXPRIED", archive(current).getString("effectstate"));
		next = archive(next);
		assertEquals("ISEFFECT", next.getString("effectstate"));
		// 3000 − 400 + 100 = 2700, while the quota stays 3000 and reducesum 400 is carried over.
		assertAmount("2700", next.getBigDecimal("balance"));
		assertAmount("3000", next.getBigDecimal("quota"));
		assertAmount("400", next.getBigDecimal("reducesum"));
		alone = archive(alone);
		assertEquals("ISEFFECT", alone.getString("effectstate"));
		// An unchained archive starts fresh at its full quota of 3000.
		assertAmount("3000", alone.getBigDecimal("balance"));
		// The seeded archive was already in effect and stays so.
		assertEquals("ISEFFECT", archive().getString("effectstate"));
	}

	private void autoCreate(String validity) {
		setup.scheme.set("autocreatearchive", true);
		setup.scheme.set("defaultquota", new BigDecimal("3000"));
		setup.scheme.set("validity", validity);
		// Today is passed as the year begin date.
		setup.scheme.set("yearbegindate", new Date());
		CreditControlExample.save(setup.scheme);
	}

	/** An archive of 3000; relatedid 0 means its own id. */
	private DynamicObject archive(DynamicObject customer, Date begin, Date end, String state, long relatedId) {
		// Saved by saveArchive first so it has an id. The dates, state and relatedid are then
		// written and the archive is saved again.
		DynamicObject archive = CreditControlExample.saveArchive(setup, customer, new BigDecimal("3000"));
		archive.set("begindate", begin);
		archive.set("enddate", end);
		archive.set("effectstate", state);
		if (relatedId != 0L) {
			archive.set("relatedid", relatedId);
		}
		return CreditControlExample.save(archive);
	}

	private static DimensionValue value(CreditScheme scheme, String plain) {
		// The plain value is the customer's masterid as a string, the same form stored in the
		// archive's dimensionvalue column.
		DimensionValue value = new DimensionValue(scheme.getDimension());
		value.setValue(plain);
		return value;
	}

	private DynamicObject[] archivesOf(DynamicObject customer) {
		// Matches on dimensionvalue, so this finds every archive of the customer across schemes.
		return BusinessDataServiceHelper.load("ccm_archive", "id", new QFilter[] {
				new QFilter("dimensionvalue", "=", String.valueOf(customer.getLong("masterid")))});
	}

	private static Date days(Date date, int days) {
		// Adds calendar days in the default time zone, keeping the time of day; callers pass
		// start-of-day dates.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(Calendar.DAY_OF_MONTH, days);
		return calendar.getTime();
	}
}
