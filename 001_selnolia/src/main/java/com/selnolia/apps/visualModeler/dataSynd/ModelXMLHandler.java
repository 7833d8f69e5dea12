package com.selnolia.apps.visualModeler.dataSynd;

import com.selnolia.api.apps.visualModeler.IBizItem;
import com.selnolia.api.apps.visualModeler.IBizModel;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.api.xml.XMLUtils;
import com.selnolia.bean.simple.ItemsAllBean;
import com.selnolia.bean.simple.ItemsAllListBean;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes a model's MODEL element with its localized descriptions, and creates or updates a model
 * from that element.
 */
public class ModelXMLHandler {

	private static final Logger log = LogManager.getLogger(ModelXMLHandler.class);

	/** serializeToXML(Document doc, Element parent, IBizModel model, IBizItem modelItem,
	 *  HashSet supportedLangSet, boolean defOutsideTree)
	 * appends a MODEL element describing the model and its localized data to parent.
	 */

	@SuppressWarnings("unchecked")
	public static Element serializeToXML(Document doc, Element parent, 
		IBizModel model, IBizItem modelItem, HashSet supportedLangSet, boolean defOutsideTree) throws ICCException
	{
		log.info("Exporting model \""+model.getName()+"\"");
		
		ArrayList langList = new ArrayList();
		
		BigDecimal ltemp;
		Timestamp time;

        //write details out
		Element elem = doc.createElement("MODEL");

		// Add SubAssembly Type.

		int type = model.getType().intValue();
		// Only types 1, 2 and 3 get SUBASSEMBLY_TYPE. importXML maps the same names back to 1, 2
		// and 3.
		switch(type){
			case 1:
				elem.setAttribute("SUBASSEMBLY_TYPE","MODEL");
				break;
			case 2:
				elem.setAttribute("SUBASSEMBLY_TYPE","OPTION_CLASS");
				break;
			case 3:
				elem.setAttribute("SUBASSEMBLY_TYPE","OPTION_ITEM");
				break;
			default:
				break;
		}

		
		elem.setAttribute("NAME",model.getName());		
		elem.setAttribute("DESCRIPTION",model.getDescription());
		elem.setAttribute("ID", dataSyndUtil.formatIdToString(model.getId()));
		elem.setAttribute("PATH", model.getRelativePath());
		// The attribute is omitted rather than written as false.
		if (defOutsideTree)
			elem.setAttribute("DefinedOutsideTree", "true");

		// Ratio and dates are written only when set. Dates use Timestamp.toString, for example
		// 2020-01-31 00:00:00.0.
		ltemp = modelItem.getItemRatio();
		if( ltemp != null )
			elem.setAttribute("RATIO",ltemp.toString());
	    
		time = modelItem.getStartDate();
		if(time!=null) 
			elem.setAttribute("BEGINDATE",time.toString());
		time = modelItem.getEndDate();
		if(time!=null)   
			elem.setAttribute("ENDDATE",time.toString());
		elem.setAttribute("SKU",modelItem.getSKU());
		
		parent.appendChild(elem);
		
		/* Support for localized data */
		
		// Any localized data
		Element locales = doc.createElement("LOCALES");
		elem.appendChild(locales);

		// loop through all the languages.
		langList.addAll(supportedLangSet);
		serializeToXML(doc, modelItem, langList, locales);
		
		return elem;
	}
	
	/***************************************************************************
	 * Method description.
	 * Iterative loop for each supported Language and generates the xml.
	 * This method is called from the public serializeToXML to generate
	 * the localized info.
	 */
	
	private static void serializeToXML(Document doc, IBizItem item, ArrayList langList, Element locales) throws  ObjMgrException, DataServicesException
	{
		// Get localized data from AllItems;
		ItemsAllListBean itemList = (ItemsAllListBean) OMWrapper.getObject(ItemsAllListBean.class);
		// The query pairs Locale with the language list and ItemKey with this item's id.
		IDsQuery query = QueryHelper.newWhereClause(
			"Locale", DsQueryOperators.EQUALS, langList);
		
		IDsQuery joinQuery = QueryHelper.addWhereClause(
			query, DsQueryOperators.AND, "ItemKey", DsQueryOperators.EQUALS, item.getId());
		
		DataContext dc = new DataContext();
		dc.setMaxResults(-1);
		itemList.restore(dc, joinQuery);
		Iterator iter = itemList.getIterator();
		while(iter.hasNext()){
			ItemsAllBean itemBean = (ItemsAllBean)iter.next();
			String beanLang = itemBean.getLocale();
			if(dataSyndUtil.exist(itemBean.getItemName()) || dataSyndUtil.exist(itemBean.getItemDescription())){
				Element locale = doc.createElement("LOCALE");
				locale.setAttribute("xml:lang", dataSyndUtil.javaLangToXMLlang(beanLang));
				locales.appendChild(locale);	
				// Description Column

				Element localeDesc = doc.createElement("DESCRIPTION");
				XMLUtils.setTextValue(localeDesc, itemBean.getItemDescription());
				locale.appendChild(localeDesc);
			}	// if
		}
	} // serializeToXML()

	/** importXML(Element elem, IBizModel modelExistInDebs, Long parentId, int version)
	 * creates a model under parentId from the MODEL element, or updates the
	 * description of the given existing model.
	 * Returns null if the model could not be created.
	 */
  	
	public static IBizModel importXML(Element elem, IBizModel modelExistInDebs, Long parentId, int version) throws ICCException
	{		
		// For an existing model only the description is updated. Name, type and parent are kept,
		// and an update failure is only logged.
		IBizModel model = modelExistInDebs;
	    if (modelExistInDebs == null){
	    	model = (IBizModel)OMWrapper.getObject(IBizModel.class);

	    	model.setParentId(parentId);
	    	
	    	// Version 1 files carry no subassembly type, so the model is always type 1. For later
	    	// versions, a missing or unknown SUBASSEMBLY_TYPE leaves the type unset.
	    	if(version ==1) {
	    		model.setModelType(new Long(1L));
			}else {
				String type = elem.getAttribute("SUBASSEMBLY_TYPE");
	            if (type.equals("MODEL")){
	                model.setModelType(new Long(1L));
	            }
	            if (type.equals("OPTION_CLASS")){
	                 model.setModelType(new Long(2L));
	            }
	            if (type.equals("OPTION_ITEM")){
	                 model.setModelType(new Long(3L));
	            }
			}
			
			String itemName = elem.getAttribute("NAME");

			model.setName(itemName);
			model.setDescription(elem.getAttribute("DESCRIPTION"));
			
			try {
				model.create();		
			} catch (ICCException e) {
				log.error(e.getMessage());
				// Callers must handle null, which means the model was not created.
				return null;
			}	
		}
	    else{
	    	model.setDescription(elem.getAttribute("DESCRIPTION"));

			try {
				model.update();		
			} catch (ICCException e) {
				log.error(e.getMessage());
			}
	    }
	    // This is logged even when the update above failed.
	    log.info("Importing model \""+model.getName()+"\"");
	    
	    return model;
	}
}
