/*
 * A loader used when recalculating quotas, which works only with main archives. It reuses the
 * parent's conversion and auto-creation. Unlike the parent, both overloads add an archivetype
 * "normal" filter, and the dimension-value overload always applies today's date range. It also
 * never copies row versions, so every loaded CreditArchive keeps version -1.
 */
package kd.scmc.ccm.business.archives;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.scmc.ccm.business.core.DimensionValue;
import kd.scmc.ccm.business.scheme.CreditScheme;
import kd.scmc.ccm.common.util.DateUtils;
import kd.scmc.ccm.common.util.OrmFacade;

import org.apache.commons.lang.ArrayUtils;

/**
 * 信控档案加载器,用于重新计算额度
 *
 */
public class RecalculateArchiveLoader extends DefaultArchiveLoader {

    /**
     * Declared again because the parent's fields are private.
     */
    private OrmFacade ormFacade = new OrmFacade();

    private ArchiveEffectService archiveEffectService = new ArchiveEffectService();

    @Override
    public ArchiveCollection loadArchives(CreditScheme scheme) {
        // Matches the parent's single-argument overload except that only "normal" rows are loaded.
        // The field list also leaves out begindate and version.
        QFilter filter = new QFilter("scheme", "=", scheme.getId());
        filter.and(new QFilter("begindate" , "<=",new Date()));
        filter.and(new QFilter("enddate" , ">=",DateUtils.getStartOfDay(new Date())));
        filter.and (new QFilter ("archivetype","=","normal"));

        DynamicObject[] rawArchives = ormFacade.load("ccm_archive",
                "billno,scheme,dimension,dimensionvalue,unit,quota,archivetype,quotatype,balance,enddate,increasesum,reducesum,effectstate,relatedid",
                new QFilter[] {filter});
        // 判断档案的使用状态
        this.archiveEffectService.effect(rawArchives);
        return transDynamnicToArchive(scheme, rawArchives);
    }

    /**
     * 根据维度值加载信用额度档案
     *
     * @param scheme 信用管理的信控方案
     * @param dimensionValues 维度值
     * @return 结果
     */
    @Override
    public ArchiveCollection loadArchives(CreditScheme scheme, List<DimensionValue> dimensionValues) {
        // A set, so a repeated dimension value is listed only once in the "in" filter.
        Set<Object> plainValues = new HashSet<>(dimensionValues.size());
        for (DimensionValue value : dimensionValues) {
            plainValues.add(value.getValue());
        }
        QFilter dimensionValueFilter = new QFilter("dimensionvalue", "in", plainValues);
        QFilter schemeFilter = new QFilter("scheme", "=", scheme.getId());
        Date today = new Date();
        QFilter dataRangeFilter = new QFilter("begindate", "<=", DateUtils.getEndOfDay(today))
                .and("enddate", ">=", DateUtils.getStartOfDay(today));
        QFilter typeFilter = new QFilter ("archivetype","=","normal");

        // The date range applies even to perpetual schemes, unlike the parent; auto-creation of a
        // perpetual scheme still looks at its main archives of any date, as the parent does.
        QFilter[] filters = {schemeFilter, dimensionValueFilter, dataRangeFilter,typeFilter};

        DynamicObject[] rawArchives =
                ormFacade.load("ccm_archive", "billno,scheme,dimension,dimensionvalue,unit,quota,archivetype,quotatype"
                        + ",balance,begindate,enddate,increasesum,reducesum,effectstate,relatedid,version", filters);

        // 非逾期额度类型时，按自动建档规则补充档案
        DynamicObject[] autoCreatedArchives = null;
        if (!"overdueamt".equals(scheme.getQuotaType().getQuotaType())) {
            // Perpetual schemes run a second query without the date range, fetching only the
            // fields isMatchArchive reads. This way a main archive of any date blocks
            // auto-creation. Other schemes reuse the rows already loaded, which are all "normal".
            DynamicObject[] mainArchives = "PERPETUAL".equals(scheme.getValidity()) ? ormFacade.load("ccm_archive",
                    "scheme,dimensionvalue,archivetype", new QFilter[] {schemeFilter, dimensionValueFilter, typeFilter})
                    : rawArchives;
            autoCreatedArchives = this.getAutoCreatedArchive(scheme, dimensionValues, mainArchives);
        }

        DynamicObject[] transArchives =
                autoCreatedArchives == null ? rawArchives : (DynamicObject[])ArrayUtils.addAll(rawArchives, autoCreatedArchives);
        // 判断档案的使用状态
        this.archiveEffectService.effect(transArchives);

        // setArchiveVersion is not called, so the returned archives carry version -1.
        ArchiveCollection archiveCollection = this.transDynamnicToArchive(scheme, transArchives);
        return archiveCollection;
    }
}
