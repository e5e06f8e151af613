/*
 * Builds and saves default credit archives for the dimension values that a credit scheme controls.
 * autoGenerate keeps only the controlled values and requests all archive ids in one batch. It
 * fills each archive's quota, balance and date range from the scheme settings, copies each role
 * member of the dimension value into its role field, and saves the whole list. For yearly schemes
 * each new archive is first linked, through relatedid, to an existing archive with the same
 * dimension value. The saved rows are then reloaded by id and returned, or null is returned when
 * no value is controlled.
 */
package kd.scmc.ccm.business.archives;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.scmc.ccm.business.core.DimensionValue;
import kd.scmc.ccm.business.core.Role;
import kd.scmc.ccm.business.helper.CcmArchiveHelper;
import kd.scmc.ccm.business.scheme.CreditScheme;
import kd.scmc.ccm.business.setting.DimensionEntryFieldMapper;
import kd.scmc.ccm.business.setting.DimensionValueControlledHelper;
import kd.scmc.ccm.common.util.DateUtils;
import kd.scmc.ccm.common.util.OrmFacade;

public class ArchiveGenerator {

	private DimensionValueControlledHelper dimensionValueHelper = new DimensionValueControlledHelper();

	private OrmFacade ormFacade = new OrmFacade();

	/**
	 * Returns archives read back from storage after saving, not the objects built in this method.
	 */
	public DynamicObject[] autoGenerate(CreditScheme scheme, List<DimensionValue> dimensionValues) {
		DynamicObject rawScheme = scheme.getRawScheme();
		// 判断生效类型
		String validity = rawScheme.getString("validity");
		List<DimensionValue> controlledDimensionValues = dimensionValueHelper.getControlledDimensionValues(scheme,
				dimensionValues);
		List<String> dimensionValueList = new ArrayList<String>(controlledDimensionValues.size());
		List<DynamicObject> archiveList = new ArrayList<DynamicObject>(controlledDimensionValues.size());
		// Ids come from one batch request sized to the controlled list; archiveIdIndex walks this
		// array in step with the loop, so the two counts must stay equal.
		long[] archiveIds = DB.genLongIds("ccm_archive", controlledDimensionValues.size());// 批量id申请
		int archiveIdIndex = 0;
		// 当前日期,取开始时间
		Date today = DateUtils.getStartOfDay(new Date());
		// 用于和entity中role对应上，将维度值的每一个成员存入
		DimensionEntryFieldMapper mapper = new DimensionEntryFieldMapper(scheme.getDimension().getId());
		for (DimensionValue dimensionValue : controlledDimensionValues) {
			DynamicObject archive = new DynamicObject(EntityMetadataCache.getDataEntityType("ccm_archive"));
			dimensionValueList.add(dimensionValue.getValue());
			archive.set("id", archiveIds[archiveIdIndex]);
			// relatedid初始化，默认等于自身id
			archive.set("relatedid", archiveIds[archiveIdIndex]);
			archive.set("scheme", scheme.getId());
			archive.set("dimensionvalue", dimensionValue.getValue());
			archive.set("archivetype", "normal");
			archive.set("dimension", scheme.getDimension().getId());
			String quotaType = scheme.getQuotaType().getQuotaType();
			archive.set("quotatype", quotaType);
			archive.set("version", 0L);
			// Only the amount and days quota types set quota and balance, and only amount archives
			// get a currency unit; any other type leaves these fields unset.
			if ("amount".equals(quotaType)) {
				archive.set("unit", scheme.getCurrency());
				archive.set("quota", rawScheme.getBigDecimal("defaultquota"));
				archive.set("balance", rawScheme.getBigDecimal("defaultquota"));
			}
			if ("days".equals(quotaType)) {
				archive.set("quota", rawScheme.getBigDecimal("defaultdays"));
				archive.set("balance", rawScheme.getBigDecimal("defaultdays"));
			}

			if ("PERPETUAL".equals(validity)) {// 永久生效
				archive.set("begindate", today);
				// A perpetual archive is effective at once and runs from today to the end of the
				// day a hundred years later.
				archive.set("enddate", DateUtils.getEndOfDay(DateUtils.getYearsLaterDate(today, 100)));
				archive.set("effectstate", "ISEFFECT");
			} else {// 年度生效
				// 默认为未生效
				archive.set("effectstate", "NOEFFECT");
				// 获取信用年度起始日期
				Date yearBeginDate = rawScheme.getDate("yearbegindate");
				// 取信用年度起始日期的月日与当前年组成年度开始日期，若晚于今天则退回上一年
				Date beginDate = DateUtils.getSpecialDate(DateUtils.getDateYear(today),
						DateUtils.getDateMonth(yearBeginDate), DateUtils.getDateDay(yearBeginDate));
				// Example: if the credit year starts in month 4 and today is in month 2, this
				// year's month-4 start is still ahead, so the begin date moves back one year; in
				// month 6 it stays in the current year.
				if (DateUtils.getStartOfDay(beginDate).compareTo(today) > 0) {
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(beginDate);
					calendar.set(Calendar.YEAR, (calendar.get(Calendar.YEAR) - 1));
					beginDate = calendar.getTime();
				}
				Date startOfDay = DateUtils.getStartOfDay(beginDate);
				// 计算档案年度的结束日期
				Date endOfDay = DateUtils.getEndOfDay(DateUtils.getYearsLaterDate(beginDate, 1));
				// 若该年度区间内已存在同一维度成员的信控档案，则取其之前的结束日期
				if (CcmArchiveHelper.existsArchiveByBeginDateRange(scheme, dimensionValue, startOfDay, endOfDay)) {
					endOfDay = CcmArchiveHelper.getArchiveBeforeEndOfDay(scheme, dimensionValue, startOfDay, endOfDay);
				}
				// The stored begin date is today, not the computed year start; the year start only
				// drives the end date and the overlap check.
				archive.set("begindate", today);
				archive.set("enddate", endOfDay);
			}
			// The index advances once per archive, after its id has been used for both id and
			// relatedid.
			archiveIdIndex++;
			// 维度关联的角色集合
			List<Role> roles = dimensionValue.getDimension().getRoles();
			List<String> roleFieldKeys = mapper.getRoleFieldKeys();
			// 按角色顺序将维度值成员存入档案对应字段
			for (int i = 0; i < roleFieldKeys.size(); i++) {
				// Roles and role fields are paired by position, so the mapper's field order must
				// follow the dimension's role order, and the role list must be at least as long as
				// the field list.
				archive.set(roleFieldKeys.get(i), dimensionValue.getValue(roles.get(i)));
			}
			// 将字段类型对应的基础资料标识存入档案
			List<String> fieldTypeKeys = mapper.getFieldTypeKeys();
			for (String fieldTypeKey : fieldTypeKeys) {
				// Each field-type key stores the base data key that the mapper gives for it.
				archive.set(fieldTypeKey, mapper.getBaseDataKey(fieldTypeKey));
			}
			archiveList.add(archive);
		}

		// 将生成的档案批量保存到档案表中
		if (!ObjectUtils.isEmpty(archiveList)) {
			if ("YEAR".equals(validity)) {// 年度生效
				// Only YEAR schemes relink relatedid, and this happens before the save so that the
				// links are stored.
				setRelatedId(archiveList, rawScheme.getLong("id"), dimensionValueList);
			}
			// The ids of the saved objects drive the reload below, so the returned rows reflect
			// what was stored.
			DynamicObject[] archives = (DynamicObject[]) ormFacade.save(archiveList.toArray(new DynamicObject[] {}));
			// 每次都是新生成，查询返回刚刚生成的档案
			List<Long> successArchiveIds = new ArrayList<Long>(archives.length);
			for (DynamicObject archive : archives) {
				successArchiveIds.add(archive.getLong("id"));
			}
			DynamicObject[] successArchives = ormFacade.load("ccm_archive", "billno,scheme,dimension,dimensionvalue,"
					+ "unit,quota,archivetype,quotatype,balance,begindate,enddate,increasesum,"
					+ "reducesum,effectstate,relatedid,version", new QFilter[] {
							new QFilter("id", "in", successArchiveIds) });
			return successArchives;
		} else {
			return null;
		}
	}

