/*
 * Serves as the single entry point through which callers read credit schemes and entity configs,
 * turn bills into journal groups, check those groups against credit archives, update archive
 * balances, persist or delete journals and archives, and run recalculations. Every public method
 * opens an audit scope named "ccm.*" in try-with-resources, so the scope closes on normal return,
 * on an early return and on an exception. The build, check and load methods also record their
 * results on the Monitor debug detail of the scheme. The delete and save methods return early in
 * debug mode, so nothing is written. Journals reach the database only once their archive id is
 * non-zero.
 */
package kd.scmc.ccm.business.service;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.audit.Auditable;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.ccm.business.archives.ArchiveCollection;
import kd.scmc.ccm.business.archives.ArchiveLoader;
import kd.scmc.ccm.business.archives.ArchiveService;
import kd.scmc.ccm.business.archives.CreditArchive;
import kd.scmc.ccm.business.check.CheckResult;
import kd.scmc.ccm.business.check.CreditChecker;
import kd.scmc.ccm.business.core.CreditContext;
import kd.scmc.ccm.business.core.DimensionValue;
import kd.scmc.ccm.business.factory.ArchiveLoaderFactory;
import kd.scmc.ccm.business.factory.CreditCheckerFactory;
import kd.scmc.ccm.business.journal.Journal;
import kd.scmc.ccm.business.journal.JournalBuilder;
import kd.scmc.ccm.business.journal.JournalGroup;
import kd.scmc.ccm.business.journal.JournalReader;
import kd.scmc.ccm.business.journal.OverdueDayJournalBuilder;
import kd.scmc.ccm.business.journal.RuleBasedJournalBuilder;
import kd.scmc.ccm.business.monitor.Monitor;
import kd.scmc.ccm.business.recalculate.RecalculateService;
import kd.scmc.ccm.business.recalculatenew.RecalculateNewService;
import kd.scmc.ccm.business.scheme.CreditScheme;
import kd.scmc.ccm.business.scheme.SchemeReader;
import kd.scmc.ccm.business.setting.EntityConfig;
import kd.scmc.ccm.business.setting.EntityConfigReader;
import kd.scmc.ccm.common.apm.Audit;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 外部调用信用服务的入口<br>
 * 信用服务包括信用方案、流水、账户（档案）数据管理等
 */
@SdkDeprecated
public class CreditServiceFacade {

    /**
     * Shared logger for the build, delete, save and archive-persist methods; each of these logs
     * sizes and per-item details before it writes to the database.
     */
    private static final Log logger = LogFactory.getLog(CreditServiceFacade.class);
    /**
     * Platform line separator, used to break the long concatenated log strings in deleteJournals
     * and saveJournals into one entry per group or journal.
     */
    private static final String lineSeparator = System.lineSeparator();

    /**
     * 获取该组织对应的信用方案<br>
     * 使用该接口返回的信用方案集合构造业务单据的信用流水<br>
     * 使用信用方案包含的维度值构造信用档案全局唯一ID<br>
     * 使用信用方案包含的控制参数控制信用方案的具体行为<br>
     *
     * @param orgId
     *            组织编码
     * @return List&lt;CreditScheme&gt; 当前组织的信用方案集合
     */
    public List<CreditScheme> getSchemes(long orgId) {
        // Records the organisation id on the Monitor debug info before reading, so a debug session
        // can show which organisation the schemes were requested for.
        try (Auditable audit = Audit.audit("ccm.getSchemes")) {
            Monitor.getDebugInfo().addOrgId(orgId);
            return new SchemeReader().getSchemes(orgId);
        }
    }

    /**
     * 获取该信用方案id对应的信用方案<br>
     *
     * @param schemeId
     *            信用方案id
     * @return CreditScheme 信用方案id对应的信用方案
     */
    public CreditScheme getScheme(long schemeId) {
        // Audit name differs from the list overload, so single-id lookups can be told apart in
        // audit records.
        try (Auditable audit = Audit.audit("ccm.getSchemebyId")) {
            return new SchemeReader().getScheme(schemeId);
        }
    }

