/*
 * Builds per-dimension credit balance results for a credit scheme, either from a set of dimension
 * values or from a bill whose head or entry rows yield those values. The bill overload finds where
 * the scheme's roles sit on the bill, collects de-duplicated dimension values, and passes them to
 * the set overload. The set overload loads all matching archives in one facade call and turns each
 * value into a result with a readable label. Labels come from loading each role's base data, and
 * notes on unsupported role values collect in an instance buffer that is logged after each query.
 */
package kd.scmc.ccm.business.balance;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scmc.ccm.business.archives.ArchiveCollection;
import kd.scmc.ccm.business.archives.CreditArchive;
import kd.scmc.ccm.business.core.CreditContext;
import kd.scmc.ccm.business.core.DimensionValue;
import kd.scmc.ccm.business.core.Field;
import kd.scmc.ccm.business.core.Role;
import kd.scmc.ccm.business.scheme.BillStrategy;
import kd.scmc.ccm.business.scheme.CreditScheme;
import kd.scmc.ccm.business.service.CreditServiceFacade;
import kd.scmc.ccm.business.setting.DimensionEntryFieldMapper;
import kd.scmc.ccm.business.setting.EntityConfig;
import kd.scmc.ccm.business.valuegetter.DimensionValueGetter;
import kd.scmc.ccm.common.util.OrmFacade;

/**
 * 实时信控额度查询
 */
public class CreditBalanceQuerier {

    private static final Log logger = LogFactory.getLog(CreditBalanceQuerier.class);
    private OrmFacade ormFacade = new OrmFacade();
    /**
     * Lives as long as the instance and is appended to but never emptied here, so notes from one
     * query remain in the text logged by later queries on the same object.
     */
    private StringBuilder logStrBuilder = new StringBuilder();

    private CreditServiceFacade facade;

    public CreditBalanceQuerier() {
        this.facade = new CreditServiceFacade();
    }

    /**
     * @param facade 传入自定义的信控服务Facade
     */
    public CreditBalanceQuerier(CreditServiceFacade facade) {
        // Lets the caller choose how archives are loaded; the set overload of queryBalance uses it
        // for its single archive lookup.
        this.facade = facade;
    }

    /**
     * 根据信用方案和业务单据实体查询信控额度
     *
     * @param scheme
     *            信用方案
     * @param bill
     *            业务单据实体
     * @return 可多维度的信控额度查询结果
     */
    public List<QueryBalanceResult> queryBalance(CreditScheme scheme, DynamicObject bill) {
        // The bill's entity name selects the bill strategy, whose entity config tells which field
        // each role maps to.
        String entityKey = bill.getDataEntityType().getName();
        List<Role> roles = scheme.getDimension().getRoles();
        BillStrategy billStrategy = scheme.getBillStrategy(entityKey);
        EntityConfig entityConfig = billStrategy.getConfig();
        // A non-null entry key means at least one role is read from an entry, so one dimension
        // value is taken per entry row; otherwise the bill head gives a single value.
        String entryKey = getEntryKey(roles, entityConfig);
        CreditContext context = CreditContext.get();
        DimensionValueGetter dimensionValueGetter = new DimensionValueGetter(scheme, context);
        // Rows whose dimension values are equal under DimensionValue's equals and hashCode produce
        // only one result; an entry with no rows gives an empty set and so an empty result list.
        Set<DimensionValue> dimensionValues = new HashSet<>(10);
        if (entryKey == null) {
            DimensionValue dimensionValue = dimensionValueGetter.get(bill);
            dimensionValues.add(dimensionValue);
        } else {
            DynamicObjectCollection entry = bill.getDynamicObjectCollection(entryKey);
            for (DynamicObject row : entry) {
                DimensionValue dimensionValue = dimensionValueGetter.get(row);
                dimensionValues.add(dimensionValue);
            }
        }
        return queryBalance(scheme, dimensionValues);
    }

