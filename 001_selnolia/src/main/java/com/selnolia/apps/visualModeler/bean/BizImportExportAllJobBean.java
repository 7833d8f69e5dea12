/*
 * Wraps one stored import/export-all job status record: its status code, type, comments, and start
 * and end times. Setters change only the wrapped bean in memory; create or update writes it, and
 * load fills it from its key. Every method first checks for a null bean, which is the state after
 * remove. In that state, int methods return -1 and getters return null.
 */
package com.selnolia.apps.visualModeler.bean;

import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.InvalidBizobjException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.ImportExportAllJobStatusBean;

import java.sql.Timestamp;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BizImportExportAllJobBean
{
  private static final Logger log = LogManager.getLogger( BizImportExportAllJobBean.class );

  public BizImportExportAllJobBean() throws ICCException
  {
    m_importExportAllJobStatusBean = (ImportExportAllJobStatusBean)OMWrapper.getObject( ImportExportAllJobStatusBean.class );
  }

  /**
   * If tabId is null or not positive, load returns -1 without an error and the object stays empty.
   */
  public BizImportExportAllJobBean( Long tabId ) throws ICCException
  {
    m_importExportAllJobStatusBean = (ImportExportAllJobStatusBean)OMWrapper.getObject( ImportExportAllJobStatusBean.class );
    load( tabId );
  }

  /**
   * create and update both just persist the wrapped bean, so either works for a new or an existing
   * record.
   */
  public int create()    throws ICCException
  {
    if ( m_importExportAllJobStatusBean == null ) return -1;
    m_importExportAllJobStatusBean.persist( new DataContext() );
    return 0;
  }

  /**
   * Returns -1 without touching the bean when jobId is null or not positive, or when the bean is
   * gone. An InvalidBizobjException from restore is rethrown as ICCException.
   */
  public int load( Long jobId )    throws ICCException
  {
    if ( jobId != null && jobId > 0 && m_importExportAllJobStatusBean != null )
    {
      m_importExportAllJobStatusBean.setImportExportAllJobStatusKey( jobId );
      try {
          m_importExportAllJobStatusBean.restore( new DataContext(), null );
        }
      catch ( InvalidBizobjException e )
        {
          throw new ICCException( e );
        }
    }
    else return -1;
    return 0;
  }

  public int update()    throws ICCException
  {
    if ( m_importExportAllJobStatusBean == null ) return -1;
    m_importExportAllJobStatusBean.persist( new DataContext() );
    return 0;
  }

  /**
   * Marks the record erased and then persists, which writes the removal. The bean is then dropped,
   * so every later call returns -1 or null.
   */
  public int remove()    throws ICCException
  {
    if ( m_importExportAllJobStatusBean == null ) return -1;
    m_importExportAllJobStatusBean.erase();
    m_importExportAllJobStatusBean.persist( new DataContext() );
    m_importExportAllJobStatusBean = null;
    return 0;
  }

  /**
   * Same result as remove.
   */
  public int delete()    throws ICCException
   {
     int retval = 0;
     retval = remove();
     return retval;
   }
   
  public Long getJobId() 
  { 
    if ( m_importExportAllJobStatusBean == null ) return null;
    return m_importExportAllJobStatusBean.getImportExportAllJobStatusKey(); 
  }
  
  public Long getJobStatusCode() 
  { 
    if ( m_importExportAllJobStatusBean == null ) return null;
    return m_importExportAllJobStatusBean.getJobStatusCode(); 
  }
  
  public int setJobStatusCode( Long statusCode ) throws ICCException 
  { 
  	if ( m_importExportAllJobStatusBean == null ) return -1;
    m_importExportAllJobStatusBean.setJobStatusCode( statusCode ); 
    return 0;
  }
  
  public String getJobType() 
  { 
    if ( m_importExportAllJobStatusBean == null ) return null;
    return m_importExportAllJobStatusBean.getJobType(); 
  }
  
  public int setJobType( String jobType ) throws ICCException 
  { 
    if ( m_importExportAllJobStatusBean == null ) return -1;
    m_importExportAllJobStatusBean.setJobType( jobType ); 
    return 0;
  }
  
  public String getComments() 
  { 
    if ( m_importExportAllJobStatusBean == null ) return null;
    return m_importExportAllJobStatusBean.getComments(); 
  }
  
  public int setComments( String comments ) throws ICCException 
  { 
  	if ( m_importExportAllJobStatusBean == null ) return -1;
    m_importExportAllJobStatusBean.setComments( comments ); 
    return 0;
  }

  /**
   * Concatenates with no separator: "done" followed by " ok" gives "done ok". A null current value
   * yields just the new text, and a null argument after existing text adds "null" through string
   * concatenation. Nothing is stored until update or create.
   */
  public int appendComments( String comments ) throws ICCException 
  { 
    if ( m_importExportAllJobStatusBean == null ) return -1;
    String curComments = this.getComments();
    String newComments = "";
    if ( curComments != null ) {
      newComments = curComments + comments; 
    }else {
      newComments = comments; 
    }
    m_importExportAllJobStatusBean.setComments( newComments ); 
    return 0;
  }


  public Timestamp getStartTime() 
  { 
    if ( m_importExportAllJobStatusBean == null ) return null;
    return m_importExportAllJobStatusBean.getStartTime(); 
  }
  
  public int setStartTime( Timestamp value )throws ICCException 
  { 
    if ( m_importExportAllJobStatusBean == null ) return -1;
    m_importExportAllJobStatusBean.setStartTime( value ); 
    return 0;
  }


  public Timestamp getEndTime() 
  { 
    if ( m_importExportAllJobStatusBean == null ) return null;
    return m_importExportAllJobStatusBean.getEndTime(); 
  }
  
  public int setEndTime( Timestamp value )throws ICCException 
  { 
    if ( m_importExportAllJobStatusBean == null ) return -1;
    m_importExportAllJobStatusBean.setEndTime( value ); 
    return 0;
  }


  

  private ImportExportAllJobStatusBean m_importExportAllJobStatusBean = null;

}
