/*
 * Exchanges product records with a remote system in both directions. Outbound,
 * checkAndSendSyncEvents pages through sync header rows flagged IsSyncRequired = "Y" for the
 * session locale. For each row it builds a ProductSyncBean with the product and its assembly items
 * or configuration line items, picks a Create, Modify or Delete action, and sends the bean through
 * ISyncStub by queue or by a direct call; afterwards it moves the header's sync date and flag on.
 * Inbound, checkAndConsumeSyncEvent sends the incoming bean to createProductIB, modifyProductIB or
 * deleteProductIB, which write the product, its assembly items and its header inside one
 * Transaction. The instance also acts as the default setter that the list merger calls back during
 * an assembly Modify. Mail settings read at construction and the parameter map given to
 * setSyncParameters are the state shared between calls.
 */
package com.selnolia.appservices.productService.sync;

import com.selnolia.api.apps.appUtils.DBListsMerger;
import com.selnolia.api.apps.appUtils.IDataBeanDefaultSetter;
import com.selnolia.api.apps.appUtils.OFUtil;
import com.selnolia.api.appservices.configuredItem.ILineItem;
import com.selnolia.api.appservices.configuredItem.ILineItemContainer;
import com.selnolia.api.appservices.productService.IBizProduct;
import com.selnolia.api.appservices.productService.IPresProduct;
import com.selnolia.api.appservices.productService.helper.PmMvcHelper;
import com.selnolia.api.appservices.productService.sync.AssemblyItemSKUNameComparator;
import com.selnolia.api.appservices.productService.sync.IProductLocalBeanSyncher;
import com.selnolia.api.appservices.productService.sync.IProductSyncHandler;
import com.selnolia.api.appservices.sync.ISyncRecordIdentifier;
import com.selnolia.api.appservices.sync.ISyncStub;
import com.selnolia.api.appservices.sync.SyncUtil;
import com.selnolia.api.appservices.sync.SynchronizationException;
import com.selnolia.api.dataservices.ConcurrencyException;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IData;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.ITransaction;
import com.selnolia.api.dataservices.NoDataFoundException;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.email.EmailException;
import com.selnolia.api.email.SendSMTP;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.bean.simple.AssemblyItemBean;
import com.selnolia.bean.simple.AssemblyItemListBean;
import com.selnolia.bean.simple.ItemInstructionBean;
import com.selnolia.bean.simple.ProductBean;
import com.selnolia.bean.simple.ProductComponentBean;
import com.selnolia.bean.simple.ProductSyncBean;
import com.selnolia.bean.simple.ProductSyncHeaderBean;
import com.selnolia.bean.simple.ProductSyncHeaderDataObjBean;
import com.selnolia.bean.simple.ProductSyncHeaderDataObjListBean;
import com.selnolia.dataservices.Transaction;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.core.SelnoliaAppEnv;
import com.selnolia.dcm.core.SelnoliaSession;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;

/**
 * Implements both the sync handler contract and IDataBeanDefaultSetter, so
 * processAssemblyProductsIB can pass this instance to DBListsMerger as the source of defaults for
 * merged assembly items.
 */
public class ProductSynchronizationHandlerImpl implements IProductSyncHandler, IDataBeanDefaultSetter {

	/**
	 * Joining the Class object to a string uses Class.toString, so the logger name is "SYNC.class
	 * " followed by the fully qualified class name; logging configuration has to match that exact
	 * name.
	 */
	private static final Logger log = LogManager.getLogger("SYNC."+ProductSynchronizationHandlerImpl.class);


	/**
	 * Stays null until setSyncParameters is called; getParameter then returns null for every name,
	 * and the outbound batch runs without a record cap.
	 */
	private Map oParameterMap = null;
	
	/**
	 * Starts as an empty array, so if init fails before the split, the mail loop in
	 * sendProcessingFailureEmail has no recipients and sends nothing.
	 */
	private String emailRecipients[] = new String[0];	
	private String emailSender = null;	
	private String emailServer = null;	
	/**
	 * Remains null when any lookup in init throws; sendProcessingFailureEmail checks for null and
	 * only logs instead of mailing.
	 */
	private SendSMTP smtpObj = null;	

	/**
	 * Reads the failure-mail settings once per instance; init logs any error rather than throwing,
	 * so the handler can still sync without mail.
	 */
	public ProductSynchronizationHandlerImpl(){
		super();
		init();	
	}
	
	private void init(){
		try{
			String emailList = LegacyPreferences.getString("SterlingFulfillment.Synchronization.ProductSynchronization.FailureEmailRecipients");
			// Splits on bare commas without trimming, so "a@x, b@y" yields "a@x" and " b@y" with a
			// leading space; a null preference throws here and the catch leaves the array empty.
			emailRecipients = emailList.split(",");
			emailSender = LegacyPreferences.getString("C3_Commerce_Manager.General.EmailSenderName");
			emailServer = LegacyPreferences.getString("C3_Commerce_Manager.SMTP.SMTPHost");
			// The sender is created last, so smtpObj is non-null only when all three lookups above
			// returned without throwing, even if they returned null values.
			smtpObj = new SendSMTP(emailServer);
		}
		catch(Throwable t){
			// Catches Throwable so that no failure in configuration can stop the handler from
			// being constructed.
			log.error("Error occurred while initializing ProductSyncHandler",t);			
		}	
	}
		

