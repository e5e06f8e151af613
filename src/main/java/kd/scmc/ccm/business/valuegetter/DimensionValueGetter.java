/*
 * Builds a dimension value for a bill. For each role of the credit scheme's dimension, it asks the
 * value getter that the scheme's bill strategy assigns to that role's element, then stores a
 * master id where one can be found. The bill strategy and role list are fixed at construction from
 * the context's entity key. Customer-unicode getters receive the scheme so that the scheme-aware
 * lookup and its cache apply.
 */
package kd.scmc.ccm.business.valuegetter;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.MasterBasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.ccm.business.core.CreditContext;
import kd.scmc.ccm.business.core.DimensionValue;
import kd.scmc.ccm.business.core.Role;
import kd.scmc.ccm.business.scheme.BillStrategy;
import kd.scmc.ccm.business.scheme.CreditScheme;
import kd.scmc.ccm.business.setting.DimensionEntryFieldMapper;
import kd.scmc.ccm.common.util.MetadataUtils;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class DimensionValueGetter implements RoleValueGetter {

	
	private CreditScheme scheme;
	private BillStrategy billStrategy;
	private List<Role> roles;

	public DimensionValueGetter(CreditScheme scheme, CreditContext context) {
		this.scheme = scheme;
		this.billStrategy = scheme.getBillStrategy(context.getEntityKey());
		this.roles = scheme.getDimension().getRoles();
	}

	@Override
	public DimensionValue get(DynamicObject source) {

		DimensionValue dimensionValue = new DimensionValue(scheme.getDimension());

		for (Role role : this.roles) {

			ValueGetter valueGetter = billStrategy.getValueGetter(role.getElement());

			Object value;
			// Only this getter type is given the scheme; every other getter sees just the bill.
			if (valueGetter instanceof CustomerUnicodeValueGetter) {
				value = ((CustomerUnicodeValueGetter) valueGetter).get(source,this.scheme);
			} else {
				value = valueGetter.get(source);
			}

			DynamicProperty property = null;
			DynamicObject roleTypeF7 = null;

			if (value instanceof DynamicObject) {
				property = ((DynamicObject) value).getDynamicObjectType().getProperty("masterid");
				// When masterid is itself a master base-data reference, the referenced master
				// object replaces the value and its own masterid property is then checked.
				if (property instanceof MasterBasedataProp) {
					value = ((DynamicObject) value).getDynamicObject("masterid");
					property = ((DynamicObject) value).getDynamicObjectType().getProperty("masterid");
				}
				roleTypeF7 = (DynamicObject) value;
			} else {

				// 兼容客商统一维度
				String roleType = role.getRoleType();
				// A value that is not an object, such as a raw id, is looked up in the base-data
				// entity mapped to the role type, but only when that entity has a masterid
				// property.
				DimensionEntryFieldMapper mapper = new DimensionEntryFieldMapper(this.scheme.getDimension().getId());

				String baseDataKey = mapper.getBaseDataKey(roleType);

				property = MetadataUtils.getProperty(baseDataKey, "masterid");
				if (property != null) {
					QFilter filter = new QFilter("id", "=", value);
					roleTypeF7 = QueryServiceHelper.queryOne(baseDataKey, "id,masterid", new QFilter[] { filter });
				}
			}

			// Stores masterid when the object's type has that property, otherwise its id; if no
			// row was found, the raw value is stored unchanged.
			dimensionValue.putValue(role,
					roleTypeF7 == null ? value : roleTypeF7.getLong(property == null ? "id" : "masterid"));
		}
		return dimensionValue;
	}

}
