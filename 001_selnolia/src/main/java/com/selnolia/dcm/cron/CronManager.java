/*
 * Keeps cron job configurations in the data store in step with one shared in-memory scheduler.
 * init loads every configuration without storefront filter or access checks, builds a job for each
 * allowed, active one by reflection on its implementation class, and then starts the scheduler.
 * Create, update and delete first write the bean and then adjust the scheduler: they add a job,
 * replace it when the implementation class changes, remove it when the status is 0, or swap in the
 * new configuration. Jobs report back through runCompleted, which writes history, stores status
 * for type 1 jobs and sets expired jobs to status 2. The static scheduler is shared by every
 * caller, and most methods that change it are synchronized on the class.
 */
package com.selnolia.dcm.cron;

import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.InvalidBizobjException;
import com.selnolia.api.dataservices.NoDataFoundException;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.bean.simple.CronConfigBean;
import com.selnolia.bean.simple.CronConfigListBean;
import com.selnolia.bean.simple.CronStatusHistoryBean;
import com.selnolia.bean.simple.CronStatusHistoryListBean;
import com.selnolia.dcm.util.StorefrontConstants;

import java.sql.Timestamp;
import java.util.Date;
import java.util.Iterator;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CronManager
{
    /**
     * Preference key read by getCronMessageURL.
     */
    public static final String CRON_MSG_URL = "Cron.cronMsgURL";
    /**
     * A preference equal to this value is returned as an empty string.
     */
    public static final String DEFAULT_CRON_MSG_URL = "http";
    private static final Logger log = LogManager.getLogger(CronManager.class);
    /**
     * Stays null until init runs, so init must come before any method that reaches the scheduler.
     */
    private static CronJobScheduler scheduler = null;

    /**
     * Builds a fresh context for each call: disableAccess turns off access checks, ignoreSF sets
     * the storefront filter to none, and maxLimit and numPerPage limit the result. The restore
     * passes no query clause, and both library exception types are wrapped in
     * CronServiceException.
     */
    public static CronConfigListBean restoreCronList(boolean ignoreSF, boolean disableAccess, int maxLimit, int numPerPage) throws CronServiceException {
        try {
            CronConfigListBean list = (CronConfigListBean)OMWrapper.getObject(CronConfigListBean.class);
            DataContext context = new DataContext();
            if (disableAccess) {
                context.disableAccessCheck();
            }
            
            context.setMaxResults(maxLimit);
            context.setNumPerPage(numPerPage);
            
            if (ignoreSF) {
                context.putProperty("StorefrontFilter", StorefrontConstants.STOREFRONT_FILTER_NONE);
            }
            
            list.restore(context, null);
            return list;
        } catch (com.selnolia.api.objmgr.ObjMgrException ome) {
            throw new com.selnolia.dcm.cron.CronServiceException(ome);
        } catch (com.selnolia.api.dataservices.DataServicesException dse) {
            throw new CronServiceException(dse);
        }
    }

    /**
     * Loads the history rows whose CronKey equals cronKey, sorted on LastExecDate, with howMany
     * rows per page and a max-results setting of -1.
     */
    public static CronStatusHistoryListBean getCronStatusHistoryList(Long cronKey, int howMany) throws CronServiceException {
        try {
            CronStatusHistoryListBean list = (CronStatusHistoryListBean)OMWrapper.getObject(CronStatusHistoryListBean.class);
            list.addSort("LastExecDate", false);
            
            IDsQuery dq = QueryHelper.newWhereClause("CronKey", DsQueryOperators.EQUALS, cronKey);
            
            DataContext context = new DataContext();
            context.setNumPerPage(howMany);
            context.setMaxResults(-1);
            
            list.restore(context, dq);
            return list;
        } catch (ObjMgrException ome) {
            throw new com.selnolia.dcm.cron.CronServiceException(ome);
        } catch (DataServicesException dse) {
            throw new CronServiceException(dse);
        }
    }

    /**
     * Sets the key on an empty bean so that restore loads that row. Exceptions are not wrapped, so
     * callers can map them themselves; checkForCronConfigChanges, for example, turns
     * NoDataFoundException into code 101.
     */
    private static CronConfigBean restoreCronConfigBean(Long ckey, boolean ignoreSF, boolean disableAccess, int maxLimit) throws com.selnolia.api.dataservices.InvalidBizobjException, com.selnolia.api.dataservices.DataServicesException, ObjMgrException {
        CronConfigBean configBean = (CronConfigBean)OMWrapper.getObject(CronConfigBean.class);

        configBean.setCronKey(ckey);
        DataContext context = new DataContext();

        if (ignoreSF) {
            context.putProperty("StorefrontFilter", StorefrontConstants.STOREFRONT_FILTER_NONE);
        }
        
        if (disableAccess) {
            context.disableAccessCheck();
        }
        
        context.setMaxResults(maxLimit);
        configBean.restore(context, null);
        return configBean;
    }

    /**
     * The scheduler has to exist before the configurations are restored, because
     * InstantiateCronJobs looks up jobs in it and adds them. It is started only after every job is
     * added. Up to 125 configurations are loaded with -1 per page. A failure is logged and not
     * rethrown, so the scheduler is then left unstarted.
     */
    public static void init() {
        try {
            scheduler = new CronJobScheduler();
            scheduler.setDaemon(true);
            CronConfigListBean list =  restoreCronList(true,true, 125, -1);
            InstantiateCronJobs(list.getCronConfigVector().iterator());
            scheduler.start();
        } catch (CronServiceException cse) {
            cse.printStackTrace();
            log.error(cse.getMessage());
        }
    }

    /**
     * Unlike init, this keeps the storefront filter and access checks and caps the list at 125.
     * The stored last-run values are then overlaid with those held in memory.
     */
    public static CronConfigListBean getCronConfigList(int howManyPerPage) throws CronServiceException {
        CronConfigListBean list = restoreCronList(false, false, 125, howManyPerPage);
        updateWithLocalStatus(list);
        return list;
    }

    public static CronConfigListBean getCronConfigList() throws CronServiceException {
        return getCronConfigList(-1);
    }

    /**
     * The stored bean is deleted only when it is found, but it is removed from the scheduler
     * either way.
     */
    public static synchronized void deleteCronConfigByKey(Long cronKey) throws CronServiceException {
        try {
            CronConfigBean b = getCronConfigByKey(cronKey);
            if (b != null) {
                b.delete();
                b.persist();
            }
            
            scheduler.removebyCronConfigKey(cronKey);
        } catch (DataServicesException ds) {
            throw new CronServiceException(ds);
        }
    }

    /**
     * Writes the bean first and then updates memory. An unscheduled config goes through
     * InstantiateOneCronJob, which still skips configs that are not allowed or not status 1. A
     * scheduled one goes to changeInMemoryJob.
     */
    public static synchronized void updateCronConfig(CronConfigBean config) throws CronServiceException {
        try {
            config.persist(false);
            CronJob inMemoryJob = scheduler.findCronJobByCronKey(config.getCronKey());
            
            if (inMemoryJob == null) {
                InstantiateOneCronJob(config);
            } else {
                changeInMemoryJob(config, inMemoryJob);
            }
        } catch (DataServicesException ds) {
            throw new CronServiceException(ds);
        }
    }

    /**
     * If the implementation class differs, the old job is dropped and a new instance is built from
     * config. If the class is the same, status 0 removes the job and any other status, for example
     * 1, swaps the configuration into the running job.
     */
    private static void changeInMemoryJob(CronConfigBean config, CronJob inMemoryJob) throws CronServiceException{
        if ((config.getImplClass().compareTo(inMemoryJob.getCronConfiguration().getImplClass()) != 0)) {
            scheduler.removebyCronJob(inMemoryJob);
            InstantiateOneCronJob(config);
        } else {
            int newStatus = config.getCronStatus().intValue();
            if (newStatus == 0) {
                scheduler.removebyCronConfigKey(config.getCronKey());
            } else {
                processActivateCronJob(config, inMemoryJob);
            }
        }
    }
    
    /**
     * Last-run values are copied from the old bean while holding its lock, because runCompleted
     * also synchronizes on that bean while it writes. If the scheduler refuses the update, the
     * stored status becomes 2.
     */
    private static synchronized void processActivateCronJob(CronConfigBean config, CronJob cronJob) throws CronServiceException {
        try {
            CronConfigBean oldConfig = cronJob.getCronConfiguration();
            synchronized (oldConfig) {
                config.setLastExecDate(oldConfig.getLastExecDate());
                config.setLastExecStatus(oldConfig.getLastExecStatus());
            }
            cronJob.setCronConfiguration(config);
            boolean rst = scheduler.updateCronJob(cronJob);
            
            if (!rst) {
                config.setCronStatus(new Long(2L));
                config.persist(false);
            }
        } catch (DataServicesException ds) {
            throw new CronServiceException(ds);
        }
    }

    /**
     * Writes first so the bean is stored even when InstantiateOneCronJob then declines to schedule
     * it.
     */
    public static void createCronConfig(CronConfigBean config) throws CronServiceException {
        try {
            config.persist(false);
            InstantiateOneCronJob(config);
        } catch (DataServicesException ds) {
            throw new CronServiceException(ds);
        }
    }

    /**
     * Overlays each bean in the list with the state of its in-memory job.
     */
    private static void updateWithLocalStatus(CronConfigListBean cronConfigList)
    {
        Iterator it = cronConfigList.getIterator();
        while (it.hasNext()) {
            com.selnolia.bean.simple.CronConfigBean ccb = (com.selnolia.bean.simple.CronConfigBean)it.next();
            updateWithLocalStatus(ccb);
        }
    }

    /**
     * Copies the values only for a job that is in the scheduler and has cron type 0. For type 1,
     * runCompleted already writes the last-run status to the store. A null type maps to -1 and
     * falls through to the log line.
     */
    private static void updateWithLocalStatus(CronConfigBean cronConfigBean) {
        CronJob inMemoryJob = scheduler.findCronJobByCronKey(cronConfigBean.getCronKey());
        Long ctLong = cronConfigBean.getCronType();
        int cronType = ctLong == null ? -1 : ctLong.intValue();
        if (inMemoryJob != null && cronType == 0) {
            try {
                Date leDate = inMemoryJob.getCronConfiguration().getLastExecDate();
                if (leDate != null) {
                    cronConfigBean.setLastExecDate(new Timestamp(leDate.getTime()));
                }

                cronConfigBean.setLastExecStatus(inMemoryJob.getCronConfiguration().getLastExecStatus());
            } catch (ICCException iccx) {
                log.error(iccx.getMessage());
            }
        } else {
            log.info("Did not find this Cron job " + cronConfigBean.getCronKey() + " in this scheduler's in memory list");
        }
    }

    /**
     * Copies the run fields of config into a new history bean and writes it, so each call adds one
     * history row.
     */
    public static void addCronHistoryLine(CronConfigBean config) throws ObjMgrException, DataServicesException {
        CronStatusHistoryBean histBean = (CronStatusHistoryBean)OMWrapper.getObjectByName(com.selnolia.bean.simple.CronStatusHistoryBean.class.getName());
        histBean.setCronKey(config.getCronKey());
        histBean.setCronName(config.getCronName());
        histBean.setCronType(config.getCronType());
        histBean.setLastExecDate(config.getLastExecDate());
        histBean.setLastExecEndTime(config.getLastExecEndTime());
        histBean.setLastExecStatus(config.getLastExecStatus());
        histBean.setLastExecDetail(config.getLastExecDetail());
        histBean.setUpdatedBy(config.getUpdatedBy());
        histBean.setCreatedBy(config.getCreatedBy());
        histBean.persist();
    }

    /**
     * Type 1 jobs store their status before the history row is written. An expired job's bean is
     * reloaded without filters and then given status 2. The restore must come before
     * setCronStatus, or the reload would overwrite the 2. Errors are only logged, so the stopRun
     * and retry checks below always run.
     */
    public static void runCompleted(CronJob cronJob) {
        try {
            CronConfigBean inMemoryJob = cronJob.getCronConfiguration();
            
            if (inMemoryJob.getCronType().intValue() == 1) {
                persistExecStatus(inMemoryJob);
            }
            
            addCronHistoryLine(inMemoryJob);
    
            if (cronJob.isExpired()) {
                synchronized (inMemoryJob) {
                    DataContext context = new DataContext();
                    context.disableAccessCheck();
                    context.setMaxResults(-1);
                    context.putProperty("StorefrontFilter", StorefrontConstants.STOREFRONT_FILTER_NONE);
                    inMemoryJob.restore(context, null);
                    inMemoryJob.setCronStatus(new Long(2L));
                    inMemoryJob.persist(false);
                }
            }
        } catch (InvalidBizobjException ibe) {
            ibe.printStackTrace();
            log.error(ibe.getMessage());
        } catch (ICCException ie) {
            ie.printStackTrace();
            log.error(ie.getMessage());
        }
        
        // The two checks are independent, so a job can be both removed and rescheduled.
        if (cronJob.stopRun()) {
            scheduler.removebyCronJob(cronJob);
        }
        
        if (cronJob.retry()) {
            scheduler.reschedule(cronJob);
        }
    }

    private static void persistExecStatus(CronConfigBean config) {
        persistGivenStatus(config.getCronKey(), config.getCronType().intValue(), config.getLastExecStatus(), config.getLastExecDate(), config.getUpdatedBy(), config.getCreatedBy());
    }

    /**
     * Does nothing unless cronType is 1. It loads a fresh unrestricted copy of the row so only the
     * run fields and user keys change, and it logs or prints any error without rethrowing.
     */
    public static void persistGivenStatus(Long ckey, int cronType, String status, Timestamp ts, Long uk, Long ck) {
        if (cronType == 1) {
            try {
                CronConfigBean configBean = restoreCronConfigBean(ckey, true, true, -1);
                configBean.setLastExecDate(ts);
                configBean.setLastExecStatus(status);
                configBean.setUpdatedBy(uk);
                configBean.setCreatedBy(ck);
                configBean.persist(false);
            } catch (InvalidBizobjException ie) {
                ie.printStackTrace();
            } catch (ICCException e) {
                log.error(e.toString());
            }
        }
    }

    /**
     * Each element is expected to be a CronConfigBean.
     */
    private static void InstantiateCronJobs(java.util.Iterator itr) {
        while (itr.hasNext()) {
            com.selnolia.bean.simple.CronConfigBean cronCfg = (com.selnolia.bean.simple.CronConfigBean)itr.next();
            InstantiateOneCronJob(cronCfg);
        }
    }

    /**
     * Loads with storefront filter and access checks on and max results 125, then follows the same
     * path as a bean.
     */
    public static void InstantiateOneCronJob(Long cronKey) throws ObjMgrException, DataServicesException {
        CronConfigBean config = restoreCronConfigBean(cronKey, false, false,125);
        InstantiateOneCronJob(config);
    }

    /**
     * Returns early for a key that is already scheduled, so repeated create, update or init calls
     * never add a second job for it.
     */
    public static void InstantiateOneCronJob(CronConfigBean cronCfg) {
        if (scheduler.findCronJobByCronKey(cronCfg.getCronKey()) != null){
        	return;
        }
        addNewCronJob (cronCfg);
    }

    /**
     * A config reaches the scheduler only if it is allowed, has status 1, its class loads and its
     * init returns true, and it has not expired. A failed init records a status text. An expired
     * job is stored with status 2 instead of being added. Any exception, including a failed write,
     * is logged and recorded as "Failed to create a Cron Job", but persistExecStatus stores it
     * only for type 1 jobs.
     */
    public static void addNewCronJob(CronConfigBean cronCfg) {
        Class clazz = null;
        System.currentTimeMillis();
        Exception excptn = null;
        if(!CronManagerHelper.isCronAllowed(cronCfg)){
        	return;
        }
        if(cronCfg.getCronStatus().intValue() != 1){
	        	log.debug("Cron is not active. Not loaded in scheduler list.");
	        	return;
	        } 

        try {
            clazz = java.lang.Class.forName(cronCfg.getImplClass());
            CronJob cronJob = (CronJob)clazz.newInstance();
            cronJob.setCronConfiguration(cronCfg);
            
            boolean rst = cronJob.init();
            if (!rst) {
                log.error("\"" + cronCfg.getCronName() + "\" failed to initialize.");
                cronCfg.setLastExecStatus("Failed to initialize a cron job");
                persistExecStatus(cronCfg);
                return;
            } else {
                if (cronJob.isExpired()) {
                     log.debug("Cron is expired thus not loaded in scheduler list");
            		cronCfg.setCronStatus(new Long(2L));
                    cronCfg.persist(false);
                } else {
                    scheduler.add(cronJob);
                }
            }
        }
        catch (ClassNotFoundException ex) {
            excptn = ex;
        } catch (InstantiationException ex) {
            excptn = ex;
        } catch (Exception ex) {
            excptn = ex;
        }
        if (excptn != null) {
            log.error("Error [" + excptn.toString() + "] Instantiating CronJob:" + cronCfg.getCronName());
            excptn.printStackTrace();
            try {
                cronCfg.setLastExecStatus("Failed to create a Cron Job");
            } catch (ICCException e) {
                log.error(e.toString());
            }
            persistExecStatus(cronCfg);
        }
    }

    /**
     * Class-level lock around InstantiateCronJobs so two reloads cannot run at the same time.
     */
    public synchronized static void reInstantiateCronJob(java.util.Iterator itr) {
        InstantiateCronJobs(itr);
    }

    /**
     * Return codes: 100 when loading fails or nothing changed, 101 when the row is gone, 102 when
     * the status differs, 103 when the implementation class differs, and 104 when frequency type
     * or value, or start or end date, differs. The status is checked first, so a row with both a
     * new status and a new class returns 102. Only 103 and 104 swap the stored bean into the job.
     * The dates go through Objects.equals, so two null dates count as equal.
     */
    public static int checkForCronConfigChanges(CronJob cronJob) {
        CronConfigBean localConfig = cronJob.getCronConfiguration();
        CronConfigBean dbconfig = null;

        try {
            dbconfig = restoreCronConfigBean(localConfig.getCronKey(), true, true, -1);
        } catch (InvalidBizobjException ex) {
            log.error(ex.toString());
            return 100;
        } catch  (NoDataFoundException ex) {
			return 101;
        } catch (ICCException ex) {
            log.error(ex.toString());
            return 100;
        } catch (Throwable t) {
            t.printStackTrace();
            return 100;
        }
        
        if (!localConfig.getCronStatus().equals(dbconfig.getCronStatus())) {
            return 102;
        } else if (!localConfig.getImplClass().equals(dbconfig.getImplClass())) {
            cronJob.setCronConfiguration(dbconfig);
            return 103;
        } else if (!(localConfig.getFrequencyType().equals(dbconfig.getFrequencyType()) && localConfig.getFrequencyValue().equals(dbconfig.getFrequencyValue()) && Objects.equals(localConfig.getStartDate(), dbconfig.getStartDate()) && Objects.equals(localConfig.getEndDate(), dbconfig.getEndDate()))) {
            cronJob.setCronConfiguration(dbconfig);
            return 104;
        }

        return 100;
    }

    public static synchronized void runCronConfigByKey_Old(Long cronKey) throws CronServiceException {
        scheduler.runbyCronConfigKey(cronKey);
    }

    /**
     * Builds a separate instance outside the scheduler and runs it on the calling thread, so the
     * scheduled copy, if any, is left untouched. An expired config is stored with status 2 instead
     * of being run.
     */
    public static synchronized void runCronConfigByKey(Long cronKey) throws CronServiceException {
        try {
            CronConfigBean cronCfg = restoreCronConfigBean(cronKey, false, false, 1);
            Class clazz = java.lang.Class.forName(cronCfg.getImplClass());
            CronJob cronJob = (CronJob)clazz.newInstance();
            cronJob.setCronConfiguration(cronCfg);
            cronJob.init();
            
            if (cronJob.isExpired()) {
                cronCfg.setCronStatus(new Long(2L));
                cronCfg.persist(false);
            } else {
                cronJob.run();
            }
        } catch (InvalidBizobjException ibe) {
          throw new CronServiceException(ibe);
        } catch (ClassNotFoundException cnf) {
            throw new CronServiceException(cnf);
        } catch (InstantiationException ie) {
            throw new CronServiceException(ie);
        } catch (DataServicesException dse) {
            throw new CronServiceException(dse);
        } catch (ObjMgrException ome) {
            throw new CronServiceException(ome) ;
        } catch (IllegalAccessException e) {
            throw new CronServiceException(e);
        } 
    }

    /**
     * Reads the preference at every call. Example: a stored value equal to the default constant
     * returns "".
     */
    public static String getCronMessageURL() {
        String url = LegacyPreferences.getProperty(CRON_MSG_URL);
        if (url.equals(DEFAULT_CRON_MSG_URL)) {
            url = "";
        }

        return url;
    }

    /**
     * Both created-by and updated-by get lUpdatedBy. Scheduling then follows the same rules as
     * createCronConfig(CronConfigBean).
     */
    public static void createCronConfig(String sKey, Long lUpdatedBy, Long lActive, Long lCronType, String sUsername, String sPassword, Long lFreqValue, Long lFreqType, Timestamp startDate, Timestamp endDate, String sImplClassName, String sParamLine) throws CronServiceException {
        try {
            CronConfigBean config = (CronConfigBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.CronConfigBean");
            config.setCronName(sKey);
            config.setCronStatus(lActive);
            config.setCronType(lCronType);
            config.setUserName(sUsername);
            config.setPassword(sPassword);
            config.setFrequencyValue(lFreqValue);
            config.setFrequencyType(lFreqType);
            config.setStartDate(startDate);
            config.setEndDate(endDate);
            config.setImplClass(sImplClassName);
            config.setParamLine(sParamLine);
            config.setCreatedBy(lUpdatedBy);
            config.setUpdatedBy(lUpdatedBy);
            createCronConfig(config);
        } catch (ObjMgrException oe) {
            throw new CronServiceException(oe);
        } catch (DataServicesException dse) {
            throw new CronServiceException(dse);
        }
    }

    /**
     * Uses storefront filter and access checks with no result limit, then overlays the in-memory
     * last-run values.
     */
    public static CronConfigBean getCronConfigByKey(Long sKey) throws CronServiceException {
        try {
            CronConfigBean ccb = restoreCronConfigBean(sKey, false, false, -1);
            updateWithLocalStatus(ccb);
            
            return ccb;
        } catch (ObjMgrException oe) {
            throw new CronServiceException(oe);
        } catch (DataServicesException dse) {
            throw new CronServiceException(dse);
        }
    }

    /**
     * Loads with no filter, no access check and no limit, and does not overlay the in-memory
     * state.
     */
    public static CronConfigBean restoreCron(Long cronKey) throws ObjMgrException, DataServicesException {
        return restoreCronConfigBean(cronKey, true,true, -1);
    }
}
