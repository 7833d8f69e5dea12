/*
 * Static helpers for the pricing admin pages. They check whether the current user holds the
 * pricing manager role, collect the distinct supplier keys from price-line collections, and turn a
 * list of supplier keys into a key-to-name map with one partner query.
 */
package com.selnolia.reference.apps.pricingMgr.pricingAdmin.controller;

import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IAccLightWeightPartnerList;
import com.selnolia.bean.simple.IAccPriceListLine;
import com.selnolia.bean.simple.IAccPriceListLineList;
import com.selnolia.bean.simple.LightWeightPartnerBean;
import com.selnolia.bean.simple.PriceLineBean;
import com.selnolia.bean.simple.ProductXPriceLineBean;
import com.selnolia.dcm.authentication.User;
import com.selnolia.reference.apps.pricingMgr.pricingAdmin.bean.PriceLinesBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PriceListUtils {
    private static final Logger log = LogManager.getLogger(PriceListUtils.class);

    /**
     * Returns TRUE only when the current user's role set contains "Enterprise.PricingManager". It
     * returns FALSE when the role set is null.
     */
    public static Boolean canCurrentUserEditSupplier() {
        Boolean bCanEdit = Boolean.FALSE;
        boolean bFound = false;
        User currentUser = User.getCurrentUser();
        Set roles = currentUser.getRoleNameSet();
        if (roles != null) {
            if (roles.contains("Enterprise.PricingManager")) {
                bCanEdit = Boolean.TRUE;
            }
        }
        return bCanEdit;
    }

    /**
     * @param supplierIds partner keys of the suppliers
     * @return map of partner key to partner name
     */
    public static HashMap getSupplierIDtoNameMap(ArrayList supplierIds) {
        // Returns an empty map for null or empty input. If the partner lookup throws ICCException,
        // the error is logged and whatever entries were already added are returned.
        HashMap map = new HashMap();
        if (supplierIds != null && supplierIds.size() > 0) {
             
            try {
                DataContext dc = new DataContext();
                dc.disableAccessCheck();
                // All keys are matched in one query by passing the whole list to an EQUALS clause.
                IDsQuery query = QueryHelper.newWhereClause("PartnerKey", DsQueryOperators.EQUALS, supplierIds);
                IPartnerMgrAPI pma = (IPartnerMgrAPI) OMWrapper.getObject(IPartnerMgrAPI.class);
                IAccLightWeightPartnerList  partnerList = pma.getLightWeightPartnerList(dc, query);
                Iterator i = partnerList.getIterator();
                while (i.hasNext()) {
                    LightWeightPartnerBean pb = (LightWeightPartnerBean) i.next();
                    map.put(pb.getPartnerKey(), pb.getPartnerName());
                }
            } catch (ICCException e) {
                log.error("Error creating supplier id and name maps", e);
            }
        }    
        return map;
    }
    /**
     * Collects distinct non-null supplier IDs in first-seen order. For example, suppliers 7, null,
     * 7, 3 give [7, 3]. Each contains check scans the result list.
     */
    public static ArrayList getSupplierIdList(IAccPriceListLineList pricelines) {
       ArrayList result = new ArrayList();
       ListIterator i = pricelines.getIterator();
       while (i.hasNext()) {
           IAccPriceListLine pli = (IAccPriceListLine) i.next();
           Long supplierId = pli.getSupplierID();
           if (supplierId != null) {
               if (!result.contains(supplierId)) {
                   result.add(supplierId);
               }
           }
       }
       return result;
   }

    /**
     * Same collection as getSupplierIdList. Every element must be a ProductXPriceLineBean, or the
     * cast throws ClassCastException.
     */
    public static ArrayList getProductXPriceLineSupplierIdList(PriceLinesBean pricelines) {
        ArrayList result = new ArrayList();
        ListIterator i = pricelines.getListIterator();
        while (i.hasNext()) {
            ProductXPriceLineBean plBean = (ProductXPriceLineBean) i.next();
            Long supplierId = plBean.getSupplierID();
            if (supplierId != null && !result.contains(supplierId)) {
                result.add(supplierId);
            }
        }
        return result;
    }

    /**
     * Same as above, but every element must be a PriceLineBean.
     */
    public static ArrayList getPriceLineSupplierIdList(PriceLinesBean pricelines) {
        ArrayList result = new ArrayList();
        ListIterator i = pricelines.getListIterator();
        Long supplierId = null;
        while (i.hasNext()) {
            PriceLineBean plBean = (PriceLineBean) i.next();
            supplierId = plBean.getSupplierID();
            if (supplierId != null && !result.contains(supplierId)) {
                result.add(supplierId);
            }
        }
        return result;
    }

}
