/*
 * Loads model XML files for a locale into IModelBean objects and keeps them in a shared
 * IConfigCache. One instance per application is held as an application variable by
 * getModelManager. getModel turns the name into a .xml path and calls loadModel, which opens the
 * file through ModelFileResolver and returns the cached model when it is at least as new as the
 * file. Otherwise loadModel parses the file with a SAX ModelMaker, post-processes it and stores it
 * in the cache. All cache checks and updates in loadModel run while holding the cache object's
 * lock, and if no cache was created loadModel returns null.
 */
package com.selnolia.apps.configurator.modelloader;

import com.selnolia.api.apps.configurator.BadCacheElementException;
import com.selnolia.api.apps.configurator.CacheConsistencyException;
import com.selnolia.api.apps.configurator.ConfiguratorException;
import com.selnolia.api.apps.configurator.IConfigCache;
import com.selnolia.api.apps.configurator.IItemBean;
import com.selnolia.api.apps.configurator.IModelBean;
import com.selnolia.api.apps.configurator.ModelNotFoundException;
import com.selnolia.api.appservices.rulesEngine.IPropertyList;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.apps.configurator.bean.ModelBean;
import com.selnolia.apps.configurator.model.ConfigProperties;
import com.selnolia.apps.configurator.util.CustomClassLoaderContext;
import com.selnolia.dcm.core.SelnoliaAppEnv;
import com.selnolia.dcm.core.SelnoliaContext;
import com.selnolia.dcm.core.LegacyFileUtils;

import java.io.File;
import java.io.Reader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

//============================================================================
/** Manage the loading of Model XML documents from storage
    Each model is loaded as a single unit - everything in the model takes
    the form of a nested Item: the top-most Item in the model is the one
    returned from loadModel(); there is no caching of XML files at any level,
    the only cache is for the top-level Items.
*/

public class ModelManager 
{
    private static final Logger log = LogManager.getLogger(ModelManager.class);

    /**
     * Default models root, used unless the config.modeldir system property is set; only this value
     * is passed through LegacyFileUtils in getModelsPath.
     */
    private static String BASE_DIR = "/WEB-INF/data/config";

    /**
     * Obtained from OMWrapper in the constructor; it is the lock for loadModel's read-check-write
     * sequence and the only store of loaded models.
     */
    private IConfigCache m_modelCache = null;

    private String m_modelPath = null;
    
    private CustomClassLoaderContext customClassLoaderContext = new CustomClassLoaderContext();

    /**
     * Synchronized so that two first callers cannot each create and register a separate instance
     * under the same application variable name.
     */
    public static synchronized ModelManager getModelManager() throws ConfiguratorException
    {
        ModelManager modelManager = (ModelManager)
            SelnoliaAppEnv.getAppVariable("com.selnolia.apps.configurator.modelmanager");
        if (modelManager == null)
        {
            modelManager = new ModelManager();
            SelnoliaAppEnv.setAppVariable("com.selnolia.apps.configurator.modelmanager", modelManager);
        }
        return modelManager;

    }


    private ModelManager() throws ConfiguratorException
    {
        try 
        {
             // A configured model directory replaces BASE_DIR; a failure to get the cache from
             // OMWrapper aborts construction with ConfiguratorException.
             String modelLocation = System.getProperty("config.modeldir");
             m_modelCache = (IConfigCache)OMWrapper.getObject(IConfigCache.class);
             if (modelLocation != null) m_modelPath = modelLocation;
             else m_modelPath = ModelManager.BASE_DIR;
        }   
        catch (ICCException ie)  
        {
            throw new ConfiguratorException("Unable to instantiate a model cache");
        }

    }


    /**
     * Falls back to a one-entry property list when there is no cache or the cache reports no
     * status.
     */
    public IPropertyList getStatus()
    {
        IPropertyList ret = null;
        if (m_modelCache != null) ret = m_modelCache.getStatus();
        if (ret == null) 
        {
            ret = new ConfigProperties();
            ret.set("configCache","no model cache");
        }
        return ret;

    }

