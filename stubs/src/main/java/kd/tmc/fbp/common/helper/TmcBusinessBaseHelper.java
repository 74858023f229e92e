// Stand-in for the treasury framework (kd.tmc.fbp): base currencies of orgs and exchange rates.
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TmcBusinessBaseHelper {

    /** The base currency (bos_org.basecurrency) of the org, or null. */
    public static DynamicObject getBaseCurrency(Long orgId) {
        DynamicObject org = DataStore.get("bos_org", orgId);
        return org == null ? null : org.getDynamicObject("basecurrency");
    }

    /**
     * One row per distinct currency of currencyIds that has a rate to the target currency:
     * {@code tarcurrency} is that currency and {@code rate} converts its amounts into the target
     * (1 for the target itself, else the bd_exrate rate with the latest effect date not after date).
     * The rate table is one for all orgs, so orgId and the query way do not change the result.
     */
    public static DataSet getExChangeDataSet(List<Long> currencyIds, Long targetCurrencyId, long orgId, Date date, boolean isOrgQueryWay) {
        List<Object[]> rows = new ArrayList<>();
        for (Long currencyId : new LinkedHashSet<>(currencyIds)) {
            if (currencyId == null) {
                continue;
            }
            BigDecimal rate = currencyId.equals(targetCurrencyId) ? BigDecimal.ONE : getRate(currencyId, targetCurrencyId, date);
            if (rate != null) {
                rows.add(new Object[]{rate, currencyId});
            }
        }
        return new DataSet(new RowMeta(new String[]{"rate", "tarcurrency"}, new DataType[]{DataType.BigDecimalType, DataType.LongType}), rows);
    }

    private static BigDecimal getRate(Long currencyId, Long targetCurrencyId, Date date) {
        QFilter filter = new QFilter("fromcurrency", "=", currencyId).and("tocurrency", "=", targetCurrencyId);
        if (date != null) {
            filter.and("effectdate", "<=", date);
        }
        Iterator<Row> rates = QueryServiceHelper.queryDataSet("exchangeRate", "bd_exrate", "rate", filter.toArray(), "effectdate desc").iterator();
        return rates.hasNext() ? (BigDecimal) rates.next().get("rate") : null;
    }
}
