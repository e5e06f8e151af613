/*
 * Turns bills into journal lines by evaluating each strategy expression row by row, then groups
 * each bill's lines by dimension value text. buildJournals applies the filters, getEntryKey
 * chooses which rows to read, and fillAmount computes and rounds the value, returning false to
 * drop a line. evaluate runs formula and condition text through JEXL after CompiledFormula
 * rewrites it and maps each field to a safe variable name. Compiled expressions are cached per
 * builder instance by formula text, so one builder reuses them for every bill it is given.
 */
package kd.scmc.ccm.business.journal;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.jexl3.JexlArithmetic;
import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlExpression;
import org.apache.commons.jexl3.MapContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.ccm.business.core.CreditCondition;
import kd.scmc.ccm.business.core.CreditContext;
import kd.scmc.ccm.business.core.CreditFormula;
import kd.scmc.ccm.business.core.Direction;
import kd.scmc.ccm.business.core.Expression;
import kd.scmc.ccm.business.core.Field;
import kd.scmc.ccm.business.filter.BillFilter;
import kd.scmc.ccm.business.plugin.ICreditPlugin;
import kd.scmc.ccm.business.scheme.BillStrategy;
import kd.scmc.ccm.business.scheme.CreditScheme;
import kd.scmc.ccm.business.setting.EntityConfig;
import kd.scmc.ccm.business.valuegetter.DimensionValueGetter;

/**
 * 按单据策略的公式构造流水<br>
 * 每个公式按其字段所在分录逐行取数（只有表头字段时每张单据一条），条件不满足的行跳过；
 * 金额类方案由单据币别换算为方案币别，数量类方案取基本数量。一张单据+一个维度值为一个分组
 */
public class RuleBasedJournalBuilder implements JournalBuilder {

	/** 宽松模式（空值按0参与运算）；小数结果不收窄为整数，避免后续整除 */
	private static final JexlEngine JEXL = new JexlBuilder().arithmetic(new JexlArithmetic(false) {
		// Returning the BigDecimal unchanged keeps a whole-number result such as 10 a BigDecimal,
		// instead of letting JEXL narrow it to an integer type.
		@Override
		protected Number narrowBigDecimal(Object lhs, Object rhs, BigDecimal result) {
			return result;
		}
	}).create();

	private final CreditScheme scheme;
	private final CreditContext context;
	/** 公式文本 -> 编译后的表达式 */
	private final Map<String, CompiledFormula> compiled = new HashMap<>();

	public RuleBasedJournalBuilder(CreditScheme scheme, CreditContext context) {
		this.scheme = scheme;
		this.context = context;
	}

	@Override
	public List<JournalGroup> buildJournals(List<DynamicObject> bills) {
		List<JournalGroup> result = new ArrayList<>();
		BillStrategy strategy = scheme.getBillStrategy(context.getEntityKey());
		if (bills == null || bills.isEmpty() || strategy == null) {
			return result;
		}
		EntityConfig config = strategy.getConfig();
		ICreditPlugin plugin = strategy.getPlugin(scheme, context);
		DimensionValueGetter dimensionValueGetter = new DimensionValueGetter(scheme, context);
		// fillAmount applies exactly one of three modes: quantity, currency amount, or neither, in
		// which case the value is kept as computed.
		boolean amountType = JournalReader.isAmountType(scheme);
		boolean qtyType = "qty".equals(scheme.getQuotaType().getQuotaType());

		for (DynamicObject bill : bills) {
			if (plugin != null && !plugin.isBillMatch(bill)) {
				continue;
			}
			// Groups belong to one bill and are keyed by dimension value text, so lines from
			// different expressions of the same bill merge when their values match.
			Map<String, JournalGroup> groups = new LinkedHashMap<>();
			for (Expression expression : strategy.getExpressions()) {
				BillFilter filter = expression.getFilter();
				// An expression filter can exclude a bill for this expression only; the other
				// expressions still run.
				if (filter != null && !filter.isBillMatch(bill)) {
					continue;
				}
				// Each expression may read from a different entry, or from the header when none of
				// its fields is on an entry.
				String entryKey = getEntryKey(expression, config, qtyType);
				List<DynamicObject> rows = entryKey == null ? Collections.singletonList(bill)
						: bill.getDynamicObjectCollection(entryKey);
				for (DynamicObject row : rows) {
					if (entryKey != null && plugin != null && !plugin.isRowMatch(row)) {
						continue;
					}
					// Entry rows must pass both the plugin and the expression filter; header rows
					// skip both row checks.
					if (entryKey != null && filter != null && !filter.isRowMatch(row)) {
						continue;
					}
					if (!isConditionMatch(expression.getCondition(), row)) {
						continue;
					}
					// An expression without a direction defaults to REDUCE, the same default the
					// overdue-day builder uses.
					Direction direction = expression.getDirection() == null ? Direction.REDUCE
							: expression.getDirection();
					Journal journal = Journal.ofBill(scheme, context, dimensionValueGetter.get(row),
							bill, entryKey == null ? 0L : row.getLong("id"), direction.name());
					// Lines with a zero result or no exchange rate are dropped before grouping. A
					// bill whose lines are all dropped therefore gets no group.
					if (!fillAmount(journal, expression, config, row, amountType, qtyType)) {
						continue;
					}

					String groupKey = journal.getDimensionValue().getValue();
					JournalGroup group = groups.get(groupKey);
					if (group == null) {
						group = new JournalGroup(scheme, context.getEntityKey(), journal.getBillId(),
								journal.getBillNo());
						groups.put(groupKey, group);
					}
					group.getJournals().add(journal);
				}
			}
			// Groups are added in the order their first line appeared.
			result.addAll(groups.values());
		}
		return result;
	}

