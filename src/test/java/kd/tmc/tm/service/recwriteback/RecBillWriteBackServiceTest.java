/*
 * Drives BizBillWriteBackRecService with receipt 201 of business bill 1, and
 * RateSwapRecbillWriteBackService with receipts of rate swap 9. It checks the receipt caps, the
 * currency checks, the refusals when an exchange bill exists downstream, and how receiving and
 * cancelling move the business bill's status. Refusals are matched by message against the
 * constants, so a changed wording fails the tests.
 */
package kd.tmc.tm.service.recwriteback;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.service.recwriteback.RecBillWriteBackParam;
import kd.tmc.tm.service.WriteBackTestBase;

class RecBillWriteBackServiceTest extends WriteBackTestBase {
    private static final String EXCHANGE_EXISTS = "下游已经存在外币兑换单，不允许再次生成。";
    private static final String SWAP_EXCHANGE_EXISTS = "交易生命周期单的下游已经存在外币兑换单，不允许生成收款单。";
    private static final String CURRENCY = "收款单币种需要和源单保持一致。";
    private static final String OVER = "收款金额不能大于源单可收款金额。";

    /**
     * recBillId and sourceBillId are parameters so that the rate-swap tests can name other
     * receipts and swap 9; a null entryId means the receipt is under no push entry.
     */
    private static RecBillWriteBackParam param(String operate, long recBillId, long sourceBillId, Long entryId,
            long currencyId, String amount) {
        RecBillWriteBackParam.RecBillInfo recBill = new RecBillWriteBackParam.RecBillInfo();
        recBill.setRecBillId(recBillId);
        recBill.setSourceBillId(sourceBillId);
        recBill.setSourceBillEntryId(entryId);
        recBill.setCurrencyId(currencyId);
        recBill.setAmount(dec(amount));
        RecBillWriteBackParam param = new RecBillWriteBackParam();
        param.setOperate(operate);
        param.setRecBill(recBill);
        return param;
    }

    /** Receipt 201 of business bill 1. */
    private static void call(String operate, Long entryId, long currencyId, String amount) {
        new BizBillWriteBackRecService().execute(new ArrayList<>(List.of(param(operate, 201L, 1L, entryId, currencyId, amount))));
    }

    private static void callSwap(RecBillWriteBackParam... params) {
        new RateSwapRecbillWriteBackService().execute(new ArrayList<>(List.of(params)));
    }

    @Test
    void submitValidateCapsTheReceiptLeavingOutTheCurrentBillAndStatusG() {
        storeBizBill();
        storeTarget("cas_recbill", 201L, "C", "actrecamt", dec("1000"));
        storeTarget("cas_recbill", 202L, "C", "actrecamt", dec("300"), "fee", dec("2"));
        storeTarget("cas_recbill", 203L, "G", "actrecamt", dec("500"));
        // The cap is 1000 less bill 202's 300 and fee 2, which is 698; receipt 201 itself and bill
        // 203 in status G are left out.
        call("submitValidate", null, USD, "698");
        assertEquals(OVER, refusal(() -> call("submitValidate", null, USD, "698.01")));
        // The receive currency is USD, so a CNY receipt is refused.
        assertEquals(CURRENCY, refusal(() -> call("submitValidate", null, CNY, "1")));
    }

    @Test
    void pushEntryGivesTheCapOfItsReceiptsOnly() {
        storeBizBill().set("settlepushentry", entry(
                row(null, "id", 11L, "e_targetbilltype", "cas_recbill", "e_settleamttag", "pl", "e_pushamount", dec("400"), "e_pushcurrency", currency(CNY)),
                row(null, "id", 12L, "e_targetbilltype", "cas_paybill", "e_settleamttag", "pl", "e_pushamount", dec("500"), "e_pushcurrency", currency(CNY))));
        storeTarget("cas_recbill", 202L, "C", "actrecamt", dec("100"), "entry", entry(row(null, "e_sourcebillentryid", 11L)));
        storeTarget("cas_recbill", 203L, "C", "actrecamt", dec("900"), "entry", entry(row(null, "e_sourcebillentryid", 99L)));
        // Entry 11 pushes 400 to receipts, and bill 202 names it in its entry and used 100; bill
        // 203 names 99 and does not count, so the cap is 300.
        call("submitValidate", 11L, CNY, "300");
        assertEquals(OVER, refusal(() -> call("submitValidate", 11L, CNY, "300.01")));
        // Entry 12 pushes to payments, so nothing is left for a receipt under it.
        assertEquals(OVER, refusal(() -> call("submitValidate", 12L, CNY, "0.01")));
    }

