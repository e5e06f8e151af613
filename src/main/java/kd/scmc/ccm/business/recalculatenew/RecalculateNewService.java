/*
 * Recalculates the credit archive balances of a credit scheme in two steps: a preview that
 * rebuilds balances from scratch and stores them as a pending recalculation record, and a confirm
 * that writes that record back to the archives and journals. The preview resets every loaded
 * archive to its quota, replays adjustment journals, and then, for each bill strategy, loads
 * matching bills, builds journal groups through the plugin proxy, applies them and saves them as
 * recalculation details under one generated record ID. The confirm loads that record by ID, copies
 * each entry's new sums and balance onto the stored archives, deletes the scheme's old journals in
 * the chosen dimension range and saves journals rebuilt from the non-adjustment details. Both
 * public entry points run in a required transaction that is marked for rollback, with the
 * exception rethrown, on any failure. The confirm depends on the record ID returned by the
 * preview.
 */
package kd.scmc.ccm.business.recalculatenew;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scmc.ccm.business.archives.ArchiveCollection;
import kd.scmc.ccm.business.archives.ArchiveService;
import kd.scmc.ccm.business.archives.CreditArchive;
import kd.scmc.ccm.business.check.CheckResult;
import kd.scmc.ccm.business.core.CreditContext;
import kd.scmc.ccm.business.core.DimensionValue;
import kd.scmc.ccm.business.core.Expression;
import kd.scmc.ccm.business.core.Role;
import kd.scmc.ccm.business.journal.JournalGroup;
import kd.scmc.ccm.business.plugin.CreditPluginProxy;
import kd.scmc.ccm.business.plugin.ICreditPlugin;
import kd.scmc.ccm.business.recalculatenew.record.RecalculateRecordHelper;
import kd.scmc.ccm.business.scheme.BillStrategy;
import kd.scmc.ccm.business.scheme.CreditScheme;
import kd.scmc.ccm.business.scheme.SchemeValidator;
import kd.scmc.ccm.business.service.CreditServiceFacade;
import kd.scmc.ccm.business.setting.DimensionEntryFieldMapper;
import kd.scmc.ccm.business.setting.EntityConfig;
import kd.scmc.ccm.common.util.OrmFacade;

/**
 * 重算服务类，核心方法
 */
public class RecalculateNewService {

    private static final Log logger = LogFactory.getLog(RecalculateNewService.class);

    /**
     * Loads archives, journals and bills and deletes journals; the same instance is passed to each
     * plugin proxy and to loadBills.
     */
    private CreditServiceFacade facade;

    public RecalculateNewService() {
        this.facade = new CreditServiceFacade();
    }

    public RecalculateNewService(CreditServiceFacade facade) {
        this.facade = facade;
    }

    /**
     * 重算预览--事务控制层
     */
    public Map<Long, List<CreditArchive>> recalculatePreview(CreditScheme scheme, String dimensionRangeMode, List<DimensionValue> dimensionValues, Date beginDate) {
        // Marking rollback here discards the recalculation record and the detail rows saved inside
        // recalculate if any step throws.
        try (TXHandle tx = TX.required()) {
            try {
                return recalculate(scheme, dimensionRangeMode, dimensionValues, beginDate);
            } catch (Exception ex) {
                tx.markRollback();
                throw ex;
            }
        }
    }

