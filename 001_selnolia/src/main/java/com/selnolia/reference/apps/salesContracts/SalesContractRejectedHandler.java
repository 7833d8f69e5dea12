package com.selnolia.reference.apps.salesContracts;

import com.selnolia.api.apps.salesContracts.ISalesContract;
import com.selnolia.api.apps.taskMgr.ITaskFactory;
import com.selnolia.api.appservices.stateMachine.IInputPerformedEvent;
import com.selnolia.api.appservices.stateMachine.InputPerformedEventHandler;
import com.selnolia.api.eventbus.SelnoliaEvent;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.SalesContractBean;

import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Event handler that creates a system task when a sales contract is rejected.
 */
public class SalesContractRejectedHandler 
  extends InputPerformedEventHandler
{
  private static final Logger log = LogManager.getLogger(SalesContractRejectedHandler.class);
  protected SalesContractBean m_scBean = null;
  protected ISalesContract m_scBizObj = null;

  public SalesContractRejectedHandler() {
    super();
  }

  /**
   * Create a Task upon receipt of a rejected event.
   *
   * @param event The calling event.
   * @return Always true.
   */
  @Override
  public boolean handleEvent(SelnoliaEvent event)
  {
    // createTask reads the event through m_event, so it must be set first.
    m_event = (IInputPerformedEvent)event;
    // Create Task
    createTask();
    return true;
  }
  
  /*
   * Get the information about the Sales Contract and then create a 
   * new task.   
   */
  public void createTask()
  {
    // This lookup sits outside the try, so a missing bundle propagates out of handleEvent.
    // Failures inside the try are only logged.
    ResourceBundle rbs = SelnoliaI18N.getBundle
      ("com.selnolia.reference.apps.taskMgr.TaskMgrResourceBundle");	
    try
    {
      // Get sales contract bean to populate task information.
      ISalesContract m_scBizObj = (ISalesContract)m_event.getObject();
      SalesContractBean m_scBean = (SalesContractBean) m_scBizObj.getDataBean();
      
      // Create Task
      ITaskFactory iTaskFactory = (ITaskFactory)OMWrapper.getObject(ITaskFactory.class);
      Long commerceKey = m_scBean.getShoppingCartKey();
      Long partnerKey = m_scBean.getPartnerKey();
      // The contract owner becomes the task owner.
      Long ownedBy = m_scBean.getOwnedBy();  // NEED to determine who created, might be different
      // gets the right Task subject line info
			iTaskFactory.createSystemTask(
                                                           rbs.getString("CMGT_SYSTEM_GENERATED_CONTRACT_REJECTED_NAME"),
                                                           "EnterpriseCommerce",
                                                           commerceKey, new Long(40L),
                                                           partnerKey, ownedBy);
    }
    catch (Exception ex)
    {
      // Failures are logged at error level, and no task is created.
      log.error("Unable to create task for rejected sales contract", ex);
    }
  }
}
