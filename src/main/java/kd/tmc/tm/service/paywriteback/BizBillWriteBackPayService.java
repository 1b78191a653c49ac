/*
 * Writes payment-bill events back to the business bill that generated the payment bill.
 * checkPayBill first fills the settle tag from the stored pay bill. It then either stops early for
 * the compatible case, or rejects a second exchange bill and runs the base checks. The currency,
 * payable-amount and locked-amount hooks find the pay bill's share of the business bill: first
 * from a matching push entry, otherwise from settlement entries picked by settle tag. Paying marks
 * the business bill settled once every other downstream bill is finished, cancelling sets it back
 * to settling, and both save in a new transaction.
 */
package kd.tmc.tm.service.paywriteback;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.paywriteback.PayBillWriteBackParam;
import kd.tmc.fbp.service.paywriteback.PayBillWriteBackParam.PayBillInfo;
import kd.tmc.tm.common.bizbill.settlemodel.SettleBillEntry;
import kd.tmc.tm.common.bizbill.settlemodel.SettleBillType;
import kd.tmc.tm.common.enums.SettleTagEnum;
import kd.tmc.tm.service.helper.BizWriteBackHelper;

public class BizBillWriteBackPayService extends AbstractSettlePayBillWriteBackService {
    private static final Log logger = LogFactory.getLog(BizBillWriteBackPayService.class);

    /**
     * Loads only the fields in BIZ_BILL_PROPS, by the source bill id carried on the pay bill.
     */
    protected DynamicObject getSourceBill(PayBillInfo payBillInfo) {
        return BusinessDataServiceHelper.loadSingle("tm_businessbill",
                String.join(",", BizWriteBackHelper.getBizBillProps()),
                new QFilter("id", "=", payBillInfo.getSourceBillId()).toArray());
    }

    protected Long getSourceBillCurrencyId(DynamicObject sourceBill) {
        return null;
    }

    protected BigDecimal getSourceBillPayAmount(DynamicObject sourceBill) {
        return null;
    }

    /**
     * The compatible case is a pay bill tied to no push entry and carrying no settle tag, while
     * the business bill may push two bills. Without an entry or a tag, the code has no way to
     * choose which settlement entry the pay bill belongs to, so checkPayBill returns without
     * further checks.
     */
    protected boolean isCompatibleSkip(PayBillWriteBackParam param, DynamicObject bizBill) {
        PayBillInfo payBillInfo = param.getPayBill();
        Long sourceEntryId = payBillInfo.getSourceBillEntryId();
        DynamicObject sourceEntry = null;
        if (EmptyUtil.isNoEmpty(sourceEntryId)) {
            sourceEntry = BizWriteBackHelper.getSourceEntry(bizBill, sourceEntryId);
        }
        if (EmptyUtil.isEmpty(sourceEntry) && EmptyUtil.isEmpty(payBillInfo.getSettleTag())
            && BizWriteBackHelper.mayPushTwoBills(bizBill)) {
            return true;
        }
        return false;
    }

    @Override
    protected void checkPayBill(PayBillWriteBackParam param, DynamicObject sourceBill) {
        if (sourceBill == null) {
            super.checkPayBill(param, sourceBill);
        }
        // Must run before isCompatibleSkip and validateWithExchangeBill because both read the
        // settle tag. Otherwise a tag stored only on the pay bill would send the bill down the
        // compatible path.
        ensureSettleTag(param);
        if (this.isCompatibleSkip(param, sourceBill)) {
            return;
        }
        validateWithExchangeBill(param, sourceBill);
        super.checkPayBill(param, sourceBill);
    }

