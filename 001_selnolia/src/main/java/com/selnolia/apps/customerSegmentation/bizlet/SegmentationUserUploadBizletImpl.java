/*
 * Uploads a list of users into a segment on behalf of the user currently logged in, and on any
 * failure marks the segment's build as failed, saves that status and logs the error. It can also
 * obtain a service credential from a credentialer looked up through the object manager.
 */
package com.selnolia.apps.customerSegmentation.bizlet;

import com.selnolia.api.appservices.customerSegmentation.ISegment;
import com.selnolia.api.authentication.Credential;
import com.selnolia.api.authentication.CredentialPropagator;
import com.selnolia.api.authentication.ServiceCredentialer;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.bean.simple.SegmentBean;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.bizlet.AbstractBizlet;
import com.selnolia.reference.appservices.customerSegmentation.UserListUpload;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SegmentationUserUploadBizletImpl extends AbstractBizlet
    implements SegmentationUserUploadBizlet
{
    private static final Logger log = LogManager
            .getLogger(SegmentationUserUploadBizletImpl.class);
    private static final int LAST_NAME = 0;
    private static final int FIRST_NAME = 1;
    private static final int EMAIL_ADDR = 2;
    private CredentialPropagator m_propagator = null;
    private Credential m_serviceCredential = null;

    /**
     * Exceptions from the upload are caught here and never rethrown, so a caller learns of failure
     * only from the segment's build status and the log.
     */
    public void executeUpload(SegmentBean segmentBean) throws ICCException
    {
        try
        {
            UserListUpload.uploadUser(segmentBean, User.getCurrentUser().getUserKey());
        } catch (Exception e)
        {
        	// mark the segment build as failed
        	segmentBean.setBuildStatus(ISegment.BUILD_STATUS_FAIL);
        	// A new DataContext is used for the save, so the failed status is written whatever
        	// state the upload left behind.
        	segmentBean.persist(new DataContext());
        	log.error("Can't upload a list of users: " + segmentBean.getName(), e);
        }

    }

    /**
     * Whatever the credentialer returns for the given authority is handed back unchanged, and an
     * ObjMgrException from the lookup goes to the caller.
     */
    Credential createServiceCredential(Object authority)
            throws ObjMgrException
    {
        ServiceCredentialer credentialer = (ServiceCredentialer) OMWrapper
                .getObject(ServiceCredentialer.class);

        Credential myCredential = credentialer.authenticate(authority);

        return myCredential;
    }




}
