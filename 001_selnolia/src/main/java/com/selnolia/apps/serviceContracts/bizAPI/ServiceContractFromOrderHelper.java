/*
 * Links service contracts to an order's lines through three entry points that all work on the
 * order passed to the constructor. One creates or refreshes a contract for each contractible line,
 * one sends a state-machine input to each linked contract when the ERP rejects the order, and one
 * updates contracts on shipped lines and their minor lines. The last two log each failing contract
 * and keep going, then throw one ServiceContractAPIException at the end. Contract creation instead
 * stops at the first ICCException and pushes every contract it already saved into an invalidated
 * state.
 */
package com.selnolia.apps.serviceContracts.bizAPI;

import com.selnolia.api.apps.commerce.CommerceAPI;
import com.selnolia.api.apps.orderMgmt.orders.IOrder;
import com.selnolia.api.apps.orderMgmt.orders.IOrderLineItem;
import com.selnolia.api.apps.serviceContracts.IServiceContract;
import com.selnolia.api.apps.serviceContracts.IServiceContractFromOrderHelper;
import com.selnolia.api.apps.serviceContracts.IServiceContractStateMachine;
import com.selnolia.api.apps.serviceContracts.ServiceContractAPI;
import com.selnolia.api.apps.serviceContracts.ServiceContractAPIException;
import com.selnolia.api.dataservices.ITransaction;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IAccOrderShipmentUpdate;
import com.selnolia.bean.simple.IAccOrderShipmentUpdateLineItem;
import com.selnolia.bean.simple.IAccServiceContract;
import com.selnolia.bean.simple.IRdUser;
import com.selnolia.bean.simple.LineItemBean;
import com.selnolia.bean.simple.OrderLineItemBean;
import com.selnolia.dcm.authentication.User;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.ListIterator;
import java.util.ResourceBundle;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServiceContractFromOrderHelper implements IServiceContractFromOrderHelper {
	
	private static final Logger log = LogManager.getLogger(ServiceContractFromOrderHelper.class);
	protected ResourceBundle bundle = SelnoliaI18N.getBundle("com.selnolia.reference.apps.serviceContracts.ServiceContractsResourceBundle");
	protected IOrder order = null;
	/**
	 * The cast throws ClassCastException while the helper is being constructed if the factory
	 * registered under this id is not a ServiceContractFactory.
	 */
	protected ServiceContractFactory factory = (ServiceContractFactory)CommerceAPI.getFactory(120);
	
	/**
	 * Rejecting a null order here lets every method below use order without checking it.
	 */
	public ServiceContractFromOrderHelper(IOrder order) throws ServiceContractAPIException {
		if(order == null) {
			String error = bundle.getString("scfohGivenNullOrder");
			throw new ServiceContractAPIException(error);
		} 
		this.order = order;
	}
	
	/**
	 * @see com.selnolia.api.apps.serviceContracts.IServiceContractFromOrderHelper#createServiceContracts()
	 * 
	 * Creates a new contract for every order line item that has a serviceContractibleItem and no service
	 * contract, and updates the existing contract otherwise. The contract key is stored on the order line.
	 *
	 * In case of an error at any time during processing, all of the contracts created or modified by this
	 * order are invalidated. So we add keys to contractsCreatedSuccessfully as they are processed and
	 * invalidate them all if an error occurs.
	 */
	public void createServiceContracts() throws ServiceContractAPIException {
		// A key is added only after create succeeds, so the contract whose line failed is not in
		// this list and is not invalidated.
		ArrayList contractsCreatedSuccessfully = new ArrayList();
		try {
    		ListIterator iter = order.getAllLineItems();
    		while(iter.hasNext()) {
    			IOrderLineItem orderLineItem = (IOrderLineItem)iter.next();
    			OrderLineItemBean lineItemBean = (OrderLineItemBean)orderLineItem.getDataBean();
    			// Lines without a contractible item are skipped and keep any contract key they
    			// already had.
    			if(orderLineItem.hasServiceContractibleItem(false)) {
    				ITransaction transaction = (ITransaction)OMWrapper.getObject(ITransaction.class);
    				Long contractKey = lineItemBean.getServiceContractKey();
    				IServiceContract contract = null;
    				// A non-null key means an earlier run already made a contract for this line.
    				// That contract is reloaded and its header and body are rebuilt from the
    				// current line, so no second contract is created.
    				if(contractKey == null) {
    					contract = factory.createNewServiceContract(order, lineItemBean.getLineKey(), transaction);
    					contract.updateHeaderEndDatesFromBodyContents();
    				} else {
    					contract = factory.getServiceContractFromDB(contractKey);
    					Long orderLineKey = lineItemBean.getLineKey();
    					contract.setTransaction(transaction);
    					contract.updateContractHeaderFromOrder(order, orderLineKey);
    					contract.createContractBodyFromOrderLine(order, orderLineKey);
    					// In both branches end dates are recomputed last because they are derived
    					// from the body contents just built.
    					contract.updateHeaderEndDatesFromBodyContents();
    				}
    				// create runs for new and reloaded contracts alike. Writing the key back to
    				// the line bean sends a later run down the reload branch.
    				contract.create();
    				contractKey = contract.getKey();
    				lineItemBean.setServiceContractKey(contractKey);
    				contractsCreatedSuccessfully.add(contractKey);
    			}
    		}
		} catch (ICCException e) {
			IServiceContractStateMachine stateMachine = ServiceContractAPI.getServiceContractStateMachine();
			for(int i = 0; i < contractsCreatedSuccessfully.size(); i++) {
				Long contractKey = (Long)contractsCreatedSuccessfully.get(i);
				try {
					String historyComment = bundle.getString("invalidatingBecauseOfProblemOrderProcessing");
					// The contract is loaded with access checks off, and the hashtable entry below
					// does the same for the state machine, so the current user's rights do not
					// block invalidation.
					IServiceContract contract = factory.getServiceContractFromDBWithAccessCheckDisabled(contractKey);
					Hashtable ht1 = new Hashtable();
					ht1.put("HistoryComment", historyComment);
					ht1.put("DisableAccessPolicyForRestores", new Boolean(true));
					IRdUser currentUserBean = User.getCurrentUser().getUserBean();
					ITransaction transaction = (ITransaction)OMWrapper.getObject(ITransaction.class);
					contract.setTransaction(transaction);
					stateMachine.performInput(new Long(120L), contract, currentUserBean, ht1);
				} catch (Exception any) {
					log.error("Exception trying to move Contract " + contractKey + " into " +
							  "\"Invalidated by Problems with Original Order\" state.", any);
				}
			}
			// The original exception is wrapped only after every invalidation attempt has run.
			throw new ServiceContractAPIException(e);
		}
	}
	
	/**
	 * Sends input 30 with a localized history comment to every contract linked from an order line,
	 * skipping lines with no key. A failing contract sets errorOccurred and the loop moves on, and
	 * so does a failure while reading the lines. The caller gets one generic exception, and the
	 * per-contract detail is only in the log.
	 */
	public void processOrderRejectedByERPEvent() throws ServiceContractAPIException {
		boolean errorOccurred = false;
		try {
			String historyComment = bundle.getString("historyCommentForOrderPlaceRejectedByERP");
			LineItemBean[] libs = order.getLinesList();
			for(int i = 0; i < libs.length; i++) {
				OrderLineItemBean lib = (OrderLineItemBean)libs[i];
				Long serviceContractKey = lib.getServiceContractKey();
				if(serviceContractKey != null) {
					try {
						IServiceContract contract = factory.getServiceContract(serviceContractKey);
						contract.sendInputIntoStateMachine(30, historyComment);
					} catch (ICCException e) {
						errorOccurred = true;
						MessageFormat mf = new MessageFormat(bundle.getString("scfoh_porbeErrorOccurredInProcessing"));
						// String.valueOf keeps the key unformatted: key 4711 appears as "4711",
						// whereas passing the Long would let MessageFormat group it as "4,711".
						Object[] args = {String.valueOf(serviceContractKey)};
						String errorMessage = mf.format(args);
						log.error(errorMessage);
					}
				}
			}
		} catch (ICCException e) {
			log.error(e);
			errorOccurred = true;
		}
		if(errorOccurred) {
			throw new ServiceContractAPIException(bundle.getString("scfoh_porbeprocessingError"));
		}
	}
	
	public void processOrderShipmentUpdate(IAccOrderShipmentUpdate orderShipmentUpdate) throws ServiceContractAPIException {
		boolean allSuccessful = true;
		ArrayList processedLineKeys = new ArrayList();
		ListIterator iter = orderShipmentUpdate.getOrderShipmentUpdateLineItemIterator();
		while(iter.hasNext()) {
			try {
				IAccOrderShipmentUpdateLineItem osuli = (IAccOrderShipmentUpdateLineItem)iter.next();
				Long lineKey = osuli.getLineKey();
				if(lineKey == null) {
					String error = bundle.getString("scfoh_posuMissingLinekey");
					log.error(error);
					continue;
				}
				IOrderLineItem oli = (IOrderLineItem)order.getLineItem(lineKey);
				if(oli == null) {
					MessageFormat mf = new MessageFormat(bundle.getString("scfoh_posuBadLinekey"));
					Object[] args = {String.valueOf(lineKey), String.valueOf(order.getKey())};
					String errorMessage = mf.format(args);
					log.error(errorMessage);
					continue;
				}
				// Group the shipped line under its parent line, if any, and process each such line once
				// together with its minor lines.
				IOrderLineItem lineItemOfInterest = (IOrderLineItem)oli.getParentLine();
				if(lineItemOfInterest == null) {
					lineItemOfInterest = oli;
				}
				Long lioiLineKey = lineItemOfInterest.getDataBean().getLineKey();
				if(processedLineKeys.contains(lioiLineKey)) {
					continue;
				}
				// The key is recorded before processing, so a group that fails is not retried by a
				// later update line in the same call.
				processedLineKeys.add(lioiLineKey);
				// The &= leaves allSuccessful false after any failure while later lines still run.
				// The callee has already logged that failure.
				allSuccessful &= checkForContractAndProcessUpdate(lineItemOfInterest);
				Vector minorLines = lineItemOfInterest.getMinorLines();
				for(int i = 0; i < minorLines.size(); i++) {
					IOrderLineItem minorLine = (IOrderLineItem)minorLines.get(i);
					allSuccessful &= checkForContractAndProcessUpdate(minorLine);
				}
			} catch (ICCException e) {
				log.error(e);
				allSuccessful = false;
			}
		}
		if(!allSuccessful) {
			String error = bundle.getString("scfoh_posuErrorOccurredInProcessing");
			throw new ServiceContractAPIException(error);
		}
	}
	
	/**
	 * Returns true when the line has no contract, when the status is null or not 20 (nothing is
	 * changed), or when the update succeeds. Returns false only after logging an ICCException
	 * together with the contract key.
	 */
	protected boolean checkForContractAndProcessUpdate(IOrderLineItem orderLineItem) {
		Long serviceContractKey = orderLineItem.getAccOrderLineItem().getServiceContractKey();
		if(serviceContractKey == null) {
			// no contract on this line, nothing to update
			return true;
		}
		try {
			IServiceContract contract = factory.getServiceContract(serviceContractKey);
			IAccServiceContract contractBean = (IAccServiceContract)contract.getDataBean();
			Long status = contractBean.getServiceContractStatus();
			if(status != null && status.intValue() == 20) {
				ITransaction transaction = (ITransaction)OMWrapper.getObject(ITransaction.class);
				contract.setTransaction(transaction);
				Long orderLineKey = orderLineItem.getDataBean().getLineKey();
				// first update the contract as usual
				contract.updateContractBodyFromOrderLine(order, orderLineKey);
				contract.updateHeaderEndDatesFromBodyContents();
				// If this returns false, the body and end-date changes are saved with saveHard and
				// committed here. If it returns true, this method makes neither call.
				boolean dataComplete = contract.transitionOrderToDataCompleteIfReady(order, orderLineKey);
				if(!dataComplete) {
					contract.saveHard();
					transaction.commit();
				}
			}
			return true;
		} catch (ICCException e) {
			MessageFormat mf = new MessageFormat(bundle.getString("scfoh_processingError"));
			Object[] args = {String.valueOf(serviceContractKey)};
			String errorMessage = mf.format(args);
			log.error(errorMessage, e);
			return false;
		}
	}
	
	
}
