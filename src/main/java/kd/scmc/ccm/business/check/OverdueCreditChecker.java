/*
 * The result starts as a pass and stays one when no strategy has an assigned overdue entity. Each
 * dimension value that has an archive is checked once, and the first value whose overdue figure
 * exceeds the archive balance ends the check with a failed result. That result records the
 * balance, the figure and a localized message.
 */
package kd.scmc.ccm.business.check;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.ccm.business.analysesum.AnalyseSumOverdueBillQueryHelper;
import kd.scmc.ccm.business.archives.ArchiveCollection;
import kd.scmc.ccm.business.archives.CreditArchive;
import kd.scmc.ccm.business.core.CreditContext;
import kd.scmc.ccm.business.core.DimensionValue;
import kd.scmc.ccm.business.journal.Journal;
import kd.scmc.ccm.business.journal.JournalGroup;
import kd.scmc.ccm.business.scheme.BillStrategy;
import kd.scmc.ccm.business.scheme.CreditScheme;
import kd.scmc.ccm.common.util.DateUtils;

/**
 * 逾期校验器，用于逾期天数("days")和逾期金额("overdueamt")方案
 * <p>
 * 流水只用来定位档案；对流水的每个有档案的维度值，用 AnalyseSumOverdueBillQueryHelper 查询单据策略的逾期单据：
 * 逾期天数 = 今天 - 最早计算日期，逾期金额 = 未结金额按汇率折算为方案币别后的合计。
 * 逾期数超过档案余额（额度+临时额度）时校验不通过。
 */
public class OverdueCreditChecker implements CreditChecker {

    @Override
    public CheckResult check(JournalGroup journalGroup, ArchiveCollection archives) {
        CreditScheme scheme = journalGroup.getScheme();
        // Any quota type other than "days" takes the overdue-amount branch.
        boolean isDays = "days".equals(scheme.getQuotaType().getQuotaType());

        CheckResult result = new CheckResult(scheme, journalGroup.getMainEntityKey());
        result.setSuccess(true);
        result.setBillno(journalGroup.getBillNo());

        BillStrategy billStrategy = getOverdueStrategy(scheme);
        // Without a suitable strategy there is nothing to query, so the default pass is returned.
        if (billStrategy == null) {
            return result;
        }
        // Several journals in one group can share a dimension value. This set ensures each value
        // triggers only one query.
        Set<DimensionValue> checked = new HashSet<>();
        for (Journal journal : journalGroup.getJournals()) {
            DimensionValue dimensionValue = journal.getDimensionValue();
            CreditArchive archive = archives.get(dimensionValue);
            // checked.add returns false for a value already seen, so that journal is skipped.
            // Values with no archive are skipped before being recorded.
            if (archive == null || !checked.add(dimensionValue)) {
                continue;
            }
            BigDecimal balance = archive.getBalance();
            BigDecimal figure = isDays ? queryOverdueDays(scheme, billStrategy, dimensionValue)
                : queryOverdueAmount(scheme, billStrategy, dimensionValue);
            // Equal passes: with a balance of 30 days, 30 overdue days pass and 31 fail.
            if (figure.compareTo(balance) <= 0) {
                continue;
            }
            // The first failure returns at once, so later dimension values are not queried.
            result.setSuccess(false);
            result.setDirection("REDUCE");
            result.setBalance(balance);
            result.setAmount(figure);
            String schemeName = scheme.getRawScheme().getString("name");
            if (isDays) {
                result.setUnit(archive.getUnit());
                // stripTrailingZeros turns a balance of 30.00 into "30". The overdue days are
                // printed as they are.
                result.setMessage(String.format(
                    ResManager.loadKDString("单据在信控方案“%1$s”中对应的逾期天数超出信用天数，可用天数为%2$s，当前逾期天数为%3$s。",
                        "OverdueCreditChecker_0", "scmc-ccm-business"),
                    schemeName, balance.stripTrailingZeros().toPlainString(), figure.toPlainString()));
            } else {
                long currencyId = scheme.getCurrency();
                DynamicObject currency =
                    BusinessDataServiceHelper.loadSingleFromCache(currencyId, "bd_currency", "id,amtprecision,sign");
                // If the currency is not found, the amount is formatted to 10 decimals with an
                // empty sign. With precision 2, HALF_UP turns 1234.565 into 1234.57.
                int precision = currency != null ? currency.getInt("amtprecision") : 10;
                String sign = currency != null ? currency.getString("sign") : "";
                result.setUnit(currencyId);
                result.setMessage(String.format(
                    ResManager.loadKDString("单据在信控方案“%1$s”中对应的逾期金额超出信用额度，可用逾期额度为%2$s%3$s，当前逾期金额为%4$s%5$s。",
                        "OverdueCreditChecker_1", "scmc-ccm-business"),
                    schemeName, sign, balance.setScale(precision, RoundingMode.HALF_UP), sign,
                    figure.setScale(precision, RoundingMode.HALF_UP)));
            }
            return result;
        }
        return result;
    }

