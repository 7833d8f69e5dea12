package com.selnolia.dcm.cron;

import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.bean.simple.CronConfigBean;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Cron job base. The schedule starts at the configured start date and moves forward in steps of
 * the configured frequency. run() wraps service() with status persistence and notifies CronManager
 * when the run completes.
 */
public abstract class AbstractCronJob implements CronJob {
  ResourceBundle rb = SelnoliaI18N.getBundle("com.selnolia.dcm.cron.CronResourceBundle");

  private static final Logger log = LogManager.getLogger(AbstractCronJob.class);
  public static final String REQUEST_TIMEOUT = "RequestTimeout";
  // Types of recurrence
  private static final int MONTH = 0;
  private static final int WEEK = 1;
  private static final int DAY = 2;
  private static final int HOUR = 3;
  private static final int MINUTE = 4;

  public static final int JOB_RUNNING_STATUS_RUNNING = 1;
  public static final int JOB_RUNNING_STATUS_IDLE = 0;
  public static final int JOB_RUNNING_STATUS_ERROR = 2;
    
  //Separators used in the Parameter Line
  public static final String PARAM_SEPARATOR = "&";
  public static final String KEY_VALUE_SEPARATOR = "=";

  private CronConfigBean localCronBean = null;
  
  Calendar scheduleCal = null;
  private String executionStatus = "";
  private String executionDetail = "";
  //Calendar field and run interval derived from the frequency settings
  private int calTimeField; 
  /**
   * Length of one interval in milliseconds, measured from the start date. For MONTH or WEEK steps
   * this depends on that date.
   */
  long lRunInt; 

  private int jobRunningStatus = JOB_RUNNING_STATUS_IDLE;
  
  // flag raised when a retry has been requested via setRetry().
  private boolean retry = false;

  // flag returned by service() to indicate whether the job should keep being scheduled
  private boolean repeatFlag = true;
  
  //set of parameters matching this cron job
  private HashMap paramMap = null;
  
  /**
   * Serializes reschedule() and computeNextSchedule(). run() locks on this instance instead, so
   * the two locks are independent.
   */
  private Object rescheduleLock = new Object();

  public boolean init() {
    if (localCronBean == null) {
      log.warn("Warning: Init called before cron config set");
      return false;
    }

    // init() returns false, leaving scheduleCal null, until setCronConfiguration() has been
    // called.
    InitializeSchedule();
    return true;
  }

  /**
   * Sets the cron configuration this job runs with.
   */
  public void setCronConfiguration(CronConfigBean config) {
    localCronBean = config;
  }
  
  public CronConfigBean getCronConfiguration() {
    return localCronBean;
  }
  
  public void setJobRunningStatus(int runStatus) {
    jobRunningStatus = runStatus;
  }

  /**
   * @return next scheduled date in future
   *         value is derived from current/future initial schedule.
   */
  public Calendar getSchedule() {
    return scheduleCal;
  }
  
  /**
   * override next schedule time (without affecting base values off Cron DB).
   */
  public void overrideNextSchedule(Calendar newSchedule) {
	scheduleCal = newSchedule;
  }
  
  /**
   * @return true if job requires to re-run immediate cause of error.
   */
  public boolean retry() {
    return retry;
  }
  
  /**
   * @return true if cron job needs to be removed from jobList (briefly overrides
   *    retry() requirement).
   */
  public boolean stopRun() {
    return !repeatFlag;
  }
  
  protected void setRepeatFlag(boolean doRepeat) {
    repeatFlag = doRepeat;
  }

  public boolean getRepeatFlag() {
    return repeatFlag;
  }

  /**
   * Schedules a retry at the given time.
   */
  public void setRetry (Calendar retryCalTime ) {
	  scheduleCal = retryCalTime;
	  retry = true;
  }
  
  
    
  public void recycle() {
    executionStatus = "";
    executionDetail = "";
  }

  /**
   * Re-initializes the schedule from the cron configuration.
   */
  public void reschedule() {
    synchronized (rescheduleLock) {
        InitializeSchedule();
    }
  }

