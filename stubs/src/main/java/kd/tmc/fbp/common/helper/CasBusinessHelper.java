// Stand-in for the treasury framework (kd.tmc.fbp): cash-ledger balances of bank accounts.
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;

public class CasBusinessHelper {

    public static BigDecimal getBalance(Long companyId, Long bankAcctId, Long currencyId) {
        throw new UnsupportedOperationException("the data store answers this");
    }
}
