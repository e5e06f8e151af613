/*
 * Supplies the receivable financial bill's keys to the source-merging logic of
 * SrcMergedCreditPlugin. The entry is "entry" and the quantity is "e_quantity", and rows link to
 * their source through "e_srcid" and "e_srcentryid". The source type is taken from the header's
 * sourcebilltype, and the source entry and price keys come from BillConfig. It also narrows the
 * parent's business-route test, and getRequiredFields lists the fields the getters read plus the
 * entry link fields.
 */
package kd.scmc.ccm.business.plugin;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 应收财务单据信控处理插件
 * <ul>
 * <li>返回了应收财务单据的源单实体、合并获取占用需要的应收财务单据分录特殊字段、获取单据
 * 分录的方法、获取关联单据编号的方法等
 * </ul>
 * 
 */
@SdkDeprecated
public class ArFinBillCreditPlugin extends SrcMergedCreditPlugin {

    // 源单为应收财务单据时不视为在业务路线中
    @Override
    protected boolean isSrcEntityInBusinessRoute(String srcEntityKey) {
        // A source of type ar_finarbill is reported as outside the business route whatever the
        // parent would answer; every other type defers to the parent.
        if ("ar_finarbill".equals(srcEntityKey)) {
            return false;
        }
        return super.isSrcEntityInBusinessRoute(srcEntityKey);
    }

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
    protected String getSrcEntryKey(String srcEntityKey) {
        return BillConfig.getEntryKey(srcEntityKey);
    }

    @Override
    protected String getSrcPriceKey(String srcEntityKey) {
        return BillConfig.getPriceKey(srcEntityKey);
    }

    @Override
    protected long getSrcId(DynamicObject targetRow) {
        // The source header id is read from e_srcid here rather than e_srcbillid, and
        // getRequiredFields lists e_srcid to match.
        return targetRow.getLong("e_srcid");
    }

    // 获取上游单据的信息
    @Override
    protected Map<Long, String> getSrcBillInfoMap(DynamicObject bill) {
        DynamicObjectCollection entry = bill.getDynamicObjectCollection(this.getEntryKey());
        Map<Long, String> map = new HashMap<>(entry.size());
        for (DynamicObject row : entry) {
            long srcRowId = this.getSrcRowId(row);
            // The header-level number is the same for every row, and rows with a repeated
            // e_srcentryid keep only the last value written.
            String srcBillNo = bill.getString("sourcebillno");
            map.put(srcRowId, srcBillNo);
        }
        return map;
    }

    // 应收财务单据需要合并获取占用需要的分录特殊字段
    @Override
    public List<String> getRequiredFields(String entityKey) {
        // A new list of nine fields is built on each call, whatever entityKey is passed.
        List<String> selectors = new LinkedList<>();
        selectors.add("sourcebilltype");
        selectors.add("e_quantity");
        selectors.add("e_srcid");
        selectors.add("e_srcentryid");
        selectors.add("sourcebillno");
        // 应收财务单据分录的关联关系字段
        selectors.add("entry_lk");
        selectors.add("entry_lk_sid");
        selectors.add("entry_lk_sbillid");
        selectors.add("entry_lk_stableid");
        return selectors;
    }
}
