/*
 * Checks report helpers that turn filter parameters into query conditions, cut-off dates, date
 * ranges, statistics columns and unit multipliers. Each test fills a plain parameter map, or the
 * custom parameters of a ReportQueryParam, keyed by filter field name, then compares the helper's
 * result with expected values. Many expected values are computed from the current date at run
 * time, so they change from day to day. The conditions helper flattens a QFilter tree into strings
 * so a whole filter can be compared as one ordered list.
 */
package kd.tmc.cim.report.helper;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.util.DateUtils;

/** The filter rules the reports rest on: conditions and dates the helpers produce for filter values. */
class FilterRulesTest {

    /**
     * Walks depth-first: the filter's own condition comes first, then each nested filter in the
     * order it was attached, recursing into its nests. So a filter "a = 1" with one nested "b = 2"
     * gives ["a = 1", "b = 2"]. Only element 1 of each nest entry is read, cast to QFilter;
     * anything else the entry holds does not appear in the strings.
     */
    static List<String> conditions(QFilter filter) {
        List<String> out = new ArrayList<>();
        out.add(filter.getProperty() + " " + filter.getCP() + " " + filter.getValue());
        for (Object[] nest : filter.getNests()) {
            out.addAll(conditions((QFilter) nest[1]));
        }
        return out;
    }

    /**
     * Parses yyyy-MM-dd text through the same DateUtils the helpers use, so expected dates compare
     * equal to the helpers' Date values.
     */
    static Date day(String text) {
        return DateUtils.stringToDate(text, "yyyy-MM-dd");
    }

    /**
     * The expected list fixes the order of conditions: billstatus and the org ids come first, then
     * one condition per filter value that is set. A "custom" range reads its _startdate and
     * _enddate keys, and "thismonth" spans the first to the last day of the current month.
     */
    @Test
    void reportFilterTurnsEachSetValueIntoACondition() {
        // The object carries only an id, and "investvarieties = 7" is expected, so the helper
        // reads the id from the selected object.
        DynamicObject variety = new DynamicObject(null);
        variety.set("id", 7L);
        Map<String, Object> params = new HashMap<>();
        params.put("filter_investvarieties", variety);
        params.put("filter_finaccount", "6222");
        params.put("filter_redeemway", "amount_redeem");
        params.put("fpurranges", "custom");
        params.put("fpurranges_startdate", day("2024-01-01"));
        params.put("fpurranges_enddate", day("2024-03-31"));
        params.put("fexpireranges", "thismonth");
        // The month bounds for "thismonth" are derived from this same reading of today.
        Date today = DateUtils.getCurrentDate();
        assertEquals(Arrays.asList("billstatus = C", "org in [1, 2]", "investvarieties = 7", "finaccount = 6222",
                "redeemway = amount_redeem", "purchasedate >= " + day("2024-01-01"), "purchasedate <= " + day("2024-03-31"),
                "expiredate >= " + DateUtils.getFirstDayOfMonth(today), "expiredate <= " + DateUtils.getMaxMonthDate(today)),
                conditions(ReportHelper.initReportFilter(params, Arrays.asList(1L, 2L))));

        // The currency is only checked when its key is present; an empty one adds nothing.
        params.clear();
        // The two conditions expected below are billstatus and org, which appear without any
        // filter keys, here with a single org id.
        params.put("filter_currency", null);
        assertEquals(2, conditions(ReportHelper.initReportFilter(params, Arrays.asList(1L))).size());
    }

    /**
     * Each named cut-off is the last day before the current day, week, month or year. For example,
     * on Wednesday 2024-05-15 the expected values are 2024-05-14 for lastday, 2024-05-12 for
     * lastweek, 2024-04-30 for lastmonth and 2023-12-31 for lastyear.
     */
    @Test
    void cutOffDatesCountBackFromToday() {
        LocalDate today = LocalDate.now();
        Map<String, LocalDate> expected = new LinkedHashMap<>();
        expected.put("lastday", today.minusDays(1));
        // with(MONDAY) moves to the Monday of the current Monday-to-Sunday week, so subtracting
        // one day gives the Sunday before it. On a Monday this is yesterday.
        expected.put("lastweek", today.with(DayOfWeek.MONDAY).minusDays(1));
        expected.put("lastmonth", today.withDayOfMonth(1).minusDays(1));
        expected.put("lastyear", today.withDayOfYear(1).minusDays(1));
        Map<String, Object> params = new HashMap<>();
        // The LinkedHashMap checks the options in a fixed order. The option name is passed as the
        // assertion message, so a failure names the option.
        for (Map.Entry<String, LocalDate> cutOff : expected.entrySet()) {
            params.put("filter_querycutoffdate", cutOff.getKey());
            // LocalDate.toString gives ISO yyyy-MM-dd text, which day() parses back to a Date at
            // the start of that day.
            assertEquals(day(cutOff.getValue().toString()), ReportHelper.getCutOffDate(params), cutOff.getKey());
        }
        params.put("filter_querycutoffdate", "custom");
        params.put("filter_enddate", day("2024-06-30"));
        assertEquals(day("2024-06-30"), ReportHelper.getCutOffDate(params));
        // filter_enddate is still present, yet an unrecognised option expects null, so the end
        // date is used only for "custom".
        params.put("filter_querycutoffdate", "nextyear");
        assertNull(ReportHelper.getCutOffDate(params));
    }

    /**
     * The finaccount dimension expects the account columns first, followed by the same two
     * currency columns the currency dimension gives alone.
     */
    @Test
    void balanceDimensionsRangesAndUnits() {
        ReportQueryParam param = new ReportQueryParam();
        param.getCustomParam().put("filter_statdim", "currency");
        assertArrayEquals(new String[]{"acccurrency", "acccurrencyname"}, BalanceReportHelper.getStatDim(param));
        param.getCustomParam().put("filter_statdim", "finaccount");
        assertArrayEquals(new String[]{"finaccount", "finaccountid", "acccurrency", "acccurrencyname"}, BalanceReportHelper.getStatDim(param));

        Map<String, Object> params = new HashMap<>();
        // Only the start key is set, so the pair is expected to have the start date on the left
        // and null on the right.
        params.put("fredranges", "custom");
        params.put("fredranges_startdate", day("2024-02-01"));
        assertEquals(day("2024-02-01"), BalanceReportHelper.getDateSearchRanges("fredranges", params).getLeft());
        assertNull(BalanceReportHelper.getDateSearchRanges("fredranges", params).getRight());
        params.put("fredranges", "threemonth");
        // Both sides are compared as yyyy-MM-dd text, so any time-of-day part in either Date does
        // not matter.
        Date threeMonthsAgo = DateUtils.getLastMonth(DateUtils.getCurrentDate(), 3);
        assertEquals(DateUtils.formatString(threeMonthsAgo, "yyyy-MM-dd"),
                DateUtils.formatString(BalanceReportHelper.getDateSearchRanges("fredranges", params).getLeft(), "yyyy-MM-dd"));
        // A prefix with no entry in the map expects null for the whole pair, not a pair of nulls.
        assertNull(BalanceReportHelper.getDateSearchRanges("frevranges", params));

        // Each unit name expects a multiplier as text: "10000" for TenThousand, "100000000" for
        // Billion and "1" for Hundred.
        assertEquals("10000", DepositReportHelper.getUnit("TenThousand"));
        assertEquals("100000000", DepositReportHelper.getUnit("Billion"));
        assertEquals("1", DepositReportHelper.getUnit("Hundred"));
    }
}
