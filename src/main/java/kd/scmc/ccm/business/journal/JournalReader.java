/*
 * Reads saved ccm_journal rows for one scheme and turns them back into journal groups. The public
 * overloads differ only in the filters they build, and each returns an empty list for empty input
 * without querying. load groups rows by main bill and dimension value text in first-seen order.
 * toJournal restores each line and recomputes the rate and precisions that Journal does not
 * persist. isAmountType is shared with RuleBasedJournalBuilder so both sides agree on which
 * schemes hold currency amounts.
 */
package kd.scmc.ccm.business.journal;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.ccm.business.core.DimensionValue;
import kd.scmc.ccm.business.scheme.CreditScheme;

/**
 * 从 ccm_journal 读取已保存的流水，按主单据+维度值分组
 */
public class JournalReader {

	private static final String SELECTORS = "id,billid,billno,entryid,mainbillid,entitykey,mainentitykey,op,action,"
			+ "direction,quotatype,amount,originalamount,dimensionvalue,archive,traceid";

	/**
	 * 加载生效非重算和流失的流水：单据（主单）在该方案下已保存的流水
	 */
	public List<JournalGroup> loadJournals(CreditScheme scheme, String entityKey, Set<Long> billIds) {
		// Returning early on null or empty ids means no query runs at all.
		if (billIds == null || billIds.isEmpty()) {
			return new ArrayList<>(0);
		}
		return load(scheme, billFilters(scheme, entityKey, billIds, null));
	}

	/**
	 * 加载生效非重算和流失的流水：单据在指定操作上生成的流水
	 */
	public List<JournalGroup> loadJournals(CreditScheme scheme, String entityKey, String op, Set<Long> billIds) {
		if (billIds == null || billIds.isEmpty()) {
			return new ArrayList<>(0);
		}
		return load(scheme, billFilters(scheme, entityKey, billIds, new QFilter("op", "=", op)));
	}

	/**
	 * 加载生效非重算和流失的流水：单据在一组（更新）操作上生成的流水
	 */
	public List<JournalGroup> loadJournals(CreditScheme scheme, String entityKey, Set<String> upOpSet,
			Set<Long> billIds) {
		// An empty or null operation set also returns empty instead of loading lines from every
		// operation.
		if (billIds == null || billIds.isEmpty() || upOpSet == null || upOpSet.isEmpty()) {
			return new ArrayList<>(0);
		}
		return load(scheme, billFilters(scheme, entityKey, billIds, new QFilter("op", "in", upOpSet)));
	}

	/**
	 * 按档案和动作（如期初调整 ADJUST）查询流水
	 */
	public List<JournalGroup> loadJournals(CreditScheme scheme, Set<Long> archiveIds, String action) {
		if (archiveIds == null || archiveIds.isEmpty()) {
			return new ArrayList<>(0);
		}
		// Filters by archive instead of by main bill, so the groups can span any bills posted to
		// those archives.
		QFilter[] filters = new QFilter[] { new QFilter("scheme", "=", scheme.getId()),
				new QFilter("archive", "in", archiveIds), new QFilter("action", "=", action) };
		return load(scheme, filters);
	}

	private QFilter[] billFilters(CreditScheme scheme, String entityKey, Collection<Long> billIds, QFilter opFilter) {
		List<QFilter> filters = new ArrayList<>(4);
		filters.add(new QFilter("scheme", "=", scheme.getId()));
		filters.add(new QFilter("mainentitykey", "=", entityKey));
		// This matches on the main bill rather than the bill, so lines written for source bills
		// under this main bill are included too.
		filters.add(new QFilter("mainbillid", "in", billIds));
		if (opFilter != null) {
			filters.add(opFilter);
		}
		return filters.toArray(new QFilter[0]);
	}

