package com.selnolia.apps.pricingMgr.pricingAdmin.bizAPI;

import com.selnolia.api.apps.appUtils.FormattingUtils;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.IImportExportHelper;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.IPriceListImportExport;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.PricingAdminException;
import com.selnolia.api.appservices.productService.IBizPriceList;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.api.xml.XMLUtils;
import com.selnolia.apps.pricingMgr.pmSelnolia.core.PricingMgrHelper;
import com.selnolia.bean.simple.AuxPriceLineBean;
import com.selnolia.bean.simple.AuxPriceLineDataBean;
import com.selnolia.bean.simple.IAccPriceLineOnlyList;
import com.selnolia.bean.simple.IRdPriceLineDataList;
import com.selnolia.bean.simple.IRdPriceLineOnlyList;
import com.selnolia.bean.simple.LightWeightPartnerBean;
import com.selnolia.bean.simple.PriceLineDataBean;
import com.selnolia.bean.simple.PriceLineDataListBean;
import com.selnolia.bean.simple.PriceLineOnlyBean;
import com.selnolia.bean.simple.PriceLineOnlyListBean;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ListIterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Converts price lines to and from the Prices fragment of the catalog import/export XML. Prices
 * carries effectivity attributes, and holds one Price with AuxiliaryPrice siblings and any number
 * of QuantityTier elements.
 */
public class ImportExportHelper implements IImportExportHelper
{
  //--------------------------------------------------------------------
  //                            S  T  A  R  T
  //
  // Define the object names that compose the XML to create these
  //--------------------------------------------------------------------
  public static final String PRICES_ELEMENT = "Prices";
  public static final String PRICE_ELEMENT = "Price";
  //--------------------------------------------------------------------
  //                            E  N  D
  //
  // Define the object names that compose the XML to create these
  //--------------------------------------------------------------------
 
  //--------------------------------------------------------------------
  //                            S  T  A  R  T
  //
  // Define the attributes that compose the XML to create these objects
  //--------------------------------------------------------------------
  public static final String AUX_PRICE_ELEMENT = "AuxiliaryPrice";
  /**
   * Element and attribute names are shared by the exporter and the importer, so renaming one side
   * breaks the round trip.
   */
  public static final String LIST_PRICE_ATTR = "ListPrice";
  public static final String PERCENT_DISCOUNT_ATTR = "PercentDiscount";
  public static final String ABSOLUTE_DISCOUNT_ATTR = "AbsoluteDiscount";
  
  public static final String QTY_TIER_ELEMENT = "QuantityTier";
  public static final String FROM_ATTR = "From";
  public static final String TO_ATTR = "To";
  
  public static final String START_DATE =  "StartDate";
  public static final String END_DATE =  "EndDate";
  public static final String SUPPLIER_ID = "SupplierID";
  public static final String SUPPLIER_CONTRACT = "SupplierContractID";
  public static final String STARTING_POINT = "StartingPoint";
  public static final String PRICELIST_NAME = "PriceListName";
  //--------------------------------------------------------------------
  //                            E  N  D
  //
  // Define the attributes that compose the XML to create these objects
  //--------------------------------------------------------------------
  
  public static final String COST_ATTR = "Cost";
  public static final String PRICE_TYPE_CODE = "PriceTypeCode";
  public static final String PRICE_TYPE_ELEMENT = "PriceType";
  
  
  /**
   * Date-only pattern (four-digit year, two-digit month, two-digit day), shared by formatTS and
   * parseTS. Export and import must keep using the same pattern to round-trip.
   */
  private static final DateFormat timestamp_format = new SimpleDateFormat( "yyyy-MM-dd" );