    /**
     * 重算预览--逻辑层
     *
     * @param scheme 信用方案
     * @param mode   范围模式
     * @return 返回当前重算记录最终改变的档案
     */
    private Map<Long, List<CreditArchive>> recalculate(CreditScheme scheme, String mode, List<DimensionValue> dimensionValues, Date beginDate) {
        // The scheme is validated before anything is loaded, and the checker's message becomes the
        // business exception text.
        CheckResult checkResult = new SchemeValidator().checkSetting(scheme);
        if (!checkResult.isSuccess()) {
            throw new KDBizException(checkResult.getMessage());
        }

        // Holds the journal groups to be saved as details. It starts with the adjustment groups,
        // so only the first strategy's saved details include them, because the list is cleared
        // after each strategy.
        List<JournalGroup> journals = new LinkedList<>();

        ArchiveCollection archives;

        //查询范围
        if ("ALL".equals(mode)) {
            archives = facade.loadArchives(scheme, true);
        } else {
            // Any mode other than "ALL", null included, limits loading to the given dimension
            // values.
            archives = facade.loadArchives(scheme, dimensionValues, true);
        }

        // With nothing to recalculate the caller gets null rather than a map, and no record ID is
        // generated and nothing is saved.
        if (archives == null || archives.size() <= 0) {
            return null;
        }

        //原档案数据处理
        for (CreditArchive archive : archives.values()) {
            List<DynamicObject> rawArchives = archive.getRawArchives();
            for (DynamicObject rawArchive : rawArchives) {
                // Balance restarts at the quota and both sums at zero, so the replay below
                // rebuilds them from scratch. For example, quota 1000 and stored balance 400
                // become balance 1000; a replayed bill that reduces 300 then leaves 700.
                rawArchive.set("balance", rawArchive.get("quota"));
                rawArchive.set("reducesum", BigDecimal.ZERO);
                rawArchive.set("increasesum", BigDecimal.ZERO);
            }

            archive.setBalance(archive.getQuota());
        }

        //调整流水组
        List<JournalGroup> adjustmentJournalGroups = getAdjustmentJournalGroups(archives, scheme);
        ArchiveService service = new ArchiveService();
        for (JournalGroup journalGroup : adjustmentJournalGroups) {
            // Adjustment journals are applied before any bill strategy, so strategy updates start
            // from the adjusted balances.
            service.updateBalance(journalGroup, archives, false);
        }

        if (adjustmentJournalGroups != null && adjustmentJournalGroups.size() > 0) {
            journals.addAll(adjustmentJournalGroups);
        }

        //对方案中的各个动作策略进行重算
        List<BillStrategy> billStrategies = scheme.getBillStrategies();
        //重算记录ID
        long recRecordID = DB.genLongId("ccm_recalculaterecord");

        // Every strategy gets its own context, but all share recRecordID, which lets the confirm
        // step find every detail row with one filter.
        for (BillStrategy billStrategy : billStrategies) {
            CreditContext context = new CreditContext();
            context.setEntityKey(billStrategy.getEntityKey());
            context.setCreditAction(CreditContext.ACTION_RECALCULATE_NEW);
            //流水记录策略的更新操作，反向操作按它加载流水
            context.setOperateKey(billStrategy.getUpdateOp());
            //重算记录ID传递
            context.getCusParam().put("recRecordID", recRecordID);


            //Initialize the proxy object
            CreditPluginProxy pluginProxy = new CreditPluginProxy(scheme, context, facade);
            //Get a list of range-based documents
            List<DynamicObject> bills = loadBills(scheme, context, facade, beginDate);

            //按单据生成流水分组
            List<JournalGroup> journalGroups = pluginProxy.buildJournals(bills);
            // Groups are collected both for applying to the archives and for saving as details
            // below.
            journals.addAll(journalGroups);

            //Update the balance information of all archives
            pluginProxy.update(journalGroups, archives, false);

            //记录流水组至重算明细
            List<DynamicObject> dynDetails = RecalculateRecordHelper.transferJournalGroupToRecalDetails(journals, recRecordID);
            // When a strategy produces no groups, no detail save is attempted.
            if (!dynDetails.isEmpty()) {
                SaveServiceHelper.save(dynDetails.toArray(new DynamicObject[0]));
            }

            //每个动作处理完后清空当前流水数据，否则会将之前的所有流水都持久化到库中
            journals.clear();
        }
        //生成重算记录单
        DynamicObject rrinfo = buildAndSaveCurrentRecalRecord(recRecordID,scheme, archives, beginDate);
        // The result holds a single entry: the record ID mapped to every archive in the
        // collection, in collection order.
        if( rrinfo != null && rrinfo.getLong("id") > 0){
            //保存重算记录单
            SaveServiceHelper.save(new DynamicObject[]{rrinfo});
            Map<Long, List<CreditArchive>> recalResult = new HashMap<Long, List<CreditArchive>>(1);
            recalResult.put(rrinfo.getLong("id"), new LinkedList<>(archives.values()));
            return recalResult;
        }else{
            //重算记录生成失败
            return null;
        }
    }

