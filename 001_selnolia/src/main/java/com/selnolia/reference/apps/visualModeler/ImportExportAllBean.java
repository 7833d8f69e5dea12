/*
 * Runs one import or export of visual-modeler models as a background job and mirrors its progress
 * into a persisted job record. Callers set the job id, job type, file name and a model group id or
 * model id through the setters, then hand the bean to a thread. run resets the flags, marks the
 * job running, does the work and persists the final state in a finally block. The job record is
 * loaded lazily from the job id and cached, and persistState maps the started, running and done
 * flags to a numeric status code on it. The getters and setters are synchronized so a page can
 * poll the flags and status text while the job thread runs.
 */
package com.selnolia.reference.apps.visualModeler;

import com.selnolia.api.apps.visualModeler.IGetLocationRules;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.apps.visualModeler.ModelExporter;
import com.selnolia.apps.visualModeler.ModelImporter;
import com.selnolia.apps.visualModeler.bean.BizImportExportAllJobBean;

import java.io.IOException;
import java.io.Serializable;
import java.sql.Timestamp;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ImportExportAllBean implements Runnable, Serializable {
  private static final Logger log = LogManager.getLogger(ImportExportAllBean.class);

  private Long modelGrpId;
  private Long jobId;
  private int importOption ;

  /**
   * Cached job record, filled by getBizImportExportAllJobBean and used by persistState and by the
   * exporter and importer calls.
   */
  private BizImportExportAllJobBean bcajb;
  private Timestamp startTime;
  private Timestamp endTime;
  private String jobType;
  /**
   * These option flags are held as text, and their setters keep the "no" default unless they are
   * given a string of at least two characters.
   */
  private String overWrite;
  private String includeAttachedModels;
  private String fileName;
  private String exportRuleSets;
  private Long modelId;

  private boolean started;
  private boolean running;
  private boolean done;
  /**
   * Status text polled by the UI. reset and clearStatusString replace the buffer; work either
   * appends a failure message or replaces the text with "Pass".
   */
  private StringBuffer statusString;

  public ImportExportAllBean() {
    modelGrpId= null;
    jobId= null;
    importOption = 0;
    bcajb = null;
    startTime = null;
    endTime = null;
    jobType = null;
    overWrite ="no";
    includeAttachedModels ="no";
    fileName = "";
    exportRuleSets = "no";
    reset();
  }

  /**
   * Runs at the start of every run, so the status text and the running and done flags from an
   * earlier run do not carry over. started is set to true here, so a freshly reset bean persists
   * status code 1.
   */
  public void reset() {
    started = true;
    running = false;
    done = false;
    statusString = new StringBuffer();
  }

  /**
   * Loads the job record on first use and caches it. A null, zero or negative job id loads
   * nothing. A load failure returns null without caching, so the next call tries again.
   */
  public synchronized BizImportExportAllJobBean getBizImportExportAllJobBean() {
    if(bcajb != null) {
      return bcajb;
    }

    if(getJobId() != null && getJobId() >  0) {
      try {
        bcajb = new BizImportExportAllJobBean(getJobId());
        return bcajb;
      } catch(ICCException iex) {
        iex.printStackTrace();
        return null;
      }
    }

    return null;
  }

  public synchronized boolean getStarted() {
    return (started);
  }

  public synchronized boolean getRunning() {
    return (running);
  }

  public synchronized boolean getDone() {
    return (done);
  }

  public synchronized boolean getCompleted()
  {
    return getDone();
  }

  public synchronized Long getSelectedModelGroupId() {
    return modelGrpId;
  }

  public synchronized String getStatusString() {
    return (statusString.toString());
  }

  public synchronized void clearStatusString() {
    statusString = new StringBuffer();
  }

  /**
   * The text is trimmed before parsing, so " 42 " gives 42. A null argument throws
   * NullPointerException from trim, and non-numeric text throws NumberFormatException.
   */
  public synchronized void setSelectedModelGroupId(String mId) {
    modelGrpId = new Long(mId.trim());
  }

  public synchronized void setSelectedModelGroupId(Long mId) {
    modelGrpId = mId;
  }

  public synchronized Long getJobId() {
    return jobId;
  }

  public synchronized void setJobId(Long jid) {
    jobId = jid;
  }

  public synchronized String getJobType()  {
    return jobType;
  }

  public synchronized void setJobType(String jType) {
    jobType = jType;
  }

  public synchronized void setJobId(String jid) {
    jobId = new Long(jid.trim());
  }

  public synchronized void setRunning(boolean running) {
    this.running = running;
    if (running) {
      started = true;
    }
  }

  public synchronized void setStatusString(String newStatusString) {
    statusString =new StringBuffer(newStatusString);
  }

  protected synchronized void appendStatusString(String statusToAppend) {
    statusString.append(statusToAppend);
  }

  public synchronized int  getImportOption() {
    return importOption;
  }

  public synchronized void  setImportOption(int importOption) {
    this.importOption = importOption;
  }

  public synchronized String getOverWrite(){
    return overWrite;
  }

  /**
   * Null values and values shorter than two characters are ignored, so "y" keeps the previous
   * value while "yes" replaces it.
   */
  public synchronized void setOverWrite(String overWrite){
    if(overWrite==null || overWrite.length() <= 1)
      return;
    this.overWrite = overWrite;
  }

  public synchronized String getIncludeAttachedModels(){
    return includeAttachedModels;
  }

  public synchronized void setIncludeAttachedModels(String includeAttachedModels){
    if(includeAttachedModels==null || includeAttachedModels.length() <= 1)
      return;
    this.includeAttachedModels = includeAttachedModels;
  }

  public synchronized String getFileName() {
    return fileName;
  }

  public synchronized void setFileName(String fileName) {
    this.fileName = fileName;
  }

  public synchronized String getExportRuleSets(){
    return exportRuleSets;
  }

  public synchronized void setExportRuleSets(String exportRuleSets){
    if(exportRuleSets==null || exportRuleSets.length() <= 1)
      return;
    this.exportRuleSets = exportRuleSets;
  }

  public synchronized Long getModelId() {
    return modelId;
  }

  public synchronized void setModelId(Long modelId) {
    this.modelId = modelId;
  }

  /**
   * Does nothing when no job record can be loaded. The status checks run in precedence order, so a
   * finished job records 3 even if running were still true. Times are written only when set, and a
   * failed run never sets endTime. Update failures are printed and swallowed.
   */
  public synchronized void persistState() {
    BizImportExportAllJobBean b = getBizImportExportAllJobBean();

    if(b != null) {
      try {
        // status codes: 3 done, 2 running, 1 started, 0 idle
        if (getDone())
          b.setJobStatusCode(new Long(3L));
        else if (getRunning())
          b.setJobStatusCode(new Long(2L));
        else if (getStarted())
          b.setJobStatusCode(new Long(1L));
        else
          b.setJobStatusCode(new Long(0L));

        if(startTime != null)
          b.setStartTime(startTime);

        if(endTime != null)
          b.setEndTime(endTime);

        b.update();
      } catch(ICCException iex) {
        iex.printStackTrace();
      }
    }
  }

  /**
   * persistState runs last in the finally block, so it sees done set and writes code 3 whether or
   * not work threw.
   */
  public void run() {
    try {
      reset();
      setRunning(true);
      work();
    }
    finally {
      setRunning(false);
      done = true;
      persistState();
    }
  }

  /**
   * Exceptions are not rethrown: any failure appends "Fail. " plus the exception text to the
   * status and leaves endTime unset. On success the status becomes "Pass" and endTime is recorded.
   */
  protected void work() {
    try {
      startTime = new Timestamp(System.currentTimeMillis());
      exportImportModels();
      setStatusString("Pass");
      endTime = new Timestamp(System.currentTimeMillis());

    } catch(Exception e) {
      log.info("Fail");
      appendStatusString("Fail. "+e.toString());
      e.printStackTrace();
    }
  }

  /**
   * The first persistState records code 2 and the start time before the transfer begins. Any job
   * type other than "export" (case ignored) is treated as an import. A false result from either
   * path becomes an ICCException naming the job type and file.
   */
  protected void exportImportModels() throws ICCException {

    persistState();
    boolean done;
    if(jobType.equalsIgnoreCase("export"))
      done = exportModels();
    else
      done = importModels();
    if (!done)
      throw new ICCException("The " + jobType + " of " + fileName + " failed.");
  }

  /**
   * Writes under the exports location from the location rules service. A model group id takes
   * precedence over a model id; with neither set, an ICCException is thrown. An IOException is
   * logged and yields false.
   */
  protected boolean exportModels() throws ICCException {
    try {
      log.info("starting export job");
      ModelExporter exporter = new ModelExporter();
      IGetLocationRules locRules = (IGetLocationRules)OMWrapper.getObject(IGetLocationRules.class);
      String exportRepo = locRules.getExportsLocation();
      exporter.setBasePath(exportRepo);

      log.info("Export job base location: " + exportRepo);
      if (modelGrpId != null) {
         exporter.exportModelGroup(modelGrpId, includeAttachedModels,
                                   fileName,   exportRuleSets, getBizImportExportAllJobBean());
      } else if (modelId != null) {
        exporter.exportModel(modelId, includeAttachedModels,
                            fileName,  getBizImportExportAllJobBean());
      } else {
        throw new ICCException("Export failed. Model group id/model id not found.");
      }

      log.info("Export job completed");
      return true;
    } catch (IOException ioEX) {
      log.info("Got an exception during running of ImportExport job. JobType="+jobType);
      ioEX.printStackTrace();
    }
    return false;

  }

  /**
   * Reads from the imports location and passes modelGrpId, importOption and the overwrite flag to
   * the importer; modelId is not used on this path. An IOException is logged and yields false.
   */
  protected boolean importModels() throws ICCException {
    try {
            ModelImporter importer = new ModelImporter();
            IGetLocationRules locRules = (IGetLocationRules)OMWrapper.getObject(IGetLocationRules.class);
            String importRepo = locRules.getImportsLocation();
            importer.setBasePath(importRepo);

            importer.importModel(modelGrpId, importOption,
                                 overWrite,fileName, getBizImportExportAllJobBean());
            return true;
    } catch(IOException ioEX) {
        log.info("Got an exception during running of ImportExport job. JobType="+jobType);
        ioEX.printStackTrace();
    }
    return false;

  }

}
