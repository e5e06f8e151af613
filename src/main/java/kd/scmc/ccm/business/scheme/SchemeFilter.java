/*
 * Default BillFilter that limits a bill, or its rows, to the scheme's participating orgs, using
 * the org field of the first bill strategy registered for the context's entity. The field's entry
 * key decides the level: a header field is checked in isBillMatch, while an entry field is checked
 * in isRowMatch only for rows of that entry, and in each case the other method always passes.
 */
package kd.scmc.ccm.business.scheme;

import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ccm.business.core.CreditContext;
import kd.scmc.ccm.business.core.Field;
import kd.scmc.ccm.business.filter.BillFilter;

/**
 * 信用插件默认的单据/行过滤：单据的组织（信用注册的组织字段）须是方案的参与组织。
 * 组织字段在表头时按单据判断、行都匹配；在分录上时单据都匹配、按该分录的行判断。
 * 取数公式的过滤条件不在这里处理，由流水构建按表达式计算。
 */
public class SchemeFilter implements BillFilter {

	private Set<Long> orgIds;

	/** 当前实体无策略时为null，全部匹配 */
	private Field orgField;

	public SchemeFilter(CreditScheme scheme, CreditContext context) {
		// Keeps a reference to the scheme's live org set rather than a copy.
		this.orgIds = scheme.getOrgIds();
		BillStrategy billStrategy = scheme.getBillStrategy(context.getEntityKey());
		if (billStrategy != null) {
			this.orgField = billStrategy.getConfig().getOrgField();
		}
	}

	@Override
	public boolean isBillMatch(DynamicObject bill) {
		if (orgField == null || orgField.getEntryKey() != null) {
			return true;
		}
		return isOrgMatch(orgField.getValue(bill));
	}

	@Override
	public boolean isRowMatch(DynamicObject row) {
		if (orgField == null || orgField.getEntryKey() == null
				|| !Objects.equals(orgField.getEntryKey(), row.getDataEntityType().getName())) {
			return true;
		}
		return isOrgMatch(orgField.getValue(row));
	}

	/**
	 * Accepts the org as a base data object, compared by its id, or as a bare Long id; null or any
	 * other type, such as an Integer id, never matches.
	 */
	private boolean isOrgMatch(Object org) {
		if (org instanceof DynamicObject) {
			return orgIds.contains(((DynamicObject) org).getLong("id"));
		}
		if (org instanceof Long) {
			return orgIds.contains(org);
		}
		return false;
	}
}
