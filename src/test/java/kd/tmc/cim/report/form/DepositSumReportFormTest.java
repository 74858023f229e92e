/*
 * Drives the deposit summary report through its form. setUp builds two currencies with a USD rate
 * of 7, an org view running R, A, M, B, one bank category and three institution types. It then
 * adds six deposits, of which D1 to D4 reach the totals, plus two releases and one revenue row.
 * Each test sets filter inputs and compares pipe-joined row strings, and most expected figures
 * trace back to the fixture's totals of 2500 deposited, 900 released and 30 revenue.
 */
package kd.tmc.cim.report.form;

import static kd.tmc.cim.report.TestData.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.report.ReportColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.report.ReportForm;
import kd.tmc.cim.report.TestData;

/** The deposit summary report (ifm_deposit_sumrpt, cim_deposit_sumrpt) as the runtime opens and drives it. */
class DepositSumReportFormTest {

    /**
     * Numbers of all four institutions; open() sets them because the ifm form's default selects
     * only H1, as checksDefaultsAndLayout asserts.
     */
    private static final String ALL = "B1,B2,N1,H1";

    /**
     * Ids of fixture rows that the assertions compare against, for example the pid column of tree
     * rows; setUp assigns them again before each test.
     */
    private long cny;
    private long orgA;
    private long cat;
    private long b1;
    private long b2;
    private long mid;
    private long bankType;

    @BeforeEach
    void setUp() {
        TestData.reset();
        this.cny = named("bd_currency", "CNY");
        long usd = named("bd_currency", "USD");
        // One USD is worth 7 CNY from the start of 2024, so D2's 100 USD shows as 700 and its plan
        // amount of 10 as 70.
        TestData.add("bd_exrate", "fromcurrency", usd, "tocurrency", this.cny, "rate", "7", "effectdate", "2024-01-01");
        long root = named("bos_org", "R");
        this.orgA = named("bos_org", "A");
        long orgB = named("bos_org", "B");
        long view = named("bos_orgview", "V");
        // View V chains R above A above M above B; M gets no deposits of its own, which the
        // org-tree test relies on.
        TestData.add("bos_orgstructure", "view", view, "org", root);
        TestData.add("bos_orgstructure", "view", view, "org", this.orgA, "parent", root);
        this.mid = named("bos_org", "M");
        TestData.add("bos_orgstructure", "view", view, "org", this.mid, "parent", this.orgA);
        TestData.add("bos_orgstructure", "view", view, "org", orgB, "parent", this.mid);
        this.cat = named("bd_bankcategory", "Cat1");
        // Institution types 0, 1 and 2 each close with their own subtotal row in the institution
        // tree; only the type-0 banks B1 and B2 belong to Cat1.
        this.bankType = named("bd_finorgtype", "T0", "type", "0", "enable", true);
        this.b1 = named("bd_finorginfo", "B1", "bank_cate", this.cat, "finorgtype", this.bankType, "org", this.orgA);
        this.b2 = named("bd_finorginfo", "B2", "bank_cate", this.cat, "finorgtype", this.bankType, "org", this.orgA);
        long n1 = named("bd_finorginfo", "N1", "finorgtype", named("bd_finorgtype", "T1", "type", "1", "enable", true), "org", this.orgA);
        long h1 = named("bd_finorginfo", "H1", "finorgtype", named("bd_finorgtype", "T2", "type", "2", "enable", true), "org", this.orgA);
        long v1 = named("cim_investvarieties", "V1");
        long v2 = named("cim_investvarieties", "V2");
        named("ifm_ldproduct", "V1", "servicecategory", "A");
        TestData.signIn(1L, this.orgA);
        // D1 to D4 are the counted deposits; D5 (online with bank status TF) and D6 (status A)
        // never reach the totals, which stay at 2500.
        long d1 = deposit("D1", "C", this.orgA, this.b1, v1, this.cny, "1000", "2024-01-10");
        deposit("D2", "C", this.orgA, this.b2, v1, usd, "100", "2024-02-10");
        long d3 = deposit("D3", "C", orgB, n1, v2, this.cny, "500", "2024-03-10", "bizstatus", "subscribe_end", "lastredeemdate", "2024-04-01");
        deposit("D4", "C", orgB, h1, v1, this.cny, "300", "2024-05-10", "tradechannel", "online", "bebankstatus", "TS");
        deposit("D5", "C", this.orgA, this.b1, v1, this.cny, "9000", "2024-01-10", "tradechannel", "online", "bebankstatus", "TF");
        deposit("D6", "A", this.orgA, this.b1, v1, this.cny, "8000", "2024-01-10");
        // D1 is partly released (400 of 1000) and D3 fully (500), giving the 900 released and the
        // 1600 surplus on the total row.
        release(d1, this.orgA, this.b1, v1, "400", "2024-02-01");
        release(d3, orgB, n1, v2, "500", "2024-04-01");
        TestData.add("cim_dptrevenue", "billstatus", "C", "loanbillno", "D1", "org", this.orgA, "finorginfo", this.b1,
                "investvarieties", v1, "currency", this.cny, "actpreinstamt", "30", "bizdate", "2024-03-01");
    }

