/*
 * Produces a list of ServiceContractHistoryLineBean records that describe how one service contract
 * differs from another. compareAll runs compareHeader, compareOILHeader and compareBody in that
 * order and joins their results. Header, billing, shipping and address checks each pass an old/new
 * pair to compareObjects, which returns an add, delete or change type, or null for no change. They
 * then build the record with getHistoryLine. Coded values are compared by code but recorded
 * through buildStringForLocalizedValue. The configured-product body is compared by a BOM
 * comparator, and its difference codes are mapped with getChangeTypeForBom.
 */
package com.selnolia.apps.serviceContracts.bizAPI;

import com.selnolia.api.apps.commerce.IInquiryListLineItem;
import com.selnolia.api.apps.configurator.ConfiguratorException;
import com.selnolia.api.apps.serviceContracts.IServiceContract;
import com.selnolia.api.apps.serviceContracts.IServiceContractComparator;
import com.selnolia.api.apps.serviceContracts.ServiceContractAPIException;
import com.selnolia.api.appservices.configuredItem.IBomComparator;
import com.selnolia.api.appservices.configuredItem.IBomDifference;
import com.selnolia.api.appservices.configuredItem.IConfiguredItem;
import com.selnolia.api.appservices.configuredItem.ILineItemContainer;
import com.selnolia.api.appservices.payment.IPaymentHelper;
import com.selnolia.api.exception.SelnoliaException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.OILHeaderBean;
import com.selnolia.bean.simple.OILPaymentBean;
import com.selnolia.bean.simple.OrderAddressBean;
import com.selnolia.bean.simple.ServiceContractBean;
import com.selnolia.bean.simple.ServiceContractHistoryLineBean;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * No field is changed after construction, and every compare method builds a new list. Calling a
 * compare method again on the same instance therefore repeats the same comparison.
 */
public class ServiceContractComparator implements IServiceContractComparator {
  private static final Logger log=LogManager.getLogger(ServiceContractComparator.class);
  /**
   * Loaded per instance. Its formatLocalizedValueForHistory pattern shapes every coded value
   * written to history, so if that key is missing, ResourceBundle.getString throws whenever a
   * coded value has changed.
   */
  protected ResourceBundle bundle  = SelnoliaI18N.getBundle(
      "com.selnolia.reference.apps.serviceContracts.ServiceContractsResourceBundle");

  /**
   * Baseline side of every comparison: a value present only here is reported as DELETE_TYPE, and a
   * value present only in newServiceContract as ADD_TYPE.
   */
  IServiceContract oldServiceContract = null;
  IServiceContract newServiceContract = null;
  
  /**
   * Stores both contracts without checking them; a null contract only fails later, when a compare
   * method dereferences it.
   */
  public ServiceContractComparator(IServiceContract oldServiceContract, IServiceContract newServiceContract)
    throws ServiceContractAPIException
  {
    this.oldServiceContract = oldServiceContract;
    this.newServiceContract = newServiceContract;
  }
  
  /**
   * Exceptions from any stage propagate, so a failure in compareBody discards the header changes
   * already gathered. The compare methods shown always return a non-null list, so the null checks
   * only matter for subclasses that override them.
   */
  public ArrayList compareAll() throws ServiceContractAPIException
  {
    ArrayList listOfChanges = new ArrayList();
    
    ArrayList statusList = compareHeader();
    if(statusList != null && statusList.isEmpty()==false)
      listOfChanges.addAll(statusList);

    ArrayList headerList = compareOILHeader();
    if(headerList != null && headerList.isEmpty()==false)
      listOfChanges.addAll(headerList);
    
    ArrayList bodyList = compareBody();
    if((bodyList != null) && (bodyList.isEmpty() == false))
      listOfChanges.addAll(bodyList);
    
   return listOfChanges;
  }