    /**
     * 根据信用方案ID，获取信用方案
     *
     * @param schemeIds
     *            信用方案ID
     * @return List &lt;CreditScheme&gt; 信用方案集合
     */
    public List<CreditScheme> getSchemes(Set<Long> schemeIds) {
        // Delegates the whole id set to one SchemeReader call rather than looping over getScheme,
        // so the ids are resolved in one read.
        try (Auditable audit = Audit.audit("ccm.getSchemesbyIds")) {
            return new SchemeReader().getSchemes(schemeIds);
        }
    }

    /**
     * 获取业务体的信用配置，在使用时，可根据业务体的参数设置，构造一些上下文参数<br>
     * 详见CreditContext类的备注
     *
     * @param entityKey
     *            业务体标识
     * @return EntityConfig 业务体的信用配置
     */
    public EntityConfig getConfig(String entityKey) {
        // Reads the entity's credit configuration fresh on each call; no reader or result is kept
        // on the facade.
        try (Auditable audit = Audit.audit("ccm.getConfig")) {
            return new EntityConfigReader().readConfig(entityKey);
        }
    }

    /**
     * 构造交易流水，传入待构造信用流水的信用方案、信用参数上下文、单据集合<br>
     * 返回的信用流水集合中，以一个单据+一个维度值为一个流水分组，一个分组适用于多个流水行<br>
     *
     * @param scheme
     *            信用方案
     * @param context
     *            信用参数上下文
     * @param bills
     *            单据
     * @return List &lt;JournalGroup&gt; 交易流水集合
     */
    public List<JournalGroup> buildJournals(CreditScheme scheme, CreditContext context, List<DynamicObject> bills) {
        try (Auditable audit = Audit.audit("ccm.buildJournals")) {
            // The start time is captured once and logged as a Date, giving a timestamp for the
            // beginning of the build in the info log.
            long beginbuildjournaltime = System.currentTimeMillis();
            logger.info("信用 buildJournals begin： " + new Date(beginbuildjournaltime));
            // The builder depends only on the scheme's quota type string: "days" or "overdueamt"
            // selects OverdueDayJournalBuilder, and any other value selects
            // RuleBasedJournalBuilder. The quota type string must be non-null, because equals is
            // called on it directly.
            boolean isOverduDay = scheme.getQuotaType().getQuotaType().equals("days")
                    || scheme.getQuotaType().getQuotaType().equals("overdueamt");
            JournalBuilder journalBuilder = isOverduDay ? new OverdueDayJournalBuilder(scheme, context) : new RuleBasedJournalBuilder(scheme, context);
            // The chosen builder receives the whole bill list at once and returns the grouped
            // journals.
            List<JournalGroup> journals = journalBuilder.buildJournals(bills);
            // Replaces the scheme's debug journal groups with the freshly built ones, so a later
            // load for the same scheme overwrites this entry.
            Monitor.getDebugDetail(scheme).setJournalGroups(journals);
            return journals;
        }
    }

    /**
     * 根据传入的信用流水与相应的档案，判断是否超过信用额度<br>
     * 并由此得到是否允许超限的结果与结果原因<br>
     *
     * @param scheme
     *            信用方案
     * @param journalGroups
     *            分组流水
     * @param archives
     *            信用档案
     * @return List&lt;CheckResult&gt; 检查结果集合
     */
    public List<CheckResult> check(CreditScheme scheme, Collection<JournalGroup> journalGroups, ArchiveCollection archives) {
        try (Auditable audit = Audit.audit("ccm.check")) {
            // Sized to the number of groups because exactly one CheckResult is added per group, in
            // the collection's iteration order.
            List<CheckResult> results = new ArrayList<>(journalGroups.size());
            String quotaType = scheme.getQuotaType().getQuotaType();
            // One checker is picked from the scheme's quota type and reused for every group, so
            // all groups are checked by the same quota rules regardless of their own scheme.
            CreditChecker creditChecker = CreditCheckerFactory.getCreditChecker(quotaType);
            for (JournalGroup journalGroup : journalGroups) {
                CheckResult checkResult = creditChecker.check(journalGroup, archives);
                // The result is logged under the group's own scheme, not the scheme argument, so
                // the debug detail follows whatever scheme each group carries.
                Monitor.getDebugDetail(journalGroup.getScheme()).addCheckResult(checkResult);
                results.add(checkResult);
            }
            return results;
        }
    }

