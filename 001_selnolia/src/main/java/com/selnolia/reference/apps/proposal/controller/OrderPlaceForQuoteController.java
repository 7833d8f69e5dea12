/*
 * Places an order from a quote (proposal) instead of a plain cart, reusing the placement flow that
 * the inherited doPlace drives. splitCart breaks a quote whose lines span several supplier headers
 * into one new quote per header. For each header, createNewQuoteWithSupplierLines picks the lines
 * that match it, and createQuoteAndMoveLines builds the new quote from the base quote's data and
 * moves those lines into it. After a split the base quote is deleted. All proposal loading and
 * creation goes through the commerce factory fetched with type 11.
 */
package com.selnolia.reference.apps.proposal.controller;

import com.selnolia.api.apps.commerce.CommerceAPI;
import com.selnolia.api.apps.commerce.CommerceUtils;
import com.selnolia.api.apps.commerce.IInquiryListLineItemIterator;
import com.selnolia.api.apps.commerce.InquiryListAPIException;
import com.selnolia.api.apps.orderMgmt.oil.IOrderInquiryList;
import com.selnolia.api.apps.orderMgmt.orders.IOrder;
import com.selnolia.api.apps.orderMgmt.orders.IOrderFactory;
import com.selnolia.api.apps.orderMgmt.orders.OrderAPIException;
import com.selnolia.api.apps.orderMgmt.orders.OrdersAPI;
import com.selnolia.api.apps.proposal.IProposal;
import com.selnolia.api.apps.proposal.IProposalLineItem;
import com.selnolia.api.exception.ICCException;
import com.selnolia.apps.orderMgmt.oil.bizAPI.OILUtils;
import com.selnolia.apps.proposal.bizAPI.Proposal;
import com.selnolia.apps.proposal.bizAPI.ProposalFactory;
import com.selnolia.bean.simple.IAccOILHeader;
import com.selnolia.bean.simple.IAccProposal;
import com.selnolia.bean.simple.IAccProposalLineItem;
import com.selnolia.bean.simple.OILHeaderBean;
import com.selnolia.bean.simple.OrderInquiryListBean;
import com.selnolia.bean.simple.ProposalBean;
import com.selnolia.dcm.core.ControllerException;
import com.selnolia.reference.apps.orderMgmt.orders.controller.OrderPlaceController;

