/*
 * Runs an external compiler, javac unless setCommand changes it, as a child process on one rule's
 * Java source and returns whatever the process printed. The argument array comes from setArgs, or
 * from buildParams whenever any slot is still null; buildParams builds the path of the rule source
 * under the class directory. compile starts the process and hands its standard output and error
 * streams to two ConfigCompilerOutputWriter threads that write into StringWriter buffers. It then
 * waits for the process and both threads and joins the buffers into the result. When buildParams
 * supplies the arguments, setRuleName must be called first, because the rule name forms the source
 * path.
 */
package com.selnolia.apps.pricingMgr.priceListRules;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.Writer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RuleCompiler
                extends BaseCompiler
                implements PriceListRuleCompiler {
    private static final Logger LOG = LogManager.getLogger(RuleCompiler.class);
    /**
     * Appended to the source path in buildParams; it starts and ends with a slash, so it is joined
     * without adding separators.
     */
    private final static String RULE_CLASS_PATH = "/com/selnolia/apps/pricingMgr/priceListRules/rules/";

    private String ruleName = "";

    /**
     * Command line handed to Runtime.exec, with the program in slot 0; compile refills it through
     * buildParams whenever any slot is null.
     */
    private String[] params;

    /**
     * Both writers are reused across compile calls; compile empties them at its start so each call
     * returns only its own output.
     */
    private Writer defaultOut = new StringWriter();
    private Writer defaultErr = new StringWriter();

    /**
     * Static, so setCommand on any instance changes the program for every RuleCompiler whose
     * arguments come from buildParams; an array given to setArgs keeps its own slot 0.
     */
    private static String command = "javac";

    public RuleCompiler() {
        // Six null slots match the six that buildParams fills, so an instance built this way gets
        // its arguments from buildParams on its first compile.
        this.params = new String[6];
    }

    @Override
    public void setRuleName(String _ruleName) {
        ruleName = _ruleName;
    }

    public void setCommand(String commandName) {
        this.command = commandName;
    }

    @Override
    public void setArgs(String[] _params) {
        // Two extra slots make room for "-source <running Java version>" after the first argument;
        // e.g. {"javac","-d","out"} becomes {"javac","-source","17","-d","out"}.
        this.params = new String[_params.length + 2];
        for (int i=0; i<_params.length; i++) {
            if (i > 0) {
                params[i+2] = _params[i];
            } else {
                params[i] = _params[i];
            }
        }
        // These two slots come after the copy loop, which never writes slots 1 or 2, so nothing
        // copied is overwritten.
        params[1] = "-source";
        params[2] = System.getProperty("java.specification.version"); // "1.2" is refused by javac 9+
    }

    public void buildParams() {
        this.params[0] = command;
        this.params[1] = "-d";
        // The class directory is used as the output directory (-d) and, through getSourcePath, as
        // the classpath and the source root.
        this.params[2] = getClassDir();
        this.params[3] = "-classpath";
        this.params[4] = getSourcePath();
        // E.g. class dir "/app" and rule name " Discount " give
        // "/app/com/selnolia/apps/pricingMgr/priceListRules/rules/Discount.java".
        this.params[5] = getSourcePath()+RULE_CLASS_PATH+ruleName.trim()+".java";
    }

    public String getSourcePath() {
        return getClassDir();
    }

    @Override
    public String compile() throws RuleCompilationException {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Compiling Rule = " + ruleName);
        }
        ((StringWriter) defaultOut).getBuffer().setLength(0);
        ((StringWriter) defaultErr).getBuffer().setLength(0);
        Thread one = null;
        Thread two = null;
        Process ruleProcess = null;
        String ret = null;
        boolean isParamNull = false;

        // The scan stops at the first null slot, and compile then overwrites slots 0 to 5 through
        // buildParams.
        for (int i = 0; i < params.length; i++) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(" Param =" + params[i]);
            }
            if (params[i] == null) {
                isParamNull = true;
                break;
            }
        }
        if (isParamNull) {
            buildParams();
        }
        try {
            // exec runs the array as program plus arguments without a shell; a program that can't
            // be started raises IOException, which becomes a RuleCompilationException.
            ruleProcess = java.lang.Runtime.getRuntime().exec(params);
        } catch(IOException ioE) {
            ioE.printStackTrace();
            LOG.error(" FAILED Compiling rule " + ruleName + " Reason: " + ioE.toString());
            throw new RuleCompilationException(ioE.toString());
        } catch (Exception e) {
            LOG.error(" FAILED Compiling rule " + ruleName + " Reason: " + e.toString());
            throw new RuleCompilationException(e.toString());
        }
        try {
            // The two output writers run on their own threads so that standard output and standard
            // error are read while this thread waits; a child process that fills an unread pipe
            // can block and never exit.
            ConfigCompilerOutputWriter stdOut = new ConfigCompilerOutputWriter(this);
            stdOut.setReader(new BufferedReader(new InputStreamReader(ruleProcess.getInputStream())));
            stdOut.setOutWriter(defaultOut);
            one = new Thread(stdOut, "STD-Cmpl");
            one.start();
            ConfigCompilerOutputWriter stdErr = new ConfigCompilerOutputWriter(this, new BufferedReader(new InputStreamReader(ruleProcess.getErrorStream())), defaultErr);
            two = new Thread(stdErr, "STD-Err");
            two.start();
        } catch(Exception e) {
           // A failure while starting the reader threads is only logged, and compile still waits
           // for the process.
           LOG.error( "Failed compiling rule " + e.getMessage() );
        }
        try {
            try {
                // An interruption is only logged, and the finally block still joins both reader
                // threads before any buffer is read.
                ruleProcess.waitFor();
            } catch(InterruptedException iE){
                LOG.error("Rule processing interrupted!");
            }
        } finally  {
            try {
                // Joining after waitFor makes each writer thread finish with its buffer, so the
                // text read below is complete.
                one.join();
                two.join();
                // The result is standard output followed by standard error; when both are empty
                // ret stays null, so a compiler run that prints nothing returns null.
                if (((StringWriter) defaultOut).getBuffer().length() > 0) {
                    if (ret == null) {
                        ret = ((StringWriter)defaultOut).getBuffer().toString();
                    } else {
                        ret += ((StringWriter)defaultOut).getBuffer().toString();
                    }
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Rule Compilation details : "+ ((StringWriter)defaultOut).getBuffer().toString());
                    }
                }
                if (((StringWriter) defaultErr).getBuffer().length() > 0) {
                    if (ret == null) {
                        ret = ((StringWriter)defaultErr).getBuffer().toString();
                    } else {
                        ret += ((StringWriter)defaultErr).getBuffer().toString();
                    }
                    if (LOG.isDebugEnabled()) {
                        LOG.error("Rule Compilation Error  : "+ruleName+"  details : "+ ret);
                    }
                }
            } catch (Exception e) {
                // Any failure while joining or reading replaces the result with the exception
                // text.
                ret = e.toString();
                LOG.error(" ERROR in Compiling Rule " + ruleName + " Reason: " + ret);
            }
        }
        return ret;
    }


    /**
     * Calls compile only for its effect: the returned text is dropped, and an exception is printed
     * instead of thrown.
     */
    public void run() {
        try {
            compile();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
