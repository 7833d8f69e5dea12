package com.selnolia.logging;

import java.io.File;
import java.io.IOException;

import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.apache.logging.log4j.status.StatusLogger;

public class AppenderUtil  {
    /**
     * Each line is a millisecond timestamp, "Env/" with the thread name, the level and the last
     * segment of the logger name, then the message and a newline.
     */
    public static final String SELNOLIA_CONVERSION_PATTERN = "%d{yyyy.MM.dd HH:mm:ss:SSS} Env/%t:%p:%c{1} %m%n";

    /**
     * Log4j's status logger, so these messages do not pass through the appenders this class
     * replaces.
     */
    private static final Logger LogLog = StatusLogger.getLogger();

  /*********************************************************************************************************
   * Convert appender to use the console:  replace any existing appender named CMGT on the root logger with
   * a console appender of the same name, reusing the old layout if there was one.
   */
    public static void logToConsole(){
		LoggerContext ctx = (LoggerContext) org.apache.logging.log4j.LogManager.getContext(false);
		Configuration configuration = ctx.getConfiguration();
		String cmgtAppenderName = "CMGT";
		Appender cmgtAppender = configuration.getAppender(cmgtAppenderName);
		Layout cmgtLayout = null;
		if (cmgtAppender != null){
			LogLog.debug("CMGT - found old appender");
			cmgtLayout = cmgtAppender.getLayout();
			// The old appender is stopped and detached from the root logger before a new one with
			// the same name is attached, so the root never holds two CMGT appenders.
			cmgtAppender.stop();
			configuration.getRootLogger().removeAppender(cmgtAppenderName);
			ctx.updateLoggers();
		}else{
			LogLog.debug("CMGT - did not find old appender");
            // With no old appender there is no layout to keep, so log4j's default pattern layout
            // is used.
            cmgtLayout = PatternLayout.createDefaultLayout(configuration);
		}
        ConsoleAppender.Builder consoleAppenderBuilder = ConsoleAppender.newBuilder().asBuilder();
        consoleAppenderBuilder.setName(cmgtAppenderName);
        consoleAppenderBuilder.setLayout(cmgtLayout);
        cmgtAppender = consoleAppenderBuilder.build();
        cmgtAppender.start();
        configuration.addAppender(cmgtAppender);
        // A null level and filter leave the root logger's own level in charge of what reaches the
        // console.
        configuration.getRootLogger().addAppender(cmgtAppender, null, null);
		// Loggers only see the new appender once the changed configuration is pushed to them.
		ctx.updateLoggers(configuration);
        LogLog.debug("");
        LogLog.debug("CMGT - logging - switched log file to console.");
    }

  /*************************************************************************************************************
   * Default file name for logging support, and the system property holding the Tomcat home directory.
   */

    protected static final String DEFAULT_LOG_FILENAME    = "debs.log";
    protected static final String TOMCAT_KEY   = "catalina.home";

