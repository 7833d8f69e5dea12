package com.selnolia.apps.mktMgr.mdf.bizAPI;

import com.selnolia.api.apps.mktMgr.mdf.IProgram;
import com.selnolia.api.apps.mktMgr.mdf.MDFException;
import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDataBeanIterator;
import com.selnolia.api.dataservices.IDataList;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.dataservices.SortDefinition;
import com.selnolia.api.eventbus.SelnoliaEvent;
import com.selnolia.api.eventbus.EventBus;
import com.selnolia.api.eventbus.EventBusException;
import com.selnolia.api.eventbus.EventProducer;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IAccMDFActivityList;
import com.selnolia.bean.simple.IAccMDFPartnerXProgramList;
import com.selnolia.bean.simple.IAccMDFProgram;
import com.selnolia.bean.simple.IRdMDFProgram;
import com.selnolia.bean.simple.IRdMDFProgramAssignmentList;
import com.selnolia.bean.simple.IRdUser;
import com.selnolia.bean.simple.MDFActivityBean;
import com.selnolia.bean.simple.MDFActivityListBean;
import com.selnolia.bean.simple.MDFPartnerXProgramListBean;
import com.selnolia.bean.simple.MDFProgramAssignmentBean;
import com.selnolia.bean.simple.MDFProgramAssignmentListBean;
import com.selnolia.bean.simple.MDFProgramBean;
import com.selnolia.bean.simple.MDFProgramListBean;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.core.SelnoliaAppEnv;
import com.selnolia.reference.apps.mktMgr.mdf.MDFConstants;
import com.selnolia.reference.apps.mktMgr.mdf.MDFProgramActivatedEvent;
import com.selnolia.reference.apps.mktMgr.mdf.MDFProgramAssignedEvent;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This <code>Program</code> class implements the <code>IProgram</code> interface.
 *
 **/

public class Program implements IProgram, EventProducer
{
    /**
     * Constructor, restores the MDFProgramBean with the given key, or initializes a new one
     * if the key is not positive.
     * @param programKey the key of the program to restore
     * @throws MDFException thrown if an exception encountered 
     */
    public Program(Long programKey) throws MDFException {
    	try {
    		// First, check to ensure us not trying to pass in a null programKey.
    		if (programKey == null) {
    			ResourceBundle rb = SelnoliaI18N.getBundle("com.selnolia.reference.apps.mktMgr.mdf.ProgramsResourceBundle");
    			String message = rb.getString("CMGT_E_PROGRAM_OBJECT_CREATE_FAILED");
    			throw new MDFException(message);		    	
    		}
    		// Get the program bean and, if passing in a valid programKey, then try to restore the program bean.
    		m_programBean = (MDFProgramBean)OMWrapper.getObject(MDFProgramBean.class);
    		// Null is rejected above because unboxing it in this comparison would throw a
    		// NullPointerException. Zero or a negative key creates a new, unsaved program instead
    		// of restoring one.
    		if (programKey > 0) {
    			m_programBean.setProgramKey(programKey);
    			m_programBean.restore(null, null);
    		} 
    		else {
    			// Attempting to create a new MDFProgram. In which case, require all correct attributes to be initialized.
    			m_programBean.setProgramStatusCode(MDFConstants.STATUS_IN_CREATION);
    			m_programBean.setMarketPlanUploaded("N");				// default: no one has uploaded a market plan.
    			m_programBean.setCMNotificationFlag("N");			// default: do not notify Channel Mgrs when program is activated.
    			// Creator, updater and owner all take the current session user, so this path needs
    			// a session with a logged-in user.
    			m_programBean.setCreatedBy(SelnoliaAppEnv.getCurrentSession().getUser().getUserKey());
    			m_programBean.setUpdatedBy(SelnoliaAppEnv.getCurrentSession().getUser().getUserKey());
    			m_programBean.setOwnedBy(SelnoliaAppEnv.getCurrentSession().getUser().getUserKey());
    			m_programBean.setActiveFlag("Y");
    		}
    	}
	    catch (ICCException e) {
	    	// Checked data-service errors are wrapped with their cause kept.
	    	throw new MDFException(e.getMessage(), e);
	    }    		    	
    }

