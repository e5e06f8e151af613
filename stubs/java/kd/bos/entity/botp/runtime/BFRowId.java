// Stand-in for the host platform's class kd.bos.entity.botp.runtime.BFRowId, written from this project's callers.
package kd.bos.entity.botp.runtime;

import java.util.Objects;

/** 关联行标识：表 id、单据 id、分录行 id。 */
public class BFRowId {

	private final Long mainTableId;
	private final Long billId;
	private final Long entryId;

	public BFRowId(Long mainTableId, Long billId, Long entryId) {
		this.mainTableId = mainTableId;
		this.billId = billId;
		this.entryId = entryId;
	}

	public Long getMainTableId() {
		return mainTableId;
	}

	public Long getBillId() {
		return billId;
	}

	public Long getEntryId() {
		return entryId;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof BFRowId)) {
			return false;
		}
		BFRowId other = (BFRowId) o;
		return Objects.equals(mainTableId, other.mainTableId) && Objects.equals(billId, other.billId)
				&& Objects.equals(entryId, other.entryId);
	}

	@Override
	public int hashCode() {
		return Objects.hash(mainTableId, billId, entryId);
	}

	@Override
	public String toString() {
		return mainTableId + "/" + billId + "/" + entryId;
	}
}
