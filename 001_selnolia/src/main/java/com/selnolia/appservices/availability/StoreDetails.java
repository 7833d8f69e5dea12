/*
 * Looks up ship node details for a list of store ids and returns a map from store id to StoreInfo.
 * It sends a ShipNode query with one OR'd expression per distinct id to the getShipNodeList API,
 * and each returned ShipNode element becomes a StoreInfo. getYantraAPIInput seeds the result map
 * with every requested id mapped to null. Ids the API does not return, or every id when the call
 * fails, therefore stay in the map with null values.
 */
package com.selnolia.appservices.availability;

import com.selnolia.api.appservices.availability.IStoreDetails;
import com.selnolia.api.appservices.availability.StoreInfo;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.xml.XMLUtils;
import com.selnolia.appservices.appServiceUtils.OFApiHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class StoreDetails implements IStoreDetails {

    private static final Logger _log=LogManager.getLogger(StoreDetails.class);
    private static final String STORE_DTL_API_NAME="getShipNodeList";
    private static final String STORE_DTL_MSG_TYPE="StoreDetail";

    public StoreDetails() {
    }

    /**
     * Null or empty input yields null rather than an empty map, a failed API call is logged and
     * returns the map of null placeholders, and other failures become ICCException.
     */
    public Map get(List storeIds) throws ICCException {
        if(storeIds == null || storeIds.size() == 0)
            return null;
        Map oUniqueStoreDtlMap=new HashMap();
        try {
            Document inDoc=getYantraAPIInput(storeIds,oUniqueStoreDtlMap);
            Document outDoc=null;
            try {
                outDoc = OFApiHelper.getInstance().invokeAPI(STORE_DTL_API_NAME,STORE_DTL_MSG_TYPE,inDoc);
            } catch (Exception ex) {
                _log.error(ex);
                return oUniqueStoreDtlMap;
            }
            NodeList nodeElemList=outDoc.getElementsByTagName("ShipNode");
            for (int i = 0;i < nodeElemList.getLength();i++) {
                StoreInfo oStoreInfo = new StoreInfo((Element)nodeElemList.item(i));
                // Overwrites the null placeholder for that id; a StoreInfo whose id was not
                // requested is added as a new entry.
                oUniqueStoreDtlMap.put(oStoreInfo.getStoreId(),oStoreInfo);
            }
            return oUniqueStoreDtlMap;
        } catch (Exception ex) {
            throw new ICCException(ex);
        }
    }

    private Document getYantraAPIInput(List storeIds,Map oStoreDtlMap) throws Exception {
        DocumentBuilder oDocBuilder=DocumentBuilderFactory.newInstance().newDocumentBuilder();
        Document inDoc=oDocBuilder.newDocument();
        Element shipNodeElem=inDoc.createElement("ShipNode");
        Element complexQueryElem=inDoc.createElement("ComplexQuery");
        Element nodeORNodeElem=inDoc.createElement("Or");
        inDoc.appendChild(shipNodeElem);
        shipNodeElem.appendChild(complexQueryElem);
        complexQueryElem.appendChild(nodeORNodeElem);
        String storeId=null;
        Iterator storeIter=storeIds.iterator();
        while (storeIter.hasNext()) {
            storeId=(String)storeIter.next();
            // The map doubles as a duplicate check, so for ids [S1, S1, S2] only two Exp elements
            // are written and the map ends as {S1=null, S2=null}.
            if (!oStoreDtlMap.containsKey(storeId)) {
                Element expressionElem=inDoc.createElement("Exp");
                nodeORNodeElem.appendChild(expressionElem);
                expressionElem.setAttribute("Name","ShipNode");
                expressionElem.setAttribute("Value",storeId);
            }
            oStoreDtlMap.put(storeId,null);
        }
        _log.debug("input XML to Yantra to getStoreDetails is :" + XMLUtils.DOMtoString(inDoc));
        return inDoc;
    }
}
