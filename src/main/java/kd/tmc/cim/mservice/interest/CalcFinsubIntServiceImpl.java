package kd.tmc.cim.mservice.interest;

import java.util.Map;

import kd.tmc.cim.mservice.api.BatchCalcBillIntReq;
import kd.tmc.cim.mservice.api.CalcFinsubIntService;
import kd.tmc.fbp.common.model.interest.IntBillInfo;

public class CalcFinsubIntServiceImpl implements CalcFinsubIntService {

    @Override
    public Map<Long, IntBillInfo> batchCalcFinsubInt(BatchCalcBillIntReq req) {
        throw new UnsupportedOperationException("subscription interest is calculated in the revenue-estimate work");
    }
}