  private static final Logger LOG = LogManager.getLogger(ImportExportHelper.class);
    
    
  /**
   * priceLinesToCatalogXML
   * Create a catalog import/export XML formatted document fragment 
   * from the passed in PriceLineOnlyList
   * @param priceList - the pricelines to export
   * @param String indent - String containing TABs to indent a formatted document
   * @return String document fragment in catalog import/export format
   * @throws PricingAdminException -  thrown if there was a problem exporting the pricelines
   */
  public String priceLinesToCatalogXML(IRdPriceLineOnlyList priceList, String indent)
    throws PricingAdminException
  {
    try
    {
      PricingMgrHelper pHelper = new PricingMgrHelper();
      // The conversion needs the concrete PriceLineOnlyListBean, so other implementations of the
      // interface cannot be passed.
      IRdPriceLineDataList list = pHelper.convertPriceLineOnlyListToPriceLineDataList((PriceLineOnlyListBean)priceList);
      
      return priceLinesToCatalogXML(list, indent);
    }
    catch (ICCException e)
    {
      throw new PricingAdminException(e);
    }
    
  } // end priceLinesToCatalogXML()

  /**
   * priceLinesToCatalogXML
   * Create a catalog import/export XML formatted document fragment 
   * from the passed in PriceLineDataList
   * @param priceList - the pricelines to export
   * @param String indent - String containing TABs to indent a formatted document
   * @return String document fragment in catalog import/export format
   * @throws PricingAdminException - thrown if there was a problem exporting the pricelines
   */
  public String priceLinesToCatalogXML(IRdPriceLineDataList priceList, String indent)
    throws PricingAdminException
  {
    
    StringBuffer priceBuff = new StringBuffer();
    String startDate = null;
    String endDate = null;
    String supplierName = null;
    String supplierContract = null;
    String startingPoint = null;
   
    if (LOG.isDebugEnabled()) 
    {
      // The debug dump needs the concrete bean type and goes to standard output, not to the
      // logger.
      PriceLineDataListBean dataListBean = (PriceLineDataListBean)priceList;
      dataListBean.debugPrint( null, "About to export the following data: ", System.out );
    }
    
    
    // An empty list still produces a Prices element, with no attributes and no children.
    if (priceList.getCount() > 0)
    {
    
      ListIterator iterator = priceList.getIterator();
      // Only the first line supplies the Prices attributes, so every line in the list is expected
      // to share its dates and supplier; getPricesInCatalogXMLFormat groups lines that way before
      // calling here. Contract and starting point are not part of that grouping, so only the first
      // line's values are written.
      PriceLineDataBean priceBean = (PriceLineDataBean) iterator.next();
      
      try
      {
        if (priceBean != null && priceBean.getStartDate() != null)
        {
          startDate = formatTS(priceBean.getStartDate());
        }
    
        if (priceBean != null && priceBean.getEndDate() != null)
        {
          endDate = formatTS(priceBean.getEndDate());
        }
      }
      catch (ParseException pe)
      {
        pe.printStackTrace();
        throw new PricingAdminException("Error formatting effectivity dates");
      }
        
      if (priceBean != null && priceBean.getStartingPoint() != null)
      {
        startingPoint = priceBean.getStartingPoint();
      }
        
      if (priceBean != null && priceBean.getSupplierID() != null)
      {
        supplierName = getSupplierName(priceBean.getSupplierID());
      }
            
      if (priceBean != null && priceBean.getSupplierContract() != null)
      {
        supplierContract = priceBean.getSupplierContract();
      }
    
    }
        
    priceBuff.append(getIndent(indent) + "<" + PRICES_ELEMENT);
    if (startDate != null)
    {
      priceBuff.append(" " + START_DATE + "=\"" + startDate + "\"");
    }
  
    if (endDate != null)
    {
      priceBuff.append(" " + END_DATE + "=\"" + endDate + "\"");
    }

    if (startingPoint != null)
    {
      // Free-text values are escaped; dates and numbers are written as they are.
      priceBuff.append(" " + STARTING_POINT + "=\"" + escapeAttr(startingPoint) + "\"");
    }

    if (supplierName != null)
    {
      priceBuff.append(" " + SUPPLIER_ID + "=\"" + escapeAttr(supplierName) + "\"");
    }
    
    if (supplierContract != null)
    {
      priceBuff.append(" " + SUPPLIER_CONTRACT + "=\"" + escapeAttr(supplierContract) + "\"");
    }
    priceBuff.append(" " + ">\n");
    
    ListIterator li = priceList.getIterator();
    while (li != null && li.hasNext())
    {
      PriceLineDataBean priceBean = (PriceLineDataBean) li.next();
      // Rule type 0 is a primary price, written with its auxiliary prices; rule type 1 is a
      // quantity tier. Any other rule type is skipped, and every line must carry a rule type.
      if ( priceBean.getRuleType().longValue() == 0)
      {
        appendPrimaryPrice(priceBuff, priceBean, getNextIndent(indent));
        appendAuxiliaryPrices(priceBuff, priceBean, getNextIndent(indent));
      }
      else if ( priceBean.getRuleType().longValue() == 1)
      {
        appendTieredPrice(priceBuff, priceBean, getNextIndent(indent));
      }
    }
      
    priceBuff.append(getIndent(indent) + "</" + PRICES_ELEMENT + ">\n");
      
    return priceBuff.toString();
  } // end priceLinesToCatalogXML()
  
  
  /**
   * CatalogXMLToPriceLines
   * Given a parsed input document contain catalog import/export 
   * price information, create the PriceLineOnlyList from the 
   * document
   * @param pricesElem - the element containing all price nodes
   * @return PriceLineOnlyList - the resulting pricelines
   * @throws PricingAdminException - thrown if there was a problem importing the pricelines
   */
  public IAccPriceLineOnlyList CatalogXMLToPriceLines(Element pricesElem)
    throws PricingAdminException
  {
    return CatalogXMLToPriceLines(pricesElem, null);
  }


