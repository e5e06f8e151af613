// Stand-in for the host platform's class kd.bos.db.tx.CommitListener, written from this project's callers.
package kd.bos.db.tx;

/** 事务结束监听。 */
public interface CommitListener {

	/** 最外层事务结束时调用；rollbacked 表示事务被回滚。 */
	void onEnded(boolean rollbacked);
}
