/*
 * Loads the upstream tm_businessbill for an exchange bill (cas_exchangebill) and, depending on the
 * "operate" value, either validates the exchange bill against it or updates its status.
 * getSourBill runs first for every call, and its result is the shared state passed to each branch.
 * Save and submit run repeatValidate and then amountValidate; exchangeValidate runs amountValidate
 * only. exchange sets the business bill to settle-done once all its target bills are paid, and
 * cancelexchange sets it back to settling. Both status changes are saved through saveSourBill in a
 * separate transaction.
 */
package kd.tmc.tm.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.OptionsTradeTypeEnum;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.enums.TradeDirectionEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.common.bizbill.settlemodel.SettleBillType;
import kd.tmc.tm.common.enums.SettleTagEnum;
import kd.tmc.tm.service.helper.BizWriteBackHelper;

/**
 * <p>Description: 外币兑换生命周期处理反写资金交易结算生命周期的服务
 */
public class BizBillWriteBackExchangeBillService {
    private final static Log logger = LogFactory.getLog(BizBillWriteBackExchangeBillService.class);

    /**
     * Property list joined with commas and passed to loadSingle in getSourBill, so fields read
     * from sourBill in this class, such as bizamt1, bizamt2, operate and the settlepushentry rows,
     * come from this list; a new field read from the business bill must be added here.
     */
    private static final String[] BIZ_BILL_PROPS = {
            "id",                        //主键
            "billstatus",                //单据状态
            "tradebill",                 //交易单
            "operate",                   //操作
            "bizamt1",                 //名义本金
            "bizamt2",                 //名义本金2
            "plamt",                     //赔付金额
            "recbillno",                 //关联收款单号
            "paybillno",                 //关联付款单号
            "exchangebillno",            //关联外币兑换单号
            "exratecalmtd",              //汇率计算方式
            "settlepushentry.id",
            "settlepushentry.e_targetbilltype",
            "settlepushentry.e_targetbillid",
            "settlepushentry.e_settleamttag"
    };

    /**
     * 执行入口
     * @param param 参数
     */
    public void execute(Object param) {
        // The unchecked cast expects a list of maps, and only the first map is used. An empty list
        // fails on get(0), and a missing "operate" key fails on toString.
        List<Map<String, Object>> disposeData = (List<Map<String, Object>>) param;
        Map<String, Object> applyMap = disposeData.get(0);
        String operate = applyMap.get("operate").toString();
        // The business bill is loaded before the switch, so even an unrecognised operate value
        // pays for this lookup.
        DynamicObject sourBill = getSourBill(applyMap);
        switch (operate){
            case "saveValidate":
            case "submitValidate":
                // Save and submit run the duplicate check before the amount check, so a second
                // downstream bill is reported before any amount error.
                logger.info("外币兑换单“" + operate + "“操作调用”金融交易生命周期处理“反写服务 start");
                // 重复校验
                repeatValidate(applyMap, sourBill);
                // 额度校验
                amountValidate(applyMap, sourBill);
                logger.info("外币兑换单“" + operate + "“操作调用”金融交易生命周期处理“反写服务 end");
                break;
            case "exchangeValidate":
                logger.info("外币兑换单“exchangeValidate“操作调用”金融交易生命周期处理“反写服务 start");
                // 额度校验
                amountValidate(applyMap, sourBill);
                logger.info("外币兑换单“exchangeValidate“操作调用”金融交易生命周期处理“反写服务 end");
                break;
            case "exchange":
                logger.info("外币兑换单“exchange“操作调用”金融交易生命周期处理“反写服务 start");
                // 下游单据都已付时，业务单更新为已结算
                exchange(applyMap, sourBill);
                logger.info("外币兑换单“exchange“操作调用”金融交易生命周期处理“反写服务 end");
                break;
            case "cancelexchange":
                logger.info("外币兑换单“cancelexchange“操作调用”金融交易生命周期处理“反写服务 start");
                // 业务单更新为结算中
                cancelExchange(applyMap, sourBill);
                logger.info("外币兑换单“cancelexchange“操作调用”金融交易生命周期处理“反写服务 end");
                break;
            default:
                break;
        }
    }

