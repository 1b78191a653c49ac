/*
 * Builds the fixtures that the write-back tests share: rows made from name/value pairs, a business
 * bill 1 that storeBizBill and storeRateBizBill put in MemoryStore, and downstream bills from
 * storeTarget that point back at it. bizBillStatus and refusal then read the outcome of a service
 * call.
 */
package kd.tmc.tm.service;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.function.Executable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.MemoryStore;

/**
 * Rows for the stand-in store: business bill 1, a forward bought in USD (2) against CNY (1), settled
 * in full (pay 7100 CNY, receive 1000 USD), with no push entries; and its downstream bills.
 */
public abstract class WriteBackTestBase {
    protected static final long CNY = 1L;
    protected static final long USD = 2L;

    @BeforeEach
    void emptyStore() {
        // MemoryStore is static, so without this the rows of an earlier test would still count
        // here as downstream bills or as a second business bill.
        MemoryStore.clear();
    }

    /**
     * Names and values alternate, so row("x", "a", 1) gives {a=1}; an odd count throws on
     * properties[i + 1].
     */
    protected static DynamicObject row(String entity, Object... properties) {
        DynamicObject row = new DynamicObject(entity);
        for (int i = 0; i < properties.length; i += 2) {
            row.set((String) properties[i], properties[i + 1]);
        }
        return row;
    }

    /**
     * The row itself is stored, not a copy, so a later set on the returned object changes stored
     * data, as the tests do to move a bill's status.
     */
    protected static DynamicObject store(String entity, Object... properties) {
        DynamicObject row = row(entity, properties);
        MemoryStore.add(row);
        return row;
    }

    protected static DynamicObject currency(long id) {
        return row(null, "id", id, "amtprecision", 2);
    }

    protected static BigDecimal dec(String value) {
        return new BigDecimal(value);
    }

    protected static DynamicObjectCollection entry(DynamicObject... rows) {
        DynamicObjectCollection entry = new DynamicObjectCollection();
        entry.addAll(List.of(rows));
        return entry;
    }

    /**
     * The protect type goes in as a copy, so the bill and its trade bill hold separate objects.
     */
    protected static DynamicObject storeBizBill() {
        DynamicObject productType = row(null, "id", 1003L, "number", "forexforward");
        DynamicObject tradeBill = row(null, "protecttype", productType, "currency", currency(USD),
                "sellcurrency", currency(CNY), "reccurrency", currency(USD), "tradetype", "", "tradedirect", "buy",
                "deliveryway", "deliverable");
        return store("tm_businessbill", "id", 1L, "billno", "BB-1", "billstatus", "H", "operate", "bdelivery",
                "exratecalmtd", "amount", "bizamt1", dec("1000.125"), "bizamt2", dec("7100"),
                "cashflow_pay", dec("7100"), "paycurrency", currency(CNY), "cashflow_rec", dec("1000"),
                "reccurrency", currency(USD), "protecttype", productType.copy(), "tradebill", tradeBill,
                "settlepushentry", entry());
    }

    /**
     * The business bill under the rate method on its near leg: it settles the difference and may
     * push two bills.
     */
    protected static DynamicObject storeRateBizBill(String plAmt, String settleAmount) {
        DynamicObject bizBill = storeBizBill();
        bizBill.set("exratecalmtd", "rate");
        bizBill.set("operate", "bdelivery_n");
        bizBill.set("plamt", dec(plAmt));
        bizBill.set("plcurrency", currency(CNY));
        bizBill.set("settleamount", dec(settleAmount));
        bizBill.set("settlecurrency", currency(USD));
        return bizBill;
    }

    /**
     * These sets come after the given properties and so override any of the same name.
     */
    protected static DynamicObject storeTarget(String entity, long id, String status, Object... properties) {
        DynamicObject target = store(entity, properties);
        target.set("id", id);
        target.set("billstatus", status);
        target.set("sourcebilltype", "tm_businessbill");
        target.set("sourcebillid", 1L);
        return target;
    }

    /**
     * SaveServiceHelper.save replaces the stored row with a copy, so the status is read from the
     * store, not from the object storeBizBill returned.
     */
    protected static String bizBillStatus() {
        return MemoryStore.rows("tm_businessbill").get(0).getString("billstatus");
    }

    /**
     * Fails the test unless the call throws KDBizException, and gives that exception's message for
     * comparison.
     */
    protected static String refusal(Executable call) {
        return assertThrows(KDBizException.class, call).getMessage();
    }
}
