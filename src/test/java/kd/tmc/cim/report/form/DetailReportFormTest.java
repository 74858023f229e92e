package kd.tmc.cim.report.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.report.ReportForm;
import kd.tmc.cim.report.TestData;
import kd.tmc.fbp.common.exception.TmcBizException;

/** The subscription detail report (cim_detailrpt) as the runtime opens and drives it. */
class DetailReportFormTest {

    private long s1;

    @BeforeEach
    void setUp() {
        TestData.reset();
        long cny = TestData.add("bd_currency", "number", "CNY", "name", "CNY");
        long usd = TestData.add("bd_currency", "number", "USD", "name", "USD");
        TestData.add("bd_exrate", "fromcurrency", usd, "tocurrency", cny, "rate", "7", "effectdate", "2024-01-01");
        long orgA = TestData.add("bos_org", "number", "A", "name", "Org A", "basecurrency", cny);
        long orgB = TestData.add("bos_org", "number", "B", "name", "Org B", "basecurrency", cny);
        long bankX = TestData.add("bd_finorginfo", "number", "X", "name", "Bank X");
        long bankY = TestData.add("bd_finorginfo", "number", "Y", "name", "Bank Y");
        TestData.signIn(1L, orgA);
        this.s1 = subscribe("S1", "C", orgA, bankX, cny, "1000", "2024-02-01");
        subscribe("S2", "C", orgA, bankY, usd, "100", "2024-05-01");
        subscribe("S3", "A", orgA, bankX, cny, "400", "2024-02-01");
        subscribe("S4", "C", orgB, bankX, cny, "900", "2024-02-01");
        TestData.add("cim_redeem", "billstatus", "C", "finbillno", this.s1, "amount", "300", "redeemdate", "2024-03-01",
                "redeemway", "amount_redeem", "tradechannel", "offline");
    }

    private static long subscribe(String billNo, String status, long org, long bank, long currency, String amount, String date) {
        return TestData.add("cim_finsubscribe", "billno", billNo, "billstatus", status, "org", org, "finorginfo", bank,
                "currency", currency, "amount", amount, "redeemway", "amount_redeem", "tradechannel", "offline",
                "purchasedate", date, "valuedate", date, "finservicestatus", "subscribe");
    }

    @Test
    void searchListsTheAuditedSubscriptionsOfTheChosenOrgsInTheStatisticCurrency() {
        ReportForm form = ReportForm.open("cim_detailrpt");
        form.input("filter_statdim", "org");
        form.search();

        // Org A is the signed-in org: its audited bills, converted to CNY (100 USD at 7), one subtotal, the total.
        assertEquals(Arrays.asList("0|Org A|S1|1000|700", "0|Org A|S2|700|700", "1|Org A||1700|1400", "2|合计||1700|1400"),
                rows(form, "sumlevel", "orgname", "finsubscribeno", "amount_report", "surplusamount_report"));
        // The column of the chosen dimension leads its group.
        assertEquals("orgname", form.getVisibleColumns().get(0).getFieldKey());

        form.input("filter_org", "A,B");
        form.input("filter_lfinorginfo", "X");
        form.search();
        assertEquals(Arrays.asList("0|S1|1000", "1||1000", "0|S4|900", "1||900", "2||1900"),
                rows(form, "sumlevel", "finsubscribeno", "amount_report"));

        form.clickHyperlink("finsubscribeno", 1);
        BillShowParameter bill = (BillShowParameter) form.getShownForms().get(0);
        assertEquals(Arrays.asList("cim_finsubscribe", this.s1), Arrays.asList(bill.getFormId(), bill.getPkId()));
    }

    @Test
    void aCustomRangeNeedsBothDates() {
        ReportForm form = ReportForm.open("cim_detailrpt");
        form.input("fpurranges", "custom");
        form.input("fpurranges_startdate", "2024-04-01");

        TmcBizException error = assertThrows(TmcBizException.class, form::search);
        assertEquals("自定义日期范围须填写开始日期和结束日期。", error.getMessage());

        form.input("fpurranges_enddate", "2024-06-30");
        form.search();
        assertEquals(Arrays.asList("S2", "", ""), rows(form, "finsubscribeno"));
    }

    private static List<String> rows(ReportForm form, String... keys) {
        return form.getRows().stream().map(row -> Arrays.stream(keys)
                .map(key -> ReportForm.text(row.get(key))).collect(Collectors.joining("|"))).collect(Collectors.toList());
    }
}