    /**
     * 生成重算记录单信息
     */
    private DynamicObject buildAndSaveCurrentRecalRecord(Long recRecordID, CreditScheme scheme, ArchiveCollection archives, Date beginDate) {
        // Builds the record only in memory; the caller does the save.
        DynamicObject rrDO = new DynamicObject(MetadataServiceHelper.getDataEntityType("ccm_recalculaterecord"));
        //设置重算记录主键ID
        rrDO.set("id", recRecordID);
        // The bill number is derived from the ID, e.g. ID 123 gives "RR-123".
        rrDO.set("billno", "RR-" + recRecordID);
        //开始重算日期
        rrDO.set("begindate", beginDate);
        //重算人
        rrDO.set("recalculator", UserServiceHelper.getCurrentUserId());
        rrDO.set("recalculatedate", new Date());

        //单据状态，A-待确认，B-已确认
        rrDO.set("recstatus", "A");
        //设置方案字段值
        rrDO.set("scheme", scheme.getId());
        long dimensionid = scheme.getDimension().getId();
        rrDO.set("dimension", dimensionid);
        //根据方案中的维度分录标识映射字段
        DimensionEntryFieldMapper mapper = new DimensionEntryFieldMapper(dimensionid);

        // Roles and role field keys are paired by index: the field at position j receives the
        // dimension value of the role at position j, so both lists must be in the same order.
        List<Role> roles = scheme.getDimension().getRoles();
        List<String> roleFieldKeys = mapper.getRoleFieldKeys();
        List<String> fieldTypeKeys = mapper.getFieldTypeKeys();
        //给动作的字段类型属性设置值
        for (String fieldTypeKey : fieldTypeKeys) {
            // Each field-type key receives the base-data key that the mapper reports for it.
            rrDO.set(fieldTypeKey, mapper.getBaseDataKey(fieldTypeKey));
        }

        //转换档案类型
        List<CreditArchive> allArchives = new LinkedList<>(archives.values());
        DynamicObjectCollection rrentryDOCol = rrDO.getDynamicObjectCollection("billentry");
        for (int i = 0; i < allArchives.size(); i++) {
            CreditArchive archive = allArchives.get(i);
            DynamicObject mainarchiveDo = archive.getMainArchive();
            // One entry is added per archive.
            DynamicObject rrEntryDO = rrentryDOCol.addNew();

            DimensionValue dimensionValue = archive.getDimensionValue();
            rrEntryDO.set("dimensionvalue", dimensionValue.getValue());
            //处理类型，默认为A。
            rrEntryDO.set("dealtype", "A");
            for (int j = 0; j < roleFieldKeys.size(); j++) {
                // A role field is filled only when the main archive has that property, and its
                // value comes from the archive's dimension value rather than from the archive row.
                if (mainarchiveDo.containsProperty(roleFieldKeys.get(j))) {
                    rrEntryDO.set(roleFieldKeys.get(j), dimensionValue.getValue(roles.get(j)));
                }
            }

            if (mainarchiveDo.containsProperty("relatedid")) {
                rrEntryDO.set("relatedid", mainarchiveDo.get("relatedid"));
            }

            //查询是否有属性并赋值
            setNewArchiveProValue(rrEntryDO, mainarchiveDo, "relatedid");

            //额度
            rrEntryDO.set("quota", archive.getQuota());
            rrEntryDO.set("archivetype", mainarchiveDo.getString("archivetype"));
            rrEntryDO.set("archiveid", mainarchiveDo.get("id"));
            // The new sums are read from the main archive row that was zeroed and then updated by
            // the replay; old and new balance come from the aggregate archive.
            rrEntryDO.set("newincreasesum", mainarchiveDo.getBigDecimal("increasesum"));
            rrEntryDO.set("newreducesum", mainarchiveDo.getBigDecimal("reducesum"));
            rrEntryDO.set("oldbalance", archive.getOldBalance());
            rrEntryDO.set("newbalance", archive.getBalance());
        }
        return rrDO;
    }

