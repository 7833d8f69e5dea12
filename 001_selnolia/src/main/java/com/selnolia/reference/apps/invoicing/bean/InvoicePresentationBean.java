package com.selnolia.reference.apps.invoicing.bean;

import com.selnolia.api.apps.appUtils.FormattingUtils;
import com.selnolia.api.apps.appUtils.util.AppsLookupHelper;
import com.selnolia.api.apps.appUtils.util.LookupResult;
import com.selnolia.api.apps.commerce.CommerceException;
import com.selnolia.api.apps.commerce.CommerceUtils;
import com.selnolia.api.apps.invoicing.IInvoice;
import com.selnolia.api.apps.invoicing.IInvoiceLineItem;
import com.selnolia.api.apps.invoicing.IInvoicePresentation;
import com.selnolia.api.apps.invoicing.InvoiceException;
import com.selnolia.api.apps.orderMgmt.orders.IOrder;
import com.selnolia.api.apps.orderMgmt.orders.IOrderFactory;
import com.selnolia.api.apps.orderMgmt.orders.OrdersAPI;
import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.apps.invoicing.bizAPI.InvoiceLineItem;
import com.selnolia.bean.simple.IRdInvoice;
import com.selnolia.bean.simple.IRdInvoiceLineItem;
import com.selnolia.bean.simple.IRdOrder;
import com.selnolia.dcm.core.SelnoliaAppEnv;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.ListIterator;
import java.util.ResourceBundle;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

 
public class InvoicePresentationBean implements IInvoicePresentation {
  
  private static final Logger log = LogManager.getLogger(InvoicePresentationBean.class);

  protected IRdInvoice rdInvoice;
  protected IInvoice invoice;
  protected ArrayList lineItemPBArrayList = new ArrayList();
  protected ResourceBundle invoiceBundle = SelnoliaI18N.getBundle("com.selnolia.reference.apps.invoicing.InvoiceResourceBundle");

  /**
   * Constructor. Iterates through the line items of the underlying
   * <code>IInvoice</code> and creates a list of InvoiceLineItemPresentationBeans.
   *
   * @param anInvoice the <code>IInvoice</code> against which this presentation bean has to be returned.
   *
   * @exception InvoiceException In case it fails to fetch the Invoice line items.
   */
  public InvoicePresentationBean(IInvoice anInvoice) throws InvoiceException{
    this.invoice = anInvoice;
    rdInvoice = invoice.getAccInvoice();

    IInvoiceLineItem invoiceLI = null;
    IRdInvoiceLineItem rdInvoiceLI = null;
    InvoiceLineItemPresentationBean liPresentationBean = null;

    for(ListIterator iterator = rdInvoice.getInvoiceLineItemIterator(); iterator.hasNext(); ) {
      rdInvoiceLI = (IRdInvoiceLineItem) iterator.next();
      try {
        invoiceLI = (IInvoiceLineItem) OMWrapper.getObject(InvoiceLineItem.class, invoice,
                 rdInvoiceLI);
      } catch (ICCException icce) {
        throw new InvoiceException(invoiceBundle.getString("CMGT_INVOICE_BEAN_CREATION_FAILED"),icce);
      }
      liPresentationBean = createLineItemPresentationBean(invoiceLI);
      if (liPresentationBean == null)
        throw new InvoiceException(invoiceBundle.getString("CMGT_INVOICE_BEAN_CREATION_FAILED"));
      lineItemPBArrayList.add(liPresentationBean);
    }
  }

    /**
     *  Gets the IRdInvoice.
     *
     * @return IRdInvoice the invoice bean holding the invoice information.
     */
  public IRdInvoice getRdInvoice(){
    return rdInvoice;
  }

  /**
   * Creates a new <code>InvoiceLineItemPresentationBean</code> for
   * the <code>IInvoiceLineItem</code> supplied.
   *
   * @param line the <code>IInvoiceLineItem</code> against which this <code>InvoiceLineItemPresentationBean</code> has to be created.
   *
   * @return <code>InvoiceLineItemPresentationBean</code> created for this line.
   */
  protected InvoiceLineItemPresentationBean createLineItemPresentationBean(IInvoiceLineItem line){
    try {
      return (InvoiceLineItemPresentationBean) OMWrapper.getObject(InvoiceLineItemPresentationBean.class, this, line);
    }
    catch (ICCException icce) {
      icce.printStackTrace();
      return null;
    }
  }

  /**
   * Returns the <code>InvoiceLineItemPresentationBean</code> at the specified index.
   *
   * @param index position of the element to return.
   *
   * @return <code>InvoiceLineItemPresentationBean</code> at the specified index.
   */
  public InvoiceLineItemPresentationBean getPresentationLineItem(int index){
    return (InvoiceLineItemPresentationBean) lineItemPBArrayList.get(index);
  }

