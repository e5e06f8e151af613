/*
 * Answers two questions about normal-type credit archives of one scheme and one dimension value
 * whose begin date falls inside an inclusive window. The first is whether any such archive exists.
 * The second is where a new period must end so that it stops before the earliest of them. Both
 * public methods run the same private query, so they always see the same set of rows.
 */
package kd.scmc.ccm.business.helper;

import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.ccm.business.core.DimensionValue;
import kd.scmc.ccm.business.scheme.CreditScheme;
import kd.scmc.ccm.common.util.DateUtils;

/**
 * 信用档案查询辅助
 */
public class CcmArchiveHelper {

    /**
     * 同一方案、同一维度值是否已有开始日期落在[startOfDay, endOfDay]内的主档案
     */
    public static boolean existsArchiveByBeginDateRange(CreditScheme scheme, DimensionValue dimensionValue,
        Date startOfDay, Date endOfDay) {
        // True as soon as the query returns at least one row; the rows themselves are not
        // inspected.
        return !queryByBeginDateRange(scheme, dimensionValue, startOfDay, endOfDay).isEmpty();
    }

    /**
     * 取区间内最早开始的已有主档案，返回其开始日期前一天的结束时刻；区间内没有档案时返回endOfDay
     */
    public static Date getArchiveBeforeEndOfDay(CreditScheme scheme, DimensionValue dimensionValue,
        Date startOfDay, Date endOfDay) {
        Date earliestBegin = null;
        for (DynamicObject archive : queryByBeginDateRange(scheme, dimensionValue, startOfDay, endOfDay)) {
            Date beginDate = archive.getDate("begindate");
            // Rows with no begin date are ignored, and on a tie the first row seen is kept.
            if (beginDate != null && (earliestBegin == null || beginDate.before(earliestBegin))) {
                earliestBegin = beginDate;
            }
        }
        // With no archive in the window there is nothing to stop short of, so the caller's end
        // bound comes back unchanged.
        if (earliestBegin == null) {
            return endOfDay;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(earliestBegin);
        // Calendar rolls over month and year boundaries. A begin on the 10th yields the end of the
        // 9th, and a begin on the 1st yields the last day of the previous month.
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        return DateUtils.getEndOfDay(calendar.getTime());
    }

    private static DynamicObjectCollection queryByBeginDateRange(CreditScheme scheme, DimensionValue dimensionValue,
        Date startOfDay, Date endOfDay) {
        // Both begin-date bounds are inclusive, so an archive starting exactly at startOfDay or at
        // endOfDay counts.
        QFilter[] filters = new QFilter[] {new QFilter("scheme", "=", scheme.getId()),
            new QFilter("dimensionvalue", "=", dimensionValue.getValue()),
            new QFilter("archivetype", "=", "normal"),
            new QFilter("begindate", ">=", startOfDay), new QFilter("begindate", "<=", endOfDay)};
        return QueryServiceHelper.query("ccm_archive", "id,begindate,enddate", filters);
    }
}
