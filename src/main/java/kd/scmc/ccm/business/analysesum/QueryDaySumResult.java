/*
 * Holds one overdue-days summary row as plain fields with getters and setters, without any
 * calculation. Nothing here compares maxOverdueDay with quotaDay plus quotaTmpDay; the caller
 * decides whether the days are exceeded.
 */
package kd.scmc.ccm.business.analysesum;

import java.math.BigDecimal;

/**
 * 信用档案逾期天数汇总（控制方式 KZFW002，逾期天数）
 */
public class QueryDaySumResult {
	/** 信控维度编码 */
	private String dimension;
	/** 维度值 */
	private String dimensionValue;
	/** 信用方案名称 */
	private String scheme;
	/** 信用方案id */
	private Long schemeId;
	/** 信用天数 */
	private BigDecimal quotaDay;
	/** 临时天数 */
	private BigDecimal quotaTmpDay;
	/** 最大逾期天数 */
	private BigDecimal maxOverdueDay;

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

	public BigDecimal getQuotaDay() {
		return quotaDay;
	}

	public void setQuotaDay(BigDecimal quotaDay) {
		this.quotaDay = quotaDay;
	}

	public BigDecimal getQuotaTmpDay() {
		return quotaTmpDay;
	}

	public void setQuotaTmpDay(BigDecimal quotaTmpDay) {
		this.quotaTmpDay = quotaTmpDay;
	}

	/**
	 * Day counts are BigDecimal, the same type in which OverdueCreditChecker reports overdue days.
	 */
	public BigDecimal getMaxOverdueDay() {
		return maxOverdueDay;
	}

	public void setMaxOverdueDay(BigDecimal maxOverdueDay) {
		this.maxOverdueDay = maxOverdueDay;
	}
}
