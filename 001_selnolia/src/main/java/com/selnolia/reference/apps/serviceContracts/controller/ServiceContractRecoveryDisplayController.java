package com.selnolia.reference.apps.serviceContracts.controller;

import com.selnolia.api.apps.commerce.CommerceException;
import com.selnolia.api.apps.commerce.CommerceUtils;
import com.selnolia.api.apps.commerce.IInquiryList;
import com.selnolia.api.apps.commerce.InquiryListAPIException;
import com.selnolia.api.apps.serviceContracts.IServiceContractFactory;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.bean.simple.UserListBean;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.core.ControllerException;
import com.selnolia.reference.apps.serviceContracts.bean.ServiceContractPresentationBean;

import java.io.IOException;
import java.util.ResourceBundle;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Shows a contract that belongs to a deleted user. The current user stands in as its owner.
 */
public class ServiceContractRecoveryDisplayController extends ServiceContractDisplayController {

    // Reference the service contract resource bundle so that we can
    // use resource strings that might be different from other contract
    // systems
    protected ResourceBundle bundle = SelnoliaI18N
            .getBundle("com.selnolia.reference.apps.serviceContracts.ServiceContractsResourceBundle");

    private static final Logger log = LogManager
            .getLogger(ServiceContractRecoveryDisplayController.class);

    public ServiceContractRecoveryDisplayController() {
        super();
    }

    public void execute() throws ControllerException, ICCException, IOException {
        // Flag the request as being in recovery mode.
        request.setAttribute("recoveryMode", new Boolean(true));
        super.execute();
    }

    protected IInquiryList getInquiryList(Long lListKey, boolean bFillPrices)
            throws CommerceException {

        try {
            // The contract is loaded only once per controller instance. Later calls return the
            // cached list whatever key they pass.
            if (list == null) {
                IServiceContractFactory factory = (IServiceContractFactory) getListFactory();

                if (factory == null) {
                    throw new CommerceException(rb.getString("CMGT_E_INVALID_LIST_FACTORY"));
                }

                UserListBean deletedUserList = CommerceUtils.getDeletedUsers();
                Vector deletedUserKeys = CommerceUtils.getUserKeys(deletedUserList);
                if (deletedUserKeys == null) {
                    deletedUserKeys = new Vector();
                }
                // Adding one key means the key list passed to the factory is never empty.
                if (deletedUserKeys.size() == 0) {
                    // If there are no deleted users
                    // Create a collection of ids that should not occur in
                    // production system
                    deletedUserKeys.add(new Long(-1));
                }
                list = factory.getServiceContractForDeletedUser(lListKey, deletedUserKeys);

            }
            return list;

        }
        catch (InquiryListAPIException e) {
            throw new CommerceException(rb.getString("CMGT_E_INVALID_CART_KEY"), e);
        }
        catch (ICCException e) {
            throw new CommerceException(e);
        }
    }

    /**
     * In recovery mode the current user is treated as the owner of the contract.
     */
    protected User getContractOwner(ServiceContractPresentationBean presentationBean)
            throws ICCException {
        return CommerceUtils.getCurrentUser();
    }

}
