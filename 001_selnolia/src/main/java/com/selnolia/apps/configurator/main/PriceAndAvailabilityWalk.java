package com.selnolia.apps.configurator.main;

import com.selnolia.api.apps.configurator.IItemBean;
import com.selnolia.api.apps.configurator.IModelBean;
import com.selnolia.api.apps.configurator.IOptionClassBean;
import com.selnolia.api.apps.configurator.IOptionItemBean;
import com.selnolia.api.apps.configurator.WalkModel;
import com.selnolia.api.apps.pricingMgr.IAuxiliaryPrice;
import com.selnolia.api.apps.pricingMgr.IPriceType;
import com.selnolia.api.apps.pricingMgr.IPriceTypeHelper;
import com.selnolia.api.appservices.configuredItem.IConfiguredItem;
import com.selnolia.api.appservices.configuredItem.ILineItem;
import com.selnolia.api.appservices.configuredItem.ILineItemContainer;
import com.selnolia.api.appservices.rulesEngine.IListType;
import com.selnolia.api.exception.SelnoliaException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.apps.pricingMgr.pricingAdmin.bizAPI.AuxiliaryPrice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class walks the model and determines the total price and lead time.
 * 
 * 
 */
public class PriceAndAvailabilityWalk extends WalkModel {

    private static final Logger log = LogManager.getLogger(PriceAndAvailabilityWalk.class);

    /** This will be the total price of selected items. */
    private BigDecimal totalPrice = new BigDecimal("0.00");

    /**
     * this will be the largest lead time for a selected item in the model.
     */
    private double leadTime = 0.00D;

    /**
     * Holds the total value of auxiliary prices
     */
    private ArrayList totalAuxPrice = new ArrayList();

    protected List m_priceTypeNames = null;

    protected ILineItemContainer m_lineItems = null;

    protected IModelBean m_model = null;

    /** standard constructor. */
    public PriceAndAvailabilityWalk(final IModelBean model) {
        super(model);
        m_model = model;
        IListType list = null;
        try {
            // If the model has no _definedPriceTypes list, or reading it fails, m_priceTypeNames
            // stays null. No auxiliary prices are then taken from item properties.
            if ((list = model.getProperties().getList("_definedPriceTypes")) != null)
                m_priceTypeNames = list.getValues();

        } catch (Exception ex) {
            log.error("Error updated prices", ex);
        }
    }

    /**
     * @param lineItems
     */
    public void setOriginalLineItems(ILineItemContainer lineItems) {
        m_lineItems = lineItems;
    }

    /**
     * Get the leadtime - it will be the largest lead time associated with any
     * selected item in the model.
     * 
     * 
     * @return double -- the lead time for this configuration.
     */
    public double getLeadTime() {
        return leadTime;
    }

    /**
     * get the total price for this configuration.
     * 
     * 
     * @return double -- the total price.
     */
    public double getTotalPrice() {
        return totalPrice.doubleValue();
    }

    /**
     * @return ArrayList
     */
    public ArrayList getTotalAuxPrice() {
        return totalAuxPrice;
    }

    /**
     * onStartTraversal
     */
    public int onStartTraversal(IItemBean item) {
        totalPrice = new BigDecimal("0.00"); // reset total price to 0.
        leadTime = 0.00D; // reset the lead time to 0.00
        totalAuxPrice = new ArrayList(); // reset the auxiliary prices
        return 0; // we never need to stop the walking
    }

    /*
     * Update the price for the passed in name for the passed in List of AuxiliaryPrices
     */
    private List updatePrice(String name, List auxPrices, Double price) throws Exception {
        IPriceTypeHelper pth = (IPriceTypeHelper) OMWrapper.getObject(IPriceTypeHelper.class);
        // Building the BigDecimal from the Double's string keeps its printed digits. For example,
        // 0.1 stays 0.1 instead of becoming the long binary expansion of the double.
        AuxiliaryPrice newPrice = new AuxiliaryPrice(pth.getPriceType(name), new BigDecimal(price.toString()));
        boolean updated = false;
        if (auxPrices == null) {
            auxPrices = new ArrayList();
        }
        // Scanning backwards lets matching entries be removed without shifting the unvisited part
        // of the list. The appended new price lies past the scan and is not revisited.
        for (int i = auxPrices.size() - 1; i >= 0; i--) {
            // Replace the old prices with the new prices
            AuxiliaryPrice aPrice = (AuxiliaryPrice) auxPrices.get(i);
            if (aPrice.getPriceTypePropertyName().equals(name)) {
                auxPrices.remove(i);
                auxPrices.add(newPrice);
                updated = true;
            }
        }
        if (!updated) {
            auxPrices.add(newPrice);
        }
        return (auxPrices.size() > 0 ? auxPrices : null);
    }

    /*
     * Use the locked line item prices if present; otherwise update the item's Aux Prices
     * from its properties named after the defined price types.
     */
    private void processPrices(IItemBean item) throws Exception {
        List auxPrices = item.getAuxPrices();
        Map lineItemMap = m_lineItems != null ? m_lineItems.getLineItemMap() : null;
        ILineItem li = null;
        // Locked prices come from the original line item at the current path and replace the
        // item's price and auxiliary prices. A null locked price is stored as 0.
        if (lineItemMap != null && (li = (ILineItem) lineItemMap.get(getCurrentPath())) != null
                && li.getIsPriceLocked()) {
            BigDecimal price = li.getPrice();
            List auxList = li.getAuxilaryPrices();

            if (price != null)
                item.setPrice(price.doubleValue());
            else
                item.setPrice(0.00);
            item.setAuxPrices(auxList);
        } else {

            // Otherwise each defined price type found as a numeric item property adds or replaces
            // the auxiliary price of that name. A missing property leaves any existing entry as it
            // is.
            for (int i = 0; m_priceTypeNames != null && (i < m_priceTypeNames.size()); i++) {
                String aPropName = (String) m_priceTypeNames.get(i);
                Double auxPrice = null;
                if ((auxPrice = item.getNumericProperty(aPropName)) != null) {
                    auxPrices = updatePrice(aPropName, auxPrices, auxPrice);
                }
            }
            if (auxPrices != null && auxPrices.size() > 0)
                item.setAuxPrices(auxPrices);
        }
    }

