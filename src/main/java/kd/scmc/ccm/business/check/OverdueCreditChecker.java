package kd.scmc.ccm.business.check;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.ccm.business.archives.ArchiveCollection;
import kd.scmc.ccm.business.archives.CreditArchive;
import kd.scmc.ccm.business.core.DimensionValue;
import kd.scmc.ccm.business.journal.Journal;
import kd.scmc.ccm.business.journal.JournalGroup;
import kd.scmc.ccm.business.scheme.CreditScheme;

/**
 * 逾期校验器，用于逾期天数("days")和逾期金额("overdueamt")
 * <p>
 * 流水数额为单据维度值对应的逾期天数或逾期金额（方案币别）；档案余额为尚可容忍的逾期数（额度 - 已记逾期数）。
 * 同一维度值的逾期天数取最大值，逾期金额累加（返还方向冲减）；超过档案余额时校验不通过。
 */
public class OverdueCreditChecker implements CreditChecker {

    @Override
    public CheckResult check(JournalGroup journalGroup, ArchiveCollection archives) {
        CreditScheme scheme = journalGroup.getScheme();
        boolean isDays = "days".equals(scheme.getQuotaType().getQuotaType());

        CheckResult result = new CheckResult(scheme, journalGroup.getMainEntityKey());
        result.setSuccess(true);
        result.setBillno(journalGroup.getBillNo());

        // 按维度值汇总逾期数，无有效档案的维度值不校验
        Map<DimensionValue, BigDecimal> figures = new LinkedHashMap<>();
        for (Journal journal : journalGroup.getJournals()) {
            DimensionValue dimensionValue = journal.getDimensionValue();
            if (journal.getAmount() == null || archives.get(dimensionValue) == null) {
                continue;
            }
            BigDecimal amount =
                "REDUCE".equals(journal.getDirection()) ? journal.getAmount() : journal.getAmount().negate();
            BigDecimal figure = figures.get(dimensionValue);
            if (figure == null) {
                figure = amount;
            } else {
                figure = isDays ? figure.max(amount) : figure.add(amount);
            }
            figures.put(dimensionValue, figure);
        }

        for (Map.Entry<DimensionValue, BigDecimal> entry : figures.entrySet()) {
            CreditArchive archive = archives.get(entry.getKey());
            BigDecimal balance = archive.getBalance();
            BigDecimal figure = entry.getValue();
            if (figure.compareTo(balance) <= 0) {
                continue;
            }
            result.setSuccess(false);
            result.setDirection("REDUCE");
            result.setBalance(balance);
            result.setAmount(figure);
            String schemeName = scheme.getRawScheme().getString("name");
            if (isDays) {
                result.setUnit(archive.getUnit());
                String message = String.format(
                    ResManager.loadKDString("单据在信控方案“%1$s”中对应的逾期天数超出信用天数，可用天数为%2$s，当前逾期天数为%3$s。",
                        "OverdueCreditChecker_0", "scmc-ccm-business"),
                    schemeName, balance.stripTrailingZeros().toPlainString(),
                    figure.stripTrailingZeros().toPlainString());
                result.setMessage(message);
            } else {
                long currencyId = scheme.getCurrency();
                DynamicObject currency =
                    BusinessDataServiceHelper.loadSingleFromCache(currencyId, "bd_currency", "id,amtprecision,sign");
                int precision = currency != null ? currency.getInt("amtprecision") : 10;
                String sign = currency != null ? currency.getString("sign") : "";
                result.setUnit(currencyId);
                String message = String.format(
                    ResManager.loadKDString("单据在信控方案“%1$s”中对应的逾期金额超出信用额度，可用逾期额度为%2$s%3$s，当前逾期金额为%4$s%5$s。",
                        "OverdueCreditChecker_1", "scmc-ccm-business"),
                    schemeName, sign, balance.setScale(precision, RoundingMode.HALF_UP), sign,
                    figure.setScale(precision, RoundingMode.HALF_UP));
                result.setMessage(message);
            }
            return result;
        }
        return result;
    }
}
