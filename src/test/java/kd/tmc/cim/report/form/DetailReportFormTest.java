/*
 * Drives the subscription detail report through its form. setUp creates two orgs, two banks, two
 * varieties and eight subscriptions with their redemption and revenue rows. Each test filters and
 * searches, then compares bill-number lists or pipe-joined rows. S3 (status A) and S7 (online with
 * bank status B) never appear, so most lists hold S1, S4, S5, RS8, S6 and S2. search() opens the
 * form with orgs A and B plus key=value inputs, and bills() keeps only the detail rows.
 */
package kd.tmc.cim.report.form;

import static kd.tmc.cim.report.TestData.rows;
import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.report.ReportForm;
import kd.bos.report.ReportShowParameter;
import kd.tmc.cim.report.TestData;

/** The subscription detail report (cim_detailrpt) as the runtime opens and drives it. */
class DetailReportFormTest {

    private long cny;
    private long usd;
    private long orgA;
    private long orgB;
    private long bankX;
    private long bankY;
    private long v1;
    private long s2;

    @BeforeEach
    void setUp() {
        TestData.reset();
        long[] currencies = TestData.currencies();
        this.cny = currencies[0];
        this.usd = currencies[1];
        // One CNY is 0.125 USD, so with USD as statistic currency S6's 10000 CNY shows as 1250.
        TestData.add("bd_exrate", "fromcurrency", this.cny, "tocurrency", this.usd, "rate", "0.125", "effectdate", "2024-01-01");
        this.orgA = TestData.add("bos_org", "number", "A", "name", "Org A", "basecurrency", this.cny);
        this.orgB = TestData.add("bos_org", "number", "B", "name", "Org B", "basecurrency", this.cny);
        this.bankX = TestData.add("bd_finorginfo", "number", "X", "name", "Bank X");
        this.bankY = TestData.add("bd_finorginfo", "number", "Y", "name", "Bank Y");
        this.v1 = TestData.add("cim_investvarieties", "number", "V1", "name", "V1");
        long v2 = TestData.add("cim_investvarieties", "number", "V2", "name", "V2");
        TestData.signIn(1L, this.orgA);
        // S1 keeps every default; S2 alone has bank Y, V2, USD, account 002, copies redemption and
        // May dates, so each single filter in eachFilterNarrowsTheSubscriptions isolates it.
        long s1 = sub("S1");
        this.s2 = sub("S2", "org", this.orgB, "finorginfo", this.bankY, "investvarieties", v2, "currency", this.usd, "amount", "1000",
                "finaccount", "002", "redeemway", "copies_redeem", "purchasedate", "2024-05-01", "valuedate", "2024-05-01",
                "expiredate", "2025-06-30", "tradechannel", "online", "bebankstatus", "TS");
        sub("S3", "billstatus", "A");
        sub("S4", "purchasedate", "2024-07-01", "valuedate", "2024-07-01");
        // S5 and S6 are ended and fully redeemed; S5 clears on 2024-04-01 and S6 on 2024-08-01,
        // which decides whether filter_isinclude=false hides them at a given cut-off.
        long s5 = sub("S5", "finservicestatus", "subscribe_end", "cleardate", "2024-04-01");
        long s6 = sub("S6", "org", this.orgB, "finservicestatus", "subscribe_end", "cleardate", "2024-08-01");
        sub("S7", "tradechannel", "online", "bebankstatus", "B");
        sub("RS8", "tradechannel", "online", "isrenewal", true);
        // Of S1's redemptions only the confirmed offline 3000 on 2024-03-01 counts at a 2024-06-30
        // cut-off: the 2000 comes later, the 1000 has status A and the online 500 is left out.
        redeem(s1, "C", "3000", "2024-03-01");
        redeem(s1, "C", "2000", "2024-08-01");
        redeem(s1, "A", "1000", "2024-03-01");
        TestData.add("cim_redeem", "billstatus", "C", "finbillno", s1, "amount", "500", "redeemdate", "2024-03-01", "tradechannel", "online");
        // S2's redemption of 400 copies at 1.1 with 40 revenue gives its row 400, 400, 40, 1.1 and
        // leaves 600 USD, reported as 4200 in CNY.
        TestData.add("cim_redeem", "billstatus", "C", "finbillno", this.s2, "amount", "400", "copies", "400", "iopv", "1.1",
                "realrevenue", "40", "redeemdate", "2024-06-01", "redeemway", "copies_redeem", "tradechannel", "offline");
        redeem(s5, "C", "10000", "2024-04-01");
        redeem(s6, "C", "10000", "2024-06-01");
        // Only the first revenue row counts at 2024-06-30 (real 100, plan 120): the second expires
        // later and the manual one is not counted.
        revenue(s1, "revenue", "100", "120", "2024-05-01");
        revenue(s1, "revenue", "200", "200", "2024-09-01");
        revenue(s1, "manual", "500", "500", "2024-05-01");
    }

