/*
 * Fetches location settings by calling the getRuleList API through OFApiHelper and turning the
 * reply into Properties. getAPIInput builds the request, getAllRules sends it, and extractOutput
 * maps each returned Rules element's RuleSetFieldName to its RuleSetValue. Each location getter
 * calls getAllRules again, so every lookup is a separate API call. A key missing from the reply
 * gives null. Tenant, export and import locations are outside this lookup and return null.
 */
package com.selnolia.apps.visualModeler.util;

import com.selnolia.api.apps.visualModeler.IGetLocationRules;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.xml.XMLUtils;
import com.selnolia.appservices.appServiceUtils.OFApiHelper;

import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class provides utility methods to fetch all model repository path 
 * using the getRuleList API call.
 */

public class GetLocationRulesPreOmni implements IGetLocationRules
{    
    private static final Logger _log = LogManager.getLogger(GetLocationRulesPreOmni.class);
    private static final String GET_RULE_LIST_API_NAME = "getRuleList";
    private static final String GET_MSG_TYPE = "";
  
    public GetLocationRulesPreOmni() {
        
    }    
    
    public Properties getAllRules() throws ICCException {
        Properties rules = new Properties();
       
        // The two failure paths differ. If the API call fails, the error is logged and empty
        // Properties come back, so the getters return null. A failure while building the request
        // or reading the reply is wrapped in ICCException instead.
        try {
            Document inDoc = getAPIInput();
            Document outDoc = null;
            try {
                outDoc = OFApiHelper.getInstance().invokeAPI(GET_RULE_LIST_API_NAME, GET_MSG_TYPE, inDoc);
            } catch (Exception ex) {
                _log.error(ex);
                return rules;
            }
            rules = extractOutput(outDoc);
            return rules;
        } catch (Exception ex) {
            throw new ICCException(ex);            
        }            
    }
    
    private Properties extractOutput(Document outDoc) {
        Properties prop = new Properties();
        Element outElement = outDoc.getDocumentElement();
        // getElementsByTagName searches only the descendants of the reply's root, not the root
        // itself. A reply with no nested Rules yields empty Properties.
        NodeList ruleList = outElement.getElementsByTagName("Rules");
        if(ruleList != null) {
            for(int i = 0; i < ruleList.getLength(); i++) {
                Element rulesElement = (Element)ruleList.item(i);
                String fieldName = rulesElement.getAttribute("RuleSetFieldName");
                String fieldValue = rulesElement.getAttribute("RuleSetValue");  
                // Under DOM a missing attribute reads as an empty string. A field name that
                // repeats keeps its last value.
                prop.setProperty(fieldName,fieldValue);
            }
        }        
        return prop;
    }
    
    private Document getAPIInput() throws ParserConfigurationException {
        DocumentBuilder oDocBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        Document inDoc = oDocBuilder.newDocument();       
        // Asks for rules of organisation DEFAULT whose RuleSetFieldName matches any of the three
        // names under Or. Each getter below reads one of these names.
        Element apiElement = inDoc.createElement("Rules");
        apiElement.setAttribute("OrganizationCode","DEFAULT");
        
        Element complexQueryElement = inDoc.createElement("ComplexQuery");
        apiElement.appendChild(complexQueryElement);
        Element orElement =inDoc.createElement("Or");
        complexQueryElement.appendChild(orElement);
        Element expElement = inDoc.createElement("Exp");
        expElement.setAttribute("Name","RuleSetFieldName");
        expElement.setAttribute("Value","YIC_PROPERTY_FILES");
        orElement.appendChild(expElement);
        expElement = inDoc.createElement("Exp");
        expElement.setAttribute("Name","RuleSetFieldName");
        expElement.setAttribute("Value","MODEL_REPOSITORY");
        orElement.appendChild(expElement);
        expElement = inDoc.createElement("Exp");
        expElement.setAttribute("Name","RuleSetFieldName");
        expElement.setAttribute("Value","RULE_LOCATION");
        orElement.appendChild(expElement);
        
        // The root is attached only after the whole query tree under it is built.
        inDoc.appendChild(apiElement);  
        // The DOM-to-string conversion runs even when debug logging is off, because the argument
        // is built before the call.
        _log.debug("input XML to Yantra to getRuleList is :" + XMLUtils.DOMtoString(inDoc));
        return inDoc;
    }
    
    @Override
    public String getModelRepository() throws ICCException {
        Properties prop = getAllRules();
        // This key must match one of the names requested in getAPIInput, or the result is always
        // null.
        String modelRepo = prop.getProperty("MODEL_REPOSITORY");
        return modelRepo;
    }
    
    public String getPropertyFilesLocation() throws ICCException {
        Properties prop = getAllRules();
        String propLoc = prop.getProperty("YIC_PROPERTY_FILES");
        return propLoc;
    }
    
    public String getRuleLocation() throws ICCException {
        Properties prop = getAllRules();
        String ruleLoc = prop.getProperty("RULE_LOCATION");
        return ruleLoc;
    }
    
    public String getTenantsLocation() throws ICCException {
    	return null;
    }

	@Override
	public String getExportsLocation() throws ICCException {
    	return null;
	}

	@Override
	public String getImportsLocation() throws ICCException {
    	return null;
	}    
}
