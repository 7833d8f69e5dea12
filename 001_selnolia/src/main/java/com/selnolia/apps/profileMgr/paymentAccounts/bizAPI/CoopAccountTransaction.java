/*
 * Loads one stored Coop account transaction by its key, or wraps a bean already at hand, and
 * exposes it read-only through getDataBean. The key constructor gets a CoopAccountTransactionBean
 * from the object manager, restores it by AccountTransactionKey and frees the query afterwards.
 * Any ICCException becomes a PaymentAccountException with the same message and cause.
 */
package com.selnolia.apps.profileMgr.paymentAccounts.bizAPI;

import com.selnolia.api.apps.profileMgr.paymentAccounts.ICoopAccountTransaction;
import com.selnolia.api.apps.profileMgr.paymentAccounts.PaymentAccountException;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.CoopAccountTransactionBean;
import com.selnolia.bean.simple.IRdAccountTransaction;

/**
 * A stored transaction of a Coop account, read by its AccountTransactionKey (object map:
 * ICoopAccountTransaction, made with the key).
 */
public class CoopAccountTransaction implements ICoopAccountTransaction {

    private final CoopAccountTransactionBean trxBean;

    public CoopAccountTransaction(Long accountTransactionKey) throws PaymentAccountException {
        // A null key is refused before any bean is made.
        if (accountTransactionKey == null) {
            throw new PaymentAccountException("No AccountTransactionKey");
        }
        try {
            trxBean = (CoopAccountTransactionBean) OMWrapper.getObject(CoopAccountTransactionBean.class);
            IDsQuery query = QueryHelper.newWhereClause("AccountTransactionKey", DsQueryOperators.EQUALS, accountTransactionKey);
            try {
                trxBean.restore(new DataContext(), query);
            } finally {
                // Freed in finally so a failed restore still releases the query.
                QueryHelper.freeQuery(query);
            }
        } catch (ICCException e) {
            throw new PaymentAccountException(e.getMessage(), e);
        }
    }

    /**
     * Wraps the given bean as it is: nothing is loaded and no null check is made.
     */
    public CoopAccountTransaction(CoopAccountTransactionBean trxBean) {
        this.trxBean = trxBean;
    }

    public IRdAccountTransaction getDataBean() {
        return trxBean;
    }
}