    /**
     * Appends the changes after the default pairs, giving each subscription an org A, bank X, V1,
     * CNY 10000 base with value date 2024-02-01.
     */
    private long sub(String billNo, Object... changes) {
        Object[] values = {"billno", billNo, "billstatus", "C", "org", this.orgA, "finorginfo", this.bankX, "investvarieties", this.v1,
            "currency", this.cny, "amount", "10000", "redeemway", "amount_redeem", "tradechannel", "offline", "valuedate", "2024-02-01"};
        Object[] all = Arrays.copyOf(values, values.length + changes.length);
        System.arraycopy(changes, 0, all, values.length, changes.length);
        return TestData.add("cim_finsubscribe", all);
    }

    private static void redeem(long bill, String status, String amount, String date) {
        TestData.add("cim_redeem", "billstatus", status, "finbillno", bill, "amount", amount, "copies", amount, "iopv", "1",
                "redeemdate", date, "redeemway", "amount_redeem", "tradechannel", "offline");
    }

    private static void revenue(long bill, String source, String amount, String plan, String expire) {
        TestData.add("cim_revenue", "billstatus", "C", "finbillno", bill, "amount", amount, "revenueamount", plan,
                "datasource", source, "expiredate", expire);
    }

    @Test
    void cutOffValuesSubscriptionsWithRedemptionsAndRevenueUpToIt() {
        ReportForm form = search("filter_islinetotal=false", "filter_querycutoffdate=custom", "filter_enddate=2024-06-30");
        // At the 2024-06-30 cut-off S4 (value date 2024-07-01) is absent; RS8 has no redemptions,
        // so its redemption cells are empty and its surplus is the full 10000.
        assertEquals(asList("S1|3000|3000|0|1|100|120|7000", "S5|10000|10000|0|1|0|0|0", "RS8|||||0|0|10000",
                "S6|10000|10000|0|1|0|0|0", "S2|400|400|40|1.1|40|40|4200"), rows(form, "finsubscribeno", "totalamount",
                "totalcopies", "realrevenue", "reviopv", "realamount", "planamount", "surplusamount_report"));

        // Ended, redeemed and cleared by the cut-off: S5 goes; S6 (cleared after it) goes at a later cut-off.
        form.input("filter_isinclude", "false");
        form.search();
        assertEquals("S1,RS8,S6,S2", bills(form));
        form.input("filter_querycutoffdate", "thisday");
        form.search();
        assertEquals("S1,S4,RS8,S2", bills(form));
    }

    @Test
    void eachFilterNarrowsTheSubscriptions() {
        // Each case holds comma-separated key=value inputs and the expected bills; the purchase
        // range also picks S4 (purchase date 2024-07-01), and the value-date range holds only S2.
        String[][] cases = {{"filter_lfinorginfo=Y", "S2"}, {"filter_linvestvarieties=V2", "S2"}, {"filter_lcurrency=USD", "S2"},
            {"filter_finaccount=002", "S2"}, {"filter_redeemway1=copies_redeem", "S2"},
            {"fpurranges=custom,fpurranges_startdate=2024-05-01,fpurranges_enddate=2024-07-01", "S4,S2"},
            {"fexpireranges=custom,fexpireranges_startdate=2025-01-01,fexpireranges_enddate=2025-12-31", "S2"},
            {"filter_intstart=custom,selfdefine_startdate=2024-05-01,selfdefine_enddate=2024-06-30", "S2"}};
        for (String[] c : cases) {
            assertEquals(c[1], bills(search(c[0].split(","))), c[0]);
        }
        // A range with no dates: the plug-in's error shows and the list stays as it was.
        ReportForm form = search();
        form.input("fpurranges", "custom");
        form.search();
        assertEquals(asList("error: 自定义日期范围须填写开始日期和结束日期。"), form.getNotifications());
        assertEquals("S1,S4,S5,RS8,S6,S2", bills(form));
    }

