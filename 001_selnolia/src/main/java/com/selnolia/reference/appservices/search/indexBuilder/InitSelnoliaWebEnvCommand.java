/*
 * Prepares the calling thread for storefront work. execute registers the given request and
 * response with their thread-local holders and then selects the storefront and facade named by
 * partnerName. Any exception is logged under the command name and turned into false, so callers
 * must check the result.
 */
package com.selnolia.reference.appservices.search.indexBuilder;

import com.selnolia.api.appservices.search.Command;
import com.selnolia.api.exception.SelnoliaException;
import com.selnolia.dcm.core.SelnoliaContext;
import com.selnolia.dcm.core.SelnoliaRequest;
import com.selnolia.dcm.core.SelnoliaResponse;
import com.selnolia.dcm.hosting.StorefrontContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class InitSelnoliaWebEnvCommand extends Command {

    private static final Logger log = LogManager
            .getLogger(InitSelnoliaWebEnvCommand.class);

    /**
     * Arguments are kept as given. Registration applies to whichever thread calls execute, so
     * execute must run on the thread that does the later storefront work.
     */
    public InitSelnoliaWebEnvCommand(SelnoliaContext context,
            SelnoliaRequest request, SelnoliaResponse response,
            String partnerName) {
        this.context = context;
        this.request = request;
        this.response = response;
        this.partnerName = partnerName;
    }

    public boolean execute() throws SelnoliaException {
        try {
            //save these objects into the thread local...
            SelnoliaRequest.registerRequest(request);
            SelnoliaResponse.registerResponse(response);

            //init the storefront...
            StorefrontContext.getStorefrontContext()
                    .setCurrentStorefrontAndFacade(partnerName);

            return true;
        } catch (Exception e) {
            log.info("failed executing command: " + getCommandName());
            return false;
        }
    }

    protected SelnoliaRequest request = null;

    protected SelnoliaContext context = null;

    protected SelnoliaResponse response = null;

    protected String partnerName = null;
}
