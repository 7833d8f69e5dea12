/*
 * Stores uploaded user lists for customer segments as files in the segmentation folder under
 * FilePathConstructor.getHomePath(), tracks each upload in a small XML summary file, and later
 * turns the list into segment membership rows. uploadFileOfUsers marks the segment in process,
 * copies the stream to a timestamped file and writes an IN_PROCESS summary naming that file.
 * uploadUser reads the file name back from the summary, erases the segment's existing build rows,
 * stores one row per matched user, and rewrites the summary as COMPLETE with counts. Every file
 * path is built from the storefront key and segment name, so paths only match when callers use the
 * same name as cleaned by replaceSpecialCharacter. A .lock file serves as a per-segment lock.
 */
package com.selnolia.reference.appservices.customerSegmentation;

import com.selnolia.api.appservices.customerSegmentation.ISegment;
import com.selnolia.api.appservices.customerSegmentation.IllegalStatusException;
import com.selnolia.api.appservices.customerSegmentation.NotUniqueException;
import com.selnolia.api.appservices.customerSegmentation.SegmentationException;
import com.selnolia.api.appservices.customerSegmentation.SegmentationManager;
import com.selnolia.api.appservices.search.helper.FilePathConstructor;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.IDsUpdate;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.dataservices.UpdateHelper;
import com.selnolia.bean.simple.IDataSegment;
import com.selnolia.bean.simple.SegmentBuildBean;
import com.selnolia.bean.simple.UserContactBean;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.InputSource;

public class UserListUpload {

	
	/**
	 * Relative to the home path. initUpload creates this folder before the segmentation folder
	 * because mkdir creates only one missing level.
	 */
	public static final String DATA_FOLDER_PATH
		= "/data/";
	public static final String SEGMENT_DATA_FOLDER_PATH
		= "/data/Segmentation/";
	
	/**
	 * Part of each upload file name, for example storefront 7 and segment "Gold" give
	 * "7_Gold_UploadList_<yyMMddHHmmss>.txt".
	 */
	public static final String UPLOAD_LIST
		= "_UploadList_";
	public static final String SUMMARY_FILE
		= "Summary.xml";
	public static final String FAILED_UPLOAD_LIST
		= "UploadFailedList.txt";
	
	/**
	 * Appended with no underscore, so the lock for storefront 7 and segment "Gold" is
	 * "7_Gold.lock".
	 */
	private static final String FILE_LOCK
		= ".lock";
	
	/**
	 * Written into the ProcessStatus element. IN_CREATION is also what
	 * getSegmentSummaryElementValue reports when no summary file exists.
	 */
	public static final String STATUS_IN_CREATION
		= "IN_CREATION";
	public static final String STATUS_IN_PROCESS
		= "IN_PROCESS";
	public static final String STATUS_COMPLETE
		= "COMPLETE";
	
	
	
	/**
	 * The summary is read back with the XPath "/UploadSummary/<element>", so these names must
	 * match what getSummaryTemplate writes.
	 */
	public static final String SUMMARY_ROOT_ELEMENT
		= "UploadSummary";
	public static final String SUMMARY_ELEMENT_UPLOAD_FILE_NAME
		= "UploadFileName";
	public static final String SUMMARY_ELEMENT_PROCESS_STATUS
		= "ProcessStatus";
	public static final String SUMMARY_ELEMENT_NUM_TOTAL_UPLOAD
		= "NumTotalUpload";
	public static final String SUMMARY_ELEMENT_NUM_UPLOAD_SKIPPED
		= "NumUploadSkipped";	
	public static final String SUMMARY_ELEMENT_NUM_UPLOAD_FAILED
		= "NumUploadFailed";
	public static final String SUMMARY_ELEMENT_MODIFIED_TIME
		= "ModifiedTime";	
	