  /**     
   * CatalogXMLToPriceLines
   * Given a parsed input document contain catalog import/export 
   * price information, create the PriceLineOnlyList from the 
   * document
   * @param pricesElem - the element containing all price nodes
   * @param ArrayList - will contain any auxiliary prices
   * @return PriceLineOnlyList - the resulting pricelines
   * @throws PricingAdminException - thrown if there was a problem importing the pricelines
   */
  public IAccPriceLineOnlyList CatalogXMLToPriceLines(Element pricesElem, ArrayList auxPrices)
    throws PricingAdminException
  {
    
    PriceLineOnlyListBean newPriceList = null;
    
    try
    {
      newPriceList = new PriceLineOnlyListBean();
      
      int pricelineCounter = 0;
  
      if (pricesElem != null)
      {
        // Only one Price element is taken as the primary price point. Auxiliary prices are read
        // only when that element exists.
        Element primary = XMLUtils.getElementNamed(pricesElem, PRICE_ELEMENT);
        if (primary != null)
        {
          // must be the primary pricepoint
          PriceLineOnlyBean priceBean = new PriceLineOnlyBean();
          // Rule type 0 marks the primary price, matching the export switch.
          priceBean.setRuleType(new Long(0L));
          updatePricesFromPriceElement(primary, priceBean);
          
          // obtain any auxiliary prices for the primary price point
          
          NodeList nl = pricesElem.getElementsByTagName(AUX_PRICE_ELEMENT);
          
          for (int i = 0; i < nl.getLength(); i++)
          {
            Element auxPriceEl = (Element) nl.item(i);
            AuxPriceLineBean auxPriceBean = new AuxPriceLineBean();
            
            // DOM getAttribute returns an empty string for a missing attribute, so the length test
            // is what skips absent values. Malformed numbers throw NumberFormatException, which is
            // not wrapped in PricingAdminException.
            String s = auxPriceEl.getAttribute(PRICE_TYPE_CODE);
            if (s != null && s.length() != 0)
              auxPriceBean.setPTypeCode(new Long(s));
            s = auxPriceEl.getAttribute(LIST_PRICE_ATTR);
            if (s != null && s.length() != 0)
              auxPriceBean.setUnitListPrice(new BigDecimal(s));
            s = auxPriceEl.getAttribute(COST_ATTR);
            if (s != null && s.length() != 0)
              auxPriceBean.setCost(new BigDecimal(s));
            s = auxPriceEl.getAttribute(PERCENT_DISCOUNT_ATTR);
            if (s != null && s.length() != 0)
              auxPriceBean.setDiscount(new BigDecimal(s));
            s = auxPriceEl.getAttribute(ABSOLUTE_DISCOUNT_ATTR);
            if (s != null && s.length() != 0)
              auxPriceBean.setPriceDifference(new BigDecimal(s));
            
            // With a null list the auxiliary prices are parsed and then dropped.
            if (auxPrices != null)
              auxPrices.add(auxPriceBean);  
          }
          
          newPriceList.addPriceLineOnly(priceBean);
        }
        
        NodeList nl = pricesElem.getElementsByTagName(QTY_TIER_ELEMENT);
        for (int i = 0; i < nl.getLength(); i++)
        {
          Element qtyTier = (Element) nl.item(i);
          PriceLineOnlyBean priceBean = new PriceLineOnlyBean();
          // Rule type 1 marks a quantity tier. From goes to the first rule variable and To to the
          // second.
          priceBean.setRuleType(new Long(1L));
          
          String s = qtyTier.getAttribute(FROM_ATTR);
          if (s != null && s.length() != 0)
          {
            priceBean.setRuleVariable(new Long(s));
          }
          
          s = qtyTier.getAttribute(TO_ATTR);
          if (s != null && s.length() != 0)
          {
            // Leaving To unset gives an open-ended tier. The exporter omits To when the second
            // rule variable is null.
            priceBean.setSecondRuleVariable(new Long(s));
          }
          
          // Each QuantityTier must contain a Price element; updatePricesFromPriceElement reads
          // attributes from it without a null check.
          Element qtyPrice = XMLUtils.getElementNamed(qtyTier, PRICE_ELEMENT);
          updatePricesFromPriceElement(qtyPrice, priceBean);
          pricelineCounter++;
          
          newPriceList.addPriceLineOnly(priceBean);  
        }
      }    
    }
    catch (ICCException icce)
    {
      throw new PricingAdminException(icce);
    }
    
    return newPriceList;     
    
  } // end CatalogXMLToPriceLines()
  
