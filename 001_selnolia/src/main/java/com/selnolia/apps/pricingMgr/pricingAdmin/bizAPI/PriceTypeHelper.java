package com.selnolia.apps.pricingMgr.pricingAdmin.bizAPI;

import com.selnolia.api.apps.pricingMgr.IPriceType;
import com.selnolia.api.apps.pricingMgr.IPriceTypeHelper;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.PricingAdminConstants;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.PricingAdminException;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.bean.simple.PriceTypeBean;
import com.selnolia.bean.simple.PriceTypeListBean;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Manages PriceTypes. 
 */

public class PriceTypeHelper implements IPriceTypeHelper {
	
	private static final Logger 	log  				  				= LogManager.getLogger(PriceTypeHelper.class);
    /**
     * Shared by every PriceTypeHelper instance and filled once, when the class is initialised.
     * Every getter returns this same Vector, so a caller that changes it changes it for all users.
     * Types added to the database later are not seen.
     */
    static Vector priceTypes;

	
    static {
        // Created before the try so that a failed load leaves an empty list rather than null.
        // Lookups then return null and priceTypesInUse returns false.
        priceTypes = new Vector();
        try {         
            PriceTypeListBean priceTypeList = (PriceTypeListBean)OMWrapper.getObject(PriceTypeListBean.class);
            log.debug("created priceTypeList");
            // Ascending by PriceTypeCode, so the Vector and getPriceTypePropertyNames follow code
            // order.
            priceTypeList.addSort("PriceTypeCode",true);
            log.debug("added sort to priceTypeList");
                        
            // restore the List
            DataContext dc = new DataContext();
            // -1 on both limits loads every price type in one page; a cap here would silently drop
            // types.
            dc.setMaxResults(-1);       // no limit
            dc.setNumPerPage(-1);       // all on one page
            // A null query restores all rows.
            priceTypeList.restore(dc, null);
            log.debug("restored priceTypeList: value is "+priceTypeList);
            IPriceType pType = null;
            PriceTypeBean pBean = null;
            if (priceTypeList != null) {
                ListIterator priceTypeIterator = priceTypeList.getIterator();
                while(priceTypeIterator.hasNext()) {
                    //get next PriceType bean
                    pBean = (PriceTypeBean)priceTypeIterator.next();
                    // get IPriceType object based on bean properties
                    pType = (IPriceType)OMWrapper.getObject(IPriceType.class, pBean.getPriceTypeCode(), pBean.getPriceTypeString(), pBean.getPriceTypePropertyName(),pBean.getPriceTypeGroupCode());
                    priceTypes.add(pType);
                }
            }
        }
        catch (DataServicesException de) {
            log.error("The following DataServicesException was caught while trying to restore the list of price types: "+de);
        }
        catch (ObjMgrException oe) {
            log.error("The following exception was caught while trying to restore the list of price types: "+oe);            
        }
    }
    
    /**
     * Returns true if the list of Price Types is in use, or false if not
     */
     
     public boolean priceTypesInUse() {
        // True once at least one price type was loaded at class initialisation.
        Vector localPriceTypes = getAllPriceTypes();
        if (localPriceTypes.size() > 0) {
            return true;
        }
        return false;
     }
     
   
    /**
     * Returns a <code>Vector</code> of all price types for the site
    */
    public Vector getAllPriceTypes() {
        // Returns the live shared Vector, not a copy.
        return priceTypes;
    }
    
    /**
     * Returns the <code>IPriceType</code> object represented by price type code
     * @param priceTypeCode the price type code that is associated with the desired IPriceType
    */
    public IPriceType getPriceType(Long priceTypeCode) {
        Vector localPriceTypes = getAllPriceTypes();
        if (localPriceTypes == null) {
            return null;
        }
        Iterator priceTypeIter = localPriceTypes.iterator();
        while (priceTypeIter.hasNext()) {
            IPriceType pt = (IPriceType)priceTypeIter.next();
            // The first match in code order wins. A null priceTypeCode throws NullPointerException
            // from Long.compareTo.
            if (pt.getPriceTypeCode().compareTo(priceTypeCode) == 0) {
                return pt;
            }
        }
        return null;
    }
    
    /**
     * Given a <code>String</code> value representing a price type, 
     * returns the <code>IPriceType</code> object represented by the propertyName
     * @param priceTypeProperty the price type property name that is associated with the desired IPriceType
    */
    public IPriceType getPriceType(String priceTypeProperty) {
        Vector localPriceTypes = getAllPriceTypes();
        if (localPriceTypes == null) {
            return null;
        }
        Iterator priceTypeIter = localPriceTypes.iterator();
        while (priceTypeIter.hasNext()) {
            IPriceType pt = (IPriceType)priceTypeIter.next();
            // The match is exact and case-sensitive. A null argument matches nothing and gives
            // null.
            if (pt.getPriceTypeProperty().equals(priceTypeProperty)) {
                return pt;
            }
        }
        return null;
    }
    