  //compare OIL Header (billing and shipping stuff) and the addresses within the header
  public ArrayList compareOILHeader()throws ServiceContractAPIException
  {
    ArrayList listOfChanges = new ArrayList();
    // Headers are paired by position. The loop is driven by the old iterator alone, so each old
    // header is matched with the next new one, and new headers beyond the old count are never
    // visited.
    Iterator oldIterator = ((ServiceContractBean)oldServiceContract.getDataBean()).getOILHeaderIterator();
    Iterator newIterator = ((ServiceContractBean)newServiceContract.getDataBean()).getOILHeaderIterator();

    while ( oldIterator.hasNext() )
    {
      OILHeaderBean oldOILHeader = (OILHeaderBean)oldIterator.next();
      OILHeaderBean newOILHeader = (OILHeaderBean)newIterator.next();

      // For each header pair, changes are appended in a fixed order: payment and header fields,
      // shipment fields, then the billing, shipping and sold-to addresses.
      ArrayList changes = new ArrayList();
      changes = getCreditCardChanges(oldOILHeader, newOILHeader);
      if(changes.isEmpty()==false)
        listOfChanges.addAll(changes);
      
      changes = getShipmentChanges(oldOILHeader, newOILHeader);
      if(changes.isEmpty()==false)
        listOfChanges.addAll(changes);
      
      // The trailing space matters because getAddressChanges prepends the prefix directly, giving
      // field names such as "Billing Address.City".
      String addressSection = "Billing ";
      OrderAddressBean oldAddress = oldOILHeader.getBillOrderAddressBean();
      OrderAddressBean newAddress = newOILHeader.getBillOrderAddressBean();
      changes = getAddressChanges(oldAddress, newAddress, addressSection);
      if(changes.isEmpty()==false)
        listOfChanges.addAll(changes);
      
      addressSection = "Shipping ";
      oldAddress = oldOILHeader.getShipOrderAddressBean();
      newAddress = newOILHeader.getShipOrderAddressBean();
      changes = getAddressChanges(oldAddress, newAddress, addressSection);
      if(changes.isEmpty()==false)
        listOfChanges.addAll(changes);
      
      addressSection = "SoldTo ";
      oldAddress = oldOILHeader.getSoldOrderAddressBean();
      newAddress = newOILHeader.getSoldOrderAddressBean();
      changes = getAddressChanges(oldAddress, newAddress, addressSection);
      if(changes.isEmpty()==false)
        listOfChanges.addAll(changes);

    }
    
    return listOfChanges;
  }
  
  //compare body - the configuration differences of the major line item
  public ArrayList compareBody() throws ServiceContractAPIException
  {
    try{
      ArrayList listOfChanges = new ArrayList();
      // The configured-item service is fetched from the object manager. It builds the comparison
      // between the two configurations below.
      IConfiguredItem configuredItem = (IConfiguredItem)OMWrapper.getObject(IConfiguredItem.class);

      Iterator oldSCMajorLines = this.oldServiceContract.getMajorLineItems();
      Iterator newSCMajorLines = this.newServiceContract.getMajorLineItems();
      
      // Both contracts must have a major line. If either lacks one, the method logs the problem
      // and returns an empty list, so callers see no body changes rather than an exception.
      if( !(oldSCMajorLines.hasNext() && newSCMajorLines.hasNext()) ){
        log.error("One of the Service Contracts did not have a major line item.  A Service Contract should have exactly 1 major line item.");
        return listOfChanges;
      }
    
     // Only the first major line of each contract is compared, and each is resolved to its
     // configuration through its own line key.
     IInquiryListLineItem oldMajorLine = (IInquiryListLineItem)oldSCMajorLines.next();
     ILineItemContainer oldLineItemContainer = oldServiceContract.getConfiguration(oldMajorLine.getDataBean().getLineKey());
     IInquiryListLineItem newMajorLine = (IInquiryListLineItem)newSCMajorLines.next();
     ILineItemContainer newLineItemContainer = newServiceContract.getConfiguration(newMajorLine.getDataBean().getLineKey());
     
     // Extra major lines are only logged; their configurations are never compared.
     if(oldSCMajorLines.hasNext())
       log.warn("The Original Service Contract has more than one major line.  Service Contracts should only have 1 major line.");
     if(newSCMajorLines.hasNext())
       log.warn("The New Service Contract has more than one major line.  Service Contracts should only have 1 major line.");
     IBomComparator bomComparator = configuredItem.buildComparison(oldLineItemContainer, newLineItemContainer);
     List bomDiffList = bomComparator.compare();
     Iterator bomDiffIter = bomDiffList.iterator();
     while( bomDiffIter.hasNext() ) {
       IBomDifference bomDiff = (IBomDifference)bomDiffIter.next();
       // Unlike the field checks, every BOM difference becomes a history line, even one whose code
       // getChangeTypeForBom leaves unmapped; that line carries a null change type. The BOM
       // attribute name serves as the field name.
       Long changeType = getChangeTypeForBom(bomDiff.getDifferenceType());
       ServiceContractHistoryLineBean scHistory = getHistoryLine(bomDiff.getAttributeName(),bomDiff.getOriginalValue(),bomDiff.getNewValue(),changeType);
       listOfChanges.add(scHistory);
     }
     
     return listOfChanges;
      
    } catch (ConfiguratorException  e) {
     throw new ServiceContractAPIException(e); 
    } catch (ICCException e) {
      throw new ServiceContractAPIException(e);
    }
    
    
  }

