/*
 * Servlet context listener that only logs at startup. When the web application stops, it shuts
 * down each Ehcache cache manager in the shared registry and then the singleton manager, logging
 * any failure instead of letting it escape.
 */
package com.selnolia.reference.appservices.cache;

import java.util.List;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import net.sf.ehcache.CacheManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CacheManagersHelper implements ServletContextListener {
	
	public CacheManagersHelper() {
		// empty construtor
	}
		
	public void contextInitialized( ServletContextEvent sce ) {
		// this method gets called on start up.
		log.info( "> contextInitialized" );
      log.info( "< contextInitialized" );
	}
	
	public void contextDestroyed( ServletContextEvent sce ) {
		log.info( "> contextDestroyed" );
		shutdownAllCacheManagers();
      log.info( "< contextDestroyed" );
	}
   
	private void shutdownAllCacheManagers() {
	   try {
			CacheManager cm = null;
			List cml = CacheManager.ALL_CACHE_MANAGERS;
			int size = cml.size(); 
			// Walks the shared list from its last index down to zero, so entries that shutdown may
			// remove from the list do not shift the positions still to be visited.
			for (int i=size; i>0; i--) {
			    cm = ((CacheManager)cml.get(i-1));
			    cm.shutdown();
			}
			cm = CacheManager.getInstance();
			if (cm != null) {
			    cm.shutdown();
			}
		} catch( Throwable t ) {
		   log.error( t.getMessage(), t );
		}
	}
	
	private static final Logger log = LogManager.getLogger(CacheManagersHelper.class);
}
