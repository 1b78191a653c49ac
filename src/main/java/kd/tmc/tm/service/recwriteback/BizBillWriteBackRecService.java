/*
 * Writes receipt bill (cas_recbill) events back onto a tm_businessbill source bill by filling in
 * the base write-back service's hooks. The currency, the receivable amount and the amount already
 * taken by other receipt bills all come from the source entry the receipt bill names. When no
 * entry matches, currency and amount come from the bill's RECBILL settle data instead. Checks are
 * skipped in the compatible case (no matching entry, and the bill may push two bills); otherwise
 * an exchange bill check runs before the base check. Receiving marks the bill settle-done once all
 * target bills are paid, and cancelling sets it back to settling.
 */
package kd.tmc.tm.service.recwriteback;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.recwriteback.AbstractRecBillWriteBackService;
import kd.tmc.fbp.service.recwriteback.RecBillWriteBackParam;
import kd.tmc.tm.common.bizbill.settlemodel.SettleBillEntry;
import kd.tmc.tm.common.bizbill.settlemodel.SettleBillType;
import kd.tmc.tm.common.enums.SettleTagEnum;
import kd.tmc.tm.service.helper.BizWriteBackHelper;

public class BizBillWriteBackRecService extends AbstractRecBillWriteBackService {

    @Override
    protected DynamicObject getSourceBill(RecBillWriteBackParam param) {
        // Only the fields listed by BizWriteBackHelper.getBizBillProps are loaded, so any entry or
        // status field read by the later hooks must be in that list.
        return BusinessDataServiceHelper.loadSingle("tm_businessbill",
                String.join(",",BizWriteBackHelper.getBizBillProps()),
                new QFilter("id", "=", param.getRecBill().getSourceBillId()).toArray());
    }

    /**
     * Left empty, so parameters are not merged by source bill id and each one is handled against
     * its own source bill.
     */
    @Override
    protected void mergeBySourceBillId(List<RecBillWriteBackParam> writeBackParams) {
    }

    @Override
    protected Long getSourceBillCurrencyId(RecBillWriteBackParam param, DynamicObject sourceBill) {
        // A null or empty entry id skips the entry lookup, so the fallback below is used.
        Long sourceEntryId = param.getRecBill().getSourceBillEntryId();
        DynamicObject sourceEntry = null;
        if (EmptyUtil.isNoEmpty(sourceEntryId)) {
            sourceEntry = BizWriteBackHelper.getSourceEntry(sourceBill, sourceEntryId);
        }
        // The entry's pushed currency wins; without an entry the RECBILL settle entry is used, and
        // 0L is returned when neither exists.
        if (sourceEntry != null)
            return sourceEntry.getDynamicObject("e_pushcurrency").getLong("id");
        SettleBillEntry entry = BizWriteBackHelper.getSettleBillEntry(sourceBill, SettleBillType.RECBILL);
        if (EmptyUtil.isNoEmpty(entry))
            return entry.getCurrencyId();
        return 0L;
    }

    @Override
    protected BigDecimal getSourceBillRecAmount(RecBillWriteBackParam param, DynamicObject sourceBill) {
        Long sourceEntryId = param.getRecBill().getSourceBillEntryId();
        DynamicObject sourceEntry = null;
        if (EmptyUtil.isNoEmpty(sourceEntryId)) {
            sourceEntry = BizWriteBackHelper.getSourceEntry(sourceBill, sourceEntryId);
        }
        if (sourceEntry != null) {
            // 只有业务单分录的目标单据类型是收款单时，才取分录收款金额
            if (!Objects.equals("cas_recbill", sourceEntry.getString("e_targetbilltype"))) {
                // A receipt bill tied to an entry that pushes another bill type gets zero here
                // rather than that entry's pushed amount.
                return BigDecimal.ZERO;
            }
            return sourceEntry.getBigDecimal("e_pushamount");
        }
        // Without a matching entry the amount comes from the RECBILL settle entry, or zero when
        // there is none.
        SettleBillEntry entry = BizWriteBackHelper.getSettleBillEntry(sourceBill, SettleBillType.RECBILL);
        if (EmptyUtil.isNoEmpty(entry))
            return entry.getAmount();
        return BigDecimal.ZERO;
    }

    @Override
    protected void checkRecBill(RecBillWriteBackParam param, DynamicObject sourceBill) {
        if (isCompatibleSkip(param, sourceBill)) {
            //无对应分录且业务单可能下推两张单据时，不在此处校验
            return;
        }
        //先校验是否存在外币兑换单
        validateWithExchangeBill(param, sourceBill);
        // The exchange bill check runs before the base check, so that error is the one reported
        // first.
        super.checkRecBill(param, sourceBill);
    }


