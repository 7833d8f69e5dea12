package com.selnolia.appservices.availability;

import com.selnolia.api.apps.appUtils.OFUtil;
import com.selnolia.api.apps.appUtils.YantraDateFormatter;
import com.selnolia.api.appservices.availability.AvailabilityAssignment;
import com.selnolia.api.appservices.availability.AvailabilityRequest;
import com.selnolia.api.appservices.availability.AvailabilityResult;
import com.selnolia.api.appservices.availability.ILineLevelStoreAvailability;
import com.selnolia.api.appservices.availability.SAContext;
import com.selnolia.api.appservices.availability.StoreInfo;
import com.selnolia.api.dataservices.DsLookupHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.xml.XMLUtils;
import com.selnolia.appservices.appServiceUtils.OFApiHelper;

import edu.emory.mathcs.backport.java.util.Collections;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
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
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class LineLevelStoreAvailability implements ILineLevelStoreAvailability {
	private static final String SURROUNDING_STORE_LIST_API_NAME = "getSurroundingNodeList";
	private static final String STORE_AVAIL_API_NAME = "findInventory";
	private static final Logger _log = LogManager.getLogger(StoreAvailability.class);
	
	
	public List find(SAContext oStoreCtx, List oSKUAvailReqList)
			throws ICCException {
		
		try {
			List assignmentList = getSurroundingNodeList(oStoreCtx); 
			return getStoreBasedAvailability(oStoreCtx, oSKUAvailReqList, assignmentList);

		} catch (Exception ex) {
			throw new ICCException(ex);
		}

	}

	/**
	 * Builds one availability result per requested line, filled with an assignment
	 * per surrounding store.
	 */
	private List getStoreBasedAvailability(
			SAContext oStoreCtx, final List oSKUAvailReqList,
			List assignmentList) throws Exception {

		final List options = new ArrayList();
		final Map oAssemblyComponentMap = new HashMap();
		final Map lineResultMap = new HashMap();
		AvailabilityResult availResultLine;
		//Initialise the lineResultMap
		for(int i = 0;i<oSKUAvailReqList.size();i++) {
			availResultLine = new AvailabilityResult((AvailabilityRequest)(oSKUAvailReqList.get(i)));
			// Keyed by the line key's string form. A duplicate key replaces the earlier result, so
			// it drops out of options.
			lineResultMap.put(availResultLine.getLineKey().toString(),availResultLine);
			//If assignmentList size is 0 then set the assignmentList  as the one we got.The assignment will be empty
			if(assignmentList.size() <= 0){
				availResultLine.setAssignmentList(assignmentList);
			}
		}
		//If the assignmentList size is 0 then the data is available in the lineResultMap so we put into options and return the same 
		options.addAll(lineResultMap.values());
		if(assignmentList.size() <= 0){
			return options;
		}
		final Document inDoc = getLineLevelAvailAPIInput(oStoreCtx, oSKUAvailReqList,
				oAssemblyComponentMap, assignmentList);

		Document outDoc = null;
		try {
			// invoke the OF api and get the output.
			outDoc = OFApiHelper.getInstance().invokeAPI( "multiApi", "", inDoc);
		} catch(Exception ex){
			_log.error(ex);
			
			//build the results array once we encounter an error calling the of service.
			//Do this to make store availability code fail safe
			AvailabilityResult aResult;
			for (Iterator iter = lineResultMap.values().iterator(); iter.hasNext();) {
				aResult = (AvailabilityResult) iter.next();
				// Every line gets the whole store list without quantities, so a failed inventory
				// call still returns the stores.
				aResult.setAssignmentList(assignmentList);
			}
			return options;
		}

		//Get the number of Promise elements,these will corresponds to the number of store nodes in the 
		//surroundingNodeList output with same index
		NodeList promiseElemList = outDoc.getElementsByTagName("Promise");
		for(int i=0; i<promiseElemList.getLength(); i++) {
			NodeList promiseLineElemList = ((Element)promiseElemList.item(i)).getElementsByTagName("PromiseLine");
			if(promiseLineElemList.getLength()==0 ) {
				// Promise i is taken to belong to store i, because getLineLevelAvailAPIInput emits
				// one findInventory call per store in assignmentList order. More Promise elements
				// than stores would make get(i) throw.
				AvailabilityAssignment  anEmptyAssignment = (AvailabilityAssignment)assignmentList.get(i);
				AvailabilityResult aResult;
				for (Iterator iter = lineResultMap.values().iterator(); iter.hasNext();) {
					aResult = (AvailabilityResult) iter.next();
					// The same store assignment object, with no quantity or pickup date, is added
					// to every line, so a change to it shows in all results.
					aResult.addAssignment(anEmptyAssignment);
				}
				continue;
			}
			for(int j=0; j<promiseLineElemList.getLength(); j++) {
				final Element promiseLineElem = (Element)promiseLineElemList.item(j);
				// LineId is written from lineKey.toString() in addPromiseLine, matching the map
				// key. Lines not in the map are ignored.
				if(lineResultMap.containsKey(promiseLineElem.getAttribute("LineId"))){
					// Get results assignment
					AvailabilityResult oAvailResult = (AvailabilityResult)lineResultMap.get(promiseLineElem.getAttribute("LineId"));
					final AvailabilityAssignment  anEmptyAssignment = (AvailabilityAssignment)assignmentList.get(i);
					//create new assignment object for the store of this promise
					AvailabilityAssignment oAssignment1 = new AvailabilityAssignment();
					oAssignment1.setStoreInfo(anEmptyAssignment.getStoreInfo());
					oAssignment1.setDistance(anEmptyAssignment.getDistance());
					//Always adds a new assignment to the result
					oAvailResult.addAssignment(oAssignment1);
					NodeList assignmentElemList = promiseLineElem.getElementsByTagName("Assignment");
					for(int k=0; k<assignmentElemList.getLength(); k++) {
						final Element assignmentElem = (Element)assignmentElemList.item(k);
						// DOM getAttribute returns "" for a missing attribute, so the length check
						// is what skips assignments without a ShipDate.
						if(assignmentElem.getAttribute("ShipDate") != null && assignmentElem.getAttribute("ShipDate").length() > 0) { 			
							// Quantity is parsed as a double and truncated, then summed per store;
							// "2.9" and "3" give 2 + 3 = 5.
							long qty = (long)Double.parseDouble(assignmentElem.getAttribute("Quantity"));
							qty = (oAssignment1.getAvailableQty() == null) ? qty : oAssignment1.getAvailableQty().longValue() + qty;
							oAssignment1.setAvailableQty(new Long(qty));
							final Date pickupDate = YantraDateFormatter.parseDateTime(assignmentElem.getAttribute("ShipDate"));
							// The latest ShipDate wins, so the pickup date is when the whole
							// summed quantity is available.
							if(oAssignment1.getPickupDate() == null || oAssignment1.getPickupDate().before(pickupDate)){
								oAssignment1.setPickupDate(pickupDate);
							}
						}
					}
				}
			}
		}
		return options;
	}
	
	/**
	 * Returns the surrounding stores, or an empty list if the OF call fails.
	 */
	private List getSurroundingNodeList(SAContext oStoreCtx) throws Exception {
		Document outDoc = null;
		final Document inDoc = getSurroundingNodeListInput (oStoreCtx);
		try {
			// invoke the OF api and get the output.
			outDoc = OFApiHelper.getInstance().invokeAPI( "multiApi", "", inDoc);
		}catch(Exception ex){
			_log.error(ex);
			// An empty list makes find return one result per line with no assignments, instead of
			// failing.
			return new ArrayList();
		}

		return getSortedNodeListFromOutput(oStoreCtx, outDoc);
	}

	/**
	 * Gets a sorted assignment list, The reason for sorting is that we want to retrieve availability of 
	 * nearest store as configured by the user.
	 * @param oStoreCtx
	 * @param outDoc
	 * @return sorted list of nearest nodes.
	 * @throws Exception
	 */
	private List getSortedNodeListFromOutput(SAContext oStoreCtx,
			Document outDoc) throws Exception {
		List assignmentList = new ArrayList();
		final NodeList nodeElemList = outDoc.getElementsByTagName("Node");
		for(int i=0; i<nodeElemList.getLength(); i++) {
			final Element nodeElem = (Element)nodeElemList.item(i);
			StoreInfo oStoreInfo = new StoreInfo(nodeElem);
			final AvailabilityAssignment anAssignment = new AvailabilityAssignment();
			anAssignment.setStoreInfo(oStoreInfo);
			// An empty or missing DistanceFromShipToAddress throws NumberFormatException. It is
			// not caught here and reaches find as an ICCException.
			anAssignment.setDistance(Double.parseDouble(nodeElem.getAttribute("DistanceFromShipToAddress")));		
			assignmentList.add(anAssignment);
		}
		if(assignmentList.size()>0) {
			// Sorting comes before the size limit, so the cut keeps the first stores in
			// AssignmentDistanceComparator order.
			Collections.sort(assignmentList,new AssignmentDistanceComparator());	
		}
		//Check if there is a limitation on the number of maximum options expected from api
		if(oStoreCtx.getMaxNoOfOptions()>0 && assignmentList.size() > oStoreCtx.getMaxNoOfOptions()) {
			assignmentList = assignmentList.subList(0, oStoreCtx.getMaxNoOfOptions());
		}
		return assignmentList;
	}
	
	/**
	 * Builds the multiApi input for the surrounding node list call.
	 */
	private Document getSurroundingNodeListInput (SAContext oStoreCtx) throws Exception {
		DocumentBuilder oDocBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		Document inDoc = oDocBuilder.newDocument();
		Element multiApiElem = inDoc.createElement("MultiApi");
		inDoc.appendChild(multiApiElem);
		Element apiElem = inDoc.createElement("API");
		multiApiElem.appendChild(apiElem);

		apiElem.setAttribute("Name", SURROUNDING_STORE_LIST_API_NAME);

		Element apiInputElem = inDoc.createElement("Input");
		apiElem.appendChild(apiInputElem);

		Element nodeListElem = inDoc.createElement("GetSurroundingNodeList");
		apiInputElem.appendChild(nodeListElem);

		nodeListElem.setAttribute("DistanceToConsider", Double.toString(oStoreCtx.getDistance()));
		nodeListElem.setAttribute("DistanceToConsiderUOM",DsLookupHelper.getInstance().getExternalLookUpCode("DistanceUOM", oStoreCtx.getDistanceUOMCode()));
		nodeListElem.setAttribute("FulfillmentType",AvailabilityOFApiUtil.getInstance().getStoreFulfillmentType());
		nodeListElem.setAttribute("OrganizationCode", OFUtil.getPartnerID(oStoreCtx.getStoreFrontKey()));
				
		AvailabilityOFApiUtil.getInstance().appendAddressElem(oStoreCtx.getPickupAddress(), nodeListElem, "ShipToAddress");
		
		Document templateDoc;
		Node templateElem;
		// The template must keep DistanceFromShipToAddress, which getSortedNodeListFromOutput
		// parses.
		templateDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new java.io.StringReader(
			"<Template> <GetSurroundingNodeList OrganizationCode=\"\"><NodeList>" +
			"   <Node DistanceFromShipToAddress=\"\" ShipNode=\"\">" +
			"       <Organization OrganizationName=\"\" />" +
			"       <ShipNodePersonInfo AddressLine1=\"\" AddressLine2=\"\" AddressLine3=\"\"" +
			"            AddressLine4=\"\" AddressLine5=\"\" AddressLine6=\"\" City=\"\" Country=\"\"" +
			"            State=\"\" ZipCode=\"\" DayPhone=\"\"/>" +
			"   </Node></NodeList></GetSurroundingNodeList></Template>")));

		templateElem = inDoc.importNode(templateDoc.getDocumentElement(), true);
		apiElem.appendChild(templateElem);
		return inDoc;
	}
	
	/**
	 * Builds the multiApi input with one findInventory call per store in the assignment list.
	 */
	private Document getLineLevelAvailAPIInput(SAContext oStoreCtx,List oSKUAvailReqList, 
			Map oAssemblyComponentMap, List assignmentList) throws Exception {
		
		DocumentBuilder oDocBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		Document inDoc = oDocBuilder.newDocument();
		
		Element multiApiElem = inDoc.createElement("MultiApi");
		inDoc.appendChild(multiApiElem);

		final Element anApiElem = getAStoreAvailAPIElem(oStoreCtx, oSKUAvailReqList, oAssemblyComponentMap);
		AvailabilityAssignment anAssignment;
		for (Iterator iter = assignmentList.iterator(); iter.hasNext();) {
			anAssignment = (AvailabilityAssignment) iter.next();
			String sNode = anAssignment.getStoreInfo().getStoreId();
			// update the shipnodes for in promiseline elements.
			NodeList promiseLineElemList = anApiElem.getElementsByTagName("PromiseLine");
			for(int i=0; i<promiseLineElemList.getLength(); i++) {
				final Element promiseLineElem = (Element)promiseLineElemList.item(i);
				promiseLineElem.setAttribute("ShipNode",sNode);
			}

			// append to the input for multi api
			Element apiElem = (Element)inDoc.importNode(anApiElem,true);
			Element inputElem = XMLUtils.getElementByName(apiElem, "Input");
			Element promiseElem = XMLUtils.getElementByName(inputElem, "Promise");
			AvailabilityOFApiUtil.getInstance().appendAddressElem(anAssignment.getStoreInfo().getStoreAddress(), 
					promiseElem, "ShipToAddress");
			multiApiElem.appendChild(apiElem);
		}
		return inDoc;
	}
	
	/**
	 * Builds a single findInventory API element with the promise lines for the requested items.
	 */
	private Element getAStoreAvailAPIElem(SAContext oStoreCtx,List oSKUAvailReqList, 
			Map oAssemblyComponentMap) throws Exception {

		final DocumentBuilder oDocBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		final Document inDoc = oDocBuilder.newDocument();
		final Element apiElem = inDoc.createElement("API");
		inDoc.appendChild(apiElem);

		apiElem.setAttribute("Name", STORE_AVAIL_API_NAME);

		final Element apiInputElem = inDoc.createElement("Input");
		apiElem.appendChild(apiInputElem);
		final Element promiseElem = inDoc.createElement("Promise");
		apiInputElem.appendChild(promiseElem);
		promiseElem.setAttribute("OrganizationCode", OFUtil.getPartnerID(oStoreCtx.getStoreFrontKey()));
		promiseElem.setAttribute("FulfillmentType", AvailabilityOFApiUtil.getInstance().getStoreFulfillmentType());
		promiseElem.setAttribute("IgnoreUnpromised", "Y");

		final Element promiseLinesElem = inDoc.createElement("PromiseLines");
		promiseElem.appendChild(promiseLinesElem);

		final List oComponentLines = new ArrayList();
		final Map oLineMap = new HashMap();
		final Map oLinesInXML = new HashMap();

		AvailabilityRequest oRequestLine;
		AvailabilityRequest oParentLine;
		AvailabilityRequest oMajorLineRequest;
		
		// A line whose parent has not been seen yet is deferred to oComponentLines until every
		// line is in oLineMap.
		for(Iterator iter = oSKUAvailReqList.iterator(); iter.hasNext();) {
			oRequestLine = (AvailabilityRequest)iter.next();
			if(oRequestLine.getLineKey() != null)
				oLineMap.put(oRequestLine.getLineKey(), oRequestLine);

			// if the request line does not have a parent line key. then its a top
			// level level. so this line should be added, unless the line is a
			// non-pcp-configuration line
			if (oRequestLine.getParentLineKey() == null) {
				// A top level non-PCP configuration line is not sent alone. It is added only when
				// one of its children is added.
				if(oRequestLine.getComponentType() != null && 
						oRequestLine.getComponentType().equals(AvailabilityConstants.PRODUCT_TYPE_NON_PCP_CONFIGURATION))
					continue; 
				else {
					oLinesInXML.put(oRequestLine.getLineKey(),"");
					addPromiseLine(inDoc, promiseLinesElem, oRequestLine, null);
				}
			}
			else if(oLineMap.containsKey(oRequestLine.getParentLineKey())) {
				// if the parent for this line already exists. then its either a
				// configurable, non-pcp configuration, assembly bundle item,
				// kit bundle item, or a assembly kit item
				oParentLine = (AvailabilityRequest)oLineMap.get(oRequestLine.getParentLineKey());
				if(oParentLine.isConfigurable() || (oParentLine.getComponentType() != null && 
						oParentLine.getComponentType().equals(AvailabilityConstants.PRODUCT_TYPE_NON_PCP_CONFIGURATION))) {
					oLinesInXML.put(oRequestLine.getLineKey(),"");
					addPromiseLine(inDoc, promiseLinesElem, oRequestLine, oParentLine);
					// oLinesInXML keeps a parent with several children from being written more
					// than once.
					if(!oLinesInXML.containsKey(oRequestLine.getParentLineKey())) {
						oLinesInXML.put(oRequestLine.getParentLineKey(),"");
						addPromiseLine(inDoc, promiseLinesElem, oParentLine, null);
					}
				} else 
					oAssemblyComponentMap.put(oRequestLine.getSKU()+"::"+oParentLine.getLineKey().toString(), oRequestLine);
			} else 
				oComponentLines.add(oRequestLine);
		}

		for (Iterator iter = oComponentLines.iterator(); iter.hasNext();) {
			oRequestLine = (AvailabilityRequest) iter.next();
			// get the major line request first
			oMajorLineRequest = (AvailabilityRequest)oLineMap.get(
					oRequestLine.getParentLineKey());

			if(oMajorLineRequest.isConfigurable() || (oMajorLineRequest.getComponentType() != null && 
					oMajorLineRequest.getComponentType().equals(AvailabilityConstants.PRODUCT_TYPE_NON_PCP_CONFIGURATION))) {
				oLinesInXML.put(oRequestLine.getLineKey(),"");
				addPromiseLine(inDoc, promiseLinesElem, oRequestLine, oMajorLineRequest);
				if(!oLinesInXML.containsKey(oRequestLine.getParentLineKey())) {
					oLinesInXML.put(oRequestLine.getParentLineKey(),"");
					addPromiseLine(inDoc, promiseLinesElem, oMajorLineRequest, null);
				}
			}
			else 
				oAssemblyComponentMap.put(oRequestLine.getSKU()+"::"+oMajorLineRequest.getLineKey().toString(), oRequestLine);
		}

		// build out template
		final Document templateDoc;
		final Node templateElem;
		// The template must keep LineId, Quantity and ShipDate, which getStoreBasedAvailability
		// reads from the output.
		templateDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new java.io.StringReader(

			"<Template><Promise>" +
			"   <SuggestedOption>" +
			"       <Option OptionNo=\"\" HasAnyUnavailability=\"\" >" +
			"           <PromiseLines>" +
			"               <PromiseLine BundleParentLineId=\"\" ItemID=\"\" UnitOfMeasure=\"\" LineId=\"\" RequiredQty=\"\">" +
			"                   <Assignments>" +
			"                       <Assignment Quantity=\"\" ShipDate=\"\" ShipNode=\"\"/>" +
			"                   </Assignments>" +
			"               </PromiseLine>" +
			"           </PromiseLines>" +
			"       </Option>" +
			"   </SuggestedOption></Promise></Template>")));

		templateElem = inDoc.importNode(templateDoc.getDocumentElement(), true);
		apiElem.appendChild(templateElem);
		return apiElem;
	}	
	
	/**
	 * Appends a PromiseLine element for the request line; with a parent line it is
	 * written as a bundle component with its kit quantity.
	 */
	private void addPromiseLine(Document inDoc, Element promiseLinesElem,AvailabilityRequest oRequestLine, AvailabilityRequest oParentLine) throws Exception {
		
		final Element promiseLineElem = inDoc.createElement("PromiseLine");
		promiseLinesElem.appendChild(promiseLineElem);

		promiseLineElem.setAttribute("ItemID", oRequestLine.getSKU());
		promiseLineElem.setAttribute("UnitOfMeasure",DsLookupHelper.getInstance().getExternalLookUpCode("UnitOfMeasure", oRequestLine.getUnitOfMeasureCode()));
		promiseLineElem.setAttribute("RequiredQty", oRequestLine.getRequiredQty().toString());
		promiseLineElem.setAttribute("ProductClass", "");
		if(oRequestLine.getLineKey() != null)
			promiseLineElem.setAttribute("LineId", oRequestLine.getLineKey().toString());
		if(oParentLine != null)	{
			promiseLineElem.setAttribute("BundleParentLineId", oRequestLine.getParentLineKey().toString());
			// The child's required quantity is divided by the parent's and the fraction is
			// dropped; child 6 and parent 2 give 3.
			int kitQty = (int) (oRequestLine.getRequiredQty() / oParentLine.getRequiredQty());
			promiseLineElem.setAttribute("KitQty", Integer.toString(kitQty));
		}
	}
	
}