  //compare Header - property/value
  public ArrayList compareHeader() throws ServiceContractAPIException
  {
    ServiceContractBean oldContractBean = (ServiceContractBean)oldServiceContract.getDataBean();
    ServiceContractBean newContractBean = (ServiceContractBean)newServiceContract.getDataBean();
    ArrayList listOfChanges = new ArrayList();

    // Status is compared by its code, so a change only in the localized status text is not
    // reported. When the code does differ, both sides are recorded as localized text plus code
    // rather than as bare codes.
    Object oldValue = oldContractBean.getServiceContractStatus();
    Object newValue = newContractBean.getServiceContractStatus();
    Long changeType = compareObjects(oldValue, newValue);
    if(changeType != null)
    {
      oldValue = buildStringForLocalizedValue(oldContractBean.getServiceContractStatusString(), oldContractBean.getServiceContractStatus());
      newValue = buildStringForLocalizedValue(newContractBean.getServiceContractStatusString(), newContractBean.getServiceContractStatus());
      String fieldName = "Status";
      ServiceContractHistoryLineBean scHistory = getHistoryLine(fieldName, oldValue, newValue, changeType);
      listOfChanges.add(scHistory);
    }
    
    // Name is recorded as-is, with no localization, because it is not a coded value.
    oldValue = oldContractBean.getName();
    newValue = newContractBean.getName();
    changeType = compareObjects(oldValue, newValue);
    if(changeType != null)
    {
      String fieldName = "Name";
      ServiceContractHistoryLineBean scHistory = getHistoryLine(fieldName, oldValue, newValue, changeType);
      listOfChanges.add(scHistory);
    }

    return listOfChanges;
    
  }  

  /**
   * Passes the localized text as argument 0 and the code as argument 1 of the bundle pattern. The
   * code goes through String.valueOf, so a null code becomes the text "null". That happens on the
   * empty side of an ADD or DELETE, for example when the old state code is null and the new one is
   * set.
   */
  public String buildStringForLocalizedValue(String stringInCurrentLocale, Long valueCode)
  {
    MessageFormat mf = new MessageFormat(bundle.getString("formatLocalizedValueForHistory"));
    Object []args = { stringInCurrentLocale, String.valueOf(valueCode) };
    String formattedString = mf.format(args);
    return formattedString;
  }
  
  /**
   * Examples: null and "A" gives ADD_TYPE, "A" and null gives DELETE_TYPE, and "A" and "B" gives
   * CHANGE_TYPE. "A" and "A", or null and null, give null, which every caller reads as no change.
   * Equality uses the old value's equals, so values of different types, such as a Long and an
   * Integer both holding 5, count as changed.
   */
  protected Long compareObjects(Object oldValue, Object newValue)
  {
    Long returnType = null;
    if ( ( oldValue == null ) && ( newValue == null ) )
    {
      returnType = null;
    }
    else if ( ( oldValue == null ) && ( newValue != null ) )
    {
      returnType = IServiceContractComparator.ADD_TYPE ;
    }
    else if ( ( oldValue != null ) && ( newValue == null ) )
    {
      returnType = IServiceContractComparator.DELETE_TYPE;
    }
    else if ( ( oldValue != null ) && ( newValue != null ) && !(oldValue.equals( newValue )) )
    {
      returnType = IServiceContractComparator.CHANGE_TYPE;
    }
    return returnType;
  }
  
