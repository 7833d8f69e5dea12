/*
 * handleRequest keeps the request and response in fields for subclasses, passes each configured
 * name=value entry to handleArgument, and only then calls execute. Arguments are therefore applied
 * before every execution, in the order the preference lists them.
 */
package com.selnolia.reference.appservices.synchserver;

import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.dcm.core.SelnoliaRequest;
import com.selnolia.dcm.core.SelnoliaResponse;

import java.io.Reader;
import java.util.Enumeration;

/**
 * Base of the synchronization handlers. Before a request is executed, the handler gets its
 * arguments from preference Synchronization.&lt;request name&gt;.Arguments, a list of
 * name=value entries separated by ", ".
 */
public abstract class BaseSynchHandler implements ISynchHandler
{
    /**
     * Overwritten on each handleRequest call, so they hold the most recent call's request and
     * response.
     */
    protected SelnoliaRequest m_selnoliaRequest = null;
    protected SelnoliaResponse m_selnoliaResponse = null;

    public SynchResponse handleRequest(SynchDocument request, Reader extraContent, SelnoliaRequest selnoliaRequest,
                                       SelnoliaResponse selnoliaResponse) throws Exception
    {
        m_selnoliaRequest = selnoliaRequest;
        m_selnoliaResponse = selnoliaResponse;
        Enumeration args = LegacyPreferences.getEnumeration("Synchronization." + request.getName() + ".Arguments");
        while (args != null && args.hasMoreElements())
        {
            String arg = ((String) args.nextElement()).trim();
            int eq = arg.indexOf('=');
            // Entries with no '=' or with '=' first are skipped. Only the first '=' splits, so " x
            // = 1=2 " gives "x" and "1=2".
            if (eq > 0)
            {
                handleArgument(arg.substring(0, eq).trim(), arg.substring(eq + 1).trim());
            }
        }
        // The extra content passed in as the parameter is what execute receives, not the
        // document's own getExtraContent.
        return execute(request, extraContent);
    }

    public abstract void handleArgument(String argument, String parameter);

    public abstract SynchResponse execute(SynchNode request, Reader extraContent) throws Exception;
}
