package com.selnolia.apps.pricingMgr.pricingAdmin.dataSynd;

import com.selnolia.api.apps.pricingMgr.pricingAdmin.dataSynd.IImportPriceList;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.xml.SelnoliaParserException;
import com.selnolia.api.xml.XMLParser;
import com.selnolia.dcm.core.FileUploadCache;

import java.io.IOException;
import java.io.InputStream;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Implements the tasks to check for any conflicts and import a price list.
 * An instance of the class is created, then:
 * 1. checkForConflicts() is invoked 
 * 2. If there are no conflicts, the importXMLDocument method is called directly 
 * 3. If there are conflicts, the user is allowed to select the tags to be 
 *    overridden
 * 4. importXMLDocument is then called
 */

public class ImportPriceList implements IImportPriceList {

	/**
	 * Generic logger
	 */
	private static final Logger LOG = 
		LogManager.getLogger(ImportPriceList.class);
	
	/**
	 * XML document object
	 */
	private Document m_doc = null;
	
	/** 
	 * Accessor: retrieves the document instance
	 */
	@Override
	public Document getXMLDocument () {
		// Null until checkForConflicts has parsed a file or importXMLDocument has been given a
		// document.
		return m_doc;
	}
    
    //Resource bundle instance
    private ResourceBundle rb = SelnoliaI18N.getBundle
      ("com.selnolia.reference.apps.pricingMgr.pricingAdmin.PricingAdminResourceBundle");
    
	/**
	 * 1. Parce the input XML file
	 * 2. Verify root tag name
	 * 3. Perform a domain by domain conflict detection
	 */
	@Override
	public PriceListImportConflictInfo checkForConflicts(String uploadedFileId) 
		throws ICCException, SelnoliaParserException
	{
		// get the input stream from returned file id
		InputStream is = FileUploadCache.getInputStream(uploadedFileId);	
		
		/**** Parse the document *****/	
		XMLParser domParser = new XMLParser();
        
        try {
            // Parse failures are logged and rethrown unchanged, and m_doc keeps its earlier value.
            m_doc = domParser.parse(is);
        } catch (SelnoliaParserException e) {
            LOG.error(e);
            throw e;
        } finally {
            if (is != null) {
                try { is.close(); } catch (IOException e) { LOG.info(e.getMessage()); }
            }
        }
	
		Element elem = m_doc.getDocumentElement();	
		String rootNode = elem.getNodeName();
		// Only a PriceListHeaderList root is accepted. Any other root ends the call before
		// conflict detection runs.
		if ( !rootNode.equals( "PriceListHeaderList" )) {

			LOG.error("Invalid Doc Root");
			
            // The message text is looked up in the resource bundle under this key.
            throw new ICCException(rb.getString("CMGT_INVALID_DOC_ROOT"));
            
		}
        
		/**** find conflicts ****/
		
		PriceListImportConflictIdentifier impConflict = 
            new PriceListImportConflictIdentifier();
        
		PriceListImportConflictInfo conflicts = 
            impConflict.identifyConflicts(elem);
		
		return conflicts;
	}
	
	/**
	 * Import the price list
	 * @param doc holds the price list description + any pre-existing tags
	 *        the user would like to override.
	 * @param overrideConflicts true (override) or false (skip)
	 */
	@Override
	public PriceListImportResult importXMLDocument
		(Document doc, boolean overrideConflicts) 
	{
		// The caller's document replaces the one kept by checkForConflicts, so the copy carrying
		// the user's override choices is what gets imported.
		m_doc = doc;
		
		Element elem = m_doc.getDocumentElement();	
    		
		ImportPriceListDriver imp = new ImportPriceListDriver();
		// overrideConflicts is passed straight through: true overrides existing tags and false
		// skips them.
		PriceListImportResult importResult = 
            imp.importXMLDoc(elem, overrideConflicts);
        
		return importResult;
	} 
	
}
