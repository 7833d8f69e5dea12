package com.selnolia.api.appservices.search.helper;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The log of the search engine: indexing and search problems, and the detail of what is indexed.
 */
public class SearchLogger
{
    private static final Logger log = LogManager.getLogger("com.selnolia.appservices.search");

    public static void logError(String message)
    {
        log.error(message);
    }

    public static void logVerbose(String message)
    {
        log.debug(message);
    }
}
