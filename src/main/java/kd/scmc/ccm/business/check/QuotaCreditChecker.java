/*
 * Checks whether the journals of one bill group fit within the remaining balances of their credit
 * archives, and updates those archives in memory as each journal passes. Journals are taken in
 * order, those without an archive are skipped, and the first one that would overdraw returns a
 * failed result with a localized message; otherwise the result stays successful. The quota type
 * sets the rules: qty and privilegeamt compare the signed amount with the balance, while amount
 * mode also weighs operation direction, bill numbers exempt from checking, and privilege amounts
 * summed from journal records. Because archives change as journals pass, later journals in the
 * group see balances already reduced or raised by earlier ones.
 */
package kd.scmc.ccm.business.check;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.ccm.business.archives.ArchiveCollection;
import kd.scmc.ccm.business.archives.CreditArchive;
import kd.scmc.ccm.business.core.CreditContext;
import kd.scmc.ccm.business.journal.Journal;
import kd.scmc.ccm.business.journal.JournalGroup;
import kd.scmc.ccm.business.scheme.BillStrategy;
import kd.scmc.ccm.business.scheme.CreditScheme;

/**
 * 额度占用校验器
 */
public class QuotaCreditChecker implements CreditChecker {

    private static final Log logger = LogFactory.getLog(QuotaCreditChecker.class);
    private static final String lineSeparator = System.lineSeparator();

