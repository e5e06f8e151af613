/*
 * Turns a configured plugin type and class name into a plugin instance. A blank name falls back to
 * the default service or recalculation plugin. Otherwise newInstance checks the type and creates
 * the class reflectively through its no-argument constructor, and the caller casts the result to
 * the interface it asked for.
 */
package kd.scmc.ccm.business.plugin;

import kd.bos.dataentity.utils.StringUtils;
import kd.scmc.ccm.business.recalculate.DefaultRecalculatePlugin;
import kd.scmc.ccm.business.recalculate.IRecalculatePlugin;

/**
 * 信控插件工厂
 * <p>
 * 插件类型为空或"java"时，插件名为插件的类全名，按类名反射创建；其他类型不支持。
 * 创建失败抛出RuntimeException。
 */
public class PluginFactory {

    /** 插件类型：Java类 */
    public static final String PLUGIN_TYPE_JAVA = "java";

    /**
     * 信控服务插件，未配置插件名时用默认插件
     */
    public static ICreditPlugin getCreditPlugin(String pluginType, String pluginName) {
        if (StringUtils.isBlank(pluginName)) {
            return new DefaultCreditServicePlugin();
        }
        // A class that does not implement ICreditPlugin fails at this cast with a
        // ClassCastException.
        return (ICreditPlugin) newInstance(pluginType, pluginName);
    }

    /**
     * 重算插件，未配置插件名时用默认重算插件
     */
    public static IRecalculatePlugin getRecalculatePlugin(String pluginType, String pluginName) {
        if (StringUtils.isBlank(pluginName)) {
            return new DefaultRecalculatePlugin();
        }
        return (IRecalculatePlugin) newInstance(pluginType, pluginName);
    }

    private static Object newInstance(String pluginType, String pluginName) {
        // The type check ignores case and surrounding spaces, so " Java " is accepted; a blank
        // type also counts as java.
        if (!StringUtils.isBlank(pluginType) && !PLUGIN_TYPE_JAVA.equalsIgnoreCase(pluginType.trim())) {
            throw new IllegalArgumentException("unsupported credit plugin type: " + pluginType);
        }
        try {
            // The name is trimmed before lookup, and the class needs an accessible no-argument
            // constructor.
            return Class.forName(pluginName.trim()).newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create credit plugin " + pluginName + ": " + e, e);
        }
    }
}
