/*
 * Adds credit journals that credit part of the current bills' amounts back to upstream source
 * bills, after the base class has built the journals for a batch. For reverse operations it
 * reloads the journals already stored for the same main bills and adds back those recorded against
 * other bills. Otherwise it walks each entry's link rows to direct source bills and, through the
 * BOTP tracker, to earlier ancestors. It keeps only source entities the scheme has a strategy for,
 * then nets each source bill's stored journals per dimension into a reserve. For each amount
 * journal it emits a copy credited to the source bill, sized by returned quantity times source
 * price and capped by that reserve. Subclasses supply the field keys, and the inherited scheme and
 * context fields drive the queries.
 */
package kd.scmc.ccm.business.plugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.scmc.ccm.business.core.CreditContext;
import kd.scmc.ccm.business.core.DimensionValue;
import kd.scmc.ccm.business.core.Direction;
import kd.scmc.ccm.business.journal.Journal;
import kd.scmc.ccm.business.journal.JournalGroup;
import kd.scmc.ccm.business.journal.JournalReader;
import kd.scmc.ccm.business.plugin.event.AfterBuildJournalArgs;
import kd.scmc.ccm.business.scheme.BillStrategy;
import kd.scmc.ccm.business.valuegetter.DimensionValueGetter;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Abstract base: subclasses name the entry, quantity, source entry and source price fields, while
 * this class does the link tracing, journal loading and journal splitting.
 */
@SdkDeprecated
public abstract class SrcMergedCreditPlugin extends AbstractCreditPlugin {

    /**
     * Runs the base processing first, then adds source journals to the groups held in args. Those
     * groups are changed in place, so the caller sees the added journals without any return value.
     */
    @Override
    public void afterBuildJournal(AfterBuildJournalArgs args) {
        super.afterBuildJournal(args);

        List<JournalGroup> journalGroups = args.getJournalGroups();
        if (journalGroups == null || journalGroups.isEmpty()) {
            return;
        }

        // Keyed by main bill id so each bill in the batch can find its group; if two groups share
        // a main bill id, the later one wins.
        Map<Long, JournalGroup> journalGroupMap = new HashMap<>(journalGroups.size());
        for (JournalGroup journalGroup : journalGroups) {
            journalGroupMap.put(journalGroup.getMainBillId(), journalGroup);
        }

        // 单据列表
        List<DynamicObject> bills = args.getBills();

        // Reverse operations reuse the source journals already stored for these bills instead of
        // recomputing them from links and prices.
        if (isReverseOp()) {
            Map<Long, JournalGroup> srcJournalGroupMap = this.getSrcJournalMap(bills);
            if (srcJournalGroupMap == null || srcJournalGroupMap.isEmpty()) {
                return;
            }
            this.addSrcJournal(bills, journalGroupMap, srcJournalGroupMap);
        } else {

            // Forward path: gathers, for each current entry id, the source bills it traces to, and
            // stops when no entry traces to a source bill that is in the scheme.
            Map<Long, List<CreditSrcInfo>> srcInfoMap = this.getSrcBillInfo(bills);
            if (srcInfoMap == null || srcInfoMap.isEmpty()) {
                return;
            }
            this.afterBuildJournalForRebuild(bills, srcInfoMap, journalGroupMap);
        }
    }

    /**
     * Each step narrows the data the next one needs: source ids give stored journals, journals
     * pick one usable source per entry, and those sources get reserves, prices and bill numbers.
     * Any empty result ends the method with the journal groups untouched.
     */
    private void afterBuildJournalForRebuild(List<DynamicObject> bills, Map<Long, List<CreditSrcInfo>> srcInfoMap,
        Map<Long, JournalGroup> journalGroupMap) {

        // 源单id-流水映射
        Map<Long, List<DynamicObject>> srcJournalMap = this.getRelatedSrcJournalMap(srcInfoMap);
        if (srcJournalMap == null || srcJournalMap.isEmpty()) {
            return;
        }

        // 行号-单号信息映射
        Map<Long, CreditSrcInfo> entry2SrcBillInfoMap = this.getEntrySrcInfoMap(srcInfoMap, srcJournalMap);
        if (entry2SrcBillInfoMap == null || entry2SrcBillInfoMap.isEmpty()) {
            return;
        }

        // 单号-单号信息映射
        Map<Long, CreditSrcInfo> srcId2InfoMap = this.buildSrcBillInfo(srcJournalMap, entry2SrcBillInfoMap);

        // The srcId2InfoMap objects are shared across this loop, so reserve consumed by one bill's
        // journals is no longer available to the bills after it.
        for (DynamicObject bill : bills) {
            long mainId = bill.getLong("id");
            JournalGroup journalGroup = journalGroupMap.get(mainId);
            if (journalGroup == null) {
                continue;
            }
            this.modifyJournal(bill, journalGroup, entry2SrcBillInfoMap, srcId2InfoMap);
        }
    }

    /**
     * For each bill that has both a freshly built group and stored journals, copies the stored
     * journals whose bill id is not the bill itself. These are the journals earlier written
     * against its source bills. Bills missing from either map are skipped.
     */
    private void addSrcJournal(List<DynamicObject> bills, Map<Long, JournalGroup> journalGroupMap,
        Map<Long, JournalGroup> srcJournalGroupMap) {

        for (DynamicObject bill : bills) {
            long mainBillId = bill.getLong("id");
            JournalGroup journalGroup = journalGroupMap.get(mainBillId);
            JournalGroup srcJournalGroup = srcJournalGroupMap.get(mainBillId);
            if (journalGroup == null || srcJournalGroup == null) {
                continue;
            }

            // 已有流水中非本单的源单流水
            List<Journal> srcJournals = new ArrayList<>(16);
            // The stored group also holds the bill's own journals; comparing bill id with main
            // bill id leaves only those credited to other bills.
            for (Journal journal : srcJournalGroup.getJournals()) {
                if (journal.getBillId() != mainBillId) {
                    srcJournals.add(journal);
                }
            }
            for (Journal srcJournal : srcJournals) {
                // Placement uses the reverse-op rule: a stored REDUCE journal with a positive
                // amount counts as an increase and goes to the front, while a negative one goes to
                // the end.
                boolean negative = srcJournal.getAmount().compareTo(BigDecimal.ZERO) < 0;
                if (isIncrease(true, srcJournal.getDirection(), negative)) {
                    journalGroup.getJournals().add(0, srcJournal);
                } else {
                    journalGroup.getJournals().add(srcJournal);
                }
            }
        }
    }

