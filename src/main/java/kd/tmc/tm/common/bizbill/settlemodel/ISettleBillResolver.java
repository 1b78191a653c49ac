/*
 * Settlement resolution contract; SettleResolverFactory maps trade-bill entities to
 * implementations.
 */
package kd.tmc.tm.common.bizbill.settlemodel;

/**
 * <p>Description: 解析业务单的结算
 */
public interface ISettleBillResolver {

    SettleBillGroup resolve(SettleParam param);
}
