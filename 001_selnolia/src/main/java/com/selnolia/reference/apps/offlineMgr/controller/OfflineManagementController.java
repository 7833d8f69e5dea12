/*
 * Handles a request that may start an offline data build and then forwards to the JSP. With OP set
 * to buildOfflineData, it wraps a single OfflineDataMaintenanceBean in an XML MaintainOfflineData
 * request and passes it, with the current user, to a PostToBuilderThread. It then stores "success"
 * as the result attribute. The build type defaults to "inc" when no BuildType parameter is given.
 */
package com.selnolia.reference.apps.offlineMgr.controller;

import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.OfflineDataMaintenanceBean;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.caf.controller.ForwardController;
import com.selnolia.dcm.core.BeanTableDefault;
import com.selnolia.dcm.core.BizObjTable;
import com.selnolia.dcm.core.ControllerException;
import com.selnolia.dcm.messaging.MessagingHelper;
import com.selnolia.dcm.messaging.XMLRequestGenerator;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;

/**
 * Starts the building of offline data by posting a maintenance request
 * and then forwards to the JSP.
 */
public class OfflineManagementController extends ForwardController {

	protected static final String USER_LOGIN = "UserLogin";
	protected static final String USER_AUTHENTICATOR = "UserAuthenticator";
	
	private static final Logger log = LogManager.getLogger(OfflineManagementController.class);

	@Override
	public void execute() throws ControllerException, ICCException, IOException {
		
		String sBuildType = request.getParameter("BuildType");
		if (sBuildType == null)		
			sBuildType = "inc";
		
		User user = User.getCurrentUser();
		// The login is set before any OP check, so the JSP receives it whether or not a build was
		// requested.
		request.setAttribute(USER_LOGIN, user.getUserLogin());
		
		String OP = request.getParameter("OP");
		// A missing OP or any other value skips the build and only forwards.
		if (OP != null) {
			if (OP.equals("buildOfflineData")) {
				// If processing throws, the exception is dropped and the result attribute is not
				// set, so the JSP sees no result rather than an error.
				try {
					String result = processOfflineData(sBuildType);
			        request.setAttribute("result", result);
				}
				catch (Exception e) {
				}
			}
		}
		
		callJSP();
	}
	
	/**
	 * Returns "success" once the post thread reports success; any failure, including a false
	 * success flag, reaches the caller as an ICCException.
	 */
	private String processOfflineData(String sBuildType) throws ICCException {
		
        String sResult = null;
        try {
            String msgCategory = MessagingHelper.getNativeMessageCategory();
            XMLRequestGenerator xmlGen = new XMLRequestGenerator(msgCategory);

            // The remote credentials come from request parameters named UserLogin and
            // UserAuthenticator, not from the current User object.
            String userLogin = request.getParameter(USER_LOGIN);
            String password = request.getParameter(USER_AUTHENTICATOR);

            xmlGen.setRemoteUserName(userLogin);
            xmlGen.setRemotePassword(password);

            BizObjTable bizObjTable = new BeanTableDefault();
            OfflineDataMaintenanceBean bean = new OfflineDataMaintenanceBean();
            
            // The running mode carries the build type, for example "inc" when the request gave
            // none.
            bean.setRunningMode(sBuildType);
            bizObjTable.putBean(bean);
            
            Document doc = xmlGen.beansToXMLRequest("MaintainOfflineData", null, bizObjTable);

            // The thread gets the controller, the XML document and the current user; its success
            // flag is read right after start, and false becomes the ICCException below.
            PostToBuilderThread postThread = new PostToBuilderThread(this, doc, User.getCurrentUser());
            postThread.start();
            if (!postThread.getSuccess()) {
                throw new ICCException("Failed to post the message for offline data building process");
            }
            return "success";

        } catch (Exception e) {
            e.printStackTrace();
            throw new ICCException(e);
        }
	}
}