  /**
   * Each record is a fresh bean from the object manager. Values are stored as their toString text,
   * a null stays null rather than becoming "null", and the change type is stored as given, null
   * included.
   */
  protected ServiceContractHistoryLineBean getHistoryLine(String fieldName, Object oldValue, Object newValue, Long changeType) throws ServiceContractAPIException
  {
    try
    {
      // Object-manager failures here are wrapped below, so a single failed record aborts the whole
      // comparison that asked for it.
      ServiceContractHistoryLineBean historyLine = (ServiceContractHistoryLineBean)OMWrapper.getObject(ServiceContractHistoryLineBean.class);
      historyLine.setFieldName(fieldName);
      if(oldValue != null)
        historyLine.setOldValue(oldValue.toString()); 
      else
        historyLine.setOldValue(null);
      if(newValue != null)
        historyLine.setNewValue(newValue.toString());
      else
        historyLine.setNewValue(null);
      historyLine.setChangeType(changeType);
      return historyLine;
    }
    catch(SelnoliaException e)
    {
      throw new ServiceContractAPIException(e);
    }
  }

  /**
   * Covers the credit-card and payment fields of each payment pair, plus email, PO number and
   * taxable flag from the header itself.
   */
  protected ArrayList getCreditCardChanges(OILHeaderBean oldOILHeader, OILHeaderBean newOILHeader) throws ServiceContractAPIException
  {
    Object oldValue = null;
    Object newValue = null;
    Long changeType = null;
    String fieldName = null;
    ServiceContractHistoryLineBean scHistory = null;
    ArrayList listOfChanges = new ArrayList();

    Iterator oldPaymentIter = oldOILHeader.getOILPaymentIterator();
    Iterator newPaymentIter = newOILHeader.getOILPaymentIterator();
    OILPaymentBean oldPaymentBean = null;
    OILPaymentBean newPaymentBean = null;
    // Payments are paired by position, and only while both sides still have one. A payment added
    // or removed at the end of either list therefore produces no history line.
    while ( oldPaymentIter.hasNext() && newPaymentIter.hasNext() )
    {
      oldPaymentBean = (OILPaymentBean)oldPaymentIter.next();
      newPaymentBean = (OILPaymentBean)newPaymentIter.next();

      oldValue = oldPaymentBean.getCreditCardHolderFirstName();
      newValue = newPaymentBean.getCreditCardHolderFirstName();
      changeType = compareObjects(oldValue, newValue);
      if(changeType != null)
      {
        fieldName = "Credit Card.First Name";
        scHistory = getHistoryLine(fieldName, oldValue, newValue, changeType);
        listOfChanges.add(scHistory);
      }

      oldValue = oldPaymentBean.getCreditCardHolderMiddleName();
      newValue = newPaymentBean.getCreditCardHolderMiddleName();
      changeType = compareObjects(oldValue, newValue);
      if(changeType != null)
      {
        fieldName = "Credit Card.Middle Name";
        scHistory = getHistoryLine(fieldName, oldValue, newValue, changeType);
  listOfChanges.add(scHistory);
      }

      oldValue = oldPaymentBean.getCreditCardHolderLastName();
      newValue = newPaymentBean.getCreditCardHolderLastName();
      changeType = compareObjects(oldValue, newValue);
      if(changeType != null)
      {
        fieldName = "Credit Card.Last Name";
        scHistory = getHistoryLine(fieldName, oldValue, newValue, changeType);
        listOfChanges.add(scHistory);
      }

      oldValue = oldPaymentBean.getCreditCardType();
      newValue = newPaymentBean.getCreditCardType();
      changeType = compareObjects(oldValue, newValue);
      if(changeType != null)
      {
        fieldName = "Credit Card.Type";
        // Credit card type is compared by code; the localized text is only attached once a change
        // is found.
        oldValue = buildStringForLocalizedValue(oldPaymentBean.getCreditCardTypeString(), oldPaymentBean.getCreditCardType());
        newValue = buildStringForLocalizedValue(newPaymentBean.getCreditCardTypeString(), newPaymentBean.getCreditCardType());
        scHistory = getHistoryLine(fieldName, oldValue, newValue, changeType);
        listOfChanges.add(scHistory);
      }

      // Both payment numbers must be Strings or null because of the casts below. Masking runs only
      // once a change is found, and only masked numbers reach history.
      oldValue = oldPaymentBean.getOrderPaymentNumber();
      newValue = newPaymentBean.getOrderPaymentNumber();
      changeType = compareObjects(oldValue, newValue);
      if(changeType != null)
      {
        fieldName = "Account Number";
        try
        {
          IPaymentHelper iPayHelper;
          iPayHelper = (IPaymentHelper)OMWrapper.getObject( IPaymentHelper.class );
          
          oldValue = iPayHelper.getMaskedCreditCardNumber((String)oldValue);
          newValue = iPayHelper.getMaskedCreditCardNumber((String)newValue);
          scHistory = getHistoryLine(fieldName, oldValue, newValue, changeType);
          listOfChanges.add(scHistory);
        }
        catch(SelnoliaException e)
        {
          throw new ServiceContractAPIException(e);
        }        
      }
      
      oldValue = oldPaymentBean.getPaymentExpirationDate();
      newValue = newPaymentBean.getPaymentExpirationDate();
      changeType = compareObjects(oldValue, newValue);
      if(changeType != null)
      {
        fieldName = "Credit Card.Expiration Date";
        scHistory = getHistoryLine(fieldName, oldValue, newValue, changeType);
        listOfChanges.add(scHistory);
      }
      
      oldValue = oldPaymentBean.getPaymentType();
      newValue = newPaymentBean.getPaymentType();
      changeType = compareObjects(oldValue, newValue);
      if(changeType != null)
      {
        fieldName = "Payment Type";
        // Payment type follows the same pattern: compared by code, recorded as localized text plus
        // code.
        oldValue = buildStringForLocalizedValue(oldPaymentBean.getPaymentTypeString(), oldPaymentBean.getPaymentType());
        newValue = buildStringForLocalizedValue(newPaymentBean.getPaymentTypeString(), newPaymentBean.getPaymentType());
        scHistory = getHistoryLine(fieldName, oldValue, newValue, changeType);
        listOfChanges.add(scHistory);
      }
      
      oldValue = oldPaymentBean.getPhoneNumber();
      newValue = newPaymentBean.getPhoneNumber();
      changeType = compareObjects(oldValue, newValue);
      if(changeType != null)
      {
        fieldName = "Billing Phone";
        scHistory = getHistoryLine(fieldName, oldValue, newValue, changeType);
        listOfChanges.add(scHistory);
      }
      
      // This check sits inside the payment loop, so the header email is compared once per payment
      // pair. With no pairs it is never compared, and with two pairs a single email change yields
      // two identical history lines.
      oldValue = oldOILHeader.getEmailAddress();
      newValue = newOILHeader.getEmailAddress();
      changeType = compareObjects(oldValue, newValue);
      if(changeType != null)
      {
        fieldName = "Email Address";
        scHistory = getHistoryLine(fieldName, oldValue, newValue, changeType);
        listOfChanges.add(scHistory);
      }
      
    }
        
    // PO number and taxable flag are outside the payment loop, so they are compared exactly once
    // per header, even when neither side has any payments.
    oldValue = oldOILHeader.getPONumber();
    newValue = newOILHeader.getPONumber();
    changeType = compareObjects(oldValue, newValue);
    if(changeType != null)
    {
      fieldName = "PO Number";
      scHistory = getHistoryLine(fieldName, oldValue, newValue, changeType);
      listOfChanges.add(scHistory);
    }

    oldValue = oldOILHeader.getTaxable();
    newValue = newOILHeader.getTaxable();
    changeType = compareObjects(oldValue, newValue);
    if(changeType != null)
    {
      fieldName = "Taxable";
      scHistory = getHistoryLine(fieldName, oldValue, newValue, changeType);
      listOfChanges.add(scHistory);
    }
    
    return listOfChanges;
  }
  
