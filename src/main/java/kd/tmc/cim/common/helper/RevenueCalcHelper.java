package kd.tmc.cim.common.helper;

import java.util.Collections;
import java.util.Date;

import kd.tmc.cim.mservice.api.BatchCalcBillIntReq;
import kd.tmc.cim.mservice.api.CalcBillIntReq;
import kd.tmc.cim.mservice.interest.CalcFinsubIntServiceImpl;
import kd.tmc.fbp.common.model.interest.IntBillInfo;

public class RevenueCalcHelper {

    /** The subscription's revenue over the window, as the revenue estimate computes it; null when there is no such bill. */
    public static IntBillInfo callIntForReport(Long billId, Date startDate, Date endDate) {
        BatchCalcBillIntReq req = new BatchCalcBillIntReq(Collections.singletonList(CalcBillIntReq.build(billId, startDate, endDate)));
        return new CalcFinsubIntServiceImpl().batchCalcFinsubInt(req).get(billId);
    }
}
