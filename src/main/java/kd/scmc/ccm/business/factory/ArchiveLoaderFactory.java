/*
 * Picks the archive loader: the recalculation loader when the recalculation flag is set, otherwise
 * the default loader. A new instance is returned on every call.
 */
package kd.scmc.ccm.business.factory;

import kd.scmc.ccm.business.archives.ArchiveLoader;
import kd.scmc.ccm.business.archives.DefaultArchiveLoader;
import kd.scmc.ccm.business.archives.RecalculateArchiveLoader;

/**
 * 信用档案加载器工厂
 */
public class ArchiveLoaderFactory {

    /**
     * 各额度类型共用默认加载器（额度类型的差异由加载器按方案处理）
     */
    public static ArchiveLoader getArchiveLoader(String quotaType) {
        return new DefaultArchiveLoader();
    }

    /**
     * 重算时使用只加载主档案的重算加载器
     */
    public static ArchiveLoader getArchiveLoader(String quotaType, boolean isRecalFlag) {
        // When the flag is false, the call falls through to the one-argument method, which gives
        // DefaultArchiveLoader whatever the quota type.
        if (isRecalFlag) {
            return new RecalculateArchiveLoader();
        }
        return getArchiveLoader(quotaType);
    }
}
