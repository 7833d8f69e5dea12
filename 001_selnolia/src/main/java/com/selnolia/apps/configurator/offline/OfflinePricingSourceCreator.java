package com.selnolia.apps.configurator.offline;

import com.selnolia.api.apps.appUtils.util.AppsLookupHelper;
import com.selnolia.api.apps.pricingMgr.PriceCheckAPI;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.xml.XMLUtils;
import com.selnolia.dcm.core.SelnoliaContext;
import com.selnolia.dcm.cron.SystemCron;
import com.selnolia.dcm.hosting.StorefrontContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DecimalFormatSymbols;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Cron job that writes an XML pricing source file for each configured partner type.
 */
public class OfflinePricingSourceCreator extends SystemCron{
    
    private final static Logger log = LogManager.getLogger(OfflinePricingSourceCreator.class);

  private Set skuList = null;
  /**
   * Filled once by createPricingLineItems and never cleared. The same items are priced for every
   * partner type and every currency.
   */
  private Set pricingLineItemList = new HashSet();
    
  
  /**
   * This method is invoked by the CRON Job.
   * The default storefront is set as the current storefront so that the pricing API has a context.
   */
  public boolean service() {
    // A storefront failure is only printed. The job continues, and the pricing calls may then
    // fail, which gives empty lineItems elements.
    try{
      String partnerName =  StorefrontContext.getStorefrontContext().getDefaultStorefront().getPartner().getPartnerName();
      StorefrontContext.getStorefrontContext().setCurrentStorefrontAndFacade(partnerName);
    } catch(Exception e)
       {
         e.printStackTrace();
       }
    // Run the ModelSKUExtractor to gather all SKUs from the Models Directory
    extractSKUList();

    // Create PriceCheck LineItems and set their quantity to 1.
    createPricingLineItems();

    // Do for each partnerType Code and Currency from the pricing source configuration
    generateOfflinePricingSources(getPartnerTypeValueObjectList());
    // Success is always reported, because errors for single files are only logged.
    setExecutionOutcome("CRON_EXEC_STATUS_SUCCESS");
    return true;
  }
  
  /**
   * This method is used to extract the SKUList from the modelDirectory using the ModelSKUExtractor.
   */
  private void extractSKUList() {
    ModelSKUExtractor extractor = new ModelSKUExtractor();
    extractor.run();
    skuList = extractor.getSKUList();
  }
  
  /**
   * Instead of a database table, the configuration is saved in a configuration files
   * thus we have to implement the PS Configuration Loader.
   * Remember the configuration loader contains all the PartnerType Code PartnerType Description
   * and the currencies
   */
  private Set getPartnerTypeValueObjectList() {
    OfflinePSConfigLoader psConfig = new OfflinePSConfigLoader();
    psConfig.run();
    return psConfig.getPricingSourceConfigurations();
  }

  /**
   * Generates a pricing source for each partner type object.
   */
  private void generateOfflinePricingSources(Set psConfigObjects) {
    Iterator partnerTypeIterator = psConfigObjects.iterator();
    while(partnerTypeIterator.hasNext()) {
      OfflinePSConfigObject psConfigObject = (OfflinePSConfigObject)partnerTypeIterator.next();
      generatePricingSource(psConfigObject);
    }
  }
  
  /**
   * We can parse the OfflinePSConfigObject
   * because it contains all the necessary partner data to proceed invoking the pricing api
   */
  private void generatePricingSource(OfflinePSConfigObject psConfigObject) {
    String partnerTypeCode = psConfigObject.getPartnerCode();
    // Keys of the currency list are the currency codes passed to the pricing API. Their mapped
    // values are written as the currency attribute.
    Iterator currencyIterator = psConfigObject.getCurrencyList().keySet().iterator();
    
    Writer psWriter = null;
    try {
      // One file per partner type, named valueString() plus ".xml". If getPricingURI returns null,
      // the file is resolved against the working directory.
      File f = new File(getPricingURI(), psConfigObject.valueString()+".xml");
      log.debug(" Creating Pricing Source for "+ psConfigObject.getPartnerType()+" File = "+psConfigObject.valueString());
      // UTF-8 matches the encoding declared by writePI.
      psWriter = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
      
      writePI(psWriter);
      writeHeader(psWriter, psConfigObject);
      psWriter.write("<body>");
      psWriter.write(System.getProperty("line.separator","\n"));
      // Writes one lineItems element per currency code inside body.
      while (currencyIterator.hasNext()) {
        String nextCurrency = (String)currencyIterator.next();
        log.debug("Extracting pricing details for partnerTypeCode = "+partnerTypeCode+" | currencycode ="+nextCurrency);
        Vector temp = invokePricingAPI(partnerTypeCode, nextCurrency, pricingLineItemList);
        serializePricingLineItems(psWriter, nextCurrency, psConfigObject, temp);
      }
      psWriter.write("</body>");
      psWriter.write(System.getProperty("line.separator", "\n"));
      psWriter.write("</pricingSource>");
      psWriter.write(System.getProperty("line.separator", "\n"));
  
      psWriter.flush();
      psWriter.close();
    } catch(IOException psEx) {
      // Only IOException is caught here. Pricing failures are already turned into null by
      // invokePricingAPI.
      log.error(" Error Writing Pricing Source for "+psConfigObject.valueString());
    } finally {
      if (psWriter != null) {
        try {
          psWriter.close();
        } catch(IOException closeEx) {
          log.error(" Error closing Pricing Source for "+psConfigObject.valueString());
        }
      }
    }
  }

  
  /**
   * THis method will query the pricing API and return all lineItems.
   * @param partnerTypeCode
   * @param currency
   * @return the priced line items, or null if the pricing API failed
   */
  private Vector invokePricingAPI(String partnerTypeCode, String currency, Set pricingLineItemList) {
    Vector returnedLIList = null;
    try {
    // Both codes must parse as long. A NumberFormatException or any pricing error is printed and
    // null is returned, which produces an empty lineItems element.
    returnedLIList = PriceCheckAPI.Check(new Vector(pricingLineItemList), null, new Long(31), new Long(1), new Long(partnerTypeCode), new Long(currency)); 
    }catch(Exception e) {
      e.printStackTrace();
    }
    return returnedLIList;
  }
  
