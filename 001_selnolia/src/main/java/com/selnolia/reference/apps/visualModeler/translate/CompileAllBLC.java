/*
 * Business logic component that starts a compile-all run over models and returns a table holding a
 * result bean with model counts, job id and status text. prolog takes the CompileAllParamsBean
 * from the incoming table into a field, and service reads that field, so prolog must run first on
 * the same instance. service narrows the run to one model (by dot-separated path or by id) or to a
 * model group, makes sure a job id exists, then runs TranslateAllBean once, or once per locale
 * when a locale or 'all' is given. The static helpers resolve a model path through model-group and
 * model queries to the item key of the model's newest version.
 */
package com.selnolia.reference.apps.visualModeler.translate;

import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IData;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.apps.visualModeler.bean.BizCompileAllJobBean;
import com.selnolia.apps.visualModeler.bean.BizModelGroup;
import com.selnolia.bean.simple.CompileAllParamsBean;
import com.selnolia.bean.simple.ConfigVersionBean;
import com.selnolia.bean.simple.ConfigVersionListBean;
import com.selnolia.bean.simple.ItemsBean;
import com.selnolia.bean.simple.ItemsListBean;
import com.selnolia.bean.simple.LocaleDataBean;
import com.selnolia.bean.simple.LocaleDataListBean;
import com.selnolia.bean.simple.ModelGroupsBean;
import com.selnolia.bean.simple.ModelGroupsListBean;
import com.selnolia.bean.simple.ModelsAndSubassembliesBean;
import com.selnolia.bean.simple.ModelsAndSubassembliesListBean;
import com.selnolia.dcm.caf.blc.BLC;
import com.selnolia.dcm.core.BeanTableDefault;
import com.selnolia.dcm.core.BizObjTable;
import com.selnolia.dcm.core.SelnoliaSession;
import com.selnolia.reference.apps.visualModeler.TranslateAllBean;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Locale;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class  CompileAllBLC extends BLC
{
    private static final Logger log = LogManager.getLogger(CompileAllBLC.class);

    // The message beans used in this biz logic component
    private CompileAllParamsBean inputBean = null;
	//----------------------------------------------------------------------------------------------

    public void prolog(BizObjTable list, OutputStream os) throws ICCException
    {
		// The input bean is kept in a field because service reads it later.
		super.prolog(list, os);
		//get the input bean
		inputBean = (CompileAllParamsBean)list.getBean(CompileAllParamsBean.class);
    }
	         /**
	          * Logs each bean in the table at info level; a null or empty table gets one message
	          * and an early return instead.
	          */
	         public void dumpBizObjTable(BizObjTable list)
	         {
	             if (list == null)
	             {
	                 log.info("CompileAllBLC: biz obj table is null");
	                 return;
	             }

	             if (list.isEmpty())
	             {
	                 log.info("CompileAllBLC: biz obj table is empty");
	                 return;
	             }
	             Iterator iter = list.beansIterator();
	             while (iter.hasNext())
	             {
	                 IData db = (IData)iter.next();
	                 log.info("databean: " + db);
	             }
	         }
	public BizObjTable service() throws ICCException
    {
        BizObjTable table = new BeanTableDefault();
        CompileAllParamsBean resultBean = null;
        if (inputBean == null)
        {
        }
        String modelGroupName = null;
        String localeName = null;
	    Long modelGroupID = null;		        //Model group id
	    Long jobID = null;                      //job id
	    String modelName = null;		        //name of model to compile. Null or empty to compile all
	    Long modelID = null;			        //model id of model to compile. Null or empty to compile all
	    boolean foundJob = false;		        //has the job been found

	    if (inputBean != null)
        {
            modelGroupName = inputBean.getModelGroupName();
            localeName = inputBean.getLocaleName();
	        modelGroupID = inputBean.getModelGroupID();
            jobID = inputBean.getJobId();
	        modelName = inputBean.getModelName();
	        modelID = inputBean.getModelID();
        }
        try{
            // the return bean
            resultBean = cloneMessageBean(inputBean);

            TranslateAllBean taBean = new TranslateAllBean();

	         // Precedence: a non-empty model name wins over modelID, and modelID wins over the
	         // group, and only the group branch fills in 'unspecified' defaults. If
	         // getOGIdFromPath finds nothing it returns null, new Long(null) throws
	         // NumberFormatException, and the outer catch turns that into the failure bean.
	         if ((modelName != null) && (modelName.length() > 0))
	         {
	             modelID = new Long(CompileAllBLC.getOGIdFromPath(modelName));
	             taBean.setModelID(modelID);
	         }
	         else if (modelID != null)
	         {
	             taBean.setModelID(modelID);
	         }
	         else
	         {
                // model name is not supplied
                if (modelGroupName == null)
		            modelGroupName = "unspecified";
                // localeName gets its default only in this branch; in the model branches a null
                // locale still reaches the single-run path below through its null test.
                if (localeName == null)
                    localeName = "unspecified";
		        // An explicit group id skips the path lookup. lookupModelGroupID returns null on
		        // failure, and then no group is set on taBean.
		        if (modelGroupID == null)
		            modelGroupID = lookupModelGroupID(modelGroupName);
                if (modelGroupID != null)
		            taBean.setSelectedModelGroupId(modelGroupID);
	         }

            log.debug("CompileAllBLC: service: compile all for modelgroup " +
                  modelGroupName + " model group id " + modelGroupID + " in locale " + localeName);

            resultBean.setResult("Start compiling all files.");
            // A null, empty or 'unspecified' locale means one run in the session's current locale;
            // any other value goes to the per-locale branch.
            if(localeName == null || localeName.length() == 0 || localeName.equals("unspecified"))
            {
		        // A supplied job id is reused only if a BizCompileAllJobBean built from it reports
		        // the same id back. Otherwise a new job record is created with status code 0, and
		        // its generated id replaces jobID.
		        if (jobID != null)
                    {
			        BizCompileAllJobBean jobBean = new BizCompileAllJobBean(jobID);
                        Long newJobID = jobBean.getJobId();
			        // check if jobBean has the same id
                        if ((jobBean != null) && (newJobID.longValue() == jobID.longValue()))
			        //job exists in db
			        foundJob = true;
                    }
                if (!foundJob)
		        {
			        BizCompileAllJobBean jobBean = new BizCompileAllJobBean();
                        if (jobBean != null)
			        {
				        // default status code
                        jobBean.setJobStatusCode(new Long(0));
                        // create in database
				        jobBean.create();
                        jobID = jobBean.getJobId();
			        }
		        }
                taBean.setJobId(jobID);
                // run does the compile work; the counts and status text are read from taBean and
                // its job bean before reset is called.
                taBean.run();
                // update the result bean
                resultBean.setModelCount(taBean.getBizCompileAllJobBean().getModelCount());
                resultBean.setModelTotal(taBean.getBizCompileAllJobBean().getModelTotal());
		        resultBean.setJobId(jobID);
		        resultBean.setResult(taBean.getStatusString());
                	taBean.reset();
            }
            else
            {
                //right now we consider the locale name as either unspecified, all or for a specific locale
                ArrayList localesList = new ArrayList();

                // 'all', in any case, builds the list from every LocaleDataBean restored with a
                // null query; any other value is parsed as one language_country locale by
                // getLocale.
                if(localeName.equalsIgnoreCase("all"))
                {
                    //make the list of all the available locales
                    LocaleDataListBean lbean = (LocaleDataListBean)OMWrapper.getObject(LocaleDataListBean.class);
                    DataContext dc = new DataContext();
                    lbean.restore(dc, null);
                    Iterator li = lbean.getIterator();
                    while (li.hasNext())
                    {
                        LocaleDataBean lb = (LocaleDataBean)li.next();
                            localesList.add(getLocale(lb.getLocaleName()));
                    }
                }
                else
                {
                    localesList.add(getLocale(localeName));
                }

                //now for each locale do a translation of all the models/subassemblies
                for(int i=0; i < localesList.size(); i++)
                {
                    Locale l = (Locale)localesList.get(i);
                    // The session and the i18n context are both switched to the locale before run,
                    // so each pass compiles in that locale; after the loop the session keeps the
                    // last one.
                    SelnoliaSession.getCurrentSession().setLocale(l);
                    log.debug("Compiling models for locale = " + SelnoliaSession.getCurrentSession().getLocale());
                    SelnoliaI18N.getI18NContext().setSelnoliaLocale(l);

		            // Once the first pass has created a job, jobID is set, so later passes look up
		            // that same job and reuse it instead of creating another.
		            if (jobID != null)
                        {
			            BizCompileAllJobBean jobBean = new BizCompileAllJobBean(jobID);
                            Long newJobID = jobBean.getJobId();
			            // check if jobBean has the same id
                            if ((jobBean != null) && (newJobID.longValue() == jobID.longValue()))
			                //job exists in db
			                foundJob = true;
                        }
                    if (!foundJob)
		            {
			            BizCompileAllJobBean jobBean = new BizCompileAllJobBean();
                            if (jobBean != null)
			            {
			                // default status code
                            jobBean.setJobStatusCode(new Long(0));
                            // create in database
				            jobBean.create();
                            jobID = jobBean.getJobId();
			            }
                    }
                    taBean.setJobId(jobID);
                    taBean.run();
                    // update the result bean
                    resultBean.setModelCount(taBean.getBizCompileAllJobBean().getModelCount());
                    resultBean.setModelTotal(taBean.getBizCompileAllJobBean().getModelTotal());
		            resultBean.setJobId(jobID);
		            resultBean.setResult(taBean.getStatusString());
                	taBean.reset();
                    table.putBean(resultBean);
                }
            }
        }
		catch (Exception e)
        {
	        log.error(e.getMessage(), e);
	        // On failure a new bean replaces the partly filled result bean and carries only the
	        // failure message.
	        resultBean = (CompileAllParamsBean)OMWrapper.getObject(CompileAllParamsBean.class);
	        resultBean.setResult("Failed to compile all files");
        }
		table.putBean(resultBean);
		return table;
    }

	    /**
	     * Looks up the id of the specified modelgroup
	     *
	     * @param      modelGroupName a string representing the modelgroup.
	     * @return     the id of the specified modelgroup, or null if not found
	     */
	    protected Long  lookupModelGroupID(String modelGroupName) {
		    // Resolves the group through BizModelGroup.getModelGroupAtPath. Object-manager and
		    // data errors are logged and turned into null, which leaves the run without a group
		    // filter.
		    try {
	            BizModelGroup group = (BizModelGroup) OMWrapper.getObject(BizModelGroup.class);
	            group = (BizModelGroup) group.getModelGroupAtPath(modelGroupName);
	            return group.getId();
        	}
	        catch (ObjMgrException ex) {
		        log.error("lookupModelGroupID - Could not create BizModelGroup object", ex);
	            return null;
	        }
        	catch (ICCException ex) {
			    log.error("lookupModelGroupID - Could not access model group record for model group " + modelGroupName, ex);
			    return null;
		    }
	    }

	    /**
	     * Copies group name, locale, result, model name and model id into a new bean; job id and
	     * model group id are not copied, and service sets the job id itself after the run.
	     */
	    private CompileAllParamsBean cloneMessageBean(CompileAllParamsBean aBean) throws ICCException
        {
	        CompileAllParamsBean ret =(CompileAllParamsBean)OMWrapper.getObject(CompileAllParamsBean.class);
			ret.setModelGroupName(aBean.getModelGroupName());
			ret.setLocaleName(aBean.getLocaleName());
			ret.setResult(aBean.getResult());

			ret.setModelName(aBean.getModelName());
			ret.setModelID(aBean.getModelID());
	        return ret;
		}
    /**
     * Parses 'language_country' with exactly one underscore. 'fr_CA' gives Locale("fr", "CA") with
     * the session locale's variant; null, 'fr' or 'zh_Hant_TW' return the session's locale.
     */
    protected Locale getLocale(String localeName)
    {

            Locale defLoc = SelnoliaSession.getCurrentSession().getLocale();
            if(localeName == null)
                return defLoc;

	        int delimiterIndex = localeName.indexOf('_');
	        if (delimiterIndex == -1 || delimiterIndex != localeName.lastIndexOf('_')) {
		        return defLoc;
	        }

            String language = localeName.substring(0, delimiterIndex);
            String country = localeName.substring(delimiterIndex + 1);
            Locale tempLocale = new Locale(language, country, defLoc.getVariant());

            return tempLocale;
    }
	    //get the item id of the latest version of a model from its path name.
	    //path is the dot-separated full path of the model excluding Root.
	    public static String getOGIdFromPath(String path) throws ICCException {
	        String id = null;
	        if (path != null && !"".equals(path)) {
	            String token = "";
	            // The tokenizer starts with whitespace delimiters, but every nextToken call passes
	            // '.', which switches the delimiter to dot for this token and every later one,
	            // including the hasMoreTokens checks.
	            StringTokenizer tokenizer = new StringTokenizer(path);
	            // parentKey starts at 1 as the parent for the first segment. Each segment before
	            // the last moves it to the key of the first matching model group; a segment with
	            // no match leaves it unchanged.
	            long parentKey = 1;
	            long modelKey = 0;
	            long versionKey = 0;
	            while (tokenizer.hasMoreTokens()) {
	                token = tokenizer.nextToken(".");
	                if (tokenizer.hasMoreTokens()) {
	                    ModelGroupsListBean subassemblyList = getModelGroupList(token,parentKey);
	                    if (subassemblyList != null) {
	                        ListIterator li = subassemblyList.getIterator();
	                        if (li.hasNext()) {
	                            ModelGroupsBean mgBean = (ModelGroupsBean)li.next();
	                            parentKey = mgBean.getModelKey();

	                        }
	                    }
	                } else {
	                    // The last segment is looked up among models and subassemblies under the
	                    // final parentKey, and only the first match's key is kept.
	                    ModelsAndSubassembliesListBean subassemblyList = getModelsAndSubassembliesList(token,parentKey);
	                    if (subassemblyList != null) {
	                        ListIterator li = subassemblyList.getIterator();
	                        if (li.hasNext()) {
	                            ModelsAndSubassembliesBean subBean = (ModelsAndSubassembliesBean)li.next();
	                            modelKey = subBean.getModelKey();
	                        }
	                    }
	                }
	            }
	            // Example: for 'G1.M', G1 is found with key 7 and M with model key 42, so versions
	            // with ModelKey 42 are queried. With versions 1 and 3, the VersionKey of version 3
	            // is chosen and its item key comes back as a string. modelKey 0 means no model
	            // matched, and the method returns null.
	            if (token != null && !"".equals(token) && modelKey > 0) {
	                ConfigVersionListBean versionListBean = (ConfigVersionListBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.ConfigVersionListBean");
	                IDsQuery query = QueryHelper.newWhereClause("ModelKey", DsQueryOperators.EQUALS, modelKey);
	                // query for bean list. Run without any query options.
	                DataContext dc = new DataContext();
	                versionListBean.restore(dc,query);
	                // Starting at -1 lets the first version number of 0 or more win. If there are
	                // no version rows, versionKey stays 0 and getItemBean is queried with 0.
	                long curentVersion = -1;
	                ListIterator li = versionListBean.getIterator();
	                while (li.hasNext()) {
	                    ConfigVersionBean versionBean = (ConfigVersionBean)li.next();
	                    long version = versionBean.getVersionNo();
	                    if (version > curentVersion) {
	                        curentVersion = version;
	                        versionKey = versionBean.getVersionKey();
	                    }
	                }
	                ItemsBean itemsBean = getItemBean(versionKey);
	                if (itemsBean != null)
	                    id = "" + itemsBean.getItemKey().longValue();
	            }
	        }
	        return id;
	    }

	    /**
	     * Matches both Name and ParentKey exactly, with setMaxResults(-1) on the data context;
	     * getOGIdFromPath uses only the first row.
	     */
	    public static ModelGroupsListBean getModelGroupList(String name, long parentKey) throws ICCException {
	        ModelGroupsListBean modelGroupListBean = (ModelGroupsListBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.ModelGroupsListBean");
	        IDsQuery query = QueryHelper.newWhereClause("Name", DsQueryOperators.EQUALS, name);
	        query = QueryHelper.addWhereClause(query, DsQueryOperators.AND, "ParentKey", DsQueryOperators.EQUALS, parentKey);
	        DataContext dc = new DataContext();
	        dc.setMaxResults(-1);
	        modelGroupListBean.restore(dc, query);
	        return modelGroupListBean;
	    }

	    /**
	     * Same query shape as getModelGroupList, run against the models-and-subassemblies list for
	     * the last path segment.
	     */
	    public static ModelsAndSubassembliesListBean getModelsAndSubassembliesList(String name, long parentKey) throws ICCException {
	        ModelsAndSubassembliesListBean subassembliesListBean = (ModelsAndSubassembliesListBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.ModelsAndSubassembliesListBean");
	        IDsQuery query = QueryHelper.newWhereClause("Name", DsQueryOperators.EQUALS, name);
	        query = QueryHelper.addWhereClause(query, DsQueryOperators.AND, "ParentKey", DsQueryOperators.EQUALS, parentKey);
	        DataContext dc = new DataContext();
	        dc.setMaxResults(-1);
	        subassembliesListBean.restore(dc, query);
	        return subassembliesListBean;
	    }

	    public static ItemsBean getItemBean(long versionKey) throws ICCException {
	        // Stays null when the query returns no rows, so getOGIdFromPath then returns a null
	        // id.
	        ItemsBean itemBean = null;
	        ItemsListBean itemsListBean = (ItemsListBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.ItemsListBean");
	        IDsQuery query = QueryHelper.newWhereClause("ParentKey", DsQueryOperators.EQUALS, new Long(-1));
	        query = QueryHelper.addWhereClause(query, DsQueryOperators.AND, "VersionKey", DsQueryOperators.EQUALS, versionKey);
	        // query for bean list; the last matching item is returned
	        DataContext dc = new DataContext();
	        dc.setMaxResults(-1);
	        itemsListBean.restore(dc,query);
	        ListIterator li = itemsListBean.getIterator();
	        while (li.hasNext()) {
	            itemBean = (ItemsBean)li.next();
	        }
	        return itemBean;
	    }
}
