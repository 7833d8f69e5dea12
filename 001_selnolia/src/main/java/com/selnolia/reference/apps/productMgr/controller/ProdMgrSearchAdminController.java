/*
 * Serves the search-index admin page. execute reads the OP request parameter and runs at most one
 * action. The actions are a full or incremental index build, posted as an XML maintenance request
 * on a separate thread; activating a chosen or the latest index set; refreshing the search
 * configuration; deleting one index set; or trimming index sets and update-log rows older than a
 * date. execute then restores the selected product category to work out the user's permissions,
 * loads the index-set list and the active index path into request attributes, and forwards to the
 * JSP. catalogIndexsetName, read once in the constructor, is shared by activation and the
 * current-path lookup. Failures of build, activate-latest and refresh are swallowed so the page
 * still renders, while activate, delete and trim let their ICCException escape.
 */
package com.selnolia.reference.apps.productMgr.controller;

import com.selnolia.api.appservices.productService.IBizIndexSet;
import com.selnolia.api.appservices.productService.IBizIndexSetList;
import com.selnolia.api.appservices.productService.IBizProductCategory;
import com.selnolia.api.appservices.productService.helper.PmMvcHelper;
import com.selnolia.api.appservices.search.ConfigurationBroker;
import com.selnolia.api.appservices.search.SessionContext;
import com.selnolia.api.appservices.search.configuration.IndexSetConfiguration;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.IDsUpdate;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.dataservices.UpdateHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.appservices.productService.BizIndexSetListBean;
import com.selnolia.appservices.productService.ProdServBeanRoot;
import com.selnolia.appservices.search.indexBuilder.IndexSetManager;
import com.selnolia.bean.simple.EntityUpdatedLogBean;
import com.selnolia.bean.simple.EntityUpdatedLogListBean;
import com.selnolia.bean.simple.IDataEntityUpdatedLog;
import com.selnolia.bean.simple.IDataEntityUpdatedLogList;
import com.selnolia.bean.simple.IndexMaintenanceBean;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.caf.controller.ForwardController;
import com.selnolia.dcm.core.BeanTableDefault;
import com.selnolia.dcm.core.BizObjTable;
import com.selnolia.dcm.core.ControllerException;
import com.selnolia.dcm.messaging.MessagingHelper;
import com.selnolia.dcm.messaging.XMLRequestGenerator;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;

public class ProdMgrSearchAdminController extends ForwardController
{
	protected static final String XML_RESPONSE_FAILED = "XML response failed to return business object.";
	private static final Logger log = LogManager.getLogger(ProdMgrSearchAdminController.class);
	protected static final String USER_LOGIN = "UserLogin";
	protected static final String USER_AUTHENTICATOR = "UserAuthenticator";
	public static final String PC_IN_PARAM_CURRENT_PC = "PMSelectedPC";
	public static final String PC_OUT_PARAM_CURRENT_PC = "PMSelectedPC";
	public static final String PROD_IN_PARAM_START_DAY="StartDate";
	public static final String PROD_IN_PARAM_START_MONTH="StartMonth";
	public static final String PROD_IN_PARAM_START_YEAR="StartYear";
	/**
	 * Fallbacks used by processIndex when the thread-count or list-size preference is blank or not
	 * a valid long.
	 */
	public static final Long DEFAULT_NUMBER_OF_BUILDER_THREADS = new Long(1);
	public static final Long DEFAULT_LIST_SIZE_PER_THREAD = new Long(200);
	
	/**
	 * Trimmed value of ProductMgr.SearchAdmin.indexSetName, or null when the preference is absent;
	 * activation and getCurrentIndexSetPath pass it as the name of the catalog index set.
	 */
	protected String catalogIndexsetName = null;
	
	public ProdMgrSearchAdminController()
	{
		// get the configuration parameter
		String tmp = LegacyPreferences.getString("ProductMgr.SearchAdmin.indexSetName");
		catalogIndexsetName = tmp != null ? tmp.trim() : null;
	}

