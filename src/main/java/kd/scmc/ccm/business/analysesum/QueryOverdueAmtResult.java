/*
 * Holds one overdue-amount summary row as plain fields with getters and setters, without any
 * calculation. actualOverdueAmt is not compared here with quotaOverdueAmt plus tmpOverdueAmt. For
 * example, 5000 + 1000 against an actual 6500 would exceed the limit by 500, but that comparison
 * is up to the caller.
 */
package kd.scmc.ccm.business.analysesum;

import java.math.BigDecimal;

/**
 * 信用档案逾期金额汇总（控制方式 KZFW006，逾期金额）
 */
public class QueryOverdueAmtResult {
	/** 信控维度编码 */
	private String dimension;
	/** 维度值 */
	private String dimensionValue;
	/** 信用方案名称 */
	private String scheme;
	/** 信用方案id */
	private Long schemeId;
	/** 币别名称 */
	private String currency;
	/** 币别id */
	private Long currencyId;
	/** 逾期金额额度 */
	private BigDecimal quotaOverdueAmt;
	/** 临时逾期金额额度 */
	private BigDecimal tmpOverdueAmt;
	/** 实际逾期金额 */
	private BigDecimal actualOverdueAmt;

	public String getDimension() {
		return dimension;
	}

	public void setDimension(String dimension) {
		this.dimension = dimension;
	}

	public String getDimensionValue() {
		return dimensionValue;
	}

	public void setDimensionValue(String dimensionValue) {
		this.dimensionValue = dimensionValue;
	}

	public String getScheme() {
		return scheme;
	}

	public void setScheme(String scheme) {
		this.scheme = scheme;
	}

	public Long getSchemeId() {
		return schemeId;
	}

	public void setSchemeId(Long schemeId) {
		this.schemeId = schemeId;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public Long getCurrencyId() {
		return currencyId;
	}

	/**
	 * The currency id is stored independently of the currency name and is not looked up here.
	 */
	public void setCurrencyId(Long currencyId) {
		this.currencyId = currencyId;
	}

	public BigDecimal getQuotaOverdueAmt() {
		return quotaOverdueAmt;
	}

	public void setQuotaOverdueAmt(BigDecimal quotaOverdueAmt) {
		this.quotaOverdueAmt = quotaOverdueAmt;
	}

	public BigDecimal getTmpOverdueAmt() {
		return tmpOverdueAmt;
	}

	public void setTmpOverdueAmt(BigDecimal tmpOverdueAmt) {
		this.tmpOverdueAmt = tmpOverdueAmt;
	}

	public BigDecimal getActualOverdueAmt() {
		return actualOverdueAmt;
	}

	public void setActualOverdueAmt(BigDecimal actualOverdueAmt) {
		this.actualOverdueAmt = actualOverdueAmt;
	}
}
