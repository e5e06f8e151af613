package kd.scmc.ccm.business.recalculate;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ccm.business.plugin.ICreditPlugin;

/**
 * 重算插件：在信控插件的基础上，提供重算时需要重新投账的单据
 */
public interface IRecalculatePlugin extends ICreditPlugin {

    /**
     * 加载需要重算的单据
     *
     * @return 单据集合
     */
    List<DynamicObject> loadBills();
}