    /**
     * clearAll passes false and clear passes true to the cache's clear; what the flag selects is
     * up to the cache implementation.
     */
    public void clearAll()
    {
        if (m_modelCache != null) m_modelCache.clear(false);
    }

    public void clear()
    {
        if (m_modelCache != null) m_modelCache.clear(true);
    }

    public void clear(String key)
    throws CacheConsistencyException
    {
        if (m_modelCache != null) m_modelCache.clear(key);
    }

    /**
     * The model is reset before it is handed back to the cache. Any failure from reset or put is
     * printed and logged rather than thrown to the caller, while a model that is not an IModelBean
     * fails at the cast before the try.
     */
    public void releaseModel(IItemBean model,String name)
    throws BadCacheElementException
    {
        if (m_modelCache != null)
        {
            IModelBean aModel = (IModelBean)model;
            try
            {
                aModel.reset();
                m_modelCache.put(aModel);
            }
            catch(Throwable t) 
            { 
                t.printStackTrace();
                log.info("model might be in use by more than a single thread " + aModel);
            }
        }
    }

    public IModelBean getModel(String modelName)
    throws ConfiguratorException
    {
        String localeString = SelnoliaI18N.getSelnoliaLocaleString();
        return getModel(modelName,localeString);
    }

    /**
     * Backslashes become slashes, so cars\sedan with locale fr_FR loads cars/sedan.xml from the
     * fr_FR directory. If that raises ModelNotFoundException and fr_FR is not the default locale,
     * the default locale directory is tried once, and a second failure propagates.
     */
    public IModelBean getModel(String rawModelName, String localeString)
    throws ConfiguratorException
    {

        // allow client to ask for A\B\C\modelName
        String modelName = rawModelName.replace('\\','/');

        String defaultLocale = SelnoliaI18N.getDefaultLocaleString();
        IModelBean model = null;
        try {
            model = loadModel(modelName+".xml",localeString);
        } catch (ModelNotFoundException e) {
            // Other ConfiguratorExceptions from the first attempt are not caught here and reach
            // the caller; when the requested locale already is the default, the not-found
            // exception is swallowed and null is returned.
            if(model == null &&
                !localeString.equals(defaultLocale)
                )
            {
                // modelName not found in the requested locale, try default locale
                model = loadModel(modelName+".xml",defaultLocale);
            }
       }

        return model;
    }

    /**
     * Gives the models root joined with the locale name; without a SelnoliaContext the root is
     * resolved against the current directory instead.
     */
    private File getModelsPath(String localeString)
    {
        SelnoliaContext context = SelnoliaContext.getContext();
        File temp = null;
        if(context != null)
        {

            // the default directory is adjusted through LegacyFileUtils,
            // a configured directory is used as given
				
			if (m_modelPath.equals(BASE_DIR)) {
						
				temp = new File(LegacyFileUtils.adjustFileName(m_modelPath, true, false, false), localeString);
						
			} else {
					
				temp = new File(m_modelPath, localeString);
			}

            log.debug("Using " + "(" + localeString +  ") Model Source");
        }

     	if(temp == null  )
     	{
            log.debug("Context path null - /data/config/ does not exists ..using default dir ");
            File f = new File(".",m_modelPath);
        	temp = new File(f,localeString);
		}

     	log.debug(" Model Source Path ="+temp.toString());
		return(temp);
    }


