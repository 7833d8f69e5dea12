package com.selnolia.reference.apps.productMgr.controller;

import com.selnolia.api.msgService.LocalPost;
import com.selnolia.api.xml.XMLUtils;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.cron.CronManagerHelper;
import com.selnolia.dcm.hosting.StorefrontContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;

/**
 * Posts the search index maintenance request (message MaintainIndex) to this program's message
 * service in the background, so that the index is built outside the administrator's request.
 * start() finds where to post (the storefront's message URL, preference Cron.cronMsgURL);
 * getSuccess() then tells whether the post was started.
 */
public class PostToBuilderThread extends Thread
{
    private static final Logger log = LogManager.getLogger(PostToBuilderThread.class);

    private String m_message;
    private User m_user;
    private String m_url;
    private boolean m_success = false;

    public PostToBuilderThread(ProdMgrSearchAdminController controller, Document doc, User user)
    {
        super("PostToBuilder-SearchIndex");
        setDaemon(true);
        m_message = XMLUtils.DOMtoString(doc);
        m_user = user;
    }

    /**
     * Finds the message URL of the current storefront and starts posting; when there is none,
     * nothing is posted and getSuccess() is false.
     */
    public synchronized void start()
    {
        try {
            m_url = CronManagerHelper.getCronMessageURL(StorefrontContext.getStorefrontContext().getCurrentStorefrontKey());
        } catch (Exception e) {
            log.error("No message URL to post the index maintenance request to", e);
            m_success = false;
            return;
        }
        m_success = true;
        super.start();
    }

    public void run()
    {
        try {
            new LocalPost(m_url).postString(m_message);
            log.info("Index maintenance request of " + (m_user == null ? "?" : m_user.getUserLogin()) + " posted to " + m_url);
        } catch (Exception e) {
            log.error("Posting the index maintenance request to " + m_url + " failed", e);
        }
    }

    /** True when the post was started. */
    public boolean getSuccess()
    {
        return m_success;
    }
}
