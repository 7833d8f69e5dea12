/*
 * Starts a batch compile of models from a web request and sends the browser on to a status page.
 * For op=compile, execute creates a job record when no numeric jobId arrived. It then reads an
 * optional numeric model group id and the locale choice, and calls invokeCompileAllAppCron. That
 * method wraps the parameters in a bean, turns it into an XML request document and hands it to a
 * PostToBuilderThread. execute sets the bCompileAllLocales field and invokeCompileAllAppCron reads
 * it, so the two must run in that order on the same instance; any other op just renders the JSP.
 */
package com.selnolia.reference.apps.visualModeler;

import com.selnolia.api.exception.ICCException;
import com.selnolia.apps.visualModeler.bean.BizCompileAllJobBean;
import com.selnolia.bean.simple.CompileAllParamsBean;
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

public class CompileAllController extends ForwardController
{
	private static final Logger log
	    = LogManager.getLogger(CompileAllController.class);

    /**
     * invokeCompileAllAppCron reads these names as request parameters to fill the remote user name
     * and password of the XML request; execute also uses USER_LOGIN as the request attribute name
     * for the current user's login.
     */
    protected static final String USER_LOGIN = "UserLogin";
    protected static final String USER_AUTHENTICATOR = "UserAuthenticator";
	/**
	 * Message name passed to beansToXMLRequest, which names the compile-all request sent to the
	 * builder.
	 */
	protected static final String MSG_NAME = "CompileAllBLC";

    // Job status codes
    public static final long STATUS_STARTING = 0;
    public static final long STATUS_STARTED = 1;
    public static final long STATUS_RUNNING = 2;
    public static final long STATUS_COMPLETED = 3;
    public static final long STATUS_SUCCESS = 4;
    public static final long STATUS_FAILURE = 5;
    public static final long STATUS_FAILURE_CYCLE_DETECTED = 6;
    public static final long STATUS_CYCLE = 7;

	/**
	 * Builds an application URL through the request and passes it through response.encodeURL, so
	 * the servlet container can add the session id when cookies are not used; execute uses it for
	 * the redirect to CompileAllStatus.
	 */
	private String link(String app, String cmd, String param) throws IOException
	{
		String url = request.constructAppURL(app, cmd, param);
		return response.encodeURL(url);
	}

    /**
     * Holds the job created in execute when the request carries no usable jobId; its generated id
     * becomes the id that is posted and put in the redirect.
     */
    private BizCompileAllJobBean jobBean = null;
    // default to compile all the locales
    protected boolean bCompileAllLocales = true;

