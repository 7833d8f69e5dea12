/*
 * Wraps an order line history data bean for display and returns only those auxiliary prices whose
 * price type is allowed. The allowed price type codes are kept in a class-wide set built from all
 * price types. The set is first built when the class loads and is built again on demand if that
 * first load failed. Types in groups listed in priceTypeGroupsToSuppress are left out. Whether any
 * auxiliary prices are returned at all depends on a pricing preference.
 */
package com.selnolia.reference.apps.orderMgmt.orderActivity.bean;

import com.selnolia.api.apps.pricingMgr.IPriceType;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.apps.pricingMgr.pricingAdmin.bizAPI.PriceTypeHelper;
import com.selnolia.bean.simple.IDataLineItemAuxPrice;
import com.selnolia.bean.simple.IDataOrderLineItemHist;
import com.selnolia.reference.apps.commerce.bean.DataBeanPresentation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OrderLineHistoryPresentationBean extends DataBeanPresentation {

    private static final Logger log = LogManager.getLogger(OrderLineHistoryPresentationBean.class);

    /**
     * Group codes whose price types are kept out of the allowed set. It is empty, so no group is
     * suppressed.
     */
    private static final long[] priceTypeGroupsToSuppress = {};

    /**
     * Replaced as a whole by initAllowedPriceTypes rather than changed in place, so readers see
     * either the old set or the complete new one.
     */
    protected static Set allowedPriceTypes = new HashSet();
    /**
     * Becomes true only after a load succeeds. getAuxOrderPrices reads it without locking to
     * decide whether to retry the load.
     */
    private static volatile boolean priceTypesLoaded = false;
    static {
        initAllowedPriceTypes();
    }

    /**
     * Fills a local set and publishes it only at the end. An exception is logged and leaves the
     * previous set and a false flag in place, so the next call tries again.
     */
    private static synchronized void initAllowedPriceTypes() {
        Set types = new HashSet(); // initialize the AuxPrice PriceType set
        try {
            PriceTypeHelper priceTypeHelper = (PriceTypeHelper) OMWrapper.getObject(PriceTypeHelper.class);
            Vector allAuxliaryPriceTypes = priceTypeHelper.getAllPriceTypes();
            if (allAuxliaryPriceTypes != null) {
                for (int i=0; i<allAuxliaryPriceTypes.size(); i++) {
                    boolean allowed = true;
                    IPriceType priceType = (IPriceType) allAuxliaryPriceTypes.elementAt(i);
                    long priceGroupCode = priceType.getPriceTypeGroupCode();
                    for (int j=0; j<priceTypeGroupsToSuppress.length; j++) {
                        if (priceTypeGroupsToSuppress[j] == priceGroupCode) {
                            allowed = false;
                            break;
                        }
                    }
                    if (allowed) {
                        types.add(priceType.getPriceTypeCode());
                    }
                }
            }
            allowedPriceTypes = types;
            priceTypesLoaded = true;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    public OrderLineHistoryPresentationBean(IDataOrderLineItemHist dataBean) {
        super(dataBean);
    }

    /**
     * Returns an empty list when the enableAuxPrice preference is off (default false) and null if
     * reading the prices throws. Otherwise it returns the line's auxiliary prices whose type code
     * is in the allowed set, in iterator order.
     */
    public List getAuxOrderPrices() {
        if (LegacyPreferences.getBoolean("BusinessRule.C3_Pricing.enableAuxPrice", false)) {
            try {
                // Retries a load that failed when the class was loaded.
                if (!priceTypesLoaded) {
                    initAllowedPriceTypes();
                }
                ArrayList returnList = new ArrayList();
                ListIterator iter = ((IDataOrderLineItemHist) dataBean).getOrderLineItemAuxOrderListPriceIterator();
                while (iter.hasNext()) {
                    IDataLineItemAuxPrice auxPrice = (IDataLineItemAuxPrice) iter.next();
                    if (allowedPriceTypes.contains(auxPrice.getPriceTypeCode())) {
                        returnList.add(auxPrice);
                    }
                }
                return returnList;
            } catch (Exception e) {
                log.error(e);
                return null;
            }
        } else  {
            return new ArrayList();
        }
    }
}