    /**
     * Appends the extra key/value pairs after the base pairs and stores one row; D3, D4 and D5
     * pass bizstatus or tradechannel again this way.
     */
    private static long add(String entity, Object[] values, Object... extra) {
        List<Object> all = new ArrayList<>(Arrays.asList(values));
        all.addAll(Arrays.asList(extra));
        return TestData.add(entity, all.toArray());
    }

    private static long named(String entity, String number, Object... extra) {
        return add(entity, new Object[]{"number", number, "name", number}, extra);
    }

    /**
     * Every deposit gets a plan amount of 10, which is why the total plan amount is 100: three CNY
     * deposits at 10 plus D2's 10 USD at 70.
     */
    private static long deposit(String billNo, String status, long org, long fin, long variety, long currency, String amount,
                                String intDate, Object... extra) {
        return add("cim_deposit", new Object[]{"billno", billNo, "billstatus", status, "org", org, "finorginfo", fin,
                "investvarieties", variety, "currency", currency, "amount", amount, "planamount", "10", "intdate", intDate,
                "tradechannel", "offline", "bizstatus", "subscribe"}, extra);
    }

    private void release(long deposit, long org, long fin, long variety, String amount, String date) {
        TestData.add("cim_release", "billstatus", "C", "finbillno", deposit, "org", org, "finorginfo", fin,
                "investvarieties", variety, "currency", this.cny, "amount", amount, "redeemdate", date, "tradechannel", "offline");
    }

    private static ReportForm open(String formId) {
        ReportForm form = ReportForm.open(formId);
        form.input("filter_finorginfo", ALL);
        return form;
    }

    @Test
    void summaryPerDimensionWithSubtotalsTotalAndFilters() {
        ReportForm form = open("ifm_deposit_sumrpt");
        // Whatever the dimension combination, the last row is the grand total with the same
        // figures: plan 100, amount 2500, released 900, revenue 30, surplus 1600.
        for (String dim : Arrays.asList("org", "currency", "finorginfo", "org,currency", "finorginfo,currency",
                "investvarieties,currency", "org,finorginfo,currency", "finorginfo,org,currency")) {
            form.input("filter_statdim", dim);
            List<String> rows = amounts(form, "stat_planamount");
            assertEquals("2|100|2500|900|30|1600", rows.get(rows.size() - 1), dim);
        }
        form.input("filter_statdim", "org,finorginfo,currency");
        // Org B's institutions each get a detail row and a subtotal before B's own subtotal of
        // 800; N1 is fully released, so its surplus is 0, and H1 has no release, so those cells
        // are empty.
        assertEquals(Arrays.asList("0|B|H1|CNY|300|||300", "1|B|H1|小计|300|||300", "0|B|N1|CNY|500|500||0",
                "1|B|N1|小计|500|500||0", "1|B|小计||800|500||300"), amounts(form, "orgname", "finorginfoname", "currencyname").subList(0, 5));

        // Cut-off (an ended deposit counts while its last redemption is after it) and unit.
        form.input("filter_querycutoffdate", "custom");
        form.input("filter_enddate", "2024-03-31");
        form.input("filter_isinclude", "false");
        form.input("filter_currencyunit", "TenThousand");
        form.input("filter_statdim", "org,currency");
        // At the 2024-03-31 cut-off in ten-thousands, A's CNY is D1's 1000 (0.1) less 400 released
        // (0.04, surplus 0.06) with 30 revenue (0.003). B keeps only D3's 500, since D4's value
        // date is in May and D3's release on 04-01 falls after the cut-off.
        assertEquals(Arrays.asList("0|A|CNY|0.1|0.04|0.003|0.06", "0|A|USD|0.07|||0.07", "1|A|小计|0.17|0.04|0.003|0.13",
                "0|B|CNY|0.05|||0.05", "1|B|小计|0.05|||0.05", "2|合计||0.22|0.04|0.003|0.18"), amounts(form, "orgname", "currencyname"));

        // Interest start: value dates from the start to the end day; the ended deposit no longer counts.
        form.input("filter_enddate", "2024-04-30");
        // Only D2 (value date 2024-02-10) falls in this range; D1 starts a day early, D4 in May,
        // and D3 ended before the 04-30 cut-off. Empty amount cells now read 0.
        form.input("filter_intstart", "custom");
        form.input("selfdefine_startdate", "2024-01-11");
        form.input("selfdefine_enddate", "2024-03-10");
        form.search();
        assertEquals(Arrays.asList("0|A|USD|0.07|0|0|0.07", "1|A|小计|0.07|0|0|0.07", "2|合计||0.07|0|0|0.07"), amounts(form, "orgname", "currencyname"));
    }

