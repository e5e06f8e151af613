/*
 * Wraps a quota type code and builds a matching QUOTATYPE CreditElement whose number is that code.
 */
package kd.scmc.ccm.business.core;

import java.io.Serializable;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 额度类型
 * 
 */
@SdkDeprecated
public class QuotaType implements Serializable {


	private String quotaType;

	private CreditElement element;

	public QuotaType(String quotaType) {
		super();
		this.quotaType = quotaType;
	}

	public String getQuotaType() {
		return quotaType;
	}

	public CreditElement getElement() {
		// Created on the first call and cached, so toString prints element=null until getElement
		// has run.
		if (element == null) {
			element = new CreditElement(CreditElement.ElementType.QUOTATYPE,quotaType);
		}
		return element;
	}

	@Override
	public String toString() {
		return "{" + "quotaType='" + quotaType + '\'' + ", element=" + element + '}';
	}

}
