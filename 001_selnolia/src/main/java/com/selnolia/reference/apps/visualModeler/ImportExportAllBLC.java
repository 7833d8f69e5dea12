/*
 * Runs one import-all or export-all job for a model group or a single model and returns its
 * outcome in a result bean. prolog must run first, since it stores the request's parameter bean
 * that service reads. service fills an ImportExportAllBean from those parameters, finds the job
 * record named by the job id or creates a new one, and runs the bean. It then puts a copy of the
 * input, with the job id and status text, into the returned table. The static helpers resolve a
 * dot-separated path of group names ending in a model name to the item id of that model's newest
 * version.
 */
package com.selnolia.reference.apps.visualModeler;

import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IData;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.apps.visualModeler.bean.BizImportExportAllJobBean;
import com.selnolia.apps.visualModeler.bean.BizModelGroup;
import com.selnolia.bean.simple.ConfigVersionBean;
import com.selnolia.bean.simple.ConfigVersionListBean;
import com.selnolia.bean.simple.ImportExportAllParamsBean;
import com.selnolia.bean.simple.ItemsBean;
import com.selnolia.bean.simple.ItemsListBean;
import com.selnolia.bean.simple.ModelGroupsBean;
import com.selnolia.bean.simple.ModelGroupsListBean;
import com.selnolia.bean.simple.ModelsAndSubassembliesBean;
import com.selnolia.bean.simple.ModelsAndSubassembliesListBean;
import com.selnolia.dcm.caf.blc.BLC;
import com.selnolia.dcm.core.BeanTableDefault;
import com.selnolia.dcm.core.BizObjTable;

