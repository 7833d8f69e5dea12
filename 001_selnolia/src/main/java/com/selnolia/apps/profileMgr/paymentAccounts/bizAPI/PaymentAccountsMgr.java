/*
 * Looks up one account transaction by four equality conditions joined with AND, reading it through
 * a bean taken from the object map with the context's access check switched off. A missing key and
 * a query that finds nothing both yield null, while other data-service failures are wrapped in
 * PaymentAccountException. Once built, the query is freed in the finally block however the method
 * ends.
 */
package com.selnolia.apps.profileMgr.paymentAccounts.bizAPI;

import com.selnolia.api.apps.profileMgr.paymentAccounts.IPaymentAccountsMgr;
import com.selnolia.api.apps.profileMgr.paymentAccounts.PaymentAccountException;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.NoDataFoundException;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.AccountTransactionBean;
import com.selnolia.bean.simple.IRdAccountTransaction;
import com.selnolia.reference.apps.profileMgr.paymentAccounts.PaymentAccountConstants;

/**
 * Finds the transactions of payment accounts (object map: IPaymentAccountsMgr).
 */
public class PaymentAccountsMgr implements IPaymentAccountsMgr {

    public PaymentAccountsMgr() {
    }

    /**
     * The hold an approval request placed on the account (a transaction of reference type
     * preapproval hold, reference key the request, type "Hold"); null when there is none.
     */
    public IRdAccountTransaction getApprovalRequestHoldTransaction(Long approvalRequestKey, Long paymentAccountKey)
            throws PaymentAccountException {
        // Either key being null means no query runs at all, and the caller gets null rather than
        // an error.
        if (approvalRequestKey == null || paymentAccountKey == null) {
            return null;
        }
        IDsQuery query = null;
        try {
            query = QueryHelper.newWhereClause("ReferenceTypeCode", DsQueryOperators.EQUALS, PaymentAccountConstants.TRX_REF_TYPE_PREAPPROVAL_HOLD);
            // Each join wraps the query built so far with AND, so a row must match all four
            // conditions: reference type, reference key, payment account and transaction type.
            query = QueryHelper.joinWhereClauses(query, DsQueryOperators.AND, QueryHelper.newWhereClause("ReferenceKey", DsQueryOperators.EQUALS, approvalRequestKey));
            query = QueryHelper.joinWhereClauses(query, DsQueryOperators.AND, QueryHelper.newWhereClause("PaymentAccountKey", DsQueryOperators.EQUALS, paymentAccountKey));
            query = QueryHelper.joinWhereClauses(query, DsQueryOperators.AND,
                    QueryHelper.newWhereClause("AccountTransactionTypeString", DsQueryOperators.EQUALS, PaymentAccount.TRX_TYPE_HOLD));
            AccountTransactionBean trx = (AccountTransactionBean) OMWrapper.getObjectByName(
                    "com.selnolia.bean.simple.AccountTransactionBean");
            DataContext context = new DataContext();
            // The read runs without the context's access check, so the current user's rights are
            // not applied to it.
            context.disableAccessCheck();
            trx.restore(context, query);
            // A restore that leaves the key unset counts as no match, so callers only ever get a
            // populated bean or null.
            return trx.getAccountTransactionKey() == null ? null : trx;
        } catch (NoDataFoundException e) {
            // No matching row is an ordinary outcome here and maps to null, not to an exception.
            return null;
        } catch (ICCException e) {
            throw new PaymentAccountException(e.getMessage(), e);
        } finally {
            if (query != null) {
                try {
                    // Errors while freeing are swallowed so they cannot replace the returned value
                    // or an exception already in flight.
                    QueryHelper.freeQuery(query);
                } catch (Exception e) {
                    // ignore
                }
            }
        }
    }
}
