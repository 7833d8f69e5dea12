/*
 * Lowers the current session's inactivity interval to SESSION_TIMEOUT_AFTERWARDS once the work is
 * done. A missing session or any other exception is logged and gives false.
 */
package com.selnolia.reference.appservices.search.indexBuilder;

import com.selnolia.api.appservices.search.Command;
import com.selnolia.api.exception.SelnoliaException;
import com.selnolia.dcm.core.SelnoliaAppEnv;
import com.selnolia.dcm.core.SelnoliaSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ResetSelnoliaWebEnvCommand extends Command {

    private static final Logger log = LogManager
            .getLogger(ResetSelnoliaWebEnvCommand.class);

    public boolean execute() throws SelnoliaException {
        try {
            SelnoliaSession session = SelnoliaAppEnv.getCurrentSession();
            session.setMaxInactiveInterval(SESSION_TIMEOUT_AFTERWARDS);
            return true;
        } catch (Exception e) {
            log.info("failed executing command: " + getCommandName());
            return false;
        }
    }

    /**
     * Value passed to setMaxInactiveInterval, replacing any longer interval set earlier.
     */
    public static final int SESSION_TIMEOUT_AFTERWARDS = 300;
}