    @Test
    void tableHeadFilterOnTheNumberTakesEachCompareType() {
        ReportForm form = search();
        // Each case is a compare type, a value and the expected bills; each call replaces the
        // previous head filter, as NOT LIKE S1 returning five bills shows, and ISNULL finds
        // nothing since every row has a number.
        String[][] cases = {{"LIKE", "S8", "RS8"}, {"NOT LIKE", "S1", "S4,S5,RS8,S6,S2"}, {"=", "S2", "S2"},
            {"<>", "S2", "S1,S4,S5,RS8,S6"}, {"lIKE", "S", "S1,S4,S5,S6,S2"}, {"like", "8", "RS8"}, {"ISNULL", null, ""},
            {"NOTISNULL", null, "S1,S4,S5,RS8,S6,S2"}};
        for (String[] c : cases) {
            form.setTableHeadFilter("finsubscribeno", c[0], c[1]);
            assertEquals(c[2], bills(form), c[0]);
        }
    }

    @Test
    void dimensionGroupsWithSubtotalsAndTotalInStatCurrencyAndUnit() {
        // Org B leaves S6 (10000 CNY) and S2 (1000 USD, 7000 in CNY); in thousands that gives 10
        // and 7 and a total of 17.
        ReportForm form = search("filter_org=B", "filter_currencyunit=Thousand");
        form.input("filter_statdim", "currency");
        // Every row, subtotals and total included, carries the statistic currency.
        assertEquals(asList("0|CNY|S6|10|CNY", "1|CNY||10|CNY", "0|USD|S2|7|CNY", "1|USD||7|CNY", "2|合计||17|CNY"),
                rows(form, "sumlevel", "currencyname", "finsubscribeno", "amount_report", "statcurrency"));

        // With line totals off only the detail rows remain, and an empty unit shows whole amounts.
        form.input("filter_islinetotal", "false");
        assertEquals(asList("S6|10", "S2|7"), rows(form, "finsubscribeno", "amount_report"));
        form.input("filter_currencyunit", "");
        assertEquals(asList("S6|10000", "S2|7000"), rows(form, "finsubscribeno", "amount_report"));
        form.input("filter_statcurrency", "USD");
        // In USD, S6 becomes 10000 × 0.125 = 1250 and S2 stays 1000.
        assertEquals(asList("S6|USD|1250", "S2|USD|1000"), rows(form, "finsubscribeno", "statcurrency", "amount_report"));
    }

    @Test
    void theSubscriptionNumberOpensItsBillReadOnly() {
        ReportForm form = search("filter_lfinorginfo=Y");
        // Row 1 is S2, the only row left with bank Y; its number opens the subscription bill with
        // S2's id in view status.
        form.clickHyperlink("finsubscribeno", 1);
        BillShowParameter bill = (BillShowParameter) form.getShownForms().get(0);
        assertEquals(asList("cim_finsubscribe", this.s2, OperationStatus.VIEW), asList(bill.getFormId(), bill.getPkId(), bill.getStatus()));
    }

