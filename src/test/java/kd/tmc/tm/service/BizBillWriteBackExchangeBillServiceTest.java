/*
 * Drives BizBillWriteBackExchangeBillService with one exchange-bill request per call on top of
 * bills stored through WriteBackTestBase, and checks the refusal messages, their order and the
 * business bill status.
 */
package kd.tmc.tm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;

class BizBillWriteBackExchangeBillServiceTest extends WriteBackTestBase {
    /**
     * Expected refusal texts, compared exactly with the KDBizException message.
     */
    private static final String EXCHANGE_EXISTS = "下游已经存在外币兑换单，不允许再次生成。";
    private static final String PAYBILL_EXISTS = "下游已经存在付款单，不允许生成外币兑换单。";
    private static final String RECBILL_EXISTS = "下游已经存在收款单，不允许生成外币兑换单。";
    private static final String BUY_OVER = "买入金额不能大于上游生命周期单金额。";
    private static final String SELL_CURRENCY = "卖出币种需要和上游生命周期单保持一致。";

    /**
     * Exchange bill 301 of business bill 1, buying buyAmount in buyCurrency and selling 1 in
     * sellCurrency.
     */
    private static void call(String operate, String buyAmount, long buyCurrency, long sellCurrency) {
        // The request map holds operate, targetpk 301 and info, the exchange bill row itself,
        // whose sourcebillid 1 links it to the stored business bill.
        Map<String, Object> apply = new HashMap<>();
        apply.put("operate", operate);
        apply.put("targetpk", 301L);
        apply.put("info", row("cas_exchangebill", "id", 301L, "sourcebillid", 1L, "buyamount", dec(buyAmount),
                "sellamount", dec("1"), "buyingcurrency", currency(buyCurrency), "sellingcurrency", currency(sellCurrency)));
        new BizBillWriteBackExchangeBillService().execute(List.of(apply));
    }

    private static boolean buys(long currency) {
        try {
            // Sells the other of USD and CNY, so true means the service accepts the given currency
            // as the buy side.
            call("exchangeValidate", "1", currency, currency == USD ? CNY : USD);
            return true;
        } catch (KDBizException e) {
            return false;
        }
    }

    @Test
    void submitValidateRefusesAnotherDownstreamBillBeforeTheCaps() {
        // An existing pay bill is reported even with a buy amount of 99999, so the downstream
        // check runs before the amount caps.
        storeBizBill();
        storeTarget("cas_paybill", 101L, "C");
        assertEquals(PAYBILL_EXISTS, refusal(() -> call("submitValidate", "99999", USD, CNY)));
    }

    @Test
    void exchangeValidateChecksTheCapsOnly() {
        storeBizBill();
        storeTarget("cas_paybill", 101L, "C");
        // A stored pay bill doesn't stop exchangeValidate; only the amount over the cap is
        // refused.
        call("exchangeValidate", "1000", USD, CNY);
        assertEquals(BUY_OVER, refusal(() -> call("exchangeValidate", "99999", USD, CNY)));
    }

    @Test
    void exchangeSettlesOnceEveryOtherDownstreamBillIsDone() {
        storeBizBill();
        storeTarget("cas_exchangebill", 301L, "C");
        DynamicObject recBill = storeTarget("cas_recbill", 201L, "C");
        // With the receipt in status C the business bill stays at H; after the receipt moves to D,
        // the same call sets I.
        call("exchange", "1", USD, CNY);
        assertEquals("H", bizBillStatus());
        recBill.set("billstatus", "D");
        call("exchange", "1", USD, CNY);
        assertEquals("I", bizBillStatus());
    }

    @Test
    void cancelExchangeSetsTheBillBackToSettling() {
        storeBizBill().set("billstatus", "I");
        // Cancelling takes a settled bill, status I, back to H.
        call("cancelexchange", "1", USD, CNY);
        assertEquals("H", bizBillStatus());
    }

    @Test
    void capRoundsTheUpstreamAmountHalfUpAtTheCurrencyPrecision() {
        storeBizBill();
        // The test expects 1000.13 to fit under the rounded cap and 1000.14 to exceed it.
        call("exchangeValidate", "1000.13", USD, CNY);
        assertEquals(BUY_OVER, refusal(() -> call("exchangeValidate", "1000.14", USD, CNY)));
    }

    @Test
    void currencyMismatchIsRefusedBeforeAnyAmount() {
        storeBizBill();
        // A wrong sell currency is reported even with the oversized amount 99999.
        assertEquals(SELL_CURRENCY, refusal(() -> call("exchangeValidate", "99999", USD, USD)));
    }

    @Test
    void buySideFollowsTheSwapTheOptionTypeAndTheLegDirection() {
        DynamicObject bizBill = storeBizBill();
        DynamicObject tradeBill = bizBill.getDynamicObject("tradebill");
        // Forward: a buy direction buys USD, a sell buys CNY, and the far-leg operate bdelivery_f
        // reverses both.
        assertTrue(buys(USD));
        tradeBill.set("tradedirect", "sell");
        assertTrue(buys(CNY));
        bizBill.set("operate", "bdelivery_f");
        assertTrue(buys(USD));
        tradeBill.set("tradedirect", "buy");
        assertTrue(buys(CNY));

        // Option, still on the far leg: a bought call buys USD, a bought put CNY, and a sold call
        // CNY.
        tradeBill.set("protecttype", row(null, "id", 1002L, "number", "forexoption"));
        tradeBill.set("tradetype", "call");
        assertTrue(buys(USD));
        tradeBill.set("tradetype", "put");
        assertTrue(buys(CNY));
        tradeBill.set("tradetype", "call");
        tradeBill.set("tradedirect", "sell");
        assertTrue(buys(CNY));

        // Swap with reccurrency set to CNY, bought, on the far leg: buys CNY.
        tradeBill.set("protecttype", row(null, "id", 1001L, "number", "forexswap"));
        tradeBill.set("reccurrency", currency(CNY));
        tradeBill.set("tradedirect", "buy");
        assertTrue(buys(CNY));
    }

    @Test
    void duplicateChecksLetTheCurrentExchangeBillTaggedPayBillsAndOnePlReceiptThrough() {
        // Allowed: the current exchange bill 301, a pay bill tagged pl, and receipt 201 linked by
        // a settlepushentry row tagged pl; a second receipt 202 is refused, and once exchange bill
        // 302 is also stored the exchange duplicate is reported first.
        DynamicObject bizBill = storeRateBizBill("100", "0");
        bizBill.set("settlepushentry", entry(row(null, "id", 11L, "e_targetbilltype", "cas_recbill",
                "e_targetbillid", 201L, "e_settleamttag", "pl")));
        storeTarget("cas_exchangebill", 301L, "C");
        storeTarget("cas_paybill", 101L, "C", "settletag", "pl");
        storeTarget("cas_recbill", 201L, "C");
        call("submitValidate", "1", USD, CNY);

        storeTarget("cas_recbill", 202L, "C");
        assertEquals(RECBILL_EXISTS, refusal(() -> call("submitValidate", "1", USD, CNY)));
        storeTarget("cas_exchangebill", 302L, "C");
        assertEquals(EXCHANGE_EXISTS, refusal(() -> call("submitValidate", "1", USD, CNY)));
    }
}
