/*
 * Holds one bill's interest request: a bill id and a start and end date. Instances are made only
 * through build, because the constructor is private, and no field changes after construction.
 */
package kd.tmc.cim.mservice.api;

import java.util.Date;

/**
 * One bill whose interest is wanted over a window.
 */
public class CalcBillIntReq {

    /**
     * The batch result is keyed by this id, so two requests for the same bill end up as one entry.
     */
    private final Long billId;
    private final Date startDate;
    private final Date endDate;

    private CalcBillIntReq(Long billId, Date startDate, Date endDate) {
        this.billId = billId;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public static CalcBillIntReq build(Long billId, Date startDate, Date endDate) {
        return new CalcBillIntReq(billId, startDate, endDate);
    }

    public Long getBillId() {
        return this.billId;
    }

    public Date getStartDate() {
        return this.startDate;
    }

    public Date getEndDate() {
        return this.endDate;
    }
}
