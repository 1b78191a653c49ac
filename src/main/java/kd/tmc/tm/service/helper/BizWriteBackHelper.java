/*
 * Supports write-back from downstream settlement bills to a treasury business bill
 * ("tm_businessbill"). It names the properties the business bill must be loaded with and finds
 * push entries by id. It resolves settlement entries through a resolver chosen by product type,
 * and reads BOTP links to tell whether an exchange bill exists or whether every downstream
 * exchange, receipt and payment bill is finished. All methods are static and hold no state. They
 * depend on the bill carrying the fields listed in BIZ_BILL_PROPS, such as operate, exratecalmtd,
 * tradebill.deliveryway, protecttype and the settlepushentry columns.
 */
package kd.tmc.tm.service.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.common.bizbill.settlemodel.ISettleBillResolver;
import kd.tmc.tm.common.bizbill.settlemodel.SettleBillEntry;
import kd.tmc.tm.common.bizbill.settlemodel.SettleBillGroup;
import kd.tmc.tm.common.bizbill.settlemodel.SettleBillType;
import kd.tmc.tm.common.bizbill.settlemodel.SettleParam;
import kd.tmc.tm.common.bizbill.settlemodel.SettleResolverFactory;
import kd.tmc.tm.common.enums.BizOperateEnum;
import kd.tmc.tm.common.enums.DeliveryWayEnum;
import kd.tmc.tm.common.enums.ExRateCalMethodEnum;

public class BizWriteBackHelper {

    /**
     * Callers join this list with commas to load a business bill, so every property the methods
     * below read must appear here for the loaded bill to carry it.
     */
    private static final String[] BIZ_BILL_PROPS = {"org", "protecttype", "operate", "cashflow_pay", "cashflow_rec",
            "tradebill", "plamt", "settleamount", "bizamt2", "bizamt1", "plcurrency", "settlecurrency",
            "paycurrency", "reccurrency", "billno", "billstatus", "exchangebillno", "exratecalmtd",
            "recbillno", "paybillno",
            "tradebill.currency", "tradebill.sellcurrency", "tradebill.deliveryway", "tradebill.rateswaptype",
            "tradebill.tradedirect", "tradebill.tradetype",
            "settlepushentry.id", "settlepushentry.e_targetbilltype", "settlepushentry.e_targetbillid",
            "settlepushentry.e_settleamttag", "settlepushentry.e_amtprop", "settlepushentry.e_currencyprop", "settlepushentry.e_pushamount",
            "settlepushentry.e_pushcurrency",};

    /**
     * Returns the shared array itself, not a copy, so a caller that writes into it changes the
     * field list for every later load.
     */
    public static String[] getBizBillProps() {
        return BIZ_BILL_PROPS;
    }