  private void serializePricingLineItems(Writer psWriter, String nextCurrency, 
  OfflinePSConfigObject psConfigObject, Vector pricingLineItems) throws IOException {
    // For example, a code key "5" mapped to "EUR" with symbol "€" gives <lineItems currency="EUR"
    // symbol="€" >.
    String currency = (String)psConfigObject.getCurrencyList().get(nextCurrency) ;
    String currencySymbol = getCurrencySymbol(nextCurrency);
    StringBuffer temp = new StringBuffer("    <lineItems currency=\""+currency+"\" symbol=\""+currencySymbol+"\" >");
    temp.append(System.getProperty("line.separator","\n"));
    // A null result from the pricing API still writes an opening and closing lineItems pair, with
    // no lineItem inside.
    if (pricingLineItems != null) {
      Enumeration e = pricingLineItems.elements();
      while(e.hasMoreElements()) {
        com.selnolia.api.apps.pricingMgr.PricingLineItem next =(com.selnolia.api.apps.pricingMgr.PricingLineItem)e.nextElement();
        temp.append("        <lineItem sku=\"").append(XMLUtils.escapeXML(next.getSKU(), true)).append("\" price=\"").append(next.getListPrice()).append("\" />") ;
        temp.append(System.getProperty("line.separator","\n"));
      }
    }
    temp.append("    </lineItems>").append(System.getProperty("line.separator","\n"));
    psWriter.write(temp.toString());
    psWriter.flush();
  }
  /**
   * Looks up the currency symbol for a currency code, falling back to the default locale's symbol
   * @param currency
   * @return the currency symbol
   */
  private String getCurrencySymbol(String currency) {
    String currencySymbol = null;
    try {
       // The code must parse as an int. On any failure the default locale's currency symbol is
       // used instead.
       currencySymbol = AppsLookupHelper.getCurrencySymbol(Integer.parseInt(currency));
       
    }catch(Exception e) {
      e.printStackTrace();
      DecimalFormatSymbols dfs = new DecimalFormatSymbols();
      currencySymbol = dfs.getCurrencySymbol();
    }
    log.debug("OFFLINE_CONFIGURATOR"+currency+" symbol = "+currencySymbol);
    return currencySymbol;
  }
  
  /**
   * Also opens the root pricingSource element, which generatePricingSource closes after body.
   */
  private void writePI(Writer psWriter) throws IOException {
    StringBuffer temp = 
      new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
      .append(System.getProperty("line.separator","\n"));
      temp.append("<pricingSource>").append(System.getProperty("line.separator","\n"));
      psWriter.write(temp.toString());
      psWriter.flush();
  }
  
  private void writeHeader(Writer psWriter, OfflinePSConfigObject psConfigObject) throws IOException {
    StringBuffer temp = new StringBuffer();
    temp.append("<header>").append(System.getProperty("line.separator","\n"));
    temp.append("<version>Debs 6.0</version>").append(System.getProperty("line.separator","\n"));
    temp.append("<description>").append(XMLUtils.escapeXML(psConfigObject.valueString())).append("</description>")
                                    .append(System.getProperty("line.separator","\n"));

    temp.append("<customerType>").append(XMLUtils.escapeXML(psConfigObject.getPartnerType())).append("</customerType>")
                                    .append(System.getProperty("line.separator","\n"));
    temp.append("</header>").append(System.getProperty("line.separator","\n"));
    psWriter.write(temp.toString());
    psWriter.flush();
  }
  
  private void closePS(Writer psWriter) throws IOException {
    
  }
  
  /**
   * Returns the locale directory where the pricing sources are written.
   */
  private File getPricingURI() {
    SelnoliaContext context = SelnoliaContext.getContext();
    File temp = null;
    if (context != null) {
      String localeString = SelnoliaI18N.getSelnoliaLocaleString();
      if (localeString == null || localeString.length() == 0) {
        localeString = "en_US";
      }
      // As in OfflineModelParser, an empty locale falls back to en_US.
      temp = new File(context.getRealPath("/WEB-INF/data/config/offline/pricingsources")
      , localeString);
      temp.mkdirs();
    }
    if (null == temp)
      log.error(" ERROR: Pricing Source Location not found .....");
    return temp;
  }
  
  /**
   * Transform all extracted SKUs into Pricing Line Items with quantity 1
   */
  private void createPricingLineItems() {
    Iterator skuIterator = skuList.iterator(); //Set
    while (skuIterator.hasNext()) {
      String nextSKU = (String)skuIterator.next();
      com.selnolia.api.apps.pricingMgr.PricingLineItem nextPLI = 
                                new com.selnolia.api.apps.pricingMgr.PricingLineItem();
      nextPLI.setSKU(nextSKU);
      // Every SKU is priced at quantity 1, so the written price is the list price of a single
      // unit.
      nextPLI.setQuantity(1L);
      pricingLineItemList.add(nextPLI);
    }
  }
}