    /**	
     * Constructor, used to instantiate an existing MDFProgramBean.
     * @exception MDFException occurs when a null MDFProgramBean is passed in.
     */
	public Program(MDFProgramBean pBean) throws MDFException {
		// A null bean is refused here, so the other methods can use m_programBean without null
		// checks.
		if (pBean != null) {
	        m_programBean = pBean;
		}
	    else {	      
	    	ResourceBundle rb = SelnoliaI18N.getBundle("com.selnolia.reference.apps.mktMgr.mdf.ProgramsResourceBundle");
			String message = rb.getString("CMGT_E_PROGRAM_OBJECT_CREATE_FAILED");
			throw new MDFException(message);		    	
	    }
	}	
	
	/**
	 * getDataBean method returns the program bean associated with this <code>Program</code> object.
	 * @return the program bean associated with this <code>Program</code> object.
	 */
	public IAccMDFProgram getDataBean() {
		// The field itself is returned, so changes made through it affect this Program and are
		// stored by save().
		return this.m_programBean;
	}

	/**
	 * save method persists this program bean to the database.
	 * @exception MDFException thrown if an ICCException is encountered.  
	 */
	public void save() throws MDFException {
		try {
			// A program built from a non-positive key exists only in memory until this persist
			// succeeds.
			m_programBean.persist();
		}
		catch (ICCException e) {
			throw new MDFException(e.getMessage(), e);			
		}	
	}

	/**
	 * getName method returns the name of this MDF program.
	 * @return The name of this MDF program.
	 */
	public String getName() throws MDFException {
		return m_programBean.getName();
	}

	/**
	 * getPartnerXProgramList method returns an IAccMDFPartnerXProgramList for this IRdMDFProgramBean.
	 * @param dataContext is a DataContext object (used for paging, sorting and caching across query results).
	 * @param iDsQuery is an IDsQuery object (used for query statements)
	 * @param sortDefinitions is a Vector for sortDefinintion objects.
	 * @return IAccMDFPartnerXProgramList associated with the IRdMDFProgramBeans partners.
	 */
	public IAccMDFPartnerXProgramList getPartnerXProgramList(DataContext dataContext, IDsQuery iDsQuery, Vector sortDefinitions) throws MDFException
	{
		IAccMDFPartnerXProgramList partnerList = null;
		IDsQuery dsQuery = null;
		
		try {
			IPartnerMgrAPI partnerMgr = (IPartnerMgrAPI)OMWrapper.getObject(IPartnerMgrAPI.class );
			// Now create the IAccMDFPartnerXProgramList object
			partnerList = getPartnerList(dataContext, iDsQuery, sortDefinitions);
			return partnerList;
		}
		catch (ICCException ie) {
			throw new MDFException(ie.getMessage(), ie);
		}		
	}

	/**
	 * getPartnerList method returns an IAccMDFPartnerXProgramList for this IRdMDFProgramBean.
	 * @param dataContext is a DataContext object (used for paging, sorting and caching across query results).
	 * @param dsQuery is an IDsQuery object (used for query statements)
	 * @param sortDefinitions is a Vector for sortDefinintion objects.
	 * @return IAccMDFPartnerXProgramList associated with the IRdMDFProgramBeans partners.
	 */
	protected IAccMDFPartnerXProgramList getPartnerList(DataContext dataContext, IDsQuery dsQuery, Vector sortDefinitions) throws MDFException
	{
		// Now create the IAccMDFPartnerXProgramList object 
		try {
			MDFPartnerXProgramListBean partnerList = (MDFPartnerXProgramListBean)OMWrapper.getObject(MDFPartnerXProgramListBean.class);
					
			if (sortDefinitions != null) {
				int count = sortDefinitions.size();
				for (int i = 0; i < count; i++) {
					// Every element must be a SortDefinition, or a ClassCastException is thrown.
					SortDefinition sort = (SortDefinition) sortDefinitions.elementAt(i);
					partnerList.addSort(sort.getSortBy(), sort.getAscending());
				}
			}
			// Sorts are added before restore so that they apply to the rows restore loads.
			partnerList.restore(dataContext, dsQuery);

			return partnerList;		
		}
		catch (ICCException e) {
			throw new MDFException(e.getMessage(), e);	
		}
	}
	/**
	 * addEligiblePartnersOnlyClause method adds any appropriate query clause to indicate that only partners that are
	 * 'eligible' for this MDFProgram are to be returned to the GUI layer for onscreen display (or for updates).
	 * @param mainQuery is an IDsQuery object (used for query statements)
	 * @return IDsQuery param with any appropriate WHERE clause attached for the program's eligible partners.
	 */
 
