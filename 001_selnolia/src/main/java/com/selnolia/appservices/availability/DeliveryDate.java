package com.selnolia.appservices.availability;

import com.selnolia.api.apps.appUtils.YantraDateFormatter;
import com.selnolia.api.appservices.availability.IDeliveryDate;
import com.selnolia.api.appservices.availability.ShippingContext;
import com.selnolia.api.appservices.availability.ShippingDateDetail;
import com.selnolia.api.appservices.availability.ShippingLine;
import com.selnolia.api.appservices.availability.ShippingLineDate;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsLookupHelper;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.xml.XMLUtils;
import com.selnolia.appservices.appServiceUtils.OFApiHelper;
import com.selnolia.bean.simple.LightWeightPartnerBean;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Implementation of interface IDeliveryDate to get shipping method details for a set of items.
 */
public class DeliveryDate implements IDeliveryDate {
	
	/** Constant for API/Service Name used to get ship date from yantra. */
	private static final String SHIP_DATE_API_NAME = "multiApi";
	
	/** Constant for message type used while calling yantra API/Service to get ship date. */
	private static final String SHIP_DATE_MSG_TYPE = "GetShipDate";
	
	/** Constant for API/Service Name used to get delivery date of shipping methods from yantra. */
	private static final String DELIVERY_DATE_API_NAME = "getCarrierServiceOptionsForOrdering";
	
	/** Constant for message type used while calling yantra API/Service to get delivery date. */
	private static final String DELIVERY_DATE_MSG_TYEP = "GetDeliveryDate";
	
	/** The logger for this class. */
    private static final Logger _log = LogManager.getLogger(DeliveryDate.class);
	
    /*
     * (non-Javadoc)
     * @see com.selnolia.api.appservices.availability.IDeliveryDate#get(
     * 		com.selnolia.api.appservices.availability.ShippingContext,
     * 		java.util.List)
     */
	public ShippingDateDetail get(ShippingContext oShippingCtx, List oShippingLineList) throws ICCException {
		ShippingDateDetail oDateDetail	=	 null;
		try {
			Map oLineMap 						=	new HashMap();
			Map oAssemblyComponentMap 			=	new HashMap();
			// This builder also fills oLineMap and oAssemblyComponentMap. Both are read later, so
			// it must run before the response parsing and the delivery-date build.
			Document inDoc 						= 	getYantraAPIInputForShipDateCalc(oShippingCtx, oShippingLineList, oLineMap, oAssemblyComponentMap);

			oDateDetail = new ShippingDateDetail();
			
			Document outDoc 					=	null;
			// Either API call failing is logged, not thrown, and returns whatever detail is loaded
			// so far. If the first call fails, the detail is empty.
			try {
				outDoc 	=	OFApiHelper.getInstance().invokeAPI(SHIP_DATE_API_NAME, SHIP_DATE_MSG_TYPE, inDoc);
			} catch (Exception ex) {
				_log.error(ex);
				return oDateDetail;
			}
			
			//	Load the API response and set the data based on OrderLineKey.
			NodeList optionNodeList =outDoc.getElementsByTagName("Option");
			for (int i = 0; i < optionNodeList.getLength(); i++) {
				// The component map lets assembly components that were never sent as promise lines
				// be tied back to their parents.
				oDateDetail.loadAvailabilityAttributes( (Element)optionNodeList.item(i),oAssemblyComponentMap);
			}
	
				
			Map oLineDateMap 		=	new HashMap();			
			inDoc 					= 	getYantraAPIInputForDeliveryDateCalc(oShippingCtx,oDateDetail, oLineMap,oLineDateMap);
			// The count includes empty OrderLine elements for dates without a matching request
			// line. The second call is skipped only when phase one produced no line dates at all.
			if (inDoc.getElementsByTagName("OrderLine").getLength() > 0) {
				try {
					outDoc 					=	OFApiHelper.getInstance().invokeAPI(DELIVERY_DATE_API_NAME, DELIVERY_DATE_MSG_TYEP, inDoc);					
				} catch (Exception ex) {
					_log.error(ex);
					return oDateDetail;
				}
				
				oDateDetail.loadDeliveryAttributes(oShippingCtx, outDoc.getDocumentElement(),oLineDateMap);
			}
				
		} catch (ICCException iex) {
			// ICCException is rethrown as is, so messages such as the missing line key reach the
			// caller unwrapped. Everything else is wrapped.
			throw iex;
		} catch (Exception ex) {
			throw new ICCException(ex);
		}
		return oDateDetail;		
	}		
	