    /**
     * 加载当前单据已生成的流水分组
     * 
     * @param bills 单据对象列表
     * @return 主单id-流水分组映射
     */
    private Map<Long, JournalGroup> getSrcJournalMap(List<DynamicObject> bills) {
        // Loads stored journal groups for all main bill ids in one call under the current scheme
        // and entity. The method returns an empty map, never null, when nothing is stored.
        JournalReader journalReader = new JournalReader();

        Set<Long> mainBillIds = new HashSet<>(16);
        for (DynamicObject bill : bills) {
            mainBillIds.add(bill.getLong("id"));
        }

        List<JournalGroup> journalGroups = journalReader.loadJournals(scheme, context.getEntityKey(), mainBillIds);
        Map<Long, JournalGroup> journalGroupMap = new HashMap<>(16);
        if (journalGroups == null || journalGroups.isEmpty()) {
            return journalGroupMap;
        }
        for (JournalGroup journalGroup : journalGroups) {
            journalGroupMap.put(journalGroup.getMainBillId(), journalGroup);
        }

        return journalGroupMap;
    }

    /**
     * Builds the map from current entry id to candidate source bills. Direct links come first,
     * then ancestors found upstream of each direct source entry. The lists are then filtered to
     * entities in the scheme, and entries left with no candidate are removed.
     */
    private Map<Long, List<CreditSrcInfo>> getSrcBillInfo(List<DynamicObject> bills) {
        if (bills == null || bills.isEmpty()) {
            return new HashMap<>(0);
        }

        // 单行行号-源单单号信息映射
        Map<Long, List<CreditSrcInfo>> srcCreditSrcInfoMap = new HashMap<>(16);
        // 直接关联的借项源单信息映射
        Map<String, Set<Long>> dirSrcIdMap = new HashMap<>(16);
        // Shared by the direct and indirect passes and keyed by source bill id, so a bill reached
        // several ways stays one CreditSrcInfo object. Its entryIdMap collects every current-entry
        // to source-entry pair.
        Map<Long, CreditSrcInfo> creditSrcInfoMap = new HashMap<>(16);
        // 当前单借项行号-直接关联单据行号映射
        Map<Long, Long> entry2srcEntryIdMap =
            this.buildDirSrcBillInfo(bills, dirSrcIdMap, srcCreditSrcInfoMap, creditSrcInfoMap);

        // The tracker is only queried when some entry has a direct source; otherwise the direct
        // candidates are the whole result.
        if (!dirSrcIdMap.isEmpty()) {
            // 间接关联的借项源单信息映射
            Map<Long, List<CreditSrcInfo>> unDirSrcBillInfo =
                this.buildUnDirSrcBillInfo(dirSrcIdMap, creditSrcInfoMap, entry2srcEntryIdMap);

            // 整合间接数据
            Iterator<Entry<Long, List<CreditSrcInfo>>> srcInfoIterator = srcCreditSrcInfoMap.entrySet().iterator();
            while (srcInfoIterator.hasNext()) {
                Entry<Long, List<CreditSrcInfo>> srcInfoEntry = srcInfoIterator.next();
                Long entryId = srcInfoEntry.getKey();
                Long dirSrcEntryId = entry2srcEntryIdMap.get(entryId);
                // Indirect candidates are keyed by the direct source entry id, so each current
                // entry receives the ancestors of the entry it links to. They are appended after
                // the direct ones, which sets their priority later.
                if (dirSrcEntryId != null && unDirSrcBillInfo.get(dirSrcEntryId) != null) {
                    srcInfoEntry.getValue().addAll(unDirSrcBillInfo.get(dirSrcEntryId));
                }
            }
        }

        // 移除不属于业务流程的单据
        Iterator<Entry<Long, List<CreditSrcInfo>>> srcInfoIterator = srcCreditSrcInfoMap.entrySet().iterator();
        while (srcInfoIterator.hasNext()) {
            Entry<Long, List<CreditSrcInfo>> srcInfoEntry = srcInfoIterator.next();
            List<CreditSrcInfo> srcInfos = srcInfoEntry.getValue();
            // An entity counts as part of the route only if the scheme has a bill strategy for it;
            // see isSrcEntityInBusinessRoute.
            srcInfos.removeIf(srcInfo -> !this.isSrcEntityInBusinessRoute(srcInfo.getEntityNum()));
            if (srcInfos.isEmpty()) {
                srcInfoIterator.remove();
            }
        }

        return srcCreditSrcInfoMap;
    }