    /**
     * 更新档案余额情况
     *
     * @param journalGroup
     *            交易流水
     * @param archives
     *            信用档案
     * @param isReverse
     *            是否反向更新，正向更新时，传入false
     * @return CheckResult 更新结果
     */
    public CheckResult updateBalance(JournalGroup journalGroup, ArchiveCollection archives, boolean isReverse) {
        // Delegates to ArchiveService, which applies the group's amounts to the matching archives
        // in the collection; passing true for isReverse applies the reverse update.
        try (Auditable audit = Audit.audit("ccm.update")) {
            // 更新档案余额
            return new ArchiveService().updateBalance(journalGroup, archives, isReverse);
        }
    }

    /**
     * 删除信用流水
     *
     * @param scheme
     *            信用方案
     */
    public void deleteJournal(CreditScheme scheme) {
        try (Auditable audit = Audit.audit("ccm.deleteJournal")) {
            // 如果是调试模式则不删除
            if (Monitor.isDebugMode()) {
                return;
            }
            // Deletes every ccm_journal row of this scheme except rows whose action is ADJUST, so
            // manual adjustments survive a scheme-wide clear.
            QFilter schemeFilter = new QFilter("scheme", "=", scheme.getId());
            QFilter actionFilter = new QFilter("action", "<>", "ADJUST");
            DeleteServiceHelper.delete("ccm_journal", new QFilter[] {schemeFilter, actionFilter});
        }
    }

    /**
     * 删除信用流水
     *
     * @param scheme
     *            信用方案
     * @param dimensionValues
     *            维度值
     */
    public void deleteJournal(CreditScheme scheme, List<DimensionValue> dimensionValues) {
        try (Auditable audit = Audit.audit("ccm.deleteJournal")) {
            // 如果是调试模式则不删除
            if (Monitor.isDebugMode()) {
                return;
            }
            QFilter schemeFilter = new QFilter("scheme", "=", scheme.getId());
            // Raw dimension values are collected into a set, so duplicates collapse. For example,
            // three DimensionValue objects with two distinct raw values give an IN filter of two
            // entries.
            Set<Object> plainValues = new HashSet<>(dimensionValues.size());
            for (DimensionValue value : dimensionValues) {
                plainValues.add(value.getValue());
            }
            QFilter dimensionValueFilter = new QFilter("dimensionvalue", "in", plainValues);
            QFilter actionFilter = new QFilter("action", "<>", "ADJUST");
            // Same rule as the scheme-wide delete, narrowed to the given dimension values; ADJUST
            // rows are still kept.
            DeleteServiceHelper.delete("ccm_journal", new QFilter[] {schemeFilter, dimensionValueFilter, actionFilter});
        }
    }