	/**
	 * Method to create Yantra API Input document for getDeliveryDate API using 
	 * shipping date availability request document, the response document for get shipping date
	 * and the ShippingLine object list.
	 *  
	 * @param oShippingCtx			Shipping Context having information about Ship TO Address
	 * 								and shipping method code.	
	 * @param oDateDetail			The shipping date info object having information on available 
	 * 								or unavailable failed lines using get shipping date Yantra API.
	 * @param oLineMap				Map of order line key and the ShippingLine object.
	 * @param oLineDateMap			Map of line identifier key and the ShippingLineDate object
	 * 								containing the shipping date details.
	 * @return						Yantra API Input document for getDeliveryDate API.
	 * @throws Exception			Thrown on any error.
	 */
	private Document getYantraAPIInputForDeliveryDateCalc(
            ShippingContext oShippingCtx,
					ShippingDateDetail oDateDetail, Map oLineMap,
					Map oLineDateMap) throws Exception
	{

		// 1. Get Document Builder
		DocumentBuilder oDocBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();

		// 2. Put the whole contents in an XML Document
		Document inDoc = oDocBuilder.newDocument();

		// 3. Create the Order Element first
		Element orderElem = inDoc.createElement("Order");
		inDoc.appendChild(orderElem);
		// The storefront's partner is restored with access checks off. Its partner ID becomes the
		// EnterpriseCode.
		IDsQuery query = QueryHelper.newWhereClause("PartnerKey", DsQueryOperators.EQUALS,oShippingCtx.getStoreFrontKey().toString());
			
		DataContext dataContext =	new DataContext();
		dataContext.disableAccessCheck();
		
		LightWeightPartnerBean oPartner = (LightWeightPartnerBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.LightWeightPartnerBean");
		oPartner.restore(dataContext,query);
		orderElem.setAttribute("EnterpriseCode",oPartner.getPartnerID());		
				
		//append Ship to Address to the order element
		AvailabilityOFApiUtil.getInstance().appendAddressElem(oShippingCtx.getShipToAddress(),orderElem,"PersonInfoShipTo");
				
		
		// 4. Fill/create all the order lines
		Element orderLinesElem = inDoc.createElement("OrderLines");
		orderElem.appendChild(orderLinesElem);
		// One OrderLine per ShippingLineDate returned by the ship-date call.
		Iterator iter 		=	oDateDetail.getShippingLineDateList().iterator();
		while (iter.hasNext())
		{
			ShippingLineDate oLineDate	 =	(ShippingLineDate) iter.next();
			Element orderLineElem 		 =	inDoc.createElement("OrderLine");
			// Appended before the lookup, so a date whose line key is not in oLineMap still leaves
			// an empty OrderLine.
			orderLinesElem.appendChild(orderLineElem);

			ShippingLine oRequestLine 	=	(ShippingLine)oLineMap.get(oLineDate.getLineKey());
			if ( oRequestLine != null) {
				orderLineElem.setAttribute("ItemID", oRequestLine.getSKU());
				orderLineElem.setAttribute("UnitOfMeasure",	DsLookupHelper.getInstance().getExternalLookUpCode("UnitOfMeasure",oRequestLine.getUnitOfMeasureCode()));
				orderLineElem.setAttribute("ProductClass",	"");
				orderLineElem.setAttribute("ShipNode",	oLineDate.getShipNode());
				if (oLineDate.getEarliestShipDate() != null) {
					orderLineElem.setAttribute("EarliestShipDate",	YantraDateFormatter.formatDate(oLineDate.getEarliestShipDate()));
				}
				// Grouping key, e.g. ItemID A1, UOM EA, node N1 and no ship date gives
				// "A1:EA:N1:". A missing attribute reads as "". Lines with equal keys share one
				// list so a single response entry can be applied to all of them.
				String sLineDateKey 	= orderLineElem.getAttribute("ItemID") + ":" + 
										orderLineElem.getAttribute("UnitOfMeasure") + ":" + 
										orderLineElem.getAttribute("ShipNode") + ":" +
										orderLineElem.getAttribute("EarliestShipDate");

				List lineDateList 		=	null;		
				if (oLineDateMap.containsKey(sLineDateKey)) {
					lineDateList 	=	(ArrayList)oLineDateMap.get(sLineDateKey);
				} else {
					lineDateList 	=	new ArrayList();
					oLineDateMap.put(sLineDateKey,lineDateList);
				}
				lineDateList.add(oLineDate);
				AvailabilityOFApiUtil.getInstance().appendAddressElem(oRequestLine.getShipToAddress(),orderLineElem,"PersonInfoShipTo");
			}
		}
		
		return inDoc;
	}

	/**
	 * Method to create Yantra API Input document for getShipDate API using 
	 * the shipping context and the ShippingLine object list.
	 * 
	 * @param oShippingCtx				Shipping Context having information about Ship TO Address
	 * 									and shipping method code.
	 * @param oShippingLineList			The ShippingLine object list.
	 * @return							Yantra API Input document for getShipDate API.
	 * @throws Exception				Thrown on any error.
	 */
	private Document getYantraAPIInputForShipDateCalc(ShippingContext oShippingCtx,
			List oShippingLineList, Map oLineMap, Map oAssemblyComponentMap)
			throws Exception {
		
		// 1. Get Document Builder
        DocumentBuilder oDocBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();

        // 2. Put the whole contents in an XML Document
        Document inDoc = oDocBuilder.newDocument();

        //Create the Element
        Element multiApiElem	=	inDoc.createElement("MultiApi");
        inDoc.appendChild(multiApiElem);
        
        Element firstApiElem	=	inDoc.createElement("API");
        firstApiElem.setAttribute("Name","findInventory");
        multiApiElem.appendChild(firstApiElem);

        Element firstApiInputElem	=	inDoc.createElement("Input");
        firstApiElem.appendChild(firstApiInputElem);
                
        Element firstPromiseElem	=	inDoc.createElement("Promise");
        firstApiInputElem.appendChild(firstPromiseElem);

        IDsQuery query = QueryHelper.newWhereClause("PartnerKey", DsQueryOperators.EQUALS,oShippingCtx.getStoreFrontKey().toString());
			
		DataContext dataContext =	new DataContext();
		dataContext.disableAccessCheck();
        LightWeightPartnerBean oPartner = (LightWeightPartnerBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.LightWeightPartnerBean");
		oPartner.restore(dataContext,query);
		
		firstPromiseElem.setAttribute("OrganizationCode",	oPartner.getPartnerID());
		firstPromiseElem.setAttribute("CarrierServiceCode", 
							DsLookupHelper.getInstance().getExternalLookUpCode("ShippingMethod",
                                oShippingCtx.getCarrierServiceCode()));
                
                //append Ship to Address to the order element
		AvailabilityOFApiUtil.getInstance().appendAddressElem(oShippingCtx.getShipToAddress(),firstPromiseElem,"PersonInfoShipTo");
                
                       
        // Deep copy taken before PromiseLines and the order-level AllocationRule are added. Both
        // APIs therefore share organization, carrier and ship-to but nothing else.
        Element secondApiElem	=	(Element)firstApiElem.cloneNode(true);
		multiApiElem.appendChild(secondApiElem);
        
		// Re-resolved in document order: item(0) is the original API, item(1) the clone.
		NodeList apiNodeList =multiApiElem.getElementsByTagName("API");
		firstApiElem 	= (Element)apiNodeList.item(0);	
		secondApiElem 	= (Element)apiNodeList.item(1);

		firstPromiseElem 	= XMLUtils.getElement(firstApiElem, "Promise");
		//Set the order level Allocation rule if Ship complete order is required
		if (oShippingCtx.isShipComplete() == true) 
		{
			// The order-level rule goes only on the first API. The second API gets the line-level
			// rule in handleMultiApiAndTemplate.
			firstPromiseElem.setAttribute("AllocationRule",AvailabilityOFApiUtil.getInstance().getShipCompleteOrderRule());
		}
			
		Element secondPromiseElem 	= XMLUtils.getElement(secondApiElem, "Promise");
		
		//Create promiseLine nodes
		handleShippingLines(oShippingLineList,inDoc, firstPromiseElem, secondPromiseElem,oLineMap,oAssemblyComponentMap);
		

		handleMultiApiAndTemplate(oShippingCtx,inDoc, firstApiElem, secondApiElem);
		
        return inDoc;
	}
	
	/** 
	 * Handle shipping lines and create Promise line elements in input XML document.
	 * 
	 * @param oShippingLineList			ShippingLine object list.
	 * @param inDoc						Input document in the format of 
	 * 									getShipDate API from Yantra.
	 * @param firstPromiseElem			The first promise element node in the input document.
	 * @param secondPromiseElem			The second promise element node in the input document.
	 * @param oAssemblyComponentMap		Map of assembly components identifier key and the ShippingLine 
	 * 									object.
	 * @throws Exception				Thrown on any error.
	 */
	private void handleShippingLines(List oShippingLineList, Document inDoc,
             Element firstPromiseElem, Element secondPromiseElem, Map oLineMap,             
             Map oAssemblyComponentMap) throws Exception
	{
		// Routing rule: lines that are not ship-line-complete go to the first API,
		// ship-line-complete ones to the second. Children follow their parent's flag, so a parent
		// and its children always land in the same API.
		Element firstPromiseLinesElem 	= inDoc.createElement("PromiseLines");
		firstPromiseElem.appendChild(firstPromiseLinesElem);
		
		Element secondPromiseLinesElem 	= inDoc.createElement("PromiseLines");
		secondPromiseElem.appendChild(secondPromiseLinesElem);		
				
		//List of bundles or kit components encountered before the parent was created.
		List oComponentLineList = new ArrayList();
		
		//Map of promise lines which were already added to the promise lines collection into input xml
		Map oLinesInXML	=	new HashMap();
		
		// oLinesInXML records every line key already written, so a parent pulled in by several
		// children is added only once.
		Iterator iter	=	oShippingLineList.iterator();
		while (iter.hasNext())
		{
			boolean bAddInFirstAPI				=	true;
			ShippingLine oRequestLine 			=	(ShippingLine)iter.next();
			Element promiseLineElem				=	null;
			//Logic to assemble parents and components
			if (oRequestLine.getLineKey() == null)
			{
				ResourceBundle bundle = SelnoliaI18N.getBundle("com.selnolia.reference.appservices.availability.AvailabilityResourceBundle");
				// One line without a key aborts the whole request with a localized message.
				throw new ICCException(bundle.getString("CMGT_MISSING_LINE_KEY"));
			}
			// Recorded before the parent check, so later children in the list can find this line
			// as their parent.
			oLineMap.put(oRequestLine.getLineKey(),oRequestLine);
			
			// A parentless non-PCP configuration line is not sent on its own. It only enters the
			// XML when one of its children pulls it in.
			if (oRequestLine.getParentLineKey() == null)
			{
				//Lines without a parent are either non-pcp configuration parents, which are skipped,
				//or kit/bundle parents, which go in.
				
				if (oRequestLine.getComponentType() == null || 
										!oRequestLine.getComponentType().equals(AvailabilityConstants.PRODUCT_TYPE_NON_PCP_CONFIGURATION))
				{
					//we add kit or bundle parents
					oLinesInXML.put(oRequestLine.getLineKey(),"");
					promiseLineElem	= createPromiseLine(inDoc,oRequestLine,null);
					bAddInFirstAPI = oRequestLine.isShipLineComplete() ? false : true;
				}
			}
			else
			{
				//This line has a parent, this could be either component line (configuration or assembly or advanced bundle)	
				//or a major component of a Advanced configuration parent
				
				if (oLineMap.containsKey(oRequestLine.getParentLineKey()) == true)
				{
					ShippingLine oParentLine	=	(ShippingLine)oLineMap.get(oRequestLine.getParentLineKey());
					
					//If current line belongs to an assembly or kit, we add the component line to map.
					if (oParentLine.isConfigurable() == false && (oParentLine.getComponentType() == null ||
												!oParentLine.getComponentType().equals(AvailabilityConstants.PRODUCT_TYPE_NON_PCP_CONFIGURATION)))
					{
						// Components of a non-configurable kit or assembly are not sent. They are
						// keyed by SKU and parent key, e.g. "C7::L10", for matching the response.
						oAssemblyComponentMap.put(oRequestLine.getSKU()+"::"+oParentLine.getLineKey().toString(),oRequestLine);
					}
					else // oParentLine is Configurable or non-pcp_configuration
					{
						bAddInFirstAPI = oParentLine.isShipLineComplete() ? false : true;
						//If the line belongs to a configurable parent, add to the lines collection
						oLinesInXML.put(oRequestLine.getLineKey(),"");
						promiseLineElem	= createPromiseLine(inDoc,oRequestLine,oParentLine);
						//We have a valid parent for this configuration line. So we can test and add the
						//parent to the promiseline collection if not already added.
						if (oLinesInXML.containsKey(  oRequestLine.getParentLineKey()  ) == false)
						{
							oLinesInXML.put(oRequestLine.getParentLineKey(),"");
							Element majorLineElem 	= 	createPromiseLine(inDoc,oParentLine,null);
							if (bAddInFirstAPI == true) {
								firstPromiseLinesElem.appendChild(majorLineElem);
							} else {
								secondPromiseLinesElem.appendChild(majorLineElem);
							}
						}
					}
				}
				else //The parent line has not been encountered yet
				{
					// The parent comes later in the list. The line is deferred to the second pass,
					// when oLineMap holds every line.
					oComponentLineList.add(oRequestLine);
				}
			}
			
			if (promiseLineElem != null) {
				if (bAddInFirstAPI == true) {
					firstPromiseLinesElem.appendChild(promiseLineElem);
				} else {
					secondPromiseLinesElem.appendChild(promiseLineElem);
				}
			}
		}
		
		//Handle component lines whose parent appeared later in the list
		Iterator iter1 =oComponentLineList.iterator();
		while (iter1.hasNext())
		{
			ShippingLine oRequestLine	=	(ShippingLine)iter1.next();
			Element promiseLineElem		=	null;
			boolean bAddInFirstAPI		=	true;
			// A component whose parent key never appears in the list is dropped without error.
			if (oLineMap.containsKey(oRequestLine.getParentLineKey()) == true) {
			
				ShippingLine oParentLine	=	(ShippingLine)oLineMap.get(oRequestLine.getParentLineKey());
			
				if (oParentLine.isConfigurable() == false && (oParentLine.getComponentType() == null||
												!oParentLine.getComponentType().equals(AvailabilityConstants.PRODUCT_TYPE_NON_PCP_CONFIGURATION))) {
					//Map with the parent line key and component sku. 
					oAssemblyComponentMap.put(oRequestLine.getSKU()+"::"+oParentLine.getLineKey().toString(),oRequestLine);
				}
				else {
					promiseLineElem 	= createPromiseLine(inDoc,oRequestLine,oParentLine);
					bAddInFirstAPI =oParentLine.isShipLineComplete() ? false : true;
					oLinesInXML.put(oRequestLine.getLineKey(),"");
					
					//Create parent line if not added already to the line collection
					if (oLinesInXML.containsKey(oRequestLine.getParentLineKey()) == false) {
					
						oLinesInXML.put(oRequestLine.getParentLineKey(),"");
						Element majorLineElem 	= 	createPromiseLine(inDoc,oParentLine,null);
						if (bAddInFirstAPI == true) {
							firstPromiseLinesElem.appendChild(majorLineElem);
						} else {
							secondPromiseLinesElem.appendChild(majorLineElem);
						}
					}
					if (bAddInFirstAPI == true) {
						firstPromiseLinesElem.appendChild(promiseLineElem);
					} else {
						secondPromiseLinesElem.appendChild(promiseLineElem);
					}
				}
			
			}
		}
	}
	
	/**
	 * Create promise line element for Yantra API Input document.
	 * 
	 * @param oRequestLine				The ShippingLine object.
	 * @param oParentLine				The parent line item ShippingLine object. 
	 * @param inDoc				The Yantra API Input document.
	 * @return							The promiseLine Element node.
	 * @throws Exception				Thrown on any error.
	 */
	private Element createPromiseLine(Document inDoc, ShippingLine oRequestLine, ShippingLine oParentLine) throws Exception {
		
		Element promiseLineElem	=	inDoc.createElement("PromiseLine");
		promiseLineElem.setAttribute("ItemID", oRequestLine.getSKU());
		promiseLineElem.setAttribute("UnitOfMeasure",
											DsLookupHelper.getInstance().getExternalLookUpCode("UnitOfMeasure",oRequestLine.getUnitOfMeasureCode()));
		promiseLineElem.setAttribute("RequiredQty", oRequestLine.getRequiredQty().toString());
           promiseLineElem.setAttribute("ProductClass", "");
           // LineId and BundleParentLineId carry the request line keys. The response template asks
           // for both back.
           promiseLineElem.setAttribute("LineId", 		oRequestLine.getLineKey().toString());
                
                AvailabilityOFApiUtil.getInstance().appendAddressElem(oRequestLine.getShipToAddress(),promiseLineElem,"PersonInfoShipTo");
				
			if (oParentLine != null) // null for configuration, kits
			{	
				promiseLineElem.setAttribute("BundleParentLineId", 	oRequestLine.getParentLineKey().toString());
				// Component quantity over parent quantity with any fraction dropped, e.g. 6 over 2
				// gives KitQty 3.
				int kitQty = (int)(oRequestLine.getRequiredQty()	/	oParentLine.getRequiredQty());
				promiseLineElem.setAttribute("KitQty",Integer.toString(kitQty));
			}	 
		
		return promiseLineElem;
	}

	/**
	 * Creates the YANTRA API input structure.
	 * 
	 * @param oShippingCtx
	 * @param inDoc
	 * @param firstApiElem
	 * @param secondApiElem
	 * @throws Exception
	 */
	private void handleMultiApiAndTemplate(ShippingContext oShippingCtx, Document inDoc, 
						Element firstApiElem, Element secondApiElem) throws Exception
	{
		// Response template appended to each API that carries promise lines. It lists the Option,
		// PromiseLine and Assignment attributes requested back.
		String sXML 			= "<Template>"+
						"<Promise>"+
						"	<SuggestedOption>"+
						"		<Option OptionNo=\"\" HasAnyUnavailability=\"\" >"+
						"			<PromiseLines>"+
						"				<PromiseLine BundleParentLineId=\"\" ItemID=\"\" UnitOfMeasure=\"\" LineId=\"\" RequiredQty=\"\">"+
						"					<Assignments>"+
						"						<Assignment Quantity=\"\" ShipDate=\"\" DeliveryDate=\"\" ShipNode=\"\"/>"+
						"					</Assignments>"+
						"				</PromiseLine>"+
						"			</PromiseLines>"+
						"		</Option>"+
						"	</SuggestedOption></Promise></Template>";

		Document templateDoc    	=    DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(
                                                new InputSource(new StringReader(sXML)));
					
		// An API with no promise lines is removed from MultiApi. The call may therefore hold one
		// API, or none if no line was routed.
		if (firstApiElem.getElementsByTagName("PromiseLine").getLength() > 0)
		{
				// The template belongs to another Document, so it must be imported. It is imported
				// separately per API because a node can have only one parent.
				Node templateElem 	=	inDoc.importNode(templateDoc.getDocumentElement(), true);
				firstApiElem.appendChild(templateElem);
		}
		else
		{
			inDoc.getDocumentElement().removeChild(firstApiElem);
		}
					
		if (secondApiElem.getElementsByTagName("PromiseLine").getLength() > 0)
		{
			String sShipCompleteLineRule	=	AvailabilityOFApiUtil.getInstance().getShipCompleteLineRule();
			// A blank line-level rule leaves the second Promise without an AllocationRule.
			if ( sShipCompleteLineRule.trim().length() > 0  ){
				//Set the line level Allocation rule if one is configured
					
				Element secondPromiseElem 	= XMLUtils.getElementByName(secondApiElem, "Promise");
				secondPromiseElem.setAttribute("AllocationRule",sShipCompleteLineRule);
			}
				Node templateElem 	=	inDoc.importNode(templateDoc.getDocumentElement(), true);
				secondApiElem.appendChild(templateElem);
		}
		else
		{
			inDoc.getDocumentElement().removeChild(secondApiElem);
		}
	}

}