  /**
   * Returns the <code>InvoiceLineItemPresentationBean</code> with the
   * <code>IInvoiceLineItem</code> keyed off the lineKey supplied.
   *
   * @param lineKey the key to identify the <code>IInvoiceLineItem</code> in the <code>IInvoice</code>.
   *
   * @return <code>InvoiceLineItemPresentationBean</code> corresponding to the <code>IInvoiceLineItem</code> with the key lineKey.
   */
  public InvoiceLineItemPresentationBean getPresentationLineItem(Long lineKey){
    try {
      IInvoiceLineItem line = invoice.getLineItem(lineKey);
      if (line == null)
        return null;
      InvoiceLineItemPresentationBean lineItemPB = createLineItemPresentationBean(line);
      return lineItemPB;
    }
    catch (Exception e) {
      return null;
    }
  }

  /**
   * Returns the number of line items in the current <code>IInvoice</code> object.
   *
   * @return the number of line items in the current <code>IInvoice</code> object.
   */
  public int getLineItemCount(){
    return rdInvoice.getInvoiceLineItemCount();
  }

  /**
   * Returns the total amount in the invoice as a <code>String</code>
   * localized according to the current locale and formatted with the currency.
   *
   */
  public String getFormattedTotalAmount(){
    try {
      BigDecimal bdTotalPrice = getTotalAmount();
      return getPriceWithCurrency(bdTotalPrice);
    }
    catch (Exception e) {
      return null;
    }
  }

  /**
   * Returns the total amount to be charged on this invoice.
   *
   * @return the total amount to be charged on this invoice.
   */
  public BigDecimal getTotalAmount(){
    try {
      return rdInvoice.getTotalAmount();
    }
    catch (Exception e) {
      return null;
    }
  }

  /**
   * Returns the currency code for the currency used in this invoice.
   * 
   * @return  name of the currency used in this invoice.
   */
  public String getCurrency(){
    try {
      Long lCurrencyCode = rdInvoice.getCurrencyLookupCode();
      return CommerceUtils.getCurrencyForCode(lCurrencyCode.intValue());
    }
    catch (CommerceException e) {
      log.debug("Incorrect currency code set in Invoice ");
      return null;
    }
  }

  /**
   * Returns a <code>String</code> that displays the price prefixed with the valid currency.
   *
   * @param price price for which currency formatting has  to be provided
   * @return Formatted price.
   */
  protected String getPriceWithCurrency(BigDecimal price){
    Long szCurrencyCode = rdInvoice.getCurrencyLookupCode();

    return FormattingUtils.formatPrice(szCurrencyCode, price);
  }

  /**
   * formats incoming price string.
   * 
   * @param priceWithoutCurrency incoming price with out currency
   * @return formatted price
   */
  public String formatPriceWithCurrency(BigDecimal priceWithoutCurrency) {
    return getPriceWithCurrency(priceWithoutCurrency); 
  }

  /**
   * Returns the invoiceNumber of this invoice.
   *
   * @return the invoiceNumber of this invoice.
   */
  public String getInvoiceNumber(){
    return rdInvoice.getInvoiceNumber() == null ? "" : rdInvoice.getInvoiceNumber();
  }

  /**
   * Returns the invoiceName of this invoice.
   *
   * @return the invoiceName of this invoice.
   */
  public String getInvoiceName(){
    return rdInvoice.getInvoiceName() == null ? "" : rdInvoice.getInvoiceName();
  }

  /**
   * Returns the orderNumber associated with this invoice.
   *
   * @return  associated orderNumber associated with this invoice.
   */
  public String getOrderNumber(){
    return rdInvoice.getOrderNumber() == null ? "" : rdInvoice.getOrderNumber();
  }
  public String getCurrencyCode(){
    return rdInvoice.getCurrencyCode() == null ?"":rdInvoice.getCurrencyCode();
  }

  /**
   * Returns the status of the invoice.
   *
   * @return  the status of the invoice.
   */
  public String getInvoiceStatus(){
    return rdInvoice.getInvoiceStatus() == null ? "" : rdInvoice.getInvoiceStatus();
  }

  /**
   * Returns type of the invoice.
   *
   * @return  type of the invoice.
   */
  public String getInvoiceType(){
    return rdInvoice.getInvoiceType() == null ? "" : rdInvoice.getInvoiceType();
  }

  /**
   * Boolean fields set in presentation bean for use by JSPs
   * Returns true if the <code>IInvoice</code> is of type Invoice
   *
   * @return true if the <code>IInvoice</code> is of type Invoice
   */
  public boolean getIsInvoice(){
    return (rdInvoice.getInvoiceTypeCode().intValue() == 10);
  }

  /**
   * Returns the cart key corresponding to the orderNumber supplied.
   * It returns null if the key of the orderNumber supplied is incorrect,
   * or either the orderNumber or cartNumber is null or orderNumber is
   * an empty string "".
   *
   * @param orderNumber the order number for which the cart key has to be
   * returned.
   *
   * @return the key to the cart for which the orderNumber supplied, was
   * generated.
   */
  public static Long getCartKeyFromOrderNumber(String orderNumber){

    if (null == orderNumber || "".equals(orderNumber) )
      return null;

    try {
      IOrderFactory orderFactory = OrdersAPI.getFactory();
      return orderFactory.getCartKeyFromOrderNumber(orderNumber);
    } catch (ICCException e) {
      log.debug("Incorrect orderNumber passed in");
      return null;
    }
  }

