// Stand-in for the bank service (kd.tmc.service), a server that can't be had here: balances of accounts linked to the bank interface.
package kd.tmc.service.servicehlper;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class BankServiceHelper {

    /** The balance the bank reports (bei_acctbalance) for the account in that currency, or null. */
    public static BigDecimal getCurBalance(Long bankAcctId, Long currencyId) {
        List<DynamicObject> balances = DataStore.find("bei_acctbalance",
                new QFilter("bankacct", "=", bankAcctId), new QFilter("currency", "=", currencyId));
        return balances.isEmpty() ? null : (BigDecimal) balances.get(0).get("balance");
    }
}
