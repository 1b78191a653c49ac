/*
 * Turns a forex business bill into the settlements of one requested bill type. resolve reads the
 * exchange-rate calculation method, derives up to two candidate entries and passes each to add,
 * which keeps one only when its amount is non-zero and its type equals the type in SettleParam.
 */
package kd.tmc.tm.common.bizbill.settlemodel;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.tm.common.enums.ExRateCalMethodEnum;
import kd.tmc.tm.common.enums.SettleTagEnum;

/**
 * <p>Description: 外汇远期、掉期、期权业务单的结算解析。
 * 汇率计算方式为汇率时轧差结算：赔付金额 plamt（PL）和结算金额 settleamount（非PL），为正收款、为负付款，保留符号；
 * 否则全额结算：付款 cashflow_pay、收款 cashflow_rec，均为非PL。金额为零的不结算
 */
public class ForexSettleBillResolver implements ISettleBillResolver {

    @Override
    public SettleBillGroup resolve(SettleParam param) {
        DynamicObject bizBill = param.getBizBill();
        SettleBillGroup group = new SettleBillGroup();
        // Rate method, e.g. plamt -200 and settleamount 5000: a PAYBILL request yields one PL
        // entry of -200, a RECBILL request one NON_PL entry of 5000.
        if (ExRateCalMethodEnum.isRate(bizBill.getString("exratecalmtd"))) {
            BigDecimal plAmt = bizBill.getBigDecimal("plamt");
            BigDecimal settleAmount = bizBill.getBigDecimal("settleamount");
            add(group, param, byDirection(plAmt), plAmt, bizBill.getDynamicObject("plcurrency"), SettleTagEnum.PL);
            add(group, param, byDirection(settleAmount), settleAmount, bizBill.getDynamicObject("settlecurrency"), SettleTagEnum.NON_PL);
        } else {
            add(group, param, SettleBillType.PAYBILL, bizBill.getBigDecimal("cashflow_pay"), bizBill.getDynamicObject("paycurrency"), SettleTagEnum.NON_PL);
            add(group, param, SettleBillType.RECBILL, bizBill.getBigDecimal("cashflow_rec"), bizBill.getDynamicObject("reccurrency"), SettleTagEnum.NON_PL);
        }
        return group;
    }

    private static SettleBillType byDirection(BigDecimal amount) {
        // Zero falls to PAYBILL, but add drops zero amounts, so that branch never produces an
        // entry.
        return amount.signum() > 0 ? SettleBillType.RECBILL : SettleBillType.PAYBILL;
    }

    /**
     * 只加入所要解析类型的、金额不为零的结算
     */
    private static void add(SettleBillGroup group, SettleParam param, SettleBillType billType, BigDecimal amount,
            DynamicObject currency, SettleTagEnum settleTag) {
        if (amount.signum() != 0 && billType == param.getSettleBillType()) {
            group.add(new SettleBillEntry(billType, currency.getLong("id"), amount, settleTag));
        }
    }
}
