package kd.scmc.ccm.business.plugin;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 默认的信控服务插件
 * <ul>
 * <li>AbstractCreditPlugin的实现类
 * </ul>
 * 
 *
 */
@SdkDeprecated
public class DefaultCreditServicePlugin extends AbstractCreditPlugin {

}
