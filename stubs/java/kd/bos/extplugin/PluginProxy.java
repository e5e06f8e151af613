// Stand-in for the host platform's class kd.bos.extplugin.PluginProxy, written from this project's callers.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.function.Function;

/**
 * 扩展插件代理：类型 T 的扩展插件由 java.util.ServiceLoader 找到（META-INF/services/&lt;T 的全名&gt;），
 * 场景编码不再细分。没有扩展插件时用 defaultPlugin（可为 null）。
 */
public class PluginProxy<T> {

	private final List<T> plugins = new ArrayList<>();

	private PluginProxy() {
	}

	/**
	 * sceneCode and filter are ignored in this stub; the platform uses them to choose which
	 * extension plugins apply.
	 */
	public static <T> PluginProxy<T> create(Object defaultPlugin, Class<T> type, String sceneCode, Object filter) {
		PluginProxy<T> proxy = new PluginProxy<>();
		for (T plugin : ServiceLoader.load(type)) {
			proxy.plugins.add(plugin);
		}
		if (proxy.plugins.isEmpty() && defaultPlugin != null) {
			proxy.plugins.add(type.cast(defaultPlugin));
		}
		return proxy;
	}

	/**
	 * 依次调用每个插件，返回各插件的非 null 结果（按插件顺序）；没有插件或都返回 null 时为空列表。
	 */
	public <R> List<R> callReplace(Function<T, R> call) {
		List<R> results = new ArrayList<>(plugins.size());
		for (T plugin : plugins) {
			R result = call.apply(plugin);
			if (result != null) {
				results.add(result);
			}
		}
		return results;
	}
}
