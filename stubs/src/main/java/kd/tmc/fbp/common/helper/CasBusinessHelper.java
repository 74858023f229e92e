// Stand-in for the treasury framework (kd.tmc.fbp): cash-ledger balances of bank accounts.
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class CasBusinessHelper {

    /**
     * The cash-ledger balance (cas_acctbalance) of the account for that company and currency, or
     * null when the ledger holds the account only for others. Throws when it holds no record of
     * the account at all.
     */
    public static BigDecimal getBalance(Long companyId, Long bankAcctId, Long currencyId) {
        QFilter account = new QFilter("bankacct", "=", bankAcctId);
        if (DataStore.find("cas_acctbalance", account).isEmpty()) {
            throw new KDBizException("The cash ledger holds no record of bank account " + bankAcctId + ".");
        }
        List<DynamicObject> balances = DataStore.find("cas_acctbalance", account,
                new QFilter("company", "=", companyId), new QFilter("currency", "=", currencyId));
        return balances.isEmpty() ? null : (BigDecimal) balances.get(0).get("balance");
    }
}