import java.io.OutputStream;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ImportExportAllBLC extends BLC {

    private static final Logger log =
	LogManager.getLogger(ImportExportAllBLC.class);
    /**
     * Set by prolog. When it is null, the clone call inside service's try fails, so service
     * returns a Fail result.
     */
    private ImportExportAllParamsBean inputBean = null;

    public void prolog(BizObjTable list, OutputStream os)
	throws ICCException  {
	super.prolog(list, os);
	inputBean = (ImportExportAllParamsBean)
	    list.getBean(ImportExportAllParamsBean.class);
    }

    /**
     * Logs each bean of the table at info level, or a single line when the table is null or empty;
     * service does not call it.
     */
    public void dumpBizObjTable(BizObjTable list) {

	if (list == null) {
	    log.info("ImportExportAllBLC: biz obj table is null");
	} else {
	    if (list.isEmpty()) {
		log.info("ImportExportAllBLC: biz obj table is empty");
	    } else {
		Iterator iter = list.beansIterator();
		while (iter.hasNext()) {
		    IData db = (IData)iter.next();
		    log.info("databean: " + db);
		}
	    }
	}
    }

    public BizObjTable service() throws ICCException {
	BizObjTable table = new BeanTableDefault();

	ImportExportAllParamsBean resultBean = null;

	/* input parameters */
	String modelGroupName = null;
	Long   modelGroupID = null;
	Long   jobID = null;
	String jobType = null;
	// Stays 0 unless the importOptions parameter is exactly "1".
	int    importOption = 0;
	boolean foundJob = false;

	/* input parameters for export */
	String overwrite = "";
	String fileName = "";
	String modelName = "";
	Long modelId = null;
	String exportRuleSets = "";

	if (inputBean == null) {
	    log.info("ImportExportAllBLC: input bean is null!");
	}

	if (inputBean != null) {
	    modelGroupName = inputBean.getModelGroupName();
	    modelGroupID = inputBean.getModelGroupID();
	    jobID = inputBean.getJobId();
	    jobType = inputBean.getJobType();
	    overwrite = inputBean.getOverwrite();
	    fileName = inputBean.getFileName();
	    modelName = inputBean.getModelName();
	    modelId = inputBean.getModelId();
	    exportRuleSets = inputBean.getExportRuleSets();
	    String option = inputBean.getImportOptions();
	    if (inputBean.getImportOptions() != null && option.equals("1")) {
		importOption = 1;
	    }
	}

	try {
	    // The result starts as a copy of the input; its result text is overwritten twice below,
	    // first with a start message and then with the job's status.
	    resultBean = cloneMessageBean(inputBean);

	    ImportExportAllBean taBean = new ImportExportAllBean();
	    taBean.setFileName(fileName);

	    // For import, an explicit model group id wins; only when it is absent is the name looked
	    // up, with a missing name treated as the empty path. A failed lookup leaves the selected
	    // group unset.
	    if (jobType.equalsIgnoreCase("import")){
		Long rootModelGroupId = 0L;
		if (modelGroupName == null) {
		    modelGroupName = "";
		}
		if (modelGroupID == null) {
		    modelGroupID = lookupModelGroupID(modelGroupName);
		}
		if (modelGroupID != null) {
		    taBean.setSelectedModelGroupId(modelGroupID);
		}
		taBean.setOverWrite(overwrite);
		BizModelGroup group = (BizModelGroup)
		    OMWrapper.getObject(BizModelGroup.class);
		rootModelGroupId =
		    (group.getRootModelGroup()).getId();

		taBean.setImportOption(importOption);
	    }
	    else if (jobType.equalsIgnoreCase("export")){
		taBean.setIncludeAttachedModels(inputBean.getIncludeAttachedModels());
		taBean.setExportRuleSets(exportRuleSets);
		if (modelGroupName != null) {
		    modelGroupID = lookupModelGroupID(modelGroupName);
		}
		if (modelGroupID != null) {
		    taBean.setSelectedModelGroupId(modelGroupID);
		}

		// With no group, a model name is resolved through getOGIdFromPath and replaces the passed
		// modelId, and an unresolved name aborts with an exception; without a name the passed id
		// is kept. Example: "Top.Sub.M" resolves M under group Sub under group Top.
		if (modelGroupID == null) {
		    if (modelName != null && modelName.length() > 0) {
			/* we will get modelId from model name */
			String id = getOGIdFromPath(modelName);
			if (id == null || id.length() <= 0) {
			    throw new ICCException("Model Id not found for model " + modelName);
			} else {
			    modelId = Long.parseLong(id);
			}
		    }
		    /* overwrite passed in value */
		    taBean.setModelId(modelId);
		}
	    }

	    log.debug("ImportExportAllBLC: service: " + jobType
		    + " all for modelgroup " + modelGroupName
		    + " model group id " + modelGroupID);

	    resultBean.setResult("Start " + jobType + " all files.");

	    // A given job id counts as found only when loading it yields the same id; otherwise a new
	    // job row is created with status 0 and this job type, and its generated id is used.
	    if (jobID != null) {
		BizImportExportAllJobBean jobBean = new BizImportExportAllJobBean (jobID);
		Long newJobID = jobBean.getJobId();
		if (jobBean != null && newJobID.longValue() == jobID.longValue()) {
		    foundJob = true;
		}
	    }

	    if (!foundJob) {
		BizImportExportAllJobBean jobBean = new BizImportExportAllJobBean ();
		if (jobBean != null) {
		    jobBean.setJobStatusCode(new Long(0L));
		    jobBean.setJobType(jobType);
		    jobBean.create();
		    jobID = jobBean.getJobId();
		}
	    }

	    taBean.setJobId(jobID);
	    taBean.setJobType(jobType);
	    taBean.run();

	    resultBean.setJobId(jobID);
	    // The status string left by run becomes the result text, and reset clears the bean
	    // afterwards.
	    resultBean.setResult(taBean.getStatusString());

	    /* reset import export all bean */
	    taBean.reset();
	} catch (Exception e) {
	    /* if any exception occurs,  create resultBean here */
	    resultBean = (ImportExportAllParamsBean)
		OMWrapper.getObject(ImportExportAllParamsBean.class);

	     // Any failure, including in the clone, replaces the result with a fresh bean holding only
	     // the failure text, so no input fields or job id are returned.
	     resultBean.setResult("Fail. " + e.toString());
	}

	table.putBean(resultBean);
	return table;
    }

    /**
      * Returns the item id of the latest version of the model named by
      * the dot-separated path, or null if not found.
     */
    public static String getOGIdFromPath(String path) throws ICCException {

	String id = null;
	// A null or empty path returns null without querying.
	if (path == null || "".equals(path)) {
	    return id;
	}
	/** split path to names */
	String token = "";
	// Created with whitespace delimiters, but the first nextToken call switches the delimiter to a
	// dot for the rest of the walk.
	StringTokenizer tokenizer = new StringTokenizer(path);

	// The group search starts under parent key 1, and each found group's key becomes the parent of
	// the next name. Example: for A.B.M, A is looked up under 1, B under A's key, and M as a model
	// under B's key.
	long parentKey = 1;
	long modelKey = 0;
	long versionKey = 0;

	while (tokenizer.hasMoreTokens()) {
	    token = tokenizer.nextToken(".");
	    if(tokenizer.hasMoreTokens()) {
		// get the next level group
		ModelGroupsListBean subassemblyList = getModelGroupList(token, parentKey);

		if (subassemblyList != null) {
		    ListIterator li = subassemblyList.getIterator();
		    while (li.hasNext()){
			ModelGroupsBean mgBean = (ModelGroupsBean) li.next();
			// If a group name matches nothing, parentKey stays as it was, so the next name is
			// looked up under the previous parent.
			parentKey = mgBean.getModelKey(); // set parent key for next level group or model search
			break;
		    }
		    // only the first matching group is used
		}
	    } else {
		//get The last level model
		ModelsAndSubassembliesListBean subassemblyList = getModelsAndSubassembliesList(token, parentKey);

		if (subassemblyList != null) {
		    ListIterator li = subassemblyList.getIterator();
		    while (li.hasNext()){
			ModelsAndSubassembliesBean subBean = (ModelsAndSubassembliesBean) li.next();
			modelKey = subBean.getModelKey();
			break;
		    }
		    // only the first matching model is used
		}
	    }
	}
	/** Get the highest version */
	if (token != null && !"".equals(token) && modelKey > 0) {
	    // Runs only when the last name matched a model; otherwise id stays null. Among that
	    // model's versions, the one with the largest version number is kept; if there are none,
	    // versionKey stays 0.
	    ConfigVersionListBean versionListBean =
		(ConfigVersionListBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.ConfigVersionListBean");

	    IDsQuery query = QueryHelper.newWhereClause("ModelKey", DsQueryOperators.EQUALS, new Long(modelKey));
	    DataContext dc = new DataContext();
	    versionListBean.restore(dc, query);
	    long curentVersion = -1;
	    ListIterator li = versionListBean.getIterator();
	    while (li.hasNext()) {
		ConfigVersionBean  versionBean = (ConfigVersionBean ) li.next();
		long version = versionBean.getVersionNo();
		if (version > curentVersion){
		    curentVersion = version;
		    versionKey= versionBean.getVersionKey();
		}
	    }
	    // The id is the item key of that version's item, formatted as a decimal string.
	    ItemsBean itemsBean = getItemBean(versionKey);
	    if (itemsBean != null) {
		id = "" + itemsBean.getItemKey().longValue();
	    }
	}

	return id;
    }

    /**
     * Restores every group row whose Name equals name and whose ParentKey equals parentKey, with
     * setMaxResults(-1) on the context; the model lookup below uses the same query shape.
     */
    public static ModelGroupsListBean getModelGroupList(String name, long parentKey) throws ICCException {

	ModelGroupsListBean modelGroupListBean =
	    (ModelGroupsListBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.ModelGroupsListBean");

	IDsQuery query = QueryHelper.newWhereClause("Name", DsQueryOperators.EQUALS, name);
	query = QueryHelper.addWhereClause(query, DsQueryOperators.AND, "ParentKey", DsQueryOperators.EQUALS, parentKey);
	DataContext dc = new DataContext();
	dc.setMaxResults(-1);
	modelGroupListBean.restore(dc, query);

	return modelGroupListBean;
    }

    public static ModelsAndSubassembliesListBean getModelsAndSubassembliesList(String name, long parentKey) throws ICCException {

	ModelsAndSubassembliesListBean subassembliesListBean =
	    (ModelsAndSubassembliesListBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.ModelsAndSubassembliesListBean");
	IDsQuery query = QueryHelper.newWhereClause("Name", DsQueryOperators.EQUALS, name);
	query = QueryHelper.addWhereClause(query, DsQueryOperators.AND, "ParentKey", DsQueryOperators.EQUALS, parentKey);
	DataContext dc = new DataContext();
	dc.setMaxResults(-1);
	subassembliesListBean.restore(dc, query);

	return subassembliesListBean;
    }

    /**
     * Queries items with ParentKey -1 for the given version and returns the last one iterated, or
     * null when none match.
     */
    public static ItemsBean getItemBean(long versionKey) throws ICCException {

	ItemsBean itemBean = null;
	ItemsListBean itemsListBean =
	    (ItemsListBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.ItemsListBean");
	IDsQuery query = QueryHelper.newWhereClause("ParentKey", DsQueryOperators.EQUALS,
						    new Long(-1));
	query = QueryHelper.addWhereClause(query, DsQueryOperators.AND, "VersionKey", DsQueryOperators.EQUALS,
					   versionKey);
	DataContext dc = new DataContext();
	dc.setMaxResults(-1);
	itemsListBean.restore(dc, query);
	ListIterator li = itemsListBean.getIterator();
	while (li.hasNext()){
	    itemBean = (ItemsBean) li.next();
	    // keeps the last item found; the root item has parentKey -1
	}

	return itemBean;
    }

    /**
     * Resolves a group path to its id; it logs and returns null when the group object can't be
     * created or the path isn't found.
     */
    protected Long lookupModelGroupID(String modelGroupName) {

	try {
	    BizModelGroup group = (BizModelGroup)
		OMWrapper.getObject(BizModelGroup.class);
	    group = (BizModelGroup)
		group.getModelGroupAtPath(modelGroupName);
	    return group.getId();
	} catch (ObjMgrException ex) {
	    log.error("lookupModelGroupID - Could not create BizModelGroup object", ex);
	} catch (ICCException ex) {
	    /* ModelGroupNotFound error, returns null */
	    log.error("lookupModelGroupID - Could not access model group record for model group " + modelGroupName, ex);
	}
	return null;
    }

    /**
     * Copies the request fields into a new bean; the job id is not copied, so service sets it
     * after the run.
     */
    private ImportExportAllParamsBean
	cloneMessageBean(ImportExportAllParamsBean aBean) throws ICCException {

	ImportExportAllParamsBean ret = (ImportExportAllParamsBean)
	    OMWrapper.getObject(ImportExportAllParamsBean.class);
	ret.setModelGroupName(aBean.getModelGroupName());
	ret.setModelGroupID(aBean.getModelGroupID());
	ret.setJobType(aBean.getJobType());
	ret.setResult(aBean.getResult());

	ret.setIncludeAttachedModels(aBean.getIncludeAttachedModels());
	ret.setOverwrite(aBean.getOverwrite());
	ret.setImportOptions(aBean.getImportOptions());
	ret.setExportRuleSets(aBean.getExportRuleSets());
	ret.setFileName(aBean.getFileName());
	ret.setModelName(aBean.getModelName());
	ret.setModelId(aBean.getModelId());
	return ret;
    }

}
