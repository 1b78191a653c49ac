/*
 * Immutable settlement entry produced by a resolver and filtered by type in SettleBillGroup.
 */
package kd.tmc.tm.common.bizbill.settlemodel;

import java.math.BigDecimal;

import kd.tmc.tm.common.enums.SettleTagEnum;

/**
 * <p>Description: 业务单的一笔结算：单据类型、币种、金额（保留符号）和结算金额标记
 */
public class SettleBillEntry {
    private final SettleBillType billType;
    private final Long currencyId;
    /**
     * Kept signed, so in the rate method a payment can be negative, e.g. -200.
     */
    private final BigDecimal amount;
    /**
     * PL for the compensation amount, NON_PL for the other amounts.
     */
    private final SettleTagEnum settleTag;

    public SettleBillEntry(SettleBillType billType, Long currencyId, BigDecimal amount, SettleTagEnum settleTag) {
        this.billType = billType;
        this.currencyId = currencyId;
        this.amount = amount;
        this.settleTag = settleTag;
    }

    public SettleBillType getBillType() {
        return billType;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public SettleTagEnum getSettleTag() {
        return settleTag;
    }
}
