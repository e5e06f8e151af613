/*
 * Static access to the parameters of the ccm application, passing each key straight to the
 * platform's SystemParamServiceHelper with the fixed app id.
 */
package kd.scmc.ccm.common.helper;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 信用管理（应用 "ccm"）的系统参数。
 */
public class SysParamHelper {

	private static final String APP_ID = "ccm";

	private SysParamHelper() {
	}

	/**
	 * 读取参数值，未设置时为 null。
	 */
	public static Object getCCMSysParam(String key) {
		return SystemParamServiceHelper.getAppParameter(APP_ID, key);
	}
}
