/*
 * Screens journal groups against a scheme's archives before any balance changes. A first pass
 * collects the dimension values that have no archive. Values with a unique-code role are left out
 * when the system parameter turns that check off. The controlled subset of the collected values is
 * then found in one call. A second pass over the main bill's journals drops a whole group with a
 * failure result when an archive lacks its main archive, or when a value with no archive is
 * controlled. It removes single journals whose uncontrolled value has no archive, changes the
 * passed collections in place, and returns only failure results.
 */
package kd.scmc.ccm.business.archives;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.scmc.ccm.business.check.CheckResult;
import kd.scmc.ccm.business.core.DimensionValue;
import kd.scmc.ccm.business.core.Role;
import kd.scmc.ccm.business.journal.Journal;
import kd.scmc.ccm.business.journal.JournalGroup;
import kd.scmc.ccm.business.scheme.CreditScheme;
import kd.scmc.ccm.business.setting.DimensionValueControlledHelper;
import kd.scmc.ccm.common.helper.SysParamHelper;

/**
 * 信用档案校验器。
 */
public class ArchiveValidator {

	private DimensionValueControlledHelper helper = new DimensionValueControlledHelper();

	public List<CheckResult> validate(Collection<JournalGroup> journalGroups, ArchiveCollection archives) {
		// Defaults to the mode that returns failures instead of throwing.
		return validate(journalGroups, archives, false);
	}

	public List<CheckResult> validate(Collection<JournalGroup> journalGroups, ArchiveCollection archives,
			boolean isForUpdateBalanceService) {
		LinkedList<DimensionValue> needCheckControlDimValues = new LinkedList<>();
		List<CheckResult> results = new LinkedList<>();
		// Missing input or a missing scheme yields an empty result list, and nothing is removed.
		if (journalGroups == null || archives == null || archives.getScheme() == null) {
			return results;
		}
		/** 信控参数为不判断唯一码时，含唯一码角色且没有找到信控档案的维度值不参与拦控检查 */
		Boolean isctrcusunicode = (Boolean) SysParamHelper.getCCMSysParam("isctrcusunicode");
		for (JournalGroup journalGroup : journalGroups) {
			for (Journal journal : journalGroup.getJournals()) {
				DimensionValue dimValueInJournal = journal.getDimensionValue();
				CreditArchive archive = archives.get(dimValueInJournal);
				if (Boolean.FALSE.equals(isctrcusunicode)) {
					boolean isCusunicode = false;
					// A null dimension value has no roles to inspect, so without an archive it is
					// still added.
					if (dimValueInJournal != null) {
						List<Role> roles = dimValueInJournal.getDimension().getRoles();
						for (Role role : roles) {
							String roleType = role.getRoleType();
							if ("CUSUNICODE".equals(roleType)) {
								isCusunicode = true;
								break;
							}
						}
					}
					if (archive == null && !isCusunicode) {
						needCheckControlDimValues.add(dimValueInJournal);
					}
				} else {
					if (archive == null) {
						needCheckControlDimValues.add(dimValueInJournal);
					}
				}
			}
		}

		CreditScheme scheme = archives.getScheme();
		// A set gives quick membership tests in the second pass.
		Set<DimensionValue> controlledDimensionValues = new HashSet<>(
				this.helper.getControlledDimensionValues(scheme, needCheckControlDimValues));

		Iterator<JournalGroup> itr = journalGroups.iterator();
		while (itr.hasNext()) {
			JournalGroup journalGroup = itr.next();
			Iterator<Journal> journalIterator = journalGroup.getJournals().iterator();
			while (journalIterator.hasNext()) {
				Journal journal = journalIterator.next();
				// 只处理主单据的分录
				if (journalGroup.getMainBillId() != journal.getBillId()) {
					continue;
				}
				DimensionValue dimensionValue = journal.getDimensionValue();
				CreditArchive creditArchive = archives.get(dimensionValue);
				// A failing case removes the whole group and ends its scan; a dropped journal does
				// not, so every journal of the main bill is looked at.
				if (creditArchive != null && !creditArchive.hasMainArchive()) {
					// 存在档案却找不到主档案属于数据错误，直接拦截
					String message = String.format(
							ResManager.loadKDString("信用管理的信控方案“%s”找不到主档案。", "CreditArchive_0",
									"scmc-ccm-business"),
							scheme.getName());
					CheckResult result = new CheckResult(false, "error", message);
					result.setBillno(journal.getBillNo());
					results.add(result);
					// Removing through the iterator takes the group out of the caller's
					// collection, so the collection must support iterator removal.
					itr.remove();
					break;
				}
				if (controlledDimensionValues.contains(dimensionValue)) {
					String entityKey = journalGroup.getMainEntityKey();
					CheckResult result = new CheckResult(scheme, entityKey);
					// In update-balance mode this call throws KDBizException instead of returning.
					wrapControlResult(scheme, result, journal, isForUpdateBalanceService);
					results.add(result);
					itr.remove();
					break;
				}
				if (needCheckControlDimValues.contains(dimensionValue)) {
					// A value with no archive that is not controlled needs no credit control, so
					// only this journal is dropped.
					journalIterator.remove();
				}
			}
		}
		return results;
	}

	/**
	 * Sets the bill number, the failure flag and the message built from the scheme's name.
	 */
	private CheckResult wrapControlResult(CreditScheme scheme, CheckResult result, Journal journal,
			boolean isForUpdateBalanceService) {
		result.setBillno(journal.getBillNo());
		result.setSuccess(false);
		String schemeName = scheme.getRawScheme().getString("name");
		String message = ResManager.loadKDString("信控方案“%s”无可用的信用档案。", "ArchiveValidator_0", "scmc-ccm-business");
		result.setMessage(String.format(message, schemeName));
		// 如果是在更新余额接口中，则抛出校验不通过异常
		if (isForUpdateBalanceService) {
			result.setMessageType("error");
			// The exception text is the bill number and the message joined by a colon, and in this
			// mode the result never reaches the list.
			throw new KDBizException(result.getBillno() + ":" + result.getMessage());
		}
		return result;
	}
}