	public IDsQuery addEligiblePartnersOnlyClause(IDsQuery mainQuery) throws MDFException
	{
		IDsQuery query = null;			// Queries to return when complete
		IDsQuery clauseQuery = null;	// Individual clause query objects
		ArrayList list = null;			// Used to convert Comma separated string value to ArrayList of Long objects
		
		// Must go grab the list of partner types, partner levels and territories for this program and then produce the appropriate query clauses.

		
		// First, if we've got elements in the program's partner type list, then include those in the WHERE clause
		String valueStr = m_programBean.getPartnerTypes();
		// A null or empty string skips a dimension and leaves it unrestricted. Any other string
		// adds a clause.
		if (valueStr != null && valueStr.length() > 0) {
			list = createListOfLongsFromString(valueStr);
			query = QueryHelper.newWhereClause("PartnerTypeCode", DsQueryOperators.EQUALS, list);
		}

		// Second, check if we've got elements in the program's partner level list, then include those in the WHERE clause
		valueStr = m_programBean.getPartnerLevels();
		if (valueStr != null && valueStr.length() > 0) {
			list = createListOfLongsFromString(valueStr);
			clauseQuery = QueryHelper.newWhereClause("PartnerLevelCode", DsQueryOperators.EQUALS, list);
			// If we have an active query with a previous where clause, then attach this query to the previous clause with an 'AND';
			if (query != null) {
				query = QueryHelper.joinWhereClauses(query, DsQueryOperators.AND, clauseQuery);
			} else {
				query = clauseQuery;
			}
		}
		
		// Finally, check to see if the program's territories are not null. If that is the case, then must do a subquery on PartnerTerritory
		valueStr = m_programBean.getPartnerTerritories();
		if (valueStr != null && valueStr.length() > 0) {
			// Every token must parse as a Long. A token with spaces, such as "1, 2", or with
			// letters, throws NumberFormatException out of this method.
			list = createListOfLongsFromString(valueStr);
			IDsQuery subQuery = QueryHelper.newWhereClause("TerritoryKey", DsQueryOperators.EQUALS, list);
			// Territories live on PartnerTerritory rather than on the partner, so partners are
			// matched by PartnerKey through a subquery on rows whose TerritoryKey is in the list.
			clauseQuery = QueryHelper.newSubQuery("PartnerKey", "PartnerTerritory", subQuery);
			// If we have an active query with previous where clause(s), then attach this query, and join using an 'AND'
			if (query != null) {
				query = QueryHelper.joinWhereClauses(query, DsQueryOperators.AND, clauseQuery);
			} else {
				query = clauseQuery;
			}
		}
		
		// Just before getting out of here, check to see that we've got a valid query to in/out. 
		// These query strings (valueStr) may still be 'empty' if the program allows ALL partner types, levels, 
		// and / or territories. So here, if we still do not have a valid query to attach, then just return the
		// input query. Otherwise, join the "Eligible Only" clauses with the input query, if there is one.
		if (query == null) {
			// With no restriction on any dimension the caller's query comes back unchanged, which
			// may be null.
			return mainQuery;
		}
		else {
			if (mainQuery != null) {
				// The eligibility clauses come first and the caller's query is joined after them.
				// Example: types "1,2", levels null, territories "7" give a type clause joined to
				// a territory subquery, then joined to mainQuery.
				return QueryHelper.joinWhereClauses(query, DsQueryOperators.AND, mainQuery); 
			}
			else {
				return query;
			}
		}
	}

	/**
	 * createListOfLongFromString method accepts a String parameter containing a comma delimited 'list' of keys,
	 * converts these to Long key objects,
	 * and adds each those Long keys to an ArrayList for returning to the caller.
	 * @param inputStr is a String object that is a collection of keys specified as Strings
	 * @return An ArrayList object of Long object representation of the input key specified as Strings type
	 */
	protected ArrayList createListOfLongsFromString(String inputStr)
	{
		// Empty tokens are skipped: "10,,20" becomes [10, 20], and "" becomes an empty list.
		StringTokenizer st = new StringTokenizer(inputStr, ",");
		ArrayList list = new ArrayList();
		while(st.hasMoreTokens()) {
			list.add(new Long(st.nextToken()));
		}
		return list;
	}
		
