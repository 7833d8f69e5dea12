/*
 * Compares two line item containers of the same model and reports how their line items differ, as
 * a list of difference records. compare first checks that the model names match. It then flattens
 * each container into a map from paths such as "item.Price" or "item.Color" to values, and
 * compares the two maps key by key. Keys present only in the source become removal records, keys
 * present only in the target become addition records, and keys in both with unequal values become
 * change records. Any failure, including a model mismatch, reaches the caller as a
 * ConfiguratorException.
 */
package com.selnolia.reference.appservices.configuredItem;

import com.selnolia.api.apps.appUtils.FormattingUtils;
import com.selnolia.api.apps.configurator.ConfiguratorException;
import com.selnolia.api.apps.pricingMgr.IAuxiliaryPrice;
import com.selnolia.api.appservices.configuredItem.IBomComparator;
import com.selnolia.api.appservices.configuredItem.ILineItemContainer;
import com.selnolia.api.appservices.configuredItem.InvalidConfigurationKeyException;
import com.selnolia.api.appservices.rulesEngine.IPresProperty;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.apps.configurator.util.SortedConfigComparatorArrayList;
import com.selnolia.appservices.configuredItem.BomDifference;
import com.selnolia.appservices.configuredItem.LineItem;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class containsthe implementation of BOMcomparator interface.
 */
public class BomComparator implements IBomComparator {

    /**
     * Containers are stored as given and read only when compare runs; the source supplies the
     * original side and the target the new side of each difference.
     */
    public BomComparator(ILineItemContainer containerSource,
                         ILineItemContainer containerTarget) {
        m_containerSource = containerSource;
        m_containerTarget = containerTarget;
    }

    /**
     * Compare the two line item containers and find out the the difference
     * Difference is stored in an array list
     *
     * @throws ConfiguratorException
     * @return List containing the difference
     */
    public List compare() throws ConfiguratorException {

        List arrDifference = new SortedConfigComparatorArrayList();
        try {
            // The mismatch exception is thrown inside the try, so the caller sees it wrapped in a
            // ConfiguratorException rather than as itself.
            if (!m_containerSource.getModelName().equals(m_containerTarget.getModelName()))
            {
                throw (new InvalidConfigurationKeyException("Models do not match"));
            } else {
                arrDifference = storeLineItems();
            }
            return arrDifference;
        } catch (Exception e) {
            throw (new ConfiguratorException(e));
        }
    }

    /**
     * Takes the list of all line items of both line item container
     * all properties of line items and store their values in hashmap
     *
     * @return ArrayList containing the list of properies with difference in value
     */
    private List storeLineItems() throws ConfiguratorException,ObjMgrException {
        ArrayList srcLineItems = m_containerSource.getAllLineItems();
        ArrayList trgLineItems = m_containerTarget.getAllLineItems();

        HashMap srcHashMap = populateHashMap(srcLineItems);
        HashMap trgHashMap = populateHashMap(trgLineItems);

        SortedConfigComparatorArrayList arrDifference = compareLineItemProperties(srcHashMap,trgHashMap);
        return arrDifference;
    }

    /**
     * Populates a map with line item and corresponding properties values
     * @param lineItems list of line items
     * @return HashMap populated with values of each line item
     */
    private HashMap populateHashMap(ArrayList lineItems) {
        // Each line item adds keys built from its full name: fixed Price, Quantity, Value and SKU
        // entries, one entry per auxiliary price and one per property. All items write into one
        // map, so two line items with the same full name share keys and the later item's values
        // win.
        HashMap hashMap = new HashMap<String, Object>();
        // Prices are rounded to the list price precision before comparison. With a scale of 2,
        // 10.004 and 10.001 both become 10.00 and match, while 10.005 rounds half up to 10.01.
        int scale = FormattingUtils.getListPriceDecimalPrecision();
        for (int i = 0; i < lineItems.size(); i++) {
            LineItem srcLineItem = (LineItem) lineItems.get(i);
            if (log.isDebugEnabled()) {
                log.debug("srcLineItems : " + srcLineItem.getFullName());
            }
            BigDecimal price = srcLineItem.getPrice().setScale(scale, BigDecimal.ROUND_HALF_UP);
            hashMap.put(srcLineItem.getFullName()+"."+"Price",price);
            // Quantity is boxed so the generic equals comparison can match it against the target's
            // value.
            hashMap.put(srcLineItem.getFullName()+"."+"Quantity",new Integer(srcLineItem.getQuantity()));
            hashMap.put(srcLineItem.getFullName()+"."+"Value",srcLineItem.getValue());
            hashMap.put(srcLineItem.getFullName()+"."+"SKU",srcLineItem.getSku());

            List srcAuxPrice = srcLineItem.getAuxilaryPrices();
            if (srcAuxPrice != null) {
                for (int j = 0; j < srcAuxPrice.size(); j++) {
                    IAuxiliaryPrice srcAuxiliaryPrice = (IAuxiliaryPrice) srcAuxPrice.get(j);
                    BigDecimal auxPrice = srcAuxiliaryPrice.getPrice().setScale(scale, BigDecimal.ROUND_HALF_UP);
                   // Auxiliary price keys join the price type name directly to "Price" with no
                   // dot, so a type named X on item A yields the key "A.XPrice".
                   hashMap.put(srcLineItem.getFullName()+"."+srcAuxiliaryPrice.getPriceTypeName()+"Price",auxPrice);

               }
            }

            List srcProperties = srcLineItem.getProperties();
            if (srcProperties != null ) {
                for (int k=0; k< srcProperties.size(); k++) {
                    IPresProperty property = (IPresProperty) srcProperties.get(k);
                    // type 6: date value held as milliseconds
                    if(property.getType() == 6)
                    {
                        // The property value must be a Long here; any other type makes the cast
                        // throw ClassCastException, which compare wraps.
                        Timestamp value = new Timestamp(((Long)property.getValue()).longValue());
                        hashMap.put(srcLineItem.getFullName()+"."+property.getName(),value);
                    }else
                    {
                        hashMap.put(srcLineItem.getFullName()+"."+property.getName(),property.getValue());
                    }
                }
            }
        }
        return hashMap;
    }

