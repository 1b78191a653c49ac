/*
 * Immutable input to a resolver; settleBillType makes ForexSettleBillResolver keep only entries of
 * that type, so resolving both types takes two calls.
 */
package kd.tmc.tm.common.bizbill.settlemodel;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * <p>Description: 结算解析参数：业务单和要解析的结算单据类型
 */
public class SettleParam {
    private final DynamicObject bizBill;
    private final SettleBillType settleBillType;

    public SettleParam(DynamicObject bizBill, SettleBillType settleBillType) {
        this.bizBill = bizBill;
        this.settleBillType = settleBillType;
    }

    public DynamicObject getBizBill() {
        return bizBill;
    }

    public SettleBillType getSettleBillType() {
        return settleBillType;
    }
}