	/**
	 * assignPartners method assigns the Partner keys provided to this MDFProgram by persisting
	 * an MDFProgramAssignment bean for each partner that is not already assigned.
	 * @param partnerList is an ArrayList collection of Partner keys of partners to be assigned to an MDFProgram
	 * @exception MDFException thrown when a data persistence error occurs when assigning Partners
	 */
	public void assignPartners(ArrayList partnerList) throws	MDFException
	{
		MDFProgramAssignmentBean assignBean = null;

		// Iterate thru the ArrayList of Partner Keys and assign those partners to the program if they are not 
		// already assigned to the program. Each assignment bean's programKey is set to that of this program's,
		// which can be easily obtained via the ProgramBean associated with this Program API
		ListIterator partnerIterator = partnerList.listIterator();
		while (partnerIterator.hasNext()) {
			boolean isDuplicate = true;
			Long partnerKey = (Long) partnerIterator.next();
			// See if the partner has already been assigned. If that is the case, then do not assign that partner again.
			try{
				assignBean = (MDFProgramAssignmentBean) OMWrapper.getObject(MDFProgramAssignmentBean.class);
	 			assignBean.setPartnerKey(partnerKey);
				assignBean.setProgramKey(m_programBean.getProgramKey());
				assignBean.setCreatedBy(SelnoliaAppEnv.getCurrentSession().getUser().getUserKey());
				assignBean.setUpdatedBy(SelnoliaAppEnv.getCurrentSession().getUser().getUserKey());
				assignBean.setOwnedBy(SelnoliaAppEnv.getCurrentSession().getUser().getUserKey());
				assignBean.setActiveFlag("Y");
			}
			catch (ICCException beanException){
				throw new MDFException(beanException.getMessage());
			}
			
			
			// Call restore to attempt to load the bean instance. If that works, then we have a duplicate key
			// and no further processing is required. If it fails, then the assignment is new.
			try
			{
				// A successful restore means a row for this partner and program already exists.
				// Any ICCException from restore, not only a missing row, is taken to mean "not
				// assigned", and the bean is then persisted as new.
				assignBean.restore(null, null);
			}
			catch (ICCException restoreException) {
				isDuplicate = false;
			}

			if( !isDuplicate )	// No duplication found
			{
				try{
					// A failure here ends the loop. Partners earlier in the list stay assigned,
					// and their events have already been fired.
					assignBean.persist();
				} catch (Exception e) {
					throw new MDFException("Failed to persist partner assignment");
				}
				// Fire an MDFProgramAssignedEvent to notify of the new program assignment
				firePartnerAssignmentEvent(assignBean);
			}
		} // end of while loop thru partnerIterator
	}
	
	/**
	 * firePartnerAssignmentEvent method creates and fires the MDFProgramAssignedEvent
	 * for assigning a partner to this program instance. 
	 * @param assignBean The bean for assigning a Partner to an MDFProgram
	 */
	protected void firePartnerAssignmentEvent(MDFProgramAssignmentBean assignBean)
	{
		log.debug("Firing MDFProgramAssignedEvent");

		// Retrieve the event bus
		EventBus bus = EventBus.getInstance();

		// Retrieve the action instance of the event
		String actionEvent = "com.selnolia.reference.apps.mktMgr.mdf.MDFProgramAssignedEvent";
		IRdUser user = User.getCurrentUser().getUserBean();

		try{
			// Create the action instance of the event
			SelnoliaEvent event = (SelnoliaEvent) OMWrapper.getObject(MDFProgramAssignedEvent.class, assignBean, user, (EventProducer) this);

			// Fire the event
			bus.fireEvent(event);
		}
		catch(ICCException iccException){
			iccException.printStackTrace();
		}
		catch(EventBusException eventBusException){
			eventBusException.printStackTrace();
		}
	}

