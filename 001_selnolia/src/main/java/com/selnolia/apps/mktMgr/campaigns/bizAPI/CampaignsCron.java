package com.selnolia.apps.mktMgr.campaigns.bizAPI;

import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.dcm.cron.SystemCron;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * CRON class to send the mails of the campaigns that are due (CampaignMgr.executeCampaigns).
 */
public class CampaignsCron extends SystemCron {
    private static final Logger log = LogManager.getLogger(CampaignsCron.class);

    /**
     * Method called by the SystemCron on the scheduled interval.
     * @return always true: the cron runs again at its next schedule.
     */
    public boolean service() {
        try {
            ((CampaignMgr) OMWrapper.getObject(CampaignMgr.class)).executeCampaigns();
            setExecutionOutcome("CRON_EXEC_STATUS_SUCCESS");
        }
        catch (Exception e) {
            log.error("Campaigns execution failed", e);
            setExecutionOutcome("CRON_EXEC_STATUS_FAILED");
        }
        return true;
    }
}