  /**
   * getPricesInCatalogXMLFormat
   * Create a catalog import/export XML formatted document fragment 
   * from the existing prices for the passed in price list and sku
   * @param priceListKey - the key to the price list to export
   * @param sku - the part number (sku) to export
   * @param String indent - String containing TABs to indent a formatted document
   * @return String document fragment in catalog import/export format
   * @throws PricingAdminException - thrown if there was a problem exporting the pricelines
   */
  @Override
  public String getPricesInCatalogXMLFormat( Long priceListKey, String sku, String indent ) throws PricingAdminException
  {
    try
    {
      IPriceListImportExport apiImpExp = (IPriceListImportExport)OMWrapper.getObject(IPriceListImportExport.class);
      IRdPriceLineDataList priceList = apiImpExp.getPricesForPricelistAndSKU(priceListKey, sku);

      // create the different effectivity groupings based on supplier, startdate and enddate
      HashMap map = createEffectivityMap((PriceLineDataListBean)priceList);

      StringBuffer sb = new StringBuffer();
      
      // HashMap iteration order is unspecified, so the Prices fragments come out in no fixed
      // order.
      for ( Iterator it = map.values().iterator(); it.hasNext(); )
      {
        PriceLineDataListBean effectivePrices = (PriceLineDataListBean)it.next();
        String s = priceLinesToCatalogXML(effectivePrices, indent);
        sb.append(s);
      }
      return sb.toString();
    }
    catch (PricingAdminException pae)
    {
      // Rethrown as it is so the ICCException clause below does not wrap it again.
      throw pae;
    }
    catch (ICCException icce)
    {
      throw new PricingAdminException(icce);
    }
  } //end getPricesInCatalogXMLFormat

