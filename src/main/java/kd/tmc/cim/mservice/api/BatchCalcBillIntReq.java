/*
 * Carries a list of single-bill interest requests so that one call can price many bills together;
 * the list is kept as given.
 */
package kd.tmc.cim.mservice.api;

import java.util.List;

public class BatchCalcBillIntReq {

    private final List<CalcBillIntReq> reqs;

    public BatchCalcBillIntReq(List<CalcBillIntReq> reqs) {
        this.reqs = reqs;
    }

    public List<CalcBillIntReq> getReqs() {
        return this.reqs;
    }
}
