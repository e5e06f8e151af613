/*
 * Bundles the configuration for one credit figure: a formula, a condition, an optional
 * ValueGetter, a BillFilter, and a Direction saying whether the figure reduces or increases. It is
 * a plain holder; every field starts null and is filled through its setter.
 */
package kd.scmc.ccm.business.core;

import kd.scmc.ccm.business.filter.BillFilter;
import kd.scmc.ccm.business.valuegetter.ValueGetter;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 公式标准配置对象
 * 
 */
@SdkDeprecated
public class Expression {
	private CreditFormula formula;
	private CreditCondition condition;
	// 如果valueGetter不空，用valueGetter采集，否则用公式
	private ValueGetter valueGetter;

	private BillFilter filter;
	/**
	 * 增减
	 */
	private Direction direction;

	public ValueGetter getValueGetter() {
		return valueGetter;
	}

	public void setValueGetter(ValueGetter valueGetter) {
		this.valueGetter = valueGetter;
	}

	public BillFilter getFilter() {
		return filter;
	}

	public void setFilter(BillFilter filter) {
		this.filter = filter;
	}

	public CreditFormula getFormula() {
		return formula;
	}

	public void setFormula(CreditFormula formula) {
		this.formula = formula;
	}

	public CreditCondition getCondition() {
		return condition;
	}

	public void setCondition(CreditCondition condition) {
		this.condition = condition;
	}

	public Direction getDirection() {
		return direction;
	}

	public void setDirection(Direction direction) {
		this.direction = direction;
	}

}