    /**
     * 根据方案和维度值，查询信控额度
     * 
     * @param scheme
     *            信用方案
     * @param dimensionValues
     *            维度值集合
     * @return 可多维度的信控额度查询结果
     */
    public List<QueryBalanceResult> queryBalance(CreditScheme scheme, Set<DimensionValue> dimensionValues) {
        List<QueryBalanceResult> results = new LinkedList<>();
        String schemeName = scheme.getRawScheme().getString("name");
        // All archives are fetched in one call for the whole set rather than per value, and the
        // set is copied into a list for that call.
        ArchiveCollection archives = facade.loadArchives(scheme, new LinkedList<>(dimensionValues));
        for (DimensionValue dimensionValue : dimensionValues) {
            QueryBalanceResult queryBalanceResult = new QueryBalanceResult();
            queryBalanceResult.setScheme(schemeName);
            queryBalanceResult.setDimensionValue(getDimensionValueDisplayName(dimensionValue));
            CreditArchive archive = archives.get(dimensionValue);
            // With no archive for this value, only scheme, label and message are filled; balance
            // stays null and unit stays 0.
            if (archive == null) {
                queryBalanceResult
                    .setMessage(ResManager.loadKDString("信用档案未生效。", "CreditBalanceQuerier_0", "scmc-ccm-business"));
            } else {
                queryBalanceResult
                    .setMessage(ResManager.loadKDString("查询余额成功。", "CreditBalanceQuerier_1", "scmc-ccm-business"));
                queryBalanceResult.setUnit(archive.getUnit());
                queryBalanceResult.setBalance(archive.getBalance());
            }
            results.add(queryBalanceResult);
        }
        logger.info(logStrBuilder.toString());
        return results;
    }

    /**
     * Joins one "role name:base data name" pair per role in role order, separated by newlines, so
     * two roles give for example "Customer:A\nOrg:B". A DynamicObject role value is used as is; a
     * Long or numeric String is treated as a base data id and loaded from cache with the key
     * mapped from the role type.
     */
    private String getDimensionValueDisplayName(DimensionValue dimensionValue) {
        StringBuilder displayNameBuilder = new StringBuilder();
        List<Role> roles = dimensionValue.getDimension().getRoles();
        DynamicObject roleObj;
        DimensionEntryFieldMapper dimensionEntryFieldMapper =
            new DimensionEntryFieldMapper(dimensionValue.getDimension().getId());
        for (int i = 0; i < roles.size(); i++) {
            Role role = roles.get(i);
            Object roleValue = dimensionValue.getValue(role);
            // 当 roltype 是客商统一码，并且值为空时不在展示后面内容
            if ("CUSUNICODE".equals(role.getRoleType()) && ObjectUtils.isEmpty(roleValue)) {
                // Stopping here drops this role and all later ones from the label, and keeps the
                // newline already appended after the previous role.
                break;
            } else if (roleValue instanceof DynamicObject) {
                // 当维度值类型为 Dynamicobject直接使用
                roleObj = (DynamicObject)roleValue;
            } else {
                // The key is looked up before the value type is known; only the Long and String
                // branches below use it.
                String basedataKey = dimensionEntryFieldMapper.getBaseDataKey(role.getRoleType());
                // 维度值类型为Long或String，加载DynamicObject
                if (roleValue instanceof Long) {
                    roleObj = ormFacade.loadSingleFromCache(roleValue, basedataKey);
                } else if (roleValue instanceof String) {
                    // A String that is not a decimal long makes Long.parseLong throw
                    // NumberFormatException, which propagates out of the whole query.
                    roleObj = ormFacade.loadSingleFromCache(Long.parseLong((String)roleValue), basedataKey);
                } else {
                    // Any other value type is noted in the shared log buffer, and the role is
                    // shown as null in the label.
                    logStrBuilder.append("roleValue is not of Long or String : ").append(roleValue)
                        .append(".It is not supported roleValueType and we will set current roleOjb is null.");
                    roleObj = null;
                }

            }
            displayNameBuilder.append(role.getRoleName()).append(':');
            // A missing or empty base data object shows as the text null instead of a name.
            displayNameBuilder.append(roleObj != null && !ObjectUtils.isEmpty(roleObj) ? roleObj.getString("name") : "null");
            // No separator follows the last role, so a label covering every role has roles.size()
            // - 1 newlines.
            if (i < roles.size() - 1) {
                displayNameBuilder.append('\n');
            }
        }
        return displayNameBuilder.toString();
    }

    /**
     * Returns the entry key of the first role whose mapped field lies in an entry, or null when
     * none does, which includes an empty role list.
     */
    private String getEntryKey(List<Role> roles, EntityConfig entityConfig) {
        for (Role role : roles) {
            Field field = entityConfig.getField(role.getElement());
            if (field.getEntryKey() != null) {
                return field.getEntryKey();
            }
        }
        return null;
    }

}
