/*
 * Base credit plugin that keeps the scheme and context passed to init and hands bill and row
 * matching to a SchemeFilter built from them. Subclasses inherit the matching and the empty
 * required-field list, and reach the facade, scheme and context through protected fields.
 */
package kd.scmc.ccm.business.plugin;

import java.util.LinkedList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.scmc.ccm.business.core.CreditContext;
import kd.scmc.ccm.business.scheme.CreditScheme;
import kd.scmc.ccm.business.scheme.SchemeFilter;
import kd.scmc.ccm.business.service.CreditServiceFacade;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 信控服务插件抽象类
 */
@KSObject
@SdkDeprecated
public abstract class AbstractCreditPlugin implements ICreditPlugin {
    protected CreditServiceFacade creditServiceFacade = new CreditServiceFacade();
    protected CreditScheme scheme;
    protected CreditContext context;
    private SchemeFilter schemeFilter;

    // 初始化方法
    @Override
    @KSMethod
    public void init(CreditScheme scheme, CreditContext context) {
        this.scheme = scheme;
        this.context = context;
        // Matching needs this filter, so isBillMatch and isRowMatch throw NullPointerException
        // until init has run.
        this.schemeFilter = new SchemeFilter(scheme, context);
    }

    // 判断单据是否匹配
    @Override
    @KSMethod
    public boolean isBillMatch(DynamicObject bill) {
        return schemeFilter.isBillMatch(bill);
    }

    // 判断行是否匹配
    @Override
    @KSMethod
    public boolean isRowMatch(DynamicObject row) {
        return schemeFilter.isRowMatch(row);
    }

    // 获取业务单据实体的必填字段列表,默认不需要特殊必填字段
    @Override
    public List<String> getRequiredFields(String entityKey) {
        // A new empty list is returned on each call, so callers may add to it without affecting
        // later calls.
        return new LinkedList<>();
    }
}