    /**
     * 构建间接借项源单信息
     * 
     * @param dirSrcIdMap 前序关联的借项源单ID映射
     * @param creditSrcInfoMap 源单与单号对象映射
     * @param entry2srcEntryIdMap 当前单分录id-当前分录的直接源单分录id映射
     * @return 直接源单分录id-间接借项源单信息映射
     */
    private Map<Long, List<CreditSrcInfo>> buildUnDirSrcBillInfo(Map<String, Set<Long>> dirSrcIdMap,
        Map<Long, CreditSrcInfo> creditSrcInfoMap, Map<Long, Long> entry2srcEntryIdMap) {
        // 直接源单分录id-当前单分录id映射
        Map<Long, List<Long>> srcEntry2entryIdMap = new HashMap<>(16);
        // Inverts the entry link map because several current entries can link to the same direct
        // source entry; all of them must receive that entry's ancestors.
        for (Entry<Long, Long> idEntry : entry2srcEntryIdMap.entrySet()) {
            List<Long> entryIdList = srcEntry2entryIdMap.computeIfAbsent(idEntry.getValue(), k -> new ArrayList<>(16));
            entryIdList.add(idEntry.getKey());
        }

        // 间接关联的借项源单信息
        Map<Long, List<CreditSrcInfo>> unDirSrcCreditSrcInfoMap = new HashMap<>(16);
        // One tracker call per direct source entity, passing all of that entity's direct source
        // bill ids together.
        for (Entry<String, Set<Long>> dirSrcIdEntry : dirSrcIdMap.entrySet()) {
            String entityNum = dirSrcIdEntry.getKey();
            Set<Long> dirSrcIds = dirSrcIdEntry.getValue();

            // 直接源单的上游关联节点
            List<BFRowLinkUpNode> upNodes =
                BFTrackerServiceHelper.loadLinkUpNodes(entityNum, dirSrcIds.toArray(new Long[0]), OperateOption.create());

            // Each node is a row of a direct source bill; only rows that current entries actually
            // link to are followed.
            for (BFRowLinkUpNode upNode : upNodes) {
                BFRowId rowId = upNode.getRowId();
                Long entryId = rowId.getEntryId();
                List<Long> currentEntryIds = srcEntry2entryIdMap.get(entryId);
                if (currentEntryIds == null || currentEntryIds.isEmpty()) {
                    continue;
                }

                // 向上追溯关联的借项源单，最大深度 100
                Map<BFRowId, BFRowLinkUpNode> sNodesMap = upNode.getSNodes();
                // Climbs at most 100 upstream levels and stops early when a level has no parent
                // nodes. Every ancestor met is recorded against the same direct source entry id.
                for (int i = 0; i < 100; i++) {
                    if (sNodesMap == null || sNodesMap.isEmpty()) {
                        break;
                    }
                    for (Entry<BFRowId, BFRowLinkUpNode> sNodeEntry : sNodesMap.entrySet()) {
                        // 当前关联源借项分录
                        BFRowLinkUpNode srcNode = sNodeEntry.getValue();
                        BFRowId srcRowId = srcNode.getRowId();

                        // The row id only carries a physical table id, so the entity number comes
                        // from the table definition cache.
                        TableDefine tableDefine = EntityMetadataCache.loadTableDefine(srcRowId.getMainTableId());
                        String srcEntityNumber = tableDefine.getEntityNumber();

                        // 源单id
                        Long srcBillId = srcRowId.getBillId();
                        // 源单分录id
                        Long srcEntryId = srcRowId.getEntryId();
                        // Every current entry that links to this direct source entry is mapped to
                        // the ancestor's entry id. A later ancestor of the same bill overwrites
                        // the earlier mapping for that entry.
                        CreditSrcInfo creditSrcInfo = creditSrcInfoMap.computeIfAbsent(srcBillId,
                            k -> new CreditSrcInfo(srcEntityNumber, srcBillId));
                        for (Long currentEntryId : currentEntryIds) {
                            creditSrcInfo.getEntryIdMap().put(currentEntryId, srcEntryId);
                        }

                        // The same CreditSrcInfo can be listed more than once here when one bill
                        // is reached through several nodes.
                        unDirSrcCreditSrcInfoMap.computeIfAbsent(entryId, k -> new ArrayList<>(16)).add(creditSrcInfo);

                        sNodesMap = srcNode.getSNodes();
                    }
                }
            }
        }

        return unDirSrcCreditSrcInfoMap;
    }

    /**
     * 构建直接借项源单信息
     * 
     * @param bills 单据对象列表
     * @param dirSrcIdMap 前序关联的借项源单ID映射
     * @param srcCreditSrcInfoMap 当前单分录ID-源借项列表映射
     * @param creditSrcInfoMap 源单与单号对象映射
     * @return 当前单分录id-直接源单分录id映射
     */
    private Map<Long, Long> buildDirSrcBillInfo(List<DynamicObject> bills, Map<String, Set<Long>> dirSrcIdMap,
        Map<Long, List<CreditSrcInfo>> srcCreditSrcInfoMap, Map<Long, CreditSrcInfo> creditSrcInfoMap) {
        // Reads link rows straight off the loaded bills and fills the three output maps passed in.
        // It returns current entry id to direct source entry id.
        String entityNum = this.context.getEntityKey();
        Map<Long, Long> entryId2srcEntryIdMap = new HashMap<>(16);

        // 借项分录
        String entryKey = this.getEntryKey();
        // 借项关联分录
        String entryLk = null;
        // 借项关联分录中源借项分录sid
        String entrySid = null;
        // 借项关联分录中源借项sBillIdProp
        String entrySbillid = null;
        // 借项sTableIdProp
        String entryStableid = null;

        // Finds the link sub-entry whose parent is the debit entry and takes the property names of
        // its source entry id, source bill id and source table id.
        MainEntityType billEntity = MetadataServiceHelper.getDataEntityType(entityNum);
        for (Entry<String, EntityType> entityEntry : billEntity.getAllEntities().entrySet()) {
            String key = entityEntry.getKey();
            EntityType entryEntity = entityEntry.getValue();
            if (!(entryEntity instanceof LinkEntryType) || (entryEntity.getParent() == null)
                || !entryEntity.getParent().getName().equals(entryKey)) {
                continue;
            }

            entryLk = key;
            entrySid = ((LinkEntryType)entryEntity).getSIdProp().getName();
            entrySbillid = ((LinkEntryType)entryEntity).getSBillIdProp().getName();
            entryStableid = ((LinkEntryType)entryEntity).getSTableIdProp().getName();

            // Only the first matching link entry is used.
            break;
        }

        // With no link sub-entry under the debit entry, nothing is recorded and getSrcBillInfo
        // skips the tracker lookup.
        if (StringUtils.isNotBlank(entryLk)) {
            for (DynamicObject bill : bills) {

                DynamicObjectCollection entries = bill.getDynamicObjectCollection(entryKey);
                for (DynamicObject entry : entries) {

                    // 直接判断分录上是否存在关联分录来决定是否有上游
                    boolean hasLinkEntry = false;
                    // Rows whose type lacks the link property have no upstream and are skipped, as
                    // are rows with an empty link collection.
                    if (entry.getDataEntityType() instanceof EntryType) {
                        hasLinkEntry = ((EntryType)entry.getDataEntityType()).findProperty(entryLk) != null;
                    }
                    if (!hasLinkEntry) {
                        continue;
                    }

                    long entryId = entry.getLong("id");

                    DynamicObjectCollection linkEntries = entry.getDynamicObjectCollection(entryLk);
                    if (linkEntries == null || linkEntries.isEmpty()) {
                        continue;
                    }

                    // When an entry has several link rows, entryId2srcEntryIdMap keeps the last
                    // one while srcCreditSrcInfoMap lists them all. Indirect lookup therefore
                    // follows only the last direct link.
                    for (DynamicObject linkEntry : linkEntries) {
                        // 源借项单物理表id
                        long srcTableId = linkEntry.getLong(entryStableid);
                        TableDefine tableDefine = EntityMetadataCache.loadTableDefine(srcTableId);
                        String srcEntityNumber = tableDefine.getEntityNumber();
                        // 源借项分录id
                        long srcEntryId = linkEntry.getLong(entrySid);
                        // 源借项单id
                        long srcBillId = linkEntry.getLong(entrySbillid);
                        // 记录源借项单id
                        dirSrcIdMap.computeIfAbsent(srcEntityNumber, k -> new HashSet<>(16)).add(srcBillId);
                        // 记录当前借项分录id-源借项分录id映射
                        entryId2srcEntryIdMap.put(entryId, srcEntryId);

                        // Keyed by source bill id, so link rows from different entries to one
                        // source bill share one info and add their pairs to its entryIdMap.
                        CreditSrcInfo creditSrcInfo =
                            creditSrcInfoMap.computeIfAbsent(srcBillId, k -> new CreditSrcInfo(srcEntityNumber, srcBillId));
                        creditSrcInfo.getEntryIdMap().put(entryId, srcEntryId);

                        // 源借项单ID映射
                        srcCreditSrcInfoMap.computeIfAbsent(entryId, k -> new ArrayList<>(16)).add(creditSrcInfo);
                    }
                }
            }
        }

        return entryId2srcEntryIdMap;
    }