    /**
     * 收/付/外币兑换只能有一个下游单据
     * @param applyMap
     */
    private void repeatValidate(Map<String, Object> applyMap, DynamicObject sourBill) {
        // info is the exchange bill being saved; without it the duplicate check is skipped
        // entirely.
        DynamicObject info = (DynamicObject) applyMap.get("info");
        if (info == null) return;
        Long sourceBillId = info.getLong("sourcebillid");
        Long targetId = info.getLong("id");
        // 1、反找业务单生成的收/付款单/外币兑换单
        Set<String> includeSet = new HashSet<>(5);
        includeSet.add("cas_paybill");
        includeSet.add("cas_recbill");
        includeSet.add("cas_exchangebill");
        List<Long> bizBillIds = new ArrayList<>(1);
        bizBillIds.add(sourceBillId);
        // The result is keyed by business-bill id, then by target entity name, with the set of
        // target bill ids as the value; only the three entity names in includeSet are looked up.
        Map<Long, Map<String, Set<Long>>> botpMap = TmcBotpHelper.getDirtTargetBillIdMap("tm_businessbill", bizBillIds, null, includeSet);
        if (EmptyUtil.isNoEmpty(botpMap) && EmptyUtil.isNoEmpty(botpMap.get(sourceBillId))) {
            // Each of the following checks throws KDBizException on failure, so the first failing
            // check stops the rest. Two of them remove ids from the sets inside targetMap.
            Map<String, Set<Long>> targetMap = botpMap.get(sourceBillId);

            // 2、除当前单据外不允许再有外币兑换单
            checkRepeatWithExchangeBill(targetMap, targetId);
            // 3、下游付款单校验
            checkRepeatWithPaybill(targetMap);
            // 4、下游收款单校验
            checkRepeatWithRecBill(targetMap, sourBill);
        }
    }

    /**
     * A receipt downstream is tolerated only in one case: exactly one receipt exists,
     * mayPushTwoBills is true, and that receipt is recorded in settlepushentry as a PL receipt.
     * Two or more receipts always fail. With exactly one receipt and mayPushTwoBills true but no
     * settlepushentry rows, isRepeat stays false and no error is raised.
     */
    private void checkRepeatWithRecBill(Map<String, Set<Long>> targetMap, DynamicObject sourBill) {
        boolean isRepeat = false;
        if (targetMap.containsKey("cas_recbill")) {
            // 已经生成收款单
            Set<Long> recbillIds = targetMap.get("cas_recbill");
            if (recbillIds.size() > 1) {
                isRepeat = true;
            }
            if (recbillIds.size() == 1) {
                Long recbillid = recbillIds.iterator().next();
                if (BizWriteBackHelper.mayPushTwoBills(sourBill)) {
                    // 收款单不关联一笔PL类收款单，报错
                    DynamicObjectCollection entries = sourBill.getDynamicObjectCollection("settlepushentry");
                    if (EmptyUtil.isNoEmpty(entries)) {
                        // Looks for a push row whose target type is RECBILL, whose settle tag
                        // equals PL and whose target id equals the single receipt id; the id
                        // comparison unboxes the Long into a primitive comparison.
                        Optional<DynamicObject> opt = entries.stream().filter(e ->
                                SettleBillType.RECBILL.getValue().equals(e.getString("e_targetbilltype"))
                                        && e.getString("e_settleamttag").equals(SettleTagEnum.PL.getValue())
                                        && e.getLong("e_targetbillid") == recbillid).findFirst();

                        if (!opt.isPresent()) {
                            isRepeat = true;
                        }
                    }
                } else {
                    isRepeat = true;
                }
            }
        }

        if (isRepeat) {
            throw new KDBizException(ResManager.loadKDString("下游已经存在收款单，不允许生成外币兑换单。", "BizBillWriteBackExchangeBillService_7", "tmc-tm-mservice"));
        }
    }

