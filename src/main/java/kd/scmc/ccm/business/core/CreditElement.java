/*
 * Names one credit dimension by an ElementType plus a number, with value equality so that elements
 * work as map keys and set members. The static constants cover the fixed kinds ORG, CURRENCY,
 * BILLDATE, BASEUNIT, BASEQTY and LINETYPE. ROLE and QUOTATYPE elements are built by Role and
 * QuotaType, which pass their own codes as the number.
 */
package kd.scmc.ccm.business.core;

import java.io.Serializable;
import java.util.Objects;

/**
 * 
 * 信用管理维度[单据上的FIELD]
 */
public class CreditElement implements Serializable {
	/**
	 * 单据组织
	 */
	public static final CreditElement ELEMENT_ORG = new CreditElement(ElementType.ORG, "");// 业务单元
	/**
	 * 交易币别
	 */
	public static final CreditElement ELEMENT_CURRENCY = new CreditElement(ElementType.CURRENCY, "");// 交易币别
	/**
	 * 单据日期
	 */
	public static final CreditElement ELEMENT_BILLDATE = new CreditElement(ElementType.BILLDATE, "");// 单据日期
	/**
	 * 基本单位
	 */
	public static final CreditElement ELEMENT_BASEUNIT = new CreditElement(ElementType.BASEUNIT, "");// 基本单位
	/**
	 * 基本数量
	 */
	public static final CreditElement ELEMENT_BASEQTY = new CreditElement(ElementType.BASEQTY, "");// 基本数量
	/**
	 * 业务行类型（影响条件过滤）
	 */
	public static final CreditElement ELEMENT_LINETYPE = new CreditElement(ElementType.LINETYPE, "");// 业务行类型（影响条件过滤）
	
	public enum ElementType {
		/**
		 * 信用角色
		 */
		ROLE,
		/**
		 * 额度类型
		 */
		QUOTATYPE,
		/***
		 * 单据组织[适用于组织/用户/客户维度的信用管理]
		 */
		ORG,
		/**
		 * 交易币别
		 */
		CURRENCY,
		/***
		 * 单据日期
		 */
		BILLDATE,
		/**
		 * 基本单位
		 */
		BASEUNIT,
		/**
		 * 基本数量
		 */
		BASEQTY,
		/**
		 * 业务行类型（影响条件过滤）
		 */
		LINETYPE
	}

	/**
	 * 类型：信用角色、额度类型
	 */
	private ElementType type;
	/**
	 * 编号
	 */
	private String number;

	/**
	 * Leaves type and number null; two such elements are equal and both hash to 961, since
	 * 31*(31*1+0)+0 = 961.
	 */
	public CreditElement() {
	}

	public CreditElement(ElementType type, String number) {
		this.type = type;
		this.number = number;
	}

	public String getNumber() {
		return number;
	}

	/**
	 * Changing number or type alters equals and hashCode, so don't mutate an element while it sits
	 * in a hash map or set.
	 */
	public void setNumber(String number) {
		this.number = number;
	}

	public ElementType getType() {
		return type;
	}

	public void setType(ElementType type) {
		this.type = type;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (obj instanceof CreditElement) {
			CreditElement element = (CreditElement) obj;
			// Enum values compare by identity; Objects.equals makes two null numbers equal, so
			// ROLE/"A" equals ROLE/"A" but not QUOTATYPE/"A".
			return (type == element.type) && (Objects.equals(number, element.number));
		}
		return false;
	}

	@Override
	public int hashCode() {
		int hashCode = 1;
		// Uses exactly the two fields that equals compares, keeping equal elements on equal
		// hashes.
		hashCode = 31 * hashCode + ((type == null) ? 0 : type.hashCode());
		hashCode = 31 * hashCode + ((number == null) ? 0 : number.hashCode());
		return hashCode;
	}
	

}
