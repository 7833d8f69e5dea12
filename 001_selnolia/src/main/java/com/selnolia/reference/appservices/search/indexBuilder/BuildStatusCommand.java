/*
 * Records the final status of an index set after an automatic index build and can email a summary
 * of the build. execute loads the stored index set by key, writes the status held by this command
 * and persists it. If a recipient was given, it then builds a plain-text report from the builder's
 * counters and message and hands it to sendMail. Call setStatus before execute, or status 0 is
 * stored. Any failure is logged and returned as false rather than thrown.
 */
package com.selnolia.reference.appservices.search.indexBuilder;

import com.selnolia.api.appservices.productService.IBizIndexSet;
import com.selnolia.api.appservices.search.Command;
import com.selnolia.api.appservices.search.indexBuilder.IIndexSetBuilder;
import com.selnolia.api.email.EmailException;
import com.selnolia.api.email.SendSMTP;
import com.selnolia.api.exception.SelnoliaException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.preferences.LegacyPreferences;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BuildStatusCommand extends Command {

    private static final Logger log = LogManager
            .getLogger(BuildStatusCommand.class);

    /**
     * A null emailAddress turns off the report mail; builder is only read when a mail is sent.
     */
    public BuildStatusCommand(Long indexSetKey, String emailAddress,
            IIndexSetBuilder builder) {
        this.indexSetKey = indexSetKey;
        this.builder = builder;
        this.emailAddress = emailAddress;
    }

    public boolean execute() throws SelnoliaException {
        try {
            // A new business object is looked up by bean name and restored by key, so the status
            // write below applies to the stored index set named by indexSetKey.
            IBizIndexSet is = (IBizIndexSet) OMWrapper
                    .getObjectByName("com.selnolia.appservices.productService.BizIndexSetBean");
            is.setIndexSetKey(indexSetKey);
            is.restoreAndReturnBoolean();
            is.setIndexSetStatus(status);
            is.persist(null);
            if (emailAddress != null) {
                String fromAddress = LegacyPreferences
                        .getString("C3_Commerce_Manager.General.EmailSenderName");
                StringBuffer content = new StringBuffer(
                        "The name of the indexset is: ");
                content.append(is.getName()).append("\n");
                content.append("The indexset path is: ").append(
                        is.getIndexSetPath());
                // Any skipped entity switches to the warning line: 120 built and 3 skipped gives
                // the warning text, while 0 skipped gives the success line, and both counts follow
                // either way.
                if (builder.getTotalSkipped() > 0) {
                    content.append("\n\nThe indexing process was finished with some warning ...");
                } else {
                    content
                            .append("\n\nThe indexing process was completed successfully.");
                }

                content.append("\n\tTotal entities built: ").append(
                        builder.getTotalBuilt());
                content.append("\n\tTotal entities skipped: ").append(
                        builder.getTotalSkipped());
                content.append("\n\nAdditional message: \n\t");
                // A null message is written as the literal None, so the section is never blank.
                if (builder.getStatusMsg() == null) {
                    content.append("None\n");
                } else {
                    content.append(builder.getStatusMsg()).append("\n");
                }
                // No CC is used. A mail failure arrives as IllegalStateException and lands in the
                // catch below, so execute returns false even though the status was already
                // persisted.
                sendMail(fromAddress, emailAddress, null,
                        "Status of the auto-index-building process", content
                                .toString());
            }

            return true;
        } catch (Exception e) {
            log.info("failed executing command: " + getCommandName());
            return false;
        }
    }

    public void setStatus(Long status) {
        this.status = status;
    }

    private Long indexSetKey = null;

    /**
     * Status written when setStatus was never called.
     */
    private Long status = new Long(0);

    private IIndexSetBuilder builder = null;

    private String emailAddress = null;

    /**
     * Reads the SMTP host from legacy preferences on each call. EmailException is logged with the
     * recipient and rethrown wrapped in an unchecked IllegalStateException; ICCException passes
     * through unchanged.
     */
    public void sendMail(String fromAddress, String toAddress,
            String ccAddress, String subject, String body) throws ICCException {
        String smtpHost = LegacyPreferences
                .getString("C3_Commerce_Manager.SMTP.SMTPHost");
        SendSMTP smtp = new SendSMTP(smtpHost);

        try {
            smtp.send(fromAddress, toAddress, ccAddress, subject, body);
        } catch (EmailException ee) {
            log.error("failed sending status email to " + toAddress, ee);
            throw new IllegalStateException("failed sending status email", ee);
        } catch (ICCException e) {
            throw e;
        }

    }

}