	/**
	 * unassignPartners method accepts an ArrayList of keys (representing partner ids) that are to be unassigned 
	 * from this MDF program.
	 * @param partnerList a Collection of <b> Partner Key </B> objects.
	 * @throws MDFException thrown when a data persistence failure indicates something went wrong during the unassignment of partners
	 *  from this MDF program.
	 */
	public void unassignPartners(ArrayList partnerList) 
		throws MDFException
	{
		MDFProgramAssignmentBean assignBean = null;
		
		// Iterate thru the ArrayList of Partner Keys. For each partner, get a bean and set the data 
		// values for the bean (partnerKey and programKey). If the assignment exists, erase it and persist the bean.
		ListIterator partnerIterator = partnerList.listIterator();
		while (partnerIterator.hasNext()) {
			boolean isDuplicate = true;
			Long partnerKey = (Long) partnerIterator.next();
			if (log.isDebugEnabled()) log.debug("Erasing assignment for partner "+partnerKey+" to program "+m_programBean.getProgramKey());
			// See if the partner assignment has already been done. If it HAS, then erase the bean. 
			try{
				assignBean = (MDFProgramAssignmentBean) OMWrapper.getObject(MDFProgramAssignmentBean.class);
	 			// Only partner and program keys are set, because this bean serves just to look up
	 			// and erase the existing row.
	 			assignBean.setPartnerKey(partnerKey);
				assignBean.setProgramKey(m_programBean.getProgramKey());
			}
			catch (ICCException beanException){
				throw new MDFException(beanException.getMessage());
			}
			
			// Call restore to attempt to load the bean instance. If that works, then the assignment exists.
			// If it fails, there is nothing to erase.
			try
			{
				// As in assignPartners, any restore failure counts as "no assignment", and that
				// partner is skipped without an error.
				assignBean.restore(null, null);
			}
			catch (ICCException restoreException) {
				isDuplicate = false;
			}
			if( isDuplicate )	// Assignment exists
			{
				// Use IDataBean.erase method to mark the current assignment bean as erased. When the persist() method is then executed, 
				// that row will be removed from the database table.
				try{
					assignBean.erase();
					assignBean.persist();
				} catch (Exception e) {
					// A failure stops the loop, and erasures already persisted for earlier
					// partners are kept.
					throw new MDFException("Failed to erase partner assignment");
				}
			}
		} // end of while loop thru partnerIterator
	}
	
	/**
	 * getAssignedPartnersList method returns an IRdMDFProgramAssignmentList for this IRdMDFProgramBean.
	 * @return IRdMDFProgramAssignmentList is the ProgramAssingmentList associated with the IRdMDFProgramBeans partners.
	 */
	public IRdMDFProgramAssignmentList getAssignedPartnersList() throws MDFException
	{
		// Now create the IRdMDFProgramAssignmentList object 
		try {
			// Create the where clause using the program Id as the key to retrieve the partner program assignment list
			IDsQuery ds = QueryHelper.newWhereClause("ProgramKey", DsQueryOperators.EQUALS_IGNORE_CASE, m_programBean.getProgramKey());
			MDFProgramAssignmentListBean assignmentList = (MDFProgramAssignmentListBean)OMWrapper.getObject(MDFProgramAssignmentListBean.class);
			
			// NOTE: We must set the max number of results to -1 and the number per page to -1 in the DataContext object so we are assured of getting ALL of the assignments
			DataContext context = new DataContext();
			// These settings also apply to deleteAllAssignments and fireActivateProgramEvents,
			// which rely on this list holding every assignment.
			context.setMaxResults(-1);
			context.setNumPerPage(-1);
			assignmentList.restore(context, ds);
			return assignmentList;
		}
		catch (ICCException e) {
			throw new MDFException(e.getMessage(), e);	
		}		
	}


	/**
	 * getActivityList method returns an IAccMDFActivityList for this IRdMDFProgramBean.
	 * @return IAccMDFActivityList associated with the IRdMDFProgramBeans activities.
	 */
	public IAccMDFActivityList getActivityList(DataContext dataContext, IDsQuery newQuery, Vector sortDefinitions) throws MDFException
	{
		IDsQuery query = null;
		IDsQuery whereClause = QueryHelper.newWhereClause("ProgramKey", DsQueryOperators.EQUALS_IGNORE_CASE, m_programBean.getProgramKey());

		// Create the query object
		query = whereClause;

		// Now, attach the new Query to the Where Clause from this program
		if (newQuery != null) {
		    // The program-key clause comes first, so the caller's query can only narrow results
		    // within this program.
		    query = QueryHelper.joinWhereClauses(query, DsQueryOperators.AND, newQuery);
		}
		
		// Now get the list of activities for this program according to the criteria indicated by the parameters.
		try {
			MDFActivityListBean activityList = (MDFActivityListBean)OMWrapper.getObject(MDFActivityListBean.class);
			if (sortDefinitions != null) {
				int count = sortDefinitions.size();
				for (int i = 0; i < count; i++) {
					SortDefinition sort = (SortDefinition) sortDefinitions.elementAt(i);
					activityList.addSort(sort.getSortBy(), sort.getAscending());
				}
			}
			activityList.restore(dataContext, query);

			return activityList;		
		}
		catch (ICCException e) {
			throw new MDFException(e.getMessage(), e);	
		}	
	}	
	
	
	/**
	 * deleteActivity method does nothing in this implementation.
	 * @param activityList the activity list
	 * @param activityKey the key of the activity
	 * @throws MDFException thrown when encountering an exception 
	 */
	public void deleteActivity(IAccMDFActivityList activityList, Long activityKey) throws MDFException {
	}	
	