	@Override
	public void execute() throws ControllerException, ICCException, IOException
	{
		Long currPC = null;
		// A missing or empty PMSelectedPC becomes -1, while a non-numeric one aborts the whole
		// request with an ICCException.
		String tmp = request.getParameter(PC_IN_PARAM_CURRENT_PC);
		if (tmp != null && tmp.length() > 0)
		{
			try
			{
				currPC = new Long(tmp);
			}
			catch (Exception e)
			{
				throw new ICCException(e);
			}

		}
		else
		{
			currPC = new Long(-1);
		}
		String indexSetKeyStr = request.getParameter("IndexSetKey");
		Long indexSetKey = null;
		try
		{
			// new Long(null) also throws NumberFormatException, so indexSetKey stays null when the
			// parameter is absent or not numeric, and that null reaches the incremental build,
			// activate and delete.
			indexSetKey = new Long(indexSetKeyStr);
		}
		catch(NumberFormatException e)
		{
		}
		User user = User.getCurrentUser();
		request.setAttribute(USER_LOGIN, user.getUserLogin());
		
		String OP = request.getParameter("OP");
		if( (OP != null) && (OP.equals("buildIndex")) )
		{
			try
			{
				// A full build ignores indexSetKey because it writes to the configured index set
				// name.
				String result = processIndex(true,null);
				request.setAttribute("result",result);
			}
			catch(Exception e)
			{				
			}
		}
		else if( (OP != null) && (OP.equals("buildIndexIncremental")) )
		{
			try
			{
				String result = processIndex(false,indexSetKey);
				request.setAttribute("result",result);
			}
			catch(Exception e)
			{				
			}
		}
		else if( (OP != null) && (OP.equals("activateLatest")) )
		{
			try
			{
				String path = activateLatestIndexSet();				
				request.setAttribute("result",path);
			}
			catch(Exception e)
			{				
			}
		}
		else if( (OP != null) && (OP.equals("refreshSearchConfiguration")) )
		{
			try
			{
				refreshSearchConfiguration();				
				request.setAttribute("result", "done" );
			}
			catch(Exception e)
			{				
			}
		}
		else if( (OP != null) && (OP.equals("activate")))
		{
			// Unlike the operations above, activate and delete are not wrapped, so their
			// ICCException ends the request before the page is built.
			String path = activateIndexSet(indexSetKey);
			request.setAttribute("result",path);
		}
		else if((OP != null) && (OP.equals("delete")))
		{
			deleteIndexSet(indexSetKey);
		}
		else if(OP != null && OP.equals("trim"))
		{
			Integer startDay = null;
			Integer startMonth = null;
			Integer startYear = null;
			try
			{
				// All three parts must parse, or the request fails; for example, StartYear=abc
				// throws before anything is deleted.
				startDay = new Integer(request.getParameter(PROD_IN_PARAM_START_DAY));
				startMonth = new Integer(request.getParameter(PROD_IN_PARAM_START_MONTH));
				startYear = new Integer(request.getParameter(PROD_IN_PARAM_START_YEAR));
			}
			catch (Exception e)
			{
				throw new ICCException(e);
			}
			Locale loc = SelnoliaI18N.getSelnoliaLocale();
			Calendar c = Calendar.getInstance(loc);			
			// Calendar months are zero-based, so StartMonth=0 with StartDay=15 and StartYear=2020
			// gives 15 January 2020 at 00:00:00 in the Selnolia locale's calendar.
			c.set(startYear.intValue(), startMonth.intValue(), startDay.intValue() , 0, 0, 0 );
			trimIndexSets(new Timestamp(c.getTime().getTime()));
		}
		else if (OP != null && OP.equals("refreshPage"))
		{
		}

		// restore the selected product category to determine the user's permissions
		IBizProductCategory pcb = (IBizProductCategory)OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizProductCategory");
		pcb.setProductCategoryKey(currPC);
		DataContext ndc = ((ProdServBeanRoot)pcb).getDefaultDataContext();
		// Access checking is turned off on the category's default data context so the category can
		// be restored whatever the user's rights; readOnly and permissions are then worked out
		// from the user and that restored category.
		ndc.disableAccessCheck();
		pcb.restoreAndReturnBoolean();
		request.setAttribute("readOnly", PmMvcHelper.isReadOnly(user, pcb));
		request.setAttribute("permissions", PmMvcHelper.definePermit(user, pcb));

		// When the preference is missing or not an integer, parseInt throws and the list is capped
		// at 500 index sets.
		String sMaxCount = LegacyPreferences.getProperty("BusinessRule.ProductMgr.maxRecordCount");
		int maxCount = 500;
		try
		{
			maxCount = Integer.parseInt( sMaxCount );
		}
		catch( Exception e )
		{
		}
		List indexSets = getIndexSet(maxCount);
		String curPath = getCurrentIndexSetPath();
		
		request.setAttribute("indexSets", indexSets);
		request.setAttribute(PC_OUT_PARAM_CURRENT_PC, currPC);
		request.setAttribute("curIndexPath", curPath);

		callJSP();
	}