    /**
     * modelFileName is relative to the locale directory, e.g. cars/sedan.xml. Any
     * non-ConfiguratorException failure is logged and replaced by ModelNotFoundException, which
     * getModel uses to try the default locale.
     */
    private IModelBean loadModel(String modelFileName, String locale)
    throws ConfiguratorException
    {
        File modelsDir = getModelsPath(locale);

        IModelBean loadedModel = null;
        ModelFileResolver mfr = null;
        File modelFile = null;

        try {
            mfr  = new ModelFileResolver(modelsDir);
            InputSource modelReader = mfr.getInputSource(modelFileName);

            if(null == modelReader) {
                log.error("Failed loading model \""+modelFileName+"\" from locale and also default locale");
                throw new ModelNotFoundException ("Failed loading model \""+modelFileName+"\"");
            }

            // The resolved name is the normalized absolute path set by getInputSource; it is both
            // the cache key and the file whose timestamp is compared.
            modelFile = new File(mfr.getResolvedName());
            if (modelFile != null)
            {
                long lastModified = modelFile.lastModified();
                String resolvedModelName = mfr.getResolvedName();
                if (m_modelCache != null)
                {
                    // use the cache object as the lock

                    synchronized(m_modelCache)
                    {
                        IModelBean parsedModel = null;

                        // if we have a cache entry, but it is older than
                        // the model on disk, bypass the cache and load
                        // the model on disk.

                        if ((loadedModel=m_modelCache.get(resolvedModelName))!= null)
                        {
                            // A cached entry is reused only when its recorded time is not older
                            // than the file: cached 1000 and file 2000 forces a reparse, while
                            // equal times return the cached model.
                            long modelTime = loadedModel.getLastModified();

                            if (modelTime < lastModified) log.info("CACHE old, reloading "+resolvedModelName);
                            else
                            {
                                // The reader opened by getInputSource is not needed on a cache
                                // hit, so it is closed here before returning.
                                Reader in = modelReader.getCharacterStream();
                                if (null != in) try { in.close(); } catch (Exception closeEx) { log.warn(" Exception in closing the inputsource "+closeEx.toString()); }
                                return loadedModel;
                            }
                        }

                        // parseModel closes modelReader itself in its finally block.
                        parsedModel = (IModelBean)parseModel(modelFile,modelReader);
                       
                        if (parsedModel != null) 
                        {
                            // Derives the model name by cutting at the last .xml, so
                            // cars/sedan.xml becomes cars/sedan; a name starting with .xml is kept
                            // whole.
                            int ix = modelFileName.lastIndexOf(".xml");
                            String stripXml = ix > 0 ? modelFileName.substring(0, ix): modelFileName;

                            parsedModel.setCacheKey(mfr.getResolvedName());
                            parsedModel.setLastModified(lastModified);
                            parsedModel.setFileSize(modelFile.length());
                            parsedModel.setModelName(stripXml);
                        }

                        // The result is read back through get rather than returned directly, so
                        // the caller receives whatever the cache now holds under the resolved
                        // name.
                        m_modelCache.put(parsedModel);
                        loadedModel=m_modelCache.get(resolvedModelName);                        

                    }
                }
            }
        } catch (ConfiguratorException confEx) {
            throw confEx;
        } catch(Exception e) {
            log.error("Failed loading model \""+modelFileName+"\"");
            throw new ModelNotFoundException ("Failed loading model \""+modelFileName+"\"");
        }
        return loadedModel;
    }

