package com.selnolia.apps.mktMgr.campaigns.bizAPI;

import com.selnolia.api.apps.mktMgr.campaigns.CampaignException;
import com.selnolia.api.apps.mktMgr.campaigns.ICampaignAction;
import com.selnolia.api.apps.mktMgr.campaigns.ICampaignMgr;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.SortDefinition;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.bean.simple.CampaignBean;
import com.selnolia.bean.simple.CampaignLinkAccessInfoBean;
import com.selnolia.bean.simple.CampaignListBean;
import com.selnolia.bean.simple.CampaignRecipientBean;
import com.selnolia.bean.simple.CampaignUnsubscribeBean;
import com.selnolia.bean.simple.IAccCampaignList;
import com.selnolia.bean.simple.IRdCampaign;
import com.selnolia.dcm.core.SelnoliaAppEnv;
import com.selnolia.dcm.core.SelnoliaRequest;
import com.selnolia.dcm.core.SelnoliaSession;
import com.selnolia.dcm.core.LegacyFileUtils;

import java.io.File;
import java.sql.Timestamp;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Vector;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implementation of ICampaignMgr.
 */
public class CampaignMgr implements ICampaignMgr {

    private static final Logger log = LogManager.getLogger(CampaignMgr.class);


    /**
     * Campaign event types.
     */
    protected static final int CLICK_EVENT = 1;
    protected static final int VIEW_EVENT = 2;


    /**
     * Deletes a campaign from list.
     *
     * @param campaignList the list of campaigns being managed.
     * @param campaignKey the key of the campaign to be deleted.
     *
     * @throws CampaignException if the campaign cannot be deleted.
     */
    public void deleteCampaign(IAccCampaignList campaignList,
            Long campaignKey) throws CampaignException {
        // The list must be a CampaignListBean; a failed cast, a null key on a stored campaign, or
        // a failed persist all surface as CampaignException. If no campaign matches, nothing is
        // removed or persisted and no error is raised.
        try {
            ListIterator iter =
                ((CampaignListBean)campaignList).getIterator();
            IRdCampaign campaign = null;
            while ( iter.hasNext() ) {
                campaign = (IRdCampaign) iter.next();
                if ( campaign.getCampaignKey().equals(campaignKey) ) {
                    // Campaign has been found.
                    iter.remove();

                    // Save changes made to campaign list.
                    ((CampaignListBean)campaignList).persist();
                    // Only the first matching campaign is removed and persisted; the loop stops
                    // because the iterator has just been modified.
                    break;
                }
            }
        }
        catch (Exception e) {
            throw new CampaignException(e.getMessage(), e);
        }
    }


    /**
     * Creates and returns a list of campaigns that matches the
     * search query.
     *
     * @param dataContext the data context.
     * @param searchQuery the query representing the search condition.
     * @param sortDefinitions the sorting order for the result list.
     *
     * @return A list of campaigns.
     *
     * @throws CampaignException if the search results cannot be generated.
     */
    public IAccCampaignList getCampaignList(DataContext dataContext,
            IDsQuery searchQuery, Vector sortDefinitions)
            throws CampaignException {
        try {
            com.selnolia.bean.simple.CampaignListBean list =
                (com.selnolia.bean.simple.CampaignListBean)
                        OMWrapper.getObject(CampaignListBean.class);

            // Set sorting order.
            if ( sortDefinitions != null ) {
                int size = sortDefinitions.size();
                for ( int i = 0; i < size; i++ ) {
                    SortDefinition sortDef =
                        (SortDefinition) sortDefinitions.elementAt(i);
                    list.addSort(sortDef.getSortBy(), sortDef.getAscending());
                }
            }

            // Set up the query to be used to generate the search result.
            list.restore(dataContext, searchQuery);

            return list;
        }
        catch (ICCException e) {
            throw new CampaignException(e.getMessage(), e);
        }
    }


    /**
     * Resets the campaignSearchQuery in the session.
     */
    public void resetCampaignSearchQuery() {
        SelnoliaSession session =
            SelnoliaAppEnv.getCurrentSession();
        // This key must match the name under which the campaign list query is kept in the session.
        session.removeAttribute("Campaign.ListQuery");
    }


