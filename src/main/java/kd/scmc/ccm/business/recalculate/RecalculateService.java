/*
 * Recalculates a scheme's credit archives from scratch. recalculate0 loads the archives in range
 * and resets each balance to its quota. It then books the kept adjustment journals, and for each
 * bill strategy it loads bills through the plugin proxy, rebuilds their journals, drops journals
 * outside the range and books the rest. The preview methods stop there, while recalculate also
 * deletes the old journals and saves the new journals and archives in one transaction. A null
 * range means all dimension values.
 */
package kd.scmc.ccm.business.recalculate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.scmc.ccm.business.archives.ArchiveCollection;
import kd.scmc.ccm.business.archives.CreditArchive;
import kd.scmc.ccm.business.core.CreditContext;
import kd.scmc.ccm.business.core.DimensionValue;
import kd.scmc.ccm.business.journal.Journal;
import kd.scmc.ccm.business.journal.JournalGroup;
import kd.scmc.ccm.business.plugin.CreditPluginProxy;
import kd.scmc.ccm.business.scheme.BillStrategy;
import kd.scmc.ccm.business.scheme.CreditScheme;
import kd.scmc.ccm.business.service.CreditServiceFacade;

/**
 * 重算服务（单据触发，动作INIT）：按重算插件加载单据，重新生成流水并从额度开始重新投账
 */
public class RecalculateService {

    /** 维度范围模式：全部 */
    private static final String MODE_ALL = "ALL";

    /**
     * One facade per service instance, shared by loading, booking, deleting and saving.
     */
    private CreditServiceFacade facade = new CreditServiceFacade();

    /**
     * 重算预览，不持久化
     */
    public List<CreditArchive> recalculatePreview(CreditScheme scheme, String dimensionRangeMode,
            List<DimensionValue> dimensionValues) {
        List<JournalGroup> journalGroups = new LinkedList<>();
        // The rebuilt journal groups are filled but discarded; only the archives are returned.
        ArchiveCollection archives =
                recalculate0(scheme, getRange(dimensionRangeMode, dimensionValues), journalGroups);
        return new LinkedList<>(archives.values());
    }

    /**
     * 重算一个维度值的流水明细，不持久化
     */
    public List<Journal> recalculateDetailPreview(CreditScheme scheme, DimensionValue dimensionValue) {
        List<JournalGroup> journalGroups = new LinkedList<>();
        // Limiting the range to this one value makes recalculate0 keep only its journals, so the
        // flattened list is that value's detail.
        recalculate0(scheme, Collections.singletonList(dimensionValue), journalGroups);

        List<Journal> journals = new LinkedList<>();
        for (JournalGroup journalGroup : journalGroups) {
            journals.addAll(journalGroup.getJournals());
        }
        return journals;
    }

