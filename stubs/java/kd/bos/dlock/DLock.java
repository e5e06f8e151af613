// Stand-in for the host platform's class kd.bos.dlock.DLock, written from this project's callers.
package kd.bos.dlock;

import java.util.HashMap;
import java.util.Map;

/**
 * 锁登记表（本进程内）：每个键最多一个持有者。加锁不等待；同一持有者再次加同一键仍然成功。
 */
public class DLock {

	private static final Map<String, Object> HOLDERS = new HashMap<>();

	private DLock() {
	}

	/** 键空闲或已由 owner 持有时加锁成功，返回 true；被别人持有时立即返回 false。 */
	public static synchronized boolean tryLock(String key, Object owner) {
		Object holder = HOLDERS.get(key);
		if (holder == null) {
			HOLDERS.put(key, owner);
			return true;
		}
		return holder == owner;
	}

	/** 只释放 owner 自己持有的键。 */
	public static synchronized void unlock(String key, Object owner) {
		if (HOLDERS.get(key) == owner) {
			HOLDERS.remove(key);
		}
	}

	/** 不论持有者是谁，释放这些键。 */
	public static synchronized void forceUnlock(String... keys) {
		for (String key : keys) {
			HOLDERS.remove(key);
		}
	}
}
