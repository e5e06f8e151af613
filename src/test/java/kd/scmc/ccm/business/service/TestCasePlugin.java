/*
 * Sends every extension-point call to a static delegate that each test swaps in, so one plugin
 * instance found through the service registry can act as many plugins.
 */
package kd.scmc.ccm.business.service;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.scmc.ccm.extpoint.ICcmServiceCasePlugin;

/**
 * The extension plug-in the tests register (META-INF/services). It passes every call to
 * {@link #delegate}; while that is null (the default) it answers null, as if none were registered.
 * Tests set the delegate and reset it in finally.
 */
public class TestCasePlugin implements ICcmServiceCasePlugin {

	public static ICcmServiceCasePlugin delegate;

	@Override
	public DynamicObject getCustomerUnicode(long schemeId, DynamicObject[] customerUnicodes) {
		return delegate == null ? null : delegate.getCustomerUnicode(schemeId, customerUnicodes);
	}

	@Override
	public Set<String> getIgnoreCheckBillIds(String entityNum, String operateKey, DynamicObject[] bills,
			Map<String, Set<Long>> srcBillIdMap) {
		return delegate == null ? null : delegate.getIgnoreCheckBillIds(entityNum, operateKey, bills, srcBillIdMap);
	}

	@Override
	public Map<Long, List<DynamicObject>> getBillsGrpBySchemeMap(List<DynamicObject> rawSchemes,
			List<DynamicObject> bills) {
		// A null result here stands for no plugin answer, so the service falls back to its own
		// grouping.
		return delegate == null ? null : delegate.getBillsGrpBySchemeMap(rawSchemes, bills);
	}
}
