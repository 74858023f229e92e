package kd.tmc.cim.mservice.api;

import java.util.Map;

import kd.tmc.fbp.common.model.interest.IntBillInfo;

public interface CalcFinsubIntService {

    /** Interest of each requested subscription, keyed by bill id. */
    Map<Long, IntBillInfo> batchCalcFinsubInt(BatchCalcBillIntReq req);
}
