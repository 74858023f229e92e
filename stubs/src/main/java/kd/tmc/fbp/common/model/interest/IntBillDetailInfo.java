// Stand-in for the treasury framework (kd.tmc.fbp): one period of an interest calculation: principal, dates, days, rate and interest.
package kd.tmc.fbp.common.model.interest;

import java.math.BigDecimal;
import java.util.Date;

public class IntBillDetailInfo {

    private BigDecimal principle;
    private Date beginDate;
    private Date endDate;
    private int days;
    private BigDecimal rate;
    private BigDecimal amount;

    public IntBillDetailInfo(BigDecimal principle, Date beginDate, Date endDate, int days, BigDecimal rate, BigDecimal amount) {
        this.principle = principle;
        this.beginDate = beginDate;
        this.endDate = endDate;
        this.days = days;
        this.rate = rate;
        this.amount = amount;
    }

    public BigDecimal getPrinciple() {
        return this.principle;
    }

    public Date getBeginDate() {
        return this.beginDate;
    }

    public Date getEndDate() {
        return this.endDate;
    }

    public int getDays() {
        return this.days;
    }

    public BigDecimal getRate() {
        return this.rate;
    }

    public BigDecimal getAmount() {
        return this.amount;
    }
}
