/*
 * Resolves the customer referenced by a bill field to the customer-unicode record (ccm_cusunicode)
 * whose entry lists that customer's master id. Both get methods first turn the field value into a
 * master id, either taken from a loaded object or found by loading bd_customer by id. They then
 * query ccm_cusunicode and record the outcome, including a miss, in a map held by the instance, so
 * later calls with the same key skip the query. The two-argument form keys its cache by scheme and
 * customer and lets an extension plugin choose when several records match.
 */
package kd.scmc.ccm.business.valuegetter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.extplugin.PluginProxy;
import kd.bos.orm.query.QFilter;
import kd.scmc.ccm.business.core.Field;
import kd.scmc.ccm.business.scheme.CreditScheme;
import kd.scmc.ccm.common.util.OrmFacade;
import kd.sdk.scmc.ccm.extpoint.ICcmServiceCasePlugin;

public class CustomerUnicodeValueGetter implements ValueGetter {
	
	private OrmFacade ormFacade = new OrmFacade();

	protected Field field;

	// 缓存客商统一

	private Map<Long, DynamicObject> customerUnicodeCache = new HashMap<>(10);
	
	/**
	 * Keyed by scheme id and customer master id joined with an underscore, e.g. scheme 5 and
	 * customer 100 give "5_100"; kept apart from the other map because the plugin's choice is made
	 * per scheme id.
	 */
	private Map<String,DynamicObject> customerUnicodeSchemeCache=new HashMap<>(10);
	public CustomerUnicodeValueGetter(Field field) {
		this.field = field;
	}

	@Override
	public Object get(DynamicObject source) {

		// A null field value leaves customerId null, and the cache lookup and query below still
		// run with that null key.
		Object customer = this.field.getValue(source);
		Long customerId = null;
		if (customer != null) {
			if (customer instanceof DynamicObject)
				customerId = ((DynamicObject) customer).getLong("masterid");
			else if (customer instanceof Long) { // 取字段ID,不是单据ID
				// A Long is taken as the bd_customer row id, so the row is loaded to reach its
				// master id; an unknown id returns null without touching the cache.
				customerId = (Long) customer;

				QFilter filter = new QFilter("id", "=", customerId);

				DynamicObject customerF7 = ormFacade.loadSingle("bd_customer", "id,masterid", new QFilter[] { filter });

				if (customerF7 == null)
					return null;

				customerId = customerF7.getLong("masterid");
			} else
				throw new IllegalArgumentException("Unsupported field type:" + customer.getClass().getName());
		}

		DynamicObject customerUnicode = this.customerUnicodeCache.get(customerId);
		if (customerUnicode != null) {
			return customerUnicode;
		}

		// A key present with a null value marks an earlier query that found nothing.
		if (this.customerUnicodeCache.containsKey(customerId)) {
			// 只查询一次
			return null;
		}

		QFilter filter = new QFilter("entry.e_customer", "=", customerId);

		customerUnicode = ormFacade.loadSingle("ccm_cusunicode", "id,masterid", new QFilter[] { filter });

		// Misses are stored as null too, which is what lets the containsKey check above skip a
		// repeat query.
		this.customerUnicodeCache.put(customerId, customerUnicode);

		return customerUnicode;

	}
	
	/**
	 * 按照客户和信用方案获取客商统一，多个时交由扩展插件选择
	 */
	public Object get(DynamicObject source,CreditScheme scheme) {
		Object customer = this.field.getValue(source);
		Long customerId = null;
		if (customer != null) {
			if (customer instanceof DynamicObject)
				customerId = ((DynamicObject) customer).getLong("masterid");
			else if (customer instanceof Long) { // 取字段ID,不是单据ID
				customerId = (Long) customer;

				QFilter filter = new QFilter("id", "=", customerId);

				DynamicObject customerF7 = ormFacade.loadSingle("bd_customer", "id,masterid", new QFilter[] { filter });

				if (customerF7 == null)
					return null;

				customerId = customerF7.getLong("masterid");
			} else
				throw new IllegalArgumentException("Unsupported field type:" + customer.getClass().getName());
		}
		long schemeId = scheme.getId();
		String cacheKey = schemeId+"_"+customerId;
		DynamicObject customerUnicode = this.customerUnicodeSchemeCache.get(cacheKey);
		if (customerUnicode != null) {
			return customerUnicode;
		}

		if (this.customerUnicodeSchemeCache.containsKey(cacheKey)) {
			// 只查询一次
			return null;
		}
		QFilter filter = new QFilter("entry.e_customer", "=", customerId);
		// Loads every matching record rather than a single one, so that more than one candidate
		// can be detected.
		DynamicObject[] customerUnicodes = ormFacade.load("ccm_cusunicode", "id,masterid", new QFilter[] { filter });

		if (customerUnicodes != null && customerUnicodes.length != 0) {
			if (customerUnicodes.length == 1) {
				customerUnicode = customerUnicodes[0];
			} else {
				// 多个
				PluginProxy<ICcmServiceCasePlugin> pluginProxy = PluginProxy.create(null, ICcmServiceCasePlugin.class,
						"SCMC_CCM_SERVICE_BILLGRPBYSCHEME", null);

				// The last element of the list the plugins return is used; if they return null or
				// an empty list, the first loaded record is taken instead.
				List<DynamicObject> results = pluginProxy
						.callReplace(plugin -> plugin.getCustomerUnicode(schemeId, customerUnicodes));
				if (results != null && results.size() > 0) {
					customerUnicode = results.get(results.size() - 1);
				} else {
					customerUnicode = customerUnicodes[0];
				}
			}
		} else {
			customerUnicode = null;
		}
		// Cached even when null, so a scheme and customer pair with no record is queried only once
		// per instance.
		this.customerUnicodeSchemeCache.put(cacheKey, customerUnicode);
		return customerUnicode;
	}

}