    /**
     * 删除信用流水
     *
     * @param journalGroups
     *            信用流水
     */
    public void deleteJournals(List<JournalGroup> journalGroups) {
        // The log buffer is started before the audit scope and the debug check, so in debug mode
        // it is built but never written to the log.
        StringBuilder logStrBuilder = new StringBuilder("deletejournals begin:");
        logStrBuilder.append(LocalDateTime.now()).append(lineSeparator);
        try (Auditable audit = Audit.audit("ccm.deleteJournals")) {
            // 如果是调试模式则不删除
            if (Monitor.isDebugMode()) {
                return;
            }
            // The id set removes journal ids that appear in more than one group, so each journal
            // is deleted once.
            Set<Long> journalPks = new HashSet<>(journalGroups.size());
            logStrBuilder.append("deletejournalgrp.size:").append(journalGroups.size()).append(". loop jouGrp:");
            for (JournalGroup jouGrp : journalGroups) {
                // Null groups and null journals are logged and skipped instead of failing the
                // whole batch.
                if (jouGrp == null) {
                    logStrBuilder.append("jouGrp is null; ").append(lineSeparator);
                } else {
                    logStrBuilder.append("jouGrp.billno:").append(jouGrp.getBillNo()).append(". loop journal:");
                    for (Journal journal : jouGrp.getJournals()) {
                        if (journal == null) {
                            logStrBuilder.append("journal is null; ").append(lineSeparator);
                        } else {
                            logStrBuilder.append(journal).append(lineSeparator);
                            journalPks.add(journal.getJournalId());
                        }
                    }
                }
            }
            logger.info(logStrBuilder.append(" loop jouGrp end!").toString());
            // With no collected ids, no delete operation is issued at all.
            if (!journalPks.isEmpty()) {
                logger.info("deletejournals.journalPks.size:" + journalPks.size());
                // Runs the "delete" operation on ccm_journal by primary key with default options.
                // The outcome (success flag, count, successful ids, errors) is only logged, and
                // the method's flow does not depend on it.
                OperationResult delResult = OperationServiceHelper.executeOperate("delete", "ccm_journal", journalPks.toArray(new Long[0]), OperateOption.create());
                logger.info("delJournalsResult success:{},billCount:{},successpks:{},errorinfo:{}", delResult.isSuccess(), delResult.getBillCount(),
                        delResult.getSuccessPkIds(), delResult.getAllErrorInfo());
            }
        }

    }

    /**
     * 批量保存信用流水(待更新档案ID)
     *
     * @param journalGroups
     *            信用流水
     */
    public void saveJournals(List<JournalGroup> journalGroups) {
        StringBuilder logStrBuilder = new StringBuilder("saveJournals begin:");
        logStrBuilder.append(LocalDateTime.now()).append(lineSeparator);
        try (Auditable audit = Audit.audit("ccm.saveJournals")) {
            // 如果是调试模式则不保存
            if (Monitor.isDebugMode()) {
                return;
            }
            // Collects the journals converted to DynamicObject that will be saved in one batch.
            List<DynamicObject> dynJournals = new LinkedList<>();
            logStrBuilder.append("savejournalgrp.size:").append(journalGroups.size()).append(". loop jouGrp:");
            for (JournalGroup jouGrp : journalGroups) {
                if (jouGrp != null) {
                    logStrBuilder.append("jouGrp.billno:").append(jouGrp.getBillNo()).append(". loop journal:");
                    for (Journal journal : jouGrp.getJournals()) {
                        if (journal == null) {
                            logStrBuilder.append("journal is null; ").append(lineSeparator);
                        } else {
                            logStrBuilder.append("journal.archiveid:").append(journal.getArchiveId())
                                    .append(lineSeparator);
                            // Journals whose archive id is still 0 are logged but not saved. For
                            // example, a group holding three journals, one with archive id 0,
                            // contributes two rows to the save.
                            if (journal.getArchiveId() != 0) {
                                dynJournals.add(journal.toDynamicObject());
                                logStrBuilder.append(journal).append(lineSeparator);
                            }
                        }
                    }
                } else {
                    logStrBuilder.append("jouGrp is null; ").append(lineSeparator);
                }
            }
            logger.info(logStrBuilder.append(" loop jouGrp end!").toString());
            // The save is skipped entirely when no journal qualified, including when every group
            // was null or empty.
            if (!dynJournals.isEmpty()) {
                logger.info("saveJournals.size:" + dynJournals.size());
                // All qualifying journals are saved in one batch call, and the returned array is
                // serialized to JSON only for logging.
                Object[] saveJournalResult = SaveServiceHelper.save(dynJournals.toArray(new DynamicObject[0]));
                logger.info("saveJournals.result:" + SerializationUtils.toJsonString(saveJournalResult));
            }
        }
    }

    /**
     * 加载生效非重算和流失的流水
     *
     * @param scheme
     *            方案
     * @param entityKey
     *            业务体
     * @param billIds
     *            单据id
     * @return List
     */
    public List<JournalGroup> loadJournals(CreditScheme scheme, String entityKey, Set<Long> billIds) {
        try (Auditable audit = Audit.audit("ccm.loadJournals")) {
            // Like every loadJournals overload, this replaces the scheme's debug journal groups
            // with what was loaded.
            List<JournalGroup> journals = new JournalReader().loadJournals(scheme, entityKey, billIds);
            Monitor.getDebugDetail(scheme).setJournalGroups(journals);
            return journals;
        }
    }

