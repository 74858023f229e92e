/*
 * Runs both deposit detail reports in the test runtime over seven deposits of org A, checking
 * rows, sums, bill links, query checks, F7 choices and the column order for each dimension. setUp
 * adds currencies with a USD-to-CNY rate of 7, one bank, two institutions of type "2", three
 * varieties with matching products, and D1's releases and revenue bill. Bill rows come first,
 * followed by sum rows with blank bill numbers. Both reports read cim_deposit bills.
 */
package kd.tmc.cim.report.form;

import static kd.tmc.cim.report.TestData.rows;
import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.orm.DataStore;
import kd.bos.report.ReportForm;
import kd.bos.report.ReportShowParameter;
import kd.tmc.cim.report.TestData;
import kd.tmc.fbp.common.util.DateUtils;

/** The deposit detail reports (cim_deposit_dtlrpt, ifm_deposit_dtlrpt) as the runtime opens and drives them. */
class DepositDetailFormTest {

    private long orgA;
    private long cny;
    private long d1;
    private long noticeProduct;

    @BeforeEach
    void setUp() {
        TestData.reset();
        long[] currencies = TestData.currencies();
        this.cny = currencies[0];
        long usd = currencies[1];
        this.orgA = TestData.add("bos_org", "number", "A", "basecurrency", this.cny);
        long orgB = TestData.add("bos_org", "number", "B", "basecurrency", this.cny);
        long bankType = TestData.add("bd_finorgtype", "type", "0", "enable", true);
        // The two institution types differ only in their type code, and the ifm report offers only
        // the type "2" institutions.
        long houseType = TestData.add("bd_finorgtype", "type", "2", "enable", true);
        long bank = TestData.add("bd_finorginfo", "number", "X", "name", "Bank X", "finorgtype", bankType, "org", this.orgA);
        long house = TestData.add("bd_finorginfo", "number", "C1", "finorgtype", houseType, "org", this.orgA);
        TestData.add("bd_finorginfo", "number", "C2", "finorgtype", houseType, "org", orgB);
        long fixed = TestData.add("cim_investvarieties", "number", "FIX", "name", "Fixed", "investtype", "fixed");
        long notice = TestData.add("cim_investvarieties", "number", "NOT", "name", "Notice", "investtype", "notice");
        // OTH is fixed like FIX, but the ifm variety picker leaves it out.
        long other = TestData.add("cim_investvarieties", "number", "OTH", "name", "Other", "investtype", "fixed");
        TestData.add("ifm_ldproduct", "number", "FIX", "servicecategory", "A");
        // The summary link passes products by id, and the detail report maps this product to the
        // NOT variety.
        this.noticeProduct = TestData.add("ifm_ldproduct", "number", "NOT", "servicecategory", "C");
        TestData.add("ifm_ldproduct", "number", "OTH", "servicecategory", "B");
        TestData.signIn(1L, this.orgA);
        // D1 is the only bill with releases and revenue.
        this.d1 = deposit("D1", bank, fixed, this.cny, "1000", "2024-02-01", "offline", "", "subscribe", null);
        // D2 is online with bank status TS and held in USD, so its 100 shows as 700.
        deposit("D2", bank, fixed, usd, "100", "2024-05-01", "online", "TS", "subscribe", null);
        // D3 is online with no bank status and is left out of every listing below.
        deposit("D3", bank, fixed, this.cny, "500", "2024-02-01", "online", "", "subscribe", null);
        // D4 is a notice deposit that ended on 30 June 2024. It counts for cut-offs before that
        // date and whenever ended deposits are included.
        deposit("D4", bank, notice, this.cny, "400", "2024-03-01", "offline", "", "subscribe_end", "2024-06-30");
        deposit("D5", house, fixed, this.cny, "800", "2024-02-01", "offline", "", "subscribe", null);
        deposit("D6", house, notice, this.cny, "200", "2024-02-01", "offline", "", "subscribe", null);
        deposit("D7", house, other, this.cny, "600", "2024-02-01", "offline", "", "subscribe", null);
        // One release is dated 1 March and one today, so a cut-off of today counts 500 and lastday
        // counts 300.
        release(this.d1, bank, fixed, "300", "2024-03-01");
        release(this.d1, bank, fixed, "200", DateUtils.getCurrentDate());
        // The revenue bill refers to D1 by bill number and shows as its totalamount of 50.
        TestData.add("cim_dptrevenue", "billstatus", "C", "loanbillno", "D1", "actpreinstamt", "50", "bizdate", "2024-04-01");
    }

