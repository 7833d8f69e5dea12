package com.selnolia.api.appservices.availability;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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

public class AvailabilityOption {

    /**
     * The option id for this result.
     */
    protected String optionId;

    /**
     * A list of AvailabilityResult Objects.
     */
    protected List availabilityResultList;

    /**
     * Boolean flag of whether this result has any unavailability.
     */
    protected boolean hasAnyUnavailability;

    /**
     * Static reference to the class's logger.
     */
    public static final Logger _log = LogManager.getLogger(AvailabilityOption.class);

    /**
     * Creates an AvailabilityOption from the DOM Element which
     * represents it.
     * @param optionElem The DOM Element that represents this option.
     * @param oStoreAssignmentMap A map mapping id to IStoreAssignment.
     * @param oAssemblyComponentMap A map of "SKU::BundleParentLineId" keys to AvailabilityRequest lines.
     */
    public AvailabilityOption(Element optionElem, Map oStoreAssignmentMap, Map oAssemblyComponentMap) throws Exception {

        // Under DOM a missing attribute reads as empty. Only "Y" or "true", in any case, sets the
        // flag; anything else leaves it false.
        this.optionId= optionElem.getAttribute("OptionNo");
        this.hasAnyUnavailability = (optionElem.getAttribute("HasAnyUnavailableQty").equalsIgnoreCase("Y") || optionElem.getAttribute("HasAnyUnavailableQty").equalsIgnoreCase("true"));
        // getElementsByTagName returns all descendant PromiseLine elements, not just direct
        // children.
        NodeList promiseLineNodeList = optionElem.getElementsByTagName("PromiseLine");
        availabilityResultList = new ArrayList();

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
                // The value is parsed only to test it. A missing, empty or non-numeric LineId
                // throws NumberFormatException, and the line is skipped.
                Long lineId = new Long(promiseLineElem.getAttribute("LineId"));
            }
            catch(NumberFormatException ex) {
                _log.debug("Skipped line with lineid" + promiseLineElem.getAttribute("LineId") + " as its not long");
                continue;
            }
            // The result is built from the element after any LineId rewrite.
            availabilityResultList.add(new AvailabilityResult(promiseLineElem, oStoreAssignmentMap));
        }
    }

    /**
     * Returns a list of AvailabilityResult Objects.
     * @return A List of AvailabilityResult Objects.
     */
    public List getAvailabilityResultList() {
        return availabilityResultList;
    }

    /**
     * Returns a boolean flag as to whether there is some unavailability.
     * @return True if any unavails.
     */
    public boolean hasAnyUnavailability() {
        return hasAnyUnavailability;
    }

    /**
     * @return the option id for this option.
     */
    public String getOptionId()
    {
        return optionId;
    }
}