    /**
     * Success is assumed at the start and cleared only by the first failing journal; the direction
     * stored on the result is that of the last journal examined.
     */
    @Override
    public CheckResult check(JournalGroup journalGroup, ArchiveCollection archives) {

        CreditScheme scheme = journalGroup.getScheme();
        String quotaType = scheme.getQuotaType().getQuotaType();
        String entityKey = journalGroup.getMainEntityKey();
        long currencyId = scheme.getCurrency();
        // Loaded once for failure messages; when it is missing, messages fall back to 10 decimal
        // places and an empty sign.
        DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache(currencyId, "bd_currency",
            "id,amtprecision,sign");

        CheckResult result = new CheckResult(scheme, entityKey);
        result.setSuccess(true);

        result.setBillno(journalGroup.getBillNo());

        Map<Long, BigDecimal> privilegeAmtMap = new HashMap<>();

        // 金额模式下，从日志表查询出已放账的金额
        if ("amount".equals(quotaType)) {
            // Only amount mode looks up privilege amounts, so in the other modes the map stays
            // empty and the archive balance is used unchanged.
            privilegeAmtMap = calPrivilegeAmt(journalGroup);
        }

        CreditContext context = CreditContext.get();
        Object opKey = context.getOperateKey();

        BillStrategy billStrategy = scheme.getBillStrategy(context.getEntityKey());
        // The reverse flag below is true when the current operation is one of the strategy's
        // configured reverse operations or is unsubmit, unaudit, bizunclose or bizuncancel; &&
        // binds tighter than ||, so a null list only disables the first test.
        List<String> reversOps = billStrategy.getReverseOps();

        // 是否反向：配置的反向操作、撤销提交、反审核、取消关闭、取消作废 作为信控方案的反向操作
        boolean isReverse = reversOps != null && reversOps.contains(opKey) || "unsubmit".equals(opKey)
            || "unaudit".equals(opKey) || "bizunclose".equals(opKey) || "bizuncancel".equals(opKey);

        StringBuilder logStrBuilder = new StringBuilder("quotacredit check begin:");
        logStrBuilder.append(LocalDateTime.now()).append(",isreverse:").append(isReverse).append(lineSeparator);

        for (Journal journal : journalGroup.getJournals()) {

            // 只处理有效档案
            CreditArchive archive = archives.get(journal.getDimensionValue());
            // Journals whose dimension value has no archive in the collection are neither checked
            // nor counted against any balance.
            if (archive == null) {
                continue;
            }

            String direction = journal.getDirection();
            result.setDirection(direction);

            BigDecimal balance = archive.getBalance();

            // 如果亲情额可用，可用额度=剩余额度+亲情额
            if (!privilegeAmtMap.isEmpty()) {
                // Privilege amounts are keyed by bill id, so every journal of the same bill gets
                // the same addition on top of the archive's current balance.
                BigDecimal privilegeAmt = privilegeAmtMap.get(journal.getBillId());
                if (privilegeAmt != null) {
                    // Raises only the local balance; the archive is not changed. The sum is rounded
                    // half up to the currency precision.
                    balance = balance.add(privilegeAmt).setScale(archive.getCurrencyPrecision(), RoundingMode.HALF_UP);
                }
            }

            // Amount is the journal amount as is for REDUCE and negated for any other direction.
            // For example, a balance of 100 and a REDUCE of 150 give 150 > 100, a failure whose
            // message asks for 50 to be collected.
            BigDecimal amount = "REDUCE".equals(direction) ? journal.getAmount() : journal.getAmount().negate();
            String directionMessage = getDirectionStr(direction);

            // 放账额度、数量模式：占用超过余额时校验不通过
            if ("privilegeamt".equals(quotaType) || "qty".equals(quotaType)) {
                // Only the qty and privilegeamt modes use this plain comparison, and it ignores
                // the reverse flag.
                if (amount.compareTo(balance) > 0) {

                    result.setSuccess(false);
                    String schemeName = scheme.getRawScheme().getString("name");
                    if ("privilegeamt".equals(quotaType)) {

                        int precision = currency != null ? currency.getInt("amtprecision") : 10;
                        String sign = currency != null ? currency.getString("sign") : "";

                        BigDecimal displayQuota = balance.setScale(precision, RoundingMode.HALF_UP);
                        BigDecimal displayAmount = journal.getAmount().setScale(precision, RoundingMode.HALF_UP);
                        // The amount to collect is how far the occupation exceeds the available
                        // balance, rounded to the currency precision.
                        BigDecimal receivableAmt = amount.subtract(balance).setScale(precision, RoundingMode.HALF_UP);

                        String message = String.format(
                            ResManager.loadKDString("单据在信控方案“%1$s”中对应的信用额度不足，可用额度为%2$s%3$s，"
                                + "本次%4$s额度为%5$s%6$s，需回款额度为%7$s%8$s。", "QuotaCreditChecker_0",
                                "scmc-ccm-business"),
                            schemeName, sign, displayQuota, directionMessage, sign, displayAmount, sign,
                            receivableAmt);
                        result.setBalance(balance);
                        result.setAmount(journal.getAmount());
                        result.setUnit(currencyId);
                        result.setMessage(message);
                    }
                    if ("qty".equals(quotaType)) {
                        // Quantity messages use the precision of the archive's unit from
                        // bd_measureunits, default to 10 places when the unit is not found, and
                        // show no sign.
                        long unit = archive.getUnit();
                        DynamicObject measureUnit =
                            BusinessDataServiceHelper.loadSingleFromCache(unit, "bd_measureunits");
                        int unitprecision = 10;
                        if (measureUnit != null) {
                            unitprecision = measureUnit.getInt("precision");
                        }

                        BigDecimal displayQuota = archive.getBalance().setScale(unitprecision, RoundingMode.HALF_UP);
                        BigDecimal displayAmount = journal.getAmount().setScale(unitprecision, RoundingMode.HALF_UP);

                        String message = String.format(
                            ResManager.loadKDString("单据在信控方案“%1$s”中对应的信用数量不足，可用数量为%2$s，" + "本次%3$s数量为%4$s。",
                                "QuotaCreditChecker_1", "scmc-ccm-business"),
                            schemeName, displayQuota, directionMessage, displayAmount);
                        result.setBalance(archive.getBalance());
                        result.setAmount(journal.getAmount());
                        result.setUnit(unit);
                        result.setMessage(message);
                    }
                    return result;
                }
                // Reached only when the comparison passed; a direction other than REDUCE or
                // INCREASE leaves the archive unchanged.
                if ("REDUCE".equals(direction)) {
                    archive.reduceBalance(journal.getAmount());
                }
                if ("INCREASE".equals(direction)) {
                    archive.increaseBalance(journal.getAmount());
                }
            }

            // 金额模式：按正向或反向校验并更新余额
            if ("amount".equals(quotaType)) {

                // 忽略校验的单据号集合，包含的单据不做余额校验，但仍更新余额
                Set<String> ignoreCheckBillNos = context.getIgnoreCheckBillNos();

                // A bill in the context's ignore set skips the overdraw test but still moves the
                // archive balance, so later journals see its effect.
                boolean ignoreCheckBill = ignoreCheckBillNos != null && ignoreCheckBillNos.contains(journal.getBillNo());

                BigDecimal newBalance;

                BigDecimal journalAmount = journal.getAmount();

                logStrBuilder.append("ignoreCheckBill:").append(ignoreCheckBill)
                    .append("{checktype:amout,joubillno:").append(journal.getBillNo()).append(",entryid:")
                    .append(journal.getEntryId()).append(",direction:").append(direction).append(",amount:")
                    .append(journalAmount).append("}").append(lineSeparator);

                // 正向占用,校验或扣减余额
                if (!isReverse && "REDUCE".equals(direction) || isReverse && "INCREASE".equals(direction)) {
                    // Forward occupation covers a normal REDUCE and an INCREASE under a reverse
                    // operation; both subtract from the balance, rounded to the archive's currency
                    // precision.
                    newBalance =
                        balance.subtract(journalAmount).setScale(archive.getCurrencyPrecision(), RoundingMode.HALF_UP);
                    // 余额小于0
                    if (!ignoreCheckBill && newBalance.compareTo(BigDecimal.ZERO) < 0
                        && newBalance.compareTo(balance) < 0) {
                        // Fails only when the new balance is negative and lower than the starting
                        // one, so a balance already below zero is not blocked by a zero amount.
                        // For example, 100 minus 150 gives -50, a failure with 50 to collect.
                        this.setCheckResult(result, scheme, "REDUCE", balance, journalAmount, newBalance, currency);
                        return result;
                    }
                    // Only the journal amount is taken from the archive; the privilege addition
                    // never enters the stored balance.
                    archive.reduceBalance(journalAmount);
                } else if ("REDUCE".equals(direction) && isReverse || "INCREASE".equals(direction)) {
                    // 反向占用,校验或累加余额
                    newBalance =
                        balance.add(journalAmount).setScale(archive.getCurrencyPrecision(), RoundingMode.HALF_UP);
                    // 余额小于0
                    if (!ignoreCheckBill && newBalance.compareTo(BigDecimal.ZERO) < 0
                        && newBalance.compareTo(balance) < 0) {
                        // This branch covers a normal INCREASE and a REDUCE under a reverse
                        // operation and adds the amount, so it can fail only when the amount is
                        // negative: a balance of 10 plus -30 gives -20, a failure.
                        this.setCheckResult(result, scheme, "INCREASE", balance, journalAmount, newBalance, currency);
                        return result;
                    }
                    archive.increaseBalance(journalAmount);
                }
            }

        }
        // Reached only when no journal failed, so failing checks return before this log line is
        // written.
        logger.info(logStrBuilder.toString());
        return result;
    }