    /**
     * Marks the campaign recipients (with the supplied
     * email address) as unsubscribed.
     *
     * @param campaignKey the key of the campaign.
     * @param recipientKey the key of the campaign recipient.
     * @param linkKey the key of the link that was clicked.
     * 
     * @throws CampaignException if unsubscribing fails.
     */
    public void unsubscribeRecipient(Long campaignKey, Long recipientKey,
            Long linkKey) throws CampaignException {
        try {
            // Find the recipient's email address.
            CampaignRecipientBean recipient =
                (CampaignRecipientBean) OMWrapper.getObject(
                        CampaignRecipientBean.class);
            recipient.setCampaignRecipientKey(recipientKey);
            // If the recipient cannot be restored, an ICCException becomes a CampaignException and
            // nothing is recorded.
            recipient.restore(null, null);
            String emailAddress = recipient.getEmailAddress();

            CampaignUnsubscribeBean campUnsubscribe =
                (CampaignUnsubscribeBean) OMWrapper.getObject(
                        CampaignUnsubscribeBean.class);
            // The unsubscribe record is looked up and saved by email address only; no campaign or
            // recipient key is set on it.
            campUnsubscribe.setEmailAddress(emailAddress);
            try {
                // A failed lookup is treated as "no earlier unsubscribe", so the date stays null
                // and a new record is saved below.
                campUnsubscribe.restore(null, null);
            }
            catch (Exception e) {
                // We save if an exception is thrown. 
            }

            // Save unsubscribe request if it wasn't made previously.
            if ( campUnsubscribe.getUnsubscribeDate() == null ) {
                // Mark email address as unsubscribed.
                campUnsubscribe.setUnsubscribeDate(
                        new Timestamp(System.currentTimeMillis()));
                // An existing date is kept, so repeated unsubscribe clicks never move the first
                // unsubscribe time.
                campUnsubscribe.persist();
            }


            // Make a record of the [un]subscribe request.
            CampaignLinkAccessInfoBean linkAccessInfo =
                (CampaignLinkAccessInfoBean) OMWrapper.getObject(
                        CampaignLinkAccessInfoBean.class);
            linkAccessInfo.setCampaignRecipientKey(recipientKey);
            linkAccessInfo.setCampaignKey(campaignKey);
            linkAccessInfo.setCampaignLinkKey(linkKey);
            // Type code 3 keeps these rows apart from the click (1) and view (2) rows this class
            // writes. Unlike the unsubscribe record, a row is persisted on every call, including
            // repeats.
            linkAccessInfo.setCampaignLinkTypeCode(new Long(3L));
            linkAccessInfo.setClickedDate(
                    new Timestamp(System.currentTimeMillis()));
            linkAccessInfo.persist();
        }
        catch (ICCException cce) {
            throw new CampaignException(cce.getMessage(), cce);
        }
    }


    /**
     * Records the click event.
     * 
     * @param campaignKey the key of the campaign.
     * @param recipientKey the key of the campaign recipient.
     * @param linkKey the key of the link that was clicked.
     *
     * @throws CampaignException if saving fails.
     */
    public void recordClickEvent(Long campaignKey, Long recipientKey,
            Long linkKey) throws CampaignException {
        boolean newClickInCampaign = false;//saves the new click in campaign info
        CampaignLinkAccessInfoBean linkAccessInfo = null;
        
        try {
            // First check if the link has aleady been clicked.
            linkAccessInfo = (CampaignLinkAccessInfoBean)
                OMWrapper.getObject(CampaignLinkAccessInfoBean.class);
            linkAccessInfo.setCampaignRecipientKey(recipientKey);
            linkAccessInfo.setCampaignKey(campaignKey);
            linkAccessInfo.setCampaignLinkKey(linkKey);
            linkAccessInfo.setCampaignLinkTypeCode(new Long(1L));
            // If restore succeeds, this recipient has already clicked this link in this campaign.
            // If it throws, the bean keeps the keys set above and is reused further down.
            linkAccessInfo.restore(null, null);
        }
        catch ( ICCException e ) {
            // The campaign's click count only goes up on the first click per recipient, campaign
            // and link; later clicks only refresh the clicked date.
            newClickInCampaign = true; //Click was not made earlier
        }

        //Record the new click in the campaign.
        if ( newClickInCampaign ) {
            // The campaign counter is updated before the access row is persisted, so a failed
            // persist below still leaves the count incremented.
            recordClickInCampaign(campaignKey);
        }

        try {
            
           /*if the clickInfoBean has not been created because the link was
             not clicked previously then we need to create the object */
        	if ( linkAccessInfo == null ) {
        		linkAccessInfo = (CampaignLinkAccessInfoBean) OMWrapper.getObject(CampaignLinkAccessInfoBean.class);
             	linkAccessInfo.setCampaignRecipientKey(recipientKey);
                linkAccessInfo.setCampaignKey(campaignKey);
                linkAccessInfo.setCampaignLinkKey(linkKey);
                linkAccessInfo.setCampaignLinkTypeCode(new Long (1L));
            }
                
            // The date is overwritten on every call, so the row holds the latest click, not the
            // first.
            linkAccessInfo.setClickedDate(new Timestamp(System.currentTimeMillis()));            
            linkAccessInfo.persist();
        }
        catch (ICCException cce) {
            throw new CampaignException(cce.getMessage(), cce);
        }
    }

    
    /**
     * Records the view event.
     * 
     * @param campaignKey the key of the campaign.
     * @param recipientKey the key of the campaign recipient.
     *
     * @throws CampaignException if saving fails.
     */
    public void recordViewEvent(Long campaignKey, Long recipientKey)
            throws CampaignException {
        boolean newViewInCampaign = false;//saves the new view in campaign info
        CampaignLinkAccessInfoBean linkAccessInfo = null;
        
        try {
            // First check if the email has aleady been viewed.
            linkAccessInfo = (CampaignLinkAccessInfoBean)
                OMWrapper.getObject(CampaignLinkAccessInfoBean.class);
            linkAccessInfo.setCampaignRecipientKey(recipientKey);
            linkAccessInfo.setCampaignKey(campaignKey);
            // No link key is set, so there is one view row per recipient and campaign, keyed by
            // type code 2.
            linkAccessInfo.setCampaignLinkTypeCode(new Long(2L));
            linkAccessInfo.restore(null, null);
        }
        catch ( ICCException e ) {
            newViewInCampaign = true; //View was not recorded while earlier calls
        }

        //Record the new link view in the campaign.
        if ( newViewInCampaign ) {
            // As with clicks, the viewed count only goes up when no earlier view row could be
            // restored.
            recordViewInCampaign(campaignKey);
        }

        try {
            
           /*if the viewInfoBean has not been created because the view was
             not recorded previously then we need to create the object */
        	if ( linkAccessInfo == null ) {
        		linkAccessInfo = (CampaignLinkAccessInfoBean) OMWrapper.getObject(CampaignLinkAccessInfoBean.class);
             	linkAccessInfo.setCampaignRecipientKey(recipientKey);
                  linkAccessInfo.setCampaignKey(campaignKey);
                linkAccessInfo.setCampaignLinkTypeCode(new Long (2L));
            }
                
            linkAccessInfo.setClickedDate(new Timestamp(System.currentTimeMillis()));            
            linkAccessInfo.persist();
        }
        catch (ICCException cce) {
            throw new CampaignException(cce.getMessage(), cce);
        }
    }

