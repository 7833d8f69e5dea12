/*
 * Locates the rule XML file for one price list key and opens it as a SAX InputSource. The path is
 * fetched lazily from FilePathConstructor and cached, and so is the File, so getFile and
 * getInputSource act on the same File. A missing file counts as "no rules" and yields null rather
 * than an error, while failures opening an existing file become PricingEngineInternalException.
 * resolvedFilePath is set only by getInputSource and stays null until a call succeeds.
 */
package com.selnolia.apps.pricingMgr.priceListRules;

import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.apps.pricingMgr.FilePathConstructor;
import com.selnolia.apps.pricingMgr.pricingEngine.bizAPI.PricingEngineInternalException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.InputSource;

public class PriceListRuleFileResolver {
  private static final Logger LOG = LogManager.getLogger(PriceListRuleFileResolver.class);
  private ResourceBundle rb = SelnoliaI18N.getBundle("com.selnolia.reference.apps.pricingMgr.PricingMgrResourceBundle");
  Long priceListKey = null;
  String filePath = null;
  String resolvedFilePath = null;
  File priceListRuleFile = null;
  FilePathConstructor pathMaker = null;

  public  PriceListRuleFileResolver(Long priceListKey){
    this.priceListKey = priceListKey;
    pathMaker = new FilePathConstructor(priceListKey);
  }

  /**
   * The constructor is asked once; later calls return the cached path even if the constructor
   * would now give another one.
   */
  public String getFilePath()throws PricingEngineInternalException {
    if (this.filePath == null) {
        filePath = pathMaker.getPriceListRulesXMLFilePath();
    }
    return filePath;
  }

  /**
   * Null until getInputSource has opened the file; afterwards it is the absolute path with '/'
   * separators and "/./" collapsed.
   */
  public String getResolvedFilePath(){
    return resolvedFilePath;
  }

  //if the price list rule file doesn't exist, return null InputSource
  //if the file exists, but is malformed, return InputSource and
  //let the SAX parser report the error
  public InputSource getInputSource() throws PricingEngineInternalException{

      InputSource fileReader = null;
      // getFile caches the File, so the existence check below and the stream opened next refer to
      // the same path.
      File tempFile = getFile();

      if (!tempFile.exists()) {
        return null;      
      }
      try {
        // The reader decodes with the product's configured encoding, and the stream stays open for
        // the parser to read from.
        fileReader = new InputSource(
            new InputStreamReader( new FileInputStream(tempFile),SelnoliaI18N.getSelnoliaEncoding() ) );
      }
      catch (UnsupportedEncodingException fnfE){
       LOG.error("Price list rule file \""+tempFile.toString()+"\" bad format");
       throw new PricingEngineInternalException(fnfE.getMessage());
      }
      catch (FileNotFoundException fnfE){
       LOG.error("Price list rule file \""+tempFile.toString()+"\" not found ");
       throw new PricingEngineInternalException(fnfE.getMessage());
      }
      
      if (fileReader ==  null) {
        //This should never happen - still we need to check
        LOG.error("Resolved price list rule file reader is null for priceList"+priceListKey);
        throw new PricingEngineInternalException( rb.getString("CMGT_E_NULL_PRICELIST_RULE_READER") + " " +priceListKey );
      }

      // replace Windows \ with / notation
      resolvedFilePath = tempFile.getAbsolutePath().replaceAll("\\\\", "/");
      // replace any occurrences of /./ with /
      resolvedFilePath = resolvedFilePath.replaceAll("/\\./","/");
      // default the system id to the file path
      if (fileReader.getSystemId() == null) {
        // Gives the parser a system id so its errors and relative references can point at the
        // file; it uses the File's own string, not the normalized resolvedFilePath.
        fileReader.setSystemId(tempFile.toString());
      }
      return fileReader;
  }




  //the returned file may not exist
  public File getFile() throws PricingEngineInternalException{
    // Once created, the cached File is returned unchanged, so whether it exists must be checked
    // again by callers.
    if (priceListRuleFile != null)
      return priceListRuleFile;

    // Called for its side effect of filling filePath; its return value is not used.
    getFilePath();
    priceListRuleFile=new File(filePath);

    if( LOG.isDebugEnabled() ){
      LOG.debug("Using "+priceListRuleFile.toString()+" as source of price list rules" );
    }

    if( (!priceListRuleFile.exists()) && LOG.isDebugEnabled() ){
      LOG.debug(priceListRuleFile.toString() + " cannot be found. Assuming that there are no rules attached to pricelist "+this.priceListKey.toString());
    }
    return priceListRuleFile;
  }


}
