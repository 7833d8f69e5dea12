/*
 * Wraps one compile-all job status record, created or restored through OMWrapper, behind getters
 * and setters that return null or -1 instead of failing when the data bean is absent, as it is
 * after remove. The job's key links it to per-model status records; a model record with status 6
 * links to cycle rows, and each cycle row links to an ordered list of cycle items. The write
 * methods build that chain top-down: a model record needs the job's positive key, and a cycle row
 * is persisted before its items so they can reference its key. The two report methods walk the
 * same chain back to produce either an HTML fragment or a list of StatusDisplayBean entries.
 */
package com.selnolia.apps.visualModeler.bean;

import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.InvalidBizobjException;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.xml.XMLUtils;
import com.selnolia.apps.visualModeler.util.CycleDetected;
import com.selnolia.apps.visualModeler.util.CycleNode;
import com.selnolia.bean.simple.CompileAllJobStatusBean;
import com.selnolia.bean.simple.CompileModelCycleItemBean;
import com.selnolia.bean.simple.CompileModelCycleItemListBean;
import com.selnolia.bean.simple.CompileModelStatusBean;
import com.selnolia.bean.simple.CompileModelStatusListBean;
import com.selnolia.bean.simple.CycleXCompileModelStatusBean;
import com.selnolia.bean.simple.CycleXCompileModelStatusListBean;
import com.selnolia.reference.apps.visualModeler.beans.StatusDisplayBean;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Wraps a Selnolia data bean so we can use a simple interface.
 */

public class BizCompileAllJobBean {
  /**
   * Get the logger instance
   */
  private static final Logger log = LogManager.getLogger(BizCompileAllJobBean.class);

  /**
   * Constructor
   */
  public BizCompileAllJobBean() throws ICCException {
    // The data bean comes from OMWrapper; if it yields null, every method below falls back to its
    // null or -1 result rather than throwing.
    m_compileAllJobStatusBean = (CompileAllJobStatusBean)OMWrapper.getObject(CompileAllJobStatusBean.class);
  }

  /**
   * Constructor with load
   */
  public BizCompileAllJobBean(Long tabId)
    throws ICCException
  {
    // A null or non-positive id makes load return -1, and that result is discarded here, leaving
    // an unloaded bean.
    m_compileAllJobStatusBean = (CompileAllJobStatusBean)OMWrapper.getObject(CompileAllJobStatusBean.class);
    load(tabId);
  }

  /**
   * Create a database record.
   */
  public int create() throws ICCException {
    // create and update make the same persist call on a new DataContext, so whether a row is
    // inserted or updated is left to the data bean.
    if (m_compileAllJobStatusBean == null) return -1;
    m_compileAllJobStatusBean.persist(new DataContext());
    return 0;
  }

  /**
   * Build an element from the database.
   */
  public int load(Long jobId)
    throws ICCException
  {
    // A null or non-positive id or a missing bean returns -1 without touching the database.
    if (jobId == null || jobId <= 0 || m_compileAllJobStatusBean == null) return -1;

    // The key must be set before restore, because restore reads the record identified by the key
    // already on the bean; null is passed as its second argument.
    m_compileAllJobStatusBean.setCompileAllJobStatusKey(jobId);
    try {
      m_compileAllJobStatusBean.restore(new DataContext(),null);
    } catch (InvalidBizobjException exc1) {
      // InvalidBizobjException is wrapped so callers only have to handle ICCException.
      throw new ICCException(exc1);
    }

    return 0;
  }

  /**
   * Update the database.
   */
  public int update() throws ICCException {
    if (m_compileAllJobStatusBean == null) return -1;
    m_compileAllJobStatusBean.persist(new DataContext());
    return 0;
  }

  /**
   * Delete from the database.
   */
  public int remove() throws ICCException {
    if (m_compileAllJobStatusBean == null) return -1;
    // The record is marked erased and then persisted. The bean is then dropped, so later getters
    // return null and setters return -1.
    m_compileAllJobStatusBean.erase();
    m_compileAllJobStatusBean.persist(new DataContext());
    m_compileAllJobStatusBean=null;
    return 0;
  }

