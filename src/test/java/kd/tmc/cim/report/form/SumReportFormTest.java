/*
 * Tests the investment summary report cim_sumrpt through ReportForm. setUp builds five orgs in an
 * org view tree, two banks of one category and a broker, two varieties, five subscriptions, three
 * redemptions and one revenue bill, signed in under org B. The tests open the report and change
 * the filter_statdim value, which picks the grouping columns (oc gives org then currency, fc
 * institution then currency). They also vary units, bank level, cut-off and start-date filters,
 * then assert rows, column layout, detail drill-down and validation tips. Amounts are converted at
 * USD 7 to CNY.
 */
package kd.tmc.cim.report.form;

import static kd.tmc.cim.report.TestData.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.report.ReportColumn;
import kd.bos.report.ReportForm;
import kd.tmc.cim.report.TestData;

/** cim_sumrpt through the runtime. View V: A over B and C, C over D and E; banks X1, X2 of category K, broker N. */
class SumReportFormTest {

    /**
     * Ids compared against drill-down parameters and used as parents in the org tree.
     */
    private long orgA;
    private long orgB;
    private long x1;
    private long x2;

    @BeforeEach
    void setUp() {
        TestData.reset();
        long[] currencies = TestData.currencies();
        long cny = currencies[0];
        long usd = currencies[1];
        this.orgA = org("A", cny);
        this.orgB = org("B", cny);
        long orgC = org("C", cny);
        long orgD = org("D", cny);
        long orgE = org("E", cny);
        long view = TestData.add("bos_orgview", "number", "V", "name", "V");
        // Each pair is {org, parent}, where a parent of 0 marks the root; it is stored as a null
        // parent.
        long[][] tree = {{this.orgA, 0}, {this.orgB, this.orgA}, {orgC, this.orgA}, {orgD, orgC}, {orgE, orgC}};
        for (long[] node : tree) {
            TestData.add("bos_orgstructure", "view", view, "org", node[0], "parent", node[1] == 0 ? null : node[1]);
        }
        // Type 0 is a bank and type 1 a broker; the line-total rows are labelled with these type
        // names.
        long bank = TestData.add("bd_finorgtype", "name", "Bank", "type", "0");
        long broker = TestData.add("bd_finorgtype", "name", "Broker", "type", "1");
        long cat = TestData.add("bd_bankcategory", "name", "Cat K");
        this.x1 = TestData.add("bd_finorginfo", "number", "X1", "name", "X1", "bank_cate", cat, "finorgtype", bank);
        this.x2 = TestData.add("bd_finorginfo", "number", "X2", "name", "X2", "bank_cate", cat, "finorgtype", bank);
        long n = TestData.add("bd_finorginfo", "number", "N", "name", "N", "finorgtype", broker);
        long p = TestData.add("cim_investvarieties", "number", "P", "name", "P");
        long q = TestData.add("cim_investvarieties", "number", "Q", "name", "Q");
        TestData.signIn(1L, this.orgB);
        // Only copies-redeemed subscriptions get buycopies equal to their amount, so S2 and S5
        // carry copies.
        long s1 = subscribe("S1", this.orgA, this.x1, p, cny, "1000", "amount_redeem", "2024-02-01", null);
        long s2 = subscribe("S2", this.orgB, this.x2, q, usd, "100", "copies_redeem", "2024-02-15", null);
        subscribe("S3", orgD, n, p, cny, "500", "amount_redeem", "2024-06-01", null);
        // S4 has a later value date than the others; a custom cut-off of 2024-12-31 leaves it out.
        subscribe("S4", this.orgA, this.x1, q, cny, "200", "amount_redeem", "2025-03-01", null);
        // S5 has a clear date, so its service status is subscribe_end instead of subscribe.
        long s5 = subscribe("S5", this.orgB, n, q, cny, "400", "copies_redeem", "2024-05-01", "2024-08-01");
        // Redeems 300 of S1, leaving A a surplus of 1200-300 = 900.
        redeem(s1, this.orgA, this.x1, cny, "300", "0", "0", "amount_redeem", "2024-03-01");
        // 40 of S2's 100 copies are redeemed with revenue 5, leaving a surplus of 60, which is 420
        // CNY.
        redeem(s2, this.orgB, this.x2, usd, "40", "40", "5", "copies_redeem", "2024-04-01");
        // Redeems all of S5, so B's CNY surplus is 0.
        redeem(s5, this.orgB, n, cny, "400", "400", "0", "copies_redeem", "2024-08-01");
        // Future revenue 12 on S2; plus the redemption's revenue of 5, that is 17 USD, shown as
        // 119.
        TestData.add("cim_revenue", "billstatus", "C", "finbillno", s2, "amount", "10", "revenueamount", "12",
                "datasource", "revenue", "expiredate", "2024-05-01");
    }

    private static long org(String name, long currency) {
        return TestData.add("bos_org", "number", name, "name", name, "basecurrency", currency);
    }

