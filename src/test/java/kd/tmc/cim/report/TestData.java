package kd.tmc.cim.report;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.orm.DataStore;
import kd.bos.report.ReportForm;

/** Builds the data store for tests: rows as in a data file, given as property/value pairs. */
public final class TestData {

    private TestData() {
    }

    /** Empties the store and signs user 1 in at no org. */
    public static void reset() {
        DataStore.clear();
        signIn(1L, 0L);
    }

    public static void signIn(long userId, long orgId) {
        RequestContext.set(new RequestContext(userId, orgId));
    }

    /** Adds CNY and USD with a rate of 7 from USD to CNY; returns their ids {cny, usd}. */
    public static long[] currencies() {
        long cny = add("bd_currency", "number", "CNY", "name", "CNY");
        long usd = add("bd_currency", "number", "USD", "name", "USD");
        add("bd_exrate", "fromcurrency", usd, "tocurrency", cny, "rate", "7", "effectdate", "2024-01-01");
        return new long[]{cny, usd};
    }

    /** Adds a row (references by id, dates "yyyy-MM-dd", a missing id is assigned) and returns its id. */
    public static long add(String entity, Object... keyValues) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            values.put((String) keyValues[i], keyValues[i + 1]);
        }
        return (Long) DataStore.add(entity, values).getPkValue();
    }

    /** The list's rows, each the given columns' texts joined by "|". */
    public static List<String> rows(ReportForm form, String... keys) {
        return form.getRows().stream().map(row -> Arrays.stream(keys)
                .map(key -> ReportForm.text(row.get(key))).collect(Collectors.joining("|"))).collect(Collectors.toList());
    }
}
