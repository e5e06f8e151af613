/*
 * Carries the outcome of one credit check: pass or fail, the message, the bill number and the
 * figures involved. schemeId and entityKey are fixed at construction and have no setters. The
 * other fields are filled in through setters by the checker.
 */
package kd.scmc.ccm.business.check;

import java.math.BigDecimal;

import kd.scmc.ccm.business.scheme.CreditScheme;

/**
 * 信用校验结果
 * <p>
 * 只保存方案ID而不保存方案对象，便于序列化为JSON写入日志。
 */
public class CheckResult {

    /**
     * Defaults to false, so a result built without setSuccess(true) reads as failed.
     */
    private boolean success;

    /** 消息类型，如"error" */
    private String messageType;

    private String message;

    private String billno;

    /** 信控方案ID */
    private long schemeId;

    /** 单据实体标识 */
    private String entityKey;

    /** 方向："REDUCE"/"INCREASE" */
    private String direction;

    /** 校验时的可用余额 */
    private BigDecimal balance;

    /** 本次占用/返还的数额 */
    private BigDecimal amount;

    /** 币别或计量单位ID */
    private long unit;

    public CheckResult() {
    }

    public CheckResult(boolean success, String messageType, String message) {
        this.success = success;
        this.messageType = messageType;
        this.message = message;
    }

    /**
     * A null scheme gives schemeId 0. success stays false until set, which is why
     * OverdueCreditChecker calls setSuccess(true) straight after this constructor.
     */
    public CheckResult(CreditScheme scheme, String entityKey) {
        this.schemeId = scheme != null ? scheme.getId() : 0L;
        this.entityKey = entityKey;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getBillno() {
        return billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    /**
     * The value can only come from the scheme constructor; the other constructors leave it at 0.
     */
    public long getSchemeId() {
        return schemeId;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public BigDecimal getBalance() {
        return balance;
    }

    public void setBalance(BigDecimal balance) {
        this.balance = balance;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public long getUnit() {
        return unit;
    }

    public void setUnit(long unit) {
        this.unit = unit;
    }

    @Override
    public String toString() {
        return "{" + "billno=" + billno + ", schemeId=" + schemeId + ", success=" + success + ", message=" + message
            + '}';
    }
}