    /**
     * Returns true only when the rate calculation method is the rate method and the operation is
     * one of three cases: isBdelivery on a deliverable trade, or isBdelivery_n or isBdelivery_f
     * whatever the delivery way. Callers treat true as meaning two settlement bills may be pushed.
     * For example, isBdelivery_n with the rate method returns true, while isBdelivery on a
     * non-deliverable trade returns false.
     */
    public static boolean mayPushTwoBills(DynamicObject bizBill) {
        String operate = bizBill.getString("operate");
        DynamicObject tradeBill = bizBill.getDynamicObject("tradebill");
        String deliveryWay = tradeBill.getString("deliveryway");
        boolean isDeliverable = DeliveryWayEnum.isDeliverable(deliveryWay);

        if ((BizOperateEnum.isBdelivery(operate) && isDeliverable)
                || BizOperateEnum.isBdelivery_n(operate)
                || BizOperateEnum.isBdelivery_f(operate)) {
            if (ExRateCalMethodEnum.isRate(bizBill.getString("exratecalmtd"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取源单分录
     */
    public static DynamicObject getSourceEntry(DynamicObject sourceBill, Long entryId) {
        DynamicObjectCollection settleentry = sourceBill.getDynamicObjectCollection("settlepushentry");
        Optional<DynamicObject> opt = settleentry.stream().filter(e -> e.getLong("id") == entryId).findFirst();
        if (opt.isPresent()) {
            return opt.get();
        }
        return null;
    }

    /**
     * Maps the product type number to an entity through ProductTypeEnum and asks the default
     * factory for that entity's resolver. It then resolves a SettleParam for the requested bill
     * type and returns the first entry of that type. Returns null when no resolver exists or the
     * resolver yields no entries of that type.
     */
    public static SettleBillEntry getSettleBillEntry(DynamicObject bizBill, SettleBillType settleBillType) {
        DynamicObject productType = bizBill.getDynamicObject("protecttype");
        String entityType = ProductTypeEnum.getEnumByValue(productType.getString("number")).getEntity();
        Optional<ISettleBillResolver> optional = SettleResolverFactory.defaultFactory().createResolver(entityType);
        if (optional.isPresent()) {
            ISettleBillResolver resolver = optional.get();
            SettleBillGroup settleBillGroup = resolver.resolve(new SettleParam(bizBill, settleBillType));
            List<SettleBillEntry> billEntries = settleBillGroup.getBillInfoByType(settleBillType);
            if (EmptyUtil.isNoEmpty(billEntries)) {
                return billEntries.get(0);
            }
        }
        return null;
    }

    /**
     * Same resolution as getSettleBillEntry but returns every entry of the type. Returns null only
     * when no resolver exists for the entity; otherwise it returns whatever list the group gives.
     */
    public static List<SettleBillEntry> getSettleBillEntries(DynamicObject bizBill, SettleBillType settleBillType) {
        DynamicObject productType = bizBill.getDynamicObject("protecttype");
        String entityType = ProductTypeEnum.getEnumByValue(productType.getString("number")).getEntity();
        Optional<ISettleBillResolver> optional = SettleResolverFactory.defaultFactory().createResolver(entityType);
        if (optional.isPresent()) {
            ISettleBillResolver resolver = optional.get();
            SettleBillGroup settleBillGroup = resolver.resolve(new SettleParam(bizBill, settleBillType));
            return settleBillGroup.getBillInfoByType(settleBillType);
        }
        return null;
    }

    /**
     * 是否存在下游外币兑换单
     */
    public static boolean isExchangeBillExisted(Long sourceBillId) {
        Set<String> includeSet = new HashSet<>(2);
        includeSet.add("cas_exchangebill");
        List<Long> bizBillIds = new ArrayList<>(1);
        bizBillIds.add(sourceBillId);
        Map<Long, Map<String, Set<Long>>> botpMap = TmcBotpHelper.getDirtTargetBillIdMap("tm_businessbill",
                bizBillIds, null, includeSet);
        if (EmptyUtil.isNoEmpty(botpMap) && EmptyUtil.isNoEmpty(botpMap.get(sourceBillId))) {
            return true;
        }
        return false;
    }
    /**
     * 判断业务单下游的外币兑换单、收款单、付款单（排除excludeTargetId）是否已全部完成
     */
    public static boolean isAllTargetBillPaid(DynamicObject bizBill, Long excludeTargetId) {
        Set<String> includeSet = new HashSet<>(5);
        includeSet.add("cas_exchangebill");
        includeSet.add("cas_recbill");
        includeSet.add("cas_paybill");
        List<Long> bizBillIds = new ArrayList<>(1);
        Long sourceBillId = bizBill.getLong("id");
        bizBillIds.add(sourceBillId);
        Map<Long, Map<String, Set<Long>>> botpMap = TmcBotpHelper.getDirtTargetBillIdMap("tm_businessbill",
                bizBillIds, null, includeSet);
        if (EmptyUtil.isNoEmpty(botpMap) && EmptyUtil.isNoEmpty(botpMap.get(sourceBillId))) {
            Map<String, Set<Long>> targetMap = botpMap.get(sourceBillId);
            for (Map.Entry<String, Set<Long>> targetEntry : targetMap.entrySet()) {
                String targetType = targetEntry.getKey();
                Set<Long> targetIds = targetEntry.getValue();
                if (isExistTargetBillNotPaid(targetType, targetIds, excludeTargetId)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 是否有下游单据未支付收款
     */
    private static boolean isExistTargetBillNotPaid(String targetBillType, Set<Long> targetIds, Long excludeId) {
        String statusExchanged = "F";
        String statusPaid = "D";
        String paidStatus = "cas_exchangebill".equals(targetBillType) ? statusExchanged : statusPaid;
        // Removes the id from the set held in the caller's BOTP map; that map is local to
        // isAllTargetBillPaid.
        targetIds.remove(excludeId);
        if (EmptyUtil.isNoEmpty(targetIds)) {
            QFilter payFilter = new QFilter("billstatus", "!=", paidStatus);
            payFilter.and("id", "in", targetIds);
            return TmcDataServiceHelper.exists(targetBillType, payFilter.toArray());
        }
        return false;
    }

}
