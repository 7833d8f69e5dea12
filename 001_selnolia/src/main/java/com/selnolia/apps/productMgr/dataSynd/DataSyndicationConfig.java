/*
 * Builds the handler objects for one data syndication run. The handler class names are read once
 * and kept in static arrays, taken from the XML resource or from the built-in tables. Each
 * newInstance call then creates fresh handler objects from those names. Import handlers are
 * indexed under every element name they declare, and export handlers under their entity interface
 * name. Later lookups go only through the instance maps.
 */
package com.selnolia.apps.productMgr.dataSynd;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The import and export handlers of one data syndication run. The handler classes are read from
 * the class path resource com/selnolia/apps/productMgr/dataSynd/DataSyndicationConfig.xml:
 * <pre>
 * &lt;DataSyndicationConfig&gt;
 *   &lt;ImportHandler class="...ProductImportHandler"/&gt;   (handles the element names it declares)
 *   &lt;ExportHandler entity="com.selnolia.api.appservices.productService.IBizFeature" class="...FeatureExportHandler"/&gt;
 * &lt;/DataSyndicationConfig&gt;
 * </pre>
 * Without the resource the built-in table below is used. Every call of newInstance makes new
 * handler objects, since handlers keep state of their run.
 */
public class DataSyndicationConfig
{
    private static final Logger log = LogManager.getLogger(DataSyndicationConfig.class);

    public static final String CONFIG_RESOURCE = "com/selnolia/apps/productMgr/dataSynd/DataSyndicationConfig.xml";

    private static final String PKG = "com.selnolia.apps.productMgr.dataSynd.";
    private static final String API = "com.selnolia.api.appservices.productService.";

    /** Built-in import handler classes. */
    private static final String[] DEFAULT_IMPORT = {
        PKG + "ResourceTypeImportHandler",
        PKG + "DomainImportHandler",
        PKG + "FeatureTypeGroupImportHandler",
        PKG + "FeatureTypeImportHandler",
        PKG + "FeatureImportHandler",
        PKG + "CategoryImportHandler",
        PKG + "ProductImportHandler",
    };

    /** Built-in export handlers: entity interface name, class. */
    private static final String[][] DEFAULT_EXPORT = {
        { API + "IBizResourceType", PKG + "ResourceTypeExportHandler" },
        { API + "IBizDomain", PKG + "DomainExportHandler" },
        { API + "IBizFeatureTypeGroup", PKG + "FTGExportHandler" },
        { API + "IBizFeatureType", PKG + "FTExportHandler" },
        { API + "IBizFeature", PKG + "FeatureExportHandler" },
        { API + "IBizProductCategory", PKG + "CategoryExportHandler" },
        { API + "IBizProduct", PKG + "ProductExportHandler" },
    };

    /**
     * Null until loadClassNames has run, and sImportClasses doubles as the loaded marker; the
     * names stay for the life of the class, so a changed resource is seen only when the class is
     * loaded again.
     */
    private static String[] sImportClasses;
    private static String[][] sExportClasses;

    /** element name -> ImportHandler */
    private Map mImportHandlers = new LinkedHashMap();
    /** entity interface name -> ExportHandler */
    private Map mExportHandlers = new HashMap();

    /**
     * Private, so instances come only from newInstance.
     */
    private DataSyndicationConfig()
    {
    }

    /** A configuration with new handler objects. */
    public static DataSyndicationConfig newInstance()
    {
        // The names are loaded at most once; later calls reuse the static arrays and only create
        // new handler objects.
        loadClassNames();
        DataSyndicationConfig config = new DataSyndicationConfig();
        // A handler is put under each element name it declares: DomainImportHandler declares
        // DomainUpdate and DomainDelete, so both keys point to one object. A later handler
        // declaring a name already in use replaces the earlier mapping.
        for (int i = 0; i < sImportClasses.length; i++) {
            Object o = instantiate(sImportClasses[i]);
            if (o instanceof ImportHandler) {
                ImportHandler handler = (ImportHandler) o;
                for (Iterator it = handler.getHandledElementNames().iterator(); it.hasNext();) {
                    config.mImportHandlers.put(it.next(), handler);
                }
            } else if (o != null) {
                log.error(sImportClasses[i] + " is not an ImportHandler");
            }
        }
        // Column 0 is the entity interface name and column 1 the class; a repeated entity name
        // keeps the last handler.
        for (int i = 0; i < sExportClasses.length; i++) {
            Object o = instantiate(sExportClasses[i][1]);
            if (o instanceof ExportHandler) {
                config.mExportHandlers.put(sExportClasses[i][0], o);
            } else if (o != null) {
                log.error(sExportClasses[i][1] + " is not an ExportHandler");
            }
        }
        return config;
    }

