/*
 * Validates a pay bill against its settlement source bill and dispatches pay and cancel-pay
 * write-backs. execute loads each param's source bill through the subclass and switches on the
 * operate string. Unlike the receipt service it does not merge params first, so each pay bill is
 * checked on its own amount. Subclasses supply the source bill, its currency, payable amount,
 * already locked amount, source entity and both pay hooks.
 */
package kd.tmc.tm.service.paywriteback;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.service.paywriteback.PayBillWriteBackParam;
import kd.tmc.fbp.service.paywriteback.PayBillWriteBackParam.PayBillInfo;

/**
 * <p>Description: 付款单反写结算源单的服务基类。
 * saveValidate、submitValidate 校验付款单，pay、cancelpay 分别执行付款、取消付款的反写
 */
public abstract class AbstractSettlePayBillWriteBackService {

    /**
     * 执行入口
     * @param writeBackParams 参数
     */
    public void execute(List<PayBillWriteBackParam> writeBackParams) {
        for (PayBillWriteBackParam param : writeBackParams) {
            // Loaded for every param, even one whose operate matches no case, and from the pay
            // bill details alone.
            DynamicObject sourceBill = getSourceBill(param.getPayBill());
            switch (param.getOperate()) {
                case "saveValidate":
                case "submitValidate":
                    checkPayBill(param, sourceBill);
                    break;
                case "pay":
                    doPayExecute(param, sourceBill);
                    break;
                case "cancelpay":
                    doCancelPayExecute(param, sourceBill);
                    break;
                default:
                    break;
            }
        }
    }

    protected abstract DynamicObject getSourceBill(PayBillInfo payBillInfo);

    protected abstract Long getSourceBillCurrencyId(PayBillWriteBackParam param, DynamicObject sourceBill);

    protected abstract BigDecimal getSourceBillPayAmount(PayBillWriteBackParam param, DynamicObject sourceBill);

    /**
     * Unlike the receipt service, the locked amount comes from the subclass rather than from a
     * query here.
     */
    protected abstract BigDecimal getSourceBillLockPayAmount(PayBillWriteBackParam param, DynamicObject sourceBill);

    protected abstract void doPayExecute(PayBillWriteBackParam param, DynamicObject sourceBill);

    protected abstract void doCancelPayExecute(PayBillWriteBackParam param, DynamicObject sourceBill);

    /**
     * 源单的实体
     */
    protected abstract String getSourceType();

    /**
     * 源单须存在，币种须与源单一致，本次金额加已占用金额不能大于源单可付款金额
     */
    protected void checkPayBill(PayBillWriteBackParam param, DynamicObject sourceBill) {
        if (sourceBill == null) {
            // The source entity from getSourceType is formatted into the localized message.
            throw new KDBizException(String.format(ResManager.loadKDString("付款单的源单（%s）不存在。", "AbstractSettlePayBillWriteBackService_0", "tmc-tm-business"), getSourceType()));
        }
        PayBillInfo payBill = param.getPayBill();
        // Objects.equals lets two null currency ids pass.
        if (!Objects.equals(payBill.getCurrencyId(), getSourceBillCurrencyId(param, sourceBill))) {
            throw new KDBizException(ResManager.loadKDString("付款单币种需要和源单保持一致。", "AbstractSettlePayBillWriteBackService_1", "tmc-tm-business"));
        }
        BigDecimal lockAmount = getSourceBillLockPayAmount(param, sourceBill);
        // Equality is allowed: amount 300 with 700 locked against a payable 1000 passes, while 301
        // is refused.
        if (payBill.getAmount().add(lockAmount).compareTo(getSourceBillPayAmount(param, sourceBill)) > 0) {
            throw new KDBizException(ResManager.loadKDString("付款金额不能大于源单可付款金额。", "AbstractSettlePayBillWriteBackService_2", "tmc-tm-business"));
        }
    }
}
