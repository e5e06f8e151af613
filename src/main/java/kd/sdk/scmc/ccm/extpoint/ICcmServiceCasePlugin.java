/*
 * Extension point for customising the credit service: picking the customer unicode a scheme uses,
 * exempting bills from the balance check, and grouping bills by scheme. Because every method has a
 * default, an implementation overrides only the cases it handles and inherits null for the rest.
 */
package kd.sdk.scmc.ccm.extpoint;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 信用服务的客户化扩展点（场景 "SCMC_CCM_SERVICE_BILLGRPBYSCHEME"）。
 * 三个方法都有默认实现并返回 null，插件只需实现关心的方法；返回 null 表示不参与。
 */
public interface ICcmServiceCasePlugin {

	/**
	 * 一个客户匹配到多个客商统一编码时，选出本方案使用的那一个
	 *
	 * @param schemeId 信控方案 id
	 * @param customerUnicodes 匹配到的客商统一编码
	 * @return 选中的客商统一编码
	 */
	default DynamicObject getCustomerUnicode(long schemeId, DynamicObject[] customerUnicodes) {
		return null;
	}

	/**
	 * 跳过余额校验的单据
	 *
	 * @param entityNum 单据实体标识
	 * @param operateKey 操作标识
	 * @param bills 单据
	 * @param srcBillIdMap 源单实体标识 → 源单 id
	 * @return 跳过校验的单据编号
	 */
	default Set<String> getIgnoreCheckBillIds(String entityNum, String operateKey, DynamicObject[] bills,
			Map<String, Set<Long>> srcBillIdMap) {
		return null;
	}

	/**
	 * 按信控方案给单据分组
	 *
	 * @param rawSchemes 信控方案数据
	 * @param bills 单据
	 * @return 方案 id → 该方案管控的单据
	 */
	default Map<Long, List<DynamicObject>> getBillsGrpBySchemeMap(List<DynamicObject> rawSchemes,
			List<DynamicObject> bills) {
		return null;
	}
}