	/*
	 * Saves the uploaded user list and marks the segment
	 * as in process; on failure the segment build is marked as failed.
	 */
	public static Long uploadFileOfUsers(ISegment segment, InputStream is) {


		try {

			// The status is set first so that any later exception can be reported through
			// setBuildStatusFail in the catch block.
			setBuildStatusInProcess(segment);
			String segmentName = replaceSpecialCharacter(segment.getSegmentData().getName());
			Long storeFrontID = segment.getSegmentData().getStorefrontKey();
			String uploadFileName = getUploadFileName(segmentName, storeFrontID);
			// initUpload deletes the file named in the old summary; this must happen before the
			// new summary overwrites that name.
			File destFile = initUpload(segmentName, storeFrontID, uploadFileName);	


			// createNewFile returns false when a file of that name already exists; then nothing is
			// saved or summarized and PROCESS_SUCCEED is still returned.
			if (destFile.createNewFile()) {
				saveUploadFile(destFile, is);

				// The summary records the new file name so uploadUser can find the list later; all
				// counts start at zero.
				writeSummaryFile(segmentName, storeFrontID, getSummaryTemplate(uploadFileName, STATUS_IN_PROCESS, 0, 0, 0));
			} 


		}catch (Exception e) {

			try{
				setBuildStatusFail(segment);
			} catch (Exception e1){
                log.error("Upload process failed.", e1);
			}
			// Reached for any exception, including the RuntimeException that saveUploadFile throws
			// on a copy error.
			return new Long(SegmentationManager.PROCESS_FAILED.longValue());
		}


		return new Long(SegmentationManager.PROCESS_SUCCEED.longValue());
	}


	public static void writeSummaryFile(String segmentName, Long storeFrontID
			, String xmlDocument) throws IOException{
		PrintWriter printer = null;

		File summaryFile = new File(getSummaryFilePath(segmentName, storeFrontID));
		// Whatever summary existed is replaced entirely by xmlDocument; the name is not cleaned
		// here, so callers pass the cleaned name.
		if (summaryFile.exists()) {
			summaryFile.delete();
			summaryFile.createNewFile();
		}else {
			summaryFile.createNewFile();

		}
		printer = new PrintWriter(summaryFile);
		printer.println(xmlDocument);
		printer.flush();
		printer.close();	
	}

	public static boolean segmentInProcess(String segmentName, Long storeFrontID) {

		// A missing summary reads as IN_CREATION and an XPath error as "", so both give false; the
		// comparison ignores case.
		if (getSegmentSummaryElementValue(segmentName, SUMMARY_ELEMENT_PROCESS_STATUS, storeFrontID)
				.equalsIgnoreCase(STATUS_IN_PROCESS)) {
			return true;
		}


		return false;
	}
	/*
	 * Deletes the previous upload file and puts the summary
	 * back to its initial settings.
	 */
	public static void uploadSegmentCleanUp(String segmentName, Long storeFrontID, String filePath) throws IOException{
		// The name is cleaned here, so callers pass the raw segment name.
		segmentName = replaceSpecialCharacter(segmentName);

		deletePreviuosUploadFile(filePath, segmentName,  storeFrontID);

		// An empty file name means a later deletePreviuosUploadFile finds nothing to delete.
		writeSummaryFile(segmentName, storeFrontID, getSummaryTemplate("", STATUS_IN_CREATION, 0, 0, 0));
	}

	/**
	 * Returns the text of one child of the summary root, or "" when that element is absent. When
	 * the summary file does not exist it returns IN_CREATION for ProcessStatus and "" for every
	 * other element.
	 */
	public static String getSegmentSummaryElementValue(String segmentName, String elementName
			, Long storeFrontID){
		try{
			XPathFactory factory = XPathFactory.newInstance();
			XPath xPath =  factory.newXPath();
			XPathExpression xPathExpression = xPath.compile("/"+SUMMARY_ROOT_ELEMENT+"/"+elementName);
			File xmlDocument = new File(getSummaryFilePath(segmentName, storeFrontID)) ;
			InputStream in = new FileInputStream(xmlDocument);
			InputSource inputSource = new InputSource(in);
			try{
				String elementValue= xPathExpression.evaluate(inputSource);
				return elementValue;	
			}finally{
				// A failure while closing is ignored so the value already read is still returned.
				try{ in.close(); }catch(IOException e){ }
			}
		}catch(XPathExpressionException e){
			e.printStackTrace();
			return "";
		} catch(FileNotFoundException e){
			if (elementName.equals(SUMMARY_ELEMENT_PROCESS_STATUS)){
				return STATUS_IN_CREATION;
			}
			return "";
		} 

	}