  /**
   * Alias for remove that passes its result through, so it gives 0 on success and -1 when the bean
   * is already gone.
   */
  public int delete() throws ICCException {
    int retval=0;
    retval=remove() ;
    return retval;
  }

  /**
   * Return the job id.
   */
  public Long getJobId() {
    if (m_compileAllJobStatusBean == null) return null;
    return m_compileAllJobStatusBean.getCompileAllJobStatusKey();
  }

  /**
   * Return the status code.
   */
  public Long getJobStatusCode() {
    if (m_compileAllJobStatusBean == null) return null;
    return m_compileAllJobStatusBean.getJobStatusCode();
  }

  /**
   * Set the status code.
   */
  public int setJobStatusCode(Long statusCode)
    throws ICCException
  {
    // -1 is returned when the bean is missing.
    if (m_compileAllJobStatusBean == null) return -1;
    m_compileAllJobStatusBean.setJobStatusCode(statusCode);
    return 0;
  }

  /**
   * Return the modelCount
   */
  public Long getModelCount() {
    if (m_compileAllJobStatusBean == null) return null;
    return m_compileAllJobStatusBean.getModelCount();
  }

  /**
   * Set the modelCount
   */
  public int setModelCount(Long mcount)
    throws ICCException
  {
    if (m_compileAllJobStatusBean == null) return -1;
    m_compileAllJobStatusBean.setModelCount(mcount);
    return 0;
  }

  /**
   * Return the modelTotal
   */
  public Long getModelTotal() {
    if (m_compileAllJobStatusBean == null) return null;
    return m_compileAllJobStatusBean.getModelTotal();
  }

  /**
   * Set the modelTotal
   */
  public int setModelTotal(Long mcount)
    throws ICCException
  {
    if (m_compileAllJobStatusBean == null) return -1;
    m_compileAllJobStatusBean.setModelTotal(mcount);
    return 0;
  }
  
  /**
   * Return the comments.
   */
  public String getComments() {
    if (m_compileAllJobStatusBean == null) return null;
    return m_compileAllJobStatusBean.getComments();
  }

  /**
   * Set the comments.
   */
  public int setComments(String comments)
    throws ICCException
  {
    if (m_compileAllJobStatusBean == null) return -1;

    m_compileAllJobStatusBean.setComments(comments);
    return 0;
  }

  /**
   * Append the comments.
   */
  public int appendComments(String comments)
    throws ICCException
  {
    if (m_compileAllJobStatusBean == null) return -1;

    // With no stored comments the argument replaces them; otherwise it is joined with no
    // separator, so "abc" plus "def" gives "abcdef", and by Java string concatenation a null
    // argument adds the text "null".
    String curComments=null;
    String newComments="";
    curComments = getComments();
    if ( curComments != null) {
      newComments=curComments+comments;
    }
    else {
      newComments=comments;
    }

    m_compileAllJobStatusBean.setComments(newComments);
   return 0;
  }

  public Timestamp getStartTime() {
    if (m_compileAllJobStatusBean == null) return null;
    return m_compileAllJobStatusBean.getStartTime();
  }

  public int setStartTime(Timestamp value)
    throws ICCException
  {
    if (m_compileAllJobStatusBean == null) return -1;

    m_compileAllJobStatusBean.setStartTime(value);
    return 0;
  }

  public Timestamp getEndTime() {
    if (m_compileAllJobStatusBean == null) return null;
    return m_compileAllJobStatusBean.getEndTime();
  }

  public int setEndTime(Timestamp value)
    throws ICCException
  {
    if (m_compileAllJobStatusBean == null) return -1;

    m_compileAllJobStatusBean.setEndTime(value);
    return 0;
  }
  
