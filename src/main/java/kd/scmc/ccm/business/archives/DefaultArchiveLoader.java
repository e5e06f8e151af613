/*
 * Loads credit archive rows of entity "ccm_archive" for a scheme and folds them into an
 * ArchiveCollection of CreditArchive objects keyed by dimension value. The path is: query rows by
 * scheme, dimension values and dates; for non-overdue quota types, append generated rows for
 * dimension values that have no "normal" archive yet; pass every row through
 * ArchiveEffectService.effect; then convert each row. During conversion, rows that share a
 * dimension value are summed into one CreditArchive. Only the dimension-value overload copies each
 * row's version onto the result. A third overload returns plain query rows by scheme ids and
 * dimension strings, with no conversion.
 */
package kd.scmc.ccm.business.archives;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.ccm.business.core.Dimension;
import kd.scmc.ccm.business.core.DimensionValue;
import kd.scmc.ccm.business.scheme.CreditScheme;
import kd.scmc.ccm.common.util.DateUtils;
import kd.scmc.ccm.common.util.OrmFacade;

import org.apache.commons.lang.ArrayUtils;

/**
 * 信控档案加载器
 *
 */
public class DefaultArchiveLoader implements ArchiveLoader {

    private OrmFacade ormFacade = new OrmFacade();

    private ArchiveEffectService archiveEffectService = new ArchiveEffectService();

