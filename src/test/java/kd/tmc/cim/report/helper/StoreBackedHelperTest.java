/*
 * Checks report helpers that read platform records against an in-memory store that TestData fills
 * and clears. TestData.add stores one record of the named entity from field and value pairs and
 * returns the id that the helpers' results are compared against. signIn chooses the org that later
 * helper calls treat as the current one. Each test seeds the store, calls a helper and compares
 * record ids or amounts.
 */
package kd.tmc.cim.report.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cim.report.TestData;

class StoreBackedHelperTest {

    /**
     * Clears the store before every test, so records and ids from one test cannot show up in
     * another's helper results.
     */
    @BeforeEach
    void setUp() {
        TestData.reset();
    }

    /**
     * Three types are seeded: an enabled type "2", a disabled type "2" and an enabled type "0".
     * Only the enabled type "2" is expected, so both conditions must hold.
     */
    @Test
    void finOrgIdsAreTheEnabledClearingHouseTypes() {
        long clearing = TestData.add("bd_finorgtype", "type", "2", "enable", true);
        TestData.add("bd_finorgtype", "type", "2", "enable", false);
        TestData.add("bd_finorgtype", "type", "0", "enable", true);
        assertEquals(Collections.singletonList(clearing), ReportHelper.getFinOrgIds());
    }

    /**
     * For orgA, the bank-type record is older, but only its clearing record is expected, so the
     * type matters more than createtime. orgC has no record, so the expected result is the
     * earliest-created clearing record of any org. The candidates have createtime 2024-06-01,
     * 2024-03-01 and 2024-01-01, so the 2024-01-01 record is chosen.
     */
    @Test
    void finOrgDefaultIsTheCurrentOrgsClearingHouseElseTheEarliestCreatedOne() {
        long clearing = TestData.add("bd_finorgtype", "type", "2", "enable", true);
        long bank = TestData.add("bd_finorgtype", "type", "0", "enable", true);
        long orgA = TestData.add("bos_org", "name", "A");
        long orgB = TestData.add("bos_org", "name", "B");
        long orgC = TestData.add("bos_org", "name", "C");
        TestData.add("bd_finorginfo", "org", orgA, "finorgtype", bank, "createtime", "2023-01-01");
        long own = TestData.add("bd_finorginfo", "org", orgA, "finorgtype", clearing, "createtime", "2024-06-01");
        TestData.add("bd_finorginfo", "org", orgB, "finorgtype", clearing, "createtime", "2024-03-01");
        long earliest = TestData.add("bd_finorginfo", "org", orgB, "finorgtype", clearing, "createtime", "2024-01-01");

        TestData.signIn(1L, orgA);
        assertEquals(Collections.singletonList(own), ids(ReportHelper.getFinOrgDefaultValue("ifm", "ifm_deposit_sumrpt")));
        TestData.signIn(1L, orgC);
        assertEquals(Collections.singletonList(earliest), ids(ReportHelper.getFinOrgDefaultValue("ifm", "ifm_deposit_sumrpt")));
        // The cim detail report expects null rather than a default list.
        assertNull(ReportHelper.getFinOrgDefaultValue("cim", "cim_detailrpt"));
    }

    /**
     * The linked account expects the bank-interface amount 1500.50, not the ledger's 999. The
     * ledger account expects its CNY row, 800, not the USD row. An account with no balance rows
     * expects ZERO, and so does an id that is not in the store.
     */
    @Test
    void bankAccountBalanceComesFromTheBankInterfaceOrTheCashLedger() {
        long cny = TestData.add("bd_currency", "number", "CNY");
        long usd = TestData.add("bd_currency", "number", "USD");
        long company = TestData.add("bos_org", "name", "A");
        long linked = TestData.add("bd_accountbanks", "company", company, "issetbankinterface", true);
        long ledger = TestData.add("bd_accountbanks", "company", company, "issetbankinterface", false);
        long notInLedger = TestData.add("bd_accountbanks", "company", company);
        TestData.add("bei_acctbalance", "bankacct", linked, "currency", cny, "balance", "1500.50");
        TestData.add("cas_acctbalance", "company", company, "bankacct", linked, "currency", cny, "balance", "999");
        TestData.add("cas_acctbalance", "company", company, "bankacct", ledger, "currency", usd, "balance", "20");
        TestData.add("cas_acctbalance", "company", company, "bankacct", ledger, "currency", cny, "balance", "800");

        // BigDecimal equals also compares scale, so the result must keep the scale of "1500.50";
        // 1500.5 would fail.
        assertEquals(new BigDecimal("1500.50"), BalanceReportHelper.getBankAccoutBalance(linked, cny));
        assertEquals(new BigDecimal("800"), BalanceReportHelper.getBankAccoutBalance(ledger, cny));
        assertEquals(BigDecimal.ZERO, BalanceReportHelper.getBankAccoutBalance(notInLedger, cny));
        assertEquals(BigDecimal.ZERO, BalanceReportHelper.getBankAccoutBalance(424242L, cny));
    }

    /**
     * Compares records by primary key, because the helpers return record objects, not ids.
     */
    private static List<Object> ids(List<DynamicObject> records) {
        return records.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }
}