  /**
   * createEffectivityMap
   * create the different effectivity groupings based on supplier, startdate and enddate
   */
  private HashMap createEffectivityMap(PriceLineDataListBean priceLines) throws ICCException
   {
    HashMap effectivityMap = new HashMap();
  
    for(ListIterator iterator = priceLines.getIterator(); iterator.hasNext(); )
     {
      PriceLineDataBean priceLine = (PriceLineDataBean)iterator.next();
      //get the effectivity key
      String effectivity = getEffectivityKey(priceLine);
      PriceLineDataListBean effectivePrices;
      if ( effectivityMap.containsKey(effectivity))
         effectivePrices = (PriceLineDataListBean)effectivityMap.get(effectivity);
       else
       {
        effectivePrices = (PriceLineDataListBean)OMWrapper.getObject(PriceLineDataListBean.class);
        effectivityMap.put(effectivity, effectivePrices);
      }
      effectivePrices.addPriceLineData(priceLine);
    }
    return effectivityMap;
  } //end createEffectivityMap
   
   /**
    * getEffectivityKey
    * build the key with the price line's supplier, startdate and enddate
    */
  private String getEffectivityKey(PriceLineDataBean priceLine)
  {
     // The key is start, end and supplier ID joined with "|", and a null date adds an
     // empty string. For example, start "A", end "B" and supplier 42 give "A|B|42". Lines with equal
     // keys are written under one Prices element.
     String effectivity = getDateString(priceLine.getStartDate()) + "|" +
            getDateString(priceLine.getEndDate());
     if (priceLine.getSupplierID() != null)
       effectivity = effectivity + "|" + priceLine.getSupplierID().toString();
     return effectivity;
  } //end getEffectivityKey
  
  /**
   * getDateString
   * convert the passed in timestamp to the string format needed for the key
   */
  private String getDateString(Timestamp time)
  {
    String strDate = (time == null ? "" : FormattingUtils.formatDate(time));
    return strDate;
  } //end getDateString
  
  
  /**
   * updatePricesInCatalogXMLFormat
   * Update the existing prices for the passed in price list and sku
   * from a catalog import/export XML formatted document fragment
   * @param priceListKey - the key to the price list to update
   * @param sku - the part number (sku) being updated 
   * @param pricesElem - the element containing all price nodes
   * @throws PricingAdminException - thrown if there was a problem importing the pricelines
   */
  public void updatePricesInCatalogXMLFormat( Long priceListKey, String sku, Element pricesElem) throws PricingAdminException
  {
    try
    {
      
      ArrayList auxPrices = new ArrayList();
      
      // The price lines and auxiliary prices are parsed before the Prices attributes. Bad numbers
      // fail before bad dates are reported.
      IAccPriceLineOnlyList newPrices = CatalogXMLToPriceLines(pricesElem, auxPrices );
      
      Timestamp startDate = null;
      Timestamp endDate = null;
      Long plKey = priceListKey;
      Long supplierID = null;
      String supplierContract = null;
      String startingPoint = null;
      
      try
      {
        if (pricesElem != null)
        {
          String s = pricesElem.getAttribute(START_DATE);
          if (s != null && s.length() > 0)
          {
            startDate = parseTS(true, s);
          }
    
          s = pricesElem.getAttribute(END_DATE);
          if (s != null && s.length() > 0)
          {
            endDate = parseTS(false, s);
          }
    
          // See if a price list name was specified by the user. If so,
          // resolve it to the corresponding price list key.
    
          s = pricesElem.getAttribute(PRICELIST_NAME);
          if (s != null && s.length() > 0)
          {
            // A name that cannot be resolved falls back to the key passed in rather than failing
            // the import.
            plKey = getPriceListKeyFromName(s);
            if (plKey == null)
            {
              plKey = priceListKey;
            }
          }
    
          s = pricesElem.getAttribute(SUPPLIER_ID);
          if (s != null && s.length() > 0)
          {
            // An unknown supplier name leaves supplierID null, and the update then goes ahead
            // without a supplier.
            supplierID = getSupplierIDFromName(s);
          }
    
          s = pricesElem.getAttribute(SUPPLIER_CONTRACT);
          if (s != null && s.length() > 0)
          {
            supplierContract = s;
          }
    
          s = pricesElem.getAttribute(STARTING_POINT);
          if (s != null && s.length() > 0)
          {
            startingPoint = s;
          }
    
        }
      }
      catch (ParseException pe)
      {
        // Both unparseable start and end dates end up here, with the SKU in the message.
        throw new PricingAdminException("Invalid Effectivity Dates for " + sku);
      }
  
      IPriceListImportExport apiImpExp = (IPriceListImportExport)OMWrapper.getObject(IPriceListImportExport.class);
      
      apiImpExp.updatePrices(plKey,
                             sku,
                             startDate,
                             endDate,
                             supplierID,
                             supplierContract,
                             startingPoint,
                             newPrices,
                             auxPrices);
    }
    catch (PricingAdminException pae)
    {
      throw pae;
    }
    catch (ICCException icce)
    {
      throw new PricingAdminException(icce);
    }
    
  } // end updatePricesInCatalogXMLFormat()
  

