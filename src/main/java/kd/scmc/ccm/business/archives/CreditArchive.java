/*
 * Holds one credit limit for one dimension value, summed from one or more raw "ccm_archive" rows
 * that are kept in rawArchives. Quota and balance change only by adding or subtracting. For the
 * quota types "amount" and "privilegeamt", every such step is rounded half-up to
 * currencyPrecision; other quota types keep exact BigDecimal scale. The loader sets quotaType and
 * currencyPrecision before it calls increaseQuota and increaseBalance, so those values decide how
 * the sums are rounded.
 */
package kd.scmc.ccm.business.archives;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.scmc.ccm.business.core.DimensionValue;
import kd.scmc.ccm.business.scheme.CreditScheme;

/**
 * 信用档案，算法所需的核心对象
 *
 *
 */
public class CreditArchive implements Serializable {

    private static final long serialVersionUID = -4741796229865341408L;

    /**
     * 档案ID
     */
    private long id;

    private CreditScheme scheme;

    /** 维度和对应的维度值 */
    private DimensionValue dimensionValue;

    /**
     * 可用额度类型，如"amount"、"privilegeamt"
     */
    private String quotaType;

    /**
     * 计量单位
     */
    private long unit;

    /** 信用额度 */
    private BigDecimal quota = BigDecimal.ZERO;

    /** 旧可用额度余额，业务操作前的额度快照 */
    private BigDecimal oldBalance = BigDecimal.ZERO;

    /** 可用额度余额 */
    private BigDecimal balance = BigDecimal.ZERO;

    /** 货币精度 */
    private int currencyPrecision = 10;

    /** 多个原始的真实的档案 */
    private List<DynamicObject> rawArchives = new ArrayList<>();

    /**
     * 档案版本号
     */
    private long version = -1;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public DimensionValue getDimensionValue() {
        return this.dimensionValue;
    }

    public void setDimensionValue(DimensionValue dimensionValue) {
        this.dimensionValue = dimensionValue;
    }

    public CreditScheme getScheme() {
        return this.scheme;
    }

    public void setScheme(CreditScheme scheme) {
        this.scheme = scheme;
    }

    public int getCurrencyPrecision() {
        return currencyPrecision;
    }

    public void setCurrencyPrecision(int currencyPrecision) {
        this.currencyPrecision = currencyPrecision;
    }

    public List<DynamicObject> getRawArchives() {
        return rawArchives;
    }

    public void setRawArchives(List<DynamicObject> rawArchives) {
        this.rawArchives = rawArchives;
    }

    /**
     * Returns the first raw row whose archivetype is "normal". If none exists it throws
     * KDBizException, naming the scheme of the first raw row. With an empty list,
     * rawArchives.get(0) throws IndexOutOfBoundsException instead. Call hasMainArchive first to
     * avoid the exception.
     */
    public DynamicObject getMainArchive() {
        for (DynamicObject rawArchive : rawArchives) {
            if (Objects.equals("normal", rawArchive.getString("archivetype"))) {
                return rawArchive;
            }
        }
        // The localized template has one %s, which is filled with the localized scheme name read
        // from the first raw row.
        String temp = ResManager.loadKDString("信用管理的信控方案“%s”找不到主档案。", "CreditArchive_0", "scmc-ccm-business");
        throw new KDBizException(String.format(temp,rawArchives.get(0).getLocaleString("scheme.name")));
    }

    public String getQuotaType() {
        return quotaType;
    }

    public void setQuotaType(String quotaType) {
        this.quotaType = quotaType;
    }

    public long getUnit() {
        return unit;
    }

    public void setUnit(long unit) {
        this.unit = unit;
    }

    public BigDecimal getQuota() {
        return quota;
    }

    public void setQuota(BigDecimal quota) {
        this.quota = quota;
    }

    public BigDecimal getOldBalance() {
        return oldBalance;
    }

    public void setOldBalance(BigDecimal oldBalance) {
        this.oldBalance = oldBalance;
    }

    public BigDecimal getBalance() {
        return balance;
    }

    public void setBalance(BigDecimal balance) {
        this.balance = balance;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    /**
     * For amount types the sum is rescaled on every call, so a precision of 2 turns 10.00 + 0.005
     * into 10.01. Other types keep the scale of the plain add. If no precision was set, the
     * default of 10 places applies.
     */
    public void increaseQuota(BigDecimal increaseValue) {
        if ("amount".equals(quotaType) || "privilegeamt".equals(quotaType)) {
            quota = quota.add(increaseValue).setScale(this.currencyPrecision, BigDecimal.ROUND_HALF_UP);
        } else {
            quota = quota.add(increaseValue);
        }
    }

    /**
     * Follows the same rounding rule as increaseQuota. The loader calls this once for each raw
     * row, so the balance ends up as the rounded sum of the rows' balances.
     */
    public void increaseBalance(BigDecimal increaseValue) {
        if ("amount".equals(quotaType) || "privilegeamt".equals(quotaType)) {
            balance = balance.add(increaseValue).setScale(this.currencyPrecision, BigDecimal.ROUND_HALF_UP);
        } else {
            balance = balance.add(increaseValue);
        }
    }

    /**
     * 扣减额度
     *
     */
    public void reduceBalance(BigDecimal reduceValue) {
        // Nothing stops the balance from going negative. With precision 2, a balance of 5.00 minus
        // 1.234 gives 3.766, which rounds to 3.77. For a non-amount type the result stays 3.766.
        if ("amount".equals(quotaType) || "privilegeamt".equals(quotaType)) {
            balance = balance.subtract(reduceValue).setScale(this.currencyPrecision, BigDecimal.ROUND_HALF_UP);
        } else {
            balance = balance.subtract(reduceValue);
        }
    }

    @Override
    public String toString() {
        // Scheme, dimension value, version and the raw rows are left out of the text.
        return "{" + "id=" + id + ", quotaType='" + quotaType + '\'' + ", unit=" + unit + ", quota=" + quota
            + ", oldBalance=" + oldBalance + ", balance=" + balance + '}';
    }

    /**
     * Uses the same "normal" test as getMainArchive but returns false instead of throwing,
     * including when the list is empty.
     */
    public boolean hasMainArchive() {
        for (DynamicObject rawArchive : rawArchives) {
            if (Objects.equals("normal", rawArchive.getString("archivetype"))) {
                return true;
            }
        }
        return false;
    }
}