    /**
     * Executes the pending campaigns.
     * 
     * @throws ICCException if campaigns cannot be executed.
     */
     public void executeCampaigns() throws ICCException {
    	CampaignsExecuter campaignExec =
    		(CampaignsExecuter) OMWrapper.getObject(CampaignsExecuter.class);
    	// A new executer is obtained on each call, and its boolean result is not used.
    	campaignExec.executeCampaigns();
     }


	/**
	 * Creates and returns a CampaignAction object that can be 
	 * utilized for taking actions on a campaign. 
	 * 
	 * @param request The request object.
	 * 
	 * @return CampaignAction object.
	 * 
	 * @throws CampaignException if the object cannot be generated.
	 */
	public ICampaignAction getCampaignActionFromRequest(SelnoliaRequest request)
	        throws CampaignException {
		CampaignAction campAction = null;
		try {
			campAction = (CampaignAction) OMWrapper.getObject(
			        CampaignAction.class);
			campAction.initializeFromRequest(request);
		}
		catch (ICCException cce) {
			throw new CampaignException(cce.getMessage(), cce);
		}

		return campAction;
	}


	/**
	 * Determines whether or not the supplied string is a valid
	 * email address; the check is based on the RFC822 standard.
	 * 
     * @param emailAddress The string to be validated.
     * 
	 * @return true if <code>emailAddress<code> is a valid email address.
	 */
	public boolean isValidEmailAddress(String emailAddress) {
		boolean valid = false;

		try {
			// Any string the constructor parses counts as valid; only an AddressException marks it
			// invalid.
			InternetAddress internetAddr = new InternetAddress(emailAddress);
			valid = true;
		}
		catch (AddressException ae) {
			valid = false;
		}

		return valid;
	}


    /**
     * Logs the supplied information at error level.
     * 
	 * @param errorInfo a description of the error.
	 * @param campaignName the name of the campaign.
     */
	public void logError(String errorInfo, String campaignName) {
		try {
			// Any exception from formatting or from the logCampaignInfo hook is caught here, so
			// logging never throws to the caller. Only a fixed message is logged in that case.
			String errorStr = createErrorString(errorInfo, campaignName);

			//Log using log4j
			log.error(errorStr);

			// The hook runs after log4j, so the log4j entry is already written if the hook fails.
			logCampaignInfo(errorStr);
		}
		catch(Exception e) {
			log.error("Logging failure occurred.");
		}
	}

    /**
     * Logs the supplied information at info level.
     * 
	 * @param errorInfo a description of the error.
	 * @param campaignName the name of the campaign.
     */
	public void logInfo(String errorInfo, String campaignName) {
		try {
		    String errorStr = createErrorString(errorInfo, campaignName);

			//Log using log4j
			log.info(errorStr);

			// The hook receives the message whatever the log4j level is.
			logCampaignInfo(errorStr);
		}
		catch(Exception e) {
			log.error("Logging failure occurred.");
		}
	}

