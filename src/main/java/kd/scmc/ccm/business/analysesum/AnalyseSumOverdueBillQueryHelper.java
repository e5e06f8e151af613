/*
 * Builds one DataSet query over the assigned entity of a bill strategy. For each role of the
 * scheme's dimension, it resolves the matching bill column from EntityConfig, selects that column
 * and adds an "in" filter built by getRoleValues. It then adds the currency column under the alias
 * billcurrency, plus the optional overdue-date and open-amount filters. Roles are paired by
 * position: the i-th role of the scheme's dimension is matched with the i-th role of each
 * dimension value's dimension.
 */
package kd.scmc.ccm.business.analysesum;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BigIntProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.ccm.business.core.Dimension;
import kd.scmc.ccm.business.core.DimensionValue;
import kd.scmc.ccm.business.core.Field;
import kd.scmc.ccm.business.core.Role;
import kd.scmc.ccm.business.scheme.BillStrategy;
import kd.scmc.ccm.business.scheme.CreditScheme;
import kd.scmc.ccm.business.setting.EntityConfig;
import kd.scmc.ccm.business.setting.EntityConfigReader;
import kd.scmc.ccm.common.util.DateUtils;
import kd.scmc.ccm.common.util.MetadataUtils;

/**
 * 逾期单据查询<br>
 * 查询单据策略的逾期单据（应收）：计算日期早于今天、配置了取数金额字段时未结金额大于0，
 * 并按维度值的角色值过滤。结果列：传入的列、各角色列（[分录.]字段[.masterid]）、
 * billcurrency（单据币别id）、计算金额列与计算日期列
 */
public class AnalyseSumOverdueBillQueryHelper {

	public DataSet queryOverdueDayBills(CreditScheme scheme, Dimension dimension, List<DimensionValue> dimensionValues,
			BillStrategy billStrategy, List<String> selectors) {
		String entityKey = billStrategy.getAssingEntityKey();
		EntityConfig config = new EntityConfigReader().readConfig(entityKey);
		MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityKey);

		// LinkedHashSet keeps the caller's selectors first and in order, and drops a column that a
		// role or the currency would add a second time.
		Set<String> columns = new LinkedHashSet<>(selectors);
		List<QFilter> filters = new ArrayList<>();
		List<Role> roles = scheme.getDimension().getRoles();
		for (int i = 0; i < roles.size(); i++) {
			Role role = roles.get(i);
			Field field = config.getField(role.getElement());
			String baseDataKey = role.getBasedataEntityKey();
			// Checks whether the role's base data has a masterid property.
			boolean hasMasterId = MetadataUtils.getProperty(baseDataKey, "masterid") != null;
			// 与取数一致：基础资料有 masterid 且单据字段不是长整型id字段时取 .masterid
			boolean idField = entityType.getProperty(field.getFullName()) instanceof BigIntProp;
			// For a header field "customer" on base data that has masterid, the column is
			// "customer.masterid". If the bill field is a BigIntProp holding a plain id, the
			// column stays "customer" and the filter values are converted from masterid to id
			// instead.
			String column = field.getFullName() + (hasMasterId && !idField ? ".masterid" : "");
			if (!StringUtils.isBlank(field.getEntryKey())) {
				// An entry-level field gets its entry prefix, for example
				// "billentry.customer.masterid".
				column = field.getEntryKey() + "." + column;
			}
			columns.add(column);
			// The filter uses the same column string that is selected, so the filter and the
			// result column stay consistent.
			Set<Object> values = getRoleValues(dimensionValues, i, role, baseDataKey, hasMasterId && idField);
			filters.add(new QFilter(column, "in", values));
		}

		Field currencyField = config.getCurrencyField();
		// The currency column gets the same entry prefix rule as the role columns.
		// OverdueCreditChecker reads it back under the alias billcurrency.
		String currencyColumn = StringUtils.isBlank(currencyField.getEntryKey()) ? currencyField.getFullName()
				: currencyField.getEntryKey() + "." + currencyField.getFullName();
		columns.add(currencyColumn + " billcurrency");

		// 逾期：计算日期早于今天；按金额计算时未结金额大于0
		String calculateDate = billStrategy.getCalculateDate();
		if (!StringUtils.isBlank(calculateDate)) {
			columns.add(calculateDate);
			// The comparison is strictly before the start of today: a bill dated yesterday matches
			// and one dated today does not.
			filters.add(new QFilter(calculateDate, "<", DateUtils.getStartOfDay(new Date())));
		}
		String calculateAmt = billStrategy.getCalculateAmt();
		if (!StringUtils.isBlank(calculateAmt)) {
			columns.add(calculateAmt);
			// Only rows with an open amount above zero are kept. Zero or negative amounts are left
			// out.
			filters.add(new QFilter(calculateAmt, ">", BigDecimal.ZERO));
		}
		// The class name is the query's name. No order-by is given.
		return QueryServiceHelper.queryDataSet(getClass().getName(), entityKey, String.join(",", columns),
				filters.toArray(new QFilter[0]), null);
	}

	/**
	 * 第 index 个角色在各维度值中的取值；统一客户加上其成员客户，单据存 id 的字段把 masterid 换成 id
	 */
	private Set<Object> getRoleValues(List<DimensionValue> dimensionValues, int index, Role role, String baseDataKey,
			boolean toId) {
		// A HashSet removes duplicate values coming from several dimension values.
		Set<Object> values = new HashSet<>();
		for (DimensionValue dimensionValue : dimensionValues) {
			List<Role> roles = dimensionValue.getDimension().getRoles();
			// A dimension value whose dimension has fewer roles than index contributes nothing,
			// and neither does a null value.
			Object value = index < roles.size() ? dimensionValue.getValue(roles.get(index)) : null;
			if (value != null) {
				// toLong turns numeric text into Long, so the values compare equal to the Long ids
				// returned by the queries below.
				values.add(toLong(value));
			}
		}
		// The values are treated as ccm_cusunicode ids. Each entry's e_customer is added alongside
		// them; the original ids stay in the set.
		if ("CUSUNICODE".equals(role.getRoleType()) && !values.isEmpty()) {
			for (DynamicObject row : QueryServiceHelper.query("ccm_cusunicode", "id,entry.e_customer",
					new QFilter[] { new QFilter("id", "in", values) })) {
				values.add(row.getLong("entry.e_customer"));
			}
		}
		// Runs after the unified-customer expansion, so member customers are mapped too. Each base
		// data row whose masterid is in the set adds its id, and the masterids stay in the set.
		if (toId && !values.isEmpty()) {
			for (DynamicObject row : QueryServiceHelper.query(baseDataKey, "id,masterid",
					new QFilter[] { new QFilter("masterid", "in", values) })) {
				values.add(row.getLong("id"));
			}
		}
		return values;
	}

	private static Object toLong(Object value) {
		// Any Number is reduced to its long value.
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		String text = value.toString();
		// "123" becomes 123L and "-5" becomes -5L; other text is returned unchanged. Digit strings
		// beyond the long range throw NumberFormatException.
		return text.matches("-?\\d+") ? Long.valueOf(text) : text;
	}
}
