// Stand-in for the host platform's class kd.bos.entity.operate.result.OperationResult, written from this project's callers.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

/** 操作结果：是否成功、单据数、成功的主键、错误信息。 */
public class OperationResult {

	private boolean success;
	private int billCount;
	private final List<Object> successPkIds = new ArrayList<>();
	private final List<String> allErrorInfo = new ArrayList<>();

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public int getBillCount() {
		return billCount;
	}

	public void setBillCount(int billCount) {
		this.billCount = billCount;
	}

	public List<Object> getSuccessPkIds() {
		return successPkIds;
	}

	public List<String> getAllErrorInfo() {
		return allErrorInfo;
	}

	@Override
	public String toString() {
		return "success=" + success + ", billCount=" + billCount + ", successPkIds=" + successPkIds + ", errors=" + allErrorInfo;
	}
}
