package kd.tmc.cim.common.helper;

import java.util.Date;

import kd.tmc.fbp.common.model.interest.IntBillInfo;

public class RevenueCalcHelper {

    public static IntBillInfo callIntForReport(Long billId, Date startDate, Date endDate) {
        throw new UnsupportedOperationException("subscription interest is calculated in the revenue-estimate work");
    }
}
