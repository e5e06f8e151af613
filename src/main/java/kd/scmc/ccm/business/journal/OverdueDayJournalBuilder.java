/*
 * Builds one zero-amount line per bill and dimension value for overdue schemes. The strategy
 * registered for the context entity supplies three things: the optional plugin that filters bills
 * and rows, the entry that carries the dimension roles, and the direction. When no role sits on an
 * entry, the bill header is the only row.
 */
package kd.scmc.ccm.business.journal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ccm.business.core.CreditContext;
import kd.scmc.ccm.business.core.DimensionValue;
import kd.scmc.ccm.business.core.Direction;
import kd.scmc.ccm.business.core.Expression;
import kd.scmc.ccm.business.core.Field;
import kd.scmc.ccm.business.core.Role;
import kd.scmc.ccm.business.plugin.ICreditPlugin;
import kd.scmc.ccm.business.scheme.BillStrategy;
import kd.scmc.ccm.business.scheme.CreditScheme;
import kd.scmc.ccm.business.setting.EntityConfig;
import kd.scmc.ccm.business.valuegetter.DimensionValueGetter;

/**
 * 逾期天数、逾期金额方案的流水构造器<br>
 * 单据本身不占用额度：每张单据每个维度值生成一条金额为0的流水，只用来定位档案；
 * 校验时比较的是档案维度值下逾期应收单据的逾期天数或逾期金额
 */
public class OverdueDayJournalBuilder implements JournalBuilder {

	private final CreditScheme scheme;
	private final CreditContext context;

	public OverdueDayJournalBuilder(CreditScheme scheme, CreditContext context) {
		this.scheme = scheme;
		this.context = context;
	}

	@Override
	public List<JournalGroup> buildJournals(List<DynamicObject> bills) {
		List<JournalGroup> result = new ArrayList<>();
		BillStrategy strategy = scheme.getBillStrategy(context.getEntityKey());
		// A missing strategy for the context entity yields an empty list, just like empty input.
		if (bills == null || bills.isEmpty() || strategy == null) {
			return result;
		}
		ICreditPlugin plugin = strategy.getPlugin(scheme, context);
		String entryKey = getRoleEntryKey(strategy.getConfig());
		String direction = getDirection(strategy);
		DimensionValueGetter dimensionValueGetter = new DimensionValueGetter(scheme, context);

		for (DynamicObject bill : bills) {
			// The plugin is optional. When present, it drops whole bills here and entry rows
			// below.
			if (plugin != null && !plugin.isBillMatch(bill)) {
				continue;
			}
			List<DynamicObject> rows = entryKey == null ? Collections.singletonList(bill)
					: bill.getDynamicObjectCollection(entryKey);
			Map<String, JournalGroup> groups = new LinkedHashMap<>();
			for (DynamicObject row : rows) {
				// Row filtering applies only to entry rows; a header-only bill is checked by
				// isBillMatch alone.
				if (entryKey != null && plugin != null && !plugin.isRowMatch(row)) {
					continue;
				}
				DimensionValue dimensionValue = dimensionValueGetter.get(row);
				// Only the first row for each dimension value yields a line, so that row's entry
				// id is the one recorded. Later rows with the same value add nothing.
				if (groups.containsKey(dimensionValue.getValue())) {
					continue;
				}
				Journal journal = Journal.ofBill(scheme, context, dimensionValue, bill,
						entryKey == null ? 0L : row.getLong("id"), direction);
				// Each dimension value gets its own group holding exactly one line, whose amount
				// stays at Journal's zero default.
				JournalGroup group = new JournalGroup(scheme, context.getEntityKey(), journal.getBillId(),
						journal.getBillNo());
				group.getJournals().add(journal);
				groups.put(dimensionValue.getValue(), group);
			}
			result.addAll(groups.values());
		}
		return result;
	}

	/**
	 * 维度角色字段在分录上时逐行取维度值，否则按表头取
	 */
	private String getRoleEntryKey(EntityConfig config) {
		// Roles are tried in order, and the first one whose element is configured on an entry
		// decides. Roles missing from the config are skipped.
		for (Role role : scheme.getDimension().getRoles()) {
			Field field = config.getField(role.getElement());
			if (field != null && field.getEntryKey() != null) {
				return field.getEntryKey();
			}
		}
		return null;
	}

	/**
	 * 第一个写了方向的取数公式的方向，没有时为扣减
	 */
	private String getDirection(BillStrategy strategy) {
		// Only the direction is read here; this builder never evaluates the formulas themselves.
		for (Expression expression : strategy.getExpressions()) {
			if (expression.getDirection() != null) {
				return expression.getDirection().name();
			}
		}
		return Direction.REDUCE.name();
	}
}