    /**
     * 获取已生成的流水对应的源单行号与源单单号信息
     * 
     * @param srcCreditSrcInfoMap 行号-源单单号信息映射
     * @param srcJournalMap 单号-流水信息映射
     * @return 行号-源单信息映射
     */
    private Map<Long, CreditSrcInfo> getEntrySrcInfoMap(Map<Long, List<CreditSrcInfo>> srcCreditSrcInfoMap,
        Map<Long, List<DynamicObject>> srcJournalMap) {
        // Picks one source per current entry: the first candidate in list order that has stored
        // journals. If that candidate's entity lacks an entry key or price key, the entry gets no
        // source, because the loop breaks instead of trying the next candidate.
        Map<Long, CreditSrcInfo> entry2SrcBillInfoMap = new HashMap<>(16);

        for (Entry<Long, List<CreditSrcInfo>> srcInfoEntry : srcCreditSrcInfoMap.entrySet()) {
            Long billEntryId = srcInfoEntry.getKey();
            List<CreditSrcInfo> srcInfos = srcInfoEntry.getValue();
            for (CreditSrcInfo srcInfo : srcInfos) {
                if (!srcJournalMap.containsKey(srcInfo.getSrcId())) {
                    continue;
                }
                // 源单分录标识符和单价标识符都获取到才认为是一个有效的源单
                if (StringUtils.isNotBlank(this.getSrcEntryKey(srcInfo.getEntityNum()))
                    && StringUtils.isNotBlank(this.getSrcPriceKey(srcInfo.getEntityNum()))) {
                    entry2SrcBillInfoMap.put(billEntryId, srcInfo);
                }
                // Example: candidates [A, B] with journals for both; A has no price key, so the
                // entry is left out even though B might qualify.
                break;
            }
        }

        return entry2SrcBillInfoMap;
    }