	/**
	 * 取数分录：公式字段所在分录，其次条件字段所在分录，数量方案再取基本数量字段所在分录；都没有时按表头取数
	 */
	private String getEntryKey(Expression expression, EntityConfig config, boolean qtyType) {
		// Formula fields decide first. For example, a header-only formula with a condition on an
		// entry field still runs once per entry row.
		CreditFormula formula = expression.getFormula();
		if (formula != null) {
			String entryKey = getEntryKey(formula.getFields());
			if (entryKey != null) {
				return entryKey;
			}
		}
		CreditCondition condition = expression.getCondition();
		if (condition != null) {
			String entryKey = getEntryKey(condition.getFields());
			if (entryKey != null) {
				return entryKey;
			}
		}
		// Quantity schemes fall back to the entry of the base quantity field; that entry key may
		// itself be null, which means the header.
		if (qtyType && config.getBaseQtyField() != null) {
			return config.getBaseQtyField().getEntryKey();
		}
		return null;
	}

	private String getEntryKey(List<Field> fields) {
		for (Field field : fields) {
			if (field.getEntryKey() != null) {
				return field.getEntryKey();
			}
		}
		return null;
	}

	private boolean isConditionMatch(CreditCondition condition, DynamicObject row) {
		// No condition, or blank condition text, lets every row through.
		if (condition == null || condition.getCondition() == null) {
			return true;
		}
		String text = condition.getCondition().getExpression();
		if (text == null || text.trim().isEmpty()) {
			return true;
		}
		// Only a Boolean true passes. Any other result, including null or a number, rejects the
		// row.
		return Boolean.TRUE.equals(evaluate(text, condition.getFields(), row));
	}