  /**
   * compute next runTime - respect eventual retry request.
   * Applicable ONLY when previous runDate has been computed...
   */
  public void computeNextSchedule() {
    synchronized (rescheduleLock) {
        // On retry, the schedule is rebuilt from the start date so the original time of day is
        // kept, rather than running at the retry time.
        if (retry()) {        
            //
            // case when job posts to retry, but CronEntity needs to run the hour BEFORE
            // the current period's CRON go off (e.g. retry again at 2000 hours the cron gets
            // re-scheduled for the next day 0600 hours)...
            Calendar tempCal = (Calendar)scheduleCal.clone();
            
            // set temp time to first initial run
            scheduleCal.setTime(localCronBean.getStartDate());
            // compute next scheduled execution (based on lastExecDate),
            // from the day the cron WAS FIRST SCHEDULED..
            computeNextRunTime(System.currentTimeMillis());

            // if the NEXT CALCULATED DAY is before the time where we are requesting
            // a retry, then add interval one more time...
            // (preserves the time of the original schedule)
            if (scheduleCal.before(tempCal))
                scheduleCal.add(calTimeField, localCronBean.getFrequencyValue().intValue());
        }
        else {
            // Normal path: advance one interval. If that is still in the past, for example after
            // missed runs, catch up with computeNextRunTime().
            scheduleCal.add(calTimeField, localCronBean.getFrequencyValue().intValue());
            if (scheduleCal.getTime().getTime() < System.currentTimeMillis())
                computeNextRunTime(System.currentTimeMillis());
        }
    }
    log.warn(localCronBean.getCronKey() + "'s next scheduled time " + scheduleCal.getTime().toString());
  }

  
  /**
   * Wrapper method for cron jobs to make sure they are OK to run.
   * 
   */
  public boolean isOKtoRun() {

    // Only RUNNING and ERROR block a run. IDLE and any other value allow it.
    if ( jobRunningStatus == JOB_RUNNING_STATUS_RUNNING ||
         jobRunningStatus == JOB_RUNNING_STATUS_ERROR )
      return false;
    
    return true;
  }

  /**
   * Main execution entry point: marks the job as running, persists the started
   * status, calls service(), writes the outcome back into the cron configuration
   * and notifies CronManager that the run has completed.
   */
  public synchronized void run() {
    setJobRunningStatus(JOB_RUNNING_STATUS_RUNNING);
    recycle();
    boolean notified = false;

    try {
      // retry is cleared at the start, so a setRetry() request only applies to the run that made
      // it.
      retry = false;
      boolean rptFlag;
      
      log.warn("BEGIN Job: " + localCronBean.getCronKey());

      CronManager.persistGivenStatus(localCronBean.getCronKey(), localCronBean.getCronType().intValue(),
     	  rb.getString("CRON_EXEC_STATUS_STARTED"),
          new Timestamp(System.currentTimeMillis()),
          localCronBean.getUpdatedBy(),
	      localCronBean.getCreatedBy());

      
      rptFlag = service();
      setRepeatFlag(rptFlag);
      
      log.warn("END Job: " + localCronBean.getCronKey() + " Status: " + executionStatus);

      // all local run-time properties are already set.
      // slam properties back into localCronBean, and let manager worry about hitting (f)tables,
      // as well as who needs to be updated.
      //
      localCronBean.setLastExecStatus(executionStatus);
      // Both fields are set after service() returns, so the last exec date is effectively the end
      // time.
      localCronBean.setLastExecDate(new Timestamp(System.currentTimeMillis()));
      localCronBean.setLastExecEndTime(new Timestamp(System.currentTimeMillis()));

      // notify parent CronManager that job has completed.
      //
      notified = true;
      CronManager.runCompleted(this);
      setJobRunningStatus(JOB_RUNNING_STATUS_IDLE);
    } catch (Exception e) {
      e.printStackTrace();
      // On an exception, the run is recorded as failed, CronManager is notified if it was not
      // already, and the status goes back to IDLE.
      if (!notified) {
        try {
          setExecutionOutcome("CRON_EXEC_STATUS_FAILED");
          localCronBean.setLastExecStatus(executionStatus);
          localCronBean.setLastExecDate(new Timestamp(System.currentTimeMillis()));
          localCronBean.setLastExecEndTime(new Timestamp(System.currentTimeMillis()));
          CronManager.runCompleted(this);
        } catch (Exception e2) {
          e2.printStackTrace();
        }
      }
      setJobRunningStatus(JOB_RUNNING_STATUS_IDLE);
    }
  };

  /**
   * Job body, called from run(). Subclasses override this and should report
   * their outcome via setExecutionOutcome().
   * @return whether the job should keep being scheduled
   */
  public boolean service() {
    log.warn("service called");    
    return true;
  }