	/**
	 * mustNotifyChannelMgrs method returns a Boolean indicating whether the program's CMNotificationFlag (Y/N) is set 
	 * (or not) so that channel managers are notified when this program is activated. If the program's 
	 * flag is 'Y', then the result is TRUE. Otherwise the result is FALSE.
	 * @return boolean value that indicates whether channel managers are notified when the program is activated.
	 */
	public boolean mustNotifyChannelMgrs()
	{
		String notifyFlag = m_programBean.getCMNotificationFlag();
		// Only an exact "Y" counts. Null, "y" or any other value gives false.
		if ( (notifyFlag != null) && (notifyFlag.equals("Y")) ) {
			return true;
		}
		return false;
	}

	/**
	 * addUploadedMPlanURI method stores the URL for an uploaded marketing plan.
	 * @param uriStr is the URL for the marketing plan that has been uploaded.
	 * @exception MDFException occurs during setting the Marketing Plan URI or MarketingPlanUploaded status
	 */
	public void addUploadedMPlanURI(String uriStr) throws MDFException
	{
		try {
			m_programBean.setMarketPlanURL(uriStr);
			// The URL and the uploaded flag are set together. Neither is stored until save().
			m_programBean.setMarketPlanUploaded("Y");
		}
		catch (ICCException ie) {
			throw new MDFException(ie);
		}
	}

	/**
	 * getProfileTypesList method returns an ArrayList of String values
	 * of the partner types to which this MDF Program is made available. 
	 * @return the list of partner types qualified for this program, or null if none are set.
	 */
	public ArrayList getProfileTypesList()
	{
		String values = m_programBean.getPartnerTypes();		
		return getListFromCommaSeparatedString(values);
	}

	/**
	 * getProfileLevelsList method returns an ArrayList of String values
	 * of the partner levels to which this MDF Program is made available. 
	 * @return the list of partner levels qualified for this program, or null if none are set.
	 */
	public ArrayList getProfileLevelsList()
	{
		String values = m_programBean.getPartnerLevels();		
		return getListFromCommaSeparatedString(values);
	}
	
	/**
	 * getTerritoriesList method returns an ArrayList of String values
	 * of the territories to which this MDF Program is made available. 
	 * @return the list of territories qualified for this program, or null if none are set.
	 */
	public ArrayList getTerritoriesList()
	{
		String values = m_programBean.getPartnerTerritories();		
		return getListFromCommaSeparatedString(values);
	}
	
	/**
	 * Take in an IDataList which contains programs and remove this program from the
	 * list, together with its activities and assignments. Only programs still
	 * in creation are removed.
	 *
	 * @param programList The list that contains the program to remove.
	 */
	public void deleteProgramFromList(IDataList programList) 
		throws MDFException
	{
		try
		{
			// First check to see if the program is still in creation
			MDFProgramBean programBean = (MDFProgramBean)this.getDataBean();
			Long programKey = programBean.getProgramKey();
			
			// Only a program still in creation is removed; any other status returns quietly with
			// nothing deleted. A null status code, or a list that is not an MDFProgramListBean,
			// throws inside the try and reaches the caller as an MDFException.
			if( programBean.getProgramStatusCode().equals( MDFConstants.STATUS_IN_CREATION ) )
			{
				IDataBeanIterator dIter = (IDataBeanIterator)((MDFProgramListBean)programList).getIterator();
				
				while(dIter.hasNext())
				{
					IRdMDFProgram nextProgram = (IRdMDFProgram)dIter.next();
					
					if(nextProgram.getProgramKey().equals(programKey))
					{
						// Add deletion of related elements of a program
						this.deleteAllActivities();
						this.deleteAllAssignments();
						dIter.remove();
						((MDFProgramListBean)programList).persist();
						// Stops at the first match, so at most one entry with this key is removed
						// and the list is persisted once.
						break;
					}
				}
			}
		}
		catch(Exception e)
		{
			// Every failure, checked or unchecked, is wrapped, so callers only ever see
			// MDFException from this method.
			throw new MDFException(e);
		}
	}
	
