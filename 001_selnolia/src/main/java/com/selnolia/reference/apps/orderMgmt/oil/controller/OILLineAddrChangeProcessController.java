/*
 * Processes a request that edits one order inquiry list line, mainly its ship-to address, and
 * either saves it or re-shows the edit page. execute loads the list through getOILBeanFromDB,
 * finds the line by the LineKey parameter and copies request values onto it through setLineValues,
 * which uses setExcludes to keep control parameters out of the bulk copy. It then validates the
 * line. A valid line is saved, after optionally storing its address in the owner's address book.
 * An invalid one is sent back to the OILLineAddrChange page with the supplier header and address
 * book put into request scope.
 */
package com.selnolia.reference.apps.orderMgmt.oil.controller;

import com.selnolia.api.apps.appUtils.BeanUtil;
import com.selnolia.api.apps.appUtils.FormattingUtils;
import com.selnolia.api.apps.appUtils.util.AppsLookupHelper;
import com.selnolia.api.apps.commerce.CommerceAPI;
import com.selnolia.api.apps.commerce.InquiryListAPIException;
import com.selnolia.api.apps.orderMgmt.oil.IOrderInquiryList;
import com.selnolia.api.apps.orderMgmt.oil.IOrderInquiryListFactory;
import com.selnolia.api.apps.orderMgmt.oil.IOrderInquiryListLineItem;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.apps.orderMgmt.oil.bizAPI.OILBeanFactory;
import com.selnolia.apps.orderMgmt.oil.bizAPI.OILUtils;
import com.selnolia.apps.orderMgmt.oil.bizAPI.OrderInquiryListLineItem;
import com.selnolia.bean.simple.IAccOILHeader;
import com.selnolia.bean.simple.OrderInquiryListLineItemBean;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.core.ControllerException;
import com.selnolia.reference.apps.orderMgmt.oil.bean.OrderInquiryListLineItemPresentationBean;
import com.selnolia.reference.apps.orderMgmt.oil.bean.OrderInquiryListPresentationBean;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OILLineAddrChangeProcessController extends OrderInquiryListDisplayController {
    private static final Logger log = LogManager.getLogger(OILLineAddrChangeProcessController.class);

    /**
     * Address type given to a ship-order address bean that setLineValues creates when the line has
     * none.
     */
    public static final int LINE_ITEM_SHIP_ORDER_ADDRESS = 4;

    public OILLineAddrChangeProcessController() {
    }

    public void execute() throws ControllerException, ICCException, IOException {
        Long userKey = (User.getCurrentUser()).getUserKey();

        // get order inquiry list from DB
        IOrderInquiryList ioil = getOILBeanFromDB();

        // wrap in presentation
        OrderInquiryListPresentationBean opb = (OrderInquiryListPresentationBean) OMWrapper.getObject(OrderInquiryListPresentationBean.class, ioil,
                                                                                                      Boolean.FALSE);

        // basic order list wrapper in attribute

        request.setAttribute("oilPBean", opb);

        // get proper line item from order list

        String key = request.getParameter("LineKey");
        OrderInquiryListLineItemPresentationBean LIPBean = null;

        if (key != null) {
            try {
                // A LineKey that is not a number is only logged at debug level and no line bean is
                // put into the request.
                Long lineKey = new Long(key);
                IOrderInquiryListLineItem lineItem = (IOrderInquiryListLineItem) ioil.getLineItem(lineKey);

                // get line presentation bean
                LIPBean = (OrderInquiryListLineItemPresentationBean) opb.getOrderInquiryListLineItemPresentationBean(lineItem);

                request.setAttribute("oilLinePBean", LIPBean);
            } catch (NumberFormatException e) {
                log.debug(e.getMessage());
            }
        }

        // set line values
        setLineValues(ioil, LIPBean);

        // validate line
        OrderInquiryListLineItemBean lineItemBean = (OrderInquiryListLineItemBean) LIPBean.getDataBean();

        // Here the line bean is wrapped together with the list, unlike the wrap in setLineValues,
        // so validateAll checks the line in the context of its order.
        OrderInquiryListLineItem lineItem = (OrderInquiryListLineItem) OMWrapper.getObject(OrderInquiryListLineItem.class, ioil, lineItemBean);

        boolean isValid = lineItem.validateAll(LIPBean);
        
        /*
        * if requested, store the ship to information
        * in the owner's address book so it can be reused later,
        * then save the line
        */
        if (isValid){
        	// The address goes into the owner's address book only when this parameter is present
        	// at all and the special instructions flag is true. setLineValues always sets that
        	// flag to a non-null Boolean from the SpecialInstructionsFlag checkbox.
        	String saveShipToUserProfile = request.getParameter("SaveShipToUserProfile");
        	Boolean specInstrFlag = ((OrderInquiryListLineItemBean) LIPBean.getDataBean()).getSpecialInstructionsFlag();
        	Long cartOwner = opb.getDataBean().getOwnedBy();
        
	        if (saveShipToUserProfile != null && specInstrFlag){
	        	addNewAddrToAddressBook("OrderLineItemIRdShipOrderAddress",cartOwner);
	        }

            // The user key is stamped on the address, the line and the list before save.
            // setDirty(true) marks the line so that ioil.save() writes it.
            lineItemBean.getOrderLineItemShipOrderAddressBean().setUpdatedBy(userKey);
            lineItemBean.setUpdatedBy(userKey);
            lineItem.setDirty(true);

            ioil.getAccOrderInquiryList().setUpdatedBy(userKey);
            ioil.save();
        }

        // On failure the page needs the supplier's order header and the ship-to address book
        // again, plus the edited line bean, so the user sees the entered values and can correct
        // them.
        if (!isValid) {
            // process header for supplier
            processLineHeader(ioil);

            // set address book information
            setAddressBookForOrder(opb, "ShipToAddresses", "OrderLineItemIRdShipOrderAddress");

            request.setAttribute("oilLinePBean", LIPBean);

            callJSP("OILLineAddrChange");
        } else {
            // A valid line goes to callJSP() with no target, not to the address change page.
            callJSP();
        }
    }

    /**
     * Left empty here; a subclass can override it.
     */
    protected void setDirty(OrderInquiryListLineItemPresentationBean LIPBean) throws ICCException {
       // to implement if needed...
    }

    /**
     * Request parameters that BeanUtil.setProperty must not copy onto the line bean. They are
     * either navigation and control values, or fields that setLineValues converts by hand, such as
     * the delivery date, shipping method and special instructions flag. The per-line SKU entry
     * depends on the request; for LineKey 42 it excludes "sku42".
     */
    protected void setExcludes(HashSet excludes) {
        excludes.add("cmd");
        excludes.add("resume");
        excludes.add("ShoppingCartKey");
        excludes.add("LineKey");
        excludes.add("SessOnly");
        excludes.add("DeliveryDateField");
        excludes.add("SpecialInstructionsFlag");
        excludes.add("ShippingMethodCode");
        excludes.add("DeliveryDateFieldDate");
        excludes.add("DeliveryDateFieldMonth");
        excludes.add("DeliveryDateFieldYear");
        excludes.add("RowCount");
        excludes.add("pgno");
        excludes.add("hideAddressBook");
        excludes.add("toSetShipInfoOnly");
        excludes.add("sku" + request.getParameter("LineKey"));
        excludes.add("SupplierKey");
        excludes.add("FromPlaceOrder");
        excludes.add("toEditLineShip");
        excludes.add("FromPrepareOrder");
        excludes.add("BillToHidden");
        excludes.add("InquiryListType");        
    }

    /**
     * Logs and throws ICCException if either the list or the line is not modifiable, before
     * anything on the bean changes. It then makes sure a ship-order address bean exists, so
     * address parameters have a target. Only then does it bulk-copy request values and apply the
     * hand-parsed fields.
     */
    protected void setLineValues(IOrderInquiryList ioil,
                                 OrderInquiryListLineItemPresentationBean LIPBean)
                          throws ICCException {
        Long userKey = (User.getCurrentUser()).getUserKey();
        OrderInquiryListLineItemBean lineItemBean = (OrderInquiryListLineItemBean) LIPBean.getDataBean();

        // wrap line bean in API bean
        OrderInquiryListLineItem lineItem = (OrderInquiryListLineItem) OMWrapper.getObject(OrderInquiryListLineItem.class, lineItemBean);

        boolean isValid = false;

        if (!ioil.isModifiable()) {
            OILUtils.logError("Order [" + ioil.getAccOrderInquiryList().getShoppingCartKey() +
                              "] cannot be modified");
            throw new ICCException();
        }

        if (!lineItem.isModifiable()) {
            OILUtils.logError("Line Item [" + lineItemBean.getLineKey() +
                              "] cannot be modified");
            throw new ICCException();
        }

        HashSet excludes = new HashSet();
        setExcludes(excludes);

        // ShipComplete is handed over as a checkbox parameter, because an unchecked HTML checkbox
        // sends no value at all.
        String[] checkBoxParams = { "ShipComplete" };

        // prepare address bean if needed

        if (lineItemBean.getOrderLineItemShipOrderAddressBean() == null) {
            lineItemBean.add(OILBeanFactory.getNewOrderLineItemShipOrderAddressBean());
            lineItemBean.getOrderLineItemShipOrderAddressBean().setCreatedBy(userKey);
            lineItemBean.getOrderLineItemShipOrderAddressBean().setAddressType(new Long(LINE_ITEM_SHIP_ORDER_ADDRESS));
        }

        // get line item values

        BeanUtil.setProperty(lineItemBean, request, excludes, checkBoxParams);

        // set delivery date
        try {
            // special date format processing
            String deliveryDateString = request.getParameter("DeliveryDateField");
            // A missing or blank date clears the stored delivery date instead of keeping the old
            // one.
            if (deliveryDateString != null && (deliveryDateString.trim()).compareTo("") != 0) {
                Date deliveryDate = FormattingUtils.parseDate(deliveryDateString);
                lineItemBean.setDeliveryDate(new Timestamp(deliveryDate.getTime()));
            } else {
                lineItemBean.setDeliveryDate(null);
            }

            // shipping method processing
            String valueStr = request.getParameter("ShippingMethodCode");
            if (valueStr != null && (valueStr.trim()).compareTo("") != 0) {
                // set shipping method code

                Long valueLong = new Long(AppsLookupHelper.getCodeForShippingMethod(valueStr));
                lineItemBean.setShippingMethodCode(valueLong);
            } else {
                lineItemBean.setShippingMethodCode(null);
            }

            // special checkbox processing
            String specialFlag = request.getParameter("SpecialInstructionsFlag");
            // Only the exact value "on", after trimming, sets the flag. Any other value or no
            // value clears it.
            if (specialFlag != null && (specialFlag.trim()).compareTo("on") == 0) {
                lineItemBean.setSpecialInstructionsFlag(new Boolean(true));
            } else {
                lineItemBean.setSpecialInstructionsFlag(new Boolean(false));
            }

        } catch (Exception e) {
            // A date parse, lookup or number conversion failure in any of the three steps is
            // wrapped in ICCException.
            throw new ICCException(e);
        }
    }

    /**
     * The list type defaults to 100 when InquiryListType is missing, blank or not a number. For
     * example, "abc" gives 100 and "7" gives 7. The type picks the CommerceAPI factory, and
     * ShoppingCartKey must parse as a Long.
     */
    protected IOrderInquiryList getOILBeanFromDB() throws ICCException {
        String key = request.getParameter("ShoppingCartKey");
        int inquiryListType = 100;
        String inquiryListTypeParam = request.getParameter("InquiryListType");
        if(inquiryListTypeParam != null && inquiryListTypeParam.trim().length() != 0)
        {
            try
            {
                inquiryListType  = (new Integer(inquiryListTypeParam)).intValue();
            }
            catch(NumberFormatException nfe)
            {
                // fall back to the default list type
                inquiryListType = 100;                
            }
        }

        IOrderInquiryListFactory factory = (IOrderInquiryListFactory) CommerceAPI.getFactory(inquiryListType);        

        IOrderInquiryList ioil = ((IOrderInquiryList) factory.getInquiryList(new Long(key), false));
        return ioil;
    }

    // set the order header for the supplier
    protected void processLineHeader(IOrderInquiryList oilList) throws ICCException {
        // get supplier key
        String supplierKeyParam = request.getParameter("SupplierKey");

        try {
            Long supplierKey = new Long(supplierKeyParam);

            // The Long supplier key is narrowed to an int for the lookup.
            IAccOILHeader header = oilList.getHeaderForSupplier(supplierKey.intValue());

            if (header == null)
                throw new InquiryListAPIException("Order Header missing for Supplier - " +
                                                  supplierKey);

            // set header attribute
            request.setAttribute("oilh", header);
        } catch (Exception e) {
            throw new ICCException(e);
        }
    }

}