    /**
     * Pay bills whose settletag is filled and not NON_PL are removed from the set; any pay bill
     * left (tag empty or NON_PL) causes the error. Example: ids {1, 2}, where bill 1 is tagged PL
     * and bill 2 has no tag, leaves {2}, so the check throws.
     */
    private void checkRepeatWithPaybill(Map<String, Set<Long>> targetMap) {
        if (targetMap.containsKey("cas_paybill")) {
            // 业务单已经关联付款单
            Set<Long> payBillIds = targetMap.get("cas_paybill");
            QFilter qFilter = new QFilter("id", "in", payBillIds);
            DynamicObjectCollection paybillDbs = QueryServiceHelper.query("cas_paybill", "id,settletag", qFilter.toArray());

            for (DynamicObject paybill : paybillDbs) {
                String settleTag = paybill.getString("settletag");
                if (!EmptyUtil.isEmpty(settleTag) && !SettleTagEnum.NON_PL.getValue().equals(settleTag)) {
                    // 结算标记不为空且不是非PL的付款单不报错
                    long payId = paybill.getLong("id");
                    // Removing from payBillIds edits the set held in targetMap, not a copy.
                    payBillIds.remove(payId);
                }
            }

            if (EmptyUtil.isNoEmpty(payBillIds)) {
                // 业务单已经关联付款单
                throw new KDBizException(ResManager.loadKDString("下游已经存在付款单，不允许生成外币兑换单。", "BizBillWriteBackExchangeBillService_4", "tmc-tm-mservice"));
            }
        }
    }

    /**
     * The current exchange bill is removed from the set, so re-saving the same bill passes. Any
     * other exchange bill id left in the set fails. When there is no cas_exchangebill key, the set
     * stays null and the check passes.
     */
    private static void checkRepeatWithExchangeBill(Map<String, Set<Long>> targetMap, Long excludeId) {
        Set<Long> exchangebills = null;
        if (targetMap.containsKey("cas_exchangebill")) {
            // 排除当前外币兑换单
            exchangebills = targetMap.get("cas_exchangebill");
            exchangebills.remove(excludeId);
        }
        if (EmptyUtil.isNoEmpty(exchangebills)) {
            // 业务单已经关联其他外币兑换单
            throw new KDBizException(ResManager.loadKDString("下游已经存在外币兑换单，不允许再次生成。", "BizBillWriteBackExchangeBillService_3", "tmc-tm-mservice"));
        }
    }

