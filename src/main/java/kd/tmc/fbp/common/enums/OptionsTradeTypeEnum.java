/*
 * Option trade types call and put, each holding the matching lowercase string that getValue
 * returns.
 */
package kd.tmc.fbp.common.enums;

/**
 * <p>Description: 期权交易类型
 */
public enum OptionsTradeTypeEnum {
    call("call"), //看涨
    put("put");   //看跌

    private final String value;

    OptionsTradeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
