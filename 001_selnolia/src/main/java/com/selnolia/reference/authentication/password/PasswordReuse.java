package com.selnolia.reference.authentication.password;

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
import com.selnolia.bean.simple.AuthenticationPasswordBean;
import com.selnolia.bean.simple.AuthenticationPasswordListBean;
import com.selnolia.bean.simple.AuthenticationUserContactBean;
import com.selnolia.reference.authentication.IPolicyClass;

import java.util.HashMap;
import java.util.ListIterator;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Rejects a new password that equals one of the last "Number" stored passwords for the same
 * identity.
 */
public class PasswordReuse implements IPolicyClass
{
  private ResourceBundle rBundle = SelnoliaI18N.getBundle("com.selnolia.api.authentication.AuthenticationResourceBundle");
  private static final Logger log = LogManager.getLogger(PasswordReuse.class);

  public PasswordReuse()
  {
  }

  public PolicyCheckResult checkPolicy(IPasswordPolicy pp, HashMap hm)
  {
    //get identity and new paswd from hashmap
    AuthenticationUserContactBean aucb = (AuthenticationUserContactBean) hm.get("AuthenticationUserContactBean");
    Long iKey = aucb.getIdentityKey();
    // The check uses the stored-form authenticator, not the plain text, because history rows are
    // compared with exact string equality.
    String pswd = aucb.getUserAuthenticator();

    //new identity (first attempt to set a pswd) - pass policy check
    if (iKey == null)
    {
      return PolicyCheckResult.NO_ERROR;
    }

    // Number is parsed only after the new-identity exit, so new identities never need it.
    String smaxNum = pp.getParamValue("Number");
    int maxNum = new Integer(smaxNum).intValue();

    //null pswd - error check - should have been caught by a previous policy.
    if (pswd == null)
    {
      return new PolicyCheckResult(PolicyCheckResult.FIELD_PASSWORD, PolicyCheckResult.RESULT_FIELD_VALUE_NULL, rBundle.getString("CMGT_AUTHENTICATION_FIELD_VALUE_NULL"));
    }

    if( passwordReused(iKey, pswd, maxNum) )
    {
      return new PolicyCheckResult(PolicyCheckResult.FIELD_PASSWORD, PolicyCheckResult.RESULT_FIELD_VALUE_NOT_ALLOWED, rBundle.getString("CMGT_AUTHENTICATION_PASSWORD_PREVIOUSLY_USED"));
    }

    return PolicyCheckResult.NO_ERROR;

  } // end checkPolicy

  /*
   * private function to determine if the password was reused based on 'maxNum' of previous passwords.
   */
  private boolean passwordReused(Long iKey, String pswd, int maxNum)
  {
    // parameterized query on the identity key
    IDsQuery query = QueryHelper.newWhereClause("IdentityKey", DsQueryOperators.EQUALS, iKey);

    try
    {
      DataContext dataContext = (DataContext) OMWrapper.getObject(DataContext.class);
      // The row limit, together with the CreateDate sort, keeps only the newest maxNum entries.
      // With Number = 3, the fourth-newest password may be used again.
      dataContext.setMaxResults(maxNum);
      AuthenticationPasswordListBean eList = (AuthenticationPasswordListBean) OMWrapper.getObject(AuthenticationPasswordListBean.class);
      // The sort has to be set before restore, or the row limit would keep arbitrary rows.
      eList.addSort("CreateDate", false);
      //the "maxNum" of most recently used passwords will get this one :-)
      eList.restore(dataContext, query);
      //search for the current password in the immediate past "maxNum" of passwords
      ListIterator iterator = eList.getIterator();
      while(iterator.hasNext())
      {
        AuthenticationPasswordBean foo = (AuthenticationPasswordBean) iterator.next();
        if( foo.getUserAuthenticator().equals(pswd) )
        {
          return true;
        } // end if
      }//end while
      return false;
    }
    catch (ObjMgrException e)
    {
      log.debug(e);
      return true;
    }
    catch (DataServicesException e)
    {
      log.debug(e);
      return true;
    } // end dataServicesException
    finally
    {
      QueryHelper.freeQuery(query);       // return query to pool
    }
  } // end passwordReused
}
