package kd.tmc.cim.mservice.api;

import java.util.Map;

import kd.tmc.fbp.common.model.interest.IntBillInfo;

public interface CalcDepositIntService {

    /** Interest of each requested deposit, keyed by bill id. */
    Map<Long, IntBillInfo> batchCalcDepositInt(BatchCalcBillIntReq req);
}
