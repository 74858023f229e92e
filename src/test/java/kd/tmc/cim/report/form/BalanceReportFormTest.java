/*
 * Runs the balance report in the test runtime over three subscriptions with their redemptions and
 * revenue bills, and checks summary rows, detail rows, filters, columns and defaults as printed
 * text. setUp rebuilds the store before each test, so a test may add bills without affecting the
 * others. Rows are read through TestData.rows, which joins the chosen columns' texts with a bar.
 * Whenever totals are on, the last row is the grand total. Changing a layout option reruns the
 * query without a search.
 */
package kd.tmc.cim.report.form;

import static kd.tmc.cim.report.TestData.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.report.ReportForm;
import kd.tmc.cim.report.TestData;

/** The investment balance report (cim_balancerpt) as the runtime opens and drives it. */
class BalanceReportFormTest {

    /**
     * The summary columns in display order. The first one holds the group label, which changes
     * with the dimension, and the total row writes 合计 there.
     */
    private static final String[] SUMMARY = {"finorginfomain", "finaccount", "accamount", "accfinamount", "accsurplusamount",
        "accredamount", "accbuycopies", "accsurpluscopies", "accredcopies", "accplanamount", "accrealamount"};

    /**
     * These ids are kept from setUp so that tests can add subscriptions and redemptions on the
     * same org, bank, variety and account.
     */
    private long cny;
    private long orgA;
    private long bankX;
    private long v1;
    private long acc1;

    @BeforeEach
    void setUp() {
        // Starts from an empty store with no org signed in, so every default comes from what this
        // setup adds.
        TestData.reset();
        this.cny = TestData.add("bd_currency", "number", "CNY", "name", "CNY");
        // USD has no name. Org B uses it as its base currency, and the currency-default test
        // depends on that.
        long usd = TestData.add("bd_currency", "number", "USD");
        this.orgA = TestData.add("bos_org", "number", "A", "name", "Org A", "basecurrency", this.cny);
        long orgB = TestData.add("bos_org", "number", "B", "name", "Org B", "basecurrency", usd);
        long view = TestData.add("bos_orgview", "number", "V");
        TestData.add("bos_orgstructure", "view", view, "org", orgB);
        // In view V, org B sits above org A.
        TestData.add("bos_orgstructure", "view", view, "org", this.orgA, "parent", orgB);
        long icbc = TestData.add("bd_bankcategory", "name", "ICBC");
        // Only bank X has a bank category. The summary labels its group with the category name,
        // while bank Y, which has none, is labelled with its own name.
        this.bankX = TestData.add("bd_finorginfo", "number", "X", "name", "Bank X", "bank_cate", icbc);
        long bankY = TestData.add("bd_finorginfo", "name", "Bank Y");
        this.v1 = TestData.add("cim_investvarieties", "number", "V1", "name", "Wealth");
        long v2 = TestData.add("cim_investvarieties", "name", "Fund");
        // ACC1 uses the bank interface and ACC2 does not. ACC3 is closed, so the account picker
        // leaves it out.
        this.acc1 = account("ACC1", this.orgA, "normal", true);
        long acc2 = account("ACC2", orgB, "normal", false);
        account("ACC3", this.orgA, "closed", false);
        // ACC1's bank balance (3000000) and ledger balance (1) are far apart, so accamount shows
        // which source the summary read.
        TestData.add("bei_acctbalance", "bankacct", this.acc1, "currency", this.cny, "balance", "3000000");
        TestData.add("cas_acctbalance", "company", this.orgA, "bankacct", this.acc1, "currency", this.cny, "balance", "1");
        TestData.add("cas_acctbalance", "company", orgB, "bankacct", acc2, "currency", this.cny, "balance", "1200000");
        // Signing in at org A makes A the report's default org.
        TestData.signIn(1L, this.orgA);
        // s1 has amount redemptions and two revenue bills, s2 is redeemed by copies above its unit
        // price, and the org B subscription has neither.
        long s1 = subscribe(this.orgA, this.bankX, this.v1, "ACC1", this.acc1, "1000000", "30000", "amount_redeem", "2024-03-01", "2024-12-31");
        long s2 = subscribe(this.orgA, this.bankX, v2, "ACC1", this.acc1, "500000", "10000", "copies_redeem", "2024-04-01", "2025-03-31");
        subscribe(orgB, bankY, this.v1, "ACC2", acc2, "800000", "20000", "amount_redeem", "2024-05-01", "2025-05-01");
        // s1 loses 300000 and 100000, and s2 sells 200000 copies at 1.02 for 204000, so ACC1's
        // redeemed total is 604000 and 900000 of its 1500000 copies remain.
        redeem(s1, "300000", "300000", "1", "amount_redeem", "2024-06-30");
        redeem(s2, "204000", "200000", "1.02", "copies_redeem", "2024-08-31");
        redeem(s1, "100000", "100000", "1", "amount_redeem", "2024-10-31");
        // Real revenue is 6000 + 3000 + 2000 = 11000. Adding the 4000 gain on s2's copies (200000
        // x 0.02) gives ACC1's 15000.
        revenue(s1, "6000", "8000", "2024-06-30");
        revenue(s1, "3000", "3000", "2024-10-31");
        revenue(s2, "2000", "2500", "2024-09-30");
    }

