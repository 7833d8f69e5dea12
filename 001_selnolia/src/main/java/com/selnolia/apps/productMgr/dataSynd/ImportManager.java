/*
 * Runs one XML import described by an ImportContext, either on the calling thread or on a new
 * ImportThread given this manager and the context. performImport checks the context, parses the
 * document with SAX through performParse, and records either the result summary or a failure on
 * the context, calling end() in every case. performParse wraps the output in an ImportResults
 * element on the context's result writer. It sends parse events through an XMLWriter to a
 * DXMLHandler that builds the summary.
 */
package com.selnolia.apps.productMgr.dataSynd;

import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.xml.XMLWriter;

import java.io.File;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ResourceBundle;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class ImportManager {
	private static final Logger log = LogManager.getLogger(ImportManager.class);

//--------------------------------------------------------------------------------------
//	private methods
//--------------------------------------------------------------------------------------
	private ImportManager() {
	}

//--------------------------------------------------------------------------------------
//	public methods
//--------------------------------------------------------------------------------------
	static public ImportManager newInstance() {
		return new ImportManager();
	}

	public void Import(ImportContext aImportContext) {
		Import(aImportContext, false);
	}

	public void Import(ImportContext aImportContext, boolean bAsynchronous) {
		// With bAsynchronous set, the call returns once the thread starts, so the outcome must be
		// read from the context later rather than from this method.
		if (bAsynchronous) {
			ImportThread thread = new ImportThread(this, aImportContext);
			thread.start();
		} else {
			performImport(aImportContext);
		}
	}

//--------------------------------------------------------------------------------------
//	private methods
//--------------------------------------------------------------------------------------
	private void performImport(ImportContext aContext) {
		ResourceBundle rb = SelnoliaI18N.getBundle("com.selnolia.reference.apps.productMgr.ProductMgrResourceBundle");
		try {
			// An invalid context is reported as ParameterError with a localized message, and
			// nothing is parsed.
			if (!aContext.isValid()) {
				aContext.setResult("ParameterError", rb.getString("CANNOT_FIND_IMPORT_SET"));
			} else {
				TLEImportResultSummarySet summarySet = performParse(aContext);

				aContext.setImportResultSummary(summarySet);				
			}
		} catch (Throwable t) {
			// Any Throwable, errors included, marks the import Failed with its toString text, and
			// the full stack trace is logged as one message.
			aContext.setResult("Failed", t.toString());
			StringWriter writer = new StringWriter();
			t.printStackTrace(new PrintWriter(writer));
			log.error(writer.toString());
		} finally {
			// Runs after success, parameter error or failure alike.
			aContext.end();
		}
	}

	private TLEImportResultSummarySet performParse(ImportContext aContext) throws Throwable {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setValidating(false);
		// do not resolve external entities from the imported document
		spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		SAXParser saxParser = spf.newSAXParser();
		XMLReader xmlReader = saxParser.getXMLReader();

		XMLWriter xmlWriter = new XMLWriter(xmlReader, aContext.getErrorRecordsWriter());
		xmlWriter.setCharacterEncoding(aContext.getHTMLEncoding());

		Writer resultWriter = aContext.getResultStatusWriter();
		if (resultWriter != null) {
			// Opens the ImportResults root with the context's HTML encoding in the declaration;
			// the matching close tag is written only after a parse that completes.
			resultWriter.write("<?xml version=\"1.0\" encoding=\"");
			resultWriter.write(aContext.getHTMLEncoding());
			resultWriter.write("\"?>\n<ImportResults>\n");
		}

		// dxmlHandler becomes xmlWriter's content handler, so parsing through xmlWriter delivers
		// the document events to it.
		DXMLHandler dxmlHandler = new DXMLHandler(xmlWriter, aContext);
		xmlWriter.setContentHandler(dxmlHandler);

		Reader reader = aContext.getImportReader();
		InputSource inputSource = new org.xml.sax.InputSource(reader);
		// The system id gives the parser an absolute file URL for resolving relative references
		// and reporting locations.
		inputSource.setSystemId(convertToFileURL(aContext.getImportFileName()));

		// If parse throws, endImport and the closing tag are skipped and the exception reaches
		// performImport.
		aContext.startImport();
		xmlWriter.parse(inputSource);
		aContext.endImport();

		if (resultWriter != null) {
			resultWriter.write("</ImportResults>");
		}
		reader.close();
		return dxmlHandler.getImportResultSummarySet();			
	}

	private static String convertToFileURL(String filename) {
		// Makes the name absolute and turns it into a file URL: on Windows C:\data\in.xml becomes
		// file:/C:/data/in.xml, and on Unix /tmp/in.xml becomes file:/tmp/in.xml.
		String path = new File(filename).getAbsolutePath();
		if (File.separatorChar != '/') {
			path = path.replace(File.separatorChar, '/');
		}
		if (!path.startsWith("/")) {
			path = "/" + path;
		}
		return "file:" + path;
	}
}
