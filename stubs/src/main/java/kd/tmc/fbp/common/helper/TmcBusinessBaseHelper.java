// Stand-in for the treasury framework (kd.tmc.fbp): base currencies of orgs and exchange rates.
package kd.tmc.fbp.common.helper;

import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;

public class TmcBusinessBaseHelper {

    public static DynamicObject getBaseCurrency(Long orgId) {
        throw new UnsupportedOperationException("the data store answers this");
    }

    public static DataSet getExChangeDataSet(List<Long> currencyIds, Long targetCurrencyId, long orgId, Date date, boolean isOrgQueryWay) {
        throw new UnsupportedOperationException("the data store answers this");
    }
}
