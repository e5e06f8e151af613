// Stand-in for the host platform's class kd.bos.db.tx.TX, written from this project's callers.
package kd.bos.db.tx;

import kd.bos.dataentity.entity.MemoryStore;

/** 事务（每个线程各自的一摞）。 */
public class TX {

	/** 当前线程有事务时加入它，否则开始一个新事务。 */
	public static TXHandle required() {
		MemoryStore.Transaction current = MemoryStore.currentTransaction();
		if (current != null) {
			return new TXHandle(current, false);
		}
		return requiresNew();
	}

	/** 开始一个独立的新事务：它的提交、回滚与外层事务无关。 */
	public static TXHandle requiresNew() {
		return new TXHandle(MemoryStore.beginTransaction(), true);
	}

	public static TXHandle requiresNew(String tag) {
		return requiresNew();
	}

	/** 最外层事务结束时通知 listener；当前线程没有事务时立即以 false 通知。 */
	public static void addCommitListener(CommitListener listener) {
		MemoryStore.addEndListener(listener::onEnded);
	}
}