    private void amountValidate(Map<String, Object> applyMap, DynamicObject sourBill) {
        logger.info("外币兑换单防超额校验 start");
        BigDecimal exchangeBuyAmount;
        BigDecimal exchangeSellAmount;
        // Amounts come from info when info has a buyamount; otherwise they come from the buyamount
        // and sellamount keys of the map itself. Either way, both must be non-empty or the next
        // check throws.
        if (applyMap.get("info") != null && EmptyUtil.isNoEmpty(((DynamicObject) applyMap.get("info")).get("buyamount"))) {
            exchangeBuyAmount = ((DynamicObject) applyMap.get("info")).getBigDecimal("buyamount");
            exchangeSellAmount = ((DynamicObject) applyMap.get("info")).getBigDecimal("sellamount");
        } else {
            exchangeBuyAmount = (BigDecimal) applyMap.get("buyamount");
            exchangeSellAmount = (BigDecimal) applyMap.get("sellamount");
        }

        if (EmptyUtil.isAnyoneEmpty(exchangeBuyAmount, exchangeSellAmount) ) {
            // 外币兑换单反写生命周期操作单时，未传入外币兑换单的买入金额和卖出金额。
            throw new KDBizException(ResManager.loadKDString("外币兑换单反写生命周期操作单时，未传入外币兑换单的买入金额和卖出金额。", "BizBillWriteBackExchangeBillService_0", "tmc-tm-mservice"));
        }

        logger.info("exchangeBuyAmount={}, exchangeSellAmount={}", exchangeBuyAmount, exchangeSellAmount);

        // 交易单
        DynamicObject tradeBill = sourBill.getDynamicObject("tradebill");
        // The protect type id of the trade bill decides which business-bill amount and which
        // trade-bill currency count as the buy side and which as the sell side.
        DynamicObject protectType = tradeBill.getDynamicObject("protecttype");
        String protectId = protectType.getString("id");
        BigDecimal buyAmount;
        BigDecimal sellAmount;
        DynamicObject buyCurrency;
        DynamicObject sellCurrency;
        // For SWAP, the buy side is always bizamt2 in reccurrency and the sell side is bizamt1 in
        // currency, whatever the trade direction.
        if (ProductTypeEnum.SWAP.getId().equals(protectId)) {
            // 换汇
            buyAmount = sourBill.getBigDecimal("bizamt2");
            sellAmount = sourBill.getBigDecimal("bizamt1");
            buyCurrency = tradeBill.getDynamicObject("reccurrency");
            sellCurrency = tradeBill.getDynamicObject("currency");
        } else {
            String op = sourBill.getString("operate");
            boolean flag = true;
            String tradeType = tradeBill.getString("tradetype");
            String dir = tradeBill.getString("tradedirect");
            // 外汇期权 call-sell、put-buy，或其他产品操作不含"_f"且卖出、含"_f"且买入时，
            // 买入为 bizamt2/sellcurrency，卖出为 bizamt1/currency；否则相反
            if (ProductTypeEnum.FOREXOPTION.getId().equals(protectId)) {
                // For a forex option, call-sell and put-buy swap the sides; every other
                // type/direction pair keeps buy = bizamt1 in currency.
                if((OptionsTradeTypeEnum.call.getValue().equals(tradeType) && TradeDirectionEnum.sell.getValue().equals(dir))
                        ||(OptionsTradeTypeEnum.put.getValue().equals(tradeType) && TradeDirectionEnum.buy.getValue().equals(dir))) {
                    flag = false;
                }
            }
            else if ((op.indexOf("_f") < 0 && "sell".equals(dir)) || (op.indexOf("_f") > 0 && "buy".equals(dir))) {
                flag = false;
            }
            if (flag) {
                buyAmount = sourBill.getBigDecimal("bizamt1");
                sellAmount = sourBill.getBigDecimal("bizamt2");
                buyCurrency = tradeBill.getDynamicObject("currency");
                sellCurrency = tradeBill.getDynamicObject("sellcurrency");
            }
            else {
                buyAmount = sourBill.getBigDecimal("bizamt2");
                sellAmount = sourBill.getBigDecimal("bizamt1");
                buyCurrency = tradeBill.getDynamicObject("sellcurrency");
                sellCurrency = tradeBill.getDynamicObject("currency");
            }
        }

        // 外币兑换单的买入币种和卖出币种
        DynamicObject buyingCurrency = ((DynamicObject) applyMap.get("info")).getDynamicObject("buyingcurrency");
        // Currencies are always read from info, so this step needs info even when the amounts were
        // taken from the map keys.
        DynamicObject sellingCurrency = ((DynamicObject) applyMap.get("info")).getDynamicObject("sellingcurrency");
        // Currency ids are compared as primitive longs; a mismatch on either side throws before
        // any amount is compared.
        if (buyCurrency.getLong("id") != buyingCurrency.getLong("id")) {
            // 买入币种需要和上游生命周期单保持一致。
            throw new KDBizException(ResManager.loadKDString("买入币种需要和上游生命周期单保持一致。", "BizBillWriteBackExchangeBillService_5", "tmc-tm-mservice"));
        }
        if (sellCurrency.getLong("id") != sellingCurrency.getLong("id")) {
            // 卖出币种需要和上游生命周期单保持一致。
            throw new KDBizException(ResManager.loadKDString("卖出币种需要和上游生命周期单保持一致。", "BizBillWriteBackExchangeBillService_6", "tmc-tm-mservice"));
        }

        // 防超额，对买入和卖出金额按币种的金额精度四舍五入 RoundingMode.HALF_UP
        int buyAmtPrecision = buyCurrency.getInt("amtprecision");
        // Rounding to the currency precision sets the cap. Example: bizamt 100.125 at precision 2
        // becomes 100.13, so an exchange amount of 100.13 passes and 100.14 fails.
        buyAmount = buyAmount.setScale(buyAmtPrecision, RoundingMode.HALF_UP);
        int sellAmtPrecision = sellCurrency.getInt("amtprecision");
        sellAmount = sellAmount.setScale(sellAmtPrecision, RoundingMode.HALF_UP);

        logger.info("buyAmount={}, sellAmount={}", buyAmount, sellAmount);

        // Only a strictly larger amount fails; an equal amount is accepted.
        if (exchangeBuyAmount.compareTo(buyAmount) > 0) {
            // 买入金额不能大于上游生命周期单金额。
            throw new KDBizException(ResManager.loadKDString("买入金额不能大于上游生命周期单金额。", "BizBillWriteBackExchangeBillService_1", "tmc-tm-mservice"));
        }

        if (exchangeSellAmount.compareTo(sellAmount) > 0) {
            // 卖出金额不能大于上游生命周期单金额。
            throw new KDBizException(ResManager.loadKDString("卖出金额不能大于上游生命周期单金额。", "BizBillWriteBackExchangeBillService_2", "tmc-tm-mservice"));
        }

        logger.info("外币兑换单防超额校验 end");
    }

