/*
 * Credit control service for business bills: it finds the credit schemes that match the
 * organizations on the bills and the current action, then checks bills against credit archives,
 * posts or reverses journal entries against those archives, rebuilds journals, or answers
 * read-only queries for available amount, overdue days and overdue amount. Check and update follow
 * one pattern per scheme and bill strategy: build or load journal groups, preload archives and
 * validate, take distributed locks in sorted scheme:dimension key order, reload archives under the
 * lock, validate again, then hand the work to the plugin proxy. createContext stores a
 * CreditContext through CreditContext.set, and later steps and plugins read entity key, operate
 * key and action from it. Updates run in one transaction, and their locks are released when that
 * transaction ends. When a check ran earlier in the same trace, the archive versions it cached are
 * compared by an optimistic version update before the update finishes.
 */
package kd.scmc.ccm.business.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.property.BigIntProp;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.ccm.business.analysesum.AnalyseSumOverdueBillQueryHelper;
import kd.scmc.ccm.business.analysesum.QueryAmountSumResult;
import kd.scmc.ccm.business.analysesum.QueryDaySumResult;
import kd.scmc.ccm.business.analysesum.QueryOverdueAmtResult;
import kd.scmc.ccm.business.archives.ArchiveCollection;
import kd.scmc.ccm.business.archives.ArchiveValidator;
import kd.scmc.ccm.business.archives.CreditArchive;
import kd.scmc.ccm.business.balance.CreditBalanceQuerier;
import kd.scmc.ccm.business.balance.QueryBalanceResult;
import kd.scmc.ccm.business.check.CheckResult;
import kd.scmc.ccm.business.core.CreditContext;
import kd.scmc.ccm.business.core.Dimension;
import kd.scmc.ccm.business.core.DimensionValue;
import kd.scmc.ccm.business.core.Field;
import kd.scmc.ccm.business.core.Role;
import kd.scmc.ccm.business.journal.CreditLockSortInfo;
import kd.scmc.ccm.business.journal.Journal;
import kd.scmc.ccm.business.journal.JournalGroup;
import kd.scmc.ccm.business.log.CcmLogHelper;
import kd.scmc.ccm.business.monitor.Monitor;
import kd.scmc.ccm.business.plugin.CreditPluginProxy;
import kd.scmc.ccm.business.scheme.BillStrategy;
import kd.scmc.ccm.business.scheme.CreditScheme;
import kd.scmc.ccm.business.scheme.SchemeReader;
import kd.scmc.ccm.business.scheme.SchemeValidator;
import kd.scmc.ccm.business.setting.DimensionEntryFieldMapper;
import kd.scmc.ccm.business.setting.DimensionReader;
import kd.scmc.ccm.business.setting.EntityConfig;
import kd.scmc.ccm.common.helper.SysParamHelper;
import kd.scmc.ccm.common.util.DateUtils;
import kd.scmc.ccm.common.util.Lock;
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.scmc.ccm.extpoint.ICcmServiceCasePlugin;

/**
 * 信用管控服务：信用校验、信用余额更新、信用流水重建及信用档案查询。
 */
public class CreditService {

    private static final Log logger = LogFactory.getLog(CreditService.class);

    /**
     * Index into the two-element Object[] that getOverdueBillsMap builds per dimension value: slot
     * 0 holds the earliest calculation date and slot 1 holds the summed, currency-converted
     * overdue amount.
     */
    private static final Integer Code_MAXOVERDUEDAY = 0;

    private static final Integer Code_SUMOVERDUEAMT = 1;

    /**
     * Separates the steps of the multi-line trace that updateAndReturnLock builds and logs as a
     * single message.
     */
    private static final String lineSeparator = System.lineSeparator();

    /**
     * Compared with a bill strategy's mode in isOpMatch: amount-type strategies in this mode that
     * also have check ops let their reduce and increase ops take part in checking.
     */
    public static final String CANCEL = "cancel";

    /**
     * Region of the distributed sessionless cache where recordArchiveVersion stores archive id to
     * version maps, and where updateAndCheckVersion reads and removes them.
     */
    public static final String CACHE_KEY ="ccm_credit_archive";

    /**
     * Every scheme, entity config, journal and archive load or save in this class goes through
     * this facade, except the direct SchemeReader calls in rebuildJournals and getOverdueBillsMap.
     */
    private CreditServiceFacade facade;

    public CreditService() {
        this.facade = new CreditServiceFacade();
    }

    /**
     * Lets callers supply their own facade; the no-argument constructor creates a default one.
     */
    public CreditService(CreditServiceFacade facade) {
        this.facade = facade;
    }

    /**
     * 根据业务单据数据查询可用额度
     *
     * @param bill 业务单据
     * @return 查询结果
     */
    @SdkDeprecated
    public List<QueryBalanceResult> queryBalance(DynamicObject bill) {//queryBalance查询可用额度
        String entityKey = bill.getDataEntityType().getName();
        // The QUERYBALANCE action makes isOpMatch accept every strategy of this entity, so any
        // scheme with a strategy for the bill's entity counts as matching.
        CreditContext context = new CreditContext();
        context.setEntityKey(entityKey);
        context.setCreditAction("QUERYBALANCE");
        CreditContext.set(context);
        logger.info("信用查询可用额度 queryBalance billid : " + bill.getPkValue());
        List<CreditScheme> creditSchemes = getSchemes(new DynamicObject[]{bill}, context, facade);//getScheme 信控方案
        List<QueryBalanceResult> resultList = new LinkedList<>();
        // No matching scheme for any organization on the bill gives a one-element list that
        // carries only a message, not an empty list.
        if (ObjectUtils.isEmpty(creditSchemes)) {
            QueryBalanceResult uncontrolledResult = new QueryBalanceResult();
            uncontrolledResult.setMessage(ResManager.loadKDString("该组织不参与信用管控。", "CreditService_0", "scmc-ccm-business"));
            resultList.add(uncontrolledResult);
            logger.info("信用查询可用额度 queryBalance creditSchemes is null : " + uncontrolledResult.getMessage());
            return resultList;
        }
        // Each scheme gets a fresh querier, and its results are appended in scheme order.
        for (CreditScheme scheme : creditSchemes) {
            CreditBalanceQuerier querier = new CreditBalanceQuerier(facade);
            List<QueryBalanceResult> queryResults = querier.queryBalance(scheme, bill);
            resultList.addAll(queryResults);
        }
        return resultList;
    }

    /**
     * 根据信控方案和维度值查询可用额度
     *
     * @param schemeId 信控方案ID
     * @param dimensionvalueStrs 维度值
     * @return 查询结果
     */
    public List<QueryBalanceResult> queryBalancebyScheme(Long schemeId, Set<String> dimensionvalueStrs) {
        Set<DimensionValue> dimensionValues = new HashSet<>(dimensionvalueStrs.size());
        // The scheme id must resolve to a scheme, because the loop reads its dimension without a
        // null check.
        CreditScheme scheme = facade.getScheme(schemeId);
        for (String dimensionvalueStr : dimensionvalueStrs) {
            DimensionValue dimensionValue = new DimensionValue(scheme.getDimension());
            dimensionValue.setValue(dimensionvalueStr);
            dimensionValues.add(dimensionValue);
        }
        CreditBalanceQuerier querier = new CreditBalanceQuerier(facade);
        return querier.queryBalance(scheme, dimensionValues);
    }

