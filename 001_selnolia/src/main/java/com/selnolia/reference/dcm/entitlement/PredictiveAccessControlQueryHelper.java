/*
 * Restores a list of beans of a given element class under access control, using predictive
 * filtering when the policy manager supports it for the Restore action. In that case the policy
 * manager rewrites the caller's query so that it already applies the access rules. Otherwise the
 * original query is restored with the usual check after the query. The list bean is looked up by a
 * name built from the element class.
 */
package com.selnolia.reference.dcm.entitlement;

import com.selnolia.api.accessPolicy.AccessPolicyFactory;
import com.selnolia.api.accessPolicy.PolicyManager;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.IDataList;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PredictiveAccessControlQueryHelper {

  //
  // Class Variables
  //

  private static final Logger log = LogManager
    .getLogger( PredictiveAccessControlQueryHelper.class );
  private static final String RESTORE_ACTION = "Restore";

  // Constructors
  //

  public PredictiveAccessControlQueryHelper() {
  }

  //----------------------------------------------------------------------
  // Public Behavior
  //

  public IDataList performQuery( Class elementClass, IDsQuery originalQuery )
      throws ICCException {

    DataContext dataContext = new DataContext();

    PolicyManager pm = AccessPolicyFactory.getPolicyManager();

    boolean canUsePredictive =
        pm.supportsPredictiveAccessControl( RESTORE_ACTION, elementClass );

    // The list is created before the branch, so it comes back empty when the rewritten query is
    // null.
    IDataList toReturn = makeListBean(elementClass);

    if (canUsePredictive) /* can use predictive */{
      log.info("PredictiveAccessControlHelper: using predictive query for class: "
          + elementClass.getName());
      IDsQuery newQuery =
          pm.computeWhereClause(originalQuery, RESTORE_ACTION, elementClass);

      if (newQuery != null)  {
        // The rewritten where clause already carries the access rules, so the per-row check is
        // turned off, for this local context only.
        dataContext.disableAccessCheck();
        toReturn.restore(dataContext, newQuery);
      }
    } else /* must use conventional post check */{
      log.warn("PredictiveAccessControlHelper: Unable to use predictive query for class: " +
          elementClass.getName() + ". Employing normal post_query check.");
      toReturn.restore(dataContext, originalQuery);
    }

    return toReturn;
  }

  private IDataList makeListBean(Class elementClass) throws ICCException {
    String className = elementClass.getName();


    // The match is case-sensitive, so the lower-case package segment bean is skipped.
    // com.selnolia.bean.simple.ProductBean becomes com.selnolia.bean.simple.ProductListBean, and
    // com.x.Foo becomes com.x.FooListBean.
    int firstOccurenceOfBean = className.indexOf("Bean");
    String listBeanClassName = "";

    // Class names without Bean get ListBean appended
    if (firstOccurenceOfBean >= 0) {
       // cut at the first occurence of Bean and append ListBean
      listBeanClassName =
           className.substring(0, firstOccurenceOfBean) + "ListBean";
    } else {
      // append listbean
      listBeanClassName = className + "ListBean";
    }

    IDataList list = (IDataList) OMWrapper.getObjectByName(listBeanClassName);
    return list;

  }
}
