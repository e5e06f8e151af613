/*
 * Supplies the receivable business bill's keys to the source-merging logic of
 * SrcMergedCreditPlugin. The bill's entry is "entry" and its quantity is "e_quantity", and each
 * row points to its source through "e_srcbillid" and "e_srcentryid". The source bill type is read
 * from the bill header, and the source entry and price keys are looked up in BillConfig.
 * getRequiredFields lists every field these getters read, plus the entry link fields.
 */
package kd.scmc.ccm.business.plugin;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 应收业务单据信控处理插件
 * <ul>
 * <li>返回了应收业务单据的源单实体、合并获取占用需要的应收业务单据分录特殊字段、获取单据
 * 分录的方法、获取关联单据编号的方法等
 * </ul>
 * 
 */
public class ArBusBillCreditPlugin extends SrcMergedCreditPlugin {

    @Override
    protected String getSrcEntityKey(DynamicObject bill) {
        return bill.getString("sourcebilltype");
    }

    @Override
    protected String getEntryKey() {
        return "entry";
    }

    @Override
    protected String getQtyKey() {
        return "e_quantity";
    }

    @Override
    protected long getSrcRowId(DynamicObject targetRow) {
        return targetRow.getLong("e_srcentryid");
    }

    @Override
    protected long getSrcId(DynamicObject targetRow) {
        return targetRow.getLong("e_srcbillid");
    }

    @Override
    protected String getSrcEntryKey(String srcEntityKey) {
        // BillConfig returns null for any source type outside its five keys, so an unlisted
        // sourcebilltype yields a null entry key here.
        return BillConfig.getEntryKey(srcEntityKey);
    }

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
            // The number comes from the bill header, so every row maps to the same number. Rows
            // sharing one e_srcentryid collapse into one key, and the last row wins.
            String srcBillNo = bill.getString("sourcebillno");
            map.put(srcRowId, srcBillNo);
        }
        return map;
    }

    // 应收业务单据需要合并获取占用需要的分录特殊字段
    @Override
    public List<String> getRequiredFields(String entityKey) {
        // The entityKey argument is ignored, and the same nine fields come back in a fresh list
        // each time.
        List<String> selectors = new LinkedList<>();
        selectors.add("sourcebilltype");
        selectors.add("e_quantity");
        selectors.add("e_srcbillid");
        selectors.add("e_srcentryid");
        selectors.add("sourcebillno");
        // 应收业务单据分录的关联关系字段
        selectors.add("entry_lk");
        selectors.add("entry_lk_sid");
        selectors.add("entry_lk_sbillid");
        selectors.add("entry_lk_stableid");
        return selectors;
    }
}
