// Stand-in for the host platform's class kd.bos.audit.Auditable, written from this project's callers.
package kd.bos.audit;

/** 一段被审计（监控）的调用范围，用 try-with-resources 结束。 */
public interface Auditable extends AutoCloseable {

	@Override
	void close();
}
