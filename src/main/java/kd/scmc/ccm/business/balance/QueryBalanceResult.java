/*
 * Serializable holder for one line of a balance query: the scheme name, a newline-joined dimension
 * label, the balance, a status message and the unit id, all filled by CreditBalanceQuerier through
 * plain setters.
 */
package kd.scmc.ccm.business.balance;

import java.io.Serializable;
import java.math.BigDecimal;

import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class QueryBalanceResult implements Serializable {

    private static final long serialVersionUID = 2332661497338355043L;
    private String scheme;
    private String dimensionValue;
    /**
     * Null when no archive was found for the dimension value; in that case unit also stays 0.
     */
    private BigDecimal balance;
    private String message;
    private long unit;

    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public String getDimensionValue() {
        return dimensionValue;
    }

    public void setDimensionValue(String dimensionValue) {
        this.dimensionValue = dimensionValue;
    }

    public BigDecimal getBalance() {
        return balance;
    }

    public void setBalance(BigDecimal balance) {
        this.balance = balance;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public long getUnit() {
        return unit;
    }

    public void setUnit(long unit) {
        this.unit = unit;
    }

}