    /**
     * Resolves the currency id in order: the matched push entry's e_pushcurrency, then the only
     * settlement entry's currency, then the entry whose settle tag value equals the pay bill's
     * tag. Returns 0L when none applies, for example several entries and no tag.
     */
    protected Long getSourceBillCurrencyId(PayBillWriteBackParam param, DynamicObject sourceBill) {
        Long sourceEntryId = param.getPayBill().getSourceBillEntryId();
        DynamicObject sourceEntry = null;
        if (EmptyUtil.isNoEmpty(sourceEntryId)) {
            sourceEntry = BizWriteBackHelper.getSourceEntry(sourceBill, sourceEntryId);
        }
        if (sourceEntry != null) {
            return sourceEntry.getDynamicObject("e_pushcurrency").getLong("id");
        }
        List<SettleBillEntry> entries = BizWriteBackHelper.getSettleBillEntries(sourceBill, SettleBillType.PAYBILL);
        if (EmptyUtil.isNoEmpty(entries)) {
            if (entries.size() == 1) {
                return entries.get(0).getCurrencyId();
            } else {
                PayBillInfo payBillInfo = param.getPayBill();
                String settletag = payBillInfo.getSettleTag();
                if (EmptyUtil.isNoEmpty(settletag)) {
                    Optional<SettleBillEntry> opt = entries.stream().filter(v -> v.getSettleTag().getValue().equals(settletag)).findFirst();
                    if (opt.isPresent()) {
                        return opt.get().getCurrencyId();
                    }
                }
            }
        }
        return 0L;
    }

    /**
     * A matched push entry gives its e_pushamount only when its target type is cas_paybill, and
     * zero otherwise. Without an entry, it returns the absolute settlement amount, chosen the same
     * way as the currency; for example, a single entry of -5000 gives 5000. Returns zero when
     * nothing resolves.
     */
    protected BigDecimal getSourceBillPayAmount(PayBillWriteBackParam param, DynamicObject sourceBill) {
        Long sourceEntryId = param.getPayBill().getSourceBillEntryId();
        DynamicObject sourceEntry = null;
        if (EmptyUtil.isNoEmpty(sourceEntryId)) {
            sourceEntry = BizWriteBackHelper.getSourceEntry(sourceBill, sourceEntryId);
        }
        if (sourceEntry != null) {
            if (!Objects.equals("cas_paybill", sourceEntry.getString("e_targetbilltype"))) {
                return BigDecimal.ZERO;
            }
            return sourceEntry.getBigDecimal("e_pushamount");
        }
        List<SettleBillEntry> entries = BizWriteBackHelper.getSettleBillEntries(sourceBill, SettleBillType.PAYBILL);
        if (EmptyUtil.isNoEmpty(entries)) {
            if (entries.size() == 1) {
                return entries.get(0).getAmount().abs();
            } else {
                PayBillInfo payBillInfo = param.getPayBill();
                String settletag = payBillInfo.getSettleTag();
                if (EmptyUtil.isNoEmpty(settletag)) {
                    Optional<SettleBillEntry> opt = entries.stream().filter(v -> v.getSettleTag().getValue().equals(settletag)).findFirst();
                    if (opt.isPresent()) {
                        return opt.get().getAmount().abs();
                    }
                }
            }
        }
        return BigDecimal.ZERO;
    }

