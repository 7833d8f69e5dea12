package com.selnolia.reference.apps.productMgr.controller;

import com.selnolia.api.exception.ICCException;
import com.selnolia.apps.productMgr.dataSynd.ImportContext;
import com.selnolia.apps.productMgr.dataSynd.ImportManager;
import com.selnolia.apps.productMgr.dataSynd.MessageImportContext;
import com.selnolia.dcm.core.ControllerException;
import com.selnolia.dcm.messaging.MessagingController;
import com.selnolia.dcm.messaging.XMLRequest;
import com.selnolia.dcm.messaging.XMLResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A synchronous controller used to import information that is formatted
 * in XML. 
 */
public class CatalogController extends MessagingController {

    /**
     * All three names refer to the same logger.
     */
    private static final Logger log = LogManager.getLogger(CatalogController.class);
    
    
    /**
     * The point of entry for all incoming messages.
     * 
     * @exception ControllerException
     * @exception ICCException
     * @exception IOException
     * 
     */
    public void execute() throws ControllerException, ICCException,
            IOException {
    	log.info("> CatalogController.execute");
        String messageType = null;
        ImportManager im = ImportManager.newInstance();
        // The request and response are cast to the messaging types, so this controller only works
        // when dispatched as an XML message.
        ImportContext importContext = new MessageImportContext(((XMLRequest)request).getAccessor().getInboundMessage(), ((XMLRequest) request).getAccessor()
													        .getMessageCategory());
    	log.info("> ImportContext.Import");
        // Any exception from the import propagates out of execute, and then no reply is written.
        im.Import( importContext, false);
    	log.info("< ImportContext.Import");
        // Reached only after the import returns, so the reply always carries status code 0.
        sendReply(importContext);
    	log.info("> CatalogController.execute");
    }
    
    /**
     * <p> Response to send to a source application.
     * 
     * @param importContext
     *            instance of the ImportContext that contains the import
     *            information.
     * @throws IOException
     *             if an I/O error occurs.
     */
    private void sendReply( ImportContext importContext ) 
            throws IOException {
        OutputStream out =
            ((XMLResponse)response).getOutputStream();
        String enc = "UTF-8";
        PrintWriter pw = null;
        try {
            pw = new PrintWriter( new OutputStreamWriter( out, enc ) );
        } catch ( UnsupportedEncodingException e ) {
            // An unsupported encoding falls back to the platform default charset.
            pw = new PrintWriter( new OutputStreamWriter( out ) );
        }
        pw.println( buildSuccessResponse( importContext ) );
        // The writer is flushed but not closed, so the response stream is left open.
        pw.flush();
    }

    /**
     * <p>Builds the success response for the message to be sent back to the
     * source application.
     * 
     * @param  importContext a reference to the ImportContext that contains
     *                       information about the import process.
     * @return The response XML string to be sent back to the source application.
     */
    private String buildSuccessResponse( ImportContext importContext )
    {
    	StringBuffer response = new StringBuffer();
        
        response.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
        response.append("<dXML>\n");
        response.append("\t<MessageHeader>\n");
        
        response.append("\t\t<MessageType>CatalogResponse</MessageType>\n");
        response.append("\t\t<MessageVersion>4.0</MessageVersion>\n");
        response.append("\t\t<MessageID/>\n");
        response.append("\t\t<SessionID/>\n");
        response.append("\t</MessageHeader>\n");
        
        response.append("\t<ResponseHeader>\n");
        response.append("\t<ResponseStatusCode>0</ResponseStatusCode>\n");
        response.append("\t</ResponseHeader>\n");
        
        // The import context appends its own elements into the same buffer, so it must come after
        // the headers and before the closing dXML tag.
        importContext.toXMLElement(response);

        response.append("</dXML>\n");

        return response.toString();
    }
}