	public static String getSummaryTemplate(String fileName, String processStatus
			, int numTotal, int numSkipped, int numFailed){

		// Values are concatenated without XML escaping. ModifiedTime is stamped at the moment the
		// template is built, not when it is written.
		String template = "<"+SUMMARY_ROOT_ELEMENT+">"
		+"\n  <"+SUMMARY_ELEMENT_UPLOAD_FILE_NAME+">"+fileName
		+"</"+SUMMARY_ELEMENT_UPLOAD_FILE_NAME+">"
		+"\n  <"+SUMMARY_ELEMENT_MODIFIED_TIME+">"+ getDisplayTimeStamp()
		+"</"+SUMMARY_ELEMENT_MODIFIED_TIME+">"
		+"\n  <"+SUMMARY_ELEMENT_PROCESS_STATUS+">"+processStatus
		+"</"+SUMMARY_ELEMENT_PROCESS_STATUS+">"
		+"\n  <"+SUMMARY_ELEMENT_NUM_TOTAL_UPLOAD+">"+numTotal
		+"</"+SUMMARY_ELEMENT_NUM_TOTAL_UPLOAD+">"
		+"\n  <"+SUMMARY_ELEMENT_NUM_UPLOAD_SKIPPED+">"+ numSkipped
		+"</"+SUMMARY_ELEMENT_NUM_UPLOAD_SKIPPED+">"
		+"\n  <"+SUMMARY_ELEMENT_NUM_UPLOAD_FAILED+">"+ numFailed
		+"</"+SUMMARY_ELEMENT_NUM_UPLOAD_FAILED+">"
		+"\n</"+SUMMARY_ROOT_ELEMENT+">\n";	

		return template;

	}
	public static String getDisplayTimeStamp(){
		Date date = new Date();
		// HH is the 24-hour clock and aaa adds an AM/PM marker, so an afternoon time reads like
		// "14:05:09 PM".
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss aaa");
		return dateFormat.format(date);

	}

	public static String getSummaryTemplate(){
		// Default summary: no file name, IN_PROCESS, all counts zero.
		return getSummaryTemplate("", STATUS_IN_PROCESS, 0, 0, 0);
	}
	public static void initUploadSegmentFile(String segmentName, Long storeFrontID) throws IOException{
		String filePath = FilePathConstructor.getHomePath();

		writeSummaryFile(segmentName, storeFrontID, getSummaryTemplate());

		// Same path as getUploadFailedListFilePath. An existing failed list is emptied; a missing
		// one is not created.
		File uploadFailedList = new File(filePath+SEGMENT_DATA_FOLDER_PATH
				+storeFrontID+"_"+segmentName+"_"+FAILED_UPLOAD_LIST);
		if (uploadFailedList.exists()) {
			uploadFailedList.delete();
			uploadFailedList.createNewFile();
		}
	}
	public static void writeUploadFailedFile(String segmentName, Long storeFrontID
			, String failedRecords) throws IOException{
		// The file is deleted and recreated, so failedRecords replaces any earlier content; an
		// empty string leaves an empty file.
		File uploadFailedList = new File(getUploadFailedListFilePath(segmentName, storeFrontID));

		if (uploadFailedList.exists()) {
			uploadFailedList.delete();
		}
		uploadFailedList.createNewFile();
		PrintWriter printer = null;
		printer = new PrintWriter(uploadFailedList);
		printer.write(failedRecords);
		printer.flush();
		printer.close();
	}
	public static void deleteUploadSegmentFiles(String segmentName, Long storeFrontID){
		
		// Files are kept while an upload is running. The check uses case-sensitive equals, unlike
		// segmentInProcess, and a missing summary reads as IN_CREATION, so deletion goes ahead.
		if (!getSegmentSummaryElementValue(segmentName
				, SUMMARY_ELEMENT_PROCESS_STATUS, storeFrontID).equals(STATUS_IN_PROCESS)) {
			String filePath = FilePathConstructor.getHomePath();

			// A fixed name without a timestamp, distinct from the names getUploadFileName builds.
			File uploadListFile = new File(filePath+SEGMENT_DATA_FOLDER_PATH
					+storeFrontID+"_"+segmentName+"_UploadList.txt");
			if (uploadListFile.exists()) {
				uploadListFile.delete();
			}
			// Must run before the summary is deleted, because it reads the upload file name from
			// the summary.
			deletePreviuosUploadFile(filePath, segmentName, storeFrontID);

			File summaryFile = new File(getSummaryFilePath(segmentName, storeFrontID));
			if (summaryFile.exists()) {
				summaryFile.delete();
			}

			File uploadFailedList = new File(filePath+SEGMENT_DATA_FOLDER_PATH
					+storeFrontID+"_"+segmentName+"_"+FAILED_UPLOAD_LIST);
			if (uploadFailedList.exists()) {
				uploadFailedList.delete();
			}
		}

	}

