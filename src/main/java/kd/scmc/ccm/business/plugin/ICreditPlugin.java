package kd.scmc.ccm.business.plugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.scmc.ccm.business.core.CreditContext;
import kd.scmc.ccm.business.filter.BillFilter;
import kd.scmc.ccm.business.plugin.event.AfterBuildJournalArgs;
import kd.scmc.ccm.business.plugin.event.AfterLoadArchiveArgs;
import kd.scmc.ccm.business.plugin.event.BeforeBuildJournalArgs;
import kd.scmc.ccm.business.plugin.event.RegisterServiceArgs;
import kd.scmc.ccm.business.scheme.CreditScheme;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 信控服务插件
 */
@KSObject
@SdkDeprecated
public interface ICreditPlugin extends BillFilter {

    /**
     * 初始化
     *
     * @param scheme 方案
     * @param context 上下文
     */
    @KSMethod
    void init(CreditScheme scheme, CreditContext context);

    /**
     * 注册服务
     * 
     * @param args 参数
     */
    default void registerService(RegisterServiceArgs args) {}

    /**
     * 判断单据是否匹配
     *
     * @param bill 匹配的单据
     * @return 是否匹配
     */
    @KSMethod
    @Override
    boolean isBillMatch(DynamicObject bill);

    /**
     * 判断单据行是否匹配
     *
     * @param billRow 匹配的单据行
     * @return 是否匹配
     */
    @KSMethod
    @Override
    boolean isRowMatch(DynamicObject billRow);

    /** 在构建流水前 */
    @KSMethod
    default void beforeBuildJournal(BeforeBuildJournalArgs args) {}

    /** 在构建流水后 */
    @KSMethod
    default void afterBuildJournal(AfterBuildJournalArgs args) {}

    /** 在加载档案后 */
    @KSMethod
    default void afterLoadArchive(AfterLoadArchiveArgs args) {}

    /**
     * 获取单据实体必填字段列表
     *
     * @param entityKey 单据实体标识
     * @return 必填字段列表
     */
    List<String> getRequiredFields(String entityKey);
}