    @Override
    protected BigDecimal getSourceBillLockRecAmount(RecBillWriteBackParam param, DynamicObject sourceBill) {
        Long recBillId = param.getRecBill().getRecBillId();
        QFilter filter = new QFilter("sourcebillid", "=", sourceBill.get("id"));
        Long sourceEntryId = param.getRecBill().getSourceBillEntryId();
        DynamicObject sourceEntry = null;
        if (EmptyUtil.isNoEmpty(sourceEntryId)) {
            sourceEntry = BizWriteBackHelper.getSourceEntry(sourceBill, sourceEntryId);
        }
        if (sourceEntry != null) {
            // With a matching entry, only receipt bills pointing at that same entry count;
            // otherwise every receipt bill of the source bill counts.
            filter.and("entry.e_sourcebillentryid", "=", sourceEntryId);
        }
        filter.and("billstatus", "!=", "G");
        // The current receipt bill is excluded by id so its own amount is not counted as already
        // locked.
        filter.and("id", "!=", recBillId);
        DynamicObjectCollection recBills = QueryServiceHelper.query("cas_recbill",
                "id,actrecamt,fee",
                filter.toArray(),
                "createtime desc");
        // Each bill adds actrecamt plus fee, so bills of 100 plus 2 and 50 plus 0 give 152; no
        // matching bills give zero.
        return recBills.stream().distinct().map(p->p.getBigDecimal("actrecamt").add(p.getBigDecimal("fee"))).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * 判断是否走兼容逻辑：
     * 无对应的源单分录，且业务单可能下推两张单据时返回true
     *
     * @return 是否兼容
     */
    protected boolean isCompatibleSkip(RecBillWriteBackParam param, DynamicObject bizBill) {
        RecBillWriteBackParam.RecBillInfo recBillInfo = param.getRecBill();
        Long sourceEntryId = recBillInfo.getSourceBillEntryId();
        DynamicObject sourceEntry = null;
        if (EmptyUtil.isNoEmpty(sourceEntryId)) {
            sourceEntry = BizWriteBackHelper.getSourceEntry(bizBill, sourceEntryId);
        }
        // A null entry counts as empty, so true only when no entry matched and the helper says two
        // bills may be pushed.
        if (EmptyUtil.isEmpty(sourceEntry) && BizWriteBackHelper.mayPushTwoBills(bizBill)) {
            return true;
        }
        return false;
    }

    protected void validateWithExchangeBill(RecBillWriteBackParam param, DynamicObject sourceBill) {
        if (sourceBill == null)
            return;
        RecBillWriteBackParam.RecBillInfo recBillInfo = param.getRecBill();
        // Only the save and submit validation operations are checked; any other operation passes.
        if ("saveValidate".equals(param.getOperate()) || "submitValidate".equals(param.getOperate())) {
            Long sourceBillId = recBillInfo.getSourceBillId();
            Long sourceEntryId = recBillInfo.getSourceBillEntryId();
            //取源单分录
            DynamicObject sourceEntry = null;
            if (EmptyUtil.isNoEmpty(sourceEntryId)) {
                sourceEntry = BizWriteBackHelper.getSourceEntry(sourceBill, sourceEntryId);
            }
            //取分录的结算金额标记，无分录时为空
            String settleTag = "";
            if (sourceEntry != null) {
                settleTag = sourceEntry.getString("e_settleamttag");
            }
            // Blocks when the entry has no settle tag (always the case without an entry) or has
            // NON_PL and an exchange bill already exists for the source bill; any other tag
            // passes.
            if ((EmptyUtil.isEmpty(settleTag) || SettleTagEnum.NON_PL.getValue().equals(settleTag)) && BizWriteBackHelper.isExchangeBillExisted(sourceBillId)) {
                throw new KDBizException(ResManager.loadKDString("下游已经存在外币兑换单，不允许再次生成。", "RateSwapGenExchangeBillOpValidator_0", "tmc-tm-business"));
            }
        }
    }


    @Override
    protected void doReceiveExecute(RecBillWriteBackParam param, DynamicObject sourceBill) {
        setSettleStatus(param, sourceBill);
    }

    @Override
    protected void doCancelReceiveExecute(RecBillWriteBackParam param, DynamicObject sourceBill) {
        if (EmptyUtil.isNoEmpty(sourceBill)) {
            // Cancelling always moves the status back to settling, whatever it was before, and
            // saves it through DBTxBizUpdate.
            sourceBill.set("billstatus", TcBillStatusEnum.SETTLE_ING.getValue());
            super.DBTxBizUpdate(sourceBill);
        }
    }


    /**
     * 更新结算状态
     * 全部生单完成标记设置为已结算
     */
    protected void setSettleStatus(RecBillWriteBackParam param, DynamicObject sourceBill) {
        if (EmptyUtil.isNoEmpty(sourceBill)) {
            RecBillWriteBackParam.RecBillInfo recBillInfo = param.getRecBill();
            Long recBillId = recBillInfo.getRecBillId();
            //目标单据全部已付时，结算状态修改为已结算
            if (BizWriteBackHelper.isAllTargetBillPaid(sourceBill, recBillId)) {
                sourceBill.set("billstatus", TcBillStatusEnum.SETTLE_DONE.getValue());
                this.DBTxBizUpdate(sourceBill);
            }
        }
    }


}
