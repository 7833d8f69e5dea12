/*
 * Servlet context listener that starts the distributed event service when the web application
 * starts, then creates the preferences and logging refresh service singletons. When the
 * application stops, it shuts the event service down.
 */
package com.selnolia.reference.appservices.cache;

import com.selnolia.cacheservice.distributed.DistributedEventService;
import com.selnolia.cacheservice.distributed.LoggingRefreshService;
import com.selnolia.cacheservice.distributed.PreferencesRefreshService;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RefreshServiceHelper implements ServletContextListener {
	public RefreshServiceHelper() {
	}
		
	public void contextInitialized( ServletContextEvent sce ) {
		// this method gets called on start up.
		log.info( "> contextInitialized" );
		DistributedEventService.startup();
		// instantiate the first and only instance of refresh service
		PreferencesRefreshService.getInstance();		
		LoggingRefreshService.getInstance();		
	}
	
	public void contextDestroyed( ServletContextEvent sce ) {
		log.info( "> contextDestroyed" );
		DistributedEventService.shutdown();
	}
	
	private static final Logger log = LogManager.getLogger(RefreshServiceHelper.class);

}
