/*
 * Answers three read-only credit-control lookups, each returning a fresh map that holds either
 * result keys or an "errormsg" key with a localized message. queryEntityConfig reads the
 * registration of a bill entity: its org field and its role-to-field mapping. queryCreditScheme
 * lists the org's schemes whose bill strategies name that entity, with their dimension and roles.
 * queryCreditBalance groups caller-supplied scheme parameters, runs one CreditService query per
 * group and flattens the rows. Calls share no state except the static logger, and exceptions are
 * logged and turned into "errormsg", so callers must check that key instead of catching.
 */
package kd.scmc.ccm.business.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scmc.ccm.business.analysesum.QueryAmountSumResult;
import kd.scmc.ccm.business.analysesum.QueryDaySumResult;
import kd.scmc.ccm.business.analysesum.QueryOverdueAmtResult;
import kd.scmc.ccm.business.core.Dimension;
import kd.scmc.ccm.business.core.Field;
import kd.scmc.ccm.business.core.Role;
import kd.scmc.ccm.business.scheme.BillStrategy;
import kd.scmc.ccm.business.scheme.CreditScheme;
import kd.scmc.ccm.business.scheme.SchemeReader;
import kd.scmc.ccm.business.setting.EntityConfig;
import kd.scmc.ccm.business.setting.EntityConfigReader;

/**
 * 信用服务外观类，提供独立查询API
 * 支持单据体标识、信控方案维度角色、信控方案维度角色下的信用档案三组查询
 */
public class CreditQueryServiceFacade {

    /**
     * Static logger shared by all instances; the three public methods log errors with stack
     * traces, and the dimension-number lookup logs warnings.
     */
    private static final Log logger = LogFactory.getLog(CreditQueryServiceFacade.class);

    /**
     * 根据单据体标识查询信用方案注册相关的元信息
     *
     * @param entityKey 单据体标识，如 sm_order
     * @return 包含 entityKey（标识）、orgFieldKey（组织）、roles（角色类型 + 单据体字段）
     */
    public Map<String, Object> queryEntityConfig(String entityKey) {
        // One map serves as both the success and the failure payload; callers tell the two apart
        // by checking for "errormsg".
        Map<String, Object> result = new HashMap<String, Object>(8);

        // A blank key returns before any reader is built, so the map then holds only "errormsg".
        if (StringUtils.isBlank(entityKey)) {
            result.put("errormsg", ResManager.loadKDString("单据体标识不能为空。", "CreditQueryServiceFacade_0",
                    "scmc-ccm-business"));
            return result;
        }

        try {
            EntityConfigReader reader = new EntityConfigReader();
            EntityConfig config = reader.readConfig(entityKey);

            // No registration for the key gives an error that names the key, not an empty result.
            if (config == null) {
                result.put("errormsg",
                        ResManager.loadKDString("未找到单据体“{0}”的信用注册配置。", "CreditQueryServiceFacade_1",
                                "scmc-ccm-business", entityKey));
                return result;
            }

            // 单据体标识
            result.put("entityKey", config.getEntityKey());

            // 组织字段
            Field orgField = config.getOrgField();
            // The key is always written, with a null value when the entity has no org field.
            result.put("orgFieldKey", orgField != null ? orgField.getFullName() : null);

            // 角色类型 + 单据体字段
            List<Map<String, Object>> roles = new ArrayList<Map<String, Object>>(8);
            // Each map entry becomes one {roleType, fieldKey} pair in the map's iteration order; a
            // null Field value would throw and end in the catch below.
            Map<String, Field> creditRolesKeyMap = config.getCreditRolesKeyMap();
            for (Map.Entry<String, Field> entry : creditRolesKeyMap.entrySet()) {
                Map<String, Object> roleMap = new HashMap<String, Object>(8);
                roleMap.put("roleType", entry.getKey());
                roleMap.put("fieldKey", entry.getValue().getFullName());
                roles.add(roleMap);
            }
            result.put("roles", roles);
        } catch (Exception e) {
            logger.error("查询单据注册元信息失败", e);
            result.put("errormsg",
                    ResManager.loadKDString("查询单据注册信息失败：{0}。", "CreditQueryServiceFacade_2", "scmc-ccm-business",
                            e.getMessage()));
        }

        return result;
    }