	/** 为年度档案设置relatedid */
	private void setRelatedId(List<DynamicObject> archiveList, long schemeId, List<String> dimensionValueList) {
		// 获取该方案下所有维度值相关档案集合
		DynamicObject[] archives = ormFacade.load("ccm_archive", "scheme,dimensionvalue,relatedid", new QFilter[] {
				new QFilter("scheme", "=", schemeId), new QFilter("dimensionvalue", "in", dimensionValueList) });
		// 为每个新档案匹配同维度值的已有档案
		for (DynamicObject dest : archiveList) {
			// The load is already limited to this scheme, so matching is by dimensionvalue string
			// alone, and the first loaded match wins.
			DynamicObject archive = matchArchive(archives, dest);
			if (archive == null) {// 该维度值无已有档案
				// relatedid等于自己的id
				dest.set("relatedid", dest.getLong("id"));
			} else {// 沿用已有档案的relatedid
				dest.set("relatedid", archive.getLong("relatedid"));
			}
		}
	}

	/**
	 * Returns the first archive whose dimensionvalue string equals dest's, or null when there is
	 * none.
	 */
	private DynamicObject matchArchive(DynamicObject[] archives, DynamicObject dest) {
		for (DynamicObject archive : archives) {
			if (archive.getString("dimensionvalue").equals(dest.getString("dimensionvalue"))) {
				return archive;
			}
		}
		return null;
	}

}
