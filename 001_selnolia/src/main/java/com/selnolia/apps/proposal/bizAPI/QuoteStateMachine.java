/*
 * Reports a proposal's RFQ status as its state for the inherited state machine, which is loaded
 * from the given DOM document. The state name is found by reading that status code and looking up
 * its name through the lookup helper.
 */
package com.selnolia.apps.proposal.bizAPI;

import com.selnolia.api.apps.appUtils.util.AppsLookupHelper;
import com.selnolia.api.appservices.stateMachine.StateMachineLoadException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.appservices.stateMachine.StateMachine;
import com.selnolia.bean.simple.IRdProposal;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;

public class QuoteStateMachine extends StateMachine{
  private static final  Logger log       = LogManager.getLogger( QuoteStateMachine.class);

  public QuoteStateMachine( Document doc ) throws StateMachineLoadException {
  	super( doc );
  }

  //return the RFQ status of the given proposal
  public Long getObjectState( Object obj ) {
  	// Any object that is not an IRdProposal makes this cast throw ClassCastException.
  	IRdProposal proposal = (IRdProposal)obj;
  	return proposal.getRFQStatus();
  }

  //return the name of the state of the given object
  public String getObjectStateName( Object obj ) {
  	String name = null;
  	try {
  		Long state = this.getObjectState(obj);
  		// Only ICCException is caught, so a proposal with no RFQ status throws from intValue
  		// instead.
  		name =  AppsLookupHelper.getRFQStatusForCode(state.intValue());
  	} catch (ICCException e) {
      log.debug( "Exception - "+e );
  	}
  	// Stays null when the lookup fails; that failure is only logged at debug level.
  	return name;
  }
}
