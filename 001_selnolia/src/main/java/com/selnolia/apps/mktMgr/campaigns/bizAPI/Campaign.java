/*
 * Wraps one campaign record bean and runs its lifecycle: creating or loading it, looking up
 * content per locale, editing its mailing-list links and executing it. Execution moves an enabled
 * campaign to STARTED, builds the recipient list from its mailing lists, marks it EXECUTING, sends
 * one HTML email per recipient page by page with a pause after each page, then marks it EXECUTED.
 * The recipient and campaign beans are written after each send, so the stored sent count grows
 * while mail goes out. Errors during execution are logged through the campaign manager and end the
 * run, not thrown. The SMTP host, page size and send interval come from legacy preferences.
 */
package com.selnolia.apps.mktMgr.campaigns.bizAPI;

import com.selnolia.api.apps.mktMgr.campaigns.CampaignException;
import com.selnolia.api.apps.mktMgr.campaigns.ICampaign;
import com.selnolia.api.apps.mktMgr.campaigns.ICampaignContent;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.IDataBeanIterator;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.SortDefinition;
import com.selnolia.api.email.SendSMTP;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.bean.simple.CampaignBean;
import com.selnolia.bean.simple.CampaignRecipientBean;
import com.selnolia.bean.simple.CampaignRecipientListBean;
import com.selnolia.bean.simple.CampaignXMailingListBean;
import com.selnolia.bean.simple.IAccCampaign;
import com.selnolia.bean.simple.IAccCampaignRecipient;
import com.selnolia.bean.simple.IAccCampaignRecipientList;
import com.selnolia.bean.simple.IAccCampaignXMailingList;
import com.selnolia.bean.simple.IDataCampaignRecipientList;
import com.selnolia.bean.simple.IRdCampaignRecipientList;
import com.selnolia.bean.simple.IRdCampaignXMailingList;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.core.SelnoliaAppEnv;
import com.selnolia.dcm.hosting.StorefrontContext;
import com.selnolia.reference.apps.mktMgr.campaigns.CampaignConstants;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.ListIterator;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Every method works through m_campaignBean. execute and hasContent also fetch m_campaignMgr,
 * which the sending helpers use for logging.
 */
public class Campaign implements ICampaign {
    
    private static final Logger log = LogManager.getLogger(Campaign.class);
    /**
     * A null key is rejected with a localized message. A positive key loads the stored record.
     * Zero or a negative key sets up a new, unsaved campaign: disabled, active, in the current
     * storefront, and owned, created and updated by the current user. Nothing is stored here, so a
     * new campaign needs save.
     */
    public Campaign(Long campaignKey) throws CampaignException{
        
        try{
            
            if(campaignKey == null){
                ResourceBundle rb=SelnoliaI18N.getBundle("com.selnolia.reference.apps.mktMgr.campaigns.CampaignResourceBundle");
                String message=rb.getString("CMGT_E_CAMPAIGN_OBJECT_CREATE_FAILED");
                throw new CampaignException(message);
            }
            
            m_campaignBean=(CampaignBean)OMWrapper.getObject(CampaignBean.class);
            
            if(campaignKey.longValue()>0){
                m_campaignBean.setCampaignKey(campaignKey);
                // Loads the fields for the key just set. A missing or failing record surfaces as
                // ICCException and is rewrapped below.
                m_campaignBean.restore(null, null);
            }else{
                m_campaignBean.setCampaignStatusCode(CampaignConstants.DISABLED);
                m_campaignBean.setStorefrontKey(StorefrontContext.getStorefrontContext().getCurrentStorefrontKey());
                m_campaignBean.setUpdatedBy(User.getCurrentUser().getUserKey());
                m_campaignBean.setCreatedBy(User.getCurrentUser().getUserKey());
                m_campaignBean.setOwnedBy(User.getCurrentUser().getUserKey());
                m_campaignBean.setActiveFlag("Y");
            }
        }catch(ICCException e){
            throw new CampaignException(e.getMessage(),e);
        }
    }
    
