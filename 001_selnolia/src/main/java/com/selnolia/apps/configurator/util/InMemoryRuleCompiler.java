/*
 * Compiles one generated rule source file with javac inside the running JVM and reports the
 * outcome as text. The argument array either comes from a caller or, when any slot is still null,
 * is filled by buildParams with an output directory, classpath and source path taken from the base
 * class's class directory. compile drops the leading command name, runs the compiler into a
 * StringWriter, and returns its messages plus a status line on failure. The writers and command
 * name are static, so setting them on one instance changes them for every instance.
 */
package com.selnolia.apps.configurator.util;

import com.selnolia.dcm.core.SelnoliaContext;
import com.selnolia.dcm.core.LegacyFileUtils;
import com.sun.tools.javac.Main;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/*
 *  In Memory Rule compiler invokes javac in process to compile rules.
 */
public class InMemoryRuleCompiler extends BaseCompiler implements ConfigCompiler
{
    private static final Logger log = LogManager.getLogger(InMemoryRuleCompiler.class);

    private String ruleName = "";
    private String outDir = ".";
    /**
     * Six slots: command, -d, output directory, -classpath, classpath and source file; all stay
     * null until buildParams or setArgs supplies them.
     */
    private String[] params = new String[6];
    private static Writer defaultOut = new StringWriter();
    private static Writer defaultErr = new StringWriter();
    private static String command = "javac";

    public InMemoryRuleCompiler()
    {}

    public InMemoryRuleCompiler(String ruleName)
    {
        this.ruleName = ruleName;
    }

    public InMemoryRuleCompiler(String ruleName,String params[])
    {
        this.ruleName = ruleName;
        this.params = params;
    }

    public void setRuleName(String name)
    {
        this.ruleName = name;
    }

    public void setCommand(String commandName)
    {
        command = commandName;
    }

    public void setOut(Writer suppOut)
    {
        defaultOut = suppOut;
    }

    public void setErr(Writer suppErr)
    {
        defaultErr = suppErr;
    }

    public void setArgs(String[] params)
    {
        this.params = params;
    }

    public void buildParams()
    {
        params[0] = "javac";
        params[1] = "-d";
        params[2] = getClassDir();

        params[3] = "-classpath";

        // The rules engine jar is looked up under the configured directory, with WEB-INF/lib
        // passed as the default, and is made absolute only when a SelnoliaContext exists.
        String ruleEngineJarloc = com.selnolia.apps.configurator.util.ConfigUtils.getProperty("ruleEngineJarLocation", "WEB-INF/lib");
        ruleEngineJarloc += "/cmgt-rulesEngine.jar";
        if (SelnoliaContext.getContext() != null)
            ruleEngineJarloc = LegacyFileUtils.adjustFileName(ruleEngineJarloc,false,false,true);


        // The class directory is also the source root, so the compiled rules and their sources
        // share one tree, and classes already compiled there are on the classpath.
        params[4] = getSourcePath() + File.pathSeparator
                    + ruleEngineJarloc;

        // The rule name is trimmed so that surrounding whitespace does not end up in the source
        // file path.
        params[5] = getSourcePath() + "/com/selnolia/apps/configurator/rules/" +
                    ruleName.trim() + ".java";
    }

    public String getSourcePath()
    {
        return getClassDir();
    }

    public String compile() throws RuleCompilationException
    {
        log.debug("Compiling Rule = " + ruleName);
        String ret = null;
        int compileResult = 0;
        boolean isParamNull = false;
        // A single null slot marks the array as incomplete, so the whole set is rebuilt by
        // buildParams rather than patched.
        for(int i=0;i<params.length;i++)
        {
            log.debug(" Param =" + params[i]);
            if (params[i] == null)
            {
                isParamNull = true;
                break;
            }

        }
        if(isParamNull)
        {
            buildParams();
        }

        StringWriter swriter = new StringWriter();
        try
        {
            // Drop the command name; javac's Main takes only the arguments
            String[] newParams = new String[params.length-1];
            for(int i=0;i<newParams.length;i++)
            {
                newParams[i] = params[i+1];
            }

            new Main();
            // Main.compile returns javac's exit code and writes its diagnostics into swriter.
            compileResult = Main.compile(newParams,new PrintWriter(swriter));
            log.debug("COMPILE RETURN = " + compileResult);
        }
        catch (Exception e)
        {
            log.debug(" FAILED Compiling rule " + ruleName + " Reason: " + e.toString());
            throw new RuleCompilationException(e.toString());
        }
        finally
        {
            String resultStr = swriter.toString();
            // javac's own output goes first in the returned text, so callers see the diagnostics
            // ahead of any status line.
            if(resultStr.length() > 0)
            {
                if(ret == null)
                    ret = resultStr;
                else
                    ret = ret + resultStr;
                log.debug("Rule Compilation details : " + (((StringWriter)defaultOut).
                                              getBuffer().toString()));
            }

            // Check compilation result
            switch (compileResult) {

              case 0 :
                // Compilation succeeded

                break;
              case 1 :
                // Compilation failed because of compilation errors
                resultStr = "Compile status: ERROR";
                break;
              case 2 :
                // Compilation failed because of an invalid command line argument
                resultStr = "Compile status: CMDERR";
                break;
              case 3 :
                // Compilation failed because of a system error
                resultStr = "Compile status: SYSERR";
                break;
              case 4 :
                // Compilation failed because of Abnormal error
                resultStr = "Compile status: ABNORMAL";
                break;
              default :
                // Unknown return value from compiler.
                resultStr = "Compile status: Unknown exit status";
            }

            // A zero result leaves ret as the compiler output alone, or null when there was none,
            // so a null return means a clean compile.
            if (compileResult != 0){
                log.debug("Rule Compilation details : " + resultStr);
                if(ret == null)
                    ret = resultStr;
                else
                    ret = ret + resultStr;
            }

        }
        return ret;
    }

    public void run()
    {
        try
        {
            compile();
        } catch(Exception e)
        {
            // run discards the returned text and only prints exceptions, so compile errors
            // reported through the return value are not shown here.
            e.printStackTrace();
        }
    }


}
