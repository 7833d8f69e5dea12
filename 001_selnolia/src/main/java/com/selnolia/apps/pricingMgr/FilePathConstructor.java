/*
 * Builds the file paths for a price list's rules: an XML file named from the price list key, and
 * Java source and class files whose names also carry a last-modified stamp. Each path getter
 * creates its directory when it is missing and then returns the path. The rules directory comes
 * from an extra class path directory held as a context attribute when one is present. Otherwise it
 * is a web-application classes directory chosen by server type. The XML path and the context-based
 * rules directories pass through LegacyFileUtils.adjustFileName.
 */
package com.selnolia.apps.pricingMgr;

import com.selnolia.apps.pricingMgr.pricingEngine.bizAPI.PricingEngineInternalException;
import com.selnolia.dcm.core.SelnoliaContext;
import com.selnolia.dcm.core.LegacyFileUtils;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FilePathConstructor {

    protected static final String BASE_DIR = "/WEB-INF/data/priceListRules";
    private static final String PLR_FILE_PREFIX = "prrules_";
    private static final Logger LOG = LogManager.getLogger(FilePathConstructor.class);
    private static final String PRICE_LIST_RULE_CLASS_PATH = "com/selnolia/apps/pricingMgr/priceListRules/rules/";
    
    /**
     * Zero unless the two-argument constructor sets it; it appears only in the source and class
     * file names, never in the XML name.
     */
    private long lastModified=0;
    private Long priceListKey=null;

    public FilePathConstructor (final Long priceListKey){
    	this.priceListKey=priceListKey;
    }

    public FilePathConstructor (final Long priceListKey, final long lastModified){
    	this.lastModified=lastModified;
    	this.priceListKey=priceListKey;
    }
    
    public String getPriceListRulesXMLFilePath() throws PricingEngineInternalException
    {
		SelnoliaContext context = SelnoliaContext.getContext();
		// A context is required; without one the method throws instead of returning a path.
		if(context != null)
		{
		    final File dir = new File(getXMLPath());
		    if(!dir.exists())
		    {
			dir.mkdirs();
		    }
		    // Key 42, for example, gives /WEB-INF/data/priceListRules/prrules_42.xml before
		    // adjustment.
		    final String filePath = BASE_DIR + "/" + getXMLFileName() + ".xml";
		    return LegacyFileUtils.adjustFileName(filePath, true, false, false);
		}
		throw new PricingEngineInternalException("Missing context for FilePathConstructor.");
    }

    public String getPriceListRulesSrcFilePath() throws PricingEngineInternalException
    {
		   final File dir = new File(getRulePath());
	    if(!dir.exists())
	    {
		dir.mkdirs();
	    }
	    
	    // Key 42 with lastModified 1000, for example, yields <rule path>/prrules_42_1000.java; the
	    // class file path differs only in its extension.
	    String srcFilePath = getRulePath() + "/"+ getFileName() + ".java";
	    return srcFilePath;
    }

    public String getPriceListRulesClassFilePath() throws PricingEngineInternalException
    {
		   final File dir = new File(getRulePath());
	    if(!dir.exists())
	    {
		dir.mkdirs();
	    }

	    String classFilePath = getRulePath() + "/" + getFileName() + ".class";
	    return classFilePath;
    }

    public String getFileName()
    {
	// priceListKey must be non-null, or toString throws NullPointerException; the same holds for
	// getXMLFileName.
	return PLR_FILE_PREFIX + priceListKey.toString() + "_" + lastModified;
    }

    public String getXMLFileName()
    {
		return PLR_FILE_PREFIX + priceListKey.toString();
    }

    /**
     * Resolves the directory holding the price list rule XML files.
     */
    private String getXMLPath()
    {
	      String  path= BASE_DIR;

	    return LegacyFileUtils.adjustFileName(path, true, false, false);
    }

    private String getRulePath()
    {
    	String path = null;

    	// prefer the extra class path directory, fall back to the web application classes directory
    	if ((path = getPostDefianceRulePath()) == null) {
    		path = getPreDefianceRulePath();
    	}
    	
    	if ( LOG.isDebugEnabled() ) {
    		LOG.debug("getRulePath() path=" + path);
    	}

	    return path;
    }


    private String getPreDefianceRulePath(){

		SelnoliaContext context = SelnoliaContext.getContext();
	
		if(context != null)
		{
		    boolean webSphere = context.isWebSphere();
		    // On WebSphere the GT4 flag picks the web-app classes directory; otherwise a servlets
		    // directory given relative to ../ is used.
		    if (webSphere)
		    {
			boolean isGT4 = context.isWebSphereGT4();
			if(isGT4){
			    return LegacyFileUtils.adjustFileName("/WEB-INF/classes/"+PRICE_LIST_RULE_CLASS_PATH, false, false, true);
			}
			else
			{
			    return LegacyFileUtils.adjustFileName("../servlets/"+PRICE_LIST_RULE_CLASS_PATH, false, false, true);
			}
	
		    }
		    else
		    {
			return LegacyFileUtils.adjustFileName("/WEB-INF/classes/"+PRICE_LIST_RULE_CLASS_PATH, false, false, true);
		    }
		}
    
    	if(LOG.isDebugEnabled()) {
    		LOG.debug(" Found Selnolia Context NULL... Using default path directory");
    	}

   	// With no context the path is returned relative and unadjusted, so it resolves against the
   	// process's working directory.
   	return "WEB-INF/classes/" + PRICE_LIST_RULE_CLASS_PATH;
	}

    private String getPostDefianceRulePath(){

		SelnoliaContext context = SelnoliaContext.getContext();
	
		if (context == null) {
		    LOG.warn(" Found Selnolia Context NULL... Using default path directory");
		    return null;
		}
	
		// The attribute must hold a File, or the cast throws ClassCastException.
		File extraClassPath = (File) context.getAttribute("com.selnolia.file.extraClassPath");
	
		// There is no extra path...
		if (extraClassPath == null) {
		    LOG.warn(" Found Selnolia Context, extra path NULL... Using default path directory");
		    return null;
		}
		
		// Otherwise, let's populate extraClassPath path with the path for PL rules classes...
		File path = new File(extraClassPath, PRICE_LIST_RULE_CLASS_PATH);
		// The result of mkdirs is ignored and exists() decides instead, so a directory that cannot
		// be created yields null and getRulePath falls back to the web-app path.
		path.mkdirs();
	
		if (path.exists()) {

			if ( LOG.isDebugEnabled() ) {
				LOG.debug("getPostDefianceRulePath(), path="+ path);
			}
			
		    return path.getAbsolutePath();
		}
		
		return null;
	}
    
}