    @Test
    void institutionTreeWithSubtotalPerTypeAndBankLevel() {
        ReportForm form = open("ifm_deposit_sumrpt");
        form.search();
        // Cat1 is a group node summing B1 and B2 (1000 + 700), which carry the category id as pid;
        // each type closes with a sumlevel-1 subtotal and the grand total is sumlevel 2.
        assertEquals(Arrays.asList("0|Cat1|1|0|1700", "0|B1|0|" + this.cat + "|1000", "0|B2|0|" + this.cat + "|700",
                "1|银行小计|0|0|1700", "0|N1|0|0|500", "1|非银行金融机构小计|0|0|500", "0|H1|0|0|300", "1|结算中心小计|0|0|300",
                "2|合计|0|0|2500"), rows(form, "sumlevel", "finorginfoname", "isgroupnode", "pid", "stat_amount"));

        // Level 1 folds the banks into their category: a flat row under the bank subtotal and the total.
        form.input("filter_level", "1");
        assertEquals(Arrays.asList("0|Cat1|0|1700", "1|银行小计|0|1700", "0|N1|0|500", "1|非银行金融机构小计|0|500",
                "0|H1|0|300", "1|结算中心小计|0|300", "2|合计|0|2500"), rows(form, "sumlevel", "finorginfoname", "pid", "stat_amount"));
        // A dimension without the institution ignores the level.
        form.input("filter_statdim", "org");
        List<String> byOrg = rows(form, "orgname", "stat_amount");
        form.input("filter_level", "2");
        // byOrg was read at level 1 and is compared after switching to level 2, so both levels
        // must give A 1700 and B 800.
        assertEquals(Arrays.asList("A|1700", "B|800", "合计|2500"), byOrg);
        assertEquals(byOrg, rows(form, "orgname", "stat_amount"));

        // A bank without a category is a top row, counted in the bank subtotal and the total.
        long b3 = named("bd_finorginfo", "B3", "finorgtype", this.bankType, "org", this.orgA);
        // D7 adds 100 under B3, which has no category: it leads the list with pid 0 and lifts the
        // bank subtotal to 1800 and the total to 2600.
        deposit("D7", "C", this.orgA, b3, named("cim_investvarieties", "V3"), this.cny, "100", "2024-01-10");
        form.input("filter_finorginfo", ALL + ",B3");
        form.input("filter_statdim", "finorginfo");
        assertEquals(Arrays.asList("B3|0|100", "Cat1|0|1700", "B1|" + this.cat + "|1000", "B2|" + this.cat + "|700", "银行小计|0|1800",
                "N1|0|500", "非银行金融机构小计|0|500", "H1|0|300", "结算中心小计|0|300", "合计|0|2600"), rows(form, "finorginfoname", "pid", "stat_amount"));
    }

    @Test
    void orgViewTiledOrAsTreeWithParentSums() {
        ReportForm form = open("ifm_deposit_sumrpt");
        form.input("filter_statdim", "org");
        assertEquals(Arrays.asList("A|1700", "B|800", "合计|2500"), rows(form, "orgname", "stat_amount"));

        // In the step display of view V, each org's row adds its descendants: A shows 2500 (its
        // own 1700 plus M's 800), and pid links M to A and B to M.
        form.input("filter_queryway", "orgview");
        form.input("filter_orgview", "V");
        form.input("filter_showttype", "step");
        form.search();
        // M has no business of its own: its row sums B's in the statistic currency.
        assertEquals(Arrays.asList("A|0|CNY|2500", "M|" + this.orgA + "|CNY|800", "B|" + this.mid + "|CNY|800", "合计|0|CNY|2500"),
                rows(form, "orgname", "pid", "statcurrency", "stat_amount"));
    }