	/**
	 * Resolves the active index set for catalogIndexsetName through a new SessionContext and
	 * returns its configured directory path; any failure is printed and rethrown.
	 */
	private String getCurrentIndexSetPath() throws ICCException
	{
		try
		{
			SessionContext cntx = new SessionContext(catalogIndexsetName);
			IndexSetConfiguration ic = cntx.getIndexSet().getIndexSetConfiguration();
			String path = ic.getIndexSetPath();
			return path;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new ICCException(e);
		}
	}

	/**
	 * Hands the key straight to IndexSetManager, including a null key, and wraps any failure in
	 * ICCException.
	 */
	private void deleteIndexSet(Long key) throws ICCException
	{
		try
		{
			IndexSetManager.getInstance().deleteIndexSet(key);
		}
		catch(Exception e)
		{
			throw new ICCException(e);
		}
	}
		
	/**
	 * Deletes every index set whose UpdateDate is on or before aDate, one by one through
	 * deleteIndexSet, and then erases update-log rows up to the same date. Both queries are
	 * unlimited and unpaged, with access checks on. If one delete fails, the loop stops, sets
	 * already removed stay removed, and the update log is left untrimmed.
	 */
	private void trimIndexSets(Timestamp aDate) throws ICCException
	{
		DataContext dc = new DataContext();
		dc.setMaxResults(-1);
		dc.setNumPerPage(-1);
		dc.enableAccessCheck();

		IBizIndexSetList isl = (IBizIndexSetList) OMWrapper.getObject(BizIndexSetListBean.class);
		IDsQuery q = QueryHelper.newWhereClause("UpdateDate", DsQueryOperators.LE, aDate);
		isl.restore(dc,q);
		List iList = isl.getIndexSets();
		int count = 0;
		for(count=0; count < iList.size(); count++)
		{
			IBizIndexSet indexSet = (IBizIndexSet)iList.get(count);
			deleteIndexSet(indexSet.getIndexSetKey());
		}
		trimUpdatedEntities(aDate);
	}
	
	/**
	 * Removes update-log entries with UpdateDate on or before aDate in a single erase built from a
	 * blank log bean and the date clause; data-services errors are only logged, so trimIndexSets
	 * still succeeds.
	 */
	private void trimUpdatedEntities(Timestamp aDate) throws ICCException
	{
		DataContext dc = new DataContext();
		dc.setMaxResults(-1);
		dc.setNumPerPage(-1);
		dc.enableAccessCheck();
		IDataEntityUpdatedLogList uel = (IDataEntityUpdatedLogList) OMWrapper.getObject(EntityUpdatedLogListBean.class);
		IDsQuery q = QueryHelper.newWhereClause("UpdateDate", DsQueryOperators.LE, aDate);
		try
		{
			IDataEntityUpdatedLog ue = (IDataEntityUpdatedLog)OMWrapper.getObject(EntityUpdatedLogBean.class);
			IDsUpdate u = UpdateHelper.newErase(ue,q);
			u.persist();
		}
		catch(DataServicesException e)
		{
			log.warn("There was error in trimming the updated entities",e);
		}
	}
	
