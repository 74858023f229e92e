package kd.tmc.cim.common.helper;

import java.util.Date;

import kd.tmc.fbp.common.model.interest.IntBillInfo;

public class DepositHelper {

    public static IntBillInfo calcDepositBillIntForReport(Long billId, Date startDate, Date endDate) {
        throw new UnsupportedOperationException("deposit interest is calculated in the revenue-estimate work");
    }
}
