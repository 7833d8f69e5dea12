/*
 * Loads one stored MDF account transaction by its key, or wraps a bean already at hand, and
 * exposes it read-only through getDataBean. The key constructor gets an MDFAccountTransactionBean
 * from the object manager, restores it by AccountTransactionKey and frees the query afterwards.
 * Any ICCException becomes a PaymentAccountException with the same message and cause.
 */
package com.selnolia.apps.profileMgr.paymentAccounts.bizAPI;

import com.selnolia.api.apps.profileMgr.paymentAccounts.IMDFAccountTransaction;
import com.selnolia.api.apps.profileMgr.paymentAccounts.PaymentAccountException;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.MDFAccountTransactionBean;
import com.selnolia.bean.simple.IRdAccountTransaction;

/**
 * A stored transaction of a MDF account, read by its AccountTransactionKey (object map:
 * IMDFAccountTransaction, made with the key).
 */
public class MDFAccountTransaction implements IMDFAccountTransaction {

    private final MDFAccountTransactionBean trxBean;

    public MDFAccountTransaction(Long accountTransactionKey) throws PaymentAccountException {
        // A null key is refused before any bean is made.
        if (accountTransactionKey == null) {
            throw new PaymentAccountException("No AccountTransactionKey");
        }
        try {
            trxBean = (MDFAccountTransactionBean) OMWrapper.getObject(MDFAccountTransactionBean.class);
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
    public MDFAccountTransaction(MDFAccountTransactionBean trxBean) {
        this.trxBean = trxBean;
    }

    public IRdAccountTransaction getDataBean() {
        return trxBean;
    }
}
