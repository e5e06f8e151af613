// Stand-in for the host platform's class kd.bos.servicehelper.parameter.SystemParamServiceHelper, written from this project's callers.
package kd.bos.servicehelper.parameter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 应用参数存储（内存中，本进程共享），按应用标识和参数键存取；没设置的参数读作 null。
 */
public class SystemParamServiceHelper {

	private static final Map<String, Object> PARAMS = new ConcurrentHashMap<>();

	private SystemParamServiceHelper() {
	}

	public static Object getAppParameter(String appId, String key) {
		return PARAMS.get(appId + "/" + key);
	}

	/** value 为 null 时删除该参数。 */
	public static void setAppParameter(String appId, String key, Object value) {
		if (value == null) {
			PARAMS.remove(appId + "/" + key);
		} else {
			PARAMS.put(appId + "/" + key, value);
		}
	}

	/** 清空全部参数（测试之间使用）。 */
	public static void clear() {
		PARAMS.clear();
	}
}
