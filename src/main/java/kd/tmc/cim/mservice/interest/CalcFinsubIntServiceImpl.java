/*
 * Hands the batch request to the shared bill calculator with the subscription entity, its rate
 * field, the redemption entity and an extra condition on redemptions.
 */
package kd.tmc.cim.mservice.interest;

import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.tmc.cim.common.enums.RedeemWayEnum;
import kd.tmc.cim.mservice.api.BatchCalcBillIntReq;
import kd.tmc.cim.mservice.api.CalcFinsubIntService;
import kd.tmc.fbp.common.model.interest.IntBillInfo;

/** Subscriptions (cim_finsubscribe) earn planrevenue on their amount less audited amount redemptions (cim_redeem). */
public class CalcFinsubIntServiceImpl implements CalcFinsubIntService {

    @Override
    public Map<Long, IntBillInfo> batchCalcFinsubInt(BatchCalcBillIntReq req) {
        // Only amount redemptions lower the principal, so a subscription redeemed by copies keeps
        // its full amount as principal across the whole window.
        return BillIntCalculator.calc(req, "cim_finsubscribe", "planrevenue", "cim_redeem",
                new QFilter("redeemway", "=", RedeemWayEnum.amount_redeem.getValue()));
    }
}
