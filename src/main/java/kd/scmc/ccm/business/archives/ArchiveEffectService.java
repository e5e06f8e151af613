/*
 * Activates credit archives whose effect state is NOEFFECT. The DataSet overload only gathers the
 * ids of not-yet-effective rows, reloads those archives and hands them to the array overload,
 * which does the work. For each pending archive it looks for an effective archive with the same
 * relatedid. If one exists, that archive's increase and reduce sums are carried over, its net
 * movement is added to the new balance, and the old archive is marked expired. A pending archive
 * with no effective partner is simply switched to effective, and all changed rows are written back
 * in separate update batches.
 */
package kd.scmc.ccm.business.archives;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.scmc.ccm.common.util.OrmFacade;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class ArchiveEffectService {

	private OrmFacade ormFacade = new OrmFacade();

	/**
	 * Only NOEFFECT rows contribute ids, so the reload fetches just the archives the array
	 * overload would act on.
	 */
	public void effect(DataSet dataSet) {
		LinkedList<Long> archiveIds = new LinkedList<Long>();
		for (Row row : dataSet) {
			if ("NOEFFECT".equals(row.getString("effectstate"))) {
				archiveIds.add(row.getLong("id"));
			}
		}
		// The field list covers every field the array overload reads or writes on these archives.
		DynamicObject[] archives = ormFacade.load("ccm_archive", "scheme,dimensionvalue,balance,"
				+ "increasesum,reducesum,effectstate,relatedid", new QFilter[] { new QFilter("id", "in", archiveIds) });
		effect(archives);
	}

	public void effect(DynamicObject[] archives) {
		ArrayList<DynamicObject> noEffectArchives = new ArrayList<DynamicObject>(archives.length);
		// A set is used so that pending archives sharing a relatedid add only one entry to the
		// lookup filter.
		HashSet<Long> noEffectRelatedIds = new HashSet<Long>(archives.length);
		for (DynamicObject archive : archives) {
			String effectState = archive.getString("effectstate");
			if ("NOEFFECT".equals(effectState)) {// 未生效
				noEffectArchives.add(archive);
				noEffectRelatedIds.add(archive.getLong("relatedid"));
			}
		}
		// Returning here avoids a query and empty updates when nothing is pending.
		if (noEffectArchives.size() == 0) {
			return;
		}

		// 查找与未生效档案relatedid相同的已生效档案
		QFilter isEffectedArchiveFilter = new QFilter("relatedid", "in", noEffectRelatedIds);
		// Restricting to ISEFFECT keeps expired or other pending archives of the same relatedid
		// group out of the match.
		isEffectedArchiveFilter.and(new QFilter("effectstate", "=", "ISEFFECT"));
		DynamicObject[] isEffectdArchives = ormFacade.load("ccm_archive", "scheme,dimensionvalue,balance,"
				+ "increasesum,reducesum,effectstate,relatedid", new QFilter[] { isEffectedArchiveFilter });
		ArrayList<DynamicObject> isEffectedArchiveList = new ArrayList<DynamicObject>(archives.length);
		ArrayList<DynamicObject> onlyEffectArchiveList = new ArrayList<DynamicObject>(16);
		ArrayList<DynamicObject> noEffectedArchiveList = new ArrayList<DynamicObject>(16);

		for (DynamicObject noEffectArchive : noEffectArchives) {
			// Only the first loaded effective archive with the same relatedid is returned, so only
			// that one is carried over and expired.
			DynamicObject isEffectedArchive = matchIsEffectedArchive(isEffectdArchives, noEffectArchive);
			if (isEffectedArchive == null) {// 不存在相同relatedid的已生效档案，直接置为已生效
				noEffectArchive.set("effectstate", "ISEFFECT");
				onlyEffectArchiveList.add(noEffectArchive);
				continue;
			}
			// 若存在相同relatedid的已生效档案：未生效档案的增加额度 = 已生效档案的增加额度，未生效档案的减少额度 = 已生效档案的减少额度
			noEffectArchive.set("increasesum", isEffectedArchive.getBigDecimal("increasesum"));
			noEffectArchive.set("reducesum", isEffectedArchive.getBigDecimal("reducesum"));
			// 未生效档案的余额 += （已生效档案的增加额度 - 已生效档案的减少额度）
			BigDecimal balance = noEffectArchive.getBigDecimal("balance")
					.add(isEffectedArchive.getBigDecimal("increasesum")
							.subtract(isEffectedArchive.getBigDecimal("reducesum")));
			// Example: balance 1000 with an effective archive holding increasesum 200 and
			// reducesum 50 gives 1000 + (200 - 50) = 1150, with sums 200 and 50 copied.
			noEffectArchive.set("balance", balance);
			// 未生效档案的状态更新为已生效
			noEffectArchive.set("effectstate", "ISEFFECT");
			noEffectedArchiveList.add(noEffectArchive);
			isEffectedArchiveList.add(isEffectedArchive);
		}

		// 已生效档案的状态更新为已过期
		for (DynamicObject updateArchive : isEffectedArchiveList) {
			updateArchive.set("effectstate", "EXPRIED");
		}

		// 分别保存已过期档案、无对应已生效档案的档案以及合并后生效的档案
		ormFacade.update(isEffectedArchiveList.toArray(new DynamicObject[0]));
		if (onlyEffectArchiveList.size() > 0) {
			ormFacade.update(onlyEffectArchiveList.toArray(new DynamicObject[0]));
		}
		if (noEffectedArchiveList.size() > 0) {
			ormFacade.update(noEffectedArchiveList.toArray(new DynamicObject[0]));
		}

	}

	/**
	 * Linear scan over the loaded effective archives; returns null when no relatedid matches.
	 */
	private DynamicObject matchIsEffectedArchive(DynamicObject[] isEffectdArchives, DynamicObject noEffectArchive) {

		for (DynamicObject isEffectedArchive : isEffectdArchives) {
			if (noEffectArchive.getLong("relatedid") == isEffectedArchive.getLong("relatedid")) {
				return isEffectedArchive;
			}
		}
		return null;
	}

}