    /**
     * Adopts the given bean as is, without restoring it. A null bean fails with the same localized
     * message as a null key.
     */
    public Campaign(CampaignBean cBean) throws CampaignException{
        if(cBean!=null)
            m_campaignBean=cBean;
        else{
            ResourceBundle rb=SelnoliaI18N.getBundle("com.selnolia.reference.apps.mktMgr.campaigns.CampaignResourceBundle");
            String message=rb.getString("CMGT_E_CAMPAIGN_OBJECT_CREATE_FAILED");
            throw new CampaignException(message);
        }
    }
    
    /**
     * Returns the bean this object works on, so changes made through it are stored by the next
     * save.
     */
    public IAccCampaign getDataBean(){
        return m_campaignBean;
    }
    
    public void save() throws CampaignException{
        try{
            m_campaignBean.persist();
        }catch(ICCException e){
            throw new CampaignException(e.getMessage(),e);
        }
    }
    
    public String getName() throws CampaignException{
        return m_campaignBean.getName();
    }
    
    /**
     * Asks the object manager for content built from this bean and locale on every call. Only
     * sendMessages caches the result, per locale.
     */
    public ICampaignContent getContent(Locale locale) throws CampaignException{
        try{
            ICampaignContent campaignContent=(ICampaignContent)OMWrapper.getObject(ICampaignContent.class,m_campaignBean,locale);
            return campaignContent;
        }catch(ICCException e){
            throw new CampaignException(e.getMessage(),e);
        }
    }
    
    public void test(String to, Locale locale) throws CampaignException{
        ICampaignContent content=this.getContent(locale);
        ((CampaignContent)content).test(to);
    }
    
    /**
     * An ENABLED campaign is first reset to STARTED, with a new execution time and all four
     * counters at zero. Only a campaign that is STARTED at the second check rebuilds its
     * recipients. Any other status goes straight to EXECUTING and sends to whatever recipient rows
     * already exist. Each stage catches its own exception, logs it and returns, so the status
     * stays at the last value stored. For example, a failure while sending leaves the campaign
     * EXECUTING.
     */
    public void execute() throws CampaignException{
        boolean success=false;
        int recipListCount=0;
        int sentCount=0;
        StringBuffer errorBuf=null;
        
        try{
            
            m_campaignMgr=(CampaignMgr)OMWrapper.getObject(CampaignMgr.class);
            int status=m_campaignBean.getCampaignStatusCode().intValue();
            m_campaignMgr.logInfo("Campaign status = "+status,this.getName());
            
            if ( status == CampaignConstants.ENABLED.intValue() ) {
                m_campaignBean.setCampaignStatusCode(CampaignConstants.STARTED);
                m_campaignBean.setActualExecutionDate(new Timestamp(System.currentTimeMillis()));
                m_campaignBean.setRecipientCount(new Long(0));
                m_campaignBean.setSentCount(new Long(0));
                m_campaignBean.setViewedCount(new Long(0));
                m_campaignBean.setClickedCount(new Long(0));
                m_campaignBean.persist();
            }
            
            // Status is read again because the block above may have changed it. A campaign that
            // was already STARTED on entry also passes the next check and rebuilds its list.
            status=m_campaignBean.getCampaignStatusCode().intValue();
            
            if(status==CampaignConstants.STARTED.intValue()) {
                
                m_campaignMgr.logInfo("Campaign status = STARTED",this.getName());
                
                m_campaignMgr.logInfo("Building recipient list",this.getName());
                recipListCount=this.buildRecipientList();
                m_campaignMgr.logInfo("Number of campaign recipients: "+recipListCount,this.getName());
                // The recipient count is stored before the status moves on, so it is kept even if
                // sending fails later.
                m_campaignBean.setRecipientCount(new Long(recipListCount));
                m_campaignBean.persist();
            }
        }catch(Exception e){
            m_campaignMgr.logError("Attempt to build recipient list failed\n"+e.toString(),this.getName());
            return;
        }
        try{
            // Stored before any mail goes out, so an EXECUTING status marks a run that reached the
            // sending stage.
            m_campaignBean.setCampaignStatusCode(CampaignConstants.EXECUTING);
            m_campaignBean.persist();
            
        }catch(Exception e){
            m_campaignMgr.logError("Attempt to change campaign status code failed\n"+e.toString(),this.getName());
            return;
        }
        
        m_campaignMgr.logInfo("Campaign status set to EXECUTING",this.getName());
        
        
        try{
            m_campaignMgr.logInfo("About to send messages",this.getName());
            // sendMessages does not throw for send or save errors. It logs them and returns the
            // count so far, so this catch rarely ends the run.
            sentCount=sendMessages();
            m_campaignMgr.logInfo("Number of messages sent: "+sentCount,this.getName());
        }catch(Exception e){
            m_campaignMgr.logError("Attempt to send messages failed\n"+e.toString(),m_campaignBean.getName());
            return;
        }
        try{
            // Set even when no message was sent, for example after sendMessages stopped on an
            // error.
            m_campaignBean.setCampaignStatusCode(CampaignConstants.EXECUTED);
            m_campaignBean.persist();
            
        }catch(Exception e){
            m_campaignMgr.logError("Attempt to change campaign status code to EXECUTED failed\n"+e.toString(),this.getName());
        }
        
        m_campaignMgr.logInfo("Campaign status set to EXECUTED",this.getName());
        m_campaignMgr.logInfo("Campaign execution complete",this.getName());
    }
    
