// Stand-in for the host platform's class kd.bos.servicehelper.operation.OperationServiceHelper, written from this project's callers.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.MemoryStore;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;

/** 执行操作；这里只有删除操作 delete。 */
public class OperationServiceHelper {

	/** 按主键删除；不存在的主键记为错误。 */
	public static OperationResult executeOperate(String operationKey, String entityKey, Object[] pks, OperateOption option) {
		// Only delete works in this stub; the platform's executeOperate runs any operation key the
		// entity defines.
		if (!"delete".equals(operationKey)) {
			throw new KDBizException("不支持的操作：" + operationKey);
		}
		OperationResult result = new OperationResult();
		result.setBillCount(pks.length);
		for (Object pk : pks) {
			Object deleted = MemoryStore.deleteByPk(entityKey, pk);
			if (deleted == null) {
				result.getAllErrorInfo().add("数据不存在：" + entityKey + " " + pk);
			} else {
				result.getSuccessPkIds().add(deleted);
			}
		}
		result.setSuccess(result.getAllErrorInfo().isEmpty());
		return result;
	}
}