    @Test
    void compatibleCaseSkipsTheChecks() {
        storeRateBizBill("100", "5000");
        storeTarget("cas_exchangebill", 301L, "C");
        // On the rate bill with plamt 100, none of the exchange bill, the CNY currency or the
        // amount 99999 gets the receipt refused.
        call("submitValidate", null, CNY, "99999");
    }

    @Test
    void exchangeBillRefusesAReceiptWithoutAPlEntry() {
        storeBizBill().set("settlepushentry", entry(row(null, "id", 11L, "e_targetbilltype", "cas_recbill",
                "e_settleamttag", "pl", "e_pushamount", dec("400"), "e_pushcurrency", currency(CNY))));
        storeTarget("cas_exchangebill", 301L, "C");
        // A receipt under no pl entry is refused while exchange bill 301 exists; one under pl
        // entry 11 passes.
        assertEquals(EXCHANGE_EXISTS, refusal(() -> call("submitValidate", null, USD, "1")));
        call("submitValidate", 11L, CNY, "1");
    }

    @Test
    void receiveSettlesOnceEveryOtherDownstreamBillIsDone() {
        storeBizBill();
        storeTarget("cas_recbill", 201L, "C");
        DynamicObject payBill = storeTarget("cas_paybill", 101L, "C");
        // Payment 101 is still at C, so the bill stays at H; once it is at D, receiving moves the
        // bill to I.
        call("receive", null, USD, "1000");
        assertEquals("H", bizBillStatus());
        payBill.set("billstatus", "D");
        call("receive", null, USD, "1000");
        assertEquals("I", bizBillStatus());
    }

    @Test
    void cancelReceiveSetsTheBillBackToSettling() {
        storeBizBill().set("billstatus", "I");
        call("cancelreceive", null, USD, "1000");
        assertEquals("H", bizBillStatus());
    }

    @Test
    void rateSwapReceiptIsRefusedUnderItsExchangeBillAndCappedOnInitexamount() {
        store("tm_rateswap", "id", 9L, "billno", "RS-9", "billstatus", "C", "currency", currency(USD), "initexamount", dec("1000"));
        store("cas_recbill", "id", 202L, "billstatus", "C", "sourcebilltype", "tm_rateswap", "sourcebillid", 9L,
                "actrecamt", dec("300"), "fee", dec("50"));
        store("cas_recbill", "id", 201L, "billstatus", "C", "sourcebilltype", "tm_rateswap", "sourcebillid", 9L, "actrecamt", dec("700"));
        store("cas_recbill", "id", 203L, "billstatus", "G", "sourcebilltype", "tm_rateswap", "sourcebillid", 9L, "actrecamt", dec("500"));
        // Exchange bill 302 names id 9 under the business bill type, not the rate swap type, so it
        // does not block the receipts below.
        store("cas_exchangebill", "id", 302L, "billstatus", "C", "sourcebilltype", "tm_businessbill", "sourcebillid", 9L);
        // The cap is initexamount 1000 less receipt 202's 300, which is 700: the test expects the
        // fee of 50 not to count here, and receipt 201 itself and 203 in status G are left out.
        callSwap(param("submitValidate", 201L, 9L, null, USD, "700"));
        assertEquals(OVER, refusal(() -> callSwap(param("submitValidate", 201L, 9L, null, USD, "700.01"))));
        assertEquals(CURRENCY, refusal(() -> callSwap(param("submitValidate", 201L, 9L, null, CNY, "1"))));
        store("cas_exchangebill", "id", 301L, "billstatus", "C", "sourcebilltype", "tm_rateswap", "sourcebillid", 9L);
        // Once an exchange bill with source type tm_rateswap and id 9 exists, even a receipt of 1
        // is refused.
        assertEquals(SWAP_EXCHANGE_EXISTS, refusal(() -> callSwap(param("submitValidate", 201L, 9L, null, USD, "1"))));
    }

    @Test
    void receiptsOfOneRateSwapAreCheckedAsTheirSum() {
        store("tm_rateswap", "id", 9L, "billno", "RS-9", "billstatus", "C", "currency", currency(USD), "initexamount", dec("700"));
        callSwap(param("submitValidate", 201L, 9L, null, USD, "400"));
        // Each 400 fits the cap of 700 alone, but in one call the two make 800 and are refused;
        // receipts 201 and 204 need not be stored.
        assertEquals(OVER, refusal(() -> callSwap(param("submitValidate", 201L, 9L, null, USD, "400"),
                param("submitValidate", 204L, 9L, null, USD, "400"))));
    }
}
