/*
 * Imports segments from an uploaded XML file. The file is parsed with a non-validating SAX parser
 * whose events pass through an XMLWriter to a SegmentImportHandler, which is given a
 * SegmentImportResult. After parsing, the result's totals and comma-joined ID lists become request
 * attributes and FinishImport is set. Any exception sets FormatError instead, and the JSP is
 * rendered in both cases.
 */
package com.selnolia.reference.apps.customerSegmentation.controller;

import com.selnolia.api.exception.ICCException;
import com.selnolia.api.xml.XMLWriter;
import com.selnolia.apps.customerSegmentation.synd.SegmentImportHandler;
import com.selnolia.apps.customerSegmentation.synd.SegmentImportResult;
import com.selnolia.dcm.caf.controller.ForwardController;
import com.selnolia.dcm.core.ControllerException;
import com.selnolia.dcm.core.FileUploadCache;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Controller for handling actual import of segments
 *
 */
public class SegmentationImportController extends ForwardController {

	private static final Logger log = LogManager.getLogger(SegmentationImportController.class);

	public void execute() throws ControllerException, ICCException, IOException {
		try {

			// The stream is looked up in the upload cache by the UploadedFileID request parameter,
			// so the upload step must have stored the file under that ID.
			InputStream is = FileUploadCache.getInputStream(request.getParameter("UploadedFileID"));
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setValidating(false);
			// Do not resolve external entities or DTDs from the uploaded document
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			SAXParser saxParser = spf.newSAXParser();
			XMLReader xmlReader = saxParser.getXMLReader();

			XMLWriter xmlWriter = new XMLWriter(xmlReader, null);

			// The handler receives this object, and it is read for every count and list once parse
			// returns.
			SegmentImportResult importResult = new SegmentImportResult();

			SegmentImportHandler segmentsHandler = new SegmentImportHandler(xmlWriter, null, importResult);
			// Parse events reach the handler only after this call, so it must come before parse.
			xmlWriter.setContentHandler(segmentsHandler);
			//Parse
			InputSource inputSource = new InputSource(is);
			xmlWriter.parse(inputSource);

			request.setAttribute("FinishImport", "true");
			// Numbers are turned into strings by concatenating them with "" before being stored
			// for the JSP.
			request.setAttribute("numTotalImport", "" + importResult.getTotalSegments());
			request.setAttribute("numImportSuccessfully", "" + importResult.getSegmentImported());
			request.setAttribute("numImportFailed", "" + importResult.getSegmentImportFailed());
			request.setAttribute("numImportOverwritten", "" + importResult.getSegmentOverwritten());
			request.setAttribute("numImportSkipped", "" + importResult.getSegmentSkipped());
			request.setAttribute("importFailedList", getResultString(importResult.getImportFailedList()));
			request.setAttribute("importSkippedList", getResultString(importResult.getImportSkippedList()));
			request.setAttribute("importOverWrittenList", getResultString(importResult.getImportOverWrittenList()));
		} catch (Exception e) {
			request.setAttribute("FormatError", "true");
			log.error(e);
		}
		callJSP();
	}

	/**
	 * Joins the IDs with ", " and trims the trailing separator: ["A","B"] builds "A, B, ", and
	 * cutting two characters gives "A, B"; an empty list gives "".
	 */
	private String getResultString(List<String> idList) {
		StringBuffer strBuf = new StringBuffer();
		if (idList.size() > 0) {
			for (int i = 0; i < idList.size(); i++)
				strBuf.append(idList.get(i)).append(", ");
			return strBuf.substring(0, strBuf.length() - 2).toString();
		} else {
			return "";
		}
	}

}