    /**
     * 加载生效非重算和流失的流水
     *
     * @param scheme
     *            方案
     * @param entityKey
     *            业务体
     * @param op
     *            操作
     * @param billIds
     *            单据id
     * @return List
     */
    public List<JournalGroup> loadJournals(CreditScheme scheme, String entityKey, String op, Set<Long> billIds) {
        try (Auditable audit = Audit.audit("ccm.loadJournals")) {
            // This overload narrows the read by a single operation key and logs its start time.
            logger.info("loadJournals(scheme,entityKey,op,billIds) begin : " + LocalDateTime.now());
            List<JournalGroup> journals = new JournalReader().loadJournals(scheme, entityKey, op, billIds);
            Monitor.getDebugDetail(scheme).setJournalGroups(journals);
            return journals;
        }
    }

    /**
     * 加载生效非重算和流失的流水
     *
     * @param scheme
     *            方案
     * @param entityKey
     *            业务体
     * @param upOpSet
     *            前置操作
     * @param billIds
     *            单据id
     * @return List
     */
    public List<JournalGroup> loadJournals(CreditScheme scheme, String entityKey, Set<String> upOpSet,
                                           Set<Long> billIds) {
        try (Auditable audit = Audit.audit("ccm.loadJournals")) {
            // This overload passes a set of preceding operation keys, letting the reader match
            // journals produced by any of them.
            logger.info("loadJournals(scheme,entityKey,upOpSet,billIds) begin : " + LocalDateTime.now());
            List<JournalGroup> journals = new JournalReader().loadJournals(scheme, entityKey, upOpSet, billIds);
            Monitor.getDebugDetail(scheme).setJournalGroups(journals);
            return journals;
        }
    }

    /**
     * 查询流水
     *
     * @param scheme
     *            信用方案
     * @param archiveIds
     *            档案id
     * @param action
     *            操作
     * @return List &lt;JournalGroup&gt;
     */
    public List<JournalGroup> loadJournals(CreditScheme scheme, Set<Long> archiveIds, String action) {
        try (Auditable audit = Audit.audit("ccm.loadJournals")) {
            // Loads by archive ids and action instead of by bills.
            List<JournalGroup> journals = new JournalReader().loadJournals(scheme, archiveIds, action);
            Monitor.getDebugDetail(scheme).setJournalGroups(journals);
            return journals;
        }
    }

    /**
     * 加载信用方案对应的档案数据
     *
     * @param scheme
     *            信用方案
     * @return ArchiveCollection 信用方案的档案数据
     */
    public ArchiveCollection loadArchives(CreditScheme scheme) {
        try (Auditable audit = Audit.audit("ccm.loadArchives")) {
            // The archive loader is chosen by quota type, matching the quota-type-based choice of
            // checker and journal builder.
            String quotaType = scheme.getQuotaType().getQuotaType();
            ArchiveLoader archiveLoader = ArchiveLoaderFactory.getArchiveLoader(quotaType);
            ArchiveCollection archives = archiveLoader.loadArchives(scheme);
            // The loaded collection becomes the scheme's debug archive collection, and any later
            // load for the same scheme replaces it.
            Monitor.getDebugDetail(scheme).setArchiveCollection(archives);
            return archives;
        }
    }

    /**
     * 加载信用方案指定维度值对应的档案数据
     *
     * @param scheme
     *            信用方案
     * @param dimensionValues
     *            维度值
     * @return ArchiveCollection 信用方案指定维度值对应的档案数据
     */
    public ArchiveCollection loadArchives(CreditScheme scheme, List<DimensionValue> dimensionValues) {
        try (Auditable audit = Audit.audit("ccm.loadArchives")) {
            String quotaType = scheme.getQuotaType().getQuotaType();
            ArchiveLoader archiveLoader = ArchiveLoaderFactory.getArchiveLoader(quotaType);
            // Loads only the archives for the given dimension values, using the same
            // quota-type-based loader as the scheme-wide load.
            ArchiveCollection archives = archiveLoader.loadArchives(scheme, dimensionValues);
            Monitor.getDebugDetail(scheme).setArchiveCollection(archives);
            return archives;
        }
    }

