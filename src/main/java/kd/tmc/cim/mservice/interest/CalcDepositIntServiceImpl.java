package kd.tmc.cim.mservice.interest;

import java.util.Map;

import kd.tmc.cim.mservice.api.BatchCalcBillIntReq;
import kd.tmc.cim.mservice.api.CalcDepositIntService;
import kd.tmc.fbp.common.model.interest.IntBillInfo;

/** Deposits (cim_deposit) earn interestrate on their amount less audited releases (cim_release). */
public class CalcDepositIntServiceImpl implements CalcDepositIntService {

    @Override
    public Map<Long, IntBillInfo> batchCalcDepositInt(BatchCalcBillIntReq req) {
        return BillIntCalculator.calc(req, "cim_deposit", "interestrate", "cim_release", null);
    }
}