    private long deposit(String billNo, long finOrg, long variety, long currency, String amount, String intDate,
                         String channel, String bankStatus, String bizStatus, String lastRedeemDate) {
        // Every deposit belongs to org A and has the term text 1年. The report prints its own label
        // (一年) for the online D2.
        return TestData.add("cim_deposit", "billno", billNo, "billstatus", "C", "org", this.orgA, "finorginfo", finOrg,
                "investvarieties", variety, "currency", currency, "amount", amount, "intdate", intDate, "tradechannel", channel,
                "bebankstatus", bankStatus, "deadline", "12", "term", "1年", "bizstatus", bizStatus, "lastredeemdate", lastRedeemDate);
    }

    /**
     * date may be a Date, as it is for the release dated today.
     */
    private void release(long deposit, long finOrg, long variety, String amount, Object date) {
        TestData.add("cim_release", "billstatus", "C", "org", this.orgA, "finorginfo", finOrg, "investvarieties", variety,
                "currency", this.cny, "finbillno", deposit, "amount", amount, "redeemdate", date, "tradechannel", "offline");
    }

    @Test
    void depositsAreValuedAsOfTheCutOff() {
        ReportForm form = ReportForm.open("cim_deposit_dtlrpt");
        form.input("filter_finorginfo", "X");
        form.search();
        // Today: both releases of D1, its interest; the online term labelled; USD at 7; the ended and the unsynced left out.
        assertEquals(asList("0|Bank X|D1|1年|1000|500|50|500", "0|Bank X|D2|一年|700|||700",
                "1|Bank X|||1700|500||1200", "2|合计|||1700|500||1200"),
                rows(form, "sumlevel", "finorginfo", "billno", "term", "amount_report", "redeemamount_report", "totalamount", "surplusamount_report"));

        // lastday leaves out the release dated today, so 300 is redeemed and 1000 - 300 = 700
        // remains.
        form.input("filter_querycutoffdate", "lastday");
        form.search();
        assertEquals("D1|300|700", rows(form, "billno", "redeemamount", "surplusamount").get(0));

        // D2 starts after the cut-off; D4 ended after it, so it still counts.
        form.input("filter_querycutoffdate", "custom");
        form.input("filter_enddate", "2024-04-30");
        form.search();
        assertEquals(asList("D1", "D4", "", ""), rows(form, "billno"));

        // By the end of 2024, D4 has ended and D2 has started.
        form.input("filter_enddate", "2024-12-31");
        form.search();
        assertEquals(asList("D1", "D2", "", ""), rows(form, "billno"));
        form.input("filter_isinclude", "true");
        form.input("filter_intstart", "custom");
        form.input("selfdefine_startdate", "2024-03-01");
        // With ended deposits included and value dates limited to 1 March through 1 May, D4 (1
        // March) and D2 (1 May) are kept, so both ends count, and D1 (1 February) is dropped.
        form.input("selfdefine_enddate", "2024-05-01");
        form.search();
        assertEquals(asList("D2", "D4", "", ""), rows(form, "billno"));
    }

