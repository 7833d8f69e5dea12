package com.selnolia.apps.configurator.util;

import com.selnolia.dcm.core.SelnoliaContext;
import com.selnolia.dcm.core.LegacyFileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.Writer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Compiles one rule source file by running javac as a separate process and collecting what it
 * writes to its output and error streams.
 */
public class RuleCompiler extends	BaseCompiler implements	ConfigCompiler{


	private static final Logger log = LogManager.getLogger(RuleCompiler.class);

	// The name of the rule to compile
	private String ruleName="";
	private String outDir=".";
	/**
	 * Six slots, all null at first. compile() calls buildParams() when any slot is null, so a
	 * compiler built without params fills in its own javac command line.
	 */
	private String[] params=new String[6];
	private Writer defaultOut=new StringWriter();
	private Writer defaultErr=new StringWriter();
	/**
	 * Static, so setCommand changes the value for every RuleCompiler instance.
	 */
	private static String command="javac";



	/**
	 * Constructor
	 */
	public RuleCompiler(){}
	
	/**
	 * Constructor
	 *
	 * @param name The name of the rule to compile
	 */
	public RuleCompiler(String name){
		this.ruleName=	name;
	}


	/**
	 * Constructor
	 *
	 * @param name The name of the rule to compile
	 */
	public RuleCompiler(String name, String[] params){
		this.ruleName=	name;
		this.params		= params;
	}
	
	/**
	 * Set the rulename.  This sets the value of the rule name
	 */
	public void setRuleName(String name)	{		this.ruleName=name;	}

	/**
	 * Set the javac command.
	 */
	public void setCommand(String cmd)	{		this.command=cmd;	}

	/**
	 * Set the supplemental out writer.
	 */
	public void setOut(Writer out)	{	defaultOut=out;	}

	/**
	 * Set the supplemental error writer.
	 */
	public void setErr(Writer out)	{	defaultErr=out;	}

	/**
	 * Set additional arguments to javac.
	 */
	@Override
	public void setArgs(String[] args){
		// Example: args {a, b, c} gives a five-slot array {a, "-source", "1.2", b, c}. The first
		// arg stays in slot 0 and the rest move up by two.
		if(args.length == 0){return;}
		params=new String[args.length + 2];
		for(int	i=0	; i	< args.length;	i++){
			if(i > 0){params[i+2]=args[i];
			}else{params[i]=args[i];}}
		params[1] = "-source";
		params[2] = "1.2";
	}
		
	public void buildParams(){
		// Writes slots 0 to 5, so params must have at least six entries. Any later slots keep
		// their values.
		params[0] = command;
                
		params[1] = "-d";
		params[2] = getClassDir();

		params[3] = "-classpath";
		String ruleEngineJarloc = ConfigUtils.getProperty("ruleEngineJarLocation", "WEB-INF/lib");
		ruleEngineJarloc = ruleEngineJarloc+ "/cmgt-rulesEngine.jar";
		// The jar path is adjusted only when a SelnoliaContext exists. Otherwise the relative
		// path is used as is.
		if(SelnoliaContext.getContext() != null) {
		    ruleEngineJarloc = LegacyFileUtils.adjustFileName(ruleEngineJarloc, false, false, true);
		}
		// Classpath: source path plus the rule engine jar
		params[4] = getSourcePath() + File.pathSeparator + ruleEngineJarloc ;
		// The rule name is trimmed, so surrounding spaces do not reach the file name.
		params[5] = getSourcePath() + "/com/selnolia/apps/configurator/rules/" + this.ruleName.trim()+".java" ;

	}
    
    @Override
    public String getSourcePath() {
    	return getClassDir();
    }

	/**
	 * Compiles the rule with an external javac process and returns the
	 * collected output and error text, or null if there was none.
	 */
	@Override
	public  String compile() throws RuleCompilationException{
		log.debug("Compiling Rule = "+this.ruleName);
		Thread one=null;
		Thread two=null;

		Process ruleProcess=null;
		String ret=null;


		boolean isParamNull=false;
		boolean interrupted=false;
		if(defaultOut instanceof StringWriter){((StringWriter)defaultOut).getBuffer().setLength(0);}
		if(defaultErr instanceof StringWriter){((StringWriter)defaultErr).getBuffer().setLength(0);}
		
		// One null slot is enough to rebuild the whole command line, which replaces any partial
		// args.
		for(int i=0; i	< params.length; i++){
			log.debug(" Param ="+params[i]);
			if(params[i]==null){
				isParamNull=true;
				break;
			}
		}
		if (isParamNull){
			buildParams();
		}
		try{
			ruleProcess=Runtime.getRuntime().exec(params);
		}catch(IOException ioE){
			log.error(" FAILED Compiling rule "+this.ruleName+ " Reason: "+ioE.toString());
			throw new RuleCompilationException(ioE.toString());
		}catch(Exception e){
			log.error(" FAILED Compiling rule "+this.ruleName+ " Reason: "+e.toString());

			throw new RuleCompilationException(e.toString());
		}


		//-- Spawn threads to capture the process output.
		try{
			ConfigCompilerOutputWriter stdOut1= new ConfigCompilerOutputWriter(this);
			stdOut1.setReader(new BufferedReader(new	InputStreamReader(ruleProcess.getInputStream())));

				stdOut1.setOutWriter(defaultOut);

			one=new Thread(stdOut1,"STD-Cmpl");
			one.start();

			ConfigCompilerOutputWriter stdErr =	new ConfigCompilerOutputWriter(this, new BufferedReader(new	InputStreamReader(ruleProcess.getErrorStream())), this.defaultErr);
			two=new Thread(stdErr,"STD-Err");
			two.start();

		}catch(Exception e){			log.error("Failed compiling rule "+e.getMessage());		}

		try{
				ruleProcess.waitFor();
		}catch(InterruptedException e){
			ruleProcess.destroy();
			interrupted=true;
		}catch (Throwable e) {
		    throw e;
		} finally {
    		try{
    			// Joining the readers before reading the buffers ensures all output has been
    			// written to them.
    			one.join();
    			two.join();

    			// The writers must be StringWriters. Any other writer set through setOut or setErr
    			// throws ClassCastException here, and the exception text becomes the result.
    			if(((StringWriter)defaultOut).getBuffer().length() > 0){
    				if(ret==null){	ret=((StringWriter)defaultOut).getBuffer().toString();}
    				else{			ret=ret+((StringWriter)defaultOut).getBuffer().toString();}
    				log.debug("Rule Compilation details : "+((StringWriter)defaultOut).getBuffer().toString());
    			}
    			if(((StringWriter)defaultErr).getBuffer().length() > 0){
    				if(ret==null){	ret=((StringWriter)defaultErr).getBuffer().toString();}
    				else{			ret=ret+((StringWriter)defaultErr).getBuffer().toString();}
    				// ret includes any standard output gathered above, not only the error text.
    				log.error("Rule Compilation Error  : "+ruleName+"  details : "+ret);
    			}

    		}catch(Exception e){
        		ret = e.toString();
    			log.error(" ERROR in Compiling Rule "+ruleName+" Reason: "+ ret);
                
    		}
		}
		if(interrupted){
			Thread.currentThread().interrupt();
			throw new RuleCompilationException("Interrupted while compiling rule "+ruleName);
		}
		return ret;
	}



	/**
	 * The result and any exception are not passed back to the caller.
	 */
	public void run() {
		try {
			this.compile();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	
	
}