    /**
     * 根据单据体标识查询信控方案及其维度角色
     *
     * @param entityKey 单据体标识
     * @param orgId     组织ID
     * @return 包含 schemes（信控方案及维度角色列表）
     */
    public Map<String, Object> queryCreditScheme(String entityKey, long orgId) {
        Map<String, Object> result = new HashMap<String, Object>(8);

        // Same blank-key guard as queryEntityConfig, with the same message resource.
        if (StringUtils.isBlank(entityKey)) {
            result.put("errormsg", ResManager.loadKDString("单据体标识不能为空。", "CreditQueryServiceFacade_0",
                    "scmc-ccm-business"));
            return result;
        }

        try {
            // 查询当前组织下的所有信控方案
            SchemeReader schemeReader = new SchemeReader();
            // A null or empty scheme list counts as success and yields an empty "schemes" list
            // rather than an error.
            List<CreditScheme> allSchemes = schemeReader.getSchemes(orgId);
            if (allSchemes == null || allSchemes.isEmpty()) {
                result.put("schemes", new ArrayList<Object>());
                return result;
            }

            // 转换为返回格式
            List<Map<String, Object>> schemeList = new ArrayList<Map<String, Object>>(16);
            // Schemes are filtered here rather than by the reader, so every scheme of the org is
            // loaded even if none match.
            for (CreditScheme scheme : allSchemes) {
                // 只返回包含指定单据体标识的方案
                if (!containsEntityKey(scheme, entityKey)) {
                    continue;
                }

                Map<String, Object> schemeMap = new HashMap<String, Object>(16);
                schemeMap.put("id", scheme.getId());
                schemeMap.put("number", scheme.getNumber());
                schemeMap.put("name", scheme.getName());
                // quotaType is null when the scheme has no quota type; otherwise it is the code
                // held by that object.
                schemeMap.put("quotaType", scheme.getQuotaType() != null ? scheme.getQuotaType().getQuotaType() : null);
                schemeMap.put("currencyId", scheme.getCurrency());
                schemeMap.put("singleCurrencyControl", scheme.isSingleCurrencyControl());
                // The dimension is read without a null check; a scheme without one throws, and the
                // whole call then returns only "errormsg" with no "schemes" key.
                Dimension dimension = scheme.getDimension();
                Map<String, Object> dimensionMap = new HashMap<String, Object>(8);
                dimensionMap.put("id", dimension.getId());
                // 从原始 DynamicObject 中获取维度编码
                String dimensionNumber = getDimensionNumber(scheme);
                dimensionMap.put("number", dimensionNumber);
                List<Map<String, Object>> roles = new ArrayList<Map<String, Object>>(8);
                // Role entries keep the order of dimension.getRoles(); each scheme gets its own
                // copy of its roles.
                for (Role role : dimension.getRoles()) {
                    Map<String, Object> roleMap = new HashMap<String, Object>(8);
                    roleMap.put("roleType", role.getRoleType());
                    roleMap.put("roleName", role.getRoleName());
                    roleMap.put("basedataEntityKey", role.getBasedataEntityKey());
                    roleMap.put("isControled", role.getIsControled());
                    roles.add(roleMap);
                }
                dimensionMap.put("roles", roles);
                schemeMap.put("dimension", dimensionMap);

                schemeList.add(schemeMap);
            }

            result.put("schemes", schemeList);
        } catch (Exception e) {
            logger.error("查询信控方案及维度失败", e);
            result.put("errormsg", ResManager.loadKDString("查询信控方案及维度失败：{0}。", "CreditQueryServiceFacade_3",
                    "scmc-ccm-business", e.getMessage()));
        }

        return result;
    }