    /**
     * 初始化单据信息
     * 
     * @param srcJournalMap 源借项单流水列表信息映射
     * @param entrySrcBillInfoMap 行号-借项源单信息映射
     * @return 源单id-源单信息映射
     */
    private Map<Long, CreditSrcInfo> buildSrcBillInfo(Map<Long, List<DynamicObject>> srcJournalMap,
        Map<Long, CreditSrcInfo> entrySrcBillInfoMap) {
        // 源借项单流水方向映射
        Map<Long, String> billDirectionMap = this.getSrcDirectionMap(srcJournalMap);
        // 源借项单流水本位币金额映射
        // 留存返回金额
        Map<Long, Map<String, BigDecimal>> billAmountMap = new HashMap<>(16);
        // 原币留存返回金额
        Map<Long, Map<String, BigDecimal>> billOriginalAmountMap = new HashMap<>(16);

        // A source bill with no journal of its own has no direction, so it gets no reserve and
        // later counts as having zero reserved.
        for (Entry<Long, List<DynamicObject>> srcJournalEntry : srcJournalMap.entrySet()) {
            Long srcBillId = srcJournalEntry.getKey();
            List<DynamicObject> srcJournals = srcJournalEntry.getValue();

            // Every stored journal of this source bill is netted against the direction of the
            // bill's own journal.
            String direction = billDirectionMap.get(srcBillId);
            if (StringUtils.isBlank(direction)) {
                continue;
            }

            // 留存原币返回金额
            Map<String, BigDecimal> reserveReturnOriginalAmountMap = new HashMap<>(16);
            // 留存返回金额
            Map<String, BigDecimal> reserveReturnAmountMap = new HashMap<>(16);

            // 累计还原
            for (DynamicObject journal : srcJournals) {
                BigDecimal amount = journal.getBigDecimal("amount");
                BigDecimal originalAmount = journal.getBigDecimal("originalamount");

                String journalDirection = journal.getString("direction");
                String dimensionValue = journal.getString("dimensionvalue");

                // 当源单和流水方向不一致时，说明需要将流水汇总金额转换为负数
                if (!direction.equals(journalDirection)) {
                    // Example: bill direction INCREASE with journals INCREASE 100 and REDUCE 30
                    // under dimension D gives a reserve of 70 for D; the same applies to the
                    // original currency amount.
                    amount = amount.negate();
                    originalAmount = originalAmount.negate();
                }

                // Sums per dimension value, so journals from different dimensions never offset
                // each other.
                reserveReturnOriginalAmountMap.put(dimensionValue,
                    reserveReturnOriginalAmountMap.getOrDefault(dimensionValue, BigDecimal.ZERO).add(originalAmount));
                reserveReturnAmountMap.put(dimensionValue,
                    reserveReturnAmountMap.getOrDefault(dimensionValue, BigDecimal.ZERO).add(amount));
            }

            billOriginalAmountMap.put(srcBillId, reserveReturnOriginalAmountMap);
            billAmountMap.put(srcBillId, reserveReturnAmountMap);
        }

        // Groups the chosen sources by entity so each entity needs one query.
        Map<String, Set<Long>> srcEntity2IdMap = new HashMap<>(16);
        for (CreditSrcInfo creditSrcInfo : entrySrcBillInfoMap.values()) {
            srcEntity2IdMap.computeIfAbsent(creditSrcInfo.getEntityNum(), k -> new HashSet<>(16))
                .add(creditSrcInfo.getSrcId());
        }

        // 源借项源单分录单价
        Map<Long, BigDecimal> srcPriceMap = new HashMap<>(16);

        // 源借项单单号信息
        Map<Long, String> billNoMap = new HashMap<>(16);

        // 查询源借项信息
        StringBuilder selector = new StringBuilder();
        for (Entry<String, Set<Long>> srcEntity2IdEntry : srcEntity2IdMap.entrySet()) {
            Set<Long> billIds = srcEntity2IdEntry.getValue();
            String srcEntity = srcEntity2IdEntry.getKey();
            String srcEntryKey = this.getSrcEntryKey(srcEntity);
            String srcPriceKey = this.getSrcPriceKey(srcEntity);
            QFilter entryFilter = new QFilter("id", "in", billIds);
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(srcEntity);
            // 防止没有单号字段的单据出现问题
            boolean hasBillNo = dataEntityType.findProperty("billno") != null;
            // One StringBuilder is reused per entity, so it is cleared before building, for
            // example "id,<entry>.id,<entry>.<price>,billno".
            selector.setLength(0);
            selector.append("id,").append(srcEntryKey).append(".id,").append(srcEntryKey).append(".").append(srcPriceKey);
            if (hasBillNo) {
                selector.append(",billno");
            }
            // The query returns one row per source entry row, so the bill id and bill number
            // repeat across rows of one bill.
            DynamicObjectCollection srcEntryRows = QueryServiceHelper.query(srcEntity, selector.toString(),
                new QFilter[] {entryFilter});
            for (DynamicObject srcEntryRow : srcEntryRows) {
                Long entryId = srcEntryRow.getLong(srcEntryKey + ".id");
                srcPriceMap.put(entryId, srcEntryRow.getBigDecimal(srcEntryKey + "." + srcPriceKey));
                // Entities without a bill number field use the id text as the number shown on the
                // new journal.
                String billNo = hasBillNo ? srcEntryRow.getString("billno") : srcEntryRow.getString("id");
                billNoMap.put(srcEntryRow.getLong("id"), billNo);
            }
        }

        Map<Long, CreditSrcInfo> srcInfoMap = new HashMap<>(16);

        // CreditSrcInfo does not override equals or hashCode, so the set removes only repeated
        // references to the same object.
        Set<CreditSrcInfo> srcInfoSet = new HashSet<>(entrySrcBillInfoMap.values());

        for (CreditSrcInfo creditSrcInfo : srcInfoSet) {
            // Missing bill numbers become empty strings, and mapped source entries without a price
            // row get zero, so getEntryPrice returns zero rather than null for them.
            creditSrcInfo.setSrcBillNo(billNoMap.getOrDefault(creditSrcInfo.getSrcId(), ""));
            Map<Long, BigDecimal> priceMap = new HashMap<>(16);
            for (Long srcEntryId : creditSrcInfo.getEntryIdMap().values()) {
                priceMap.put(srcEntryId, srcPriceMap.getOrDefault(srcEntryId, BigDecimal.ZERO));
            }
            creditSrcInfo.setSrcEntryPriceMap(priceMap);

            // Sources without journals of their own get empty reserve maps, and their direction
            // stays null.
            creditSrcInfo
                .setReserveReturnOriginalAmountMap(billOriginalAmountMap.getOrDefault(creditSrcInfo.getSrcId(), new HashMap<>(16)));
            creditSrcInfo.setReserveReturnAmountMap(billAmountMap.getOrDefault(creditSrcInfo.getSrcId(), new HashMap<>(16)));
            creditSrcInfo.setDirection(billDirectionMap.get(creditSrcInfo.getSrcId()));

            srcInfoMap.put(creditSrcInfo.getSrcId(), creditSrcInfo);
        }

        return srcInfoMap;
    }

    /**
     * 获取借项源单的借贷方向
     * 
     * @param srcJournalMap 源单id-流水映射
     * @return 源单id-方向映射
     */
    private Map<Long, String> getSrcDirectionMap(Map<Long, List<DynamicObject>> srcJournalMap) {
        // Finds each source bill's own direction from the journal whose main bill id and bill id
        // both equal the source id; the first such journal wins.
        Map<Long, String> billDirectionMap = new HashMap<>(16);
        for (Entry<Long, List<DynamicObject>> srcJournalEntry : srcJournalMap.entrySet()) {
            Long srcBillId = srcJournalEntry.getKey();
            List<DynamicObject> srcJournals = srcJournalEntry.getValue();
            String direction = null;
            for (DynamicObject srcJournal : srcJournals) {
                long mainBillId = srcJournal.getLong("mainbillid");
                long billId = srcJournal.getLong("billid");

                if (mainBillId == srcBillId && billId == srcBillId) {// 等于说明是单据本身的流水
                    direction = srcJournal.getString("direction");
                    break;
                }
            }

            // Source bills with no journal of their own are left out, which makes buildSrcBillInfo
            // skip them.
            if (StringUtils.isNotBlank(direction)) {
                billDirectionMap.put(srcBillId, direction);
            }
        }
        return billDirectionMap;
    }

