package com.selnolia.reference.apps.visualModeler;

import com.selnolia.api.msgService.LocalPost;
import com.selnolia.api.xml.XMLUtils;
import com.selnolia.apps.visualModeler.bean.BizCompileAllJobBean;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.cron.CronManagerHelper;
import com.selnolia.dcm.hosting.StorefrontContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;

/**
 * Posts the compile-all request to this program's message service in the background, so the page
 * does not wait for the compilation. start() finds where to post (the storefront's message URL);
 * getSuccess() then tells whether the post was started. When the post fails, the job's status is
 * set to failure (CompileAllController.STATUS_FAILURE).
 */
public class PostToBuilderThread extends Thread {

    private static final Logger log = LogManager.getLogger(PostToBuilderThread.class);

    private String m_message;
    private User m_user;
    private Long m_jobId;
    private String m_url;
    private boolean m_success = false;

    public PostToBuilderThread(CompileAllController controller, Document doc, User user, Long jobId) {
        super("PostToBuilder-CompileAll");
        setDaemon(true);
        m_message = XMLUtils.DOMtoString(doc);
        m_user = user;
        m_jobId = jobId;
    }

    /**
     * Finds the message URL of the current storefront and starts posting; when there is none,
     * nothing is posted and getSuccess() is false.
     */
    public synchronized void start() {
        try {
            m_url = CronManagerHelper.getCronMessageURL(StorefrontContext.getStorefrontContext().getCurrentStorefrontKey());
        } catch (Exception e) {
            log.error("No message URL to post the compile-all request to", e);
            m_success = false;
            return;
        }
        m_success = true;
        super.start();
    }

    public void run() {
        try {
            new LocalPost(m_url).postString(m_message);
            log.info("Compile-all request of " + (m_user == null ? "?" : m_user.getUserLogin()) + " posted to " + m_url);
        } catch (Exception e) {
            log.error("Posting the compile-all request to " + m_url + " failed", e);
            if (m_jobId != null && m_jobId.longValue() > 0) {
                try {
                    BizCompileAllJobBean job = new BizCompileAllJobBean(m_jobId);
                    job.setJobStatusCode(new Long(CompileAllController.STATUS_FAILURE));
                    job.appendComments("Posting the request failed: " + e.getMessage());
                    job.update();
                } catch (Exception e2) {
                    log.error("Could not mark job " + m_jobId + " as failed", e2);
                }
            }
        }
    }

    public boolean getSuccess() {
        return m_success;
    }
}
