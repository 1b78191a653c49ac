/*
 * Delivery operates: whole, near leg and far leg. Each isX check compares the given operate with
 * that constant's value, so null or any other string gives false.
 */
package kd.tmc.tm.common.enums;

/**
 * <p>Description: 业务单的交割操作，近端、远端分别带 _n、_f
 */
public enum BizOperateEnum {
    bdelivery("bdelivery"),     //交割
    bdelivery_n("bdelivery_n"), //近端交割
    bdelivery_f("bdelivery_f"); //远端交割

    private final String value;

    BizOperateEnum(String value) {
        this.value = value;
    }

    public static boolean isBdelivery(String operate) {
        return bdelivery.value.equals(operate);
    }

    public static boolean isBdelivery_n(String operate) {
        return bdelivery_n.value.equals(operate);
    }

    public static boolean isBdelivery_f(String operate) {
        return bdelivery_f.value.equals(operate);
    }
}