  /**
   * Return the list of records for the current job
   */
  public CompileModelStatusListBean getModelRecords()
  throws ICCException
{
  // The DataContext is built before the null check, so it is discarded when the bean is missing.
  DataContext dc = new DataContext();
  // Do not limit results
  dc.setMaxResults(-1);

  if (m_compileAllJobStatusBean == null) return null;
  Long jobId = getJobId();
  CompileModelStatusListBean modelList =
  (CompileModelStatusListBean) OMWrapper.getObject(CompileModelStatusListBean.class);
  // The query runs only for a positive job id and selects every model status row whose JobId
  // equals it; a non-positive id gives null, just like an unavailable list bean.
  if (jobId > 0 && modelList != null) {
    try {
      modelList.restore(dc, QueryHelper.newWhereClause("JobId", DsQueryOperators.EQUALS, jobId));
    } catch (InvalidBizobjException exc1) {
      throw new ICCException(exc1);
    }
  } else {
    return null;
  }
  return modelList;
}

public CompileModelCycleItemListBean getModelCycleItemRecords(Long cycleKey)
throws ICCException 
{
  CompileModelCycleItemListBean cycleItemsList = null;
  // Only negative keys are rejected here, so a key of zero still reaches the query.
  if (m_compileAllJobStatusBean == null || cycleKey == null || cycleKey <0 ){
    return null;
  }
  cycleItemsList = (CompileModelCycleItemListBean) OMWrapper.getObject(CompileModelCycleItemListBean.class);
  if (cycleItemsList != null) {
    try {
      // Filtering on CycleKey returns all items of the one cycle row with that key.
      cycleItemsList.restore(new DataContext(),QueryHelper.newWhereClause("CycleKey", DsQueryOperators.EQUALS, cycleKey));
      
    } catch (InvalidBizobjException exc1) {
      throw new ICCException(exc1);
    }
  } else {
    return null;
  }
  return cycleItemsList;
}


/**
 * Returns one CompileModelCycleItemListBean per cycle row linked to the model status key; null
 * when the bean is missing, the key is null or negative, or the list bean cannot be obtained, and
 * an empty list when no cycle rows match.
 */
public ArrayList getModelDetectedCycles(Long modelStatusKey)
throws ICCException 
{
  CycleXCompileModelStatusListBean cycleList     = null;
  CycleXCompileModelStatusBean cycleXModelBean   = null;
  CompileModelCycleItemListBean cycleItems       = null;
  Long cycleKey                                  = null;     
  Iterator iter                                  = null;
  ArrayList detectedCycles                       = new ArrayList();
  if (m_compileAllJobStatusBean == null || modelStatusKey == null || modelStatusKey < 0 ) {
    return null;
  }
  cycleList = (CycleXCompileModelStatusListBean) OMWrapper.getObject(CycleXCompileModelStatusListBean.class);
  if (cycleList != null) {
    try {
      cycleList.restore(new DataContext(),QueryHelper.newWhereClause("CompileModelStatusKey", DsQueryOperators.EQUALS, modelStatusKey));
    } catch (InvalidBizobjException exc1) {
      throw new ICCException(exc1);
    }
  } else {
   return null;
  }
    
  if (cycleList == null) return null;
  else {
    // Each link row's CycleKey is resolved through getModelCycleItemRecords; null results are
    // skipped, so the returned list can be shorter than the number of link rows.
    iter = cycleList.getIterator();  
    while (iter.hasNext()) {
      cycleXModelBean = (CycleXCompileModelStatusBean) iter.next();
      cycleKey = cycleXModelBean.getCycleKey();
      cycleItems = getModelCycleItemRecords(cycleKey);
      if (cycleItems != null) {
        detectedCycles.add(cycleItems);
      }
    }
  }
  return detectedCycles;    
}//end of getModelDetectedCycles
  /**
   * Add a model record to the CompileModel List 
   */
  
