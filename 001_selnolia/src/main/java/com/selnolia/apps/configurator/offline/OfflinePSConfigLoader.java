/*
 * Locates the offline pricing source configuration XML, parses it with the Xerces SAX parser using
 * a PSConfigReader as both content and error handler, and keeps the set that reader collects.
 * run() must be called before getPricingSourceConfigurations(), or the caller gets the empty
 * initial set. Parse and I/O failures are logged, not thrown.
 */
package com.selnolia.apps.configurator.offline;

import com.selnolia.apps.configurator.util.ConfigUtils;
import com.selnolia.dcm.core.SelnoliaContext;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.HashSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class OfflinePSConfigLoader {
  
  private final static Logger log = LogManager.getLogger(OfflinePSConfigLoader.class);
  
  /**
   * Replaced by run() with the parser's set once a PSConfigReader exists; until then it stays this
   * empty set.
   */
  private Set psConfigurations = new HashSet();
  
  public OfflinePSConfigLoader() {}

  public Set getPricingSourceConfigurations() {
    return psConfigurations;
  }
  /**
   * Get the location of the pricing source configurations file.
   * This file contains all the Partner Types that will be read from the currency table
   * @return file object
   */
  private File getPSConfigFile() {
    // The file name comes from the offline.pricingsourcedetails property, falling back to
    // OfflineConfigPricingSourceDetails.xml, and is resolved under
    // /WEB-INF/properties/offlineConfig. Without a context, null is returned.
    SelnoliaContext context = SelnoliaContext.getContext();
    String psConfigFile = ConfigUtils.getProperty("offline.pricingsourcedetails", "OfflineConfigPricingSourceDetails.xml");
    File temp = null;
    if (context != null) {
      String path = context.getRealPath("/WEB-INF/properties/offlineConfig");
      temp = new File(path);
      temp = new File(temp, psConfigFile);
      log.debug(" Pricing Source Configurations File = "+temp.toString());
    }
    if (null == temp)
       log.error(" ERROR: Pricing Source Configurations not found .....");
      
    return temp;
  }
  
  public void run() {
    Reader modelReader = null;
    PSConfigReader confParser = null;
    try {
      // A null file from getPSConfigFile() makes the FileReader constructor throw, which the
      // generic catch below only logs.
      modelReader = new FileReader(getPSConfigFile());
      XMLReader confReader =
        XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
      confParser = new PSConfigReader();
      confReader.setContentHandler(confParser);
      confReader.setErrorHandler(confParser);
      InputSource confSource = new InputSource(modelReader);
      String sss = confSource.getSystemId();
      if (confSource == null)
      log.error(" confsource is null");
      confReader.parse(confSource);
    }catch (SAXParseException saxE) {
      log.error("** Parsing error, line " + saxE.getLineNumber() + 
                         ", column " + saxE.getColumnNumber() + ", uri " +
                         saxE.getSystemId());
                         log.error("   " + saxE.getMessage());
    } catch(Exception e) {
      log.error(" Exception in parsing model "+e.getMessage());
      e.printStackTrace();
    } finally {
      if (modelReader != null) {
        try {
          modelReader.close();
        } catch (Exception closeE) {
          log.error(" Exception closing model reader "+closeE.getMessage());
        }
      }
    }
    // confParser is non-null once construction was reached, so even after a parse error whatever
    // it collected replaces the set. If opening the file failed, the empty set remains.
    if (confParser != null)
      psConfigurations = confParser.getPSConfigurations();
  }
  
}