  /**
   * appendPrimaryPrice
   * append the primary price information for the passed in pricebean
   * @param priceBuff - appended to the buffer
   * @param priceBean - the pricelines
   * @param String indent - String containing TABs to indent a formatted document
   */
  private void appendPrimaryPrice(StringBuffer priceBuff, PriceLineDataBean priceBean, String indent)
  {
    priceBuff.append(getIndent(indent) + "<" + PRICE_ELEMENT + " ");
  
    // The unit list price must be non-null on every primary price. Cost and both discounts are
    // optional and are omitted when null.
    priceBuff.append(LIST_PRICE_ATTR + "=\"" + priceBean.getUnitListPrice().toString() + "\"");

    if (priceBean.getCost() != null)
      priceBuff.append(" " + COST_ATTR + "=\"" + priceBean.getCost().toString() + "\"");
    
    if (priceBean.getDiscount() != null)
      priceBuff.append(" " + PERCENT_DISCOUNT_ATTR + "=\"" + priceBean.getDiscount().toString() + "\"");
    
    if (priceBean.getPriceDifference() != null)
      priceBuff.append(" " + ABSOLUTE_DISCOUNT_ATTR + "=\"" + priceBean.getPriceDifference().toString() + "\"");
        
    priceBuff.append(" />\n");
    
  } // end appendPrimaryPrice()

  /**
   * appendAuxiliaryPrices
   * append the auxiliary price information for the passed in pricebean
   * @param priceBuff - appended to the buffer
   * @param priceBean - the pricelines
   * @param String indent - String containing TABs to indent a formatted document
   */
  private void appendAuxiliaryPrices(StringBuffer priceBuff, PriceLineDataBean priceBean, String indent)
  {
    ListIterator auxPricesIter = priceBean.getAuxPriceLineDataIterator();
    while (auxPricesIter.hasNext())
    {
      AuxPriceLineDataBean auxPriceBean = (AuxPriceLineDataBean) auxPricesIter.next();
      appendAuxiliaryPrice(priceBuff, auxPriceBean, indent);
    }
  } // end appendAuxiliaryPrices()

