package com.selnolia.dcm.cron;

import com.selnolia.api.dataservices.IData;
import com.selnolia.api.msgService.MsgContext;
import com.selnolia.api.msgService.MsgService;
import com.selnolia.api.msgService.MsgServiceException;
import com.selnolia.api.msgService.MsgServiceFactory;
import com.selnolia.bean.simple.CronConfigBean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base for application crons. Subclass hooks build one request, which is sent through the "Native"
 * message service; the reply is then mapped to an execution status string.
 */
public class ApplicationCron extends AbstractCronJob {

    private static final Logger log = LogManager.getLogger(ApplicationCron.class);
	
	private static String m_defaultContentType = "application/x-icc-xml; charset=\"UTF-8\"";
	
	@Override
	public boolean service() {
		// The status stays FAILED unless doCronWork returns normally. Any exception, including one
		// from checkResponse, leaves it FAILED, and the finally block records it either way.
		String status = "CRON_EXEC_STATUS_FAILED";

		try {
			if (preProcess()) {
				status = doCronWork();
			}
			else {
				log.error("PreProcess failed for the application cron " + getCronKey());
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			setExecutionOutcome(status);
		}
		
		// This returns the repeat flag, not whether this run succeeded.
		return getRepeatFlag();
	}

	/*
	Override this method to do some pre-processing of the cron. If this function returns false the cron is not hit.
	*/
	protected boolean preProcess() {
		boolean okToProcess = true;

		return okToProcess;
	}
	
	/*
	For the cron's of type CRON_TYPE_APPLICATION, override this method to construct the outbound message
	and return it to caller. This function is called only after successful preProcess.
	*/
	protected IData getRequestBean() throws CronServiceException {
		return null;
	}
	
	private IData process(IData reqBean, String msgType) throws CronServiceException {
		MsgContext msgContext = new MsgContext();
		msgContext.setMessageType(msgType);
		msgContext.setMsgURL(getPostURL(getStorefrontKey()));
		msgContext.setRemoteUserName(getUserName());
		msgContext.setRemotePassword(getPassword());

		Integer timeout = getRequestTimeout();
		// A timeout is set only when one is configured; otherwise the message context keeps its
		// own value.
		if (timeout != null) {
			msgContext.setTimeout(timeout);
		}

		IData replyBean = null;
		try {
			MsgService msgService = MsgServiceFactory.getMsgService("Native");
			replyBean = msgService.service(reqBean, msgContext);
		}
		catch(MsgServiceException e) {
			// Send failures become CronServiceException, so checkResponse is never reached for a
			// failed send.
			throw new CronServiceException(e);
		}

		return replyBean;
	}
	
	/*
	For the cron's of type CRON_TYPE_APPLICATION, override this method to determine if the response
	for a particular cron was a success or failure. Remember this method is called only if the request
	was sent out sucesfully. If the send fails then a CronServiceException is thrown.
	*/
	protected String checkResponse(IData response) throws CronServiceException {
		return "CRON_EXEC_STATUS_SUCCESS";
	}

	protected String getPostURL(Long sfk) throws CronServiceException {
		return CronManagerHelper.getCronMessageURL(sfk);
	}

	/*
	For the cron's of type CRON_TYPE_APPLICATION, override this method to provide the messageType.
	*/
	protected String getMessageType() {
		return null;
	}

	/*
	For the cron's of type CRON_TYPE_APPLICATION, override this method to provide the user name
	which will be used to set in msgContext just before sending. 
	*/
	protected String getUserName() {
		// This is null when the cron has no configuration.
		String retName = null;
		CronConfigBean config = getCronConfiguration();
		if (config != null) {
			retName = config.getUserName();
		}

		return retName;
	}

	/*
	For the cron's of type CRON_TYPE_APPLICATION, override this method to provide the password
	which will be used to set in msgContext just before sending. 
	*/
	protected String getPassword() {
		String retPassword = null;
		CronConfigBean config = getCronConfiguration();
		if (config != null) {
			retPassword = config.getPassword();
		}

		return retPassword;
	}

	protected String getContentType() {
		return m_defaultContentType;
	}
		
	protected String doCronWork() throws CronServiceException {
		String msgType = getMessageType();
		// A null or empty message type fails the run before any request is built or sent.
		if (msgType == null || msgType.length() == 0) {
			log.error("MessageType is not specified for the application cron " + getCronKey());
			return "CRON_EXEC_STATUS_FAILED";
		}

		// The default returns null, and it is passed on unchanged.
		IData reqBean = getRequestBean();
		IData respBean = process(reqBean, msgType);
		String status = checkResponse(respBean);
		
		return status;
	}//end doCronWork()

}