    /**
     * Each account is created by, and belongs to, the same company.
     */
    private static long account(String number, long company, String status, boolean bankInterface) {
        return TestData.add("bd_accountbanks", "number", number, "company", company, "createorg", company,
                "acctstatus", status, "issetbankinterface", bankInterface);
    }

    /**
     * The bill number is S plus the amount, so rows can be told apart only if amounts differ.
     * Copies equal the amount at a unit price of 1, and futureamount holds the planned revenue.
     */
    private long subscribe(long org, long bank, long variety, String accountNo, long account, String amount, String planned,
                           String redeemWay, String purchased, String expires) {
        return TestData.add("cim_finsubscribe", "billno", "S" + amount, "billstatus", "C", "org", org, "finorginfo", bank,
                "investvarieties", variety, "currency", this.cny, "finaccount", accountNo, "finaccountf7", account, "amount", amount,
                "buycopies", amount, "iopv", "1", "futureamount", planned, "redeemway", redeemWay,
                "purchasedate", purchased, "expiredate", expires);
    }

    /**
     * The redemption is dated by expiredate. amount is the money received, and copies are the
     * units sold at iopv.
     */
    private static void redeem(long sub, String amount, String copies, String iopv, String redeemWay, String date) {
        TestData.add("cim_redeem", "billstatus", "C", "finbillno", sub, "amount", amount, "copies", copies,
                "iopv", iopv, "redeemway", redeemWay, "expiredate", date);
    }

    /**
     * amount is the real revenue and revenueamount the planned revenue, both dated by expiredate.
     */
    private static void revenue(long sub, String real, String planned, String date) {
        TestData.add("cim_revenue", "billstatus", "C", "finbillno", sub, "amount", real, "revenueamount", planned,
                "expiredate", date);
    }

    /**
     * Opens the report over orgs A and B, given by number, and runs no search.
     */
    private static ReportForm open() {
        ReportForm form = ReportForm.open("cim_balancerpt");
        form.input("filter_org", "A,B");
        return form;
    }

    @Test
    void oneRowPerGroupOfEachDimensionAndATotal() {
        ReportForm form = open();
        form.search();
        // The bank-interface account shows the bank's balance, the other the cash ledger's; the subscription
        // without a revenue bill keeps its own planned revenue (20000).
        assertEquals(Arrays.asList("Bank Y|ACC2|1200000|800000|800000||800000|800000|0|20000|0",
                "ICBC|ACC1|3000000|1500000|896000|604000|1500000|900000|600000|47000|15000",
                "合计||4200000|2300000|1696000|604000|2300000|1700000|600000|67000|15000"),
                rows(form, SUMMARY));
        // For each dimension this lists the label column, the account and the financial amount per
        // group, then the total. Under finaccount the total label moves to the account column, and
        // under currency both label columns are empty.
        String[][] dims = {
            {"org", "Org A|ACC1|1500000", "Org B|ACC2|800000", "合计||2300000"},
            {"investvarieties", "Wealth|ACC1|1000000", "Fund|ACC1|500000", "Wealth|ACC2|800000", "合计||2300000"},
            {"finaccount", "|ACC1|1500000", "|ACC2|800000", "|合计|2300000"},
            {"currency", "||2300000", "||2300000"}};
        for (String[] dim : dims) {
            // Changing the dimension reruns the query, so no search is needed.
            form.input("filter_statdim", dim[0]);
            assertEquals(Arrays.asList(dim).subList(1, dim.length), rows(form, "finorginfomain", "finaccount", "accfinamount"));
        }
        // The loop leaves the currency dimension selected, and there the currency name column
        // carries the group and total labels.
        assertEquals(Arrays.asList("CNY", "合计"), rows(form, "acccurrencyname"));
    }