  public Long addModelRecord(String modelName, Long compileStatus, String comments)
    throws ICCException
  {
    // Stays -1 when the job bean is missing, the job id is not positive or the status bean cannot
    // be obtained; otherwise it becomes the key read back after persist.
    Long retVal = new Long(-1);
    if (m_compileAllJobStatusBean == null) return retVal;
    Long jobId = getJobId();
    
    CompileModelStatusBean modelStatusBean = 
      (CompileModelStatusBean) OMWrapper.getObject(CompileModelStatusBean.class);
    
    if (jobId > 0 && modelStatusBean != null) { 
      try {
        modelStatusBean.setJobId(jobId);
        // Null arguments leave those fields unset on the new bean instead of storing null
        // explicitly.
        if (modelName != null) modelStatusBean.setModelName(modelName);
        if (compileStatus != null) modelStatusBean.setJobStatusCode(compileStatus);
        if (comments != null) modelStatusBean.setComments(comments);
      modelStatusBean.persist(new DataContext());     
      // Read after persist, so it is the key the row has once it has been written.
      retVal = modelStatusBean.getCompileModelStatusKey();
      } catch (InvalidBizobjException exc1) {
      throw new ICCException(exc1);
      } 
    } else {
    return retVal;
    }
    return retVal;  
  }//end of addModelRecord
  