  /**
   * Compares four fixed header fields. The shipping method is matched by its code and recorded
   * with its localized name; ship-complete flag, delivery date and memo are recorded as their
   * toString text.
   */
  protected ArrayList getShipmentChanges(OILHeaderBean oldOILHeader, OILHeaderBean newOILHeader) throws ServiceContractAPIException
  {
    Object oldValue = null;
    Object newValue = null;
    Long changeType = null;
    String fieldName = null;
    ServiceContractHistoryLineBean scHistory = null;
    ArrayList listOfChanges = new ArrayList();

      oldValue = oldOILHeader.getShippingMethodCode();
      newValue = newOILHeader.getShippingMethodCode();
      changeType = compareObjects(oldValue, newValue);
      if(changeType != null)
      {
        fieldName = "Shipment Method";
        // The display text for each side comes from that side's own header, so old and new may be
        // in different wording if their stored localized strings differ.
        oldValue = buildStringForLocalizedValue(oldOILHeader.getShippingMethod(), oldOILHeader.getShippingMethodCode());
        newValue = buildStringForLocalizedValue(newOILHeader.getShippingMethod(), newOILHeader.getShippingMethodCode());
        scHistory = getHistoryLine(fieldName, oldValue, newValue, changeType);
        listOfChanges.add(scHistory);
      }
      
      oldValue = oldOILHeader.getShipComplete();
      newValue = newOILHeader.getShipComplete();
      changeType = compareObjects(oldValue, newValue);
      if(changeType != null)
      {
        fieldName = "Ship Complete";
        scHistory = getHistoryLine(fieldName, oldValue, newValue, changeType);
        listOfChanges.add(scHistory);
      }
      
      oldValue = oldOILHeader.getDeliveryDate();
      newValue = newOILHeader.getDeliveryDate();
      changeType = compareObjects(oldValue, newValue);
      if(changeType != null)
      {
        fieldName = "Delivery Date";
        scHistory = getHistoryLine(fieldName, oldValue, newValue, changeType);
        listOfChanges.add(scHistory);
      }
      
      oldValue = oldOILHeader.getMemo();
      newValue = newOILHeader.getMemo();
      changeType = compareObjects(oldValue, newValue);
      if(changeType != null)
      {
        fieldName = "Shipment Instructions";
        scHistory = getHistoryLine(fieldName, oldValue, newValue, changeType);
        listOfChanges.add(scHistory);
      }
      
    
    return listOfChanges;
  }
  