  /**
   * appendAuxiliaryPrice
   * append the information for a single auxiliary price
   * @param priceBuff - appended to the buffer
   * @param priceBean - the auxiliary price line
   * @param String indent - String containing TABs to indent a formatted document
   */
  private void appendAuxiliaryPrice(StringBuffer priceBuff, AuxPriceLineDataBean priceBean, String indent)
  {
    priceBuff.append(getIndent(indent) + "<" + AUX_PRICE_ELEMENT + " ");
  
    // Auxiliary prices require both a list price and a price type code; the other attributes are
    // optional.
    priceBuff.append(LIST_PRICE_ATTR + "=\"" + priceBean.getUnitListPrice().toString() + "\"");

    if (priceBean.getCost() != null)
      priceBuff.append(" " + COST_ATTR + "=\"" + priceBean.getCost().toString() + "\"");
    
    if (priceBean.getDiscount() != null)
      priceBuff.append(" " + PERCENT_DISCOUNT_ATTR + "=\"" + priceBean.getDiscount().toString() + "\"");
    
    if (priceBean.getPriceDifference() != null)
      priceBuff.append(" " + ABSOLUTE_DISCOUNT_ATTR + "=\"" + priceBean.getPriceDifference().toString() + "\"");
    
    priceBuff.append(" " + PRICE_TYPE_CODE + "=\"" + priceBean.getPTypeCode().toString() + "\"");    
        
    priceBuff.append(" />\n");
    
  } // end appendAuxiliaryPrice()

  
  private void appendTieredPrice(StringBuffer priceBuff, PriceLineDataBean priceBean, String indent)
  {
    // A tier wraps its own Price element, one indent level deeper, which CatalogXMLToPriceLines
    // reads back per tier.
    priceBuff.append(getIndent(indent) + "<" + QTY_TIER_ELEMENT + " ");
  
    priceBuff.append(FROM_ATTR + "=\"" + priceBean.getRuleVariable() + "\"");

    if (priceBean.getSecondRuleVariable() != null)
      priceBuff.append(" " + TO_ATTR + "=\"" + priceBean.getSecondRuleVariable().toString() + "\"");

    priceBuff.append(" >\n");
    
    appendPrimaryPrice(priceBuff, priceBean, getNextIndent(indent));
    
    priceBuff.append(getIndent(indent) + "</" + QTY_TIER_ELEMENT + ">\n");
    
  } // end appendTieredPrice()



  
  
  private String getIndent(String indent)
  {
    //get the current indentation level of tabs
    return indent == null ? "" : indent;
  } // end getIndent()
    
  /**
   * A null indent stays empty at every level, which yields unindented output.
   */
  private String getNextIndent(String indent)
  {
    //get the next indentation level of tabs
    return indent == null ? "" : indent + "\t";
  } // end getNextIndent()

  /**
   * Ampersand must be replaced first, otherwise the entities produced by the later replacements
   * would be escaped again. For example, a<"b becomes a&lt;&quot;b.
   */
  private String escapeAttr(String value)
  {
    // escape characters that would break a double-quoted XML attribute
    return value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
  } // end escapeAttr()

  private void updatePricesFromPriceElement(Element price, PriceLineOnlyBean priceBean)
    throws ICCException
  {
    String s = price.getAttribute(LIST_PRICE_ATTR);
    if (s != null && s.length() != 0)
      priceBean.setUnitListPrice(new BigDecimal(s));
    
    s = price.getAttribute(COST_ATTR);
    if (s != null && s.length() != 0)
      priceBean.setCost(new BigDecimal(s));
    
    s = price.getAttribute(PERCENT_DISCOUNT_ATTR);
    if (s != null && s.length() != 0)
      priceBean.setDiscount(new BigDecimal(s));
    
    s = price.getAttribute(ABSOLUTE_DISCOUNT_ATTR);
    if (s != null && s.length() != 0)
      priceBean.setPriceDifference(new BigDecimal(s));
    
    
  } // end updatePricesFromPriceElement()


  /**
   * formatTS
   * Formats a timestamp into the string format needed for the import/export
   * @param aTs - the aTimestamp passed in
   * @return String - the formatted date
   * @throws ParseException - thrown if there was a problem formatting the timestamp into the string
   */
  public static String formatTS(Timestamp aTs) throws ParseException
  {
    if (aTs == null)
    {
      return null;
    }
    // Null gives null so callers can omit the attribute.
    synchronized (timestamp_format)
    {
      return timestamp_format.format(aTs);
    }
  } //end formatTS

