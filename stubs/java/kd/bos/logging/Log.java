// Stand-in for the host platform's class kd.bos.logging.Log, written from this project's callers.
package kd.bos.logging;

/**
 * 日志：写到标准错误输出，消息中的 "{}" 依次由参数填充。
 */
public class Log {

	private final String name;

	Log(String name) {
		this.name = name;
	}

	public void info(String msg) {
		write("INFO", msg, null);
	}

	public void info(String format, Object... args) {
		write("INFO", fill(format, args), null);
	}

	public void warn(String msg, Throwable t) {
		write("WARN", msg, t);
	}

	public void error(String msg) {
		write("ERROR", msg, null);
	}

	public void error(String format, Object... args) {
		write("ERROR", fill(format, args), null);
	}

	public void error(String msg, Throwable t) {
		write("ERROR", msg, t);
	}

	public void error(Throwable t) {
		write("ERROR", String.valueOf(t), t);
	}

	/**
	 * Lines go straight to standard error with every level printed, unlike the platform's Log,
	 * which hands messages to its configured logging backend.
	 */
	private void write(String level, String msg, Throwable t) {
		StringBuilder line = new StringBuilder();
		line.append('[').append(level).append("] [").append(Thread.currentThread().getName()).append("] ")
				.append(name).append(" - ").append(msg);
		synchronized (System.err) {
			System.err.println(line);
			if (t != null) {
				t.printStackTrace(System.err);
			}
		}
	}

	/** slf4j 风格：第 i 个 "{}" 换成第 i 个参数，多余的占位符原样保留。 */
	static String fill(String format, Object[] args) {
		if (format == null || args == null || args.length == 0) {
			return format;
		}
		StringBuilder sb = new StringBuilder(format.length() + 16);
		int from = 0;
		int argIndex = 0;
		int at;
		while (argIndex < args.length && (at = format.indexOf("{}", from)) >= 0) {
			sb.append(format, from, at).append(args[argIndex++]);
			from = at + 2;
		}
		sb.append(format, from, format.length());
		return sb.toString();
	}
}
