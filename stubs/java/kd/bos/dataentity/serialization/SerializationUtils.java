// Stand-in for the host platform's class kd.bos.dataentity.serialization.SerializationUtils, written from this project's callers.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {

	private SerializationUtils() {
	}

	/** 对象转 JSON 文本；对象无法序列化时退回 String.valueOf（只用于日志）。 */
	public static String toJsonString(Object obj) {
		try {
			return JSON.toJSONString(obj);
		} catch (RuntimeException | StackOverflowError e) {
			return String.valueOf(obj);
		}
	}
}