	/**
	 * fireActivateProgramEvents method fires an MDFProgramAssignedEvent for each Partner
	 * in the assignedPartnersList, then fires the MDFProgramActivatedEvent for this program.
	 */
	public void fireActivateProgramEvents() throws MDFException 
	{
		IRdMDFProgramAssignmentList assignmentList = this.getAssignedPartnersList();
		Iterator iter = assignmentList.getIterator();
		// Activation re-fires an assignment event for every current assignment, including partners
		// that were notified when first assigned. All partner events are fired before the
		// activation event.
		while (iter.hasNext()) {
			MDFProgramAssignmentBean assignBean = (MDFProgramAssignmentBean)iter.next();
			// Now fire the partner assignment event.
			firePartnerAssignmentEvent(assignBean);
		}
		

		log.debug("Firing MDFProgramActivatedEvent");

		// Retrieve the event bus
		EventBus bus = EventBus.getInstance();

		// Retrieve the action instance of the event
		String actionEvent = "MDFProgramActivatedEvent";
		IRdUser user = User.getCurrentUser().getUserBean();
		
		try{
			// Create the action instance of the event and fire the event
			SelnoliaEvent event = (SelnoliaEvent) OMWrapper.getObject(MDFProgramActivatedEvent.class, actionEvent, m_programBean, user, (EventProducer) this, (ArrayList) null);
			bus.fireEvent(event);
		}
		catch(ICCException iccException){
			// As with the assignment event, a failure to build or fire the event is printed and
			// not passed on, so activation callers get no error.
			iccException.printStackTrace();
		}
		catch(EventBusException eventBusException){
			eventBusException.printStackTrace();
		}
	}	