    @Test
    void detailRowsUnderTheirGroupCutByTheRanges() {
        ReportForm form = open();
        // Both the redemption range and the revenue range cover July to September 2024, so s1's
        // redemptions on 30 June and 31 October fall outside them.
        for (String range : new String[]{"fredranges", "frevranges"}) {
            form.input(range, "custom");
            form.input(range + "_startdate", "2024-07-01");
            form.input(range + "_enddate", "2024-09-30");
        }
        // With the total row off, only detail rows remain.
        form.input("filter_isshowtotal", "false");
        // Turning detail on reruns the query with the ranges above. ACC1's 504000 is 300000 +
        // 204000, the redemptions up to 30 September, and 12000 is 6000 + 2000 + 4000. s2's detail
        // shows 204000, a plan of 2500 + 4000 = 6500, and real revenue of 2000 + 4000 = 6000.
        form.input("filter_isshowdetail", "true");
        // Summary amounts count redemptions and revenue up to the end; detail columns only those in the range.
        assertEquals(Arrays.asList("Bank Y|S800000||0|800000|0||", "ICBC|S1000000|504000|12000|1000000|0||",
                "ICBC|S500000|504000|12000|500000|204000|6500|6000"),
                rows(form, "finorginfomain", "finsubscribeno", "accredamount", "accrealamount", "amount", "totalamount",
                        "totalplanamount", "realamount"));
    }

    @Test
    void unredeemedKeepsItsRevenueAndCopyPricesAreAveraged() {
        // S200000 has a revenue bill but no redemption.
        long unredeemed = subscribe(this.orgA, this.bankX, this.v1, "ACC1", this.acc1, "200000", "5000", "amount_redeem", "2024-03-01", "2024-12-31");
        revenue(unredeemed, "4000", "4000", "2024-09-30");
        // S150000 redeems 100000 copies at 1.25 and 50000 at 1.30, for 190000 received.
        long copies = subscribe(this.orgA, this.bankX, this.v1, "ACC1", this.acc1, "150000", "0", "copies_redeem", "2024-03-01", "2024-12-31");
        redeem(copies, "125000", "100000", "1.25", "copies_redeem", "2024-06-30");
        redeem(copies, "65000", "50000", "1.30", "copies_redeem", "2024-08-31");
        ReportForm form = open();
        // avgiopv is the plain mean (1.25 + 1.30) / 2 = 1.275, and totalamount is redeemed copies
        // times that mean: 150000 x 1.275 = 191250. The group's accrealamount, 15000 + 4000 +
        // 40000 = 59000, repeats on each bank X row and on the total row.
        form.input("filter_isshowdetail", "true");
        // The copies redeemed at 1.25 and 1.30 on a price of 1 realise 40000.
        assertEquals(Arrays.asList("S800000|0||0", "S1000000|59000|1|400000", "S200000|59000||0",
                "S150000|59000|1.275|191250", "S500000|59000|1.02|204000", "|59000||"),
                rows(form, "finsubscribeno", "accrealamount", "avgiopv", "totalamount"));
    }

    @Test
    void filtersNarrowTheSubscriptions() {
        // Each filter is paired with the total it leaves. ACC2 gives 800000, copies redemption
        // gives s2 alone, V1 gives s1 plus org B's 800000 = 1800000, and bank X gives s1 + s2.
        // Purchases from 15 March drop s1, bought 1 March, leaving 1300000. Expiries from April
        // 2025 keep only the subscription ending 1 May 2025, because s2 ends 31 March.
        String[][] filters = {
            {"filter_finaccount=ACC2", "800000"}, {"filter_redeemway=copies_redeem", "500000"},
            {"filter_investvarieties=V1", "1800000"}, {"filter_finorginfo=X", "1500000"},
            {"fpurranges=custom,fpurranges_startdate=2024-03-15,fpurranges_enddate=2024-12-31", "1300000"},
            {"fexpireranges=custom,fexpireranges_startdate=2025-04-01,fexpireranges_enddate=2025-12-31", "800000"}};
        for (String[] filter : filters) {
            // A fresh form is opened for each filter, so filters do not accumulate.
            ReportForm form = open();
            for (String step : filter[0].split(",")) {
                form.input(step.substring(0, step.indexOf('=')), step.substring(step.indexOf('=') + 1));
            }
            form.search();
            // The last row is the total, and the filter text is used as the failure message.
            assertEquals(filter[1], last(rows(form, "accfinamount")), filter[0]);
        }
    }

    @Test
    void currencyUnitDividesTheAmounts() {
        ReportForm form = open();
        form.input("filter_statdim", "finaccount");
        form.input("filter_isshowdetail", "true");
        // With a unit of 10000, 3000000 shows as 300 and 1000000 as 100, but buycopies stays in
        // units. The total row leaves the detail columns empty.
        form.input("filter_currencyunit", "10000");
        assertEquals(Arrays.asList("ACC1|300|150|100|1000000", "ACC1|300|150|50|500000", "ACC2|120|80|80|800000", "合计|420|230||"),
                rows(form, "finaccount", "accamount", "accfinamount", "amount", "buycopies"));
    }

