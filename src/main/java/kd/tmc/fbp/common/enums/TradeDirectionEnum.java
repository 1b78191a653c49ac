/*
 * Trade directions buy and sell, each holding the matching lowercase string that getValue returns.
 */
package kd.tmc.fbp.common.enums;

/**
 * <p>Description: 交易方向
 */
public enum TradeDirectionEnum {
    buy("buy"),   //买入
    sell("sell"); //卖出

    private final String value;

    TradeDirectionEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