	/**
	 * canUpdateToStatus method determines if a program can be updated to have the given status code.
	 * This method is predominantly used to determine if a status update can be made to go back to 
	 * 'In Creation' status. This cannot inadvertently occur if the program has post 'In Creation' 
	 * activities.
	 * @param newStatusCode Long indicating new status of the program
	 */	
	public boolean canUpdateToStatus(Long newStatusCode) {
		// This condition should only occur if the 'setting to' status is IN_CREATION, but the 'current'
		// status of the program is something other than 'In Creation'.
		if (newStatusCode.equals(MDFConstants.STATUS_IN_CREATION) 
			&& !(this.getDataBean().getProgramStatusCode().equals(MDFConstants.STATUS_IN_CREATION))) {
			// Only a move back to 'In Creation' from another status can be refused, and only when
			// some activity has gone past 'In Creation'. Staying in creation, or moving to any
			// other status, is always allowed. A null newStatusCode throws NullPointerException.
			if (this.hasPostInCreationActivities()) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * updateStatus method sets the status code of the program to the value specified. This 
	 * method will not make the update if the new status to update is 'In Creation' but 
	 * the program has an activity that is associated with a non IN_CREATION status.
	 * @param newStatusCode Long indicating new status of the program
	 * 
	 * @throws MDFException
	 */
	public void updateStatus(Long newStatusCode) throws MDFException {

		if (this.canUpdateToStatus(newStatusCode)) {
			try {
				// This only changes the bean; the new status is stored when save() is called.
				this.getDataBean().setProgramStatusCode(newStatusCode);
			}
			catch (ICCException ie) {
				throw new MDFException(ie);
			}
		}
		else {
			String message = "Cannot update to status "+newStatusCode;
			throw new MDFException(message);
		}
	}
	
	protected boolean hasPostInCreationActivities() {
		MDFProgramBean programBean = (MDFProgramBean)this.getDataBean();
		
        // Create a ListIterator to process the collection of program activities.
        ListIterator iter = programBean.getMDFActivityIterator();

        // Check each activity bean to see if it is associated with an activity status 
        // that pertains to a post 'In Creation' state. This is determined by comparing 
        // the 'current' activity status with 'IN_CREATION' state.
        while (iter.hasNext()) {
        	MDFActivityBean activityBean = (MDFActivityBean)iter.next();
        	Long statusCode = activityBean.getActivityStatusCode();
        	// Returns at the first activity not in creation. An activity with a null status code
        	// throws NullPointerException.
        	if (!(statusCode.equals(MDFConstants.STATUS_IN_CREATION))) {
        		return true;
        	}
        }
        return false;
	}
	
	/**
	 * deleteAllActivities is a convenience method to delete all the
	 * activities in this program.
	 */
	protected void deleteAllActivities()			
		throws MDFException
	{
        // Get a list of activities for this program
        Vector activityBeanVector = new Vector();
        
        // NOTE: We must set the max number of results to -1 and the number per page to -1 in the DataContext object so we are assured of getting ALL of the activities
        DataContext context = new DataContext();
        context.setMaxResults(-1);
        context.setNumPerPage(-1);
        // With no extra query and no sorts, only the program-key clause limits the list.
        MDFActivityListBean activityList = (MDFActivityListBean)this.getActivityList(context, null, null);

        // Collect the activities first, then delete each bean and persist it to the database.
        IDataBeanIterator dIter = (IDataBeanIterator)activityList.getIterator();
	    while (dIter.hasNext()) {
	    	activityBeanVector.add(dIter.next());
   	    }
	    
	    Enumeration e = activityBeanVector.elements();
	    while(e.hasMoreElements()) {
	    	MDFActivityBean activityBean = (MDFActivityBean) e.nextElement();
						
			try {
	    		// Each bean is persisted on its own, so a failure part way leaves the earlier
	    		// activities deleted and the later ones in place.
	    		activityBean.delete(); 
	    		activityBean.persist();
			}
			catch (ICCException ie) {
				throw new MDFException(ie);
			}      	
	    }
	}

	/**
	 * deleteAllAssignments is a convenience method to delete all the
	 * partner assignments of this program.
	 */
	protected void deleteAllAssignments()			
		throws MDFException
	{
        // Get a list of partner assignments for this program
        Vector assignBeanVector = new Vector();
        MDFProgramAssignmentListBean assignmentList = 
        	(MDFProgramAssignmentListBean)this.getAssignedPartnersList();

        // Collect the assignments first, then delete each bean and persist it to the database.
        IDataBeanIterator dIter = (IDataBeanIterator)assignmentList.getIterator();
	    while (dIter.hasNext()) {
	    	assignBeanVector.add(dIter.next());
   	    }
	    
	    Enumeration e = assignBeanVector.elements();
	    while(e.hasMoreElements()) {
	    	MDFProgramAssignmentBean assignBean = (MDFProgramAssignmentBean) e.nextElement();
						
			try {
				// Same partial-failure rule as deleteAllActivities: assignments deleted before an
				// error stay deleted.
				assignBean.delete(); 
				assignBean.persist();
			}
			catch (ICCException ie) {
				throw new MDFException(ie);
			}      	
	    }
	}

	/************************** Utility Functions *******************************************/
	/**
	 * This utility function takes in as a parameter a String that is normally a comma-separated string of values (however it may contain zero or one values).
	 * The function splits the single String into individual String elements and adds them to an Arraylist.
	 * @param values a String that is a comma separated "list" of values (e.g. keys or numbers)
	 * @return an ArrayList object with the String values that comprise the String, or null if the String is null or empty.
	 */
	
	protected ArrayList getListFromCommaSeparatedString(String values)
	{
		ArrayList list = null; 
		
		// Null and "" both return null, so callers must check for null. "," returns an empty list,
		// because the tokenizer finds no tokens.
		if (values != null && values.length() > 0) {
			StringTokenizer st = new StringTokenizer(values, ",");
			// Example: "A,B,C" gives ["A", "B", "C"] as Strings, not parsed as numbers.
			list = new ArrayList(st.countTokens());
			while(st.hasMoreTokens()) {
				list.add(st.nextToken());
			}
		}
		return list;
	}
	
	/************************** Member Data Start Here       *******************************************/
	protected MDFProgramBean m_programBean = null;	//Bean object for Program instance manager
	/** Interface object for ProgramsMgr  */
	protected PartnerProgramsMgr m_programMgr = null;	

	private static final Logger log = LogManager.getLogger(Program.class);
}