    /**
     * Returns 0 without building when the campaign has no mailing lists. A failed build is logged
     * and thrown.
     */
    protected int buildRecipientList() throws CampaignException{
        CampaignRecipientList recipientList=null;
        int recipientCount=0;
        
        if(m_campaignBean.getCampaignXMailingListCount()<1){
            m_campaignMgr.logInfo("No mailing lists associated with this campaign.",m_campaignBean.getName());
            return 0;
        }
        
        try{
            recipientList=(CampaignRecipientList)OMWrapper.getObject(CampaignRecipientList.class);
            
            // Hands the campaign key, name and mailing-list links to CampaignRecipientList. The
            // count it returns becomes the campaign's recipient count in execute.
            recipientCount=recipientList.buildRecipientList(m_campaignBean.getCampaignKey(),m_campaignBean.getName(),m_campaignBean.getCampaignXMailingListIterator());
        }catch(Exception e){
            StringBuffer errorBuf=new StringBuffer("Attempt to build recipient list failed.\n");
            errorBuf.append(e.toString());
            m_campaignMgr.logError(errorBuf.toString(),m_campaignBean.getName());
            throw new CampaignException(e.getMessage(),e);
        }
        return recipientCount;
    }
    
    /**
     * Recipients arrive in pages of the block size. The first page comes from
     * getRecipientsForCampaign, and later pages are loaded into the same list with getPage while
     * morePages is true. The thread sleeps after every page, the last one included. With the
     * defaults of 100 per page and 5 seconds, four pages add at least 20 seconds of sleep. An
     * exception anywhere ends the whole loop, and only the successes counted so far are returned.
     */
    protected int sendMessages(){
        boolean mailSuccess=false;
        CampaignRecipientList recipientList=null;
        IRdCampaignRecipientList recipients=null;
        CampaignRecipientBean recipientBean=null;
        int page=0;
        Date currentDate=null;
        int successfulSendCounter=0;
        
        ICampaignContent iContent=null;
        int recipientBlockSize=getRecipientBlockSize();
        int sendIntervalSeconds=getSendIntervalSeconds();
        
        // content cached per recipient locale
        Hashtable contentTable=new Hashtable();
        
        try{
            recipientList=(CampaignRecipientList)OMWrapper.getObject(CampaignRecipientList.class);
            recipients=recipientList.getRecipientsForCampaign(m_campaignBean.getCampaignKey(),recipientBlockSize);
            
            IAccCampaignRecipient recipient=null;
            
            do{
                if(page>0){
                    ((IDataCampaignRecipientList)recipients).getPage(page);
                }
                
                ListIterator iter=recipients.getIterator();
                
                while(iter.hasNext()){
                    recipient=(IAccCampaignRecipient)iter.next();
                    
                    // A locale name that makeLocale returns null for falls back to the default
                    // locale, so every recipient gets content.
                    Locale recipLocale=SelnoliaI18N.makeLocale(recipient.getLocaleName());
                    if(recipLocale==null)
                        recipLocale=SelnoliaI18N.getDefaultLocale();
                    
                    iContent=(ICampaignContent)contentTable.get(recipLocale);
                    
                    if(iContent==null){
                        iContent=this.getContent(recipLocale);
                        contentTable.put(recipLocale,iContent);
                    }
                    
                    m_campaignMgr.logInfo("Sending email to recipient with key "+recipient.getCampaignRecipientKey()+" with email address "+recipient.getEmailAddress(),this.getName());
                    mailSuccess=sendMessage(recipient,iContent);
                    // The outcome is written through a separate bean restored by the recipient's
                    // key, not through the paged row being iterated.
                    recipientBean=(CampaignRecipientBean)OMWrapper.getObject(CampaignRecipientBean.class);
                    recipientBean.setCampaignRecipientKey(recipient.getCampaignRecipientKey());
                    recipientBean.restore(null,null);
                    
                    currentDate=new Date();
                    
                    // The send date is stored for failures as well as successes. The Y or N flag
                    // tells them apart.
                    recipientBean.setEmailSentDate(new Timestamp(currentDate.getTime()));
                    
                    if(mailSuccess){
                        successfulSendCounter++;
                        recipientBean.setEmailSuccessFlag("Y");
                        recipientBean.persist();
                        // The campaign is restored before the increment, so the sent count builds
                        // on the stored value. It is persisted after every success, not once per
                        // page.
                        m_campaignBean.restore(null,null);
                        m_campaignBean.setSentCount(new Long(m_campaignBean.getSentCount().intValue()+1));
                        m_campaignBean.persist();
                    }else{
                        recipientBean.setEmailSuccessFlag("N");
                        recipientBean.persist();
                    }
                }
                
                try{
                    // The interval is in seconds, hence the factor of 1000. An interrupt is only
                    // logged, and the next page follows.
                    Thread.sleep(sendIntervalSeconds*1000);
                }catch(InterruptedException e){
                    log.info("Sleep interrupted: " + e.toString());
                }
                
                page++;
            }while(((IDataCampaignRecipientList)recipients).morePages());
            
        }catch(Exception e){
            StringBuffer errorBuf=new StringBuffer();
            
            // mailSuccess holds the result of the last send attempt. An exception that follows a
            // successful send is therefore reported as a failure to save the mailing record.
            if(!mailSuccess)
                errorBuf.append("Attempt to send messages failed.\n");
            else
                errorBuf.append("Attempt to save record of mailing failed.\n");
            errorBuf.append(e.toString());
            m_campaignMgr.logError(errorBuf.toString(),m_campaignBean.getName());
        }
        
        return successfulSendCounter;
    }
    
