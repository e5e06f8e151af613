/*
 * Maps a quota type to a new checker instance on every call.
 */
package kd.scmc.ccm.business.factory;

import kd.scmc.ccm.business.check.CreditChecker;
import kd.scmc.ccm.business.check.OverdueCreditChecker;
import kd.scmc.ccm.business.check.QuotaCreditChecker;

/**
 * 按额度类型取信用校验器
 */
public class CreditCheckerFactory {

    /**
     * "days"、"overdueamt" 用逾期校验器；"amount"、"privilegeamt"、"qty" 及其他用额度占用校验器
     */
    public static CreditChecker getCreditChecker(String quotaType) {
        // The literal's equals is called, so a null quotaType is safe here and falls through to
        // QuotaCreditChecker.
        if ("days".equals(quotaType) || "overdueamt".equals(quotaType)) {
            return new OverdueCreditChecker();
        }
        return new QuotaCreditChecker();
    }
}
