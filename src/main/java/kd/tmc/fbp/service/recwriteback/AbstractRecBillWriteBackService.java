/*
 * Validates a receipt bill against its source bill and dispatches receipt and cancel-receipt
 * write-backs. execute first merges the params by source bill, then loads each source bill through
 * the subclass and switches on the operate string. Validation compares the currency, then checks
 * the merged amount plus what other live receipts already hold against the source bill's
 * receivable amount. Subclasses supply the source bill, its currency and its receivable amount;
 * DBTxBizUpdate saves a bill in its own transaction.
 */
package kd.tmc.fbp.service.recwriteback;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * <p>Description: 收款单反写源单的服务基类。
 * saveValidate、submitValidate 校验收款单，receive、cancelreceive 分别执行收款、取消收款的反写
 */
public abstract class AbstractRecBillWriteBackService {

    /**
     * 执行入口
     * @param writeBackParams 参数
     */
    public void execute(List<RecBillWriteBackParam> writeBackParams) {
        // Runs before the loop so the amount check sees one combined amount per source bill; it
        // rewrites the caller's list in place.
        mergeBySourceBillId(writeBackParams);
        for (RecBillWriteBackParam param : writeBackParams) {
            // Loaded for every param, even one whose operate matches no case.
            DynamicObject sourceBill = getSourceBill(param);
            switch (param.getOperate()) {
                case "saveValidate":
                case "submitValidate":
                    checkRecBill(param, sourceBill);
                    break;
                case "receive":
                    doReceiveExecute(param, sourceBill);
                    break;
                case "cancelreceive":
                    doCancelReceiveExecute(param, sourceBill);
                    break;
                default:
                    break;
            }
        }
    }

    protected abstract DynamicObject getSourceBill(RecBillWriteBackParam param);

    protected abstract Long getSourceBillCurrencyId(RecBillWriteBackParam param, DynamicObject sourceBill);

    protected abstract BigDecimal getSourceBillRecAmount(RecBillWriteBackParam param, DynamicObject sourceBill);

    /**
     * 同一源单的参数合并为一条，金额为各条之和
     */
    protected void mergeBySourceBillId(List<RecBillWriteBackParam> writeBackParams) {
        Map<Long, RecBillWriteBackParam> merged = new LinkedHashMap<>();
        for (RecBillWriteBackParam param : writeBackParams) {
            // putIfAbsent keeps the first param per source id and returns it for later ones, whose
            // amounts are then added to it; e.g. amounts 100 and 50 for source 7 leave one param
            // of 150, carrying the first one's operate and ids.
            RecBillWriteBackParam first = merged.putIfAbsent(param.getRecBill().getSourceBillId(), param);
            if (first != null) {
                first.getRecBill().setAmount(first.getRecBill().getAmount().add(param.getRecBill().getAmount()));
            }
        }
        // The list must be mutable; its new order follows the first appearance of each source id.
        writeBackParams.clear();
        writeBackParams.addAll(merged.values());
    }

    /**
     * 源单下其他未作废（状态不为G）收款单的实收金额之和
     */
    protected BigDecimal getSourceBillLockRecAmount(RecBillWriteBackParam param, DynamicObject sourceBill) {
        QFilter filter = new QFilter("sourcebillid", "=", sourceBill.get("id"));
        filter.and("billstatus", "!=", "G");
        filter.and("id", "!=", param.getRecBill().getRecBillId());
        // Sums actrecamt over cas_recbill rows of this source that are not in status G and are not
        // the current receipt, so a re-validated receipt isn't counted twice; no rows give zero.
        return QueryServiceHelper.query("cas_recbill", "actrecamt", filter.toArray()).stream()
                .map(r -> r.getBigDecimal("actrecamt")).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * 源单须存在，币种须与源单一致，本次金额加已占用金额不能大于源单可收款金额
     */
    protected void checkRecBill(RecBillWriteBackParam param, DynamicObject sourceBill) {
        if (sourceBill == null) {
            throw new KDBizException(ResManager.loadKDString("收款单的源单不存在。", "AbstractRecBillWriteBackService_0", "tmc-fbp-business"));
        }
        RecBillWriteBackParam.RecBillInfo recBill = param.getRecBill();
        if (!Objects.equals(recBill.getCurrencyId(), getSourceBillCurrencyId(param, sourceBill))) {
            throw new KDBizException(ResManager.loadKDString("收款单币种需要和源单保持一致。", "AbstractRecBillWriteBackService_1", "tmc-fbp-business"));
        }
        BigDecimal lockAmount = getSourceBillLockRecAmount(param, sourceBill);
        // Equality is allowed: amount 150 with 250 locked against a receivable 400 passes, while
        // 151 is refused.
        if (recBill.getAmount().add(lockAmount).compareTo(getSourceBillRecAmount(param, sourceBill)) > 0) {
            throw new KDBizException(ResManager.loadKDString("收款金额不能大于源单可收款金额。", "AbstractRecBillWriteBackService_2", "tmc-fbp-business"));
        }
    }

    /**
     * No-op by default; execute calls it for operate receive.
     */
    protected void doReceiveExecute(RecBillWriteBackParam param, DynamicObject sourceBill) {
    }

    protected void doCancelReceiveExecute(RecBillWriteBackParam param, DynamicObject sourceBill) {
    }

    /**
     * 在新事务中保存单据，出错时标记回滚并抛出
     */
    protected void DBTxBizUpdate(DynamicObject bill) {
        // The save runs in a new transaction; any Throwable marks it for rollback before the
        // handle closes and is then rethrown unchanged.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                SaveServiceHelper.save(new DynamicObject[]{bill});
            } catch (Throwable e) {
                txHandle.markRollback();
                throw e;
            }
        }
    }
}
