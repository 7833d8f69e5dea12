/*
 * Builds the request for the "CompileAllBLC" cron message from the job's configured parameters and
 * keeps the bean returned in the response. The cron framework calls getRequestBean, which
 * delegates to getRequestBeanLocal to read and trim the model group name, locale, model group id,
 * model name and model id into a new CompileAllParamsBean. After the call,
 * checkResponse(BizObjTable) stores the returned bean, which getResultBean then exposes; until
 * then getResultBean returns null.
 */
package com.selnolia.apps.visualModeler.translate;

import com.selnolia.api.dataservices.IData;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.CompileAllParamsBean;
import com.selnolia.dcm.core.BizObjTable;
import com.selnolia.dcm.cron.ApplicationCron;
import com.selnolia.dcm.cron.CronServiceException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CompileAllAppCron extends ApplicationCron
{

  public CompileAllAppCron()
  {
  }
  
  public CompileAllParamsBean getResultBean()
  {
    return resultBean;
  }

  protected String getMessageType()
  {
    return MSG_NAME;
  }
  
  /**
   * Wraps any ICCException from building the request in a CronServiceException, the only checked
   * exception this cron hook may throw.
   */
  protected IData getRequestBean() throws CronServiceException
  {
    IData id = null;
    try
    {
      id = getRequestBeanLocal();
    }
    catch (ICCException e)
    {
      throw new CronServiceException(e);
    }
    
    return id;
  }

  protected IData getRequestBeanLocal() throws ICCException
  {
    CompileAllParamsBean updateBean = (CompileAllParamsBean)OMWrapper.getObject(CompileAllParamsBean.class);

    // Get parameters from the cron job configuration
    // ModelGroupName, ModelGroupID, ModelName, ModelID
    // LocaleName
    String modelGroupName = null;
    String tmp = getParameter(MODEL_GROUP_NAME);
    if(tmp != null) modelGroupName = tmp.trim();
    tmp = getParameter(LOCALE_NAME);
    String localeName = null;
    if(tmp != null) localeName = tmp.trim();
    tmp = getParameter(MODEL_GROUP_ID);
    Long modelGroupID = null;
    // An id parameter that is absent or blank stays null; a value that fails to parse is swallowed
    // and also stays null, so " 42 " gives 42 but "abc" gives null without error.
    if(tmp != null && tmp.trim().length() > 0)
    {
      try
      {
        modelGroupID = new Long(tmp.trim());
      }
      catch(Exception e)
      {
      }
    } 
    tmp = getParameter(MODEL_NAME);    
    String modelName = null;
    if(tmp != null) modelName = tmp.trim();
    tmp = getParameter(MODEL_ID);
    Long modelID = null;
    if(tmp != null && tmp.trim().length() > 0)
    {
      try
      {
        modelID = new Long(tmp.trim());
      }
      catch(Exception e)
      {
      }
    } 

    CompileAllParamsBean bean = new CompileAllParamsBean();
    bean.setModelGroupName(modelGroupName);
    bean.setLocaleName(localeName);
    // The model group id is set only when parsed, while the model id below is passed even when
    // null.
    if(modelGroupID != null)
    {
      bean.setModelGroupID(modelGroupID);
    }
    bean.setModelName(modelName);
    bean.setModelID(modelID);

    return bean;
  }

  /**
   * Reports success without inspecting the response.
   */
  protected String checkResponse(IData response) throws CronServiceException
  {

    return "CRON_EXEC_STATUS_SUCCESS";
  }

  protected String checkResponse(BizObjTable response) throws ICCException
  {
    // Keeps the compiled-result bean from the response table so getResultBean can return it after
    // the run.
    resultBean = (CompileAllParamsBean)response.getBean(CompileAllParamsBean.class);

    return "CRON_EXEC_STATUS_SUCCESS";
  }

  protected static final String MSG_NAME          = "CompileAllBLC";
  protected static final String MODEL_GROUP_NAME  = "ModelGroupName";
  protected static final String MODEL_GROUP_ID    = "ModelGroupID";
  protected static final String LOCALE_NAME       = "LocaleName";
  protected static final String MODEL_NAME        = "ModelName";
  protected static final String MODEL_ID          = "ModelID";

  protected CompileAllParamsBean resultBean = null;

  private static final Logger log = LogManager.getLogger(CompileAllAppCron.class);
}
