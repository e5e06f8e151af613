/*
 * Immutable holder pairing one lock key with the bill number, journal group and journal it came
 * from. Every field is final and set only by the constructor, so sorting these objects by
 * getLockKey never breaks the pairing.
 */
package kd.scmc.ccm.business.journal;

/**
 * 加锁排序信息：按锁键（方案ID:维度值）排序，保证并发时加锁顺序一致
 */
public class CreditLockSortInfo {
	private final String lockKey;
	private final String billNo;
	private final JournalGroup journalGroup;
	private final Journal journal;

	public CreditLockSortInfo(String lockKey, String billNo, JournalGroup journalGroup, Journal journal) {
		this.lockKey = lockKey;
		this.billNo = billNo;
		this.journalGroup = journalGroup;
		this.journal = journal;
	}

	public String getLockKey() {
		return lockKey;
	}

	public String getBillNo() {
		return billNo;
	}

	public JournalGroup getJournalGroup() {
		return journalGroup;
	}

	public Journal getJournal() {
		return journal;
	}
}
