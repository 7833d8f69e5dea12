/*
 * Collects the import/export cron job's parameters into an ImportExportAllParamsBean, which is
 * sent as message type ImportExportAllBLC. getRequestBean delegates to getRequestBeanLocal and
 * turns its ICCException into a CronServiceException. The job type must be import or export, while
 * the other text parameters are passed through unchanged. checkResponse(IData) reports success
 * unconditionally, and the BizObjTable overload also keeps the returned bean for getResultBean.
 */
package com.selnolia.apps.visualModeler;

import com.selnolia.api.dataservices.IData;
import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.ImportExportAllParamsBean;
import com.selnolia.dcm.core.BizObjTable;
import com.selnolia.dcm.cron.ApplicationCron;
import com.selnolia.dcm.cron.CronServiceException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ImportExportAllCron extends ApplicationCron {

	private static final Logger log = LogManager.getLogger(ImportExportAllCron.class);
	
	
	protected static final String MSG_NAME = "ImportExportAllBLC";
	
	protected static final String MODEL_GROUP_NAME = "ModelGroupName";
	
	protected static final String MODEL_GROUP_ID = "ModelGroupID";
	
	protected static final String JOB_TYPE = "JobType";
	
	/**
	 * Parameter key for the overwrite flag, which is passed on as raw text.
	 */
	protected static final String Overwrite = "Overwrite";
	
	protected static final String INCLUDE_ATTACHED_MODELS = "IncludeAttachedModels";
	
	protected static final String FILE_NAME = "FileName";
	
	protected static final String MODEL_NAME = "ModelName";
	
	protected static final String MODEL_ID = "ModelId";
	
	protected static final String EXPORT_RULE_SETS = "exportRuleSets";
	protected static final String IMPORTS_OPTIONS = "ImportOptions";
	
	public ImportExportAllParamsBean getResultBean() {
		return resultBean;
	}

	@Override
	protected String getMessageType() {
		return MSG_NAME;
	}
	
	/**
	 * Constructs the request bean with the necessary information to be sent 
	 * to the broker.
	 * @return request bean (IData object)
	 */
	
	protected IData getRequestBean() throws CronServiceException {
		try {
			IData id = getRequestBeanLocal();
			return id;
		}
		catch (ICCException e) {
			throw new CronServiceException(e);
		}
	}
	
	
	/**
	 * Only the group name is trimmed. Numeric ids are parsed when they are non-blank and left
	 * unset if parsing fails, so a value like 12x sends no id rather than failing the job.
	 */
	protected IData getRequestBeanLocal() throws ICCException {
		
		
		String tmp = getParameter(MODEL_GROUP_NAME);
		String modelGroupName = (tmp != null) ? tmp.trim() : null;
		tmp = getParameter(MODEL_GROUP_ID);
		Long modelGroupID=null;
		if (tmp != null && tmp.trim().length()>0) {
			try {
				modelGroupID = new Long(tmp);
			}
			catch (Exception e) {
				
			}
		}
		
		// Validated before the bean is built, so a missing or unknown type aborts without creating
		// it.
		String jobType = getParameter(JOB_TYPE);
		jobType = validateAndSetJobType(jobType);

		ImportExportAllParamsBean bean = new ImportExportAllParamsBean();
		
		bean.setModelGroupName(modelGroupName);
		bean.setJobType(jobType);
		
		String overwrite = getParameter(Overwrite);
		bean.setOverwrite(overwrite);

		if (modelGroupID != null)
			bean.setModelGroupID(modelGroupID);
		
		String includeAttachedModels = getParameter(INCLUDE_ATTACHED_MODELS); 
		bean.setIncludeAttachedModels(includeAttachedModels);
		
		String fileName = getParameter(FILE_NAME);
		bean.setFileName(fileName);
		
		String modelName = getParameter(MODEL_NAME);
		bean.setModelName(modelName);
		
		Long modelId = null;
		
		tmp = getParameter(MODEL_ID);
		if (tmp != null && tmp.trim().length()>0) {
			try {
				modelId = new Long(tmp);
			}
			catch (Exception e) {
				
			}
		}
		if (modelId != null)
			bean.setModelId(modelId);
		
		String exportRuleSets = getParameter(EXPORT_RULE_SETS);
		bean.setExportRuleSets(exportRuleSets);
		
		String importOptions = getParameter(IMPORTS_OPTIONS);
		bean.setImportOptions(importOptions);
		
		log.info("\nImportExportAllCron:getRequestBean: returning a bean");
			
		return bean;
		
	}

	/**
	 * Accepts import or export in any case and with surrounding spaces, returning the lowercase
	 * form. For example, ' Export ' becomes export, while null or copy throw ICCException.
	 */
	private String validateAndSetJobType(String jobType) throws ICCException {
		if (jobType==null) {
			throw new ICCException("ImportExportAllCron: jobType missing");
		}
		
		jobType = jobType.trim();
		String jobTypeToBeStored = "";
		if (jobType.equalsIgnoreCase("import")){
			jobTypeToBeStored="import" ;
		}else if (jobType.equalsIgnoreCase("export")){
			jobTypeToBeStored="export" ;
		}else{
			throw new ICCException("ImportExportAllCron: job type :"+jobType+" not found");	
		}
		
		return jobTypeToBeStored;
	}

	/**
	 * Inspects the IData object to determine whether the results indicate a
	 * successful execution of the cron or not.
	 * @param response response from broker
	 * @return a constant indicating the status of the cron process
	 */
	@Override
	protected String checkResponse(IData response) throws CronServiceException {
		return "CRON_EXEC_STATUS_SUCCESS";
	}
	
	/**
	 * Stores the response's params bean in resultBean so that getResultBean exposes it after the
	 * run; the status is always success.
	 */
	protected String checkResponse(BizObjTable response) throws ICCException {
		resultBean = (ImportExportAllParamsBean) response.getBean(ImportExportAllParamsBean.class);
		return "CRON_EXEC_STATUS_SUCCESS";
	}
	
	/**
	 * Stays null until the BizObjTable overload of checkResponse has run.
	 */
	protected ImportExportAllParamsBean resultBean = null;
	
}
