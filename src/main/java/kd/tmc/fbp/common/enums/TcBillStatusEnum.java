/*
 * Gives each of the two settlement states its one-letter code, which getValue returns.
 */
package kd.tmc.fbp.common.enums;

/**
 * <p>Description: 业务单的结算状态
 */
public enum TcBillStatusEnum {
    SETTLE_ING("H"),   //结算中
    SETTLE_DONE("I");  //已结算

    private final String value;

    TcBillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
