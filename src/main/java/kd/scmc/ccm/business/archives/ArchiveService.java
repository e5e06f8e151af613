/*
 * Applies each journal of a group to the credit archive of its dimension value. Each applied
 * journal changes both the in-memory archive balance and the main archive record's balance and
 * running sums. A REDUCE journal lowers the balance and raises reducesum, any other direction
 * raises the balance and increasesum, and isReverse swaps each sign to undo an earlier posting.
 * Null journals and journals without a matching archive are skipped. Nothing is saved here, the
 * result is always a successful CheckResult, and every step is traced into one info log entry
 * written at the end.
 */
package kd.scmc.ccm.business.archives;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scmc.ccm.business.check.CheckResult;
import kd.scmc.ccm.business.core.Direction;
import kd.scmc.ccm.business.journal.Journal;
import kd.scmc.ccm.business.journal.JournalGroup;

public class ArchiveService {

    private static final Log logger = LogFactory.getLog(ArchiveService.class);
    /**
     * Uses the platform's line separator, so the line breaks in the trace depend on the host.
     */
    private static final String lineSeparator = System.lineSeparator();

    /** 更新档案余额，暂时修改main档案 */
    public CheckResult updateBalance(JournalGroup journalGroup, ArchiveCollection archives, boolean isReverse) {
        // All trace text is buffered and logged once, so one call's trace stays together in the
        // log.
        StringBuilder logStrBuilder =  new StringBuilder("ArchiveService.updateBalance ");

        // The start time feeds the costtime reported in milliseconds at the end.
        long begintime = System.currentTimeMillis();
        logStrBuilder.append("begin:").append(LocalDateTime.now()).append(lineSeparator);
        logStrBuilder.append("1.isReverse:").append(isReverse).append(lineSeparator);

        // 逐分录操作，累加在档案上
        logStrBuilder.append("2.loop journalGrp begin:").append(lineSeparator);
        for (final Journal journal : journalGroup.getJournals()) {

            // A null journal is noted in the trace and skipped rather than failing the group.
            if(journal==null){
                logStrBuilder.append("   journal is null!").append(lineSeparator);
                continue;
            }
            logStrBuilder.append("  journal is: billno:").append(journal.getBillNo())
                .append(" action:").append(journal.getAction())
                .append(" direction:").append(journal.getDirection())
                .append(" op:").append(journal.getOp())
                .append(" amount:").append(journal.getAmount())
                .append(lineSeparator);

            // A journal whose dimension value has no archive gets only its trace line, and its
            // archive id is left unset.
            final CreditArchive archive = archives.get(journal.getDimensionValue());
            if (archive != null) {
                // Amounts are rounded half up to the unit precision.
                int precision = journal.getUnitPrecision();
                final DynamicObject mainArchive = archive.getMainArchive();
                // The journal records which main archive record it changed.
                journal.setArchiveId(mainArchive.getLong("id"));

                // old 余额、占用额度、已使用额度
                BigDecimal balance = mainArchive.getBigDecimal("balance");
                // The old values are read once before any change, and each new value is computed
                // from them.
                BigDecimal reduceSum = mainArchive.getBigDecimal("reducesum");
                BigDecimal increaseSum = mainArchive.getBigDecimal("increasesum");
                logStrBuilder.append("  archiveid:").append(archive.getId())
                    .append(" mainArchiveid:").append(mainArchive.getLong("id"))
                    .append(" mainArc.oldbalance:").append(balance)
                    .append(" oldreducesum:").append(reduceSum)
                    .append(" oldincreasesum:").append(increaseSum)
                    .append(lineSeparator);

                // Direction is compared by enum name, so any other value, null included, takes the
                // increase branch.
                if (Objects.equals(journal.getDirection(), Direction.REDUCE.name())) {
                    // 占用额度处理
                    logStrBuilder.append("  direction:").append(Direction.REDUCE.name())
                        .append(" isreverse:");
                    if (isReverse) {// 反确认动作时，操作与占用相反
                        logStrBuilder.append("true. archive.newbalance = archive.getBalance(old) ")
                            .append(archive.getBalance())
                            .append(" +journal.amount ")
                            .append(journal.getAmount());
                        // Example of reversing a reduce at precision 2: balance 100.00, reducesum
                        // 30.00 and amount 12.345 give balance 112.35 and reducesum 17.66,
                        // restoring what the original reduce took.
                        archive.increaseBalance(journal.getAmount().setScale(precision, BigDecimal.ROUND_HALF_UP));
                        mainArchive.set("balance", balance.add(journal.getAmount()).setScale(precision, BigDecimal.ROUND_HALF_UP));
                        mainArchive.set("reducesum",
                                reduceSum.subtract(journal.getAmount()).setScale(precision, BigDecimal.ROUND_HALF_UP));
                    } else {
                        logStrBuilder.append("false. archive.newbalance = archive.getBalance(old) ")
                            .append(archive.getBalance())
                            .append(" -journal.amount ")
                            .append(journal.getAmount());
                        // Normal reduce: balance 100.00 and amount 40 give balance 60.00, and
                        // reducesum grows by 40.
                        archive.reduceBalance(journal.getAmount().setScale(precision, BigDecimal.ROUND_HALF_UP));
                        mainArchive.set("balance", balance.subtract(journal.getAmount()).setScale(precision, BigDecimal.ROUND_HALF_UP));
                        mainArchive.set("reducesum",
                                reduceSum.add(journal.getAmount()).setScale(precision, BigDecimal.ROUND_HALF_UP));
                    }
                    // The trace shows the CreditArchive balance after the change, next to the main
                    // record's new values.
                    logStrBuilder.append(" = ").append(archive.getBalance()).append(lineSeparator);
                    logStrBuilder.append("mainArchive.newbalance:")
                        .append(mainArchive.getBigDecimal("balance"))
                        .append(" ,newreducesum:")
                        .append(mainArchive.getBigDecimal("reducesum"))
                        .append(" ,mainArchive.increasesum(notcal):")
                        .append(mainArchive.getBigDecimal("increasesum"))
                        .append(lineSeparator);

                } else {
                    logStrBuilder.append("  direction:").append(Direction.INCREASE.name())
                        .append(" isreverse:");
                    // 已使用额度处理
                    if (isReverse) {// 反确认动作时，操作与消费相反
                        logStrBuilder.append("true. archive.newbalance = archive.getBalance(old) ")
                            .append(archive.getBalance())
                            .append(" -journal.amount ")
                            .append(journal.getAmount());
                        // Reversing an increase lowers the balance and increasesum by the amount,
                        // for example 100.00 and 25 give 75.00.
                        archive.reduceBalance(journal.getAmount().setScale(precision, BigDecimal.ROUND_HALF_UP));
                        mainArchive.set("balance", balance.subtract(journal.getAmount()).setScale(precision, BigDecimal.ROUND_HALF_UP));
                        mainArchive.set("increasesum",
                                increaseSum.subtract(journal.getAmount()).setScale(precision, BigDecimal.ROUND_HALF_UP));
                    } else {
                        logStrBuilder.append("false. archive.newbalance = archive.getBalance(old) ")
                            .append(archive.getBalance())
                            .append(" +journal.amount ")
                            .append(journal.getAmount());
                        // Normal increase: balance 100.00 and amount 25 give 125.00, and
                        // increasesum grows by 25.
                        archive.increaseBalance(journal.getAmount().setScale(precision, BigDecimal.ROUND_HALF_UP));
                        mainArchive.set("balance", balance.add(journal.getAmount()).setScale(precision, BigDecimal.ROUND_HALF_UP));
                        mainArchive.set("increasesum",
                                increaseSum.add(journal.getAmount()).setScale(precision, BigDecimal.ROUND_HALF_UP));
                    }
                    logStrBuilder.append(" = ").append(archive.getBalance()).append(lineSeparator);
                    logStrBuilder.append("mainArchive.newbalance:")
                        .append(mainArchive.getBigDecimal("balance"))
                        .append(" ,newincreasesum:")
                        .append(mainArchive.getBigDecimal("increasesum"))
                        .append(" ,mainArchive.reducesum(notcal):")
                        .append(mainArchive.getBigDecimal("reducesum"))
                        .append(lineSeparator);
                }
            }
        }

        // No limit is checked in this method, so success is reported whatever the resulting
        // balances are.
        CheckResult checkResult = new CheckResult();
        checkResult.setSuccess(true);
        checkResult.setBillno(journalGroup.getBillNo());

        logStrBuilder.append("ArchiveService.updateBalance Success:true. JourGrp.billno:")
            .append(journalGroup.getBillNo());
        long endtime =  System.currentTimeMillis();
        logStrBuilder.append(". end :")
            .append(LocalDateTime.now())
            .append(".  costtime:")
            .append(endtime-begintime)
            .append("ms")
            .append(lineSeparator);

        // One info entry per call, holding the whole trace built above.
        logger.info(logStrBuilder.toString());

        return checkResult;
    }

}