    /**
     * 信用校验
     *
     * 根据业务单据数据进行信用校验，并返回校验结果。对信用档案维度加锁失败的单据返回失败结果。
     *
     * @param bills       业务单据
     * @param operateKey  操作编码
     * @return 校验结果
     */
    public List<CheckResult> check(DynamicObject[] bills, String operateKey) {
        // An empty call returns before a context is created, so CreditContext.set is not called
        // for it.
        if (bills == null || bills.length == 0)
            return new ArrayList<>(0);

        // The entity key comes from bills[0] only, so every bill in the array is treated as that
        // entity.
        CreditContext context = createContext(bills, operateKey, "CHECK");
        List<CreditScheme> schemes = getSchemes(bills, context, facade);
        // Throws KDBizException on the first scheme that fails validation, before any amount is
        // changed or lock taken.
        checkScheme(schemes);
        List<CheckResult> results = new LinkedList<>();

        List<DynamicObject> billList = Arrays.asList(bills);
        String entityKey = context.getEntityKey();
        //组装分录ID
        fillEntryIds(entityKey, bills);
        //对需要取反的行字段，进行反向处理 ----金额类字段
        Map<String, Set<String>> needInverseColumnsMap = new HashMap<>(16);
        for (DynamicObject bill : billList) {
            // Only entities whose name contains "im_" and that have both invscheme and ischargeoff
            // are adjusted; all other bills keep their amounts as they are.
            if (bill.getDataEntityType().getName().contains("im_") && bill.containsProperty("invscheme") && bill.containsProperty("ischargeoff")) {
                String billEntity = bill.getDataEntityType().getName();
                boolean isChargeOff = bill.getBoolean("ischargeoff");
                DynamicObject invScheme = bill.getDynamicObject("invscheme");
                if (invScheme != null) {
                    //业务方向与冲销标识共同决定金额取负还是取正
                    if (invScheme.containsProperty("bizdirection") && invScheme.getString("bizdirection") != null) {
                        String bizDirection = invScheme.getString("bizdirection");
                        boolean isNeedInverse = false;
                        // && binds tighter than ||, so the sign is negated when (not charge-off
                        // and direction "1") or (charge-off and direction "0"); for example
                        // ischargeoff=true with "1" keeps amounts positive.
                        if (!isChargeOff && "1".equals(bizDirection) || isChargeOff && "0".equals(bizDirection)) {
                            isNeedInverse = true;
                        }
                        Set<String> ccmEntityConfigColumns = needInverseColumnsMap.get(billEntity);
                        if (ccmEntityConfigColumns == null) {
                            ccmEntityConfigColumns = getEntityConfigColumns(billEntity);
                            Set<String> imNeedInverseColumns = getImNeedInverseColumns(billEntity);
                            // retainAll narrows the mutable config set in place to the
                            // intersection; "billno", which getEntityConfigColumns always adds,
                            // survives only if the inventory settings also list it as inverse.
                            ccmEntityConfigColumns.retainAll(imNeedInverseColumns);
                            needInverseColumnsMap.put(billEntity, ccmEntityConfigColumns);
                        }
                        DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
                        for (DynamicObject entry : entrys) {
                            for (String column : ccmEntityConfigColumns) {
                                // Only rows of "billentry" are touched; a null value becomes zero,
                                // and the sign is forced rather than flipped, so -50 stays 50
                                // without inversion and 30 becomes -30 with it.
                                BigDecimal value = entry.getBigDecimal(column);
                                if (value == null) {
                                    value = BigDecimal.ZERO;
                                }
                                if (isNeedInverse) {
                                    value = value.abs().negate();
                                } else {
                                    value = value.abs();
                                }
                                entry.set(column, value);
                            }
                        }
                    }
                }

            }
        }

        // Collects the distributed locks that tryLock takes for this check; the finally block
        // closes it whatever the outcome, so check does not keep locks after it returns or throws.
        Lock lock = new Lock();
        try {
            ArchiveValidator validator = new ArchiveValidator();
            // A plugin may regroup bills per scheme id. When it returns a non-empty map, each
            // scheme processes only its own list, and a scheme absent from the map gets null and
            // is skipped.
            boolean hasExtPoint = getBillsGrpBySchemeMap(schemes, billList, context);
            Map<Long, List<DynamicObject>> extBillGrpBySchemeMap = context.getBillsGroupBySchemeMap();
            for (CreditScheme scheme : schemes) {
                if (scheme == null) {
                    continue;
                }
                if (hasExtPoint && extBillGrpBySchemeMap != null && extBillGrpBySchemeMap.size() > 0) {
                    billList = extBillGrpBySchemeMap.get(scheme.getId());
                }
                if (billList == null || billList.size() == 0) {
                    continue;
                }
                // Shared across all strategies of one scheme: the first archive loaded for a
                // dimension string is kept, and later strategies are pointed at that same object
                // so they see its earlier changes.
                HashMap<String, CreditArchive> creditArchiveMap = new HashMap<>(16);
                List<BillStrategy> allStrategies = scheme.getBillStrategies();
                // Only strategies for the current entity drive the loop; allStrategies was taken
                // before the loop so each pass can rebuild the list from the full set.
                List<BillStrategy> billStrategies = scheme.getBillStrategies(context.getEntityKey());
                for (BillStrategy billStrategy : billStrategies) {
                    // The scheme's strategy list is replaced with the current strategy plus those
                    // of other entities, so the plugin proxy sees exactly one strategy for this
                    // entity; the scheme keeps the last list set here.
                    List<BillStrategy> strategies = getDistinctBillStrategies(context, allStrategies, billStrategy);
                    scheme.setBillStrategies(strategies);
                    CreditPluginProxy pluginProxy = new CreditPluginProxy(scheme, context, facade);
                    List<JournalGroup> journalGroups = pluginProxy.buildJournals(billList);
                    List<DimensionValue> dimensionValues = getDimensionValues(journalGroups);
                    ArchiveCollection creditArchives = pluginProxy.loadArchives(dimensionValues);
                    // First validation against archives loaded without a lock; its results are
                    // kept alongside the later ones, so one bill can receive results from both
                    // passes.
                    List<CheckResult> preloadResults = validator.validate(journalGroups, creditArchives);
                    results.addAll(preloadResults);
                    //预校验信用档案，无档案不需要加锁
                    if (ObjectUtils.isEmpty(creditArchives)) {
                        continue;
                    }
                    //开启校验不加锁参数且策略为预警模式时不加锁
                    Boolean checkservicenolock = (Boolean) SysParamHelper.getCCMSysParam("checkservicenolock");
                    if (!Boolean.TRUE.equals(checkservicenolock)
                            || scheme.getBillStrategy(entityKey) == null
                            || !"warning".equals(scheme.getBillStrategy(entityKey).getMode())) {
                        tryLock(journalGroups, lock, results, "CHECK");//加锁
                    }
                    // Archives are reloaded after locking so the second validation and the plugin
                    // check use values read while the lock is held; dimensionValues still includes
                    // bills that tryLock has just removed.
                    creditArchives = pluginProxy.loadArchives(dimensionValues);//重新加载档案
                    // Caches the versions of these reloaded archives under tenant and trace id,
                    // where a later update in the same trace compares them.
                    recordArchiveVersion(creditArchives);
                    List<CheckResult> secondResults = validator.validate(journalGroups, creditArchives);
                    results.addAll(secondResults);
                    // Puts the shared instance back for any dimension already seen under an
                    // earlier strategy of the same scheme.
                    for (Map.Entry<DimensionValue, CreditArchive> creditArchiveEntry : creditArchives.entrySet()) {
                        DimensionValue dimensionValue = creditArchiveEntry.getKey();
                        CreditArchive creditArchive = creditArchiveEntry.getValue();
                        String archiveKey = dimensionValue.getValue();
                        CreditArchive existArchive = creditArchiveMap.get(archiveKey);
                        if (existArchive == null) {
                            creditArchiveMap.put(archiveKey, creditArchive);
                        } else {
                            creditArchives.put(dimensionValue, existArchive);
                        }
                    }
                    //3.校验插件逻辑
                    recordIgnoreCheckBillNos(bills, journalGroups);
                    // journalGroups no longer contains groups whose bill failed to lock, so those
                    // bills get only the lock-failure result.
                    List<CheckResult> checkResults = pluginProxy.check(journalGroups, creditArchives);
                    results.addAll(checkResults);//收集校验结果
                }
            }
        } finally {
            lock.close();
        }

        return results;
    }

