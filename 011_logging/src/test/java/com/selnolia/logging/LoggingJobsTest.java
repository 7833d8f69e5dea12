/*
 * Tests run the logging setup end to end. Output is caught by swapping System.out for an in-memory
 * stream, and the switches are set as system properties before
 * AppenderUtil.checkLogSystemProperties() reads them. restore() undoes both after each test.
 */
package com.selnolia.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.junit.After;
import org.junit.Test;

import com.selnolia.logging.test.StandAloneTest;
import com.selnolia.logging.test.Test1;

public class LoggingJobsTest {

    /**
     * JUnit builds a new instance for each test, so this holds the System.out in place before that
     * test, for restore() to put back.
     */
    private final PrintStream out = System.out;

    @After
    public void restore() {
        System.setOut(out);
        System.clearProperty("selnolia.log.console");
        System.clearProperty("selnolia.log.redirectSystemOut");
    }

    private static LoggerContext context() {
        // false asks for the context of this class's loader; the cast needs log4j-core as the
        // Log4j implementation.
        return (LoggerContext) org.apache.logging.log4j.LogManager.getContext(false);
    }

    @Test
    public void standAloneTestReconfiguresFromItsPropertiesThenTest1LogsEachLevel() {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        StandAloneTest.main(new String[0]);
        assertEquals("StandAloneTest", context().getConfiguration().getName());
        Test1.main(new String[0]);
        String logged = buf.toString();
        assertTrue(logged, logged.contains("Env/main:INFO:StandAloneTest Hello world"));
        assertTrue(logged, logged.contains("WARN:Test1 Warn message"));
        assertTrue(logged, logged.contains("ERROR:Test1 Error message"));
        // The error is expected to be logged with its stack trace, which names Test1.main.
        assertTrue(logged, logged.contains("at com.selnolia.logging.test.Test1.main"));
    }

    @Test
    public void consoleLoggingWinsOverRedirectAndReplacesTheCmgtAppender() {
        System.setProperty("selnolia.log.console", "true");
        System.setProperty("selnolia.log.redirectSystemOut", "true");
        PrintStream before = System.out;
        AppenderUtil.checkLogSystemProperties();
        // With console logging on, the redirect switch must leave System.out untouched.
        assertSame(before, System.out);
        Appender cmgt = context().getConfiguration().getRootLogger().getAppenders().get("CMGT");
        assertTrue(cmgt instanceof ConsoleAppender);
        assertTrue(cmgt.isStarted());
    }
}
