// Stand-in for the host platform's class kd.bos.db.tx.TXHandle, written from this project's callers.
package kd.bos.db.tx;

import kd.bos.dataentity.entity.MemoryStore;

/**
 * 事务句柄。开启事务的句柄在 close 时结束事务：标记过回滚就撤销该事务在数据存储里的写操作，否则提交。
 * 加入已有事务的句柄（TX.required 在事务内）close 时什么也不做，markRollback 标记的是所加入的事务。
 */
public class TXHandle implements AutoCloseable {

	private final MemoryStore.Transaction transaction;
	private final boolean owner;

	TXHandle(MemoryStore.Transaction transaction, boolean owner) {
		this.transaction = transaction;
		this.owner = owner;
	}

	public void markRollback() {
		transaction.markRollback();
	}

	/** 提交在 close 时进行；标记过回滚的事务照样回滚。 */
	public void commit() {
	}

	@Override
	public void close() {
		if (owner) {
			MemoryStore.endTransaction(transaction);
		}
	}
}
