/*
 * Loads credit control schemes from ccm_creditscheme by org, by a set of ids or by a single id,
 * and turns each row into a CreditScheme. readSchemes loads the scheme rows in one query and all
 * referenced published strategies in one batch through loadStrategies. For each scheme it then
 * resolves the dimension through DimensionReader, collects org ids, expands each referenced
 * strategy row into BillStrategy objects in strategy-entry order, and maps entity keys to
 * recalculation plugins. Strategies that are unpublished or not found are dropped without notice,
 * which can leave a scheme with an empty strategy list for SchemeValidator to reject.
 */
package kd.scmc.ccm.business.scheme;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.ccm.business.core.Dimension;
import kd.scmc.ccm.business.core.Direction;
import kd.scmc.ccm.business.recalculate.RecalculateStrategy;
import kd.scmc.ccm.business.setting.DimensionReader;

/**
 * 读取信控方案，每次调用都构建新的方案对象（调用方会改写方案的策略列表）
 * <p>
 * 数据模型：
 * <ul>
 * <li>ccm_creditscheme：number、name、dimension（→ccm_dimension）、checktype（→ccm_checktype：number
 * KZFW001/KZFW002/KZFW006…，quotatype = amount|days|overdueamt|privilegeamt|qty）、currency（→bd_currency，
 * 精度 amtprecision）、exratetable（汇率表ID，long）、validity（PERPETUAL|YEAR）、yearbegindate、defaultquota、
 * defaultdays、autocreatearchive、singlecurrency、reverseforallbs；分录 orgentry.org（→bos_org，参与方案的组织）、
 * strategyentry.billstrategy（→ccm_billstrategy，按分录顺序）、recalentry（recalentity →bos_entityobject、
 * recalplugintype、recalplugin：单据实体的重算插件）。</li>
 * <li>ccm_billstrategy：只取 status = "C"（已发布）的策略。number、name、entity（→bos_entityobject，ID即单据实体标识）、
 * checkops、reduceops、increaseops、closeops、uncloseops、reverseops（逗号连接的操作编码）、mode（warning|cancel）、
 * plugintype、plugin、assingentity（→bos_entityobject，逾期单据实体）、calculatedate、calculateamt；分录 expressions：
 * formula（取数公式，如 billentry.amount）、condition（过滤条件公式，可空）、direction（REDUCE|INCREASE，空时按操作：
 * 扣减操作 REDUCE，增加操作 INCREASE）。</li>
 * <li>一行策略按更新操作拆成多个 BillStrategy：reduceops 的每个操作、再 increaseops 的每个操作、再 closeops 的每个操作各一个
 * （getUpdateOp 即该操作）；没有更新操作时拆成一个无更新操作的策略。校验操作只放在该行的第一个策略上。</li>
 * <li>关闭操作退回单据的占用：流水方向与扣减操作记的方向相反（表达式写 REDUCE 时记 INCREASE）；其反向操作为 uncloseops，
 * 反关闭时退回关闭记的流水，如同 reverseops 之于扣减、增加操作。</li>
 * <li>维度见 DimensionReader；单据字段见 ccm_entityconfig（EntityConfigReader）。</li>
 * </ul>
 */
public class SchemeReader {

	private static final String SCHEME_ENTITY = "ccm_creditscheme";

	private static final String SCHEME_SELECTORS = "id,number,name,dimension,checktype,currency,exratetable,validity,"
			+ "yearbegindate,defaultquota,defaultdays,autocreatearchive,singlecurrency,reverseforallbs,orgentry.org,"
			+ "strategyentry.billstrategy,recalentry.recalentity,recalentry.recalplugintype,recalentry.recalplugin";

	private static final String STRATEGY_ENTITY = "ccm_billstrategy";

	private static final String STRATEGY_SELECTORS = "id,number,name,status,entity,checkops,reduceops,increaseops,"
			+ "closeops,uncloseops,reverseops,mode,plugintype,plugin,assingentity,calculatedate,calculateamt,expressions.formula,"
			+ "expressions.condition,expressions.direction";

	/**
	 * 组织参与的方案
	 */
	public List<CreditScheme> getSchemes(long orgId) {
		// Filters on the org entry, so any scheme that has at least one org row equal to orgId is
		// returned.
		return readSchemes(new QFilter("orgentry.org", "=", orgId));
	}

	public List<CreditScheme> getSchemes(Set<Long> schemeIds) {
		// Returns an empty list without a query when no ids are given.
		if (schemeIds == null || schemeIds.isEmpty()) {
			return new ArrayList<>();
		}
		return readSchemes(new QFilter("id", "in", schemeIds));
	}

	/**
	 * 不存在时返回null
	 */
	public CreditScheme getScheme(long schemeId) {
		List<CreditScheme> schemes = readSchemes(new QFilter("id", "=", schemeId));
		// Only the first loaded row is used when more than one is returned.
		return schemes.isEmpty() ? null : schemes.get(0);
	}

