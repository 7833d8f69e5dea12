/*
 * Reads offline configurations that are saved as XML files below a per-locale directory of the web
 * application. The listing methods find the .xml files in the directories under the saved or
 * incomplete area, load each file's header with ConfigurationsLoader, and return the headers
 * ordered by SavedConfigNameComparator. getLineItemDetails turns one saved file into text with an
 * XSLT stylesheet held as an application variable, after checking that the file name resolves
 * inside the chosen area.
 */
package com.selnolia.apps.configurator.offline;

import com.selnolia.api.apps.configurator.ConfiguratorException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.apps.configurator.util.DirLister;
import com.selnolia.dcm.core.SelnoliaAppEnv;
import com.selnolia.dcm.core.SelnoliaContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ConfigLocalReader extends  ConfigReader {
    private static final Logger log = LogManager.getLogger(ConfigLocalReader.class);
    /**
     * Replaced before every transform, since a StringReader can be read only once.
     */
    private StringReader bomStyleSheet = null;

    /**
     * Returns null when the offline.bomstylesheet application variable is unset;
     * getLineItemDetails turns that into a ConfiguratorException.
     */
    private StringReader getStyleSheetReader() {
        String temp = (String)SelnoliaAppEnv.getAppVariable("offline.bomstylesheet");
        if( null == temp ) {
            log.error( " ERROR: Missing bom stylesheet " );
            return null;
        }
        return  new StringReader( temp );
    }

    /** Retrieve the headers of the saved configurations **/
    public Collection getSavedConfigurations() {
        return loadSavedConfigurationsHeader( getSavedConfigurations( "savedconfigurations" ) );
    }

    public Collection getIncompleteConfigurations() {
        return loadSavedConfigurationsHeader( getSavedConfigurations( "incompleteconfigurations" ) );
    }

    /**
     * Each path is loaded synchronously by calling run() directly. The TreeSet keeps headers in
     * comparator order and drops any header the comparator ranks equal to one already added.
     */
    private Set  loadSavedConfigurationsHeader( Vector configList ) {
        log.debug( " LOADING CONFIGURATIONS HEADERS = " +configList.size() );
        Set savedHeaders = new TreeSet( new SavedConfigNameComparator() );
        for( int i = 0; i< configList.size(); i++ ) {
            ConfigurationsLoader nextLoader = new ConfigurationsLoader( (String)configList.elementAt( i ) );
            nextLoader.run();
            savedHeaders.add( nextLoader.getHeader() );
        }
        return savedHeaders;
    }

    /**
     * A Vector keeps every header from both areas, whereas getAllConfigurations() merges them into
     * one sorted set.
     */
    public Vector getConfigDetails() {
        Vector temp = new Vector();
        temp.addAll(getSavedConfigurations());
        temp.addAll(getIncompleteConfigurations());
        return temp;
    }

    public String getConfigDetails( String name ) {
        return null;
    }

    public String getLineItemDetails( String url ) throws ConfiguratorException {
        return getLineItemDetails(url, "incompleteconfigurations");
    }

    /**
     * Fails with ConfiguratorException when the stylesheet is missing, when url resolves outside
     * the chosen area, or when the transform throws.
     */
    public String getLineItemDetails( String url, String repType ) throws ConfiguratorException {
        bomStyleSheet =  getStyleSheetReader();
        if( null == bomStyleSheet ) {
            throw new com.selnolia.api.apps.configurator.ConfiguratorException( " Missing bom stylesheet" );
        }
        File inputFile = getInputFile( url, repType );
        if( null == inputFile ) {
            throw new com.selnolia.api.apps.configurator.ConfiguratorException( " Saved Configurations - invalid file name" );
        }
        String input = inputFile.toString();
        StringWriter result = new StringWriter();
        // now perform the conversion with our stylesheet.
        try {
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer t = tf.newTransformer( new StreamSource( bomStyleSheet ) );
            // The input is passed as a file path string, which StreamSource takes as the system ID
            // to read from.
            t.transform( new StreamSource( input ), new StreamResult( result ) );
        }
        catch (Exception e) {
            log.error( " ERROR IN TRANSFORMING..." );
            e.printStackTrace();
            throw new com.selnolia.api.apps.configurator.ConfiguratorException( e.toString() );
        }
        return result.toString();
    }

    private File getInputFile( String fileName, String repType ) {
        File temp = null;
        File baseDir = null;
        // Only "complete", in any letter case, selects savedconfigurations; every other value,
        // including null and "incompleteconfigurations", selects the incomplete area.
        if( null!=repType && (repType.equalsIgnoreCase( "complete" )) ) {
            baseDir = getSavedConfigurationsPath( "savedconfigurations" );
        }
        else {
            baseDir = getSavedConfigurationsPath( "incompleteconfigurations" );
        }
        temp = new File(baseDir,fileName);
        // Rejects names such as ../other/x.xml whose canonical path leaves baseDir; the caller
        // then throws.
        if( !isWithinDirectory( baseDir, temp ) ) {
            log.error( " Saved configuration file is outside of " + baseDir.toString() );
            return null;
        }
        return temp;
    }

    /**
     * Compares canonical paths, so ".." segments are resolved before the prefix test, and an
     * IOException counts as outside.
     */
    private boolean isWithinDirectory( File baseDir, File file ) {
        try {
            String basePath = baseDir.getCanonicalPath();
            // The trailing separator stops a sibling such as /data/savedX/a.xml from passing for
            // the base /data/saved.
            if( !basePath.endsWith( File.separator ) ) {
                basePath = basePath + File.separator;
            }
            return file.getCanonicalPath().startsWith( basePath );
        }
        catch( java.io.IOException e ) {
            return false;
        }
    }

    /**
     * Parses the file at url, as given, into a DOM and hands it to getLineItemDetails(Document);
     * any failure, including a parse error, becomes a ConfiguratorException.
     */
    public String getLineItemDetails( String url, boolean isDOM ) throws ConfiguratorException {
        String temp = null;
        try {
            // try-with-resources closes the stream whether parsing succeeds or throws.
            try( FileInputStream inputStream = new FileInputStream( url ) ) {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setValidating( false );
            dbf.setIgnoringComments( true );
            dbf.setIgnoringElementContentWhitespace( true );
            dbf.setCoalescing( true );
            dbf.setExpandEntityReferences( false );
            // do not resolve external entities from the saved file
            dbf.setFeature( "http://xml.org/sax/features/external-general-entities", false );
            dbf.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
            DocumentBuilder db = null;
            db = dbf.newDocumentBuilder();
            Document doc = null;
            doc = db.parse( new InputSource( inputStream ) );
            temp = getLineItemDetails( doc );
            }
        }
        catch( Exception e ) {
            log.error( " Error loading saved Configurations " + e.toString() );
            e.printStackTrace();
            throw new com.selnolia.api.apps.configurator.ConfiguratorException( e.toString() );
        }
        return temp;
    }

    public String getLineItemDetails( Document doc ) throws ConfiguratorException {
        if( doc == null ) {
            throw new com.selnolia.api.apps.configurator.ConfiguratorException( " Saved Configurations is null" );
        }
        Element root = doc.getDocumentElement();
        NodeList bodyList = root.getElementsByTagName( "body" );
        int bodyCount = bodyList.getLength();
        Node body = bodyList.item( 0 );
        String temp = null;
        // A saved file must contain exactly one body element; zero or several are reported as
        // corrupted.
        if( bodyCount != 1 ) {  // corrupted saved configurations...
            throw new com.selnolia.api.apps.configurator.ConfiguratorException( " Saved Configurations - corrupted" );
        }
        StringWriter toWrite = new StringWriter();
        body = bodyList.item( 0 );
        temp = body.toString();

        return toWrite.toString();
    }

    /**
     * Unlike getConfigDetails(), saved and incomplete headers that the comparator ranks equal
     * collapse into one entry.
     */
    public Collection getAllConfigurations() {
        Set temp = new TreeSet( new SavedConfigNameComparator() );
        temp.addAll( getSavedConfigurations() );
        temp.addAll( getIncompleteConfigurations() );
        return temp;
    }

    /** Retrieve the file paths of the configurations of the given saved type **/
    public Vector getSavedConfigurations(String savedType) {
        // Collects the directories DirLister lists under the area's root, and for each .xml file
        // in them returns a full path built as directory plus separator plus name.
        String rootPath = getSavedConfigurationsPath(savedType).toString();
        Vector dirList = new DirLister(rootPath).listDirs();
        Vector savedConfigurations = new Vector();
        for( int i =0; i< dirList.size(); i++ ) {
            File nextDir = (File)dirList.elementAt(i);
            // Only names ending in .xml, matched case-sensitively, are kept.
            String [] files = nextDir.list(new FilenameFilter() {
                public boolean accept(File dir, String name) { return name.endsWith(".xml"); }
            });
            for( int j=0; j< files.length; j++ ) {
                String nextFile = files[ j ];
                String temp = (nextDir.toString()+File.separatorChar+nextFile);
                savedConfigurations.add(temp);
            }
        }
        return savedConfigurations;
    }

    /**
     * Builds the real path of /WEB-INF/data/config/offline/configurations, then the locale, then
     * savedType, so fr_FR and incompleteconfigurations give
     * .../configurations/fr_FR/incompleteconfigurations; a null or empty locale falls back to
     * en_US.
     */
    private File getSavedConfigurationsPath( String savedType ) {
        SelnoliaContext context = SelnoliaContext.getContext();
        File temp = null;

        if (context != null)
        {
            String localeString = SelnoliaI18N.getSelnoliaLocaleString();

            if (localeString == null || localeString.length() == 0)
            {
                localeString = "en_US";
            }

            temp =
                new File(context.getRealPath("/WEB-INF/data/config/offline/configurations"), localeString);

            log.debug("Using (" + localeString + ") Model Source");

            temp = new File( temp, savedType );
        }
        // Without a SelnoliaContext, a fixed absolute default directory is returned whatever
        // savedType was requested.
        if (temp == null)
        {
            log.warn("Context path null - /data/config/configurations/" + savedType +
                " does not exists ..using default dir ");
            temp = new File("c:/apps/tomcat4.0/webapps/selnolia/web-inf/data/config/configurations/savedconfigurations");
        }

        log.debug( " Model Source Path ="+ temp.toString()) ;
        return temp;
    }
}
