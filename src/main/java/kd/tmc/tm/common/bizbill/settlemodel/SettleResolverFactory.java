/*
 * Shared singleton mapping trade-bill entities to resolvers.
 */
package kd.tmc.tm.common.bizbill.settlemodel;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import kd.tmc.fbp.common.enums.ProductTypeEnum;

/**
 * <p>Description: 按产品类型的交易单实体取结算解析器
 */
public class SettleResolverFactory {
    private static final SettleResolverFactory DEFAULT = new SettleResolverFactory();

    private final Map<String, ISettleBillResolver> resolvers = new HashMap<>();

    /**
     * Every ProductTypeEnum entity maps to the same ForexSettleBillResolver instance, which holds
     * no state; the map is filled only here.
     */
    private SettleResolverFactory() {
        ISettleBillResolver forexResolver = new ForexSettleBillResolver();
        for (ProductTypeEnum productType : ProductTypeEnum.values()) {
            resolvers.put(productType.getEntity(), forexResolver);
        }
    }

    public static SettleResolverFactory defaultFactory() {
        return DEFAULT;
    }

    public Optional<ISettleBillResolver> createResolver(String entity) {
        // An unknown or null entity gives an empty Optional rather than null.
        return Optional.ofNullable(resolvers.get(entity));
    }
}
