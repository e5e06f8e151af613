package kd.scmc.ccm.business.core;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 方向
 * 
 */
@SdkDeprecated
public enum Direction {
	/**
	 * 减少
	 */
	REDUCE,
	/**
	 * 增加
	 */
	INCREASE
}
