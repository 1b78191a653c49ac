/*
 * Carries one pay bill's write-back request: the operate string, which
 * AbstractSettlePayBillWriteBackService.execute switches on, and the pay bill's details used to
 * find and check its source bill.
 */
package kd.tmc.fbp.service.paywriteback;

import java.math.BigDecimal;

/**
 * <p>Description: 付款单反写参数
 */
public class PayBillWriteBackParam {
    /**
     * Matched exactly against saveValidate, submitValidate, pay and cancelpay; any other value is
     * skipped after the source bill is loaded.
     */
    private String operate;
    private PayBillInfo payBill;

    public String getOperate() {
        return operate;
    }

    public void setOperate(String operate) {
        this.operate = operate;
    }

    public PayBillInfo getPayBill() {
        return payBill;
    }

    public void setPayBill(PayBillInfo payBill) {
        this.payBill = payBill;
    }

    /**
     * Pay bill details; getSourceBill receives this object alone, so a subclass finds the source
     * bill from these fields.
     */
    public static class PayBillInfo {
        private Long payBillId;
        private Long sourceBillId;
        private Long sourceBillEntryId;
        private String settleTag;
        /**
         * Must equal the source bill's currency in checkPayBill; Objects.equals makes two nulls
         * count as equal.
         */
        private Long currencyId;
        // 实付金额
        private BigDecimal amount;

        public Long getPayBillId() {
            return payBillId;
        }

        public void setPayBillId(Long payBillId) {
            this.payBillId = payBillId;
        }

        public Long getSourceBillId() {
            return sourceBillId;
        }

        public void setSourceBillId(Long sourceBillId) {
            this.sourceBillId = sourceBillId;
        }

        public Long getSourceBillEntryId() {
            return sourceBillEntryId;
        }

        public void setSourceBillEntryId(Long sourceBillEntryId) {
            this.sourceBillEntryId = sourceBillEntryId;
        }

        public String getSettleTag() {
            return settleTag;
        }

        public void setSettleTag(String settleTag) {
            this.settleTag = settleTag;
        }

        public Long getCurrencyId() {
            return currencyId;
        }

        public void setCurrencyId(Long currencyId) {
            this.currencyId = currencyId;
        }

        public BigDecimal getAmount() {
            return amount;
        }

        public void setAmount(BigDecimal amount) {
            this.amount = amount;
        }
    }
}
