// Stand-in for the host platform's class kd.bos.entity.cache.IAppCache, written from this project's callers.
package kd.bos.entity.cache;

/** 应用级缓存。 */
public interface IAppCache {

	<T> T get(String key, Class<T> type);

	void put(String key, Object value);
}
