package com.selnolia.logging;

import java.io.IOException;

public class SelnoliaRollingFileAppender {
    /********************************************************************************************
     * Default value for default maximum backups.
     */
    protected static int DEFAULT_MAX_BACKUP_INDEX   = 10;

    /*********************************************************************************************
     * Simple constructor.  This checks the logging system properties, which may redirect
     * system out and system err through the log service.
     */
    public SelnoliaRollingFileAppender() throws IOException {
        // Every construction re-reads the properties; with redirect on, System.out and System.err
        // are replaced again with fresh streams each time.
        super();
        AppenderUtil.checkLogSystemProperties();
    }
}
