/*
 * Immutable pair of plugin type and plugin name, set once by the constructor; these are the two
 * values PluginFactory.getRecalculatePlugin takes.
 */
package kd.scmc.ccm.business.recalculate;

/**
 * 重算策略：信控方案按单据实体配置的重算插件（方案分录 recalentry）
 */
public class RecalculateStrategy {
	private String pluginType;
	private String pluginName;

	public RecalculateStrategy(String pluginType, String pluginName) {
		this.pluginType = pluginType;
		this.pluginName = pluginName;
	}

	public String getPluginType() {
		return pluginType;
	}

	public String getPluginName() {
		return pluginName;
	}
}
