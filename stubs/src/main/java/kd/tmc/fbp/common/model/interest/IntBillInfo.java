// Stand-in for the treasury framework (kd.tmc.fbp): the interest of one bill over a window, with its periods.
package kd.tmc.fbp.common.model.interest;

import java.math.BigDecimal;
import java.util.List;

public class IntBillInfo {

    private final BigDecimal amount;
    private final List<IntBillDetailInfo> details;

    public IntBillInfo(BigDecimal amount, List<IntBillDetailInfo> details) {
        this.amount = amount;
        this.details = details;
    }

    public BigDecimal getAmount() {
        return this.amount;
    }

    public List<IntBillDetailInfo> getDetails() {
        return this.details;
    }
}
