package kd.tmc.cim.report.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.StringJoiner;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.DataStore;
import kd.tmc.cim.report.TestData;

/** The tree report pipeline as the host runs it: subscriptions in CNY and USD (rate 7 to CNY) at two banks. */
class TreeReportPipelineTest {

    private long cny;

    @BeforeEach
    void setUp() {
        TestData.reset();
        long[] currencies = TestData.currencies();
        this.cny = currencies[0];
        long usd = currencies[1];
        long org = TestData.add("bos_org", "name", "Org A");
        long bankX = TestData.add("bd_finorginfo", "name", "Bank X");
        long bankY = TestData.add("bd_finorginfo", "name", "Bank Y");
        long s1 = subscribe(org, bankX, this.cny, "1000");
        long s2 = subscribe(org, bankX, usd, "100");
        long s3 = subscribe(org, bankY, this.cny, "500");
        revenue(s1, "30", "20");
        revenue(s1, "10", "10");
        revenue(s2, "10", "5");
        revenue(s3, "5", "5");
    }

    private static long subscribe(long org, long bank, long currency, String amount) {
        return TestData.add("cim_finsubscribe", "billstatus", "C", "org", org, "finorginfo", bank, "currency", currency,
                "amount", amount, "surplusamount", amount, "redeemway", "amount_redeem", "tradechannel", "offline",
                "valuedate", "2024-01-01", "finservicestatus", "subscribe");
    }

    private static void revenue(long subscription, String plan, String real) {
        TestData.add("cim_revenue", "billstatus", "C", "finbillno", subscription, "revenueamount", plan, "amount", real,
                "datasource", "revenue", "expiredate", "2024-06-30");
    }

    private ReportQueryParam param(Object... items) {
        ReportQueryParam param = new ReportQueryParam();
        param.getFilter().addFilterItem("filter_statdim", "finorginfo");
        param.getFilter().addFilterItem("filter_statcurrency", DataStore.get("bd_currency", this.cny));
        param.getFilter().addFilterItem("filter_isshowsubtotal", true);
        param.getFilter().addFilterItem("filter_isshowtotal", true);
        for (int i = 0; i < items.length; i += 2) {
            param.getFilter().addFilterItem((String) items[i], items[i + 1]);
        }
        return param;
    }

    @Test
    void defaultHooksConvertThenAddSubtotalsPerGroupAndTheTotalLast() {
        DataSet result = new DetailReportDataListPlugin().query(param("filter_querycutoffdate", "thisday",
                "filter_isinclude", true, "filter_currencyunit", "Thousand"), null);

        // 100 USD at rate 7 in thousands of CNY is 0.7; revenues 10 USD give planamount 0.07.
        // Every row, subtotals and total included, carries the statistic currency.
        assertEquals(Arrays.asList(
                "0|Bank X|1|0.04|1",
                "0|Bank X|0.7|0.07|7",
                "1|Bank X|1.7|0.11|",
                "0|Bank Y|0.5|0.005|1",
                "1|Bank Y|0.5|0.005|",
                "2|合计|2.2|0.115|"),
                rows(result.copy(), "sumlevel", "finorginfomain", "amount_report", "planamount_report", "exchrate"));
        assertEquals(Collections.nCopies(6, String.valueOf(this.cny)), rows(result, "statcurrency"));
    }

    @Test
    void overriddenSubtotalsCountEachSubscriptionOnceAcrossItsRevenueRows() {
        DataSet result = new RevDetailReportDataListPlugin().query(param(), null);

        // Subscription 1 has two revenue rows, yet its 1000 counts once: Bank X holds 1000 + 100 * 7.
        assertEquals(Arrays.asList(
                "0|Bank X|Bank X|1000|30|20",
                "0|Bank X|Bank X|1000|10|10",
                "0|Bank X|Bank X|700|70|35",
                "1|Bank X|小计|1700|110|65",
                "0|Bank Y|Bank Y|500|5|5",
                "1|Bank Y|小计|500|5|5",
                "2|合计||2200|115|70"),
                rows(result, "sumlevel", "finorginfomain", "finorgname", "amount", "planamount", "realamount"));
    }

    private static List<String> rows(DataSet dataSet, String... fields) {
        List<String> rows = new ArrayList<>();
        for (Row row : dataSet) {
            StringJoiner text = new StringJoiner("|");
            for (String field : fields) {
                Object value = row.get(field);
                text.add(value == null ? "" : value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : value.toString());
            }
            rows.add(text.toString());
        }
        return rows;
    }
}