  /**
   * parseTS
   * Parses the string timestamp for processing
   * @param bIsStart - flag to determine if this is the start or end date
   * @param aStr - string representation of the timestamp
   * @throws ParseException - thrown if there was a problem parsing the timestamp string
   */
  public static Timestamp parseTS( boolean bIsStart, String aStr ) throws ParseException
  {
    // Null gives null, but an empty string is not accepted here. Callers check the length first,
    // and parse throws ParseException on text that does not match the pattern.
    if ( aStr == null ) { return null; }

    Date d;
    synchronized (timestamp_format)
    {
      d = timestamp_format.parse( aStr );
    }
    Calendar c = Calendar.getInstance();
    c.setTime( d );
    if ( bIsStart ) 
    { 
      c.set( Calendar.HOUR, 0 ); 
      c.set( Calendar.MINUTE, 0 ); 
      c.set( Calendar.SECOND, 0 ); 
    }
    else
    {
      // End dates are moved to 23:59:59 on their day so that a range ending on that day covers
      // times later in it. Start dates stay at midnight, with seconds zero. Milliseconds stay at
      // zero from the parse.
      c.set( Calendar.HOUR, 23 );
      c.set( Calendar.MINUTE, 59 );
      c.set( Calendar.SECOND, 59 );
    };
    d = c.getTime();
    return new Timestamp( d.getTime() );
  } //end parseTS
 

  /**
   * getSupplierName
   * Returns the supplier name based on the passed in supplier id
   * @param id - the supplier id
   * @return String - the supplier's name
   * @throws PricingAdminException - thrown if there was a problem obtaining the supplier name
   */
  private String getSupplierName(Long id)
    throws PricingAdminException
  {
    String supplierName = null;

    if ( id != null )
    {
      try
      {
        // Get the supplier name from the supplier id.
        DataContext dc = new DataContext();
        // The access check is turned off so the supplier name can be read regardless of the
        // caller's data access.
        dc.disableAccessCheck();
        LightWeightPartnerBean partner = (LightWeightPartnerBean) OMWrapper.getObject( LightWeightPartnerBean.class);
        if ( partner != null )
        {
          partner.setPartnerKey( id );
          partner.restore( dc, null );
        }
        if ( partner != null )
        {
          supplierName = partner.getPartnerName();
        }
      }
      catch (ObjMgrException e)
      {
        throw new PricingAdminException("Error obtaining LightWeightPartnerBean from ObjectMgr");
      }
      catch (ICCException e)
      {
        throw new PricingAdminException("Error retrieving supplier name for supplier key=" + id.toString());
      }
    }
    return supplierName;
  } // end getSupplierName()


  /**
   * getSupplierIDFromName()
   * Return the supplierID for a given supplierName.
   */
  private Long getSupplierIDFromName(String name)
  throws PricingAdminException
  {
    Long supplierID = null;
    try
    {
      LightWeightPartnerBean partner = ( LightWeightPartnerBean )OMWrapper.getObject(LightWeightPartnerBean.class);
      IDsQuery q = QueryHelper.newWhereClause( "PartnerName", DsQueryOperators.EQUALS, name );
      partner.restore( new DataContext(), q );
      supplierID = partner.getPartnerKey();
    }
    catch ( DataServicesException dse )
    {
      // Leave supplierID null.
    }
    catch ( ObjMgrException ome )
    {
      throw new PricingAdminException(ome);
    }
    return supplierID;
  } //end getSupplierIDFromName


  /**
   * getPriceListKeyFromName()
   * Return the priceListKey for the given priceListName.
   */
  private Long getPriceListKeyFromName(String priceListName)
    throws PricingAdminException
  {
    Long plKey = null;

    try
    {
      IBizPriceList bean = 
          (IBizPriceList) OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizPriceList");
      IDsQuery q = QueryHelper.newWhereClause( "Name", DsQueryOperators.EQUALS, priceListName );
      bean.restore( new DataContext(), q );
      
      plKey = bean.getPriceListKey();
    }
    catch ( DataServicesException dse )
    {
      // Leave plKey null.
    }
    catch ( ObjMgrException ome )
    {
      throw new PricingAdminException(ome);
    }
    return plKey;
  } // end getPriceListKeyFromName

}