    @Override
    public ArchiveCollection loadArchives(CreditScheme scheme) {
        // Takes every archive type and dimension value of the scheme, and always applies the date
        // filter, whatever the scheme's validity setting.
        QFilter filter = new QFilter("scheme", "=", scheme.getId());
        // The end date is compared with the start of today, as in the overload below, so an archive
        // ending today stays valid all day; the begin date is compared with the current instant.
        // No version is set here, so archives keep -1.
        filter.and(new QFilter("begindate" , "<=",new Date()));
        filter.and(new QFilter("enddate" , ">=",DateUtils.getStartOfDay(new Date())));

        DynamicObject[] rawArchives = ormFacade.load("ccm_archive",
                "billno,scheme,dimension,dimensionvalue,unit,quota,archivetype,quotatype,balance,begindate,enddate,increasesum,reducesum,effectstate,relatedid,version",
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
        // A set, so a dimension value passed twice adds one entry to the "in" filter.
        Set<Object> plainValues = new HashSet<>(dimensionValues.size());
        for (DimensionValue value : dimensionValues) {
            plainValues.add(value.getValue());
        }
        QFilter dimensionValueFilter = new QFilter("dimensionvalue", "in", plainValues);
        QFilter schemeFilter = new QFilter("scheme", "=", scheme.getId());
        Date today = new Date();
        // An archive qualifies if it is valid at any moment of today: it begins no later than the
        // end of today and ends no earlier than the start of today.
        QFilter dataRangeFilter = new QFilter("begindate", "<=", DateUtils.getEndOfDay(today))
            .and("enddate", ">=", DateUtils.getStartOfDay(today));
        QFilter[] filters = null;
        // For PERPETUAL schemes the query skips the date range. This lets the auto-creation check
        // below see main archives of any date; dates are then filtered in memory before
        // conversion.
        if ("PERPETUAL".equals(scheme.getValidity())) {
            filters = new QFilter[] {schemeFilter, dimensionValueFilter};
        } else {
            filters = new QFilter[] {schemeFilter, dimensionValueFilter, dataRangeFilter};
        }

        DynamicObject[] rawArchives =
            ormFacade.load("ccm_archive", "billno,scheme,dimension,dimensionvalue,unit,quota,archivetype,quotatype"
                + ",balance,begindate,enddate,increasesum,reducesum,effectstate,relatedid,version", filters);

        // 非逾期额度类型时，按自动建档规则补充档案
        DynamicObject[] autoCreatedArchives = null;
        // Auto-creation runs before the in-memory date filter, so for a perpetual scheme an
        // out-of-date "normal" row still counts as existing and no new archive is generated for
        // it.
        if (!"overdueamt".equals(scheme.getQuotaType().getQuotaType())) {
            autoCreatedArchives = this.getAutoCreatedArchive(scheme, dimensionValues, rawArchives);
        }
        // Keeps a row only if both dates are set, the start of its begin day is at or before now,
        // and the end of its end day is at or after now. A row that begins later today is kept;
        // one that ended yesterday is dropped.
        if ("PERPETUAL".equals(scheme.getValidity())) {
            ArrayList<DynamicObject> copyRawArchives = new ArrayList<>(rawArchives.length);
            for (DynamicObject rawArchive : rawArchives) {
                Date beginDate = rawArchive.getDate("begindate");
                Date endDate = rawArchive.getDate("enddate");
                if (beginDate != null && endDate != null && DateUtils.getStartOfDay(beginDate).compareTo(today) <= 0
                    && DateUtils.getEndOfDay(endDate).compareTo(today) >= 0) {
                    copyRawArchives.add(rawArchive);
                }
            }
            rawArchives = copyRawArchives.toArray(new DynamicObject[0]);
        }
        // Generated rows go after the loaded ones, so effect and conversion handle both. A null
        // result from getAutoCreatedArchive leaves the loaded rows as they are.
        DynamicObject[] transArchives =
            autoCreatedArchives == null ? rawArchives : (DynamicObject[])ArrayUtils.addAll(rawArchives, autoCreatedArchives);
        // 判断档案的使用状态
        this.archiveEffectService.effect(transArchives);

        ArchiveCollection archiveCollection = this.transDynamnicToArchive(scheme, transArchives);

        // Conversion does not set versions, so they are applied afterwards. Archives with no
        // matching version keep -1.
        setArchiveVersion(archiveCollection, transArchives);

        return archiveCollection;
    }

    /**
     * 设置档案的当前版本号 <br/>
     * <p>
     * 按额度对象的档案ID，取对应原始档案的版本号
     * <p/>
     */
    private void setArchiveVersion(ArchiveCollection archiveCollection, DynamicObject[] transArchives) {
        // Only rows whose entity type is a BillEntityType that declares a "version" property go
        // into the map. A CreditArchive takes the id of the first row for its dimension value, so
        // its version comes from that row.
        Map<Long, Long> id2VersionMap = new HashMap<>(transArchives.length);
        for (DynamicObject transArchive : transArchives) {
            IDataEntityType entityType = transArchive.getDataEntityType();
            if (entityType instanceof BillEntityType && ((BillEntityType)entityType).findProperty("version") != null) {
                id2VersionMap.put(transArchive.getLong("id"), transArchive.getLong("version"));
            }
        }
        for (CreditArchive archive : archiveCollection.values()) {
            Long version = id2VersionMap.get(archive.getId());
            if (version != null) {
                archive.setVersion(version);
            }
        }
    }

    /**
     * 动态列表转档案对象
     * 
     * @param scheme 信用管理的信控方案
     * @param rawArchives 档案初始加载数据
     * @return 结果
     */
    public ArchiveCollection transDynamnicToArchive(CreditScheme scheme, DynamicObject[] rawArchives) {
        // The row count is used as the capacity hint, even though several rows may merge into one
        // archive.
        ArchiveCollection archiveCollection = new ArchiveCollection(scheme, rawArchives.length);
        for (DynamicObject rawArchive : rawArchives) {
            this.dynamicToArchive(scheme, archiveCollection, rawArchive);
        }
        return archiveCollection;
    }

    /**
     * 处理单条动态列表档案数据
     * 
     * @param scheme 信用管理的信控方案
     * @param archiveCollection 存档元数据集合
     * @param rawArchive 档案初始加载数据
     */
    private void dynamicToArchive(CreditScheme scheme, ArchiveCollection archiveCollection, DynamicObject rawArchive) {
        // The lookup key is a new DimensionValue built from the row's dimensionvalue string, so
        // merging depends on DimensionValue equality. The first row for a value creates the
        // archive and gives it its id. Later rows only add to it: a row with quota 100 and balance
        // 40 plus one with quota 50 and balance 20 give quota 150 and balance 60.
        DimensionValue dimensionValue = new DimensionValue(scheme.getDimension());
        dimensionValue.setValue(rawArchive.getString("dimensionvalue"));
        CreditArchive archive = archiveCollection.get(dimensionValue);
        if (archive == null) {
            archive = new CreditArchive();
            archive.setId(rawArchive.getLong("id"));
            archive.setScheme(scheme);
            Dimension dimension = scheme.getDimension();
            DimensionValue value = new DimensionValue(dimension);
            value.setValue(rawArchive.getString("dimensionvalue"));
            archive.setDimensionValue(value);
            archiveCollection.put(dimensionValue, archive);
        }

        // Unit and quota type are overwritten by each row, so the last row merged for a dimension
        // value decides them.
        String quotaType = rawArchive.getString("quotatype");
        archive.setUnit(rawArchive.getLong("unit"));
        archive.setQuotaType(quotaType);

        /** 只有当可用额度计量为金额时，得到信控方案中的货币精度，用于当后面有运算时，做四舍五入 */
        if ("amount".equals(quotaType) || "privilegeamt".equals(quotaType)) {
            // Must come before the increase calls so that the sums are rounded to the scheme's
            // precision and not the default of 10.
            archive.setCurrencyPrecision(scheme.getCurrencyPrecision());
        }

        archive.increaseQuota(rawArchive.getBigDecimal("quota"));
        archive.increaseBalance(rawArchive.getBigDecimal("balance"));
        // Reset after every row, so once all rows are merged the snapshot equals the summed
        // balance before any business operation changes it.
        archive.setOldBalance(archive.getBalance());

        /** 保存原始档案信息 */
        archive.getRawArchives().add(rawArchive);
    }

    /**
     * 按信控方案和维度值查询信用额度档案
     * 
     * @param schemeIds 信控方案
     * @param dimensionValues 维度值
     * @return 结果
     */
    public DynamicObjectCollection loadArchives(List<Long> schemeIds, List<String> dimensionValues) {
        // Returns only id, scheme, dimensionvalue and relatedid. There is no date or archive type
        // filter, and no effect or conversion step.
        QFilter schemeFilter = new QFilter("scheme", "in", schemeIds);
        QFilter dimensionValueFilter = new QFilter("dimensionvalue", "in", dimensionValues);

        QFilter[] filters = {schemeFilter, dimensionValueFilter};
        DynamicObjectCollection archives = QueryServiceHelper.query("ccm_archive", "id,scheme,dimensionvalue,relatedid",
            filters);
        return archives;
    }

    /**
     * 方案开启自动建档时，为没有主档案的维度值生成档案
     * 
     * @return 生成的档案，未开启自动建档时为null
     */
    public DynamicObject[] getAutoCreatedArchive(CreditScheme scheme, List<DimensionValue> dimensionValues,
        DynamicObject[] rawArchives) {
        // Auto-creation is controlled by the raw scheme's "autocreatearchive" flag; when the flag
        // is off, the caller gets null and adds nothing.
        boolean autoCreateArchive = scheme.getRawScheme().getBoolean("autocreatearchive");
        if (autoCreateArchive) {
            // Duplicate dimension values are collapsed by DimensionValue equals and hashCode, so
            // each value is checked and generated at most once.
            Set<DimensionValue> distinctValues = new HashSet<>(dimensionValues.size());
            for (DimensionValue value : dimensionValues) {
                distinctValues.add(value);
            }
            List<DimensionValue> isCreateDimensionValues = new ArrayList<>(distinctValues.size());
            for (DimensionValue dimensionValue : distinctValues) {
                if (!this.isMatchArchive(dimensionValue, scheme.getId(), rawArchives)) {
                    isCreateDimensionValues.add(dimensionValue);
                }
            }
            // autoGenerate is called even when every value already has a main archive, which
            // passes it an empty list.
            ArchiveGenerator archiveGenerate = new ArchiveGenerator();
            return archiveGenerate.autoGenerate(scheme, isCreateDimensionValues);
        }
        return null;
    }

    /**
     * 判断档案是否已经存在,仅判断主档案
     * 
     * @param dimensionValue 维度值
     * @param schemeId 方案ID
     * @param archives 加载的档案
     * @return 是否存在
     */
    private boolean isMatchArchive(DimensionValue dimensionValue, long schemeId, DynamicObject[] archives) {
        // Scans every row with no early exit. Only a "normal" row of the same scheme whose
        // dimensionvalue string equals the value counts. The scheme must be loaded as a reference
        // object, because its id is read through getDynamicObject.
        boolean isMatch = false;
        for (DynamicObject archive : archives) {
            if (archive.getString("dimensionvalue").equals(dimensionValue.getValue())
                && schemeId == archive.getDynamicObject("scheme").getLong("id")
                && "normal".equals(archive.getString("archivetype"))) {
                isMatch = true;
            }
        }
        return isMatch;
    }
}
