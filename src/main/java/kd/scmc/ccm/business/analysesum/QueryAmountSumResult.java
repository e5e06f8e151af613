/*
 * Holds one amount-type summary row as plain fields with getters and setters, without any
 * calculation. availableQuotaAmt is never derived from the other amounts here; the caller must
 * compute it and set it. For example, quota 10000 + temporary 2000 - reduced 6000 + increased 1000
 * gives 7000.
 */
package kd.scmc.ccm.business.analysesum;

import java.math.BigDecimal;

/**
 * 信用档案可用金额汇总（控制方式 KZFW001，金额类）
 */
public class QueryAmountSumResult {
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
	/** 信用额度 */
	private BigDecimal quotaAmt;
	/** 临时额度 */
	private BigDecimal quotaTmpAmt;
	/** 扣减额 */
	private BigDecimal reduceAmt;
	/** 增加额 */
	private BigDecimal increaseAmt;
	/** 可用额度 = 额度 + 临时额度 - 扣减额 + 增加额 */
	private BigDecimal availableQuotaAmt;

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

	/**
	 * The currency id and name are set separately, and nothing here keeps them consistent with
	 * each other.
	 */
	public Long getCurrencyId() {
		return currencyId;
	}

	public void setCurrencyId(Long currencyId) {
		this.currencyId = currencyId;
	}

	public BigDecimal getQuotaAmt() {
		return quotaAmt;
	}

	public void setQuotaAmt(BigDecimal quotaAmt) {
		this.quotaAmt = quotaAmt;
	}

	public BigDecimal getQuotaTmpAmt() {
		return quotaTmpAmt;
	}

	public void setQuotaTmpAmt(BigDecimal quotaTmpAmt) {
		this.quotaTmpAmt = quotaTmpAmt;
	}

	public BigDecimal getReduceAmt() {
		return reduceAmt;
	}

	public void setReduceAmt(BigDecimal reduceAmt) {
		this.reduceAmt = reduceAmt;
	}

	public BigDecimal getIncreaseAmt() {
		return increaseAmt;
	}

	public void setIncreaseAmt(BigDecimal increaseAmt) {
		this.increaseAmt = increaseAmt;
	}

	public BigDecimal getAvailableQuotaAmt() {
		return availableQuotaAmt;
	}

	/**
	 * The value is stored as given, with no check against the quota, temporary, reduced or
	 * increased amounts.
	 */
	public void setAvailableQuotaAmt(BigDecimal availableQuotaAmt) {
		this.availableQuotaAmt = availableQuotaAmt;
	}
}