    /**
     * Returns the <code>String</code> property name of the 
     * <code>IPriceType</code> object with the given price type code
     * @param priceTypeCode the price type code that is associated with the desired IPriceType
    */
    public String getPriceTypePropertyForCode(Long priceTypeCode) {
        Vector localPriceTypes = getAllPriceTypes();
        if (localPriceTypes == null) {
            return null;
        }
        Iterator priceTypeIter = localPriceTypes.iterator();
        while (priceTypeIter.hasNext()) {
            IPriceType pt = (IPriceType)priceTypeIter.next();
            if (pt.getPriceTypeCode().compareTo(priceTypeCode) == 0) {
                return pt.getPriceTypeProperty();
            }
        }
        return null;
    }
    
    /**
     * Returns the Long object that represents the code associated with a 
     * <code>IPriceType</code> object, searching by property name.
     * @param priceTypeProperty the price type property name of the PriceType.
    */
    public Long getPriceTypeCodeForProperty(String priceTypeProperty) {
        Vector localPriceTypes = getAllPriceTypes();
        if (localPriceTypes == null) {
            return null;
        }
        Iterator priceTypeIter = localPriceTypes.iterator();
        while (priceTypeIter.hasNext()) {
            IPriceType pt = (IPriceType)priceTypeIter.next();
            if (pt.getPriceTypeProperty().equals(priceTypeProperty)) {
                return pt.getPriceTypeCode();
            }
        }
        return null;
    }

    /**
     * Returns the Long object that represents the group code associated with a price type code.
     * @param priceTypeCode the price type code of the PriceType for which we want to find the group code.
    */
    public Long getPriceGroupCodeForType(Long priceTypeCode) {
        Vector localPriceTypes = getAllPriceTypes();
        if (localPriceTypes == null) {
            return null;
        }
        Iterator priceTypeIter = localPriceTypes.iterator();
        while (priceTypeIter.hasNext()) {
            IPriceType pt = (IPriceType)priceTypeIter.next();
            if (pt.getPriceTypeCode().compareTo(priceTypeCode) == 0) {
                return pt.getPriceTypeGroupCode();
            }
        }
        return null;
    }

    /**
     * Returns an ArrayList of the possible price type property names.
    */
    public ArrayList getPriceTypePropertyNames() {
        ArrayList result= new ArrayList();
        Vector v = getAllPriceTypes();
        // Names come out in ascending code order, and duplicates are kept.
        for (int i=0; i<v.size(); i++) {
            IPriceType priceType = (IPriceType)v.get(i);
            String propName = priceType.getPriceTypeProperty();
            result.add(propName);
        }
        return result;
    }
    
    /**
     * Returns true if the one-time pricing type is in the list of the desired pricing types
     * to be retrieved. Otherwise, returns false.
     * @param priceTypeCodes The string to be checked, containing numbers that
     *                       are comma separated.
     */
    public boolean isOneTimePriceIncluded(String priceTypeCodes) throws PricingAdminException {
        Long nextCode = null;
        String nextCodeStr = null;
        // StringTokenizer skips empty tokens, so "1,,2" is read as "1,2" and "" returns false.
        // Spaces are not trimmed, so "1, 2" fails to parse.
        StringTokenizer strTok = new StringTokenizer(priceTypeCodes,",");
        while(strTok.hasMoreTokens()) {
            nextCodeStr = strTok.nextToken();
            try {
                nextCode = new Long(nextCodeStr);
            }
            catch(NumberFormatException ne) {
                // Any token that does not parse aborts the whole check. Tokens after a one-time
                // match are never parsed, so they cannot cause this.
                throw new PricingAdminException("Invalid price type code found while performing mass price update.");
            }

            if(nextCode.equals(PricingAdminConstants.PRICE_TYPE_ONE_TIME_PRICE)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Returns true if the one-time pricing type is in the list of the desired pricing types
     * to be retrieved. Otherwise, returns false.
     * @param priceTypeCodes The list to be checked.
     */
    public boolean isOneTimePriceIncluded(ArrayList priceTypeCodes) {
        Long nextCode = null;
        ListIterator priceTypeIter = priceTypeCodes.listIterator();
        while(priceTypeIter.hasNext()) {
            // Elements must be Long. Any other type throws ClassCastException, and a null element
            // throws NullPointerException.
            nextCode = (Long)priceTypeIter.next();
            if(nextCode.equals(PricingAdminConstants.PRICE_TYPE_ONE_TIME_PRICE)) {
                return true;
            }
        }
        return false;
    }
    
	   /**
	   * Test method to confirm correct retrieval of price types
	   */
	    public void testPriceTypes() {
	        Vector priceTypes = getAllPriceTypes();
	        Iterator priceTypeIter = priceTypes.iterator();  
	        while (priceTypeIter.hasNext()) {
	                IPriceType pt = (IPriceType) priceTypeIter.next();
	                // Logs at debug level only, so it has no effect unless debug logging is
	                // enabled.
	                log.debug("@@@@ Price Type Code = "+pt.getPriceTypeCode());
	                log.debug("     Description = "+pt.getPriceTypeDescription());
	                log.debug("     Property Name = "+pt.getPriceTypeProperty());
	                log.debug("     Group Code = "+pt.getPriceTypeGroupCode());
	            }
	    }

}
