/*
 * Base state-machine action that creates a system task for a service contract when an input is
 * performed. performInputAction first stores the contract, its bean and the input hashtable in
 * instance fields through setAndGetBasicVariables. It then calls createTask, which reads those
 * fields, so the two must run in that order. Subclasses supply the task name and may supply a
 * summary.
 */
package com.selnolia.apps.serviceContracts.bizAPI;

import com.selnolia.api.apps.serviceContracts.IServiceContract;
import com.selnolia.api.apps.taskMgr.ITask;
import com.selnolia.api.apps.taskMgr.ITaskFactory;
import com.selnolia.api.appservices.stateMachine.IActionHandler;
import com.selnolia.api.appservices.stateMachine.IInput;
import com.selnolia.api.appservices.stateMachine.InputFailedException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IRdUser;
import com.selnolia.bean.simple.ServiceContractBean;

import java.util.Hashtable;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class ServiceContractTaskCreationHandler implements IActionHandler {
	
	private static final Logger log = LogManager.getLogger(ServiceContractTaskCreationHandler.class);
	protected ResourceBundle bundle = SelnoliaI18N.getBundle("com.selnolia.reference.apps.serviceContracts.ServiceContractsResourceBundle");
	protected static final String USER_FUNCTION = "EnterpriseCommerce";
	
	protected IServiceContract contract = null;
	protected ServiceContractBean contractBean = null;
	protected Hashtable table = null;
	
	/**
	 * @see IActionHandler#performInputAction(IInput, Object, IRdUser, Hashtable)
	 */
	public void performInputAction(IInput input, Object obj, IRdUser user,
			Hashtable ht) throws InputFailedException {
		// InputFailedException passes through unchanged, and any other ICCException is wrapped, so
		// checked failures leave only as InputFailedException.
		try {
			setAndGetBasicVariables(input, obj, user, ht);
			createTask();
		} catch (InputFailedException e) {
			throw e;
		} catch (ICCException e) {
			throw new InputFailedException(e);
		}
	}
	
	protected abstract String getTaskName();
	
	protected void createTask() throws InputFailedException {
		try {
			String name = getTaskName();
			String summary = getTaskSummary();
			Long cartKey = contractBean.getShoppingCartKey();
			// The cart type comes from the contract object, not from its bean, and is boxed into a
			// Long for createSystemTask.
			Long cartType = new Long(contract.getInquiryListType());
			Long partnerKey = contractBean.getPartnerKey();
			Long ownedBy = contractBean.getOwnedBy();
            ITaskFactory iTaskFactory = (ITaskFactory) OMWrapper.getObject(ITaskFactory.class);
            ITask newTask = iTaskFactory.createSystemTask(name, USER_FUNCTION,
                    cartKey, cartType, partnerKey, ownedBy);
			// A second save happens only when there is a summary. With the default null summary,
			// this method makes no save call after createSystemTask.
			if(summary != null) {
				newTask.getDataBean().setSummary(summary);
				newTask.save();
			}
		} catch (ICCException e) {
			throw new InputFailedException(e);
		}
	}
	
	protected String getTaskSummary() {
		// return null to disable adding a summary onto the task
		return null;
	}
	
	/**
	 * The cast requires obj to be an IServiceContract whose bean is a ServiceContractBean. The
	 * input and user are not stored, and an override can gather more state because this runs
	 * before createTask.
	 */
	protected void setAndGetBasicVariables(IInput input, Object obj, IRdUser user, Hashtable ht) throws ICCException {
		contract = (IServiceContract)obj;
		contractBean = (ServiceContractBean)contract.getDataBean();
		table = ht;
	}
	
}