    @Test
    void billNumberOpensTheBillOfTheReportAndInvestType() {
        ReportForm cim = ReportForm.open("cim_deposit_dtlrpt");
        cim.input("filter_finorginfo", "X");
        // Ended deposits are included, so the rows are D1, D2, D4 and the two sum rows. Row 4 is a
        // sum row and opens nothing.
        cim.input("filter_isinclude", "true");
        cim.search();
        cim.clickHyperlink("billno", 1);
        cim.clickHyperlink("billno", 3);
        cim.clickHyperlink("billno", 4);
        ReportForm ifm = ReportForm.open("ifm_deposit_dtlrpt");
        // The ifm report defaults to institution C1, which lists D5 and D6.
        ifm.search();
        ifm.clickHyperlink("billno", 1);
        ifm.clickHyperlink("billno", 2);
        List<String> opened = cim.getShownForms().stream().map(this::bill).collect(Collectors.toList());
        opened.addAll(ifm.getShownForms().stream().map(this::bill).collect(Collectors.toList()));
        // The form opened depends on both the report and the variety: notice varieties open the
        // notice forms.
        assertEquals(asList("cim_deposit D1", "cim_noticedeposit D4", "ifm_deposit D5", "ifm_notice_deposit D6"), opened);

        TestData.reset();
        // With the store emptied, the link finds no bill and shows a tip that the data does not
        // exist instead of opening a form.
        ifm.clickHyperlink("billno", 1);
        assertEquals(asList("tip: 您所查询的数据不存在，请检查后再进行操作。"), ifm.getNotifications());
    }

    private String bill(FormShowParameter parameter) {
        // Checks that each opened form is view-only on a new tab, and names it by form id and bill
        // number, reading the number from cim_deposit whichever form opened.
        BaseShowParameter bill = (BaseShowParameter) parameter;
        assertEquals(OperationStatus.VIEW, bill.getStatus());
        assertEquals(ShowType.MainNewTabPage, bill.getOpenStyle().getShowType());
        Object billNo = DataStore.get("cim_deposit", bill.getPkId()).get("billno");
        return bill.getFormId() + " " + billNo;
    }

    @Test
    void theQueryIsCheckedBeforeItRuns() {
        ReportForm cim = ReportForm.open("cim_deposit_dtlrpt");
        // Each search below fails one check, in the order of the expected tips: no cut-off, a
        // custom cut-off without an end date, no currency, and a custom value-date range with only
        // its start.
        cim.input("filter_querycutoffdate", "");
        cim.search();
        cim.input("filter_querycutoffdate", "custom");
        cim.input("filter_enddate", "");
        cim.search();
        cim.input("filter_enddate", "2024-12-31");
        cim.input("filter_statcurrency", "");
        cim.search();
        cim.input("filter_statcurrency", "CNY");
        cim.input("filter_intstart", "custom");
        cim.input("selfdefine_startdate", "2024-01-01");
        cim.search();
        ReportForm ifm = ReportForm.open("ifm_deposit_dtlrpt");
        // The ifm report also requires a deposit institution.
        ifm.input("filter_finorginfo", "");
        ifm.search();
        assertEquals(asList("tip: 查询截止日期不能为空。", "tip: 自定义查询截止日期不能为空。", "tip: 统计币种不能为空。",
                "tip: 当存款起息日为自定义时，自定义范围不能为空。"), cim.getNotifications());
        assertEquals(asList("tip: 存款机构不能为空。"), ifm.getNotifications());
        // A search that fails a check runs no query.
        assertTrue(cim.getRows().isEmpty() && ifm.getRows().isEmpty());
        // A cut-off other than custom needs no end date.
        cim.input("filter_enddate", "");
        cim.input("filter_querycutoffdate", "thisday");
        // Clearing the value-date choice also clears the half-filled custom range from the check.
        cim.input("filter_intstart", "");
        cim.search();
        assertFalse(cim.getRows().isEmpty());
    }

