/*
 * Builds the bill query filter for recalculation. When both a begin date and a bill date field are
 * known, it limits bills to those dated on or after the start of that day. Otherwise it returns a
 * filter that matches every bill with a non-zero id. getPath turns the configured bill date field
 * into the property path the filter needs.
 */
package kd.scmc.ccm.business.recalculatenew;

import java.util.Date;

import kd.bos.orm.query.QFilter;
import kd.scmc.ccm.business.core.Expression;
import kd.scmc.ccm.business.core.Field;
import kd.scmc.ccm.business.scheme.BillStrategy;
import kd.scmc.ccm.business.scheme.CreditScheme;
import kd.scmc.ccm.business.setting.EntityConfig;
import kd.scmc.ccm.common.util.DateUtils;

/**
 * 重算单据过滤条件：单据日期不早于重算开始日期（当天零点）
 */
public class RecalculateNewFilterBuilder {

    public QFilter buildFilter(CreditScheme scheme, BillStrategy billStrategy, Expression expression, Date beginDate) {
        EntityConfig config = billStrategy.getConfig();
        Field billDateField = config.getBillDateField();
        if (beginDate == null || billDateField == null || billDateField.getKey() == null) {
            // 不限日期
            return new QFilter("id", "!=", 0L);
        }
        // getStartOfDay moves the limit to midnight, so a begin time of 15:30 still includes bills
        // dated earlier that day.
        return new QFilter(getPath(billDateField), ">=", DateUtils.getStartOfDay(beginDate));
    }

    /**
     * 过滤用的字段路径：[分录.]字段[.属性]
     */
    private String getPath(Field field) {
        // For example, entry key entryentity with field key bizdate and no refProp gives
        // "entryentity.bizdate"; a header field with refProp number gives "key.number".
        StringBuilder path = new StringBuilder();
        if (field.getEntryKey() != null) {
            path.append(field.getEntryKey()).append('.');
        }
        path.append(field.getKey());
        if (field.getRefProp() != null) {
            path.append('.').append(field.getRefProp());
        }
        return path.toString();
    }
}
