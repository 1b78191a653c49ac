/*
 * Writes receipt bill events back onto a tm_rateswap lifecycle bill. The bill is loaded by id with
 * a fixed field set. Currency comes from its currency field and the receivable amount from
 * initexamount, with no entry lookup. Before the base receipt bill check, generation is refused
 * when the link data already shows a cas_exchangebill directly downstream of the swap.
 */
package kd.tmc.tm.service.recwriteback;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.recwriteback.AbstractRecBillWriteBackService;
import kd.tmc.fbp.service.recwriteback.RecBillWriteBackParam;

public class RateSwapRecbillWriteBackService extends AbstractRecBillWriteBackService {

    @Override
    protected DynamicObject getSourceBill(RecBillWriteBackParam param) {
        Long sourceBillId = param.getRecBill().getSourceBillId();
        // Only these fields are loaded, so the currency and amount hooks below depend on currency
        // and initexamount being in the list.
        return TmcDataServiceHelper.loadSingle(sourceBillId, "tm_rateswap", "id,billno,initexamount,currency,billstatus,rateswaptype,isbuysettle");
    }

    protected Long getSourceBillCurrencyId(RecBillWriteBackParam param, DynamicObject sourceBill) {
        DynamicObject reccurrency = sourceBill.getDynamicObject("currency");
        return reccurrency.getLong("id");
    }

    @Override
    protected BigDecimal getSourceBillRecAmount(RecBillWriteBackParam param, DynamicObject sourceBill) {
        return sourceBill.getBigDecimal("initexamount");
    }

    @Override
    protected void checkRecBill(RecBillWriteBackParam param, DynamicObject sourceBill) {
        // The exchange bill check runs first, so the base check is never reached when an exchange
        // bill is already linked.
        validateRepeatedPushExchangeBill(sourceBill.getLong("id"));
        super.checkRecBill(param, sourceBill);
    }

    /**
     * 先判断下游关联关系中是否存在上游为当前单据的外币兑换单
     */
    private void validateRepeatedPushExchangeBill(Long sourceBillId) {
        // The lookup covers one source id and only the cas_exchangebill target type; the result is
        // keyed by source bill id.
        Set<String> includeSet = new HashSet<>(2);
        includeSet.add("cas_exchangebill");
        List<Long> srcBillIds = new ArrayList<>(1);
        srcBillIds.add(sourceBillId);
        Map<Long, Map<String, Set<Long>>> botpMap = TmcBotpHelper.getDirtTargetBillIdMap("tm_rateswap", srcBillIds, null, includeSet);
        // Both the whole map and this bill's entry must be non-empty; any linked exchange bill
        // raises the exception and stops the receipt bill.
        if (EmptyUtil.isNoEmpty(botpMap)) {
            if (EmptyUtil.isNoEmpty(botpMap.get(sourceBillId))) {
                throw new KDBizException(ResManager.loadKDString("交易生命周期单的下游已经存在外币兑换单，不允许生成收款单。", "RateSwapRecbillWriteBackService_0", "tmc-tm-mservice"));
            }
        }
    }
}
