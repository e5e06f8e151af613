/*
 * Tests the rows that balance updates write to ccm_log_new. Each update writes one INFO row with
 * request, user and bill data, and extra detail only at DEBUG level. Nothing is written when
 * iswritelog is false, and exception text plus operation context is written when an update fails.
 * Rows are read only after ThreadPools.awaitTasks, so rows written by pooled tasks are present.
 */
package kd.scmc.ccm.business.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.scmc.ccm.business.CcmFixture;

class CreditLogTest extends CcmFixture {

	@Test
	void updateWritesOneLogRow() {
		// 6000 is reserved against the seeded archive of 10000.
		service.reduceBalance(new DynamicObject[] {order("SO-1", "6000")}, "audit");
		DynamicObjectCollection rows = logRows();
		assertEquals(1, rows.size());
		DynamicObject row = rows.get(0);
		assertEquals("INFO", row.getString("level"));
		assertEquals("UPDATE", row.getString("source"));
		assertEquals("sm_salorder", row.getString("billtype"));
		assertEquals("audit", row.getString("opkey"));
		assertEquals(RequestContext.get().getTraceId(), row.getString("traceid"));
		assertEquals(RequestContext.get().getCurrUserId(), row.getLong("userid"));
		assertEquals("admin", row.getString("username"));
		// Bill numbers are stored as a JSON array string.
		assertEquals("[\"SO-1\"]", row.getString("billnos"));
		assertTrue(row.getString("result").contains("SO-1"), row.getString("result"));
		// INFO 级别不保留收集的详情
		assertEquals("", row.getString("detail_tag"));
	}

	@Test
	void levelAndSwitchDecideWhatIsWritten() {
		// DEBUG level keeps the collected detail, tagged by theme as "name=".
		setParam("loglevel", "DEBUG");
		service.reduceBalance(new DynamicObject[] {order("SO-1", "6000")}, "audit");
		String tag = logRows().get(0).getString("detail_tag");
		for (String theme : new String[] {CcmLogInfo.CREDITSCHEME, CcmLogInfo.CREDITJOURNAL, CcmLogInfo.ARCHIVE_BEFORE,
				CcmLogInfo.ARCHIVE_AFTER}) {
			assertTrue(tag.contains(theme + "="), tag);
		}
		// The detail includes the example scheme's name.
		assertTrue(tag.contains("Customer amount control"), tag);

		setParam("iswritelog", false);
		service.reduceBalance(new DynamicObject[] {order("SO-2", "1000")}, "audit");
		// With logging switched off the second update adds no row, so the count stays 1.
		assertEquals(1, logRows().size());
	}

	@Test
	void failingUpdateWritesExceptionDetails() {
		DynamicObject order = order("SO-1", "6000");
		service.reduceBalance(new DynamicObject[] {order}, "audit");
		// 另一个请求再次扣减：流水重复，更新失败
		RequestContext.get().setTraceId("another-trace");
		KDBizException e = assertThrows(KDBizException.class,
				() -> service.reduceBalance(new DynamicObject[] {order}, "audit"));
		ThreadPools.awaitTasks(10000);
		DynamicObject row = QueryServiceHelper.queryOne("ccm_log_new", "detail,detail_tag",
				new QFilter[] {new QFilter("traceid", "=", "another-trace")});
		// The detail begins with the exception's toString and includes a stack mentioning
		// CreditService.
		assertTrue(row.getString("detail").startsWith(e.toString()), row.getString("detail"));
		assertTrue(row.getString("detail").contains("CreditService"), row.getString("detail"));
		assertTrue(row.getString("detail_tag").contains("opkey:audit, billnos:[SO-1]"), row.getString("detail_tag"));
		// 10000 − 6000 = 4000: the failed update reduced nothing a second time.
		assertAmount("4000", balance());
	}

	private static DynamicObjectCollection logRows() {
		ThreadPools.awaitTasks(10000);
		return QueryServiceHelper.query("ccm_log_new",
				"level,source,billtype,opkey,traceid,userid,username,billnos,result,detail,detail_tag", null);
	}
}