    /**
     * 获取已生成的有关联关系的流水对应的单据信息
     * 
     * @param srcCreditSrcInfoMap 行号-源单单号信息映射
     * @return 源单id-流水映射
     */
    private Map<Long, List<DynamicObject>> getRelatedSrcJournalMap(Map<Long, List<CreditSrcInfo>> srcCreditSrcInfoMap) {
        // Collects the ids of every candidate source bill, direct and indirect, before choosing
        // among them, so one query covers all.
        Set<Long> srcBillIds = new HashSet<>(16);
        for (List<CreditSrcInfo> creditSrcInfos : srcCreditSrcInfoMap.values()) {
            for (CreditSrcInfo creditSrcInfo : creditSrcInfos) {
                srcBillIds.add(creditSrcInfo.getSrcId());
            }
        }

        // Matches by bill id, not main bill id, so journals that other bills wrote against the
        // source are loaded too and enter its net reserve.
        QFilter journalFilter =
            new QFilter("scheme", "=", this.scheme.getId()).and("billid", "in", srcBillIds);
        DynamicObjectCollection rawJournals = null;
        String selectFields = "id,originalamount,amount,billid,mainbillid,direction,dimensionvalue";
        // A recalculation reads from the recalculation detail records of the current run. It
        // requires recRecordID in the custom parameters, since a missing value fails when unboxed.
        if (CreditContext.ACTION_RECALCULATE_NEW.equals(this.context.getCreditAction())) {
            long recRecordId = (Long)this.context.getCusParam().get("recRecordID");
            journalFilter = journalFilter.and("recrecordid", "=", recRecordId);
            rawJournals =
                QueryServiceHelper.query("ccm_recalculatedetail", selectFields, journalFilter.toArray());
        } else {
            rawJournals = QueryServiceHelper.query("ccm_journal", selectFields, journalFilter.toArray());
        }

        Map<Long, List<DynamicObject>> srcJournalMap = new HashMap<>(16);
        if (rawJournals == null || rawJournals.isEmpty()) {
            return srcJournalMap;
        }

        // Grouped by source bill id; bills with no stored journals are absent from the map.
        for (DynamicObject rawJournal : rawJournals) {
            long billId = rawJournal.getLong("billid");
            srcJournalMap.computeIfAbsent(billId, k -> new ArrayList<>(16)).add(rawJournal);
        }

        return srcJournalMap;
    }

    /**
     * INCREASE maps to REDUCE; anything else, including null, maps to INCREASE.
     */
    private String getNegativeDirection(String direction) {
        if (Direction.INCREASE.name().equals(direction)) {
            return Direction.REDUCE.name();
        }
        return Direction.INCREASE.name();
    }

