package com.selnolia.reference.apps.offlineMgr.controller;

import com.selnolia.api.msgService.LocalPost;
import com.selnolia.api.xml.XMLUtils;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.cron.CronManagerHelper;
import com.selnolia.dcm.hosting.StorefrontContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;

/**
 * Posts the offline data maintenance request to this program's message service in the
 * background. start() finds where to post (the storefront's message URL); getSuccess() then
 * tells whether the post was started.
 */
public class PostToBuilderThread extends Thread {

    private static final Logger log = LogManager.getLogger(PostToBuilderThread.class);

    private String m_message;
    private User m_user;
    private String m_url;
    private boolean m_success = false;

    public PostToBuilderThread(OfflineManagementController controller, Document doc, User user) {
        super("PostToBuilder-OfflineData");
        setDaemon(true);
        m_message = XMLUtils.DOMtoString(doc);
        m_user = user;
    }

    /**
     * Finds the message URL of the current storefront and starts posting; when there is none,
     * nothing is posted and getSuccess() is false.
     */
    public synchronized void start() {
        try {
            m_url = CronManagerHelper.getCronMessageURL(StorefrontContext.getStorefrontContext().getCurrentStorefrontKey());
        } catch (Exception e) {
            log.error("No message URL to post the offline data request to", e);
            m_success = false;
            return;
        }
        m_success = true;
        super.start();
    }

    public void run() {
        try {
            new LocalPost(m_url).postString(m_message);
            log.info("Offline data request of " + (m_user == null ? "?" : m_user.getUserLogin()) + " posted to " + m_url);
        } catch (Exception e) {
            log.error("Posting the offline data request to " + m_url + " failed", e);
        }
    }

    public boolean getSuccess() {
        return m_success;
    }
}
