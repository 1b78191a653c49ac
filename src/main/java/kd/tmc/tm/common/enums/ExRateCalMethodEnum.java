/*
 * isRate is true only for rate; ForexSettleBillResolver treats every other value, null included,
 * as full settlement.
 */
package kd.tmc.tm.common.enums;

/**
 * <p>Description: 汇率计算方式：按汇率轧差结算，或按金额全额结算
 */
public enum ExRateCalMethodEnum {
    rate("rate"),     //汇率
    amount("amount"); //金额

    private final String value;

    ExRateCalMethodEnum(String value) {
        this.value = value;
    }

    public static boolean isRate(String value) {
        return rate.value.equals(value);
    }
}
