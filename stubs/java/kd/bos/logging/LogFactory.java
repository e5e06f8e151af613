// Stand-in for the host platform's class kd.bos.logging.LogFactory, written from this project's callers.
package kd.bos.logging;

public class LogFactory {

	private LogFactory() {
	}

	public static Log getLog(Class<?> type) {
		return new Log(type.getSimpleName());
	}
}