    /**
     * 为单据中主实体直属分录里ID为0的行生成全局ID
     * @param entityKey 业务编码
     * @param bills 业务单据参数
     */
    private void fillEntryIds(String entityKey, DynamicObject[] bills){
        // Only entry entities whose parent is the main entity are scanned, so rows of sub-entries
        // nested under an entry keep their ids.
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityKey);
        Map<String, EntityType> allEntities = dataEntityType.getAllEntities();
        for (Map.Entry<String, EntityType> entityEntry : allEntities.entrySet()) {
            String entryKey = entityEntry.getKey();
            EntityType entryEntity = entityEntry.getValue();
            if (entryEntity instanceof EntryType){
                if (entryEntity.getParent() != null && entryEntity.getParent().equals(dataEntityType)){
                    for (DynamicObject bill : bills){
                        boolean hasEntry = false;
                        // A bill whose type is not a MainEntityType, or has no such entry
                        // property, is skipped for that entry.
                        if (bill.getDataEntityType() instanceof  MainEntityType){
                            hasEntry = (((MainEntityType)bill.getDataEntityType()).findProperty(entryKey) != null);
                        }
                        if (hasEntry) {
                            DynamicObjectCollection entries = bill.getDynamicObjectCollection(entryKey);
                            for (DynamicObject entry : entries) {
                                long entryId = entry.getLong("id");
                                // Only rows with id 0 receive a new global id; rows that already
                                // carry an id are never changed, so calling this twice is
                                // harmless.
                                if (entryId == 0){
                                    entry.set("id", DB.genGlobalLongId());
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 通过扩展插件获取需要跳过校验的单据编号，并记录到信用上下文
     * @param bills 业务单据
     * @param journalGroups 信用流水
     */
    private void recordIgnoreCheckBillNos(DynamicObject[] bills, Collection<JournalGroup> journalGroups){
        // Relies on createContext having stored the context earlier in the same call chain.
        CreditContext creditContext = CreditContext.get();
        String entityNum = creditContext.getEntityKey();
        Map<String, Set<Long>> srcBillIdMap = new HashMap<>(16);
        for (JournalGroup journalGroup : journalGroups) {
            List<Journal> journals = journalGroup.getJournals();
            if (journals != null && !journals.isEmpty()) {
                for (Journal journal : journals) {
                    String entityKey = journal.getEntityKey();
                    // Journals of the entity being operated on are skipped; the rest are source
                    // bills, grouped by entity key with their bill ids, for example {E2: [5, 9]}.
                    if (!StringUtils.equals(entityNum, entityKey)) {
                        Set<Long> billIds = srcBillIdMap.computeIfAbsent(entityKey, k -> new HashSet<>(16));
                        billIds.add(journal.getBillId());
                    }
                }
            }
        }
        String operateKey = creditContext.getOperateKey();
        // Plugins under the scenario code "SCMC_CCM_SERVICE_BILLGRPBYSCHEME" may return the bill
        // numbers to skip; only the first returned set is used, and with no result the context
        // keeps whatever set it already held.
        PluginProxy<ICcmServiceCasePlugin> pluginProxy =
                PluginProxy.create(null, ICcmServiceCasePlugin.class, "SCMC_CCM_SERVICE_BILLGRPBYSCHEME", null);
        List<Set<String>> results = pluginProxy.callReplace(plugin -> plugin.getIgnoreCheckBillIds(entityNum,
                operateKey, bills, srcBillIdMap));
        if (results != null && !results.isEmpty()) {
            creditContext.setIgnoreCheckBillNos(results.get(0));//记录跳过校验的单据编号
        }
    }

    /**
     * Archives with version -1 are left out; when none remain nothing is written to the cache.
     */
    private void recordArchiveVersion(ArchiveCollection archives){
        if (archives == null || archives.size() < 1){
            return;
        }
        Map<String, String> id2versionMap = new HashMap<>(archives.size());
        for (CreditArchive archive : archives.values()) {
            if (archive.getVersion() != -1){
                id2versionMap.put(String.valueOf(archive.getId()), String.valueOf(archive.getVersion()));
            }
        }
        if (!id2versionMap.isEmpty()){
            DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(CACHE_KEY);
            // The key joins tenant id and trace id, so only an update running in the same trace
            // finds these versions; the entry lives for 3600 seconds.
            String uniqueKey = RequestContext.get().getTenantId() + RequestContext.get().getTraceId();
            cache.put(uniqueKey, id2versionMap, 3600);
        }
    }
    /**
     * 按“方案ID:管控维度值”对流水加锁；加锁失败的单据整单剔除，并记录失败信息
     */
    private List<String> tryLock(List<JournalGroup> journalGroups, Lock lock, List<CheckResult> results, String timepoint) {
        // The returned keys are only those this call acquired; callers here do not use the
        // returned list.
        List<String> acquiredLockKeys = new ArrayList<>();
        if (journalGroups == null || journalGroups.isEmpty()) {
            return acquiredLockKeys;
        }

        // 1. 一次性收集所有待加锁的 Journal 信息（展平列表）
        List<CreditLockSortInfo> lockTargets = new ArrayList<>();
        for (JournalGroup group : journalGroups) {
            for (Journal journal : group.getJournals()) {
                // One target per journal, so a bill with journals on three dimensions yields three
                // targets; for scheme 1001 and dimension value string v the key is "1001:v".
                String lockKey = journal.getScheme().getId() + ":" + journal.getDimensionValue().getValue();
                lockTargets.add(new CreditLockSortInfo(lockKey, group.getBillNo(), group, journal));
            }
        }

        // 2. 按 Key 排序，确保并发时加锁顺序一致，预防死锁
        lockTargets.sort(Comparator.comparing(CreditLockSortInfo::getLockKey));

        // 3. 处理冲突与加锁
        Set<String> excludedBillNos = new HashSet<>();
        List<DynamicObject> failRecords = new ArrayList<>();
        List<CheckResult> unlockArchiveList = new ArrayList<>(journalGroups.size());

        for (CreditLockSortInfo target : lockTargets) {
            String currentBillNo = target.getBillNo();
            String currentKey = target.getLockKey();

            // 如果这个单据之前已经因为某个维度加锁失败，整单跳过
            if (excludedBillNos.contains(currentBillNo)) {
                continue;
            }

            // 尝试加锁
            if (lock.tryLock(currentKey)) {
                // 加锁成功，记录锁键
                acquiredLockKeys.add(currentKey);
            } else {
                // 加锁失败
                // 将当前单据号加入排除名单（后续该单据的其他 Journal 也会被跳过）
                excludedBillNos.add(currentBillNo);
                // Since the bill number is excluded right after its first failure, each bill gets
                // at most one failure result and one failure record per call.
                collectFailureInfo(target, results, unlockArchiveList, failRecords, timepoint);
            }
        }

        // 4. 从待处理列表中剔除所有因为锁失败被排除单据
        journalGroups.removeIf(group -> excludedBillNos.contains(group.getBillNo()));

        // 5. 在独立事务中批量保存加锁失败记录
        if (!failRecords.isEmpty()) {
            // requiresNew saves failure records in a separate transaction, so they remain even if
            // the caller's transaction rolls back; a save error is only logged and does not stop
            // the credit action.
            try (TXHandle tx = TX.requiresNew()) {
                SaveServiceHelper.save(failRecords.toArray(new DynamicObject[0]));
            } catch (Exception e) {
                logger.error("批量保存信控加锁失败记录异常", e);
            }
        }
        // 6. 批量记录错误日志
        CcmLogHelper.writeUnLockArchiveLog(unlockArchiveList);
        return acquiredLockKeys;
    }

    /**
     * 构造加锁失败的校验结果和失败记录
     */
    private void collectFailureInfo(CreditLockSortInfo target,
                                    List<CheckResult> results,
                                    List<CheckResult> unlockArchiveList,
                                    List<DynamicObject> failRecords,
                                    String timepoint) {
        Journal journal = target.getJournal();
        JournalGroup group = target.getJournalGroup();

        // 结果对象
        CheckResult checkResult = new CheckResult(group.getScheme(), group.getMainEntityKey());
        checkResult.setSuccess(false);
        checkResult.setBillno(group.getBillNo());
        checkResult.setMessage(ResManager.loadKDString("单据对应的信用档案存在并发锁“%s”，请稍后再试。", "CreditService_3",
                "scmc-ccm-business", target.getLockKey()));
        results.add(checkResult);
        unlockArchiveList.add(checkResult);

        // 数据库数据
        DynamicObject failRecord = new DynamicObject(EntityMetadataCache.getDataEntityType("ccm_journal_failrecord"));
        failRecord.set("billid", journal.getMainBillId());
        failRecord.set("mainentitykey", journal.getMainEntityKey());
        failRecord.set("optype", journal.getOp());
        failRecord.set("timepoint", timepoint);
        failRecord.set("scheme", journal.getScheme().getId());
        failRecord.set("status", "0");
        failRecord.set("createtime", new Date());
        failRecords.add(failRecord);
    }

    /**
     * 事务结束后，释放锁
     * @param lock 锁
     */
    private void unlockAllOnEnded(final Lock lock) {
        // Registers a listener on the current transaction, so it must be called inside one; the
        // locks stay held until that transaction commits or rolls back, after journals and
        // archives are written.
        if (lock != null) {
            TX.addCommitListener(new CommitListener() {
                @Override
                public void onEnded(boolean rollbacked) {
                    // 无论提交还是回滚，都解锁
                    lock.unlockAll();
                }
            });
        }
    }

    /**
     * Stops at the first invalid scheme by throwing KDBizException with the validator's message;
     * later schemes are not checked.
     */
    private void checkScheme(List<CreditScheme> schemes) {
        SchemeValidator schemeValidator = new SchemeValidator();
        for (CreditScheme scheme : schemes) {
            CheckResult validateResult = schemeValidator.validate(scheme);
            if (!validateResult.isSuccess()) {
                throw new KDBizException(validateResult.getMessage());
            }
        }
    }

    /**
     * Same as the other variant, but the failing result is first added to results so the caller's
     * exception handling can report it with the bill results.
     */
    private void checkScheme(List<CreditScheme> schemes, List<CheckResult> results) {
        SchemeValidator schemeValidator = new SchemeValidator();
        for (CreditScheme scheme : schemes) {
            CheckResult validateResult = schemeValidator.validate(scheme);
            if (!validateResult.isSuccess()) {
                results.add(validateResult);
                throw new KDBizException(validateResult.getMessage());
            }
        }
    }

    /**
     * 扣减信用余额
     *
     * @param bills 业务单据
     * @param operateKey 操作编码
     * @return 信控结果
     */
    public List<CheckResult> reduceBalance(DynamicObject[] bills, String operateKey) {
        // Reduce and increase both go through update: direction is decided there by comparing the
        // operate key with each strategy's update op, not by which method was called.
        logger.info("扣减信用余额 reduceBalance begin : " + System.currentTimeMillis());
        return update(bills, operateKey);
    }

    /**
     * 增加信用余额
     *
     * @param bills 业务单据
     * @param operateKey 操作编码
     * @return 信控结果
     */
    public List<CheckResult> increaseBalance(DynamicObject[] bills, String operateKey) {
        logger.info("增加信用余额 increaseBalance begin : " + System.currentTimeMillis());
        return update(bills, operateKey);
    }
    /**
     * 更新信用相关数据
     *
     * 根据业务单据数据更新信用流水和信用档案，并返回校验结果；锁在事务结束后释放
     */
    public Map<String, List> updateAndReturnLock(DynamicObject[] bills, String operateKey) {
        // TX.required joins the caller's transaction or opens one; the try-with-resources closes
        // the handle on every path, including the rethrow.
        try (TXHandle txHandle = TX.required()) {
            StringBuilder logStrBuilder = new StringBuilder("UPDATECREDIT:").append(lineSeparator);
            logStrBuilder.append("begin:")
                    .append(new Date(System.currentTimeMillis()))
                    .append(lineSeparator);
            // Empty input returns a map without "checkResults", so update returns null for it.
            if (bills == null || bills.length == 0)
                return new HashMap<>();

            Map<String, List> returnMap = new HashMap<String, List>();
            List<CheckResult> results = new LinkedList<>();
            CreditContext context = createContext(bills, operateKey, "UPDATE");
            CcmLogHelper.startCreditLogForService(bills, operateKey, "UPDATE");
            logStrBuilder.append("1.createContext:").append(SerializationUtils.toJsonString(context)).append(lineSeparator);
            List<CreditScheme> schemes = getSchemes(bills, context, facade);
            logStrBuilder.append("2.getSchemes: scheme.size :").append(schemes != null ? schemes.size() : 0).append(lineSeparator);

            Lock lock = new Lock();
            long lockTime = 0;
            try {
                // Inside the try, so an invalid scheme goes through the catch: the failure is
                // logged, the transaction marked for rollback, the lock closed and the exception
                // rethrown.
                checkScheme(schemes, results);
                logStrBuilder.append("3.checkScheme: scheme.size :").append(schemes != null ? schemes.size() : 0).append(lineSeparator);
                CcmLogHelper.writeCreateSchemeLog(schemes);
                List<JournalGroup> saveableJournalGroups = new LinkedList<>();
                List<JournalGroup> deleteableJournalGroups = new LinkedList<>();
                List<CreditArchive> updateableArchives = new LinkedList<>();
                // Bill ids are used only to load journals saved earlier, which reverse handling
                // needs.
                Set<Long> billIds = Arrays.stream(bills).map(bill -> bill.getLong("id")).collect(Collectors.toSet());
                List<DynamicObject> billList = Arrays.asList(bills);
                ArchiveValidator validator = new ArchiveValidator();
                logStrBuilder.append("4.begin loopSchemes :").append(lineSeparator);
                boolean hasExtPoint = getBillsGrpBySchemeMap(schemes, billList, context);
                Map<Long, List<DynamicObject>> extBillGrpBySchemeMap = context.getBillsGroupBySchemeMap();
                for (CreditScheme scheme : schemes) {
                    if (scheme == null) {
                        continue;
                    }
                    if (hasExtPoint && extBillGrpBySchemeMap != null && extBillGrpBySchemeMap.size() > 0) {
                        billList = extBillGrpBySchemeMap.get(scheme.getId());
                    }
                    if (billList == null || billList.size() == 0) {
                        continue;
                    }
                    HashMap<String, CreditArchive> creditArchiveMap = new HashMap<>(16);
                    //扣减和反扣减流水排重过滤
                    Set<Long> reversedJournalIdSet = new HashSet<>();
                    List<BillStrategy> allBillStrategies = scheme.getBillStrategies();
                    List<BillStrategy> billStrategies = scheme.getBillStrategies(context.getEntityKey());
                    for (BillStrategy billStrategy : billStrategies) {
                        List<BillStrategy> strategies = getDistinctBillStrategies(context, allBillStrategies, billStrategy);
                        scheme.setBillStrategies(strategies);
                        //根据方案中的更新op，与上下文中的op，是否相同,相同就正向，不同，就反向
                        String updateOp = scheme.getBillStrategy(context.getEntityKey()).getUpdateOp();
                        boolean isReverse = !Objects.equals(updateOp, context.getOperateKey());
                        logStrBuilder.append("4.loopSchemeid :");
                        logStrBuilder.append(scheme.getId()).append("---updateop: ").append(updateOp).append("---isReverse = ").append(isReverse).append(lineSeparator);
                        CreditPluginProxy pluginProxy = new CreditPluginProxy(scheme, context, facade);
                        List<JournalGroup> journalGroups = null;
                        if (isReverse) {
                            boolean isReverseForMultiBs = false;
                            Set<String> updateOpSet = new HashSet<>(16);
                            //是否针对多个单据策略反向
                            if (scheme.isReverseForAllBS()){
                                int count = 0;
                                for (BillStrategy bs : scheme.getBillStrategies()) {
                                    if (context.getEntityKey().equals(bs.getEntityKey())) {
                                        if (bs.getReverseOps().contains(operateKey)){
                                            count++;
                                            updateOpSet.add(bs.getUpdateOp());
                                        }
                                    }
                                }
                                if (count > 1){
                                    isReverseForMultiBs = true;
                                }
                            }
                            //true. 则收集正向的流水全部来进行反向处理
                            if (isReverseForMultiBs) {
                                logStrBuilder.append("5.journal: isReverse = ").append(isReverse).append(" ---isReverseForMultiBs = true --- updateOpSet = ").append(updateOpSet).append(lineSeparator);
                                journalGroups = facade.loadJournals(scheme, context.getEntityKey(), updateOpSet, billIds);
                            }else {
                                // Journals saved earlier under this strategy's update op are
                                // loaded for reversal, and any already taken by an earlier
                                // strategy of the same scheme are dropped from them.
                                journalGroups = facade.loadJournals(scheme, context.getEntityKey(), updateOp, billIds);
                                //排重过滤处理
                                filterJournalGroup(reversedJournalIdSet, journalGroups);
                            }
                            logStrBuilder.append("5.journal: isReverse = true").append("---loadJournals.size : ").append(journalGroups != null ? journalGroups.size() : 0).append(lineSeparator);
                        } else {
                            // Forward direction builds new journals from the bills of this scheme.
                            journalGroups = pluginProxy.buildJournals(billList);//构建流水
                            logStrBuilder.append("5.journal: isReverse = false").append("---buildJournalGroups.size : ").append(journalGroups != null ? journalGroups.size() : 0).append(lineSeparator);
                        }
                        CcmLogHelper.writeCreateJournalLog(scheme, journalGroups);
                        List<DimensionValue> dimensionValues = getDimensionValues(journalGroups);
                        logStrBuilder.append("5.journal: dimensionValues").append((dimensionValues != null ? SerializationUtils.toJsonString(dimensionValues) : 0)).append(lineSeparator);
                        ArchiveCollection creditArchives = pluginProxy.loadArchives(dimensionValues);//预加载档案
                        //1.档案不存在，不用加锁，不进行信控处理
                        List<CheckResult> preloadResults = validator.validate(journalGroups, creditArchives, true);
                        results.addAll(preloadResults);
                        logStrBuilder.append("6.archive_validate_preloadArchives: ").append(SerializationUtils.toJsonString(preloadResults)).append(lineSeparator);
                        // Without archives this strategy is skipped before locking, and its
                        // journals are neither saved nor queued for deletion.
                        if (ObjectUtils.isEmpty(creditArchives)) {
                            logStrBuilder.append("6.archive_validate_preloadArchives: noarchives,continue nextScheme.").append(lineSeparator);
                            continue;
                        }
                        //2.加锁
                        logStrBuilder.append("7.trylock first time begin: ").append(new Date(System.currentTimeMillis())).append(lineSeparator);
                        // Bills whose keys cannot be locked are removed from journalGroups here,
                        // each with a failure result and record, while the other bills carry on.
                        tryLock(journalGroups, lock, results, "UPDATE");
                        logStrBuilder.append("7.trylock first time end: ").append(new Date(System.currentTimeMillis())).append(lineSeparator);
                        //3.加锁后重新加载档案
                        List<DimensionValue> dimensionValuesSecond = getDimensionValues(journalGroups);
                        creditArchives = pluginProxy.loadArchives(dimensionValuesSecond);
                        CcmLogHelper.writeArchiveBeforeLog(scheme, creditArchives);
                        //4.再次校验档案
                        List<CheckResult> secondResults = validator.validate(journalGroups, creditArchives, true);
                        results.addAll(secondResults);
                        //5.没有流水时跳过
                        if (journalGroups == null) {
                            logStrBuilder.append("8.journal: isReverse = ").append(isReverse).append("---fixValiAndTryLockJournalGroups.size : ").append(journalGroups != null ? journalGroups.size() : 0).append(lineSeparator);
                            continue;
                        }
                        //收集待删除或待保存的流水组
                        if (isReverse) {
                            deleteableJournalGroups.addAll(journalGroups);
                        } else {
                            saveableJournalGroups.addAll(journalGroups);
                        }
                        // Same sharing as in check: a dimension already seen under an earlier
                        // strategy of this scheme keeps using the first archive object, so its
                        // amounts accumulate on one instance.
                        for (Map.Entry<DimensionValue, CreditArchive> creditArchiveEntry : creditArchives.entrySet()) {
                            DimensionValue dimensionValue = creditArchiveEntry.getKey();
                            CreditArchive creditArchive = creditArchiveEntry.getValue();
                            String archiveKey = dimensionValue.getValue();
                            CreditArchive existArchive = creditArchiveMap.get(archiveKey);
                            if (existArchive == null) {
                                creditArchiveMap.put(archiveKey, creditArchive);
                            } else {
                                creditArchives.put(dimensionValue, existArchive);
                            }
                        }
                        //6.投账
                        List<CheckResult> updateResults = pluginProxy.update(journalGroups, creditArchives, isReverse);
                        results.addAll(updateResults);
                        // The same archive object can be added once per strategy;
                        // updateAndCheckVersion skips repeated ids.
                        updateableArchives.addAll(creditArchives.values());
                        CcmLogHelper.writeArchiveAfterLog(scheme, creditArchives);
                    }
                }
                //根据应用开关去处理
                Boolean ischeckdupjournal = (Boolean) SysParamHelper.getCCMSysParam("ischeckdupjournal");
                if (!Boolean.FALSE.equals(ischeckdupjournal)){
                    //开关不为false的情况
                    checkDuplicateJournal(operateKey, saveableJournalGroups);
                }
                int totalJournalCount = saveableJournalGroups.stream()
                    .mapToInt(g -> g.getJournals() != null ? g.getJournals().size() : 0)
                    .sum();
                logger.info("CreditService update journal count: {}, bill count: {}", totalJournalCount, bills.length);
                logger.info(logStrBuilder.toString());

                //7.保存流水和档案
                facade.saveJournals(saveableJournalGroups);
                cacheDeleteJournals(deleteableJournalGroups);//只缓存
                facade.saveArchives(updateableArchives);
                updateAndCheckVersion(updateableArchives);
                returnMap.put("checkResults", results);
                // On success, locks are released only when the transaction ends; the catch path
                // closes them at once.
                unlockAllOnEnded(lock);
                CcmLogHelper.writeCreditLog(results);
            } catch (Exception e) {
                // Records the failure with the results gathered so far, then rolls back and
                // rethrows, so callers never receive partial results after an exception.
                CcmLogHelper.collectUpdateExpResult(bills, operateKey, results, e.toString());
                CcmLogHelper.collectExpLog(e);
                //8.回滚事务
                txHandle.markRollback();
                logger.error(e);
                lock.close();
                long closeLockTime = System.currentTimeMillis();
                logger.info("更新信用余额 update---本次分布式锁（创建到）耗时 ：{}", (closeLockTime - lockTime));
                throw e;
            }
            // The map only ever holds "checkResults".
            return returnMap;
        }
    }

    private void cacheDeleteJournals(List<JournalGroup> journalGroups) {
        if (journalGroups == null || journalGroups.isEmpty()) {
            return;
        }
        // The queue is keyed by trace id in the "ccm" app cache, so calls within one trace add to
        // the same value.
        String traceId = RequestContext.get().getTraceId();
        IAppCache appCache = AppCache.get("ccm");
        String cacheKey = "deletejournal_" + traceId;
        StringBuilder journalPks = new StringBuilder();
        String deleteJournalIds= appCache.get(cacheKey, String.class);
        // New ids are appended as a comma-separated list: an existing "11,12" plus journal 13
        // gives "11,12,13".
        if (StringUtils.isNotBlank(deleteJournalIds)){
            journalPks.append(deleteJournalIds);
        }
        for (JournalGroup journalGroup : journalGroups) {
            if (journalGroup != null) {
                for (Journal journal : journalGroup.getJournals()) {
                    if (journal != null) {
                        if (journalPks.length() > 0){
                            journalPks.append(",");
                        }
                        journalPks.append(journal.getJournalId());
                    }
                }
            }
        }
        appCache.put(cacheKey, journalPks.toString());
    }

    /**
     * Works in place on each group's journal list, keeping the first occurrence of a journal id
     * across all calls that share the set; groups [j1, j2] then [j2, j3] leave the second as [j3].
     */
    private void filterJournalGroup(Set<Long> reversedJournalIdSet, List<JournalGroup> journalGroups) {
        //相同流水只反向处理一次
        for (JournalGroup journalGroup : journalGroups) {
            List<Journal> journals = journalGroup.getJournals();
            if (journals == null || journals.isEmpty()) {
                continue;
            }
            Iterator<Journal> iterator = journals.iterator();
            while (iterator.hasNext()) {
                Journal journal = iterator.next();
                if (reversedJournalIdSet.contains(journal.getJournalId())) {
                    iterator.remove();
                    continue;
                }
                reversedJournalIdSet.add(journal.getJournalId());
            }
        }
    }

    /**
     * With strategies A and B for entity E1 and C for E2, and A as current, the result is [A, C],
     * so only one strategy for the context entity remains.
     */
    private List<BillStrategy> getDistinctBillStrategies(CreditContext context, List<BillStrategy> allBillStrategies, BillStrategy billStrategy) {
        List<BillStrategy> strategies = new ArrayList<>(16);
        strategies.add(billStrategy);
        for (BillStrategy strategy : allBillStrategies) {
            if (!Objects.equals(strategy.getEntityKey(), context.getEntityKey())) {
                strategies.add(strategy);
            }
        }
        return strategies;
    }

    //采用乐观锁的机制：version
    private void updateAndCheckVersion(List<CreditArchive> updateableArchives){
        // Nothing is compared when no archives were updated or when no check in this trace cached
        // versions; the cache entry is removed as soon as it is read.
        if (updateableArchives == null || updateableArchives.size() == 0){
            return;
        }
        DistributeSessionlessCache sessionLessCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(CACHE_KEY);
        RequestContext context = RequestContext.get();
        String uniqueKey = context.getTenantId() + context.getTraceId();
        Map<String, String> id2VersionMap = sessionLessCache.getAll(uniqueKey);
        sessionLessCache.remove(uniqueKey);
        if (id2VersionMap == null || id2VersionMap.isEmpty()){
            return;
        }
        // Sorting by id gives concurrent updates the same row order.
        updateableArchives.sort(Comparator.comparing(CreditArchive::getId));
        String sql = "UPDATE T_CCM_ARCHIVE SET FVERSION = FVERSION + 1 WHERE FID = ? AND FVERSION = ?;";
        List<Object[]> paramList = new ArrayList<>();
        Set<Long> archiveIdSet = new HashSet<>();
        for (CreditArchive updateableArchive : updateableArchives) {
            long archiveId = updateableArchive.getId();
            String versionStr = id2VersionMap.get(String.valueOf(archiveId));
            // Archives without a cached version are skipped, and archiveIdSet drops repeated ids,
            // so each archive is updated at most once.
            if (StringUtils.isNotBlank(versionStr) && archiveIdSet.add(archiveId)){
                Object[] param = new Object[2];
                param[0] = archiveId;
                param[1] = Long.parseLong(versionStr);
                paramList.add(param);
            }
        }
        if (!paramList.isEmpty()){
            // Each batch count lines up with paramList; 0 means the archive's version changed
            // after the check cached it, for example cached 5 while the row holds 6, and the whole
            // update fails with that archive id.
            int[] results = DB.executeBatch(DBRoute.of("scm"), sql, paramList);
            for (int i = 0; i < results.length; i++){
                if(results[i] == 0){
                    throw new KDBizException(String.format(ResManager.loadKDString("单据对应的信用档案存在并发锁“%s”，请稍后再试。",
                            "CreditService_3", "scmc-ccm-business"), paramList.get(i)[0]));
                }
            }
        }
    }

    /**
     * 更新信用相关数据
     *
     * 根据业务单据数据更新信用相关数据并返回校验结果，结束时强制释放返回的锁
     */
    public List<CheckResult> update(DynamicObject[] bills, String operateKey){
        // Keys are only filled when the returned map contains "lockKeys"; force unlocking runs in
        // finally, so it applies whether update returns or throws.
        List<String> lockKeys = new ArrayList<>();
        try{
            Map<String, List> resMap = updateAndReturnLock(bills, operateKey);

            if(resMap.get("lockKeys") != null) {
                lockKeys.addAll(resMap.get("lockKeys"));
            }

            // Null for empty input, because updateAndReturnLock then returns an empty map.
            return resMap.get("checkResults");

        }finally {
            if(lockKeys.size() > 0)
                DLock.forceUnlock(lockKeys.toArray(new String[0]));
        }
    }

    /**
     * For each failed result that has a bill number, removes the first group with the same scheme
     * id and bill number; successful results and groups without a bill number are ignored.
     */
    private void deleteInvalidJournalGroup(List<JournalGroup> deleteableJournalGroups, List<CheckResult> results) {
        for (CheckResult info : results) {
            String expBillNo = info.getBillno();
            if (expBillNo == null || "".equals(expBillNo)) {
                continue;
            }
            long schemeId = info.getSchemeId();
            if(info.isSuccess()) {
                continue;
            }

            Iterator<JournalGroup> iterator = deleteableJournalGroups.iterator();

            while (iterator.hasNext()) {
                JournalGroup journalGroup = iterator.next();
                String billNo = journalGroup.getBillNo();
                if (billNo == null || "".equals(billNo)) {
                    continue;
                }
                long  id = journalGroup.getScheme().getId();
                if (schemeId != id) {
                    continue;
                }
                if (!expBillNo.equals(billNo)) {
                    continue;
                }
                iterator.remove();
                // Stops after the first match, so one failed result removes at most one group.
                break;
            }
        }
    }

    /**
     * Duplicates are detected by value string, keeping the first DimensionValue seen and journal
     * order; a null list gives an empty list, but each group must have a non-null journal list.
     */
    private List<DimensionValue> getDimensionValues(List<JournalGroup> journals) {
        List<DimensionValue> dimensionValues = new LinkedList<>();
        if (journals == null) {
            return dimensionValues;
        }
        Set<String> dimensionValueStrs = new HashSet<>(journals.size());
        for (JournalGroup journalGroup : journals) {
            for (Journal journal : journalGroup.getJournals()) {
                DimensionValue dimensionValue = journal.getDimensionValue();
                if (dimensionValueStrs.contains(dimensionValue.getValue()))
                    continue;
                dimensionValues.add(dimensionValue);
                dimensionValueStrs.add(dimensionValue.getValue());
            }
        }
        return dimensionValues;
    }

    private CreditContext createContext(DynamicObject[] bills, String operateKey, String creditAction) {
        // Callers must reject empty arrays first, because bills[0] is read directly.
        String entityKey = bills[0].getDataEntityType().getName();
        CreditContext context = new CreditContext();
        context.setEntityKey(entityKey);
        context.setOperateKey(operateKey);
        context.setCreditAction(creditAction);
        CreditContext.set(context);
        return context;
    }

    /**
     * Org ids come from a HashSet, so scheme order is not tied to bill order; matching also prunes
     * each scheme's strategies, and a scheme seen for several orgs is kept once by id.
     */
    private List<CreditScheme> getSchemes(DynamicObject[] bills, CreditContext context, CreditServiceFacade creditServiceFacade) {
        Set<Long> creditUnits = getBillOrgIds(bills, context, creditServiceFacade);
        Monitor.getDebugInfo().setOrgIds(creditUnits);
        List<CreditScheme> allSchemes = new LinkedList<>();
        for (Long orgId : creditUnits) {// 汇总各组织的匹配方案
            List<CreditScheme> schemes = creditServiceFacade.getSchemes(orgId);
            for (CreditScheme scheme : schemes) {
                if (isSchemeMatch(scheme, context)) {
                    addIfAbsent(scheme, allSchemes);// 按方案id去重
                } else {
                    Monitor.getDebugDetail(scheme).info(getClass(), "scheme not match");// 方案不匹配
                }
            }
        }
        return allSchemes;
    }

    /**
     * The org field configured for the entity can sit on an entry or on the header; entry-level
     * fields collect org ids from every row of every bill, and null orgs are skipped.
     */
    private Set<Long> getBillOrgIds(DynamicObject[] bills, CreditContext context, CreditServiceFacade creditServiceFacade) {
        EntityConfig config = creditServiceFacade.getConfig(context.getEntityKey());
        Set<Long> creditUnits = new HashSet<>();
        Field orgField = config.getOrgField();// 拿到组织字段
        if (orgField.getEntryKey() != null) {
            for (DynamicObject bill : bills) {
                DynamicObjectCollection entry = bill.getDynamicObjectCollection(orgField.getEntryKey());
                for (DynamicObject row : entry) {
                    DynamicObject creditUnit = row.getDynamicObject(orgField.getKey());
                    if (creditUnit != null) {
                        creditUnits.add(creditUnit.getLong("id"));
                    }
                }
            }
        } else {
            for (DynamicObject bill : bills) {
                DynamicObject creditUnit = bill.getDynamicObject(orgField.getKey());
                if (creditUnit != null) {
                    creditUnits.add(creditUnit.getLong("id"));
                }
            }
        }
        return creditUnits;
    }

    /**
     * Strategies for this entity whose ops do not match are removed from the list returned by
     * getBillStrategies; strategies of other entities are kept, and the scheme matches only if at
     * least one strategy for this entity remains.
     */
    private boolean isSchemeMatch(CreditScheme scheme, CreditContext context) {
        List<BillStrategy> billStrategies = scheme.getBillStrategies();
        boolean isMatch = false;
        Iterator<BillStrategy> iterator = billStrategies.iterator();
        while (iterator.hasNext()) {
            BillStrategy billStrategy = iterator.next();
            if (Objects.equals(billStrategy.getEntityKey(), context.getEntityKey())) {//策略的业务单据与上下文的实体编码一致
                if (!isOpMatch(billStrategy, context, scheme.getQuotaType().getQuotaType())) {
                    iterator.remove();  //匹配到对应的单据，但是操作不匹配
                } else {
                    isMatch = true; //匹配
                }
            }
        }
        return isMatch;
    }

    /**
     * 判断单据操作key是否匹配信控策略
     *
     * @param billStrategy 单据策略
     * @param context      信用上下文
     * @param quotaType    额度类型
     * @return 是否匹配
     */
    private boolean isOpMatch(BillStrategy billStrategy, CreditContext context, String quotaType) {
        // For CHECK, an op in the check ops matches; otherwise only amount quotas in cancel mode
        // with non-empty check ops accept reduce or increase ops, so quota "amount", mode cancel,
        // check ops {submit} and reduce op "audit" still match "audit".
        if ("CHECK".equals(context.getCreditAction())) {
            if (billStrategy.getCheckOps().contains(context.getOperateKey())) {
                return true;
            } else {
                //金额类且为取消模式、并配置了校验操作时，扣减或增加操作也参与校验
                if (StringUtils.equals("amount", quotaType)) {
                    if (StringUtils.equals(CANCEL, billStrategy.getMode()) && !billStrategy.getCheckOps().isEmpty()) {
                        return billStrategy.getReduceOps().contains(context.getOperateKey()) || billStrategy.getIncreaseOps().contains(context.getOperateKey());
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            }
        } else if ("UPDATE".equals(context.getCreditAction())) {
            // For UPDATE, the op must be the strategy's update op or one of its reverse ops;
            // actions other than the three named here never match.
            return Objects.equals(context.getOperateKey(), billStrategy.getUpdateOp()) || billStrategy.getReverseOps().contains(context.getOperateKey());
        } else if ("QUERYBALANCE".equals(context.getCreditAction())) {
            return true;
        }
        return false;
    }

    /**
     * Linear scan by scheme id; the first scheme added for an id is kept and later copies are
     * dropped.
     */
    private void addIfAbsent(CreditScheme scheme, List<CreditScheme> schemes) {
        for (CreditScheme s : schemes) {
            if (Objects.equals(scheme.getId(), s.getId())) {
                return;
            }
        }
        schemes.add(scheme);
    }


    /**
     * 重新生成指定单据的投账信息
     *
     * @param bills 业务单据
     * @param operateKey 操作编码
     * @return 空结果
     */
    public List<CheckResult> rebuildJournal(DynamicObject[] bills, String operateKey) {
        // Uses the UPDATE action so schemes match on update and reverse ops; the returned list is
        // always empty, and validation results are not passed back.
        if (bills == null || bills.length < 1) {
            return new ArrayList<>(0);
        }
        CreditContext context = createContext(bills, operateKey, "UPDATE");
        List<CreditScheme> schemes = getSchemes(bills, context, facade);
        checkScheme(schemes);
        try (Lock lock = new Lock()) {
            for (CreditScheme scheme : schemes) {
                rebuildJournal0(scheme, context, bills);
            }
        }
        return new LinkedList<>();
    }

    /**
     * 重新生成指定单据在指定信用方案下的投账
     *
     * @param scheme 信用方案
     * @param bills 业务单据
     * @param operateKey 操作编码
     */
    public void rebuildJournal(CreditScheme scheme, DynamicObject[] bills, String operateKey) {
        if (bills == null || bills.length < 1) {
            return;
        }
        CreditContext context = createContext(bills, operateKey, "UPDATE");
        // Matching may remove strategies from the scheme passed in; a mismatch is logged and
        // nothing is rebuilt, and this overload does not run the scheme validator.
        if (!isSchemeMatch(scheme, context)) {
            logger.error("isSchemeMatch false for scheme: {}", scheme.getId());
            return;
        }
        rebuildJournal0(scheme, context, bills);
    }

    /**
     * 按参数中指定的方案ID重新生成指定单据的投账信息
     *
     * @param bills 业务单据
     * @param operateKey 操作编码
     * @param parameters 参数，需包含 schemeId
     * @return 空结果
     */
    public List<CheckResult> rebuildJournals(DynamicObject[] bills, String operateKey, Map<String, Object> parameters) {
        // schemeId must hold a Long, because it is cast directly; a missing scheme id or unknown
        // scheme returns an empty list.
        if (bills == null || bills.length < 1 || parameters == null || parameters.get("schemeId") == null) {
            return new ArrayList<>(0);
        }
        CreditContext context = createContext(bills, operateKey, "UPDATE");
        Set<Long> schemeIdSet = new HashSet<>();
        schemeIdSet.add((Long) parameters.get("schemeId"));
        // The scheme is read by id directly, without matching it against the bills' organizations
        // or operation.
        List<CreditScheme> schemesList = new SchemeReader().getSchemes(schemeIdSet);
        if (schemesList == null || schemesList.isEmpty()) {
            return new ArrayList<>(0);
        }
        CreditScheme scheme = schemesList.get(0);
        checkScheme(Collections.singletonList(scheme));
        rebuildJournal0(scheme, context, bills);
        return new LinkedList<>();
    }

    /**
     * 反向处理已保存的流水，再根据单据重新生成流水并投账，最后保存流水和档案
     *
     * @param scheme 信用方案
     * @param context 信用上下文
     * @param bills 业务单据
     */
    private void rebuildJournal0(CreditScheme scheme, CreditContext context, DynamicObject[] bills) {
        // Journals previously saved under the context's operate key are locked as "REBUILD_H" and
        // newly built ones as "REBUILD_N"; bills that fail either lock drop out of that list only.
        Set<Long> billIds = Arrays.stream(bills).map(bill -> bill.getLong("id")).collect(Collectors.toSet());
        List<DynamicObject> billList = Arrays.asList(bills);
        try (Lock lock = new Lock()) {
            CreditPluginProxy pluginProxy = new CreditPluginProxy(scheme, context, facade);
            List<CheckResult> results = new LinkedList<>();
            List<JournalGroup> pastSavedJournals = facade.loadJournals(scheme, context.getEntityKey(), context.getOperateKey(), billIds);
            tryLock(pastSavedJournals, lock, results, "REBUILD_H");
            List<JournalGroup> journalGroups = pluginProxy.buildJournals(billList);
            tryLock(journalGroups, lock, results, "REBUILD_N");
            List<DimensionValue> dimensionValues = getDimensionValues(journalGroups);
            List<DimensionValue> pastDimensionValues = getDimensionValues(pastSavedJournals);
            List<DimensionValue> allDimensionValues = new LinkedList<>();
            allDimensionValues.addAll(dimensionValues);
            allDimensionValues.addAll(pastDimensionValues);
            // Archives are loaded for the union of old and new dimensions, so amounts can move
            // from an old dimension to a new one in a single pass.
            ArchiveCollection archives = pluginProxy.loadArchives(allDimensionValues);
            ArchiveValidator validator = new ArchiveValidator();
            List<CheckResult> validateResult = validator.validate(journalGroups, archives);// 校验档案
            results.addAll(validateResult);
            // The old journals are reversed before the new ones are posted, on the same archive
            // objects, so each archive ends with the net change.
            pluginProxy.update(pastSavedJournals, archives, true);                         // 投账， isReverse: true/false 反向/正向
            pluginProxy.update(journalGroups, archives, false);

            // Old journals are deleted and new ones saved in the caller's transaction; the
            // method's own lock is closed when it returns.
            facade.deleteJournals(pastSavedJournals);                            // 保存数据
            facade.saveJournals(journalGroups);
            facade.saveArchives(archives.values());
        }
    }

    /**
     * 根据信用档案查询可用金额
     */
    public List<QueryAmountSumResult> queryAmountSum(String dimension, List<String> dimensionValues) {
        List<QueryAmountSumResult> results = new ArrayList<>();
        // Blank dimension or no values gives an empty list before any query.
        if (StringUtils.isEmpty(dimension) || dimensionValues == null || dimensionValues.isEmpty()) {
            return results;
        }

        //信控维度
        QFilter dimensionFilter = new QFilter("number", "=", dimension);
        DynamicObject dimensionObject = BusinessDataServiceHelper.loadSingleFromCache("ccm_dimension", new QFilter[]{dimensionFilter});
        // The dimension must exist and have a positive primary key; otherwise the result is empty.
        if (dimensionObject == null || dimensionObject.getPkValue() == null || (Long)dimensionObject.getPkValue() <= 0) {
            return results;
        }

        //信用档案
        DynamicObject[] archives = queryArchives(dimension, dimensionValues, "KZFW001");

        if (archives == null) {
            return results;
        }

        //正式档案
        List<DynamicObject> normalArchives = getNormalArchives(archives);
        // 临时额度档案
        Map<Long, BigDecimal> tmpArchivesData = getTmpArchivesData(archives);

        //可用额度 = 额度 + 临时额度 - 扣减额 + 增加额
        for (DynamicObject archive : normalArchives) {
            QueryAmountSumResult result = new QueryAmountSumResult();

            Long archiveId = archive.getLong("id");
            DynamicObject scheme = archive.getDynamicObject("scheme");
            DynamicObject currency = scheme.getDynamicObject("currency");
            String dimensionValue = archive.getString("dimensionvalue");
            BigDecimal quotaAmt = archive.getBigDecimal("quota");
            BigDecimal quotaTmpAmt = BigDecimal.ZERO;
            // Temporary quota is looked up by the normal archive's id, since getTmpArchivesData
            // keys temporary quotas by relatedid.
            if (tmpArchivesData.get(archiveId) != null) {
                quotaTmpAmt = tmpArchivesData.get(archiveId);
            }
            BigDecimal reduceAmt = archive.getBigDecimal("reducesum");
            BigDecimal increaseAmt = archive.getBigDecimal("increasesum");

            // Worked example: quota 1000, temporary 200, reduced 300, increased 50 gives 1000 +
            // 200 - 300 + 50 = 950 available.
            BigDecimal availableQuotaAmt = quotaAmt.add(quotaTmpAmt).subtract(reduceAmt).add(increaseAmt);

            result.setDimension(dimension);
            result.setDimensionValue(dimensionValue);
            result.setScheme(scheme.getString("name"));
            result.setSchemeId((Long)scheme.getPkValue());
            result.setCurrency(currency.getString("name"));
            result.setCurrencyId((Long)currency.getPkValue());
            result.setQuotaAmt(quotaAmt);
            result.setQuotaTmpAmt(quotaTmpAmt);
            result.setReduceAmt(reduceAmt);
            result.setIncreaseAmt(increaseAmt);
            result.setAvailableQuotaAmt(availableQuotaAmt);

            results.add(result);
        }

        return results;
    }

    /**
     * 根据信用档案查询逾期天数
     */
    public List<QueryDaySumResult> queryDaySum(String dimension, List<String> dimensionValues) {
        List<QueryDaySumResult> results = new ArrayList<>();
        if (StringUtils.isEmpty(dimension) || dimensionValues == null || dimensionValues.isEmpty()) {
            return results;
        }
        //信控维度
        QFilter dimensionFilter = new QFilter("number", "=", dimension);
        DynamicObject dimensionObject = BusinessDataServiceHelper.loadSingleFromCache("ccm_dimension", new QFilter[]{dimensionFilter});
        if (dimensionObject == null || dimensionObject.getPkValue() == null || (Long)dimensionObject.getPkValue() <= 0) {
            return results;
        }
        //信用档案
        DynamicObject[] archives = queryArchives(dimension, dimensionValues, "KZFW002");
        if (archives == null) {
            return results;
        }
        //正式档案
        List<DynamicObject> normalArchives = getNormalArchives(archives);
        // 临时额度档案
        Map<Long, BigDecimal> tmpArchivesData = getTmpArchivesData(archives);
        // 1.查询正式档案的逾期单据数据
        Map<Long, Map<String, Object[]>> overdueBillsMap = getOverdueBillsMap(normalArchives, (Long) dimensionObject.getPkValue());

        // 2.逾期天数 = 当前日期 - 最早计算日期，不大于0时为0
        for (DynamicObject archive : normalArchives) {
            //信用方案
            QueryDaySumResult result = new QueryDaySumResult();

            Long archiveId = archive.getLong("id");
            DynamicObject scheme = archive.getDynamicObject("scheme");
            Long schemeId = (Long)scheme.getPkValue();
            String dimensionValue = archive.getString("dimensionvalue");
            BigDecimal quotaDay = archive.getBigDecimal("quota");
            BigDecimal quotaTmpDay = BigDecimal.ZERO;
            if (tmpArchivesData.get(archiveId) != null) {
                quotaTmpDay = tmpArchivesData.get(archiveId);
            }

            BigDecimal maxOverdueDay = BigDecimal.ZERO;
            //信用档案逾期数据：最早计算日期，逾期金额
            Map<String, Object[]> overdueBillsDataMap = overdueBillsMap.get(schemeId);
            if (overdueBillsDataMap != null) {
                Object[] overdueBillsData = overdueBillsDataMap.get(dimensionValue);
                if (overdueBillsData != null && overdueBillsData[Code_MAXOVERDUEDAY] != null) {
                    Date overdueBillsDate = (Date) overdueBillsData[Code_MAXOVERDUEDAY];
                    Date now = new Date();
                    // Per the formula above, an earliest date ten days ago gives 10; zero or a
                    // negative difference leaves 0. When the strategy has an amount field, the
                    // stored date is the time of the query, so the result is 0.
                    int billOverdueDays = DateUtils.getDiffDays(overdueBillsDate, now);
                    if (billOverdueDays > 0) {
                        maxOverdueDay = new BigDecimal(billOverdueDays);
                    }
                }
            }

            result.setDimension(dimension);
            result.setDimensionValue(dimensionValue);
            result.setScheme(scheme.getString("name"));
            result.setSchemeId((Long) scheme.getPkValue());
            result.setQuotaDay(quotaDay);
            result.setQuotaTmpDay(quotaTmpDay);
            result.setMaxOverdueDay(maxOverdueDay);

            results.add(result);
        }

        return results;
    }

    /**
     * 根据信用档案查询逾期金额
     */
    public List<QueryOverdueAmtResult> queryOverdueAmt(String dimension, List<String> dimensionValues) {
        List<QueryOverdueAmtResult> results = new ArrayList<>();
        if (StringUtils.isEmpty(dimension) || dimensionValues == null || dimensionValues.isEmpty()) {
            return results;
        }
        //信控维度
        QFilter dimensionFilter = new QFilter("number", "=", dimension);
        DynamicObject dimensionObject = BusinessDataServiceHelper.loadSingleFromCache("ccm_dimension", new QFilter[]{dimensionFilter});
        if (dimensionObject == null || dimensionObject.getPkValue() == null || (Long)dimensionObject.getPkValue() <= 0) {
            return results;
        }
        //信用档案
        DynamicObject[] archives = queryArchives(dimension, dimensionValues, "KZFW006");
        if (archives == null) {
            return results;
        }

        //正式档案
        List<DynamicObject> normalArchives = getNormalArchives(archives);
        // 临时额度档案
        Map<Long, BigDecimal> tmpArchivesData = getTmpArchivesData(archives);

        // Only the summed amount slot is used here; when the strategy has no amount field
        // configured, that sum stays zero.
        Map<Long, Map<String, Object[]>> overdueBillsMap = getOverdueBillsMap(normalArchives, (Long) dimensionObject.getPkValue());

        // 计算档案逾期金额
        for (DynamicObject archive : normalArchives) {
            //信用方案
            QueryOverdueAmtResult result = new QueryOverdueAmtResult();

            Long archiveId = archive.getLong("id");
            DynamicObject scheme = archive.getDynamicObject("scheme");
            DynamicObject currency = scheme.getDynamicObject("currency");
            Long schemeId = (Long)scheme.getPkValue();
            String dimensionValue = archive.getString("dimensionvalue");
            BigDecimal quotaOverdueAmt = archive.getBigDecimal("quota");

            BigDecimal tmpOverdueAmt = BigDecimal.ZERO;
            if (tmpArchivesData.get(archiveId) != null) {
                tmpOverdueAmt = tmpArchivesData.get(archiveId);
            }

            //信用档案逾期数据：最早计算日期，逾期金额
            BigDecimal actualOverdueAmt = BigDecimal.ZERO;
            Map<String, Object[]> overdueBillsDataMap = overdueBillsMap.get(schemeId);
            if (overdueBillsDataMap != null) {
                Object[] overdueBillsData = overdueBillsDataMap.get(dimensionValue);
                if (overdueBillsData != null && overdueBillsData[Code_SUMOVERDUEAMT] != null) {
                    actualOverdueAmt = (BigDecimal)overdueBillsData[Code_SUMOVERDUEAMT];
                }
            }

            result.setDimension(dimension);
            result.setDimensionValue(dimensionValue);
            result.setScheme(scheme.getString("name"));
            result.setSchemeId((Long) scheme.getPkValue());
            result.setCurrency(currency.getString("name"));
            result.setCurrencyId((Long) currency.getPkValue());
            result.setQuotaOverdueAmt(quotaOverdueAmt);
            result.setTmpOverdueAmt(tmpOverdueAmt);
            result.setActualOverdueAmt(actualOverdueAmt);

            results.add(result);
        }

        return results;
    }

    /**
     * Each normal archive's dimension value string becomes a query filter value, across all
     * schemes at once.
     */
    private Map<Long, Map<String, Object[]>> getOverdueBillsMap(List<DynamicObject> normalArchives, Long dimensionId) {
        Map<Long, Map<String, Object[]>> overdueBillsMap = new HashMap<>(16);
        //获取当前维度参数
        DimensionReader dimensionReader = new DimensionReader();
        Dimension dimension = dimensionReader.getDimension(dimensionId);
        //基础资料与实体字段的映射关系
        DimensionEntryFieldMapper dimensionEntryFieldMapper = new DimensionEntryFieldMapper(dimension.getId());
        // 生成查询参数
        List<DimensionValue> dimensionValues = new LinkedList<>();
        for (DynamicObject normalArchive : normalArchives) {
            DimensionValue dimensionValue = new DimensionValue(dimension);
            dimensionValue.setValue(normalArchive.getString("dimensionvalue"));
            dimensionValues.add(dimensionValue);
        }
        // A scheme is read once per archive, but only the first archive of each scheme builds its
        // map, because of the null check just below.
        for (DynamicObject archive : normalArchives) {
            //信用方案
            DynamicObject schemeObject = archive.getDynamicObject("scheme");
            Long schemeId = (Long)schemeObject.getPkValue();
            SchemeReader schemeReader = new SchemeReader();
            CreditScheme scheme = schemeReader.getScheme(schemeId);

            //信用档案逾期数据：最早计算日期、逾期金额；单据币别与方案币别不同时按汇率换算
            Map<String, Object[]> overdueBillsDataMap = new HashMap<>();
            if (overdueBillsMap.get(schemeId) == null) {
                if (scheme.getBillStrategies() != null && !scheme.getBillStrategies().isEmpty()) {
                    // Only the first bill strategy of the scheme supplies the entity, date field
                    // and amount field for the overdue query.
                    BillStrategy billStrategy = scheme.getBillStrategies().get(0);
                    String entityKey = billStrategy.getAssingEntityKey();
                    String calculateDate = billStrategy.getCalculateDate();
                    String calculateAmt = billStrategy.getCalculateAmt();
                    String assingEntityKey = billStrategy.getAssingEntityKey();
                    EntityConfig entityConfig = facade.getConfig(entityKey);
                    //逾期单据数据集
                    try (DataSet billDataSet = queryOverdueBills(scheme, dimension, dimensionValues, billStrategy).distinct()) {
                        for (Row billDataRow : billDataSet) {
                            List<Role> roles = scheme.getDimension().getRoles();
                            DimensionValue dimensionValue = new DimensionValue(scheme.getDimension());
                            for (Role role : roles) {
                                Field field = entityConfig.getField(role.getElement());
                                String entryKey = field.getEntryKey();
                                String fullName = field.getFullName();
                                //找到相对应的基础资料
                                String baseDataKey = dimensionEntryFieldMapper.getBaseDataKey(role.getRoleType());
                                MainEntityType roleBDEntityType = MetadataServiceHelper.getDataEntityType(baseDataKey);
                                // When the role's base data has "masterid" and the entity field is
                                // not a BigIntProp, the query path gets ".masterid" appended so
                                // the row already holds the master id.
                                if (roleBDEntityType != null && roleBDEntityType.findProperty("masterid") != null) {
                                    MainEntityType assEntityType = MetadataServiceHelper.getDataEntityType(assingEntityKey);
                                    if (!(assEntityType.getProperty(fullName) instanceof BigIntProp)) {
                                        fullName = fullName + ".masterid";
                                    }
                                }

                                StringBuilder fullNameStrBuf = new StringBuilder();
                                if (!StringUtils.isBlank(entryKey)) {
                                    fullNameStrBuf.append(entryKey).append('.');
                                }
                                fullNameStrBuf.append(fullName);
                                Object roleValue = billDataRow.get(fullNameStrBuf.toString());
                                // When the field is a BigIntProp, the row holds a plain id, and it
                                // is swapped for that record's master id by a separate query.
                                if (roleBDEntityType != null && roleBDEntityType.findProperty("masterid") != null) {
                                    MainEntityType assEntityType = MetadataServiceHelper.getDataEntityType(assingEntityKey);
                                    if (assEntityType.getProperty(fullName) instanceof BigIntProp) {
                                        QFilter q = new QFilter("id", "=", roleValue);
                                        DynamicObject roleMaster = QueryServiceHelper.queryOne(baseDataKey, "masterid", new QFilter[]{q});
                                        if (roleMaster != null) {
                                            roleValue = roleMaster.getLong("masterid");
                                        }
                                    }
                                }

                                String roleType = role.getRoleType();
                                // 处理统一客户
                                if ("CUSUNICODE".equals(roleType)) {
                                    // 查询客户对应的统一客户, 构建key应用统一客户ID
                                    DynamicObjectCollection cusunicodes = QueryServiceHelper.query("ccm_cusunicode", "id,entry.e_customer", new QFilter[]{new QFilter("entry.e_customer", "=", roleValue)});
                                    if (cusunicodes != null && !cusunicodes.isEmpty()) {
                                        roleValue = cusunicodes.get(0).getLong("id");
                                    }
                                }

                                dimensionValue.putValue(role, roleValue);
                            }
                            // This string is the key matched against archive "dimensionvalue" in
                            // the query methods.
                            String dimensionString = dimensionValue.getValue();

                            //计算日期默认取当前日期
                            Date billCalculateDate = new Date();
                            BigDecimal billCalculateAmt = BigDecimal.ZERO;
                            //配置了取数金额字段时取金额，否则取计算日期字段
                            if (!StringUtils.isEmpty(calculateAmt)) {
                                billCalculateAmt= billDataRow.getBigDecimal(calculateAmt);
                                // 汇率换算
                                Long billcurrency = billDataRow.getLong("billcurrency");
                                long schemeCurrency = scheme.getCurrency();
                                Long schemeExratetable = scheme.getExchangeRateTable();
                                // billcurrency must be non-null for the unboxing; amount 100 at
                                // rate 0.5 becomes 50, and a null rate makes the bill count as 0.
                                if (schemeCurrency != billcurrency.longValue()) {
                                    BigDecimal rate = getRate(billcurrency.longValue(), schemeCurrency, schemeExratetable.longValue(), new Date());
                                    if (rate == null) {
                                        // 单据和方案币别没有维护对应的汇率，金额按0计
                                        billCalculateAmt = BigDecimal.ZERO;
                                    } else {
                                        billCalculateAmt = billCalculateAmt.multiply(rate);
                                    }
                                }
                            }else {
                                billCalculateDate = billDataRow.getDate(calculateDate);
                            }
                            Object[] overdueBillsData;
                            // 当前档案逾期数据是否存在
                            if (overdueBillsDataMap.get(dimensionString) != null) {
                                overdueBillsData = overdueBillsDataMap.get(dimensionString);
                                // 取更早的计算日期
                                Date maxOverdueBillsData = (Date)overdueBillsData[Code_MAXOVERDUEDAY];
                                if (maxOverdueBillsData.after(billCalculateDate)) {
                                    maxOverdueBillsData = billCalculateDate;
                                }
                                BigDecimal billCalculateAmtSum = (BigDecimal)overdueBillsData[Code_SUMOVERDUEAMT];
                                billCalculateAmtSum = billCalculateAmtSum.add(billCalculateAmt);
                                overdueBillsData[Code_MAXOVERDUEDAY] = maxOverdueBillsData;
                                overdueBillsData[Code_SUMOVERDUEAMT] = billCalculateAmtSum;
                            } else {
                                overdueBillsData =  new Object[]{billCalculateDate,billCalculateAmt};
                            }
                            overdueBillsDataMap.put(dimensionString, overdueBillsData);
                        }
                    }
                    // Stored even when empty, which also marks the scheme as already processed for
                    // the remaining archives.
                    overdueBillsMap.put(schemeId, overdueBillsDataMap);
                }
            }
        }

        return overdueBillsMap;
    }

    /**
     * The selector list starts with "id" and goes to the helper; the caller closes the returned
     * DataSet.
     */
    private DataSet queryOverdueBills(CreditScheme scheme, Dimension dimension, List<DimensionValue> dimensionValues, BillStrategy billStrategy) {
        List<String> selectors = new LinkedList<>();
        selectors.add("id");
        AnalyseSumOverdueBillQueryHelper querier = new AnalyseSumOverdueBillQueryHelper();
        return querier.queryOverdueDayBills(scheme, dimension, dimensionValues, billStrategy, selectors);
    }

    /**
     * 获取汇率，币别相同或参数不完整时返回1
     *
     * @param srcCurrency 原币别
     * @param targetCurrency 目标币别
     * @param rateTable 汇率表
     * @param date 日期
     * @return 汇率
     */
    private BigDecimal getRate(long srcCurrency, long targetCurrency, long rateTable, Date date) {
        // Returns 1 when the currencies are equal or any input is zero or null; otherwise the
        // exchange-rate service's result, which the caller handles if null.
        if (srcCurrency == targetCurrency || srcCurrency == 0 || targetCurrency == 0 || rateTable == 0 || date == null) {
            return BigDecimal.ONE;
        }
        return BaseDataServiceHelper.getExchangeRate(rateTable, srcCurrency, targetCurrency, date);
    }

    private DynamicObject[] queryArchives(String dimension, List<String> dimensionValues, String checkType) {
        //信控维度
        QFilter dimensionFilter = new QFilter("dimension.number", "=", dimension);

        //维度值
        QFilter dimensionValueFilter = new QFilter("dimensionvalue", "in", dimensionValues);

        //有效期区间
        Date today = new Date();
        // An archive is active if it starts by the end of today and ends no earlier than the start
        // of today, so one that ended yesterday is excluded.
        QFilter beginDateFilter = new QFilter("begindate", "<=", DateUtils.getEndOfDay(today));
        QFilter endDateFilter = new QFilter("enddate", ">=", DateUtils.getStartOfDay(today));

        //信控类型
        QFilter schemeFilter = new QFilter("scheme.checktype.number", "=", checkType);

        // Both normal and temporary archives are loaded; the caller splits them by archivetype.
        return BusinessDataServiceHelper.load("ccm_archive", "id,scheme,dimension,dimensionvalue,quota,reducesum,increasesum,archivetype,relatedid",
            new QFilter[]{dimensionFilter, dimensionValueFilter, beginDateFilter,endDateFilter,schemeFilter});
    }

    private List<DynamicObject> getNormalArchives(DynamicObject[] archives) {
        List<DynamicObject> normalArchives = new ArrayList<>();
        if (archives != null) {
            for (DynamicObject archive : archives) {
                // 临时档案不计算，只计算正式档案
                String archiveType = archive.getString("archivetype");
                // Any archive type other than "normal" is left out here.
                if ("normal".equals(archiveType)) {
                    normalArchives.add(archive);
                }
            }
        }

        return normalArchives;
    }

    private Map<Long, BigDecimal> getTmpArchivesData(DynamicObject[] archives) {
        Map<Long, BigDecimal> tmpArchivesData = new HashMap<>(16);

        if (archives != null) {
            for (DynamicObject archive : archives) {
                // 正式档案不计算，只计算临时档案
                String archiveType = archive.getString("archivetype");
                // Temporary quotas are summed per related archive id: 100 and 50 both related to
                // archive 7 give 150 under 7.
                if ("temp".equals(archiveType)) {
                    Long relatedId = archive.getLong("relatedid");
                    BigDecimal quota = archive.getBigDecimal("quota");
                    if (tmpArchivesData.get(relatedId) != null) {
                        tmpArchivesData.put(relatedId, tmpArchivesData.get(relatedId).add(quota));
                    } else {
                        tmpArchivesData.put(relatedId, quota);
                    }
                }
            }
        }

        return tmpArchivesData;
    }

    private Set<String> getEntityConfigColumns(String entityKey) {
        Set<String> selectors = new HashSet<>();
        // The config is loaded by entity key as its primary key; with no config an empty, mutable
        // set is returned, which the caller then narrows with retainAll.
        DynamicObject entityConfig = BusinessDataServiceHelper.loadSingleFromCache(entityKey, "ccm_entityconfig");
        if (entityConfig == null) {
            return selectors;
        }
        DynamicObjectCollection selectorEntry = entityConfig.getDynamicObjectCollection("selectors");
        for (DynamicObject selectorRow : selectorEntry) {
            selectors.add(selectorRow.getString("field"));
        }
        // "billno" is always added to the configured selector fields.
        selectors.add("billno");
        return selectors;
    }

    private Set<String> getImNeedInverseColumns(String billEntity) {
        Map<String, Map<String, Object>> settingMap = getColumnsSetting(billEntity, "id,bill,entry.field,entry.isinverse");
        Set<String> needInverseColumnSet = new HashSet<>();
        for (Map.Entry<String, Map<String, Object>> fieldSetting : settingMap.entrySet()) {
            Map<String, Object> setting = fieldSetting.getValue();
            Boolean isinverse = (Boolean)setting.get("isinverse");
            // A null isinverse counts as false.
            if(isinverse != null && isinverse.booleanValue()) {
                needInverseColumnSet.add(fieldSetting.getKey());
            }
        }
        return needInverseColumnSet;
    }

    private Map<String, Map<String, Object>> getColumnsSetting(String billEntity, String selectFields) {
        Map<String, Map<String, Object>> result = new HashMap<>(256);
        QFilter f = new QFilter("bill", "=", billEntity);
        // Only an enabled setting row for this bill entity is read.
        f = f.and("enable", "=", "1");
        DynamicObject setting = BusinessDataServiceHelper.loadSingleFromCache("im_billfieldsetting", "id,bill,entry.field," + selectFields,
            f.toArray());
        if (setting != null) {
            String fields[] = selectFields.split(",");
            Set<String> entryFields = new HashSet<>();
            for (int i = 0; i < fields.length; i++) {
                String field = fields[i];
                // Dotted names give the entry subfield names: "entry.field" yields "field" and
                // "entry.isinverse" yields "isinverse"; undotted names such as "id" are ignored.
                if (field.indexOf('.') > 0) {
                    entryFields.add(field.substring(field.indexOf('.') + 1));
                }
            }
            DynamicObjectCollection entrys = setting.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entrys) {
                Map<String, Object> fieldProps = new HashMap<>(entryFields.size());
                String filedKey = entry.getString("field");
                for (String entryField : entryFields) {
                    fieldProps.put(entryField, entry.get(entryField));
                }
                // Keyed by the row's field name, so a later row for the same field replaces an
                // earlier one.
                result.put(filedKey, fieldProps);
            }
        }
        return result;
    }

    private void checkDuplicateJournal(String operateKey, List<JournalGroup> saveableJournalGroups) {
        if (saveableJournalGroups == null || saveableJournalGroups.size() <= 0) {
            return;
        }
        List<Long>  mainBillIds = new ArrayList<>(saveableJournalGroups.size());
        for (JournalGroup saveJouGrp : saveableJournalGroups) {
            mainBillIds.add(saveJouGrp.getMainBillId());
        }

        // Looks for journals of the same main bills and operate key written under a different
        // trace id; any hit throws, and in updateAndReturnLock that rolls back the whole update.
        QFilter traceFilter = new QFilter("traceid", "!=", RequestContext.get().getTraceId());
        QFilter opFilter = new QFilter("op", "=", operateKey);
        QFilter mainbillidFilter = new QFilter("mainbillid", "in", mainBillIds);
        DynamicObject[] journals = BusinessDataServiceHelper.load("ccm_journal", "id,mainbillid,op,billid,billno,entryid", new QFilter[] {traceFilter, opFilter, mainbillidFilter});
        if (!ObjectUtils.isEmpty(journals)){
            // 其他请求已为同一单据同一操作生成流水
            throw new KDBizException(ResManager.loadKDString("该单据当前操作对应的信用流水已存在，请联系管理员处理信用流水。", "CreditService_4",
                "scmc-ccm-business"));
        }
    }

    // 钩子插件，根据方案分单据
    private boolean getBillsGrpBySchemeMap(List<CreditScheme> creditSchemeList, List<DynamicObject> bills,
                                           CreditContext creditContext) {
        // 客户化插件，客户化场景编码传递进去
        try {
            // With no schemes or no bills, no plugin is called and false is returned, so callers
            // run every scheme on all bills.
            if (creditSchemeList == null || creditSchemeList.size() < 1 || bills == null || bills.size() < 1) {
                return false;
            }

            List<DynamicObject> schemes = new ArrayList<>(creditSchemeList.size());
            for (CreditScheme scheme : creditSchemeList) {
                if (scheme != null && scheme.getRawScheme() != null) {
                    schemes.add(scheme.getRawScheme());
                }
            }

            PluginProxy<ICcmServiceCasePlugin> pluginProxy =
                PluginProxy.create(null, ICcmServiceCasePlugin.class, "SCMC_CCM_SERVICE_BILLGRPBYSCHEME", null);
            // Unlike recordIgnoreCheckBillNos, the last plugin result is used; the map it holds
            // may be empty, which callers treat the same as no grouping.
            List<Map<Long, List<DynamicObject>>> results = pluginProxy.callReplace(plugin -> plugin.getBillsGrpBySchemeMap(schemes, bills));
            if (results == null || results.size() <= 0) {
                return false;
            }
            creditContext.setBillsGroupBySchemeMap(results.get(results.size() - 1));
            return true;
        } catch (Exception e) {
            String msg = ResManager.loadKDString("客户化场景“%1$s”插件执行异常，请检查客户化插件。", "CreditService_5", "scmc-ccm-business");
            msg = String.format(msg, "SCMC_CCM_SERVICE_BILLGRPBYSCHEME");

            String msgTotal = msg + e.getMessage();
            logger.info(msgTotal);
            throw new KDBizException(msgTotal);
        }
    }
}
