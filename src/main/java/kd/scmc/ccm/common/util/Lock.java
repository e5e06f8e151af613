/*
 * Groups the distributed locks one request takes, with this object as the owner. Keys are
 * remembered in the order they were acquired so that unlockAll can release them together, and
 * close lets the object be used in try-with-resources.
 */
package kd.scmc.ccm.common.util;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dlock.DLock;

/**
 * 一次请求持有的一组锁。加锁不等待；锁一直持有到 unlockAll 或 close。
 * 同一个 Lock 对同一键重复加锁仍然成功，不同 Lock 之间互斥。
 */
public class Lock implements AutoCloseable {

	private final Set<String> lockedKeys = new LinkedHashSet<>();

	public synchronized boolean tryLock(String key) {
		// The key is recorded only when DLock grants it, so unlockAll never releases a key this
		// object failed to get.
		if (DLock.tryLock(key, this)) {
			lockedKeys.add(key);
			return true;
		}
		return false;
	}

	/**
	 * 释放本对象持有的全部锁（已被强制释放或转给别人的键不受影响）
	 */
	public synchronized void unlockAll() {
		for (String key : lockedKeys) {
			DLock.unlock(key, this);
		}
		// Clearing the set lets the same object be reused to take new locks.
		lockedKeys.clear();
	}

	@Override
	public void close() {
		unlockAll();
	}
}
