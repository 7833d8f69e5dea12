/*
 * Runs a model translation job, usually as a Runnable on its own thread. It takes either the
 * single model of the item in modelID or every model under the group tree rooted at modelGrpId,
 * and hands them to a Translator that writes under the model repository for the session locale.
 * run() resets the flags, marks the job running and calls work(), which timestamps and translates.
 * Its finally block marks the job done and persists. persistState copies the model count, a status
 * code and the times to a BizCompileAllJobBean, which is loaded once from jobId and cached.
 * Getters and setters are synchronized so that another caller can poll the flags and status text
 * while the job runs.
 */
package com.selnolia.reference.apps.visualModeler;

import com.selnolia.api.apps.visualModeler.IBizItem;
import com.selnolia.api.apps.visualModeler.IBizModel;
import com.selnolia.api.apps.visualModeler.IGetLocationRules;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.apps.visualModeler.bean.BizCompileAllJobBean;
import com.selnolia.apps.visualModeler.bean.BizModelGroup;
import com.selnolia.apps.visualModeler.translate.Translator;
import com.selnolia.apps.visualModeler.util.FilePathConstructor;
import com.selnolia.dcm.core.SelnoliaAppEnv;

import java.io.IOException;
import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TranslateAllBean implements Runnable, Serializable
{
	  private static final Logger log = LogManager.getLogger(TranslateAllBean.class);
	
    /**
     * reset() sets started to true, so the persisted status code is at least 1 once an instance
     * exists.
     */
    private boolean started;
    private boolean running;
    private boolean done;
    private StringBuffer statusString;
    private int numTranslated = 0;
    private int numModels = 0;
    /**
     * The group walked when no modelID is set; it defaults to 1 until a setter replaces it.
     */
    private Long modelGrpId = new Long("1");
    private Long jobId = null;
    private BizCompileAllJobBean bcajb = null;
    private Timestamp startTime = null;
    private Timestamp endTime = null;
    private Long modelID = null;

    public TranslateAllBean()
    {
        reset();
    }

    public void reset()
    {
        // started is true right after construction, even before run().
        started = true;
        running = false;
        done = false;
        statusString = new StringBuffer();
    }

    public synchronized BizCompileAllJobBean getBizCompileAllJobBean()
    {
      // Once loaded, the bean is kept, so a later setJobId does not reload it.
      if(bcajb != null)
      {
        //already loaded, return the cached one
        return(bcajb);
      }

      //load the job for the current jobId
      if((getJobId() != null) && (getJobId() > 0l))
      {
        try
          {
            bcajb = new BizCompileAllJobBean(getJobId());
          }
        catch (ICCException ICCex)
          {
            ICCex.printStackTrace();
            // A failed load is not cached, so the next call tries again.
            return(null);
          }
      }
      else
      {
        return(null);
      }
      return (bcajb);
    }

    public synchronized boolean getStarted()
    {
        return started;
    }

    public synchronized boolean getRunning()
    {
        return running;
    }

    public synchronized boolean getDone()
    {
        return done;
    }

    public synchronized boolean getCompleted()
    {
        return getDone();
    }

    public synchronized Long getSelectedModelGroupId()
    {
        return modelGrpId;
    }

    public synchronized String getStatusString()
    {
        return statusString.toString();
    }

    public synchronized void clearStatusString()
    {
        statusString = new StringBuffer();
    }

    public synchronized int getNumModels()
    {
        return numModels;
    }

    public synchronized void setSelectedModelGroupId(String mId)
    {
        // The string is trimmed first, so " 5 " gives 5. A non-numeric value throws
        // NumberFormatException.
        modelGrpId = new Long(mId.trim());
    }

    public synchronized void setSelectedModelGroupId(Long mId)
    {
        modelGrpId = mId;
    }

    public synchronized Long getJobId()
    {
      return (jobId);
    }

    public synchronized void setJobId(Long jid)
    {
      jobId = jid;
    }

    public synchronized void setJobId(String jid)
    {
      jobId = new Long(jid.trim());
    }

    public synchronized void setRunning(boolean running)
    {
        this.running = running;

        // Only true marks the job started. Passing false leaves started unchanged.
        if (running)
        {
            started = true;
        }
    }

    public synchronized void setStatusString(String newStatusString)
    {
        statusString = new StringBuffer(newStatusString);
    }

    protected synchronized void appendStatusString(String statusToAppend)
    {
        statusString.append(statusToAppend);
    }

    public synchronized void setNumModels(int n)
    {
        numModels = n;
    }

    public synchronized Long getModelID()
    {
        return modelID;
    }

    public synchronized void setModelID(Long modelID)
    {
        this.modelID = modelID;
    }

    public synchronized void persistState()
    {
      //need to push these over to the BizCompileAllJobBean, if
      //we have one and we can retrieve it
      BizCompileAllJobBean b = getBizCompileAllJobBean();
      if(b != null)
      {
        try
          {
            b.setModelTotal(new Long(numModels));
            //status code: 3 done, 2 running, 1 started, 0 otherwise
            if(getDone())
              {
                  b.setJobStatusCode(new Long(3L));
              }
            else
              {
                if(getRunning())
                  {
                    b.setJobStatusCode(new Long(2L));
                  }
                else
                  {
                    if(getStarted())
                      b.setJobStatusCode(new Long(1L));
                    else
                      b.setJobStatusCode(new Long(0L));
                  }
              }
            // Times still null are not written. For example, endTime stays null when translation
            // fails, so no end time is saved.
            if(startTime != null)
              b.setStartTime(startTime);
            if(endTime != null)
              b.setEndTime(endTime);
              
            b.update();
          }
        catch (ICCException ICCex)
          {
            // Errors are printed and swallowed, so callers of persistState never see an
            // ICCException.
            ICCex.printStackTrace();
          }
      }
      return;
    }

    public void run()
    {
        try
        {
            // reset() clears any status text left from an earlier run before the new run starts.
            reset();
            setRunning(true);
            work();
        }
        finally
        {
            // In the finally block, running is cleared and done is set before persisting, so the
            // job is saved with status code 3 even when work fails.
            setRunning(false);
            done = true;
            persistState();
        }
    }

    protected void work()
    {
        try
        {
          // endTime is set only if translate() returns normally, so a failed run keeps a start
          // time without an end time.
          startTime = new Timestamp(System.currentTimeMillis());
          translate();
          endTime = new Timestamp(System.currentTimeMillis());
        }
        catch (Exception e)
        {
            // Any exception, including the IllegalStateException from translate(), ends up here.
            // It is logged and appended to the status text with an HTML line break.
            log.info("Translate failed");
            appendStatusString("<BR>Translate failed");
            e.printStackTrace();
        }
    }

    protected void translate() throws ICCException
    {
        ArrayList          mL = null;
        
        if (modelID != null)
        {
            mL = new ArrayList();
            // modelID is an item key, and that item's model is translated alone. The group setting
            // is then ignored.
            IBizModel model = (IBizModel) ((IBizItem) OMWrapper.getObject(IBizItem.class, modelID)).getModel();
            mL.add(model);
        }
        else
        {
            mL = getModelList();
        }

        // The total is stored and persisted before translation begins, so a job poller sees the
        // model count early.
        numModels = mL.size();
        dumpModelList(mL);
        persistState();
        // A false result, caused by an IOException, is turned into an exception that work()
        // reports as a failure.
        if (!translateModels(mL))
        {
            throw new IllegalStateException("Model translation did not complete");
        }
    }

    protected void dumpModelList(ArrayList mL)
    {
        Iterator           iter = mL.iterator();
        IBizModel          item = null;

        int numModels = mL.size();
        // The model names are only logged, and only at debug level. The list itself is not
        // changed.
        if (log.isDebugEnabled())
          {
            log.debug("Num Models " + numModels);
            log.debug("(");
          }
        while (iter.hasNext())
        {
            item = (IBizModel) iter.next();
            if (log.isDebugEnabled())
              {
                log.debug(item.getName() + ", ");
              }
        }
        if (log.isDebugEnabled())
          {
            log.debug(")");
          }
    }

    protected ArrayList getModelList() throws ICCException
    {
        BizModelGroup      rootModelGroup = new BizModelGroup(modelGrpId);
        ArrayList          modelList;
        
        if (log.isDebugEnabled())
          {
            log.debug("RootModel group: " + rootModelGroup);
          }
        // A new list is filled depth-first from the root group.
        modelList = getModelList(rootModelGroup, new ArrayList());

        return modelList;
    }
    
    protected ArrayList getModelList(BizModelGroup currentMG, ArrayList modelList) throws ICCException
    {
        // A null group adds nothing and returns the list unchanged.
        if (currentMG == null)
            return modelList;
        
        ArrayList          childrenMG = currentMG.getChildren();
        ArrayList          childrenModelsAndSubAssemblies = 
          currentMG.getModelsAndSubassemblies();

        if (childrenModelsAndSubAssemblies != null) // if there are models in the current group
        {
            // A group's own models are added before its subgroups are walked. For example, a root
            // holding model A with a child group holding B gives [A, B].
            modelList.addAll(childrenModelsAndSubAssemblies);
        }
        
        if (childrenMG == null) // no children
          {
            return modelList;
          }
        
        //iterate through the children
        Iterator           mgIter = childrenMG.iterator();

        //recursively down the model group tree
        while (mgIter.hasNext())
        {
            BizModelGroup child = (BizModelGroup)mgIter.next();
            // The same list is passed down each time and returned, so all levels add to one list.
            modelList = getModelList(child, modelList);
        }

        return modelList;
    }
    
   /**
    * Translates all models in "mL"
    *
    * @param mL ArrayList of models to translate
    */
    protected boolean translateModels(ArrayList mL) throws ICCException
    {
      try
        {
            Translator         t = new Translator();
            IGetLocationRules  locRules = (IGetLocationRules) OMWrapper.getObject(IGetLocationRules.class);
            String             modelRepo = locRules.getModelRepository();
            Locale             currentLocale = SelnoliaAppEnv.getCurrentSession().getLocale();
            String             localeString = currentLocale.toString();
                
            // An empty locale string falls back to "en_US".
            if (localeString == null || localeString.length() == 0) localeString = "en_US";
            
            if (modelRepo != null)
            {
                // For example, repository "/models" with locale fr_FR gives "/models/fr_FR".
                t.setBasePath(modelRepo + "/" + localeString);
            }
            else
            {
                // Without a repository, the base models path is used with no locale suffix.
                t.setBasePath(FilePathConstructor.getBaseModelsPath());
            }
            
            t.setHeader("<?xml version=\"1.0\" encoding='UTF-8' ?>");
            // The job bean may be null when no valid jobId is set.
            t.translateSpecifiedModels(mL,getBizCompileAllJobBean());
            return true;
        }
        catch (IOException e)
        {
          log.info("Got an io exception during translation");
          e.printStackTrace();
          return false;
        }
    }
}