    /**
     * Sends one text/html message with no cc, from the content's from address and subject, to the
     * recipient's address. The body is rendered for this recipient, and the host comes from the
     * CampaignSMTPServer preference. Returns false without sending when the body is null or blank.
     * Also returns false when any step throws: the stack trace is printed and the exception is
     * dropped, so callers see only the boolean.
     */
    public boolean sendMessage(IAccCampaignRecipient recipient, ICampaignContent content){
        try{
            recipient.getCampaignRecipientKey();
            
            String to=recipient.getEmailAddress();
            String mimeType="text/html";
            String smtpHost=LegacyPreferences.getProperty("C3_Campaigns.CampaignSMTPServer");
            String from=content.getFromAddress();
            String subject=content.getSubject();
            String cc=null;
            String message=content.getMessage(recipient);
            
            if(message==null||message.trim().length()<=0){
                log.error("Email message is null or empty");
                return false;
            }
            
            SendSMTP smtp=new SendSMTP(smtpHost);
            smtp.send(from,to,cc,subject,message,mimeType);
            
            return true;
        }catch(Exception e){
            e.printStackTrace();
        }
        
        return false;
    }
    
    /**
     * Applies three lists of Long mailing-list keys to the campaign's links, treating null lists
     * as empty. Removals run first, then includes, then excludes. A key found in both include and
     * exclude therefore ends up excluded. Existing links only have their include flag changed.
     * Keys with no link get a new active link created by the current session user. The bean is
     * persisted only when something changed.
     */
    public void updateMailingListAssignments(ArrayList includeMailingList, ArrayList excludeMailingList, ArrayList unassignMailingList) throws CampaignException{
        boolean updated=false;
        if(includeMailingList == null) includeMailingList=new ArrayList();
        if(excludeMailingList == null) excludeMailingList=new ArrayList();
        if(unassignMailingList == null) unassignMailingList=new ArrayList();
        
        try{
            IAccCampaignXMailingList cxml=null;
            ListIterator iter=m_campaignBean.getCampaignXMailingListIterator();
            while(iter.hasNext()){
                IRdCampaignXMailingList assignedCxml=(IRdCampaignXMailingList)iter.next();
                Long cxmlKey=assignedCxml.getMailingListKey();
                if(unassignMailingList.contains(cxmlKey)){
                    ((IDataBeanIterator)iter).erase();
                    updated=true;
                }
            }
            
            for(int i=0;i<includeMailingList.size();i++){
                boolean alreadyAssigned=false;
                Long mlKey=(Long)includeMailingList.get(i);
                // A fresh iterator is taken for each key because the previous one is used up. The
                // break stops at the first link with a matching key.
                iter=m_campaignBean.getCampaignXMailingListIterator();
                while(iter.hasNext()){
                    cxml=(IAccCampaignXMailingList)iter.next();
                    Long cxmlKey=cxml.getMailingListKey();
                    if(mlKey.equals(cxmlKey)){
                        alreadyAssigned=true;
                        if(!cxml.getIncludeFlag()){
                            cxml.setIncludeFlag(Boolean.TRUE);
                            updated=true;
                        }
                        break;
                    }
                }
                // New links are added to the bean in memory and are written with the campaign's
                // persist below.
                if(!alreadyAssigned){
                    CampaignXMailingListBean cxmlBean = (CampaignXMailingListBean)OMWrapper.getObject(CampaignXMailingListBean.class);
                    cxmlBean.setMailingListKey(mlKey);
                    cxmlBean.setUpdatedBy(SelnoliaAppEnv.getCurrentSession().getUser().getUserKey());
                    cxmlBean.setCreatedBy(SelnoliaAppEnv.getCurrentSession().getUser().getUserKey());
                    cxmlBean.setActiveFlag("Y");
                    cxmlBean.setIncludeFlag(Boolean.TRUE);
                    m_campaignBean.addCampaignXMailingList(cxmlBean);
                    updated=true;
                }
            }
            
            
            for(int i=0;i<excludeMailingList.size();i++){
                boolean alreadyAssigned=false;
                Long mlKey=(Long)excludeMailingList.get(i);
                iter=m_campaignBean.getCampaignXMailingListIterator();
                while(iter.hasNext()){
                    cxml=(IAccCampaignXMailingList)iter.next();
                    Long cxmlKey=cxml.getMailingListKey();
                    if(mlKey.equals(cxmlKey)){
                        alreadyAssigned=true;
                        // Mirror of the include loop: only a link currently included is switched,
                        // so an already-excluded link does not set updated.
                        if(cxml.getIncludeFlag()){
                            cxml.setIncludeFlag(Boolean.FALSE);
                            updated=true;
                        }
                        break;
                    }
                }
                if(!alreadyAssigned){
                    CampaignXMailingListBean cxmlBean = (CampaignXMailingListBean)OMWrapper.getObject(CampaignXMailingListBean.class);
                    cxmlBean.setMailingListKey(mlKey);
                    cxmlBean.setUpdatedBy(SelnoliaAppEnv.getCurrentSession().getUser().getUserKey());
                    cxmlBean.setCreatedBy(SelnoliaAppEnv.getCurrentSession().getUser().getUserKey());
                    cxmlBean.setIncludeFlag(Boolean.FALSE);
                    cxmlBean.setActiveFlag("Y");
                    m_campaignBean.addCampaignXMailingList(cxmlBean);
                    updated=true;
                }
            }
            
            if (updated) {
                m_campaignBean.persist();
            }
            
        } catch(ICCException e){
            throw new CampaignException(e.getMessage(),e);
        }
    }
    