    /** The import handler of an element name, or null. */
    public ImportHandler getImportHandler(String aElementName)
    {
        return (ImportHandler) mImportHandlers.get(aElementName);
    }

    /** The distinct import handlers, in configuration order. */
    public Set getImportHandlerSet()
    {
        // A new set each call; a handler mapped under several names appears once, in the order it
        // was first put.
        return new LinkedHashSet(mImportHandlers.values());
    }

    /** The element names that have an import handler. */
    public Set getImportElementNameSet()
    {
        // A read-only view of the live key set, so callers cannot add or drop element names.
        return Collections.unmodifiableSet(mImportHandlers.keySet());
    }

    /** The export handler of an entity interface name, or null. */
    public ExportHandler getExportHandler(String aEntityInterfaceName)
    {
        return (ExportHandler) mExportHandlers.get(aEntityInterfaceName);
    }

    /**
     * Needs a no-argument constructor; any failure, linkage errors included, is logged and gives
     * null, so one bad class drops only that handler and not the run.
     */
    private static Object instantiate(String aClassName)
    {
        try {
            return Class.forName(aClassName).getDeclaredConstructor().newInstance();
        } catch (Throwable t) {
            log.error("Cannot create the data syndication handler " + aClassName + ": " + t, t);
            return null;
        }
    }

    /**
     * Synchronized so that concurrent first calls parse the resource only once.
     */
    private static synchronized void loadClassNames()
    {
        if (sImportClasses != null) {
            return;
        }
        // These tables stay in use when the resource is not on the class path.
        String[] imports = DEFAULT_IMPORT;
        String[][] exports = DEFAULT_EXPORT;
        InputStream in = null;
        try {
            // The thread's context class loader is tried first, and the class's own loader only
            // when the thread has none.
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            if (cl == null) {
                cl = DataSyndicationConfig.class.getClassLoader();
            }
            in = cl.getResourceAsStream(CONFIG_RESOURCE);
            if (in != null) {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                dbf.setExpandEntityReferences(false);
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document doc = db.parse(in);
                NodeList nl = doc.getDocumentElement().getElementsByTagName("ImportHandler");
                // When the resource exists, its lists fully replace the built-in ones; a file
                // without ImportHandler elements gives no import handlers. A missing class
                // attribute gives an empty name, which then fails in instantiate and is skipped.
                imports = new String[nl.getLength()];
                for (int i = 0; i < nl.getLength(); i++) {
                    imports[i] = ((Element) nl.item(i)).getAttribute("class").trim();
                }
                nl = doc.getDocumentElement().getElementsByTagName("ExportHandler");
                exports = new String[nl.getLength()][2];
                for (int i = 0; i < nl.getLength(); i++) {
                    Element e = (Element) nl.item(i);
                    exports[i][0] = e.getAttribute("entity").trim();
                    exports[i][1] = e.getAttribute("class").trim();
                }
            }
        } catch (Exception e) {
            // Any parse error drops what was read so far, and both lists revert to the built-ins
            // together.
            log.error("Cannot read " + CONFIG_RESOURCE + ", the built-in handlers are used: " + e, e);
            imports = DEFAULT_IMPORT;
            exports = DEFAULT_EXPORT;
        } finally {
            // Errors on close are ignored because the names have already been read.
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
        // sImportClasses is the marker checked at the start, so it is assigned last and appears
        // only once both arrays are set.
        sExportClasses = exports;
        sImportClasses = imports;
    }
}