    /**
     * Adds the price, lead time and auxiliary prices of a selected item.
     */
    public int onItemEntry(IItemBean item) throws SelnoliaException {
        String subConfiguration = item.getNestedConfiguration();
        IItemBean parent = m_model.getParentObject(item.getId());
        boolean skipUev = false;

        /*
         * skip over the item if it is a UEV under a control type 6 option class
         * where no selection was made
         */

        if (parent != null && parent.getType() == 1) {
            // Under an option class of control type 6, only type 2 items with a non-blank UEV
            // selection are priced; every other child is skipped.
            IOptionClassBean ocb = (IOptionClassBean) parent;
            if (ocb.getControlType() == 6) {
                if (item.getType() == 2) {
                    IOptionItemBean oib = (IOptionItemBean) item;
                    if (oib.getUEVSelection() == null || oib.getUEVSelection().trim().length() == 0) {
                        skipUev = true;
                    }
                }
                else skipUev = true;
            }
        }

        if (item.getIsSelected() && !item.getIgnoreInQuote() && skipUev == false) {
            int itemQuantity = item.getQuantity();
            double quantity = item.getRatio() * itemQuantity;
            BigDecimal itemPrice = null;

            /*
             * Update the item's price and Aux Prices before reading them.
             */

            try {
                // A pricing failure is logged, and the walk continues with whatever price the item
                // already holds.
                processPrices(item);
            } catch (Exception ex) {
                log.error("Error updated prices", ex);
            }
            // The item price is rounded to 2 decimals, half-up, before any nested configuration
            // total is added.
            itemPrice = (BigDecimal.valueOf(item.getPrice())).setScale(2, RoundingMode.HALF_UP);

            // get the leadTime to be equal to the largest lead time seen thus far.
            leadTime = Math.max(leadTime, item.getLeadTime());

            if (subConfiguration != null && !subConfiguration.trim().equals("")) {
                /*
                 * the item has a nested configuration; its total price is added to the item
                 * price, which is then multiplied by the item quantity and ratio.
                 */

                IConfiguredItem subConfigParser = (IConfiguredItem) OMWrapper.getObject(IConfiguredItem.class);
                ILineItemContainer container = subConfigParser.parse(subConfiguration);
                // get price from this and apply it to total price.

                itemPrice = itemPrice.add(BigDecimal.valueOf(container.getTotalPrice()).setScale(2, RoundingMode.HALF_UP));

                // get the leadTime to be equal to the largest lead time seen thus far.
                leadTime = Math.max(leadTime, container.getLeadTime());
                computeAuxPrices(container.getTotalAuxPrices());

            }

            // Example: price 12.50, nested total 2.25, ratio 0.5 and quantity 3 give 14.75 × 1.5 =
            // 22.125, rounded half-up to 22.13.
            BigDecimal adder = itemPrice.multiply(new BigDecimal(quantity)).setScale(2, RoundingMode.HALF_UP);
            totalPrice = totalPrice.add(adder);
            computeAuxPrices(item.getAuxPrices());

        } else if (item.getIsSelected() && subConfiguration != null && !subConfiguration.trim().equals("")) {
            // A selected item that is ignored in quote or skipped contributes only its nested
            // configuration's price, lead time and auxiliary prices, never its own.
            IConfiguredItem subConfigParser = (IConfiguredItem) OMWrapper.getObject(IConfiguredItem.class);
            ILineItemContainer container = subConfigParser.parse(subConfiguration);
            // get price from this and apply it to total price.
            int itemQuantity = item.getQuantity();
            double quantity = item.getRatio() * itemQuantity;
            BigDecimal itemPrice = BigDecimal.valueOf(container.getTotalPrice()).setScale(2, RoundingMode.HALF_UP);

            BigDecimal adder = itemPrice.multiply(new BigDecimal(quantity)).setScale(2, RoundingMode.HALF_UP);
            totalPrice = totalPrice.add(adder);
            // get the leadTime to be equal to the largest lead time seen thus far.
            leadTime = Math.max(leadTime, container.getLeadTime());
            computeAuxPrices(container.getTotalAuxPrices());
        }
        return 0;

    }

    private void computeAuxPrices(List auxPrices) throws ObjMgrException {
        if (auxPrices != null) {

            IPriceTypeHelper priceTypeHelper = (IPriceTypeHelper) OMWrapper.getObject(IPriceTypeHelper.class);
            for (int i = 0; i < auxPrices.size(); i++) {
                AuxiliaryPrice auxPrice = (AuxiliaryPrice) auxPrices.get(i);
                // Each auxiliary price is rounded to 2 decimals, half-up, before it is recorded.
                BigDecimal value = auxPrice.getPrice().setScale(2, RoundingMode.HALF_UP);
                IPriceType priceType = priceTypeHelper.getPriceType(auxPrice.getPriceTypeCode());
                IAuxiliaryPrice newAuxPrice = (IAuxiliaryPrice) OMWrapper.getObject(IAuxiliaryPrice.class, priceType,
                        value);
                // Entries are appended one per source price, not merged by price type, so the same
                // type can appear several times.
                totalAuxPrice.add(newAuxPrice);
            }
        }
    }

    /**
     * onItemExit
     */
    public int onItemExit(IItemBean item) {
        return 0;
    }

}
