/*
 * Command-line utility that runs SQL scripts against the ENTERPRISE data source. main reads a list
 * file naming script paths and checks that every listed file exists and can be opened with the
 * configured encoding. Only then does it register the JDBC drivers named in preferences and obtain
 * one DataService. Each listed path ending in .sql or .SQL is split on '#' and run piece by piece,
 * and the first SQLException ends the process with status 1. Validation, driver and connection
 * failures also end the JVM through System.exit instead of returning to the caller.
 */
package com.selnolia.dataservices;

import com.selnolia.api.preferences.Preferences;
import com.selnolia.api.preferences.StandAloneInitHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Scanner;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DBCreator{

	private static final Logger log = LogManager.getLogger(DBCreator.class);


	public static final String DATA_SOURCE_NAME  = "ENTERPRISE";
	/**
	 * Maps a data source name to its CreateDBDataSourceInfo. The map is created only by
	 * initialize, so validateDataSource must run after initialize.
	 */
	private Hashtable m_dataSources;
	/**
	 * Guards initialize so drivers are registered at most once per instance.
	 */
	private boolean m_initialized = false;
	/**
	 * initialize appends 1, 2, 3 and so on to this prefix to form preference keys such as
	 * DataServices.General.JdbcDriver1.
	 */
	private static final String JDBC_DRIVER_PREFIX = "JdbcDriver";


  private static final Preferences m_prefs =
    Preferences.getPreferences();

  /**
   * The utility refuses to run when debug logging is enabled.
   */
  public DBCreator() throws Exception{
    
    if(log.isDebugEnabled()){
    	System.err.println("ERROR:\n\tDBCreator utility cannot be executed in VERBOSE mode.");
    	System.exit(1);
    }
  }


  public static void main(String[] args) throws Exception{

    String inlstFile = null;
    XMLLoader loader = null;
    PrintStream outStream = null;
    int dbType=1;

  
    StandAloneInitHelper initHelper = new StandAloneInitHelper();
    // Loads the named configuration resources before initialize and validateDataSource read
    // drivers and data source settings.
    initHelper.init("com/selnolia/dataservices/init.xml","com/selnolia/dataservices/SelnoliaDs.xml");

    // Only args[0] is used, and further arguments are ignored.
    if(args.length < 1){
      System.out.println("Too Few Arguments");
      printUsage(args);
      System.exit(1);
    }
 
    Vector boList = new Vector();  
    inlstFile = args[0];   
    // Exits here if the list file is missing or is a directory.
    validateInputFileName(inlstFile);
    boList.addAll(readBOList(inlstFile));
    String fileName = null;
    Enumeration enumBizObj = boList.elements();
    //checking files for UTF8 encoding before connecting to Database
    while (enumBizObj.hasMoreElements()){
    	fileName = (String)enumBizObj.nextElement();
    	// Every entry is checked, including ones without a .sql extension, so a bad entry stops
    	// the run before any statement reaches the database.
    	validateUTF8InputFileName(fileName);
    }
    // The constructor's debug-mode check therefore runs only after all file checks have passed.
    DBCreator creator = new DBCreator();
    creator.initialize();
    DataService dataService = creator.validateDataSource(DATA_SOURCE_NAME);
    // The first enumeration is exhausted, so a new one is needed for the execution pass.
    enumBizObj = boList.elements();
    while (enumBizObj.hasMoreElements()){
     	fileName = (String) enumBizObj.nextElement();
     	// For example, scripts/db/tables.sql becomes tables.sql. Only '/' is treated as a
     	// separator, and entries such as notes.txt are silently skipped.
     	String fName = fileName;
     	//Fetch only the file name
     	if(fileName.indexOf("/")>-1)
     		fName = fileName.substring(fileName.lastIndexOf("/")+1);
     	if(fName.endsWith(".sql") || fName.endsWith(".SQL"))//Check for extension
     		try{
     			// The full path is passed, not the trimmed name, so relative entries resolve
     			// against the working directory.
     			creator.executeSQL(dataService,fileName);
     		}catch(SQLException sqe){    			
     			sqe.printStackTrace();
     			log.error("Exception occured while executing SQL: "+sqe.getMessage());
     			System.exit(1);
     			break;
     		}
    }
    log.info("Execution of class DBCreator Ended");
    System.exit(0);

  }


  /**
   * Returns each non-blank trimmed line of the list file in file order, skipping lines that start
   * with '#'. Duplicates are kept, so a script listed twice runs twice. A read error exits with
   * status 1.
   */
  private static Vector readBOList(String lstFileName)
  {     
    Vector objList = new Vector();
    String line=null;
    
    try{
      BufferedReader bufRead = new BufferedReader(new FileReader(lstFileName));
      while((line=bufRead.readLine()) != null) {
        line = line.trim();
        if(line.length()>0){
	  if(line.endsWith(" "))
		  line=line.substring(0,line.lastIndexOf(" "));
	  if(line.startsWith("#"))
		  continue;
          objList.addElement(line);
        } 
      }    
      bufRead.close();
    }catch(IOException ioe){
    	log.error("Exception occured while reading .lst file");
    	ioe.printStackTrace();
    	System.exit(1);
    }

    return objList;

  }


 private static void validateInputFileName(String fileName){

    File inFile = new File(fileName);
    if(!inFile.exists()){
      System.err.println("\n\nError: " +
        "Not Found File: " + fileName + "\n");
      System.exit(-1);
    }
    if(inFile.isDirectory()){
      System.err.println("\n\nError: " + fileName +
        " is a directory. Please Enter valid file name.\n");
      System.exit(-1);
    }
  }
 
 /**
  * Repeats the existence checks, then opens a reader with the configured encoding and closes it at
  * once. This surfaces an unsupported encoding name or an unopenable file, but no content is read.
  */
 private static void validateUTF8InputFileName(String fileName){

	    File inFile = new File(fileName);
	    if(!inFile.exists()){
	      System.err.println("\n\nError: " +
	        "Not Found File: " + fileName + "\n");
	      System.exit(-1);
	    }
	    if(inFile.isDirectory()){
	      System.err.println("\n\nError: " + fileName +
	        " is a directory. Please Enter valid file name.\n");
	      System.exit(-1);
	    }
	    try{
	    	FileInputStream fis = new FileInputStream(fileName);
	    	String enc = EncodingAdapter.getSelnoliaEncoding();
	    	InputStreamReader isr = new InputStreamReader(fis, enc);	    	
	    	BufferedReader bufRead = new BufferedReader(isr);
	    	bufRead.close();
	    	isr.close();
	    	fis.close();
	    	
	    }catch(Exception e){
	    	log.error("Exception occured while reading sql file");
	    	e.printStackTrace();
	    	System.exit(1);	    	
	    }
 }

/**
 * Splits the file on '#' and runs each non-blank piece through executeUpdate on its own Statement.
 * For example, "CREATE TABLE A (X INT)#INSERT INTO A VALUES (1)#" yields two statements. A failing
 * statement is logged and rethrown so main can exit, while a missing file is only logged before
 * returning.
 */
private void executeSQL(DataService dataService, String fileName) throws SQLException{
	   	
	String delimiter = "#";
	Connection conn=null;
	Scanner scanner= null;
	String outstr=null;
	if(dataService instanceof JDBCService)
		conn = ((JDBCService) dataService).getConnection();
	else if(dataService instanceof OdbcService)
		conn = ((OdbcService) dataService).getConnection();
	try{
		log.info("Executing sql file:"+fileName);
		FileInputStream fis = new FileInputStream(fileName);
		scanner = new Scanner(fis, EncodingAdapter.getSelnoliaEncoding()).useDelimiter(delimiter);
	}catch (FileNotFoundException e1) {
		log.error("The SQL file not found");
		e1.printStackTrace();
		return;
	}
	Statement stmt = null;
	try{
	// When the DataService is neither a JDBCService nor an OdbcService, conn stays null, and the
	// file is opened but nothing is executed.
	if(conn!=null){
	    while(scanner.hasNext()){
			 String stmtStr=scanner.next();
			 if(stmtStr!=null && !stmtStr.trim().equals("")){
				 try {
					 stmt = conn.createStatement();
					 log.info("Executing:"+stmtStr);					
					 stmt.executeUpdate(stmtStr);
					 if(stmtStr.indexOf("CREATE ")>-1 || stmtStr.indexOf("create ")>-1 )
						 log.info("Successfully created");
				 }catch (SQLException e) {
					 log.error("Exception occured while executing above SQL");
					 throw e ;//Handle exception in DBCreator to capture failures
				 }finally{
					 if(stmt!= null){
						 try {
							 stmt.close();
						 } catch (SQLException e) {
							 throw e ;//Handle exception in DBCreator to capture failures
						 }
					 }
					// Cleared so that the next piece's finally block closes only its own
					// statement.
					stmt = null;
				 }
			 }
	    }
	}
	}finally{
		scanner.close();
	}
}

  private static void printUsage(String[] args){

    String argString="";
    for(int idx=0;idx < args.length;idx++){
      argString+= (args[idx] + " ");
    }
    System.out.println("Received Command: ");
    System.out.println("\tDBCreator" + argString);
    System.out.println("Usage:");
    System.out.println("\tDBCreator LSTFILE");
    System.out.println("\tUsage of LSTFIle : SQL files are listed in .lst file");

  }

  /**
   * Returns the DataService for name, creating and caching a CreateDBDataSourceInfo on first use.
   * Any failure while connecting exits with status 1 instead of propagating.
   */
  private DataService validateDataSource(String name){

    DataService dataService = null;
    CreateDBDataSourceInfo dsInfo;
    
    log.info("Data source name: "+name);
    if(m_dataSources.containsKey(name)){
      dsInfo = (CreateDBDataSourceInfo)m_dataSources.get(name);
    }else{
      if(log.isDebugEnabled()) log.debug("DataSource "+name+" not found - adding DataSource");
      if(log.isDebugEnabled()) log.debug("Previous DataSource Map: "+m_dataSources.toString());
      dsInfo = new CreateDBDataSourceInfo(name,m_prefs);
      m_dataSources.put(name,dsInfo);
    }
    
    try{
      dataService = dsInfo.getDataSrvc(new DsContext(),true);
    }catch(Exception ex){
      log.error("Error: "+ex.getMessage());
      log.error("Unable to connect to database");
      System.exit(1);
    }

    return dataService;

  }
  /**
   * Registers drivers from consecutive keys JdbcDriver1, JdbcDriver2 and so on, stopping at the
   * first missing or blank value. With JdbcDriver1 and JdbcDriver3 set but JdbcDriver2 absent,
   * only the first is loaded. A driver that fails to load exits with status 1.
   */
  private void initialize(){
    String driverProp=null;
    String driver = null;
    if(!m_initialized){
      m_dataSources = new Hashtable();
      int idx=1;
      while(true){
        driverProp=JDBC_DRIVER_PREFIX+Integer.toString(idx);
        driver = 
          m_prefs.getString("DataServices.General."+driverProp,null);
        if (driver != null && driver.trim().length() != 0) {
          log.info("Loading JDBC driver: "+driver);
          try{
            Class c = Class.forName(driver);
            DriverManager.registerDriver((Driver)c.newInstance());
          }catch(Exception ex){
            log.error("Error: "+ex.getMessage());
            log.error("Unable to load driver: "+driver);
            System.exit(1);
          }
        }else{ 
          break;
        }
        ++idx;
      }
      m_initialized = true;
    }
  }

}