	private List<JournalGroup> load(CreditScheme scheme, QFilter[] filters) {
		DynamicObjectCollection rows = QueryServiceHelper.query(Journal.ENTITY_KEY, SELECTORS, filters);
		// 分组单号取主单自身流水的单号（源单流水记录的是源单单号）
		Map<Long, String> mainBillNos = new HashMap<>();
		for (DynamicObject row : rows) {
			// A row whose billid equals its mainbillid belongs to the main bill itself. If several
			// such rows exist, the last one read sets the number.
			if (row.getLong("billid") == row.getLong("mainbillid")) {
				mainBillNos.put(row.getLong("mainbillid"), row.getString("billno"));
			}
		}
		Map<String, JournalGroup> groups = new LinkedHashMap<>();
		// 同一次加载中相同的维度值字符串共用一个维度值对象
		Map<String, DimensionValue> dimensionValues = new HashMap<>();
		boolean amountType = isAmountType(scheme);
		for (DynamicObject row : rows) {
			String value = row.getString("dimensionvalue");
			// Lines that share the same text reuse one DimensionValue object. A null text is
			// cached under the null key and given an empty value.
			DimensionValue dimensionValue = dimensionValues.get(value);
			if (dimensionValue == null) {
				dimensionValue = new DimensionValue(scheme.getDimension());
				dimensionValue.setValue(value == null ? "" : value);
				dimensionValues.put(value, dimensionValue);
			}
			Journal journal = toJournal(scheme, dimensionValue, row, amountType);

			// The key uses the raw text, so a null value gives a key such as 123|null, which stays
			// separate from a row whose value is empty (123|).
			String groupKey = journal.getMainBillId() + "|" + value;
			JournalGroup group = groups.get(groupKey);
			if (group == null) {
				// Falls back to the first line's own number when no row of the main bill itself
				// was loaded.
				String billNo = mainBillNos.getOrDefault(journal.getMainBillId(), journal.getBillNo());
				group = new JournalGroup(scheme, journal.getMainEntityKey(), journal.getMainBillId(), billNo);
				groups.put(groupKey, group);
			}
			group.getJournals().add(journal);
		}
		// The LinkedHashMap keeps groups in the order their first row came back from the query.
		return new ArrayList<>(groups.values());
	}

	private Journal toJournal(CreditScheme scheme, DimensionValue dimensionValue, DynamicObject row,
			boolean amountType) {
		Journal journal = new Journal(scheme, dimensionValue);
		journal.setJournalId(row.getLong("id"));
		journal.setBillId(row.getLong("billid"));
		journal.setBillNo(row.getString("billno"));
		journal.setEntryId(row.getLong("entryid"));
		journal.setMainBillId(row.getLong("mainbillid"));
		journal.setEntityKey(row.getString("entitykey"));
		journal.setMainEntityKey(row.getString("mainentitykey"));
		journal.setOp(row.getString("op"));
		journal.setAction(row.getString("action"));
		journal.setDirection(row.getString("direction"));
		journal.setQuotaType(row.getString("quotatype"));
		journal.setArchiveId(row.getLong("archive"));
		journal.setTraceId(row.getString("traceid"));

		// Missing amounts are read as zero, so scale and signum below never see null.
		BigDecimal amount = nvl(row.getBigDecimal("amount"));
		BigDecimal originalAmount = nvl(row.getBigDecimal("originalamount"));
		journal.setAmount(amount);
		journal.setOriginalAmount(originalAmount);
		// 保存的金额已按精度舍入，重新投账时沿用其精度
		journal.setUnitPrecision(amountType ? scheme.getCurrencyPrecision() : amount.scale());
		journal.setOriginalUnitPrecision(originalAmount.scale());
		// The rate is rebuilt from the two stored amounts to 10 places, for example 653.64 /
		// 100.56 = 6.5000000000. When originalAmount is zero, the default rate of one stays.
		if (originalAmount.signum() != 0) {
			journal.setConversionRate(amount.divide(originalAmount, 10, RoundingMode.HALF_UP));
		}
		return journal;
	}

	private static BigDecimal nvl(BigDecimal value) {
		return value == null ? BigDecimal.ZERO : value;
	}

	static boolean isAmountType(CreditScheme scheme) {
		String quotaType = scheme.getQuotaType().getQuotaType();
		// Both amount and privilegeamt quotas count as currency amounts; every other quota type
		// does not.
		return "amount".equals(quotaType) || "privilegeamt".equals(quotaType);
	}
}