    /**
     * 主档案含有该属性时，将其值复制到重算记录分录
     */
    private void setNewArchiveProValue(DynamicObject rrEntryDO, DynamicObject mainarchiveDo, String propertyKey) {
        if (mainarchiveDo.containsProperty(propertyKey)) {
            rrEntryDO.set(propertyKey, mainarchiveDo.get(propertyKey));
        }
    }


    /**
     * 获取重算的源单据
     */
    public List<DynamicObject> loadBills(CreditScheme scheme, CreditContext context, CreditServiceFacade facade, Date begindate) {
        // The strategy is looked up again from the context's entity key, so the context must carry
        // the key of a strategy in this scheme.
        BillStrategy billStrategy = scheme.getBillStrategy(context.getEntityKey());
        EntityConfig entityConfig = billStrategy.getConfig();

        RecalculateNewFilterBuilder recalculateFilterBuilder = new RecalculateNewFilterBuilder();

        List<Expression> expressions = billStrategy.getExpressions();

        //获取动作策略下所有单据的ID
        List<DynamicObject> recalculateBills = new LinkedList<>();
        // Deduplicates bills matched by more than one expression, keeping the first loaded copy.
        // For example, if one expression returns IDs 1 and 2 and another returns 2 and 3, the
        // result is bills 1, 2 and 3.
        Set<Object> billIdSet = new HashSet<>(100);

        Set<String> selectors = entityConfig.getSelectors();
        ICreditPlugin plugin = billStrategy.getPlugin(scheme, context);
        if (plugin != null) {
            // The plugin's required fields are added to the selector set from the config, so they
            // are loaded along with the configured fields.
            selectors.addAll(plugin.getRequiredFields(billStrategy.getEntityKey()));
        }
        for (Expression expression : expressions) {
            QFilter filter = recalculateFilterBuilder.buildFilter(scheme, billStrategy, expression, begindate);
            // One load per expression, with selectors joined by commas and results ordered by id.
            DynamicObject[] bills = BusinessDataServiceHelper.load(billStrategy.getEntityKey(), String.join(",", selectors), new QFilter[]{filter}, "id");
            for (DynamicObject bill : bills) {
                Object billId = bill.getPkValue();
                if (billIdSet.add(billId)) {
                    recalculateBills.add(bill);
                }
            }
        }

        return recalculateBills;
    }

    /**
     * 获取调整单的流水组
     */
    private List<JournalGroup> getAdjustmentJournalGroups(ArchiveCollection archives, CreditScheme scheme) {
        //获取档案组中的关联主体ID
        Set<Long> relatedIds = new HashSet<>(archives.size());
        for (CreditArchive archive : archives.values()) {
            List<DynamicObject> rawArchives = archive.getRawArchives();
            for (DynamicObject rawArchive : rawArchives) {
                // Related IDs are gathered from every raw archive, not just the main one.
                relatedIds.add(rawArchive.getLong("relatedid"));
            }
        }

        //通过relatedid，查询出做过期初调整业务的档案id
        QFilter relatedIdFilter = new QFilter("relatedid", "in", relatedIds);
        // Matches all stored archives that share those related IDs, so adjustment journals are
        // loaded by archive ID rather than by dimension value.
        DynamicObjectCollection archiveObjs = QueryServiceHelper.query("ccm_archive", "id", new QFilter[]{relatedIdFilter});
        Set<Long> archiveIds = new HashSet<>(archiveObjs.size());
        for (DynamicObject archiveObj : archiveObjs) {
            archiveIds.add(archiveObj.getLong("id"));
        }
        return facade.loadJournals(scheme, archiveIds, "ADJUST");
    }

