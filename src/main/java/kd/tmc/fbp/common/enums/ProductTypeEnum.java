/*
 * Forex product types, each tying a product-type id, a code value and the entity of its trade
 * bill; the entity is the key under which SettleResolverFactory registers a resolver.
 */
package kd.tmc.fbp.common.enums;

/**
 * <p>Description: 产品类型：id 对应产品类型的主键，value 对应其编码，entity 为交易单的实体
 */
public enum ProductTypeEnum {
    SWAP("1001", "forexswap", "tm_forex_swaps"),            //外汇掉期
    FOREXOPTION("1002", "forexoption", "tm_forex_options"), //外汇期权
    FORWARD("1003", "forexforward", "tm_forex_forward");    //外汇远期

    private final String id;
    private final String value;
    private final String entity;

    ProductTypeEnum(String id, String value, String entity) {
        this.id = id;
        this.value = value;
        this.entity = entity;
    }

    public String getId() {
        return id;
    }

    public String getValue() {
        return value;
    }

    public String getEntity() {
        return entity;
    }

    /**
     * Linear search by code value; returns null when nothing matches, including for a null
     * argument, since value.equals(null) is false.
     */
    public static ProductTypeEnum getEnumByValue(String value) {
        for (ProductTypeEnum productType : values()) {
            if (productType.value.equals(value)) {
                return productType;
            }
        }
        return null;
    }
}
