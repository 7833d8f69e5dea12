package com.selnolia.dcm.util;

import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IData;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.dataservices.SPIPersistenceCallout;
import com.selnolia.api.dataservices.UserContext;
import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.C3PrimaryStorefrontRWBean;
import com.selnolia.bean.simple.C3StorefrontRWBean;
import com.selnolia.dataservices.DataListBean;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.ListIterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Persistence callout that restricts queries and persisted beans to the current storefront.
 */
public class SFPersistenceCalloutImpl implements SPIPersistenceCallout {

    // Log creation
    private static final Logger log = LogManager.getLogger(SFPersistenceCalloutImpl.class);

    /**
     * For storefront beans, or lists of them, the query is narrowed by the storefront filter from
     * the DataContext. Other beans get the query back unchanged.
     */
    public IDsQuery doPreRestore(IData bean, IDsQuery q, UserContext uc, DataContext dc) throws Exception {

        // First, check if the bean is derived from SF base bean or not!
        boolean isSFBean = checkIfSFBean(bean);

        if (isSFBean) {

            //  Get Storefront key from UserContext
            Long sfKey = (Long) uc.getProperty("StorefrontKey");

            //  Get Storefront filter key from datacontext
            //  If it is null, then use SF_FILTER key
            Long sfFilter = (Long) dc.getProperty("StorefrontFilter");
            // A missing StorefrontFilter means filtering by the current storefront, not dropping
            // the filter.
            if (sfFilter == null) {
                sfFilter = StorefrontConstants.STOREFRONT_FILTER_SF;
            }

            // Create the new query object
            IDsQuery newq = getNewQuery(q, sfFilter, sfKey);
            return newq;

        } else {
            return q;
        }
    }

    /**
     * Sets the current StorefrontKey on a storefront bean, or on each element of a list of them,
     * only where the key is still null. Non-storefront beans pass through untouched. This always
     * returns true; a missing key throws ICCException instead.
     */
    public boolean doPrePersist(IData bean, UserContext uc, DataContext dc) throws Exception {
        // First, check if the bean is derived from SF base bean or not!
        boolean isSFBean = checkIfSFBean(bean);

        log.debug("CCCCCallout:Persist:1 - Bean is " + bean.getClass().getName() + ". Derived from SF base bean? " + isSFBean);

        if (isSFBean) {

            boolean isAList = (bean instanceof DataListBean);
            Long sfKey = (Long) uc.getProperty("StorefrontKey");

            if (sfKey == null) {
                log.error("Invalid StorefrontKey in the UserContext - " + sfKey);
                throw new ICCException("Invalid StorefrontKey in the UserContext - " + sfKey);
            }
            log.debug("CCCCCallout:Persist:2 - Setting StorefrontKey on " + bean.getClass().getName() + " to " + sfKey);

            // Get the methods- setStorefrontKey(Long)
            Class[] parameterTypes = { Long.class };
            Object[] arguments = { sfKey};

            // Each element is handled on its own, so elements that already carry a key keep it
            // even if it differs from the session's key.
            if (isAList) {
                ListIterator itr = ((DataListBean) bean).getIterator();
                while (itr.hasNext()) {
                    IData ibean = (IData) itr.next();
                    setStorefrontValue(ibean, parameterTypes, arguments);
                }
            } else {
                setStorefrontValue(bean, parameterTypes, arguments);
            }
        }
        return true;
    }

    /**
     * The storefront check here feeds only the log line. The StorefrontKey is required for every
     * bean, and the query is returned unchanged.
     */
    public IDsQuery doPreUpdate(IData bean, IDsQuery q, int opType, List fieldsList, UserContext uc, DataContext dc) throws Exception {

        // First, check if the bean is derived from SF base bean or not!
        boolean isSFBean = (bean instanceof C3StorefrontRWBean || bean instanceof C3PrimaryStorefrontRWBean);
        log.debug("CCCCCallout:Update - Bean is " + bean.getClass().getName() + ". Derived from SF base bean? " + isSFBean);

        // Unlike restore and persist, this check applies to all beans, so an update without a
        // StorefrontKey fails even for non-storefront beans.
        Long sfKey = (Long) uc.getProperty("StorefrontKey");
        if (sfKey == null) {
            log.error("Invalid StorefrontKey in the UserContext - " + sfKey);
            throw new ICCException("Invalid StorefrontKey in the UserContext - " + sfKey);
        }

        return q;
    }

