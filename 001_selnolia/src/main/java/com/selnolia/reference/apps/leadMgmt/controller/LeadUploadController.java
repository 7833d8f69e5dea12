package com.selnolia.reference.apps.leadMgmt.controller;

import com.selnolia.api.converter.Converter;
import com.selnolia.api.converter.ConverterFactory;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.msgService.LocalPost;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.xml.DOMSerializer;
import com.selnolia.bean.simple.LeadCreateListResultBean;
import com.selnolia.bean.simple.LeadCreateResultBean;
import com.selnolia.dcm.caf.controller.ForwardController;
import com.selnolia.dcm.core.BizObjTable;
import com.selnolia.dcm.core.ControllerException;
import com.selnolia.dcm.core.FileUploadCache;
import com.selnolia.dcm.cron.CronManagerHelper;
import com.selnolia.dcm.hosting.StorefrontContext;
import com.selnolia.dcm.messaging.LoginInvalidException;
import com.selnolia.dcm.messaging.MessagingHelper;
import com.selnolia.dcm.messaging.XMLResponseAccessor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;

/**
 * This controller has the main logic of uploading the file, sending the file
 * to the message service and processing the return result.
 */

public class LeadUploadController extends ForwardController {
	private static final Logger log = LogManager.getLogger(LeadUploadController.class);
	
	public LeadUploadController() {
		super();
	}

	@Override
	public void execute() throws IOException, ICCException, ControllerException {

		String format = request.getParameter("Format");
		request.setAttribute("LEADUPLOADFILENAME",
			request.getParameter("leadFile"));
		
		if(format.equals("tab") || 
		   format.equals("GEAccess_10")){
			   // these formats are not processed here; the JSP is
			   // invoked directly.
			callJSP();
			return;
		}

		try {
			
			// Lead upload process of Lead File. The steps for
			// processing the file are:
			//    1. Convert the file into a message service XML document
			//    2. Post it to the message service
			//    3. Process the Lead Create List Results

			String FileID = request.getParameter(
				"UploadedFileID");
			try (InputStream is = FileUploadCache.getInputStream(FileID)) {
			if(is.available() < 10) {
				// files that are too small are rejected with an error result
				LeadCreateListResultBean leadResult = (LeadCreateListResultBean) OMWrapper.getObject(LeadCreateListResultBean.class);
				leadResult.setErrorLevel(new Long(2));
				leadResult.setResultCode(new Long(18));
				request.setAttribute("resultListBean", leadResult);
			} else {
				LeadCreateListResultBean result = postSelnoliaXMLMessage(is, format);
				// counts errors and warnings 
				prosessResult(result);				
			}
			}
		} catch (LoginInvalidException e) {
			// the message service rejected the login
			LeadCreateListResultBean leadResult = (LeadCreateListResultBean) OMWrapper.getObject(LeadCreateListResultBean.class);
			leadResult.setErrorLevel(new Long(2));
			leadResult.setResultCode(new Long(19));
			leadResult.setDescription(e.toString());
			request.setAttribute("resultListBean", leadResult);
		} catch (ICCException e) {
			LeadCreateListResultBean leadResult = (LeadCreateListResultBean) OMWrapper.getObject(LeadCreateListResultBean.class);
			leadResult.setErrorLevel(new Long(2));
			leadResult.setResultCode(new Long(98));
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			log.error(sw.toString());
			leadResult.setDescription(sw.toString());
			request.setAttribute("resultListBean", leadResult);

		} catch (Throwable e) {
			LeadCreateListResultBean leadResult = (LeadCreateListResultBean) OMWrapper.getObject(LeadCreateListResultBean.class);
			leadResult.setErrorLevel(new Long(2));
			leadResult.setResultCode(new Long(98));
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			log.error(sw.toString());
			leadResult.setDescription(sw.toString());
			request.setAttribute("resultListBean", leadResult);
		}
		
		callJSP();
	}
	
	/**
	 * Given a <code>LeadCreateListResultBean</code> is parsed and set in the
	 * request attributes as "resultListBean".
	 *
	 * @param resultBean the <code>LeadCreateListResultBean</code> created when
	 * processing the XML results.
	 */
	private void prosessResult(LeadCreateListResultBean resultBean){
		Iterator it = resultBean.getLeadCreateResultIterator();
		int errorcount = 0;
		int warningcount = 0;
		
		while(it.hasNext()){
			LeadCreateResultBean bean = (LeadCreateResultBean) it.next();
			if(bean.getErrorLevel().intValue() == 2){
				errorcount++;
			} else if (bean.getErrorLevel().intValue() == 1){
				warningcount++;
			}
		}
		
		request.setAttribute("numError", new Integer(errorcount));
		request.setAttribute("numWarning", new Integer(warningcount));
				
		request.setAttribute("resultListBean", resultBean);
	}
	
	/**
	 * Given the <code>InputStream</code> posts the document to the
	 * message service and returns the results of that request within
	 * <code>LeadCreateListResultBean</code>.
	 *
	 * @param is the <code>InputStream</code> that contains the file to
	 * be uploaded.
	 * @param format representing the data format of the incoming InputStream
	 * so it can be converted into a message service XML document.
	 * @return <code>LeadCreateListResultBean</code> taken from the reply to
	 * the <code>LeadCreateListRequest</code>.
	 */
	private LeadCreateListResultBean postSelnoliaXMLMessage(InputStream is, 
		String format) throws Exception {
		ConverterFactory cf = ConverterFactory.getConverterFactory();
		Converter converter = cf.getIncomingConverter(
			"LeadCreateListRequest",
			format, MessagingHelper.getNativeMessageCategory());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (converter == null) {
			// the file is in the program's own category already (no conversion)
			is.transferTo(out);
		} else {
		converter.setSource(is);
		converter.setTarget(out);
		converter.convert();
		}
		String tmp = out.toString();

		// post the message to the local message service
		String msgURL = CronManagerHelper.getCronMessageURL(
			StorefrontContext.getStorefrontContext().getCurrentStorefrontKey());
		LocalPost iccPost = new LocalPost(msgURL);
		Document replyDoc = iccPost.postString(tmp);
		
		// get the bean from the message
		XMLResponseAccessor xmlAccessor = new XMLResponseAccessor(
			MessagingHelper.getNativeMessageCategory());
		BizObjTable retBusObjTable = xmlAccessor.xmlReplyToBeans(null, replyDoc);
		LeadCreateListResultBean bean = (LeadCreateListResultBean) retBusObjTable.getBean(LeadCreateListResultBean.class);
		return bean;
	}
	
	/**
	 * Helper function that posts the raw file to the message service and
	 * prints the reply, for testing.
	 */
	private void testPostdXMLMessage(InputStream is) throws Exception {
		byte[] buffer = new byte[is.available()];
		is.read(buffer);
		String fileString = new String(buffer);

		// post the message to the local message service
		String msgURL = CronManagerHelper.getCronMessageURL(
			StorefrontContext.getStorefrontContext().getCurrentStorefrontKey());
		LocalPost iccPost = new LocalPost(msgURL);
		Document doc = iccPost.postString(fileString);

		// dump document
		DOMSerializer.prettyPrint(doc, System.out);
	}
}