    /**
     * Falls back to 5 seconds when the value can't be parsed (a null value included) or is
     * negative. Zero is kept and means no pause. For example, "abc" fails to parse, becomes -1 and
     * then 5, while "0" stays 0.
     */
    protected int getSendIntervalSeconds(){
        int sendIntervalSeconds=0;
        String sendIntervalStr=LegacyPreferences.getProperty("C3_Campaigns.CampaignEmailSendInterval");
        
        try{
            sendIntervalSeconds=Integer.parseInt(sendIntervalStr);
        }catch(Exception e){
            sendIntervalSeconds=-1;
        }
        
        if(sendIntervalSeconds<0)
            sendIntervalSeconds=5;
        
        return sendIntervalSeconds;
    }
    
    /**
     * Same rule with a default of 100. An unparsable or negative value gives 100, and "0" stays 0.
     */
    protected int getRecipientBlockSize(){
        int blockSize=0;
        
        String blockSizeStr=LegacyPreferences.getProperty("C3_Campaigns.CampaignRecipientBlockSize");
        
        try{
            blockSize=Integer.parseInt(blockSizeStr);
        }catch(Exception e){
            blockSize=-1;
        }
        
        if(blockSize<0)
            blockSize=100;
        
        return blockSize;
    }
    
    /**
     * True only when an XML file named after the campaign key exists in the manager's content
     * directory for that locale. For example, key 42 checks dir/42.xml. Errors from the manager
     * are logged at info level and give false. Also sets m_campaignMgr as a side effect.
     */
    public boolean hasContent(Locale locale){
        try{
            m_campaignMgr=(CampaignMgr)OMWrapper.getObject(CampaignMgr.class);
            String path=m_campaignMgr.getContentStorageDir(locale);
            Long campaignKey=m_campaignBean.getCampaignKey();
            String contentFile=path+File.separator+campaignKey.toString()+".xml";
            File file=new File(contentFile);
            return file.exists();
        }catch(ICCException e){
            log.info(e.getMessage());
        }
        
        return false;
    }
    
