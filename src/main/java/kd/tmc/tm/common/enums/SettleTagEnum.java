/*
 * Settlement amount tags, whose getValue strings pl and nonpl mark profit-and-loss and other
 * amounts.
 */
package kd.tmc.tm.common.enums;

/**
 * <p>Description: 结算金额标记
 */
public enum SettleTagEnum {
    PL("pl"),         //损益（赔付）金额
    NON_PL("nonpl");  //非损益金额

    private final String value;

    SettleTagEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
