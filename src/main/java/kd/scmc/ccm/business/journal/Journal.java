/*
 * Holds one credit journal line in memory and converts it into a ccm_journal row. New lines come
 * from ofBill, which fills bill identity and operation context and leaves the amounts to the
 * builder. JournalReader rebuilds saved lines through the setters. scheme and dimensionValue are
 * fixed at construction and have no setters. conversionRate and both precisions live only in
 * memory: toDynamicObject does not write them, so a reloaded line gets them recomputed from the
 * stored amounts.
 */
package kd.scmc.ccm.business.journal;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.scmc.ccm.business.core.CreditContext;
import kd.scmc.ccm.business.core.DimensionValue;
import kd.scmc.ccm.business.scheme.CreditScheme;

/**
 * 信用流水：一行对应 ccm_journal 的一条记录<br>
 * amount 为方案币别（数量方案为基本数量），originalAmount 为单据币别，conversionRate 把原币换算为方案币
 */
public class Journal {

	public static final String ENTITY_KEY = "ccm_journal";

	/** ccm_journal 主键，未保存时为0 */
	private long journalId;
	private long billId;
	private String billNo;
	private long entryId;
	private long mainBillId;
	private String entityKey;
	private String mainEntityKey;
	private String op;
	private String action;
	private String direction;
	private String quotaType;
	/**
	 * These defaults keep a line whose amounts are never set at zero instead of null. Lines from
	 * the overdue-day builder are an example.
	 */
	private BigDecimal amount = BigDecimal.ZERO;
	private BigDecimal originalAmount = BigDecimal.ZERO;
	private BigDecimal conversionRate = BigDecimal.ONE;
	/**
	 * Scale for amount and originalAmount. RuleBasedJournalBuilder rounds the values to these
	 * scales before setting them.
	 */
	private int unitPrecision;
	private int originalUnitPrecision;
	private DimensionValue dimensionValue;
	private CreditScheme scheme;
	/** 投账的主档案id，ArchiveService 投账前为0 */
	private long archiveId;
	private String traceId;

	public Journal(CreditScheme scheme, DimensionValue dimensionValue) {
		this.scheme = scheme;
		this.dimensionValue = dimensionValue;
	}

	/**
	 * 单据（或其分录行，entryId 非0）在当前操作上的流水：主单即本单据，金额由调用方填写
	 */
	static Journal ofBill(CreditScheme scheme, CreditContext context, DimensionValue dimensionValue,
			DynamicObject bill, long entryId, String direction) {
		// A bill-level line passes entryId 0. mainBillId and mainEntityKey equal the bill's own
		// values because this line is its own main bill.
		Journal journal = new Journal(scheme, dimensionValue);
		journal.billId = bill.getLong("id");
		journal.billNo = bill.getString("billno");
		journal.entryId = entryId;
		journal.mainBillId = journal.billId;
		journal.entityKey = context.getEntityKey();
		journal.mainEntityKey = context.getEntityKey();
		journal.op = context.getOperateKey();
		journal.action = context.getCreditAction();
		journal.direction = direction;
		// The quota type is captured as a string from the scheme here and is not looked up again
		// when the row is saved.
		journal.quotaType = scheme.getQuotaType().getQuotaType();
		// Records the current request's trace id, so lines written during the same request share
		// it.
		journal.traceId = RequestContext.get().getTraceId();
		return journal;
	}

	/**
	 * 复制一条独立的流水（id 清零）；维度值与方案为共享的只读对象
	 */
	public Journal copy() {
		// Copies every field except journalId, which stays 0 so that toDynamicObject lets the save
		// assign a new id. BigDecimal is immutable, so both copies can hold the same amount
		// objects.
		Journal journal = new Journal(scheme, dimensionValue);
		journal.billId = billId;
		journal.billNo = billNo;
		journal.entryId = entryId;
		journal.mainBillId = mainBillId;
		journal.entityKey = entityKey;
		journal.mainEntityKey = mainEntityKey;
		journal.op = op;
		journal.action = action;
		journal.direction = direction;
		journal.quotaType = quotaType;
		journal.amount = amount;
		journal.originalAmount = originalAmount;
		journal.conversionRate = conversionRate;
		journal.unitPrecision = unitPrecision;
		journal.originalUnitPrecision = originalUnitPrecision;
		// archiveId is carried over, so a copy stays attached to the same archive until it is
		// reset.
		journal.archiveId = archiveId;
		journal.traceId = traceId;
		return journal;
	}

