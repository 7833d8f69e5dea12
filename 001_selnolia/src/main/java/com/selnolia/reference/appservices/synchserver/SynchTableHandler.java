package com.selnolia.reference.appservices.synchserver;

import com.selnolia.api.objmgr.OMWrapper;

import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Synch handler for tables.
 * 
 * Each "table" child of the request is passed to the table handler
 * whose object name is configured as the argument named after the
 * remote table name.
 */
public class SynchTableHandler extends BaseSynchHandler {
    private static final Logger log = LogManager.getLogger(SynchTableHandler.class);


	//*******************************************************************
	// Member variables
	//*******************************************************************
    private HashMap m_arguments      = new HashMap();

	//*******************************************************************
	// General synch handler method
	//*******************************************************************
    public void handleArgument(String argument, String parameter) {
        // Store each argument as a key-value pair in the hashmap.
        System.out.println(argument+"="+parameter);
        m_arguments.put(argument, parameter);
    }

	//*******************************************************************
	// execute table handler
	//*******************************************************************
    public SynchResponse execute (SynchNode request, Reader extraContent) throws Exception {
        //*******************************************************************
        // Each table is defined as a child node under the request node.
        // Iterate through the requested child.
        //*******************************************************************
        ArrayList children = request.getChildren();
        Iterator items = null;

        SynchNode result = new SynchNode("actions");
        SynchResponse ret = null;

        //**************************************************************************
        // Create the result node (this is the outgoing message header)
        //**************************************************************************
        result = new SynchNode("actions", request, false);
        System.out.println(request.toXML());

        //***************************************************************
        // Go through each table node and call the appropriate run table
        //***************************************************************
        for (int i = 0; i < children.size(); i++) {
            SynchNode child = (SynchNode) children.get(i);

            if (child.getName().equals("table")) {
                String tableName = child.getProperty("remoteTableName");
                String handlerClass = (String)m_arguments.get(tableName);
                try {
                    ITableHandler subHandler = (ITableHandler)OMWrapper.getObjectByName(handlerClass);
                    if (subHandler == null) 
                        throw new Exception("");
                    System.out.println("Calling table handler '"+handlerClass+"'");
                    subHandler.handleRequest(tableName, handlerClass, request, child, result, extraContent, m_selnoliaRequest,m_selnoliaResponse, m_arguments);
                } catch (Throwable t) {
                    System.out.println("Couldn't find table handler '"+handlerClass+"'");
                    t.printStackTrace();
                    throw new Exception("Table handler '"+handlerClass+"' failed for table '"+tableName+"'", t);
                }
            }
        }

        ret = new SynchResponse(result, null);
        
        return ret;
    } // execute
}// SynchTableHandler
