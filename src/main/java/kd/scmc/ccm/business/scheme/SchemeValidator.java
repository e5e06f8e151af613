/*
 * Decides whether a CreditScheme can run. validate stops at the first missing piece, checked in
 * the order quota type, dimension roles, published bill strategies, and reports it with the scheme
 * name. checkSetting runs validate first and then requires each bill strategy's entity config to
 * have a field for every role of the dimension.
 */
package kd.scmc.ccm.business.scheme;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.scmc.ccm.business.check.CheckResult;
import kd.scmc.ccm.business.core.Role;
import kd.scmc.ccm.business.setting.EntityConfig;

/**
 * 信控方案设置校验
 */
public class SchemeValidator {

	private static final String PROJECT = "scmc-ccm-business";

	/**
	 * 方案能否执行：须有额度类型、维度角色和单据策略
	 */
	public CheckResult validate(CreditScheme scheme) {
		String message = null;
		// CreditScheme always builds a QuotaType, so in practice the blank check on its quotatype
		// string is what catches a scheme with no check type.
		if (scheme.getQuotaType() == null || StringUtils.isBlank(scheme.getQuotaType().getQuotaType())) {
			message = ResManager.loadKDString("信控方案“%s”未设置控制范围的额度类型。", "SchemeValidator_0", PROJECT);
		} else if (scheme.getDimension() == null || scheme.getDimension().getRoles().isEmpty()) {
			message = ResManager.loadKDString("信控方案“%s”的信用维度没有角色。", "SchemeValidator_1", PROJECT);
		} else if (scheme.getBillStrategies() == null || scheme.getBillStrategies().isEmpty()) {
			message = ResManager.loadKDString("信控方案“%s”没有已发布的单据策略。", "SchemeValidator_2", PROJECT);
		}
		if (message != null) {
			// Each template has one %s that takes the scheme name; the failure result carries the
			// code error.
			return new CheckResult(false, "error", String.format(message, scheme.getName()));
		}
		// The success result is built through setters, so its other fields keep CheckResult's
		// defaults.
		CheckResult result = new CheckResult();
		result.setSuccess(true);
		return result;
	}

	/**
	 * 重算前校验：除 validate 外，每个单据策略的信用注册须为维度的每个角色设置单据字段
	 */
	public CheckResult checkSetting(CreditScheme scheme) {
		CheckResult result = validate(scheme);
		if (!result.isSuccess()) {
			return result;
		}
		// getDimension is non-null at this point because validate has already passed.
		List<Role> roles = scheme.getDimension().getRoles();
		for (BillStrategy billStrategy : scheme.getBillStrategies()) {
			EntityConfig config = billStrategy.getConfig();
			for (Role role : roles) {
				// Roles are matched through role.getElement(), which DimensionReader builds as a
				// ROLE element from the upper-cased role number; the loop stops at the first
				// missing field and reuses the result object from validate.
				if (config.getField(role.getElement()) == null) {
					String message = ResManager.loadKDString("信控方案“%1$s”的单据“%2$s”未在信用注册中设置角色“%3$s”的字段。",
							"SchemeValidator_3", PROJECT);
					result.setSuccess(false);
					result.setMessage(String.format(message, scheme.getName(), billStrategy.getEntityKey(),
							role.getRoleName()));
					return result;
				}
			}
		}
		return result;
	}
}
