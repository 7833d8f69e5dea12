package com.selnolia.apps.serviceContracts.bizAPI;

import com.selnolia.api.apps.appUtils.util.AppsLookupHelper;
import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI;
import com.selnolia.api.appservices.stateMachine.IActionHandler;
import com.selnolia.api.appservices.stateMachine.IInput;
import com.selnolia.api.appservices.stateMachine.InputFailedException;
import com.selnolia.api.dataservices.IData;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.msgService.MsgContext;
import com.selnolia.api.msgService.MsgService;
import com.selnolia.api.msgService.MsgServiceFactory;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.apps.orderMgmt.oil.bizAPI.OILUtils;
import com.selnolia.bean.simple.IAccOILHeader;
import com.selnolia.bean.simple.IRdUser;
import com.selnolia.bean.simple.InventoryCollectionBean;
import com.selnolia.bean.simple.ServiceContractBean;

import java.util.Hashtable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Sends a Service Contract to ERP.
 * The hook method <code>getRemoteBean()</code> supplies the bean to send; it defaults
 * to the current contract but can be overridden as need be.
 */
public abstract class SendServiceContractMessageToERPHandler 
    implements IActionHandler {

    private static final Logger log =
        LogManager.getLogger(SendServiceContractMessageToERPHandler.class);
    
    protected static final Boolean TRUE = new Boolean(true);
    
    /**
     * Called once per performInputAction, after the basic variables are set. Its value becomes the
     * MsgContext message type.
     */
    protected abstract String getMessageType();
    
    /**
     * These fields are overwritten on each performInputAction by setAndGetBasicVariables, so they
     * hold the state of the latest call.
     */
    protected ServiceContract contract = null;
    protected ServiceContractBean contractBean = null;
    protected Hashtable table = null;
    
    /**
     * Returns the bean to send to ERP; by default the contract's own bean.
     */
    protected ServiceContractBean getRemoteBean() {
        return contractBean;
    }
    
    protected Long supplierKey = null;
    /**
     * Chooses the messaging-context branch: global ERP preferences when true, the partner's own
     * context when false.
     */
    protected boolean isEnterprise = true;
    
    /**
     * @param input Input to perform action on
     * @param target Object to perform action on
     * @param user User performing the action
     * @param table Hashtable of action parameters
     * @throws InputFailedException if any errors occur.
     */
    public void performInputAction(IInput input, 
                                   Object target, 
                                   IRdUser user, 
                                   Hashtable table) throws InputFailedException {
        // The finally block writes to the table parameter, not the field. SENT_TO_ERP is therefore
        // set even when setAndGetBasicVariables throws before assigning the field.
        try {
            setAndGetBasicVariables(input, target, user, table);

            // really, you might say, getting the message type should be in
            // setAndGetBasicVariables, as a "basic" variable, but it is 
            // used only at this point, and so we have made a decision to avoid
            // creating a field to hold it, and not include it in the "setAndGet"
            // method.
            String msgType = getMessageType();

            ServiceContractBean remoteBean = getRemoteBean();
            // Transient attributes are filled in only for the send. If an ICCException escapes
            // sendMessageToERP, the clearing step below does not run.
            contract.populateTransientExtAttributesFromConfigurations();
            sendMessageToERP(msgType, remoteBean);
            // drop the transient attributes again from the in-memory contract
            contract.clearTransientExtAttributes(false); 
        } catch (ICCException e) {
            // Only ICCException arrives here. Failures of the send itself are caught in
            // sendMessageToERP and recorded as integration status "N".
            throw new InputFailedException(e);
        } finally {
            // Shut off further message sending from this item.
            table.put("SENT_TO_ERP", TRUE);
        }
    }

    protected void setAndGetBasicVariables(IInput input, 
                                            Object target, 
                                            IRdUser user, 
                                            Hashtable table) throws ICCException {
        // The target must be a ServiceContract; otherwise the ClassCastException is not wrapped as
        // InputFailedException.
        this.contract = (ServiceContract)target;
        this.contractBean = (ServiceContractBean)contract.getDataBean();
        this.table = table;
        IAccOILHeader h = this.contract.getFirstHeader();
        this.supplierKey = h.getSupplierKey();
        Long entKey = OILUtils.getEnterprisePartnerKey();
        // The first header's supplier key must be non-null. Only a match with the enterprise
        // partner key selects the enterprise path.
        this.isEnterprise = this.supplierKey.equals(entKey);
    }
    
    protected void sendMessageToERP(String msgType, ServiceContractBean remoteBean) throws ICCException {
        if (log.isDebugEnabled()) {
            log.debug("Trying to send this Service Contract to ERP: - " + this.contractBean);
        }
        if (this.contractBean != remoteBean) {
            // Only when a subclass supplies a different bean than the contract's own.
            contractBean.copyBean(remoteBean);
        }
        // Lookup codes need to be mapped to their string values for ERP
        doLookupWorkarounds(remoteBean);

        MsgContext msgContext = getMessagingContext(this.supplierKey); 
        msgContext.setMessageType(msgType);
        
        // Any exception from the service call is logged and recorded rather than rethrown. The
        // status always goes on the contract's own bean, even when a different remoteBean was
        // sent.
        try {
            MsgService msg = MsgServiceFactory.getMsgService(msgContext);
            if (log.isDebugEnabled()) {
                log.debug("Posting message \"" + msgType + "\" to " + msgContext.getMsgURL() + ": " + remoteBean);
            }
            IData response = msg.service(
                    remoteBean,
                    msgContext
            );
            if (log.isDebugEnabled()) {
                log.debug("Received response: " + response);
            }
        } catch(Exception e) {
            log.error("Exception when sending \"" + msgType + "\" message to ERP", e);
            contractBean.setIntegrationStatus("N");
            return;
        }
        
        contractBean.setIntegrationStatus("Y");
    }
    
    
    /**
     * A null lookup code leaves the matching string field unchanged. Each code is narrowed to int
     * before the lookup.
     */
    protected void doLookupWorkarounds(ServiceContractBean targetContract) throws ICCException {
        Long curCode = targetContract.getCurrencyLookupCode();
        Long cTypeCode = targetContract.getCustomerTypeCode();
        if (curCode != null) {
            targetContract.setCurrencyCode(AppsLookupHelper.getCurrencyForCode(curCode.intValue()));
        }
        if (cTypeCode != null) {
            targetContract.setCustomerType(AppsLookupHelper.getCustomerTypeForCode(cTypeCode.intValue()));
        }
    }
    
    /**
     * The supplierKey argument is used only on the partner path. The branch is chosen by the
     * isEnterprise field, not by this argument.
     */
    protected MsgContext getMessagingContext(Long supplierKey) throws ICCException {
        MsgContext msgContext = null;
        String uid = null;
        String pswd = null;
        if (isEnterprise) {
            msgContext = (MsgContext) OMWrapper.getObject(MsgContext.class);
            
            String msgURL = LegacyPreferences.getString("C3_Integrator.ERPIntegrationUrl");
            String msgVersion = LegacyPreferences.getString("C3_Integrator.MessageVersion");
            String contentType = LegacyPreferences.getString("C3_Integrator.ContentType");
            uid = LegacyPreferences.getString("C3_Integrator.DEBSAdminForERP_User");
            pswd = LegacyPreferences.getString("C3_Integrator.DEBSAdminForERP_Password");
            
            msgContext.setMsgURL(msgURL);
            // The configured message version is stored as the context's message category.
            msgContext.setMessageCategory(msgVersion);
            msgContext.setContentType(contentType);
            msgContext.setRemoteUserName(uid);
            msgContext.setRemotePassword(pswd);
        }
        else {
            // get the messaging context from the partner helper
            IPartnerMgrAPI partnerMgrAPI = (IPartnerMgrAPI)OMWrapper.getObject(IPartnerMgrAPI.class);
            msgContext = partnerMgrAPI.getPartnerHelper(supplierKey, false).getMsgContext();
    
            // get the login and password
            InventoryCollectionBean partnerData = 
                (InventoryCollectionBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.InventoryCollectionBean");
            partnerData.setPartnerKey(supplierKey);
            // restore loads the partner record for the key set just above, so the key must be set
            // first.
            partnerData.restore();
            
            uid = partnerData.getUserLogin();
            pswd = partnerData.getUserAuthenticator();
            
            msgContext.setRemoteUserName(uid);
            msgContext.setRemotePassword(pswd);
        }
        return msgContext;        
    }
    
}