    private static long subscribe(String no, long org, long bank, long variety, long currency, String amount, String way,
                                  String valueDate, String clearDate) {
        return TestData.add("cim_finsubscribe", "billno", no, "billstatus", "C", "org", org, "finorginfo", bank,
                "investvarieties", variety, "currency", currency, "amount", amount, "buycopies", way.startsWith("copies") ? amount : "0", "redeemway", way,
                "tradechannel", "offline", "purchasedate", valueDate, "valuedate", valueDate, "cleardate", clearDate,
                "finservicestatus", clearDate == null ? "subscribe" : "subscribe_end");
    }

    private static void redeem(long sub, long org, long bank, long currency, String amount, String copies, String revenue,
                               String way, String date) {
        TestData.add("cim_redeem", "billstatus", "C", "finbillno", sub, "org", org, "finorginfo", bank, "currency", currency,
                "amount", amount, "copies", copies, "realrevenue", revenue, "redeemway", way, "redeemdate", date,
                "tradechannel", "offline");
    }

    @Test
    void tiledSummaryConvertsSubtotalsAndFilters() {
        ReportForm form = ReportForm.open("cim_sumrpt");
        // Tiled by org then currency: A is S1+S4 = 1200 and B USD is 100, which is 700. The grand
        // total is 1200+400+700+500 = 2800.
        form.input("filter_statdim", "oc");
        // USD at 7; future revenue 12 adds the copies redemption's revenue 5; only copies redemptions have copies.
        assertEquals(Arrays.asList("0|A|CNY|1200|1200|900|0|0", "1|A|小计||1200|900|0|0", "0|B|CNY|400|400|0|0|0",
                "0|B|USD|100|700|420|119|60", "1|B|小计||1100|420|119|60", "0|D|CNY|500|500|500|0|0",
                "1|D|小计||500|500|0|0", "2|合计|||2800|1820|119|60"),
                rows(form, "sumlevel", "orgname", "currencyname", "oriamt", "statamt", "statsurpamt", "statfutureamt", "surpluscopies"));
        // In thousands with banks folded to their category: Cat K CNY is S1+S4 = 1.2, and N is
        // S3+S5 = 0.9.
        form.input("filter_currencyunit", "Thousand");
        form.input("filter_banklevel", "1");
        form.input("filter_statdim", "fc");
        assertEquals(Arrays.asList("Cat K|CNY|1.2|1.2", "Cat K|USD|0.1|0.7", "Cat K|小计||1.9", "N|CNY|0.9|0.9", "N|小计||0.9",
                "合计|||2.8"), rows(form, "finorginfoname", "currencyname", "oriamt", "statamt"));

        form.input("filter_statdim", "c");
        form.input("filter_islinetotal", "false");
        // The 2024-12-31 cut-off drops S4: CNY is 1000+400+500, or 1.9.
        form.input("filter_querycutoffdate", "custom");
        form.input("filter_enddate", "2024-12-31");
        form.search();
        assertEquals(Arrays.asList("CNY|1.9", "USD|0.1"), rows(form, "currencyname", "oriamt"));
        // Switching isinclude off removes the 400 of S5, the cleared subscription: CNY falls to
        // 1.5.
        form.input("filter_isinclude", "false");
        form.search();
        assertEquals(Arrays.asList("CNY|1.5", "USD|0.1"), rows(form, "currencyname", "oriamt"));
        // A start range from March 1 keeps only S3, which has value date June 1.
        form.input("filter_intstart", "custom");
        form.input("selfdefine_startdate", "2024-03-01");
        form.input("selfdefine_enddate", "2024-12-31");
        form.search();
        assertEquals(Arrays.asList("CNY|0.5"), rows(form, "currencyname", "oriamt"));
    }

    @Test
    void institutionTreePutsBanksUnderTheirCategory() {
        ReportForm form = ReportForm.open("cim_sumrpt");
        form.input("filter_islinetotal", "false");
        form.input("filter_statdim", "f");
        // Without line totals, Cat K is a group node over X1 (1200) and X2 (700 after conversion).
        assertEquals(Arrays.asList("Cat K|1|1900", "X1|0|1200", "X2|0|700", "N|0|900"), rows(form, "finorginfoname", "isgroupnode", "amount"));
        form.input("filter_islinetotal", "true");
        // Line totals add one subtotal per institution type, labelled by type name, then a grand
        // total.
        assertEquals(Arrays.asList("Cat K|1900", "X1|1200", "X2|700", "Bank小计|1900", "N|900", "Broker小计|900", "合计|2800"),
                rows(form, "finorginfoname", "amount"));
    }

    @Test
    void orgTreeSumsParentsAndLeavesOutOrgsWithoutBusiness() {
        ReportForm form = ReportForm.open("cim_sumrpt");
        // By org view V in step mode, each parent sums its subtree: A is 1200+1100+500 and C is
        // D's 500. E has no business and gets no row.
        form.input("filter_queryway", "orgview");
        form.input("filter_orgview", "V");
        form.input("filter_showttype", "step");
        form.input("filter_statdim", "o");
        assertEquals(Arrays.asList("A|1|2800", "B|2|1100", "C|2|500", "D|3|500", "合计|0|2800"), rows(form, "orgname", "level", "amount"));
    }