	public void execute() throws ControllerException, ICCException, IOException
	{
        if (log.isDebugEnabled())
        {
            log.debug("CompileAllController.execute(): begin >.");
        }

        String op = request.getParameter("op");
        String currentEntityId = request.getParameter("currentEntityId");

        // save the user login in the request
        User user = User.getCurrentUser();
        request.setAttribute(USER_LOGIN, user.getUserLogin());
        if (log.isDebugEnabled())
        {
	        log.debug((String)request.getAttribute(USER_LOGIN));
            log.debug("CompileAllController.execute(): op was " + op);
        }

        Long modelGroupID = null;

        String jobId = request.getParameter("jobId");
        // -1 means no job yet and is kept when jobId is absent, empty or not a number; for
        // example, jobId=abc logs a warning and a compile request then creates a new job.
        Long jobIdVal = new Long(-1);
        if ((jobId != null) && (jobId.length() > 0))
        {
            try
            {
                jobIdVal = new Long(jobId);
            }
            catch (NumberFormatException nfe)
            {
                log.warn("VisualModeler: jobId is not a number " + jobId);
            }
        }
        // Start the Compile All process when user selects "compile All"
        if(op != null && op.equalsIgnoreCase("compile"))
        {
			// A numeric jobId from the caller is reused as is; otherwise a job is created with
			// STATUS_STARTING and its generated id replaces -1.
			if (jobIdVal.longValue() == -1) {
				// Created the Job.
				jobBean = new BizCompileAllJobBean();
				if (jobBean != null) {
					jobBean.setJobStatusCode(new Long(STATUS_STARTING));
					jobBean.create();
					jobIdVal = jobBean.getJobId();
				}
			}

			// A non-numeric currentEntityId only logs a warning; modelGroupID stays null and no
			// model group id is put on the parameter bean.
			if (currentEntityId != null && !currentEntityId.equals(""))
			{
				try
				{
					modelGroupID = new Long(currentEntityId);
				}
				catch (Exception e)
				{
					log.warn("CompileAllController.execute(): "
								 +"currentEntityId "+currentEntityId+" is not numeric");
				}  // try..catch
			} // if (currentEntity != null))

			// Only yes, in any letter case, keeps all locales; a missing or different value clears
			// the flag and overrides its true default before invokeCompileAllAppCron reads it.
			String locales = request.getParameter("compileAllLocales");
			if (null != locales && locales.equalsIgnoreCase("yes")) {
				bCompileAllLocales = true;
			} else {
				bCompileAllLocales = false;
			} // if () / else


			log.info("Start the compilation all process cron");
            // Posting comes before the redirect, so an ICCException from it means no redirect is
            // sent; the jobId is appended to the op=status URL so CompileAllStatusController can
            // load that job.
            invokeCompileAllAppCron(modelGroupID, jobIdVal);
            String url = link("*", "CompileAllStatus", "op=status");
            url += "&jobId=" + jobIdVal.toString();
            log.info("Redirect URL is " + url);
            response.sendRedirect( url );
            if (log.isDebugEnabled())
            {
                log.debug("CompileAllController.execute(): end <.");
            }
        } // if(op != null && op.equalsIgnoreCase("compile"))
        else
        {
            if (log.isDebugEnabled())
            {
                log.debug("CompileAllController.execute() - non compile case: end <.");
            }
            // Any op other than compile, including none, only forwards to the JSP.
            callJSP();
        }
    } // public void execute() throws ControllerException, ICCException, IOException

	/**
	 * Returns success or throws: every exception in the body, including the one thrown for a
	 * failed post, has its stack trace printed and is wrapped in a new ICCException.
	 */
	protected String invokeCompileAllAppCron(Long modelGroupID, Long jobId) throws ICCException  {
		String sResult = null;
		try {

			User user = User.getCurrentUser();
			String msgCategory = MessagingHelper.getNativeMessageCategory();
			XMLRequestGenerator xmlGen = new XMLRequestGenerator(msgCategory);
			// get userName and password for the remote request
			String userLogin = request.getParameter(USER_LOGIN);
			String password = request.getParameter(USER_AUTHENTICATOR);
			xmlGen.setRemoteUserName(userLogin);
			xmlGen.setRemotePassword(password);
			// The table holds one CompileAllParamsBean; modelGroupID is set only when non-null and
			// jobId only when it is not -1, so absent values are left unset in the message.
			BizObjTable bizObjTable = new BeanTableDefault();
			CompileAllParamsBean bean = new CompileAllParamsBean();
			// Populate all job parameters.
			if (modelGroupID != null)
				bean.setModelGroupID(modelGroupID);

			if ((jobId != null) && (jobId.longValue() != -1))
				bean.setJobId(jobId);

			bizObjTable.putBean(bean);

			// if compiled all locales then set this attribute;
			// Batch process compiles all models for all locales.
			if (bCompileAllLocales) {
				// The locale name all makes the batch process compile every locale; when the flag
				// is false, no locale name is set here.
				bean.setLocaleName("all");
				log.info("Locale = "+bean.getLocaleName());
			} // if (bCompileAllLocales)

			Document doc = xmlGen.beansToXMLRequest(MSG_NAME, null, bizObjTable);
			// The thread gets this controller, the document, the current user and the job id; a
			// false getSuccess() leads to the ICCException below.
			PostToBuilderThread postThread
				= new PostToBuilderThread(this, doc, User.getCurrentUser(), jobId);
			postThread.start();
			if (postThread.getSuccess()) {
				sResult = new String("success");
			} else {
				throw new ICCException(
					"Failed to post the message for translate all process");
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new ICCException(e);
		}
		return sResult;
	} // String invokeCompileAllAppCron(Long modelGroupId, Long jobId) throws ICCException
}