	/**
	 * Returns true once every page has been walked, even if single products failed; those failures
	 * are logged and mailed per product. Only an ICCException from the list-level work (restore or
	 * paging) ends the run, and it is rethrown as a SynchronizationException.
	 */
	@Override
	public boolean checkAndSendSyncEvents() throws SynchronizationException {

		//Sends every product whose sync header is flagged IsSyncRequired = "Y" for the current locale.
		ProductSyncBean prodSyncBean = null;
		
		try {
	
			ProductSyncHeaderDataObjListBean prodSyncHeaderDataObjListBean = (ProductSyncHeaderDataObjListBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.ProductSyncHeaderDataObjListBean");
		
			IDsQuery qry = QueryHelper.newWhereClause("IsSyncRequired", DsQueryOperators.EQUALS, "Y");
			// Combines both conditions with AND; getLocale gives the session locale string such as
			// "en_US", and falls back to "en_US" when there is no session.
			IDsQuery dataObjqryFinal = QueryHelper.addWhereClause(qry,DsQueryOperators.AND,"Locale",DsQueryOperators.EQUALS,getLocale());
		
	
			DataContext ctx = new DataContext();
	
			// Skips access checks and includes inactive rows, so deactivated products are still
			// found and can be sent as Delete events; 100 rows are loaded per page.
			ctx.disableAccessCheck();
			ctx.setShowInactive();
			ctx.setNumPerPage(100);
						
			prodSyncHeaderDataObjListBean.addSort("ComponentType", true);
										
			log.debug("Product Sync:::Restoring the List of Products from Sync Extension Table which will be Synched");
			// An optional cap from the sync parameters; when present it has to be a Long. A value
			// of 250 limits both total and paginated results to 250, while null, zero or a
			// negative value leaves the query uncapped.
			Long numOfRecords = (Long)getParameter("NumProductsToBeSynched");
			
			if(numOfRecords != null  && numOfRecords.intValue() > 0) {
				ctx.setMaxResults(numOfRecords.intValue());
				ctx.setMaxPaginatedResults(numOfRecords.intValue());
			}
	
			// Loads only the first page; the paging at the bottom of the outer loop fetches the
			// rest.
			prodSyncHeaderDataObjListBean.restore(ctx,dataObjqryFinal);
			
			ListIterator syncBeanList = prodSyncHeaderDataObjListBean.getIterator();
				
			log.debug("*****************************prodSyncHeaderDataObjListBean size="+prodSyncHeaderDataObjListBean.getCount());
			// One stub is fetched per run and reused for every product.
			ISyncStub iSyncStub = (ISyncStub)OMWrapper.getObject(ISyncStub.class);
							
			// The outer loop walks pages and the inner loop drains the current page; when
			// morePages is false the iterator stays exhausted, so the outer condition fails and
			// the run ends.
			while(syncBeanList.hasNext()){
							
				while(syncBeanList.hasNext()){
	
					String productID = null;
					
					try {						
	
						// A fresh bean for each product keeps components and instructions from the
						// previous product out of this message.
						prodSyncBean = new ProductSyncBean();
	
						ProductSyncHeaderDataObjBean productSyncHeaderDataObjBean = (ProductSyncHeaderDataObjBean)syncBeanList.next();
						
						// Restores the header by product ID in a new DataContext instead of
						// reusing the list row; this bean is the one later persisted with the new
						// sync date and flag.
						ProductSyncHeaderBean productSyncHeaderBean =  restoreLocalProdSyncHeaderBean(productSyncHeaderDataObjBean.getProductID(),new DataContext());
						// this restored object is used as a local anchor object to be restored for later update operation of isSyncRequired flag.
						productID = productSyncHeaderBean.getProductID();
							
						// A blank or null product ID skips the row silently: nothing is sent and
						// its flag stays "Y".
						if(productID != null && productID.trim().length() > 0){
	
							 ProductBean prodBean = null;
							// restoreLocalInActiveProdBean returns null only when no row matches;
							// the plain restore then tries again, and any failure it raises goes
							// to the per-product catch.
							prodBean = restoreLocalInActiveProdBean(productID,new DataContext());
							if (prodBean == null)
								prodBean = restoreLocalProdBean(productID, new DataContext());
						
									
							log.debug("Product Sync:::Adding Product and Sync header object to Product Sync");
							
							prodSyncBean.addProduct(prodBean);
							prodSyncBean.addProductSyncHeader(productSyncHeaderBean);
	
							log.debug("Product Sync:::Check for Product Component Type (Normal(0)/Assembly(2)/Configurable(1)/Aggregated(4)) ="+prodBean.getComponentType());
	
							// Assembly products carry their assembly items, and configurable
							// products carry their line items only when PreConfigFlag is 1; every
							// other component type is sent with just the product and its header.
							if(prodBean.getComponentType().equals(IPresProduct.ASSEMBLY))
							{
								
								processAssemblyProductsOB(prodSyncBean);
							}
				
							else if(prodBean.getComponentType().equals(IPresProduct.CONFIGURABLE) && prodBean.getPreConfigFlag().equals(new Long("1")))
							{
	
								processConfigurableProductsOB(prodSyncBean);
							}
	
							String msgType = "ProductSyncRequest";
		
							//Sync action : Create/Delete/Modify
							prodSyncBean.setSyncAction("Create");
		
							if(prodBean.getActiveFlag().equals("N"))
							{
								prodSyncBean.setSyncAction("Delete");
							}
							else
							{	if(productSyncHeaderBean.getSyncDate() != null)
									prodSyncBean.setSyncAction("Modify");
							}
		
							log.debug("Product Sync:::msgType= "+msgType+" Sync action= "+prodSyncBean.getSyncAction());
	
							//Sending the generated Products Sync Obj Bean.
							//send msg using ISyncStub	
							boolean eventPosted = false;
							boolean synchronusInvFlag = false;
							IData sendEventReply = null;
		
							//for async invocation.		
							if(LegacyPreferences.getString("SterlingFulfillment.Synchronization.ProductSynchronization.InvocationMode").equals("Asynchronous")){
									
								String queueName = LegacyPreferences.getString("SterlingFulfillment.JMS.ProductSynchronizationQueue");
								eventPosted = iSyncStub.placeSyncEventInQueue(prodSyncBean,msgType,queueName);
							
							}
							//for sync invocation
							else if(LegacyPreferences.getString("SterlingFulfillment.Synchronization.ProductSynchronization.InvocationMode").equals("Synchronous")){
								sendEventReply = iSyncStub.sendSyncEvent(prodSyncBean,"ProductSyncRequest", LegacyPreferences.getString("SterlingFulfillment.Synchronization.ProductSynchronization.SynchronousService"));
								synchronusInvFlag=true;
							}
	
							// The header is touched only after a send; a failed queue post leaves
							// it flagged for the next run.
							if(eventPosted || synchronusInvFlag){
	
								log.debug("Product Sync:::Message Posted Flag******eventPosted="+eventPosted);
	
								// A second restore, after the send, shows whether the product was
								// edited while it was being sent: an edit changes the stored local
								// update date away from the copy read before sending.
								ProductSyncHeaderBean syncHeaderRestored = restoreLocalProdSyncHeaderBean(productSyncHeaderBean.getProductID(),new DataContext());
												
								Timestamp restoredSyncDate = syncHeaderRestored.getSyncDate();
								Timestamp restoredLocalDate = syncHeaderRestored.getLocalUpdateDate();
								Timestamp currLocalDate = productSyncHeaderBean.getLocalUpdateDate();
								String syncAction = prodSyncBean.getSyncAction();
	
	
								// A Delete only clears the flag; the sync date is left as it was.
								if(syncAction.equals("Delete")){
									productSyncHeaderBean.setIsSyncRequired("N");
									productSyncHeaderBean.persist(new DataContext());
								}				
								else if(restoredSyncDate != null && currLocalDate != null 
									&& restoredLocalDate.equals(currLocalDate) && (currLocalDate.after(restoredSyncDate))){
	
									productSyncHeaderBean.setSyncDate(currLocalDate);
									productSyncHeaderBean.setIsSyncRequired("N");
	
									productSyncHeaderBean.persist(new DataContext());	
								}
	
								else if(restoredSyncDate != null && currLocalDate != null 
										&& (currLocalDate.after(restoredSyncDate))){
									productSyncHeaderBean.setSyncDate(currLocalDate);
									productSyncHeaderBean.persist(new DataContext());	
								}
	
								else if(restoredSyncDate == null && currLocalDate != null 
									&& restoredLocalDate.equals(currLocalDate)){
									productSyncHeaderBean.setSyncDate(currLocalDate);
									productSyncHeaderBean.setIsSyncRequired("N");
		
									productSyncHeaderBean.persist(new DataContext());
								}
							}							
						}	
					}
					catch (Exception t) {
						log.error("Synchronization Exception while processing product "+productID,t);
						if (prodSyncBean != null) {
							String msgText = SyncUtil.getErrorText(prodSyncBean, t, "processing Output");
							sendProcessingFailureEmail(msgText);
						}	
					}
					
				}
				// Replaces the iterator with one over the next page; the outer while then
				// re-enters the inner loop.
				if (prodSyncHeaderDataObjListBean.morePages()) {
					prodSyncHeaderDataObjListBean.getNextPage();
					syncBeanList = prodSyncHeaderDataObjListBean.getIterator();
				}				
			}
			return true;
		
		}catch (ICCException se) {
			
			log.error("Synchronization Exception******",se);
			if (prodSyncBean != null) {
				String msgText = SyncUtil.getErrorText(prodSyncBean, se, "processing Output");
				sendProcessingFailureEmail(msgText);
			}			
			throw new SynchronizationException(se);			
			
		}
	}
	
			
	/**
	 * The record-level methods of the interface return null, false or nothing; outbound work goes
	 * only through the batch in checkAndSendSyncEvents.
	 */
	public Document generateSyncEvent(ISyncRecordIdentifier prodIdentifier,String category, String mod_type) throws SynchronizationException
	{
		//Not used by this handler.
		return null;
	}
				
	public boolean isSyncRequired(ISyncRecordIdentifier prodIdentifier) throws SynchronizationException
	{
		//Not used by this handler.
		return false;
	}
		
	public void updateSyncDate(ISyncRecordIdentifier prodIdentifier, Timestamp t) throws SynchronizationException
	{
		//Not used by this handler.
	}	
		
	public boolean generateAndSendSyncEvent(ISyncRecordIdentifier prodIdentifier, String category,String mod_type) throws SynchronizationException
	{	
		//Not used by this handler.
		return false;
	}
		
		
	public boolean sendSyncEvent(Document eventDoc) throws SynchronizationException
	{
		//Not used by this handler.
		return false ;
	
	}
		
	

	/**
	 * Adds the assembly items of the product to the sync bean: items with a SKU as components,
	 * items without a SKU as instructions.
	 * @param syncBean
	 * @throws SynchronizationException
	 */
	public void processAssemblyProductsOB(ProductSyncBean syncBean) throws SynchronizationException
	{
		ProductComponentBean productComponentBean;
		ItemInstructionBean itemInstructionBean;
		AssemblyItemBean assemblyBean;
		String assemblySKUName;
		AssemblyItemListBean assemblyItemBeanList;
			
		try {
	
			// A new list bean from the object manager; it is restored below with all rows whose
			// parent is this product.
			assemblyItemBeanList = (AssemblyItemListBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.AssemblyItemListBean");
			
			IDsQuery qry = QueryHelper.newWhereClause("ParentSKUName", DsQueryOperators.EQUALS, syncBean.getProductBean().getProductID());
														   	
			DataContext dctx = new DataContext();
			// As the comment in processAssemblyProductsIB notes, -1 lifts the row limit, so every
			// item of a large assembly is included.
			dctx.setMaxResults(-1);
			assemblyItemBeanList.restore(dctx,qry);

			Iterator list = assemblyItemBeanList.getIterator();
		
			while (list.hasNext()) {	
			
				assemblyBean = (AssemblyItemBean)list.next();
				assemblySKUName = assemblyBean.getSKUName();
						
				// For example, an item with SKU "X" and quantity 2 becomes component "X" with kit
				// quantity 2, while an item with a null or empty SKU becomes an ordering
				// instruction built from its name and description.
				if(assemblySKUName != null && assemblySKUName.length() > 0) {	
									
					productComponentBean = getAssemblyComponentsOB(syncBean, assemblyBean);
					//add Components to Bean 
					syncBean.addProductComponent(productComponentBean);
				}
				else
				{	
					itemInstructionBean = getAssemblyInstructionsOB(syncBean,assemblyBean);
					syncBean.addItemInstruction(itemInstructionBean);
				}					
				
			}
		
		} catch(ICCException ie) {
			log.error("Synchronization Exception******",ie);
			throw new SynchronizationException(ie);
		}
	}	
	
	/**
	 *  Adds the visible line items of the product's configuration to the sync bean.
	 */
	public void processConfigurableProductsOB(ProductSyncBean syncBean) throws SynchronizationException
	{
		ProductComponentBean productComponentBean;
		ItemInstructionBean itemInstructionBean;
	
		try {
			
			// Uses the business product instead of the ProductBean already in the sync bean,
			// because the configuration is restored through IBizProduct.
			IBizProduct pb = (IBizProduct)OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizProduct");
			String parentProductID = syncBean.getProductBean().getProductID();
	
	
			pb.setProductID(parentProductID);
			// The boolean result is not checked; restoreConfiguration below works on whatever the
			// restore loaded.
			pb.restoreAndReturnBoolean();
			
			if(pb != null)
			{
				ILineItemContainer container = pb.restoreConfiguration();
				if( container != null){
					// Maps the container kind to a bundle fulfillment code: "00" when the
					// container holds no item of its own, "01" otherwise.
					if(container.getIsContainerOnly()){
						syncBean.setBundleFulfillmentMode("00");
					}
					else
						syncBean.setBundleFulfillmentMode("01");
					
					// Writes the full XML configuration to the log at info level on every
					// configurable product sent.
					log.info(pb.restoreXMLConfiguration());
		
					ArrayList items = container.getAllLineItems();
		
					Iterator it = items.iterator();
		
					while(it.hasNext()){
		
						ILineItem li = (ILineItem)it.next();
		
						// Lines that are not visible are left out of the message entirely, neither
						// as components nor as instructions.
						if(li.getIsVisible()) {
								
							log.debug("********Printing Visibility Flag SKUName="+li.getSku()+"VisibleFlag="+li.getIsVisible());
		
							// A line whose SKU is empty, null or equal to the parent product ID
							// goes out as an instruction rather than a component, so the product
							// never lists itself as its own component.
							if(li.getSku() != null && li.getSku().length() > 0 &&  !li.getSku().equals(parentProductID)) {
								productComponentBean = getConfigurableComponentsOB(syncBean, li);
								//add Components to Bean 
								syncBean.addProductComponent(productComponentBean);
							}
							else
							{
								itemInstructionBean = getConfigurableInstructionsOB(syncBean, li);
								syncBean.addItemInstruction(itemInstructionBean);
							}
						}
		
					}
				}	
			}
			
		} catch(ObjMgrException oe) {
			log.error("Synchronization Exception******",oe);
			throw new SynchronizationException(oe);
		} catch(ICCException ie) {
			log.error("Synchronization Exception******",ie);
			throw new SynchronizationException(ie);
		} 
	}
	

	/**
	 * Adds the child products of the product to the sync bean as components.
	 */
	public void processAggregatedProductsOB(ProductSyncBean syncBean) throws SynchronizationException
	{
		ProductComponentBean productComponentBean;
		
		try {
			IBizProduct pb = (IBizProduct)OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizProduct");
			pb.setProductID(syncBean.getProductBean().getProductID());
			
			pb.restoreAndReturnBoolean();
	
			// The same object is viewed through IPresProduct to read the IDs of its child
			// products.
			IPresProduct product = (IPresProduct)pb;
	
			if(product != null){	
				List childProducts = product.getChildProductIDs(); 
	
				Iterator it = childProducts.iterator();	
	
				while(it.hasNext())
				{
					String childProductID = (String)it.next();   
					// Each child ID is restored locally in getAggregatedComponentsOB, so a child
					// missing from the local store fails the whole call.
					productComponentBean = getAggregatedComponentsOB(syncBean, childProductID);
					//add Components to Bean 
					syncBean.addProductComponent(productComponentBean);
				}  
			}
		
		} catch(ObjMgrException oe) {
			log.error("Synchronization Exception******",oe);
			throw new SynchronizationException(oe);
		} catch(ICCException ie) {
			log.error("Synchronization Exception******",ie);
			throw new SynchronizationException(ie);
		}
	}
	
	public ProductComponentBean getAssemblyComponentsOB(ProductSyncBean syncBean, AssemblyItemBean assemblyBean) throws SynchronizationException
	{
		ProductComponentBean productComponentBean;
		
		try {
			productComponentBean = (ProductComponentBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.ProductComponentBean");
			
			AssemblyItemBean aBean = assemblyBean;
			productComponentBean.setComponentID(aBean.getSKUName());
			productComponentBean.setKitQuantity(aBean.getQuantity());
			// The unit of measure comes from the parent product, not the item, so every component
			// of an assembly carries the parent's unit; the organization code is always the fixed
			// "DEFAULT".
			productComponentBean.setComponentUnitOfMeasure(syncBean.getProductBean().getUnitOfMeasureCode().toString());
			productComponentBean.setComponentOrganizationCode("DEFAULT");
			
			return productComponentBean;
			
		} catch(ObjMgrException oe) {
			log.error("Synchronization Exception******",oe);
			throw new SynchronizationException(oe);
		} catch(DataServicesException de) {
			log.error("Synchronization Exception******",de);
			throw new SynchronizationException(de);
		}
	}
	
	public ItemInstructionBean getAssemblyInstructionsOB(ProductSyncBean syncBean, AssemblyItemBean assemblyBean) throws SynchronizationException{
	
	
		ItemInstructionBean itemInstructionBean;
		
		try {
			itemInstructionBean = (ItemInstructionBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.ItemInstructionBean");
			
			AssemblyItemBean aBean = assemblyBean;
			itemInstructionBean.setInstructionType("ORDERING");
			// Writes name and description joined by " || "; processAssemblyInstructionsIB splits
			// on "||", so "Foo" and "Bar" come back as "Foo " and " Bar", keeping the spaces. A
			// null name or description appears as the text "null".
			itemInstructionBean.setInstructionText(aBean.getName()+" || "+aBean.getDescription());
			// The item number becomes the instruction's sequence number; inbound, it is written
			// back as the item number.
			itemInstructionBean.setSeqNo(aBean.getItemNumber());
			
			return itemInstructionBean;
	
		} catch(ObjMgrException oe) {
			log.error("Synchronization Exception******",oe);
			throw new SynchronizationException(oe);
		} catch(DataServicesException de) {
			log.error("Synchronization Exception******",de);
			throw new SynchronizationException(de);
		}
	}
	
	/**
	 *  Builds a component bean from the locally stored child product.
	 */
	public ProductComponentBean getAggregatedComponentsOB(ProductSyncBean syncBean, String childProdId) throws SynchronizationException{
	
	
		ProductComponentBean productComponentBean;
		
		try {
			productComponentBean = (ProductComponentBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.ProductComponentBean");
			
			// The component is built from the child's own stored record, so quantity and unit of
			// measure are the child's, unlike the assembly and configurable builders, which use
			// the parent's unit.
			ProductBean productBean = restoreLocalProdBean(childProdId,new DataContext());
			productComponentBean.setComponentID(productBean.getProductID());
			// Converted through longValue, so any fractional quantity per unit is truncated; for
			// example 2.5 becomes 2.
			productComponentBean.setKitQuantity(new Long(productBean.getQtyPerUnit().longValue()));
			productComponentBean.setComponentUnitOfMeasure(productBean.getUnitOfMeasureCode().toString());
			productComponentBean.setComponentOrganizationCode("DEFAULT");
			
			return productComponentBean;
	
		} catch(ObjMgrException oe) {
			log.error("Synchronization Exception******",oe);
			throw new SynchronizationException(oe);
		} catch(DataServicesException de) {
			log.error("Synchronization Exception******",de);
			throw new SynchronizationException(de);
		}
	}
	
	public ProductComponentBean getConfigurableComponentsOB(ProductSyncBean syncBean, ILineItem pcpLine) throws SynchronizationException{
	
	ProductComponentBean productComponentBean;
	
	try {
		productComponentBean = (ProductComponentBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.ProductComponentBean");
		
		productComponentBean.setComponentID(pcpLine.getSku());
		productComponentBean.setKitQuantity(new Long(pcpLine.getQuantity()));
		// As with assembly components, the unit of measure is the parent product's rather than the
		// line item's.
		productComponentBean.setComponentUnitOfMeasure(syncBean.getProductBean().getUnitOfMeasureCode().toString()); 
		productComponentBean.setComponentOrganizationCode("DEFAULT");
		
		return productComponentBean;
	
	} catch(ObjMgrException oe) {
		log.error("Synchronization Exception******",oe);
		throw new SynchronizationException(oe);
	} catch(DataServicesException de) {
		log.error("Synchronization Exception******",de);
		throw new SynchronizationException(de);
		}
	}
	
	public ItemInstructionBean getConfigurableInstructionsOB(ProductSyncBean syncBean, ILineItem pcpLine) throws SynchronizationException{
	
	ItemInstructionBean itemInstructionBean;
	
	try {
		itemInstructionBean = (ItemInstructionBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.ItemInstructionBean");
					
		itemInstructionBean.setInstructionType("ORDERING");
		// Uses the same "name || description" layout as assembly instructions, so the inbound
		// split treats both alike.
		itemInstructionBean.setInstructionText(pcpLine.getName()+" || "+pcpLine.getDescription());
		// The line item's ID, not a position, becomes the sequence number.
		itemInstructionBean.setSeqNo(new Long(pcpLine.getItemId()));
	
		
		return itemInstructionBean;
	
	} catch(ObjMgrException oe) {
		log.error("Synchronization Exception******",oe);
		throw new SynchronizationException(oe);
	} catch(DataServicesException de) {
		log.error("Synchronization Exception******",de);
		throw new SynchronizationException(de);
		}
	}
	

	@Override
	public boolean checkAndConsumeSyncEvent(IData syncBean, String syncModType) throws SynchronizationException{
	
		// Casting before the null check is harmless because casting null yields null; the check
		// below guards any use.
		ProductSyncBean prodSyncBean = (ProductSyncBean)syncBean;
	
		log.debug("Synchronization of Products******Consuming incomming Request");
		boolean eventConsumed = false;
	
		if(syncBean != null) {
	
			log.debug("Synchronization of Products******Product Modification Type is "+syncModType);
	
			// A null bean, or a null or blank modification type, returns false without touching
			// data.
			if(syncModType != null && syncModType.trim().length() > 0) {
	
				// Matching is exact and case-sensitive; "create" or "CREATE" would fall through to
				// the error branch.
				if(syncModType.equals("Create")) {
				
					log.debug("Synchronization of Products******Product Creation --> BEGINS");
					eventConsumed = createProductIB(prodSyncBean);
					log.debug("Synchronization of Products******Product Creation --> ENDS");
				}	
				else if(syncModType.equals("Modify")) {
					
					log.debug("Synchronization of Products******Product Modification --> BEGINS");
					eventConsumed = modifyProductIB(prodSyncBean);
					log.debug("Synchronization of Products******Product Modification --> ENDS");
				}
				else if(syncModType.equals("Delete")) {
					log.debug("Synchronization of Products******Product Deletion --> BEGINS");
					eventConsumed = deleteProductIB(prodSyncBean);
					log.debug("Synchronization of Products******Product Deletion --> ENDS");
				}		
				else {
					// An unknown type is only logged and the method returns false; no exception
					// reaches the caller.
					log.error("Synchronization of Products******Product Modification Type doesn't match:: "+syncModType);
				}
			}
		}
		return eventConsumed;
	
	}
	
	
	public boolean createProductIB(ProductSyncBean syncBean) throws SynchronizationException{
	
		ProductSyncBean prodSyncBean = syncBean;
		
		ListIterator headerList = prodSyncBean.getProductSyncHeaderIterator();
		
		ProductSyncHeaderBean prodSyncHeaderBean = null;
		
		ITransaction transaction = null;
		
		// Only the last header in the bean is kept; any earlier ones are skipped over.
		while(headerList.hasNext())
		{
			prodSyncHeaderBean = (ProductSyncHeaderBean)headerList.next();
		}
		
		ProductBean prodBean = prodSyncBean.getProductBean();
		
		boolean productActionFlag = false;
		AssemblyItemListBean assemblyCompBeanList = null;
		AssemblyItemListBean assemblyInstrBeanList = null;
		
		// Without both a header and a product, nothing is written and false is returned.
		if( prodSyncHeaderBean != null && prodBean != null){
			log.debug("Synchronization of Products******Product Component Type is "+prodBean.getComponentType());
			log.debug("Synchronization of Products******Product Create Begins");
			
			try {
				
				// The incoming bean itself becomes the local row, so its LocalUpdateFlag is set to
				// "N" and its defaults are filled in before it is persisted.
				prodBean.setLocalUpdateFlag("N");
				setOSSpecificProperties(prodBean);
				
				// Only assembly products get item rows; the components become items with a SKU and
				// the instructions become items without one, both for this parent.
				if(prodBean.getComponentType().equals(IPresProduct.ASSEMBLY)) {
					assemblyCompBeanList = processAssemblyProductsIB(prodSyncBean,"Create");
					assemblyInstrBeanList = processAssemblyInstructionsIB(prodSyncBean,"Create");
				}
				
				try {
					
					// Every bean is enlisted before any persist, so the product, its items and the
					// header commit or roll back together.
					transaction = new Transaction();
					transaction.enlist(prodBean);
					
					if(assemblyCompBeanList != null)
					   transaction.enlist(assemblyCompBeanList);
					if(assemblyInstrBeanList != null)
					   transaction.enlist(assemblyInstrBeanList);
		
		                        // A new header is built instead of persisting the incoming one;
		                        // only the product ID, dates and flag are copied into it.
		                        ProductSyncHeaderBean bean = new ProductSyncHeaderBean();
		                        bean.setProductID(prodSyncHeaderBean.getProductID());
					
					Timestamp inRemoteUpdateDate = prodSyncHeaderBean.getRemoteUpdateDate();
					Timestamp inLocalUpdateDate = prodSyncHeaderBean.getLocalUpdateDate();
					
					// Missing dates fall back to the remote update date. For example, an incoming
					// header with a remote date of 09:00 and no local or sync date stores 09:00 in
					// all three, so the outbound side treats the product as already synced at that
					// time.
					if(inLocalUpdateDate == null)
						bean.setLocalUpdateDate(inRemoteUpdateDate);
					else 	
						bean.setLocalUpdateDate(inLocalUpdateDate);
					bean.setRemoteUpdateDate(inRemoteUpdateDate);
					Timestamp inSyncDate = prodSyncHeaderBean.getSyncDate();
					if(inSyncDate == null)
						bean.setSyncDate(inRemoteUpdateDate);
					else
						bean.setSyncDate(inSyncDate);
					
					bean.setIsSyncRequired(prodSyncHeaderBean.getIsSyncRequired());
					setOSSpecificProperties(bean);
					transaction.enlist(bean);
		
					// Persists in the order product, components, instructions, header, then
					// commits once.
					prodBean.persist(new DataContext());
					if(assemblyCompBeanList != null)
					   assemblyCompBeanList.persist(new DataContext());	
					if(assemblyInstrBeanList != null)
					   assemblyInstrBeanList.persist(new DataContext());	
					bean.persist(new DataContext());
					
		                     	    transaction.commit();
					productActionFlag = true;
		
				}catch(ICCException ie) {
					productActionFlag = false;
					log.error("Synchronization Exception******",ie);
					if(transaction != null)
					{
						try {
							transaction.rollback();
						}catch (DataServicesException dse){
							log.error("Synchronization Exception******",dse);
						}
					}
					throw new SynchronizationException(ie);
				}
			} 
			catch(DataServicesException dse) {
			       productActionFlag = false;
		              log.error("Synchronization Exception******",dse);
		              throw new SynchronizationException(dse);
			}		      
		}//End of Fetching Header and Product Bean.
	
		return productActionFlag;
	}
	
	
	public boolean modifyProductIB(ProductSyncBean syncBean) throws SynchronizationException{
		// The public entry allows one retry after a concurrency conflict.
		return modifyProductIB(syncBean, true);
	}
	
	// A concurrency conflict is retried once, after the rollback; a second one fails the sync.
	private boolean modifyProductIB(ProductSyncBean syncBean, boolean retryOnConflict) throws SynchronizationException{
	
		ListIterator prodSyncHeaderList = syncBean.getProductSyncHeaderIterator();

		ProductSyncHeaderBean prodSyncHeaderBeanRemoteObj = null;
		ProductSyncHeaderBean prodSyncHeaderBeanLocalObj = null;
		
		ITransaction transaction = null;
		
		boolean productActionFlag = false;
		
		AssemblyItemListBean assemblyCompBeanList = null;
		AssemblyItemListBean assemblyInstrBeanList = null;
		AssemblyItemListBean assemblyInstrToBeRemovedList = null;
		while(prodSyncHeaderList.hasNext())
		{
			log.debug("Synchronization of Products******Geting Product header Info");
			
			// As in create, only the last header in the incoming bean is used.
			prodSyncHeaderBeanRemoteObj = (ProductSyncHeaderBean)prodSyncHeaderList.next();
		}
		
		try {	
			// With no header in the bean this dereference throws, and the general catch below
			// turns that into a SynchronizationException.
			String productID = prodSyncHeaderBeanRemoteObj.getProductID();

			prodSyncHeaderBeanLocalObj = restoreLocalProdSyncHeaderBean(productID, new DataContext());
	
			if(prodSyncHeaderBeanLocalObj != null && prodSyncHeaderBeanRemoteObj != null){
				// the remote change is applied only if it is newer than both local timestamps
				Timestamp remoteObjModifiedTs = prodSyncHeaderBeanRemoteObj.getRemoteUpdateDate();
				Timestamp remoteUpdateDate = prodSyncHeaderBeanLocalObj.getRemoteUpdateDate();
				Timestamp localUpdateDate = prodSyncHeaderBeanLocalObj.getLocalUpdateDate();
	
				log.debug("Synchronization of Products*****remoteObjModifiedTs="+remoteObjModifiedTs.toString());
				if(remoteUpdateDate != null)
					log.debug("Synchronization of Products****** remoteUpdateDate="+remoteUpdateDate.toString());
				if(localUpdateDate != null)	
					log.debug("Synchronization of Products****** localUpdateDate="+localUpdateDate.toString());
	
			// A null stored date counts as older. For example, an incoming remote date of 12:00
			// against a stored remote date of 11:00 and a local date of 10:00 is applied; a local
			// edit at 12:30 makes the change be skipped, and false is returned with nothing
			// written.
			if((remoteUpdateDate == null || remoteObjModifiedTs.after(remoteUpdateDate)) && 
			   (localUpdateDate == null || remoteObjModifiedTs.after(localUpdateDate))) 
			{
	
				transaction = new Transaction();
				ProductBean prodRemoteObj = syncBean.getProductBean();
	
				log.debug("Synchronization of Products******Restoring the  Product to be updated with ProdID="+productID);
				ProductBean beanForPersist = restoreLocalProdBean(productID, new DataContext());
				
				//copy the synchronized properties of the remote product onto the local bean
				IProductLocalBeanSyncher prodBeanSyncher = (IProductLocalBeanSyncher)OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.sync.IProductLocalBeanSyncher");
				// The local bean is what gets persisted, so its key and any fields the syncher
				// does not copy keep their local values.
				prodBeanSyncher.synchLocalBean(beanForPersist,prodRemoteObj);
				beanForPersist.setLocalUpdateFlag("N");
	
				if(beanForPersist.getComponentType().equals(IPresProduct.ASSEMBLY))  
				{
					// Components are merged with the stored items by SKU name, while instructions
					// are rebuilt in full from the incoming message.
					assemblyCompBeanList = processAssemblyProductsIB(syncBean,"Modify");
					assemblyInstrBeanList = processAssemblyInstructionsIB(syncBean,"Modify");

					DataContext dctx = new DataContext();
					dctx.setMaxResults(-1);
					
					// Loads the stored instruction rows (items without a SKU) so that they can be
					// deleted and replaced by the rebuilt set.
					assemblyInstrToBeRemovedList = restoreLocalAssemblyInstructions(beanForPersist.getProductID(),dctx);
				}
	
				transaction.enlist(beanForPersist);
				transaction.enlist(prodSyncHeaderBeanLocalObj);
				
				// Empty lists are neither enlisted nor persisted, so an incoming assembly with no
				// components leaves the stored components as they are.
				if(assemblyCompBeanList != null && assemblyCompBeanList.getCount() > 0 )
					transaction.enlist(assemblyCompBeanList);
				if(assemblyInstrBeanList != null && assemblyInstrBeanList.getCount() > 0 )
					transaction.enlist(assemblyInstrBeanList);
				if(assemblyInstrToBeRemovedList != null && assemblyInstrToBeRemovedList.getCount() > 0)
					transaction.enlist(assemblyInstrToBeRemovedList);
				setOSSpecificProperties(beanForPersist);
				beanForPersist.persist(new DataContext());
				if(assemblyCompBeanList != null && assemblyCompBeanList.getCount() > 0)
					assemblyCompBeanList.persist(new DataContext());
				
				// Stored instructions are deleted before the new ones are persisted, so
				// instructions are replaced wholesale. This happens even when the message has no
				// instructions, which leaves the product with none.
				if(assemblyInstrToBeRemovedList != null && assemblyInstrToBeRemovedList.getCount() > 0)
				{
					assemblyInstrToBeRemovedList.delete();
				}
					
				if(assemblyInstrBeanList != null && assemblyInstrBeanList.getCount() > 0)
					assemblyInstrBeanList.persist(new DataContext());	
			
				// The stored remote date moves to the incoming one, so a replay of the same or an
				// older message fails the timestamp check above.
				prodSyncHeaderBeanLocalObj.setRemoteUpdateDate(remoteObjModifiedTs);
				prodSyncHeaderBeanLocalObj.setIsSyncRequired(prodSyncHeaderBeanRemoteObj.getIsSyncRequired());
				setOSSpecificProperties(prodSyncHeaderBeanLocalObj);
				// The header is persisted last, just before the commit.
				prodSyncHeaderBeanLocalObj.persist(new DataContext());
	
				transaction.commit();
				productActionFlag = true;
			}
			
			}
		
		}catch(ConcurrencyException cex) {
			log.error("Synchronization Exception******Concurrency Error!!!!!!, ProductSyncHeader modified Outside ",cex);
			if(transaction != null)
			{
				try {
					transaction.rollback();
				}catch (DataServicesException dse){
					log.error("Synchronization Exception******",dse);
					throw new SynchronizationException(dse);
				}
			}
			if(!retryOnConflict)
				throw new SynchronizationException(cex);
			productActionFlag = modifyProductIB(syncBean, false);
		
		}catch (Exception e){
				
			log.error("Synchronization Exception*****Product modification failed.",e);
	
			if(transaction != null)
			{
				try {
					transaction.rollback();
				}catch (DataServicesException dse){
					log.error("Synchronization Exception******",e);
					throw new SynchronizationException(dse);
				}
			}
			throw new SynchronizationException(e);
		}
		
		return productActionFlag;
		
	}
	
	public boolean deleteProductIB(ProductSyncBean syncBean) throws SynchronizationException{
		// The public entry allows one retry after a concurrency conflict, as modifyProductIB does.
		return deleteProductIB(syncBean, true);
	}
	
	// A concurrency conflict is retried once, after the rollback; a second one fails the sync.
	private boolean deleteProductIB(ProductSyncBean syncBean, boolean retryOnConflict) throws SynchronizationException{
	
	log.info("Synchronization of Products******Processing Inbound Sync Delete Sync ");
	
	ListIterator prodSyncHeaderList = syncBean.getProductSyncHeaderIterator();
	
	ProductSyncHeaderBean prodSyncHeaderBeanRemoteObj = null;
	ProductSyncHeaderBean prodSyncHeaderBeanLocalObj = null;
	
	ITransaction transaction = null;
	
	boolean productActionFlag = false;
	
	while(prodSyncHeaderList.hasNext())
	{
	log.debug("Synchronization of Products******Geting Product header Info");
	
	prodSyncHeaderBeanRemoteObj = (ProductSyncHeaderBean)prodSyncHeaderList.next();
	}
	
	try {	
		// A bean without headers makes this throw, and the general catch turns that into a
		// SynchronizationException.
		String productID = prodSyncHeaderBeanRemoteObj.getProductID();
	
		prodSyncHeaderBeanLocalObj = restoreLocalProdSyncHeaderBean(productID, new DataContext());
	
		// Unlike modify, there is no timestamp comparison here; a delete is applied whenever a
		// local header exists.
		if(prodSyncHeaderBeanLocalObj != null && prodSyncHeaderBeanRemoteObj != null)
		{
			Timestamp remoteObjModifiedTs = prodSyncHeaderBeanRemoteObj.getRemoteUpdateDate();
	
			transaction = new Transaction();
	
			log.debug("Synchronization of Products******Restoring the  Product to be marked for deletion ProdID="+productID);
	
	
			ProductBean prodLocalObj = restoreLocalProdBean(productID, new DataContext());
			
			prodLocalObj.setLocalUpdateFlag("N");
			// A soft delete: the product row stays but is marked for deletion and set to BLOCKED
			// status, and its items are left untouched.
			prodLocalObj.setIsMarkedForDeletion(new Boolean(true));
			prodLocalObj.setProductStatusCode(IPresProduct.BLOCKED);
			// Only the remote date of the header changes; its IsSyncRequired flag is left as it
			// was.
			prodSyncHeaderBeanLocalObj.setRemoteUpdateDate(remoteObjModifiedTs);
	
			transaction.enlist(prodLocalObj);
			transaction.enlist(prodSyncHeaderBeanLocalObj);
		
			// Persists the product, then the header, and commits both in one transaction.
			prodLocalObj.persist(new DataContext());
			prodSyncHeaderBeanLocalObj.persist(new DataContext());
			
			transaction.commit();
			productActionFlag = true;
	
		}
	
	}catch(ConcurrencyException cex){
		log.error("Synchronization Exception******Concurrency Error!!!!!!, ProductSyncHeader modified Outside ",cex);
		if(transaction != null)
		{
			try {
				transaction.rollback();
			}catch (DataServicesException dse){
				log.error("Synchronization Exception******",dse);
				throw new SynchronizationException(dse);
			}
		}
		if(!retryOnConflict)
			throw new SynchronizationException(cex);
		productActionFlag = deleteProductIB(syncBean, false);
	}
	
	catch (Exception e){
				
		log.error("Synchronization Exception*****Product Deletion failed.",e);
	
		if(transaction != null)
		{
			try {
				transaction.rollback();
			}catch (DataServicesException dse){
				log.error("Synchronization Exception******",e);
				throw new SynchronizationException(dse);
			}
		}
		throw new SynchronizationException(e);
	}
	return productActionFlag;
	}
	
	
	/**
	 * Fills only fields that are still null, except when a user is current:
	 * setCredentialsForProduct then overwrites the access key, owner, created-by and updated-by,
	 * so the null checks for those two below have no effect in that case.
	 */
	public void setOSSpecificProperties(ProductBean prodBean) throws SynchronizationException
	{
		try{
	
			if(prodBean.getResourceKey() == null)
			prodBean.setResourceKey(new Long(100080));
	
			if(User.getCurrentUser() != null){
				setCredentialsForProduct(User.getCurrentUser(), prodBean);
			}
			else{
				// With no current user, owner and access key get fixed values, set only when
				// missing.
				if(prodBean.getOwnedBy() == null)
					prodBean.setOwnedBy(new Long(1));
				if(prodBean.getAccessKey() == null)
					prodBean.setAccessKey(new Long(2001));
			}
	
			// Flag defaults, each only when null: sellable 1, valid 0, service 0.
			if(prodBean.getSellableFlag() == null)
				prodBean.setSellableFlag(new Long(1));
			if(prodBean.getValidFlag() == null)
				prodBean.setValidFlag(new Long(0));
			if(prodBean.getServiceFlag() == null)
				prodBean.setServiceFlag(new Long(0));
	
			// Missing dates come from OFUtil's default start and end dates, the same ones used for
			// assembly items.
			if(prodBean.getStartDate() == null)
				prodBean.setStartDate(OFUtil.getDefaultStartDate());
	
			if(prodBean.getEndDate() == null)
				prodBean.setEndDate(OFUtil.getDefaultEndDate());
	
			//Default updatedBy/createdBy.
			if(prodBean.getUpdatedBy() == null)
				prodBean.setUpdatedBy(new Long(1));
	
			if(prodBean.getCreatedBy() == null)
				prodBean.setCreatedBy(new Long(1));
	
			}catch(DataServicesException dse) {
				log.error("Synchronization Exception******Setting Default start/end dates for incomming Product create Request from OF",dse);
				throw new SynchronizationException(dse);
			}
	
	}
	
	/**
	 * Same rule as the product variant: a current user overwrites created-by and updated-by,
	 * otherwise only null values get the fixed default.
	 */
	protected void setOSSpecificProperties(ProductSyncHeaderBean headrBean) throws SynchronizationException
	{
		try{
			if(User.getCurrentUser() != null){
				setCredentialsForSyncHeader(User.getCurrentUser(), headrBean);
			}
			else{
				if(headrBean.getUpdatedBy() == null)
					headrBean.setUpdatedBy(new Long(1));
				
				if(headrBean.getCreatedBy() == null)
					headrBean.setCreatedBy(new Long(1));
				
			}
	
			}catch(DataServicesException dse) {
			log.error("Synchronization Exception******Setting Default updated/created by for incomming Product create Request from OF",dse);
		        throw new SynchronizationException(dse);
		}
	
	}
	
	/**
	 * Builds the assembly items for the incoming product components.
	 * For "Modify" the incoming items are merged with the locally stored ones.
	 */
	public AssemblyItemListBean processAssemblyProductsIB(ProductSyncBean syncBean,String action)throws SynchronizationException {
		// Reads the incoming components; each one becomes an assembly item under this product.
		ListIterator prodCompList = syncBean.getProductComponentIterator();
	
		AssemblyItemListBean assemblyItemBeanList = null;
		
		try {  
				assemblyItemBeanList = (AssemblyItemListBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.AssemblyItemListBean");
		
				String parentSKU = syncBean.getProductBean().getProductID();
		
				// Action decides how items are built: "Create" builds one item per component and
				// fills name and description from the component's local product; "Modify" merges
				// with the stored items; "Delete" or any other value returns an empty list.
				if(action.equals("Create"))  
				{	
					while(prodCompList.hasNext()) {
						ProductComponentBean assemblyCompBean = (ProductComponentBean)prodCompList.next();
						AssemblyItemBean beanObj = getAssemblyItemBean(assemblyCompBean,parentSKU,action);		
						assemblyItemBeanList.addAssemblyItem(beanObj);	
					}
				}
				else if(action.equals("Modify")) {
					
					DataContext dctx = new DataContext();
					dctx.setMaxResults(-1);
					//set dctx,for returning all rows
					List localList = restoreLocalAssemblyItemList(parentSKU,dctx);			
					List incomingList = new Vector();
					
					while(prodCompList.hasNext()){
						ProductComponentBean assemblyCompBean = (ProductComponentBean)prodCompList.next();
		
						// Items built for "Modify" have no name or description; the merger's
						// setDefaults callbacks fill these in from this handler.
						AssemblyItemBean beanObj = getAssemblyItemBean(assemblyCompBean,parentSKU,action);		
						incomingList.add(beanObj);
					
					}
		
					//Compare two lists prepare a combined list of lists for persistence.
					Map ctxMap = new HashMap();
					
					// setDefaults(IData, Map) reads the parent SKU from this map when it looks up
					// missing names and descriptions.
					ctxMap.put("ParentSKUName",parentSKU);
					// Items are matched on SKU name by the comparator; each bean in the returned
					// list is added to the result for persisting.
					List mergedList = DBListsMerger.getInstance().compareListsForDataManipulation(localList,incomingList,new AssemblyItemSKUNameComparator(), ctxMap, this);
					Iterator listItr = mergedList.iterator();
					
					while (listItr.hasNext()){
						assemblyItemBeanList.addAssemblyItem((AssemblyItemBean)listItr.next());
					}
						
				  
				}
				else if(action.equals("Delete")) {
					//do nothing
				}
				return assemblyItemBeanList;
				
			
		} catch(ICCException ie) {
			log.error("Synchronization Exception******",ie);
			throw new SynchronizationException(ie);
		}
	}
	
	
	/**
	 * Builds assembly items without SKU from the incoming item instructions;
	 * the instruction text is split at "||" into name and description.
	 */
	public AssemblyItemListBean processAssemblyInstructionsIB(ProductSyncBean syncBean,String action)throws SynchronizationException 
	{	
		// The action is not used; every call rebuilds the full instruction set from the incoming
		// message.
		ListIterator prodInstructionList = syncBean.getItemInstructionIterator();
	
		AssemblyItemListBean assemblyItemBeanList = null;
	
		try {
	
			assemblyItemBeanList = (AssemblyItemListBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.AssemblyItemListBean");
			
					while(prodInstructionList.hasNext()) {
					ItemInstructionBean itemInstrBean = (ItemInstructionBean)prodInstructionList.next();
	
						String instrText = itemInstrBean.getInstructionText();
		
						AssemblyItemBean beanObj = new AssemblyItemBean();
						beanObj.setParentSKUName(syncBean.getProductBean().getProductID());
	
						if(instrText != null) {
							String prodName = null;
							String prodDesc = null;
							// A limit of 2 splits only at the first "||": "A||B||C" gives name "A"
							// and description "B||C", and text with no "||" becomes the name
							// alone. Spaces around the separator are kept.
							String[] splitStr = instrText.split("\\|\\|",2);
							int length = splitStr.length;
							if(length > 0) {
								prodName = splitStr[0];
							}
							if(length > 1) {
								prodDesc = splitStr[1];
							}
		
							if(prodName != null)
								beanObj.setName(prodName);
							if(prodDesc != null)
								beanObj.setDescription(prodDesc);
						}
	
						// Instructions always get quantity 1 and default dates, and the sequence
						// number becomes the item number.
						beanObj.setQuantity(new Long(1));
						beanObj.setStartDate(OFUtil.getDefaultStartDate());
						beanObj.setEndDate(OFUtil.getDefaultEndDate());
						beanObj.setItemNumber(itemInstrBean.getSeqNo());
	
						assemblyItemBeanList.addAssemblyItem(beanObj);
				}
	
			return assemblyItemBeanList;
		} 
		
		catch(ICCException ie) {
			log.error("Synchronization Exception******",ie);
			throw new SynchronizationException(ie);
		}
	}
	
	public ProductBean restoreLocalProdBean(String productID,DataContext ctx) throws SynchronizationException {
	
	
		ProductBean prodBean = null;
		// Uses the caller's context as given, so inactive products are found only when the context
		// has setShowInactive, as restoreLocalInActiveProdBean sets.
		IDsQuery qryProduct = QueryHelper.newWhereClause("ProductID", DsQueryOperators.EQUALS,productID);	
	
	   try {
			prodBean = (ProductBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.ProductBean");
			prodBean.restore(ctx, qryProduct);
			return  prodBean;
	}
	catch(ICCException ie) {
		  log.error("Synchronization Exception******",ie);
		  throw new SynchronizationException(ie);
	}
	}
	
	public ProductSyncHeaderBean restoreLocalProdSyncHeaderBean(String productID,DataContext ctx) throws DataServicesException {
	
	
		ProductSyncHeaderBean prodSyncHeaderBean = null;
	    IDsQuery qry = QueryHelper.newWhereClause("ProductID", DsQueryOperators.EQUALS, productID);
	   
	
		try{
			prodSyncHeaderBean = (ProductSyncHeaderBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.ProductSyncHeaderBean");
			prodSyncHeaderBean.restore(ctx,qry);
		
			return prodSyncHeaderBean;
	
	   } catch(ICCException ie) {
			log.error("Synchronization Exception******",ie);
			// Errors are wrapped in DataServicesException rather than SynchronizationException; in
			// checkAndSendSyncEvents the per-product catch handles them like any other exception.
			throw new DataServicesException(ie);
		}
	}
	
	
	
	public AssemblyItemBean restoreLocalAssemblyItemBean(String skuName, DataContext ctx) throws DataServicesException{

		AssemblyItemBean assemblyProdBean = null;

		// Matches on SKUName alone, without the parent, so an item under any parent product can be
		// returned.
		IDsQuery qry = QueryHelper.newWhereClause("SKUName", DsQueryOperators.EQUALS, skuName);

		try{
			assemblyProdBean = (AssemblyItemBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.AssemblyItemBean");
			assemblyProdBean.restore(ctx,qry);
		
			return assemblyProdBean;
		
		} catch(ICCException ie) {
			log.error("Synchronization Exception******",ie);
			throw new DataServicesException(ie);
		}
	
	}
	
	public AssemblyItemListBean restoreLocalAssemblyInstructions(String parentSKUName,DataContext ctx)throws DataServicesException{
	
		AssemblyItemListBean assemblyListBean = null;
		IDsQuery qryOne = QueryHelper.newWhereClause("ParentSKUName", DsQueryOperators.EQUALS, parentSKUName);
		// Pairs the parent with an SKUName-equals-null clause; restoreLocalAssemblyItemList uses
		// the NOT_EQUALS form, so the two queries split a parent's items into instructions and
		// components.
		IDsQuery qryTwo = QueryHelper.newWhereClause("SKUName", DsQueryOperators.EQUALS, null);
		IDsQuery finalQuery = QueryHelper.joinWhereClauses(qryOne,DsQueryOperators.AND,qryTwo);
		try{
			assemblyListBean = (AssemblyItemListBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.AssemblyItemListBean");
			assemblyListBean.restore(ctx,finalQuery);
			return assemblyListBean;
		
		} catch(ICCException ie) 
		{
			log.error("Synchronization Exception******",ie);
			throw new DataServicesException(ie);
		}
	
	}
	
	public List restoreLocalAssemblyItemList(String parentSKUName,DataContext ctx)throws DataServicesException{
	
		// Copies the rows into a plain List because the merger compares Lists and not list beans.
		List assemblyList = new Vector();
			
		AssemblyItemListBean assemblyListBean = null;
		IDsQuery qryOne = QueryHelper.newWhereClause("ParentSKUName", DsQueryOperators.EQUALS, parentSKUName);
		IDsQuery qryTwo = QueryHelper.newWhereClause("SKUName", DsQueryOperators.NOT_EQUALS, null);
		IDsQuery finalQuery = QueryHelper.joinWhereClauses(qryOne,DsQueryOperators.AND,qryTwo);
		
		try{
		
			assemblyListBean = (AssemblyItemListBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.AssemblyItemListBean");
			assemblyListBean.restore(ctx,finalQuery);
			ListIterator itr = assemblyListBean.getIterator();
			
			while(itr.hasNext()){
				//must be AssemblyItemBean. 
				assemblyList.add(itr.next());
			}
			return assemblyList;
		
		} catch(ICCException ie) 
		{
			log.error("Synchronization Exception******",ie);
			throw new DataServicesException(ie);
		}
	}
	
	/**
	 * Builds an assembly item for the given incoming component.
	 */
	private AssemblyItemBean getAssemblyItemBean(ProductComponentBean assemblyCompBean, String parentSKUName,String action)throws DataServicesException, SynchronizationException{
		AssemblyItemBean beanObj = new AssemblyItemBean();
		beanObj.setSKUName(assemblyCompBean.getComponentID());
		beanObj.setParentSKUName(parentSKUName);
		beanObj.setQuantity(assemblyCompBean.getKitQuantity());
		beanObj.setStartDate(OFUtil.getDefaultStartDate());
		beanObj.setEndDate(OFUtil.getDefaultEndDate());
		//Name and Desc for only fresh create bean.
		if(action.equals("Create")){
			ProductBean prodBean = restoreLocalProdBean(assemblyCompBean.getComponentID(),new DataContext());
			beanObj.setName(prodBean.getName());
			beanObj.setDescription(prodBean.getDescription());
		}
		
		return beanObj;
	}

	/**
	 *  Sets the sync parameters of this handler.
	 */
	@Override
	public void setSyncParameters(Map paramMap){
		// The map is stored by reference, so later changes made by the caller are visible to
		// getParameter.
		this.oParameterMap = paramMap;
	}

	public Object getParameter(String sParamName){
		
		if(this.oParameterMap == null)
			return null;
		else
		 	return oParameterMap.get(sParamName);
	}

	/**
	 * Setting default name, description and start/end date for AssemblyItemBean 
	 * @param bean : incoming bean
	 * @param contextMap : Map containing all param required to make Preprocess Decision one may need
	 */
	public void setDefaults(IData bean, Map contextMap) throws DataServicesException{
			
		//not  valid for other beans. Shouldn't be invoked.
		if(!(bean instanceof AssemblyItemBean))
			 return;
		
		// Only AssemblyItemBean instances are handled; any other bean returns without changes.
		AssemblyItemBean pBean = (AssemblyItemBean)bean;
		
		String parentSKU = (String)contextMap.get("ParentSKUName");
		String compSKU = pBean.getSKUName();
		String name = pBean.getName();
		String desc = pBean.getDescription();

		/*
		 * Set Name and description for fresh bean save
		 */

		
		if(parentSKU != null) {
		
			// Runs when either name or description is missing and the map has a parent SKU. The
			// lookup uses the item's own SKU when it has one and the parent product otherwise, so
			// an instruction with no name takes the parent's name. Only the null field is
			// replaced.
			if(name == null || desc == null) {
			
				ProductBean prodBean = null;
				try {
	
					if(compSKU != null && compSKU.trim().length() > 0) {
						prodBean = restoreLocalProdBean(compSKU,new DataContext());
					}
					else {
						prodBean = restoreLocalProdBean(parentSKU,new DataContext());
					}
	
				}
					
				catch(SynchronizationException se) {
				   // Only the message is carried over into the DataServicesException; the original
				   // exception is not attached as its cause.
				   throw new DataServicesException(se.getMessage());
				}
			
				if(name == null){
					pBean.setName(prodBean.getName());
				}
	
				if(desc == null){
					pBean.setDescription(prodBean.getDescription());
				}
	
			}
		}

		// Dates are defaulted even when no parent SKU is given.
		if(pBean.getStartDate() == null)
			pBean.setStartDate(OFUtil.getDefaultStartDate());
	
		if(pBean.getEndDate() == null)
			pBean.setEndDate(OFUtil.getDefaultEndDate());

	}

	/**
	 * Setting default while updating same set of beans.
	 * @param from : incoming prepopulated bean
	 * @param to : bean to be set with defaults.
	 * @param contextMap : Map containing all param required to make Preprocess Decision one may need
	 */
	public void setDefaults(IData from, IData to, Map contextMap) throws DataServicesException{

		if(!(from instanceof AssemblyItemBean) || !(to instanceof AssemblyItemBean))
			 return;
		
		// For a matched pair, the stored bean takes SKU and quantity from the incoming one and
		// keeps its own name and description. For example, a stored quantity of 1 with an incoming
		// 3 becomes 3, and the name is unchanged.
		AssemblyItemBean pBean = (AssemblyItemBean)to;
		AssemblyItemBean tBean = (AssemblyItemBean)from;
		
		pBean.setSKUName(tBean.getSKUName());
		pBean.setQuantity(tBean.getQuantity());
		
		if(pBean.getStartDate() == null)
			pBean.setStartDate(OFUtil.getDefaultStartDate());

		if(pBean.getEndDate() == null)
			pBean.setEndDate(OFUtil.getDefaultEndDate());
		}
		
	
		public ProductBean restoreLocalInActiveProdBean(String productID, DataContext ctx) throws SynchronizationException {
		
		
			ProductBean prodBean = null;
	
			IDsQuery prodQry = QueryHelper.newWhereClause("ProductID", DsQueryOperators.EQUALS, productID);
		
		   	// Changes the caller's context, so a context passed in here also shows inactive rows
		   	// in any later use.
		   	ctx.setShowInactive();
	
		    try {
				prodBean = (ProductBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.ProductBean");
				prodBean.restore(ctx,prodQry);
					
				return prodBean;
		   	} catch(NoDataFoundException ndata){
				return null;	
			}catch(ICCException ie) {
				  log.error("Synchronization Exception******",ie);
				  throw new SynchronizationException(ie);
		   	}
		}
	
		  
		@Override
		public void sendProcessingFailureEmail(String text)
		  {	
			  try{		  
			  	// A null sender means init failed, so the failure is only logged.
			  	if(smtpObj == null) {
			  		log.error("Product sync processing failure email not sent, no mail sender available");
			  		return;
			  	}
			  	// One send per recipient; an EmailException from any send leaves the loop, so the
			  	// remaining recipients get no mail.
			  	for(int i=0; i < emailRecipients.length; i++)
			  	{
			  		if (log.isDebugEnabled()){
			    		log.debug("About to send Product Synchronization processing failure email");
			    		log.debug("Email text : \n"+text);
			  		}
			  		smtpObj.send(emailSender,emailRecipients[i],"Synchronization Failure Notification",text);
			    	}	
			    }	
			    catch (EmailException ex) {
				    log.error("Error while trying to send Product sync processing failure email",ex);
				}
		  }	
	    
	  public String getLocale() {
		
	    	String localeString = null;
	    	// Uses Locale.toString, so a session locale of Locale.US gives "en_US", the same
	    	// string as the fallback.
	    	SelnoliaSession session = SelnoliaAppEnv.getCurrentSession();
	    	if(session != null && session.getLocale() != null){
			    //get Locale from session
			    Locale lc = session.getLocale();
			    localeString = lc.toString();
	    	}
	    	else{		    
			    localeString = "en_US";	    
	    	}
		return localeString;
		}
	    
	  	public static void setCredentialsForProduct(User user, ProductBean pb) throws SynchronizationException{
		
	  		try {
	  			// Overwrites existing values: the access key comes from the user's default role
	  			// ACL, and owner, created-by and updated-by become the user's key, even on a
	  			// product that already exists.
	  			pb.setAccessKey(PmMvcHelper.getDefaultACLKeyForUserRole(user));
	  			pb.setOwnedBy(user.getUserKey());
	  			pb.setCreatedBy(user.getUserKey());
	  			pb.setUpdatedBy(user.getUserKey());
	  		
	  		}
	  		catch(ICCException e) {
	  			log.error("Synchronizatin Exception******",e);
	  			throw new SynchronizationException(e);
	  		}
	  		
	  	}
	  	
	  	public static void setCredentialsForSyncHeader(User user, ProductSyncHeaderBean syncBean) throws SynchronizationException
		{
	  		try {
	  			// Sets created-by and updated-by to the current user's key unconditionally,
	  			// replacing any values already present.
	  			syncBean.setCreatedBy(user.getUserKey());
	  			syncBean.setUpdatedBy(user.getUserKey());
	  		}	
	  		catch(ICCException e) {
	  			log.error("Synchronizatin Exception******",e);
	  			throw new SynchronizationException(e);
	  		}
		}

}
