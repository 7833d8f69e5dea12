package com.selnolia.apps.mktMgr.campaigns.bizAPI;

import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.dataservices.SortDefinition;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.CampaignBean;
import com.selnolia.bean.simple.IAccCampaignList;
import com.selnolia.reference.apps.mktMgr.campaigns.CampaignConstants;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.ListIterator;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class has methods pertaining to the sending of the campaign emails.
 */
public class CampaignsExecuter {

    private static final Logger log = LogManager.getLogger(CampaignsExecuter.class);


    /**
     * This method obtains the campaigns that need to be executed and
     * executes each of them.
     *
     * @return always true; failures are only printed.
     */
    public boolean executeCampaigns() {
    	SelnoliaI18N.getBundle("com.selnolia.reference.apps.mktMgr.campaigns.CampaignResourceBundle");

        // Get the list of campaigns that need to be executed.
    	try{

    	    IDsQuery dsQuery = prepareCampaignsToExecuteQuery();
    	    
    	    // Prepare sort definitions.
    	    Vector sortDef = prepareSortDefinition();

    		CampaignMgr campaignMgr =
                (CampaignMgr) OMWrapper.getObject(CampaignMgr.class);
            
            DataContext dc = new DataContext();
            dc.setNumPerPage(-1);
            dc.setMaxResults(-1);      		
            IAccCampaignList campLst = campaignMgr.getCampaignList(dc, dsQuery, sortDef );
            // The list has already been restored with this query, so the query is freed here and
            // must not be used after this line.
            QueryHelper.freeQuery(dsQuery);

            ListIterator iter = campLst.getIterator();
            
            Campaign campaign = null;
            
            log.info("Campaigns execution starting now...");
            int numCampaigns = 0;
            //Loop through the campaigns and execute each one
            while ( iter.hasNext() ) {
                
            	// Each list element must be a CampaignBean; it is wrapped in a Campaign before
            	// being run.
            	campaign = (Campaign)
                    OMWrapper.getObject(Campaign.class,
                            (CampaignBean) iter.next());
                campaignMgr.logInfo(
                        "Executer is attempting to execute this campaign.",
                        campaign.getName());

                numCampaigns++;
                // Campaigns run one after another in the sort order. An exception from any
                // campaign ends the loop, skips the remaining campaigns and skips the count log
                // below.
                campaign.execute();
            }

            log.info("Number of campaigns whose execution was attempted: " + numCampaigns);
    	} 
    	catch ( Exception e ) {
    	    e.printStackTrace();
    	    String status = "CRON_EXEC_STATUS_FAILED";
    	}

    	return true;
    }
    
    
    /**
     * This method prepares the query for obtaining the campaigns that need to be executed.
     * 
     * @return IDsQuery a query representing the search query to be executed.
     */
    protected IDsQuery prepareCampaignsToExecuteQuery() {
    	
    	ArrayList queryElements = new ArrayList();
    	IDsQuery query = null;
    	
    	//Execution date is not set.
    	query = QueryHelper.newWhereClause("ExecutionDate",
                                           DsQueryOperators.NOT_EQUALS,
                                           "NULL");
    	// Three criteria are collected: two on ExecutionDate and one status group, and they are
    	// joined at the end.
    	queryElements.add(query);

    	//Execution date compared with the current time.
    	Timestamp currentDate = new Timestamp(System.currentTimeMillis());
    	// The current time is read once, when the query is built, not per campaign.
    	query = QueryHelper.newWhereClause("ExecutionDate",
                                           DsQueryOperators.LE,
                                           currentDate);
    	queryElements.add(query);

    	//Inner: status is enabled or started.
    	ArrayList statusLst = new ArrayList();
    	IDsQuery orClause = null;
    	IDsQuery oneWhereStatus = QueryHelper.newWhereClause("CampaignStatusCode", 
                DsQueryOperators.EQUALS, CampaignConstants.ENABLED.toString());
    	
    	IDsQuery anotherWhereStatus = QueryHelper.newWhereClause("CampaignStatusCode", 
                DsQueryOperators.EQUALS, CampaignConstants.STARTED.toString());
    	orClause = QueryHelper.joinWhereClauses(oneWhereStatus, DsQueryOperators.OR, anotherWhereStatus);
        
    	//Outer: status is executing, joined with the inner clause.
    	oneWhereStatus = QueryHelper.newWhereClause("CampaignStatusCode", 
                DsQueryOperators.EQUALS, CampaignConstants.EXECUTING.toString());
    	// The clause for ENABLED and STARTED is nested inside the clause for EXECUTING, so all
    	// three status codes form a single criterion in the list.
    	orClause = QueryHelper.joinWhereClauses(oneWhereStatus, DsQueryOperators.OR, orClause);    	
    	queryElements.add(orClause);
    	
    	//Join the different criteria.
        query =
            QueryHelper.joinWhereClauses(DsQueryOperators.AND, queryElements);

        return query;
    }
    
    
    /**
     * This method prepares the sort definition to describe the sorting order
     * for the result of the task execution.
     * 
     * @return a vector representing the definition.
     */
    protected Vector prepareSortDefinition() {
    	
    	Vector sort = new Vector();

    	//Ascending by status code, then by execution date
    	sort.add(new SortDefinition("CampaignStatusCode", true));
    	// Order matters: the status code sorts first, and the execution date only orders campaigns
    	// that share a status.
    	sort.add(new SortDefinition("ExecutionDate", true));

        return sort;
    }
}