  /**
   * Elements that are not CycleDetected are ignored, and the per-cycle results are not checked:
   * for a list holding two CycleDetected objects and one String, two cycles are stored and 0 is
   * returned.
   */
  public int addDetectedCycles(Long compileModelStatusKey , ArrayList cycles)
  throws ICCException
{
  Object elem     = null;
  int retval      = -1;
  
  // A missing or non-positive model status key, or a null or empty list, returns -1 before
  // anything is written.
  if (compileModelStatusKey == null || compileModelStatusKey <= 0) {
    return retval;
  }

  if (cycles == null || cycles.size() <= 0) {
    return retval;
  }
  
  int listSize = cycles.size();
  for (int i = 0; i < listSize; i++) {    
    elem = cycles.get(i);
    if (elem instanceof CycleDetected) {
      addDetectedCycle(compileModelStatusKey , (CycleDetected) elem);
    }
  }   
  retval = 0;
  return retval;     
}//end of addDetectedCycles

public int addDetectedCycle(Long compileModelStatusKey , CycleDetected cycle)
throws ICCException
{
  CycleXCompileModelStatusBean cycleXModelStatusBean = null;
  ArrayList nodes                                    = null;
  Long cycleKey                                      = null;
  int retval                                         = -1; 
  
  if (compileModelStatusKey == null || compileModelStatusKey <= 0) {
    return retval;
  }

  // A cycle without nodes returns -1 before the link row is written, so no cycle row is stored
  // without items.
  nodes = cycle == null ? null : cycle.getNodes();
  if (nodes == null || nodes.size() <= 0) {
    return retval;
  }

  cycleXModelStatusBean = 
  (CycleXCompileModelStatusBean) OMWrapper.getObject(CycleXCompileModelStatusBean.class);
  // The link row is persisted first so it gets a CycleKey; every item written below refers to that
  // key.
  cycleXModelStatusBean.setCompileModelStatusKey(compileModelStatusKey);
  try {
    cycleXModelStatusBean.persist(new DataContext());
  } catch (InvalidBizobjException exc1) {
    throw new ICCException(exc1);
  }  
  cycleKey = cycleXModelStatusBean.getCycleKey();
  // Without a positive key the items could not be linked to the cycle, so none are written.
  if (cycleKey == null || cycleKey <= 0) {
    return retval;
  }
  
  // The list index becomes the sequence id, keeping node order: nodes A, B, C are stored with
  // sequence ids 0, 1 and 2. Each element is cast to CycleNode.
  for (int i=0; i < nodes.size(); i++) {    
    addCycleItem(i, cycleKey, (CycleNode) nodes.get(i));
  }  
  retval = 0;
  return retval;
}//end of addDetectedCycle
    
/**
 * Writes a single cycle item; a null node or key returns -1 without creating a record.
 */
private int addCycleItem(int sequence, Long cycleKey, CycleNode cNode)
throws ICCException
{
  CompileModelCycleItemBean cycleItemBean     = null;
  int retval                                  = -1;
  if (cNode == null || cycleKey == null ) {
    return retval;
  }
    
  cycleItemBean = 
    (CompileModelCycleItemBean) OMWrapper.getObject(CompileModelCycleItemBean.class);
  cycleItemBean.setCycleKey(cycleKey);
  cycleItemBean.setSequenceId(new Long(sequence));
  cycleItemBean.setItemPath(cNode.getItemPath());
  // The MG path is stored as the model group path, which the HTML report shows in its Path column.
  cycleItemBean.setModelGroupPath(cNode.getMGPath());
  cycleItemBean.setSubassemblyName(cNode.getSubassemblyName());
  try {
    cycleItemBean.persist(new DataContext());
  } catch (InvalidBizobjException exc1) {
    throw new ICCException(exc1);
  } 
  retval = 0;
  return retval;
}
  /**
   * Get the status string for the models compiled as part of a 'Compile All'
   */
  public String getModelCompilationStatusString()
  {
    CompileModelStatusListBean cmslb = null;
    CompileModelStatusBean cmsb      = null;
    
    // Returned unchanged as an empty string when there are no model records or when an
    // ICCException interrupts the loop.
    String result = "";
    Long status   = null;
    // Only models whose status code equals 6 get the cycle tables appended after their comments.
    Long statusCycleDetetected    = new Long (6);
    Long modelStatusKey           = null;
    Iterator iter2                = null;
    ListIterator iter             = null;
    CompileModelCycleItemBean cmci = null;
    
    
    StringBuffer sb = null;
    
    try {
      cmslb = getModelRecords();
      if (cmslb == null) return result;
      sb = new StringBuffer();
      // Iterate through the CompileModelStatus objects and create the string buffer
      iter = cmslb.getIterator();
      while (iter.hasNext()) {
        cmsb = (CompileModelStatusBean) iter.next();
        if (cmsb == null) continue;
        String comments = cmsb.getComments();
        // escapeHtml turns a null value into an empty string.
        sb.append(escapeHtml(comments)+"<BR>");
        status = cmsb.getJobStatusCode();  
        modelStatusKey = cmsb.getCompileModelStatusKey();
        ArrayList cycles=null;  
        if (statusCycleDetetected.equals(status)) {
          // collect detected cycles for the model
          cycles = getModelDetectedCycles(modelStatusKey);
          if((cycles != null ) && (cycles.size() > 0)) {
            // found detected cycles so lets create the string
            // add the appropriate strings into the the StringBuffer
            sb.append("<table width='100%'>"); 
            sb.append("<tr><td width='5%'>&nbsp;</td><td  class='font10ptBOLD'>"+
            			"A cycle was detected compiling your model"+
            		                          "</td></tr>");
           sb.append("</table>"); 
           sb.append("<table cellpadding='0' cellspacing='2' border='0' width='100%'>"); 
           // Column order is Path, Item, Reference, filled from the model group path, the item
           // path and the subassembly name of each cycle item.
           sb.append("<tr><td width='5%'>&nbsp;</td><td width='35%' class='font85ptBOLD' align=center>Path</td>"+
        		                 "<td width='35%' class='font85ptBOLD' align=center>Item</td>"+
        		                 "<td  width='20%' class='font85ptBOLD' align=center>Reference</td><td width='5%'>&nbsp;</td></tr>");
           // Items of every cycle for this model go into one table, with no row separating one
           // cycle from the next.
           for ( int i = 0; i < cycles.size() ; i++) {
             CompileModelCycleItemListBean cycleItems = (CompileModelCycleItemListBean) cycles.get(i);
             iter2 = (Iterator ) cycleItems.getIterator();
             while (iter2.hasNext()) {
            	 cmci = (CompileModelCycleItemBean) iter2.next();
        		 sb.append("<tr><td width='5%'>&nbsp;</td>");
        		 sb.append("<td width='35%'  class='DynamicContent'  align=center>" + escapeHtml(cmci.getModelGroupPath()) + "</td>");
                 sb.append("<td width='35%'  class='DynamicContent'  align=center>" + escapeHtml(cmci.getItemPath()) + "</td>");
                 sb.append("<td  width='20%'  class='DynamicContent' align=center>" + escapeHtml(cmci.getSubassemblyName()) + "</td>");
                 sb.append("<td width='5%'>&nbsp;</td></tr>");
            
             }// end INNER WHILE
           }//end OUTER FOR
           // The table is closed once, after all cycles of the model have been written.
           sb.append("</table>");
          }//end IF(cycles != null)
        }//end IF(status == 6)
      }//end while(iter.hasNext())
    // Assigned only after the loop finishes, so text built before an exception is dropped and the
    // empty string is returned.
    result = sb.toString(); 
    }catch (ICCException icce) {
      // The exception is logged at warn level and not rethrown; callers cannot tell a failure from
      // a job with no records.
      log.warn("getModelCompilationStatusString: cannot get model recored");
    }
    return result;
  }//end of getModelCompilationStatusString