    /**
     * Logs the supplied information at debug level.
     * 
	 * @param errorInfo a description of the error.
	 * @param campaignName the name of the campaign.
     */
	public void logVerbose(String errorInfo, String campaignName) {
		try {
		    String errorStr = createErrorString(errorInfo, campaignName);

			//Log using log4j 
			log.debug(errorStr);

			// The hook runs even when debug logging is off; only the log4j call is filtered by
			// level.
			logCampaignInfo(errorStr);
		}
		catch(Exception e) {
			log.error("Logging failure occurred.");
		}
	}


    /**
     * Placeholder method for customizers to use their own logging mechanism.
     */
	protected void logCampaignInfo(String errorStr) {
	    // Log using another logging mechansim.
	}


    /**
     * Formats the description, with campaign name.
     */
    protected String createErrorString(String errorInfo, String campaignName) {
        StringBuffer errorBuf = new StringBuffer();
        // For example, ("sent", "Spring") gives "Campaign Spring: sent". A null name is printed as
        // "null" by string concatenation.
        errorBuf.append("Campaign " + campaignName + ": ");
        errorBuf.append(errorInfo);

        return errorBuf.toString();
    }


    /**
     * Increments the campaign's 'clicked count'.
     */
    protected void recordClickInCampaign(Long campaignKey)
            throws CampaignException {
    	recordEventInCampaign(CLICK_EVENT, campaignKey);
    }


    /**
     * Increment's the campaign's 'viewed count'.
     */
    protected void recordViewInCampaign(Long campaignKey)
            throws CampaignException {
    	recordEventInCampaign(VIEW_EVENT, campaignKey);
    }

    /**
     * Increments the campaign's 'clicked count' or 'viewed count',
     * depending on the event.
     */
    protected void recordEventInCampaign(int event, Long campaignKey)
            throws CampaignException {
    	Long count = null;
    	try {
    	    // Get campaign info stored in campaign table.
    		CampaignBean cBean = (CampaignBean)
                OMWrapper.getObject(CampaignBean.class);
    		cBean.setCampaignKey(campaignKey);
    		// If the campaign cannot be restored, a CampaignException is thrown and neither count
    		// changes.
    		cBean.restore(null, null);

    		// Increment either the click count or view count.
        	switch ( event ) {
	        	case CLICK_EVENT:                	
                    count = cBean.getClickedCount();
                    // A null or zero count both become 1; any other count goes up by one, so 4
                    // becomes 5.
                    if (count != null && count.intValue() != 0) {
                        cBean.setClickedCount(new Long(count.intValue() + 1));
                    }
                    else {
                        cBean.setClickedCount(new Long(1L));
                    }
                    break;
                case VIEW_EVENT:
                    count = cBean.getViewedCount();
                    if (count != null && count.intValue() != 0) {
                        cBean.setViewedCount(new Long(count.intValue() + 1));
                    }
                    else {
                        cBean.setViewedCount(new Long(1L));
                    }
                    break;
                // An unknown event only logs an error, using the campaign key as the campaign
                // name. The bean is still persisted below, unchanged.
                default:
                	logError("Attempt to record invalid event in campaign.",
                	        campaignKey.toString());
            } //End switch.

            cBean.persist();
    	}
    	catch ( ICCException e ) {
    		throw new CampaignException(e.getMessage(), e);
    	}
    }
    
    /**
     * gets the name of the directory for content storage; the locale's language
     * and country are appended to the configured content path or to the
     * default value /WEB_INF/campaigns/content/
     * 
     * @param locale the Locale used to obtain the file path.
     * 
     */
    
    public String getContentStorageDir(Locale locale) {
    	String outputDir = null;
    	
    	//The preference value should be used if set
    	try{
    		// The default below is only used when reading the preference throws an exception.
    		outputDir = LegacyPreferences.getProperty("C3_Campaigns.CampaignContentPath");    
    	}
    	catch(Exception e) {
    		//default path is used if the preference cannot be read
    		outputDir = "/WEB_INF/campaigns/content/"; //('/' at the end)
    	}
    	//Now we have the Directory Name. The file name should be 
    	//appended: concatenate language and country :
                                        
                  String relativePath =  outputDir 
                                        + locale.getLanguage() + File.separator
                                        + locale.getCountry();
    	
    	//set path for the file storage									
    	String path = LegacyFileUtils.adjustFileName(relativePath, true, false, false);
		
        //Create the full path to access the file--Create the path recursively.
        //we want the file object to be stored under the directory created
        File dir = new File(path);
        // The result of mkdirs is ignored. The path is returned whether the directories were
        // created, already existed, or could not be made.
        dir.mkdirs();
        
        return path;
    }
}
