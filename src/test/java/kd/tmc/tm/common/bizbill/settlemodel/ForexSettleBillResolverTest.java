/*
 * Checks ForexSettleBillResolver through the factory entry for the forward trade entity, using the
 * rate-method bill built by WriteBackTestBase.
 */
package kd.tmc.tm.common.bizbill.settlemodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.tm.common.enums.SettleTagEnum;
import kd.tmc.tm.service.WriteBackTestBase;

class ForexSettleBillResolverTest extends WriteBackTestBase {

    private static List<SettleBillEntry> resolve(DynamicObject bizBill, SettleBillType type) {
        // The forward entity is registered by the factory constructor, so the Optional is present.
        ISettleBillResolver resolver = SettleResolverFactory.defaultFactory().createResolver("tm_forex_forward").get();
        return resolver.resolve(new SettleParam(bizBill, type)).getBillInfoByType(type);
    }

    @Test
    void rateMethodSettlesTheDifferenceByItsSign() {
        DynamicObject bizBill = storeRateBizBill("-200", "5000");
        List<SettleBillEntry> payments = resolve(bizBill, SettleBillType.PAYBILL);
        assertEquals(1, payments.size());
        assertEquals(SettleTagEnum.PL, payments.get(0).getSettleTag());
        assertEquals(CNY, payments.get(0).getCurrencyId());
        // The sign is kept: the negative amount comes back as is, not as its absolute value.
        assertEquals(dec("-200"), payments.get(0).getAmount());
        List<SettleBillEntry> receipts = resolve(bizBill, SettleBillType.RECBILL);
        assertEquals(1, receipts.size());
        assertEquals(SettleTagEnum.NON_PL, receipts.get(0).getSettleTag());
        assertEquals(USD, receipts.get(0).getCurrencyId());
        bizBill.set("plamt", BigDecimal.ZERO);
        assertTrue(resolve(bizBill, SettleBillType.PAYBILL).isEmpty());
    }
}