	/**
	 * 计算金额、原币金额、换算率与精度；金额为0（或缺少汇率）时返回false
	 */
	private boolean fillAmount(Journal journal, Expression expression, EntityConfig config, DynamicObject row,
			boolean amountType, boolean qtyType) {
		BigDecimal value;
		// The value comes from the first source available: a dedicated value getter, then the base
		// quantity field for quantity schemes, then the formula. A missing formula drops the line.
		if (expression.getValueGetter() != null) {
			value = toBigDecimal(expression.getValueGetter().get(row));
		} else if (qtyType) {
			value = toBigDecimal(config.getBaseQtyField().getValue(row));
		} else {
			CreditFormula formula = expression.getFormula();
			if (formula == null || formula.getExpression() == null) {
				return false;
			}
			value = toBigDecimal(evaluate(formula.getExpression(), formula.getFields(), row));
		}

		if (qtyType) {
			// Without a base unit the id is 0, so precision falls back to the value's own scale
			// and the value is left unchanged.
			long unit = config.getBaseUnitField() == null ? 0L : toId(config.getBaseUnitField().getValue(row));
			int precision = getPrecision(unit, "bd_measureunits", "precision", value.scale());
			// For example, 2.345 with a unit precision of 2 becomes 2.35. Amount and
			// originalAmount are the same for quantities.
			value = value.setScale(precision, RoundingMode.HALF_UP);
			journal.setAmount(value);
			journal.setOriginalAmount(value);
			journal.setUnitPrecision(precision);
			journal.setOriginalUnitPrecision(precision);
			// A quantity that rounds to zero, such as 0.004 at precision 2, is dropped.
			return value.signum() != 0;
		}
		if (!amountType) {
			// Neither a quantity nor an amount scheme, so there is no rounding and no conversion.
			// The precision is whatever scale the value already has.
			journal.setAmount(value);
			journal.setOriginalAmount(value);
			journal.setUnitPrecision(value.scale());
			journal.setOriginalUnitPrecision(value.scale());
			return value.signum() != 0;
		}

		// 金额类：单据币别 -> 方案币别
		long billCurrency = config.getCurrencyField() == null ? 0L : toId(config.getCurrencyField().getValue(row));
		Date billDate = null;
		if (config.getBillDateField() != null) {
			Object date = config.getBillDateField().getValue(row);
			// Non-Date values, or a missing date field, pass null as the date to getRate.
			billDate = date instanceof Date ? (Date) date : null;
		}
		int schemePrecision = scheme.getCurrencyPrecision();
		int originalPrecision = getPrecision(billCurrency, "bd_currency", "amtprecision", schemePrecision);
		// The bill-currency amount is rounded before conversion, so rounding happens twice. For
		// example, 100.555 at precision 2 becomes 100.56; times a rate of 6.5 that is 653.640,
		// which rounds to 653.64 at scheme precision 2.
		BigDecimal originalAmount = value.setScale(originalPrecision, RoundingMode.HALF_UP);
		BigDecimal rate = scheme.getRate(billCurrency, billDate);
		if (rate == null) {
			// 单据和方案币别没有维护对应的汇率，金额按0计
			return false;
		}
		BigDecimal amount = originalAmount.multiply(rate).setScale(schemePrecision, RoundingMode.HALF_UP);
		journal.setAmount(amount);
		journal.setOriginalAmount(originalAmount);
		journal.setConversionRate(rate);
		journal.setUnitPrecision(schemePrecision);
		journal.setOriginalUnitPrecision(originalPrecision);
		// Returns false when the converted amount rounds to zero, even though a rate exists.
		return amount.signum() != 0;
	}

	/**
	 * 币别、计量单位的精度（基础资料缓存读取）；无ID或找不到时取默认精度
	 */
	private static int getPrecision(long id, String entityKey, String field, int defaultPrecision) {
		// Id 0 skips the lookup entirely.
		DynamicObject baseData = id == 0 ? null : BusinessDataServiceHelper.loadSingleFromCache(id, entityKey);
		return baseData == null ? defaultPrecision : baseData.getInt(field);
	}

	private Object evaluate(String text, List<Field> fields, DynamicObject row) {
		CompiledFormula formula = compiled.get(text);
		if (formula == null) {
			formula = new CompiledFormula(text, fields);
			compiled.put(text, formula);
		}
		// A fresh context is filled from the current row on every call, so no values carry over
		// between rows.
		MapContext jexlContext = new MapContext();
		for (Map.Entry<String, Field> variable : formula.variables.entrySet()) {
			jexlContext.set(variable.getKey(), toJexlValue(variable.getValue().getValue(row)));
		}
		return formula.expression.evaluate(jexlContext);
	}

	/**
	 * 基础资料取主键，数值统一为 BigDecimal
	 */
	private static Object toJexlValue(Object value) {
		// Base data objects are replaced by their primary key, which lets formulas compare ids.
		Object result = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
		if (result instanceof Number && !(result instanceof BigDecimal)) {
			// Converting through toString keeps a Double such as 0.1 as the decimal 0.1 rather
			// than its binary expansion.
			return new BigDecimal(result.toString());
		}
		return result;
	}

