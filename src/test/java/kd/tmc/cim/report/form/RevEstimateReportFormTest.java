/*
 * Tests the revenue estimate report and the deposit interest service behind it. setUp builds one
 * org, one institution, three investment varieties (notice, fixed, finance) and a set of deposits
 * and subscriptions, each meant to exercise one rule: a release splitting a notice deposit, expiry
 * cutting a fixed deposit, a zero rate, an unaudited bill, and redemption by amount or by copies.
 * searchMarch opens the report for March and searches; the tests then check the rows, the
 * drill-down forms and the validation tips. The last test calls CalcDepositIntServiceImpl directly
 * to check how releases split the window into periods.
 */
package kd.tmc.cim.report.form;

import static kd.tmc.cim.report.TestData.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.bill.BillShowParameter;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.report.ReportForm;
import kd.tmc.cim.mservice.api.BatchCalcBillIntReq;
import kd.tmc.cim.mservice.api.CalcBillIntReq;
import kd.tmc.cim.mservice.interest.CalcDepositIntServiceImpl;
import kd.tmc.cim.report.TestData;
import kd.tmc.fbp.common.model.interest.IntBillDetailInfo;
import kd.tmc.fbp.common.model.interest.IntBillInfo;
import kd.tmc.fbp.common.util.DateUtils;

/** The revenue estimate report (cim_revestimaterpt) as the runtime opens and drives it, and its interest rule. */
class RevEstimateReportFormTest {

    /**
     * CNY id; the calculation card must carry it as its currency parameter.
     */
    private long cny;
    private long orgA;
    private long bank;
    /**
     * Ids of N1, F1 and S1, the bills the drill-down test expects to open from rows 1 to 3.
     */
    private long n1;
    private long f1;
    private long s1;
    /**
     * Fixed-deposit variety, reused by the split test to add its own deposits.
     */
    private long fixed;

    @BeforeEach
    void setUp() {
        TestData.reset();
        long[] currencies = TestData.currencies();
        this.cny = currencies[0];
        long usd = currencies[1];
        this.orgA = TestData.add("bos_org", "number", "A", "name", "Org A", "basecurrency", this.cny);
        this.bank = TestData.add("bd_finorginfo", "number", "X", "name", "Bank X");
        TestData.signIn(1L, this.orgA);
        long notice = TestData.add("cim_investvarieties", "number", "V1", "name", "Notice", "investtype", "notice");
        this.fixed = TestData.add("cim_investvarieties", "number", "V2", "name", "Fixed", "investtype", "fixed");
        long finance = TestData.add("cim_investvarieties", "number", "V3", "name", "Finance", "investtype", "finance");
        // N1 is a notice deposit with no basis and no expiry; only the release below changes its
        // principal inside the window.
        this.n1 = deposit("N1", "C", notice, this.cny, "100000", "3.6", "", "2024-01-01", null);
        // F1 is in USD on basis 365 and expires on March 21, so its estimate stops there instead
        // of at the window end.
        this.f1 = deposit("F1", "C", this.fixed, usd, "10000", "3.65", "365", "2023-09-01", "2024-03-21");
        // A zero rate gives zero interest; Z shows only when filter_showzeroint is on.
        deposit("Z", "C", this.fixed, this.cny, "5000", "0", "", "2024-01-01", null);
        // Status A (not audited), so U never appears in the rows.
        deposit("U", "A", this.fixed, this.cny, "5000", "3", "", "2024-01-01", null);
        // Releasing 40000 on March 11 leaves 60000 for the rest of the window.
        TestData.add("cim_release", "billstatus", "C", "finbillno", this.n1, "amount", "40000", "redeemdate", "2024-03-11");
        // S1 is redeemed by amount and takes its value date, March 16, as its start.
        this.s1 = subscribe("S1", finance, "amount_redeem");
        // S2 is redeemed by copies and is absent from the expected rows.
        subscribe("S2", finance, "copies_redeem");
        // The expected S1 row keeps 200000 for all 16 days, so this redemption changes neither
        // S1's principal nor its days.
        TestData.add("cim_redeem", "billstatus", "C", "finbillno", this.s1, "amount", "50000", "redeemdate", "2024-03-20",
                "redeemway", "copies_redeem");
    }

    /**
     * Every deposit belongs to orgA and the one institution; rate, basis and dates are passed
     * through as given, including an empty basis and a null expiry.
     */
    private long deposit(String billNo, String status, long variety, long currency, String amount, String rate, String basis,
                         String intDate, String expireDate) {
        return TestData.add("cim_deposit", "billno", billNo, "billstatus", status, "org", this.orgA, "finorginfo", this.bank,
                "investvarieties", variety, "currency", currency, "amount", amount, "interestrate", rate, "basis", basis,
                "intdate", intDate, "expiredate", expireDate, "tradechannel", "offline");
    }