    @Test
    void detailLinkOpensTheDetailOfTheRowOrOfTheRowsUnderIt() {
        ReportForm form = ReportForm.open("cim_sumrpt");
        // The filter keeps orgs A, B and D, and the cut-off removes S4.
        form.input("filter_org", "A,B,D");
        form.input("filter_querycutoffdate", "custom");
        form.input("filter_enddate", "2024-12-31");
        form.input("filter_statdim", "ic");
        assertEquals(Arrays.asList("P|CNY", "P|小计", "Q|CNY", "Q|USD", "Q|小计", "合计|"), rows(form, "investname", "currencyname"));
        // Row 3 is Q|CNY, whose only bill is S5.
        form.clickHyperlink("detail", 3);
        assertEquals(Arrays.asList("S5"), bills(form.getOpenedReport()));
        // Row 1 is P|CNY, which covers S1 and S3.
        form.clickHyperlink("detail", 1);
        assertEquals(Arrays.asList("S1", "S3"), bills(form.getOpenedReport()));

        form.input("filter_islinetotal", "false");
        form.input("filter_statdim", "f");
        // Row 1 is the Cat K group node, so its detail covers the bills of both banks, S1 and S2.
        form.clickHyperlink("detail", 1);
        assertEquals(Arrays.asList("S1", "S2"), bills(form.getOpenedReport()));
        form.input("filter_banklevel", "1");
        form.input("filter_statdim", "fc");
        form.clickHyperlink("detail", 1);
        // The fourth shown form (index 3) follows three earlier detail clicks, and it passes both
        // bank ids in filter_lfinorginfo.
        assertEquals(new HashSet<>(Arrays.asList(this.x1, this.x2)),
                new HashSet<>((List<?>) form.getShownForms().get(3).getCustomParams().get("filter_lfinorginfo")));
        assertEquals(Arrays.asList("S1"), bills(form.getOpenedReport()));
    }

    @Test
    void searchChecksItsFieldsAndLaysOutTheColumnsOfTheDimension() {
        ReportForm form = ReportForm.open("cim_sumrpt");
        // A blank cut-off type, a blank custom end, a blank currency and a custom start without an
        // end each give one tip. No rows are produced.
        form.input("filter_querycutoffdate", "");
        form.search();
        form.input("filter_querycutoffdate", "custom");
        form.input("filter_enddate", "");
        form.search();
        form.input("filter_enddate", "2024-12-31");
        form.input("filter_statcurrency", "");
        form.search();
        form.input("filter_statcurrency", "CNY");
        form.input("filter_intstart", "custom");
        form.input("selfdefine_startdate", "2024-01-01");
        form.search();
        assertEquals(Arrays.asList("tip: 查询截止日期不能为空。", "tip: 自定义查询截止日期不能为空。", "tip: 统计币种不能为空。",
                "tip: 当理财起始日为自定义时，自定义范围不能为空。"), form.getNotifications());
        assertTrue(form.getRows().isEmpty());

        form.input("filter_intstart", "");
        // A cut-off other than custom needs no end date.
        form.input("filter_enddate", "");
        form.input("filter_querycutoffdate", "thisday");
        form.search();
        // The default layout starts with org, institution and currency, and shows buycopies with
        // no plain amount column.
        assertTrue(columns(form).startsWith("orgname,finorginfoname,currencyname,oriamt,statamt,oriredeemamt,statredeemamt,"));
        assertTrue(columns(form).contains("buycopies") && !columns(form).contains(",amount,"));
        form.input("filter_redeemway", "amount_redeem");
        form.input("filter_statdim", "o");
        // Amount-redeem with org grouping switches to plain amount columns and drops the
        // currency-pair and copies columns.
        assertEquals("orgname,amount,redeemamount,surplusamount,futureamount,realrevenue,tocurrency,detail", columns(form));
        // Org B's subscriptions are both copies-redeemed, so only A and D remain.
        assertEquals(Arrays.asList("A|1200", "D|500", "合计|1700"), rows(form, "orgname", "amount"));
    }

    /**
     * Joins the visible column field keys in order, separated by commas.
     */
    private static String columns(ReportForm form) {
        return form.getVisibleColumns().stream().map(ReportColumn::getFieldKey).collect(Collectors.joining(","));
    }

    /**
     * Reads the subscription numbers of a detail report, skips blank (subtotal) rows, and sorts
     * them so the assertions do not depend on row order.
     */
    private static List<String> bills(ReportForm detail) {
        return detail.getRows().stream().map(row -> ReportForm.text(row.get("finsubscribeno")))
                .filter(no -> !no.isEmpty()).sorted().collect(Collectors.toList());
    }
}