	private String activateIndexSet(Long key) throws ICCException
	{
		try
		{
			
			// Restores the stored index set for key, activates its directory under the catalog
			// index set name, and returns that directory for display as the result.
			IBizIndexSet is = (IBizIndexSet)OMWrapper.getObjectByName("com.selnolia.appservices.productService.BizIndexSetBean");
			is.setIndexSetKey(key);
			is.restoreAndReturnBoolean();
			IndexSetManager.getInstance().activateIndexSet(catalogIndexsetName, is.getIndexSetPath());
			return is.getIndexSetPath();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new ICCException(e);
		}
			
	}
			
	private String activateLatestIndexSet() throws ICCException
	{
		try
		{
			// The server id is passed along so the latest valid index set is chosen for this
			// server as well as for the catalog name.
			String serverID = LegacyPreferences.getString("C3_Commerce_Manager.General.ServerId");
			IBizIndexSetList isl = (IBizIndexSetList)OMWrapper.getObjectByName("com.selnolia.appservices.productService.BizIndexSetListBean");
			IBizIndexSet is = isl.getLatestValidIndexSet(catalogIndexsetName, serverID);
			IndexSetManager.getInstance().activateIndexSet(catalogIndexsetName, is.getIndexSetPath());
			return is.getIndexSetPath();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new ICCException(e);
		}
	}

	private void refreshSearchConfiguration() throws ICCException
	{
		try
		{
			ConfigurationBroker broker = ConfigurationBroker.getInstance();
			broker.refreshConfiguration();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new ICCException(e);
		}
	}
	
