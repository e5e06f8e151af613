/*
 * Default recalculation plugin: it loads every bill of the context's entity, selecting the
 * configured credit fields. It reads the context and creditServiceFacade fields inherited from
 * AbstractCreditPlugin, so both must be set before loadBills is called.
 */
package kd.scmc.ccm.business.recalculate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.scmc.ccm.business.plugin.AbstractCreditPlugin;
import kd.scmc.ccm.business.setting.EntityConfig;

/**
 * 默认重算插件：未配置重算插件时使用，按信用配置的字段加载业务体的全部单据
 */
public class DefaultRecalculatePlugin extends AbstractCreditPlugin implements IRecalculatePlugin {

    @Override
    public List<DynamicObject> loadBills() {
        String entityKey = context.getEntityKey();
        EntityConfig config = creditServiceFacade.getConfig(entityKey);

        // 信用配置的字段 + 单号 + 插件必填字段
        Set<String> selectors = new LinkedHashSet<>(config.getSelectors());
        // billno is selected only when the entity defines it, so entities without a bill number
        // still load.
        if (MetadataServiceHelper.getDataEntityType(entityKey).findProperty("billno") != null) {
            selectors.add("billno");
        }
        selectors.addAll(getRequiredFields(entityKey));

        // An empty filter array loads every bill of the entity, ordered by id.
        DynamicObject[] bills = BusinessDataServiceHelper.load(entityKey, String.join(",", selectors),
                new QFilter[0], "id");
        // Wrapped in an ArrayList so that callers can add or remove bills.
        return new ArrayList<>(Arrays.asList(bills));
    }
}
