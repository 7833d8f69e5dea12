package com.selnolia.apps.configurator.offline;

import com.selnolia.api.apps.pricingMgr.PricingSource;
import com.selnolia.api.apps.pricingMgr.PricingSourceFactory;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.dcm.core.SelnoliaAppEnv;
import com.selnolia.dcm.core.InitStrategy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletConfig;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class is responsible for loading the metadata for the configuration models,
 * and the various pricing sources
 */
public class OfflineConfigInitStrategy implements InitStrategy {
    private final static Logger log = LogManager.getLogger(OfflineConfigInitStrategy.class);

  /**
   * Implementation of InitStrategy interface
   * Loads the model meta data, the partner and currency tables and pricing sources (in XML pricing mode),
   * the saved configurations and the BOM stylesheet into application variables
   */
  public void init(ServletConfig config) throws Exception {
      // new Boolean yields true only when the text equals "true", ignoring case. Any other value,
      // or the "false" default, leaves XML pricing mode off.
      String temp = LegacyPreferences.getString("configurator.offline.useXmlPricing", "false");
      Boolean offlineXmlMode =new Boolean(temp);
      
      log.info("Starting Mobile Configurator.......");
      // Model metadata is loaded first and in both modes. The partner, currency and pricing-source
      // variables are set only in XML pricing mode, so readers of those variables must allow for
      // them being absent.
      loadModelMetaData();
      if (offlineXmlMode) {
           setPartnerAndCurrencyTable();
           loadConfigPricingSource();
      }
      loadSavedConfigurations();
      setBOMStyleSheet();
      
      log.info("Ready for Configurations !!!");
  }

  /**
   * Loads the configurator pricing source and stores it together with its
   * customer/currency table and currency/symbol table
   */
  private void loadConfigPricingSource() {
    try {
      log.debug(" Loading Pricing Source Files ...");
      // The result is cast to ConfigPricingSource. If the factory returns another type, the cast
      // fails before anything is stored, and the catch below logs it.
      PricingSource configPricingSource =
        (ConfigPricingSource) PricingSourceFactory.getInstance(2);
      // The source is stored before its two tables. If a getter below throws, the source stays set
      // while one or both tables are missing.
      SelnoliaAppEnv.setAppVariable("offline.pricingsource", configPricingSource);
      Map custVsCurrTable =
        ((ConfigPricingSource) configPricingSource).getCustVsCurrTable();
      SelnoliaAppEnv.setAppVariable("offline.pricingsource.custcurrtable", custVsCurrTable);
      SelnoliaAppEnv.setAppVariable("offline.pricingsource.currsymboltable", 
          ((ConfigPricingSource) configPricingSource).getAllCurrVsSymbolTable());
      log.debug(" Loading Pricing Source Files ...Done!!!");
    }catch(Exception e) {
      log.error(" Error loading Pricing sources "+ e.toString());
    }
  }
  
  /**
   * Read all the saved configurations and make a list of their headers
   * some sort of metadata information
   */
  private void loadSavedConfigurations() {
    log.debug("Loading Saved Configurations ...");
    ConfigReader modelReader = new ConfigLocalReader();

    Collection configurationsHeaders = modelReader.getAllConfigurations();

    if (configurationsHeaders == null)
      {
      System.out.println(" configurationsHeaders is NULL ?????");
      log.debug("ConfigurationHeaders is NULL");
      configurationsHeaders = new ArrayList();
      }
      
    ArrayList temp = new ArrayList(configurationsHeaders);
    // The application variable gets its own ArrayList copy, so later changes to the reader's
    // collection do not reach it.
    SelnoliaAppEnv.setAppVariable("offline.configurationsheaderlist", new ArrayList(configurationsHeaders));
    log.debug("Loading Saved Configurations ...Done!!!");
  }

  /**
   * ModelParser is a parser to parse all the models defined in the base directory.
   * So we simply create an instance and call parseModels() to parse the models.  Then we extract the model
   * meta datas to initialize some datastructure in the application
   */
  private void loadModelMetaData() {
    log.debug("Loading Models ...");
    OfflineModelParser modelParser = new OfflineModelParser();
    modelParser.parseModels();
    // The set is stored as is, not copied. It stays ordered by OfflineNameComparator and is shared
    // with the parser instance.
    Set metaDataList = modelParser.getModelHeaderMDSet();
    SelnoliaAppEnv.setAppVariable("offline.modelmetadatatable", metaDataList);
    log.debug("Loading Models ...Done!!!");
  }

  /**
   * Rather than read from the DB, we read the configuration file that will
   * contain the various tables needed for pricing (e.g Distributor)
   */
  private void setPartnerAndCurrencyTable() {
    // run() only logs load and parse errors. If the file cannot be read, the set is empty and all
    // four tables below are stored empty.
    OfflinePSConfigLoader psConfig = new OfflinePSConfigLoader();
    psConfig.run();
    setTableMaps(psConfig.getPricingSourceConfigurations());
  }

  /**
   * Once the configuration for PS is loaded, we have now all the currencyCodes,
   * partnerTypes and Codes we parsed from the XML file.
   * Now we have to create maps so that we can easily access these relations
   */
  private void setTableMaps(Set psConfigObjects) {
    // The s2c partner table maps partner type to partner code, and c2s maps the reverse. When two
    // objects share a key, the later one in HashSet iteration order wins, and that order is not
    // fixed. The currency lists of all objects are merged into one pair of tables.
    Map partnerTable = new HashMap();
    Map partnerTable1 = new HashMap();
    Map currencyTable = new HashMap();
    Map currencyTable1 = new HashMap();
    
    Iterator partnerTypeIterator = psConfigObjects.iterator();
    while (partnerTypeIterator.hasNext()) {
      OfflinePSConfigObject psConfigObject = (OfflinePSConfigObject)partnerTypeIterator.next();
      partnerTable.put(psConfigObject.getPartnerType(), psConfigObject.getPartnerCode());
      partnerTable1.put(psConfigObject.getPartnerCode(), psConfigObject.getPartnerType());
      currencyTable.putAll(psConfigObject.getRevCurrencyList());
      currencyTable1.putAll(psConfigObject.getCurrencyList());
    }
    SelnoliaAppEnv.setAppVariable("offline.partnertable.s2c", partnerTable);
    SelnoliaAppEnv.setAppVariable("offline.partnertable.c2s", partnerTable1);
    SelnoliaAppEnv.setAppVariable("offline.currencytable.s2c", currencyTable);
    SelnoliaAppEnv.setAppVariable("offline.currencytable.c2s", currencyTable1);
  }
  
  /**
   * A simple xsltransformation for the BOM.
   * The BOM is a disconnected data structure, so it is very easy to transform the body of a HTML document
   * into only the BOM data and nothing else.  So the logic is: Look for the body tag, and then only that.
   * Finally, copy everything belonging to the BOM
   */
  private void setBOMStyleSheet() {
    // The body template copies only its ConfiguratorBOM children. The text() template outputs
    // nothing, so stray text outside the body is dropped. The stylesheet is stored as a string,
    // not compiled.
    StringBuffer temp = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    temp.append("<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" >");
    temp.append("<xsl:template match=\"//body\">");
    temp.append("<xsl:copy-of select=\"./ConfiguratorBOM\"/>");
    temp.append("</xsl:template>").append("<xsl:template match=\"//text()\">").append("     </xsl:template>");
    temp.append("</xsl:stylesheet>");
    SelnoliaAppEnv.setAppVariable("offline.bomstylesheet", temp.toString());
  }
  
}
