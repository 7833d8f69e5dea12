/*
 * Finds the directory for compiled rule classes. getClassDir first takes the absolute path of a
 * File stored under "com.selnolia.file.extraClassPath", looking in the application cache and then
 * in the SelnoliaContext. If neither holds one, it falls back to WEB-INF/classes, which goes
 * through LegacyFileUtils.adjustFileName only when a SelnoliaContext exists and is otherwise
 * returned as a relative path.
 */
package com.selnolia.apps.pricingMgr.priceListRules;

import com.selnolia.api.caching.CacheFactory;
import com.selnolia.api.caching.ISelnoliaCache;
import com.selnolia.dcm.core.SelnoliaContext;
import com.selnolia.dcm.core.LegacyFileUtils;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class BaseCompiler implements PriceListRuleCompiler {
	/** Logger for this class **/
	private static final Logger LOG = LogManager.getLogger(BaseCompiler.class);
	
	/** Default Constructor **/
	public BaseCompiler() {
		//empty
	}
	
	public String getClassDir() {
		String path = null;
		
		if((path = getPostDefianceClassDir()) == null) {
			path = getPreDefianceClassDir();
		}
		
		return path;
	}
	
	private static String getPostDefianceClassDir() {
		String classDir = null;
		
		ISelnoliaCache context = CacheFactory.getApplicationCache();
		File extraClassPath = null;
		
		if(context != null) {			
		    extraClassPath =
				(File) context.getAttribute("com.selnolia.file.extraClassPath");
		}
		
		// The context is read only when the cache is absent or has no value under that key.
		if(extraClassPath == null) {
			SelnoliaContext servletContext = SelnoliaContext.getContext();
			
			if(servletContext != null) {
				extraClassPath =
					(File) servletContext.getAttribute("com.selnolia.file.extraClassPath");
			}
		}
		
		if(extraClassPath != null) {
			classDir = extraClassPath.getAbsolutePath();
		}
		
		return classDir;
	}
	
	private static String getPreDefianceClassDir() {
		String classDir = null;
		
		if (SelnoliaContext.getContext() != null) {
            classDir = LegacyFileUtils.adjustFileName("WEB-INF/classes", false, false, true);
        } else {
            classDir = "WEB-INF/classes";
        }	
		
		return classDir;
	}
}
