/*
 * Supplies the sales outbound bill's keys to the source-merging logic of SrcMergedCreditPlugin.
 * Rows live in "billentry" with quantity "qty", and each row names its source through "srcbillid"
 * and "srcbillentryid". The source entity is always sm_salorder, so the BillConfig lookups give
 * billentry as the source entry and priceandtax as the source price. getRequiredFields lists the
 * row fields read here plus the entry link fields.
 */
package kd.scmc.ccm.business.plugin;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 销售出库单信控处理插件
 * <ul>
 * <li>返回了销售出库单的实体、单据类型、合并获取占用需要的特殊字段、获取单据
 * 分录的方法、获取关联单据编号的方法等
 * </ul>
 *
 */
public class SaloutBillCreditPlugin extends SrcMergedCreditPlugin {

    @Override
    protected String getSrcEntityKey(DynamicObject bill) {
        // Every outbound bill is treated as sourced from a sales order, without reading any field
        // of the bill.
        return "sm_salorder";
    }

    @Override
    protected String getEntryKey() {
        return "billentry";
    }

    @Override
    protected String getQtyKey() {
        return "qty";
    }

    @Override
    protected long getSrcRowId(DynamicObject targetRow) {
        return targetRow.getLong("srcbillentryid");
    }

    @Override
    protected long getSrcId(DynamicObject targetRow) {
        return targetRow.getLong("srcbillid");
    }

    // 获取源单的分录Key
    @Override
    protected String getSrcEntryKey(String srcEntityKey) {
        return BillConfig.getEntryKey(srcEntityKey);
    }

    // 获取源单的价格Key
    @Override
    protected String getSrcPriceKey(String srcEntityKey) {
        return BillConfig.getPriceKey(srcEntityKey);
    }

    // 获取上游单据的信息
    @Override
    protected Map<Long, String> getSrcBillInfoMap(DynamicObject bill) {
        DynamicObjectCollection entry = bill.getDynamicObjectCollection(this.getEntryKey());
        Map<Long, String> map = new HashMap<>(entry.size());
        for (DynamicObject row : entry) {
            long srcRowId = this.getSrcRowId(row);
            // Each row supplies its own source bill number, keyed by its source row id. When two
            // rows share that id, the later row overwrites the earlier.
            String srcBillNo = row.getString("srcbillnumber");
            map.put(srcRowId, srcBillNo);
        }
        return map;
    }

    // 需要合并获取占用需要的分录特殊字段
    @Override
    public List<String> getRequiredFields(String entityKey) {
        // A new eight-field list is returned on each call, whatever entityKey is passed.
        List<String> selectors = new LinkedList<>();
        selectors.add("qty");
        selectors.add("srcbillentryid");
        selectors.add("srcbillid");
        selectors.add("srcbillnumber");

        // 销售出库单分录的关联关系字段
        selectors.add("billentry_lk");
        selectors.add("billentry_lk_sid");
        selectors.add("billentry_lk_sbillid");
        selectors.add("billentry_lk_stableid");
        return selectors;
    }

}