    /**
     * 确认重算
     */
    public boolean recalculateConfirm(Long currentRecalRecordID, CreditScheme scheme,
                                      String dimensionRangeMode, List<DimensionValue> dimensionValues) {

        try (TXHandle tx = TX.required()) {
            boolean isSuccess = false;
            try {
                QFilter recordIDQfilter = new QFilter("recrecordid", "=", currentRecalRecordID);
                // Adjustment details are left out of the rebuilt journals.
                QFilter actionFilter = new QFilter("action", "<>", "ADJUST");

                OrmFacade ormFacade = new OrmFacade();

                //根据当前重算记录单ID获取重算记录单信息DynamicObject对象
                DynamicObject recRecordDO = ormFacade.loadSingle(currentRecalRecordID, "ccm_recalculaterecord");
                DynamicObjectCollection entryCol = recRecordDO.getDynamicObjectCollection("billentry");

                //更新档案
                if (entryCol != null && entryCol.size() > 0) {
                    ArrayList<Long> archivekeys = new ArrayList<Long>(entryCol.size());
                    Map<Long, Map<String, BigDecimal>> updateDataMap = new HashMap<>(entryCol.size());
                    // Keyed by archive ID, so if two entries name the same archive, the later
                    // entry's amounts win.
                    for (DynamicObject entry : entryCol) {
                        Long archiveid = entry.getLong("archiveid");
                        //更新数据映射
                        Map<String, BigDecimal> amountMap = new HashMap<>(3);
                        amountMap.put("newincreasesum", entry.getBigDecimal("newincreasesum"));
                        amountMap.put("newreducesum", entry.getBigDecimal("newreducesum"));
                        amountMap.put("newbalance", entry.getBigDecimal("newbalance"));
                        updateDataMap.put(archiveid, amountMap);
                    }

                    entryCol.forEach(archiveEntry -> archivekeys.add(archiveEntry.getLong("archiveid")));
                    MainEntityType archiveEntityType = MetadataServiceHelper.getDataEntityType("ccm_archive");
                    DynamicObject[] updateArchives = ormFacade.load(archivekeys.toArray(), archiveEntityType);
                    for (DynamicObject upArchive : updateArchives) {
                        Map<String, BigDecimal> aMap = updateDataMap.get(upArchive.getLong("id"));
                        // A loaded archive with no matching entry is saved unchanged.
                        if (aMap != null) {
                            upArchive.set("increasesum", aMap.get("newincreasesum"));
                            upArchive.set("reducesum", aMap.get("newreducesum"));
                            upArchive.set("balance", aMap.get("newbalance"));
                        }
                    }
                    //更新档案数据
                    SaveServiceHelper.save(updateArchives);
                    logger.info("档案已更新: " + entryCol.size() +" 条");
                }

                // The selector list for the detail rows is built from the scheme.
                String selectors = RecalculateRecordHelper.getDetailsSelector(scheme);

                //根据当前重算记录ID从重算明细表中获取流水数据
                DynamicObject[] recDetailInfoDOs = ormFacade.load("ccm_recalculatedetail", selectors, new QFilter[]{recordIDQfilter, actionFilter});

                //将重算明细流水数据还原为流水数据
                DynamicObject[] journals = RecalculateRecordHelper.detailDOsToJournalDOs(scheme, recDetailInfoDOs);

                //删除原流水数据
                if ("ALL".equals(dimensionRangeMode)) {
                    // Same "ALL" rule as the preview: any other mode deletes only the journals of
                    // the given dimension values.
                    facade.deleteJournal(scheme);
                } else {
                    facade.deleteJournal(scheme, dimensionValues);
                }

                //保存新流水数据
                if( journals != null && journals.length > 0) {
                    // New journals are saved after the delete, so the delete cannot remove them.
                    SaveServiceHelper.save(journals);
                    logger.info("流水已保存: " + journals.length + " 条");
                }

                //标记重算记录单为已确认
                recRecordDO.set("recstatus", "B");
                // Status B marks the record as confirmed, after the archive and journal changes in
                // the same transaction.
                SaveServiceHelper.save(new DynamicObject[]{recRecordDO});
                isSuccess = true;
            } catch (Exception ex) {
                tx.markRollback();
                throw ex;
            }
            // Returns true whenever it returns normally; any failure marks rollback and propagates
            // as an exception.
            return isSuccess;
        }

    }
}