	/**
	 * filePath is the home path. An empty name, from an initial summary or a missing summary file,
	 * skips deletion.
	 */
	public static void deletePreviuosUploadFile(String filePath, String segmentName, Long storeFrontID) {
		String uploadFile = getSegmentSummaryElementValue(segmentName
				, SUMMARY_ELEMENT_UPLOAD_FILE_NAME, storeFrontID);
		if (uploadFile.length() > 0) {
			File previousUploadFile = new File(filePath+SEGMENT_DATA_FOLDER_PATH+uploadFile);
			if (previousUploadFile.exists()) {
				previousUploadFile.delete();
			}
		}

	}

	private static String getSummaryFilePath(String segmentName, Long storeFrontID){
		String filePath = FilePathConstructor.getHomePath();

		// For storefront 7 and segment "Gold" this gives
		// "<home>/data/Segmentation/7_Gold_Summary.xml".
		return filePath+SEGMENT_DATA_FOLDER_PATH+storeFrontID+"_"+segmentName+"_"+SUMMARY_FILE;
	}
	
	public static String getLockFilePath(String segmentName, Long storeFrontID){
		String filePath = FilePathConstructor.getHomePath();
		return filePath+SEGMENT_DATA_FOLDER_PATH+storeFrontID
				+"_"+segmentName+FILE_LOCK;
	}
	public static String getUploadFailedListFilePath(String segmentName, Long storeFrontID){
		String filePath = FilePathConstructor.getHomePath();

		filePath = filePath+SEGMENT_DATA_FOLDER_PATH+storeFrontID
		+"_"+segmentName+"_"+FAILED_UPLOAD_LIST;
		return filePath;
	}
	/**
	 * Creates only the last folder level if it is missing; mkdir does not create parents.
	 */
	private static void checkOutputFolder(){
		File dir;
		String folderPath = FilePathConstructor.getHomePath()
		+SEGMENT_DATA_FOLDER_PATH;
		dir = new File(folderPath);
		if ( !dir.exists() ) {
			dir.mkdir();
		}
	}

