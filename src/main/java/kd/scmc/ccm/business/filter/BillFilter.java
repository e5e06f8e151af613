package kd.scmc.ccm.business.filter;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 单据过滤器：判断单据、单据行是否参与信用计算
 */
public interface BillFilter {

	/**
	 * 判断单据是否匹配
	 */
	boolean isBillMatch(DynamicObject bill);

	/**
	 * 判断单据行是否匹配
	 */
	boolean isRowMatch(DynamicObject row);
}
