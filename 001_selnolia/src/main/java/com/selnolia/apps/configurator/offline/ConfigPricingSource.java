/*
 * Builds an in-memory price catalogue from every .xml file in a locale-specific pricing directory
 * and answers price look-ups for line items from it. Construction lists the files, starts one
 * PSLoader thread per file, joins all the threads, and only then copies each loader's header and
 * body into three maps: header to body, customer type to currency list, and currency to symbol.
 * The full five-key checkPrice maps the partner key and currency key to a customer type and
 * currency code through two application variables, falling back to "General" and "USD". It then
 * sets the list price on each line item whose SKU the matching body prices. The store-key
 * overloads delegate to it, and every other check returns the items unchanged.
 */
package com.selnolia.apps.configurator.offline;

import com.selnolia.api.apps.pricingMgr.PricingEngineException;
import com.selnolia.api.apps.pricingMgr.PricingLineItem;
import com.selnolia.api.apps.pricingMgr.PricingSource;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.dcm.core.SelnoliaAppEnv;
import com.selnolia.dcm.core.SelnoliaContext;

import java.io.File;
import java.io.FilenameFilter;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConfigPricingSource implements PricingSource {

	private static final Logger log = LogManager.getLogger(ConfigPricingSource.class);
	/**
	 * Keyed by PSHeader; getPricingBody scans these keys one by one and returns the first whose
	 * customer type matches, so which body wins between headers of the same type follows HashMap
	 * iteration order.
	 */
	private HashMap pricingTable = new HashMap();
	/**
	 * Customer type to that body's currency list, kept sorted by customer type; a later loader
	 * with the same customer type replaces the earlier entry.
	 */
	private Map custVsCurrTable = new TreeMap();
	/**
	 * Currency-to-symbol entries merged from every body; where two bodies map the same currency,
	 * the body appended last wins.
	 */
	private HashMap currVsSymbolTable = new HashMap();
	
	/**
	 * Every PSLoader started by parsePricingSource, in start order; appendPricingTable reads
	 * results from these objects, not from the thread list.
	 */
	private Vector psLoaders = new Vector();
	
	public ConfigPricingSource() {
		init();
	}

	private void init() {
		//get the files to be loaded
		String[] files = getPricingSourcePath().list(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(".xml");
			}
		});
		if (files == null) files = new String[0];
		loadPricingFiles(files);
	}

	// loads the files, each on its own thread, and waits for all of them
	private void loadPricingFiles(String[] files) {
		Vector temp = new Vector();
		for (int j = 0;j < files.length; j++) {
			String nextFile = files[j];
			// Each file gets its own started thread, so the files parse concurrently while this
			// loop keeps starting the rest.
			String tempFile = getPricingSourcePath().toString() + File.separatorChar + nextFile;
			temp.add(parsePricingSource(tempFile));
		}
		// Must finish before appendPricingTable, which reads each loader's header and body;
		// reading them earlier could see loaders still parsing.
		checkDone(temp);
		appendPricingTable();
	}
	
	private Thread parsePricingSource(String sourceFile) {
		PSLoader temp = new PSLoader(sourceFile);
		psLoaders.add(temp);
		Thread thread = new Thread(temp);
		thread.start();
		return thread;
	}

	private void checkDone(Vector loaders) {
		for (int i = 0;i < loaders.size(); i++) {
			Thread nextLoader = (Thread)loaders.elementAt(i);
			try {
				// A thread that has already ended needs no join.
				if (nextLoader.isAlive()) {
					nextLoader.join();
				}
			} catch (InterruptedException iE) {
				// An interrupted join is only logged and the loop moves on to the next thread.
				log.error(" Broken. Reason: " + iE.toString());
			}
		}
	}
	private void appendPricingTable() {
		for (int i = 0;i < psLoaders.size(); i++) {
			PSLoader nextLoader = (PSLoader)psLoaders.elementAt(i);
			PSHeader psHeader = nextLoader.getHeader();
			PSBody psBody = nextLoader.getBody();
			pricingTable.put(psHeader, psBody);
			// If two files share a customer type, this map keeps only the currency list of the one
			// later in psLoaders.
			custVsCurrTable.put(psHeader.getCustomerType(), psBody.getCurrencyList());
			appendCurrVsSymbolMap(psBody);
		}
	}

	private void appendCurrVsSymbolMap(PSBody psBody) {
		// The cast requires the body to hand back a HashMap; any other Map type throws
		// ClassCastException here.
		HashMap temp = (HashMap)psBody.getCurrVsSymbolTable();
		currVsSymbolTable.putAll(temp);
	}
	
	/**
	 * Returns the live internal map, so changes made by callers show up in later look-ups.
	 */
	public Map getAllCurrVsSymbolTable() {
		return currVsSymbolTable;
	}

	public Map getCustVsCurrTable() {
		return custVsCurrTable;
	}

	private void printPricingSources() {
		// Debug dump to standard output of each header and body pair, with formatting left to
		// their own print methods.
		Iterator headers = pricingTable.keySet().iterator();
		System.out.println(" -------------- Pricing Sources [ #Sources=" + pricingTable.size() + "]-----");
		while (headers.hasNext()) {
			System.out.println(" [[ --> ");
			PSHeader next = (PSHeader)headers.next();
			PSBody body = (PSBody)pricingTable.get(next);
			next.print();
			body.print();
			System.out.println(" <-- ]] ");
		}
	}

	//get the price list whose header matches the given customer type
	private PSBody getPricingBody( String partnerType) {
		// Matching is case-insensitive, so "general" finds a header of type "General"; a null
		// partnerType never matches and falls through to the null return.
		Iterator headers = pricingTable.keySet().iterator();
		while(headers.hasNext()) {
			PSHeader next = (PSHeader)headers.next();
			String temp = next.getCustomerType();
			if (partnerType != null && partnerType.equalsIgnoreCase(temp)) {
				return (PSBody)pricingTable.get(next);
			}
				

		}
		// Reached when no header matches; checkPrice treats the null body as no prices found.
		log.error(" ###### SHD NEVER HAPPEN ####");
		return null;
	}

	/**
	 * This overload and the next do no look-up and return the items exactly as given.
	 */
	public Vector checkPrice(Vector lineItems, Long partnerKey) throws PricingEngineException { 
		return lineItems;
	}

    public Vector checkPrice(Vector lineItems, Timestamp requestDate, Long partnerKey) throws PricingEngineException{
		return lineItems;
	}

    /**
     * Works on the line items in place: each matched item gets its list price and filled flag set,
     * unmatched items stay as they were, and the vector passed in is returned.
     */
    @Override
    public Vector checkPrice(Vector lineItems, Timestamp requestDate, Long partnerKey, Long verticalKey, Long currencyKey) throws PricingEngineException{

		Vector temp = new Vector();
		// The partner table maps partner key to customer type; when the variable is absent every
		// partner counts as "General", and when present without this key partnerType is null and
		// no body matches.
		Map partnerTable = (Map)SelnoliaAppEnv.getAppVariable("offline.partnertable.c2s");
		String partnerType = null;
		String currency = null;
		if (partnerTable == null) {
			//hard coded ..
			partnerType = "General";
		} else {
			partnerType = (String)partnerTable.get(partnerKey);
		}
      
		Map currencyTable = (Map)SelnoliaAppEnv.getAppVariable("offline.currencytable.c2s");
		if (currencyTable == null) {
			//hard coded ..
			currency = "USD";
		} else {
			// Keys of the currency table are strings, so the Long is converted first, e.g.
			// currencyKey 7 is looked up as "7"; a missing entry falls back to "USD".
			currency = (String)currencyTable.get(new String(currencyKey.toString()));
			if(null == currency) { //if no currency defined , then add USD as default
				currency = "USD";
			}
		}
		PSBody priceList = getPricingBody(partnerType);
		for (int i = 0 ;i < lineItems.size() ; i++) {
			PricingLineItem next = (PricingLineItem)lineItems.elementAt(i);
			String sku = next.getSKU();
			// Prices come back as strings and are parsed with BigDecimal, e.g. "12.50" becomes
			// 12.50; a string that is not a number throws NumberFormatException out of this
			// method.
			String price = (priceList == null) ? null : priceList.getPrice(currency, sku);
			if (price != null) {
				next.setListPrice(new BigDecimal(price));
				next.setFilledFlag(true);
			}	
			temp.add(next);
		}
		return lineItems;
	}

    public Vector checkPrice(Vector lineItems, Timestamp requestDate, Long partnerKey, Long storeKey, Long verticalKey, Long currencyKey) throws PricingEngineException {
        // The store key is not passed on; pricing goes through the five-key overload.
        return checkPrice(lineItems, requestDate, partnerKey, verticalKey, currencyKey);
    }

	@Override
	public Vector checkPrice(Vector lineItems, Timestamp requestDate, Long partnerKey, Long storeKey, Long verticalKey, Long currencyKey, ArrayList assignmentAttributes) throws PricingEngineException {
        // The store key and assignment attributes are not passed on.
        return checkPrice(lineItems, requestDate, partnerKey, verticalKey, currencyKey);
    }

	//get the pricing source dir , so that we can locate pricing files
    private File getPricingSourcePath() {
        // Example: locale fr_FR gives <webapp>/WEB-INF/data/config/offline/pricingsources/fr_FR,
        // and a null or empty locale gives the en_US folder; loadPricingFiles calls this again for
        // each file, so every call re-reads the context and locale.
        SelnoliaContext context = SelnoliaContext.getContext();
        File temp = null;
        if (context != null) {
            String localeString = SelnoliaI18N.getSelnoliaLocaleString();

            if (localeString == null || localeString.length() == 0) {
                localeString = "en_US";
            }
            temp = new File(context.getRealPath("/WEB-INF/data/config/offline/pricingsources"), localeString);

        }

        if (temp == null) {
            log.warn("Context path null " + "- /data/config/pricingsource does not exists ..using default dir ");
            temp = new File("C:/apps/Tomcat4.0/common/Selnolia/WEB-INF/data/config/pricingsource");

        }
        log.debug(" Pricing Source Path ="+temp.toString());
        return temp;
    }

	/**
	 * The primary and alternative price checks do no look-up and hand back the items unchanged.
	 */
	@Override
	public Vector checkPrimaryPrice(Vector lineItems, Timestamp requestDate, Long partnerKey, Long storeKey, Long verticalKey, Long currencyKey) throws PricingEngineException{
		return lineItems;
	}
	public Vector checkPrimaryPrice(Vector lineItems, Timestamp requestDate, Long partnerKey, Long storeKey, Long verticalKey, Long currencyKey, ArrayList assignmentAttributes) throws PricingEngineException{
		return lineItems;
	}
	public Vector checkAlternativePrice(Vector lineItems, Timestamp requestDate, Long partnerKey, Long storeKey, Long verticalKey, Long currencyKey) throws PricingEngineException{
		return lineItems;
	}

}
