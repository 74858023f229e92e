// Stand-in for the bank service (kd.tmc.service), a server that can't be had here: balances of accounts linked to the bank interface.
package kd.tmc.service.servicehlper;

import java.math.BigDecimal;

public class BankServiceHelper {

    public static BigDecimal getCurBalance(Long bankAcctId, Long currencyId) {
        throw new UnsupportedOperationException("the data store answers this");
    }
}