	public static String replaceSpecialCharacter(String segmentName){
		// Each listed character is replaced by its decimal code, so "A/B" becomes "A47B" and
		// "Q&A?" becomes "Q38A63". Pattern.quote is needed because characters such as '*', '?' and
		// '|' are regex operators. A null name throws NullPointerException.
		char []specialChar = {'/', '\\', ':', '*', '?' ,'\"', '<' ,'>','|','&', '%', '\''};

		for(int i=0; i<specialChar.length; i++){
			if (segmentName.indexOf(specialChar[i]) >=0){
				segmentName = segmentName.replaceAll(Pattern.quote(""+specialChar[i]) 
						, Matcher.quoteReplacement(""+(int)specialChar[i]));
			}
		}

		return segmentName;
	}
	public static String getUploadFileName(String segmentName, Long storeFrontID){

		// The stamp has one-second resolution, so two uploads for the same segment within one
		// second get the same name.
		return storeFrontID+"_"+segmentName+UPLOAD_LIST+getTimeStamp()+".txt";
	}
	/**
	 * Returns the destination File without creating it; uploadFileOfUsers creates it. The data
	 * folder is made before its Segmentation child because mkdir creates only one level.
	 */
	public static File initUpload(String segmentName, Long storeFrontID
			, String uploadFileName){
		String filePath = FilePathConstructor.getHomePath();
		File dataFolder = new File(filePath+DATA_FOLDER_PATH);
		File destFolder = new File(filePath+SEGMENT_DATA_FOLDER_PATH);

		File destFile = new File(filePath+SEGMENT_DATA_FOLDER_PATH+uploadFileName);

		if (!dataFolder.exists()) dataFolder.mkdir();

		if (!destFolder.exists()) destFolder.mkdir();
		deletePreviuosUploadFile(filePath, segmentName,  storeFrontID);
		return destFile;
	}
	public static void saveUploadFile(File destFile, InputStream is){
		FileOutputStream fos = null;

		try {
			fos = new FileOutputStream(destFile);

			// The buffer size only sets how many reads are needed, not the result.
			byte[] buf =  new byte[64];
			int len;
			// read returns -1 at end of stream. Errors are rethrown unchecked, so a partly written
			// file can remain. The caller's stream is closed here.
			while ((len=is.read(buf))>0)
			{
				fos.write(buf,0,len);
			}

		}catch(Exception e){
			throw new RuntimeException(e);
		} finally {
			try{
				if (is != null) is.close();
				if (fos != null)fos.close();	
			}catch (IOException e1) {
				e1.printStackTrace();
			}
		}

	}


	/**
	 * Sets the status on the segment data and persists it through updateSegment; every failure
	 * propagates to the caller.
	 */
	public static void setBuildStatusInProcess(ISegment segment) throws DataServicesException, IllegalStatusException, NotUniqueException, SegmentationException{

		segment.getSegmentData().setBuildStatus(ISegment.BUILD_STATUS_IN_PROCESS);
		segment.updateSegment();	
	}
	public static void setBuildStatusFail(ISegment segment) throws DataServicesException, IllegalStatusException, NotUniqueException, SegmentationException{
		segment.getSegmentData().setBuildStatus(ISegment.BUILD_STATUS_FAIL);
		segment.updateSegment();
	}
	public static String getTimeStamp(){
		Date date = new Date();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMddHHmmss");
		return dateFormat.format(date);

	}

