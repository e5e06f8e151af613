// Stand-in for the host platform's class kd.bos.dataentity.OperateOption, written from this project's callers.
package kd.bos.dataentity;

/** 操作选项；调用方只创建空选项传给服务。 */
public class OperateOption {

	/**
	 * Gives an empty option object; this stub holds no option values at all, unlike the platform's
	 * OperateOption, where callers set named variables with setVariableValue before passing it to
	 * a service.
	 */
	public static OperateOption create() {
		return new OperateOption();
	}
}
