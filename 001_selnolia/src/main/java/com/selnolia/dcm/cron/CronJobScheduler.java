/*
 * Runs as a background thread that holds cron jobs in memory, reconciles them with the stored cron
 * configuration and hands due jobs to a RunQueue. Callers add, update, reschedule or remove jobs
 * through synchronized methods that set the reschedule flag and notify the sleeping thread. Each
 * pass of processRun first syncs and runs due jobs, unless it was woken by a reschedule, and then
 * sleeps until the earliest schedule or the refresh interval. The scheduler instance is both the
 * lock for every list access and the monitor the loop waits on, and wait releases it so other
 * callers can get in while the thread sleeps.
 */
package com.selnolia.dcm.cron;

import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.bean.simple.CronConfigBean;
import com.selnolia.bean.simple.CronConfigListBean;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CronJobScheduler extends java.lang.Thread  {
	
    private static final Logger log = LogManager.getLogger(CronJobScheduler.class);

	/**
	 * Raw, unsorted list of CronJob objects; every lookup and due-check is a linear scan.
	 */
	private ArrayList inMemoryList = new ArrayList();
	private volatile boolean goOnFlag = true;
	/**
	 * Set by add, updateCronJob and reschedule so that the next loop pass skips syncing and
	 * running and only recomputes the sleep time.
	 */
	private boolean reschedule = false;
	/**
	 * Set only by start(), so add() launches the thread only after start() has been called at
	 * least once.
	 */
	private boolean initialized = false;
	private RunQueue runQ = null;

	public CronJobScheduler()
	{
		runQ = new RunQueue();
	}
	
	/**
	 * getCronRefreshTime(): reads the polling frequency (in seconds) from the preferences
	 * and returns it in milliseconds, or -1 if it is not a valid number.
	 */
	public long getCronRefreshTime() {
	    // For example a preference of "30" gives 30000 ms, while a missing or non-numeric value
	    // makes parseLong throw and the result stays -1.
	    long refreshTime=-1;

	    String poolerSleepTime=LegacyPreferences.getString("Cron.cronRefreshTime");
	    try {
		refreshTime=Long.parseLong(poolerSleepTime);
		log.debug("Polling frequency is " +refreshTime+" seconds.");
		refreshTime=refreshTime*1000;
	    } catch (Exception e) {
		log.error(e.getMessage());
		refreshTime=-1;
	    }

	    return refreshTime;
	}

	@Override
	public void start()
	{
		initialized = true;
		try
		{
			// The isAlive check prevents a second super.start() while the thread is running; any
			// exception from starting is only printed.
			if (! this.isAlive())
				super.start();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * The job argument is not used; the call only wakes the loop, or starts the thread, so it
	 * recomputes its sleep time.
	 */
	public synchronized void reschedule( CronJob cJob )
	{
		reschedule = true;
		if (! this.isAlive())
			start();
		else
			notify();
	}

	public synchronized void add( CronJob cJob )
	{
		// Expired jobs are dropped silently and never enter the list.
		if (cJob.isExpired()) {
			return;
		}

		inMemoryList.add(cJob);
		
		log.debug("CCC/A1 - "+cJob.getCronConfiguration().getCronKey());
		log.info(cJob.getCronConfiguration().getCronKey()+" added to the scheduler.");
		reschedule = true;
		// Before start() has run, the job is only stored, and the thread is not started here.
		if ((! this.isAlive()) && initialized)
			start();
		else
		if (this.isAlive())
			notify();
	}
		
	public synchronized boolean updateCronJob(CronJob cJob)
	{
		log.info("Scheduler received update request for "+cJob.getCronConfiguration().getCronKey());
		// The schedule is recomputed first so that the expiry check below reflects the updated
		// configuration.
		cJob.reschedule();
		
		if( cJob.isExpired() )
		{
			log.info(cJob.getCronConfiguration().getCronKey()+" removed from the scheduler as update shows it is expired");
			inMemoryList.remove( cJob );
			log.debug("CCC/D1 - "+cJob.getCronConfiguration().getCronKey());
			return false;
		}
		else
		{
			reschedule = true;
			if (! this.isAlive())
				start();
			else
				notify();
			return true;
		}
	}

	public synchronized void removebyCronJob(CronJob cJob)
	{
		inMemoryList.remove(cJob);
		log.debug("CCC/D2 - "+cJob.getCronConfiguration().getCronKey());
	}
	
	public synchronized void enumerateCronsInSchedulerList(String msg)
	{
		Iterator itr = inMemoryList.iterator();
		CronJob memoryJob = null;
		int count=0;
		
		while(itr.hasNext())
		{
			memoryJob = (CronJob)itr.next();
			count++;
			log.debug(msg+":List["+count+"] = "+memoryJob.getCronConfiguration().getCronKey()+","+memoryJob.getCronConfiguration().getCronName()+","+memoryJob.getCronConfiguration().getCronStatus());
		}
		
		if (count==0)
			log.debug(msg+": No jobs in list");
	}
	
	public synchronized void removebyCronConfigKey(Long cronKey)
	{
		Iterator itr = inMemoryList.iterator();
		CronJob memoryJob = null;
		
		while(itr.hasNext()) 
		{
			memoryJob = (CronJob)itr.next();
			// Only the first job with a matching key is removed.
			if (memoryJob.getCronConfiguration().getCronKey().compareTo(cronKey) == 0)
			{
				itr.remove();
				return; // hard exit
			}
		}
	}

	/**
	 * findCronJobByCronKey(): return CronJob from inMeroryList with key = cKey 
	 */
	public synchronized CronJob findCronJobByCronKey( Long cKey )
	{
		CronJob cJob;
		Iterator itr = inMemoryList.iterator();
		
		while(itr.hasNext()) {
			cJob = (CronJob)itr.next();
			
			if (cJob.getCronConfiguration().getCronKey().equals(cKey)) 	
			{
					return cJob;
			}
		}
		return null;
	}

	private synchronized void synchCronJobs()
	{
		log.debug("Synchronizing cron jobs");
		CronConfigBean cronCfg = null;
		ArrayList clazNameModConfigList = new ArrayList();
		CronJob cJob = null;
		int cronConfigStatus = 0;
		
		try
		{
			
			CronConfigListBean list = CronManager.restoreCronList(true, true, 125, -1);
			Iterator itr = list.getIterator();

			while (itr.hasNext()) {
				cronCfg = (CronConfigBean)itr.next();
				
				// This re-enters the scheduler's monitor, which is allowed because Java locks are
				// reentrant.
				cJob = findCronJobByCronKey(cronCfg.getCronKey());
				
				if(cJob == null )
				{
					/*found an addition of a cron in cron_configs table which is not scheduled previously.
					Will just add it in scheduler list
					*/
					log.debug(cronCfg.getCronName()+" is going to be added in scheduler's list");
					CronManager.addNewCronJob(cronCfg);
				}
				else
				{
					log.debug(cronCfg.getCronName()+" is in scheduler's list. Going to check status");
					
					// The status check can change the job itself, for example by computing its
					// next schedule (106) or rescheduling it (104).
					cronConfigStatus = checkCronConfigStatus(cJob);

					switch (cronConfigStatus)
					{
						case 2 :
						case 101:
						case 102: 
		   				case 105:
		   					 log.debug("Removing "+cronCfg.getCronName()+" from scheduler list");
		   					 // Removing from inMemoryList directly does not disturb this loop,
		   					 // which iterates the restored configuration list.
		   					 removebyCronJob(cJob);
		   					 break;

		   				case 103:
		   					 log.debug("Class name modified for "+cronCfg.getCronName());
		   					 clazNameModConfigList.add(cJob.getCronConfiguration());
		   					 removebyCronJob(cJob);
		                     break;

		                 default:
		                    break;
		   			}//end switch (cronConfigStatus)
				}//end else if(cJob == null )
			}//end while (itr.hasNext()) 
		} catch (CronServiceException e) {
			log.error(e.getMessage());
		    e.printStackTrace();
		} finally {
			// Done in finally so jobs already removed because their class name changed are
			// re-created even if restoring the list threw partway.
			if(clazNameModConfigList.size() > 0) {
				CronManager.reInstantiateCronJob(clazNameModConfigList.iterator());
			}
		}
	}//end synchCronJobs()
	
	private synchronized void processJobs()
	{
		log.debug("Process scheduler wokeup at: "+new Date().toString());
		long currTime = System.currentTimeMillis();
		
		Iterator itr = inMemoryList.iterator();
		CronJob cJob = null;
		ArrayList clazNameModConfigList = new ArrayList();
		
		while(itr.hasNext()) {
			cJob = (CronJob)itr.next();
			
			// A job is due when the current time has reached its scheduled time in milliseconds.
			if(currTime >= cJob.getSchedule().getTime().getTime()) 	
			{
		   		int retStatus = runOneCron(cJob);
		   		switch (retStatus)
				{
					case 2 :
		   			case 101: 
		   			case 102: 
		   			case 105:
		   				log.debug("CCC/D5 - "+cJob.getCronConfiguration().getCronKey());
		   				// Removal goes through the iterator because a direct list removal during
		   				// this walk would throw ConcurrentModificationException.
		   				itr.remove();
		   				break;

		   			case 103:
		   				log.debug("CCC/D6 - "+cJob.getCronConfiguration().getCronKey());
		   				itr.remove();
		   				clazNameModConfigList.add(cJob.getCronConfiguration());
		   				break;
		                
		               default:
		                    break;
							
		   		}//end switch (retStatus)
		   	
			}//endif
		}// end while(itr.hasNext())
	
		// Class-name changes are collected and re-created only after the walk over inMemoryList
		// has finished.
		if (clazNameModConfigList.size() > 0) {
			CronManager.reInstantiateCronJob(clazNameModConfigList.iterator());
		}
	}//end processJobs()

	public synchronized long nextWakeupTime()
	{
		// -1 tells processRun there is nothing scheduled, so without a positive refresh time it
		// waits until notified.
		if(inMemoryList.size() == 0)
			return -1;

		CronJob cJob;
		Calendar tmpCal;
		
		Iterator itr = inMemoryList.iterator();
		cJob = (CronJob)itr.next();
	
		tmpCal = cJob.getSchedule();
		Calendar nextEarliestSch = tmpCal;
		log.debug("CCC/Wake1 - "+cJob.getCronConfiguration().getCronKey()+","+tmpCal.getTime().toString());
		while(itr.hasNext())
		{
			cJob = (CronJob)itr.next();
			tmpCal = cJob.getSchedule();
			log.debug("CCC/Wake2 - "+cJob.getCronConfiguration().getCronKey()+","+tmpCal.getTime().toString());
			if (nextEarliestSch.after(tmpCal))
				nextEarliestSch = tmpCal;
		}
		
		log.debug("Next wakeup time: "+nextEarliestSch.getTime().toString());
		long sleepTime = nextEarliestSch.getTime().getTime() - System.currentTimeMillis();
		// A schedule already 5 seconds in the past gives -5000, which is clamped to 0.
		return sleepTime<0?0:sleepTime;
	}

	@Override
	public void run()
	{
		processRun();
	}

	private synchronized void processRun()
	{
		long sleeptime;
		long cronRefreshTime=-1;
		//Wait for 20 seconds before doing anything
		try
		{
			// The initial delay can end early if another method calls notify.
			wait(20000);

			while(goOnFlag)
			{
				log.debug("ProcessRun Loop Start");
				cronRefreshTime=getCronRefreshTime();
				if(!reschedule)
				{
					// Only synchCronJobs depends on a positive refresh time; processJobs runs on
					// every pass that was not triggered by a reschedule.
					if (cronRefreshTime>0)
						synchCronJobs();
						processJobs();
				}
				reschedule = false;
				sleeptime = nextWakeupTime();
				// With a refresh time of 60000: sleep 0 becomes 60000, sleep 300000 becomes 60000,
				// and sleep 10000 stays 10000. With refresh -1, the computed value is used
				// unchanged.
				if (	
					(cronRefreshTime>0)&&
					((sleeptime<=0)||(sleeptime>cronRefreshTime))
				)
					sleeptime=cronRefreshTime;

				// A sleep of exactly 0 (a job overdue and no refresh time) skips waiting and
				// starts the next pass at once.
				if (sleeptime==-1)
				{
					wait();
				}
				else if (sleeptime > 0)
				{
					wait(sleeptime);
				}
				log.debug("ProcessRun Loop End");
			}
		}
		catch(InterruptedException e)
		{
			e.printStackTrace();
		}
	}
	
	public synchronized void terminate()
	{
		// Clearing the flag and notifying ends the loop after its current pass, since the loop
		// wakes and then rechecks goOnFlag.
		goOnFlag = false;
		notify();
	}
	
	public void runbyCronConfigKey( Long cronKey ) throws CronServiceException
	{
		try
		{
			CronJob memoryJob = findCronJobByCronKey(cronKey); 

			if (memoryJob != null)
			{
					int ret = runOneCron( memoryJob );			
					// Codes 2 and 107 both mean the job was put on the run queue, because
					// runCronNoMods queues it before its expiry check.
					if(ret != 2 && ret != 107)
						log.info("The "+cronKey+" Cron was not put on queue due to "+ret);
					else
					log.info("The "+cronKey+" Cron has just been put on Queue");
				return;
			}
			else
				log.info("Unable to find Cron Job to run immediately, so will try to add - "+cronKey);
				
			//Add it
			CronManager.InstantiateOneCronJob(cronKey);

			//Check again in case addition was done
			memoryJob = findCronJobByCronKey(cronKey);
			// The job is only registered here, not run; it will be run when the loop later finds
			// it due.
			if (memoryJob != null)
			{
					return;
			}
			else
			{
				log.info("Unable to add Cron Job to run immediately - "+cronKey);
				return;
			}

		} catch(ObjMgrException e1)
		{
			throw new CronServiceException( e1 );
		} catch(DataServicesException e2)
		{
			throw new CronServiceException( e2 );
		}
	}
	
	private synchronized int runOneCron( CronJob cJob )
	{
		// 100 means ready to run; any other code is returned to the caller unchanged so it can
		// decide on removal.
		int retStatus = checkCronConfigStatus(cJob);
		int cronConfigStatus = retStatus;
		
		// 100: ready to run
		if(cronConfigStatus == 100)
			return runCronNoMods(cJob);
		
		return retStatus;
	}//end runOneCron()

	private synchronized int checkCronConfigStatus(CronJob cJob)
	{
		if (!CronManagerHelper.isCronAllowed(cJob.getCronConfiguration()))
		{
			return 105; // cron not allowed
		}
		if (! cJob.isOKtoRun() )
		{
		   // The job stays in the list and is retried at its newly computed schedule.
		   cJob.computeNextSchedule();
		   return 106; // schedule modify & alarm
		}
		log.info("Job ready to run: "+cJob.getCronConfiguration().getCronKey()+","+cJob.getCronConfiguration().getCronName());
		// Returns 100 when nothing changed, 101 to 103 for the specific changes below, and 104
		// when only the schedule changed.
		int configChanges = CronManager.checkForCronConfigChanges(cJob);

		switch(configChanges)
		{
			case 100:
				return 100;
				
			case 101:
				return 101;
			
			case 102:
				return 102;
			
			case 103: // Modified Class name
				return 103;
					
			case 104: // schedule modified
				// After rescheduling, control falls through to return 108, so the job is not run
				// on this pass.
				cJob.reschedule();
				break;

			default:
				break;
			}//end switch
			
			log.info("Unknown change to Cron - "+cJob.getCronConfiguration().getCronKey());
			return 				108;
	}//end checkCronConfigStatus()
	
	private int runCronNoMods( CronJob cJob )
	{
		int retStatus = -1;
		
		//if this cron is here, it is OK to schedule it
		cJob.computeNextSchedule();
		// The next schedule is computed before queuing, so the job's slot moves forward even on
		// its final run.
		runQ.put( cJob );
					
		// An expired job has still been queued for this last run; returning 2 makes the caller
		// drop it from the list.
		if (cJob.isExpired())
		{
			log.info("Cron Job "+cJob.getCronConfiguration().getCronKey()+" Expired");
			return 2;
	    }
	    
	    return 107; // put on run queue
	}
}