    /**
     * Every subscription is 200000 CNY at a planned revenue of 3.6, runs from March 16 to December
     * 31, and is audited.
     */
    private long subscribe(String billNo, long variety, String redeemWay) {
        return TestData.add("cim_finsubscribe", "billno", billNo, "billstatus", "C", "org", this.orgA, "finorginfo", this.bank,
                "investvarieties", variety, "currency", this.cny, "amount", "200000", "planrevenue", "3.6",
                "valuedate", "2024-03-16", "expiredate", "2024-12-31", "redeemway", redeemWay, "tradechannel", "offline");
    }

    /**
     * The end date is exclusive in the day count: March 1 to April 1 gives 31 days.
     */
    private static ReportForm searchMarch() {
        ReportForm form = ReportForm.open("cim_revestimaterpt");
        form.input("filter_revstartdate", "2024-03-01");
        form.input("filter_revenddate", "2024-04-01");
        form.search();
        return form;
    }

    @Test
    void estimateOfTheAuditedBillsOverThePeriodGroupedByOrg() {
        // N1 earns 100000*3.6%/360 = 10 a day for 10 days and 6 a day for 21 days, so 226. F1
        // earns 1 USD a day for 20 days, 20 or 140 CNY. S1 earns 20 a day for 16 days, 320. The
        // subtotal is 226+140+320 = 686.
        ReportForm form = searchMarch();
        // N1: 10 days of 100000 and, after the release, 21 of 60000 at 3.6%/360; F1 stops at expiry, 20 days at
        // 3.65%/365 in USD (x7); S1 starts at its value date; Z (no interest), U (unaudited), S2 (by copies) are left out.
        assertEquals(Arrays.asList(
                "0|Org A|N1|2024-03-01|2024-04-01|31|100000|226|226",
                "0|Org A|F1|2024-03-01|2024-03-21|20|10000|20|140",
                "0|Org A|S1|2024-03-16|2024-04-01|16|200000|320|320",
                "1|Org A|||||||686", "2|合计|||||||686"),
                rows(form, "sumlevel", "orgname", "billno", "revstartdate", "revenddate", "revdays", "startdayamount",
                        "oriestimateint", "statestimateint"));

        // Restricting to deposits drops N1 and S1. Showing zero interest adds Z, so the subtotal
        // and total are F1's 140.
        form.input("filter_busitype", "deposit");
        form.input("filter_showzeroint", "true");
        form.search();
        assertEquals(Arrays.asList("F1|140", "Z|0", "|140", "|140"), rows(form, "billno", "statestimateint"));
    }

    @Test
    void theEstimateOpensItsCalculationAndTheBillNumberItsBill() throws Exception {
        ReportForm form = searchMarch();
        // The estimate link on row 1 (N1) opens the calculation card; it is the first shown form.
        form.clickHyperlink("oriestimateint", 1);
        FormShowParameter card = form.getShownForms().get(0);
        assertEquals("cim_revestcaldetailcard", card.getFormId());
        assertEquals(this.cny, card.getCustomParams().get("currency"));
        // The calculation arrives as a JSON string whose amount and per-period principal and days
        // match the 10-day and 21-day split.
        JsonNode calc = new ObjectMapper().readTree((String) card.getCustomParams().get("RevEstimateReport"));
        assertEquals(226.0, calc.get("amount").asDouble());
        List<String> periods = new ArrayList<>();
        for (JsonNode period : calc.get("details")) {
            periods.add(period.get("principle").asText() + "|" + period.get("days").asInt());
        }
        assertEquals(Arrays.asList("100000|10", "60000|21"), periods);

        List<String> bills = new ArrayList<>();
        // Shown form 0 is the card, so the bill opened from row r is at index r.
        for (int row = 1; row <= 3; row++) {
            form.clickHyperlink("billno", row);
            BillShowParameter bill = (BillShowParameter) form.getShownForms().get(row);
            bills.add(bill.getFormId() + " " + bill.getPkId());
        }
        // N1 opens as cim_noticedeposit while F1 opens as cim_deposit, so the form id depends on
        // the bill's variety.
        assertEquals(Arrays.asList("cim_noticedeposit " + this.n1, "cim_deposit " + this.f1, "cim_finsubscribe " + this.s1), bills);
    }