    /**
     * 当前单据的策略配置了逾期单据实体时用它，否则用方案中第一个配置了逾期单据实体的策略
     */
    private BillStrategy getOverdueStrategy(CreditScheme scheme) {
        CreditContext context = CreditContext.get();
        // Without a CreditContext, the current bill's strategy is not considered and only the
        // scheme's list is searched.
        BillStrategy current = context != null ? scheme.getBillStrategy(context.getEntityKey()) : null;
        if (current != null && !StringUtils.isBlank(current.getAssingEntityKey())) {
            return current;
        }
        List<BillStrategy> strategies = scheme.getBillStrategies();
        if (strategies != null) {
            for (BillStrategy strategy : strategies) {
                if (!StringUtils.isBlank(strategy.getAssingEntityKey())) {
                    return strategy;
                }
            }
        }
        return null;
    }

    /** 逾期天数 = 今天 - 最早计算日期，不大于0时为0 */
    private BigDecimal queryOverdueDays(CreditScheme scheme, BillStrategy billStrategy, DimensionValue dimensionValue) {
        String calculateDate = billStrategy.getCalculateDate();
        // With no calculate-date field configured, the overdue days are 0 and no query runs.
        if (StringUtils.isBlank(calculateDate)) {
            return BigDecimal.ZERO;
        }
        Date earliest = null;
        // try-with-resources closes the DataSet even if reading a row throws.
        try (DataSet bills = queryOverdueBills(scheme, billStrategy, dimensionValue)) {
            for (Row row : bills) {
                Date date = row.getDate(calculateDate);
                // Rows with a null date are ignored. The earliest non-null date is kept.
                if (date != null && (earliest == null || date.before(earliest))) {
                    earliest = date;
                }
            }
        }
        // If no bill was found, or the difference is zero or less, the result is 0.
        int days = earliest == null ? 0 : DateUtils.getDiffDays(earliest, new Date());
        return days > 0 ? new BigDecimal(days) : BigDecimal.ZERO;
    }

    /** 逾期金额 = 未结金额合计，单据币别与方案币别不同时按方案汇率表折算，缺汇率的按0计 */
    private BigDecimal queryOverdueAmount(CreditScheme scheme, BillStrategy billStrategy,
        DimensionValue dimensionValue) {
        String calculateAmt = billStrategy.getCalculateAmt();
        // With no calculate-amount field configured, the amount is 0 and no query runs.
        if (StringUtils.isBlank(calculateAmt)) {
            return BigDecimal.ZERO;
        }
        BigDecimal sum = BigDecimal.ZERO;
        try (DataSet bills = queryOverdueBills(scheme, billStrategy, dimensionValue)) {
            for (Row row : bills) {
                BigDecimal amount = row.getBigDecimal(calculateAmt);
                if (amount == null) {
                    continue;
                }
                Long billCurrency = row.getLong("billcurrency");
                // A null billcurrency is passed as 0L. A bill of 100 at a rate of 7 adds 700; when
                // no rate is found, the bill adds 0.
                BigDecimal rate = scheme.getRate(billCurrency == null ? 0L : billCurrency, new Date());
                amount = rate == null ? BigDecimal.ZERO : amount.multiply(rate);
                sum = sum.add(amount);
            }
        }
        return sum;
    }

    private DataSet queryOverdueBills(CreditScheme scheme, BillStrategy billStrategy, DimensionValue dimensionValue) {
        // Only "id" is requested, plus the columns the helper adds. distinct() merges identical
        // rows, so a bill that repeats with the same values because of entry-level columns is
        // counted once.
        return new AnalyseSumOverdueBillQueryHelper().queryOverdueDayBills(scheme, scheme.getDimension(),
            Collections.singletonList(dimensionValue), billStrategy, Collections.singletonList("id")).distinct();
    }
}
