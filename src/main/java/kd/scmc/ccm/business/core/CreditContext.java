/*
 * Carries the state of one credit run for the current thread. This covers the entity and operation
 * keys, the running action, custom parameters, a log object, bills grouped under Long keys, and a
 * set of bill numbers. A static ThreadLocal keeps one context per thread: set binds it and get
 * returns it. The getters hand out the live map and set, so callers change the context's own
 * collections.
 */
package kd.scmc.ccm.business.core;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ccm.business.log.CcmLogInfo;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 信用信息
 */
@SdkDeprecated
public class CreditContext {
	/**
	 * No method here removes the value, so it stays bound to the thread until set is called again,
	 * for example with null.
	 */
	private static ThreadLocal<CreditContext>  contextHolder = new ThreadLocal<>();
	/**
	 * 校验动作
	 */
	public static final String ACTION_CHECK = "CHECK";
	/**
	 * 更新动作
	 */
	public static final String ACTION_UPDATE = "UPDATE";
	/**
	 * 信息查询
	 */
	public static final String ACTION_QUERYBALANCE = "QUERYBALANCE";
	/**
	 * 重算（单据触发）
	 */
	public static final String ACTION_RECALCULATE = "INIT";
	/**
	 * 重算（业务规则触发,与INIT区分开）
	 */
	public static final String ACTION_RECALCULATE_NEW = "RECALCULATE";
	
	/**
	 * 校验过的单据编号
	 */
	private Set<String> ignoreCheckBillNos = new HashSet<>(16);
	/**
	 * 执行引擎的上下文标识,形态或场景
	 */
	private String entityKey;

	private String operateKey;

	/**
	 * The ACTION_ constants list candidate values; ACTION_RECALCULATE holds "INIT" and
	 * ACTION_RECALCULATE_NEW holds "RECALCULATE", so compare against the constants rather than
	 * their names.
	 */
	private String creditAction;
	
	private Map<String, Object> cusParam = new HashMap<>(16);

	private CcmLogInfo logInfo;

	/**
	 * Starts null, unlike cusParam and ignoreCheckBillNos, which start as empty collections, so
	 * check it before use.
	 */
	private Map<Long, List<DynamicObject>> billsGroupBySchemeMap;

	public String getEntityKey() {
		return this.entityKey;
	}

	public void setEntityKey(String entityKey) {
		this.entityKey = entityKey;
	}

	public String getOperateKey() {
		return this.operateKey;
	}

	public void setOperateKey(String operateKey) {
		this.operateKey = operateKey;
	}

	public String getCreditAction() {
		return this.creditAction;
	}

	public void setCreditAction(String creditAction) {
		this.creditAction = creditAction;
	}

	public CcmLogInfo getLogInfo() {
		return this.logInfo;
	}

	public void setLogInfo(CcmLogInfo logInfo) {
		this.logInfo = logInfo;
	}

	public Map<Long, List<DynamicObject>> getBillsGroupBySchemeMap() {
		return this.billsGroupBySchemeMap;
	}

	public void setBillsGroupBySchemeMap(Map<Long, List<DynamicObject>> billsGroupBySchemeMap) {
		this.billsGroupBySchemeMap = billsGroupBySchemeMap;
	}

	public Map<String, Object> getCusParam() {
		return this.cusParam;
	}

	public void setCusParam(Map<String, Object> cusParam) {
		this.cusParam = cusParam;
	}
	
	/**
	 * Returns null on a thread where set has not been called.
	 */
	public static CreditContext get(){
		return contextHolder.get();
	}

	public static void set(CreditContext context){
		contextHolder.set(context);
	}

	public Set<String> getIgnoreCheckBillNos() {
		return ignoreCheckBillNos;
	}

	public void setIgnoreCheckBillNos(Set<String> ignoreCheckBillNos) {
		this.ignoreCheckBillNos = ignoreCheckBillNos;
	}
}