    @Test
    void ifmDefaultsToAndOffersOnlyClearingHousesAndItsProducts() {
        ReportForm ifm = ReportForm.open("ifm_deposit_dtlrpt");
        assertEquals("C1", ReportForm.text(ifm.getModel().getValue("filter_finorginfo")));
        // The picker offers both type "2" institutions, C2 of org B included, but not bank X.
        assertEquals("C1,C2", ReportForm.text(ifm.openF7("filter_finorginfo")));
        assertEquals("FIX,NOT", ReportForm.text(ifm.openF7("filter_investvarieties")));
        ifm.search();
        // D7, whose OTH variety is not offered, is left out too.
        assertEquals(asList("D5", "D6", "", ""), rows(ifm, "billno"));
    }

    @Test
    void openedFromTheSummaryTheQueryRunsOnThePassedValues() {
        // The custom params of the summary's detail link, as the page receives them (ids Long, dates as text).
        Map<String, Object> params = new HashMap<>();
        // Institution and variety arrive empty, so only the product narrows the deposits.
        Object[] values = {"skipfromsumrpt", "true", "filter_org", asList(this.orgA), "filter_finorginfo", asList(),
            "filter_investvarieties", asList(), "filter_currency", asList(this.cny), "filter_product", asList(this.noticeProduct),
            "filter_querycutoffdate", "custom", "filter_enddate", "2024-06-29", "filter_isinclude", false, "filter_intstart", "custom",
            "selfdefine_startdate", "2024-01-01", "selfdefine_enddate", "2024-12-31"};
        for (int i = 0; i < values.length; i += 2) {
            params.put((String) values[i], values[i + 1]);
        }
        FormShowParameter parameter = new ReportShowParameter();
        parameter.setFormId("ifm_deposit_dtlrpt");
        parameter.setCustomParams(params);

        ReportForm ifm = ReportForm.open(parameter);
        // Opening applies the passed values: the product becomes variety NOT, the custom end date
        // is kept, and the query way becomes org.
        assertEquals("NOT|2024-06-29|org", asList("filter_investvarieties", "filter_enddate", "filter_queryway").stream()
                .map(key -> ReportForm.text(ifm.getModel().getValue(key))).collect(Collectors.joining("|")));
        assertTrue(ifm.isVisible("filter_enddate"));
        // The query runs on open without a search, giving D6 and its two sum rows.
        assertEquals(asList("D6", "", ""), rows(ifm, "billno"));
    }

    @Test
    void dimensionAndLineTotalRerunTheQuery() {
        ReportForm cim = ReportForm.open("cim_deposit_dtlrpt");
        // The end date field shows only for a custom cut-off.
        assertFalse(cim.isVisible("filter_enddate"));
        cim.input("filter_querycutoffdate", "custom");
        assertTrue(cim.isVisible("filter_enddate"));

        // Dimension v groups by variety and moves that column first. Each group ends in a
        // subtotal, and the report ends in a total.
        cim.input("filter_statdim", "v");
        assertEquals("investvarieties,finorginfo,org,currencyname,billno", columns(cim));
        assertEquals(asList("Fixed|D1", "Fixed|D2", "Fixed|D5", "Fixed|", "Notice|D6", "Notice|", "Other|D7", "Other|", "合计|"),
                rows(cim, "investvarieties", "billno"));
        // Without line totals only bill rows remain, and this change reruns the query.
        cim.input("filter_islinetotal", "false");
        assertEquals(asList("D1", "D2", "D5", "D6", "D7"), rows(cim, "billno"));
        // Dimension c groups by currency: the CNY bills, then D2 in USD, still without sum rows.
        cim.input("filter_statdim", "c");
        assertEquals("currencyname,finorginfo,org,investvarieties,billno", columns(cim));
        assertEquals(asList("CNY|D1", "CNY|D5", "CNY|D6", "CNY|D7", "USD|D2"), rows(cim, "currencyname", "billno"));
    }

    private static String columns(ReportForm form) {
        // Joins the keys of the first five visible columns with commas.
        return form.getVisibleColumns().subList(0, 5).stream().map(c -> c.getFieldKey()).collect(Collectors.joining(","));
    }
}
