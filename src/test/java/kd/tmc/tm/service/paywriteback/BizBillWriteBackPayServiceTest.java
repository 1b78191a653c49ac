/*
 * Drives BizBillWriteBackPayService with payment 101 of business bill 1 and checks the cap on the
 * amount, the currency check, the refusal when an exchange bill exists downstream, and how paying
 * and cancelling move the bill's status. Each test stores the bill and its downstream bills, sends
 * one payment through call, and compares a refusal's message with the constants or reads the
 * status afterwards.
 */
package kd.tmc.tm.service.paywriteback;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.service.paywriteback.PayBillWriteBackParam;
import kd.tmc.tm.service.WriteBackTestBase;

class BizBillWriteBackPayServiceTest extends WriteBackTestBase {
    private static final String EXCHANGE_EXISTS = "下游已经存在外币兑换单，不允许再次生成。";
    private static final String CURRENCY = "付款单币种需要和源单保持一致。";
    private static final String OVER = "付款金额不能大于源单可付款金额。";

    /** Payment 101 of business bill 1. */
    private static void call(String operate, Long entryId, String settleTag, long currencyId, String amount) {
        PayBillWriteBackParam.PayBillInfo payBill = new PayBillWriteBackParam.PayBillInfo();
        payBill.setPayBillId(101L);
        payBill.setSourceBillId(1L);
        payBill.setSourceBillEntryId(entryId);
        payBill.setSettleTag(settleTag);
        payBill.setCurrencyId(currencyId);
        payBill.setAmount(dec(amount));
        PayBillWriteBackParam param = new PayBillWriteBackParam();
        param.setOperate(operate);
        param.setPayBill(payBill);
        new BizBillWriteBackPayService().execute(List.of(param));
    }

    @Test
    void submitValidateCapsThePaymentLeavingOutTheCurrentBillAndStatusG() {
        storeBizBill();
        storeTarget("cas_paybill", 101L, "C", "actpayamt", dec("5000"));
        storeTarget("cas_paybill", 102L, "C", "actpayamt", dec("100"));
        storeTarget("cas_paybill", 103L, "G", "actpayamt", dec("900"));
        // The cap is 7100 less the 100 of bill 102, which is 7000: payment 101 itself (5000) and
        // bill 103 in status G are left out.
        call("submitValidate", null, null, CNY, "7000");
        assertEquals(OVER, refusal(() -> call("submitValidate", null, null, CNY, "7000.01")));
        // The bill's pay currency is CNY, so a USD payment is refused.
        assertEquals(CURRENCY, refusal(() -> call("submitValidate", null, null, USD, "1")));
    }

    @Test
    void missingBusinessBillIsRefused() {
        assertEquals("付款单的源单（tm_businessbill）不存在。", refusal(() -> call("saveValidate", null, null, CNY, "1")));
    }

    @Test
    void storedSettleTagChoosesTheEntryElseTheCompatibleCaseSkipsTheChecks() {
        storeRateBizBill("-200", "-5000");
        DynamicObject payBill = storeTarget("cas_paybill", 101L, "C", "settletag", "pl");
        // The call passes no tag, so the stored tag pl of payment 101 picks the pl leg, and the
        // test expects a cap of 200 for a plamt of -200.
        call("submitValidate", null, null, CNY, "200");
        assertEquals(OVER, refusal(() -> call("submitValidate", null, null, CNY, "200.01")));
        payBill.set("settletag", "");
        // With an empty stored tag, neither the currency nor the amount is checked.
        call("submitValidate", null, null, USD, "99999");
    }

    @Test
    void exchangeBillRefusesAnUntaggedPayment() {
        storeBizBill();
        storeTarget("cas_exchangebill", 301L, "C");
        assertEquals(EXCHANGE_EXISTS, refusal(() -> call("submitValidate", null, null, CNY, "1")));
        // Passing the tag pl lets the payment through despite exchange bill 301.
        call("submitValidate", null, "pl", CNY, "1");
    }

    @Test
    void pushEntryGivesTheCapOfItsPaymentsOnly() {
        storeBizBill().set("settlepushentry", entry(
                row(null, "id", 11L, "e_targetbilltype", "cas_recbill", "e_settleamttag", "pl", "e_pushamount", dec("400"), "e_pushcurrency", currency(USD)),
                row(null, "id", 12L, "e_targetbilltype", "cas_paybill", "e_settleamttag", "pl", "e_pushamount", dec("500"), "e_pushcurrency", currency(USD))));
        storeTarget("cas_paybill", 102L, "C", "sourceentryid", 12L, "actpayamt", dec("100"));
        storeTarget("cas_paybill", 103L, "C", "sourceentryid", 13L, "actpayamt", dec("900"));
        // Entry 12 pushes 500 to payments, and bill 102 under it used 100; bill 103 of entry 13
        // does not count, so the cap is 400.
        call("submitValidate", 12L, null, USD, "400");
        assertEquals(OVER, refusal(() -> call("submitValidate", 12L, null, USD, "400.01")));
        // Entry 11 pushes to receipts, so no amount is left for a payment under it.
        assertEquals(OVER, refusal(() -> call("submitValidate", 11L, null, USD, "0.01")));
    }

    @Test
    void paySettlesOnceEveryOtherDownstreamBillIsDone() {
        storeBizBill();
        storeTarget("cas_paybill", 101L, "C");
        storeTarget("cas_exchangebill", 301L, "F");
        DynamicObject recBill = storeTarget("cas_recbill", 201L, "C");
        // Exchange bill 301 at F counts as done but receipt 201 at C does not, so the bill stays
        // at H.
        call("pay", null, null, CNY, "7100");
        assertEquals("H", bizBillStatus());
        recBill.set("billstatus", "D");
        // With receipt 201 at D, both other downstream bills are done and paying moves the bill to
        // I.
        call("pay", null, null, CNY, "7100");
        assertEquals("I", bizBillStatus());
    }

    @Test
    void cancelPaySetsTheBillBackToSettling() {
        storeBizBill().set("billstatus", "I");
        call("cancelpay", null, null, CNY, "7100");
        assertEquals("H", bizBillStatus());
    }
}