import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OrderPlaceForQuoteController extends OrderPlaceController {
    
    private static final Logger log = LogManager.getLogger(OrderPlaceForQuoteController.class);
    
    public void execute() throws ControllerException, ICCException, IOException {
        
        String key = request.getParameter("ShoppingCartKey");
        // new Long throws NumberFormatException when the parameter is missing or not a whole
        // number, so a bad request fails before any placement starts.
        Long cartKey = new Long(key);
        
        doPlace(cartKey);
        
    }
    
    /**
     * The quote is loaded by nextKey, while cartKey is passed to placeQuote alongside its bean.
     * sourceType is set only after placeQuote returns, so a failed placement leaves it unchanged.
     */
    protected IOrder placeOrderOnThisObject(Long nextKey, Long cartKey)  throws ICCException, OrderAPIException {
        IOrderFactory factory = OrdersAPI.getFactory();
        IOrderInquiryList inquiryList = getCart(nextKey);
        
        IAccProposal proposal = (IAccProposal)inquiryList.getDataBean();
        IOrder order = factory.placeQuote(proposal, cartKey);
        sourceType = 11;
        log.info("Placed order on Quote -  " + nextKey);
        return order;
    }
    /**
     * The cast to IProposal throws ClassCastException if the type-11 factory returns any other
     * kind of inquiry list for this key.
     */
    protected IOrderInquiryList getCart(Long cartKey)  throws ICCException {
        
        ProposalFactory proposalFactory = (ProposalFactory) CommerceAPI.getFactory(11);
        IProposal  baseCart = (IProposal)proposalFactory.getInquiryList(cartKey, false);
        return baseCart;
    }
    
    protected Long createQuoteAndMoveLines(IProposal  baseCart, IAccOILHeader oilh, Long[] lineList) throws InquiryListAPIException, com.selnolia.api.exception.ICCException {
        
        IAccProposal baseCartBean = (IAccProposal)baseCart.getDataBean();
        String baseName = baseCartBean.getName();
        baseCart.getCurrencyCode();
        baseCart.getCustomerTypeCode();
        // For example, a base quote named "Spring" and a header with supplier "Acme" give a new
        // quote named "Spring-Acme".
        String newCartName = baseName + "-" + oilh.getSupplierName();
        ProposalFactory factory = (ProposalFactory)CommerceAPI.getFactory(11);
        Proposal newCart = (Proposal)factory.createQuote(newCartName,
                baseCart.getDataBean().getCurrencyLookupCode(),
                baseCart.getDataBean().getCustomerTypeCode(),
                CommerceUtils.getCurrentUserKey(),
                baseCart.getDataBean().getOwnedBy() );
        ((ProposalBean)newCart.getDataBean()).setExpiryDate(((ProposalBean)baseCart.getDataBean()).getExpiryDate());
        ((ProposalBean)newCart.getDataBean()).setQuoteCreateDate(((ProposalBean)baseCart.getDataBean()).getQuoteCreateDate());
        
        ((ProposalBean)newCart.getDataBean()).setProposalStatusCode(baseCartBean.getProposalStatusCode());
        ((ProposalBean)newCart.getDataBean()).setRFQStatus(baseCartBean.getRFQStatus());
        
        // The supplier header's data is copied over the new quote's own first header instead of
        // adding a second one.
        IAccOILHeader newHeader = newCart.getFirstHeader();
        
        newCart.copyOneHeader(oilh, newHeader);
        
        IAccProposal newCartBean = (IAccProposal)newCart.getDataBean();
        Long newCartKey = newCartBean.getShoppingCartKey();
        // This key is set after copyOneHeader, so the header ends up keyed to the new quote
        // whatever the copy wrote into it.
        newHeader.setShoppingCartKey(newCartKey);
        
        // The lines are moved before save, so the stored quote already holds them when the key is
        // returned.
        baseCart.moveLinesToQuote(newCart, lineList);
        newCart.save();
        return newCartKey;
    }
    
    protected java.util.Vector splitCart(IOrderInquiryList baseCart) throws InquiryListAPIException, ICCException {
        
        Vector newCartsList = new Vector();
        Long cartKey = baseCart.getDataBean().getShoppingCartKey();
        // Invalid headers are removed first, so numHeaders counts only the headers that are left.
        deleteInvalidHeaders(baseCart, true);
        
        int numHeaders = baseCart.getNumHeaders();
        // A single header needs no split, so the original key is returned and the cart is left
        // intact. Zero headers fall through: the loop adds nothing, the base cart is deleted and
        // an empty vector is returned.
        if ( numHeaders == 1 ) {
            newCartsList.addElement(cartKey);
            return newCartsList;
        }
        // Several headers: each supplier's lines go to a quote of their own
        ProposalFactory proposalFactory = (ProposalFactory) CommerceAPI.getFactory(11);
        // The cart is reloaded after the deletion as a proposal, so each split reads its current
        // line items.
        baseCart = (IProposal)proposalFactory.getInquiryList(cartKey, false);
        
        Iterator headerIter = (((OrderInquiryListBean)baseCart.getDataBean()).getOILHeaderIterator());
        while (headerIter.hasNext()) {
            OILHeaderBean oilh = (OILHeaderBean)headerIter.next();
            Long newCartKey = createNewQuoteWithSupplierLines(proposalFactory, (IProposal)baseCart, oilh);
            // A header whose supplier has no lines yields null and creates no quote.
            if ( newCartKey != null )
                newCartsList.addElement(newCartKey);
        }//while
        // delete only marks the base cart; the following save is what persists the removal.
        baseCart.delete();
        baseCart.save();
        
        return newCartsList;
    }//splitCart
    
    protected Long createNewQuoteWithSupplierLines(ProposalFactory fac, IProposal baseCart, OILHeaderBean oilh)
    throws InquiryListAPIException, com.selnolia.api.exception.ICCException {
        
        Long supplierKey = oilh.getSupplierKey();
        // Only major line items are scanned, so lines that are not major are never collected here.
        IInquiryListLineItemIterator lineItems = baseCart.getMajorLineItems();
        Vector lineKeys = new Vector();
        while ( lineItems.hasNext() ) {
            IProposalLineItem lineItem = (IProposalLineItem)lineItems.next();
            IAccProposalLineItem lineItemBean = (IAccProposalLineItem)lineItem.getDataBean();
            Long lineSupplierKey = lineItemBean.getSupplierKey();
            //  Lines without a supplier are treated as the current seller's.
            if ( lineSupplierKey == null )
                lineSupplierKey = OILUtils.getCurrentSellerKey();
            // With supplier 7 on the header and a current seller key of 7, lines with supplier 7
            // and lines with no supplier both match. A header with a null supplier key matches no
            // line, because equals(null) is false.
            if ( lineSupplierKey.equals(supplierKey) )
                lineKeys.addElement(lineItemBean.getLineKey());
        }//while
        Long[] lineList = convertToArray(lineKeys);
        int lineCount = lineList.length;
        // An empty match skips quote creation entirely and returns null to splitCart.
        if ( lineCount > 0 )
            return createQuoteAndMoveLines(baseCart, oilh, lineList);
        return null;
    }
}