	////////////////////////////////////////////////////////////////////////////
	private String processIndex(boolean aFullBuild, Long indexSetKey) throws ICCException
	{
		String sResult = null;
		try
		{
			// build the index maintenance request
			String msgCategory = MessagingHelper.getNativeMessageCategory();
			XMLRequestGenerator xmlGen = new XMLRequestGenerator(msgCategory);
			
			// Credentials for the remote request come from the UserLogin and UserAuthenticator
			// request parameters, not from the UserLogin attribute that execute sets.
			String userLogin = request.getParameter(USER_LOGIN);
			String password = request.getParameter(USER_AUTHENTICATOR);
			xmlGen.setRemoteUserName(userLogin);
			xmlGen.setRemotePassword(password);
            
			// The configured name is read again here rather than taken from catalogIndexsetName,
			// and it is overwritten below for incremental builds.
			String tmp = LegacyPreferences.getString("ProductMgr.SearchAdmin.indexSetName");
			String indexSetName = tmp != null ? tmp.trim() : null;
			
            tmp = LegacyPreferences.getString("BusinessRule.ProductMgr.SearchAdmin.updateListName");
            String updateListName = tmp != null ? tmp.trim() : null;
            // A value of None, matched without regard to case, disables the update list the same
            // way an absent preference does.
            updateListName = ((updateListName != null) && !updateListName.equalsIgnoreCase("None")) ? updateListName :  null;

			tmp = LegacyPreferences.getString("ProductMgr.SearchAdmin.checkDBUpdateList");
            // Defaults to TRUE; only a value of false, in any case, turns the database update-list
            // check off.
            Boolean checkDBUpdateList = tmp != null && tmp.equalsIgnoreCase("false") ? Boolean.FALSE : Boolean.TRUE;
            
            tmp = LegacyPreferences.getString("BusinessRule.ProductMgr.SearchAdmin.emailAddress");
            String emailAddress = tmp != null ? tmp.trim() : null;
            emailAddress = ((emailAddress != null) && !emailAddress.equalsIgnoreCase("None")) ? emailAddress :  null;
            
            // Full and incremental builds have separate thread-count and list-size preferences.
            if( aFullBuild )
	            tmp = LegacyPreferences.getString("ProductMgr.SearchAdmin.numberOfBuilderThreads");
            else
	            tmp = LegacyPreferences.getString("ProductMgr.SearchAdmin.numberOfBuilderThreadsIncremental");
	            
            Long numberOfBuilderThreads = null;
            // A blank value or one that will not parse falls back to the default; for example, "4"
            // gives 4 threads, while "four" or "" gives 1.
            if(tmp != null && tmp.trim().length() > 0)
            {
	            try
    	        {
        	    	numberOfBuilderThreads = new Long(tmp);
            	}
	            catch(Exception ex)
    	        {
        	    	numberOfBuilderThreads = DEFAULT_NUMBER_OF_BUILDER_THREADS;
            	}
            }
            else
    	        numberOfBuilderThreads = DEFAULT_NUMBER_OF_BUILDER_THREADS;
            
            if( aFullBuild )
	            tmp = LegacyPreferences.getString("ProductMgr.SearchAdmin.listSizePerThread");
            else
	            tmp = LegacyPreferences.getString("ProductMgr.SearchAdmin.listSizePerThreadIncremental");
            
            Long listSizePerThread = null;
            // Same fallback rule as the thread count, with a default of 200 entries per thread.
            if(tmp != null && tmp.trim().length() > 0)
            {
	            try
    	        {
        	    	listSizePerThread = new Long(tmp);
            	}
	            catch(Exception ex)
    	        {
        	    	listSizePerThread = DEFAULT_LIST_SIZE_PER_THREAD;
            	}
            }
            else
    	        listSizePerThread = DEFAULT_LIST_SIZE_PER_THREAD;
            
            Timestamp startingFrom = null;
            // For a full build, the configured name serves as both the index set name and the
            // path, and startingFrom stays null.
            String indexSetPath = indexSetName;
            if(! aFullBuild )
            {
				IBizIndexSet is;
	            try
            	{
		            is = (IBizIndexSet)OMWrapper.getObjectByName("com.selnolia.appservices.productService.BizIndexSetBean");
            		is.setIndexSetKey(indexSetKey);
		            is.restoreAndReturnBoolean();
            		indexSetName = is.getName();
            		indexSetPath = is.getIndexSetPath();
			        startingFrom = is.getUpdateDate();
		    	} 
		    	catch(Exception e)
				{
		            e.printStackTrace();
				    throw new ICCException(e);
				}
            }

			BizObjTable bizObjTable = new BeanTableDefault();
			IndexMaintenanceBean bean = new IndexMaintenanceBean();
			
		    // The command name is the only field that differs by build type apart from the values
		    // chosen above.
		    bean.setCommandName( (aFullBuild ? "BuildIndexFull" : "BuildIndexIncrementalNew") );
		    bean.setIndexSetName(indexSetName);
			bean.setIndexSetPath(indexSetPath);
		    bean.setUpdateListName(updateListName);
		    bean.setCheckDBUpdateList(checkDBUpdateList);
		    bean.setStartingFrom(startingFrom);
		    bean.setRunningMode("Build");
		    bean.setEmailAddress(emailAddress);
		    bean.setNumberOfBuilderThreads(numberOfBuilderThreads);
		    bean.setListSizePerThread(listSizePerThread);
		    bizObjTable.putBean(bean);
  
            // The single maintenance bean is wrapped in a MaintainIndex XML request document for
            // the posting thread.
            Document doc = xmlGen.beansToXMLRequest("MaintainIndex", null, bizObjTable);
			// Posting runs on its own thread with the current user; the success flag is read right
			// after start.
			PostToBuilderThread postThread = new PostToBuilderThread(this, doc, User.getCurrentUser());
			postThread.start();
					
			if( postThread.getSuccess() == false )
				throw new ICCException("Failed to post the message for index building process");
				
			// Waits 5000 ms before reporting success back to the page.
			Thread.currentThread().sleep(5000);
			
			return "success";
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new ICCException(e);
		}
	}

	/**
	 * Returns up to n index sets in a single unpaged list, with no filter and access checks
	 * enabled, for the page's index-set table.
	 */
	private List getIndexSet(int n) throws ICCException
	{
		DataContext dc = new DataContext();
		dc.setMaxResults(n);
		dc.setNumPerPage(-1);
		dc.enableAccessCheck();

		IBizIndexSetList isl = (IBizIndexSetList) OMWrapper.getObjectByName("com.selnolia.appservices.productService.BizIndexSetListBean");
		isl.restore( dc, null );
		return isl.getIndexSets();
	}
}