    /**
     * 加载信用方案对应的档案数据
     *
     * @param scheme
     *            信用方案
     * @param isRecalFlag
     *            是否重算标记
     * @return ArchiveCollection 信用方案的档案数据
     */
    public ArchiveCollection loadArchives(CreditScheme scheme, boolean isRecalFlag) {
        try (Auditable audit = Audit.audit("ccm.loadArchives")) {
            String quotaType = scheme.getQuotaType().getQuotaType();
            // The recalculation flag goes to the factory, so the loader itself can differ between
            // normal and recalculation loads.
            ArchiveLoader archiveLoader = ArchiveLoaderFactory.getArchiveLoader(quotaType, isRecalFlag);
            ArchiveCollection archives = archiveLoader.loadArchives(scheme);
            Monitor.getDebugDetail(scheme).setArchiveCollection(archives);
            return archives;
        }
    }

    /**
     * 加载信用方案指定维度值对应的档案数据
     *
     * @param scheme
     *            信用方案
     * @param dimensionValues
     *            维度值
     * @param isRecalFlag
     *            是否重算标记
     * @return ArchiveCollection 信用方案指定维度值对应的档案数据
     */
    public ArchiveCollection loadArchives(CreditScheme scheme, List<DimensionValue> dimensionValues,
                                          boolean isRecalFlag) {
        try (Auditable audit = Audit.audit("ccm.loadArchives")) {
            String quotaType = scheme.getQuotaType().getQuotaType();
            ArchiveLoader archiveLoader = ArchiveLoaderFactory.getArchiveLoader(quotaType, isRecalFlag);
            // Combines both narrowing options: the loader is chosen with the recalculation flag
            // and restricted to the given dimension values.
            ArchiveCollection archives = archiveLoader.loadArchives(scheme, dimensionValues);
            Monitor.getDebugDetail(scheme).setArchiveCollection(archives);
            return archives;
        }
    }

    /**
     * 保存档案,该方法用于保存现有的档案对象
     *
     * @param archives
     *            要被保存的档案
     */
    public void saveArchives(Collection<CreditArchive> archives) {
        try (Auditable audit = Audit.audit("ccm.saveArchives")) {
            // 如果是调试模式，则不保存数据
            if (Monitor.isDebugMode()) {
                return;
            }
            // The initial capacity is the archive count, although each archive may add several raw
            // rows, so the list can grow past it.
            List<DynamicObject> rawArchives = new ArrayList<>(archives.size());
            for (CreditArchive archive : archives) {
                // Each CreditArchive is flattened into its underlying raw DynamicObject rows, and
                // the raw rows are what get saved.
                rawArchives.addAll(archive.getRawArchives());
            }
            if (!rawArchives.isEmpty()) {
                logger.info("保存信用档案-持久化前记录rawArchives size： " + rawArchives.size());
                // Logs the primary key, dimension value, reduce sum, increase sum and balance of
                // every row before persisting, giving a record of the values about to be written.
                for (DynamicObject rawArchive : rawArchives) {
                    logger.info("保存信用档案-本次待持久化档案 rawArchive.getPkValue()： " + rawArchive.getPkValue());
                    logger.info("保存信用档案-本次待持久化档案 rawArchive.dimensionvalue： " + rawArchive.getString("dimensionvalue"));
                    logger.info("保存信用档案-本次待持久化档案 rawArchive.reducesum： " + rawArchive.getBigDecimal("reducesum"));
                    logger.info("保存信用档案-本次待持久化档案 rawArchive.increasesum： " + rawArchive.getBigDecimal("increasesum"));
                    logger.info("保存信用档案-本次待持久化档案 rawArchive.balance： " + rawArchive.getBigDecimal("balance"));
                }
                // All raw rows from all archives are saved in one batch call.
                SaveServiceHelper.save(rawArchives.toArray(new DynamicObject[0]));
            }
        }
    }