    @Test
    void detailLinkOpensDepositDetailWithRowValues() {
        ReportForm form = open("ifm_deposit_sumrpt");
        form.input("filter_statdim", "org,currency");
        // Row indexes count from 1: row 1 here is A with CNY, so the detail report receives A and
        // CNY plus the cut-off and include flags, and lists D1 first.
        form.clickHyperlink("detail", 1);
        Map<String, Object> params = form.getShownForms().get(0).getCustomParams();
        assertEquals(Arrays.asList("ifm_deposit_dtlrpt", Arrays.asList(this.orgA), Arrays.asList(this.cny), "thisday", true),
                Arrays.asList(form.getOpenedReport().getFormShowParameter().getFormId(), params.get("filter_org"),
                        params.get("filter_currency"), params.get("filter_querycutoffdate"), params.get("filter_isinclude")));
        assertEquals("D1", rows(form.getOpenedReport(), "billno").get(0));

        form.input("filter_statdim", "finorginfo");
        form.clickHyperlink("detail", 1);
        // Row 1 under the institution dimension is the Cat1 group node, so the link passes both of
        // its banks.
        assertEquals(Arrays.asList(this.b1, this.b2), form.getShownForms().get(1).getCustomParams().get("filter_finorginfo"));

        ReportForm cim = open("cim_deposit_sumrpt");
        cim.search();
        // In the cim variant row 2 is B1, the first bank under Cat1, and the link opens the cim
        // detail report with just that bank.
        cim.clickHyperlink("detail", 2);
        FormShowParameter shown = cim.getShownForms().get(0);
        assertEquals(Arrays.asList("cim_deposit_dtlrpt", Arrays.asList(this.b1)),
                Arrays.asList(shown.getFormId(), shown.getCustomParams().get("filter_finorginfo")));
    }

    @Test
    void checksDefaultsAndLayout() {
        ReportForm form = ReportForm.open("ifm_deposit_sumrpt");
        // The ifm form defaults the institution to H1 and its F7 offers only H1, while the cim
        // form's F7 lists all four.
        assertEquals("H1", ReportForm.text(form.getModel().getValue("filter_finorginfo")));
        assertEquals(Arrays.asList("H1"), form.openF7("filter_finorginfo").stream()
                .map(r -> r.getString("number")).collect(Collectors.toList()));
        assertEquals(4, ReportForm.open("cim_deposit_sumrpt").openF7("filter_finorginfo").size());
        assertFalse(form.isVisible("filter_enddate"));

        // Four searches are refused in turn: empty institution, empty custom end date, empty
        // statistic currency, and a custom value-date range missing its end. Each adds one tip in
        // that order, and no rows result.
        form.input("filter_finorginfo", "");
        form.search();
        form.input("filter_finorginfo", ALL);
        form.input("filter_querycutoffdate", "custom");
        assertTrue(form.isVisible("filter_enddate"));
        form.input("filter_enddate", "");
        form.search();
        form.input("filter_enddate", "2024-12-31");
        form.input("filter_statcurrency", "");
        form.search();
        form.input("filter_statcurrency", "CNY");
        form.input("filter_intstart", "custom");
        form.input("selfdefine_startdate", "2024-01-01");
        form.search();
        assertEquals(Arrays.asList("tip: 存款机构不能为空。", "tip: 自定义查询截止日期不能为空。", "tip: 统计币种不能为空。",
                "tip: 当存款起息日为自定义时，自定义范围不能为空。"), form.getNotifications());
        assertTrue(form.getRows().isEmpty());

        form.input("filter_intstart", "");
        // A cut-off other than custom needs no end date.
        form.input("filter_enddate", "");
        // With V1 as product only D1, D2 and D4 qualify: CNY 1000 + 300 = 1300 plus D2's 700, for
        // a subtotal of 2000.
        form.input("filter_querycutoffdate", "thisday");
        form.input("filter_product", "V1");
        form.input("filter_statdim", "investvarieties,currency");
        assertEquals(Arrays.asList("investvarietiesname", "currencyname", "statcurrency"),
                form.getVisibleColumns().stream().limit(3).map(ReportColumn::getFieldKey).collect(Collectors.toList()));
        assertEquals(Arrays.asList("V1|CNY|1300", "V1|USD|700", "V1|小计|2000", "合计||2000"),
                rows(form, "investvarietiesname", "currencyname", "stat_amount"));
    }

    /**
     * Builds the key list as sumlevel, then the caller's columns, then the four amount columns, so
     * expected strings read level, names, amount, released, revenue, surplus.
     */
    private static List<String> amounts(ReportForm form, String... names) {
        List<String> keys = new ArrayList<>(Arrays.asList("sumlevel"));
        keys.addAll(Arrays.asList(names));
        keys.addAll(Arrays.asList("stat_amount", "stat_relamount", "stat_realrevenue", "stat_surplusamount"));
        return rows(form, keys.toArray(new String[0]));
    }
}
