/*
 * One receipt bill's write-back request: the operate string that
 * AbstractRecBillWriteBackService.execute switches on, and the receipt's details.
 */
package kd.tmc.fbp.service.recwriteback;

import java.math.BigDecimal;

/**
 * <p>Description: 收款单反写参数
 */
public class RecBillWriteBackParam {
    /**
     * Matched against saveValidate, submitValidate, receive and cancelreceive; after merging, only
     * the first param's value per source bill survives.
     */
    private String operate;
    private RecBillInfo recBill;

    public String getOperate() {
        return operate;
    }

    public void setOperate(String operate) {
        this.operate = operate;
    }

    public RecBillInfo getRecBill() {
        return recBill;
    }

    public void setRecBill(RecBillInfo recBill) {
        this.recBill = recBill;
    }

    /**
     * Receipt details; sourceBillId is the merge key in mergeBySourceBillId, and recBillId is
     * excluded when summing the other receipts' amounts.
     */
    public static class RecBillInfo {
        private Long recBillId;
        private Long sourceBillId;
        private Long sourceBillEntryId;
        /**
         * Compared with the source bill's currency through Objects.equals, so two nulls pass.
         */
        private Long currencyId;
        // 实收金额加手续费
        private BigDecimal amount;

        public Long getRecBillId() {
            return recBillId;
        }

        public void setRecBillId(Long recBillId) {
            this.recBillId = recBillId;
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
