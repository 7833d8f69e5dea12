package com.selnolia.logging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.status.StatusLogger;

/**
 * This class is used to redirect the output, stream by stream. We can have a
 * different sink for every stream.
 *
 */
public class Log4jOutputStream extends OutputStream {

    private static final Logger DEFAULT_LOGGER = org.apache.logging.log4j.LogManager.getLogger(Log4jOutputStream.class);

    private static final Logger LogLog = StatusLogger.getLogger();

    private static final Level DEFAULT_LEVEL = Level.INFO;

    protected static boolean systemOutErrRedirected = false;
    protected static final String DEFAULT_SYSTEM_OUT_CAT = "System.out";
    protected static final String DEFAULT_SYSTEM_ERR_CAT = "System.err";
    /**
     * Captured when the class is first initialised, which happens before redirectSystemOutErr can
     * replace the streams, so reset goes back to these.
     */
    protected static final PrintStream savedSystemOut = System.out;
    protected static final PrintStream savedSystemErr = System.err;
    protected StringBuffer buffer;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    protected Logger logger;
    protected Level level;

    /**
     * Creates an OutputStream to send messages to the default log.
     */
    public Log4jOutputStream() {
        this(DEFAULT_LOGGER, DEFAULT_LEVEL);
    }

    /**
     * Creates an OutputStream to send messages to the specified log and level
     * value.
     */
    public Log4jOutputStream(Logger logger, Level level) {
	    this.logger = logger;
        this.level = level;
        buffer = new StringBuffer();
    }

    @Override
    public void write(int b) throws IOException {
        // Bytes are collected and decoded once per record, so a multi-byte character stays whole.
        char c = (char) (b & 0xFF);
        if (endOfRecord(c)) {
            buffer.append(pending.toString());
            pending.reset();
            int lastCharIndex = buffer.length()-1;
            // A trailing carriage return is dropped, so CRLF and LF line endings give the same
            // message.
            if ((lastCharIndex >= 0) && buffer.charAt(lastCharIndex) == '\r') {
            	buffer.deleteCharAt(lastCharIndex);
            }
            String str = buffer.toString();

            if (str.startsWith("log4j: ")) {
                /**
                 *  DO NOT log the string as we may will get a recursion
                 *  problem, print everything to the default output stream.
                 */
                savedSystemOut.println(str);
            } else {
                logger.log(level, str);
            }
            //
            if (str.indexOf("java.lang.OutOfMemoryError") != -1) {
                savedSystemOut.println(str);

            }
            // A fresh buffer for every record; text with no final newline stays buffered, because
            // flush and close do not emit it.
            buffer = new StringBuffer();
        } else {
            pending.write(b);
        }
    }

    /**
     * Only '\n' ends a record; a lone '\r' stays in the text.
     */
    protected boolean endOfRecord(char c) {
        if (c == '\n'){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Redirect system.out and system.err to the LogService instead.
     */
    public synchronized static void redirectSystemOutErr(){
        Logger logger = null;
        Level level = Level.INFO;
        LogLog.debug("CMGT - logging - re-direct System.out/err through log service.");
        
        logger = org.apache.logging.log4j.LogManager.getLogger(DEFAULT_SYSTEM_OUT_CAT);
        Log4jOutputStream outStream = new Log4jOutputStream(logger,level);
        // Autoflush is on, so println output is pushed through write as it is printed.
        System.setOut(new PrintStream(outStream,true));
        
        logger = org.apache.logging.log4j.LogManager.getLogger(DEFAULT_SYSTEM_ERR_CAT);
        Log4jOutputStream errStream = new Log4jOutputStream(logger,level);
        System.setErr(new PrintStream(errStream,true));
        
        systemOutErrRedirected = true;
    }

    /**
     * Stop redirecting system.out and system.err to the LogService. Note
     * that we re-direct back to the saved copies of the original System.out and
     * System.err.
     */
    public synchronized static void resetSystemOutErr(){
        System.setOut(savedSystemOut);
        System.setErr(savedSystemErr);
    }
}
