package com.selnolia.logging;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.status.StatusLogger;

public class LogManager {

    /**
     * Reconfigure the log4j context and restore the original System.out and System.err.
     */
    public synchronized static void reset(){
        LoggerContext context = (LoggerContext) org.apache.logging.log4j.LogManager.getContext(false);
        // Reloads the context from its current configuration location.
        context.reconfigure();
        Log4jOutputStream.resetSystemOutErr();
    }

    /**
     * @param propertyName The name of configuration resource
     */
    public synchronized static void reset(String propertyName){
        Class clz = LogManager.class;
        reset(clz, propertyName);
    }

    /**
     *
     * @param clz The class object whose class loader's getResource
     * call is used to load the configuration resource.
     * @param propertyName The name of configuration resource
     */
    public synchronized static void reset(Class clz, String propertyName) {
        // getResource returns null for a missing resource, which sends reset(URL) down its
        // fallback branch; a class with no class loader throws NullPointerException here.
        reset(clz.getClassLoader().getResource(propertyName));
    }

    /**
     * Use clz.classloader.getResource to reset the configuration.
     *
     * @param clz The class object whose class loader's getResource
     * call is used to load the resource named after the class with "_log4j.properties" appended.
     */
    public synchronized static void reset(Class clz){
        // For example, com.x.Foo gives "com/x/Foo_log4j.properties".
        String log4jResourceName = clz.getName().replace('.','/')+"_log4j.properties";
        reset(clz, log4jResourceName);
    }
    
    private static final Logger LogLog = StatusLogger.getLogger();

    /**
     * @param file The file with the log4j configuration.
     */
    public synchronized static void reset(File file){
    	try{
            // A null file does nothing at all, not even the plain reset.
            if (file != null){
        	reset(file.toURL());
            }
    	} catch (MalformedURLException e){
    	    LogLog.debug(e.getMessage(), e);
    	}	
    }

    /**
     * @param url The URL to the log4j configuration.
     */
    public synchronized static void reset(URL url){

        // System.out and System.err are always restored first, even when url is null.
        reset();

        if (url != null){
            LoggerContext context = (LoggerContext) org.apache.logging.log4j.LogManager.getContext(false);
            try{
                // If the URL cannot become a URI, the location stays unchanged and the reconfigure
                // below reloads the previous configuration.
                context.setConfigLocation(url.toURI());
            }catch (URISyntaxException e){
    	        LogLog.error("Error reconfiguring using url=" + url, e);
            }
            context.reconfigure();

            // Restored again in case the reloaded configuration redirected the streams.
            Log4jOutputStream.resetSystemOutErr();

            LogLog.debug("Succesfully reconfigured using url=" + url);
        }else{
            // With no URL only the current configuration is reloaded.
            Log4jOutputStream.resetSystemOutErr();
            LoggerContext context = (LoggerContext) org.apache.logging.log4j.LogManager.getContext(false);
            context.reconfigure();
            LogLog.debug("Could not find url=" + url);
            LogLog.debug("Fall back to BasicConfigurator.configure()");
        }
    }
}