    /**
     * 根据传入维度进行查询，并根据维度范围模式（所有/修改的/指定的），生成一套重算的档案数据
     *
     * @param scheme
     *            信用方案
     * @param dimensionRangeMode
     *            维度范围模式
     * @param dimensionValues
     *            维度值
     * @return List &lt;CreditArchive&gt; 重算后的档案
     */
    public List<CreditArchive> recalculatePreview(CreditScheme scheme, String dimensionRangeMode, List<DimensionValue> dimensionValues) {
        try (Auditable audit = Audit.audit("ccm.recalculatePreview")) {
            // Delegates the preview to RecalculateService with the range mode and dimension values
            // unchanged.
            return new RecalculateService().recalculatePreview(scheme, dimensionRangeMode, dimensionValues);
        }
    }

    /**
     * 根据传入方案和维度值，重算一组维度值的交易明细
     *
     * @param scheme
     *            信用方案
     * @param dimensionValue
     *            维度值
     * @return List &lt;Journal&gt; 重算后的交易明细
     */
    public List<Journal> recalculateDetailPreview(CreditScheme scheme, DimensionValue dimensionValue) {
        try (Auditable audit = Audit.audit("ccm.recalculateDetailPreview")) {
            // Works on a single dimension value and returns journals, not archives.
            return new RecalculateService().recalculateDetailPreview(scheme, dimensionValue);
        }
    }

    /**
     * 重算信用档案，并直接持久化到数据库。
     *
     * @param scheme
     *            信用方案
     * @param dimensionRangeMode
     *            信用范围模式
     * @param dimensionValues
     *            维度值
     * @return List &lt;CreditArchive&gt; 重算后的档案
     */
    public List<CreditArchive> recalculate(CreditScheme scheme, String dimensionRangeMode,
                                           List<DimensionValue> dimensionValues) {
        try (Auditable audit = Audit.audit("ccm.recalculate")) {
            // Delegates to RecalculateService. Unlike the delete and save methods above, this
            // facade method has no debug-mode check of its own.
            return new RecalculateService().recalculate(scheme, dimensionRangeMode, dimensionValues);
        }
    }

    /**
     * 重算一套信用档案，并暂時不持久化，返回作為預覽
     *
     * @param scheme
     *            信用方案
     * @param dimensionRangeMode
     *            信用范围模式
     * @param dimensionValues
     *            维度值
     * @param beginDate
     *            指定重算开始日期
     * @return Map &lt;Long, List &lt;CreditArchive&gt;&gt; 重算后的档案
     */
    public Map<Long, List<CreditArchive>> recalculateNew(CreditScheme scheme, String dimensionRangeMode,
                                                         List<DimensionValue> dimensionValues, Date beginDate) {
        try (Auditable audit = Audit.audit("ccm.recalculateNew")) {
            // Uses RecalculateNewService instead of RecalculateService, adds a begin date, and
            // returns archive lists grouped under Long keys rather than one flat list.
            return new RecalculateNewService().recalculatePreview(scheme, dimensionRangeMode, dimensionValues, beginDate);
        }
    }

    /**
     * 重算确认
     *
     * @param currentRecalRecordID
     *            重算记录id
     * @param scheme
     *            信用方案
     * @param dimensionRangeMode
     *            维度范围模式
     * @param dimensionValues
     *            维度值
     * @return boolean 持久化重算后的档案 是否操作成功
     */
    public boolean recalculateConfirm(Long currentRecalRecordID, CreditScheme scheme, String dimensionRangeMode,
                                      List<DimensionValue> dimensionValues) {
        try (Auditable audit = Audit.audit("ccm.recalculateConfirm")) {
            // Passes the recalculation record id together with the scheme, range mode and
            // dimension values to RecalculateNewService, and returns its boolean outcome
            // unchanged.
            return new RecalculateNewService().recalculateConfirm(currentRecalRecordID, scheme, dimensionRangeMode,
                    dimensionValues);
        }
    }
}
