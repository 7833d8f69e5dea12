/*
 * Checks store inventory for a list of availability request lines. It turns them into a Promise
 * XML request, sends that to the findInventory API, and wraps each returned Option element as an
 * AvailabilityOption. find drives the flow, and getYantraAPIInput builds the request. While
 * building it, getYantraAPIInput also fills a map of assembly components that are kept out of the
 * request, and that map is handed to every option. The options share one map from node id to
 * assignment lists, which populateStoreDtl uses to fetch store details through IStoreDetails and
 * attach them to each assignment.
 */
package com.selnolia.appservices.availability;

import com.selnolia.api.appservices.availability.AvailabilityAssignment;
import com.selnolia.api.appservices.availability.AvailabilityOption;
import com.selnolia.api.appservices.availability.AvailabilityRequest;
import com.selnolia.api.appservices.availability.IStoreAvailability;
import com.selnolia.api.appservices.availability.IStoreDetails;
import com.selnolia.api.appservices.availability.SAContext;
import com.selnolia.api.appservices.availability.StoreInfo;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsLookupHelper;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.appservices.appServiceUtils.OFApiHelper;
import com.selnolia.bean.simple.LightWeightPartnerBean;

import java.util.ArrayList;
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

public class StoreAvailability implements IStoreAvailability {
    /**
     * Name of the remote API and the message type passed with it to OFApiHelper.invokeAPI.
     */
    private static final String STORE_AVAIL_API_NAME="findInventory";
    private static final String STORE_AVAIL_MSG_TYPE="StoreAvailability";
    private static final Logger _log=LogManager.getLogger(StoreAvailability.class);

    public StoreAvailability() {
    }

    /**
     * A failure of the API call itself is only logged and yields an empty list, while any other
     * failure, while building the request or reading the reply, is wrapped in ICCException.
     */
    public List find(SAContext oStoreCtx,List oSKUAvailReqList) throws ICCException {
        List options=new ArrayList();
        try {
            // Filled by getYantraAPIInput with the component lines left out of the request, keyed
            // as SKU plus "::" plus the parent line key, then passed to each AvailabilityOption
            // constructor.
            Map oAssemblyComponentMap=(Map)new HashMap();
            Document inDoc=getYantraAPIInput(oStoreCtx,oSKUAvailReqList,oAssemblyComponentMap);
            Document outDoc=null;
            try {
                outDoc = OFApiHelper.getInstance().invokeAPI(STORE_AVAIL_API_NAME,STORE_AVAIL_MSG_TYPE,inDoc);
            } catch (Exception ex) {
                _log.error(ex);
                return options;
            }
            NodeList optionNodeList=outDoc.getElementsByTagName("Option");
            // Shared by all options; populateStoreDtl reads it as node id to a list of
            // AvailabilityAssignment, so the options must have added their assignments here before
            // that call.
            Map oStoreAssignmentMap=new HashMap();
            for (int i = 0;i < optionNodeList.getLength();i++) {
                AvailabilityOption oOption = new AvailabilityOption((Element)optionNodeList.item(i),oStoreAssignmentMap,
                    oAssemblyComponentMap);
                options.add(oOption);
            }
            populateStoreDtl(options,oStoreAssignmentMap);
            return options;
        } catch (Exception ex) {
            throw new ICCException(ex);
        }
    }