    @Test
    void theQueryNeedsACurrencyAndAnEndAfterTheStart() {
        ReportForm form = ReportForm.open("cim_revestimaterpt");
        IDataModel model = form.getModel();
        // Each blank required field gives one tip and no rows.
        form.input("filter_statcurrency", "");
        form.input("filter_revenddate", "2024-04-01");
        form.search();
        form.input("filter_statcurrency", "CNY");
        form.input("filter_revenddate", "");
        form.search();
        form.input("filter_revstartdate", "2024-03-01");
        // An end date equal to the start is rejected at input: the end is cleared and a tip is
        // raised.
        form.input("filter_revenddate", "2024-03-01");
        assertNull(model.getValue("filter_revenddate"));
        form.input("filter_revenddate", "2024-04-01");
        // A start after the end is rejected the same way, and the start is cleared instead.
        form.input("filter_revstartdate", "2024-05-01");
        assertNull(model.getValue("filter_revstartdate"));
        // Set with no change event (as a saved filter is restored): the search clears the end date, once.
        model.beginInit();
        model.setValue("filter_revstartdate", "2024-04-01");
        model.endInit();
        form.search();
        assertNull(model.getValue("filter_revenddate"));
        String after = "tip: 收益结束日期必须大于收益开始日期。";
        // Two tips come from searches and three from the date-order check, in the order they were
        // raised.
        assertEquals(Arrays.asList("tip: 统计币种不能为空。", "tip: 收益结束日期不能为空。", after, after, after), form.getNotifications());
        assertEquals(Collections.emptyList(), form.getRows());

        form.input("filter_revstartdate", "2024-03-01");
        form.input("filter_revenddate", "2024-04-01");
        // Grouping by currency gives one subtotal per currency: CNY 226+320 = 546 and USD 140.
        form.input("filter_statdim", "currency");
        assertEquals("currencyname", form.getVisibleColumns().get(0).getFieldKey());
        assertEquals(Arrays.asList("0|CNY|226", "0|USD|140", "0|CNY|320", "1|CNY|546", "1|USD|140", "2|合计|686"),
                rows(form, "sumlevel", "currencyname", "statestimateint"));
    }

    @Test
    void aReleaseInsideTheWindowSplitsItIntoTwoPeriods() {
        // Both deposits are 100000 CNY at 3.6 from January 1, with no expiry.
        long d = deposit("D", "C", this.fixed, this.cny, "100000", "3.6", "", "2024-01-01", null);
        long late = deposit("L", "C", this.fixed, this.cny, "100000", "3.6", "", "2024-01-01", null);
        // A release before the window already lowers the starting principal to 90000.
        TestData.add("cim_release", "billstatus", "C", "finbillno", d, "amount", "10000", "redeemdate", "2024-02-15");
        TestData.add("cim_release", "billstatus", "C", "finbillno", d, "amount", "30000", "redeemdate", "2024-03-11");
        // This release is unaudited and leaves the principal unchanged.
        TestData.add("cim_release", "billstatus", "A", "finbillno", d, "amount", "5000", "redeemdate", "2024-03-20");
        // Results are keyed by bill id. The request for L has its start after its end.
        Map<Long, IntBillInfo> result = new CalcDepositIntServiceImpl().batchCalcDepositInt(new BatchCalcBillIntReq(Arrays.asList(
                CalcBillIntReq.build(d, day("2024-03-01"), day("2024-04-01")),
                CalcBillIntReq.build(late, day("2024-04-02"), day("2024-04-01")))));

        IntBillInfo info = result.get(d);
        // 90000*3.6%/360 = 9 a day for 10 days is 90; 60000 at 6 a day for 21 days is 126;
        // together 216.00.
        assertEquals("216.00", info.getAmount().toPlainString());
        assertEquals(Arrays.asList("90000|2024-03-01|2024-03-11|10|90.00", "60000|2024-03-11|2024-04-01|21|126.00"),
                info.getDetails().stream().map(RevEstimateReportFormTest::period).collect(Collectors.toList()));
        // A window that ends before it starts yields no periods.
        assertEquals(Collections.emptyList(), result.get(late).getDetails());
    }

    /**
     * Formats one period as principal, begin date, end date, days and amount.
     */
    private static String period(IntBillDetailInfo p) {
        return ReportForm.text(p.getPrinciple()) + "|" + ReportForm.text(p.getBeginDate()) + "|" + ReportForm.text(p.getEndDate())
                + "|" + p.getDays() + "|" + p.getAmount().toPlainString();
    }

    /**
     * Parses a yyyy-MM-dd string into the Date the interest requests take.
     */
    private static Date day(String text) {
        return DateUtils.stringToDate(text, "yyyy-MM-dd");
    }
}
