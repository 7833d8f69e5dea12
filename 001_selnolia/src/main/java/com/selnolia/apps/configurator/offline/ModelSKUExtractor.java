/*
 * Collects the set of distinct SKU strings found across every model XML file in a model
 * repository. run resolves the repository root, lists its directories through DirLister, gathers
 * the .xml files in each, then parses each file with an SKUHandler and merges the SKUs it returns
 * into one HashSet. The root comes from the constructor or setRepURL, else the modelRepPath system
 * property, else the locale-specific config folder of the web context. Results accumulate across
 * calls to run on the same instance, and once resolved the root is kept for later runs.
 */
package com.selnolia.apps.configurator.offline;

import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.apps.configurator.util.DirLister;
import com.selnolia.dcm.core.SelnoliaContext;

import java.io.File;
import java.io.FilenameFilter;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class ModelSKUExtractor {

    private static final Logger log = LogManager.getLogger(ModelSKUExtractor.class);
	/**
	 * Accumulates across runs; a SKU found in several models is stored once.
	 */
	private HashSet skuList = new HashSet(); 
	private File repURL = null;

	public ModelSKUExtractor() {
	}

	public ModelSKUExtractor(String repURLString) {
		this(new File(repURLString));
	}

	public ModelSKUExtractor(File repURL) {
		this.repURL = repURL;
	}

	public void setRepURL(File repURL) {
		this.repURL = repURL;
	}

	public void run() {
		//given rep URL , get the models list..
		String rootPath = getModelRepPath().toString();
		// Model files are gathered only from the directories DirLister returns for the root.
		Vector dirList = new DirLister(rootPath).listDirs(); 
		Vector allModels = new Vector();
		for (int i = 0;i < dirList.size(); i++) {
			File nextDir = (File)dirList.elementAt(i);
			// Only names ending in .xml are kept, matched case-sensitively, so M.XML is skipped.
			String[] files = nextDir.list(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					return name.endsWith(".xml");
				}
			});
			for (int j = 0;j < files.length; j++) {
				String nextFile = files[j];
				String temp = nextDir.toString() + File.separatorChar + nextFile;
				allModels.add(temp);
			}
		}
		//collect the skus of all models
		parseModels(allModels);
	}

	private void parseModels(Vector modelsList) {
		//for each model, add skus
		for (int i = 0;i < modelsList.size(); i++) {
			String nextModelFile = (String)modelsList.elementAt(i);
			Collection nextModelSkus = parseModelForSKUList(nextModelFile);
			// a model that failed to parse has no sku list
			if (nextModelSkus == null) {
				continue;
			}
			Iterator skuIterator = nextModelSkus.iterator();
			while(skuIterator.hasNext()) {
				String nextSKU = (String)skuIterator.next();
				// check if the element is already added to the list or not ..if already
				//present in the list, then dont add, else add to list
				if (skuList.contains(nextSKU)) {
					log.info(" CONTAINS DUPLICATE SKU "+nextSKU);
				} else {
					skuList.add(nextSKU);
				}
			}
		}
	}

	private Collection parseModelForSKUList(String nextModelFile) {
		// Stays null unless parse completes, which tells parseModels to skip this file.
		Collection skuList = null;
		Reader modelReader = null;
		try {
			modelReader = new FileReader(nextModelFile);

			// configure the parser
			XMLReader skuReader = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
			// External general and parameter entities are turned off, so entity declarations in a
			// model cannot pull in other files or URLs.
			skuReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			skuReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SKUHandler skuParser = new SKUHandler(this);	
			skuReader.setContentHandler(skuParser);
			skuReader.setErrorHandler(skuParser);



			InputSource modelSource = new InputSource(modelReader);
			modelSource.getSystemId();
			modelSource.setSystemId("dana");
			if (modelSource == null) {
				log.error(" modelsource is null");
			} 
			skuReader.parse(modelSource);

			// The handler collected the SKUs during parse; they are read only after parse returns
			// normally.
			skuList = skuParser.getSKUList();

		} catch (SAXParseException saxE) {
			log.error("** Parsing error" + ", line " + saxE.getLineNumber() + ", column " + saxE.getColumnNumber() + ", uri " + saxE.getSystemId());
			log.error("   " + saxE.getMessage());
		} catch (Exception e) {
			log.error(" Exception in parsing model " + e.getMessage());
			e.printStackTrace();
		} finally {
			// Close errors are caught here so they cannot replace the parse result or an exception
			// already logged.
			if (modelReader != null) {
				try {
					modelReader.close();
				} catch (IOException closeE) {
					log.error(" Exception in closing model " + closeE.getMessage());
				}
			}
		}
		return skuList;

	}

	private File getModelRepPath() {
		// Resolution order is explicit repURL, then the modelRepPath system property, then the
		// web-context path; the result is stored in repURL so later calls skip the lookup.
		if (repURL == null) {
			//try to get from System properties , if set
			String temp = System.getProperty("modelRepPath");
			if (null != temp) {
				repURL = new File(temp);
			} 
		}
		if (repURL == null) {
			//given the selnolia context ,get the modelRepPath
			repURL = getModelPath();
		}
		return repURL;
	}

	public void printSKUDetails() {
		// Debug dump to standard output, one line per collected SKU, in HashSet order.
		Iterator skuIterator = skuList.iterator();
		while(skuIterator.hasNext()) {
			System.out.println(" NEXT SKU = "+ (String)skuIterator.next());
		}
	}

	public Set getSKUList() {
		// Returns the live set, not a copy.
		return skuList;
	}
	private File getModelPath() {
		
		// Example: locale de_DE gives <webapp>/WEB-INF/data/config/de_DE, and a null or empty
		// locale gives the en_US folder.
		String BASE_DIR = "/WEB-INF/data/config";

		SelnoliaContext context = SelnoliaContext.getContext();
        File temp = null;
        if (context != null) {
            String localeString = SelnoliaI18N.getSelnoliaLocaleString();

            if (localeString == null || localeString.length() == 0) {
                localeString = "en_US";
            }
            temp = new File(context.getRealPath(BASE_DIR), localeString);

			log.debug("Using (" + localeString + ") Model Source");

        }

        // Without a context a fixed absolute en_US directory is used, whatever the locale.
        if (temp == null) {
            log.warn("Context path null " + "- /data/config/ does not exists ..using default dir ");
            temp = new File("c:/apps/tomcat4.0/webapps/selnolia/web-inf/data/config/en_US");

        }
        log.debug(" Model Source Path ="+temp.toString());
        return temp;
	}

}