    /**
     * populates the store details
     * @param options
     * @param oStoreAssignmentMap
     * @throws Exception
     */
    private void populateStoreDtl(List options,Map oStoreAssignmentMap) throws Exception {
        // With no assignments the store details service is not called at all.
        List oNodeList=new ArrayList(oStoreAssignmentMap.keySet());
        if (oNodeList.size() <= 0)
            return;
        IStoreDetails oStoreDtlAPI=(IStoreDetails)OMWrapper.getObject(IStoreDetails.class);
        Map oNodeDtlMap=oStoreDtlAPI.get(oNodeList);
        Iterator iter=oNodeDtlMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry anEntry=(Map.Entry)iter.next();
            String sNode=(String)anEntry.getKey();
            StoreInfo oStoreDtl=(StoreInfo)anEntry.getValue();
            // Every assignment for the node gets the same StoreInfo instance; a node present in
            // the details map with a null value passes null to setStoreInfo.
            List oAssignmentList=(List)oStoreAssignmentMap.get(sNode);
            Iterator iIter=oAssignmentList.iterator();
            while (iIter.hasNext()) {
                AvailabilityAssignment oAssignment=(AvailabilityAssignment)iIter.next();
                oAssignment.setStoreInfo(oStoreDtl);
            }
        }
    }

    /**
     * Constructs the yantra API input
     * @param oStoreCtx
     * @param oSKUAvailReqList
     * @param oAssemblyComponentMap
     * @throws Exception
     */

    private Document getYantraAPIInput(SAContext oStoreCtx,List oSKUAvailReqList,Map oAssemblyComponentMap)
        throws Exception {
        DocumentBuilder oDocBuilder=DocumentBuilderFactory.newInstance().newDocumentBuilder();
        Document inDoc=oDocBuilder.newDocument();
        Element promiseElem=inDoc.createElement("Promise");
        inDoc.appendChild(promiseElem);
        // Resolves the store front key to a partner so that its partner id can serve as
        // OrganizationCode; access checks are disabled for this lookup.
        IDsQuery query=QueryHelper.newWhereClause("PartnerKey",DsQueryOperators.EQUALS,oStoreCtx.getStoreFrontKey()
                                                  .toString());
        DataContext dataContext=new DataContext();
        dataContext.disableAccessCheck();
        LightWeightPartnerBean oPartner=(LightWeightPartnerBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.LightWeightPartnerBean");
        oPartner.restore(dataContext,query);
        promiseElem.setAttribute("OrganizationCode",oPartner.getPartnerID());

        promiseElem.setAttribute("FulfillmentType",AvailabilityOFApiUtil.getInstance().getStoreFulfillmentType());
        Element promiseLinesElem=inDoc.createElement("PromiseLines");
        promiseElem.appendChild(promiseLinesElem);
        AvailabilityRequest oRequestLine;
        List oComponentLines=new ArrayList();
        Map oLineMap=new HashMap();
        Map oLinesInXML=new HashMap();
        // Single pass over the requests: top-level lines are written at once, children whose
        // parent has already been seen are handled on the spot, and children that arrive before
        // their parent are deferred to oComponentLines until oLineMap holds every line.
        Iterator iter=oSKUAvailReqList.iterator();
        while (iter.hasNext()) {
            oRequestLine=(AvailabilityRequest)iter.next();
            if (oRequestLine.getLineKey() != null)
                oLineMap.put(oRequestLine.getLineKey(),oRequestLine);
            if (oRequestLine.getParentLineKey() == null) {
                // A top-level non-PCP configuration line is not sent on its own; it is written
                // only once one of its children is written.
                if (oRequestLine.getComponentType() != null &&
                    oRequestLine.getComponentType().equals(AvailabilityConstants.PRODUCT_TYPE_NON_PCP_CONFIGURATION))
                    continue;
                oLinesInXML.put(oRequestLine.getLineKey(),"");
                addPromiseLine(inDoc,promiseLinesElem,oRequestLine,null);
                continue;
            }
            if (oLineMap.containsKey(oRequestLine.getParentLineKey())) {
                AvailabilityRequest oParentLine=(AvailabilityRequest)oLineMap.get(oRequestLine.getParentLineKey());
                // A child of a parent that is neither configurable nor a non-PCP configuration is
                // an assembly component, so it is kept out of the request and recorded instead;
                // for example SKU A100 under parent line key 7 is stored under "A100::7".
                if (!oParentLine.isConfigurable() &&
                    (oParentLine.getComponentType() == null || !oParentLine.getComponentType()
                     .equals(AvailabilityConstants.PRODUCT_TYPE_NON_PCP_CONFIGURATION))) {
                    oAssemblyComponentMap.put(oRequestLine.getSKU() + "::" + oParentLine.getLineKey().toString(),
                                              oRequestLine);
                    continue;
                }
                oLinesInXML.put(oRequestLine.getLineKey(),"");
                addPromiseLine(inDoc,promiseLinesElem,oRequestLine,oParentLine);
                // Writes the parent after its child if it is not already in the request, which is
                // how a skipped non-PCP configuration parent gets in; oLinesInXML keeps it from
                // being written twice.
                if (!oLinesInXML.containsKey(oRequestLine.getParentLineKey())) {
                    oLinesInXML.put(oRequestLine.getParentLineKey(),"");
                    addPromiseLine(inDoc,promiseLinesElem,oParentLine,null);
                }
                continue;
            }
            oComponentLines.add(oRequestLine);
        }
        // Applies the same rules to children listed before their parent, now that every line key
        // is in oLineMap.
        iter=oComponentLines.iterator();
        while (iter.hasNext()) {
            oRequestLine=(AvailabilityRequest)iter.next();
            AvailabilityRequest oMajorLineRequest=(AvailabilityRequest)oLineMap.get(oRequestLine.getParentLineKey());
            if (!oMajorLineRequest.isConfigurable() &&
                (oMajorLineRequest.getComponentType() == null || !oMajorLineRequest.getComponentType()
                 .equals(AvailabilityConstants.PRODUCT_TYPE_NON_PCP_CONFIGURATION))) {
                oAssemblyComponentMap.put(oRequestLine.getSKU() + "::" + oMajorLineRequest.getLineKey().toString(),
                                          oRequestLine);
                continue;
            }
            oLinesInXML.put(oRequestLine.getLineKey(),"");
            addPromiseLine(inDoc,promiseLinesElem,oRequestLine,oMajorLineRequest);
            if (!oLinesInXML.containsKey(oRequestLine.getParentLineKey())) {
                oLinesInXML.put(oRequestLine.getParentLineKey(),"");
                addPromiseLine(inDoc,promiseLinesElem,oMajorLineRequest,null);
            }
        }
        // The pickup address is sent as the ship-to address.
        AvailabilityOFApiUtil.getInstance().appendAddressElem(oStoreCtx.getPickupAddress(),promiseElem,"ShipToAddress");
        return inDoc;
    }

    /**
     *  populates the promise line
     * @param inDoc
     * @param promiseLinesElem
     * @param oRequestLine
     * @param oParentLine
     * @throws Exception
     */
    private void addPromiseLine(Document inDoc,Element promiseLinesElem,AvailabilityRequest oRequestLine,AvailabilityRequest oParentLine) throws Exception {
        // The PromiseLine is appended before its attributes are set, so lines appear in the order
        // addPromiseLine is called, which can put a parent after its child.
        Element promiseLineElem=inDoc.createElement("PromiseLine");
        promiseLinesElem.appendChild(promiseLineElem);
        promiseLineElem.setAttribute("ItemID",oRequestLine.getSKU());
        // Converts the internal unit of measure code to its external lookup code.
        promiseLineElem.setAttribute("UnitOfMeasure",
                                     DsLookupHelper.getInstance().getExternalLookUpCode("UnitOfMeasure",
            oRequestLine.getUnitOfMeasureCode()));
        promiseLineElem.setAttribute("RequiredQty",oRequestLine.getRequiredQty().toString());
        // ProductClass is always sent as an empty value.
        promiseLineElem.setAttribute("ProductClass","");
        if (oRequestLine.getLineKey() != null)
            promiseLineElem.setAttribute("LineId",oRequestLine.getLineKey().toString());
        if (oParentLine != null) {
            // The bundle parent id is taken from the child's own parent key, not from oParentLine.
            promiseLineElem.setAttribute("BundleParentLineId",oRequestLine.getParentLineKey().toString());
            // The child quantity divided by the parent quantity, truncated. For example, parent 1
            // and child 2 give 2, while parent 2 and child 6 give 3.
            int kitQty=(int)(oRequestLine.getRequiredQty() / oParentLine.getRequiredQty());
            promiseLineElem.setAttribute("KitQty",Integer.toString(kitQty));
        }
    }
}
