// Stand-in for the host platform's class kd.bos.servicehelper.basedata.BaseDataServiceHelper, written from this project's callers.
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MemoryStore;
import kd.bos.orm.query.QFilter;

/**
 * 基础资料服务：汇率。汇率存为实体 bd_exrate 的行：exratetable（汇率表）、orgcur（原币）、cur（目标币）、
 * excval（汇率）、effectdate（生效日期）。
 */
public class BaseDataServiceHelper {

	/** 汇率表中原币到目标币在该日已生效的最新汇率；没有时返回 null。 */
	public static BigDecimal getExchangeRate(long rateTableId, long srcCurrencyId, long targetCurrencyId, Date date) {
		QFilter filter = new QFilter("exratetable", "=", rateTableId);
		filter.and("orgcur", "=", srcCurrencyId).and("cur", "=", targetCurrencyId).and("effectdate", "<=", date);
		DynamicObjectCollection rates = MemoryStore.query("bd_exrate", "excval", new QFilter[] { filter }, "effectdate desc");
		return rates.isEmpty() ? null : rates.get(0).getBigDecimal("excval");
	}
}