  /*************************************************************************************************************
   * Use the following initial value of the name of the log file when we are bootstrapping log4j.
   */
    protected static String getDefaultLogFileName()  throws IOException {
    String fn = null;
      fn = findValidFileName();
      LogLog.debug("");
      LogLog.debug("CMGT - logging - default log file: " + fn);
      return fn;
    }
  /****************************************************************************************************+++++++
   * Find a valid log file name.
   */
    protected static String findValidFileName() throws IOException {
      String fn = null;
      File file = null;
      //
      //  Check for value from system property: selnolia.log.file:
      String key = null;
      //------------------------------------
      key = "selnolia.log.file";
      LogLog.debug("SelnoliaRollingFileAppender.findValidFileName() - 100 looking for property=" + key);
      // An unset property gives null, which fileNameIsValid rejects, so the search moves on.
      fn = System.getProperty(key);
      if ( (file = fileNameIsValid(fn))!= null ) {
    fn = file.getCanonicalPath();
    LogLog.debug("SelnoliaRollingFileAppender.findValidFileName() - FOUND fn=" + fn);
    return fn;
      }
      //
      //  Check catalina.home for value
      //--------------------------------
      key = TOMCAT_KEY;
      LogLog.debug("SelnoliaRollingFileAppender.findValidFileName() - 200 looking for property=" + key);
      fn = System.getProperty(key);
      if ( strIsValid(fn) ) {
    LogLog.debug("SelnoliaRollingFileAppender.findValidFileName() - found value=" + fn);
    // A catalina.home that is not a directory sets fn to null, so the check below fails and the
    // search moves on.
    File d = new File(fn);
    if (!d.isDirectory()){
        LogLog.warn("SelnoliaRollingFileAppender.findValidFileName() - fn=" + fn + " is NOT a directory.");
        fn = null;
    } else {
        d  = new File(d, "logs");
        // For example, catalina.home=/opt/tomcat gives /opt/tomcat/logs/debs.log, accepted only if
        // the logs directory exists and is writable.
        fn = new File(d, DEFAULT_LOG_FILENAME).getPath();
    }
      }
      if ( (file = fileNameIsValid(fn))!= null ) {
    fn = file.getCanonicalPath();
    LogLog.debug("SelnoliaRollingFileAppender.findValidFileName() - found value=" + fn);
    return fn;
      }
      //
      //  Default to debs.log
      //--------------------
      fn = DEFAULT_LOG_FILENAME;
      LogLog.debug("SelnoliaRollingFileAppender.findValidFileName() - 300 default to fn=" + fn);
      if ( (file = fileNameIsValid(fn))!= null ) {
    fn = file.getCanonicalPath();
    LogLog.debug("SelnoliaRollingFileAppender.findValidFileName() - found value=" + fn);
    return fn;
      }
      //
      //  Default to debs.log in the current dir.
      //--------------------------------------------
      fn = DEFAULT_LOG_FILENAME;
      LogLog.debug("SelnoliaRollingFileAppender.findValidFileName() - 400 default to fn=" + fn);
      return fn;
    }

  /*************************************************************************************************************
   * Check if the string is null or empty
   */
    private static boolean strIsValid(String str){
      if (str == null )
    return false;
      if (str.length() == 0)
    return false;
      return true;
    }

  /*************************************************************************************************************
   * Check that this file name is valid by creating a temp file in the same directory.
   */
    private static File fileNameIsValid(String fn){
      if (!strIsValid(fn))
    return null;
      File file = new File(fn);
      try {
    // The canonical form gives a bare name such as "debs.log" a parent directory; getParentFile
    // would return null on the raw name.
    File f    = new File(file.getCanonicalPath());
    file      = f;
      } catch(IOException e){
    return null;
      }

      File parent = file.getParentFile();
      if (parent == null || !parent.exists()) {
    return null;
      }

      //  Try to write a temp file to make sure it is writable.
      //-------------------------------------------------------
      try {
    // Creating and deleting a throwaway file shows the directory is writable without creating the
    // log file itself; any exception counts as not writable.
    File tempFile = File.createTempFile("cmgt",".log",parent);
    tempFile.delete();
      } catch (Exception e){
    return null;
      }
      return file;
    }

  /******************************************************************
   * Convenience method to check if we have to redirect System.out()
   * to the log4j Logger and whether we need to intialize the convenience
   * console appender.
   */

    public static final void checkLogSystemProperties() {
        String key      = null;
        Boolean redirectSystemOut = LogProperties.DEFAULT_REDIRECT_SYSTEM_OUT;
        Boolean logToConsole      = LogProperties.DEFAULT_LOG_TO_CONSOLE;
        //----------------------------------------------------------------------------------
        key     = "selnolia.log.redirectSystemOut";
        LogLog.debug("Checking system property: " + key);
        // Boolean.valueOf yields true only for "true" in any case, so any other value turns the
        // option off.
        redirectSystemOut = Boolean.valueOf(System.getProperty(key, redirectSystemOut.toString()));
        //
        key     = "selnolia.log.console";
        LogLog.debug("Checking system property: " + key);
        logToConsole = Boolean.valueOf(System.getProperty(key, logToConsole.toString()));
        //  Logging to the console disables the redirect.
        if (logToConsole.equals(Boolean.TRUE)){
            redirectSystemOut = Boolean.FALSE;
        }
        //
        if (redirectSystemOut.equals(Boolean.TRUE)){
            LogLog.debug("Redirect System.out and System.err to logging layer.");
            // The redirect runs before the console switch, but is always off by this point when
            // console logging is on.
            Log4jOutputStream.redirectSystemOutErr();
        }
        //
        if (logToConsole.equals(Boolean.TRUE)){
            logToConsole();
        }
    }
}