    @Test
    void fromTheSummaryItSetsThePassedFiltersAndSearches() {
        // As the summary's link passes them after the page round trip: ids (row currencies as text), dates as text.
        Object[] values = {"skipfromsumrpt", "true", "filter_org", asList(this.orgA, this.orgB), "filter_lfinorginfo", asList(this.bankY),
            "filter_lcurrency", asList(String.valueOf(this.usd)), "filter_linvestvarieties", asList(), "filter_querycutoffdate", "custom",
            "filter_enddate", "2024-05-31", "filter_redeemway1", "copies_redeem", "filter_isinclude", false, "filter_intstart", "custom",
            "selfdefine_startdate", "2024-05-01", "selfdefine_enddate", "2024-05-01"};
        // The values array is read two entries at a time as key and value into the parameter's
        // custom params before the form opens.
        ReportShowParameter parameter = new ReportShowParameter();
        parameter.setFormId("cim_detailrpt");
        for (int i = 0; i < values.length; i += 2) {
            parameter.getCustomParams().put((String) values[i], values[i + 1]);
        }
        ReportForm form = ReportForm.open(parameter);

        // Only S2 matches: bank Y, copies redemption and value date 2024-05-01 inside the one-day
        // range at the 05-31 cut-off; the model then shows the passed ids by number.
        assertEquals("S2", bills(form));
        assertEquals(asList("A,B", "Y", "USD", "2024-05-31", "copies_redeem", "false", "custom", "2024-05-01"),
                Arrays.stream("filter_org,filter_lfinorginfo,filter_lcurrency,filter_enddate,filter_redeemway1,filter_isinclude,filter_intstart,selfdefine_enddate"
                        .split(",")).map(k -> ReportForm.text(form.getModel().getValue(k))).collect(Collectors.toList()));
        assertTrue(form.isVisible("filter_enddate"));
    }

    @Test
    void optionsRerunTheQueryAndTheDimensionColumnLeads() {
        ReportForm form = ReportForm.open("cim_detailrpt");
        assertFalse(form.isVisible("filter_enddate"));
        form.input("filter_querycutoffdate", "custom");
        assertTrue(form.isVisible("filter_enddate"));
        form.input("filter_querycutoffdate", "lastmonth");
        assertFalse(form.isVisible("filter_enddate"));

        form.input("filter_statcurrency", "");
        form.search();
        assertEquals(asList("tip: 统计币种不能为空。"), form.getNotifications());
        assertEquals(0, form.getRows().size());

        form.input("filter_org", "");
        form.input("filter_statcurrency", "CNY");
        // No search() follows: changing the statistic currency reruns the query, and the empty org
        // lets both orgs' subscriptions through.
        assertEquals("S1,S4,S5,RS8,S6,S2", bills(form));

        String[][] dims = {{"org", "orgname", "Org B"}, {"finaccount", "finaccount", "002"},
            {"currency", "currencyname", "USD"}, {"investvarieties", "investvarietyname", "V2"}, {"finorginfo", "finorginfomain", "Bank Y"}};
        // For each dimension its column becomes the first visible one, and the second-to-last row,
        // the last group's subtotal before the total, carries that group's value.
        for (String[] dim : dims) {
            form.input("filter_statdim", dim[0]);
            assertEquals(dim[1], form.getVisibleColumns().get(0).getFieldKey());
            List<String> last = rows(form, dim[1]);
            assertEquals(dim[2], last.get(last.size() - 2), dim[0]);
        }
        // A refused search keeps the columns the last query made.
        form.input("filter_statdim", "org");
        form.input("filter_statcurrency", "");
        form.search();
        assertEquals("orgname", form.getVisibleColumns().get(0).getFieldKey());
    }

    /**
     * Each input is split at its first '=' into key and value; orgs A and B are set first, so a
     * case can still override filter_org.
     */
    private static ReportForm search(String... inputs) {
        ReportForm form = ReportForm.open("cim_detailrpt");
        form.input("filter_org", "A,B");
        for (String input : inputs) {
            form.input(input.substring(0, input.indexOf('=')), input.substring(input.indexOf('=') + 1));
        }
        form.search();
        return form;
    }

    /**
     * Keeps rows at sumlevel 0 only, so subtotal (1) and total (2) rows never enter the
     * comma-joined list.
     */
    private static String bills(ReportForm form) {
        return form.getRows().stream().filter(r -> "0".equals(ReportForm.text(r.get("sumlevel"))))
                .map(r -> ReportForm.text(r.get("finsubscribeno"))).collect(Collectors.joining(","));
    }
}