    /**
     * 重算并持久化：删除原流水（保留调整流水），保存新流水和档案
     */
    public List<CreditArchive> recalculate(CreditScheme scheme, String dimensionRangeMode,
            List<DimensionValue> dimensionValues) {
        List<DimensionValue> range = getRange(dimensionRangeMode, dimensionValues);
        // Deletion and saving share one transaction, so a failure in saving also undoes the
        // deletion.
        try (TXHandle tx = TX.required()) {
            try {
                List<JournalGroup> journalGroups = new LinkedList<>();
                ArchiveCollection archives = recalculate0(scheme, range, journalGroups);
                // The deletion matches the recalculated range: all journals of the scheme for a
                // null range, otherwise only those of the given values.
                if (range == null) {
                    facade.deleteJournal(scheme);
                } else {
                    facade.deleteJournal(scheme, range);
                }
                facade.saveJournals(journalGroups);
                facade.saveArchives(archives.values());
                return new LinkedList<>(archives.values());
            } catch (RuntimeException e) {
                // Marks the handle for rollback before rethrowing, so closing it does not commit
                // the partial work.
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * "ALL" 返回null（全部维度值），否则返回指定的维度值
     */
    private List<DimensionValue> getRange(String dimensionRangeMode, List<DimensionValue> dimensionValues) {
        // Any other mode, including null, uses the given list; a null list then also means all
        // values.
        return MODE_ALL.equals(dimensionRangeMode) ? null : dimensionValues;
    }

    /**
     * 重算核心：档案重置为额度，先投调整流水，再按各单据策略重建流水并投账
     *
     * @param range 维度值范围，null表示全部
     * @param journalGroups 输出：重建的单据流水组（不含调整流水）
     * @return 重算后的档案
     */
    private ArchiveCollection recalculate0(CreditScheme scheme, List<DimensionValue> range,
            List<JournalGroup> journalGroups) {
        // Archives are loaded for the same range that later filters the journals.
        ArchiveCollection archives = range == null ? facade.loadArchives(scheme, true)
                : facade.loadArchives(scheme, range, true);

        // 档案余额回到额度，占用和释放清零
        for (CreditArchive archive : archives.values()) {
            for (DynamicObject rawArchive : archive.getRawArchives()) {
                rawArchive.set("balance", rawArchive.get("quota"));
                rawArchive.set("reducesum", BigDecimal.ZERO);
                rawArchive.set("increasesum", BigDecimal.ZERO);
            }
            // Both the raw rows and the archive object are reset, so later bookings start from the
            // quota on both.
            archive.setBalance(archive.getQuota());
        }

        // 调整流水不删除，需先投到档案上
        for (JournalGroup adjustGroup : loadAdjustmentJournals(scheme, archives)) {
            facade.updateBalance(adjustGroup, archives, false);
        }

        // Range values are compared as the string from DimensionValue.getValue; while rangeValues
        // is null, no journal is filtered out.
        Set<String> rangeValues = null;
        if (range != null) {
            rangeValues = new HashSet<>(range.size());
            for (DimensionValue value : range) {
                rangeValues.add(value.getValue());
            }
        }

        List<BillStrategy> originalStrategies = scheme.getBillStrategies();
        // The loop runs over a copy because setBillStrategies replaces the scheme's list on each
        // pass; the finally block puts the original list back even when a step fails.
        List<BillStrategy> allStrategies = new ArrayList<>(originalStrategies);
        try {
            for (BillStrategy billStrategy : allStrategies) {
                // 同一业务体可能有多个单据策略，每次只保留当前策略
                scheme.setBillStrategies(getStrategies(allStrategies, billStrategy));

                // A fresh context for each strategy carries that strategy's entity and update
                // operation, with the recalculate action, into the plugin proxy.
                CreditContext context = new CreditContext();
                context.setEntityKey(billStrategy.getEntityKey());
                context.setOperateKey(billStrategy.getUpdateOp());
                context.setCreditAction(CreditContext.ACTION_RECALCULATE);

                CreditPluginProxy pluginProxy = new CreditPluginProxy(scheme, context, facade);
                List<DynamicObject> bills = pluginProxy.loadBills();
                // A strategy whose plugin loads no bills, or builds no groups, contributes
                // nothing.
                if (bills == null || bills.isEmpty()) {
                    continue;
                }
                List<JournalGroup> groups = pluginProxy.buildJournals(bills);
                if (groups == null) {
                    continue;
                }
                for (JournalGroup group : groups) {
                    if (group == null) {
                        continue;
                    }
                    if (rangeValues != null) {
                        final Set<String> values = rangeValues;
                        // Journals outside the range are removed from the group in place. For
                        // example, a range of {A} keeps the A journals and drops the B journals,
                        // and a group left empty is skipped, so it is neither booked nor saved.
                        group.getJournals().removeIf(
                                journal -> journal == null || !values.contains(journal.getDimensionValue().getValue()));
                    }
                    if (group.getJournals().isEmpty()) {
                        continue;
                    }
                    // Groups are booked in strategy order, and only booked groups are returned for
                    // saving.
                    facade.updateBalance(group, archives, false);
                    journalGroups.add(group);
                }
            }
        } finally {
            scheme.setBillStrategies(originalStrategies);
        }
        return archives;
    }

    /**
     * 当前策略 + 其他业务体的策略
     */
    private List<BillStrategy> getStrategies(List<BillStrategy> allStrategies, BillStrategy current) {
        // The current strategy comes first, followed by the strategies of other entities; the
        // other strategies of the same entity are left out. For S1(E1), S2(E1), S3(E2) with
        // current S1, the result is [S1, S3].
        List<BillStrategy> strategies = new ArrayList<>(allStrategies.size());
        strategies.add(current);
        for (BillStrategy strategy : allStrategies) {
            if (!current.getEntityKey().equals(strategy.getEntityKey())) {
                strategies.add(strategy);
            }
        }
        return strategies;
    }

    /**
     * 加载记在这些档案上的调整流水
     */
    private List<JournalGroup> loadAdjustmentJournals(CreditScheme scheme, ArchiveCollection archives) {
        // Collects the id of every raw archive row. When there are none, no query is made and an
        // empty list is returned.
        Set<Long> archiveIds = new HashSet<>(archives.size());
        for (CreditArchive archive : archives.values()) {
            for (DynamicObject rawArchive : archive.getRawArchives()) {
                archiveIds.add(rawArchive.getLong("id"));
            }
        }
        if (archiveIds.isEmpty()) {
            return new LinkedList<>();
        }
        return facade.loadJournals(scheme, archiveIds, "ADJUST");
    }
}
