/*
 * Settlement bill types, each holding the entity name, cas_recbill or cas_paybill, that getValue
 * returns.
 */
package kd.tmc.tm.common.bizbill.settlemodel;

/**
 * <p>Description: 结算单据类型
 */
public enum SettleBillType {
    RECBILL("cas_recbill"), //收款单
    PAYBILL("cas_paybill"); //付款单

    private final String value;

    SettleBillType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
