package com.selnolia.apps.profileMgr.userMgr.sync;

import com.selnolia.api.dataservices.IData;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.SyncCronMsgBean;
import com.selnolia.dcm.cron.ApplicationCron;
import com.selnolia.dcm.cron.CronServiceException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Cron that sends the user sync message, with the number of users to sync
 * taken from the "NumUsersToBeSynched" parameter.
 */
public class UserSyncCron extends ApplicationCron {
  private static final  Logger _log = LogManager.getLogger( "SYNC."+UserSyncCron.class) ;
  protected static final String MSG_NAME = "SendUserSync";
  protected static final Long DEFAULT_NUMBER_OF_USERS_TO_SYNC = new Long(5000);

  protected String getMessageType() {
    return MSG_NAME;
  }

  protected IData getRequestBean() throws CronServiceException {
    try {
      return getRequestBeanLocal();
    } catch (ICCException e) {
      // Callers of the cron see only CronServiceException, whatever failed while building the
      // message.
      throw new CronServiceException(e);
    }
  }

  /**
   * Builds the sync message. A missing, blank or unparsable "NumUsersToBeSynched" falls back to
   * 5000, so the message always carries a count.
   */
  private IData getRequestBeanLocal() throws ICCException {
    SyncCronMsgBean aSyncMsg = (SyncCronMsgBean) OMWrapper.getObject(SyncCronMsgBean.class);
    String tmp = getParameter("NumUsersToBeSynched");
    Long numberOfUsersToSynch = null;
    if (tmp != null && tmp.trim().length() > 0) {
      try {
        // The untrimmed text is parsed, so " 10" passes the blank check but fails here and gets
        // the default. Zero and negative values are kept as given.
        numberOfUsersToSynch = new Long(tmp);
      } catch (Exception e) {
        numberOfUsersToSynch = DEFAULT_NUMBER_OF_USERS_TO_SYNC;
      }
    } else {
      numberOfUsersToSynch = DEFAULT_NUMBER_OF_USERS_TO_SYNC;
    }

    aSyncMsg.setNumRecordsToRetrieve(numberOfUsersToSynch);
    return aSyncMsg;
  }
}
