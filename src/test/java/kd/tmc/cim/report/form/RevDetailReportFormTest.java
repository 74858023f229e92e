/*
 * Tests drive the revenue detail report through ReportForm against an in-memory TestData store,
 * which is rebuilt before each test. The store holds two currencies, orgs A (CNY) and B (USD),
 * institutions X and Y, three bank accounts, three subscriptions with their revenue bills, and two
 * redemptions of a copies-redeemed USD subscription, signed in under org A. Each test opens the
 * report, sets filters with input, searches, and reads back rows, notifications, shown forms or
 * model values. The expected rows show the USD-to-CNY rate of 7, which bills are counted, and the
 * subtotal levels (sumlevel 0 detail, 1 per institution, 2 grand total).
 */
package kd.tmc.cim.report.form;

import static kd.tmc.cim.report.TestData.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.report.ReportForm;
import kd.tmc.cim.report.TestData;

/** The revenue detail report (cim_revdetailrpt) as the runtime opens and drives it. */
class RevDetailReportFormTest {

    /**
     * Id of the first audited revenue bill of the CNY subscription; the first detail row must open
     * this bill.
     */
    private long revenue1;
    /**
     * Id of the USD subscription's first-half redemption; the first Bank Y detail row must open
     * this bill.
     */
    private long redeem1;

    @BeforeEach
    void setUp() {
        // Must run before any add, so that rows and ids from an earlier test do not carry into
        // this one.
        TestData.reset();
        long[] currencies = TestData.currencies();
        long cny = currencies[0];
        long usd = currencies[1];
        long orgA = TestData.add("bos_org", "number", "A", "name", "Org A", "basecurrency", cny);
        long orgB = TestData.add("bos_org", "number", "B", "name", "Org B", "basecurrency", usd);
        long bankX = TestData.add("bd_finorginfo", "number", "X", "name", "Bank X");
        long bankY = TestData.add("bd_finorginfo", "number", "Y", "name", "Bank Y");
        // The defaults asserted later, filter_org A and filter_currency CNY, match this sign-in
        // org and its base currency.
        TestData.signIn(1L, orgA);
        // A02 is closed, so the account picker test expects only A01 and B01.
        account("A01", orgA, "normal");
        account("A02", orgA, "closed");
        account("B01", orgB, "normal");
        long s1 = subscribe(orgA, bankX, cny, "1000", "800", "amount_redeem");
        // Audited March revenue with plan 30 and real 20; this is the first detail row.
        this.revenue1 = revenue(s1, "C", "2024-03-31", "30", "20");
        revenue(s1, "C", "2024-06-30", "10", "10");
        // Status A rather than C; the expected rows have no 90 on June 30, so this bill is left
        // out.
        revenue(s1, "A", "2024-06-30", "90", "90");
        // Falls after the first-half range and is absent from the rows.
        revenue(s1, "C", "2024-12-31", "90", "90");
        // USD 100 with surplus 50; at the rate of 7 it shows as 700 and 350.
        long s2 = subscribe(orgA, bankY, usd, "100", "50", "copies_redeem");
        // Gain (1.2 - 1) * 50 copies = 10 USD.
        this.redeem1 = TestData.add("cim_redeem", "billstatus", "C", "finbillno", s2, "copies", "50", "iopv", "1.2", "expiredate", "2024-05-31");
        // Dated after June 30, so its gain at iopv 1.5 never reaches the rows.
        TestData.add("cim_redeem", "billstatus", "C", "finbillno", s2, "copies", "50", "iopv", "1.5", "expiredate", "2024-12-31");
        // Belongs to org B, so it appears only after filter_org is widened to A,B.
        revenue(subscribe(orgB, bankX, cny, "500", "500", "amount_redeem"), "C", "2024-05-31", "5", "5");
    }

    /**
     * Writes the org into both company and createorg, so the account counts for that org.
     */
    private static void account(String number, long org, String status) {
        TestData.add("bd_accountbanks", "number", number, "name", number, "company", org, "createorg", org, "acctstatus", status);
    }

    /**
     * Every subscription is audited and offline, with iopv 1 as the base price for redemption
     * gains.
     */
    private static long subscribe(long org, long bank, long currency, String amount, String surplus, String redeemWay) {
        return TestData.add("cim_finsubscribe", "billstatus", "C", "org", org, "finorginfo", bank, "currency", currency,
                "amount", amount, "surplusamount", surplus, "iopv", "1", "redeemway", redeemWay, "tradechannel", "offline");
    }

    /**
     * The plan amount goes into revenueamount and the real amount into amount; the rows read them
     * as planamount and realamount.
     */
    private static long revenue(long subscription, String status, String expireDate, String plan, String real) {
        return TestData.add("cim_revenue", "billstatus", status, "finbillno", subscription, "revenueamount", plan,
                "amount", real, "datasource", "revenue", "expiredate", expireDate);
    }

