/*
 * Writes one configuration to the file named by getURL2Write(): a configurations element holding a
 * header line and the caller's XML wrapped in a body element. The header is built from the
 * inherited fields. It is also added to the shared offline.configurationsheaderlist application
 * variable, which is kept sorted with SavedConfigNameComparator. write() opens the out stream that
 * writeHeader() writes to, so writeHeader() works only during write().
 */
package com.selnolia.apps.configurator.offline;

import com.selnolia.dcm.core.SelnoliaAppEnv;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConfigLocalWriter extends ConfigWriter {
    private static final Logger log = LogManager.getLogger(ConfigLocalWriter.class);

    /**
     * Opened anew by each write() call and written to by writeHeader().
     */
    OutputStreamWriter out = null;
    private ConfigurationsHeader getConfigHeader() {
        ConfigurationsHeader header = new ConfigurationsHeader();
        header.setDateSaved( getDateSaved() );
        header.setModelName( modelName );
        header.setUserGivenName( userGivenName );
        header.setModelVersion( modelVersion );
        header.setCustomerType( customerType );
        header.setCurrency( currency );
        String statusFlag = "Incomplete";
        // isDone() is checked before isComplete(), so a configuration that is both is labelled
        // Ready for Synch.
        if( isDone() ) { // done..
            statusFlag =  "Ready for Synch";
        }
        else if( isComplete() ) {
            statusFlag = "Complete";
        }
        else {
            statusFlag =  "Incomplete";
        }
        header.setStatus( statusFlag );
        header.setModelFile( getModelURL( modelFile ) );
        header.setSavedFile( getFileName() );
        header.setFileURL( getURL2Write() );
        return header;
    }

    /**
     * Drops everything up to and including the first ?> so that an XML declaration does not end up
     * inside body; for example, <?xml version="1.0"?><cfg/> becomes <body><cfg/></body>.
     */
    private String getConfigurationBody( String toWrite ) {
        StringBuffer temp = new StringBuffer("<body>");
        if( toWrite.indexOf( "?>" ) != -1 ) {
            temp.append( toWrite.substring( toWrite.indexOf( "?>" )+2 ) );
        }
        else {
            temp.append( toWrite );
        }
        temp.append( "</body>" );
        return temp.toString();
    }

    private void writeHeader( ConfigurationsHeader configHeader ) throws IOException {
        // Same lock as OfflineSavedConfigurations, which reads, copies and replaces this list.
        synchronized( OfflineSavedConfigurations.class ) {
        // The header joins the shared list, and the list is re-sorted, before the header is
        // written to the file; if that file write then fails, the header stays in the list.
        ArrayList temp = (ArrayList)SelnoliaAppEnv.getAppVariable( "offline.configurationsheaderlist" );
        if( null != temp ) {
            temp.add( configHeader );
            Collections.sort( temp, new SavedConfigNameComparator() );
        }
        else {
            log.error( " Missing Configuration Headers List ..." );
            temp = new ArrayList();
            temp.add( configHeader );
            SelnoliaAppEnv.setAppVariable( "offline.configurationsheaderlist", temp );
        }
        }
        out.write( configHeader.unMarshall() +  System.getProperty("line.separator","\n") );
    }


    public void write( String toWrite ) throws OfflineConfigException {
        try  {   // write out.
            // FileOutputStream replaces any existing file, and OutputStreamWriter encodes with the
            // platform default charset.
            out = new OutputStreamWriter( new FileOutputStream( getURL2Write() ) );
            out.write( "<configurations>" +  System.getProperty("line.separator","\n") );
            writeHeader( getConfigHeader() );
            out.write( getConfigurationBody( toWrite ) +  System.getProperty("line.separator","\n") );
            out.write( "</configurations>" +  System.getProperty("line.separator","\n") );
            out.flush();
            out.close();
        }
        catch( IOException writeEx ) {
            log.error( " Error Writing configurations for "+ userGivenName + " Reason" + writeEx.getMessage() );
            throw new OfflineConfigException( writeEx );
        }
        finally {
            // Closes the stream on every path; after a successful write it is already closed, and
            // a second close has no further effect.
            if( null != out ) {
                try {
                    out.close();
                }
                catch( IOException closeEx ) {
                    log.warn( " Error closing configurations file for "+ userGivenName + " Reason" + closeEx.getMessage() );
                }
            }
        }
    }
}
