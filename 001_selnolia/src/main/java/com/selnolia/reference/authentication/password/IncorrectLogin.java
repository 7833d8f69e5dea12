/*
 * Blocks an identity after too many consecutive failed log-ins. It reads the identity's recent
 * authentication events and counts failures until a successful log-in or password change is found.
 * checkPolicy reads the limit from the "Number" parameter and hands the lookup to
 * incorrectLoginsLimitExceeded, which builds the query, restores at most that many events and
 * frees the query afterwards. A user with no key passes, and a failure while loading events counts
 * as exceeding the limit.
 */
package com.selnolia.reference.authentication.password;

import com.selnolia.api.authentication.AuthenticationConstants;
import com.selnolia.api.authentication.IPasswordPolicy;
import com.selnolia.api.authentication.PolicyCheckResult;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.bean.simple.AuthenticationEventBean;
import com.selnolia.bean.simple.AuthenticationEventListBean;
import com.selnolia.bean.simple.AuthenticationUserContactBean;
import com.selnolia.reference.authentication.IPolicyClass;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IncorrectLogin implements IPolicyClass {

	ResourceBundle rBundle = SelnoliaI18N
		.getBundle("com.selnolia.api.authentication.AuthenticationResourceBundle");
	private static final Logger LOGGER = LogManager.getLogger(IncorrectLogin.class);

	/**
	 * IncorrectLogin Policy looks at the identity's AuthenticationEventBean objects
	 * for the N most recent log-in attempts (success or failure) and password changes.
	 * If this set includes N incorrect log-in attempts, then the policy fails.
	 */
	public PolicyCheckResult checkPolicy(IPasswordPolicy policy, HashMap params) {
 
		AuthenticationUserContactBean userContact =
			(AuthenticationUserContactBean) params.get("AuthenticationUserContactBean");

		Long iKey = userContact.getUserKey();
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Checking IncorrectLogin Policy for " + iKey);
		}
		if (iKey == null) {
			return PolicyCheckResult.NO_ERROR;
		}

		String smaxNum = policy.getParamValue("Number");
		// A missing or non-numeric "Number" parameter throws NumberFormatException here.
		int maxNum = (new Integer(smaxNum)).intValue();

		if (incorrectLoginsLimitExceeded(iKey, maxNum)) {
			String[] args = new String[1];
			// The limit becomes the single argument to the localised message template.
			args[0] = (new Long(maxNum)).toString();

			String msgTemplate = rBundle.getString("CMGT_AUTHENTICATION_MAX_INCORRECT_LOGINS");
			String msg = MessageFormat.format(msgTemplate, (Object[])args);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("IncorrectLoginPolicy failed login for " + iKey);
			}
			return new PolicyCheckResult
				(PolicyCheckResult.FIELD_PASSWORD,
				 PolicyCheckResult.RESULT_MAX_INCORRECT_LOGINS,
				 msg);
		}

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("IncorrectLoginPolicy passed login for " + iKey);
		}
		return PolicyCheckResult.NO_ERROR;
	}

	private boolean incorrectLoginsLimitExceeded(Long iKey, int maxNum) {

		IDsQuery oneQuery = QueryHelper.newWhereClause
			("IdentityKey", DsQueryOperators.EQUALS, iKey);
		ArrayList eventTypes = new ArrayList();
		eventTypes.add(AuthenticationConstants.AE_LOGIN_SUCCESS);
		eventTypes.add(AuthenticationConstants.AE_LOGIN_FAIL);
		eventTypes.add(AuthenticationConstants.AE_PASSWORD_CHANGE);
		IDsQuery twoQuery = QueryHelper.newWhereClause
			("AuthenticationEventType", DsQueryOperators.EQUALS, eventTypes);

		
		IDsQuery finalQuery = QueryHelper.joinWhereClauses(oneQuery,DsQueryOperators.AND,twoQuery);

		int count=0;
		try {
			DataContext dataContext =
				(DataContext) OMWrapper.getObject(DataContext.class);
			// At most maxNum events are fetched, so count can reach maxNum only if every fetched
			// event is a failure. With a limit of 3 and events fail, fail, success in iteration
			// order, count reaches 2 and the loop returns false at the success.
			dataContext.setMaxResults(maxNum);

			AuthenticationEventListBean eList = (AuthenticationEventListBean)OMWrapper.
				getObject(AuthenticationEventListBean.class);
			// The loop treats the first events it sees as the most recent, so this sort together
			// with the result limit decides which events are counted.
			eList.addSort("CreateDate",false);

			eList.restore(dataContext, finalQuery);

			ListIterator iterator = eList.getIterator();
			while (iterator.hasNext()) {
				AuthenticationEventBean foo =
					(AuthenticationEventBean)iterator.next();
				Long eventType = foo.getAuthenticationEventType();
				if (AuthenticationConstants.AE_LOGIN_SUCCESS.equals(eventType) ||
					AuthenticationConstants.AE_PASSWORD_CHANGE.equals(eventType)) {
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("IncorrectLoginPolicy found successful login or password change (" + eventType + ") for " + iKey);
					}
					return false; // A recent successful login or password change means the limit is not exceeded
				} else {
					// Any event that is neither a successful login nor a password change counts as
					// a failure.
					count++;
					continue; // Otherwise, keep looking for a successful login or password change
				}
			}
		} catch (ObjMgrException e) {
			LOGGER.debug("Obj Mgr exception - " + e, e);
			// A lookup failure is treated as the limit being exceeded, so the user is refused
			// rather than let through when the history cannot be read.
			return true;
		} catch (DataServicesException e) {
			LOGGER.debug("Data Services Exception - " + e, e);
			return true;
		} finally {
			// Runs on every exit path, including the early return inside the loop, so the query is
			// released each time.
			QueryHelper.freeQuery(finalQuery);
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("IncorrectLoginPolicy count " + count);
		}

		// Reached only when no success or password change was seen. An empty history gives count
		// 0, which passes unless maxNum is 0 or less.
		return (count >= maxNum);
	}
}