  /**
   * Both addresses must be non-null, since every getter is called on them directly. The prefix is
   * concatenated to each field name unchanged, so callers supply any separator themselves.
   */
  protected ArrayList getAddressChanges(OrderAddressBean oldAddress, OrderAddressBean newAddress, String addressPrefix) throws ServiceContractAPIException
  {
    Object oldValue = null;
    Object newValue = null;
    Long changeType = null;
    String fieldName = null;
    ServiceContractHistoryLineBean scHistory = null;
    ArrayList listOfChanges = new ArrayList();
      
      // Each block below compares one field by value and emits at most one history line, so an
      // address yields between zero and twelve lines.
      oldValue = oldAddress.getFirstName();
      newValue = newAddress.getFirstName();
      changeType = compareObjects(oldValue, newValue);
      if(changeType != null)
      {
        fieldName = addressPrefix+"Address.First Name"; //make this a resource bundle
        scHistory = getHistoryLine(fieldName, oldValue, newValue, changeType);
        listOfChanges.add(scHistory);
      }

      oldValue = oldAddress.getLastName();
      newValue = newAddress.getLastName();
      changeType = compareObjects(oldValue, newValue);
      if(changeType != null)
      {
        fieldName = addressPrefix+"Address.Last Name"; //make this a resource bundle
        scHistory = getHistoryLine(fieldName, oldValue, newValue, changeType);
        listOfChanges.add(scHistory);
      }

      oldValue = oldAddress.getAddress1();
      newValue = newAddress.getAddress1();
      changeType = compareObjects(oldValue, newValue);
      if(changeType != null)
      {
        fieldName = addressPrefix+"Address.Address1"; //make this a resource bundle
        scHistory = getHistoryLine(fieldName, oldValue, newValue, changeType);
        listOfChanges.add(scHistory);
      }

      oldValue = oldAddress.getAddress2();
      newValue = newAddress.getAddress2();
      changeType = compareObjects(oldValue, newValue);
      if(changeType != null)
      {
        fieldName = addressPrefix+"Address.Address2";
        scHistory = getHistoryLine(fieldName, oldValue, newValue, changeType);
        listOfChanges.add(scHistory);
      }
      
      oldValue = oldAddress.getAddress3();
      newValue = newAddress.getAddress3();
      changeType = compareObjects(oldValue, newValue);
      if(changeType != null)
      {
        fieldName = addressPrefix+"Address.Address3";
        scHistory = getHistoryLine(fieldName, oldValue, newValue, changeType);
        listOfChanges.add(scHistory);
      }

      oldValue = oldAddress.getCompanyName();
      newValue = newAddress.getCompanyName();
      changeType = compareObjects(oldValue, newValue);
      if(changeType != null)
      {
        fieldName = addressPrefix+"Address.Company Name";
        scHistory = getHistoryLine(fieldName, oldValue, newValue, changeType);
        listOfChanges.add(scHistory);
      }

      oldValue = oldAddress.getMailStop();
      newValue = newAddress.getMailStop();
      changeType = compareObjects(oldValue, newValue);
      if(changeType != null)
      {
        fieldName = addressPrefix+"Address.Mail Stop";
        scHistory = getHistoryLine(fieldName, oldValue, newValue, changeType);
        listOfChanges.add(scHistory);
      }

      oldValue = oldAddress.getCity();
      newValue = newAddress.getCity();
      changeType = compareObjects(oldValue, newValue);
      if(changeType != null)
      {
        fieldName = addressPrefix+"Address.City";
        scHistory = getHistoryLine(fieldName, oldValue, newValue, changeType);
        listOfChanges.add(scHistory);
      }

      oldValue = oldAddress.getPostalCode();
      newValue = newAddress.getPostalCode();
      changeType = compareObjects(oldValue, newValue);
      if(changeType != null)
      {
        fieldName = addressPrefix+"Address.Postal Code";
        scHistory = getHistoryLine(fieldName, oldValue, newValue, changeType);
        listOfChanges.add(scHistory);
      }

      oldValue = oldAddress.getCounty();
      newValue = newAddress.getCounty();
      changeType = compareObjects(oldValue, newValue);
      if(changeType != null)
      {
        fieldName = addressPrefix+"Address.County";
        scHistory = getHistoryLine(fieldName, oldValue, newValue, changeType);
        listOfChanges.add(scHistory);
      }

      // State and country are compared by code, so a change only in the display name is ignored.
      // When the code changes, both sides are recorded as localized name plus code.
      oldValue = oldAddress.getStateCode();
      newValue = newAddress.getStateCode();
      changeType = compareObjects(oldValue, newValue);
      if(changeType != null)
      {
        oldValue = buildStringForLocalizedValue(oldAddress.getState(), oldAddress.getStateCode());
        newValue = buildStringForLocalizedValue(newAddress.getState(), newAddress.getStateCode());
        fieldName = addressPrefix+"Address.State";
        scHistory = getHistoryLine(fieldName, oldValue, newValue, changeType);
        listOfChanges.add(scHistory);
      }
      
      oldValue = oldAddress.getCountryCode();
      newValue = newAddress.getCountryCode();
      changeType = compareObjects(oldValue, newValue);
      if(changeType != null)
      {
        oldValue = buildStringForLocalizedValue(oldAddress.getCountry(), oldAddress.getCountryCode());
        newValue = buildStringForLocalizedValue(newAddress.getCountry(), newAddress.getCountryCode());
        fieldName = addressPrefix+"Address.Country";
        scHistory = getHistoryLine(fieldName, oldValue, newValue, changeType);
        listOfChanges.add(scHistory);
      }
      
    
    return listOfChanges;
  }

  // maps BOM difference codes: 0 = added, 2 = changed, 1 = deleted
  protected Long getChangeTypeForBom(int bomDifferenceCode){
    if( bomDifferenceCode == 0 ){
      return IServiceContractComparator.ADD_TYPE;
    }else if( bomDifferenceCode == 2 ){
      return IServiceContractComparator.CHANGE_TYPE;
    }else if( bomDifferenceCode == 1 ){
      return IServiceContractComparator.DELETE_TYPE;
    }
    return null; // other difference codes are not mapped
  }
}
