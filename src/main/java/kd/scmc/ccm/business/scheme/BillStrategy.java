/*
 * Models one update operation of a bill strategy row. The constructor copies the row's fields and
 * splits its operation lists, while the entity config, value getters and expressions are built on
 * first use and then cached in the instance. getExpressions fixes each expression's direction from
 * the row, the update direction and the close flag. getValueGetter maps credit elements to field
 * readers through the entity config, and getPlugin creates the configured plugin and initializes
 * it with the scheme and context.
 */
package kd.scmc.ccm.business.scheme;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.CRCondition;
import kd.bos.exception.KDBizException;
import kd.scmc.ccm.business.core.CreditCondition;
import kd.scmc.ccm.business.core.CreditContext;
import kd.scmc.ccm.business.core.CreditElement;
import kd.scmc.ccm.business.core.CreditFormula;
import kd.scmc.ccm.business.core.Direction;
import kd.scmc.ccm.business.core.Expression;
import kd.scmc.ccm.business.core.Field;
import kd.scmc.ccm.business.plugin.ICreditPlugin;
import kd.scmc.ccm.business.plugin.PluginFactory;
import kd.scmc.ccm.business.setting.EntityConfig;
import kd.scmc.ccm.business.setting.EntityConfigReader;
import kd.scmc.ccm.business.valuegetter.CustomerUnicodeValueGetter;
import kd.scmc.ccm.business.valuegetter.ValueGetter;

/**
 * 单据策略：ccm_billstrategy 一行的一个更新操作（见 SchemeReader 的数据说明）
 */
public class BillStrategy {
	/**
	 * Kept so that getExpressions can read the row's expressions entry later.
	 */
	private DynamicObject rawStrategy;
	private String number;
	private String name;
	private String entityKey;
	private List<String> checkOps;
	private List<String> reduceOps;
	private List<String> increaseOps;
	private List<String> reverseOps;
	private String updateOp;
	/** 更新操作来自关闭操作：退回该单据的占用，流水方向与扣减操作相反 */
	private boolean closeOp;
	/** 更新操作来自扣减操作为 REDUCE，来自增加操作为 INCREASE；表达式未写方向时取它 */
	private Direction updateDirection;
	private String mode;
	private String pluginType;
	private String pluginName;
	private String assingEntityKey;
	private String calculateDate;
	private String calculateAmt;

	private EntityConfig config;
	private List<Expression> expressions;
	/**
	 * Per-element cache filled by getValueGetter.
	 */
	private Map<CreditElement, ValueGetter> valueGetters = new HashMap<>();

	/**
	 * @param withCheckOps 同一策略行只有第一个更新操作带校验操作，校验每行只执行一次
	 * @param closeOp 更新操作来自 closeops
	 */
	BillStrategy(DynamicObject rawStrategy, String updateOp, Direction updateDirection, boolean withCheckOps,
			boolean closeOp) {
		this.rawStrategy = rawStrategy;
		this.number = rawStrategy.getString("number");
		this.name = rawStrategy.getString("name");
		this.entityKey = rawStrategy.getString("entity.id");
		// Only the operation built with withCheckOps gets the row's check operations; every other
		// update operation of the same row gets an empty list.
		this.checkOps = withCheckOps ? splitOps(rawStrategy.getString("checkops")) : new ArrayList<>();
		this.reduceOps = splitOps(rawStrategy.getString("reduceops"));
		this.increaseOps = splitOps(rawStrategy.getString("increaseops"));
		this.closeOp = closeOp;
		// A close-operation strategy takes its reverse operations from uncloseops instead of
		// reverseops.
		this.reverseOps = splitOps(rawStrategy.getString(closeOp ? "uncloseops" : "reverseops"));
		this.updateOp = updateOp;
		this.updateDirection = updateDirection;
		this.mode = rawStrategy.getString("mode");
		this.pluginType = rawStrategy.getString("plugintype");
		this.pluginName = rawStrategy.getString("plugin");
		this.assingEntityKey = rawStrategy.getString("assingentity.id");
		this.calculateDate = rawStrategy.getString("calculatedate");
		this.calculateAmt = rawStrategy.getString("calculateamt");
	}

	/**
	 * 逗号连接的操作编码拆成列表，忽略空项
	 */
	static List<String> splitOps(String ops) {
		List<String> list = new ArrayList<>();
		if (ops != null) {
			// For example, "save, submit,,audit " gives [save, submit, audit]; null gives an empty
			// list.
			for (String op : ops.split(",")) {
				if (!op.trim().isEmpty()) {
					list.add(op.trim());
				}
			}
		}
		return list;
	}

	public String getNumber() {
		return number;
	}

	public String getName() {
		return name;
	}