    /**
     * 根据信控方案及对应的维度角色赋值，查询信用档案及余额
     *
     * @param schemeParams 方案列表，每项包含：
     *                     schemeId 方案ID
     *                     dimensionNumber 维度编码
     *                     quotaType 方案类型（amount / days /
     *                     overdueamt）
     *                     dimensionValues 维度值ID列表
     * @return 包含 data（信用档案及余额列表）
     */
    public Map<String, Object> queryCreditBalance(List<Map<String, Object>> schemeParams) {
        Map<String, Object> result = new HashMap<String, Object>(8);

        // Null and empty input are rejected alike; unusable entries found later are skipped
        // silently instead.
        if (schemeParams == null || schemeParams.isEmpty()) {
            result.put("errormsg",
                    ResManager.loadKDString("方案信息不能为空。", "CreditQueryServiceFacade_4", "scmc-ccm-business"));
            return result;
        }

        try {
            // 收集所有 data 返回项
            List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
            CreditService creditService = new CreditService();

            // 按 dimensionNumber + quotaType 分组
            Map<String, List<Map<String, Object>>> groupedSchemes = new LinkedHashMap<String, List<Map<String, Object>>>(
                    16);
            // Entries missing either key are dropped. Example: params (D1, amount), (D1, amount),
            // (D1, days) give groups "D1_amount" with two entries and "D1_days" with one, and
            // LinkedHashMap keeps first-seen group order in the output.
            for (Map<String, Object> schemeParam : schemeParams) {
                // Both values are cast to String, so a non-string value throws ClassCastException
                // and the call fails into the catch.
                String dimensionNumber = (String) schemeParam.get("dimensionNumber");
                String quotaType = (String) schemeParam.get("quotaType");
                if (StringUtils.isBlank(dimensionNumber) || StringUtils.isBlank(quotaType)) {
                    continue;
                }
                String groupKey = dimensionNumber + "_" + quotaType;
                groupedSchemes.computeIfAbsent(groupKey, k -> new ArrayList<Map<String, Object>>()).add(schemeParam);
            }

            for (Map.Entry<String, List<Map<String, Object>>> entry : groupedSchemes.entrySet()) {
                List<Map<String, Object>> groupSchemes = entry.getValue();
                // 取第一个方案的参数作为查询参数
                Map<String, Object> firstScheme = groupSchemes.get(0);
                String dimensionNumber = (String) firstScheme.get("dimensionNumber");
                String quotaType = (String) firstScheme.get("quotaType");
                // 合并所有方案的 dimensionValues
                Set<String> allDimensionValuesSet = new LinkedHashSet<String>();
                // 保存分组中所有期望的 schemeId
                Set<Long> groupSchemeIds = new HashSet<Long>(8);

                for (Map<String, Object> scheme : groupSchemes) {
                    // schemeId must be a Number; a missing one throws NullPointerException and
                    // fails the whole call, not just this group.
                    Long schemeId = ((Number) scheme.get("schemeId")).longValue();
                    groupSchemeIds.add(schemeId);
                    // Only List values are read; nulls are dropped and values are turned into
                    // strings and deduplicated in first-seen order. Example: [1001, 1002] and
                    // [1002, "1003"] merge to ["1001", "1002", "1003"].
                    Object dimValuesObj = scheme.get("dimensionValues");
                    if (dimValuesObj instanceof List) {
                        List<?> dimValuesList = (List<?>) dimValuesObj;
                        for (Object val : dimValuesList) {
                            if (val != null) {
                                allDimensionValuesSet.add(String.valueOf(val));
                            }
                        }
                    }
                }

                // A group with no usable values issues no query and adds nothing to "data".
                if (allDimensionValuesSet.isEmpty()) {
                    continue;
                }

                List<String> allDimensionValues = new ArrayList<String>(allDimensionValuesSet);

                // 单次查询，过滤结果只保留分组中的 schemeId
                switch (quotaType) {
                    // Amount rows carry a currency plus quota, temporary quota, reduced, increased
                    // and available amounts.
                    case "amount":
                        List<QueryAmountSumResult> amountResults =
                                creditService.queryAmountSum(dimensionNumber, allDimensionValues);
                        for (QueryAmountSumResult r : amountResults) {
                            if (groupSchemeIds.contains(r.getSchemeId())) {
                                Map<String, Object> item = new HashMap<String, Object>(16);
                                item.put("schemeId", r.getSchemeId());
                                item.put("schemeName", r.getScheme());
                                item.put("quotaType", "amount");
                                item.put("currencyId", r.getCurrencyId());
                                item.put("dimensionValue", r.getDimensionValue());
                                item.put("quotaAmt", r.getQuotaAmt());
                                item.put("quotaTmpAmt", r.getQuotaTmpAmt());
                                item.put("reduceAmt", r.getReduceAmt());
                                item.put("increaseAmt", r.getIncreaseAmt());
                                item.put("availableQuotaAmt", r.getAvailableQuotaAmt());
                                dataList.add(item);
                            }
                        }
                        break;
                    // Day rows carry no currency: only quota days, temporary days and maximum
                    // overdue days.
                    case "days":
                        List<QueryDaySumResult> dayResults =
                                creditService.queryDaySum(dimensionNumber, allDimensionValues);
                        for (QueryDaySumResult r : dayResults) {
                            if (groupSchemeIds.contains(r.getSchemeId())) {
                                Map<String, Object> item = new HashMap<String, Object>(16);
                                item.put("schemeId", r.getSchemeId());
                                item.put("schemeName", r.getScheme());
                                item.put("quotaType", "days");
                                item.put("dimensionValue", r.getDimensionValue());
                                item.put("quotaDay", r.getQuotaDay());
                                item.put("quotaTmpDay", r.getQuotaTmpDay());
                                item.put("maxOverdueDay", r.getMaxOverdueDay());
                                dataList.add(item);
                            }
                        }
                        break;
                    // Overdue rows carry a currency plus quota, temporary and actual overdue
                    // amounts.
                    case "overdueamt":
                        List<QueryOverdueAmtResult> overdueResults =
                                creditService.queryOverdueAmt(dimensionNumber, allDimensionValues);
                        for (QueryOverdueAmtResult r : overdueResults) {
                            if (groupSchemeIds.contains(r.getSchemeId())) {
                                Map<String, Object> item = new HashMap<String, Object>(16);
                                item.put("schemeId", r.getSchemeId());
                                item.put("schemeName", r.getScheme());
                                item.put("quotaType", "overdueamt");
                                item.put("currencyId", r.getCurrencyId());
                                item.put("dimensionValue", r.getDimensionValue());
                                item.put("quotaOverdueAmt", r.getQuotaOverdueAmt());
                                item.put("tmpOverdueAmt", r.getTmpOverdueAmt());
                                item.put("actualOverdueAmt", r.getActualOverdueAmt());
                                dataList.add(item);
                            }
                        }
                        break;
                    // Any other quota type is skipped without error and adds nothing to "data".
                    default:
                        break;
                }
            }

            // "data" is one flat list over all groups, with one item per matching result row; the
            // "quotaType" field tells the item shapes apart.
            result.put("data", dataList);
        } catch (Exception e) {
            logger.error("查询信用档案余额失败", e);
            result.put("errormsg",
                    ResManager.loadKDString("查询信用档案余额失败：{0}。", "CreditQueryServiceFacade_5",
                            "scmc-ccm-business", e.getMessage()));
        }

        return result;
    }

    private boolean containsEntityKey(CreditScheme scheme, String entityKey) {
        // A scheme with no strategy list never matches any entity.
        if (scheme.getBillStrategies() == null) {
            return false;
        }
        for (BillStrategy strategy : scheme.getBillStrategies()) {
            // Matching is exact and case-sensitive; entityKey is known to be non-blank because
            // both callers check it first.
            if (entityKey.equals(strategy.getEntityKey())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 从信控方案的原始 DynamicObject 中获取维度编码
     */
    private String getDimensionNumber(CreditScheme scheme) {
        // Every failure, including a missing raw record or dimension, gives null, so one bad
        // scheme leaves its dimension number empty instead of failing the whole scheme list.
        try {
            DynamicObject rawScheme = scheme.getRawScheme();
            if (rawScheme == null) {
                return null;
            }
            DynamicObject dimensionObj = rawScheme.getDynamicObject("dimension");
            if (dimensionObj == null) {
                return null;
            }
            return dimensionObj.getString("number");
        } catch (Exception e) {
            logger.warn("获取维度编码失败", e);
            return null;
        }
    }
}