    /**
     * According to the comaprison of the values two properties could have they can have
     * the following relationship
     *      Both values are null      - match
     *      Source is null            - Difference
     *      Target is null            - Difference
     *      Values do not match       - Difference
     */
    private SortedConfigComparatorArrayList compareLineItemProperties(HashMap srcLineItem,HashMap trgLineItem)
                                                                throws ConfiguratorException,ObjMgrException {
        SortedConfigComparatorArrayList arrDifference = new SortedConfigComparatorArrayList();
        Set keySet = srcLineItem.keySet();
        Iterator iter = keySet.iterator();
        while (iter.hasNext()) {
            String fullPath = (String)iter.next();
            if (trgLineItem.containsKey(fullPath))
            {
                // A null or empty-string source value counts as blank. It is a change only when
                // the target is neither null nor empty, so a value that is blank on both sides is
                // a match.
                if ((srcLineItem.get(fullPath)==null)||srcLineItem.get(fullPath).equals("")){
                    if((trgLineItem.get(fullPath)!=null)&&!trgLineItem.get(fullPath).equals("")) {
                      arrDifference.add(changedBomDifference(fullPath,srcLineItem.get(fullPath),trgLineItem.get(fullPath)));
                    }
                }else {
                    // BigDecimal values compare with compareTo, which ignores scale, so 1.5 and
                    // 1.50 match; a target that is not a BigDecimal, including null, counts as a
                    // change.
                    if(srcLineItem.get(fullPath) instanceof BigDecimal)
                    {
                        BigDecimal o = (BigDecimal)srcLineItem.get(fullPath);
                        if(!(trgLineItem.get(fullPath) instanceof BigDecimal)||(o.compareTo((BigDecimal)trgLineItem.get(fullPath))!=0))
                        {
                            arrDifference.add(changedBomDifference(fullPath,srcLineItem.get(fullPath),trgLineItem.get(fullPath)));
                        }
                    }else if (!srcLineItem.get(fullPath).equals(trgLineItem.get(fullPath))) {
                       arrDifference.add(changedBomDifference(fullPath,srcLineItem.get(fullPath),trgLineItem.get(fullPath)));

                   }
                }
            } else {
                // A key found only in the source is reported as a removal, with the source value
                // as the original.
                arrDifference.add(removedBomDifference(fullPath,srcLineItem.get(fullPath)));

            }
        }

        //Only adding are left for trgLineItem
        Set trgKeySet = trgLineItem.keySet();
        Iterator trgIter = trgKeySet.iterator();
        while (trgIter.hasNext()) {
            String trgFullPath = (String)trgIter.next();
            // Keys already handled in the first pass are skipped here, so each shared key is
            // reported at most once.
            if (!srcLineItem.containsKey(trgFullPath))
            {
               arrDifference.add(addBomDifference(trgFullPath,trgLineItem.get(trgFullPath)));

            }
        }
        return arrDifference;
    }

    private ILineItemContainer m_containerSource = null;
    private ILineItemContainer m_containerTarget = null;

    private BomDifference removedBomDifference (String fullPath, Object orgValue)
                              throws ObjMgrException {
        BomDifference bomDifference = (BomDifference)OMWrapper.getObject(BomDifference.class);
        // Difference type 1 is used for source-only keys; only the original value is set, and it
        // stays unset when the value is null.
        bomDifference.setDifferenceType(1);
        if (orgValue!=null)
        {
            bomDifference.setOriginalValue(orgValue.toString());
        }
        bomDifference.setAttributeName(fullPath);
        return bomDifference;
    }

    private BomDifference addBomDifference (String fullPath, Object newValue)
                              throws ObjMgrException {
        BomDifference bomDifference = (BomDifference)OMWrapper.getObject(BomDifference.class);
        // Difference type 0 marks target-only keys; only the new value is filled in.
        bomDifference.setDifferenceType(0);
        if (newValue!=null)
        {
            bomDifference.setNewValue(newValue.toString());
        }
        bomDifference.setAttributeName(fullPath);
        return bomDifference;
    }

    private BomDifference changedBomDifference(String attName, Object orgValue, Object newValue)
                                          throws ObjMgrException {
        BomDifference bomDifference = (BomDifference)OMWrapper.getObject(BomDifference.class);
        // Difference type 2 marks keys whose values differ; a null side is left unset.
        bomDifference.setDifferenceType(2);
        if (orgValue !=null)
        {
            bomDifference.setOriginalValue(orgValue.toString());
        }
        if (newValue !=null)
        {
            bomDifference.setNewValue(newValue.toString());
        }
        bomDifference.setAttributeName(attName);
        return bomDifference;
    }

     private static final Logger log = LogManager.getLogger(BomComparator.class);

}
