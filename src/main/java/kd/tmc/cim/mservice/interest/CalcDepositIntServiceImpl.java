package kd.tmc.cim.mservice.interest;

import java.util.Map;

import kd.tmc.cim.mservice.api.BatchCalcBillIntReq;
import kd.tmc.cim.mservice.api.CalcDepositIntService;
import kd.tmc.fbp.common.model.interest.IntBillInfo;

public class CalcDepositIntServiceImpl implements CalcDepositIntService {

    @Override
    public Map<Long, IntBillInfo> batchCalcDepositInt(BatchCalcBillIntReq req) {
        throw new UnsupportedOperationException("deposit interest is calculated in the revenue-estimate work");
    }
}
