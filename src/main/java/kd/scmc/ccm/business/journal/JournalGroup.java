/*
 * Holds one main bill's journals for one dimension value, together with the scheme and the bill's
 * entity key, id and number. The identity fields have no setters. getJournals hands out the live
 * list, which the builders and JournalReader append to directly, so any change made through it
 * alters the group.
 */
package kd.scmc.ccm.business.journal;

import java.util.ArrayList;
import java.util.List;

import kd.scmc.ccm.business.scheme.CreditScheme;

/**
 * 流水分组：一张主单据+一个维度值，包含多条流水（可变列表）
 */
public class JournalGroup {
	private CreditScheme scheme;
	private String mainEntityKey;
	private long mainBillId;
	private String billNo;
	private List<Journal> journals = new ArrayList<>();

	public JournalGroup(CreditScheme scheme, String mainEntityKey, long mainBillId, String billNo) {
		this.scheme = scheme;
		this.mainEntityKey = mainEntityKey;
		this.mainBillId = mainBillId;
		this.billNo = billNo;
	}

	public List<Journal> getJournals() {
		return journals;
	}

	public long getMainBillId() {
		return mainBillId;
	}

	public String getBillNo() {
		return billNo;
	}

	public String getMainEntityKey() {
		return mainEntityKey;
	}

	public CreditScheme getScheme() {
		return scheme;
	}

	@Override
	public String toString() {
		return "{mainEntityKey=" + mainEntityKey + ", mainBillId=" + mainBillId + ", billNo=" + billNo + ", journals="
				+ journals + "}";
	}
}