  /**
   * Checks if the order with the orderNumber belongs to the user.
   *
   * @param on orderNumber of the order who's
   * ownership has to be verified.
   * @return true if the order belongs to the user.
   */
  public static boolean isMyOrder(String on){
    IOrderFactory orderFactory = OrdersAPI.getFactory();
    try {
      IOrder order = orderFactory.getOrder(on,false);
      IRdOrder orderBean = order.getAccOrder();
      Long ownerKey = orderBean.getOwnedBy();
      Long userKey = SelnoliaAppEnv.getCurrentSession().getUser().getUserKey();
      if ((userKey!=null) && (userKey.equals(ownerKey)))
        return true;
      else
        return false;
    }
    catch (Exception e) {
      return false;
    }
  }

  /**
   * To be used by a customer to view all customer accesessible invoices.
   *
   * Truncates invoice status list to those status codes that are relevent for
   * a customer account representative to view.
   *
   * @return LookupResult[] - array of LookupResult objects that define the invoice states permitted to be viewed by a customer.
   */
  public static LookupResult[] getArrayOfCustomerInvoiceStatusLookupResults(){
    LookupResult[] allInvoiceStatus = null;
    try {
      allInvoiceStatus = AppsLookupHelper.getArrayOfInvoiceStatusLookupResults();
    }
    catch (ICCException e) {
      allInvoiceStatus = null;
    }
    if (allInvoiceStatus == null)
      return null;
    else {
      int arrayLength = allInvoiceStatus.length;
      ArrayList arrayList = new ArrayList();
      int code=0;
      for (int i=0;i<arrayLength;i++) {
        code = allInvoiceStatus[i].getCode();
        if (code == 10  ||
            code == 30  ||
            code == 50)
        arrayList.add(allInvoiceStatus[i]);
      }
      arrayList.trimToSize();
      return (LookupResult[]) arrayList.toArray(new LookupResult[0]);
    }
  }

  /**
   * To be used by an enterprise user to view a list of all commerce invoices.
   *
   * Truncates invoices to a list of status codes of interest to an enterprise account representative.
   *
   * @return LookupResult[] - array of LookupResult objects that define the enterprise invoice states to be visible.
   */
  public static LookupResult[] getArrayOfEnterpriseInvoiceStatusLookupResults(){
    LookupResult[] allInvoiceStatus = null;
    try {
      allInvoiceStatus = AppsLookupHelper.getArrayOfInvoiceStatusLookupResults();
    }
    catch (ICCException e) {
      allInvoiceStatus = null;
    }
    if (allInvoiceStatus == null)
      return null;
    else {
      int arrayLength = allInvoiceStatus.length;
      ArrayList arrayList = new ArrayList();
      int code=0;
      for (int i=0;i<arrayLength;i++) {
        code = allInvoiceStatus[i].getCode();
        if (code == 10  ||
            code == 50  ||
            code == 40)
        arrayList.add(allInvoiceStatus[i]);
      }
      arrayList.trimToSize();
      return (LookupResult[]) arrayList.toArray(new LookupResult[0]);
    }
  }

  /**
   * Returns true is the current user has the role Account Payable.
   *
   * @return true is the current user has the role Account Payable.
   */
  public static boolean isAccountPayable(){
    Set roles = SelnoliaAppEnv.getCurrentSession().getUser().getRoleNameSet();
    return roles.contains("Partner.AccountPayable");
  }

  /**
   * Returns true is the current user has the role of a customer service representative.
   *
   * @return true is the current user has the role of a customer service representative.
   */
  public static boolean isCustomerServiceRepresentative(){
    return isUserRole("Enterprise.CustomerServiceRepresentative");
  }

  /**
   * Returns true is the current user has the User supplied.
   *
   * @param sRole String to be tested as a role the current user has.
   * @return true is the current user has the User supplied.
   */
  public static boolean isUserRole(String sRole){
    Set roles = SelnoliaAppEnv.getCurrentSession().getUser().getRoleNameSet();
    return roles.contains(sRole);
  }

  /**
   * Returns the list of line item presentation beans of this invoice.
   *
   * @return list of <code>InvoiceLineItemPresentationBean</code> objects.
   */
  public ArrayList getDataBean() {
    return lineItemPBArrayList;
  }
  
  /**
   * Returns true if this is an invoice whose partner is not the enterprise partner.
   * 
   * @return True if this is an invoice not owned by the enterprise partner. 
   */
  public boolean getOrderExists() {
    if (getIsInvoice()) {
      try {
        Long partnerKey = rdInvoice.getPartnerKey();
        IPartnerMgrAPI partnerMgrAPI = (IPartnerMgrAPI)OMWrapper.getObject(IPartnerMgrAPI.class);
        boolean ownedByEnterprise = partnerMgrAPI.isEnterprisePartner(partnerKey);
        return !ownedByEnterprise;
      } catch (Exception e) {
        return false;
      }
    } else {
      return false;
    }
  }
  
}
