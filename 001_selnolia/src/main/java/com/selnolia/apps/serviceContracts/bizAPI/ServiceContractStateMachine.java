/*
 * State machine for service contracts, loaded from a DOM document by the superclass. It reads a
 * contract's state id and state name from the contract's data bean. When there are several start
 * states, it chooses the one with the smallest id.
 */
package com.selnolia.apps.serviceContracts.bizAPI;

import com.selnolia.api.apps.serviceContracts.IServiceContract;
import com.selnolia.api.apps.serviceContracts.IServiceContractStateMachine;
import com.selnolia.api.apps.serviceContracts.ServiceContractAPIException;
import com.selnolia.api.appservices.stateMachine.IState;
import com.selnolia.api.appservices.stateMachine.StateMachineLoadException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.appservices.stateMachine.StateMachine;
import com.selnolia.bean.simple.IRdServiceContract;

import java.util.ArrayList;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;

public class ServiceContractStateMachine extends StateMachine implements IServiceContractStateMachine {
	
	private static final Logger log = LogManager.getLogger(ServiceContractStateMachine.class);
	protected ResourceBundle bundle = SelnoliaI18N.getBundle("com.selnolia.reference.apps.serviceContracts.ServiceContractsResourceBundle");
	
	// hashtable key for disabling access checks when restoring contracts
	protected static final String DISABLE_ACCESS_POLICY_FOR_RESTORES = "DisableAccessPolicyForRestores";
	
	public ServiceContractStateMachine(Document doc) throws StateMachineLoadException {
		super(doc);
	}
	
	/**
	 * obj must be an IServiceContract whose data bean is an IRdServiceContract, or the cast throws
	 * ClassCastException. The same holds for getObjectStateName.
	 */
	public Long getObjectState(Object obj) {
		IServiceContract contract = (IServiceContract)obj;
		IRdServiceContract contractBean = (IRdServiceContract)contract.getDataBean();
		return contractBean.getServiceContractStatus();
	}
	
	public String getObjectStateName(Object obj) {
		IServiceContract contract = (IServiceContract)obj;
		IRdServiceContract contractBean = (IRdServiceContract)contract.getDataBean();
		return contractBean.getServiceContractStatusString();
	}
	
	/**
	 * A linear scan keeps the state with the smallest id; for example, start states with ids 30,
	 * 10 and 20 give 10. A later state replaces the current one only if its id is strictly
	 * smaller, so on a tie the earlier state in list order wins. A null or empty list throws a
	 * localized ServiceContractAPIException.
	 */
	public IState getFirstStartingState() throws ServiceContractAPIException {
		// many possible starting states; want whichever one has the lowest id
		IState startingState = null;
		ArrayList startingStates = getStartStates();
		if(startingStates == null || startingStates.size() == 0) {
			throw new ServiceContractAPIException(bundle.getString("stateMachineHasNoStartingStates"));
		}
		for(int i = 0; i < startingStates.size(); i++) {
			IState tempState = (IState)startingStates.get(i);
			if(startingState == null) {
				startingState = tempState;
			} else {
				if(tempState.getStateId().compareTo(startingState.getStateId()) < 0) {
					startingState = tempState;
				}
			}
		}
		return startingState;
	}
	
}