    /**
     * Derives the element class from the list class name, e.g. com.x.OrderListBean gives
     * com.x.OrderBean. The name must contain "ListBean", or lastIndexOf gives -1 and substring
     * throws. The element class needs an accessible no-argument constructor.
     */
    private IData getListElementBean(DataListBean bean) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        // derive the element bean class name from the list bean class name
        String className = bean.getClass().getName();
        int index = className.lastIndexOf("ListBean");
        String beanClassName = className.substring(0, index) + "Bean";

        // instantiate the element bean class
        Class beanClass = Class.forName(beanClassName);
        IData ibean = (IData) beanClass.newInstance();

        return ibean;
    }

    /**
     * Returns null when sfFilter matches none of the branches, or when the chosen branch passes
     * through a null original query.
     */
    private IDsQuery getNewQuery(IDsQuery oldq, Long sfFilter, Long sfKey) throws ICCException {
        IDsQuery newq = null;

        // Check if STOREFRONT Filter is SF inside this bean - that is the most often case
        if (sfFilter == StorefrontConstants.STOREFRONT_FILTER_SF) {

            // Only this filter needs the session key; the other filters never read sfKey.
            if (sfKey == null) {
                log.error("Invalid StorefrontKey in the UserContext - " + sfKey);
                throw new ICCException("Invalid StorefrontKey in the UserContext - " + sfKey);
            }

            IDsQuery sfq = QueryHelper.newWhereClause("StorefrontKey", DsQueryOperators.EQUALS, sfKey);
            // Add this to the original query
            if (oldq != null) {
                newq = QueryHelper.joinWhereClauses(oldq, DsQueryOperators.AND, sfq);
            } else {
                // With no original query, the storefront clause alone becomes the query.
                newq = sfq;
            }

            // No storefront filtering
        } else if (sfFilter == StorefrontConstants.STOREFRONT_FILTER_NONE) {
            newq = oldq;

            // To be done - derive the parent 
        } else if (sfFilter == StorefrontConstants.STOREFRONT_FILTER_PARENT) {
            log.debug("XXXXXXXXX - need to implement this SF filter - " + sfFilter + "= Parent");
            newq = oldq;

            // Get SF-Filter Inheritance code - need to be implemented
        } else if (sfFilter == StorefrontConstants.STOREFRONT_FILTER_SF_AND_PARENT) {
            log.debug("XXXXXXXXX - need to implement this SF filter - " + sfFilter + "=SFAndParent");
            newq = oldq;
        }

        return newq;
    }

    /**
     * A list bean is judged by a newly created instance of its element class, because the list
     * type itself is not a storefront bean type.
     */
    private boolean checkIfSFBean(IData bean) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        boolean isSFBean = false;
        boolean isAList = (bean instanceof DataListBean);

        // For a list bean, check the element bean class of the list
        if (isAList) {
            IData ibean = getListElementBean((DataListBean) bean);

            isSFBean = (ibean instanceof C3StorefrontRWBean || ibean instanceof C3PrimaryStorefrontRWBean);

            log.debug("CCCCCallout:RestoreList - Bean is " + ibean.getClass().getName() + ". Derived from SF base bean? " + isSFBean);

        } else {
            isSFBean = (bean instanceof C3StorefrontRWBean || bean instanceof C3PrimaryStorefrontRWBean);

            log.debug("CCCCCallout:Restore - Bean is " + bean.getClass().getName() + ". Derived from SF base bean? " + isSFBean);
        }

        return isSFBean;
    }

    /**
     * The bean must expose public getStorefrontKey() and setStorefrontKey(Long), or
     * NoSuchMethodException is thrown. A non-null key is never overwritten.
     */
    private void setStorefrontValue(IData bean, Class[] parameterTypes, Object[] arguments) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {

        //check if the key is already set
        boolean isSFKeySet = isStorefrontKeySet(bean);

        if (!isSFKeySet) {
            // Get the method 
            Method setStorefrontMethod = bean.getClass().getMethod("setStorefrontKey", parameterTypes);

            setStorefrontMethod.invoke(bean, arguments);
        }

    }

    private boolean isStorefrontKeySet(IData bean) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // A null argument list means the method takes no parameters.
        Method getStorefrontMethod = bean.getClass().getMethod("getStorefrontKey", null);

        Long sfKey = (Long) getStorefrontMethod.invoke(bean, null);
        return (sfKey != null);
    }
}
