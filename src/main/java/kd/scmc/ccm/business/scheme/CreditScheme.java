/*
 * Holds one credit control scheme row together with its dimension, participating orgs, bill
 * strategies and per-entity recalculation strategies, and is built only through the
 * package-private constructor used by SchemeReader. Scalar settings are read out of the raw row
 * once at construction, so later edits to rawScheme do not change what the getters return. Only
 * the bill strategy list can be replaced afterwards, and the lookups by entity key always scan
 * whichever list is current at call time. getRate converts bill amounts into the scheme currency
 * with the scheme's exchange rate table.
 */
package kd.scmc.ccm.business.scheme;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scmc.ccm.business.core.Dimension;
import kd.scmc.ccm.business.core.QuotaType;
import kd.scmc.ccm.business.recalculate.RecalculateStrategy;

/**
 * 信控方案（ccm_creditscheme 的一行及其维度、单据策略、重算策略），由 SchemeReader 构建
 */
public class CreditScheme {
	private DynamicObject rawScheme;
	private long id;
	private String number;
	private String name;
	private Dimension dimension;
	private QuotaType quotaType;
	private long currency;
	/** 无币别时取档案的默认精度 10 */
	private int currencyPrecision = 10;
	private Long exchangeRateTable;
	private String validity;
	private boolean reverseForAllBS;
	private boolean singleCurrencyControl;
	/** 参与方案的组织 */
	private Set<Long> orgIds;
	/** 可被 setBillStrategies 替换，按实体取策略时总是读当前列表 */
	private List<BillStrategy> billStrategies;
	/** 单据实体 -> 重算策略 */
	private Map<String, RecalculateStrategy> recalculateStrategies;

	/**
	 * Package-private, so schemes are created inside this package; rawScheme must be non-null
	 * because id, number and name are read from it straight away.
	 */
	CreditScheme(DynamicObject rawScheme, Dimension dimension, Set<Long> orgIds, List<BillStrategy> billStrategies,
			Map<String, RecalculateStrategy> recalculateStrategies) {
		this.rawScheme = rawScheme;
		this.id = rawScheme.getLong("id");
		this.number = rawScheme.getString("number");
		this.name = rawScheme.getString("name");
		this.dimension = dimension;
		DynamicObject checkType = rawScheme.getDynamicObject("checktype");
		// 未设置控制范围时额度类型为空，由 SchemeValidator 报错
		this.quotaType = new QuotaType(checkType == null ? null : checkType.getString("quotatype"));
		DynamicObject currencyObj = rawScheme.getDynamicObject("currency");
		// Without a currency, currency stays 0 and currencyPrecision keeps its default 10, and
		// getRate then always returns ONE.
		if (currencyObj != null) {
			this.currency = currencyObj.getLong("id");
			this.currencyPrecision = currencyObj.getInt("amtprecision");
		}
		this.exchangeRateTable = rawScheme.getLong("exratetable");
		this.validity = rawScheme.getString("validity");
		this.reverseForAllBS = rawScheme.getBoolean("reverseforallbs");
		this.singleCurrencyControl = rawScheme.getBoolean("singlecurrency");
		this.orgIds = orgIds;
		this.billStrategies = billStrategies;
		this.recalculateStrategies = recalculateStrategies;
	}

	public long getId() {
		return id;
	}

	public String getNumber() {
		return number;
	}

	public String getName() {
		return name;
	}

	public DynamicObject getRawScheme() {
		return rawScheme;
	}

	public Dimension getDimension() {
		return dimension;
	}

	public QuotaType getQuotaType() {
		return quotaType;
	}

	/**
	 * 方案币别ID，未设置为0
	 */
	public long getCurrency() {
		return currency;
	}

	public int getCurrencyPrecision() {
		return currencyPrecision;
	}

	/**
	 * 汇率表ID，未设置为0
	 */
	public Long getExchangeRateTable() {
		return exchangeRateTable;
	}

	/**
	 * 单据币别换算为方案币别的汇率（方案汇率表）：币别相同或参数不完整时为1，未维护汇率时为null
	 */
	public BigDecimal getRate(long srcCurrency, Date date) {
		// Example: a bill in currency 2 on a scheme in currency 1, with a rate table and a date,
		// goes to the rate service; the same bill with a null date, or on a scheme whose currency
		// or rate table is 0, is taken at rate 1 and passes through unconverted.
		if (srcCurrency == currency || srcCurrency == 0 || currency == 0 || exchangeRateTable == 0 || date == null) {
			return BigDecimal.ONE;
		}
		return BaseDataServiceHelper.getExchangeRate(exchangeRateTable.longValue(), srcCurrency, currency, date);
	}

	/**
	 * PERPETUAL 永久 | YEAR 年度
	 */
	public String getValidity() {
		return validity;
	}

	public boolean isReverseForAllBS() {
		return reverseForAllBS;
	}

	public boolean isSingleCurrencyControl() {
		return singleCurrencyControl;
	}

	/**
	 * Package-private and returns the live set, which SchemeFilter keeps and checks orgs against.
	 */
	Set<Long> getOrgIds() {
		return orgIds;
	}

	/**
	 * Returns the current list object itself, so changes a caller makes to it change this scheme.
	 */
	public List<BillStrategy> getBillStrategies() {
		return billStrategies;
	}

	/**
	 * The given list is stored as is and used by every later lookup by entity key.
	 */
	public void setBillStrategies(List<BillStrategy> billStrategies) {
		this.billStrategies = billStrategies;
	}

	/**
	 * 当前策略列表中该实体的策略（新列表）
	 */
	public List<BillStrategy> getBillStrategies(String entityKey) {
		// Objects.equals lets a null entityKey match strategies whose entity key is also null.
		List<BillStrategy> strategies = new ArrayList<>();
		for (BillStrategy strategy : billStrategies) {
			if (Objects.equals(entityKey, strategy.getEntityKey())) {
				strategies.add(strategy);
			}
		}
		return strategies;
	}

	/**
	 * 当前策略列表中该实体的第一个策略，没有时返回null
	 */
	public BillStrategy getBillStrategy(String entityKey) {
		// List order decides which strategy is first; SchemeReader adds each strategy row's split
		// in reduce, increase, close order, so this returns the first split of the earliest
		// matching row.
		for (BillStrategy strategy : billStrategies) {
			if (Objects.equals(entityKey, strategy.getEntityKey())) {
				return strategy;
			}
		}
		return null;
	}

	/**
	 * 该实体的重算策略，未配置时用默认重算插件
	 */
	public RecalculateStrategy getRecalculateStrategy(String entityKey) {
		RecalculateStrategy strategy = recalculateStrategies.get(entityKey);
		// A miss builds a fresh RecalculateStrategy with null type and plugin on every call;
		// nothing is put back into the map.
		return strategy == null ? new RecalculateStrategy(null, null) : strategy;
	}

	@Override
	public String toString() {
		return "{" + "id=" + id + ", number='" + number + '\'' + ", quotaType=" + quotaType + '}';
	}
}