    protected void doPayExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
        paySynPayInfo(param, sourceBill);
    }

    protected void doCancelPayExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
        cancelPaySynPayInfo(param, sourceBill);
    }

    /**
     * Sums actpayamt of the other pay bills from this business bill. The sum is narrowed to the
     * same push entry when one matches, or to the same settle tag in the two-bill case. Example:
     * two other pay bills of 300 and 200 give 500, and none gives ZERO, the identity of the
     * reduce.
     */
    protected BigDecimal getSourceBillLockPayAmount(PayBillWriteBackParam param, DynamicObject sourceBill) {
        Long payBillId = param.getPayBill().getPayBillId();
        QFilter filter = new QFilter("sourcebillid", "=", sourceBill.get("id"));
        Long sourceEntryId = param.getPayBill().getSourceBillEntryId();
        DynamicObject sourceEntry = null;
        if (EmptyUtil.isNoEmpty(sourceEntryId)) {
            sourceEntry = BizWriteBackHelper.getSourceEntry(sourceBill, sourceEntryId);
        }
        if (sourceEntry != null) {
            filter.and("sourceentryid", "=", sourceEntryId);
        } else {
            if (BizWriteBackHelper.mayPushTwoBills(sourceBill)) {
                PayBillInfo payBillInfo = param.getPayBill();
                String settleTag = payBillInfo.getSettleTag();
                if (EmptyUtil.isNoEmpty(settleTag)) {
                    filter.and(new QFilter("settletag", "=", settleTag));
                }
            }
        }
        filter.and("billstatus", "!=", "G");
        // Leaves the current pay bill out so its own amount is not counted again when it is
        // validated a second time.
        filter.and("id", "!=", payBillId);
        DynamicObjectCollection payBills = QueryServiceHelper.query("cas_paybill", "actpayamt", filter.toArray());
        return payBills.stream().map(p -> p.getBigDecimal("actpayamt")).reduce(BigDecimal.ZERO, BigDecimal::add);
    }


    /**
     * Sets SETTLE_DONE only when every downstream bill except this pay bill is finished; otherwise
     * the business bill is left unchanged.
     */
    protected void paySynPayInfo(PayBillWriteBackParam param, DynamicObject sourceBill) {
        PayBillInfo payBillInfo = param.getPayBill();
        Long payBillId = payBillInfo.getPayBillId();
        if (BizWriteBackHelper.isAllTargetBillPaid(sourceBill, payBillId)) {
            sourceBill.set("billstatus", TcBillStatusEnum.SETTLE_DONE.getValue());
            saveSourBill(sourceBill);
        }
    }

    /**
     * Any cancellation sets the business bill back to SETTLE_ING, whatever state its other
     * downstream bills are in. An empty source bill is skipped.
     */
    private void cancelPaySynPayInfo(PayBillWriteBackParam param, DynamicObject sourceBill) {
        if (EmptyUtil.isNoEmpty(sourceBill)) {
            sourceBill.set("billstatus", TcBillStatusEnum.SETTLE_ING.getValue());
            saveSourBill(sourceBill);
        }
    }

    /**
     * Saves in a transaction separate from the caller's. On any error it marks that transaction
     * for rollback and rethrows, so the caller still sees the failure.
     */
    private void saveSourBill(DynamicObject sourBill) {
        try (TXHandle h = TX.requiresNew()) {
            try {
                SaveServiceHelper.save(new DynamicObject[]{sourBill});
            } catch (Throwable ex) {
                h.markRollback();
                throw ex;
            }
        }
    }

    /**
     * Copies the settle tag from the stored pay bill into the parameter's PayBillInfo, so later
     * hooks read it. The tag stays empty if no pay bill is found.
     */
    private void ensureSettleTag(PayBillWriteBackParam param) {
        PayBillInfo paybillInfo = param.getPayBill();
        if (EmptyUtil.isEmpty(paybillInfo.getSettleTag())) {
            DynamicObject payBill = QueryServiceHelper.queryOne("cas_paybill", "settletag", new QFilter("id", "=", paybillInfo.getPayBillId()).toArray());
            if (payBill != null) {
                paybillInfo.setSettleTag(payBill.getString("settletag"));
            }
        }
    }

    /**
     * Applies only to saveValidate and submitValidate. A pay bill with no tag or the NON_PL tag is
     * refused when any exchange bill is already linked downstream; pay bills with other tags pass.
     */
    protected void validateWithExchangeBill(PayBillWriteBackParam param, DynamicObject sourceBill) {
        PayBillInfo paybillInfo = param.getPayBill();
        if ("saveValidate".equals(param.getOperate()) || "submitValidate".equals(param.getOperate())) {
            Long sourceBillId = paybillInfo.getSourceBillId();
            String settleTag = paybillInfo.getSettleTag();
            if ((EmptyUtil.isEmpty(settleTag) || SettleTagEnum.NON_PL.getValue().equals(settleTag)) && BizWriteBackHelper.isExchangeBillExisted(sourceBillId)) {
                throw new KDBizException(ResManager.loadKDString("下游已经存在外币兑换单，不允许再次生成。",
                        "RateSwapGenExchangeBillOpValidator_0", "tmc-tm-business"));
            }
        }
    }

    @Override
    protected String getSourceType() {
        // Names the same entity that getSourceBill loads and that the helper uses as the BOTP
        // source.
        return "tm_businessbill";
    }
}