    /**
     * Does nothing when no business bill was found. The exchange bill id comes from "targetpk", or
     * from info's id when targetpk is empty, and is passed to isAllTargetBillPaid along with the
     * business bill.
     */
    private void exchange(Map<String, Object> applyMap, DynamicObject sourBill) {
        Long targetpk = 0L;
        if (EmptyUtil.isNoEmpty(sourBill)) {
            targetpk = (Long) applyMap.get("targetpk");
            if (EmptyUtil.isEmpty(targetpk) && applyMap.get("info") != null) {
                targetpk = ((DynamicObject) applyMap.get("info")).getLong("id");
            }
            // 如果下游单据都已付，则更新业务单结算状态为已结算
            if (BizWriteBackHelper.isAllTargetBillPaid(sourBill, targetpk)) {
                // The status is set on the loaded object and then saved; when the paid check
                // fails, nothing is written.
                sourBill.set("billstatus", TcBillStatusEnum.SETTLE_DONE.getValue());
                saveSourBill(sourBill);
            }
        }
    }

    /**
     * Sets the status back to settling unconditionally, with no check on the target bills,
     * whenever the business bill exists.
     */
    private void cancelExchange(Map<String, Object> applyMap, DynamicObject sourBill) {
        if (EmptyUtil.isNoEmpty(sourBill)) {
            // 结算状态更新为结算中
            sourBill.set("billstatus", TcBillStatusEnum.SETTLE_ING.getValue());
            saveSourBill(sourBill);
        }
    }

    private DynamicObject getSourBill(Map<String, Object> applyMap) {
        // 优先取兑换单上的源单id，否则通过BOTP关联关系查找上游业务单
        Long sourId = null;
        // The source id is taken from info's sourcebillid when present; otherwise it is resolved
        // through the BOTP link from the exchange bill in "targetpk" to tm_businessbill.
        if (applyMap.get("info") != null && ((DynamicObject) applyMap.get("info")).get("sourcebillid") != null) {
            sourId = ((DynamicObject) applyMap.get("info")).getLong("sourcebillid");
            logger.info("applyMap.info.sourceBillId={}", sourId);
        }

        if (EmptyUtil.isEmpty(sourId)) {
            Long targetpk = (Long) applyMap.get("targetpk");
            Long[] sourceBillIds = TmcBotpHelper.getSourceBillIds("cas_exchangebill", targetpk, "tm_businessbill");
            // When no source is found, sourId becomes 0L rather than null, and the first source id
            // is used when there are several.
            sourId = EmptyUtil.isNoEmpty(sourceBillIds) ? sourceBillIds[0] : 0L;
            logger.info("通过BOTP关联关系获取sourceBillId，exChangeBillId={}，sourceBillId={}", targetpk, sourId);
        }

        QFilter qFilter = new QFilter("id", "=", sourId);
        return TmcDataServiceHelper.loadSingle("tm_businessbill", String.join(",", BIZ_BILL_PROPS), qFilter.toArray());
    }

    private void saveSourBill(DynamicObject sourBill) {
        // requiresNew saves the business bill in its own transaction, separate from the caller's.
        // Any Throwable marks that transaction for rollback and is rethrown, and
        // try-with-resources closes the handle in both cases.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                SaveServiceHelper.save(new DynamicObject[]{sourBill});
            } catch (Throwable e) {
                txHandle.markRollback();
                throw e;
            }
        }
    }
}
