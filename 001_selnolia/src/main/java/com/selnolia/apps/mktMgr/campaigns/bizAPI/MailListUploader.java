package com.selnolia.apps.mktMgr.campaigns.bizAPI;

import com.selnolia.api.apps.mktMgr.campaigns.IMailListUploadResults;
import com.selnolia.api.apps.mktMgr.campaigns.IMailingListMgr;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.dcm.core.SelnoliaAppEnv;
import com.selnolia.reference.apps.mktMgr.campaigns.CampaignConstants;

import java.io.FileNotFoundException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The MailListUploader checks the uploaded file and its members.
 * Valid members are saved to a new mailing list; the errors
 * encountered are recorded in the results of the upload.
 */
public class MailListUploader implements IMailingListMgr {

    private static final Logger log = LogManager.getLogger(MailListUploader.class);


    /**
     * Uploads mailing list members data stored in the file
     * represented by <code>fileId</code>, into the database.
     * 
     * @param fileId the Id of the mail list file for upload.
     * @param listName the name of the file/list.
     * @param listDescription the description of the file/list.
     * @return an IMailListUploadResults object that stores the results
     * of the upload.
     *
     * @throws ICCException if the generation of the result object raises
     * an exception.
     */
    public IMailListUploadResults uploadList(String fileId,
                                             String listName,
                                             String listDescription)
            throws ICCException {
    	SelnoliaI18N.getBundle("com.selnolia.reference.apps.mktMgr.campaigns.CampaignResourceBundle");
        MailListUploadResults uploadResults = new MailListUploadResults();
        MailListFileProcessor listProcessor = null;
        Long mailingListKey = null;

        // Create mailing list to which members will be uploaded.
        MailingList newMailingList = new MailingList(listName,
                listDescription, CampaignConstants.UPLOAD,
                 SelnoliaAppEnv.getCurrentSession().getUser().getUserKey());


        // Read and process the file.
        try {
            // A missing file is reported through the results object, not thrown.
            listProcessor = new MailListFileProcessor(fileId);
        }
        catch(FileNotFoundException fnfe) {
            log.error("MailListUpload: file " +
                    fileId + " not found");
            uploadResults.recordFileNotFound();
            return uploadResults;
        }

        
        try {
            UploadedMailingListMember memberToUpload = null;
            int errorCode = 0;
            
            
            // 1. Verify file contents are not empty.
            if ( (errorCode = listProcessor.isFileValid()) != 0 ) {
                uploadResults.recordInvalidOrEmptyFile(errorCode);
            }
            else { // File is valid and has data.
                // 2. Obtain data for next potential list member.
                memberToUpload = listProcessor.getNextMember();

                // 3. Repeat till memberToUpload is null.
                while (memberToUpload != null) {
                    // 4. If the member is not valid, record the failure
                    //    with its error code and line number.
                    if ( !memberToUpload.isValid() ) {
                        // The line number is the processor's current line, read after this member
                        // was parsed.
                        uploadResults.recordFailedMemberUpload(
                                memberToUpload.getErrorCode(),
                                new Long(listProcessor.getCurrentLineNum()));
                    }
                    else { // else the member is valid:

                        // The guard avoids building the member's string when debug logging is off.
                        if (log.isDebugEnabled()) {
                            log.debug(memberToUpload.toString());
                        }
                        // Persist the mailing list if it hasn't been yet.
                        if ( uploadResults.getSuccessCount() == 0 ) {
                            newMailingList.saveNewList();
                            mailingListKey =
                                    newMailingList.getMailingListKey();
                            
                            // Set list name and key for results obj.
                            uploadResults.setMailingListName(
                                    newMailingList.getName());
                            uploadResults.setMailingListKey(mailingListKey);
                        }
                        // Persist the member for this list.
                        memberToUpload.saveMemberForMailingList(mailingListKey);

                        // Record success of upload of new member.
                        uploadResults.recordSuccessfulMemberUpload();
                    }


                    // 5. Obtain the next potential list members's data.
                    memberToUpload = listProcessor.getNextMember(); 
                } // End while.
            } // End else.

            // Ensure that if an exception occurs at any step, the errors are handled.
        } catch (Exception e) {
            e.printStackTrace();
            // The reported line is one less than the current line; for example, a failure while on
            // line 12 records line 11.
            uploadResults.recordFailedMemberUpload(e.getMessage(),
                    new Long(listProcessor.getCurrentLineNum() - 1L)); //we need the last successful line number here.
        }

        // 6. Return the results of the upload.
        return uploadResults;
    }
}