    /**
     * Sorts are added in vector order before restore runs with the given context and query. A null
     * vector adds no sorts. The restored list bean is returned as is, and errors are rewrapped as
     * CampaignException.
     */
    public IAccCampaignRecipientList getCampaignRecipientList(DataContext dataContext,IDsQuery dsQuery,Vector sortDefinitions)
    throws CampaignException{
        try{
            CampaignRecipientListBean recipientList=(CampaignRecipientListBean)OMWrapper.getObject(CampaignRecipientListBean.class);
            
            if(sortDefinitions!=null){
                int count=sortDefinitions.size();
                for(int i=0;i<count;i++){
                    SortDefinition sort=(SortDefinition)sortDefinitions.elementAt(i);
                    recipientList.addSort(sort.getSortBy(),sort.getAscending());
                }
            }
            recipientList.restore(dataContext,dsQuery);
            return recipientList;
        }catch(ICCException e){
            throw new CampaignException(e.getMessage(),e);
        }
    }
    
    /**
     * Set by both constructors, which otherwise throw. All reads and writes of the campaign go
     * through it.
     */
    protected CampaignBean m_campaignBean=null;
    protected ArrayList m_campaignLinks=null;
    /**
     * Not set by the constructors. execute or hasContent fetch it, and buildRecipientList and
     * sendMessages log through it, so they rely on one of those having run first.
     */
    protected CampaignMgr m_campaignMgr=null;
    
}
