/*
 * Loads one stored account transaction by its key at construction and exposes it read-only through
 * getDataBean. The constructor gets an AccountTransactionBean from the object manager, restores it
 * with an equality condition on AccountTransactionKey and frees the query afterwards. Any
 * ICCException becomes a PaymentAccountException with the same message and cause.
 */
package com.selnolia.apps.profileMgr.paymentAccounts.bizAPI;

import com.selnolia.api.apps.profileMgr.paymentAccounts.IAccountTransaction;
import com.selnolia.api.apps.profileMgr.paymentAccounts.PaymentAccountException;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.AccountTransactionBean;
import com.selnolia.bean.simple.IRdAccountTransaction;

/**
 * A stored transaction of any payment account, read by its AccountTransactionKey (object map:
 * IAccountTransaction, made with the key).
 */
public class AccountTransaction implements IAccountTransaction {

    private final AccountTransactionBean trxBean;

    public AccountTransaction(Long accountTransactionKey) throws PaymentAccountException {
        // A null key is refused before any bean is made.
        if (accountTransactionKey == null) {
            throw new PaymentAccountException("No AccountTransactionKey");
        }
        try {
            trxBean = (AccountTransactionBean) OMWrapper.getObject(AccountTransactionBean.class);
            IDsQuery query = QueryHelper.newWhereClause("AccountTransactionKey", DsQueryOperators.EQUALS, accountTransactionKey);
            try {
                trxBean.restore(new DataContext(), query);
            } finally {
                // Freed in finally so the query is released even when restore fails.
                QueryHelper.freeQuery(query);
            }
        } catch (ICCException e) {
            throw new PaymentAccountException(e.getMessage(), e);
        }
    }

    public IRdAccountTransaction getDataBean() {
        return trxBean;
    }
}