	public String getEntityKey() {
		return entityKey;
	}

	public List<String> getCheckOps() {
		return checkOps;
	}

	public List<String> getReduceOps() {
		return reduceOps;
	}

	public List<String> getIncreaseOps() {
		return increaseOps;
	}

	/**
	 * 配置的反向操作（固定的反向操作由校验器自行追加）；关闭操作的策略为反关闭操作
	 */
	public List<String> getReverseOps() {
		return reverseOps;
	}

	public String getUpdateOp() {
		return updateOp;
	}

	/**
	 * warning 预警 | cancel 取消
	 */
	public String getMode() {
		return mode;
	}

	public String getPluginType() {
		return pluginType;
	}

	public String getPluginName() {
		return pluginName;
	}

	public String getAssingEntityKey() {
		return assingEntityKey;
	}

	public String getCalculateDate() {
		return calculateDate;
	}

	public String getCalculateAmt() {
		return calculateAmt;
	}

	/**
	 * 单据实体的信用注册（ccm_entityconfig），首次使用时读取
	 */
	public EntityConfig getConfig() {
		// Read once per instance and cached; later calls return the same config.
		if (config == null) {
			config = new EntityConfigReader().readConfig(entityKey);
		}
		return config;
	}

	/**
	 * 取单据上该元素对应字段的值；客商统一角色取客商统一
	 */
	public ValueGetter getValueGetter(CreditElement element) {
		ValueGetter valueGetter = valueGetters.get(element);
		if (valueGetter != null) {
			return valueGetter;
		}
		// Goes through getConfig, so the first call may also read the entity config.
		Field field = getConfig().getField(element);
		if (field == null) {
			String message = ResManager.loadKDString("单据“%1$s”的信用注册未设置“%2$s”对应的字段。", "BillStrategy_0",
					"scmc-ccm-business");
			// A missing mapping throws a business exception naming the entity and the element
			// number instead of returning null.
			throw new KDBizException(String.format(message, entityKey, element.getNumber()));
		}
		// Only role elements numbered CUSUNICODE get the customer-unicode getter; every other
		// element reads the field value directly.
		if (element.getType() == CreditElement.ElementType.ROLE && "CUSUNICODE".equals(element.getNumber())) {
			valueGetter = new CustomerUnicodeValueGetter(field);
		} else {
			valueGetter = field::getValue;
		}
		// Cached, so later calls for the same element return the same getter.
		valueGetters.put(element, valueGetter);
		return valueGetter;
	}

	/**
	 * 取数公式，按分录 expressions 的顺序；首次使用时构建
	 */
	public List<Expression> getExpressions() {
		if (expressions != null) {
			return expressions;
		}
		List<Expression> list = new ArrayList<>();
		// Each expressions row becomes one Expression with a formula, an optional condition and a
		// direction.
		for (DynamicObject row : rawStrategy.getDynamicObjectCollection("expressions")) {
			Expression expression = new Expression();
			expression.setFormula(new CreditFormula(entityKey, row.getString("formula")));
			String conditionText = row.getString("condition");
			// A blank condition leaves the expression without a condition.
			if (StringUtils.isNotBlank(conditionText)) {
				CRCondition condition = new CRCondition();
				condition.setExpression(conditionText);
				expression.setCondition(new CreditCondition(entityKey, condition));
			}
			String direction = row.getString("direction");
			// An explicit direction is trimmed and upper-cased before Direction.valueOf, so
			// "reduce " works, while an unknown name throws IllegalArgumentException. A blank
			// direction falls back to updateDirection.
			Direction booked = StringUtils.isBlank(direction) ? updateDirection
					: Direction.valueOf(direction.trim().toUpperCase());
			// Close operations flip the booked direction: REDUCE becomes INCREASE, and any other
			// value becomes REDUCE.
			expression.setDirection(closeOp ? (booked == Direction.REDUCE ? Direction.INCREASE : Direction.REDUCE) : booked);
			list.add(expression);
		}
		// The cache is set only after the whole list is built, so a failure on one row leaves it
		// empty and the next call starts over.
		expressions = list;
		return expressions;
	}

	/**
	 * 创建并初始化策略插件
	 */
	public ICreditPlugin getPlugin(CreditScheme scheme, CreditContext context) {
		// Each call creates and initializes a new plugin; a blank plugin name gives the default
		// service plugin.
		ICreditPlugin plugin = PluginFactory.getCreditPlugin(pluginType, pluginName);
		if (plugin != null) {
			plugin.init(scheme, context);
		}
		return plugin;
	}

	@Override
	public String toString() {
		return "{" + "number='" + number + '\'' + ", entityKey='" + entityKey + '\'' + ", updateOp='" + updateOp
				+ '\'' + '}';
	}
}