    /**
     * 新增流水为留存返回金额的负增加
     * 
     * @param bill 当前单据
     * @param journalGroup 当前单据的流水分组
     * @param entry2SrcBillInfoMap 行号-源单信息映射
     * @param srcId2InfoMap 源单id-源单信息映射
     * @return 流水分组
     */
    private JournalGroup modifyJournal(DynamicObject bill, JournalGroup journalGroup,
        Map<Long, CreditSrcInfo> entry2SrcBillInfoMap, Map<Long, CreditSrcInfo> srcId2InfoMap) {
        // 数量字段
        String qtyKey = getQtyKey();
        // 源单ID-维度值-退货金额映射
        Map<Long, Map<String, BigDecimal>> billReturnMap = new HashMap<>(16);

        // First pass: totals return value per source bill and per dimension as row quantity times
        // the price of the linked source entry.
        String entryKey = getEntryKey();
        DynamicObjectCollection entries = bill.getDynamicObjectCollection(entryKey);
        // The same getter gives each row the dimension value under which both reserves and
        // journals are keyed.
        DimensionValueGetter dimensionValueGetter = new DimensionValueGetter(scheme, context);
        for (DynamicObject row : entries) {
            // 当前行维度值
            String dimensionValue = dimensionValueGetter.get(row).getValue();
            // 当前行id
            long entryId = row.getLong("id");
            // Rows with no chosen source, or whose source entry has no price mapping, add nothing.
            CreditSrcInfo creditSrcInfo = entry2SrcBillInfoMap.get(entryId);
            if (creditSrcInfo == null) {// 没找到源单直接处理下一行
                continue;
            }
            BigDecimal price = creditSrcInfo.getEntryPrice(entryId);
            if (price == null) {// 没找到源单或者源单明细标识符未维护，则跳过该行
                continue;
            }
            // Example: quantity 3 at source price 10 adds 30 under the row's dimension for its
            // source bill; two such rows give 60. No rounding happens until the amount meets a
            // journal.
            BigDecimal rowReturnAmount = row.getBigDecimal(qtyKey).multiply(price);

            Map<String, BigDecimal> returnAmountMap =
                billReturnMap.computeIfAbsent(creditSrcInfo.getSrcId(), k -> new HashMap<>(16));
            returnAmountMap.put(dimensionValue,
                returnAmountMap.getOrDefault(dimensionValue, BigDecimal.ZERO).add(rowReturnAmount));
        }

        List<Journal> srcJournals = new ArrayList<>();

        for (Journal journal : journalGroup.getJournals()) {
            // Only journals of the amount quota type receive source splits.
            if (!"amount".equals(journal.getQuotaType())) {
                continue;
            }

            for (Entry<Long, Map<String, BigDecimal>> billReturnEntry : billReturnMap.entrySet()) {

                Long srcId = billReturnEntry.getKey();
                // Sources that failed to get reserves built, for example those without a
                // direction, are skipped.
                CreditSrcInfo creditSrcInfo = srcId2InfoMap.get(srcId);
                if (creditSrcInfo == null) {
                    continue;
                }

                String dimensionValue = journal.getDimensionValue().getValue();
                int originalUnitPrecision = journal.getOriginalUnitPrecision();
                int unitPrecision = journal.getUnitPrecision();

                // 源单该维度下的原币留存返回金额总汇总值
                BigDecimal reserveReturnOriginalAmount = creditSrcInfo.getReserveReturnOriginalAmount(dimensionValue);
                // 源单该维度下的留存返回金额总汇总值
                BigDecimal reservedAmount = creditSrcInfo.getReserveReturnAmount(dimensionValue);
                // 流水维度在源单的退货回冲金额
                Map<String, BigDecimal> returnAmountMap = billReturnEntry.getValue();
                // The accumulated return is rounded HALF_UP to the journal's original currency
                // precision before it is compared or used.
                BigDecimal returnAmount =
                    returnAmountMap.getOrDefault(dimensionValue, BigDecimal.ZERO).setScale(originalUnitPrecision, RoundingMode.HALF_UP);
                // Nothing is split when the source has nothing left reserved for this dimension or
                // nothing was returned in it.
                if (reservedAmount.compareTo(BigDecimal.ZERO) == 0 || returnAmount.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }

                /**
                 * 当且仅当下面两条件之一满足，才需要创建回冲流水
                 * 留存返回金额及退货回冲金额方向相同，且与流水的维度方向不同
                 * 或
                 * 留存返回金额及退货回冲金额方向不同，且与流水的维度方向相同
                 */

                // 当前流水的方向
                String currentDirection = journal.getDirection();
                // 源单的流水方向
                String srcDirection = creditSrcInfo.getDirection();
                // 留存返回金额和源单回冲金额是否同向
                final boolean amountSameDirection = reservedAmount.signum() == returnAmount.signum();
                // 源单方向和当前方向是否相同
                final boolean creditUpdateSameDirection = Objects.equals(srcDirection, currentDirection);
                // 需要创建流水
                final boolean needCreateJournal = amountSameDirection == creditUpdateSameDirection;

                // Example: reserve 70 and return 30 share a sign; source INCREASE and journal
                // REDUCE differ; false equals false, so a journal is created.
                if (!needCreateJournal) {
                    continue;
                }

                BigDecimal currentReturnOriginalAmount = BigDecimal.ZERO;
                BigDecimal currentReturnAmount = BigDecimal.ZERO;

                // Caps the split at what remains reserved. Example: reserve 20 original and 140
                // local, return 30 at rate 7, gives 20 and 140; a return of 15 gives 15 and 105.
                if (reserveReturnOriginalAmount.abs().compareTo(returnAmount.abs()) >= 0) {
                    currentReturnOriginalAmount = returnAmount.abs();
                    currentReturnAmount =
                        returnAmount.multiply(journal.getConversionRate()).setScale(unitPrecision, RoundingMode.HALF_UP).abs();
                } else {
                    // 留存原币金额不够的情况下
                    currentReturnOriginalAmount = reserveReturnOriginalAmount.abs();
                    currentReturnAmount = reservedAmount.abs();
                }

                returnAmount = reserveReturnOriginalAmount.abs().compareTo(returnAmount.abs()) >= 0
                    ? returnAmount.abs()
                    : reserveReturnOriginalAmount.abs();
                // The split takes the sign of the local reserve, so a negative reserve yields
                // negative amounts.
                if (reservedAmount.signum() < 0) {
                    currentReturnOriginalAmount = currentReturnOriginalAmount.negate();
                    currentReturnAmount = currentReturnAmount.negate();
                }

                // Skips splits that round to zero in both currencies.
                if (currentReturnOriginalAmount.compareTo(BigDecimal.ZERO) == 0
                    && currentReturnAmount.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }

                // 累计扣减源单待处理金额
                creditSrcInfo.subtractReserveReturnOriginalAmount(dimensionValue, currentReturnOriginalAmount);
                creditSrcInfo.subtractReserveReturnAmount(dimensionValue, currentReturnAmount);

                // The copy keeps the journal's dimension, quota type and other settings, then is
                // redirected to the source bill with the opposite of that bill's own direction.
                Journal copyJournal = journal.copy();

                copyJournal.setDirection(this.getNegativeDirection(srcDirection));
                copyJournal.setBillNo(creditSrcInfo.getSrcBillNo());
                copyJournal.setEntityKey(creditSrcInfo.getEntityNum());
                copyJournal.setBillId(creditSrcInfo.getSrcId());
                copyJournal.setOriginalAmount(currentReturnOriginalAmount);
                copyJournal.setAmount(currentReturnAmount);

                // The return total for this source and dimension is then removed, so a second
                // amount journal in the same dimension finds zero and is skipped.
                srcJournals.add(copyJournal);
                // 每个源单维度的退货回冲金额只在一条流水上记一次
                returnAmountMap.remove(dimensionValue);
            }
        }

        // Increases go to the front of the group and decreases to the end; see isIncrease.
        for (Journal srcJournal : srcJournals) {
            boolean negative = srcJournal.getAmount().compareTo(BigDecimal.ZERO) < 0;
            if (isIncrease(false, srcJournal.getDirection(), negative)) {
                journalGroup.getJournals().add(0, srcJournal);
            } else {
                journalGroup.getJournals().add(srcJournal);
            }
        }

        return journalGroup;
    }

    /**
     * @return increase 增加或减少，如果为增加，则需要放到最前面
     */
    private boolean isIncrease(boolean isReverseOp, String direction, boolean negative) {
        // Outside reverse ops INCREASE is the adding direction, and under reverse ops REDUCE is. A
        // negative amount flips the result: INCREASE with -5 outside a reverse op counts as a
        // decrease.
        boolean isAdd = (Direction.REDUCE.name().equals(direction) && isReverseOp)
            || (Direction.INCREASE.name().equals(direction) && !isReverseOp);
        return (isAdd && !negative) || (!isAdd && negative);
    }

