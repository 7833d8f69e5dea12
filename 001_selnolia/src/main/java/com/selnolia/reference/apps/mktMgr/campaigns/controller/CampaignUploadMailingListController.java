/*
 * Serves a campaign's mailing-list requests, picking one of four operations from the "operation"
 * request parameter: showing the upload page for a campaign, uploading a list and assigning it to
 * that campaign, streaming a blank tab-delimited template, or streaming an existing list's members
 * in the same column layout. execute parses the campaign key into a field that getCampaignHeader
 * later reads, so it must run before either upload path. The two page operations put the campaign
 * on the request and forward, while the two download operations write the response body themselves
 * and return without forwarding.
 */
package com.selnolia.reference.apps.mktMgr.campaigns.controller;

import com.selnolia.api.apps.mktMgr.campaigns.CampaignException;
import com.selnolia.api.apps.mktMgr.campaigns.ICampaign;
import com.selnolia.api.apps.mktMgr.campaigns.IMailListUploadResults;
import com.selnolia.api.apps.mktMgr.campaigns.IMailingList;
import com.selnolia.api.apps.mktMgr.campaigns.IMailingListMgr;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IAccUploadedMailingListMemberList;
import com.selnolia.bean.simple.IRdUploadedMailingListMember;
import com.selnolia.dcm.caf.controller.ForwardController;
import com.selnolia.dcm.core.ControllerException;
import com.selnolia.dcm.core.HttpResponseOutputStream;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.ListIterator;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CampaignUploadMailingListController extends ForwardController {
	
	private static final Logger log = LogManager.getLogger(CampaignUploadMailingListController.class);
	
	
    public void execute()
    throws ControllerException, ICCException, IOException {
        // requestUpload and download match regardless of case, but performUpload and
        // exportTemplate must match exactly; a missing parameter leaves m_operation null and falls
        // to the final else.
        m_operation = request.getParameter("operation");
        String ckey = request.getParameter("campaignKey");
        // A missing or empty campaignKey leaves m_campaignKey null, while a non-numeric one throws
        // NumberFormatException here, outside the try block.
        if(ckey!=null && ckey.compareTo("")!=0){
            m_campaignKey = new Long(ckey);
        }
        try {
	        if("operation.requestUpload".equalsIgnoreCase(m_operation)) {
	            m_campaign = getCampaignHeader();
            } else if(m_operation != null && m_operation.equals("operation.performUpload")) {
                performUpload();
            } else if(m_operation != null && m_operation.equals("operation.exportTemplate")) {
                exportMailingListTemplate();
                // Returning skips super.execute(), so no forward is attempted after the template
                // has been written to the response.
                return;
            } else if("download".equalsIgnoreCase(m_operation)) {
                downloadExternalMailingList();
                return;
            } else {
                // Any other operation, including none at all, ends in a localized
                // CampaignException that the catch below wraps in ICCException.
                ResourceBundle rb = SelnoliaI18N.getBundle("com.selnolia.reference.apps.mktMgr.campaigns.CampaignResourceBundle");
                String message = rb.getString("CMGT_E_UNKNOWN_OPERATION");
                throw new CampaignException(message);
            }
        } catch (CampaignException e) {
            throw new ICCException(e);
        }
        // Only the requestUpload and performUpload branches reach this point, and both have set
        // m_campaign.
        request.setAttribute("campaign", m_campaign);
        super.execute();
    }

    /**
     * Loads the campaign for m_campaignKey and turns a lookup ICCException into a
     * CampaignException, which execute in turn wraps back into ICCException.
     */
    protected ICampaign getCampaignHeader() throws CampaignException {
        try {
            ICampaign campaign = (ICampaign)OMWrapper.getObject(ICampaign.class, m_campaignKey);
            return campaign;
        } catch (ICCException e) {
            throw new CampaignException(e.getMessage(), e);
        }
    }

    /**
     * The upload is identified by the UploadedFileID parameter; mailListFile is only logged and
     * echoed back to the page, never passed to the manager.
     */
    protected void performUpload() throws CampaignException, ICCException  {
        IMailingListMgr mailingListMgr = (IMailingListMgr)OMWrapper.getObject(IMailingListMgr.class);
       
        m_campaign = getCampaignHeader();
        
        m_listFile = request.getParameter("mailListFile");
        m_listName = request.getParameter("mailListName");
        m_listDescription = request.getParameter("mailListDescription");
        String uploadFileID = request.getParameter("UploadedFileID");
        log.info("Uploading file " + m_listFile + ", name " + m_listName + ", description " + m_listDescription);
        try {
            IMailListUploadResults listUploadResults = mailingListMgr.uploadList(uploadFileID, m_listName, m_listDescription);
            // Only on success is the new list's key passed, as the single entry of the first
            // argument, to the campaign's assignment update, with the other two arguments null;
            // the results go on the request either way so the page can show a failed upload.
            if(listUploadResults.uploadSucceeded()) {
                ArrayList keyList = new ArrayList();
                keyList.add(listUploadResults.getMailingListKey());
                m_campaign.updateMailingListAssignments(keyList, null, null);
            }
            request.setAttribute("mailListUploadResults", listUploadResults);
        } catch(CampaignException e) {
            throw new ICCException(e);
        }
        // Set only when uploadList did not throw, since a CampaignException leaves the method
        // first.
        request.setAttribute("mailListFile", m_listFile);
    }

    /**
     * Writes a single header line of nine localized column names separated by tabs, in the same
     * order downloadExternalMailingList uses for its header and member rows.
     */
    protected void exportMailingListTemplate() throws ICCException, IOException {
        String enc = SelnoliaI18N.getHTMLEncoding();
        // The writer below is built with the same HTML encoding that is named in the content type,
        // so the bytes match the declared charset.
        response.setContentType("application/download;" + enc);
        response.setHeader("Content-Disposition", "attachment; filename=MailingListTemplate.txt");
        
        OutputStreamWriter out = null;
        try {
            out = new OutputStreamWriter(response.getOutputStream(), enc);
        } catch(java.io.UnsupportedEncodingException e) {
            ResourceBundle bundle = SelnoliaI18N.getBundle("com.selnolia.api.apps.appUtils.CommonResourceBundle");
            throw new ICCException(bundle.getString("CMGT_E_UNSUPPORTED_ENCODING"));
        } catch(java.io.IOException e) {
            throw new ICCException(e);
        }
        
        //tab delimited
        String separator = "\t";
        PrintWriter pw = new PrintWriter(out);
        ResourceBundle bundle = SelnoliaI18N.getBundle("com.selnolia.reference.apps.mktMgr.campaigns.CampaignResourceBundle");
        pw.println(
        		  bundle.getString("CMGT_CAMP_EMAIL_ADDRESS_REQUIRED")
        		+ separator
        		+ bundle.getString("CMGT_CAMP_COMPANY")
                + separator
                + bundle.getString("CMGT_CAMP_TITLE")
                + separator
                + bundle.getString("CMGT_CAMP_FIRST_NAME")
                + separator
                + bundle.getString("CMGT_CAMP_LAST_NAME")
                + separator
                + bundle.getString("CMGT_CAMP_JOB_TITLE")
                + separator
                + bundle.getString("CMGT_CAMP_DEPARTMENT")
                + separator
                + bundle.getString("CMGT_CAMP_LOCALE_NAME")
                + separator
                + bundle.getString("CMGT_CAMP_PHONE_NUMBER")
                               
                );
        
        // Flushing pushes the header through both the PrintWriter and the OutputStreamWriter into
        // the response stream; neither writer is closed here.
        pw.flush();
    }
    
  /**
   * Writes the same header line as the template, then one tab-delimited line per member of the
   * list named by the mailingListKey parameter; a non-numeric key throws NumberFormatException,
   * which none of the catches below handle.
   */
  protected void downloadExternalMailingList()
   throws CampaignException {
    
      try {
        String key = request.getParameter("mailingListKey");
        Long mailingListKey = new Long(key);
        IMailingList mailingList = (IMailingList)OMWrapper.getObject(IMailingList.class, mailingListKey);
        IAccUploadedMailingListMemberList mlBean = mailingList.getMailingListMembers();
        
        new HttpResponseOutputStream(response);
        String henc = SelnoliaI18N.getHTMLEncoding();
        response.setContentType("application/download;" + henc);
        // The list name is cleaned so it cannot end the quoted filename early; for example a list
        // named Q1 "VIP" is sent as Q1 _VIP_.txt.
        response.setHeader("Content-Disposition", "attachment; filename=\"" + toHeaderFileName(mailingList.getName()) + ".txt\"");
        
        OutputStreamWriter out = null;
        PrintWriter pw = null;
                
        String enc = SelnoliaI18N.getSelnoliaEncoding(); //internal encoding
        
        out = new OutputStreamWriter(response.getOutputStream(), henc);             
        pw = new PrintWriter(out);
        
        ResourceBundle bundle = SelnoliaI18N.getBundle("com.selnolia.reference.apps.mktMgr.campaigns.CampaignResourceBundle");
        StringBuffer sb = new StringBuffer();
        sb.append(bundle.getString("CMGT_CAMP_EMAIL_ADDRESS_REQUIRED"));
        sb.append("\t");
        sb.append(bundle.getString("CMGT_CAMP_COMPANY"));
        sb.append("\t");
        sb.append(bundle.getString("CMGT_CAMP_TITLE"));
        sb.append("\t");
        sb.append(bundle.getString("CMGT_CAMP_FIRST_NAME"));
        sb.append("\t");
        sb.append(bundle.getString("CMGT_CAMP_LAST_NAME"));
        sb.append("\t");
        sb.append(bundle.getString("CMGT_CAMP_JOB_TITLE"));
        sb.append("\t");
        sb.append(bundle.getString("CMGT_CAMP_DEPARTMENT"));
        sb.append("\t");
        sb.append(bundle.getString("CMGT_CAMP_LOCALE_NAME"));
        sb.append("\t");
        sb.append(bundle.getString("CMGT_CAMP_PHONE_NUMBER"));
                         
               
        pw.println(sb.toString());
        pw.flush();
        
        
        // A list with no member bean still yields a file holding just the header line.
        if(mlBean == null)
            return;
        
        
                 
        String emailAddress = null;
        String company = null;
        String title = null;
        String lastName = null;
        String firstName = null;
        String jobTitle = null;
        String department = null;
        String localeName = null;
        String phoneNum = null;
       
          
        ListIterator i = mlBean.getIterator();
    
        while(i.hasNext()) {
            IRdUploadedMailingListMember member = (IRdUploadedMailingListMember) i.next();
            
           emailAddress = member.getEmailAddress();
           company = member.getCompany();
           title = member.getMemberTitle();
           lastName = member.getLastName();
           firstName = member.getFirstName();
           jobTitle = member.getJobTitle();
           department = member.getDepartmentName();
           localeName = member.getLocaleName();
       	   phoneNum = member.getPhoneNumber();
       	 
       	 
		    // Each row is rebuilt so that every column except the last ends with a tab and a null
		    // value becomes an empty field, keeping nine columns per row in header order; for
		    // example, email a@b with only last name Lee gives a@b, four tabs, Lee, then four more
		    // tabs.
		    sb = new StringBuffer();
            sb.append(emailAddress);
            sb.append("\t");
            if(company == null){
            	company = "\t";
            }else{
            	company += "\t";            	
            }
            sb.append(company);
            
            if(title == null){
            	title = "\t";
            }else{
            	title += "\t";            	
            }
            
            sb.append(title);
            
            if(firstName == null){
            	firstName = "\t";
            }else{
            	firstName += "\t";            	
            }
            
            sb.append(firstName);
            
            if(lastName == null){
            	lastName = "\t";
            }else{
            	lastName += "\t";            	
            }
            
            sb.append(lastName);
            
            if(jobTitle == null){
            	jobTitle = "\t";
            }else{
            	jobTitle += "\t";            	
            }
            
            sb.append(jobTitle);
            
            if(department == null){
            	department = "\t";
            }else{
            	department += "\t";            	
            }
            
            sb.append(department);
            
            
            if(localeName == null){
            	localeName = "\t";
            }else{
            	localeName += "\t";            	
            }
            
            sb.append(localeName);
            
            // Phone is the last column, so it gets no trailing tab, and a null phone leaves that
            // final field empty.
            if(phoneNum != null){
           	    sb.append(phoneNum);
            }
            
            pw.println(sb.toString());
            // Each row is flushed as soon as it is built, so the client receives lines while the
            // iteration is still running.
            pw.flush();
           }
    
        pw.flush();
      } catch(java.io.UnsupportedEncodingException e) {
        throw new CampaignException(e.getMessage(), e);
      } catch(java.io.IOException e) {
        throw new CampaignException(e.getMessage(), e);
      } catch(ICCException e) {
        throw new CampaignException(e.getMessage(), e);
      }
  }
    	
    
    /**
     * String.valueOf turns a null name into "null", and every control character, double quote or
     * backslash is replaced with an underscore.
     */
    private static String toHeaderFileName(String name) {
        return String.valueOf(name).replaceAll("[\\p{Cntrl}\"\\\\]", "_");
    }

    /**
     * Per-request state: execute sets the operation, key and campaign, performUpload sets the list
     * fields, and m_campaign is what execute puts on the request before forwarding.
     */
    protected String m_operation = null;
    protected String m_listFile = null;
    protected String m_listName = null;
    protected String m_listDescription = null;
    protected Long m_campaignKey = null;
    protected ICampaign m_campaign = null;
}