    /**
     * Marks the result failed and fills it with the scheme currency as unit, the balance before
     * the journal and the journal amount. The amount to collect is the absolute value of the new
     * balance, and all shown figures are rounded to the currency precision.
     */
    private void setCheckResult(CheckResult result, CreditScheme scheme, String msgDirection, BigDecimal balance,
        BigDecimal journalAmount, BigDecimal newBalance, DynamicObject currency) {
        result.setSuccess(false);
        String schemeName = scheme.getRawScheme().getString("name");
        long currencyId = scheme.getCurrency();

        int precision = currency != null ? currency.getInt("amtprecision") : 10;
        String sign = currency != null ? currency.getString("sign") : "";

        BigDecimal displayQuota = balance.setScale(precision, RoundingMode.HALF_UP);
        BigDecimal displayAmount = journalAmount.setScale(precision, RoundingMode.HALF_UP);
        BigDecimal receivableAmt = newBalance.abs().setScale(precision, RoundingMode.HALF_UP);

        String message = String.format(
            ResManager.loadKDString("单据在信控方案“%1$s”中对应的信用额度不足，可用额度为%2$s%3$s，" + "本次%4$s额度为%5$s%6$s，需回款额度为%7$s%8$s。",
                "QuotaCreditChecker_0", "scmc-ccm-business"),
            schemeName, sign, displayQuota, getDirectionStr(msgDirection), sign, displayAmount, sign, receivableAmt);
        result.setBalance(balance);
        result.setAmount(journalAmount);
        result.setUnit(currencyId);
        result.setMessage(message);

    }

    /**
     * REDUCE maps to the occupy wording, and every other direction, null included, maps to the
     * return wording.
     */
    private String getDirectionStr(String direction) {
        return "REDUCE".equals(direction) ? ResManager.loadKDString("占用", "QuotaCreditChecker_2", "scmc-ccm-business")
            : ResManager.loadKDString("返还", "QuotaCreditChecker_3", "scmc-ccm-business");
    }

    /**
     * Sums the amounts of ccm_journal records of quota type privilegeamt per bill id for the
     * group's journals. Bill ids and entity keys are filtered by separate in conditions, so a
     * record matches any listed bill id paired with any listed entity key.
     */
    private Map<Long, BigDecimal> calPrivilegeAmt(JournalGroup journalGroup) {

        Map<Long, BigDecimal> privilegeAmtMap = new HashMap<>();

        Set<Long> billIdSet = journalGroup.getJournals().stream().map(Journal::getBillId).collect(Collectors.toSet());

        Set<String> entityKeySet =
            journalGroup.getJournals().stream().map(Journal::getEntityKey).collect(Collectors.toSet());

        QFilter billIdFilter = new QFilter("billid", "in", billIdSet);
        QFilter entityKeyFilter = new QFilter("entitykey", "in", entityKeySet);
        QFilter quotaTypeFilter = new QFilter("quotatype", "=", "privilegeamt");

        DynamicObjectCollection privilegeJournalInfo =
            QueryServiceHelper.query("ccm_journal", "billid,amount", new QFilter[] {billIdFilter, entityKeyFilter, quotaTypeFilter});

        for (DynamicObject privilegeJournal : privilegeJournalInfo) {
            long billId = privilegeJournal.getLong("billid");
            BigDecimal amount = privilegeJournal.getBigDecimal("amount");

            // Several records for one bill are added together; records of 30 and 20 give 50 for
            // that bill.
            BigDecimal amountSum = privilegeAmtMap.get(billId);

            if (amountSum != null) {
                amount = amountSum.add(amount);
            }

            privilegeAmtMap.put(billId, amount);
        }

        return privilegeAmtMap;
    }

}