  /**
   * @return <code>true</code> if schedule date is after end date
   */
  public boolean isExpired() {
    // A configuration without an end date is open-ended and never expires.
    if (localCronBean.getEndDate() != null && scheduleCal.getTime().getTime() > localCronBean.getEndDate().getTime()){
        return true;
    }    
    return false;
  }
  
  /**
   * Initializes Schedule
   *
   */  
  private void InitializeSchedule() {
    scheduleCal = Calendar.getInstance();
    scheduleCal.setTime(localCronBean.getStartDate());
    
    long lCurrTime = System.currentTimeMillis();

    // Must run before computeRunIntervalInMillis(), which steps scheduleCal by calTimeField.
    calendarTimeField();
    lRunInt = computeRunIntervalInMillis();
    
    decodeParameters();
    long lSchTime = scheduleCal.getTime().getTime();
    // A start date in the future is kept as the first run time.
    if( lCurrTime  > lSchTime ){
        computeNextRunTime( lCurrTime );
    }

    log.info (localCronBean.getCronKey() + " schedule init to " + scheduleCal.getTime().toString());
  }

  /** 
   * Gets all the parameters and puts them in the hashMap
   * Contract: "param1=value1&param2=value2&param3=value3&param4&param5="
   * Note that key for param4 is "param4" and value is null.
   * Note that key for param5 is "param5" and value is null.
   * Therefore, "param5=" is the same as "param5"
   */
  public void decodeParameters(){
    String pLine = getParameterLine();
    if (pLine != null) {
      // StringTokenizer skips empty tokens. "a=1&&b" gives a=1 and b=null. "a=b=c" gives a=b,
      // dropping c. "=x" gives key x with a null value.
      StringTokenizer tokens = new StringTokenizer(pLine, PARAM_SEPARATOR);
      paramMap = new HashMap(tokens.countTokens());
      while(tokens.hasMoreTokens()){
          StringTokenizer keyValue = new StringTokenizer(tokens.nextToken(), KEY_VALUE_SEPARATOR);
          int tokenCount = keyValue.countTokens();
          
          if (tokenCount == 1)
            // key without value
            paramMap.put(keyValue.nextToken(), null);
          else if (tokenCount > 1)
            // key with value. 
            paramMap.put(keyValue.nextToken(), keyValue.nextToken());
	      }
		} else {
		  // With no parameter line, getParameterNames() returns null rather than an empty
		  // iterator.
		  paramMap = null;
    }
  }
   
  public String getCronName() {
    if(localCronBean != null) return localCronBean.getCronName();
    return null;
  }
  
  protected String getParameterLine() {
    String line = localCronBean.getParamLine();
    return line;
  }
  
  public Iterator getParameterNames() {
    if (paramMap == null)
      return null;
    else
      return paramMap.keySet().iterator();
  }
  
  public void printParams(String str) {
    System.out.println(str);
    Iterator itr = getParameterNames();
    if (itr == null)
      System.out.println(str + " - Cron has no params");
    else
      while(itr.hasNext()){
        String key = (String) itr.next();
        String val = getParameter(key);
        System.out.println(str + key + "," + val);
      }
  }
  
  public String getParameter(String key){
    if (paramMap == null)
      return null;

    return (String)paramMap.get(key);
  }
 
  // makes sure the next scheduled execution is AFTER the curntTime...
  private void computeNextRunTime( long lCurrTime ){
      int freqValue = localCronBean.getFrequencyValue().intValue();
      
      // Example with a daily frequency, start at day 1 06:00, and now at day 4 10:00. The loop
      // stops at day 5 06:00 and the back-off gives day 4 06:00. If the last run was at or after
      // day 4 06:00, the result is day 5 06:00. Otherwise day 4 06:00 stays, which is in the past,
      // so the job runs at once. The frequency value must be positive or the loop never ends.
      while(scheduleCal.getTime().getTime() < lCurrTime){
          scheduleCal.add(calTimeField, freqValue);
      }
      
      //
      // back off one time since next schedule will have us run past the current time
      scheduleCal.add( calTimeField, (-freqValue));

      // 
      // run right now if have already run..
      if ((localCronBean.getLastExecDate() != null) &&
          (localCronBean.getLastExecDate().getTime() >= scheduleCal.getTime().getTime()))
          scheduleCal.add(calTimeField, freqValue);
  }

