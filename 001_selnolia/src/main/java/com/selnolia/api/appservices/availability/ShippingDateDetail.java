package com.selnolia.api.appservices.availability;

import com.selnolia.api.dataservices.DsLookupHelper;
import com.selnolia.api.xml.XMLUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Companies provide availability information for a cart This can be
 * different shipping options such as Split shipment, assume same day
 * shipping etc
 *
 */

public class ShippingDateDetail {

    /**
     * The delivery start date for this result.
     */
    protected Date estDeliveryStartDate = null;


    /**
     * The delivery end date for this result.
     */
    protected Date estDeliveryEndDate = null;


    /**
     * A list of ShippingLineDate Objects.
     */
    protected List shippingLineDateList = null;

    /**
     * Boolean flag of whether this result has any unavailability.
     */
    protected boolean hasAnyUnavailability = false;

    /**
     * Static reference to the class's logger.
     */
    private static final Logger _log = LogManager.getLogger(ShippingDateDetail.class);

    /**
     * Constructor which initializes the shipping line date list.
     */
    public ShippingDateDetail () {
        // The list must exist before loadAvailabilityAttributes appends to it.
        shippingLineDateList = new ArrayList();
    }

    /**
     * Create the ShippingDate detail from the DOM Element which
     * represents it.
     * @param optionElem The DOM Element holding shipping date details
     * @param oAssemblyComponentMap A map of "SKU::BundleParentLineId" keys to AvailabilityRequest lines
     * @exception Exception An API Exception
     */
    public void loadAvailabilityAttributes(Element optionElem, Map oAssemblyComponentMap) throws Exception {
        // The flag is sticky across calls: once true, later options cannot reset it. Lines from
        // every call accumulate in the same list.
        if (!hasAnyUnavailability) {
            hasAnyUnavailability = (optionElem.getAttribute("HasAnyUnavailableQty").equalsIgnoreCase("Y") || optionElem.getAttribute("HasAnyUnavailableQty").equalsIgnoreCase("true"));
        }

        // All descendant PromiseLine elements are read, not only direct children.
        NodeList promiseLineNodeList = optionElem.getElementsByTagName("PromiseLine");
        for (int i=0;i<promiseLineNodeList.getLength();i++) {
            Element promiseLineElem = (Element)promiseLineNodeList.item(i);
            //if bundle component was processed from the hidden map , set the line id with member's line id
            if (!(promiseLineElem.getAttribute("BundleParentLineId").trim().length() <=0)) {
                String sSKU = promiseLineElem.getAttribute("ItemID");
                String sKey = sSKU+ "::" +promiseLineElem.getAttribute("BundleParentLineId");
                if (oAssemblyComponentMap.containsKey(sKey)) {
                    //overwrite the lineid
                    AvailabilityRequest oRequestLine = (AvailabilityRequest)oAssemblyComponentMap.get(sKey);
                    promiseLineElem.setAttribute("LineId", oRequestLine.getLineKey().toString());
                }
            }
            //skip lines whose line id is not numeric
            try {
                // Parsed only as a check. A missing or non-numeric LineId skips the line.
                Long lineId = new Long(promiseLineElem.getAttribute("LineId"));
            }
            catch(NumberFormatException ex) {
                _log.debug("Skipped line with lineid" + promiseLineElem.getAttribute("LineId") + " as its not long");
                continue;
            }
            shippingLineDateList.add(new ShippingLineDate(promiseLineElem));

        }
    }


    /**
     * Load delivery dates from the order DOM Element into the
     * matching shipping lines.
     * @param oShippingCtx Shipping Context object
     * @param orderElem The DOM Element holding shipping date details
     * @param lineDateMap A map of LineDate keys to list of ShippingLineDate objects for the line-date combinations
     * @exception Exception An API Exception
     */
    public void loadDeliveryAttributes(ShippingContext oShippingCtx, Element orderElem, Map lineDateMap)
        throws Exception
    {
        NodeList orderLineNodeList = orderElem.getElementsByTagName("OrderLine");
        // The context's carrier service code is mapped through the "ShippingMethod" lookup to the
        // external code, which is compared against the CarrierServiceCode attribute in the XML.
        String sCarrierServiceCode = DsLookupHelper.getInstance().getExternalLookUpCode("ShippingMethod",oShippingCtx.getCarrierServiceCode());

        //Loop through order lines in the order XML
        for (int i=0 ; i < orderLineNodeList.getLength(); i++) {
            Element orderLineElem = (Element)orderLineNodeList.item(i);
            Element itemElem = XMLUtils.getElement(orderLineElem, "Item");
            // The key is ItemID, UnitOfMeasure, ShipNode and EarliestShipDate joined by ":". It
            // must be built in exactly this format wherever lineDateMap is filled, or no line
            // matches.
            String sLineDateKey = itemElem.getAttribute("ItemID") + ":" +
                                  itemElem.getAttribute("UnitOfMeasure") + ":" +
                                  orderLineElem.getAttribute("ShipNode") + ":" +
                                  orderLineElem.getAttribute("EarliestShipDate");
            if (lineDateMap.containsKey(sLineDateKey)) {
                // The map value is cast to ArrayList, so any other List implementation throws
                // ClassCastException.
                List lineDateList = (ArrayList)lineDateMap.get(sLineDateKey);
                //Loop through line date map items - and load delivery dates to matching shipping lines
                for (Iterator iter = lineDateList.iterator(); iter.hasNext(); ) {
                    ShippingLineDate oLineDate = (ShippingLineDate)iter.next();
                    // Each line date takes its dates from the first carrier service with the
                    // matching code. Lines with no match keep their prior dates and do not affect
                    // the overall range.
                    Element carrierServiceListElem = XMLUtils.getElement(orderLineElem, "CarrierServiceList");
                    Vector carrierServiceList = XMLUtils.getElementsByAttribute(
                        carrierServiceListElem, "CarrierServiceCode", sCarrierServiceCode);
                    if (null != carrierServiceList && carrierServiceList.size() > 0) {
                        oLineDate.loadDeliveryDates((Element)carrierServiceList.get(0));
                        // The overall range spans the earliest start to the latest end across
                        // matched lines. For example, starts on the 3rd and 5th with ends on the
                        // 8th and 10th give the 3rd to the 10th. Null dates are ignored. The
                        // fields are not reset between calls, so repeated calls can only widen the
                        // range.
                        if (null != oLineDate.getEstDeliveryStartDate() &&
                            (null == estDeliveryStartDate ||
                             estDeliveryStartDate.after(oLineDate.getEstDeliveryStartDate()))) {
                            estDeliveryStartDate = oLineDate.getEstDeliveryStartDate();
                        }
                        if (null != oLineDate.getEstDeliveryEndDate() &&
                            (null == estDeliveryEndDate ||
                             estDeliveryEndDate.before(oLineDate.getEstDeliveryEndDate()))) {
                            estDeliveryEndDate = oLineDate.getEstDeliveryEndDate();
                        }
                    }
                }
            }
        }
    }



    /**
     * Returns a boolean flag as to whether there is some unavailability.
     * @return True if any unavails.
     */
    public boolean hasAnyUnavailability() {
        return hasAnyUnavailability;
    }


    /**
     * @return Returns the estDeliveryEndDate.
     */
    public Date getEstDeliveryEndDate() {
        return estDeliveryEndDate;
    }

    /**
     * @return Returns the estDeliveryStartDate.
     */
    public Date getEstDeliveryStartDate() {
        return estDeliveryStartDate;
    }


    /**
     * @return Returns the shippingLineDateList.
     */
    public List getShippingLineDateList() {
        return shippingLineDateList;
    }
}
