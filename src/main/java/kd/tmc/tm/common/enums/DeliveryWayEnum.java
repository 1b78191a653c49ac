/*
 * Delivery ways, full or net; only isDeliverable is offered, so null or any other value counts as
 * not deliverable.
 */
package kd.tmc.tm.common.enums;

/**
 * <p>Description: 交割方式
 */
public enum DeliveryWayEnum {
    deliverable("deliverable"),      //全额交割
    undeliverable("undeliverable");  //差额交割

    private final String value;

    DeliveryWayEnum(String value) {
        this.value = value;
    }

    public static boolean isDeliverable(String value) {
        return deliverable.value.equals(value);
    }
}