  private long computeRunIntervalInMillis(){
      //
      // create a start date timestatmp
      long lstartDate = scheduleCal.getTime().getTime();
      
      //
      // add interval to creaste end date timestamp, convert calendar to millis
      scheduleCal.add(calTimeField, localCronBean.getFrequencyValue().intValue());
      long lnewDate = scheduleCal.getTime().getTime();
      
      //
      //undo the addition
      scheduleCal.add(calTimeField,-(localCronBean.getFrequencyValue().intValue()));
      return lnewDate - lstartDate;
  }

  /**
   * Maps the configured frequency type to a Calendar field.
   */
  private void calendarTimeField(){
      int freqType = localCronBean.getFrequencyType().intValue();
      switch (freqType){
          case MINUTE:
              calTimeField = Calendar.MINUTE;
              break;
          case HOUR:
              calTimeField = Calendar.HOUR;
              break;
          case DAY:
              calTimeField = Calendar.DATE;
              break;
          case WEEK:
              calTimeField = Calendar.WEEK_OF_YEAR;  
              break;
          case MONTH:
              calTimeField = Calendar.MONTH;
              break;
          // An unknown frequency type leaves calTimeField at its previous value.
          default:
              break;
      }

  }

  
	public void setExecutionOutcome(String es) {
	    // The two status keys are replaced by their localized text. Any other string is stored as
	    // given. A key missing from the bundle throws MissingResourceException.
	    if (es.equalsIgnoreCase("CRON_EXEC_STATUS_SUCCESS")) {
	      executionStatus=rb.getString("CRON_EXEC_STATUS_SUCCESS");
	    } else if (es.equalsIgnoreCase("CRON_EXEC_STATUS_FAILED")) {
	      executionStatus=rb.getString("CRON_EXEC_STATUS_FAILED");
	    } else {
	      executionStatus=es;
	    }  
	}
  
	/**
     * Returns the localized last execution status, an empty string if the
     * lookup fails, or null if there is no last status.
     */
    public String getLastExecutionStatus(){
      String lastStatus = localCronBean.getLastExecStatus();
      String localizedStatus;

      if (lastStatus != null) {
        try {
          // A stored status with no bundle entry surfaces as CronServiceException and is reported
          // as an empty string.
          localizedStatus = lookupCronResString(lastStatus);
        }
        catch (Exception e) {
          e.printStackTrace();
          localizedStatus = "";
        }
      }
      else {
        localizedStatus = null;
      }
      
      return localizedStatus;
    }
    
    /**
     * Allows to set the execution detail (if any)
     * of the cron related to last run. 
     * @param executionDetail To be set.
     */
    public void setLastExecutionDetail(String executionDetail) {
      this.executionDetail = executionDetail;
    }

    /**
     * The execution detail of the last cron call.
     * @return The execution detail From the cron last execution.
     */
    public String getLastExecutionDetail() {
      return executionDetail;
    }

    public String getCronSuccessStatusString() {
        return "CRON_EXEC_STATUS_SUCCESS";
    }

    public String getCronFailureStatusString()
    throws CronServiceException
    {
        return "CRON_EXEC_STATUS_FAILED";
    }
    protected static String lookupCronResString(String key)
    throws CronServiceException
    {

    try {

        // The bundle is fetched on every call. A missing key is logged and rethrown as
        // CronServiceException.
        ResourceBundle bundle = SelnoliaI18N.getBundle("com.selnolia.dcm.cron.CronResourceBundle");
        String text = bundle.getString(key);
        return text;
    }
    catch ( MissingResourceException mre) {

        log.error ( "Cannot find resource for " + key);
        throw new CronServiceException();
    }
    }
 
    /*
     * conveniency accessor methods
     */
    public Long getCronKey() {
      if(localCronBean != null) return localCronBean.getCronKey();
      return null;
    }
    
    /*
     * conveniency accessor methods
     */
    public Long getStorefrontKey() {
      if(localCronBean != null) return localCronBean.getStorefrontKey();
      return null;
    }
    
    protected Integer getRequestTimeout() {
      String timeout = getParameter(REQUEST_TIMEOUT);
      if(timeout == null) return null;
      try {
        // A non-numeric timeout returns null, the same as when no timeout parameter is given.
        return new Integer(timeout);
      }
      catch(NumberFormatException nfe) {
        return null;
      }    
    }
}