    /**
     * The range is custom, from January 1 to June 30, and the June 30 revenue (10/10) is included.
     * This method does not search.
     */
    private static ReportForm openInFirstHalf() {
        ReportForm form = ReportForm.open("cim_revdetailrpt");
        form.input("frevranges", "custom");
        form.input("frevranges_startdate", "2024-01-01");
        form.input("frevranges_enddate", "2024-06-30");
        return form;
    }

    @Test
    void searchListsAuditedRevenuesAndRedemptionGainsInTheRangeCountingEachSubscriptionOnce() {
        ReportForm form = openInFirstHalf();
        // Only the default org A is searched, so org B's 500 is absent.
        form.search();

        // In CNY: the USD subscription at 7, its redemption gain 10 USD as 70; the subtotal counts 1000 once.
        assertEquals(Arrays.asList(
                "0|Bank X|1000|800|30|20",
                "0|Bank X|1000|800|10|10",
                "1|Bank X|1000|800|40|30",
                "0|Bank Y|700|350|70|70",
                "1|Bank Y|700|350|70|70",
                "2|合计|1700|1150|110|100"),
                rows(form, "sumlevel", "finorginfomain", "amount", "surplusamount", "planamount", "realamount"));

        // Orgs A and B with institution X drop Bank Y and add org B's row. The subtotal gives
        // 1000+500=1500 and 30+10+5=45, and with one institution the grand total matches it.
        form.input("filter_org", "A,B");
        form.input("filter_finorginfo", "X");
        form.search();
        assertEquals(Arrays.asList("0|1000|30", "0|1000|10", "0|500|5", "1|1500|45", "2|1500|45"),
                rows(form, "sumlevel", "amount", "planamount"));
    }

    @Test
    void theOperationColumnOpensTheSourceBillReadOnly() {
        ReportForm form = openInFirstHalf();
        form.search();
        // Hyperlink rows are 1-based: row 1 is the first Bank X revenue and row 4 is the Bank Y
        // redemption gain.
        form.clickHyperlink("opercol", 1);
        form.clickHyperlink("opercol", 4);

        // Each shown parameter is cast to BillShowParameter; a VIEW status means the bill opens
        // read-only.
        List<String> opened = form.getShownForms().stream().map(p -> (BillShowParameter) p)
                .map(p -> p.getFormId() + "|" + p.getPkId() + "|" + (p.getStatus() == OperationStatus.VIEW))
                .collect(Collectors.toList());
        assertEquals(Arrays.asList("cim_revenue|" + this.revenue1 + "|true", "cim_redeem|" + this.redeem1 + "|true"), opened);
    }

    @Test
    void optionsRerunTheQueryAndTheFormKeepsItsDefaultsAndAccountPicker() {
        ReportForm form = openInFirstHalf();
        assertEquals("A", ReportForm.text(form.getModel().getValue("filter_org")));
        assertEquals("CNY", ReportForm.text(form.getModel().getValue("filter_currency")));

        // A blank statistics currency stops the search with a tip and leaves the row list empty.
        form.input("filter_statcurrency", "");
        form.search();
        assertEquals(Collections.singletonList("tip: 请选择统计币种。"), form.getNotifications());
        assertTrue(form.getRows().isEmpty());

        // Each of these options searches again by itself.
        form.input("filter_statcurrency", "CNY");
        // Grouping by org moves orgname into the first visible column.
        form.input("filter_statdim", "org");
        assertEquals("orgname", form.getVisibleColumns().get(0).getFieldKey());
        assertEquals("Org A|1000", rows(form, "orgname", "amount").get(0));
        // Thousand units divide the amounts, so 1000 shows as 1.
        form.input("filter_currencyunit", "Thousand");
        assertEquals("Org A|1", rows(form, "orgname", "amount").get(0));
        // Choosing org B switches filter_currency to USD, that org's base currency.
        form.input("filter_org", "B");
        assertEquals("USD", ReportForm.text(form.getModel().getValue("filter_currency")));
        form.input("filter_islinetotal", "false");
        // With only org B selected, the first row is its 500 subscription, shown as 0.5 in
        // thousands.
        assertEquals("Org B|0.5", rows(form, "orgname", "amount").get(0));

        // The picker offers the normal accounts of the chosen orgs; picking writes the number; an org change clears it.
        form.input("filter_org", "A,B");
        // The picker lists only normal accounts of orgs A and B, in number order.
        form.clickButton("filter_finaccount");
        assertEquals(Arrays.asList("A01", "B01"), form.getListRows().stream().map(r -> r.getString("number"))
                .collect(Collectors.toList()));
        // Picking is 1-based: row 2 is B01, and the field stores the account number, not an id.
        form.pick(2);
        assertEquals("B01", form.getModel().getValue("filter_finaccount"));
        // Any change of org clears the chosen account, even when the new org set still contains A.
        form.input("filter_org", "A");
        assertNull(form.getModel().getValue("filter_finaccount"));
    }
}
