package kd.scmc.ccm.business.archives;

import java.util.List;

import kd.scmc.ccm.business.core.DimensionValue;
import kd.scmc.ccm.business.scheme.CreditScheme;

/**
 * 信用档案加载器
 */
public interface ArchiveLoader {

    /**
     * 加载信控方案当前有效的全部档案
     */
    ArchiveCollection loadArchives(CreditScheme scheme);

    /**
     * 按维度值加载信控方案当前有效的档案
     */
    ArchiveCollection loadArchives(CreditScheme scheme, List<DimensionValue> dimensionValues);
}
