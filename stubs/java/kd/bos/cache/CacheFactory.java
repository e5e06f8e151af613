// Stand-in for the host platform's class kd.bos.cache.CacheFactory, written from this project's callers.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 缓存工厂：本进程内存中的缓存，每个 region 一份。
 */
public class CacheFactory {

	private static final CacheFactory COMMON = new CacheFactory();

	/**
	 * Regions live only in this process's memory, unlike the platform's distributed cache, which
	 * is shared between processes.
	 */
	private final Map<String, DistributeSessionlessCache> regions = new ConcurrentHashMap<>();

	private CacheFactory() {
	}

	public static CacheFactory getCommonCacheFactory() {
		return COMMON;
	}

	public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
		return regions.computeIfAbsent(region, r -> new DistributeSessionlessCache());
	}
}
