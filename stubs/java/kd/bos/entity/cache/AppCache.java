// Stand-in for the host platform's class kd.bos.entity.cache.AppCache, written from this project's callers.
package kd.bos.entity.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** 按应用分开的进程内缓存。 */
public class AppCache {

	private static final Map<String, IAppCache> CACHES = new ConcurrentHashMap<>();

	public static IAppCache get(String appId) {
		return CACHES.computeIfAbsent(appId, k -> new MemoryAppCache());
	}

	private static class MemoryAppCache implements IAppCache {

		private final Map<String, Object> values = new HashMap<>();

		@Override
		public synchronized <T> T get(String key, Class<T> type) {
			return type.cast(values.get(key));
		}

		@Override
		public synchronized void put(String key, Object value) {
			values.put(key, value);
		}
	}
}