	private static long toId(Object value) {
		Object id = toJexlValue(value);
		// longValue truncates fractional numbers. A non-numeric string makes Long.parseLong throw
		// NumberFormatException.
		if (id instanceof Number) {
			return ((Number) id).longValue();
		}
		if (id instanceof String && !((String) id).isEmpty()) {
			return Long.parseLong((String) id);
		}
		return 0L;
	}

	private static BigDecimal toBigDecimal(Object value) {
		if (value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		if (value instanceof Number || value instanceof String && !((String) value).trim().isEmpty()) {
			return new BigDecimal(value.toString().trim());
		}
		// Null, blank strings, Booleans and any other type count as zero.
		return BigDecimal.ZERO;
	}

	/**
	 * 公式改写为 JEXL 表达式：带点的字段名换成安全变量名（v0、v1…），单个"="为相等，"&lt;&gt;"为不等
	 */
	private static class CompiledFormula {
		private final Map<String, Field> variables = new LinkedHashMap<>();
		private final JexlExpression expression;

		CompiledFormula(String text, List<Field> fields) {
			Map<String, String> safeNames = new HashMap<>();
			for (Field field : fields) {
				String name = field.getFullName();
				// Names get v0, v1 and so on in the order they first appear in the field list.
				// Repeats and null names are skipped, so only distinct names advance the
				// numbering.
				if (name != null && !safeNames.containsKey(name)) {
					String safeName = "v" + safeNames.size();
					safeNames.put(name, safeName);
					variables.put(safeName, field);
				}
			}
			expression = JEXL.createExpression(rewrite(text, safeNames));
		}

		private static String rewrite(String text, Map<String, String> safeNames) {
			StringBuilder script = new StringBuilder(text.length() + 16);
			int length = text.length();
			int i = 0;
			while (i < length) {
				char c = text.charAt(i);
				// A quote with no closing partner copies the rest of the text unchanged.
				if (c == '\'' || c == '"') {
					// 字符串常量原样保留
					int end = text.indexOf(c, i + 1);
					end = end < 0 ? length : end + 1;
					script.append(text, i, end);
					i = end;
				} else if (Character.isLetter(c) || c == '_' || c == '$') {
					int end = i;
					// Identifiers may contain dots, so a full name such as entry.qty is matched
					// against the safe names as one token.
					while (end < length && (Character.isLetterOrDigit(text.charAt(end)) || text.charAt(end) == '_'
							|| text.charAt(end) == '$' || text.charAt(end) == '.')) {
						end++;
					}
					String token = text.substring(i, end);
					String safeName = safeNames.get(token);
					if (safeName != null) {
						script.append(safeName);
					} else if ("and".equalsIgnoreCase(token)) {
						script.append("&&");
					} else if ("or".equalsIgnoreCase(token)) {
						script.append("||");
					} else if ("not".equalsIgnoreCase(token)) {
						script.append('!');
					} else {
						// Unknown identifiers, such as JEXL keywords or function names, pass
						// through unchanged.
						script.append(token);
					}
					i = end;
				} else if (Character.isDigit(c)) {
					int end = i;
					// Digits and dots are copied together as one number literal.
					while (end < length && (Character.isDigit(text.charAt(end)) || text.charAt(end) == '.')) {
						end++;
					}
					script.append(text, i, end);
					i = end;
				} else if (c == '=') {
					char next = i + 1 < length ? text.charAt(i + 1) : ' ';
					char prev = i > 0 ? text.charAt(i - 1) : ' ';
					if (next == '=') {
						script.append("==");
						i += 2;
					} else {
						// A single = directly after <, > or ! completes <=, >= or != and stays
						// single; any other lone = becomes ==. Only the character immediately
						// before counts, so < = turns into < ==.
						script.append(prev == '<' || prev == '>' || prev == '!' ? "=" : "==");
						i++;
					}
				} else if (c == '<' && i + 1 < length && text.charAt(i + 1) == '>') {
					// For example, a.qty >= 10 and b <> 'X' becomes v0 >= 10 && v1 != 'X' when
					// a.qty and b are the first two fields.
					script.append("!=");
					i += 2;
				} else {
					script.append(c);
					i++;
				}
			}
			return script.toString();
		}
	}
}