  /**
   * Escapes a stored value for inclusion in the HTML status string.
   */
  private static String escapeHtml(String value) {
    // A null value becomes an empty string.
    return value == null ? "" : XMLUtils.escapeXML(value);
  }
  
  /**
   * Walks the same records as getModelCompilationStatusData's HTML counterpart but returns
   * StatusDisplayBean entries: one per model holding its comments, status and name, followed by
   * one per detected cycle; a status-6 model with two cycles yields three entries.
   */
  public ArrayList getModelCompilationStatusData()
  {
    CompileModelStatusListBean cmslb = null;
    CompileModelStatusBean cmsb      = null;
    
    ArrayList result = new ArrayList();
    Long status   = null;
    Long statusCycleDetetected    = new Long (6);
    Long modelStatusKey           = null;
    ListIterator iter             = null;
    
    try {
      cmslb = getModelRecords();
      // Without model records an empty list is returned rather than null.
      if (cmslb == null) return result;
      

      // Iterate through the CompileModelStatus objects and collect the display beans
      iter = cmslb.getIterator();
      while (iter.hasNext()) {
        cmsb = (CompileModelStatusBean) iter.next();
        if (cmsb == null) continue;
        StatusDisplayBean sdb = new StatusDisplayBean(); 
        String comments = cmsb.getComments();
        sdb.setComments(comments);
        status = cmsb.getJobStatusCode();
        sdb.setStatus(status);
        sdb.setObj(cmsb.getModelName());
        // The model entry is added before its cycle entries, so every cycle entry directly follows
        // the model it belongs to.
        result.add(sdb);  
        modelStatusKey = cmsb.getCompileModelStatusKey();
        ArrayList cycles=null;  
        if (statusCycleDetetected.equals(status)) {
          // collect detected cycles for the model
          cycles = getModelDetectedCycles(modelStatusKey);
          if((cycles != null ) && (cycles.size() > 0)) {
           
           for ( int i = 0; i < cycles.size() ; i++) {
        	 sdb = new StatusDisplayBean();
        	 // Cycle entries carry status 7 and the cycle's item list as their object, with no
        	 // comments or model name set.
        	 sdb.setStatus(new Long(7));
        	 CompileModelCycleItemListBean cycleItems = (CompileModelCycleItemListBean) cycles.get(i);
        	 sdb.setObj(cycleItems);
             result.add(sdb);           
           }//end FOR
          }//end IF(cycles != null)
        }//end IF(status == 6)
      }//end while(iter.hasNext())
    }catch (ICCException icce) {
      // Entries are added as the loop runs, so after a failure the returned list still holds those
      // gathered before it.
      log.warn("getModelCompilationStatusData: Failed collecting data");
    }
    return result;
  }//end of getModelCompilationStatusData
    
  /**
   * Data bean
   */ 
  private CompileAllJobStatusBean m_compileAllJobStatusBean=null;
}
