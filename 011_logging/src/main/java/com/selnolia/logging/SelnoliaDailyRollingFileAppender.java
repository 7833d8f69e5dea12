package com.selnolia.logging;

import java.io.IOException;

public class SelnoliaDailyRollingFileAppender {
    /**
     * Default date pattern string for generating the file name patterns.
     *
     * Default values: <code>'.'yyyy-MM-dd</code>.
     */
    protected static String DEFAULT_DATE_PATTERN = "'.'yyyy-MM-dd";

    /**
     * Constructing one applies the selnolia.log system properties, which may redirect System.out
     * and System.err or switch logging to the console.
     */
    public SelnoliaDailyRollingFileAppender() throws IOException{
        super();
        AppenderUtil.checkLogSystemProperties();
    }
}
