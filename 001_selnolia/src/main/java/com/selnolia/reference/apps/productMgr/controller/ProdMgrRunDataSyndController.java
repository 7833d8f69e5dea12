/*
 * Runs a product data syndication import or export, chosen by request parameters, and forwards to
 * a result page. The "dataSyndType" parameter picks the branch. An import is skipped when "result"
 * is exactly "1", and only the result page is shown. Otherwise the import context is stored in the
 * session. Exports attach a listener and pass the export file name and XML format to the page as
 * request attributes.
 */
package com.selnolia.reference.apps.productMgr.controller;

import com.selnolia.api.exception.ICCException;
import com.selnolia.apps.productMgr.dataSynd.ExportContext;
import com.selnolia.apps.productMgr.dataSynd.ExportManager;
import com.selnolia.apps.productMgr.dataSynd.ImportContext;
import com.selnolia.apps.productMgr.dataSynd.ImportManager;
import com.selnolia.dcm.caf.controller.ForwardController;
import com.selnolia.dcm.core.ControllerException;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ProdMgrRunDataSyndController extends ForwardController {
	/**
	* Object for logging.
	*/
	private static final Logger log = LogManager.getLogger(ProdMgrRunDataSyndController.class);

	private static final String IMPORT = "Import";
	private static final String IMPORT_CONTEXT = "ProdMgr.Import.ImportContext";
	private static final String EXPORT_CONTEXT = "ProdMgr.Export.ExportContext";


	public void execute() throws ControllerException, ICCException, IOException {
		String sDataSyndType = request.getParameter("dataSyndType");
		String sName = request.getParameter("name");
		String result = request.getParameter("result");

		// Any value other than "Import", in any letter case, runs an export; a missing parameter
		// fails here with an exception.
		if (sDataSyndType.equalsIgnoreCase(IMPORT)) {
			if (result != null && result.compareTo("1") == 0) {
				// display result to user
				callJSP("ProdMgrImportsetRslt");
			} else {
				ImportManager im = ImportManager.newInstance();
				ImportContext importContext = new ImportContext(sName);
				im.Import(importContext, true);
				session.setAttribute(this.IMPORT_CONTEXT, importContext);
				callJSP("ProdMgrImportsetRslt");
			}
		} else {
			ExportManager ex = ExportManager.newInstance();
			ExportContext exportContext  = new ExportContext(sName);

			// The listener is attached to the context before Export runs, so it is in place for
			// the whole export.
			myDataSyndListener listener = new myDataSyndListener(this);
			listener.setExportSetName(sName);
			exportContext.setListener(listener);
			ex.Export(exportContext, true);

			// save export file name for next page display
			request.setAttribute("resultFilename", exportContext.getExportFileName());
			// save XML format type for next page display
			String sXMLFormat = request.getParameter("xmlFormat");
			request.setAttribute("xmlFormat", sXMLFormat);

			callJSP("ProdMgrExportsetRslt");
		}
	}
}