     /**
      * Parses the stream with a Xerces SAX parser whose content and error handler is a ModelMaker,
      * then closes the reader whether or not parsing worked. A RecursiveModelException, thrown
      * directly or wrapped inside a SAXException, is rethrown as is. Other failures become
      * ModelParseException, and for a SAXParseException the message carries the line and column.
      */
     private IItemBean parseModel(File fileInfo, InputSource modelReader)
    throws ConfiguratorException
    {
        IItemBean loadedModel = null;
        InputSource modelSource = null;

        try 
        {
            try
            {
                XMLReader modelParser = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
                ModelMaker modelMaker = new ModelMaker(modelParser);              
                modelMaker.setLastModified(fileInfo.lastModified());
                modelMaker.setCustomClassLoaderContext(customClassLoaderContext);
                modelParser.setContentHandler(modelMaker);
                modelParser.setErrorHandler(modelMaker);
                modelSource = modelReader;
                if (modelSource == null) throw new ModelNotFoundException (" Model Source is null - Couldn't find the model "+fileInfo.toString());
                // Falls back to a fixed system id when none was set; sources from getInputSource
                // already carry the file path.
                if (null == modelSource.getSystemId()) modelSource.setSystemId("ModelManager");
                if(null == modelParser ) log.error("XMLReader is NULL");
                modelParser.parse(modelSource);
                loadedModel =  modelMaker.getModel();
                if (null == loadedModel) log.warn(" Failed loading model \""+fileInfo.toString());
            } 
            catch (SAXParseException saxE)
            {
                StringBuffer msg = new StringBuffer().append("Error Parsing Model" +fileInfo.toString());
                msg.append("\n at line: "+saxE.getLineNumber()).append("column: "+saxE.getColumnNumber());
                msg.append("Details: "+saxE.getMessage());
                log.error(msg.toString());
                Exception e = saxE.getException();
                if(e != null && e instanceof RecursiveModelException) throw((RecursiveModelException)e);
                saxE.printStackTrace();
                throw new ModelParseException(msg.toString());
            } 
            catch(NullPointerException nullEx){
                // This and a plain SAXException below are reported as a parse error.
                log.error(" Missing model ? "+nullEx.toString());
                throw new ModelParseException(nullEx.toString());
            } 
            catch (ConfiguratorException confE) 
            {
                throw confE;
            } 
            catch (SAXException saxE) 
            {
                Exception e = saxE.getException();
                if (e != null && e instanceof RecursiveModelException) throw((RecursiveModelException)e);
                throw new ModelParseException(saxE.toString());
            } 
            catch(Exception e) 
            {
                log.error(" reason::"+e.toString());
                if ((e!=null) && (e instanceof RecursiveModelException)) throw((RecursiveModelException)e);
                throw new ModelParseException(e.toString());
            } 
        }
        finally 
        {
            try
            {
                if (null != modelSource) 
                {
                    Reader in = modelSource.getCharacterStream();
                    if(null != in) in.close();
                }
            }
            catch(Exception e)
            { 
                log.warn(" Exception in closing the inputsource "+" "+e.toString());
            }
        }
        
        // Post-process a parsed model: resolve names, build the object maps
        // and join the tables.
        try  
        { 
            // Post-processing runs only for ModelBean results and only after the reader is closed:
            // the error flag is cleared, FixNames walks the model, object maps are built, then
            // JoinTables walks it. Any failure here becomes ConfiguratorException.
            if (loadedModel != null && loadedModel instanceof ModelBean)
            {
                ModelBean m = (ModelBean)loadedModel;
                FixNames fixNames = new FixNames(m);
                JoinTables joinTables = new JoinTables(m);
                m.setHasErrors(false);
                fixNames.doWalk();
                m.createObjectMaps();
                joinTables.doWalk();
            }
        }
        catch (Exception e)
        { 
            e.printStackTrace();
            throw(new ConfiguratorException(e));
        }
        
        return loadedModel;
    }


     /**
      * Resolves against the current locale's directory only, with no default-locale fallback. When
      * the file is missing or outside that directory, resolveModel returns null, new File(null)
      * throws, and the method logs and returns null.
      */
     private File resolveModelFile(String modelName) 
    {
        ModelFileResolver mfr = null;
        File ret = null;
        
        try
        {
            String localeString = SelnoliaI18N.getSelnoliaLocaleString();
            mfr = new ModelFileResolver(getModelsPath(localeString));
            String name = mfr.resolveModel(modelName);
            ret = new File(name);
        }
        catch (Exception e)
        {
            log.warn("Exception in loading model "+e.toString());
            e.printStackTrace();
        }
        
        return ret;
    }
    
}