	/**
	 * 构造 ccm_journal 数据行，journalId 为0时保存生成新id
	 */
	public DynamicObject toDynamicObject() {
		DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType(ENTITY_KEY));
		// Zero means the line has not been saved yet. Leaving id unset lets the save assign one,
		// while a non-zero id addresses the existing row.
		if (journalId != 0) {
			row.set("id", journalId);
		}
		row.set("billid", billId);
		row.set("billno", billNo);
		row.set("entryid", entryId);
		row.set("mainbillid", mainBillId);
		row.set("entitykey", entityKey);
		row.set("mainentitykey", mainEntityKey);
		row.set("op", op);
		row.set("action", action);
		row.set("direction", direction);
		row.set("quotatype", quotaType);
		row.set("amount", amount);
		row.set("originalamount", originalAmount);
		// A null scheme or dimension value is written as null instead of failing.
		row.set("dimensionvalue", dimensionValue == null ? null : dimensionValue.getValue());
		row.set("scheme", scheme == null ? null : scheme.getId());
		// The archive is written even when it is 0, which is the state before ArchiveService has
		// posted the line.
		row.set("archive", archiveId);
		row.set("traceid", traceId);
		// createtime is taken on each call, so building the row twice gives two different times.
		row.set("createtime", new Date());
		return row;
	}

	public long getJournalId() {
		return journalId;
	}

	public void setJournalId(long journalId) {
		this.journalId = journalId;
	}

	public long getBillId() {
		return billId;
	}

	public void setBillId(long billId) {
		this.billId = billId;
	}

	public String getBillNo() {
		return billNo;
	}

	public void setBillNo(String billNo) {
		this.billNo = billNo;
	}

	public long getEntryId() {
		return entryId;
	}

	public void setEntryId(long entryId) {
		this.entryId = entryId;
	}

	public long getMainBillId() {
		return mainBillId;
	}

	public void setMainBillId(long mainBillId) {
		this.mainBillId = mainBillId;
	}

	public String getEntityKey() {
		return entityKey;
	}

	public void setEntityKey(String entityKey) {
		this.entityKey = entityKey;
	}

	public String getMainEntityKey() {
		return mainEntityKey;
	}

	public void setMainEntityKey(String mainEntityKey) {
		this.mainEntityKey = mainEntityKey;
	}

	public String getOp() {
		return op;
	}

	public void setOp(String op) {
		this.op = op;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getDirection() {
		return direction;
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}

	public String getQuotaType() {
		return quotaType;
	}

	public void setQuotaType(String quotaType) {
		this.quotaType = quotaType;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}

	public void setOriginalAmount(BigDecimal originalAmount) {
		this.originalAmount = originalAmount;
	}

	public BigDecimal getConversionRate() {
		return conversionRate;
	}

	public void setConversionRate(BigDecimal conversionRate) {
		this.conversionRate = conversionRate;
	}

	public int getUnitPrecision() {
		return unitPrecision;
	}

	public void setUnitPrecision(int unitPrecision) {
		this.unitPrecision = unitPrecision;
	}

	public int getOriginalUnitPrecision() {
		return originalUnitPrecision;
	}

	public void setOriginalUnitPrecision(int originalUnitPrecision) {
		this.originalUnitPrecision = originalUnitPrecision;
	}

	public DimensionValue getDimensionValue() {
		return dimensionValue;
	}

	public CreditScheme getScheme() {
		return scheme;
	}

	public long getArchiveId() {
		return archiveId;
	}

	public void setArchiveId(long archiveId) {
		this.archiveId = archiveId;
	}

	public void setTraceId(String traceId) {
		this.traceId = traceId;
	}

	@Override
	public String toString() {
		// Lists identity and amounts only; the rate and precisions are left out.
		return "{journalId=" + journalId + ", scheme=" + (scheme == null ? null : scheme.getId()) + ", entityKey="
				+ entityKey + ", billId=" + billId + ", billNo=" + billNo + ", entryId=" + entryId + ", mainBillId="
				+ mainBillId + ", op=" + op + ", action=" + action + ", direction=" + direction + ", quotaType="
				+ quotaType + ", dimensionValue=" + (dimensionValue == null ? null : dimensionValue.getValue())
				+ ", amount=" + amount + ", originalAmount=" + originalAmount + ", archiveId=" + archiveId + "}";
	}
}