    /**
     * 是否为反向操作
     * 
     * @return 是否反向操作
     */
    private boolean isReverseOp() {
        // The operation is reverse if the entity's bill strategy lists it, or if it is one of the
        // four fixed undo operations checked below.
        Object opKey = context.getOperateKey();
        BillStrategy bs = scheme.getBillStrategy(context.getEntityKey());
        List<String> reversOps = bs.getReverseOps();
        return (reversOps != null && reversOps.contains(opKey)) || "unsubmit".equals(opKey)
            || "unaudit".equals(opKey) || "bizunclose".equals(opKey) || "bizuncancel".equals(opKey);
    }

    /**
     * A source entity is in the route when any bill strategy of the scheme has the same entity
     * key; a null key matches only a strategy whose key is null.
     */
    protected boolean isSrcEntityInBusinessRoute(String srcEntityKey) {
        List<BillStrategy> billSettings = scheme.getBillStrategies();
        for (BillStrategy billSetting : billSettings) {
            if (Objects.equals(srcEntityKey, billSetting.getEntityKey())) {
                return true;
            }
        }
        return false;
    }

    protected abstract String getSrcEntityKey(DynamicObject bill);

    /**
     * Property name of the current bill's entry collection; the link sub-entry is looked up under
     * it and its rows are priced and matched by id.
     */
    protected abstract String getEntryKey();

    /**
     * Field on each entry row that is multiplied by the source price.
     */
    protected abstract String getQtyKey();

    protected abstract long getSrcRowId(DynamicObject bill);

    @Deprecated
    protected abstract long getSrcId(DynamicObject bill);

    /**
     * Entry collection name on the given source entity. A blank value stops that source from being
     * chosen for an entry.
     */
    protected abstract String getSrcEntryKey(String entityNum);

    /**
     * Price field inside the source entry collection; a blank value also stops the source from
     * being chosen.
     */
    protected abstract String getSrcPriceKey(String entityNum);

    @Deprecated
    protected abstract Map<Long, String> getSrcBillInfoMap(DynamicObject bill);

    /**
     * Mutable state for one source bill, shared by every current entry and bill that traces to it.
     * Its reserves shrink as splits are created.
     */
    private class CreditSrcInfo {
        private String entityNum;
        private long srcId;
        private String srcBillNo;
        /**
         * Current entry id to the source bill's entry id, used to look up the price for each
         * current row.
         */
        private Map<Long, Long> entryIdMap = new HashMap<>(16);
        /**
         * Per-dimension net amounts still available to split; the local and original currency maps
         * are kept in step.
         */
        private Map<String, BigDecimal> reserveReturnAmountMap = new HashMap<>(16);
        private Map<String, BigDecimal> reserveReturnOriginalAmountMap = new HashMap<>(16);
        /**
         * Source entry id to unit price, filled from the source query.
         */
        private Map<Long, BigDecimal> srcEntryPriceMap = new HashMap<>(16);
        /**
         * Direction of the source bill's own journal; new splits are written in the opposite
         * direction.
         */
        private String direction;

        public String getDirection() {
            return direction;
        }

        public void setDirection(String direction) {
            this.direction = direction;
        }

        public CreditSrcInfo(String entityNum, long srcId) {
            this.entityNum = entityNum;
            this.srcId = srcId;
        }

        public String getSrcBillNo() {
            return srcBillNo;
        }

        public void setSrcBillNo(String srcBillNo) {
            this.srcBillNo = srcBillNo;
        }

        public long getSrcId() {
            return srcId;
        }

        public void setSrcId(long srcId) {
            this.srcId = srcId;
        }

        public Map<Long, Long> getEntryIdMap() {
            return entryIdMap;
        }

        public void setEntryIdMap(Map<Long, Long> entryIdMap) {
            this.entryIdMap = entryIdMap;
        }

        /**
         * Dimensions with no stored journals read as zero.
         */
        public BigDecimal getReserveReturnAmount(String dimensionValue) {
            return reserveReturnAmountMap.getOrDefault(dimensionValue, BigDecimal.ZERO);
        }

        public void setReserveReturnAmountMap(Map<String, BigDecimal> reserveReturnAmountMap) {
            this.reserveReturnAmountMap = reserveReturnAmountMap;
        }

        public BigDecimal getReserveReturnOriginalAmount(String dimensionValue) {
            return reserveReturnOriginalAmountMap.getOrDefault(dimensionValue, BigDecimal.ZERO);
        }

        public void setReserveReturnOriginalAmountMap(Map<String, BigDecimal> reserveReturnOriginalAmountMap) {
            this.reserveReturnOriginalAmountMap = reserveReturnOriginalAmountMap;
        }

        public void setSrcEntryPriceMap(Map<Long, BigDecimal> srcEntryPriceMap) {
            this.srcEntryPriceMap = srcEntryPriceMap;
        }

        public String getEntityNum() {
            return entityNum;
        }

        public void setEntityNum(String entityNum) {
            this.entityNum = entityNum;
        }

        public Map<Long, BigDecimal> getSrcEntryPriceMap() {
            return srcEntryPriceMap;
        }

        /**
         * Stores reserve minus amount; a negative amount raises the reserve.
         */
        public void subtractReserveReturnAmount(String dimensionValue, BigDecimal amount) {
            this.reserveReturnAmountMap.put(dimensionValue, this.getReserveReturnAmount(dimensionValue).subtract(amount));
        }

        public void subtractReserveReturnOriginalAmount(String dimensionValue, BigDecimal originalAmount) {
            this.reserveReturnOriginalAmountMap.put(dimensionValue,
                this.getReserveReturnOriginalAmount(dimensionValue).subtract(originalAmount));
        }

        /**
         * Null when the current entry has no mapping or the source entry has no price entry.
         */
        public BigDecimal getEntryPrice(long entryId) {
            return srcEntryPriceMap.get(this.entryIdMap.get(entryId));
        }
    }

}
