/*
 * Reads a SQL script into a list of statement strings at construction and later runs them one by
 * one on a connection taken from a JDBCService or OdbcService. readSQLFile splits the file on
 * semicolons and blank lines; execute skips any statement containing select, cuts text after the
 * first semicolon, prints a message for each statement kind and commits once at the end. A failing
 * statement is printed and the loop continues with the next one.
 */
package com.selnolia.dataservices;

import com.selnolia.api.dataservices.DataServicesException;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Utility to execute sql statements from a file.
 * Statements in file will be executed against DataService.
 * Should only be used for DDL operation.
 */
public final class SQLLoader
{
    //-------------------------------------------------------------------------
    // Instance Data
    private ArrayList m_sqls = null;
    private DataService m_dataService = null;
    private String m_sqlFileName = null;

    //-------------------------------------------------------------------------
    /**
     * Constructor for DDL Bootstraper.
     */
    public SQLLoader(DataService dataService, String fileName)
    throws DataServicesException
    {
        m_dataService = dataService;
	    m_sqlFileName = fileName;
        // Parsing happens here: a missing file surfaces as IllegalArgumentException, while other
        // read errors are only printed, leaving m_sqls null when the encoding is unsupported or
        // holding the statements read before an I/O error.
        readSQLFile();
    }

    //-------------------------------------------------------------------------
    /**
     * execute the loaded sql statements.
     */
    public void execute() throws SQLException
    {
         Connection conn = null;
         Iterator iter = null;
         Statement stmt = null;
         String stmtStr = null;
         String outstr = null;

        // Any other DataService type leaves conn null, and execute then does nothing.
        if( m_dataService instanceof JDBCService )
        {
            conn = ((JDBCService) m_dataService).getConnection();
        }
        else if( m_dataService instanceof OdbcService )
        {
            conn = ((OdbcService) m_dataService).getConnection();
        }

        if( conn != null )
        {
           iter = m_sqls.iterator();
           while( iter.hasNext() )
           {
                stmtStr = (String) iter.next();
                try
                {
                    stmt  = conn.createStatement();

                    // Matches select or SELECT anywhere in the text, so an INSERT INTO t SELECT
                    // ... statement is skipped as well.
                    if( stmtStr.indexOf("select") > -1 || stmtStr.indexOf("SELECT") > -1 )
                    {
                        System.out.println("Executing:" + stmtStr);
                        System.err.println("SELECT SQL cannot be executed via this utlitlity");
                        // continue still runs the finally block, so the statement created above is
                        // closed.
                        continue;
                    }

                    if( stmtStr.indexOf(";") > -1 )
                    {
                        // Drops the first semicolon and everything after it, e.g. DROP TABLE t; --
                        // old becomes DROP TABLE t.
                        stmtStr = stmtStr.substring( 0, stmtStr.indexOf(";") );
                    }
                    System.out.println("Executing:" + stmtStr);
                    int rowCount = 0;
                    rowCount  = stmt.executeUpdate(stmtStr);
                    // The first keyword match in this order picks the message; a statement
                    // matching none, e.g. ALTER, prints the empty string left from the previous
                    // statement, or null if it is the first.
                    if( stmtStr.indexOf("INSERT ") > -1 || stmtStr.indexOf("insert ") > -1 )
                    {
                        outstr = "Number of record " + rowCount + " inserted";
                    }
                    else if( stmtStr.indexOf("DELETE ") > -1 || stmtStr.indexOf("delete ") > -1 )
                    {
                        outstr = "Number of record " + rowCount + " deleted";
                    }
                    else if( stmtStr.indexOf("UPDATE ") > -1 || stmtStr.indexOf("update ") > -1 )
                    {
                        outstr = "Number of record " + rowCount + " updated";
                    }
                    else if( stmtStr.indexOf("CREATE ") > -1 || stmtStr.indexOf("create ") > -1 )
                    {
                        outstr = "Successfully created";
                    }
                    else if( stmtStr.indexOf("GRANT ") > -1 || stmtStr.indexOf("grant ") > -1 )
                    {
                        outstr = "Successfully granted";
                    }
                    else if( stmtStr.indexOf("DROP ") > -1 || stmtStr.indexOf("drop ") > -1 )
                    {
                        outstr = "Successfully dropped";
                    }

                    System.out.println(outstr);
                    outstr="";
                }
                catch(SQLException sqlEx)
                {
                	sqlEx.printStackTrace();
                }
                finally
                {
                    if( stmt != null )
                    {
                        stmt.close();
                        stmt = null;
                    }
                }
            }
    	   // One commit after all statements, including those that failed; whether earlier ones
    	   // were already committed depends on the connection's auto-commit setting.
    	   conn.commit();
        }
    }

    //-------------------------------------------------------------------------
    protected void readSQLFile()
    {
        BufferedReader bufRead = null;
        FileInputStream fis = null;
        String line = null;
        StringBuffer stmt = new StringBuffer();
        boolean eostmt = false;

    	try
        {
		    fis = new FileInputStream( m_sqlFileName );
	        String enc = EncodingAdapter.getSelnoliaEncoding();
		    InputStreamReader isr = new InputStreamReader(fis,enc);
      	 	bufRead = new BufferedReader( isr );
      	    m_sqls = new ArrayList();
      	    while( (line = bufRead.readLine()) != null )
            {
                int bracesPos = line.indexOf(")");
                int colanPos = line.indexOf(";");

                // A line ends the pending statement when it is blank while text is pending, or
                // when it holds a semicolon.
                if( line.trim().length() == 0 && stmt.toString().trim().length() > 0 )
                {
                   eostmt = true;
                }
                else if( ( bracesPos > -1 && colanPos > -1 )
                         && colanPos > bracesPos )
                {
                      eostmt = true;
                }
                else if( colanPos > -1 )
                {
                    eostmt = true;
                }

                if( eostmt )
                {
                	// Lines are joined without a separator, so CREATE TABLE t followed by (id
                	// INT); becomes CREATE TABLE t(id INT);.
                	stmt.append( line );
                    m_sqls.add( stmt.toString() );
                    stmt = new StringBuffer();
                    eostmt = false;
                }
                else
                {
                   stmt.append( line );
                   eostmt = false;
                }
		    }
      	    // Text after the last terminator is kept as a final statement even without a
      	    // semicolon.
      	    if( stmt.toString().trim().length() > 0 )
      	    {
      	        m_sqls.add( stmt.toString() );
      	    }
        }
    	catch(FileNotFoundException e)
    	{
	        System.out.println("Error: File not found: " + m_sqlFileName);
       		// A missing file is reported to the caller as an unchecked exception.
       		throw new IllegalArgumentException("File not found: " + m_sqlFileName, e);
    	}
	    catch(UnsupportedEncodingException use)
        {
            use.printStackTrace();
        }
	    catch(IOException ioe)
        {
	         ioe.printStackTrace();
    	}
    	finally
    	{
    	    try
    	    {
    	        // Closing the BufferedReader also closes the stream it wraps, so fis is closed
    	        // directly only when the reader was never built.
    	        if( bufRead != null )
    	        {
    	            bufRead.close();
    	        }
    	        else if( fis != null )
    	        {
    	            fis.close();
    	        }
    	    }
    	    catch(IOException closeEx)
    	    {
    	        closeEx.printStackTrace();
    	    }
    	}

    }

}