	/**
	 * Builds segment membership from the saved list. Each line is "first,last,email"; matched
	 * users become rows keyed by segment, and the summary, failed list and segment bean are
	 * updated afterwards.
	 */
	public static void uploadUser(IDataSegment segmentBean, Long userKey)
		throws DataServicesException, IOException  {
		int FIRST_NAME = 0;
		int LAST_NAME = 1;
		int EMAIL_ADDR = 2;
		int totalUpload = 0;
		int skippedUpload = 0;
		int failedUpload = 0;
		
		StringBuffer failedRecords = new StringBuffer();

		String segmentName = replaceSpecialCharacter(segmentBean.getName());
		Long segmentKey = segmentBean.getSegmentKey();
		Long storeFrontID = segmentBean.getStorefrontKey();
		// If the summary is missing or empty this is "", the path names the folder itself, and
		// opening it throws before any rows are erased.
		String uploadFileName = 
			getSegmentSummaryElementValue(segmentName, SUMMARY_ELEMENT_UPLOAD_FILE_NAME, storeFrontID);
		String filePath = FilePathConstructor.getHomePath();

		File uploadFile = 
			new File(filePath+SEGMENT_DATA_FOLDER_PATH+uploadFileName);

		String []user = null;
		BufferedReader in = new BufferedReader(new InputStreamReader
				(new FileInputStream(uploadFile)));
		String temp = null;
		try{

		SegmentBuildBean clearDataBean = new SegmentBuildBean();
		// All existing build rows for this SegmentKey are erased first so a rerun does not add
		// duplicates; an erase failure is ignored and the build continues.
		IDsQuery dq = QueryHelper.newWhereClause("SegmentKey"
				, DsQueryOperators.EQUALS, segmentKey);
		IDsUpdate update = UpdateHelper.newErase(clearDataBean, dq);
		try{
            update.persist();
		}catch(Exception e){
		}
		while ((temp = in.readLine())!=null){
			try{
				// split drops trailing empty fields, so "Ann,Lee," has two fields and counts as
				// failed. Lines of length 0 or 1 with a wrong field count are skipped silently.
				user = temp.split(",");

				if (user.length == 3){

					SegmentBuildBean data = new SegmentBuildBean();
					DataContext dc = new DataContext();
					IDsQuery query = null;

					// A user matches only when last name, first name, email and storefront key all
					// equal the line's values.
					query = QueryHelper.newWhereClause("LastName"
							, DsQueryOperators.EQUALS, user[1]);	

					query = QueryHelper.addWhereClause(query
							, DsQueryOperators.AND, "FirstName"
							,DsQueryOperators.EQUALS, user[0]);

					query = QueryHelper.addWhereClause(query
							, DsQueryOperators.AND, "EmailAddress"
							,DsQueryOperators.EQUALS, user[2]);

					query = QueryHelper.addWhereClause(query
							, DsQueryOperators.AND, "StorefrontKey"
							,DsQueryOperators.EQUALS, storeFrontID);

					
					UserContactBean userBean = new UserContactBean();
					// The same context, with access checks off, is used both to restore the user
					// and to persist the new row.
					dc.disableAccessCheck();
					userBean.restore(dc, query);	
					
					data.setSegmentKey(segmentKey);
					data.setStorefrontKey(storeFrontID);
					
					data.setUserKey(userBean.getUserKey());

					data.persist(dc);
					totalUpload++;
				}else if (temp.length() > 1){
					failedUpload++;
					failedRecords.append(temp).append('\n');
				}

			}catch(DataServicesException e){
				//TODO log here..
				skippedUpload++;
				// Skipped lines also go into the failed-records list, so the written list holds
				// both failed and skipped lines.
				failedRecords.append(temp).append('\n');
			}

		}
		}finally{
			// If an exception escapes the loop, the reader is still closed but the summary stays
			// IN_PROCESS and the segment is not updated.
			in.close();
		}
		//when everything is done, we need to update the Summary.xml
		writeSummaryFile(segmentName, storeFrontID
				, getSummaryTemplate(uploadFileName, STATUS_COMPLETE, totalUpload
						, skippedUpload, failedUpload));
		//also write failed record list
		writeUploadFailedFile(segmentName, storeFrontID, failedRecords.toString());
		
		//update segment bean
		segmentBean.setLastCalcDate(new Timestamp(new Date().getTime()));
		// The user count is only the lines that were stored, not skipped or failed ones.
		segmentBean.setNumberOfUser(new Long(totalUpload));
		segmentBean.setBuildStatus(ISegment.BUILD_STATUS_SUCSESS);
		segmentBean.persist(new DataContext());
	}
	
	/**
	 * createNewFile creates the lock only if it does not yet exist, so of two callers at most one
	 * gets true; any exception also returns false. The holder must later call releaseFileLock.
	 */
	public static boolean acquireFileLock(String segmentName, Long storeFrontID){
		File destFile;
		
		try{
			destFile = new File(getLockFilePath(segmentName, storeFrontID));
					
			if (!destFile.createNewFile()) return false;
		}catch (Exception e){
			return false;
		}
		
		
		return true;
	}
	
	public static void releaseFileLock(String segmentName, Long storeFrontID){
		// Deletes the lock whoever created it.
		File destFile = new File(getLockFilePath(segmentName, storeFrontID));
		if (destFile.exists()) {
			destFile.delete();
		}
	}

    /**
     * Used only to log a failure to mark the segment build as failed.
     */
    private static final Logger log = LogManager.getLogger( UserListUpload.class );
	
	
}