    @Test
    void columnsFollowDetailAndDimension() {
        ReportForm form = open();
        form.search();
        // The default dimension captions the first column 金融机构, financial institution. The visible
        // count is the summary columns plus one more.
        assertEquals(Arrays.asList("finorginfomain:金融机构", "finaccount"), columns(form).subList(0, 2));
        assertEquals(SUMMARY.length + 1, columns(form).size());
        // 公司 is company and 投资品种 is investment variety. Under the account and currency dimensions,
        // finorginfomain is hidden.
        String[][] dims = {{"org", "finorginfomain:公司"}, {"investvarieties", "finorginfomain:投资品种"},
            {"finaccount", "finaccount"}, {"currency", "acccurrencyname"}};
        for (String[] dim : dims) {
            form.input("filter_statdim", dim[0]);
            assertEquals(dim[1], columns(form).get(0));
        }
        // The loop ends on the currency dimension, which also hides the account column, so
        // accfinamount comes second.
        assertEquals("accfinamount", columns(form).get(1));
        form.input("filter_statdim", "org");
        form.input("filter_isshowdetail", "true");
        // The subscription group drops only the dimension's own column; the redemption and revenue groups return.
        List<String> detail = columns(form).subList(SUMMARY.length + 1, columns(form).size());
        // Under the org dimension the detail drops its org column, so institution, variety and
        // currency come first.
        assertEquals(Arrays.asList("finorginfo", "investvarieties", "currency"), detail.subList(0, 3));
        assertEquals("totalamount,totalcopies,avgiopv,totalplanamount,realamount", String.join(",", detail.subList(detail.size() - 5, detail.size())));
    }

    @Test
    void noCurrencyGivesTheTipAndNoQuery() {
        ReportForm form = open();
        // With the currency cleared, the search stops with the tip 请选择币种, asking for a currency,
        // and reads no rows.
        form.input("filter_currency", "");
        form.search();
        assertEquals(Collections.singletonList("tip: 请选择币种。"), form.getNotifications());
        assertEquals(0, form.getRows().size());
    }

    @Test
    void eachLayoutOptionRerunsTheQuery() {
        ReportForm form = open();
        form.search();
        // Each change adds 100000 to the running total: 2400000, 2500000, 2600000, then 2700000
        // shown in thousands as 2700. Options stay set across iterations.
        String[][] options = {{"filter_islinetotal", "true", "2400000"}, {"filter_isshowdetail", "true", "2500000"},
            {"filter_statdim", "finaccount", "2600000"}, {"filter_currencyunit", "1000", "2700"}};
        for (String[] option : options) {
            // A new subscription shows only if the change itself queries again.
            subscribe(this.orgA, this.bankX, this.v1, "ACC1", this.acc1, "100000", "0", "amount_redeem", "2024-03-01", "2024-12-31");
            form.input(option[0], option[1]);
            assertEquals(option[2], last(rows(form, "accfinamount")), option[0]);
        }
    }

    @Test
    void orgAndCurrencyDefaultsAndTheAccountPicker() {
        ReportForm form = ReportForm.open("cim_balancerpt");
        // With no input, the org is the signed-in org A and the currency is A's base currency,
        // CNY.
        assertEquals("A|CNY", value(form, "filter_org") + "|" + value(form, "filter_currency"));
        form.input("filter_org", "B,A");
        // The currency follows the first org listed, B, whose base currency is USD.
        assertEquals("USD", value(form, "filter_currency"));
        form.input("filter_org", "");
        form.input("filter_currency", "CNY");
        // With no org chosen, picking view V sets the currency to USD, B's base currency,
        // replacing the CNY typed just before.
        form.input("filter_orgview", "V");
        assertEquals("USD", value(form, "filter_currency"));

        // Normal accounts of the chosen orgs only: the closed ACC3 and B's ACC2 are left out.
        form.input("filter_org", "A");
        // The button opens a list of accounts rather than taking a typed value.
        form.clickButton("filter_finaccount");
        assertEquals("ACC1", ReportForm.text(form.getListRows()));
        // pick is 1-based, so 1 takes the first and only account listed.
        form.pick(1);
        assertEquals("ACC1", value(form, "filter_finaccount"));
        form.input("filter_org", "A,B");
        // Changing the orgs clears the chosen account.
        assertEquals("", value(form, "filter_finaccount"));
    }

    private static List<String> columns(ReportForm form) {
        // finorginfomain is shown with its caption because that caption changes with the
        // dimension.
        return form.getVisibleColumns().stream().map(c -> c.getFieldKey().equals("finorginfomain")
                ? c.getFieldKey() + ":" + c.getCaption() : c.getFieldKey()).collect(Collectors.toList());
    }

    private static String value(ReportForm form, String key) {
        return ReportForm.text(form.getModel().getValue(key));
    }

    /**
     * This is the grand total whenever totals are shown.
     */
    private static String last(List<String> values) {
        return values.get(values.size() - 1);
    }
}