	private List<CreditScheme> readSchemes(QFilter filter) {
		// Only the listed selectors are loaded, so any field read from rawScheme later, including
		// inside CreditScheme, must be listed in SCHEME_SELECTORS.
		DynamicObject[] rawSchemes = BusinessDataServiceHelper.load(SCHEME_ENTITY, SCHEME_SELECTORS,
				new QFilter[] { filter });
		List<CreditScheme> schemes = new ArrayList<>(rawSchemes.length);
		// Loading the strategies of all schemes up front needs one strategy query in total rather
		// than one per scheme.
		Map<Long, DynamicObject> strategyRows = loadStrategies(rawSchemes);
		DimensionReader dimensionReader = new DimensionReader();
		for (DynamicObject rawScheme : rawSchemes) {
			DynamicObject dimensionObj = rawScheme.getDynamicObject("dimension");
			// A scheme with no dimension passes a null id to DimensionReader.
			Dimension dimension = dimensionReader.getDimension(dimensionObj == null ? null : dimensionObj.getLong("id"));

			// Empty org rows are skipped, and duplicate orgs collapse in the set.
			Set<Long> orgIds = new HashSet<>();
			for (DynamicObject row : rawScheme.getDynamicObjectCollection("orgentry")) {
				DynamicObject org = row.getDynamicObject("org");
				if (org != null) {
					orgIds.add(org.getLong("id"));
				}
			}

			List<BillStrategy> billStrategies = new ArrayList<>();
			// strategyentry order is kept, and each row may add several BillStrategy objects; a
			// strategy referenced twice is expanded twice.
			for (DynamicObject row : rawScheme.getDynamicObjectCollection("strategyentry")) {
				DynamicObject strategyObj = row.getDynamicObject("billstrategy");
				DynamicObject strategyRow = strategyObj == null ? null : strategyRows.get(strategyObj.getLong("id"));
				// strategyRow is null when the referenced strategy is not in status C or was not
				// found, and such rows are skipped.
				if (strategyRow != null) {
					billStrategies.addAll(toBillStrategies(strategyRow));
				}
			}

			Map<String, RecalculateStrategy> recalculateStrategies = new HashMap<>();
			for (DynamicObject row : rawScheme.getDynamicObjectCollection("recalentry")) {
				String entityKey = row.getString("recalentity.id");
				// The first recalc row for an entity wins; later rows for the same entity and rows
				// without an entity are ignored.
				if (entityKey != null && !recalculateStrategies.containsKey(entityKey)) {
					recalculateStrategies.put(entityKey, new RecalculateStrategy(row.getString("recalplugintype"),
							row.getString("recalplugin")));
				}
			}
			schemes.add(new CreditScheme(rawScheme, dimension, orgIds, billStrategies, recalculateStrategies));
		}
		return schemes;
	}

	/**
	 * 一次加载所有方案引用的已发布策略，按ID索引
	 */
	private Map<Long, DynamicObject> loadStrategies(DynamicObject[] rawSchemes) {
		// Ids shared by several schemes are deduplicated before they go into the IN filter.
		Set<Long> strategyIds = new LinkedHashSet<>();
		for (DynamicObject rawScheme : rawSchemes) {
			for (DynamicObject row : rawScheme.getDynamicObjectCollection("strategyentry")) {
				DynamicObject strategyObj = row.getDynamicObject("billstrategy");
				if (strategyObj != null) {
					strategyIds.add(strategyObj.getLong("id"));
				}
			}
		}
		Map<Long, DynamicObject> strategyRows = new HashMap<>(strategyIds.size());
		// Skips the query when no scheme references any strategy.
		if (strategyIds.isEmpty()) {
			return strategyRows;
		}
		DynamicObject[] rows = BusinessDataServiceHelper.load(STRATEGY_ENTITY, STRATEGY_SELECTORS,
				new QFilter[] { new QFilter("id", "in", strategyIds), new QFilter("status", "=", "C") });
		for (DynamicObject row : rows) {
			strategyRows.put(row.getLong("id"), row);
		}
		return strategyRows;
	}

	/**
	 * Creates one BillStrategy per update op in the fixed order reduce, increase, close; the
	 * fourth argument is true only for the first object built, since strategies is still empty
	 * then, and the fifth marks close ops. Example: if reduceops splits into a and b and closeops
	 * into c, the result is a (REDUCE, first), b (REDUCE) and c (REDUCE, close).
	 */
	private List<BillStrategy> toBillStrategies(DynamicObject strategyRow) {
		List<BillStrategy> strategies = new ArrayList<>();
		for (String op : BillStrategy.splitOps(strategyRow.getString("reduceops"))) {
			strategies.add(new BillStrategy(strategyRow, op, Direction.REDUCE, strategies.isEmpty(), false));
		}
		for (String op : BillStrategy.splitOps(strategyRow.getString("increaseops"))) {
			strategies.add(new BillStrategy(strategyRow, op, Direction.INCREASE, strategies.isEmpty(), false));
		}
		for (String op : BillStrategy.splitOps(strategyRow.getString("closeops"))) {
			// Close ops are passed REDUCE like reduce ops; only the last flag tells them apart.
			strategies.add(new BillStrategy(strategyRow, op, Direction.REDUCE, strategies.isEmpty(), true));
		}
		if (strategies.isEmpty()) {
			// With no update op at all, one strategy with a null op and the first flag set is
			// still created, so a strategy row that has only check ops is not dropped.
			strategies.add(new BillStrategy(strategyRow, null, Direction.REDUCE, true, false));
		}
		return strategies;
	}
}
