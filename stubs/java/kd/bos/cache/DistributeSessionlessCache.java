// Stand-in for the host platform's class kd.bos.cache.DistributeSessionlessCache, written from this project's callers.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * 会话无关的缓存，值为哈希（字段 → 值）。put 把字段并入已有的哈希并重设过期时间，过期的键读作不存在。
 */
public class DistributeSessionlessCache {

	private static class Entry {
		final Map<String, String> fields = new HashMap<>();
		long expireAt;
	}

	private final Map<String, Entry> entries = new HashMap<>();

	DistributeSessionlessCache() {
	}

	public synchronized void put(String key, Map<String, String> value, int timeoutSeconds) {
		Entry entry = live(key);
		if (entry == null) {
			entry = new Entry();
			entries.put(key, entry);
		}
		entry.fields.putAll(value);
		entry.expireAt = System.currentTimeMillis() + timeoutSeconds * 1000L;
	}

	/** 键不存在或已过期时返回 null。 */
	public synchronized Map<String, String> getAll(String key) {
		Entry entry = live(key);
		return entry == null ? null : new HashMap<>(entry.fields);
	}

	public synchronized void remove(String key) {
		entries.remove(key);
	}

	private Entry live(String key) {
		Entry entry = entries.get(key);
		// Expired keys are dropped only when read or written, and the read then behaves as if the
		// key were absent.
		if (entry != null && entry.expireAt <= System.currentTimeMillis()) {
			entries.remove(key);
			return null;
		}
		return entry;
	}
}
